/*
 * Sample activity that draws its own title screen in code and runs the login flow through
 * LoginDialog instead of inheriting a login screen. onCreate must initialise ApiBase with the
 * contents description that ExampleGameActivity builds before any dialog is made. Tapping START
 * then creates a dialog, hands it the launching intent and reports the outcome by rewriting the
 * status text.
 */
package example;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.ixvatro.sqmk.android.lib.LoginDialog;
import net.ixvatro.sqmk.android.lib.api.ApiBase;
import net.ixvatro.sqmk.android.lib.manager.InfoManager;

// 自前の画面を持つゲーム: ApiBase.init の後、スタートで LoginDialog の認証を始める
public class ExampleDialogActivity extends Activity {

    /**
     * Status line that the two listener callbacks overwrite with the outcome.
     */
    private TextView mStatus;

    @Override
    protected void onCreate(Bundle iState) {
        super.onCreate(iState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        try {
            // Any failure here is rethrown unchecked, so the activity fails to create rather than
            // showing a screen whose login cannot start.
            ApiBase.init(this, InfoManager.getInfoManager(this, ExampleGameActivity.createContentsInfo()), null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        mStatus = new TextView(this);
        mStatus.setText("Sample Game");
        Button start = new Button(this);
        start.setText("START");
        start.setOnClickListener(iView -> startLogin());
        layout.addView(mStatus);
        layout.addView(start);
        setContentView(layout);
    }

    private void startLogin() {
        LoginDialog dialog = new LoginDialog(this, android.R.drawable.ic_dialog_info);
        dialog.setLaunchUriByIntent(getIntent());
        dialog.authStart(new LoginDialog.LoginDialogEventListener() {
            public void onEnableExecute() {
                mStatus.setText("ゲームを開始しました");
            }

            public void onStopped(LoginDialog.Reason iReason) {
                mStatus.setText("停止しました: " + iReason);
            }
        });
    }
}
