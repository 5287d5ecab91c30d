/*
 * Location precision levels: none, network or GPS.
 */
package io.emma.android.model;

public enum EMMALocationPrecision {
    NONE, NETWORK, GPS
}
