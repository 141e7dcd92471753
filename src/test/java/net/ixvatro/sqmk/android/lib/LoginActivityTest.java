/*
 * Robolectric tests of the login flow that LoginActivity runs for GameActivity against the fake
 * market server from MarketTestBase. Each test starts the game from the launcher (ACTION_MAIN) or
 * as if returning from the browser sign-in (launchLoggedIn, or an ACTION_VIEW with a login URL).
 * It then drives the dialogs with TestSupport and checks the outcome through dialog texts, the
 * game's recorded callbacks, stored sessions, started intents and notifications. Per test, the
 * server is set to grant a right, offer a free trial, report maintenance, version or model
 * problems, expire sessions, return a wrong value or disappear.
 */
package net.ixvatro.sqmk.android.lib;

import static net.ixvatro.sqmk.android.lib.TestSupport.message;
import static net.ixvatro.sqmk.android.lib.TestSupport.press;
import static net.ixvatro.sqmk.android.lib.TestSupport.settle;
import static net.ixvatro.sqmk.android.lib.TestSupport.waitMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.ixvatro.sqmk.android.lib.api.ApiBase;
import net.ixvatro.sqmk.android.lib.manager.ContentsInfo;
import net.ixvatro.sqmk.android.lib.manager.InfoManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends MarketTestBase {

    // タイトル画面: START/END の画像ボタン、clear cookie、デバッグ情報。clear cookie は Cookie を消し、END は終了する
    @Test
    public void titleScreenShowsButtonsClearsCookiesAndEnds() {
        GameActivity game = launch(new Intent(Intent.ACTION_MAIN));
        // View id 2 holds the two image buttons; the second one is END.
        ViewGroup buttons = (ViewGroup) game.findViewById(2);
        assertTrue(buttons.getChildAt(0) instanceof ImageButton);
        assertTrue(buttons.getChildAt(1) instanceof ImageButton);
        assertNotNull(ApiBase.getLibVersion());
        // Ids 101 and 108 are debug text views, and the first shows the library version.
        assertEquals("\tLIB:\t\t" + ApiBase.getLibVersion(), ((TextView) game.findViewById(101)).getText().toString());
        assertEquals("DEBUG INFOMATION", ((TextView) game.findViewById(108)).getText().toString());

        String url = "http://" + mServer.getDomain() + "/";
        CookieManager.getInstance().setCookie(url, "sid=abc");
        ViewGroup base = (ViewGroup) buttons.getParent();
        // The clear cookie button is a sibling of the button row and is found by its text.
        for (int i = 0; i < base.getChildCount(); i++) {
            View v = base.getChildAt(i);
            if (v instanceof Button && "clear cookie".equals(((Button) v).getText().toString())) v.performClick();
        }
        assertNull(CookieManager.getInstance().getCookie(url));

        buttons.getChildAt(1).performClick();
        assertTrue(game.isFinishing());
        // END finishes the activity without opening any other one.
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    // ct.inf のビルド番号が違えば起動を断る。ブラウザからの戻りでも認証を始めずに終わる
    @Test
    public void wrongBuildNumberFinishesEvenOnBrowserReturn() throws Exception {
        // ct.inf is read from the test classpath and overwritten in place; the finally block
        // restores it so later tests see the real build number.
        Path ct = Paths.get(ApiBase.class.getResource("/net/ixvatro/sqmk/android/lib/res/ct.inf").toURI());
        byte[] kept = Files.readAllBytes(ct);
        try {
            Files.write(ct, "1".getBytes());
            assertTrue(launch(new Intent(Intent.ACTION_MAIN)).isFinishing());
            // Waits until InfoManager reports it is initialized before the browser-return launch
            // is tried.
            settle(() -> InfoManager.getInfoManager().isInitialized());
            assertTrue(launchLoggedIn().isFinishing());
            assertNull(ApiBase.getLibVersion());
        } finally {
            Files.write(ct, kept);
        }
    }

    @Test
    public void startWithoutSessionAsksToSignInAndOpensLoginPage() {
        GameActivity game = launch(new Intent(Intent.ACTION_MAIN));
        tapStart(game);
        waitMessage("サイトに接続しますか？");
        // Both values already exist when the sign-in prompt appears, before any browser round
        // trip.
        assertNotNull(ApiBase.getBreakSession());
        assertNotNull(ApiBase.getKaizanKey());

        press(AlertDialog.BUTTON_POSITIVE);
        Intent browser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The login page is /login/<game id>/<contents id> on the market domain.
        assertEquals("http://" + mServer.getDomain() + "/login/g1/c1", browser.getDataString());
        NotificationManager nm = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        // Leaving for the browser posts exactly one notification.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void browserReturnStoresSessionsAndReachesPurchase() throws Exception {
        GameActivity game = launchLoggedIn();
        String msg = waitMessage("利用権を購入する必要があります");
        assertTrue(msg.contains("所持ポイント: 0ポイント"));
        assertTrue(msg.contains("必要ポイント: 100ポイント"));
        assertTrue(ApiBase.hasSession());
        assertFalse(game.mExecuted);
    }

    @Test
    public void failedSignInStoresNoSession() throws Exception {
        // An empty user name in the login return counts as a failed sign-in, so the site prompt
        // appears again.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(TestSupport.login(mServer, ""))));
        waitMessage("サイトに接続しますか？");
        assertFalse(ApiBase.hasSession());
    }

    @Test
    public void heldRightExecutesTheGame() throws Exception {
        mServer.setRight(true);
        GameActivity game = launchLoggedIn();
        settle(() -> game.mExecuted);
    }

    @Test
    public void trialLaunchIsRecorded() throws Exception {
        // A trial-regular game with a free trial available runs executeTrial, and the server
        // counts exactly one trial start.
        GameActivity.sType = ContentsInfo.ContentsType.TRIAL_REGULAR;
        mServer.setFree(true);
        GameActivity game = launchLoggedIn();
        settle(() -> game.mExecutedTrial && mServer.getTrialCount() == 1);
        assertFalse(game.mExecuted);
    }

    @Test
    public void maintenanceOffersTheSite() {
        mServer.setMaintenance("ただいまメンテナンス中です");
        tapStart(launch(new Intent(Intent.ACTION_MAIN)));
        waitMessage("ただいまメンテナンス中です");
        // In the maintenance dialog the positive button carries the site label.
        assertEquals("サイトへ", TestSupport.dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void versionAndModelChecksStopTheFlow() {
        // Version state 2 demands an upgrade; the negative button dismisses it before the model
        // check is tried on a fresh launch.
        mServer.setVersionState(2);
        tapStart(launch(new Intent(Intent.ACTION_MAIN)));
        waitMessage("必ずサイトからバージョンアップをしてください");
        press(AlertDialog.BUTTON_NEGATIVE);

        mServer.setVersionState(0);
        // With the version accepted, model state 1 rejects the device, and accepting the dialog
        // finishes the activity with no dialog left.
        mServer.setModelState(1);
        GameActivity game = launch(new Intent(Intent.ACTION_MAIN));
        tapStart(game);
        waitMessage("この機種には対応していません");
        press(AlertDialog.BUTTON_POSITIVE);
        assertNull(TestSupport.dialog());
        assertTrue(game.isFinishing());
    }

    @Test
    public void sessionErrorClearsSessions() throws Exception {
        GameActivity game = launchLoggedIn();
        waitMessage("利用権を購入する必要があります");
        // Sessions expire on the server only after the purchase prompt, so the next start runs
        // into the session error.
        mServer.expireSessions();
        press(AlertDialog.BUTTON_NEGATIVE);
        tapStart(game);
        waitMessage("セッションエラーです");
        assertFalse(ApiBase.hasSession());
    }

    @Test
    public void wrongResOthFails() throws Exception {
        mServer.setRight(true);
        mServer.setBadResOth(true);
        GameActivity game = launchLoggedIn();
        // The error text carries a numeric code in parentheses, for example "エラーが発生しました (3)".
        assertTrue(waitMessage("エラーが発生しました").matches("エラーが発生しました \\(\\d+\\)"));
        assertFalse(game.mExecuted);
    }

    @Test
    public void keptAnswerIsUsedWhenServerIsGone() throws Exception {
        mServer.setRight(true);
        GameActivity game = launchLoggedIn();
        settle(() -> game.mExecuted);
        game.mExecuted = false;
        // With the server gone, the answer kept from the first run still lets the game execute.
        mServer.stop();
        tapStart(game);
        settle(() -> game.mExecuted);
    }

    @Test
    public void expiredKeptAnswerIsInvalid() throws Exception {
        mServer.setRight(true);
        // A negative limit makes the kept answer already expired, so the offline start calls
        // onInvalidCache and reports the communication failure.
        mServer.setLimit(-60000);
        GameActivity game = launchLoggedIn();
        settle(() -> game.mExecuted);
        mServer.stop();
        tapStart(game);
        settle(() -> game.mInvalidCache);
        assertEquals("通信に失敗しました", message());
    }

    @Test
    public void newIntentFromBrowserStoresSessions() throws Exception {
        GameActivity game = launch(new Intent(Intent.ACTION_MAIN));
        // onNewIntent handles a browser return without relaunching and stores the session at once.
        game.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(TestSupport.login(mServer, "tester"))));
        assertTrue(ApiBase.hasSession());
    }

    // アプリ内ブラウザ: マーケット内は読み込み、外は onBlackUrl、認証の戻りでセッションを保存して認証をやり直す
    @Test
    public void innerBrowserHandlesLinksAndSignIn() throws Exception {
        GameActivity game = launch(new Intent(Intent.ACTION_MAIN));
        tapStart(game);
        waitMessage("サイトに接続しますか？");
        // Declining the site prompt leaves the activity idle so that the inner browser can be
        // opened directly.
        press(AlertDialog.BUTTON_NEGATIVE);
        String lurl = "http://" + mServer.getDomain() + "/login/g1/c1";
        game.showMessageAndCallInnerBrowser("ログインしますか？", lurl);
        press(AlertDialog.BUTTON_POSITIVE);
        WebView web = findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals(lurl, shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();

        // A false return means the WebView loads the page itself.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://" + mServer.getDomain() + "/top/g1/c1"));
        assertTrue(client.shouldOverrideUrlLoading(web, "http://elsewhere.example/"));
        waitMessage("選択されたリンクを表示するためには本アプリを終了する必要があります");
        press(AlertDialog.BUTTON_NEGATIVE);

        assertTrue(client.shouldOverrideUrlLoading(web, TestSupport.login(mServer, "tester")));
        assertTrue(ApiBase.hasSession());
        waitMessage("利用権を購入する必要があります");
    }

    /**
     * Depth-first search that returns the first WebView in the view tree, or null when there is
     * none.
     */
    private static WebView findWebView(View iView) {
        if (iView instanceof WebView) return (WebView) iView;
        for (int i = 0; iView instanceof ViewGroup && i < ((ViewGroup) iView).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) iView).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
