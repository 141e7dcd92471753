/*
 * Collects package, device and build identity into one shared object, and sets up the user agent
 * and content key from a ContentsInfo. The constructor stores a library version in the default
 * shared preferences and clears cookies when the stored version differs. It then reads the package
 * name, an XML resource found by name, a hashed ANDROID_ID and a persisted random UUID, and reads
 * flags from that XML. A background thread then reads two entries of the installed APK, derives
 * mCrc and mSignHash, builds a ParseDebris, hands its public key to the ContentsInfo and sets
 * mInitialized last. The URL getters go through the application's AuthManager.
 */
package net.ixvatro.sqmk.android.lib.manager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.xmlpull.v1.XmlPullParser;

import jp.serialgames.ndk.ParseDebris;
import jp.serialgames.ndk.SOBridge;

import net.ixvatro.sqmk.android.lib.IXVATROApplication;
import net.ixvatro.sqmk.android.lib.addfile.AddFileUtil;
import net.ixvatro.sqmk.android.lib.api.authapi.AppCheck;
import net.ixvatro.sqmk.android.lib.res.strings.IXVATROUrls;
import net.ixvatro.sqmk.android.lib.utils.LogAdapter;
import net.ixvatro.sqmk.android.lib.utils.Misc;
import net.ixvatro.sqmk.android.lib.utils.net.NetUtils;

public class InfoManager {

    /**
     * Seven %s slots, filled by getUserAgent in this order: SITE_ID, group id, content id, device
     * model, OS release, VERSION, default locale.
     */
    private static final String UA = "SQSM-APP fv01 (%s/%s/%s; %s; %s; %s; %s)";
    /**
     * Stored under TAG_LIB_VERSION and sent in the user agent; when the stored value differs at
     * construction, cookies are cleared.
     */
    private static final String VERSION = "2.4.2";

    public static final String OS_TYPE = "1";

    /**
     * Resolved once at class load through SOBridge.execWww; together with TAG_DEBUGREAL, a start
     * tag with either of these names in the XML resource triggers the development-mode toast.
     */
    public static final String TAG_SIGNATURE     = SOBridge.execWww("61A431B46A3C723D643E753F60407D417242784376446C456C4668477E4874497C4A6D4B773F9881345CD2875AF701884B5A3BDADD00083960ADB3AA0000005C");
    public static final String TAG_COOKIE        = SOBridge.execWww("F9E427B41E3BBE4BEE592E682E78DE88CE98FEA8CEB831E693AD7FD0013199EA2606CE3F935170008DBD6DCB3DDBDDEBBDFAFE0BCC6E316B00000048");
    /**
     * Element and attribute names searched in the XML resource by checkTag and getXmlValue; the
     * constructor reads only debugreal and autostart.
     */
    public static final String TAG_EXITBUTTON    = "exitbutton";
    public static final String TAG_RUNBUTTON     = "runbutton";
    public static final String TAG_CAUTION       = "caution";
    public static final String TAG_ORIENTATION   = "orientation";
    public static final String TAG_GAMELOGO      = "gamelogo";
    public static final String TAG_SQEXLOGO      = "sqexlogo";
    public static final String TAG_DEBUGREAL     = "debugreal";
    public static final String TAG_AUTOSTART     = "autostart";
    public static final String TAG_VALUE_HORIZONTAL = "horizontal";
    public static final String TAG_VALUE_VERTICAL   = "vertical";
    public static final String TAG_ATTR_NAME        = "name";
    public static final String TAG_ATTR_TEXT        = "text";
    public static final String TAG_ATTR_NORMAL      = "normal";
    public static final String TAG_ATTR_PRESSED     = "pressed";
    public static final String TAG_ATTR_TYPE        = "type";
    public static final String TAG_ATTR_VALUE       = "value";
    /**
     * Keys in the default shared preferences, one for the last library version and one for the
     * persisted UUID.
     */
    public static final String TAG_LIB_VERSION      = "__ixvatro_lib_version";
    public static final String TAG_LIB_UUID         = "__ixvatro_lib_uuid";

