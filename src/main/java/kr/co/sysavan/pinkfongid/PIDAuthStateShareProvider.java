/*
 * Shares a small key/value store of login state among apps on the device that declare an activity
 * for a common action and pass a signing-certificate check. Each app exposes a ContentProvider at
 * its package name plus ".pidassp". After checking the caller's signature, the provider returns
 * every entry of a private SharedPreferences file as a two-column cursor, or writes incoming
 * values into that file. queryPrefer reads from up to three randomly ordered peers and keeps the
 * set with the newest update time, while updateToAll pushes values into every verified peer
 * through insert. Local preference reads and writes are serialized on the class lock.
 */
package kr.co.sysavan.pinkfongid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class PIDAuthStateShareProvider {
    /**
     * getPIDCertificatedPkgInfos finds peer apps by querying activities that handle this action,
     * so a peer is only discovered if it declares such an activity.
     */
    private static final String ACTION_PIDASSP_SHAREDDATA = "kr.co.sysavan.action.PIDASSP"; //공유 데이터는 이 액션명으로 등록한다.
    static final String SUBPATH_KEYVALUE_V1 = "keyvalue_v1"; //v1
    static final String[] COLUMN_NAMES_KEYVALUE_V1 = {"k", "v"}; //v1
    private static final String PREF_NAME = "pidauthstateshareprovider"; // 공유 데이터 값이 저장될 preference
    private static final String TAG = "PID";

    /**
     * Uppercase, colon-separated MD5 fingerprints of accepted signing certificates, filled once by
     * the static initializer. verifySignature checks this set when a peer's single signer does not
     * equal this app's own first signer.
     */
    private static final HashSet<String> gKnownSignatures = new HashSet<String>();

    public static final class SSContentProviderImpl extends ContentProvider {

        protected static final int URIMATCHCODE_KEYVALUE_V1_ALL = 1; //테이블에 대한 URI

        private String getAuthorityName() {
            return getPIDASSPAuthorityFromPkgName(getContext().getPackageName()); // 패키지명+이름
        }

        /**
         * Returns 1 only when the authority equals this app's authority (ignoring case) and the
         * path, with one leading slash removed, starts with "keyvalue_v1"; so
         * ".../keyvalue_v1/anything" also matches, while any other authority or path gives -1 and
         * is ignored by insert and query.
         */
        private int getUriMatchCode(Uri uri) {
            int result = -1;
            String authority = uri.getAuthority();
            if (getAuthorityName().equalsIgnoreCase(authority)) {
                String path = uri.getPath();
                // TextUtils.isEmpty also covers a null path, so charAt is only reached on a
                // non-empty string; the null check below then guards startsWith.
                if (!TextUtils.isEmpty(path) && path.charAt(0) == '/') path = path.substring(1);
                if (path != null) {
                    if (path.startsWith(SUBPATH_KEYVALUE_V1)) {
                        result = URIMATCHCODE_KEYVALUE_V1_ALL;
                    }
                }
            }

            return result;
        }

        /**
         * Maps the Binder caller's UID to a package name and runs the same signature check used on
         * outgoing peers. Binder.getCallingUid only names the remote app while a binder call such
         * as insert or query is being served.
         */
        boolean verifyCaller() {
            int callerUid = Binder.getCallingUid();
            PackageManager pm = getContext().getPackageManager();
            String callerPackageName = pm.getNameForUid(callerUid);

            return verifySignature(getContext(), callerPackageName); //인증된 sdk 등록된 키값인지 검사한다.
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues contentValues) {
            // An unverified caller gets null and nothing is stored or synced.
            if (!verifyCaller()) return null;

            if (getUriMatchCode(uri) == URIMATCHCODE_KEYVALUE_V1_ALL) {
                // With isRequest false no new time is stamped here, so an __UPDATE_TIME__ value
                // sent by the writer is stored as given and keeps the sender's time.
                setSharedValue(getContext(), contentValues, false); //업데이트 요청시간은 공개된 앱들이 업데이트 될때만 갱신된다.
            }

            // Runs even when the URI did not match, letting a live PinkfongID reload from the
            // preferences just written; the input URI is returned rather than a row URI.
            PinkfongID pinkfongId = PinkfongID.tryGetInstance();
            if (pinkfongId != null) {
				pinkfongId.syncFromSharedValue();
            }

            return uri;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Projection, selection and sort order are ignored: a verified caller on the matching
            // URI always gets every stored entry as one row of (k, v).
            if (!verifyCaller()) return null;

            int matchCode = getUriMatchCode(uri);
            Cursor result;
            switch (matchCode) {

                case URIMATCHCODE_KEYVALUE_V1_ALL:
                    final MatrixCursor cursor = new MatrixCursor(COLUMN_NAMES_KEYVALUE_V1);
                    ContentValues values = getSharedValues(getContext());
                    Set<String> keys = values.keySet();
                    for (String key : keys) {
                        cursor.addRow(new Object[]{key, values.get(key)});
                    }

                    result = cursor;
                    break;

                default:
                    result = null;
                    break;
            }

            return result;
        }

        @Override
        public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
            return 0;
        }
    }

    /**
     * 값 설정.
     *
     * @param context
     * @param sharedValues
     * @param isRequest    요청에 의한 값설정인지?
     */
    static public void setSharedValue(Context context, ContentValues sharedValues, boolean isRequest) {
        // Same lock as getSharedValues and the static synchronized getSharedValue, so in-process
        // reads never see a half-applied batch from this method.
        synchronized (PIDAuthStateShareProvider.class) {
            Context applicationContext = context.getApplicationContext();
            SharedPreferences.Editor editor = applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();

            Set<String> keys = sharedValues.keySet();
            for (String key : keys) {
                Object value = sharedValues.get(key);

                // Integer and Long are stored as long and Float and Double as float, e.g. Integer
                // 5 becomes long 5 and reads back as a Long; other value types and nulls are
                // skipped, so a null value never removes a key.
                if (value instanceof String) {
                    editor.putString(key, (String) value);

                } else if (value instanceof Integer || value instanceof Long) {
                    editor.putLong(key, ((Number) value).longValue());

                } else if (value instanceof Float || value instanceof Double) {
                    editor.putFloat(key, ((Number) value).floatValue());
                }
            }

            /**요청 받은 시간을 저장하자.*/
            if (isRequest) {
                // Stamped only for locally requested writes; queryPrefer compares this value
                // across peers to pick the newest state.
                editor.putLong(KEYNAME_UPDATETIME, System.currentTimeMillis());
            }
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a following getSharedValues in this process already sees the new
            // values.
            editor.apply();
        }
    }

    /**
     * Reserved key holding the epoch-millisecond time of the last requested write; it travels with
     * the other entries through query and insert.
     */
    static final String KEYNAME_UPDATETIME = "__UPDATE_TIME__";

    /**
     * The cast is unchecked, so T must match the stored type: whole numbers come back as Long and
     * fractions as Float. The whole store is read on every call; the default is returned for a
     * missing key.
     */
    public static synchronized <T> T getSharedValue(Context context, String key, T defValue) {
        ContentValues values = getSharedValues(context);
        if (values.get(key) != null) //** 비어있을수 있다.
            return (T) values.get(key);

        return defValue;
    }


    @NonNull
    static ContentValues getSharedValues(Context context) {
        synchronized (PIDAuthStateShareProvider.class) {
            ContentValues result = new ContentValues();
            Context applicationContext = context.getApplicationContext();
            SharedPreferences pref = applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            Map<String, ?> map = null;
            try {
                // Entries whose value type is not matched below, such as booleans or string sets,
                // are left out of the result.
                map = pref.getAll();
                Set<String> keys = map.keySet();

                for (String key : keys) {
                    try {
                        Object value = map.get(key);

                        if (value instanceof String) {
                            result.put(key, (String) value);

                        } else if (value instanceof Integer || value instanceof Long) {
                            result.put(key, (Long) value);

                        } else if (value instanceof Float || value instanceof Double) {
                            result.put(key, (Float) value);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "", e);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }
            return result;
        }
    }

    /**
     * Builds the peer authority, e.g. "com.a" becomes "com.a.pidassp"; the provider's own
     * getAuthorityName uses the same rule.
     */
    private static String getPIDASSPAuthorityFromPkgName(String packageName) {
        return packageName + ".pidassp";
    }

    /**
     * Returns the resolved activities of other packages that pass verifySignature. This app is
     * skipped by a case-insensitive name comparison. The list holds one entry per matching
     * activity, so a package with two such activities appears twice.
     */
    private static List<ResolveInfo> getPIDCertificatedPkgInfos(Context context) {
        ArrayList<ResolveInfo> result = new ArrayList<ResolveInfo>();

        Intent intent = new Intent(ACTION_PIDASSP_SHAREDDATA);
        PackageManager pm = context.getApplicationContext().getPackageManager();
        //공유 액션을 가진 모든 액티비티를 검색한다.
        List<ResolveInfo> resolveList = pm.queryIntentActivities(intent, 0);

        String targetPackageName = context.getPackageName();
        for (ResolveInfo resolve : resolveList) {
            String currentPackageName = resolve.activityInfo.packageName;

            if (targetPackageName.equalsIgnoreCase(currentPackageName)) continue;

            if (verifySignature(context, currentPackageName)) { //인증된 sdk 등록된 키값인지 검사한다.
                result.add(resolve);

            } else {
                Log.e(TAG, "Not certificated unknown package : " + currentPackageName);
            }
        }

        return result;
    }

    public static final class FilterActivity extends Activity {
    }

    /**
     * On Android P and later reads the current APK content signers, earlier the signatures array.
     * Any failure, such as an unknown package, is logged and yields an empty array.
     */
    @SuppressLint("PackageManagerGetSignatures") //Android P 이상이면 아래의 함수로 처리하고 아래 버전이면 기존의 방법으로
    private static Signature[] getSignatures(Context context, String packageName) {
        Signature[] result = new Signature[0];
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                result = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo.getApkContentsSigners();
            } else {
                result = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            }

        } catch (Exception e) {
            Log.e(TAG, "", e);
        }

        return result;
    }


    /**
     * Accepts the candidate when it has exactly one signer equal to this app's first signer, or
     * when any of its signers' MD5 fingerprints is in gKnownSignatures. Exceptions are logged and
     * count as a rejection.
     */
    private static boolean verifySignature(Context context, String candidatePackageName) {
        try {
            Signature[] matchTarget = getSignatures(context, candidatePackageName);
            Signature[] originalTarget = getSignatures(context, context.getPackageName());

            if (matchTarget != null && originalTarget != null && matchTarget.length == 1 && matchTarget[0].equals(originalTarget[0])) {
                return true;
            }

            if (matchTarget != null) {
                for (Signature curSign : matchTarget) {
                    MessageDigest md = MessageDigest.getInstance("MD5");
                    md.update(curSign.toByteArray());
                    byte[] hash = md.digest();

                    String msg = "";
                    String tmp;
                    // Formats each byte as two hex digits joined by colons, e.g. byte -1 gives
                    // "ff" and byte 5 gives "5" padded to "05", so a 16-byte digest becomes 47
                    // characters before upper-casing.
                    for (int i = 0; i < hash.length; ++i) {
                        if (i != 0) msg += (":");

                        tmp = Integer.toHexString((hash[i] & 0xFF));
                        if (tmp.length() == 1) msg += ("0");

                        msg += (tmp);
                    }
                    msg = msg.toUpperCase(Locale.US);
                    if (gKnownSignatures.contains(msg)) return true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }

        return false;
    }


    /**
     * Reads column 0 as the key and column 1 by its cursor type. Integers come back as Long, so
     * getAsLong on the update time works. A null value falls to the default branch. The cursor is
     * always closed when non-null.
     */
    private static ContentValues _CursorToContentValues(Cursor cursor) {
        ContentValues result = new ContentValues();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String key = cursor.getString(0);
                int valueType = cursor.getType(1);
                switch (valueType) {
                    case Cursor.FIELD_TYPE_FLOAT:
                        result.put(key, cursor.getFloat(1));
                        break;

                    case Cursor.FIELD_TYPE_BLOB:
                        result.put(key, cursor.getBlob(1));
                        break;

                    case Cursor.FIELD_TYPE_INTEGER:
                        result.put(key, cursor.getLong(1));
                        break;

                    case Cursor.FIELD_TYPE_STRING:
                    default:
                        result.put(key, cursor.getString(1));
                        break;
                }
            }

            cursor.close();
        }

        return result;
    }


    @Nullable
    public static ContentValues queryPrefer(Context context) {
        final int MAX_TRY = 3; //최대 3(random)개의 앱에 대해서만 최신값(요청시간에 따른)을 검사한다.
        List<ResolveInfo> providerInfos = getPIDCertificatedPkgInfos(context);
        Collections.shuffle(providerInfos); //순서를 랜덤하게 한다.

        ContentValues sharedValues = null;
        int tryCount = 0; //쿼리 결과를 얻을때까지 시도 횟수
        // Caps the number of peers that must answer, e.g. 5 peers give 3 and 2 peers give 2; with
        // no peers the loop never runs and null is returned.
        int absCount = Math.min(providerInfos.size(), MAX_TRY);
        // Starts below zero so a peer without an update time, read as 0, is still chosen if it is
        // the only one that answers.
        long saveTime = -1;//** -1이면 갱신되지 않는다.

        for (ResolveInfo providerInfo : providerInfos) {
            String currentPackageName = providerInfo.activityInfo.packageName;
            String authority = getPIDASSPAuthorityFromPkgName(currentPackageName);
            Uri uri = Uri.parse("content://" + authority + "/" + SUBPATH_KEYVALUE_V1);
            // A peer whose provider rejects this app returns null and does not count as a try, so
            // the loop moves on to another peer.
            Cursor queryResult = context.getContentResolver().query(uri, null, null, null, null);
            if (queryResult != null) {
                tryCount++;
                ContentValues values = _CursorToContentValues(queryResult);

                long updateTime = values.getAsLong(KEYNAME_UPDATETIME) != null ? values.getAsLong(KEYNAME_UPDATETIME) : 0;
                // Strict comparison keeps the first of equal times, and because the order is
                // shuffled the winner among ties is random.
                if (updateTime > saveTime) {
                    saveTime = updateTime;
                    sharedValues = values;
                }
            }

            // E.g. with 2 peers where the first returns null, tryCount reaches only 1 and the loop
            // ends by running out of peers rather than here.
            if (absCount <= tryCount) {
                break;
            }
        }

        return sharedValues;
    }

    /**
     * 모두에게 업데이트 알림 액션
     *
     * @param context
     * @param sharedValues
     */
    static void updateToAll(Context context, ContentValues sharedValues) {
        // Inserts the same values into each verified peer, where the peer's insert checks this
        // app's signature. The local store is not written here.
        List<ResolveInfo> providerInfos = getPIDCertificatedPkgInfos(context);
        for (ResolveInfo providerInfo : providerInfos) {
            String currentPackageName = providerInfo.activityInfo.packageName;
            String authority = getPIDASSPAuthorityFromPkgName(currentPackageName);
            Uri uri = Uri.parse("content://" + authority + "/" + SUBPATH_KEYVALUE_V1);
            context.getContentResolver().insert(uri, sharedValues);
        }
    }

    public static class QueryResultItem {
        final String pkgName;
        final String key;
        final String value;

        public QueryResultItem(String pkgName, String key, String value) {
            this.pkgName = pkgName;
            this.key = key;
            this.value = value;
        }
    }

    public static class QueryResultItemList extends ArrayList<QueryResultItem> {
        /**
         * Later items overwrite earlier ones that have the same key, and the package name is
         * dropped.
         */
        public Map<String, String> toMap() {
            Map<String, String> result = new HashMap<String, String>();

            for (QueryResultItem item : this) {
                result.put(item.key, item.value);
            }


            return result;
        }
    }

    static {
        // Runs once at class load, so the fingerprint set is filled before any verifySignature
        // call.
        addCertificatedSignatureMD5("BD:6F:05:2B:92:93:B4:A6:9B:CA:60:52:C6:FE:28:B8");
        addCertificatedSignatureMD5("A4:F6:2D:07:59:F2:D8:F0:CE:8E:65:83:49:30:9E:75");
        addCertificatedSignatureMD5("2F:19:DE:2A:41:EE:19:A8:21:CB:CA:6E:40:7E:F4:E3");
        addCertificatedSignatureMD5("54:2F:DE:0E:E2:DE:42:84:FB:18:7D:10:1E:34:EF:D5");
        addCertificatedSignatureMD5("81:AE:6B:46:CF:5E:97:E0:9A:35:B9:F8:6A:06:6C:B3");
        addCertificatedSignatureMD5("6D:36:FC:04:4B:9F:D3:0D:48:16:65:1F:7B:DD:C0:A8");
        addCertificatedSignatureMD5("EA:53:0E:2F:58:09:78:05:78:CC:BC:E4:AF:A1:34:24");
        addCertificatedSignatureMD5("7C:73:73:3B:1E:7F:A4:10:F9:D8:EE:C2:2A:C9:DC:FD");
        addCertificatedSignatureMD5("CF:66:FB:C7:34:EC:40:95:E3:B9:9E:3B:B9:08:4C:8D");
        addCertificatedSignatureMD5("82:1D:E9:E9:2E:56:29:13:61:C7:28:BA:1F:9D:5B:2B");
        addCertificatedSignatureMD5("19:F8:12:95:DE:1F:BC:2E:05:6A:12:83:AE:CC:BF:6D");
        addCertificatedSignatureMD5("0B:D6:BB:38:ED:59:8A:95:0B:CC:8C:AC:03:33:65:57");
    }

    private static void addCertificatedSignatureMD5(String md5String) {
        //** 등록시 대문자로 변환된 값을 사용하자.
        gKnownSignatures.add(md5String.toUpperCase(Locale.US));
    }


}
