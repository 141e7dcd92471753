package net.ixvatro.sqmk.android.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.Signature;
import android.os.Looper;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.function.BooleanSupplier;

import market.MarketServer;

import net.ixvatro.sqmk.android.lib.api.ApiBase;
import net.ixvatro.sqmk.android.lib.api.authapi.AuthApi;
import net.ixvatro.sqmk.android.lib.manager.InfoManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

// テスト共通: ライブラリの static 状態の初期化、通信と UI スレッドの待ち合わせ、ダイアログ操作
public class TestSupport {

    // プロセス内で保持される状態を初期化する (テストごとに新しいアプリとして動かす)
    public static void reset() throws Exception {
        setStatic(InfoManager.class, "sInstance", null);
        for (String name : new String[] {"sActivity", "sHandler", "sInfoManager", "sBreakSession", "sLv1Session",
                "sLv2Session", "sVer", "sCookieVer", "sKaizanSession", "sKaizanKey"}) {
            setStatic(ApiBase.class, name, null);
        }
        AuthApi.setState(AuthApi.State.APP_END);
        setStatic(LoginDialog.class, "isRunning", false);
        // インストールされた APK には署名がある
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("0123456789abcdef")};
    }

    private static void setStatic(Class<?> iClass, String iName, Object iValue) throws Exception {
        Field f = iClass.getDeclaredField(iName);
        f.setAccessible(true);
        f.set(null, iValue);
    }

    // マーケットのログインページでサインインし、アプリへの戻り URI (sqmk<id>://auth?lv1=..&lv2=..) を返す
    public static String login(MarketServer iServer, String iUser) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL("http://" + iServer.getDomain() + "/login/g1/c1?user="
                + iUser).openConnection();
        con.setInstanceFollowRedirects(false);
        con.getResponseCode();
        return con.getHeaderField("Location");
    }

    // 条件が満たされるまで UI スレッドを回す (最大10秒)
    public static void settle(BooleanSupplier iUntil) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (iUntil.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    // 表示中の最新の AlertDialog (くるくるは除く)、なければ null
    public static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) return (AlertDialog) d;
        }
        return null;
    }

    // 最新のダイアログが出るまで待ってそのメッセージを返す
    public static String waitMessage(String iPart) {
        settle(() -> dialog() != null && message().contains(iPart));
        return message();
    }

    public static String message() {
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    // 最新のダイアログのボタンを押す (AlertDialog.BUTTON_POSITIVE など)
    public static void press(int iWhich) {
        dialog().getButton(iWhich).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