    /**
     * Passed to getIdentifier as resource type and name; if the lookup yields 0, every XML lookup
     * in this class returns its default.
     */
    public static final String RES_TYPE_XML         = SOBridge.execWww("64B643D117290B50003D2D9D3A2D4B6DC57BD0B100000026");
    public static final String RES_NAME_SQMK        = SOBridge.execWww("025FD54F75D576D665D762655D9F6B0030524D530000001A");

    /**
     * SITE_ID is the first slot of the user agent.
     */
    private static final String SITE_ID             = SOBridge.execWww("57F5773A5F836F925FA2283762009B2B700003BF76B40000002A");
    /**
     * The site session names are returned as they are; the per-content session names are used as
     * format patterns with group id then content id.
     */
    private static final String LV1_SITE_SESSION_NAME  = SOBridge.execWww("417D87582CE13FEB20D52ECDA00046A2E6B436C466D006E416F5A7040715072457352744B754A765A3C757750000004A");
    private static final String LV2_SITE_SESSION_NAME  = SOBridge.execWww("8CD4040B01B817B974BA6FBB28BC68BD75BE69BF7BC06CC145C252C351C44AC54BC6E45B4F9800000042");
    private static final String LV1_SESSION_NAME       = SOBridge.execWww("24C425893DB84DC85DA95078D790584C8989B4D000571A072CD73D4749275FB768077D578F8798D7ADA7BF57CCA7DDC7EDD7FDD80CA8D11C43080000004E");
    private static final String LV2_SESSION_NAME       = SOBridge.execWww("F88DA878F9A74691F83FB521FB51C39F6AC30CB59FE20008E5B5E6DAE7C1E88AE9E6EA9FEBC8ECE3ED98EECDEFE0F0A1F1B1F2B2F3B0F4A1F5B6F6B5FF17FA0E00000060");
    /**
     * DEX is the name of the APK entry whose stream goes to pillows to produce mCrc.
     */
    private static final String DEX = SOBridge.execWww("72E632C67F2980758138823883260E7562E534F8549B1E2E7C49A49A1BDE7CBD280E000A785379377A397B377C24973D022B0000005C");
    /**
     * DSF is the first APK entry tried for mSignHash and DSF2 the fallback; DIG is the property
     * key read from whichever is found.
     */
    private static final String DSF = SOBridge.execWww("51A8C63B26C4309F940001B466B52AB62DB73DB82BB946BA25BB23BC28BD40BE33BF34C020C162A7FC6200000038");
    private static final String DSF2= SOBridge.execWww("F9A6039A518345AE5FF2DB21B71BFB0008907D9133923A93D494C095AF96CA97CA98C399A99ACC9BCD9CD09DA49ED89FCAF7D752D6E200000068");
    private static final String DIG = SOBridge.execWww("F99356900829186C900374D031B00037DDE7E8C7FA880A081D382CE83A0848C85818682879B889D89C78AA68B8D8C838D8780EC8D9D80000004E");
    /**
     * Passed to ParseDebris.getInstance together with the CRC.
     */
    private static final String DDD = SOBridge.execWww("C919CEA3B15CDF9926E02E01ACD7107740F0338A04000931A232CF33CD34C735D636C637DA38DA39CF3AD93B823C6DDE63DD0000004C");
    /**
     * Prefixes prepended to the hashed ANDROID_ID, to the UUID and to the UUID again, giving mXA,
     * mXU and mXC.
     */
    private static final String XA  = SOBridge.execWww("31A9BCDEE9DC1BCC7E5E4F0005D6B7D7C0D8ADD89DE200000018");
    private static final String XU  = SOBridge.execWww("67C9870A60B4FA00017EA143478F00000010");
    private static final String XC  = SOBridge.execWww("45B3226235336E000295269655DFE93700000018");


    private Context         mContext;

    private String          mPackageName;

