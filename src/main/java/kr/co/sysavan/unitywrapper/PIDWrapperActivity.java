/*
 * Carries one Unity call through a browser page and back. The static starters put a mode and the
 * caller's identifier into the intent. onCreate opens either AppAuth's authorization intent or a
 * plain view of the profile page, with the mode as request code. onActivityResult turns the
 * outcome into one result, which finishWith sends to Unity under that identifier before closing.
 */
package kr.co.sysavan.unitywrapper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import net.openid.appauth.browser.BrowserDescriptor;

import kr.co.sysavan.pinkfongid.PIDBrowserMatcher;
import kr.co.sysavan.pinkfongid.PinkfongID;
import kr.co.sysavan.pinkfongid.PinkfongIDCallbackResult;

/**
 * Opens the sign-in, sign-up or profile page in the browser, sends Unity the result when the user
 * is back, and finishes.
 */
public class PIDWrapperActivity extends Activity {
    private static final String EXTRA_MODE = "mode";
    private static final String EXTRA_IDENTIFIER = "identifier";
    private static final int MODE_LOGIN = 1;
    private static final int MODE_SIGNUP = 2;
    private static final int MODE_PROFILE = 3;

    public static void startActivityForLogin(Activity activity, String identifier) {
        start(activity, identifier, MODE_LOGIN);
    }

    public static void startActivityForSignup(Activity activity, String identifier) {
        start(activity, identifier, MODE_SIGNUP);
    }

    public static void startActivityForProfile(Activity activity, String identifier) {
        start(activity, identifier, MODE_PROFILE);
    }

    private static void start(Activity activity, String identifier, int mode) {
        activity.startActivity(new Intent(activity, PIDWrapperActivity.class)
                .putExtra(EXTRA_MODE, mode).putExtra(EXTRA_IDENTIFIER, identifier));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) return; // recreated: the page is already open

        // A missing mode falls back to login, so an intent without extras still opens the sign-in
        // page.
        int mode = getIntent().getIntExtra(EXTRA_MODE, MODE_LOGIN);
        PinkfongID pinkfongId = PinkfongID.getInstance(this);
        try {
            Intent intent;
            if (mode == MODE_PROFILE) {
                intent = new Intent(Intent.ACTION_VIEW, pinkfongId.getConfig().getProfilePageEndpointUri());
                BrowserDescriptor browser = PIDBrowserMatcher.getBestBrowserForPID(this);
                // With no browser found, the package stays unset and the system chooses a handler;
                // if there is none, the catch below reports the failure.
                if (browser != null) intent.setPackage(browser.packageName);
            } else {
                intent = pinkfongId.getAuthorizationRequestIntent(mode == MODE_SIGNUP);
            }
            // The mode doubles as the request code so onActivityResult can tell the profile page
            // from the two AppAuth flows.
            startActivityForResult(intent, mode);
        } catch (ActivityNotFoundException e) {
            finishWith(PinkfongIDCallbackResult.failure(e.getMessage()));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The profile page gives nothing to check, so any result code, cancel included, counts as
        // success with no data.
        if (requestCode == MODE_PROFILE) {
            finishWith(PinkfongIDCallbackResult.success(null));
        } else {
            // For login and signup the token exchange finishes later, so finishWith, and with it
            // finish, runs only when its callback fires.
            PinkfongID.getInstance(this).handleAuthorizationResponse(data, this::finishWith);
        }
    }

    private void finishWith(PinkfongIDCallbackResult result) {
        new CallbackPayload(getIntent().getStringExtra(EXTRA_IDENTIFIER), result).SendMessage();
        finish();
    }
}
