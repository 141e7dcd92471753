/*
 * Abstract Android launch screen that builds its layout in code, runs the authentication sequence
 * through AuthManager and, once a content right is confirmed, hands control to the subclass hook
 * execute() or executeTrial(). onCreate may finish early when another task of this package is
 * already running; otherwise it creates InfoManager, AuthManager and the Waiter progress dialog
 * and lays out logos and buttons. The start button, auto start or a browser VIEW intent calls
 * startAuth, and AuthManagerStateHandler turns each authentication callback into a dialog, a point
 * purchase, an optional add-file download or preExecute. The Waiter, the mAsking, mAutoUse and
 * mCausePointUsing flags and the download dialogs are shared by these callbacks.
 */
package net.ixvatro.sqmk.android.lib;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.ixvatro.sqmk.android.lib.addfile.AddFileDownloadListener;
import net.ixvatro.sqmk.android.lib.addfile.AddFileDownloadOperator;
import net.ixvatro.sqmk.android.lib.addfile.AddFileDownloader;
import net.ixvatro.sqmk.android.lib.api.ApiBase;
import net.ixvatro.sqmk.android.lib.api.AppContentInfo.AppContentInfoData;
import net.ixvatro.sqmk.android.lib.api.AppPointUse.ResultStatus;
import net.ixvatro.sqmk.android.lib.api.AppPointUseContentsInfo;
import net.ixvatro.sqmk.android.lib.api.authapi.AppCheck;
import net.ixvatro.sqmk.android.lib.api.authapi.AppCheck.VersionState;
import net.ixvatro.sqmk.android.lib.api.authapi.AppReqCache;
import net.ixvatro.sqmk.android.lib.api.authapi.AppReqCache.ContentsRight;
import net.ixvatro.sqmk.android.lib.api.authapi.AppReqCache.PrepareState;
import net.ixvatro.sqmk.android.lib.api.authapi.AuthApi;
import net.ixvatro.sqmk.android.lib.manager.ApiBaseManager.ApiHandle;
import net.ixvatro.sqmk.android.lib.manager.ApiBaseManager.Result;
import net.ixvatro.sqmk.android.lib.manager.AppContentInfoManager;
import net.ixvatro.sqmk.android.lib.manager.AuthManager;
import net.ixvatro.sqmk.android.lib.manager.AuthManager.OnCheckListener;
import net.ixvatro.sqmk.android.lib.manager.ContentsInfo;
import net.ixvatro.sqmk.android.lib.manager.InfoManager;
import net.ixvatro.sqmk.android.lib.manager.NotifyManager;
import net.ixvatro.sqmk.android.lib.manager.PointManager;
import net.ixvatro.sqmk.android.lib.manager.PointManager.OnPointManagerEventListener;
import net.ixvatro.sqmk.android.lib.manager.TrialLaunchManager;
import net.ixvatro.sqmk.android.lib.res.strings.IXVATROTags;
import net.ixvatro.sqmk.android.lib.utils.ConfirmDialog;
import net.ixvatro.sqmk.android.lib.utils.LogAdapter;
import net.ixvatro.sqmk.android.lib.utils.Misc;
import net.ixvatro.sqmk.android.lib.utils.NoticeDialog;
import net.ixvatro.sqmk.android.lib.utils.ProgressBarDialog;
import net.ixvatro.sqmk.android.lib.utils.SQMKUtil;
import net.ixvatro.sqmk.android.lib.utils.Waiter;
import net.ixvatro.sqmk.android.lib.utils.net.NetUtils;
import net.ixvatro.sqmk.android.lib.widget.StateImageButton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ログインのActivity.
 * このActivityでは以下の処理をする.
 * 1. ボタンの表示
 * 2. ロゴやメッセージなどの表示
 * 3. 認証の実行
 * 認証が完了するとexecute()を呼ぶ
 */
public abstract class LoginActivity extends Activity {
    /**
     * Image names looked up under the library's res/images class path by
     * createDefaultButtonBitmap, used when the XML values read through InfoManager give no usable
     * runbutton or exitbutton drawables.
     */
    private static final String BUTTON_START_NORM = "buttonStart.png";
    private static final String BUTTON_START_DOWN = "buttonStartDown.png";
    private static final String BUTTON_END_NORM = "buttonEnd.png";
    private static final String BUTTON_END_DOWN = "buttonEndDown.png";

    /**
     * Keys in the default SharedPreferences that remember "do not show again" for the model
     * notice; onCheckModel reads the first for API status 2 and the second for status 3, and
     * writes one when the checkbox is ticked.
     */
    private static final String PREF_UNKNOWN_IGNORE = "__pref_unknown_ignore";
    private static final String PREF_DEPRECATED_IGNORE = "__pref_deprecated_ignore";

    private InfoManager mInfoManager;
    /**
     * Progress dialog shown while initializing, authenticating, spending points or looking up the
     * app price; most failure paths hide it before showing their own dialog, and its cancel goes
     * to WaiterCancelListener.
     */
    private Waiter mWaiter;
    /**
     * Root view set as content; setTitleView clears and refills it, and every create helper adds
     * its view straight into it.
     */
    private RelativeLayout mBase;
    private AuthManager mAuthManager;
    /**
     * Built-in download progress dialog, used only when no external AddFileDownloadListener is
     * registered; replaced on each download start and freed in onDestroy.
     */
    private ProgressBarDialog mProg = null;
    /**
     * Question asking whether to stop the add-file download, shown when the progress dialog is
     * cancelled; onDestroy dismisses it so it does not outlive the window.
     */
    private AlertDialog mDownloadSuspendDlg = null;
    /**
     * Whether the last point purchase asked for automatic spending in later months; set from the
     * user's choice and reused when restartAuth leads to NONE_QUERY_POINT_USE.
     */
    private boolean mAutoUse;
    /**
     * True once the user confirmed a purchase in a dialog, so a successful usePoint shows a
     * message before restarting authentication; innerStartAuth clears it for each run.
     */
    private boolean mAsking;
    /**
     * True for a run started by restartAuth after a session error during point use, so
     * NONE_QUERY_POINT_USE spends points again without asking.
     */
    private boolean mCausePointUsing;
	/**
	 * Set in onCreate when a browser VIEW intent arrives while another task of this package runs;
	 * preExecute then finishes instead of calling execute().
	 */
	private boolean mIsOtherTask = false;

    /**
     * When non-null, receives start, progress and completion of the add-file download instead of
     * the built-in progress and error dialogs; OnInternalAddFileDownloadListener checks it on each
     * event.
     */
    private AddFileDownloadListener mLoginActivityAddFileDownloadListener = null;

    private boolean		mIsShowAddFileDownloadConfirm = true;
    /**
     * 確認ダイアログのメッセージ。Mega Bytesが%dの箇所に入ります
     */
    private String		mAddFileDownloadConfirmString = "追加データのダウンロードを行います。\n" +
                                                        "（ファイルサイズ：%dMB）\n" +
                                                        "サイズが大きい場合はWi-Fiのご利用をおすすめします。";
    /**
     * Created on each onDownloadAddFile call that needs a download and kept in a field so the
     * confirmation dialog's callback can start it later.
     */
    private AddFileDownloader mAddFileDownloader = null;

    /**
     * 追加DLの進捗を通知するリスナーを登録する
     * 
     * @param iListener
     */
    public void setAddFileDownloadListener(AddFileDownloadListener iListener ){
    	mLoginActivityAddFileDownloadListener = iListener;
    }

    /**
     * 追加DL実行確認のダイアログを表示するかを設定します
     * 
     * @param isShow 表示する:true 表示しない:false（表示しない場合は自動でDLされます）
     * @param iMessage 確認ダイアログメッセージ。Mega Bytesが%dの箇所に入ります
     */
    public void setAddFileDownloadConfirmDialog(boolean isShow, String iMessage) {
    	// 初期値はtrue
    	mIsShowAddFileDownloadConfirm = isShow;
    	// onDownloadAddFile fills this with String.replace on the literal "%d", not String.format,
    	// so every "%d" gets the size, a message without one is shown unchanged and other %
    	// sequences stay as written.
    	mAddFileDownloadConfirmString = iMessage;
    }

    /**
     * Maps a browser-close code from AuthManager to the next step: -1 and -2 show an error and
     * keep the activity open, 0 shows the Waiter again, 1 restarts authentication, 2 asks to leave
     * for the browser with iUrl; any other code does nothing. usePoint also sends its
     * point-purchase URL here with code 2.
     */
    protected void processBrowserClosed(int iCode, String iUrl) {
        switch (iCode) {
        case -1:
            NoticeDialog.showError(mAuthManager.getContext(), "通信に失敗しました", null);
            break;
        case -2:
            NoticeDialog.showError(mAuthManager.getContext(), "ログインに失敗しました", null);
            break;
        case 0:
            mWaiter.show();
            break;
        case 1:
            startAuth();
            break;
        case 2:
            // Either answer to this question ends the activity; a positive answer first opens iUrl
            // in the external browser.
            showMessageAndCallBrowser("本アプリを終了し、ブラウザを起動します", iUrl);
            break;
        }
    }