    private boolean         mAutoStart;

    private ParseDebris     mParseDebris;

    /**
     * Written only by the background thread; 0 until it finishes, when the entry is absent, or
     * when reading throws.
     */
    private long            mCrc;

    /**
     * Stays null when neither entry exists, becomes "" when reading throws, and is null when the
     * property is missing.
     */
    private String          mSignHash;

    /**
     * 0 when the named XML resource is not in the package.
     */
    private int             mXmlResId;

    /**
     * Set to "EMULATOR" when the settings lookup throws or returns null, so it is never null after
     * construction.
     */
    private String          mAndroidId;

    private String          mAndroidIdHash;

    /**
     * mXA is XA plus the ANDROID_ID hash, mXU is XU plus the UUID, and mXC starts as XC plus the
     * UUID but can be replaced through setXC; mUUId keeps the bare UUID.
     */
    private String          mXA;
    private String          mXU;
    private String          mUUId;
    private String          mXC;

    private boolean         mDebugReal;

    /**
     * Always the negation of mDebugReal.
     */
    private boolean         mIsDebug;

    private ContentsInfo    mContentsInfo;

    /**
     * Created by the first call to the two-argument getInfoManager.
     */
    private static InfoManager sInstance;

    private IXVATROApplication mIXVATROApplication;

    /**
     * Volatile, so a true value written by the background thread is seen by other threads along
     * with the values written before it.
     */
    private volatile boolean mInitialized = false;

    /**
     * 0 when the package has no signatures or cannot be found.
     */
    private int                     mApkSignHash;

    /**
     * Lazily creates the singleton; once it exists, the activity and ContentsInfo given to later
     * calls are ignored, and setContentsInfo is the way to replace the ContentsInfo.
     */
    public static InfoManager getInfoManager(Activity iActivity, ContentsInfo iContentsInfo) {
        if (sInstance == null) {
            sInstance = new InfoManager(iActivity, iContentsInfo);
        }
        return sInstance;
    }

    /**
     * Returns null until the two-argument overload has run once.
     */
    public static InfoManager getInfoManager() {
        return sInstance;
    }

