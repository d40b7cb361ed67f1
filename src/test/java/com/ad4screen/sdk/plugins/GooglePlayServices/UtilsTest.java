/*
 * Robolectric's device has no Google Play services, so the availability check must fail and log,
 * under the GooglePlayServicesUtil tag, a message saying what is missing.
 */
package com.ad4screen.sdk.plugins.GooglePlayServices;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ad4screen.sdk.SdkTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class UtilsTest extends SdkTest {

    @Test
    public void withoutPlayServicesTheCheckFailsAndTheReasonIsLogged() {
        assertFalse(Utils.checkPlayServices(context()));

        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GooglePlayServicesUtil")) {
            logged |= item.msg.contains("is missing");
        }
        assertTrue(logged);
    }
}
