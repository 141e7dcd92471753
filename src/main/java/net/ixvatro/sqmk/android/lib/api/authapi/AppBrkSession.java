/*
 * First step of the auth flow: a GET whose successful reply passes the brksession, kzs and kzk
 * values to setBreakSession, setKaizanSession and setKaizanKey, while the raw JSON is kept for the
 * listener.
 */
package net.ixvatro.sqmk.android.lib.api.authapi;

import net.ixvatro.sqmk.android.lib.manager.AuthManager;
import net.ixvatro.sqmk.android.lib.res.strings.IXVATROTags;
import net.ixvatro.sqmk.android.lib.res.strings.IXVATROUrls;

import org.json.JSONObject;

// ブレイクセッションと開山用のセッション・鍵を受け取る
public class AppBrkSession extends AuthApi {

    private JSONObject mJson;

    public AppBrkSession(AuthManager iAuthManager) {
        super(iAuthManager);
    }

    @Override
    protected void callApi() throws Exception {
        getHttp(getUrl(IXVATROUrls.PATH_BRKSESSION), null, getDefaultParam(true));
    }

    @Override
    protected boolean responceApi(JSONObject iJson) {
        // The JSON is kept even on failure, but AuthManager reads it only when getSuccess is true.
        mJson = iJson;
        if (getSuccess()) {
            setBreakSession(getValue(iJson, IXVATROTags.JSON_TAG_BRKSESSION));
            setKaizanSession(getValue(iJson, IXVATROTags.JSON_TAG_KZS));
            setKaizanKey(getValue(iJson, IXVATROTags.JSON_TAG_KZK));
        }
        return true;
    }

    public JSONObject getJson() {
        return mJson;
    }
}
