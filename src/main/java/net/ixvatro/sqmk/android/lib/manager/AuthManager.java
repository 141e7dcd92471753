/*
 * Runs the login check as a chain of server calls and listener checks: AppBrkSession, then
 * AppCheck, whose reply feeds the end-version, version, model and add-file checks, then a session
 * check that either calls AppReqCache or opens the login page. Each check waits for
 * OnStateListener to answer through a Step, which goes on only on true and while the flow is not
 * cancelled. Replies arrive through onResponce and are matched against the static AuthApi state
 * and the pending mApi, so late or superseded replies are ignored. Browser returns deliver
 * sessions in an auth URI that setNewIntent or the in-app browser stores.
 */
package net.ixvatro.sqmk.android.lib.manager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.ixvatro.sqmk.android.lib.IXVATROApplication;
import net.ixvatro.sqmk.android.lib.api.ApiBase;
import net.ixvatro.sqmk.android.lib.api.ApiException;
import net.ixvatro.sqmk.android.lib.api.authapi.AppBrkSession;
import net.ixvatro.sqmk.android.lib.api.authapi.AppCheck;
import net.ixvatro.sqmk.android.lib.api.authapi.AppReqCache;
import net.ixvatro.sqmk.android.lib.api.authapi.AuthApi;
import net.ixvatro.sqmk.android.lib.utils.LogAdapter;
import net.ixvatro.sqmk.android.lib.utils.Misc;
import net.ixvatro.sqmk.android.lib.utils.SQMKUtil;

import org.json.JSONObject;

// 認証の流れ: ブレイクセッション → アプリ確認 (各チェック) → セッション確認 → 利用準備確認
// 結果は OnStateListener に通知する
public class AuthManager {

    public interface OnCheckListener {
        void check(boolean iResult);
    }

    public interface OnStateListener {
        void onGetJson(JSONObject iJson);

        void onState(Context iContext, AuthApi iApi, boolean iIsSuccess, int iStatus, String iMessage);

        void onCheckEndVersion(Context iContext, AuthApi iApi, boolean iIsEnd, String iMessage, OnCheckListener iListener);

        void onCheckVersion(Context iContext, AuthApi iApi, AppCheck.VersionState iState, String iMessage, OnCheckListener iListener);

        void onCheckModel(Context iContext, AuthApi iApi, int iApiStatus, boolean iIsOK, boolean iNeedMsg, String iMessage,
                          OnCheckListener iListener);

        void onCheckLv1Session(Context iContext, boolean iHasSession, OnCheckListener iListener);

        void onCheckPrepare(Context iContext, AppReqCache iApi, AppReqCache.PrepareState iState);

        void onExecTrial();

        void onExecCache();

        void onBrowserClosed(int iCode, String iUrl);

        void onBlackUrl(String iUrl);

        boolean onDownloadAddFile(Context iContext, AuthApi iApi,
                                  String iMainFileName, long iMainFileSize, String iMainFileHash, String iMainFileUrl,
                                  String iPatchFileName, long iPatchFileSize, String iPatchFileHash, String iPatchFileUrl,
                                  OnCheckListener iListener);
    }

    private Activity mActivity;
    private InfoManager mInfoManager;
    private NotifyManager mNotifyManager;
    private OnStateListener mListener;
    private AuthApi mApi;   // 返礼待ちの API
    private AppCheck mAppCheck;
    private AppReqCache mAppReq;
    /**
     * Set once every AppCheck check passes; later starts go straight to the session check until
     * clearAppCheckEnd.
     */
    private boolean mAppCheckEnd;

    public AuthManager(Activity iActivity, InfoManager iInfoManager, NotifyManager iNotifyManager) throws Exception {
        mActivity = iActivity;
        mInfoManager = iInfoManager;
        mNotifyManager = iNotifyManager;
        ((IXVATROApplication) iActivity.getApplication()).setAuthManager(this);
        // With a null library version ApiBase.init runs here; otherwise only the activity is
        // swapped in, e.g. when the dialog sample has already called ApiBase.init.
        if (ApiBase.getLibVersion() == null) {
            ApiBase.init(iActivity, iInfoManager, null);
        } else {
            ApiBase.setActivity(iActivity);
        }
        // Saved sessions are restored before the launching intent is read, so an auth URI in the
        // intent overwrites them.
        AppCheck.restoreSession();
        setNewIntent(iActivity.getIntent());
    }

    // 認証開始 (アプリ確認が済んでいればセッション確認から)
    public void start(OnStateListener iListener) {
        mListener = iListener;
        // On a repeat start the state is set to APP_CHECK first, because after the last run it is
        // APP_END and the session Step would otherwise cancel at once.
        if (mAppCheckEnd) {
            AuthApi.setState(AuthApi.State.APP_CHECK);
            checkSession();
        } else {
            callApi(AuthApi.State.APP_BRK_SESSION, new AppBrkSession(this));
        }
    }

