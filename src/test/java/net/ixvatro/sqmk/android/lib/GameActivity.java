/*
 * Test game built on LoginActivity: it supplies its contents info from static fields and records
 * which of the execute, trial and invalid-cache callbacks the login flow reached.
 */
package net.ixvatro.sqmk.android.lib;

import net.ixvatro.sqmk.android.lib.manager.ContentsInfo;

// テスト用のゲーム: LoginActivity を継承して認証後の呼び出しを記録する
public class GameActivity extends LoginActivity {

    /**
     * Read on every getContentsInfo call, so tests set these before launching; sType starts as
     * REGULAR.
     */
    static String sDomain;
    static ContentsInfo.ContentsType sType = ContentsInfo.ContentsType.REGULAR;

    boolean mExecuted;
    boolean mExecutedTrial;
    boolean mInvalidCache;

    @Override
    public int getNotificationIcon() {
        return android.R.drawable.ic_dialog_info;
    }

    @Override
    public ContentsInfo getContentsInfo() {
        return new ContentsInfo(sDomain, "g1", "c1", "b1", 1, sType);
    }

    @Override
    public void execute() {
        mExecuted = true;
    }

    @Override
    public void executeTrial() {
        mExecutedTrial = true;
    }

    @Override
    public void onInvalidCache() {
        mInvalidCache = true;
        // The call is recorded first, and the library's own handling still runs afterwards.
        super.onInvalidCache();
    }
}
