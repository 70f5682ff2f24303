/*
 * Caches, after the first call, the test-mode flag read through
 * SSInterProcessDataProvider.queryTestMode; clearCache makes the next IsTestMode call read it
 * again.
 */
package kr.co.sysavan.sspatcher;

import android.content.Context;

public class SSTestMode {
    public static final String SHAREDDATA_KEY_TEST_MODE = "TESTMODE.testmode";
    private static Boolean isActivated = null;

    public static boolean IsTestMode(Context c) {
        if (isActivated == null) {
            isActivated = SSInterProcessDataProvider.queryTestMode(c);
        }
        return isActivated;
    }

    public static void clearCache() {
        isActivated = null;
    }
}
