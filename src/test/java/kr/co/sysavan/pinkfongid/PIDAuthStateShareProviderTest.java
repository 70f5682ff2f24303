/*
 * Checks that the sign-in state moves between this app and sister apps through the provider. A
 * sign-in here reaches a sister, and a sister's push replaces the state PinkfongID reads. A new
 * PinkfongID adopts the newest sister state, and a caller with another signer is refused.
 */
package kr.co.sysavan.pinkfongid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.net.Uri;

import net.openid.appauth.AuthState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import kr.co.sysavan.TestApps;
import kr.co.sysavan.UnityHost;

@RunWith(RobolectricTestRunner.class)
public class PIDAuthStateShareProviderTest {
    private static final String ACTION = "kr.co.sysavan.action.PIDASSP";
    private static final String KEY_AUTH_STATE = "pid.authstate";
    private UnityHost host;
    private Context app;

    @Before
    public void setUp() throws Exception {
        host = new UnityHost();
        app = host.activity.getApplicationContext();
        // Gives this app SIGNER, the signer sister() also uses, so this app and its sisters share
        // one signer.
        TestApps.signSelf();
    }

    @After
    public void tearDown() {
        host.service.stop();
    }

    private static Context sister(String packageName, int uid) throws Exception {
        return TestApps.sister(packageName, uid, TestApps.SIGNER, ACTION,
                new PIDAuthStateShareProvider.SSContentProviderImpl(), ".pidassp");
    }

    /**
     * Reads result[0] right after the call, so this only works while the callback runs before
     * performActionWithFreshTokens returns.
     */
    private PinkfongIDCallbackResult freshTokens() {
        PinkfongIDCallbackResult[] result = new PinkfongIDCallbackResult[1];
        PinkfongID.getInstance(app).performActionWithFreshTokens(r -> result[0] = r);
        return result[0];
    }

    @Test
    public void signInHereReachesSister() throws Exception {
        Context sister = sister("com.example.sister", 20101);
        host.signIn("alice");

        String state = PIDAuthStateShareProvider.getSharedValue(app, KEY_AUTH_STATE, null);
        assertTrue(AuthState.jsonDeserialize(state).isAuthorized());
        // The sister holds the identical serialized state, together with an update time.
        assertEquals(state, PIDAuthStateShareProvider.getSharedValue(sister, KEY_AUTH_STATE, null));
        assertNotNull(PIDAuthStateShareProvider.getSharedValue(sister, PIDAuthStateShareProvider.KEYNAME_UPDATETIME, null));
    }

    @Test
    public void sisterPushSignsThisAppOutAndIn() throws Exception {
        Context sister = sister("com.example.sister", 20101);
        host.signIn("alice");
        ContentValues signedIn = PIDAuthStateShareProvider.getSharedValues(app);
        String token = freshTokens().getData();

        // From here, binder calls report the sister's uid, so this app's provider sees the pushes
        // as coming from the sister.
        ShadowBinder.setCallingUid(20101);
        ContentValues signedOut = new ContentValues();
        signedOut.put(KEY_AUTH_STATE, new AuthState().jsonSerializeString());
        PIDAuthStateShareProvider.updateToAll(sister, signedOut);
        assertFalse(freshTokens().isSuccess());

        // Pushing the earlier snapshot back brings the same access token, so PinkfongID reads its
        // state again from the shared value after each push.
        PIDAuthStateShareProvider.updateToAll(sister, signedIn);
        assertEquals(token, freshTokens().getData());
    }

    @Test
    public void newInstanceTakesNewestSisterState() throws Exception {
        // Update times 100, 300 and 200 give sister1 the largest, so queryPrefer picks it even
        // though it was installed second.
        long[] times = {100, 300, 200};
        for (int i = 0; i < times.length; i++) {
            ContentValues values = new ContentValues();
            values.put("k", "sister" + i);
            values.put(PIDAuthStateShareProvider.KEYNAME_UPDATETIME, times[i]);
            PIDAuthStateShareProvider.setSharedValue(sister("com.example.sister" + i, 20101 + i), values, false);
        }
        assertEquals("sister1", PIDAuthStateShareProvider.queryPrefer(app).getAsString("k"));

        // Dropping the instance makes getInstance run the constructor again; it copies sister1's
        // values because 300 beats this app's missing time, which counts as 0.
        UnityHost.resetPinkfongID();
        PinkfongID.getInstance(app);
        assertEquals("sister1", PIDAuthStateShareProvider.getSharedValue(app, "k", null));
    }

    @Test
    public void unverifiedCallerGetsNothing() throws Exception {
        TestApps.install("com.example.stranger", 20200, new Signature("0e0f"), new IntentFilter(ACTION));
        ShadowBinder.setCallingUid(20200);
        // Addresses this app's own provider directly, while the calling uid belongs to a package
        // with a different signer.
        Uri uri = Uri.parse("content://" + app.getPackageName() + ".pidassp/keyvalue_v1");
        ContentValues values = new ContentValues();
        values.put("k", "v");

        assertNull(app.getContentResolver().insert(uri, values));
        assertNull(app.getContentResolver().query(uri, null, null, null, null));
        assertNull(PIDAuthStateShareProvider.getSharedValue(app, "k", null));
    }
}