    /** 認証成功時に必ずコールされるオーバーライドポイント */
    public void execute() {}

    /** 期間限定体験版起動のときに必ずコールされるオーバーライドポイント */
    public void executeTrial() { }

    /**
     * Last step after a right is held, a trial is started or the cache is used: the three trial
     * types launch TrialLaunchManager and call executeTrial(); other types call execute(), except
     * that an instance created for a browser VIEW intent while another task was running only
     * finishes.
     */
    private void preExecute() {
        Intent intent = getIntent();
        switch (mInfoManager.getType()){
        case TRIAL_REGULAR:
		case TRIAL_FREE:
		case TRIAL_ANYONE:
			{
				TrialLaunchManager tlm = new TrialLaunchManager();
				tlm.launch();
				executeTrial();
			}
			break;
        default:
			// getIntent() here is the creating intent, because onNewIntent below passes new
			// intents to AuthManager without calling setIntent.
			if(Intent.ACTION_VIEW.equals(intent.getAction()) && mIsOtherTask){
				LogAdapter.d("from Browser Other Tack True:LoginActivity Finish");
		    	finish();
		    }else{
			execute();
		    }
			break;
        }
    }

    /**
     * The order of steps matters: the duplicate-task check runs before any setup so an extra
     * instance can finish cheaply, requestWindowFeature precedes setContentView, InfoManager
     * exists before LogAdapter.init and AuthManager, and AuthManager exists before the Waiter
     * whose cancel listener holds it.
     */
    @Override
    public void onCreate(Bundle iState) {
        super.onCreate(iState);
		// Activity が１つになるように finish、もし複数ある場合には同じプロセスで一つ以外のアクティビティを finish する
        ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        String pname = getPackageName();
        // Activity does not override Object.toString, so the text is "class name@hash"; cutting at
        // the last dot keeps the package part of the class name, e.g. "a.b.Main@41" becomes "a.b".
        String mypname = toString();
        mypname = mypname.substring(0, mypname.lastIndexOf("."));
        Log.d("net.ixvatro.lib", "LoginActivity.onCreate: pname = " + pname + "  mypname = " + mypname );
        // もし、２つ以上のタスクがある場合と違う階層にいる場合は終了
        // 最大５タスクまで取得
        List<RunningTaskInfo> list = am.getRunningTasks(5);
        IXVATROApplication app = (IXVATROApplication)getApplication();
        Intent intent = getIntent();
        if(null != list){
        	for(int i = 0; i < list.size(); i++){
        		RunningTaskInfo task = list.get(i);
        		ComponentName a = task.topActivity;
        		ComponentName b = task.baseActivity;
        		int snum = task.numRunning;
	        	// top と base両方nullでなくて
	            if( (null != a && null != b) && ((a.getPackageName()).equals(pname)) ){
	                Log.d("net.ixvatro.lib", "LoginActivity.onCreate: package found !");
	            	Log.d("net.ixvatro.lib", "LoginActivity.onCreate: count= " + snum + "  a.className= " + a.getClassName() + "  b.className= " + b.getClassName());
	            	String clsname = b.getClassName();
	            	// A base activity whose class name contains neither the package name nor this
	            	// class's package prefix is not counted; e.g. numRunning 2 with such a base
	            	// becomes 1 and this instance stays.
	            	if( clsname.indexOf(pname)<0 && clsname.indexOf(mypname)<0 ){
	            		snum--;
	            		Log.d("net.ixvatro.lib", "LoginActivity.onCreate: DECREMENT!! Found other activity className = " + clsname);
	            	}
	            	// More than one counted activity means another instance is active. Without an
	            	// AuthManager in the application this one finishes; with one, only a browser
	            	// VIEW intent continues, marked by mIsOtherTask and with the app-check end
	            	// flag cleared, while any other intent finishes.
	            	if( null != task && snum > 1 ){
	                    Log.d("net.ixvatro.lib", "LoginActivity.onCreate: finish! cause other activity running !");
				    	if(null != app.getAuthManager()){
				    		if(Intent.ACTION_VIEW.equals(intent.getAction())){
			                    Log.d("net.ixvatro.lib", "LoginActivity.onCreate: ACTION_VIEW");
				    			mIsOtherTask = true;
				    			app.getAuthManager().clearAppCheckEnd();
				    		}else{
				                Log.d("net.ixvatro.lib", "mAuthManager: null");
				    			this.finish();
				    			return;
				    		}
				    	}else{
			                Log.d("net.ixvatro.lib", "mAuthManager: null");
				        	this.finish();	// このActivityは終了する
				        	return;
				    	}
	            	}
            		break;
	            }
        	}
        }
        // Must come before setContentView below; Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mAutoUse = false;
        // getContentsInfo() is the subclass hook; the InfoManager built from it supplies ids,
        // type, debug flag, auto start and XML values to the rest of the class.
        mInfoManager = InfoManager.getInfoManager(this, getContentsInfo());
        LogAdapter.init("net.ixvatro.lib", mInfoManager.isDebug());
        // If AuthManager construction throws, the activity finishes before the Waiter or layout
        // exist, which is why onDestroy checks mWaiter for null.
        try {
            mAuthManager = new AuthManager(this, mInfoManager,
                    new NotifyManager(this, this.getApplicationInfo().loadLabel(
                            this.getPackageManager()).toString(), getNotificationIcon()));
        } catch (Exception e) {
            e.printStackTrace();
            finish();
            return;
        }
        mWaiter = new Waiter(this, "SQUARE ENIX MARKET",
                new WaiterCancelListener(mAuthManager));

        Map<String, String> values = getXmlValue("orientation", "value");
        // Any orientation value other than "horizontal" locks the screen to portrait.
        if (values.get("value").equals("horizontal")) {
            LogAdapter.d("LoginActivity.onCreate.orientation = HORIZONTAL");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            LogAdapter.d("LoginActivity.onCreate.orientation = VERTICAL");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        LayoutParams lparam = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT);
        mBase = new RelativeLayout(this);
        mBase.setLayoutParams(lparam);
        setContentView(mBase);
        setTitleView(mBase);

        // A VIEW intent means a return from the browser: the app request cache is cleared so the
        // right is fetched again and the start handler runs directly. Otherwise authentication
        // starts at once only with auto start set, and waits for the start button when it is not.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            LogAdapter.d("LoginActivity.onCreate:from Browser retry auth");
            SQMKUtil.clearAppreqCache();
            new RunClickHandler().onClick(null);
        } else if( mInfoManager.getAutoStart() ){
            new RunClickHandler().onClick(null);        	
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        LogAdapter.d("LoginActivity.onResume");
    }

