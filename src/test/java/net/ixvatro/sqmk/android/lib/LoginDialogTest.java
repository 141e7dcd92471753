/*
 * Tests LoginDialog used directly from a plain activity rather than through LoginActivity.
 * setUpHost initialises ApiBase and waits for InfoManager before creating the dialog. The listener
 * turns each outcome into a string, "execute" or the stop reason's name, which the tests compare.
 */
package net.ixvatro.sqmk.android.lib;

import static net.ixvatro.sqmk.android.lib.TestSupport.press;
import static net.ixvatro.sqmk.android.lib.TestSupport.settle;
import static net.ixvatro.sqmk.android.lib.TestSupport.waitMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;

import net.ixvatro.sqmk.android.lib.api.ApiBase;
import net.ixvatro.sqmk.android.lib.manager.ContentsInfo;
import net.ixvatro.sqmk.android.lib.manager.InfoManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginDialogTest extends MarketTestBase {

    private Activity mHost;
    private LoginDialog mDialog;
    private String mResult;

    /**
     * mResult stays null until one callback fires, so tests settle on it.
     */
    private final LoginDialog.LoginDialogEventListener mListener = new LoginDialog.LoginDialogEventListener() {
        public void onEnableExecute() {
            mResult = "execute";
        }

        public void onStopped(LoginDialog.Reason iReason) {
            mResult = iReason.name();
        }
    };

    // ゲームの画面: ApiBase.init の後で LoginDialog を作る
    @Before
    public void setUpHost() throws Exception {
        mHost = Robolectric.buildActivity(Activity.class).setup().get();
        InfoManager im = InfoManager.getInfoManager(mHost, new ContentsInfo(mServer.getDomain(), "g1", "c1", "b1", 1,
                ContentsInfo.ContentsType.REGULAR));
        ApiBase.init(mHost, im, null);
        settle(im::isInitialized);
        mDialog = new LoginDialog(mHost, -1);
    }

    @Test
    public void heldRightEnablesExecute() throws Exception {
        mServer.setRight(true);
        // The launch URI carries a successful sign-in, so the flow reaches the granted right
        // without a browser.
        mDialog.setLaunchUri(TestSupport.login(mServer, "tester"));
        mDialog.authStart(mListener);
        settle(() -> mResult != null);
        assertEquals("execute", mResult);
    }

    @Test
    public void cancellingTheWaiterStops() {
        mDialog.authStart(mListener);
        // A second authStart while the first is still running is refused with false.
        assertFalse(mDialog.authStart(mListener));
        // Cancelling the progress dialog that is showing stops the flow with a cancel message;
        // accepting that message reports CANCEL.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog && d.isShowing()) d.cancel();
        }
        waitMessage("キャンセルされました");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("CANCEL", mResult);
    }
}
