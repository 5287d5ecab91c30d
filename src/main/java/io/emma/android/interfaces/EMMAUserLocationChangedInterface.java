/*
 * Single-method listener that is handed a user location info object.
 */
package io.emma.android.interfaces;

import io.emma.android.model.EMMAUserLocationInfo;

public interface EMMAUserLocationChangedInterface {
    public void userLocationChangedListener(EMMAUserLocationInfo userLocationInfo);
}
