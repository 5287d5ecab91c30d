/*
 * Checks that the SDK reports the version and build from BuildConfig, and that getUserUDID equals
 * the single device id the backend has registered once the device is seen.
 */
package io.emma.android;

import static org.junit.Assert.assertEquals;

import com.solvalio.android.eMMa;

import org.junit.Test;

/** SDK version and build, the device's id. */
public class CoreDeviceInfoTest extends SdkTestCase {

    @Test
    public void versionBuildAndUdid() {
        assertEquals(BuildConfig.EMMA_VERSION, eMMa.getSDKVersion());
        assertEquals(BuildConfig.EMMA_BUILD, eMMa.getSDKBuild());
        await("the device", () -> !backend().devices().isEmpty());
        assertEquals(backend().devices().keySet().iterator().next(), eMMa.getUserUDID(app()));
    }
}
