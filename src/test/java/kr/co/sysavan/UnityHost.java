package kr.co.sysavan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.unity3d.player.UnityPlayer;

import net.openid.appauth.AuthorizationManagementActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import kr.co.sysavan.pinkfongid.PinkfongID;
import kr.co.sysavan.sspatcher.SSTestMode;
import kr.co.sysavan.unitywrapper.PIDWrapper;
import kr.co.sysavan.unitywrapper.PIDWrapperActivity;
import signin.SignInService;

/**
 * Does Unity's part and plays the browser, under Robolectric, for the tests and the example.
 */
public final class UnityHost {
    public static final String BROWSER = "com.example.browser";
    public final SignInService service;
    public final Activity activity;

    public UnityHost() throws Exception {
        resetPinkfongID();
        UnityPlayer.MESSAGES.clear();
        IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
        browser.addCategory(Intent.CATEGORY_BROWSABLE);
        browser.addDataScheme("http");
        browser.addDataScheme("https");
        TestApps.install(BROWSER, 20001, new Signature("0102"), browser);
        service = new SignInService();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PinkfongID.getInstance(activity).getConfig().setBaseUrl(service.getBaseUrl());
    }

    /** Drops the process's PinkfongID and the test mode answer, as a new process would start. */
    public static void resetPinkfongID() throws Exception {
        Field instance = PinkfongID.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        SSTestMode.clearCache();
    }

    /** The PIDWrapperActivity that the last PIDWrapper call started. */
    public PIDWrapperActivity wrapper() {
        return Robolectric.buildActivity(PIDWrapperActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    /**
     * Plays the browser for the sign-in or sign-up page that PIDWrapper opened: types user on the page (with null the user
     * goes back without signing in), follows the page's redirect back into AppAuth, hands AppAuth's result to the
     * wrapper and returns what Unity got.
     */
    public JsonObject browse(String user) throws Exception {
        PIDWrapperActivity wrapper = wrapper();
        ShadowActivity.IntentForResult auth = shadowOf(wrapper).getNextStartedActivityForResult();
        ActivityController<AuthorizationManagementActivity> appAuth =
                Robolectric.buildActivity(AuthorizationManagementActivity.class, auth.intent).setup();
        Intent page = shadowOf(appAuth.get()).getNextStartedActivity();
        appAuth.pause();
        if (user != null) {
            HttpURLConnection connection = (HttpURLConnection) new URL(page.getDataString() + "&user=" + user).openConnection();
            connection.setInstanceFollowRedirects(false);
            Uri redirect = Uri.parse(connection.getHeaderField("Location"));
            appAuth.newIntent(AuthorizationManagementActivity.createResponseHandlingIntent(activity, redirect));
        }
        appAuth.resume();
        shadowOf(wrapper).receiveResult(auth.intent, shadowOf(appAuth.get()).getResultCode(), shadowOf(appAuth.get()).getResultIntent());
        return awaitMessage();
    }

    /** Signs a registered user in through PIDWrapper.login. */
    public JsonObject signIn(String user) throws Exception {
        service.users.add(user);
        PIDWrapper.login(activity, "login");
        return browse(user);
    }

    /** Waits for the next message to Unity; its value is parsed. */
    public static JsonObject awaitMessage() throws InterruptedException {
        for (int i = 0; i < 1000 && UnityPlayer.MESSAGES.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        JsonObject message = JsonParser.parseString(UnityPlayer.MESSAGES.remove(0)).getAsJsonObject();
        message.add("value", JsonParser.parseString(message.get("value").getAsString()));
        return message;
    }
}
