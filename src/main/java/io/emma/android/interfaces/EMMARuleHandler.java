/*
 * Single-method callback that is handed one rule object.
 */
package io.emma.android.interfaces;

import io.emma.android.model.EMMARule;

public interface EMMARuleHandler {
    public void onRuleReceived(EMMARule rule);
}
