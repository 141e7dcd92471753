/*
 * Base for managers that run an API call and report to a listener; call turns a thrown
 * ApiException into its return value, and null when none was thrown.
 */
package net.ixvatro.sqmk.android.lib.manager;

import net.ixvatro.sqmk.android.lib.api.ApiBase;
import net.ixvatro.sqmk.android.lib.api.ApiException;

// API を使うマネージャーの基底
public abstract class ApiBaseManager {

    public enum Result {
        /**
         * EXCEPTION marks failures with a caught exception, NG the rest.
         */
        NG, EXCEPTION
    }

    // 実行した API を渡すためのハンドル
    public static class ApiHandle {
        private ApiBase mApiBase;

        ApiHandle(ApiBase iApiBase) {
            mApiBase = iApiBase;
        }

        public ApiBase getApiBase() {
            return mApiBase;
        }
    }

    // API を実行する。例外が起きたらそれを返す
    protected ApiException call(ApiBase iApi) {
        try {
            iApi.call();
        } catch (ApiException e) {
            return e;
        }
        return null;
    }
}
