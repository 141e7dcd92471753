/*
 * Second auth step: a POST whose reply is copied into fields for version state, model state,
 * several URLs and the name, size, hash and URL of the main and patch add-files. The static
 * methods keep the two session strings both live through setSession and in the default shared
 * preferences, so a later start can restore them. AuthManager reads the getters in turn for the
 * end-version, version, model and add-file checks.
 */
package net.ixvatro.sqmk.android.lib.api.authapi;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.ixvatro.sqmk.android.lib.manager.AuthManager;
import net.ixvatro.sqmk.android.lib.manager.InfoManager;
import net.ixvatro.sqmk.android.lib.res.strings.IXVATROTags;
import net.ixvatro.sqmk.android.lib.res.strings.IXVATROUrls;

import org.json.JSONObject;

// アプリの状態確認 (バージョン、機種、追加データ、各種URL)
public class AppCheck extends AuthApi {

    /**
     * Maps vstate 0 to 3 by position; any other value becomes UNKNOWN.
     */
    public enum VersionState {
        LATEST, RECOMMEND, NEEDED, END, UNKNOWN
    }

    private static final String PREF_LV1_SESSION = "__ixvatro_lv1_session";
    private static final String PREF_LV2_SESSION = "__ixvatro_lv2_session";

    /**
     * Filled only by responceApi; before a reply each number is 0 and each string null.
     */
    private int mAuthResult;
    private int mVState;
    private String mVMes;
    private boolean mEndVer;
    private int mMStat;
    private String mMMes;
    private String mCUrl;
    private String mLUrl;
    /**
     * getPointBuyUrl is also compared with links in AuthManager's in-app browser to close it.
     */
    private String mBuyUrl;
    private String mPointBuyUrl;
    private String mPayingMbrUrl;
    private String mMName;
    private long mMSize;
    private String mMHash;
    private String mMUrl;
    private String mPName;
    private long mPSize;
    private String mPHash;
    private String mPUrl;

    public AppCheck(AuthManager iAuthManager) {
        super(iAuthManager);
    }

    @Override
    protected void callApi() throws Exception {
        postHttp(getUrl(IXVATROUrls.PATH_APPCHECK), null, getDefaultParam(true));
    }

    // authresult が 0 以外なら失敗
    @Override
    protected boolean responceApi(JSONObject iJson) {
        // A missing authresult counts as 0, so a reply without it passes; a nonzero value makes
        // this return false, though every other field is still filled.
        mAuthResult = iJson != null && iJson.has(IXVATROTags.JSON_TAG_AUTHRESULT) ? getIntValue(iJson, IXVATROTags.JSON_TAG_AUTHRESULT) : 0;
        mVState = getIntValue(iJson, IXVATROTags.JSON_TAG_VSTATE);
        mVMes = getValue(iJson, IXVATROTags.JSON_TAG_VMES);
        // Only endver equal to 1 marks the end version.
        mEndVer = getIntValue(iJson, IXVATROTags.JSON_TAG_ENDVER) == 1;
        mMStat = getIntValue(iJson, IXVATROTags.JSON_TAG_MSTAT);
        mMMes = getValue(iJson, IXVATROTags.JSON_TAG_MMES);
        mCUrl = getValue(iJson, IXVATROTags.JSON_TAG_CURL);
        mLUrl = getValue(iJson, IXVATROTags.JSON_TAG_LURL);
        mBuyUrl = getValue(iJson, IXVATROTags.JSON_TAG_BUYURL);
        mPointBuyUrl = getValue(iJson, IXVATROTags.JSON_TAG_PBUYURL);
        mPayingMbrUrl = getValue(iJson, IXVATROTags.JSON_TAG_MBRURL);
        mMName = getValue(iJson, IXVATROTags.JSON_TAG_MNAME);
        mMSize = getLongValue(iJson, IXVATROTags.JSON_TAG_MSIZE);
        mMHash = getValue(iJson, IXVATROTags.JSON_TAG_MHASH);
        mMUrl = getValue(iJson, IXVATROTags.JSON_TAG_MURL);
        mPName = getValue(iJson, IXVATROTags.JSON_TAG_PNAME);
        mPSize = getLongValue(iJson, IXVATROTags.JSON_TAG_PSIZE);
        mPHash = getValue(iJson, IXVATROTags.JSON_TAG_PHASH);
        mPUrl = getValue(iJson, IXVATROTags.JSON_TAG_PURL);
        return mAuthResult == 0;
    }

    private static SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(InfoManager.getInfoManager().getContext());
    }

    // セッションを設定して保存する (null で削除)
    public static void storeSession(String iLv1Session, String iLv2Session) {
        setSession(iLv1Session, iLv2Session);
        // putString with null removes the key, so clearSession leaves no stored session.
        getPrefs().edit().putString(PREF_LV1_SESSION, iLv1Session).putString(PREF_LV2_SESSION, iLv2Session).commit();
    }

    // 保存されたセッションを読み込む
    public static void restoreSession() {
        SharedPreferences prefs = getPrefs();
        // Missing keys restore as null, the same state clearSession leaves.
        setSession(prefs.getString(PREF_LV1_SESSION, null), prefs.getString(PREF_LV2_SESSION, null));
    }

    // 両方のセッションを破棄する
    public static void clearSession() {
        storeSession(null, null);
    }

    public VersionState getVersionState() {
        // Example: vstate 2 gives NEEDED; 4 or -1 gives UNKNOWN.
        return mVState >= 0 && mVState < VersionState.UNKNOWN.ordinal() ? VersionState.values()[mVState] : VersionState.UNKNOWN;
    }

    public int getAuthResult() {
        return mAuthResult;
    }

    public String getVMes() {
        return mVMes;
    }

    public boolean isEndVersion() {
        return mEndVer;
    }

    public int getMStat() {
        return mMStat;
    }

    public String getMMes() {
        return mMMes;
    }

    public String getCUrl() {
        return mCUrl;
    }

    public String getLUrl() {
        return mLUrl;
    }

    public String getBuyUrl() {
        return mBuyUrl;
    }

    public String getPointBuyUrl() {
        return mPointBuyUrl;
    }

    public String getPayingMbrUrl() {
        return mPayingMbrUrl;
    }

    public String getMName() {
        return mMName;
    }

    public long getMSize() {
        return mMSize;
    }

    public String getMHash() {
        return mMHash;
    }

    public String getMUrl() {
        return mMUrl;
    }

    public String getPName() {
        return mPName;
    }

    public long getPSize() {
        return mPSize;
    }

    public String getPHash() {
        return mPHash;
    }

    public String getPUrl() {
        return mPUrl;
    }
}
