package kr.co.sysavan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Installs simulated apps (browsers, sister apps) in Robolectric's package manager.
 */
public final class TestApps {
    public static final Signature SIGNER = new Signature("0a0b0c0d");

    /** Gives the package one signer, for both ways that the code reads signers. */
    public static void sign(PackageInfo info, Signature signer) {
        info.signatures = new Signature[]{signer};
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(info.signatures);
    }

    /** Signs this app with SIGNER. */
    public static void signSelf() {
        Application app = RuntimeEnvironment.getApplication();
        sign(shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()), SIGNER);
    }

    /** Installs a package with one signer and an activity answering the filter. */
    public static void install(String packageName, int uid, Signature signer, IntentFilter filter) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        sign(info, signer);
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(component);
        pm.addIntentFilterForActivity(component, filter);
    }

    /**
     * Installs a sister app that answers action, with the project's own provider class attached to a context of
     * the sister's package and preferences, at packageName + authoritySuffix. Returns the sister's context.
     */
    public static Context sister(String packageName, int uid, Signature signer, String action,
                                 ContentProvider provider, String authoritySuffix) throws Exception {
        install(packageName, uid, signer, new IntentFilter(action));
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return packageName;
            }

            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public SharedPreferences getSharedPreferences(String name, int mode) {
                return super.getSharedPreferences(packageName + "_" + name, mode);
            }
        };
        ProviderInfo info = new ProviderInfo();
        info.authority = packageName + authoritySuffix;
        info.exported = true;
        provider.attachInfo(context, info);
        ShadowContentResolver.registerProviderInternal(info.authority, provider);
        return context;
    }
}
