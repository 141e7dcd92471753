/*
 * Sends GET or POST requests through NetUtils with default headers, cookies and parameters, then
 * handles the server's JSON reply on a main-looper handler. Static state from init (activity,
 * InfoManager, one-time pass, version strings, handler) and from the session and Kaizan setters is
 * shared by every instance; per-call results (success flag, code, messages) belong to each
 * instance. call() resets results and runs the subclass's callApi, which uses getHttp/postHttp or
 * their Oth variants. The reply reaches onReceive, which decodes and parses it and posts a
 * Runnable that runs getResult, checkOth, then responceApi followed by checkResult or
 * responceFail. The Oth variants add a UUID one-time key and a SHA-256 request header, and check
 * the reply's header against a second hash.
 */
package net.ixvatro.sqmk.android.lib.api;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import jp.serialgames.ndk.ParseBridgeIntf;
import jp.serialgames.ndk.SOBridge;

import net.ixvatro.sqmk.android.lib.IXVATROApplication;
import net.ixvatro.sqmk.android.lib.manager.InfoManager;
import net.ixvatro.sqmk.android.lib.res.strings.IXVATROTags;
import net.ixvatro.sqmk.android.lib.res.strings.IXVATROUrls;
import net.ixvatro.sqmk.android.lib.utils.LogAdapter;
import net.ixvatro.sqmk.android.lib.utils.Misc;
import net.ixvatro.sqmk.android.lib.utils.SQMKUtil;
import net.ixvatro.sqmk.android.lib.utils.net.NetUtils;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

// ネットワーク実行のAPIラッパークラス
//
// get/postHttpメソッド群を使うと、サーバーからの返礼(JSON)の結果コードを共通処理してから
// 各APIのレスポンス処理を呼び出す
//
// 実際に叩くAPIのクラスは以下を実装すること
//   1. callApi → APIごとの実処理
//   2. responceApi → 返礼を解析します (ハンドラ経由で呼び出されます)
//   3. responceFail → 失敗と判定されたときに呼び出されます (ハンドラ経由で呼び出されます)
//   4. responceSuccess → 成功と判定されたときに呼び出されます (任意で再定義)
public abstract class ApiBase implements NetUtils.OnGetAsyncHttpListener {

    /**
     * Combined with the build number in init to form sVer, e.g. "2.4.2" and 1395196329 give
     * "2.4.2.1395196329".
     */
    public static final String  VERSION = "2.4.2";  // バージョン情報
    private static final String VERSION_FORMAT = "%s.%d";
    private static final String VERSION_PARAM_FORMAT = "%s=%s";
    /**
     * Pattern shared by getCurrentDateStr and strToDate, produced once at class load by
     * SOBridge.execWww from the constant.
     */
    private static final String DATE_FORMAT = SOBridge.execWww("FA727566022615D625C633F647765706635675E685F69226A746B776C216D6F6E6E6787B46B00025B0A5C725D755FEE7A4B500000048");

    // 結果コード
    public static final int RESULT_SUCCESS = 0; // 成功
    /**
     * getResult has cases for 0, 6, 9, 10 and -1; 11 has no case and keeps the default message
     * from initResults.
     */
    public static final int RESULT_MAINTENANCE = 6; // メンテナンス中
    public static final int RESULT_NG = 9; // 一般的なNG
    public static final int RESULT_SESSION_NG = 10; // セッションエラー
    public static final int RESULT_SESSION_NG2 = 11; // 2つ目のセッションエラー

    /**
     * Reset to false by initResults; set true only by getResult on code 0 or by setSuccess(true),
     * and forced false again by a transport exception, a 403 or a failed checkOth.
     */
    private boolean mSuccess;

    private int mResCode;
    /**
     * Raw message from the RMES tag; getResult uses it as the text for maintenance replies.
     */
    private String mRMes;
    private String mResultMessage;

    /**
     * True once a request has been handed to NetUtils; cleared when onReceive starts and by
     * initResults.
     */
    private boolean mProcessing;

    private NetUtils.GetAsyncHttpException mLastException;

    /**
     * Set by innterGetHttp for each request and read by checkOth when the reply arrives.
     */
    private boolean mNeedOth;    // 開山識別を付与するかどうかのフラグ
    /**
     * Each request's UUID is kept here so the reply check can hash the same key.
     */
    private String  mLastOneTimeKey;    // 開山識別のワンタイムパス(レスポンス側で使用する)

