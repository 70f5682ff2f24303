/*
 * Shares string key/values and registered files between apps whose signing-certificate MD5
 * fingerprint is in a fixed set. setSharedValue writes values to a private preference file.
 * setSharedFile records a file's canonical path and returns a content URI under the app's
 * ".ssipdp" authority. queryAll and queryByKey find other packages with an activity for the SSIPDP
 * action and keep those whose fingerprint matches. They then query each package's
 * SSContentProviderImpl, which checks the caller's fingerprint before answering, and collect the
 * rows tagged with that package name. queryTestMode follows the same path with another action to
 * read one boolean.
 */
package kr.co.sysavan.sspatcher;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class SSInterProcessDataProvider {
    private static final String ACTION_SSIPDP_SHAREDDATA = "kr.co.sysavan.action.SSIPDP";
    private static final String ACTION_SSTESTMODE_SHAREDDATA = "kr.co.sysavan.action.SSTESTMODE";
    private static final String PREF_NAME_FOR_SHAREDFILE = "ssipdataprovider_sharedfile";
    private static final String PREF_NAME_FOR_SHAREDVALUE = "ssipdataprovider";
    private static final String SHAREDFILE_KEY_REGTIME = "reg_time";
    /**
     * These are the first path segment of provider URIs; the provider parses them and the query
     * helpers build them, so both sides must use the same strings.
     */
    static final String SUBPATH_KEYVALUE_V1 = "ss_keyvalue_v1";
    static final String SUBPATH_SHAREDFILE_V1 = "ss_sharedfile_v1";
    private static final String TAG = "sspacther_ssipdp";
    /**
     * The order matters: _CursorToItemList and queryTestMode read column 0 as the key and column 1
     * as the value.
     */
    static final String[] COLUMN_NAMES_KEYVALUE_V1 = {"k", "v"};
    /**
     * Entries are upper-cased when added, matching the upper-case output of
     * getPackageSignatureFingerPrint, so lookups ignore the case of the listed fingerprints.
     */
    private static final HashSet<String> gSignatures = new HashSet<>();

    /**
     * One key/value row, tagged with the package whose provider returned it.
     */
    public static class QueryResultItem {
        public final String key;
        public final String pkgName;
        public final String value;

        public QueryResultItem(String pkgName, String key, String value) {
            this.pkgName = pkgName;
            this.key = key;
            this.value = value;
        }
    }

    public static class QueryResultItemList extends ArrayList<QueryResultItem> {
        /**
         * Drops pkgName, so when several packages return the same key, the later item in the list
         * overwrites the earlier one.
         */
        public Map<String, String> toMap() {
            HashMap<String, String> ret = new HashMap<>();
            for (QueryResultItem item : this) {
                ret.put(item.key, item.value);
            }
            return ret;
        }
    }

    // MD5 fingerprints of the signing certificates of trusted packages
    static {
        addCertificatedSignatureMD5("BD:6F:05:2B:92:93:B4:A6:9B:CA:60:52:C6:FE:28:B8");
        addCertificatedSignatureMD5("A4:F6:2D:07:59:F2:D8:F0:CE:8E:65:83:49:30:9E:75");
        addCertificatedSignatureMD5("2F:19:DE:2A:41:EE:19:A8:21:CB:CA:6E:40:7E:F4:E3");
        addCertificatedSignatureMD5("54:2F:DE:0E:E2:DE:42:84:FB:18:7D:10:1E:34:EF:D5");
        addCertificatedSignatureMD5("81:AE:6B:46:CF:5E:97:E0:9A:35:B9:F8:6A:06:6C:B3");
        addCertificatedSignatureMD5("6D:36:FC:04:4B:9F:D3:0D:48:16:65:1F:7B:DD:C0:A8");
        addCertificatedSignatureMD5("EA:53:0E:2F:58:09:78:05:78:CC:BC:E4:AF:A1:34:24");
        addCertificatedSignatureMD5("7C:73:73:3B:1E:7F:A4:10:F9:D8:EE:C2:2A:C9:DC:FD");
        addCertificatedSignatureMD5("CF:66:FB:C7:34:EC:40:95:E3:B9:9E:3B:B9:08:4C:8D");
    }

    public static final class FilterActivity extends Activity {
    }

    /**
     * Answers sister apps at getSSIPDPSharedDataAuthority: the values on ss_keyvalue_v1 (all) or
     * ss_keyvalue_v1/<key> (that key), and the files registered by setSharedFile, read only, on
     * ss_sharedfile_v1/<path>. A caller whose fingerprint is not in gSignatures gets nothing.
     */
    public static final class SSContentProviderImpl extends ContentProvider {

        /**
         * Maps the binder caller's UID to a package name and checks its fingerprint. If the lookup
         * fails, the fingerprint is "", which matches nothing, so the check fails.
         */
        private boolean verifyCaller() {
            String callerPkgName = getContext().getPackageManager().getNameForUid(Binder.getCallingUid());
            return gSignatures.contains(getPackageSignatureFingerPrint(getContext(), callerPkgName));
        }

        /**
         * The path after the sub path, or null when the URI is not under it.
         */
        private static String getSubPathRest(Uri uri, String subPath) {
            List<String> segments = uri.getPathSegments();
            if (segments.isEmpty() || !subPath.equals(segments.get(0))) return null;
            return TextUtils.join("/", segments.subList(1, segments.size()));
        }

        @Override
        public boolean onCreate() {
            // Nothing to set up; returning true reports a successful load.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            String key = getSubPathRest(uri, SUBPATH_KEYVALUE_V1);
            // Wrong paths and refused callers both get a null cursor, which _CursorToItemList
            // treats as no rows.
            if (key == null || !verifyCaller()) return null;

            MatrixCursor cursor = new MatrixCursor(COLUMN_NAMES_KEYVALUE_V1);
            for (Map.Entry<String, String> entry : getSharedValues(getContext()).entrySet()) {
                // Preference keys are unique, so a non-empty key yields at most one row.
                if (key.isEmpty() || key.equals(entry.getKey())) {
                    cursor.addRow(new Object[]{entry.getKey(), entry.getValue()});
                }
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The leading "/" restores the absolute canonical path that setSharedFile used as the
            // preference key. URI rest "sdcard/a.txt" becomes "/sdcard/a.txt", and only paths
            // stored as keys are opened. The mode argument is ignored and the file always opens
            // read only.
            String path = getSubPathRest(uri, SUBPATH_SHAREDFILE_V1);
            if (path != null && verifyCaller()
                    && getContext().getSharedPreferences(PREF_NAME_FOR_SHAREDFILE, Context.MODE_PRIVATE).contains("/" + path)) {
                return ParcelFileDescriptor.open(new File("/" + path), ParcelFileDescriptor.MODE_READ_ONLY);
            }
            // A bad path, a refused caller and an unregistered file all give the same exception.
            throw new FileNotFoundException(uri.toString());
        }

        @Override
        public String getType(Uri uri) {
            // The provider is read only: it reports no MIME type, and insert, delete and update
            // change nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Passing a null value removes the key. apply writes to disk asynchronously. These accessors
     * all lock the class.
     */
    public static synchronized void setSharedValue(Context c, String k, String v) {
        SharedPreferences pref = c.getApplicationContext().getSharedPreferences(PREF_NAME_FOR_SHAREDVALUE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(k, v);
        editor.apply();
    }

    public static synchronized String getSharedValue(Context c, String k) {
        return getSharedValue(c, k, null);
    }

    /**
     * defaultValue is returned only when the key is absent.
     */
    public static synchronized String getSharedValue(Context c, String k, String defaultValue) {
        return c.getApplicationContext().getSharedPreferences(PREF_NAME_FOR_SHAREDVALUE, Context.MODE_PRIVATE).getString(k, defaultValue);
    }

    /**
     * Copies the whole value store for the provider. A non-string value fails the cast, is logged
     * and skipped, so only strings are returned.
     */
    static synchronized Map<String, String> getSharedValues(Context c) {
        HashMap<String, String> ret = new HashMap<>();
        SharedPreferences pref = c.getApplicationContext().getSharedPreferences(PREF_NAME_FOR_SHAREDVALUE, Context.MODE_PRIVATE);
        try {
            Map<String, ?> allDatas = pref.getAll();
            for (Map.Entry<String, ?> entry : allDatas.entrySet()) {
                try {
                    String k = entry.getKey();
                    String v = (String) entry.getValue();
                    ret.put(k, v);
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                }
            }
        } catch (Exception e2) {
            Log.e(TAG, "", e2);
        }
        return ret;
    }

    /**
     * Returns null for a missing file, a directory, or any exception. The canonical path resolves
     * links and "..", so it equals the path the provider rebuilds. The stored JSON holds the
     * registration time in milliseconds; nothing shown reads it back.
     */
    public static synchronized Uri setSharedFile(Context c, File f) {
        Uri uri = null;
        if (f.exists() && !f.isDirectory()) {
            try {
                String path = f.getCanonicalPath();
                SharedPreferences.Editor editor = c.getSharedPreferences(PREF_NAME_FOR_SHAREDFILE, Context.MODE_PRIVATE).edit();
                JSONObject data = new JSONObject();
                data.put(SHAREDFILE_KEY_REGTIME, System.currentTimeMillis());
                editor.putString(path, data.toString());
                Uri.Builder b = new Uri.Builder();
                b.scheme("content");
                b.authority(getSSIPDPSharedDataAuthority(c.getPackageName()));
                b.appendPath(SUBPATH_SHAREDFILE_V1);
                String pathEncoded = Uri.encode(path, "/");
                if (pathEncoded.startsWith("/")) {
                    pathEncoded = pathEncoded.substring(1);
                }
                b.appendEncodedPath(pathEncoded);
                uri = b.build();
                // commit runs last and writes synchronously, so if building the URI throws,
                // nothing is registered.
                editor.commit();
            } catch (Exception e) {
                Log.e(TAG, "", e);
                uri = null;
            }
        }
        return uri;
    }

    private static void addCertificatedSignatureMD5(String hex) {
        gSignatures.add(hex.toUpperCase(Locale.US));
    }

    static String getSSIPDPSharedDataAuthority(String pkgName) {
        // Example: "com.example" gives "com.example.ssipdp". setSharedFile and queryRaw both
        // derive the authority this way.
        return pkgName + ".ssipdp";
    }

    static List<ResolveInfo> getSSIPCSupportedPkgInfos(Context context) {
        return getSSIPCSupportedPkgInfos(context, ACTION_SSIPDP_SHAREDDATA);
    }

    /**
     * Each activity that resolves the action yields one ResolveInfo, so a package with several
     * such activities appears, and is queried, more than once. The calling app's own package is
     * skipped (compared ignoring case). Packages with a fingerprint outside gSignatures are logged
     * and dropped.
     */
    static List<ResolveInfo> getSSIPCSupportedPkgInfos(Context context, String action) {
        ArrayList<ResolveInfo> ret = new ArrayList<>();
        Intent queryIntent = new Intent(action);
        PackageManager pm = context.getApplicationContext().getPackageManager();
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(queryIntent, 0);
        Log.i(TAG, "Use check signature : true");
        String myPkgName = context.getPackageName();
        for (ResolveInfo resolveInfo : resolveInfos) {
            String pkgName = resolveInfo.activityInfo.packageName;
            if (!myPkgName.equalsIgnoreCase(pkgName)) {
                String signature = getPackageSignatureFingerPrint(context, pkgName);
                if (gSignatures.contains(signature)) {
                    ret.add(resolveInfo);
                } else {
                    Log.e(TAG, "Not certificated unknown package : " + pkgName + " " + signature);
                }
            }
        }
        return ret;
    }

    private static Cursor queryRaw(Context context, String pkgName, String subPath, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String authorityName = getSSIPDPSharedDataAuthority(pkgName);
        Uri contentUri = Uri.parse("content://" + authorityName + (!TextUtils.isEmpty(subPath) ? "/" + subPath : ""));
        ContentResolver cr = context.getContentResolver();
        return cr.query(contentUri, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Gives colon-separated upper-case hex, e.g. bytes 0x0A, 0xFF give "0A:FF". Gives "" on any
     * error, and "" matches no entry in gSignatures.
     */
    static String getPackageSignatureFingerPrint(Context context, String packageName) {
        String ret = "";
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            // Only the first signature is hashed.
            byte[] signatureData = pinfo.signatures[0].toByteArray();
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(signatureData);
            byte[] digest = md.digest();
            for (int i = 0; i < digest.length; i++) {
                if (i != 0) {
                    ret = ret + ":";
                }
                // Masking with 0xFF turns a negative byte into 0..255, so there are at most two
                // digits. A single digit is padded, so 0x0A gives "a" and then "0a".
                String hex = Integer.toHexString(digest[i] & 0xFF);
                if (hex.length() == 1) {
                    ret = ret + "0";
                }
                ret = ret + hex;
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        return ret.toUpperCase(Locale.US);
    }

    /**
     * A null cursor adds nothing; otherwise every row is appended with pkgName and the cursor is
     * closed.
     */
    private static void _CursorToItemList(Cursor cursor, String pkgName, QueryResultItemList itemList) {
        if (cursor != null) {
            while (cursor.moveToNext()) {
                QueryResultItem item = new QueryResultItem(pkgName, cursor.getString(0), cursor.getString(1));
                itemList.add(item);
            }
            cursor.close();
        }
    }

    /**
     * Items follow the order in which packages were resolved, with each package's rows in cursor
     * order.
     */
    public static QueryResultItemList queryAll(Context context) {
        List<ResolveInfo> resolveInfos = getSSIPCSupportedPkgInfos(context);
        QueryResultItemList ret = new QueryResultItemList();
        for (ResolveInfo resolveInfo : resolveInfos) {
            String pkgName = resolveInfo.activityInfo.packageName;
            Cursor cursor = queryRaw(context, pkgName, SUBPATH_KEYVALUE_V1, null, null, null, null);
            _CursorToItemList(cursor, pkgName, ret);
        }
        return ret;
    }

    public static QueryResultItemList queryByKey(Context context, String key) {
        List<ResolveInfo> resolveInfos = getSSIPCSupportedPkgInfos(context);
        QueryResultItemList ret = new QueryResultItemList();
        for (ResolveInfo resolveInfo : resolveInfos) {
            String pkgName = resolveInfo.activityInfo.packageName;
            // The provider rejoins the path segments with "/", so a key containing "/" still
            // matches exactly. An empty key leaves a trailing "/" that getPathSegments ignores, so
            // it returns all values.
            Cursor cursor = queryRaw(context, pkgName, SUBPATH_KEYVALUE_V1 + "/" + key, null, null, null, null);
            _CursorToItemList(cursor, pkgName, ret);
        }
        return ret;
    }

    static boolean queryTestMode(Context context) {
        boolean result = false;
        try {
            // Only packages that resolve the test-mode action are asked. Boolean.parseBoolean
            // gives true only for "true", ignoring case. An exception ends the scan and keeps the
            // result reached so far.
            List<ResolveInfo> resolveInfos = getSSIPCSupportedPkgInfos(context, ACTION_SSTESTMODE_SHAREDDATA);
            for (ResolveInfo resolveInfo : resolveInfos) {
                String pkgName = resolveInfo.activityInfo.packageName;
                Cursor cursor = queryRaw(context, pkgName, SUBPATH_KEYVALUE_V1 + "/" + SSTestMode.SHAREDDATA_KEY_TEST_MODE, null, null, null, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String key = cursor.getString(0);
                        boolean value = Boolean.parseBoolean(cursor.getString(1));
                        if (SSTestMode.SHAREDDATA_KEY_TEST_MODE.equals(key)) {
                            result = value;
                            // break leaves only this cursor's loop, so a later package's value
                            // overwrites an earlier one.
                            break;
                        }
                    }
                    cursor.close();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        return result;
    }
}