    /**
     * Passes each relaunch intent, such as a return from the browser, to AuthManager; with auto
     * start a VIEW intent also restarts authentication. Any exception finishes the activity.
     */
    @Override
    public void onNewIntent(Intent iIntent) {
        super.onNewIntent(iIntent);
        LogAdapter.d("LoginActivity.onNewIntent");

        try {
            mAuthManager.setNewIntent(iIntent);
            if( mInfoManager.getAutoStart() && Intent.ACTION_VIEW.equals(iIntent.getAction()) ){
                LogAdapter.d("LoginActivity.onNewIntent auto start");
                new RunClickHandler().onClick(null);        	
            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Normal start: a later NONE_QUERY_POINT_USE asks the user before spending points.
     */
    protected void startAuth() {
        LogAdapter.d("LoginActivity.startAuth");
        innerStartAuth(false);
    }

    /**
     * Restart after a session error during point use; the flag it sets makes NONE_QUERY_POINT_USE
     * spend points without asking again, reusing mAutoUse.
     */
    protected void restartAuth() {
        LogAdapter.d("LoginActivity.restartAuth");
        innerStartAuth(true);
    }
	
    /**
     * Each run gets a new AuthManagerStateHandler, so its black-URL guard starts cleared, and
     * mAsking is reset so only a purchase confirmed in this run produces the purchase message.
     */
    private void innerStartAuth(boolean iCauseUsingPoint) {
        mAsking = false;
        mCausePointUsing = iCauseUsingPoint;
        mAuthManager.start(new AuthManagerStateHandler(mAuthManager));
        mWaiter.show();
        mWaiter.setMessage("認証中です...");
    }

    /**
     * OnConfirmCloseListener finishes on the negative answer and the positive runnable opens the
     * browser and finishes as well, so the activity ends either way.
     */
    protected void showMessageAndCallBrowser(String iMsg, final String iUrl) {
        ConfirmDialog.show(this, iMsg, new OnConfirmCloseListener(new Runnable() {
            public void run() {
                LogAdapter.d("LoginActivity.showMessageAndCallBrowser.url = " + iUrl);
                Misc.callBrowser(mAuthManager.getContext(), iUrl);
                finish();
            }
        }));
    }

    /**
     * Same flow with caller-supplied title buttons and no checkbox; used for maintenance messages
     * that carry a content URL.
     */
    protected void showMessageAndCallBrowser(String iMsg, String iPosi, String iNega, final String iUrl) {
        ConfirmDialog.showEx(this, "SQUARE ENIX MARKET", iMsg, iPosi, iNega, null,  new OnConfirmCloseListener(new Runnable() {
            public void run() {
                LogAdapter.d("LoginActivity.showMessageAndCallBrowser.url = " + iUrl);
                Misc.callBrowser(mAuthManager.getContext(), iUrl);
                finish();
            }
        }));
    }

    /**
     * Unlike the other helpers, a positive answer keeps the activity and opens the URL in
     * AuthManager's inner browser; the negative answer still finishes.
     */
    protected void showMessageAndCallInnerBrowser(String iMsg, final String iUrl) {
        ConfirmDialog.show(this, iMsg, new OnConfirmCloseListener(new Runnable() {
            public void run() {
                LogAdapter.d("LoginActivity.showMessageAndCallInnerBrowser.url = " + iUrl);
                mAuthManager.showInnerBrowser(iUrl);
            }
        }));
    }

    /**
     * Info dialog whose close finishes the activity; most on* handlers below end the app through
     * it.
     */
    protected void showMessageAndFinish(String iMessage) {
        NoticeDialog.showInfo(this, iMessage, new OnNoticeCloseListener(new Runnable() {
            public void run() {
                LogAdapter.d("LoginActivity.showMessageAndFinish");

                finish();
            }
        }));
    }

    /**
     * The close handler is empty, so the activity stays open and the user can press the start
     * button again.
     */
    protected void showError(String iMessage){
        LogAdapter.d("LoginActivity.showError");

        NoticeDialog.showInfo(this, iMessage, new NoticeDialog.OnCloseListener(){
            @Override
            public void onClose() {
            }});
    	
    }
    
    /**
     * These three URL getters return an empty string when authentication has not yet produced an
     * AppCheck.
     */
    protected String getBuyAppUrl() {
        AppCheck check = mAuthManager.getAppCheck();
        return check == null ? "" : check.getBuyUrl();
    }

    protected String getBuyPointUrl() {
        AppCheck check = mAuthManager.getAppCheck();
        return check == null ? "" : check.getPointBuyUrl();
    }

    protected String getMbrUrl() {
        AppCheck check = mAuthManager.getAppCheck();
        return check == null ? "" : check.getPayingMbrUrl();
    }

    /**
     * Points needed for this content, taken from the right for InfoManager's group and content id
     * in the cached app request; -1 when there is no cache or no matching right.
     */
    private int getCPoint() {
        int result = -1;
        AppReqCache appReq = mAuthManager.getAppReq();
        if (appReq != null) {
            ContentsRight right = appReq.getContentsRight(
            		mInfoManager.getGroupId(), mInfoManager.getId());
            if (right != null) {
                result = right.getCPoint();
            }
        }
        
        return result;
    }
    
    /**
     * Points the user holds per the cached app request, or -1 when no cache exists yet.
     */
    private int getAllPoint() {
        AppReqCache appReq = mAuthManager.getAppReq();
        return appReq == null ? -1 : appReq.getHPoint();
    }

    /**
     * Fills the first %d with the needed points and a second with the held points; when the needed
     * points are unknown the text "-1" is removed afterwards, e.g. "%d points" formats to "-1
     * points" and ends as " points".
     */
    private String formatCPointMessage(String iMsg) {
        String result = null;
        int cp = getCPoint();
        result = String.format(iMsg, cp, getAllPoint());
        if (cp < 0) {
            result = result.replace("" + cp, "");
        }
        return result;
    }
    
    /**
     * Spends points for one unit of this content through PointManager and reacts to the result: OK
     * restarts authentication, after a message when the user confirmed in a dialog; a session
     * error clears the session and restarts with spending pre-approved; other statuses show an
     * error and leave the activity open.
     */
    public void usePoint(AppReqCache iApi, boolean iAutoFlag, final boolean iIsMontly) {
        mWaiter.show();
        PointManager man = new PointManager(new OnPointManagerEventListener() {
            public void onBuyPoint(String iUrl) {
                // Buying points goes through the code 2 path of processBrowserClosed, which leaves
                // the app for the browser.
                processBrowserClosed(2, iUrl);
            }
            public void onResult(final PointManager iPointManager, ApiHandle iHandle, ResultStatus iStatus, Exception iE) {
                // The Waiter is hidden before any result dialog so the dialog is not covered.
                mWaiter.hide();
                LogAdapter.d("LoginActivity.usePoint.OnPointManagerEventListener.onResult.iStatus = " + iStatus);
                switch (iStatus) {
                case OK:
                    if (mAsking) {
                        String msg = "%dポイントを消費して利用権を購入しました。";
                        if (iIsMontly) {
                            msg = "%dポイントを消費して今月分の利用権を購入しました。";
                        }
                        // Authentication restarts only after this message is closed, so the new
                        // run sees the purchase just made.
                        NoticeDialog.showInfo(ApiBase.getActivity(), formatCPointMessage(msg), new NoticeDialog.OnCloseListener() {
                            public void onClose() {
                                LogAdapter.d("LoginActivity.usePoint.OnPointManagerEventListener.onResult");
                                startAuth();
                            }});
                    } else {
                        LogAdapter.d("LoginActivity.usePoint.OnPointManagerEventListener.onResult");
                        startAuth();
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
                case SESSION_NG2:
                    // Clearing the stored session forces a new login; restartAuth's flag then lets
                    // the following NONE_QUERY_POINT_USE spend points without a second dialog.
                    AppCheck.clearSession();
                    restartAuth();
                    break;
                case MAINTENANCE:
                    // For maintenance the server's own result message is shown instead of a fixed
                    // text.
                    showError(iHandle.getApiBase().getResultMessage());
                    
                    break;
                case NG:
                    showError("API エラーです");
                    break;
                }
            }});
        AppPointUseContentsInfo p = new AppPointUseContentsInfo();
        List<AppPointUseContentsInfo> cp = new ArrayList<AppPointUseContentsInfo>(); 
        p.groupId = mInfoManager.getGroupId();
        p.id = mInfoManager.getId();
        // One unit of this content, identified by InfoManager's group and content ids; autoFlag
        // carries the user's choice of automatic spending.
        p.count = 1;
        p.autoFlag = iAutoFlag;
        cp.add(p);
        man.use(cp, mAuthManager.getAppCheck());
    }
   
    /**
     * Opposite order to formatCPointMessage: held points fill the first %d and needed points the
     * second, matching the purchase texts; a -1 value is shown as it is.
     */
    private String formatPointMessage(String iMsg) {
        String result = null;
        result = String.format(iMsg, getAllPoint(), getCPoint());
        return result;
    }
    
    /**
     * Hand-built three-button purchase question: yes spends once, no calls onBuyMonthYet and ends
     * the app, and the third button, added only for monthly content, spends and requests automatic
     * spending.
     */
    public void askAndUsePoint(String iMsg, final boolean iIsMontly) {
        final AppReqCache appReq = mAuthManager.getAppReq();
        LinearLayout ll = new LinearLayout(this);
        final Button posi = new Button(this);
        final Button nega = new Button(this);
        final Button neut = new Button(this);
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
        dlgBuilder.setTitle("SQUARE ENIX MARKET");
        dlgBuilder.setMessage(iMsg);
        final AlertDialog dlg = dlgBuilder.create();
        // Local class so the handler can read appReq and iIsMontly; each button first dismisses
        // the dialog and marks the purchase as asked.
        class ClickHandler implements View.OnClickListener{
            private AlertDialog mDlg;
            private Button mNega;
            private Button mNeut;
            public ClickHandler(AlertDialog iDlg, Button iNega, Button iNeut){
                mDlg = iDlg;
                mNega = iNega;
                mNeut = iNeut;
            }
            public void onClick(View iV) {
                mDlg.dismiss();
                mAsking = true;
                // Automatic spending needs both the third button and monthly content; e.g. plain
                // yes on monthly content sends autoFlag false.
                mAutoUse = iV == mNeut && iIsMontly;
                if (iV == mNega) {
                     onBuyMonthYet();
                } else {
                    usePoint(appReq, mAutoUse, iIsMontly);
                }
            }
            
        }
        View.OnClickListener listener = new ClickHandler(dlg, nega, neut);
        posi.setText("はい");
        nega.setText("いいえ");
        neut.setText("はい（今後確認しない）");
        posi.setOnClickListener(listener);
        nega.setOnClickListener(listener);
        neut.setOnClickListener(listener);
        
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.addView(posi);
        ll.addView(nega);
        if (iIsMontly) {
            ll.addView(neut);
        }
        dlg.setView(ll);
        // Touches outside do not close the dialog, so the user must choose one of the buttons.
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
    }

    /**
     * Monthly purchase text with two %d slots, held points then needed points, to be filled by
     * formatPointMessage; when the right's history flag is 0 a variant with an extra note on
     * cancelling purchases is used.
     */
    private String getBuyAppMessage() {
        String msg = "本アプリをご利用いただくには今月分の利用権を購入する必要があります。\n\n" +
        		"所持ポイント: %dポイント\n" +
        		"必要ポイント: %dポイント\n\n" +
        		"※「今後確認しない」にチェックを入れて［OK］を押すと、次回以降は確認画面を表示せずに自動でポイントを消費します。\n\n" +
        		"購入してもよろしいですか？";
        if (mAuthManager.getAppReq() != null) {
            ContentsRight right = mAuthManager.getAppReq().getContentsRight(
                    mInfoManager.getGroupId(), mInfoManager.getId());
            if (right != null && right.getHistFlg() == 0) {
                msg = "本アプリをご利用いただくには今月分の利用権を購入する必要があります。\n\n" +
                "所持ポイント: %dポイント\n" +
                "必要ポイント: %dポイント\n\n" +
                "※利用権の購入キャンセルについては公式サイトをご確認ください。\n\n" +
                "※「今後確認しない」にチェックを入れて［OK］を押すと、次回以降は確認画面を表示せずに自動でポイントを消費します。\n\n" +
                "購入してもよろしいですか？";
            }
        }
        return msg;
    }
    
    /**
     * Purchase question used by buyApp and NONE_QUERY_POINT_USE: OK spends points, the other
     * button opens the content URL from AppCheck and, since a plain OnCloseListener is used,
     * leaves the activity open. Only monthly content gets the checkbox, whose state sets automatic
     * spending.
     */
    private void askAndUsePoint2(String iMsg, boolean iIsMontly) {
        String curl = "";
        CheckBox cb = null;
        if (mAuthManager.getAppCheck() != null) {
            curl = mAuthManager.getAppCheck().getCUrl();
        }
        if (iIsMontly) {
            cb = new CheckBox(this);
            cb.setText("今後確認しない");
        }
        final AppReqCache appReq = mAuthManager.getAppReq();
        // Final copies let the anonymous listener capture the non-final parameter and locals.
        final boolean _iIsMontly = iIsMontly;
        final CheckBox _cb = cb;
        final String url = curl;
        ConfirmDialog.showEx(this, "SQUARE ENIX MARKET", iMsg, "OK", "サイトへ", cb,
                new ConfirmDialog.OnCloseListener() {
                    public void onClose(boolean iPositive) {
                        LogAdapter.d("LoginActivity.askAndUsePoint2.url = " + url);
                        if (iPositive) {
                            mAsking = true;
                            mAutoUse = _cb != null && _cb.isChecked() && _iIsMontly;
                            usePoint(appReq, mAutoUse, _iIsMontly);
                        } else {
                            Misc.callBrowser(mAuthManager.getContext(), url);
                        }
                    }});
    }
    
    /**
     * Shows held against needed points; either answer hides the Waiter and finishes, and the
     * positive one first opens the point purchase URL.
     */
    public void onPointNotEnough() {
        final String url = getBuyPointUrl();
        ConfirmDialog.showEx(this, "SQUARE ENIX MARKET", formatPointMessage(
                "本アプリをご利用いただくために必要なポイントが不足しています。\n\n" +
                "所持ポイント: %dポイント\n" +
                "必要ポイント: %dポイント\n\n" +
                "公式サイトにてポイントの追加購入を行ってください。"), 
                "ポイント追加", "アプリ終了",
                null, new ConfirmDialog.OnCloseListener() {
            public void onClose(boolean iPositive) {
                if (iPositive) {
                    Misc.callBrowser(mAuthManager.getContext(), url);
                }
                mWaiter.hide();
                finish();
            }});
    }
    
    /**
     * Trial regular and trial free types skip buying and go straight to preExecute; every other
     * type, TRIAL_ANYONE included, looks up the price through buyApp.
     */
    public void onBuyAppYet() {
        AuthManager authManager=this.getAuthManager();
        InfoManager info=authManager.getInfoManager();
        switch(info.getType()){
        case TRIAL_REGULAR:
		case TRIAL_FREE:
        	preExecute();
        	break;
        default:
        	buyApp();
        	break;
        }
    }

    /**
     * Refusing a monthly purchase ends the app.
     */
    public void onBuyMonthYet() {
        showMessageAndFinish("本アプリを終了します");
    }

    /**
     * These public handlers are the per-state reactions called from onCheckPrepare; each ends in a
     * dialog that finishes the activity, so a subclass can override them to change wording or
     * behaviour.
     */
    public void onStoppingApp() {
        showMessageAndFinish(
                "お客様のコンテンツ利用権に問題があるためアプリを起動することができません。\n詳しくは弊社サポートサイトよりお問い合わせください。");
    }
    /**
     * Offers the paying-member URL from AppCheck; both answers end the activity.
     */
    public void onNotMember() {
        showMessageAndCallBrowser("本アプリは有料会員専用のコンテンツです。\n" +
        		"ご利用頂くには有料の月額コースに入会する必要があります。入会手続きのため公式サイトに接続しますか？\n" +
        		"※「はい」を選択すると新しくブラウザが起動します。",
            getMbrUrl());
    }
    public void onStoppingMember() {
        showMessageAndFinish("お客様のアカウント情報に問題があるためアプリを起動することができません。\n詳しくは弊社サポートサイトよりお問い合わせください。");
    }
    public void onErrorChangeTerminal() {
        showMessageAndFinish("短時間の間に携帯電話を変更してアクセスすることはできません。時間をおいてから再度アクセスしてください。");
    }
    public void onErrorOverMax() {
    	showMessageAndFinish("1アカウントで使用できる端末数の上限を超えています。\n" +
    			"端末数のリセットを行う場合は\uff62SQUARE ENIX MARKET」サイトのマイページより登録端末のリセットを行ってください。\n" +
    			"※ご使用の携帯電話を変更した覚えの無い方は、サポートセンターにお問い合わせください。");
    }
    /**
     * Either answer finishes; the second button first opens the content URL when an AppCheck
     * exists.
     */
    public void onDeprecatedModel() {
        // 廃止済み機種のときにはアプリ終了
        ConfirmDialog.showEx(this, "SQUARE ENIX MARKET", 
                "お客様がお使いの機種では本アプリをご利用いただけません。\nアプリを終了します。", "OK", "サイトへ", 
                null, new ConfirmDialog.OnCloseListener() {
            public void onClose(boolean iPositive) {
                if (!iPositive && mAuthManager.getAppCheck() != null) {
                    Misc.callBrowser(mAuthManager.getContext(), mAuthManager.getAppCheck().getCUrl());
                }
                mWaiter.hide();
                finish();
            }});
    }
    public void onInvalidCache() {
        showMessageAndFinish("通信に失敗しました");
    }

    public void onInvalidAddFile() {
        showMessageAndFinish("追加データが破損しています。\n電波状況をご確認の上、再度アプリを起動してください。");
    }

    public void onEnd() {
        // エラーメッセージを出しアプリ終了
        showMessageAndFinish("終了します");
    }
    public void onError() {
        // エラーメッセージを出しアプリ終了
        showMessageAndFinish("エラーです");
    }

    /**
     * Fetches information on all contents and looks for the entry whose id matches this content;
     * charge type 3 selects the monthly text and checkbox, every other type the one-time text.
     * With a null id or no match, only the Waiter is hidden and no dialog appears.
     */
    protected void buyApp() {
        LogAdapter.d("LoginAdapter.buyApp");

        mWaiter.show();
        AppContentInfoManager man = new AppContentInfoManager();
        man.get(new AppContentInfoManager.OnAppContentInfoEventListener() {
            public void onSuccess(List<AppContentInfoData> list) {
                LogAdapter.d("LoginAdapter.buyApp.get.onSuccess");

                mWaiter.hide();
                String id = mInfoManager.getId();
                if (id != null) {
                    for (AppContentInfoData datum : list) {
                        if (id.equals(datum.cId)) {
                            LogAdapter.d("LoginAdapter.buyApp.get.onReceived.datum =", datum.cName, datum.chageType);
                            String msg = "本アプリをご利用いただくには利用権を購入する必要があります。\n\n" +
                            "所持ポイント: %dポイント\n" +
                            "必要ポイント: %dポイント\n\n" +
                            "※利用権の購入キャンセルについては公式サイトをご確認ください。\n\n" +
                            "購入してもよろしいですか？";
                            boolean isMonthly = false;
                            switch (datum.chageType) {
                                case 3:
                                    msg = getBuyAppMessage();
                                    isMonthly = true;
                                    break;
                                case 0:
                                case 1:
                                case 2:
                                default:
                                    break;
                            }
                            // The break stops the loop at the first matching entry, so duplicates
                            // after it are ignored.
                            askAndUsePoint2(formatPointMessage(msg), isMonthly);
                            break;
                        }
                    }
                }
            }

            // Maintenance and communication errors only show a message, leaving the activity open
            // for another try.
            public void onMaintenance(String message) {
                LogAdapter.d("LoginAdapter.buyApp.get.onSuccess");

                mWaiter.hide();
				showError(message);
            }

            public void onError(Result result, String message) {
                LogAdapter.d("LoginAdapter.buyApp.get.onError, result =", result, 
                        "message = ", message);

                mWaiter.hide();
                showError("通信に失敗しました");
            }
        });
    }

	/**
	 * Releases the Waiter and progress dialog and dismisses the suspend dialog so none stays
	 * attached to a destroyed window; mWaiter is null when onCreate finished early.
	 */
	@Override
	public void onDestroy() {
        if(null != mWaiter){
            mWaiter.free();
        }
        if (mProg != null) {
        	mProg.free();
        }
        if (mDownloadSuspendDlg != null) {
            mDownloadSuspendDlg.dismiss();
        }
		super.onDestroy();
	}

	/**
	 * Subclass hooks called during onCreate: the notification icon for NotifyManager and the
	 * ContentsInfo that builds InfoManager.
	 */
	public abstract int getNotificationIcon();
	public abstract ContentsInfo getContentsInfo();

    private Map<String, String> getXmlValue(String iTagName, String ... iAttrs) {
        return mInfoManager.getXmlValue(iTagName, iAttrs);
    }

    /**
     * Resolves the drawable named by the tag's name and type attributes in InfoManager's package
     * and adds it full width below view iId; a non-positive iId places it at the top. Returns null
     * and adds nothing when the name is missing or the resource id is 0.
     */
    private ImageView createImageViewFromTag(String iTagName, int iId) {
        ImageView result = null;
        Map<String, String> values = getXmlValue(iTagName, "name", "type");
        String name = values.get("name");
        String type = values.get("type");
        if (name != null) {
            int resId = getResources().getIdentifier(name, type, mInfoManager.getPackageName());    
            if (resId != 0) {
                result = new ImageView(this);
                LayoutParams lparam = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
                    LayoutParams.WRAP_CONTENT);
                if (iId > 0) {
                    lparam.addRule(RelativeLayout.BELOW, iId);
                }
                result.setLayoutParams(lparam);
                result.setImageResource(resId);
                mBase.addView(result);
            }
        }
        
        return result;
    }

    /**
     * Caution text from the tag's text attribute, placed above view iId with id iNextId, centred,
     * with an 8 pixel bottom margin.
     */
    private void createTextViewFromTag(String iTagName, int iId, int iNextId) {
        Map<String, String> values = getXmlValue(iTagName, "text");
        String text = values.get("text");
        createTextView(text, RelativeLayout.ABOVE, iId, iNextId, Gravity.CENTER, 8);
    }

    /**
     * Adds a full-width black-backed TextView with id iNextId, positioned by RelativeLayout rule
     * iRule against iId; returns null and adds nothing for null or empty text.
     */
    private TextView createTextView(String iText, int iRule, int iId, int iNextId,
            int iGravity, int iMarginBottom) {
        TextView result = null;
        if (iText != null && !iText.equals("")) {
            // "R.xxx.yyy" の形式ならアプリのリソースから文字列を取得する
            if (iText.indexOf("R.") == 0) {
                // Example: "R.string.caution" splits into R, string and caution, loads the app's
                // R$string class and reads its static int field caution as the string id. If
                // anything fails or the id is 0 the text stays empty, and an empty TextView is
                // still added.
                String[] texts = iText.split("\\.");
                iText = "";
                ApplicationInfo info = this.getApplicationInfo();
                ClassLoader loader = this.getClassLoader();
                try {
                    Class<?> rc = loader.loadClass(info.packageName + "." + texts[0] + "$" + texts[1]);
                    if (rc != null) {
                        Field f = rc.getDeclaredField(texts[2]);
                        if (f != null) {
                            // The field is static, so the object passed to getInt is ignored.
                            int id = f.getInt(rc);
                            if (id != 0) {
                                iText = this.getString(id);
                            }
                        }
                    }
                } catch (Exception e) {
                    IXVATROApplication.printStackTrace(this, e);
                }
            }
            
            result = new TextView(this);
            result.setText(iText);
            result.setBackgroundColor(Color.BLACK);
            LayoutParams lparam = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
                    LayoutParams.WRAP_CONTENT);
            lparam.setMargins(4, 0, 4, iMarginBottom);
            lparam.addRule(iRule, iId);
            
            result.setId(iNextId);
            result.setGravity(iGravity);
            result.setLayoutParams(lparam);
            mBase.addView(result);
        }
        return result;
    }

    /**
     * Adds a StateImageButton holding the normal and pressed bitmaps, aligned inside iBase by
     * iGravity, which is a RelativeLayout rule rather than a Gravity constant.
     */
    private void createImageButton(ViewGroup iBase, int iGravity, Bitmap iNorm, Bitmap iDown,
            View.OnClickListener iListener) {
        StateImageButton ib = new StateImageButton(this);
        LayoutParams lparam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lparam.addRule(iGravity);
        ib.setLayoutParams(lparam);
        ib.setStateImage(iNorm, iDown);
        iBase.addView(ib);
        ib.setOnClickListener(iListener);
    }
    
    /**
     * Fallback button image loaded from the library's class path; an error is logged when the
     * image is absent there.
     */
    private Bitmap createDefaultButtonBitmap(String iName) {
        InputStream is = this.getClass().getResourceAsStream("/net/ixvatro/sqmk/android/lib/res/images/" + iName);
        if (is == null) {
            Log.e("net.ixvatro.lib",
            "Default button bitmap is not found in \"/net/ixvatro/sqmk/android/lib/res/images/\". Please set sqmk.xml [runbutton] and [exitbutton]. ");
        }
        Bitmap result = BitmapFactory.decodeStream(is);
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
        return result;
    }

    
    /**
     * Bitmap of the drawable named by attribute iAttrName of tag iTagName, or null when the
     * attribute or resource is missing; the resource is cast to BitmapDrawable.
     */
    private Bitmap createButtonBitmapFromXML(String iTagName, String iAttrName) {
        BitmapDrawable drawable = null;
        Map<String, String> values = getXmlValue(iTagName, iAttrName, "type");
        String name = values.get(iAttrName);
        String type = values.get("type");
        if (name != null) {
            int resId = getResources().getIdentifier(name, type, mInfoManager.getPackageName());
            if (resId != 0) {
                drawable = (BitmapDrawable)getResources().getDrawable(resId);
            }
        }
        return drawable == null ? null : drawable.getBitmap();
    }
  

    /**
     * Green, left-aligned line without bottom margin; iText must be non-empty, since
     * createTextView returns null for empty text.
     */
    private TextView createDebugTextView(String iText, int iIdFrom, int iIdTo) {
        TextView result = createTextView(iText, RelativeLayout.ABOVE, iIdFrom, iIdTo, Gravity.LEFT, 0);
        result.setTextColor(Color.GREEN);
        return result;
    }

    /**
     * Rebuilds the whole screen in mBase: logos at the top, a cookie-clearing button, a bottom bar
     * with start and exit buttons, caution text above the bar and, in debug mode, a stack of info
     * lines above the caution. View ids 1, 2 and 3 link these through RelativeLayout rules.
     */
    protected void setTitleView(RelativeLayout iBase) {
        mBase.removeAllViews();

        // ロゴの生成
        ImageView view = createImageViewFromTag("sqexlogo", -1);
        if (view != null) {
            // Id 1 lets the second logo sit below the first; without the first logo the rule
            // refers to an id no view has.
            view.setId(1);
        }
        createImageViewFromTag("gamelogo", 1);
        
        final Button btn = new Button(this);
        btn.setText("clear cookie");
        LayoutParams lparam = 
                new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        lparam.setMargins(4, 0, 4, 8);
        mBase.addView(btn);
        
        btn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View iV) {
                NetUtils.clearCookie(mBase.getContext());
            }});

