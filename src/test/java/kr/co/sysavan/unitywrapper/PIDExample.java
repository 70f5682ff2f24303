package kr.co.sysavan.unitywrapper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.co.sysavan.UnityHost;

/**
 * The example: does Unity's part against the sign-in stand-in and prints every message that
 * reaches UnityPlayer. Not a test; run it with the README's second command.
 */
@RunWith(RobolectricTestRunner.class)
public class PIDExample {
    @Test
    public void run() throws Exception {
        UnityHost host = new UnityHost();
        PIDWrapper.signup(host.activity, "signup-1");
        host.browse("alice");
        PIDWrapper.login(host.activity, "login-2");
        host.browse("alice");
        PIDWrapper.fetchUserInfo(host.activity, "userinfo-3");
        UnityHost.awaitMessage();
        PIDWrapper.performActionWithFreshTokens(host.activity, "tokens-4");
        UnityHost.awaitMessage();
        PIDWrapper.profile(host.activity, "profile-5");
        PIDWrapperActivity wrapper = host.wrapper();
        shadowOf(wrapper).receiveResult(shadowOf(wrapper).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        UnityHost.awaitMessage();
        PIDWrapper.logout(host.activity, "logout-6");
        UnityHost.awaitMessage();
        host.service.stop();
    }
}
