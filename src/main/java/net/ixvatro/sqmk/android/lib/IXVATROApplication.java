/*
 * Application class that holds the process's AuthManager, which the AuthManager constructor stores
 * in itself, and offers a shared error logger.
 */
package net.ixvatro.sqmk.android.lib;

import android.app.Application;
import android.util.Log;

import net.ixvatro.sqmk.android.lib.manager.AuthManager;

// ライブラリを使うアプリのアプリケーションクラス
// アプリのマニフェストで指定する (またはこのサブクラス)
public class IXVATROApplication extends Application {

    private AuthManager mAuthManager;

    // 呼び出し元のクラス名付きで例外を出力する
    public static void printStackTrace(Object iCaller, Throwable iE) {
        // Logged under a fixed tag with the caller's class name as the message.
        Log.e("net.ixvatro.lib", iCaller.getClass().getName(), iE);
    }

    public AuthManager getAuthManager() {
        return mAuthManager;
    }

    public void setAuthManager(AuthManager iAuthManager) {
        mAuthManager = iAuthManager;
    }
}
