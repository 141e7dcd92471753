/*
 * Thin wrapper over android.util.Log with one process-wide tag and a debug switch, both set by
 * init. Debug messages are dropped unless debug is on; errors are written regardless.
 */
package net.ixvatro.sqmk.android.lib.utils;

import android.util.Log;

// ログ出力 (d はデバッグ時のみ)
public class LogAdapter {

    private static String sTag = "net.ixvatro.lib";
    private static boolean sDebug = false;

    public static void init(String iTag, boolean iDebug) {
        sTag = iTag;
        sDebug = iDebug;
    }

    public static void d(Object... iArgs) {
        if (sDebug) {
            StringBuilder sb = new StringBuilder();
            for (Object arg : iArgs) {
                // Arguments are joined with single spaces, e.g. d("fail", 404, "x") logs fail 404
                // x; a null argument prints as null.
                if (sb.length() > 0) sb.append(' ');
                sb.append(arg);
            }
            Log.d(sTag, sb.toString());
        }
    }

    public static void e(Object iObj) {
        if (iObj instanceof Throwable) {
            // Throwables are logged with their stack trace.
            Log.e(sTag, iObj.toString(), (Throwable) iObj);
        } else {
            Log.e(sTag, String.valueOf(iObj));
        }
    }
}