    // 以降の返礼は破棄する
    public void cancel() {
        LogAdapter.d("AuthManager.cancel");
        // Only the state changes; a call in flight still finishes, and onResponce drops its reply.
        AuthApi.setState(AuthApi.State.APP_END);
    }

    private void callApi(AuthApi.State iState, AuthApi iApi) {
        // State and mApi are set before call so that the failure path just below, and any later
        // reply, match the current step in onResponce.
        AuthApi.setState(iState);
        mApi = iApi;
        try {
            iApi.call();
        } catch (ApiException e) {
            // A thrown ApiException is handled like a failed reply for the same step.
            onResponce(iApi);
        }
    }

    // AuthApi からの返礼 (UIスレッド)
    public void onResponce(AuthApi iApi) {
        AuthApi.State state = AuthApi.getState();
        // Drops replies after cancel and replies from any API other than the latest one.
        if (state == AuthApi.State.APP_END || iApi != mApi) {
            LogAdapter.d("AuthManager.onResponce: dropped", iApi.getClass().getSimpleName());
            return;
        }
        Context ctx = getContext();
        if (state == AuthApi.State.APP_BRK_SESSION) {
            // 失敗は通知のみで続行する
            if (iApi.getSuccess()) {
                mListener.onGetJson(((AppBrkSession) iApi).getJson());
            } else {
                mListener.onState(ctx, iApi, false, iApi.getResCode(), iApi.getResultMessage());
            }
            // mAppCheck is kept because the four checks and the in-app browser read its fields
            // later.
            mAppCheck = new AppCheck(this);
            callApi(AuthApi.State.APP_CHECK, mAppCheck);
        } else if (state == AuthApi.State.APP_CHECK) {
            // AppCheck's outcome is always reported; failure ends the flow.
            mListener.onState(ctx, iApi, iApi.getSuccess(), iApi.getResCode(), iApi.getResultMessage());
            if (iApi.getSuccess()) {
                checkEndVersion();
            } else {
                cancel();
            }
        } else {
            // Any remaining state is APP_REQ, so iApi is the AppReqCache.
            AppReqCache req = (AppReqCache) iApi;
            // A cached reply skips onState: HAVING runs from the cache, and any other state, such
            // as NONE_CACHE_INVALID, goes to onCheckPrepare.
            if (req.isCached()) {
                if (req.getPrepareState() == AppReqCache.PrepareState.HAVING) {
                    mListener.onExecCache();
                } else {
                    mListener.onCheckPrepare(ctx, req, req.getPrepareState());
                }
                return;
            }
            // isFree is checked before the prepare state, so a free contents goes to onExecTrial
            // whatever its pstate.
            mListener.onState(ctx, req, req.getSuccess(), req.getResCode(), req.getResultMessage());
            if (!req.getSuccess()) {
                cancel();
            } else if (req.isFree()) {
                mListener.onExecTrial();
            } else {
                mListener.onCheckPrepare(ctx, req, req.getPrepareState());
            }
        }
    }

    // チェックの結果: true なら次へ、false なら終了
    private abstract class Step implements OnCheckListener {
        public void check(boolean iResult) {
            if (iResult && AuthApi.getState() != AuthApi.State.APP_END) {
                next();
            } else {
                cancel();
            }
        }

        abstract void next();
    }

    private void checkEndVersion() {
        mListener.onCheckEndVersion(getContext(), mAppCheck, mAppCheck.isEndVersion(), mAppCheck.getVMes(), new Step() {
            void next() {
                checkVersion();
            }
        });
    }

    private void checkVersion() {
        mListener.onCheckVersion(getContext(), mAppCheck, mAppCheck.getVersionState(), mAppCheck.getVMes(), new Step() {
            void next() {
                checkModel();
            }
        });
    }

    private void checkModel() {
        int mstat = mAppCheck.getMStat();
        // mstat 0 means OK and 2 or 3 means a message is needed; e.g. mstat 2 gives iIsOK false
        // and iNeedMsg true, while 1 gives both false.
        mListener.onCheckModel(getContext(), mAppCheck, mstat, mstat == 0, mstat == 2 || mstat == 3, mAppCheck.getMMes(), new Step() {
            void next() {
                downloadAddFile();
            }
        });
    }

    private void downloadAddFile() {
        AppCheck c = mAppCheck;
        // Only the Step answer decides whether the flow goes on past the add-file check.
        mListener.onDownloadAddFile(getContext(), c, c.getMName(), c.getMSize(), c.getMHash(), c.getMUrl(),
                c.getPName(), c.getPSize(), c.getPHash(), c.getPUrl(), new Step() {
            void next() {
                // Marked before the session check, so a later start, e.g. after returning from the
                // login page, skips AppBrkSession and AppCheck.
                mAppCheckEnd = true;
                checkSession();
            }
        });
    }