    // アプリ側から取得する情報
    private static final String CT_INJAR = "/net/ixvatro/sqmk/android/lib/res/ct.inf";
    /**
     * Fallback path checked by init when the in-jar resource is absent.
     */
    private static final String CT_ASSET = "/assets/ct.inf";
    private static Activity sActivity;
    private static Handler sHandler;
    private static InfoManager sInfoManager;
    private static String sBreakSession = null;  // ブレイクセッション
    private static String sLv1Session = null;   // レベル1セッション
    private static String sLv2Session = null;   // レベル2セッション
    private static String sDate = null; // サーバーから受け取った日付

    private static String sVer = null;  // バージョン情報
    private static String sCookieVer = null;    // クッキー用のバージョン情報
    private static String sOneTimePass = null;
    private static String sKaizanSession = null;    // 開山用セッション
    private static String sKaizanKey = null;        // 開山用鍵

    /**
     * Passed through SOBridge.execWww in makeKaizanKey and appended to the MD5 input.
     */
    private static String mSalt = "736c840b0fc500071e9f1fd920ce21cf22cc23dd24ce25d526cc174455dd09ac0514d4b04c2200000048";

    // アクティビティ設定
    public static void setActivity(Activity iActivity) {
        sActivity = iActivity;
    }

    // BuildNoのチェック (結果がtrueであれば、チェック結果は正常)
    private static boolean checkBuildNo(String iPath) throws Exception {
        // Returns false only when the resource is missing, throws when it exists but differs, and
        // returns true on an exact match; init relies on this to try the second path.
        boolean ret = false;
        Long bn = 1395196329L;
        // An absolute path, looked up through the class of the InfoManager given to init, so
        // sInfoManager must be set before this runs.
        InputStream is = sInfoManager.getClass().getResourceAsStream(iPath);
        if (is != null) {
            // The whole stream is compared as-is, so content with a trailing newline such as
            // "1395196329\n" does not match.
            String ct = Misc.inputStreamToString(is, "ISO-8859-1");
            LogAdapter.d("ApiBase.init.build = ", ct);
            if (!ct.equals(bn.toString())) {
                String msg = "Unmatch Lib Buildno. Please set correct 'ct.inf' in " + iPath;
                Log.e("net.ixvatro.lib", msg);
                throw new Exception(msg);
            }
            ret = true;
        }

        return ret;
    }

