/*
 * Static entry points for Unity, each tagged with a caller-chosen identifier. Login, signup and
 * profile hand off to PIDWrapperActivity. Logout, user info and token refresh call the account
 * client directly and return its result to Unity through CallbackPayload under the same
 * identifier, which lets the receiver match each reply to its request.
 */
package kr.co.sysavan.unitywrapper;

import android.app.Activity;

import kr.co.sysavan.pinkfongid.PinkfongID;
import kr.co.sysavan.pinkfongid.PinkfongIDCallback;
import kr.co.sysavan.pinkfongid.PinkfongIDCallbackResult;

public class PIDWrapper {
    /**
     * Nothing is sent to Unity here; the identifier is passed to the started activity, so any
     * reply for this flow comes from PIDWrapperActivity.
     */
    public static void login(Activity activity, String identifier) {
        PIDWrapperActivity.startActivityForLogin(activity, identifier);
    }

    public static void signup(Activity activity, String identifier) {
        PIDWrapperActivity.startActivityForSignup(activity, identifier);
    }

    /**
     * identifier is final because the anonymous callback captures it, and each execute call sends
     * exactly one Unity message.
     */
    public static void logout(Activity activity, final String identifier) {
        PinkfongID.getInstance(activity).logout(new PinkfongIDCallback() {
            @Override
            public void execute(PinkfongIDCallbackResult result) {
                new CallbackPayload(identifier, result).SendMessage();
            }
        });
    }

    public static void profile(Activity activity, String identifier) {
        PIDWrapperActivity.startActivityForProfile(activity, identifier);
    }

    /**
     * Follows the same pattern as logout: the fetched result is forwarded unchanged, wrapped with
     * the caller's identifier.
     */
    public static void fetchUserInfo(Activity activity, final String identifier) {
        PinkfongID.getInstance(activity).fetchUserInfo(new PinkfongIDCallback() {
            @Override
            public void execute(PinkfongIDCallbackResult result) {
                new CallbackPayload(identifier, result).SendMessage();
            }
        });
    }

    /**
     * The identifier comes back untouched, so Unity can route the result to the request that
     * started it.
     */
    public static void performActionWithFreshTokens(Activity activity, final String identifier) {
        PinkfongID.getInstance(activity).performActionWithFreshTokens(new PinkfongIDCallback() {
            @Override
            public void execute(PinkfongIDCallbackResult result) {
                new CallbackPayload(identifier, result).SendMessage();
            }
        });
    }
}
