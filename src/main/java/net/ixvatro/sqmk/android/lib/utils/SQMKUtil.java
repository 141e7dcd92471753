/*
 * Removes the cached AppReq entries from the default shared preferences, and does nothing when
 * InfoManager returns no instance.
 */
package net.ixvatro.sqmk.android.lib.utils;

import android.preference.PreferenceManager;

import net.ixvatro.sqmk.android.lib.api.authapi.AppReqCache;
import net.ixvatro.sqmk.android.lib.manager.InfoManager;

public class SQMKUtil {

    // 保存された AppReq のキャッシュを破棄する
    public static void clearAppreqCache() {
        InfoManager im = InfoManager.getInfoManager();
        if (im != null) {
            // commit writes synchronously, so both keys are gone once this returns.
            PreferenceManager.getDefaultSharedPreferences(im.getContext()).edit()
                    .remove(AppReqCache.PREF_CACHE).remove(AppReqCache.PREF_CACHE_ID).commit();
        }
    }
}
