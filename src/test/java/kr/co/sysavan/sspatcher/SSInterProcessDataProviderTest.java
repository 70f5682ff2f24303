/*
 * Tests the key-value and file sharing provider and the test-mode switch built on it. setUp adds
 * this app's signer fingerprint to the provider's static fingerprint set and tearDown removes it.
 * Packages signed with SIGNER are then accepted and those with another signer are not. The set is
 * static, so the removal keeps one test's entry from reaching the next.
 */
package kr.co.sysavan.sspatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Set;

import kr.co.sysavan.TestApps;
import kr.co.sysavan.UnityHost;
import kr.co.sysavan.pinkfongid.PinkfongID;

@RunWith(RobolectricTestRunner.class)
public class SSInterProcessDataProviderTest {
    private static final String ACTION = "kr.co.sysavan.action.SSIPDP";
    private Context app;
    private Set<String> signatures;
    private String fingerPrint;

    /** Lists this test's signer as trusted; the fixed list in the code stays as it is. */
    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Also clears the cached test-mode answer, so an earlier test's answer does not carry
        // over.
        UnityHost.resetPinkfongID();
        TestApps.signSelf();
        Field field = SSInterProcessDataProvider.class.getDeclaredField("gSignatures");
        field.setAccessible(true);
        signatures = (Set<String>) field.get(null);
        // signSelf has just given this app SIGNER, so this fingerprint equals that of any sister
        // signed with SIGNER.
        fingerPrint = SSInterProcessDataProvider.getPackageSignatureFingerPrint(app, app.getPackageName());
        signatures.add(fingerPrint);
    }

    @After
    public void tearDown() {
        signatures.remove(fingerPrint);
    }

    private static Context sister(String packageName, int uid, Signature signer, String action) throws Exception {
        // The provider authority is the package name plus .ssipdp, the suffix the raw query URI
        // below also uses.
        return TestApps.sister(packageName, uid, signer, action, new SSInterProcessDataProvider.SSContentProviderImpl(), ".ssipdp");
    }

    @Test
    public void valuesOfListedSistersAreRead() throws Exception {
        Context sister = sister("com.example.sister", 20301, TestApps.SIGNER, ACTION);
        SSInterProcessDataProvider.setSharedValue(sister, "a", "1");
        SSInterProcessDataProvider.setSharedValue(sister, "b", "2");
        // The stranger answers the same action but has a different signer, so its value must not
        // show up.
        Context stranger = sister("com.example.stranger", 20302, new Signature("0e0f"), ACTION);
        SSInterProcessDataProvider.setSharedValue(stranger, "c", "3");

        SSInterProcessDataProvider.QueryResultItemList all = SSInterProcessDataProvider.queryAll(app);
        // Two items: a and b from the sister, with the stranger's c left out.
        assertEquals(2, all.size());
        assertEquals("com.example.sister", all.get(0).pkgName);
        assertEquals("2", all.toMap().get("b"));

        SSInterProcessDataProvider.QueryResultItemList byKey = SSInterProcessDataProvider.queryByKey(app, "b");
        assertEquals(1, byKey.size());
        assertEquals("2", byKey.get(0).value);
        // queryByKey applies the same filter, so the stranger's key c gives an empty list.
        assertTrue(SSInterProcessDataProvider.queryByKey(app, "c").isEmpty());
    }

    @Test
    public void onlySharedFilesAreOpened() throws Exception {
        Context sister = sister("com.example.sister", 20301, TestApps.SIGNER, ACTION);
        File shared = new File(app.getFilesDir(), "shared.txt");
        Files.write(shared.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        // setSharedFile, called through the sister's context, returns a content URI that this
        // app's resolver can open.
        Uri uri = SSInterProcessDataProvider.setSharedFile(sister, shared);
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        File other = new File(app.getFilesDir(), "other.txt");
        Files.write(other.toPath(), Collections.singleton("secret"));
        // other.txt sits in the same folder but was never passed to setSharedFile, so the provider
        // refuses to open it.
        Uri notShared = Uri.parse(uri.toString().replace("shared.txt", "other.txt"));
        assertThrows(FileNotFoundException.class, () -> app.getContentResolver().openInputStream(notShared));
    }

    @Test
    public void unlistedCallerGetsNothing() throws Exception {
        File shared = new File(app.getFilesDir(), "shared.txt");
        Files.write(shared.toPath(), Collections.singleton("hello"));
        Uri file = SSInterProcessDataProvider.setSharedFile(app, shared);
        SSInterProcessDataProvider.setSharedValue(app, "a", "1");
        TestApps.install("com.example.stranger", 20302, new Signature("0e0f"), new IntentFilter(ACTION));
        // From here the provider sees the stranger's uid, whose signer is not in the set.
        ShadowBinder.setCallingUid(20302);

        // The key-value table query gives null rather than rows, and the file shared above cannot
        // be opened either.
        assertNull(app.getContentResolver().query(Uri.parse("content://" + app.getPackageName() + ".ssipdp/ss_keyvalue_v1"), null, null, null, null));
        assertThrows(FileNotFoundException.class, () -> app.getContentResolver().openInputStream(file));
    }

    @Test
    public void testerAppSwitchesToTestMode() throws Exception {
        // The tester answers the test-mode action, which differs from the sisters' ACTION.
        Context tester = sister("com.example.tester", 20401, TestApps.SIGNER, "kr.co.sysavan.action.SSTESTMODE");
        SSInterProcessDataProvider.setSharedValue(tester, SSTestMode.SHAREDDATA_KEY_TEST_MODE, "true");
        // With the tester's value true, test mode is on, and a PinkfongID built afterwards uses
        // the test configuration's endpoints.
        assertTrue(SSTestMode.IsTestMode(app));
        assertTrue(PinkfongID.getInstance(app).getConfig().getAuthEndpointUri().toString().startsWith("https://pid-test.example/"));

        SSInterProcessDataProvider.setSharedValue(tester, SSTestMode.SHAREDDATA_KEY_TEST_MODE, "false");
        // The answer stays cached: setting the value back to false has no effect until clearCache
        // drops it.
        assertTrue(SSTestMode.IsTestMode(app));
        SSTestMode.clearCache();
        assertFalse(SSTestMode.IsTestMode(app));
    }
}
