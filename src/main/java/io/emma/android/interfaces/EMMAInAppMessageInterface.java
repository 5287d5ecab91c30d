/*
 * Listener called with the campaign when an in-app message is shown, hidden or closed.
 */
package io.emma.android.interfaces;

import io.emma.android.model.EMMACampaign;

public interface EMMAInAppMessageInterface {
    public void onShown(EMMACampaign campaign);

    public void onHide(EMMACampaign campaign);

    public void onClose(EMMACampaign campaign);
}