        // ボタンを配置するレイアウトの作成
        RelativeLayout buttonBase = new RelativeLayout(this);
        // Id 2 anchors the caution text, which is placed above this button bar.
        buttonBase.setId(2);
        lparam = 
            new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        lparam.setMargins(4, 0, 4, 8);
        lparam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        buttonBase.setLayoutParams(lparam);
        
        Bitmap normStart = createButtonBitmapFromXML("runbutton", "normal");
        Bitmap normDown = createButtonBitmapFromXML("runbutton", "pressed");
        Bitmap normEnd = createButtonBitmapFromXML("exitbutton", "normal");
        Bitmap downEnd = createButtonBitmapFromXML("exitbutton", "pressed");
        // A pair is replaced as a whole when either image is missing, so the normal and pressed
        // images of one button come from the same source.
        if (normStart == null || normDown == null) {
            normStart = createDefaultButtonBitmap(BUTTON_START_NORM);
            normDown = createDefaultButtonBitmap(BUTTON_START_DOWN);
        }
        if (normEnd == null || downEnd == null) {
            normEnd = createDefaultButtonBitmap(BUTTON_END_NORM);
            downEnd = createDefaultButtonBitmap(BUTTON_END_DOWN);
        }
        createImageButton(buttonBase, RelativeLayout.ALIGN_PARENT_LEFT,
            normStart, normDown, new RunClickHandler());
        createImageButton(buttonBase, RelativeLayout.ALIGN_PARENT_RIGHT,
            normEnd, downEnd, new ExitClickHandler());

