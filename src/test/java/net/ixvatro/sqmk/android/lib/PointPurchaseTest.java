package net.ixvatro.sqmk.android.lib;

import static net.ixvatro.sqmk.android.lib.TestSupport.dialog;
import static net.ixvatro.sqmk.android.lib.TestSupport.press;
import static net.ixvatro.sqmk.android.lib.TestSupport.settle;
import static net.ixvatro.sqmk.android.lib.TestSupport.waitMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.CheckBox;

import net.ixvatro.sqmk.android.lib.api.ApiBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PointPurchaseTest extends MarketTestBase {

    @Test
    public void buyingWithEnoughPointsRestartsToExecute() throws Exception {
        mServer.setPoints(150);
        GameActivity game = launchLoggedIn();
        waitMessage("所持ポイント: 150ポイント");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("100ポイントを消費して利用権を購入しました。", waitMessage("利用権を購入しました"));
        assertEquals(50, mServer.getPoints());
        press(AlertDialog.BUTTON_POSITIVE);
        settle(() -> game.mExecuted);
    }

    @Test
    public void notEnoughPointsOffersPointPurchase() throws Exception {
        GameActivity game = launchLoggedIn();
        waitMessage("利用権を購入する必要があります");
        press(AlertDialog.BUTTON_POSITIVE);
        waitMessage("本アプリを終了し、ブラウザを起動します");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("http://" + mServer.getDomain() + "/pointbuy/g1/c1",
                shadowOf(game).getNextStartedActivity().getDataString());
        assertFalse(game.mExecuted);
    }

    @Test
    public void monthlyAutoUseSkipsTheQuestionNextMonth() throws Exception {
        mServer.setMonthly(true);
        mServer.setPoints(300);
        GameActivity game = launchLoggedIn();
        waitMessage("今月分の利用権を購入する必要があります");
        ((CheckBox) shadowOf(dialog()).getView()).setChecked(true);
        press(AlertDialog.BUTTON_POSITIVE);
        waitMessage("100ポイントを消費して今月分の利用権を購入しました。");
        assertEquals("1", mServer.getLastPointUseAuto());
        press(AlertDialog.BUTTON_POSITIVE);
        settle(() -> game.mExecuted);

        game.mExecuted = false;
        mServer.newMonth();
        tapStart(game);
        settle(() -> game.mExecuted);
        assertEquals(100, mServer.getPoints());
    }

    @Test
    public void sessionErrorDuringPurchaseAsksToSignInAgain() throws Exception {
        mServer.setPoints(150);
        launchLoggedIn();
        waitMessage("利用権を購入する必要があります");
        mServer.expireSessions();
        press(AlertDialog.BUTTON_POSITIVE);
        waitMessage("サイトに接続しますか？");
        assertFalse(ApiBase.hasSession());
        assertEquals(150, mServer.getPoints());
    }
}