    // 初期化(ライブラリ使用時は、必ず呼び出す)
    // アプリの起動処理(Activity?)で呼び出すとよい
    public static void init(Activity iActivity, InfoManager iInfoManager, String iOneTimePass) throws Exception {
        // Stores the statics first because checkBuildNo and later requests read them.
        setActivity(iActivity);
        sInfoManager = iInfoManager;
        sOneTimePass = iOneTimePass;

        // スレッドのハンドラ取得(UIスレッドで実行することが条件)
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sHandler = new Handler(sActivity.getMainLooper());
            }
        });

        // アプリ側でビルド定数のチェック
        boolean ret = checkBuildNo(CT_INJAR);
        if (!ret) {
            if (!checkBuildNo(CT_ASSET)) {
                String msg = "Not specified buildno. Please set correct 'ct.inf' in " + CT_ASSET;
                Log.e("net.ixvatro.lib", msg);
                throw new Exception(msg);
            }
        }

        // バージョン情報の文字列作成
        sVer = String.format(VERSION_FORMAT, ApiBase.VERSION, Long.valueOf(1395196329L));

        // クッキーバージョンの生成
        sCookieVer = String.format(VERSION_PARAM_FORMAT, IXVATROTags.HTTP_PARAM_CLVER, sVer);

        LogAdapter.d("LIBRARY VERSION: " + getLibVersion());
    }

    // レスポンスイベント
    @Override
    public void onReceive(String iUri, HttpResponse iResponse, final InputStream iResult, NetUtils.GetAsyncHttpException iE) {
        // Called by NetUtils when a request ends, with iE set on transport failure; the reply is
        // only prepared here and handled later on the handler.
        mProcessing = false;
        mLastException = iE;
        String resRaw = Misc.inputStreamToString(iResult, "UTF-8");
        String res = resRaw;

        try {
            // resRaw takes the decoded text before carriage returns are stripped, so checkOth
            // hashes the decoded body with any CR intact; if decoding throws, both keep the
            // undecoded text.
            res = URLDecoder.decode(res, "UTF-8");
            resRaw = res;
            res = res.replace("\r", "");
        } catch (UnsupportedEncodingException ex) {
            IXVATROApplication.printStackTrace(this,ex);
        }
        JSONObject json = null;
        try {
            // A failed parse is retried once with newlines removed; if that also fails json stays
            // null and getResult later keeps its failure defaults.
            json = new JSONObject(res);
        } catch (JSONException ex) {
            LogAdapter.d("ApiBase.onReceive.parse: FAIL");
            IXVATROApplication.printStackTrace(this,ex);
            res = res.replace("\n", "");
            try {
                json = new JSONObject(res);
            } catch (JSONException retryEx) {
                LogAdapter.d("ApiBase.onReceive.parse: FAIL");
                IXVATROApplication.printStackTrace(this,retryEx);
            }
        }

        // Runs on the handler's looper, so every subclass callback (responceApi, responceSuccess,
        // responceFail) runs there.
        class Responce implements Runnable {
            public JSONObject mJson;
            public HttpResponse mResponse;
            public String mResBody;
            public void run() {
                // 403 のときは失敗として扱う
                if ( mResponse != null
                        && mResponse.getStatusLine().getStatusCode() == 403) {
                    // The 403 branch skips getResult, so code and message are set here and
                    // responceFail gets null instead of the parsed JSON.
                    mSuccess = false;
                    mResCode = RESULT_NG;
                    LogAdapter.e("Permission error occurred. You must to set Toppa setting.");
                    mResultMessage = "突破に失敗しました (" + Misc.genRangeCode(1, 15) + ")";
                    responceFail(null);
                } else {
                    if (mJson != null) {
                        LogAdapter.d("ApiBase.onReceive.run.Json = " + mJson.toString());
                    }
                    // 結果判定共通処理
                    getResult(mJson);
                    // A transport exception marks failure even when the JSON said 0, so
                    // checkResult will route to responceFail.
                    if (mLastException != null) {
                        LogAdapter.d("ApiBase.onReceive.success = false; cause has exception");
                        mSuccess = false;
                    }
                    // アプリ側のレスポンスを実行
                    LogAdapter.d("ApiBase.onReceive.run: before responceApi()");
                    // checkOth passes at once when Oth was not requested or the code is not 0, so
                    // only successful Oth replies have their hash compared.
                    if (!checkOth(mResBody, mResponse)) {
                        LogAdapter.d("ApiBase.onReceive.success = false; cause checkOth");
                        mSuccess = false;
                        mResCode = RESULT_NG;
                        mResultMessage = "エラーが発生しました (" + Misc.genRangeCode(30, 41) + ")";
                        responceFail(null);
                    } else if (responceApi(mJson)) {
                        LogAdapter.d("ApiBase.onReceive.run: call checkResult()");
                        checkResult(mJson);
                    } else {
                        LogAdapter.d("ApiBase.onReceive.run: call responceFail()");
                        responceFail(mJson);
                    }
                }
            }
        }
        Responce action = new Responce();
        action.mJson = json;
        action.mResponse = iResponse;
        // The decoded body is handed over so checkOth hashes the same text the server is compared
        // against.
        action.mResBody = resRaw;

        LogAdapter.d("ApiBase.onReceive.uri = " + iUri);
        if (iResult == null) {
            LogAdapter.d("ApiBase.onReceive.received = NULL");
        } else {
            LogAdapter.d("ApiBase.onReceive.received = " + res);
        }
        // Uses the handler created in init.
        Handler h = getHandler();
        h.post(action);
    }

    // Jsonから値を取り出し
    public String getValue(JSONObject iJson, String iName) {
        // Returns null for a null JSON, a missing key or the literal string "null"; otherwise
        // replaces each <br> in any letter case with a newline, e.g. "a<BR>b" gives "a\nb".
        String result = null;
        try {
            if (iJson != null) result = iJson.getString(iName);
            if (result != null) {
                if ("null".equals(result)) {
                    result = null;
                } else {
                    result = result.replaceAll("<[Bb][Rr]>", "\n");
                }
            }
        } catch (JSONException e) {
        }
        return result;
    }

    // intでの取得アクセス (0未満は全て異常値)
    public int getIntValue(JSONObject iJson, String iName) {
        // A missing, null or non-numeric value leads to -1, so a real -1 from the server cannot be
        // told apart from a failure.
        int result = -1;
        try {
            result = Integer.parseInt(getValue(iJson, iName));
        } catch (Exception e) {
        }
        return result;
    }

    // longでの取得アクセス (0未満は全て異常値)
    public long getLongValue(JSONObject iJson, String iName) {
        long result = -1;
        try {
            result = Long.parseLong(getValue(iJson, iName));
        } catch (Exception e) {
        }
        return result;
    }

    // 日付(厳密)での取得アクセス
    public Date getDateValue(JSONObject iJson, String iName) {
        Date result = null;
        try {
            // Uses the fixed pattern "yyyy/MM/dd HH:mm:ss", not DATE_FORMAT; a missing value or
            // parse failure returns null.
            SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            result = df.parse(getValue(iJson, iName));
        } catch (Exception e) {
        }
        return result;
    }

    // デフォルトヘッダの取得
    public static Map<String, List<String>> getDefaultHeaders() {
        Map<String, List<String>> result = new HashMap<String, List<String>>();
        getDefaultHeaders(result);
        return result;
    }

    // デフォルトヘッダの取得
    public static void getDefaultHeaders(Map<String, List<String>> iHeaders) {
        // セッションキープ用ヘッダーを作成
        if (sBreakSession != null) {
            List<String> s = new ArrayList<String>();
            s.add(sBreakSession);
            iHeaders.put(IXVATROUrls.HTTP_HEADER_X_SQSM_SESSION, s);
        }
        List<String> cookies = new ArrayList<String>();
        if ( sLv1Session != null ) cookies.add(sLv1Session);
        if ( sLv2Session != null ) cookies.add(sLv2Session);
        iHeaders.put(IXVATROUrls.HTTP_HEADER_COOKIE, cookies);
        List<String> lang = new ArrayList<String>();
        // Locale.toString form, e.g. "ja_JP".
        lang.add(Locale.getDefault().toString());
        iHeaders.put(IXVATROUrls.HTTP_HEADER_ACCEPT_LANGUAGE,lang);
    }

    // サーバーで使用している書式に統一する(現在時刻)
    public static String getCurrentDateStr() {
        // Formats in the device's default time zone.
        SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
        String result = df.format(new Date());
        return result;
    }

    // サーバーで使用している書式に統一する
    public static Date strToDate(String iStr) {
        SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
        Date result = null;
        try {
            // A string that does not fit DATE_FORMAT gives null instead of an exception.
            result = df.parse(iStr);
        } catch (ParseException e) {
        }
        return result;
    }

    // デフォルトパラメータ情報の取得
    public static HashMap<String, String> getDefaultParam(boolean iNeedX) {
        // The four device entries are always present; the two X entries only when iNeedX is true.
        // Needs init to have set the InfoManager.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(IXVATROTags.HTTP_PARAM_BIN_ID, getInfoManager().getBinId());
        params.put(IXVATROTags.HTTP_PARAM_OS_VER, getInfoManager().getOSVersion());
        params.put(IXVATROTags.HTTP_PARAM_MODEL_ID, getInfoManager().getModel());
        params.put(IXVATROTags.HTTP_PARAM_APP_VER, getInfoManager().getVersionStr());
        if (iNeedX) {
            params.put(IXVATROTags.HTTP_PARAM_XA, getInfoManager().getXA());
            params.put(IXVATROTags.HTTP_PARAM_XU, getInfoManager().getXU());
        }
        return params;
    }

    // URIにパラメータを追加する
    private String addParamToUrl(String iUrl, String iParam) {
        // Picks "?" or "&" by whether the URL already has a "?", e.g. "/p" plus "a=1" gives
        // "/p?a=1", then adding "b=2" gives "/p?a=1&b=2"; the parameter is not encoded here.
        return iUrl.indexOf("?") > -1 ? iUrl + "&" + iParam : iUrl + "?" + iParam;
    }

    // リクエスト共通処理 (iMethod: 0 = GET, それ以外 = POST)
    protected void innterGetHttp(int iMethod, String iUri, Map<String, List<String>> iHeaders,
                                 Map<String, String> iParams, boolean iNeedOth) {
        // Stored on the instance because checkOth needs it when the reply arrives.
        this.mNeedOth = iNeedOth;
        // 必要な情報を埋め込みを実行
        if (iHeaders == null) iHeaders = new HashMap<String, List<String>>();
        // Defaults are applied before addHeader, so a subclass can replace any default header.
        getDefaultHeaders(iHeaders);
        addHeader(iHeaders);
        if (iMethod == 0) {
            String url = iUri;
            // Version first, then each parameter with only its value URL-encoded, then the
            // one-time key last, so the query makeOth hashes includes all of them.
            url = addParamToUrl(url, sCookieVer);
            if (iParams == null) {
                LogAdapter.d("ApiBase.getHttp.Params == null");
            } else {
                LogAdapter.d("ApiBase.getHttp.Params != null");
                for (Map.Entry<String, String> e : iParams.entrySet()) {
                    String param = e.getKey() + "=" + URLEncoder.encode(e.getValue());
                    url = addParamToUrl(url, param);
                    LogAdapter.d("ApiBase.getHttp:", param);
                }
            }
            if (mNeedOth) {
                url = addParamToUrl(url, IXVATROTags.HTTP_PARAM_ONETIMEKEY + "=" + getOneTimeKey());
                makeOth(iHeaders, url, null);
            }
            NetUtils.getAsyncHttpWithCookie(url, iHeaders, null, this, getContext());
        } else {
            // For POST the version and one-time key go into the caller's map, which is then both
            // hashed by makeOth and sent as the body.
            if (iParams == null) iParams = new HashMap<String, String>();
            iParams.put(IXVATROTags.HTTP_PARAM_CLVER, sVer);
            if (mNeedOth) {
                iParams.put(IXVATROTags.HTTP_PARAM_ONETIMEKEY, getOneTimeKey());
                makeOth(iHeaders, iUri, iParams);
            }
            NetUtils.postAsyncHttpWithCookie(iUri, iHeaders, iParams, this, getContext());
        }
        mProcessing = true;
    }

    // 開山：UUIDを作成する
    private String getOneTimeKey() {
        // A new random key per Oth request; the copy kept in mLastOneTimeKey is what checkOth
        // hashes with the reply.
        mLastOneTimeKey = java.util.UUID.randomUUID().toString();
        return mLastOneTimeKey;
    }

    // 開山：初回キーを取得する
    private String getFirstKey() {
        // Reads through InfoManager.getInfoManager(), not the instance held in sInfoManager.
        String result = InfoManager.getInfoManager().getFirstKey();
        return result;
    }

    // 開山：鍵を作成する
    private String makeKaizanKey() {
        String result;
        ParseBridgeIntf pbi = new ParseBridgeIntf();
        ByteArrayInputStream bis = null;
        ByteArrayOutputStream bos = null;

        try {
            // 32byteに満たないときは不足bytesを追加
            byte[] deckey = Misc.hexToBytesWithPadding(Misc.getMD5(InfoManager.getInfoManager().getGroupId() + sKaizanSession + SOBridge.execWww(mSalt)),32);
            // sKaizanKey must be hex text; it is fed as a stream to ktkr together with deckey.
            byte[] kzk = Misc.hexToBytes(sKaizanKey);

            bis = new ByteArrayInputStream(kzk);
            bos = new ByteArrayOutputStream(32);
            pbi.ktkr(deckey, bis, bos, 32L);
            LogAdapter.d( "ApiBase.convertKaizanKey: converted");
            // The bytes ktkr wrote become a String in the platform default charset; either caught
            // exception returns "" instead.
            result = bos.toString();

        } catch (NoSuchAlgorithmException e) {
            IXVATROApplication.printStackTrace(this,e);
            result = "";
        } catch (IOException e) {
            IXVATROApplication.printStackTrace(this,e);
            result = "";
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    // 開山対応のヘッダーを作成
    private void makeOth( Map<String, List<String>> iHeaders , String iUrl,  Map<String, String> iParams) {
        List<String> reqothList = null;
        String url = iUrl;
        String body = "";
        // Without both a Kaizan session and key no Oth headers are added, though the one-time key
        // was already put into the request.
        if (sKaizanSession == null || sKaizanSession.equals("")) {
            LogAdapter.d( "ApiBase.makeOth: Kzs is none");
            return;
        } else if (sKaizanKey == null || sKaizanKey.equals("")) {
            LogAdapter.d( "ApiBase.makeOth: Kzk is none");
            return;
        }

        // 1. パラメータを&で結合(urlエンコード)
        if (iParams != null) {
            for (Map.Entry<String, String> e : iParams.entrySet()) {
                body += "&" + URLEncoder.encode(e.getKey()) + "=" + URLEncoder.encode(e.getValue());
            }
            if (body.length() > 0 ) {
                body = body.substring(1);
            }
        }
        // 2. アクセスするパスとクエリを取得
        Uri uri = Uri.parse(url);
        String query = uri.getQuery();
        url = uri.getPath();
        // 3. 開山鍵の生成
        String kzk = makeKaizanKey();
        // The request hash uses the first half of the key string and checkOth uses the second,
        // e.g. a 32-character key gives characters 0–15 here and 16–31 there.
        kzk = kzk.substring(0, kzk.length() / 2);
        // 4. OTHを生成
        String reqoth = url + "|" + query + "|" + body + "|" + kzk;
        LogAdapter.d("ApiBase.makeOth.reqoth(raw) = " + url + "|" + query + "|" + body + "|****");
        reqoth = Misc.getSHA256(reqoth);
        LogAdapter.d("ApiBase.makeOth.reqoth = " + reqoth);
        // 5. OTHをReqOthにセット
        if (reqoth != null) {
            reqothList = new ArrayList<String>();
            reqothList.add(reqoth);
            iHeaders.put(IXVATROUrls.HTTP_HEADER_REQOTH, reqothList);
            // Kzsもセットする
            reqothList = new ArrayList<String>();
            reqothList.add(sKaizanSession);
            iHeaders.put(IXVATROUrls.HTTP_HEADER_KZS, reqothList);
        }
    }

    // 開山対応のチェック
    private boolean checkOth( String iResponseBody, HttpResponse iResponse) {
        // True when Oth was not requested or the code is not 0; false when the session or key is
        // empty, when there is no response or no RESOTH header, or when neither hash matches.
        boolean result = false;
        if (!mNeedOth) {
            LogAdapter.d( "ApiBase.checkOth: no need oth");
            result = true;
        } else if (mResCode != RESULT_SUCCESS) {
            result = true;
        } else if (sKaizanSession == null || sKaizanSession.equals("")) {
            LogAdapter.d( "ApiBase.checkOth: Kzs is none");
        } else if (sKaizanKey == null || sKaizanKey.equals("")) {
            LogAdapter.d( "ApiBase.checkOth: Kzk is none");
        } else if (iResponse != null) {
            Header[] headers = iResponse.getAllHeaders();
            for (Header h : headers) {
                LogAdapter.d( "ApiBase.checkOth.hearder = " + h.toString());
            }
            headers = iResponse.getHeaders(IXVATROUrls.HTTP_HEADER_RESOTH);
            // Only the first RESOTH header is compared.
            if (headers.length > 0) {
                // サーバーから帰ってきたOth
                String serverResoth = headers[0].getValue();

                // 自前で作成するOth
                String kzk = makeKaizanKey();
                kzk = kzk.substring(kzk.length() / 2);

                // Input is one-time key|decoded body|second key half, matching the order the
                // server's value is checked against.
                String resoth = mLastOneTimeKey + "|" + iResponseBody + "|" + kzk;
                LogAdapter.d("ApiBase.checkOth.resoth(raw) = " + mLastOneTimeKey + "|" + iResponseBody + "|****");
                String reshash = Misc.getSHA256(resoth);

                LogAdapter.d("ApiBase.checkOth.serverResoth = " + serverResoth);
                LogAdapter.d("ApiBase.checkOth.resoth       = " + reshash);
                result = serverResoth.equals(reshash);

                // 一致しなければ旧OS向けのハッシュでも照合する
                if (!result) {
                    // A second hash from getSHA256ForLegacyOSVer is tried when the first does not
                    // match, and either match passes.
                    reshash = Misc.getSHA256ForLegacyOSVer(resoth);
                    LogAdapter.d("ApiBase.checkOth.resoth (for legacy os) = " + reshash);
                    result = serverResoth.equals(reshash);
                }
            }
        }
        return result;
    }

    // リクエスト：GET
    protected void getHttp(String iUri, Map<String, List<String>> iHeaders, Map<String, String> iParams) {
        // The four wrappers pass 0 for GET or 1 for POST and choose whether Oth headers and the
        // reply check are used.
        innterGetHttp(0, iUri, iHeaders, iParams, false);
    }

    // リクエスト：POST
    protected void postHttp(String iUri, Map<String, List<String>> iHeaders, Map<String, String> iParams) {
        innterGetHttp(1, iUri, iHeaders, iParams, false);
    }

    // リクエスト：GET (開山識別付き)
    protected void getHttpOth(String iUri, Map<String, List<String>> iHeaders, Map<String, String> iParams) {
        innterGetHttp(0, iUri, iHeaders, iParams, true);
    }

    // リクエスト：POST (開山識別付き)
    protected void postHttpOth(String iUri, Map<String, List<String>> iHeaders, Map<String, String> iParams) {
        innterGetHttp(1, iUri, iHeaders, iParams, true);
    }

    // 各APIでのヘッダー追記プロセス
    protected void addHeader(Map<String, List<String>> iHeaders) {
    }

    // ワンタイムパス取得
    protected String getOneTimePass() {
        // Returns the value given to init, shared by every instance.
        return sOneTimePass;
    }

    // 成功時の処理 (各APIで再定義)
    protected void responceSuccess(int iResult, String iResultMessage) {
    }

    // 各APIでの共通プロセス
    protected boolean checkResult(JSONObject json) {
        // Calls exactly one of responceSuccess or responceFail and returns the same flag.
        if (mSuccess) {
            // 結果が0の場合：処理成功
            responceSuccess(mResCode, mResultMessage);
        } else {
            responceFail(json);
        }
        return mSuccess;
    }

    // パスの置き換え等を行う
    protected List<String> getPaths(String iUrl) {
        // Returns a three-item list in a fixed order: the URL, the group id, then the id.
        List<String> result = new ArrayList<String>();
        result.add(iUrl);
        result.add(getInfoManager().getGroupId());
        result.add(getInfoManager().getId());
        return result;
    }

    // サービス実行
    public void call() throws ApiException {
        // Resets results before callApi so earlier outcomes never leak into this call; any
        // exception from callApi is wrapped in ApiException with the original as its cause.
        initResults();
        try {
            callApi();
        } catch (Exception e) {
            IXVATROApplication.printStackTrace(this,e);
            ApiException authApiException = new ApiException(this);
            authApiException.initCause(e);
            throw authApiException;
        }
    }

    // 結果初期化
    private void initResults() {
        // These defaults remain as the outcome when no usable reply arrives.
        mResultMessage = "通信に失敗しました";
        mSuccess = false;
        mResCode = ApiBase.RESULT_NG;
        mProcessing = false;

        LogAdapter.d("ApiBase.initResults.success = false");
    }

    // 結果取得
    private void getResult(JSONObject iJson) {
        // A missing or non-integer RESULT value throws JSONException and gives the "invalid
        // return" message with RESULT_NG; with null JSON the defaults stay.
        initResults();
        if (iJson != null) {
            try {
                mResCode = iJson.getInt(IXVATROTags.JSON_TAG_RESULT);
                mRMes = getValue(iJson, IXVATROTags.JSON_TAG_RMES);
                switch (mResCode) {
                    case ApiBase.RESULT_SUCCESS:
                        mSuccess = true;
                        mResultMessage = "";
                        LogAdapter.d("ApiBase.getResult.success = true");
                        break;
                    case ApiBase.RESULT_NG:
                        mResultMessage = "API エラーです";
                        break;
                    case ApiBase.RESULT_MAINTENANCE:
                        mResultMessage = mRMes;
                        if (mResultMessage == null) mResultMessage = "メンテナンス中です\nしばらくしてからもう一度お試しください";
                        break;
                    case -1:
                        mResultMessage = "エラーです";
                        break;
                    case ApiBase.RESULT_SESSION_NG:
                        // A session error also clears the appreq cache through SQMKUtil before
                        // setting the message.
                        SQMKUtil.clearAppreqCache();
                        mResultMessage = "セッションエラーです";
                        break;
                }
            } catch (JSONException e) {
                mResultMessage = "不正な戻り値です";
                mSuccess = false;
                mResCode = ApiBase.RESULT_NG;

                LogAdapter.d("ApiBase.getResult.success = false; cause catch exception");
            }
        }
        if (!mSuccess) {
            LogAdapter.d("ApiBase.getResult: ERROR");
            LogAdapter.d("ApiBase.getResult.mResCode = " + mResCode);
            LogAdapter.d("ApiBase.getResult.mRMes = " + mRMes);
            LogAdapter.d("ApiBase.getResult.mResultMessage = " + mResultMessage);
        }
    }


    // 結果をセット
    protected void setSuccess(boolean iSuccess) {
        // true sets code 0 and empties both messages; false only clears the flag and leaves code
        // and messages as they were.
        mSuccess = iSuccess;
        if (mSuccess) {
            mResCode = RESULT_SUCCESS;
            mRMes = "";
            mResultMessage = "";
        }
    }

    // APIごとの実処理
    protected abstract void callApi() throws Exception;

    // GetAsync通信後のレスポンス処理
    protected abstract boolean responceApi(JSONObject json);

    // GetAsync通信後のエラー処理
    protected abstract void responceFail(JSONObject json);


    // ブレイクセッション
    protected static void setBreakSession(String iBreakSession) {
        // Sent as the X session header by getDefaultHeaders while it is non-null.
        sBreakSession = iBreakSession;
    }

    // 開山用セッション
    protected static void setKaizanSession(String iKaizanSession) {
        // makeOth and checkOth both need this and the Kaizan key to be non-empty.
        sKaizanSession = iKaizanSession;
    }

    // 開山用鍵
    protected static void setKaizanKey(String iKaizanKey) {
        sKaizanKey = iKaizanKey;
    }

    // セッション(セットのみ)
    protected static void setSession(String iLv1Session, String iLv2Session) {
        // Each non-null value becomes one Cookie entry; hasSession needs both.
        sLv1Session = iLv1Session;
        sLv2Session = iLv2Session;
    }

    // 日付の設定
    protected void setDate(String iDate) {
        LogAdapter.d("ApiBase.setDate, iDate =",iDate);
        // Static, so the value is shared by every API instance.
        sDate = iDate;
    }

    // 活動コンテキスト
    public Context getContext() {
        // The static activity from init, so null until init or setActivity runs.
        return getActivity();
    }

    // 成否
    public boolean getSuccess() {
        return mSuccess;
    }

    // 最後に発生した Http 系の例外を返す
    public NetUtils.GetAsyncHttpException getLastException() {
        return mLastException;
    }

    // 結果メッセージ
    public String getResultMessage() {
        return mResultMessage;
    }

    // 結果コード
    public int getResCode() {
        return mResCode;
    }

    // 処理中フラグ
    public boolean isProcessing() {
        return mProcessing;
    }

    // このアプリのリクエストドメインを取得する
    public static String getDomain() {
        // Built by IXVATROUrls.buildUri with the "http" scheme and no path or query.
        return IXVATROUrls.buildUri("http", null, null);
    }

    // アクティビティ取得
    public static Activity getActivity() {
        return sActivity;
    }

    // インフォマネージャー取得
    public static InfoManager getInfoManager() {
        return sInfoManager;
    }

    // ブレイクセッション取得
    public static String getBreakSession() {
        return sBreakSession;
    }

    // 開山用セッション取得
    public static String getKaizanSession() {
        return sKaizanSession;
    }

    // 開山用鍵取得
    public static String getKaizanKey() {
        return sKaizanKey;
    }

    // セッションキー1取得
    public static String getLv1Session() {
        return sLv1Session;
    }

    // セッションキー2取得
    public static String getLv2Session() {
        return sLv2Session;
    }

    // セッションを持っているか
    public static boolean hasSession() {
        // Only true when both session levels have been set non-null.
        return sLv1Session != null && sLv2Session != null;
    }

    // バージョン情報取得
    public static String getLibVersion() {
        return sVer;
    }

    // 日付の取得
    public static String getDate() {
        return sDate;
    }

    // メインスレッドのハンドラ取得
    public static Handler getHandler() {
        // Null until the Runnable queued by init has run on the UI thread.
        return sHandler;
    }
}
