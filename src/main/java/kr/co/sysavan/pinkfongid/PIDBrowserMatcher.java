package kr.co.sysavan.pinkfongid;

import android.content.Context;

import androidx.annotation.Nullable;

import net.openid.appauth.browser.BrowserDescriptor;
import net.openid.appauth.browser.BrowserSelector;

import java.util.List;

public final class PIDBrowserMatcher {
    /**
     * The browser AppAuth lists first (the default browser comes first), or null when there is none.
     */
    @Nullable
    public static BrowserDescriptor getBestBrowserForPID(Context context) {
        List<BrowserDescriptor> browsers = BrowserSelector.getAllBrowsers(context);
        return browsers.isEmpty() ? null : browsers.get(0);
    }
}
