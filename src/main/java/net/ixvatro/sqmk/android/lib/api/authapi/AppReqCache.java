/*
 * Final auth step: a POST reporting whether this contents may be used, the held points and a list
 * of per-contents rights. A successful HAVING reply is saved in the default shared preferences
 * with a group id/id key. When a later call fails with an exception, that saved reply is parsed
 * instead, marked cached and turned into NONE_CACHE_INVALID once its limit has passed. Session
 * errors instead clear the saved sessions, and either way the result reaches AuthManager through
 * the parent's responceFail.
 */
package net.ixvatro.sqmk.android.lib.api.authapi;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.ixvatro.sqmk.android.lib.IXVATROApplication;
import net.ixvatro.sqmk.android.lib.manager.AuthManager;
import net.ixvatro.sqmk.android.lib.res.strings.IXVATROTags;
import net.ixvatro.sqmk.android.lib.res.strings.IXVATROUrls;
import net.ixvatro.sqmk.android.lib.utils.LogAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// アプリ利用準備の確認 (開山識別付き)
// 購入済み(HAVING)の返礼は期限付きで保存し、通信できないときに使う
public class AppReqCache extends AuthApi {

    public static final String PREF_CACHE = "__ixvatro_appreq_cache";
    public static final String PREF_CACHE_ID = "__ixvatro_appreq_cache_id";

    // サーバーの pstate の順 (NONE_CACHE_INVALID と ERROR はクライアント側のみ)
    public enum PrepareState {
        HAVING, NONE_NOT_MENBER, NONE_BUY_APP_YET, NONE_POINT_NOT_ENOUGH, NONE_STOPPING_APP,
        NONE_STOPPING_MEMBER, NONE_ERROR_OVER_MAX, NONE_ERROR_CHANGE_TERMINAL, NONE_QUERY_POINT_USE,
        NONE_AUTO_POINT_USE, NONE_DEPRECATED_MODEL, NONE_ADD_FILE_INVALID, END, NONE_CACHE_INVALID, ERROR
    }

    // コンテンツごとの利用権
    public static class ContentsRight {
        private String mGroupId;
        private String mId;
        private int mCPoint;
        private int mHistFlg;

        public int getCPoint() {
            return mCPoint;
        }

        public int getHistFlg() {
            return mHistFlg;
        }
    }

    private int mHPoint = -1;
    private List<ContentsRight> mRights = new ArrayList<ContentsRight>();
    /**
     * Starts as ERROR, so a call that never parses a reply reports ERROR.
     */
    private PrepareState mPrepareState = PrepareState.ERROR;
    private boolean mFree;
    private Date mLimit;
    /**
     * Set only by loadCache; AuthManager uses it to take the cached path instead of onState.
     */
    private boolean mCached;

    public AppReqCache(AuthManager iAuthManager) {
        super(iAuthManager);
    }

    @Override
    protected void callApi() throws Exception {
        postHttpOth(getUrl(IXVATROUrls.PATH_APPREQ), null, getDefaultParam(true));
    }

    @Override
    protected boolean responceApi(JSONObject iJson) {
        parse(iJson);
        if (getSuccess() && mPrepareState == PrepareState.HAVING) {
            // The reply is saved with the current group id/id, so a cache written for other
            // contents is never read back.
            getPrefs().edit().putString(PREF_CACHE, iJson.toString()).putString(PREF_CACHE_ID, getCacheId()).commit();
        }
        return true;
    }

    @Override
    protected void responceFail(JSONObject iJson) {
        // An exception means no usable reply, so the saved one is tried; a session error means the
        // stored sessions were refused, so they are cleared.
        if (getLastException() != null) {
            loadCache();
        } else if (getResCode() == RESULT_SESSION_NG || getResCode() == RESULT_SESSION_NG2) {
            AppCheck.clearSession();
        }
        super.responceFail(iJson);
    }

    private void parse(JSONObject iJson) {
        mHPoint = getIntValue(iJson, IXVATROTags.JSON_TAG_HPOINT);
        int pstate = getIntValue(iJson, IXVATROTags.JSON_TAG_PSTATE);
        mPrepareState = pstate >= 0 && pstate <= PrepareState.END.ordinal() ? PrepareState.values()[pstate] : PrepareState.ERROR;
        mFree = getIntValue(iJson, IXVATROTags.JSON_TAG_FREE) == 1;
        mLimit = getDateValue(iJson, IXVATROTags.JSON_TAG_LIMIT);
        JSONArray rights = iJson == null ? null : iJson.optJSONArray(IXVATROTags.JSON_TAG_RIGHTS);
        for (int i = 0; rights != null && i < rights.length(); i++) {
            JSONObject obj = rights.optJSONObject(i);
            ContentsRight right = new ContentsRight();
            right.mGroupId = getValue(obj, IXVATROTags.JSON_TAG_GID);
            right.mId = getValue(obj, IXVATROTags.JSON_TAG_CID);
            right.mCPoint = getIntValue(obj, IXVATROTags.JSON_TAG_CPOINT);
            right.mHistFlg = getIntValue(obj, IXVATROTags.JSON_TAG_HISTFLG);
            mRights.add(right);
        }
    }

    // 通信できなかったとき: このコンテンツの保存済み返礼があれば使う (期限切れは NONE_CACHE_INVALID)
    private void loadCache() {
        SharedPreferences prefs = getPrefs();
        String cache = prefs.getString(PREF_CACHE, null);
        // Used only when the key matches, e.g. saved g/1 against current g/1; a cache saved for
        // g/2 is ignored and the state stays ERROR.
        if (cache != null && getCacheId().equals(prefs.getString(PREF_CACHE_ID, null))) {
            try {
                parse(new JSONObject(cache));
                mCached = true;
                // A missing limit counts as expired, as does any limit before now.
                if (mLimit == null || mLimit.before(new Date())) {
                    mPrepareState = PrepareState.NONE_CACHE_INVALID;
                }
                LogAdapter.d("AppReqCache.loadCache.limit =", mLimit);
            } catch (JSONException e) {
                IXVATROApplication.printStackTrace(this, e);
            }
        }
    }

    private String getCacheId() {
        return getInfoManager().getGroupId() + "/" + getInfoManager().getId();
    }

    private SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(getInfoManager().getContext());
    }

    /**
     * Linear search by group id and id, returning null when no right matches; both arguments must
     * be non-null because equals is called on them.
     */
    public ContentsRight getContentsRight(String iGroupId, String iId) {
        for (ContentsRight right : mRights) {
            if (iGroupId.equals(right.mGroupId) && iId.equals(right.mId)) {
                return right;
            }
        }
        return null;
    }

    public int getHPoint() {
        return mHPoint;
    }

    public PrepareState getPrepareState() {
        return mPrepareState;
    }

    public boolean isFree() {
        return mFree;
    }

    // 保存済みの返礼を使ったか
    public boolean isCached() {
        return mCached;
    }
}