    /**
     * Order matters here: setContentsInfo runs first because it builds the user agent from
     * mContentsInfo, and the domain must reach IXVATROUrls before any URL is built. mParseDebris is
     * still null at this point, so the key is not copied yet; the background thread sets it later.
     */
    private InfoManager(final Activity activity, ContentsInfo iContentsInfo) {
        setContentsInfo(iContentsInfo);
        mContext = activity.getApplicationContext();
        mIXVATROApplication = (IXVATROApplication)activity.getApplication();

        String domain = iContentsInfo.getDomain();
        IXVATROUrls.setDomain(domain);

        // 保存されたライブラリのバージョンが異なる場合はクッキーをクリア
        Log.d("net.ixvatro.lib", "InfoManager.InfoManager.version.check");
        // Stays false when there are no prefs or no stored version, so a first launch, where the
        // stored value is null, also clears cookies.
        boolean versionRight = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (prefs != null) {
            String version = prefs.getString(TAG_LIB_VERSION, null);
            Log.d("net.ixvatro.lib", "InfoManager.InfoManager.version = " + version);
            if (VERSION.equals(version)) {
                versionRight = true;
            }
            else {
                Log.d("net.ixvatro.lib", "InfoManager.InfoManager.version: NOT EQUAL");
            }
        }
        if (!versionRight) {
            // クッキークリア
            NetUtils.clearCookie(mContext);
            NetUtils.clearCookie(activity);
            Log.d("net.ixvatro.lib", "InfoManager.InfoManager.cookie.Cleared!");
        }
        // Written after the check, so the next launch with the same VERSION keeps its cookies.
        prefs.edit().putString(TAG_LIB_VERSION, VERSION).commit();

        // パッケージ名
        ApplicationInfo appinfo = mContext.getApplicationInfo();
        mPackageName = appinfo.packageName;
        // resources
        mXmlResId = mContext.getResources().getIdentifier(RES_NAME_SQMK, RES_TYPE_XML, mPackageName);
        Log.d("net.ixvatro.lib", "InfoManager.InfoManager sqmk.xml id = " + mXmlResId);
        if (0 == mXmlResId) {
            Log.e("net.ixvatro.lib", "InfoManager.InfoManager sqmk.xml id is not found.");
        }

        // AndroidId
        try {
            mAndroidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        catch (Exception e) {
            mAndroidId = null;
        }
        if (null == mAndroidId) {
            mAndroidId = "EMULATOR";
        }
        // getHashedString returns "" if hashing throws.
        mAndroidIdHash = getHashedString(mAndroidId);
        Log.d("net.ixvatro.lib", "InfoManager.InfoManager.AndroidId = " + mAndroidId);
        Log.d("net.ixvatro.lib", "InfoManager.InfoManager.AndroidIdHash = " + mAndroidIdHash);


        // AndroidIDだけでなく、UUID取得
        mXA = mAndroidIdHash;
        if (null == mXA) mXA = "";
        // The UUID is generated once and reused on every later launch while the preference exists.
        mXU = prefs.getString(TAG_LIB_UUID, null);
        if (null == mXU) {
            mXU = UUID.randomUUID().toString();
            if (null != prefs) {
                prefs.edit().putString(TAG_LIB_UUID, mXU).commit();
            }
        }
        // mUUId is taken before prefixing; e.g. with UUID u, mXU becomes XU+u and mXC becomes
        // XC+u, while mUUId stays u.
        mUUId = mXU;
        mXA = XA + mXA;
        mXU = XU + mXU;
        mXC = XC + mUUId;
        Log.d("net.ixvatro.lib", "InfoManager.InfoManager.XA = " + mXA);
        Log.d("net.ixvatro.lib", "InfoManager.InfoManager.XU = " + mXU);
        Log.d("net.ixvatro.lib", "InfoManager.InfoManager.XC = " + mXC);

        // DEBUGREAL
        mDebugReal = "true".equals( getXmlValue(TAG_DEBUGREAL, TAG_ATTR_VALUE).get(TAG_ATTR_VALUE) );
        Log.d("net.ixvatro.lib", "InfoManager.InfoManager.mDebugReal = " + mDebugReal);

        // AUTOSTART
        mAutoStart = "true".equals( getXmlValue(TAG_AUTOSTART, TAG_ATTR_VALUE).get(TAG_ATTR_VALUE) );
        Log.d("net.ixvatro.lib", "InfoManager.InfoManager.mAutoStart = " + mAutoStart);

        // ビルド種別
        mIsDebug = (mDebugReal == false);

        // APK署名のハッシュ値取得
        mApkSignHash = 0;
        try {
            PackageManager packageManager = mContext.getPackageManager();
            PackageInfo pkgInfo = packageManager.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = pkgInfo.signatures;
            if (signatures.length > 0) {
                // Only the hash of the first signature is kept.
                mApkSignHash = signatures[0].hashCode();
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            mApkSignHash = 0;
        }
        Log.d("net.ixvatro.lib", "InfoManager.InfoManager.mApkSignHash = " + mApkSignHash);

        // CRC, 署名計算
        class InfoThread extends Thread {
            @Override
            public void run() {
                JarFile jf = null;
                ZipEntry ze = null;
                InputStream is = null;

                try {
                    // Opens the installed APK file at the application's sourceDir as a jar.
                    jf = new JarFile(mContext.getApplicationInfo().sourceDir);
                    if (null != jf) {
                        // CRCセット
                        ze = jf.getEntry(DEX);
                        if (null != ze) {
                            try {
                                System.gc();
                                is = jf.getInputStream(ze);
                                try {
                                    // The CRC comes from SOBridge's pillows over the entry stream;
                                    // the finally block closes the stream even if pillows throws,
                                    // and the outer catch then sets mCrc to 0.
                                    mCrc = SOBridge.getSOBridge().pillows(is);
                                    Log.d("net.ixvatro.lib", "InfoManager.InfoManager.checkAdler32 mCrc = " + mCrc);
                                }
                                finally {
                                    is.close();
                                }
                            }
                            catch (Exception e2) {
                                mCrc = 0;
                                IXVATROApplication.printStackTrace(this, e2);
                            }
                        }
                        // SignHashセット
                        ze = jf.getEntry(DSF);
                        // Falls back to the second entry name only when the first is not in the
                        // APK.
                        if (null == ze) ze = jf.getEntry(DSF2);
                        if (null != ze) {
                            try {
                                System.gc();
                                is = jf.getInputStream(ze);
                                try {
                                    Properties props = new Properties();
                                    // The entry is parsed as a Java properties file and only the
                                    // DIG key is kept.
                                    props.load(is);
                                    mSignHash = props.getProperty(DIG);
                                }
                                finally {
                                    is.close();
                                }
                            }
                            catch (Exception e2) {
                                mSignHash = "";
                                IXVATROApplication.printStackTrace(this, e2);
                            }
                        }
                    }
                }
                catch (Exception e) {
                    IXVATROApplication.printStackTrace(this, e);
                }
                finally {
                    try {
                        // Closing runs whether or not either read failed; a failure to close is
                        // only logged.
                        if (null != jf) jf.close();
                    }
                    catch (Exception e2) {
                        IXVATROApplication.printStackTrace(this, e2);
                    }
                }

                // Since mIsDebug equals !mDebugReal, this branch runs exactly when debugreal is
                // not "true", and ParseDebris then gets 0L instead of the computed CRC.
                if (mIsDebug && !mDebugReal) {
                    mParseDebris = ParseDebris.getInstance(mContext, DDD, 0L);
                }
                else {
                    mParseDebris = ParseDebris.getInstance(mContext, DDD, mCrc);
                }
                Log.d("net.ixvatro.lib", "InfoManager.InfoManager.checkAdler32  mCrc = " + mCrc + "  mParseDebris.getCrc() = " + mParseDebris.getCrc());
                // The key is copied before mInitialized is set, so a caller that sees
                // isInitialized true also finds the key on the ContentsInfo.
                mContentsInfo.setKey(mParseDebris.getPublicKey());

                mInitialized = true;

            }
        }
        InfoThread t = new InfoThread();
        t.start();

        // The |= form evaluates all three checkTag calls, and each one parses the whole XML
        // resource again.
        boolean checkSignature = false;
        checkSignature |= checkTag(TAG_SIGNATURE);
        checkSignature |= checkTag(TAG_COOKIE);
        checkSignature |= checkTag(TAG_DEBUGREAL);
        if (checkSignature && !mAutoStart) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // No toast is shown if the activity is already finishing by the time the
                    // runnable runs.
                    if (!activity.isFinishing()) {
                        Toast.makeText(activity, "開発モードで起動しています\n詳細はリファレンスを参照してください", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Appends IXVATROUrls.IMEI_SUFFIX to the input with appendParams, then takes the MD5 through
     * Misc.getMD5; any exception is logged and "" is returned.
     */
    private String getHashedString(final String iStr) {
        String result = "";
        try {
            result = Misc.getMD5(IXVATROUrls.appendParams(iStr, IXVATROUrls.IMEI_SUFFIX));
        } catch (Exception e) {
            IXVATROApplication.printStackTrace(this, e);
        }
        return result;
    }

    /**
     * Copies the ParseDebris key only when ParseDebris exists and its key is non-null; otherwise
     * the background thread sets it later. The user agent is rebuilt because it includes this
     * ContentsInfo's group id and id.
     */
    public void setContentsInfo(ContentsInfo iContentsInfo) {
        Log.d("net.ixvatro.lib", "InfoManager.InfoManager.setContentsInfo");
        mContentsInfo = iContentsInfo;
        if (mParseDebris != null) {
            String key = mParseDebris.getPublicKey();
            if (key != null) {
                mContentsInfo.setKey(key);
            }
        }
        NetUtils.setUserAgent(getUserAgent());
    }

    /**
     * E.g. group g and id i give "SQSM-APP fv01 (SITE_ID/g/i; model; release; 2.4.2; locale)",
     * with SITE_ID, model, release and locale replaced by their values.
     */
    public String getUserAgent() {
        String result =
            String.format(
                    UA,
                    SITE_ID,
                    mContentsInfo.getGroupId(),
                    mContentsInfo.getId(),
                    Build.MODEL,
                    Build.VERSION.RELEASE,
                    VERSION,
                    Locale.getDefault().toString()
            );
        Log.d("net.ixvatro.lib", "InfoManager.InfoManager.getUserAgent = " + result);
        return result;
    }

    /**
     * Parses the whole document on every call and returns true if any start tag has the name. With
     * no resource it returns false; an exception stops parsing and returns what was found so far.
     */
    public boolean checkTag(final String iTag) {
        boolean result = false;
        if (mXmlResId != 0) {
            try {
                XmlResourceParser parser = mContext.getResources().getXml(mXmlResId);
                while (true) {
                    int eventType = parser.next();
                    if (eventType == XmlPullParser.END_DOCUMENT) {
                        break;
                    }
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            String tagName = parser.getName();
                            if (iTag.equals(tagName)) {
                                result = true;
                            }
                            break;
                    }
                }
                parser.close();
            }
            catch (Exception ex) {
                IXVATROApplication.printStackTrace(this, ex);
            }
        }
        return result;
    }

    /**
     * Every requested attribute starts as "", and every matching element overwrites the ones it
     * carries, so the last matching element wins. E.g. getXmlValue("autostart", "value") on an
     * element autostart with value="true" gives {value=true}, and with no such element gives
     * {value=""}.
     */
    public Map<String, String> getXmlValue(final String iTag, String...args) {
        Map<String, String> result = new HashMap<String, String>();
        int i = 0;
        for (i = 0; i < args.length; i++) {
            result.put(args[i], "");
        }
        if (mXmlResId != 0) {
            try {
                XmlResourceParser parser = mContext.getResources().getXml(mXmlResId);
                while (true) {
                    int eventType = parser.next();
                    if (eventType == XmlPullParser.END_DOCUMENT) {
                        break;
                    }
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            String tagName = parser.getName();
                            if (iTag.equals(tagName)) {
                                int attributeCount = parser.getAttributeCount();
                                for (i = 0; i < attributeCount; i++) {
                                    for (int count = 0; count < args.length; count++) {
                                        String targetAttr = args[count];
                                        if (targetAttr.equals(parser.getAttributeName(i))) {
                                            result.put(targetAttr, parser.getAttributeValue(i));
                                            LogAdapter.d("InfoManager.getXMLValue:", targetAttr + " = " + parser.getAttributeValue(i));
                                        }
                                    }
                                }
                            }
                            break;
                    }
                }
                parser.close();
            }
            catch (Exception e) {
                IXVATROApplication.printStackTrace(this, e);
            }
        }
        return result;
    }
    /**
     * True only after the background thread has set mParseDebris, mCrc, mSignHash and the content
     * key.
     */
    public boolean isInitialized() {
        return mInitialized;
    }
    public boolean isDebug() {
        return mIsDebug;
    }
    public Context getContext() {
        return mContext;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public boolean getAutoStart() {
        return mAutoStart;
    }

    public String getGroupId() {
        return mContentsInfo.getGroupId();
    }
    public String getId() {
        return mContentsInfo.getId();
    }

    public String getBinId() {
        return mContentsInfo.getBinId();
    }

    public String getVersionStr() {
        return String.valueOf(mContentsInfo.getVersion());
    }
    public int getVersion() {
        return mContentsInfo.getVersion();
    }

    public ContentsInfo.ContentsType getType() {
        return mContentsInfo.getType();
    }

    /**
     * True for the three trial types TRIAL_REGULAR, TRIAL_FREE and TRIAL_ANYONE.
     */
    public boolean isTrial() {
        ContentsInfo.ContentsType type = mContentsInfo.getType();
        return ( (type == ContentsInfo.ContentsType.TRIAL_REGULAR) ||
                 (type == ContentsInfo.ContentsType.TRIAL_FREE) ||
                 (type == ContentsInfo.ContentsType.TRIAL_ANYONE) );
    }

    /**
     * Reads the key stored on the current ContentsInfo, which the background thread or
     * setContentsInfo supplies.
     */
    public String getPublicKey() {
        return mContentsInfo.getKey();
    }

    /**
     * Delegates to the ParseDebris created by the background thread, so callers should wait for
     * isInitialized.
     */
    public String getFirstKey() {
        return mParseDebris.getFirstKey();
    }

    /**
     * Fills the pattern with the group id first and the content id second, both taken from the
     * current ContentsInfo.
     */
    public String getLv1SessionName() {
        return String.format(LV1_SESSION_NAME, getGroupId(), getId());
    }

    public String getLv2SessionName() {
        return String.format(LV2_SESSION_NAME, getGroupId(), getId());
    }

    public String getLv1SiteSessionName() {
        return LV1_SITE_SESSION_NAME;
    }

    public String getLv2SiteSessionName() {
        return LV2_SITE_SESSION_NAME;
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public long getCrc() {
        return mCrc;
    }
    public int getApkSignHash() {
        return mApkSignHash;
    }
    public String getSignHash() {
        return mSignHash;
    }
    public String getAndroidId() {
        return mAndroidId;
    }
    public String getAndroidIdHash() {
        return mAndroidIdHash;
    }
    public String getXA() {
        return mXA;
    }
    public String getXU() {
        return mXU;
    }
    public String getXC() {
        return mXC;
    }
    /**
     * Replaces only mXC; mUUId and mXU keep their values.
     */
    public void setXC(String xc) {
        mXC = xc;
    }

    public String getUUId() {
        return mUUId;
    }

    public boolean isDebugReal() {
        return mDebugReal;
    }

    /**
     * Both add-file paths come straight from AddFileUtil.
     */
    public String getFullPathAddFileMain() {
        return AddFileUtil.getMainFilePath();
    }

    public String getFullPathAddFilePatch() {
        return AddFileUtil.getPatchFilePath();
    }

    /**
     * Each URL getter fetches the AppCheck from the application's AuthManager on every call, so
     * the returned Uri follows the current AppCheck state.
     */
    public Uri getUrlContentTop() {
        AuthManager authman = mIXVATROApplication.getAuthManager();
        AppCheck appchk = authman.getAppCheck();

        String url = appchk.getCUrl();
        Uri uri = Uri.parse(url);
        return uri;
    }

    public Uri getUrlBuyContent() {
        AuthManager authman = mIXVATROApplication.getAuthManager();
        AppCheck appchk = authman.getAppCheck();

        String url = appchk.getBuyUrl();
        Uri uri = Uri.parse(url);
        return uri;
    }

    public Uri getUrlBuyPoint() {
        AuthManager authman = mIXVATROApplication.getAuthManager();
        AppCheck appchk = authman.getAppCheck();

        String url = appchk.getPointBuyUrl();
        Uri uri = Uri.parse(url);
        return uri;
    }

    public Uri getUrlLogin() {
        AuthManager authman = mIXVATROApplication.getAuthManager();
        AppCheck appchk = authman.getAppCheck();

        String url = appchk.getLUrl();
        Uri uri = Uri.parse(url);
        return uri;
    }

    public Uri getUrlPayingMember() {
        AuthManager authman = mIXVATROApplication.getAuthManager();
        AppCheck appchk = authman.getAppCheck();

        String url = appchk.getPayingMbrUrl();
        Uri uri = Uri.parse(url);
        return uri;
    }

}