    // セッションがあれば利用準備確認、なければログインページを開く
    private void checkSession() {
        // Read once and captured, so the Step acts on the session state at the time of asking.
        final boolean hasSession = ApiBase.hasSession();
        mListener.onCheckLv1Session(getContext(), hasSession, new Step() {
            void next() {
                if (hasSession) {
                    mAppReq = new AppReqCache(AuthManager.this);
                    callApi(AuthApi.State.APP_REQ, mAppReq);
                } else {
                    // Without a session the login URL from AppCheck opens in the external browser
                    // and the flow ends; the browser's return URI later stores the sessions
                    // through setNewIntent.
                    Misc.callBrowser(getContext(), mAppCheck.getLUrl());
                    if (mNotifyManager != null) {
                        mNotifyManager.notify("ログイン後、アプリに戻ってください");
                    }
                    cancel();
                }
            }
        });
    }

    // ブラウザからの戻り (sqmk<id>://auth?lv1=..&lv2=..) ならセッションを保存する
    public void setNewIntent(Intent iIntent) {
        // Only VIEW intents carrying data are examined; others are ignored.
        if (Intent.ACTION_VIEW.equals(iIntent.getAction()) && iIntent.getData() != null) {
            storeAuthUri(iIntent.getData());
        }
    }

    // 認証の戻りURIからセッションを保存する。保存できたら true
    private boolean storeAuthUri(Uri iUri) {
        // Rejects URIs with another scheme or host, and any that carry an error parameter.
        if (!isAuthUri(iUri) || iUri.getQueryParameter("error") != null) {
            return false;
        }
        String lv1 = iUri.getQueryParameter("lv1");
        String lv2 = iUri.getQueryParameter("lv2");
        // Both values are required; with either missing nothing is stored.
        if (lv1 == null || lv2 == null) {
            return false;
        }
        // Each value is saved as name=value using the session names from InfoManager, e.g. lv1=abc
        // becomes the lv1 session name, then =abc.
        AppCheck.storeSession(mInfoManager.getLv1SessionName() + "=" + lv1, mInfoManager.getLv2SessionName() + "=" + lv2);
        SQMKUtil.clearAppreqCache();
        return true;
    }

    private boolean isAuthUri(Uri iUri) {
        return ("sqmk" + mInfoManager.getId()).equalsIgnoreCase(iUri.getScheme()) && "auth".equals(iUri.getHost());
    }

    // アプリ内ブラウザ (マーケット外のリンクは開かず onBlackUrl)
    public void showInnerBrowser(final String iUrl) {
        final Dialog dlg = new Dialog(mActivity);
        WebView web = new WebView(mActivity);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView iView, String iLoadUrl) {
                // Returning true stops the WebView loading the link itself. In order: an auth URI
                // closes the dialog and reports 1 if sessions were stored or -2 if not; the point
                // purchase URL closes it with 2; a link outside the market's authority goes to
                // onBlackUrl with the dialog left open; same-authority links load in place.
                Uri uri = Uri.parse(iLoadUrl);
                if (isAuthUri(uri)) {
                    dlg.dismiss();
                    mListener.onBrowserClosed(storeAuthUri(uri) ? 1 : -2, iLoadUrl);
                } else if (mAppCheck != null && iLoadUrl.equals(mAppCheck.getPointBuyUrl())) {
                    dlg.dismiss();
                    mListener.onBrowserClosed(2, iLoadUrl);
                } else if (!Uri.parse(ApiBase.getDomain()).getAuthority().equals(uri.getAuthority())) {
                    mListener.onBlackUrl(iLoadUrl);
                } else {
                    return false;
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView iView, int iErrorCode, String iDescription, String iFailingUrl) {
                // A load error closes the browser with -1 and cancelling reports 0, so listeners
                // see 1, 2, 0, -2 or -1.
                dlg.dismiss();
                mListener.onBrowserClosed(-1, iFailingUrl);
            }
        });
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface iDialog) {
                mListener.onBrowserClosed(0, iUrl);
            }
        });
        dlg.setContentView(web);
        dlg.show();
        web.loadUrl(iUrl);
    }

    /**
     * Makes the next start run AppBrkSession and AppCheck again.
     */
    public void clearAppCheckEnd() {
        mAppCheckEnd = false;
    }

    public AppCheck getAppCheck() {
        return mAppCheck;
    }

    public AppReqCache getAppReq() {
        return mAppReq;
    }

    public Context getContext() {
        return mActivity;
    }

    public InfoManager getInfoManager() {
        return mInfoManager;
    }

    public void runOnUiThread(Runnable iRunnable) {
        mActivity.runOnUiThread(iRunnable);
    }
}
