/*
 * Robolectric tests drive PIDWrapper's static calls against the sign-in service held by UnityHost,
 * and check the JSON message each call sends back. Each message carries the identifier given to
 * the call, plus a "value" object with success, error and data. setUp builds a new host for every
 * test and tearDown stops its service. freshToken checks a token call and returns its access
 * token, so tests can compare tokens or send one as a Bearer header. The token tests change the
 * service's tokenLifetime to force expiry.
 */
package kr.co.sysavan.unitywrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.net.HttpURLConnection;
import java.net.URL;

import kr.co.sysavan.UnityHost;
import kr.co.sysavan.pinkfongid.PIDAuthStateShareProvider;

@RunWith(RobolectricTestRunner.class)
public class PIDWrapperTest {
    private UnityHost host;

    @Before
    public void setUp() throws Exception {
        host = new UnityHost();
    }

    @After
    public void tearDown() {
        // Stopping the service after each test frees its port, and the next test starts with no
        // users, codes or tokens.
        host.service.stop();
    }

    /**
     * The outcome fields (success, error, data) sit under "value", not at the top level of the
     * message.
     */
    private static JsonObject value(JsonObject message) {
        return message.getAsJsonObject("value");
    }

    /**
     * The returned string is the access token itself: logoutRevokesTokensAndClearsState sends it
     * as a Bearer header.
     */
    private String freshToken() throws Exception {
        PIDWrapper.performActionWithFreshTokens(host.activity, "fresh");
        JsonObject message = UnityHost.awaitMessage();
        assertEquals("fresh", message.get("identifier").getAsString());
        assertTrue(value(message).get("success").getAsBoolean());
        return value(message).get("data").getAsString();
    }

    @Test
    public void signupRegistersTheUserAndSignsIn() throws Exception {
        PIDWrapper.signup(host.activity, "signup");
        // The service adds a user only when the login page request carries prompt=create, so the
        // users check below shows that signup asks for it.
        JsonObject message = host.browse("alice");
        assertEquals("signup", message.get("identifier").getAsString());
        assertTrue(value(message).get("success").getAsBoolean());
        // On success, error is present as a JSON null rather than missing.
        assertTrue(value(message).get("error").isJsonNull());
        assertTrue(host.service.users.contains("alice"));
    }

    @Test
    public void loginSignsIn() throws Exception {
        JsonObject message = host.signIn("alice");
        assertEquals("login", message.get("identifier").getAsString());
        assertTrue(value(message).get("success").getAsBoolean());
    }

    @Test
    public void loginFailsForUnknownUserAndCancel() throws Exception {
        PIDWrapper.login(host.activity, "unknown");
        // bob was never registered, so the service redirects with error=access_denied, and that
        // text comes back as the error.
        JsonObject message = host.browse("bob");
        assertFalse(value(message).get("success").getAsBoolean());
        assertEquals("access_denied", value(message).get("error").getAsString());

        PIDWrapper.login(host.activity, "cancel");
        // Only the failed success flag is checked here, not any error text.
        message = host.browse(null);
        assertEquals("cancel", message.get("identifier").getAsString());
        assertFalse(value(message).get("success").getAsBoolean());
    }

    @Test
    public void logoutRevokesTokensAndClearsState() throws Exception {
        host.signIn("alice");
        String token = freshToken();
        PIDWrapper.logout(host.activity, "logout");
        JsonObject message = UnityHost.awaitMessage();
        assertEquals("logout", message.get("identifier").getAsString());
        assertTrue(value(message).get("success").getAsBoolean());

        // The token is still asked for by the service's userinfo path after logout; logout removed
        // every access token that shares its refresh token, so the service answers 401.
        HttpURLConnection connection = (HttpURLConnection) new URL(host.service.getBaseUrl() + "/oauth2/v1/api/userinfo/").openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + token);
        assertEquals(401, connection.getResponseCode());
        // With the refresh token also gone, no fresh token can be had.
        PIDWrapper.performActionWithFreshTokens(host.activity, "after");
        assertFalse(value(UnityHost.awaitMessage()).get("success").getAsBoolean());
    }

    @Test
    public void profileOpensProfilePageInBrowser() throws Exception {
        PIDWrapper.profile(host.activity, "profile");
        PIDWrapperActivity wrapper = host.wrapper();
        ShadowActivity.IntentForResult page = shadowOf(wrapper).getNextStartedActivityForResult();
        // The profile page goes to the browser package through the wrapper activity, at the
        // androidproxy path for this app's package.
        assertEquals(UnityHost.BROWSER, page.intent.getPackage());
        assertEquals(host.service.getBaseUrl() + "/androidproxy/kr.co.sysavan.mybody_android_googlemarket/profile",
                page.intent.getDataString());

        // A cancelled result, as from closing the browser, still counts as success and finishes
        // the wrapper.
        shadowOf(wrapper).receiveResult(page.intent, Activity.RESULT_CANCELED, null);
        JsonObject message = UnityHost.awaitMessage();
        assertEquals("profile", message.get("identifier").getAsString());
        assertTrue(value(message).get("success").getAsBoolean());
        assertTrue(wrapper.isFinishing());
    }

    @Test
    public void fetchUserInfoGivesTheUsersJson() throws Exception {
        host.signIn("alice");
        PIDWrapper.fetchUserInfo(host.activity, "info");
        JsonObject message = UnityHost.awaitMessage();
        assertEquals("info", message.get("identifier").getAsString());
        assertEquals("{\"user\":\"alice\"}", value(message).get("data").getAsString());
    }

    @Test
    public void fetchUserInfoFailsBeforeSignIn() throws Exception {
        PIDWrapper.fetchUserInfo(host.activity, "info");
        JsonObject message = UnityHost.awaitMessage();
        assertFalse(value(message).get("success").getAsBoolean());
        // On failure, data is a JSON null.
        assertTrue(value(message).get("data").isJsonNull());
        // nothing was saved, so no sister app is signed out
        assertNull(PIDAuthStateShareProvider.getSharedValue(host.activity, "__UPDATE_TIME__", null));
    }

    @Test
    public void freshTokensKeepLiveToken() throws Exception {
        host.signIn("alice");
        // With the default 3600-second lifetime, the second call gets the same token back, so no
        // new token was issued.
        assertEquals(freshToken(), freshToken());
    }

    @Test
    public void freshTokensRefreshExpiredToken() throws Exception {
        // A lifetime of 0 sets expiresAt to the issue time, and the service treats expiresAt <=
        // now as expired, so every token is stale at once and each freshToken call must refresh.
        host.service.tokenLifetime = 0;
        host.signIn("alice");
        String first = freshToken();
        String second = freshToken();
        assertNotEquals(first, second);

        // The next token issued lives an hour. fetchUserInfo then succeeds, which shows that the
        // refresh token still works after repeated refreshes.
        host.service.tokenLifetime = 3600;
        PIDWrapper.fetchUserInfo(host.activity, "info");
        assertTrue(value(UnityHost.awaitMessage()).get("success").getAsBoolean());
    }
}
