/*
 * Holds the endpoints, client id, redirect URI and browser matcher used for the OAuth login
 * through AppAuth. The constructor picks a browser and reads the redirect package name from the
 * app's "pid.pkgnameForRedirect" meta-data. setBaseUrl then derives every endpoint from one base
 * URL, so it must run after construction, as both factory methods do. getAuthConfig packages the
 * current auth and token endpoints for AppAuth.
 */
package kr.co.sysavan.pinkfongid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.browser.BrowserMatcher;
import net.openid.appauth.browser.ExactBrowserMatcher;

/**
 * PinkfongID Config Object.
 * PinkfongID 사용시 사용되는 구성요소 즉, 환경설정값이 들어있는 객체.<br>
 */
public final class PinkfongIDConfig {
	private static final String TAG = "PinkfongIDConfig";

	private final Context mContext;
	//엔드포인트 주소는 setBaseUrl로 값을 세팅한다.
	private Uri mAuthEndpointUri;
	private Uri mTokenEndpointUri;
	private Uri mLogoutEndpointUri;
	private Uri mUserInfoEndpointUri;
	private Uri mProfilePageEndpointUri; //내정보 페이지로 이동시킬 주소.
	private String mClientId; //ClientId는 OAuth2에서 사용하기 위해 발급받은 clientid
	private Uri mRedirectUri; //로그인이 완료후 최종 Redirect 주소.
	private String mPackageName;
	private String mPackageNameForOAuthRedirect; //OAuth처리 이후 리다이렉트에 사용할 패키지명.
	private String mScope; //필요한 권한들
	private BrowserMatcher mBrowserMatcher; //사용할 브라우저
	private boolean mHttpsRequired; //https 사용 필요 여부

	public static PinkfongIDConfig createInstanceForTest(Context context) {
		PinkfongIDConfig config = new PinkfongIDConfig(context);
		config.setBaseUrl("https://pid-test.example");
		return config;
	}

	public static PinkfongIDConfig createInstance(Context context) {
		PinkfongIDConfig config = new PinkfongIDConfig(context);
		config.setBaseUrl("https://pid.example");
		return config;
	}

	public PinkfongIDConfig(@NonNull final Context context) {
		mContext = context;
		// Restricts login to exactly the browser chosen by PIDBrowserMatcher; setBrowserMatcher
		// can replace it later.
		mBrowserMatcher = new ExactBrowserMatcher(PIDBrowserMatcher.getBestBrowserForPID(mContext));
		mClientId = "YOUR_CLIENT_ID";
		mHttpsRequired = true;

		mPackageName = mContext.getPackageName();

		try {
			// Failure to look up this app's own info becomes an IllegalStateException. If there is
			// no meta-data bundle or key, the redirect package stays null and later ends the
			// redirect URI as "null".
			Bundle meta = mContext.getPackageManager().getApplicationInfo(mPackageName, PackageManager.GET_META_DATA).metaData;

			if (meta != null) {
				mPackageNameForOAuthRedirect = meta.getString("pid.pkgnameForRedirect");
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public void setBaseUrl(String baseApiUrl) {
		// For base B and package "com.a", the login endpoint is B + "/androidproxy/com.a/login"
		// and the profile endpoint is B + "/androidproxy/com.a/profile". The token, logout and
		// user-info endpoints sit under B + "/oauth2/v1/".
		final String proxyPart = "/androidproxy/" + mPackageName;

		mAuthEndpointUri = Uri.parse(baseApiUrl + proxyPart + "/login");
		mTokenEndpointUri = Uri.parse(baseApiUrl + "/oauth2/v1/token/");
		mLogoutEndpointUri = Uri.parse(baseApiUrl + "/oauth2/v1/logout/");
		mUserInfoEndpointUri = Uri.parse(baseApiUrl + "/oauth2/v1/api/userinfo/"); //** 전체 PID 사용자 API URL
		mProfilePageEndpointUri = Uri.parse(baseApiUrl + proxyPart + "/profile");
		mRedirectUri = Uri.parse(baseApiUrl + "/appredirect/android/" + mPackageNameForOAuthRedirect);
	}


	@NonNull
	public String getClientId() {
		return mClientId;
	}

	@NonNull
	public String getScope() {
		return mScope;
	}

	@NonNull
	public Uri getRedirectUri() {
		return mRedirectUri;
	}

	@Nullable
	public Uri getAuthEndpointUri() {
		// Null until setBaseUrl has been called, as are the other endpoint getters.
		return mAuthEndpointUri;
	}

	@Nullable
	public Uri getTokenEndpointUri() {
		return mTokenEndpointUri;
	}

	@Nullable
	public Uri getLogoutEndpointUri() {
		return mLogoutEndpointUri;
	}

	@Nullable
	public Uri getUserInfoEndpointUri() {
		return mUserInfoEndpointUri;
	}

	@Nullable
	public Uri getProfilePageEndpointUri() {
		return mProfilePageEndpointUri;
	}

	public boolean isHttpsRequired() {
		return mHttpsRequired;
	}

	//** 로그인 진행시 사용될 브라우저 매처
	@NonNull
	public BrowserMatcher getBrowserMatcher() {
		return mBrowserMatcher;
	}

	AuthorizationServiceConfiguration getAuthConfig() {
		// A new object is built on each call from whichever endpoints setBaseUrl last set.
		return new AuthorizationServiceConfiguration(
				getAuthEndpointUri(),
				getTokenEndpointUri());
	}

	public void setBrowserMatcher(BrowserMatcher matcher) {
		// Replaces the matcher chosen in the constructor for later logins.
		mBrowserMatcher = matcher;
	}
}