        mBase.addView(buttonBase);
        
        // 注意事項の生成
        createTextViewFromTag("caution", buttonBase.getId(), 3);
        
        // デバッグ情報
        if (mInfoManager.isDebug()) {
            // Java evaluates arguments left to right, so "tid, ++tid" passes the old id as the
            // anchor and the new one as the view id: the blank spacer gets 100 above the caution
            // (id 3), LIB gets 101 above 100, and so on up to 108 for the heading.
            int tid = 3;
            createDebugTextView(" ", tid, tid + 97).setBackgroundColor(Color.TRANSPARENT);
            tid += 97;
            createDebugTextView("\tLIB:\t\t" + ApiBase.getLibVersion(), tid, ++tid);
            createDebugTextView("\tTYP:\t" + mInfoManager.getType(), tid, ++tid);
            createDebugTextView("\tVER:\t" + mInfoManager.getVersion(), tid, ++tid);
            createDebugTextView("\tBID:\t" + mInfoManager.getBinId(), tid, ++tid);
            createDebugTextView("\tCID:\t" + mInfoManager.getId(), tid, ++tid);
            createDebugTextView("\tGID:\t" + mInfoManager.getGroupId(), tid, ++tid);
            createDebugTextView("\tURL:\t" + ApiBase.getDomain(), tid, ++tid);
            createDebugTextView("DEBUG INFOMATION", tid, ++tid);
        }
    }

    /**
     * Start-button action; iV is not read, so onCreate and onNewIntent call it with null. Without
     * finished initialization it polls every 100 ms on a background thread, then starts on the UI
     * thread only if the Waiter is still showing.
     */
    protected class RunClickHandler implements View.OnClickListener {
        public void onClick(View iV) {
            if (mInfoManager.isInitialized()) {
                startAuth();
            } else {
                mWaiter.setMessage("初期化中です...");
                mWaiter.show();
                // 初期化完了を待ってから認証を開始する
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        while (!mInfoManager.isInitialized()) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                        }
                        mAuthManager.runOnUiThread(new Runnable() {
                            public void run() {
                                if (mWaiter.isShowing()) {
                                    mWaiter.hide();
                                    startAuth();
                                }
                            }});
                    }});
                t.start();
            }
        }
    }

    /**
     * The button is disabled first so repeated taps do nothing while the activity finishes.
     */
    protected class ExitClickHandler implements View.OnClickListener {
        public void onClick(View iV) {
            iV.setEnabled(false);
            finish();
        }
    }

    protected AuthManager getAuthManager() {
        return mAuthManager;
    }
    
    protected InfoManager getInfoManager() {
        return mInfoManager;
    }

    /**
     * Receives the authentication callbacks of one run. Check callbacks must report true to
     * continue or false to stop to their OnCheckListener, several only after a dialog closes. Its
     * own mAuthManager field shadows the activity's and holds the instance passed in.
     */
    protected class AuthManagerStateHandler implements AuthManager.OnStateListener {
    	/**
    	 * Set while a black-URL confirmation is open so repeated onBlackUrl calls show only one
    	 * dialog.
    	 */
    	private boolean mProcessingBlackUrl;
		private AuthManager mAuthManager;

        public AuthManagerStateHandler(AuthManager iAuthManager) {
        	mAuthManager = iAuthManager;
        }

        /**
         * Hides the Waiter and finishes after the user closes the message.
         */
        private void showNotice(final AuthApi iApi, final String iMessage){
            mWaiter.hide();
            NoticeDialog.showInfo(iApi.getContext(), iMessage, new NoticeDialog.OnCloseListener(){
                public void onClose() {
                    finish();
                }
            });
        }

        /**
         * Positive opens the content URL and finishes; negative finishes through
         * OnConfirmCloseListener.
         */
        private void showConfirm(final AuthApi iApi, final String iMessage){
            ConfirmDialog.show(iApi.getContext(), iMessage, new OnConfirmCloseListener(new Runnable() {
                public void run() {
                    showContentsUrl(iApi);
                }}));
        }

        /**
         * Same as showConfirm with site and quit buttons; both answers end the activity.
         */
        private void showConfirmVUP(final AuthApi iApi, final String iMessage){
        	
            ConfirmDialog.showEx(iApi.getContext(), "SQUARE ENIX MARKET", iMessage, "サイトへ", "アプリ終了", null,
            		new OnConfirmCloseListener(new Runnable() {
                public void run() {
                    showContentsUrl(iApi);
                }}));
            
        }
        /**
         * Only an AppCheck carries a content URL; for other APIs the activity just finishes.
         */
        private void showContentsUrl(AuthApi iApi){
            mWaiter.hide();
            if( iApi instanceof AppCheck ){
                Misc.callBrowser(iApi.getContext(), ((AppCheck)iApi).getCUrl());
            }
			finish();
        }

        /**
         * Only logs the break-session value; a missing tag is reported as a stack trace and
         * ignored.
         */
        public void onGetJson(JSONObject iObj) {
			try {
				LogAdapter.d("LoginActivity.authManagerStateHandler.onGetJson.breaksession = " + iObj.getString(IXVATROTags.JSON_TAG_BRKSESSION));
			} catch (JSONException e) {
		        IXVATROApplication.printStackTrace(this, e);
			}
        }

        /**
         * A success with a successful API only logs. On failure the Waiter is hidden and a dialog
         * ends the app, except in APP_BRK_SESSION, where errors are ignored and the Waiter stays,
         * and in APP_END, where only the Waiter is hidden.
         */
        public void onState(Context iContext, AuthApi iApi, boolean iIsSuccess, int iStatus, String iMessage) {
        	if (iIsSuccess && iApi.getSuccess()) {
	            LogAdapter.d("LoginActivity.authManagerStateHandler.onState." + AuthApi.getState().toString() + ": success");
	            return;
        	} 
            LogAdapter.d("LoginActivity.authManagerStateHandler.onState." + AuthApi.getState().toString() + ": fail, " + " message = " + iMessage);
            boolean ignoreErrors = false;
            if (AuthApi.getState() == AuthApi.State.APP_BRK_SESSION) {
                ignoreErrors = true;
            }

            if (!ignoreErrors) {
                mWaiter.hide();
            }
            if (!ignoreErrors && AuthApi.getState() != AuthApi.State.APP_END) {
                // Maintenance offers the content site when AppCheck gives a URL, and otherwise only
                // shows the message and finishes.
                if( iStatus == ApiBase.RESULT_MAINTENANCE){
                    AppCheck check = mAuthManager.getAppCheck();
                    String url = null;
                    if (check != null) {
                        url = check.getCUrl();
                    }
                    if (url == null) {
                        showMessageAndFinish(iMessage);
                    } else {
                        showMessageAndCallBrowser(iMessage, "サイトへ", "アプリ終了", url);
                    }
                } else if (iApi instanceof AppCheck && ((AppCheck)iApi).getAuthResult() != 0) {
                    LogAdapter.e("Permission error occurred. You must to update binary mst.");
                    showMessageAndFinish("エラーが発生しました (" + Misc.genRangeCode(16, 29) + ")");
                } else {
                    showMessageAndFinish(iMessage);
                }
            }
        }

        /**
         * The message is shown before false is reported; finishing waits until the user closes it.
         */
        public void onCheckEndVersion(Context iContext, AuthApi iApi, boolean iIsEnd, String iMessage,
                final OnCheckListener iListener) {
            if (iIsEnd) {
            	showMessageAndFinish(iMessage);
            	iListener.check(false);
            }else{
                //アプリ継続利用可の場合
                iListener.check(true);
			}
		}
        
        /**
         * RECOMMEND and LATEST continue; NEEDED and END report false at once while their dialog
         * offers the content site; any other state continues only when InfoManager is in debug
         * mode and otherwise ends after a notice.
         */
        public void onCheckVersion(Context iContext, AuthApi iApi, VersionState iState, String iMessage,
                final OnCheckListener iListener) {
            
			if( iState == VersionState.RECOMMEND){
                iListener.check(true);
            }else{
                boolean result = false;
                switch (iState) {
                case NEEDED:
                	showConfirmVUP(iApi, iMessage + "\nこのバージョンでは遊べませんので必ずサイトからバージョンアップをしてください。");
                	break;
                case END:
                    showConfirm(iApi, iMessage);
                    break;
                case LATEST:
                    result = true;
                    break;
                default:
                    if (mInfoManager.isDebug()) {
                        result = true;
                    } else {
                        showNotice(iApi, iMessage);
                    }
                    break;
                }
                iListener.check(result);
            }
        }

        /**
         * Three cases: a message is needed, the model is OK, or it is not supported. When a
         * message is needed and the stored don't-show flag matches status 2 or 3, checking
         * continues silently; otherwise the listener learns the answer only when the dialog
         * closes.
         */
        public void onCheckModel(final Context iContext, AuthApi iApi,
                final int iApiStatus, boolean iIsOK, boolean iNeedMsg, final String iMessage, final OnCheckListener iListener) {
            AppCheck appCheck = mAuthManager.getAppCheck();
            String givenUrl = null;
            if (appCheck != null) {
                givenUrl = appCheck.getCUrl();
            }
            final String url = givenUrl;
            if (iNeedMsg) {
            // 未知機種・廃止端末の場合
                LogAdapter.d("LoginActivity.onCheckModel need dialog");
                // フラグを取得して前回表示した場合は表示しない
                final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(iContext);
                if (pref.getBoolean(PREF_UNKNOWN_IGNORE, false) && iApiStatus == 2) {
                    // 未知機種
                    LogAdapter.d("LoginActivity.onCheckModel.UNKNOWN_IGNORE GO !");
                    iListener.check(true);
                } else if (pref.getBoolean(PREF_DEPRECATED_IGNORE, false) && iApiStatus == 3){
                    // 廃止機種
                    LogAdapter.d("LoginActivity.onCheckModel.DEPRECATED_IGNORE GO !");
                    iListener.check(true);
                } else {
                    // 未知・廃止機種の場合は次回から表示しないかどうかのチェックボックス追加
                    final CheckBox cb;
                    // Only statuses 2 and 3 get the "do not show next time" checkbox; other
                    // statuses needing a message always show the dialog.
                    if (iApiStatus == 3 || iApiStatus == 2) {
                        cb = new CheckBox(iContext);
                        cb.setText("次回から表示しない");
                    }
                    else {
                        cb = null;
                    }

                    ConfirmDialog.showEx(iContext, "SQUARE ENIX MARKET", iMessage, "OK", "サイトへ",
                        cb, new OnCheckCloseListener(iListener, new Checker() {
                        public void check(boolean iA) {
                            if (iA) {
                                // 「次回から表示しない」を選択したときのみフラグをtrueに
                                if (cb != null && cb.isChecked()) {
                                    SharedPreferences.Editor e = pref.edit();
                                    // Status 3 stores the deprecated key, and status 2 the unknown
                                    // key; only those two statuses have a checkbox.
                                    String prefName = PREF_UNKNOWN_IGNORE;
                                    if (iApiStatus == 3) {
                                        prefName = PREF_DEPRECATED_IGNORE;
                                    }
                                    e.putBoolean(prefName, true);
                                    e.commit();
                                }
                            } else {
                                Misc.callBrowser(mAuthManager.getContext(), url);
                                mWaiter.hide();
                                finish();
                            }
                        }
                    }));
                }
            } else if (iIsOK) {
            // 機種OK
                LogAdapter.d("LoginActivity.onCheckModel.model is OK");
                iListener.check(true);
            } else {
            // 機種NG
                LogAdapter.d("LoginActivity.onCheckModel.model is NG");
                // The dialog is shown and false is reported immediately, before the user answers;
                // closing the dialog finishes the activity either way.
                ConfirmDialog.showEx(iContext, "SQUARE ENIX MARKET", iMessage, "OK", "サイトへ",
                	null,new ConfirmDialog.OnCloseListener() {
                    public void onClose(boolean iPositive) {
                        LogAdapter.d("LoginActivity.onCheckModel.NOT_CORRESPOINDING.url = " + url);
                        if (!iPositive) {
                            Misc.callBrowser(mAuthManager.getContext(), url);
                        }
                        mWaiter.hide();
                        finish();
                    }});
                iListener.check(false);                
            }
        }
        
        /**
         * Without a session the user is asked whether to connect to the site; the answer goes to
         * iListener and the Waiter is hidden either way.
         */
        public void onCheckLv1Session(Context iContext, boolean iHasSession, final OnCheckListener iListener) {
            if (iHasSession) {
                iListener.check(true);
            } else {
                ConfirmDialog.show(iContext,
                    "本アプリの利用権を既に購入済みであるか確認するため「SQUARE ENIX MARKET」サイトに接続します。\n" +
                    "会員登録がお済みでない方は画面の指示に従って登録を進めてください。\n"
                    + "サイトに接続しますか？", new OnCheckCloseListener(iListener, new Checker() {
                        public void check(boolean iA) {
                            mWaiter.hide();
                        }
                    }));
            }
        }

        /**
         * Dispatches the prepared right state: HAVING runs preExecute, NONE_QUERY_POINT_USE spends
         * or asks depending on mCausePointUsing, NONE_AUTO_POINT_USE spends with automatic
         * spending, and the remaining listed states call the public on* handlers. Unlisted states
         * do nothing beyond hiding the Waiter.
         */
        public void onCheckPrepare(Context iContext, AppReqCache iApi, PrepareState iState) {
            mWaiter.hide();

            switch (iState) {
            case HAVING:
                // 購入済み
            	preExecute();
                break;
            case NONE_NOT_MENBER:
                onNotMember();
            	break;
            case NONE_BUY_APP_YET:
                // 未購入
                onBuyAppYet();
                break;
            case NONE_POINT_NOT_ENOUGH:
                // ポイント数不足
                onPointNotEnough();
                break;
            case NONE_STOPPING_APP:
                // 停止中
                onStoppingApp();
                break;
            case NONE_STOPPING_MEMBER:
                // 停止中
                onStoppingMember();
                break;
            case NONE_ERROR_OVER_MAX:
                // 利用端末数の上限超え
                onErrorOverMax();
                break;
            case NONE_ERROR_CHANGE_TERMINAL:
                // おかしな携帯変更
                onErrorChangeTerminal();
                break;
            case NONE_QUERY_POINT_USE:
                // ポイント消費してよいか
                if(mCausePointUsing) {
                	usePoint(iApi, mAutoUse, true);
                } else {
                    askAndUsePoint2(formatPointMessage(getBuyAppMessage()), true);
                }
                break;
            case NONE_AUTO_POINT_USE:
                // ポイント自動消費
                usePoint(iApi, true, true);
                break;
            case NONE_DEPRECATED_MODEL:
                onDeprecatedModel();
                break;
            case NONE_CACHE_INVALID:
                onInvalidCache();
                break;
            case NONE_ADD_FILE_INVALID:
                onInvalidAddFile();
                break;
            case END:
                onEnd();
                break;
            case ERROR:
                // エラー終了
                onError();
                break;
            default:
                break;
            }
        }

        /**
         * Trial and cache paths skip the purchase check and go straight to preExecute.
         */
        public void onExecTrial() {
            mWaiter.hide();
        	preExecute();
        }

        public void onExecCache() {
            mWaiter.hide();
        	preExecute();
        }

        public void onBrowserClosed(int iCode, String iUrl) {
            processBrowserClosed(iCode, iUrl);
        }

		/**
		 * Asks before leaving the app for the URL; only the positive answer opens it and finishes,
		 * and closing the dialog clears the guard so a later URL can ask again. The Waiter is
		 * hidden even when a dialog is already open.
		 */
		public void onBlackUrl(String iUrl) {
			mWaiter.hide();

            // 保護ＵＲＬ
            if (mProcessingBlackUrl) {
                return;
            }
            mProcessingBlackUrl = true;

            try {
                LogAdapter.d("LoginActivity.AuthManagerStateHandler.onBlackUrl.url = " + iUrl);
                
                class BlackConfirmDialogCloseListener implements ConfirmDialog.OnCloseListener {

					private String mUrl;

					public BlackConfirmDialogCloseListener(String iUrl) {
						mUrl = iUrl;
					}
					
					public void onClose(boolean iPositive) {
						LogAdapter.d("LoginActivity.AuthManagerStateHandler.onBlackUrl.BlackConfirmDialogCloseListener.onClose.url = " + mUrl);
	                    mProcessingBlackUrl = false;
	                    if (iPositive) {
	                        Misc.callBrowser(mAuthManager.getContext(), mUrl);
	                        finish();
	                    }
					}
                }

                ConfirmDialog.show(mAuthManager.getContext(), "選択されたリンクを表示するためには本アプリを終了する必要があります。"
                        + "アプリを終了し処理を続けますか？", new BlackConfirmDialogCloseListener(iUrl));

            } catch (Exception e) {
                mProcessingBlackUrl = false;
            }
		}

		/**
		 * Returns false and reports true at once when no add file is named or the downloader finds
		 * nothing to fetch; otherwise returns true and the listener is told later, after the
		 * download ends or the user declines.
		 */
		public boolean onDownloadAddFile(final Context iContext, final AuthApi iApi, 
			final String iMainFileName, final long iMainFileSize, final String iMainFileHash, final String iMainFileUrl,
			final String iPatchFileName, final long iPatchFileSize, final String iPatchFileHash, final String iPatchFileUrl,
			final OnCheckListener iListener) {

			LogAdapter.d("LoginActivity.AuthManagerStateHandler.onDownloadAddFile",
					"iMainFileName=" + iMainFileName,
					"iMainFileSize=" + iMainFileSize,
					"iMainFileHash=" + iMainFileHash,
					"iMainFileUrl=" + iMainFileUrl,
					"iPatchFileName=" + iPatchFileName,
					"iPatchFileSize=" + iPatchFileSize,
					"iPatchFileHash=" + iPatchFileHash,
					"iPatchFileUrl=" + iPatchFileUrl);
			if (((iMainFileName == null || iMainFileName.equals("")) &&
					(iPatchFileName == null || iPatchFileName.equals("")))) {
				// 追加ファイルを使わない場合は処理を抜ける
				LogAdapter.d("LoginDialog.AuthManagerListener.onDownloadAddFile", "not use AddFile");
				iListener.check(true);
				return false;
			}

			mAddFileDownloader = new AddFileDownloader(iMainFileName, iPatchFileName, iMainFileSize, iPatchFileSize, iMainFileHash, iPatchFileHash, iMainFileUrl, iPatchFileUrl);
			if (!mAddFileDownloader.isNeedDownload()){
				LogAdapter.d("LoginDialog.AuthManagerListener.onDownloadAddFile", "no need download");
				iListener.check(true);
				return false;
			}

			mWaiter.hide();

			if (mIsShowAddFileDownloadConfirm) {
				// Size in whole megabytes, rounded down: e.g. 3,145,728 + 1,048,575 = 4,194,303
				// bytes gives 3.
				final int totalsize = (int)((iMainFileSize + iPatchFileSize) / (1024 * 1024));
				ConfirmDialog.showEx(iContext, "SQUARE ENIX MARKET", mAddFileDownloadConfirmString.replace("%d", String.valueOf(totalsize)), 
						"OK", "キャンセル", null, new ConfirmDialog.OnCloseListener() {
					public void onClose(boolean iPositive) {
						if (iPositive) {
							mAddFileDownloader.startDownload(new OnInternalAddFileDownloadListener(mAddFileDownloader, iListener));
						} else {
							// Declining cancels authentication and reports false to stop the
							// check.
							mAuthManager.cancel();
							iListener.check(false);
						}
					}
				});
			} else {
				mAddFileDownloader.startDownload(new OnInternalAddFileDownloadListener(mAddFileDownloader, iListener));
			}
			
			return true;
        }
    }

    /**
     * Gives dialog callbacks a check(boolean) method; run() is empty, so it is Runnable only by
     * type.
     */
    abstract class Checker implements Runnable {
        public void run() {}
        public abstract void check(boolean iA);
    }

    /**
     * Runs the action on the positive answer and finishes the activity on the negative one.
     */
    class OnConfirmCloseListener implements ConfirmDialog.OnCloseListener {
        private Runnable mRunnable;
        public OnConfirmCloseListener(Runnable iRunnable) {
            mRunnable = iRunnable;
        }
        public void onClose(boolean iPositive) {
            if (iPositive) {
                mRunnable.run();
            } else {
                finish();
            }
        }
    }
    
    /**
     * Routes AddFileDownloader events to the registered external listener or to the built-in
     * progress dialog, then reports the outcome to the auth check listener: true on success, with
     * the Waiter shown again for the rest of authentication, false otherwise.
     */
    private class OnInternalAddFileDownloadListener implements AddFileDownloader.DownloadListener {
    	private AddFileDownloader mDownloader;
        private OnCheckListener mListener;

        public OnInternalAddFileDownloadListener(AddFileDownloader iDownloader, OnCheckListener iListener) {
        	mDownloader = iDownloader;
        	mListener = iListener;
        }

        public void onStart(){
            LogAdapter.d("LoginActivity.OnAddFileDownloadListener.onStart()");
            if (mLoginActivityAddFileDownloadListener == null) {
            	if (mProg != null) {
            		mProg.free();
            		mProg = null;
            	}
            	// Cancelling the progress dialog hides it and asks whether to stop; yes cancels
            	// the downloader, no shows the progress again. Any earlier suspend question is
            	// dismissed first so only one exists.
            	mProg = new ProgressBarDialog(mAuthManager.getContext(), "SQUARE ENIX MARKET", new ProgressBarDialog.OnProgressBarDialogCancelListener() {
            		public void onCancel() {
            			mProg.hide();
            			if (mDownloadSuspendDlg != null) {
                    		mDownloadSuspendDlg.hide();
                			mDownloadSuspendDlg.dismiss();
                			mDownloadSuspendDlg = null;
            			}
                		mDownloadSuspendDlg = ConfirmDialog.show(mAuthManager.getContext(), "SQUARE ENIX MARKET",
                                "追加データをダウンロード中です。\n中断するとアプリの起動ができません。\nダウンロードを中断しますか？",
                                new ConfirmDialog.OnCloseListener() {
                                    public void onClose(boolean iPositive) {
                                        if (iPositive) {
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
            	// The external listener gets an operator whose stopDownload cancels this
            	// downloader.
            	mLoginActivityAddFileDownloadListener.onStart(new AddFileDownloadOperator() {
					public void stopDownload() {
						if (mDownloader != null) {
                			mDownloader.cancel();
						}
					}
				});
            }
        }

        public void onProgress(long receivedSize, long fileSize){
            LogAdapter.d("LoginActivity.OnAddFileDownloadListener.onProgress() receivedSize=" + receivedSize + " totalSize=" + fileSize);
            if (mLoginActivityAddFileDownloadListener == null) {
            	if (mProg != null) {
                	// Both values are in kilobytes so they fit an int; e.g. 5,242,880 bytes gives
                	// a maximum of 5120.
                	mProg.setMax((int) (fileSize/1024));
                	mProg.setProgress((int) (receivedSize/1024));
            	}
            } else {
            	mLoginActivityAddFileDownloadListener.onProgress(receivedSize, fileSize);
            }
        }

        public void onComplete(boolean isSuccess, AddFileDownloader.Reason reason, final Object context){
            LogAdapter.d("LoginActivity.OnAddFileDownloadListener.onComplete() isSuccess=" + isSuccess + " Reason=" + reason + " context=" + context);
            if (mLoginActivityAddFileDownloadListener == null) {
            	if (mProg != null) {
            		mProg.hide();
            	}
                if(!isSuccess){
                    switch (reason) {
                    case CANCELED:
                        mAuthManager.cancel();
                        break;
                    case ERROR_OUT_OF_DISKSPACE:		// 外部ストレージ領域不足
                        // For this reason the context object carries the needed size as a Long.
                        final Long needSize = (Long)context;
                        NoticeDialog.show(mAuthManager.getContext(), "ダウンロードエラー",
                            "追加データをダウンロードするためには外部メモリに %sMBの空き領域が必要です。".replace("%s", needSize.toString()),
                            new NoticeDialog.OnCloseListener() {
                        		public void onClose() {
                        			mAuthManager.cancel();
                        		}
                        	});
                    	break;
                    case SUCCESS:
                    	break;
                    default:
                    	NoticeDialog.show(mAuthManager.getContext(), "ダウンロードエラー",
                        "追加データのダウンロードに失敗しました。\nしばらく時間をおいてから、再度お試しください。",
                        new NoticeDialog.OnCloseListener() {
                    		public void onClose() {
                    			mAuthManager.cancel();
                    		}
                    	});
                    	break;
                    }
                }
            } else {
            	mLoginActivityAddFileDownloadListener.onComplete(isSuccess, reason, context);
            }
            // The listener is told in both modes, right after any error dialog is shown and before
            // it is closed.
            if(isSuccess){
            	mListener.check(true);
                mWaiter.show();
            } else {
            	mListener.check(false);
            }
        }
    }

    /**
     * Reports the dialog answer to the check listener before running the Checker; a subclass can
     * change the reported value through getListenerCheck.
     */
    class OnCheckCloseListener implements ConfirmDialog.OnCloseListener {
        private OnCheckListener mListener;
        private Checker mChecker;
        public OnCheckCloseListener(OnCheckListener iListener, Checker iChecker) {
            mListener = iListener;
            mChecker = iChecker;
        }
        protected boolean getListenerCheck(boolean iPositive) {
            return iPositive;
        }
        public void onClose(boolean iPositive) {
            mListener.check(getListenerCheck(iPositive));
            mChecker.check(iPositive);
        }
    }

    /**
     * Reports the opposite of the answer to the listener while the Checker still receives the
     * original answer.
     */
    class OnCheckCloseListenerNeg extends OnCheckCloseListener {
        public OnCheckCloseListenerNeg(OnCheckListener iListener, Checker iChecker) {
            super(iListener, iChecker);
        }
        protected boolean getListenerCheck(boolean iPositive) {
            return !iPositive;
        }
    }
    
    /**
     * Cancelling the Waiter stops authentication and shows a notice only once InfoManager is
     * initialized; during initialization nothing is cancelled here.
     */
    private class WaiterCancelListener implements Waiter.OnWaiterCancelListener {
        private AuthManager mAuthManager;
        public WaiterCancelListener(AuthManager iAuthManager) {
            mAuthManager = iAuthManager;
        }
        public void onCancel() {
            if (mInfoManager.isInitialized()) {
                mAuthManager.cancel();
                NoticeDialog.showInfo(mAuthManager.getContext(), "キャンセルされました",
                        new NoticeDialog.OnCloseListener(){
                            public void onClose() {
                            }
                        });
            }
        }
    }
    /**
     * Runs the action whenever the notice closes, regardless of how it was closed.
     */
    class OnNoticeCloseListener implements NoticeDialog.OnCloseListener{
        private Runnable mRunnable;
        public OnNoticeCloseListener(Runnable iRunnable) {
            mRunnable = iRunnable;
        }
        public void onClose() {
            mRunnable.run();
        }
    }
}
