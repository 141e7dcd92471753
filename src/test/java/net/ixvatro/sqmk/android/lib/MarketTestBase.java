package net.ixvatro.sqmk.android.lib;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import market.MarketServer;

import net.ixvatro.sqmk.android.lib.manager.ContentsInfo;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

// マーケットの代役サーバーとテスト用ゲームで認証の流れを動かすテストの基底
public abstract class MarketTestBase {

    protected MarketServer mServer;

    @Before
    public void setUpMarket() throws Exception {
        TestSupport.reset();
        mServer = new MarketServer(0);
        mServer.start();
        GameActivity.sDomain = mServer.getDomain();
        GameActivity.sType = ContentsInfo.ContentsType.REGULAR;
    }

    @After
    public void tearDownMarket() {
        mServer.stop();
    }

    protected GameActivity launch(Intent iIntent) {
        return Robolectric.buildActivity(GameActivity.class, iIntent).setup().get();
    }

    // ログイン済みでブラウザから戻ってきた起動
    protected GameActivity launchLoggedIn() throws Exception {
        return launch(new Intent(Intent.ACTION_VIEW, Uri.parse(TestSupport.login(mServer, "tester"))));
    }

    // タイトル画面のスタートボタンを押す
    protected static void tapStart(GameActivity iGame) {
        ((ViewGroup) iGame.findViewById(2)).getChildAt(0).performClick();
    }
}
