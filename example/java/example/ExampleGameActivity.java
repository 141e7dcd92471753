/*
 * Sample game built on LoginActivity: it supplies the notification icon and the contents
 * description, and once login lets it run, execute replaces the screen with a single started
 * message.
 */
package example;

import android.widget.TextView;

import net.ixvatro.sqmk.android.lib.LoginActivity;
import net.ixvatro.sqmk.android.lib.manager.ContentsInfo;

// サンプルのゲーム: タイトル画面 (LoginActivity) で認証し、通ればゲームを始める
public class ExampleGameActivity extends LoginActivity {

    // マーケット (代役サーバー) の host:port は -Dmarket.domain で指定する
    static ContentsInfo createContentsInfo() {
        // Only host:port comes from the system property, defaulting to localhost:8080; the other
        // identifiers are fixed sample values.
        return new ContentsInfo(System.getProperty("market.domain", "localhost:8080"), "sample", "1001", "bin1", 1,
                ContentsInfo.ContentsType.REGULAR);
    }

    @Override
    public int getNotificationIcon() {
        return android.R.drawable.ic_dialog_info;
    }

    @Override
    public ContentsInfo getContentsInfo() {
        return createContentsInfo();
    }

    @Override
    public void execute() {
        TextView view = new TextView(this);
        view.setText("ゲームを開始しました");
        setContentView(view);
    }
}
