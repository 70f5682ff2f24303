package kr.co.sysavan.pinkfongid;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.ResponseTypeValues;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import kr.co.sysavan.sspatcher.SSTestMode;

/**
 * PinkfongID sign-in: one instance per process, built on PinkfongIDConfig, an AppAuth
 * AuthorizationService and the AppAuth AuthState.
 */
public final class PinkfongID {
    private static final String KEY_AUTH_STATE = "pid.authstate";
    private static PinkfongID sInstance;

    private final Context mContext;
    private final PinkfongIDConfig mConfig;
    private final AuthorizationService mService;
    private AuthState mAuthState = new AuthState();

    public static synchronized PinkfongID getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PinkfongID(context.getApplicationContext());
        }
        return sInstance;
    }

    @Nullable
    public static synchronized PinkfongID tryGetInstance() {
        return sInstance;
    }

    private PinkfongID(Context context) {
        mContext = context;
        mConfig = SSTestMode.IsTestMode(context) ? PinkfongIDConfig.createInstanceForTest(context) : PinkfongIDConfig.createInstance(context);
        mService = new AuthorizationService(context, new AppAuthConfiguration.Builder()
                .setBrowserMatcher(mConfig.getBrowserMatcher()).build());
        // A sister app's state is taken when it is newer than this app's own.
        ContentValues prefer = PIDAuthStateShareProvider.queryPrefer(context);
        if (prefer != null && getUpdateTime(prefer) > getUpdateTime(PIDAuthStateShareProvider.getSharedValues(context))) {
            PIDAuthStateShareProvider.setSharedValue(context, prefer, false);
        }
        syncFromSharedValue();
    }

    public PinkfongIDConfig getConfig() {
        return mConfig;
    }

    /**
     * The intent that opens the sign-in page, or with signup the registration page.
     */
    public Intent getAuthorizationRequestIntent(boolean signup) {
        AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(mConfig.getAuthConfig(),
                mConfig.getClientId(), ResponseTypeValues.CODE, mConfig.getRedirectUri()).setScope(mConfig.getScope());
        if (signup) {
            builder.setPrompt("create");
        }
        return mService.getAuthorizationRequestIntent(builder.build());
    }

    /**
     * Exchanges the code of the sign-in page's answer for tokens.
     */
    public void handleAuthorizationResponse(Intent data, final PinkfongIDCallback callback) {
        AuthorizationResponse response = AuthorizationResponse.fromIntent(data);
        if (response == null) {
            callback.execute(failure(AuthorizationException.fromIntent(data)));
            return;
        }
        mAuthState.update(response, null);
        mService.performTokenRequest(response.createTokenExchangeRequest(), (tokenResponse, ex) -> {
            mAuthState.update(tokenResponse, ex);
            if (ex != null) {
                callback.execute(failure(ex));
                return;
            }
            saveAuthState();
            callback.execute(PinkfongIDCallbackResult.success(null));
        });
    }

    /**
     * Revokes the tokens at the logout endpoint, then clears the state here and in sister apps.
     */
    public void logout(final PinkfongIDCallback callback) {
        request("POST", mConfig.getLogoutEndpointUri(), mAuthState.getAccessToken(), result -> {
            mAuthState = new AuthState();
            saveAuthState();
            callback.execute(result);
        });
    }

    public void fetchUserInfo(final PinkfongIDCallback callback) {
        performActionWithFreshTokens(result -> {
            if (result.isSuccess()) {
                request("GET", mConfig.getUserInfoEndpointUri(), result.getData(), callback);
            } else {
                callback.execute(result);
            }
        });
    }

    /**
     * The callback gets the access token, refreshed first when it has expired.
     */
    public void performActionWithFreshTokens(final PinkfongIDCallback callback) {
        final boolean refresh = mAuthState.getNeedsTokenRefresh();
        mAuthState.performActionWithFreshTokens(mService, (accessToken, idToken, ex) -> {
            if (refresh && ex == null) {
                saveAuthState();
            }
            callback.execute(ex != null ? failure(ex) : PinkfongIDCallbackResult.success(accessToken));
        });
    }

    /**
     * Rebuilds the state from the shared value; an empty state when there is none.
     */
    public void syncFromSharedValue() {
        String json = PIDAuthStateShareProvider.getSharedValue(mContext, KEY_AUTH_STATE, null);
        try {
            mAuthState = json != null ? AuthState.jsonDeserialize(json) : new AuthState();
        } catch (JSONException e) {
            mAuthState = new AuthState();
        }
    }

    /**
     * Writes the state as the shared value, stamped with the time, and pushes it to the sister apps.
     */
    private void saveAuthState() {
        ContentValues values = new ContentValues();
        values.put(KEY_AUTH_STATE, mAuthState.jsonSerializeString());
        PIDAuthStateShareProvider.setSharedValue(mContext, values, true);
        PIDAuthStateShareProvider.updateToAll(mContext, PIDAuthStateShareProvider.getSharedValues(mContext));
    }

    private static long getUpdateTime(ContentValues values) {
        Long time = values.getAsLong(PIDAuthStateShareProvider.KEYNAME_UPDATETIME);
        return time != null ? time : 0;
    }

    private static PinkfongIDCallbackResult failure(AuthorizationException ex) {
        return PinkfongIDCallbackResult.failure(ex.error != null ? ex.error : ex.errorDescription);
    }

    /**
     * Calls the endpoint off the main thread, with the token as a Bearer header when there is one;
     * the callback runs on the main thread with the body of a 2xx answer, or the failure.
     */
    private static void request(final String method, final Uri uri, final String token, final PinkfongIDCallback callback) {
        new Thread(() -> {
            PinkfongIDCallbackResult result;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                connection.setRequestMethod(method);
                if (token != null) {
                    connection.setRequestProperty("Authorization", "Bearer " + token);
                }
                int code = connection.getResponseCode();
                if (code / 100 == 2) {
                    result = PinkfongIDCallbackResult.success(read(connection.getInputStream()));
                } else {
                    result = PinkfongIDCallbackResult.failure("HTTP " + code);
                }
                connection.disconnect();
            } catch (IOException e) {
                result = PinkfongIDCallbackResult.failure(e.toString());
            }
            final PinkfongIDCallbackResult finalResult = result;
            new Handler(Looper.getMainLooper()).post(() -> callback.execute(finalResult));
        }).start();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
