/*
 * Single no-argument callback for when the device info is updated.
 */
package io.emma.android.interfaces;

public interface EMMADeviceInfoUpdated {
    public void onDeviceInfoUpdated();
}
