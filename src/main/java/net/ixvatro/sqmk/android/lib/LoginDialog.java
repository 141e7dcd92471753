/*
 * Runs an app's launch-time authorization flow on top of AuthManager and reports the outcome to a
 * LoginDialogEventListener. authStart stores the listener and builds an AuthManager, passing it an
 * optional NotifyManager and any pending launch URI. It then starts AuthManager through
 * innerAuthStart, at once or after a background thread sees InfoManager initialized. AuthManager
 * calls back into the nested AuthManagerListener at each check stage: end version, version, model,
 * session, prepare state and add-file download. Each callback either continues through
 * OnCheckListener.check, retries, buys usage rights with points, opens a browser and kills the
 * process, or finishes through notifySuccess or notifyErrorOccurred. A static running flag lets
 * only one flow run at a time; all four notify methods dispose the dialogs and clear it.
 */
package net.ixvatro.sqmk.android.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.List;

import net.ixvatro.sqmk.android.lib.addfile.AddFileDownloadListener;
import net.ixvatro.sqmk.android.lib.addfile.AddFileDownloadOperator;
import net.ixvatro.sqmk.android.lib.addfile.AddFileDownloader;
import net.ixvatro.sqmk.android.lib.api.ApiBase;
import net.ixvatro.sqmk.android.lib.api.AppContentInfo;
import net.ixvatro.sqmk.android.lib.api.AppPointUse;
import net.ixvatro.sqmk.android.lib.api.AppPointUseContentsInfo;
import net.ixvatro.sqmk.android.lib.api.authapi.AppCheck;
import net.ixvatro.sqmk.android.lib.api.authapi.AppReqCache;
import net.ixvatro.sqmk.android.lib.api.authapi.AuthApi;
import net.ixvatro.sqmk.android.lib.manager.ApiBaseManager;
import net.ixvatro.sqmk.android.lib.manager.AppContentInfoManager;
import net.ixvatro.sqmk.android.lib.manager.AuthManager;
import net.ixvatro.sqmk.android.lib.manager.InfoManager;
import net.ixvatro.sqmk.android.lib.manager.NotifyManager;
import net.ixvatro.sqmk.android.lib.manager.PointManager;
import net.ixvatro.sqmk.android.lib.res.strings.IXVATROTags;
import net.ixvatro.sqmk.android.lib.utils.ConfirmDialog;
import net.ixvatro.sqmk.android.lib.utils.LogAdapter;
import net.ixvatro.sqmk.android.lib.utils.Misc;
import net.ixvatro.sqmk.android.lib.utils.NoticeDialog;
import net.ixvatro.sqmk.android.lib.utils.ProgressBarDialog;
import net.ixvatro.sqmk.android.lib.utils.SQMKUtil;
import net.ixvatro.sqmk.android.lib.utils.Waiter;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginDialog 
{
    /**
     * Static, so every instance in the process shares it. authStart sets it, and only the four
     * notify methods clear it. While it is true, any further authStart call returns false without
     * touching the listener.
     */
    private static boolean isRunning       = false;
    
    private Activity      mParentActivity  = null;
    private InfoManager   mInfoManager;
    private AuthManager   mAuthManager;
    /**
     * -1 means no notification icon was given; authStart then passes a null NotifyManager to
     * AuthManager.
     */
    private int           mNotificationIcon = -1;
    /**
     * Created lazily by showWait and reused across attempts; disposeWindow frees it and sets it
     * back to null, so the next showWait builds a new one.
     */
    private Waiter        mWaiter           = null;
    /**
     * Built only when no external download listener is set, by OnAddFileDownloadListener.onStart,
     * which frees any previous instance first.
     */
    private ProgressBarDialog mProg = null;
    /**
     * Confirmation shown when the download progress dialog is cancelled; at most one is kept, and
     * any older one is dismissed before a new one is shown.
     */
    private AlertDialog        mDownloadSuspendDlg = null;
    private LoginDialogEventListener mEventListener    = null;
    /**
     * Set to true when the user accepts a purchase in askAndUsePoint2. A successful point use then
     * shows a purchase notice before re-authenticating. innerAuthStart resets it to false.
     */
    private boolean       mAsking           = false;
    /**
     * True only for an attempt started by innerAuthStart(true) after a session failure during
     * point use. It makes NONE_QUERY_POINT_USE buy again at once instead of asking the user a
     * second time.
     */
    private boolean       mCausePointUsing  = false;
    /**
     * Auto-use flag chosen through the checkbox. innerAuthStart resets it, but the session-retry
     * path reads it only through usePoint, so the retry resends the flag the user picked.
     */
    private boolean       mAutoUse          = false;
    /**
     * Key in the default SharedPreferences. It is set to true when the user ticks the checkbox in
     * the model-status-3 dialog, and it skips that dialog afterwards.
     */
    private static final String PREF_DEPRECATED_IGNORE="__pref_deprecated_ignore";
    /**
     * Same as the key above, for model status 2.
     */
    private static final String PREF_UNKNOWN_IGNORE="__pref_unknown_ignore";
    
    /**
     * Launch URI waiting to be handed to AuthManager. authStart wraps it in an ACTION_VIEW intent
     * and then nulls it, so each value is used by at most one flow.
     */
    private String        mUri              = null;
    /**
     * When non-null, download start, progress and completion go to this listener, and no progress
     * or error dialogs of this class are shown.
     */
    private AddFileDownloadListener mLoginDialogAddFileDownloadListener = null;
    /**
     * Downloader for the current add-file check, replaced on each onDownloadAddFile call that
     * finds file names.
     */
    private AddFileDownloader mAddFileDownloader = null;
    
    /**
     * When false, a needed add-file download starts without asking the user.
     */
    private boolean       mIsShowAddFileDownloadConfirm = true;
    /**
     * Every "%d" is replaced by text substitution, not by String.format, with the total download
     * size in whole megabytes.
     */
    private String        mAddFileDownloadConfirmString = "追加データのダウンロードを行います。\n（ファイルサイズ：%dMB）\nサイズが大きい場合はWi-Fiのご利用をおすすめします。";
    
    /**
     * Passed to onStopped: CANCEL when the user cancelled a wait, a download or the download
     * confirmation; ERROR for every other failure.
     */
    public enum Reason {
        CANCEL,
        ERROR
    }
    
    /**
     * Only one of the two methods is called per completed flow. Paths that end the process call
     * neither.
     */
    public interface LoginDialogEventListener 
    {
        void onEnableExecute();
        void onStopped(Reason iReason);
    }
    
    /**
     * Binds the dialog to the hosting Activity and to the notification icon resource, where -1
     * means none.
     */
    public LoginDialog(Activity parent, int icon_id)
    {
        this.mParentActivity = parent;
        this.mNotificationIcon = icon_id;
        
        // When the Activity was opened by a VIEW intent, such as a return from the browser, the
        // cached app request data is cleared so that authorization is fetched again.
        if(Intent.ACTION_VIEW.equals(parent.getIntent().getAction())){
            LogAdapter.d("LoginActivity.onCreate:from Browser retry auth");
            SQMKUtil.clearAppreqCache();
        }
        
        // debug用
        LogAdapter.init("net.ixvatro.lib", true);
        LogAdapter.d("clver:" + ApiBase.getLibVersion());
        LogAdapter.d("domain:" + ApiBase.getDomain());
        // InfoManager may still be null if ApiBase.init has not run; only the logging is skipped
        // then, and authStart reports the error later.
        InfoManager im = InfoManager.getInfoManager();
        if(im != null){
            LogAdapter.d("type:" + im.getType());
            LogAdapter.d("cgrp:" + im.getGroupId());
            LogAdapter.d("cid:" + im.getId());
            LogAdapter.d("bid:" + im.getBinId());
            LogAdapter.d("ver:" + im.getVersion());
        }
    }
    
    /**
     * <p>
     * 起動用URLを設定する.<br>
     * <p>
     * authStart()が実行されるまでにsetLaunchUri()を使用して設定する
     * 
     * @param uri 起動URI
     */
    public void setLaunchUri(String uri) {
        // Stores the URI for the next authStart; a value set after authStart has begun waits for a
        // later call.
        LogAdapter.d("LoginDialog.setLaunchUri uri=" + uri);
        this.mUri = uri;
    }
    
    /**
     * <p>
     * 起動用Intentを設定する.<br>
     * <p>
     * authStart()が実行されるまでにsetLaunchUri()を使用して設定する
     * 
     * @param intent 起動Intent
     */
    public void setLaunchUriByIntent(Intent intent) {
        LogAdapter.d("LoginDialog.setLaunchUriByIntent intent=" + intent.toString());
        // Only VIEW intents change the stored URI; for any other action the previous value is
        // kept.
        if(Intent.ACTION_VIEW.equals(intent.getAction())){
            Uri uri = intent.getData();
            this.setLaunchUri(uri.toString());
        }
    }
    
    /**
     * Releases any waiter, progress dialog or suspend confirmation that disposeWindow did not
     * already clear.
     */
    protected void finalize() throws Throwable {
        if(this.mWaiter != null){
            this.mWaiter.free();
        }
        if(this.mProg != null){
            this.mProg.free();
        }
        if(this.mDownloadSuspendDlg != null){
            this.mDownloadSuspendDlg.dismiss();
        }
        
        super.finalize();
    }
    
    /**
     * 追加データのダウンロード進捗を取得するリスナーを設定する<br>
     * 
     * @param listener ダウンロード進捗を取得するリスナー
     */
    public void setAddFileDownloadListener(AddFileDownloadListener listener) {
        // Must be set before a download starts, because OnAddFileDownloadListener reads this field
        // in each callback.
        this.mLoginDialogAddFileDownloadListener = listener;
    }
    
    /**
     * 追加データのダウンロード時に表示する確認のダイアログを設定する
     * 
     * @param is_show		追加データのダウンロード時のダイアログを表示するか
     * @param message		追加データのダウンロード時のダイアログのメッセージ（MBの部分は、%d）
     */
    public void setAddFileDownloadConfirmDialog(boolean is_show, String message) {
    	// The message should contain %d where the size in MB goes; without it the size is simply
    	// not shown.
    	this.mIsShowAddFileDownloadConfirm = is_show;
    	this.mAddFileDownloadConfirmString = message;
    }
    
    /**
     * Returns true when a flow was started, even if it is still waiting for InfoManager. Returns
     * false when another flow is running, when InfoManager is null, or when AuthManager
     * construction throws. In the last two cases the listener's onStopped(ERROR) has already been
     * called synchronously; in the running case the listener is not called.
     */
    public boolean authStart(LoginDialogEventListener listener)
    {
        LogAdapter.d("LoginDialog.authStart");
        boolean result = false;
        if(isRunning){
            LogAdapter.d("LoginDialog.authStart failed: running...");
        }else{
            isRunning = true;
            this.mEventListener = listener;
    
            // Only logs a warning for non-fixed orientations; the flow continues anyway.
            switch(this.mParentActivity.getRequestedOrientation()){
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                break;
            default:
                Log.w("net.ixvatro.lib", "Warning!!! LoginDialog must be fixed orientation!!");
            }
    
            this.mInfoManager = InfoManager.getInfoManager();
            // Reports ERROR at once; notifyErrorOccurred also clears the running flag, so a later
            // authStart can run.
            if(this.mInfoManager == null){
                String errmsg = "LoginDialog.show error! InfoManager in null. Must call ApiBase.init().";
                LogAdapter.e(errmsg);
                this.notifyErrorOccurred(Reason.ERROR);    
            }else{
                // NotificationManagerの生成
                NotifyManager notify = null;
                // The app's own label is used as the notification title.
                if(this.mNotificationIcon != -1){
                    notify = new NotifyManager(
                            this.mParentActivity, 
                            this.mParentActivity.getApplicationInfo().loadLabel(this.mParentActivity.getPackageManager()).toString(), 
                            this.mNotificationIcon);
                }
        
                // アプリマネージャの生成
                try{
                    this.mAuthManager = new AuthManager(this.mParentActivity, this.mInfoManager, notify);
                    // The pending URI reaches AuthManager as a synthetic VIEW intent and is
                    // cleared, so later flows start without it.
                    if(this.mUri != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(this.mUri));
                        this.mAuthManager.setNewIntent(intent);
                        this.mUri = null;
                    }
                }catch(Exception e){
                    // Any construction failure is reported as ERROR; the running flag was already
                    // cleared by notifyErrorOccurred before the return.
                    LogAdapter.e(e);
                    this.notifyErrorOccurred(Reason.ERROR);
                    result = false;
                    return result;
                }
    
                // innerAuthStart shows dialogs and starts AuthManager, so it must run on the UI
                // thread. The waiting branch therefore hops back through
                // AuthManager.runOnUiThread.
                if(this.mInfoManager.isInitialized()){
                    this.innerAuthStart(false);
                }else{
                    // InfoManager初期化待ち
                    LogAdapter.d("InfoManager is not init. wait for init.");
                    Thread t = new Thread(new Runnable(){
                        public void run() {
                            // Polls every 100 ms with no time limit; interrupts are swallowed, so
                            // the loop only ends once InfoManager reports initialized.
                            while(mInfoManager.isInitialized() == false){
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                }
                            }
                            mAuthManager.runOnUiThread(new Runnable(){
                                public void run() {
                                    LogAdapter.d("InfoManager init done.");
                                    innerAuthStart(false);
                                }
                            });
                        }
                    });
                    t.start();
                }
                result = true;
            }
        }
        return result;
    }
    
    /**
     * Dialogs are disposed before the callback. The running flag is cleared only after it, so an
     * authStart called from inside onEnableExecute returns false.
     */
    private void notifySuccess()
    {
        this.disposeWindow();
        this.mEventListener.onEnableExecute();
        isRunning = false;
    }
    
    private void notifyErrorOccurred(Reason errorcode)
    {
        // Same order as notifySuccess, with the reason passed through to onStopped.
        this.disposeWindow();
        this.mEventListener.onStopped(errorcode);
        isRunning = false;
    }
    
    /**
     * Ends the whole process after disposing dialogs. The listener is not notified, because
     * nothing would be left to receive it.
     */
    private void notifyAppEnd()
    {
        this.disposeWindow();
        isRunning = false;
        android.os.Process.killProcess(android.os.Process.myPid());
    }
    
    /**
     * Behaves exactly like notifyAppEnd; the callers use it right after handing a URL to the
     * browser.
     */
    private void notifySuspend()
    {
        this.disposeWindow();
        isRunning = false;
        android.os.Process.killProcess(android.os.Process.myPid());
    }
    
    /**
     * Starts one authorization attempt. It is called by authStart, after a successful point use,
     * after a session failure (with true), and when the browser reports code 1. Each call gives
     * AuthManager a fresh AuthManagerListener, so black-URL state does not carry over between
     * attempts.
     */
    private void innerAuthStart(boolean causeUsingPoint)
    {
        LogAdapter.d("LoginDialog.innerAuthStart");
        this.mAutoUse = false;
        // Resetting the flags here makes a new attempt neither show the purchase notice nor skip
        // the purchase question, unless the caller asks for that.
        this.mAsking = false;
        this.mCausePointUsing = causeUsingPoint;
        this.mAuthManager.start(new AuthManagerListener(this.mAuthManager));
        this.showWait();
    }
    
    private void showWait()
    {
        // The waiter's cancel handler is bound to the AuthManager that exists when the waiter is
        // first created.
        if(this.mWaiter == null){
            this.mWaiter = new Waiter(this.mParentActivity, 
                    "SQUARE ENIX MARKET", 
                    new WaiterCancelListener(this.mAuthManager));
            this.mWaiter.setMessage("認証中です...");
        }
        this.mWaiter.show();
    }
    
    private void hideWait()
    {
        // Only hides the waiter; it stays allocated so showWait can show it again cheaply.
        if(this.mWaiter != null){
            this.mWaiter.hide();
        }
    }
    
    private void disposeWindow()
    {
        // Each window is hidden, then released, then nulled, so a later showWait or download
        // creates fresh ones.
        if(this.mWaiter != null){
            this.mWaiter.hide();
            this.mWaiter.free();
            this.mWaiter = null;
        }
        if(this.mProg != null){
            this.mProg.hide();
            this.mProg.free();
            this.mProg = null;
        }
        if(this.mDownloadSuspendDlg != null){
            this.mDownloadSuspendDlg.hide();
            this.mDownloadSuspendDlg.dismiss();
            this.mDownloadSuspendDlg = null;
        }
    }

    /**
     * Shows an information notice; closing it ends the process through notifyAppEnd.
     */
    private void showMessageAndFinish(String msg)
    {
        NoticeDialog.showInfo(this.mParentActivity, msg, 
                new OnNoticeCloseListener(
                        new Runnable(){
                            public void run(){
                                LogAdapter.d("LoginDialog.showMessageAndFinish");
                                notifyAppEnd();
                            }
                        }));
    }
    
    /**
     * Yes opens the URL in the browser and kills the process. No also ends the process, through
     * OnConfirmCloseListener's negative branch.
     */
    private void showMessageAndCallBrowser(String iMsg, final String iUrl)
    {
        ConfirmDialog.show(this.mParentActivity, iMsg, 
            new OnConfirmCloseListener(
                new Runnable(){
                    public void run(){
                        LogAdapter.d("LoginDialog.showMessageAndCallBrowser.url = " + iUrl);
                        Misc.callBrowser(mAuthManager.getContext(), iUrl);
                        notifySuspend();
                    }
                }));
    }
    
    /**
     * Same flow with custom button captions; used for maintenance, where the buttons read "to
     * site" and "end app".
     */
    private void showMessageAndCallBrowser(String iMsg, String iYesCaption, String iNoCaption, final String iUrl)
    {
        ConfirmDialog.showEx(this.mParentActivity, "SQUARE ENIX MARKET", iMsg, iYesCaption, iNoCaption, null,
                new OnConfirmCloseListener(
                        new Runnable(){
                            public void run(){
                                LogAdapter.d("LoginDialog.showMessageAndCallBrowser.url = " + iUrl);
                                Misc.callBrowser(mAuthManager.getContext(), iUrl);
                                notifySuspend();
                            }
                        }));
    }
    
    /**
     * Closing this notice does nothing further; the flow stays where it was and the listener is
     * not called.
     */
    private void showError(String iMessage)
    {
        LogAdapter.d("LoginDialog.showError");
        NoticeDialog.showInfo(this.mParentActivity, 
                iMessage, 
                new NoticeDialog.OnCloseListener(){
                    public void onClose() {
                    }
                });
    }
    
    /**
     * Required points for this app, read from the contents right that matches InfoManager's group
     * id and id in the cached app request. Returns -1 when the cache or the right is missing.
     */
    private int getCPoint()
    {
        int result = -1;
        AppReqCache ar = this.mAuthManager.getAppReq();
        if(ar != null){
            AppReqCache.ContentsRight cr = ar.getContentsRight(this.mInfoManager.getGroupId(), this.mInfoManager.getId());
            if(cr != null){
                result = cr.getCPoint();
            }
        }
        return result;
    }
    
    /**
     * Points the user holds, from the cached app request; -1 when no cache exists.
     */
    private int getAllPoint()
    {
        int result = -1;
        AppReqCache ar = this.mAuthManager.getAppReq();
        if(ar == null){
        }else{
            result = ar.getHPoint();
        }
        return result;
    }
    
    /**
     * Formats with required points first, then held points; String.format ignores the second
     * argument when the message has one %d. Example: required 300 gives "300ポイントを消費…". When
     * required is -1 the text reads "-1ポイント…", and replacing "-1" removes the number.
     */
    private String formatCPointMessage(String iMsg)
    {
        int cp = this.getCPoint();
        String result = String.format(iMsg, new Object[]{cp, this.getAllPoint()});
        if(cp < 0){
            result = result.replace(String.valueOf(cp), "");
        }
        return result;
    }
    
    /**
     * Buys the usage right for this app with points. It shows the waiter and sends PointManager a
     * one-item list for InfoManager's group id and id, with count 1 and the given auto flag,
     * authenticated by the current AppCheck. The callback either restarts authorization, shows an
     * error, retries after a session failure, or moves to the browser.
     */
    private void usePoint(AppReqCache iApi, boolean iAutoFlag, final boolean iIsMontly)
    {
        this.showWait();
        PointManager man = new PointManager(
                new PointManager.OnPointManagerEventListener(){
                    public void onResult(PointManager iPointManager, ApiBaseManager.ApiHandle iHandle,
                            AppPointUse.ResultStatus iStatus, Exception iE) {
                        hideWait();
                        LogAdapter.d("LoginDialog.usePoint.OnPointManagerEventListener.onResult.iStatus = " + iStatus);
                        switch(iStatus){
                        case OK:
                            // INNER開始
                            if(mAsking){
                                String msg = "%dポイントを消費して利用権を購入しました。";
                                // Monthly purchases use the "this month's right" wording.
                                if(iIsMontly){
                                    msg = "%dポイントを消費して今月分の利用権を購入しました。";
                                }
                                NoticeDialog.showInfo(ApiBase.getActivity(), 
                                        formatCPointMessage(msg), 
                                        new NoticeDialog.OnCloseListener(){
                                            public void onClose() {
                                                LogAdapter.d("LoginDialog.usePoint.OnPointManagerEventListener.onResult");
                                                innerAuthStart(false);
                                            }
                                        });
                            }else{
                                LogAdapter.d("LoginDialog.usePoint.OnPointManagerEventListener.onResult");
                                innerAuthStart(false);
                            }
                            break;
                        case INCORRECT:
                            showError("会員区分が不正です");
                            break;
                        case BOUGHT:
                            showError("すでに購入済みです");
                            break;
                        case SHORT_INTERVAL:
                            showError("購入間隔が短すぎます");
                            break;
                        case NOT_ENOUGH:
                            showError("ポイントが足りません");
                            break;
                        case SESSION_NG:
                        // The session is cleared and authorization restarts with causeUsingPoint
                        // true. NONE_QUERY_POINT_USE then calls usePoint again directly with the
                        // remembered auto flag.
                        case SESSION_NG2:
                            AppCheck.clearSession();
                            innerAuthStart(true);
                            break;
                        case MAINTENANCE:
                            // The maintenance text comes from the API result itself.
                            showError(iHandle.getApiBase().getResultMessage());
                            break;
                        case NG:
                            showError("API エラーです");
                            break;
                        default:
                            break;
                        }
                    }

    				// Reuses browser code 2: the user is asked to close the app, and the point
    				// purchase URL opens in the browser.
    				public void onBuyPoint(String iUrl) {
                        processBrowserClosed(2, iUrl);
    				}
                });
        // The request always carries exactly one content entry, for this app.
        AppPointUseContentsInfo p = new AppPointUseContentsInfo();
        List<AppPointUseContentsInfo> cp = new ArrayList<AppPointUseContentsInfo>();
        p.groupId = this.mInfoManager.getGroupId();
        p.id = this.mInfoManager.getId();
        p.count = 1;
        p.autoFlag = iAutoFlag;
        cp.add(p);
        man.use(cp, this.mAuthManager.getAppCheck());
    }
    
    /**
     * Arguments are held points, then required points, matching the order of the two %d in the
     * purchase messages. Example: held 1200 and required 300 give "所持ポイント: 1200ポイント" and "必要ポイント:
     * 300ポイント"; a missing value shows as -1.
     */
    private String formatPointMessage(String iMsg)
    {
        return String.format(iMsg, 
                new Object[]{
                    this.getAllPoint(), 
                    this.getCPoint()
                });
    }
    
    /**
     * Builds the monthly purchase question, which has two %d placeholders and mentions the "don't
     * ask again" checkbox.
     */
    private String getBuyAppMessage()
    {
        String msg = "本アプリをご利用いただくには"
            + "今月分の利用権を購入する必要があります。"
            + "\n\n所持ポイント: %dポイント"
            + "\n必要ポイント: %dポイント"
            + "\n\n※「今後確認しない」にチェックを入れて［OK］を押すと、次回以降は確認画面を表示せずに自動でポイントを消費します。"
            + "\n\n購入してもよろしいですか？";
        
        if(this.mAuthManager.getAppReq() != null){
            AppReqCache.ContentsRight cr = this.mAuthManager.getAppReq().getContentsRight(this.mInfoManager.getGroupId(), this.mInfoManager.getId());
            if(cr != null){
                // A history flag of 0 selects the variant with the extra cancellation note; any
                // other value, or a missing right, keeps the default text.
                if(cr.getHistFlg() == 0){
                    msg = "本アプリをご利用いただくには"
                        + "今月分の利用権を購入する必要があります。"
                        + "\n\n所持ポイント: %dポイント"
                        + "\n必要ポイント: %dポイント"
                        + "\n\n※利用権の購入キャンセルについては公式サイトをご確認ください。"
                        + "\n\n※「今後確認しない」にチェックを入れて［OK］を押すと、次回以降は確認画面を表示せずに自動でポイントを消費します。"
                        + "\n\n購入してもよろしいですか？";
                }
            }
        }
        return msg;
    }
    
    /**
     * Asks before buying. The OK button buys through usePoint, and the other button opens the
     * content URL and kills the process. The checkbox exists only for monthly purchases.
     */
    private void askAndUsePoint2(String iMsg, final boolean iIsMontly)
    {
        // Stays an empty string when no AppCheck is cached; that value is still passed to the
        // browser on the "to site" path.
        String curl = "";
        final CheckBox cb;
        if(this.mAuthManager.getAppCheck() != null){
            curl = this.mAuthManager.getAppCheck().getCUrl();
        }
        if(iIsMontly){
            cb = new CheckBox(this.mParentActivity);
            cb.setText("今後確認しない");
        }else{
            cb = null;
        }
        // Captured before the dialog opens, so usePoint gets the cache as it was when the question
        // was asked.
        final AppReqCache appReq = this.mAuthManager.getAppReq();
        final String url = curl;
        ConfirmDialog.showEx(this.mParentActivity, 
                "SQUARE ENIX MARKET", 
                iMsg, 
                "OK", 
                "サイトへ", 
                cb, 
                new ConfirmDialog.OnCloseListener() {
                    public void onClose(boolean iPositive) {
                        LogAdapter.d("LoginDialog.askAndUsePoint2.url = " + url);
                        if(iPositive){
                            mAsking = true;
                            // Auto-use is true only when the checkbox exists, is ticked and the
                            // purchase is monthly. No checkbox gives false, and ticked on a
                            // monthly purchase gives true.
                            mAutoUse = (cb == null) ? false : (cb.isChecked() ? iIsMontly : false);
                            usePoint(appReq, mAutoUse, iIsMontly);
                        }else{
                            Misc.callBrowser(mAuthManager.getContext(), url);
                            notifySuspend();
                        }
                    }
                });
    }
    
    /**
     * Fetches the app catalogue and asks the user to buy this app. Only the first entry whose cId
     * equals InfoManager's id is used. If the id is null or no entry matches, the waiter is hidden
     * and nothing else happens.
     */
    private void buyApp()
    {
        LogAdapter.d("LoginAdapter.buyApp");
        this.showWait();
        AppContentInfoManager man = new AppContentInfoManager();
        man.get(new AppContentInfoManager.OnAppContentInfoEventListener() {
            public void onSuccess(List<AppContentInfo.AppContentInfoData> list) {
                hideWait();
                LogAdapter.d("LoginAdapter.buyApp.get.onSuccess");
                String id = mInfoManager.getId();
                if(id != null){
                    for(AppContentInfo.AppContentInfoData datum : list){
                        if(id.equals(datum.cId) == false){
                            continue;
                        }
                        LogAdapter.d("LoginAdapter.buyApp.get.onReceived.datum =",
                                datum.cName,
                                datum.chageType);
                        String msg = "本アプリをご利用いただくには利用権を購入する必要があります。"
                            + "\n\n所持ポイント: %dポイント"
                            + "\n必要ポイント: %dポイント"
                            + "\n\n※利用権の購入キャンセルについては公式サイトをご確認ください。"
                            + "\n\n購入してもよろしいですか？";
                        boolean isMonthly = false;
                        // A charge type of 3 marks a monthly charge. It switches to the monthly
                        // text, which may carry the extra cancellation note, and enables the
                        // auto-use checkbox; other types keep the one-time text.
                        switch(datum.chageType){
                        case 3: // 月額
                            msg = getBuyAppMessage();
                            isMonthly = true;
                            break;
                        default:
                            break;
                        }
                        // The message is formatted with held and required points before the dialog
                        // is built.
                        askAndUsePoint2(formatPointMessage(msg), isMonthly);
                        break;
                    }
                }
            }
            public void onMaintenance(String message){
                hideWait();
                LogAdapter.d("LoginAdapter.buyApp.get.onMaintenance");
                showError(message);
            }
            public void onError(ApiBaseManager.Result result, String message) {
                hideWait();
                LogAdapter.d("LoginAdapter.buyApp.get.onError");
                // Any transport or API failure shows a generic communication-failure notice; the
                // result code is not examined.
                showError("通信に失敗しました");
            }
        });
    }
    
    /**
     * Maps a browser-return code to an action. 1 retries authorization, -2 shows a login failure,
     * -1 shows a communication failure, 0 shows the waiter again, and 2 asks to exit and open the
     * URL. Other codes are ignored.
     */
    private void processBrowserClosed(int iCode, String iUrl)
    {
        switch(iCode){
        case 1:
            this.innerAuthStart(false);
            break;
        case -2:
            NoticeDialog.showError(this.mAuthManager.getContext(), "ログインに失敗しました", null);
            break;
        case -1:
            NoticeDialog.showError(this.mAuthManager.getContext(), "通信に失敗しました", null);
            break;
        case 0:
            this.showWait();
            break;
        case 2:
            this.showMessageAndCallBrowser("本アプリを終了し、ブラウザを起動します", iUrl);
            break;
        default:
            break;
        }
    }
    
    /**
     * Second-stage action run by OnCheckCloseListener after AuthManager has been given the user's
     * answer. run is empty and unused here.
     */
    private abstract class Checker implements Runnable
    {
        public abstract void check(boolean iPositive);
        public void run(){
        }
    }
    
    /**
     * The positive answer runs the stored action; the negative answer always ends the process.
     */
    private class OnConfirmCloseListener implements ConfirmDialog.OnCloseListener
    {
        private Runnable mRunnable;
        public OnConfirmCloseListener(Runnable iRunnable)
        {
            this.mRunnable = iRunnable;
        }
        public void onClose(boolean iPositive) {
            if(iPositive){
                this.mRunnable.run();
            }else{
                notifyAppEnd();
            }
        }

    }
    
    private class OnNoticeCloseListener implements NoticeDialog.OnCloseListener
    {
        private Runnable mRunnable;
        public OnNoticeCloseListener(Runnable iRunnable)
        {
            this.mRunnable = iRunnable;
        }
        public void onClose() {
            this.mRunnable.run();
        }
    }
    
    /**
     * Sends the dialog answer to AuthManager first and then runs the Checker. Checker actions may
     * kill the process, and this order means AuthManager has still received the answer.
     */
    private class OnCheckCloseListener implements ConfirmDialog.OnCloseListener
    {
        private AuthManager.OnCheckListener mListener;
        private Checker mChecker;
        public OnCheckCloseListener(AuthManager.OnCheckListener iListener, Checker iChecker)
        {
            this.mListener = iListener;
            this.mChecker = iChecker;
        }
        /**
         * The answer is forwarded unchanged; this is the single point where a subclass could alter
         * what AuthManager receives.
         */
        protected boolean getListenerCheck(boolean iPositive){
            return iPositive;
        }
        public void onClose(boolean iPositive) {
            this.mListener.check(this.getListenerCheck(iPositive));
            this.mChecker.check(iPositive);
        }
    }

    /** 追加データのダウンロード進捗を取得するリスナー <br> */
    private class OnAddFileDownloadListener implements AddFileDownloader.DownloadListener {
        /**
         * Used to cancel the running download from the suspend confirmation or from the external
         * operator.
         */
        private AddFileDownloader  mDownloader;
        /**
         * AuthManager's continuation for the add-file stage; onComplete calls it exactly once,
         * with true or false.
         */
        private AuthManager.OnCheckListener  mListener;

        public OnAddFileDownloadListener(AddFileDownloader iDownloader, AuthManager.OnCheckListener iListener) {
            this.mDownloader = iDownloader;
            this.mListener = iListener;
        }

        public void onStart() {
            LogAdapter.d("LoginDialog.OnAddFileDownloadListener.onStart()");
            // Without an external listener this class shows its own cancelable progress dialog;
            // otherwise the external listener gets an operator that can stop the download.
            if (mLoginDialogAddFileDownloadListener == null) {
                // An earlier progress dialog is freed first, so only one stays attached to the
                // Activity.
                if (mProg != null) {
                    mProg.free();
                    mProg = null;
                }
                mProg = new ProgressBarDialog(mParentActivity,
                                "SQUARE ENIX MARKET", new ProgressBarDialog.OnProgressBarDialogCancelListener(){
                        public void onCancel() {
                            // Cancelling hides the progress, replaces any earlier suspend
                            // confirmation, and asks whether to stop. Yes cancels the downloader
                            // and No shows the progress again.
                            mProg.hide();
                            if(mDownloadSuspendDlg != null){
                                mDownloadSuspendDlg.hide();
                                mDownloadSuspendDlg.dismiss();
                                mDownloadSuspendDlg = null;
                            }
                            mDownloadSuspendDlg = ConfirmDialog.show(mParentActivity,
                                        "SQUARE ENIX MARKET",
                                        "追加データをダウンロード中です。\n"
                                                + "中断するとアプリの起動ができません。\n"
                                                + "ダウンロードを中断しますか？",
                                        new ConfirmDialog.OnCloseListener() {
                                            public void onClose(boolean _iPositive) {
                                                if (_iPositive) {
                                                    mDownloader.cancel();
                                                } else {
                                                    mProg.show();
                                                }
                                            }
                                        });
                        }
                });
                mProg.setMessage("ダウンロード中です (単位：KB)");
                mProg.show();
            } else {
                mLoginDialogAddFileDownloadListener.onStart(new AddFileDownloadOperator(){
                    public void stopDownload() {
                    	if (mDownloader != null) {
                    		mDownloader.cancel();
                    	}
                    }
                });
            }
        }

        public void onProgress(long receivedSize, long totalSize) {
            LogAdapter.d("LoginDialog.OnAddFileDownloadListener.onProgress() receivedSize="
                    + receivedSize + " totalSize=" + totalSize);
            // Progress updates reach either the built-in dialog or the external listener, never
            // both.
            if (mLoginDialogAddFileDownloadListener == null) {
                if (mProg != null) {
                    // Both values are whole kilobytes, to match the "(unit: KB)" message. Example:
                    // a total of 52,428,800 bytes gives a maximum of 51,200 and 10,240,000
                    // received bytes gives 10,000.
                    mProg.setMax((int) (totalSize / 1024));
                    mProg.setProgress((int) (receivedSize / 1024));
                }
            } else {
                mLoginDialogAddFileDownloadListener.onProgress(receivedSize, totalSize);
            }
        }

        /**
         * Runs in two phases. First, only without an external listener, it hides the progress and
         * shows the matching error notice. Then, in every case, it gives AuthManager the result
         * and, on failure, reports CANCEL or ERROR to the client listener.
         */
        public void onComplete(boolean isSuccess, AddFileDownloader.Reason reason, Object context) {
            LogAdapter.d("LoginDialog.OnAddFileDownloadListener.onComplete() isSuccess=" + isSuccess
                    + " Reason=" + reason
                    + " context=" + context);

            if(mLoginDialogAddFileDownloadListener == null){
                if(mProg != null){
                    mProg.hide();
                }
                if (isSuccess == false) {
                    switch (reason) {
                        case SUCCESS:
                            break;
                        case CANCELED:
                            // A user cancel stops AuthManager immediately; the error notices below
                            // stop it only once they are closed.
                            mAuthManager.cancel();
                            break;
                        case ERROR_OUT_OF_DISKSPACE:
                            // For out-of-disk failures the context object carries the required
                            // free space in megabytes, as a Long.
                            Long needsize = (Long) context;
                            NoticeDialog.show(mAuthManager.getContext(),
                                    "ダウンロードエラー", 
                                    "追加データをダウンロードするためには外部メモリに "
                                            + "%sMBの空き領域が必要です。"
                                            .replace("%s", needsize.toString()), 
                                    new NoticeDialog.OnCloseListener(){
                                        public void onClose() {
                                            mAuthManager.cancel();
                                        }
                                    });
                            break;
                        default:
                            NoticeDialog.show(mAuthManager.getContext(),
                                    "ダウンロードエラー", 
                                    "追加データのダウンロードに失敗しました。\n"
                                            + "しばらく時間をおいてから、再度お試しください。", 
                                    new NoticeDialog.OnCloseListener(){
                                        public void onClose() {
                                            mAuthManager.cancel();
                                        }
                                    });
                            break;
                    }
                }
            }
            else {
                mLoginDialogAddFileDownloadListener.onComplete(isSuccess, reason, context);
            }

            // After a successful download authorization continues inside AuthManager, so the
            // waiter is shown again.
            if (isSuccess) {
                mListener.check(true);
                showWait();
            } else {
                mListener.check(false);
                // A failure whose reason is SUCCESS gives AuthManager check(false) but calls no
                // client callback.
                switch (reason) {
                    case SUCCESS:
                        break;
                    case CANCELED:
                        notifyErrorOccurred(LoginDialog.Reason.CANCEL);
                        break;
                    default:
                        notifyErrorOccurred(LoginDialog.Reason.ERROR);
                        break;
                }
            }
        }
    }
    
    /**
     * Handles the waiter's cancel button: AuthManager is cancelled, a "cancelled" notice is shown,
     * and closing it reports CANCEL to the client.
     */
    private class WaiterCancelListener implements Waiter.OnWaiterCancelListener
    {
        private AuthManager mAuthManager;
        public WaiterCancelListener(AuthManager iAuthManager)
        {
            this.mAuthManager = iAuthManager;
        }

        public void onCancel() {
            // Cancelling is ignored while InfoManager is still initializing, so the background
            // wait thread cannot be left running without an AuthManager run behind it.
            if(mInfoManager.isInitialized()){
                this.mAuthManager.cancel();
                NoticeDialog.showInfo(
                        this.mAuthManager.getContext(), 
                        "キャンセルされました", 
                        new NoticeDialog.OnCloseListener(){
                            public void onClose() {
                                notifyErrorOccurred(LoginDialog.Reason.CANCEL);
                            }
                        });
            }
        }
    }

    /**
     * Receives every stage callback from one AuthManager run and turns each into dialogs,
     * continuations or a final outcome.
     */
    private class AuthManagerListener implements AuthManager.OnStateListener
    {
        private AuthManager mAuthManager;
        /**
         * True while the blocked-link confirmation is open, so repeated onBlackUrl calls do not
         * stack more dialogs.
         */
        private boolean mProcessingBlackUrl;
        
        public AuthManagerListener(AuthManager iAuthManager)
        {
            this.mAuthManager = iAuthManager;
        }

        public void onGetJson(JSONObject iJson) {
            try {
                // Only logs the break-session value. A missing tag raises JSONException, which is
                // printed and otherwise ignored.
                String breakSession = iJson.getString(IXVATROTags.JSON_TAG_BRKSESSION);
                LogAdapter.d("LoginDialog.AuthManagerListener.onGetJson.breaksession = " + breakSession);
            } catch (JSONException e) {
                IXVATROApplication.printStackTrace(this, e);
            }
        }
        
        public void onState(Context iContext, AuthApi iApi, boolean iSuccess, int iResponceCode, String iMessage) {
            // A successful state only logs; all handling is for failures.
            if(iSuccess && iApi.getSuccess()){
                LogAdapter.d("LoginDialog.AuthManagerListener.onState", 
                        "state=" + AuthApi.getState().toString(),
                        "iSuccess=" + iSuccess, 
                        "iResponceCode=" + iResponceCode, 
                        "iMessage=" + iMessage);
            }else{
                LogAdapter.d("LoginDialog.AuthManagerListener.onState." + AuthApi.getState().toString() +
                        ": fail,  message = " + iMessage);
    
                boolean isNoError = false;
                // A failure in the APP_BRK_SESSION state is not treated as an error: the waiter
                // stays up and no dialog is shown.
                if(AuthApi.getState() == AuthApi.State.APP_BRK_SESSION){
                    isNoError = true;
                }
                if(!isNoError){
                    hideWait();
                }
                // In the APP_END state the waiter is hidden but no message is shown. Every other
                // failure ends in a dialog that closes the app.
                if( !isNoError && 
                    AuthApi.getState() != AuthApi.State.APP_END){
                    // During maintenance, the user can go to the contents site when a URL exists.
                    // Without one, the message is shown and the app ends.
                    if(iResponceCode == ApiBase.RESULT_MAINTENANCE){
                        AppCheck ac = mAuthManager.getAppCheck();
                        String url = null;
                        if(ac != null){
                            url = ac.getCUrl();
                        }
                        if(url == null){
                            showMessageAndFinish(iMessage);
                        }else{
                            showMessageAndCallBrowser(iMessage, "サイトへ", "アプリ終了", url);
                        }
                    }else{
                        // A null or empty server message falls back to a generic "an error
                        // occurred" text.
                        if(iMessage == null || iMessage.equals("")){
                            showMessageAndFinish("エラーが発生しました");
                        }else{
                            showMessageAndFinish(iMessage);
                        }
                    }
                }
            }
        }

        /**
         * 終了バージョンチェック処理
         */
        public void onCheckEndVersion(Context iContext, AuthApi iApi, boolean iIsEnd, String iMessage, AuthManager.OnCheckListener iListener) {
            LogAdapter.d("LoginDialog.AuthManagerListener.onCheckEndVersion", "iIsEnd=" + iIsEnd, "iMessage=" + iMessage);
            // When the version has ended, a notice that ends the app on close is shown, and
            // AuthManager is given false at once without waiting for the dialog.
            if(iIsEnd){
                showMessageAndFinish(iMessage);
                iListener.check(false);
            }else{
                iListener.check(true);
            }
        }

        /**
         * バージョンチェック処理
         */
        public void onCheckVersion(Context iContext, AuthApi iApi, AppCheck.VersionState iState, String iMessage, AuthManager.OnCheckListener iListener) {
            LogAdapter.d("LoginDialog.AuthManagerListener.onCheckVersion", "iState=" + iState, "iMessage=" + iMessage);
            // RECOMMEND and LATEST continue with true. NEEDED and END show dialogs and give
            // AuthManager false. Any other state continues only when InfoManager is in debug mode;
            // otherwise it shows a notice.
            if (iState == AppCheck.VersionState.RECOMMEND) {
                iListener.check(true);
            } else {
                boolean result = false;
                switch (iState) {
                    case LATEST:
                            result = true;
                        break;
                    case NEEDED:
                        // The appended line tells the user this version cannot be played and must
                        // be updated from the site.
                        showConfirmVUP(iApi,
                                iMessage + "\n" + "このバージョンでは遊べませんので必ずサイトからバージョンアップをしてください。");
                        break;
                    case END:
                        showConfirm(iApi, iMessage);
                        break;
                    default:
                        if (mInfoManager.isDebug()) {
                            result = true;
                        } else {
                            showNotice(iApi, iMessage);
                        }
                        break;
                }
                // Called synchronously with the result above, before any dialog is answered; the
                // dialogs then decide between the browser and ending the app.
                iListener.check(result);
            }
        }

        /**
         * Closing the notice reports ERROR to the client listener.
         */
        private void showNotice(AuthApi iApi, String iMessage) {
            hideWait();
            NoticeDialog.showInfo(iApi.getContext(),
                            iMessage,
                            new NoticeDialog.OnCloseListener() {
                                public void onClose() {
                                    notifyErrorOccurred(LoginDialog.Reason.ERROR);
                                }
                            });
        }

        /**
         * Yes opens the content URL, when the API is an AppCheck, and kills the process; No ends
         * the app.
         */
        private void showConfirm(AuthApi iApi, String iMessage) {
            ConfirmDialog.show(iApi.getContext(), iMessage, new OnConfirmCloseListener(
                    new Runnable() {
                        public void run() {
                            showContentsUrl(iApi);
                        }
                    }));
        }

        /**
         * Same as showConfirm, with "to site" and "end app" captions.
         */
        private void showConfirmVUP(AuthApi iApi, String iMessage) {
            ConfirmDialog.showEx(iApi.getContext(), 
                    "SQUARE ENIX MARKET", 
                    iMessage, 
                    "サイトへ", "アプリ終了", null,
                    new OnConfirmCloseListener(
                            new Runnable() {
                                public void run() {
                                    showContentsUrl(iApi);
                                }
                            }));
        }

        // サイトへ
        private void showContentsUrl(AuthApi iApi) {
            // The URL is available only from an AppCheck; for any other API type nothing happens.
            if (iApi instanceof AppCheck) {
                Misc.callBrowser(iApi.getContext(), ((AppCheck) iApi).getCUrl());
                notifySuspend();
            }
        }
        
        /**
         * 端末確認処理
         */
        public void onCheckModel(final Context iContext, final AuthApi iApi, int iMStat, boolean iSuccess, boolean iNeedDialog,  String iMessage, final AuthManager.OnCheckListener iListener){
            LogAdapter.d("LoginDialog.AuthManagerListener.onCheckModel", 
                    "iMStat=" + iMStat,
                    "iSuccess=" + iSuccess,
                    "iNeedDialog=" + iNeedDialog,
                    "iMessage=" + iMessage);
            // The content URL may stay null when no AppCheck is cached.
            AppCheck ac = this.mAuthManager.getAppCheck();
            String contentsUrl = null;
            if(ac != null){
                contentsUrl = ac.getCUrl();
            }
            
            final String url = contentsUrl;
            // When a dialog is needed, model statuses 2 and 3 can be skipped through the stored
            // preference and continue with true. Every other status always shows the dialog.
            if(iNeedDialog){
                LogAdapter.d("LoginDialog.AuthManagerListener.onCheckModel need dialog");
                final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(iContext);
                if(pref.getBoolean(PREF_UNKNOWN_IGNORE, false) && iMStat==2){
                    LogAdapter.d("LoginDialog.AuthManagerListener.onCheckModel.UNKNOWN_IGNORE GO !");
                    iListener.check(true);
                }else if(pref.getBoolean(PREF_DEPRECATED_IGNORE, false) && iMStat==3){
                    LogAdapter.d("LoginDialog.AuthManagerListener.onCheckModel.DEPRECATED_IGNORE GO !");
                    iListener.check(true);
                }else{
                    // The "don't show next time" checkbox is offered only for statuses 2 and 3,
                    // the two that have a preference key.
                    CheckBox cb = null;
                    switch(iMStat){
                    case 3: // DEPRECATED
                    case 2: // UNKNOWN
                        cb = new CheckBox(iContext);
                        cb.setText("次回から表示しない");
                        break;
                    default:
                        break;
                    }
                    final CheckBox cb2 = cb;
                    ConfirmDialog.showEx(iContext, 
                            "SQUARE ENIX MARKET", 
                            iMessage, 
                            "OK", 
                            "サイトへ", 
                            cb, 
                            new OnCheckCloseListener(
                                iListener, 
                                new Checker(){
                                    // Runs after AuthManager got the answer. OK with the box
                                    // ticked stores the preference: status 3 uses the deprecated
                                    // key, and anything else uses the unknown key. The other
                                    // button opens the content URL and kills the process.
                                    public void check(boolean iPositive) {
                                        if(iPositive){
                                            if(cb2 != null && cb2.isChecked()){
                                                SharedPreferences.Editor e = pref.edit();
                                                String prefName = PREF_UNKNOWN_IGNORE;
                                                if(iMStat == 3){
                                                    prefName = PREF_DEPRECATED_IGNORE;
                                                }
                                                e.putBoolean(prefName, true);
                                                e.commit();
                                            }
                                        }
                                        else {
                                            Misc.callBrowser(mAuthManager.getContext(), url);
                                            notifySuspend(); 
                                        }
                                    }}));
                }
            }else if(iSuccess){
                LogAdapter.d("LoginDialog.AuthManagerListener.onCheckModel.model is OK");
                iListener.check(true);
            }else{
                LogAdapter.d("LoginDialog.AuthManagerListener.onCheckModel.model is NG");
                // An unsupported model gets a dialog where either button ends the app; the "to
                // site" button opens the URL first. AuthManager is told false right away.
                ConfirmDialog.showEx(iContext, 
                        "SQUARE ENIX MARKET", 
                        iMessage, 
                        "OK", 
                        "サイトへ", 
                        null, 
                        new ConfirmDialog.OnCloseListener(){
                            public void onClose(boolean iPositive) {
                                LogAdapter.d("LoginDialog.AuthManagerListener.onCheckModel.NOT_CORRESPOINDING.url = " + url);
                                if(!iPositive){
                                    Misc.callBrowser(mAuthManager.getContext(), url);
                                }
                                notifyAppEnd();
                            }});
                iListener.check(false);
            }
        }

        /**
         * Lv1セッション確認
         */
        public void onCheckLv1Session(Context iContext, boolean iHas, AuthManager.OnCheckListener iListener) {
            LogAdapter.d("LoginDialog.AuthManagerListener.onCheckLv1Session", "iHas=" + iHas);
            // Without a level-1 session the user is asked to connect to the site. AuthManager gets
            // the answer before the Checker acts.
            if(iHas){
                iListener.check(true);
            }else{
                ConfirmDialog.show(iContext, 
                        "本アプリの利用権を既に購入済みであるか確認するため「SQUARE ENIX MARKET」サイトに接続します。\n" + 
                        "会員登録がお済みでない方は画面の指示に従って登録を進めてください。\n" + 
                        "サイトに接続しますか？", 
                        new OnCheckCloseListener(iListener, new Checker(){
                            // Yes ends the process through notifySuspend, and No through
                            // notifyAppEnd. Opening the site is left to AuthManager's handling of
                            // the positive answer.
                            public void check(boolean iPositive) {
                                hideWait();
                                if(iPositive){
                                    notifySuspend();
                                }else{
                                    notifyAppEnd();
                                }
                            }}));
            }
        }

        /**
         * ブラウザ終了通知での分岐判定
         */
        public void onBrowserClosed(int iCode, String iUrl) {
            LogAdapter.d("LoginDialog.AuthManagerListener.onBrowserClosed", 
                    "iCode=" + iCode, 
                    "iUrl=" + iUrl);
            processBrowserClosed(iCode, iUrl);
        }
        
        /**
         * Blockedリンクを表示しようとした
         */
        public void onBlackUrl(String iUrl) {
            // Fired when navigation hits a blocked link. It hides the waiter and asks whether to
            // quit the app and open the link in the browser.
            LogAdapter.d("LoginDialog.AuthManagerListener.onBlackUrl", "iUrl=" + iUrl);
            hideWait();
            // Only the first blocked link shows a confirmation; the guard is cleared when that
            // dialog closes.
            if(!this.mProcessingBlackUrl){
                this.mProcessingBlackUrl = true;
                class BlackConfirmDialogCloseListener implements ConfirmDialog.OnCloseListener
                {
                    private String mUrl;
                    public BlackConfirmDialogCloseListener(String iUrl){
                        this.mUrl = iUrl;
                    }
                    public void onClose(boolean iPositive) {
                        LogAdapter.d("LoginDialog.AuthManagerListener.onBlackUrl.BlackConfirmDialogCloseListener.onClose.url = " + this.mUrl);
                        mProcessingBlackUrl = false;
                        // A negative answer only closes the dialog; authorization stays where it
                        // was.
                        if(iPositive){
                            Misc.callBrowser(mAuthManager.getContext(), this.mUrl);
                            notifySuspend();
                        }
                    }
                    
                }
                try{
                    ConfirmDialog.show(this.mAuthManager.getContext(), "選択されたリンクを表示するためには本アプリを終了する必要があります。アプリを終了し処理を続けますか？",
                            new BlackConfirmDialogCloseListener(iUrl));
                }catch(Exception e){
                    // If the dialog cannot be shown, the guard is reset so a later blocked link
                    // can try again.
                    this.mProcessingBlackUrl = false;
                }
            }
        }

        /**
         * アプリ利用準備チェック
         */
        public void onCheckPrepare(Context iContext, AppReqCache iApi, AppReqCache.PrepareState iState) {
            // Final decision point of a run. Only HAVING, and trial app types under
            // NONE_BUY_APP_YET, report success directly. Point cases go through purchase, and the
            // rest end in a message that closes the app.
            LogAdapter.d("LoginDialog.AuthManagerListener.onCheckPrepare", "iState=" + iState.name());
            hideWait();
            switch(iState){
            // iStateによる処理
            case ERROR:
                showMessageAndFinish("エラーです");
                break;
            case HAVING:
                notifySuccess();
                break;
            case NONE_STOPPING_APP:
                showMessageAndFinish("お客様のコンテンツ利用権に問題があるためアプリを起動することができません。\n詳しくは弊社サポートサイトよりお問い合わせください。");
                break;
            case NONE_STOPPING_MEMBER:
                showMessageAndFinish("お客様のアカウント情報に問題があるためアプリを起動することができません。\n詳しくは弊社サポートサイトよりお問い合わせください。");
                break;
            case NONE_QUERY_POINT_USE:
                // After a session retry the purchase goes ahead without asking again; otherwise
                // the monthly purchase question is shown.
                if(mCausePointUsing){
                    usePoint(iApi, mAutoUse, true);
                }else{
                    askAndUsePoint2(
                            formatPointMessage(
                                    getBuyAppMessage()
                            ),
                            true);
                }
                break;
            case NONE_AUTO_POINT_USE:
                // The server reports that auto-use is on, so points are spent without asking and
                // the auto flag stays true.
                usePoint(iApi, true, true);
                break;
            case NONE_POINT_NOT_ENOUGH:
                // Without a cached AppCheck no dialog is shown; only the waiter hidden above
                // remains gone.
                AppCheck ac = this.mAuthManager.getAppCheck();
                if(ac != null){
                    final String url = ac.getPointBuyUrl();
                    ConfirmDialog.showEx(mParentActivity, 
                            "SQUARE ENIX MARKET", 
                            formatPointMessage("本アプリをご利用いただくために必要なポイントが不足しています。"
                                    + "\n\n所持ポイント: %dポイント"
                                    + "\n必要ポイント: %dポイント"
                                    + "\n\n公式サイトにてポイントの追加購入を行ってください。"), 
                            "ポイント追加",
                            "アプリ終了",
                            null,
                            new ConfirmDialog.OnCloseListener(){
                                public void onClose(boolean iPositive) {
                                    // "Add points" opens the point purchase URL and kills the
                                    // process; "end app" ends it.
                                    if(iPositive){
                                        Misc.callBrowser(mAuthManager.getContext(), url);
                                        notifySuspend();
                                    }else{
                                        notifyAppEnd();
                                    }
                                }});
                }
                break;
            case NONE_NOT_MENBER:
                // Needs a cached AppCheck for the paid-membership URL; without it nothing is
                // shown.
                ac = this.mAuthManager.getAppCheck();
                if(ac != null){
                    String url = ac.getPayingMbrUrl();
                    showMessageAndCallBrowser("本アプリは有料会員専用のコンテンツです。\nご利用頂くには有料の月額コースに入会する必要があります。"
                            + "入会手続きのため公式サイトに接続しますか？\n"
                            + "※「はい」を選択すると新しくブラウザが起動します。", url);
                }
                break;
            case NONE_BUY_APP_YET:
                // Trial app types may run without buying; every other type goes through buyApp.
                switch(mInfoManager.getType()){
                case TRIAL_REGULAR:
                case TRIAL_FREE:
                    notifySuccess();
                    break;
                default:
                    buyApp();
                    break;
                }
                break;
            case NONE_ERROR_OVER_MAX:
                showMessageAndFinish("1アカウントで使用できる端末数の上限を超えています。\n端末数のリセットを行う場合は｢SQUARE ENIX MARKET」サイトのマイページより登録端末のリセットを行ってください。\n※ご使用の携帯電話を変更した覚えの無い方は、サポートセンターにお問い合わせください。");
                break;
            case NONE_ERROR_CHANGE_TERMINAL:
                showMessageAndFinish("短時間の間に携帯電話を変更してアクセスすることはできません。時間をおいてから再度アクセスしてください。");
                break;
            case NONE_CACHE_INVALID:
                showMessageAndFinish("通信に失敗しました");
                break;
            case NONE_ADD_FILE_INVALID:
                showMessageAndFinish("追加データが破損しています。\n電波状況をご確認の上、再度アプリを起動してください。");
                break;
            case END:
                showMessageAndFinish("終了します");
                break;
            }
        }
        
        /**
         * アプリの無料期間を適用する
         */
        public void onExecTrial() {
            // The free trial period applies, so the app may start; treated as success.
            LogAdapter.d("LoginDialog.AuthManagerListener.onExecTrial");
            notifySuccess();
        }

        /**
         * アプリ起動可能
         */
        public void onExecCache(){
            // Cached authorization allows launch; treated as success.
            LogAdapter.d("LoginDialog.AuthManagerListener.onExecCache");
            notifySuccess();
        }

        /**
         * 
         * 追加データダウンロード確認処理
         */
        @Override
        public boolean onDownloadAddFile(Context iContext, AuthApi iApi,
             String iMainFileName,
             long iMainFileSize,
             String iMainFileHash,
             String iMainFileUrl,
             String iPatchFileName,
             long iPatchFileSize,
             String iPatchFileHash,
             String iPatchFileUrl, AuthManager.OnCheckListener iListener) {
            LogAdapter.d("LoginDialog.AuthManagerListener.onDownloadAddFile",
                     "iMainFileName=" + iMainFileName,
                     "iMainFileSize=" + iMainFileSize,
                     "iMainFileHash=" + iMainFileHash,
                     "iMainFileUrl=" + iMainFileUrl,
                     "iPatchFileName=" + iPatchFileName,
                     "iPatchFileSize=" + iPatchFileSize,
                     "iPatchFileHash=" + iPatchFileHash,
                     "iPatchFileUrl=" + iPatchFileUrl);
             // Return value: true means a download is needed and AuthManager will get check later,
             // from the confirmation or the download listener. False means check(true) was already
             // called.
             boolean result = false;
     
             // No main or patch file name means the app uses no add-file data, and the stage
             // passes at once.
             if (((iMainFileName == null) || (iMainFileName.equals("")))
                      && ((iPatchFileName == null) || (iPatchFileName.equals("")))) {  // 追加データを使用しない
                 LogAdapter.d("LoginDialog.AuthManagerListener.onDownloadAddFile", "not use AddFile");
                 iListener.check(true);
             } else {
                 mAddFileDownloader = new AddFileDownloader(iMainFileName, iPatchFileName,
                         iMainFileSize, iPatchFileSize,
                         iMainFileHash, iPatchFileHash,
                         iMainFileUrl, iPatchFileUrl);
                 // The downloader decides from names, sizes and hashes whether the files are
                 // already present.
                 if (mAddFileDownloader.isNeedDownload() == false) { // もうダウンロードされている
                     LogAdapter.d("LoginDialog.AuthManagerListener.onDownloadAddFile", "no need download");
                     iListener.check(true);
                 } else {
                     hideWait();
                     result = true; // ダウンロードを行う場合はtrueを返す。
                     // Whole megabytes, truncated. Example: 3,145,728 + 1,048,576 bytes =
                     // 4,194,304 bytes, which divides by 1024 twice to 4 MB; any total under
                     // 1,048,576 bytes shows as 0.
                     final int totalsize = (int) ((iMainFileSize + iPatchFileSize) / 1024 / 1024);
     
                    if (mIsShowAddFileDownloadConfirm) {
                        ConfirmDialog.showEx(iContext, "SQUARE ENIX MARKET", 
                        		mAddFileDownloadConfirmString.replace("%d", String.valueOf(totalsize)),
         		                "OK", "キャンセル", null, new ConfirmDialog.OnCloseListener() {
                                     public void onClose(boolean _iPositive) {
                                         if (_iPositive) {
                                      	   // ダウンロード開始
                                             mAddFileDownloader
                                                             .startDownload(new OnAddFileDownloadListener(
                                                                     mAddFileDownloader,
                                                                     iListener));
                                         } else {
                                             // Declining cancels AuthManager, gives it false and
                                             // reports CANCEL to the client listener.
                                             mAuthManager.cancel();
                                             iListener.check(false);
                                             notifyErrorOccurred(LoginDialog.Reason.CANCEL);
                                         }
                                     }
                                 });
                    } else {
                        // ダウンロード開始
                        mAddFileDownloader.startDownload(new OnAddFileDownloadListener(mAddFileDownloader, iListener));
                    }
                }
            }
            return result;
        }
    }
}
