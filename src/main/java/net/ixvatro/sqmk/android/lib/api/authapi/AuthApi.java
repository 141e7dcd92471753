/*
 * Base for the auth-flow calls: each holds the AuthManager that drives it, builds its URL over
 * http from a path, and hands itself to AuthManager.onResponce on success and on failure alike.
 * The static state names the step in progress and is shared by all instances.
 */
package net.ixvatro.sqmk.android.lib.api.authapi;

import net.ixvatro.sqmk.android.lib.api.ApiBase;
import net.ixvatro.sqmk.android.lib.manager.AuthManager;
import net.ixvatro.sqmk.android.lib.res.strings.IXVATROUrls;

import org.json.JSONObject;

// 認証の流れで使うAPI。結果は成否にかかわらず AuthManager に渡す
public abstract class AuthApi extends ApiBase {

    public enum State {
        APP_BRK_SESSION, APP_CHECK, APP_REQ, APP_END
    }

    /**
     * Starts at APP_END, in which AuthManager drops every reply.
     */
    private static State sState = State.APP_END;

    private AuthManager mAuthManager;

    public AuthApi(AuthManager iAuthManager) {
        mAuthManager = iAuthManager;
    }

    // 認証の状態
    public static State getState() {
        return sState;
    }

    public static void setState(State iState) {
        sState = iState;
    }

    // この API の URL
    protected String getUrl(String iPath) {
        return IXVATROUrls.buildUri("http", null, getPaths(iPath));
    }

    @Override
    protected void responceSuccess(int iResult, String iResultMessage) {
        mAuthManager.onResponce(this);
    }

    @Override
    protected void responceFail(JSONObject iJson) {
        mAuthManager.onResponce(this);
    }
}
