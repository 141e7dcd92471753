/*
 * Records a trial launch by posting to the trial path, and only logs the outcome. Nothing is
 * returned to the caller, and failures are not raised.
 */
package net.ixvatro.sqmk.android.lib.manager;

import net.ixvatro.sqmk.android.lib.api.ApiBase;
import net.ixvatro.sqmk.android.lib.res.strings.IXVATROUrls;
import net.ixvatro.sqmk.android.lib.utils.LogAdapter;

import org.json.JSONObject;

// 体験版の起動をサーバーに記録する
public class TrialLaunchManager extends ApiBaseManager {

    public void launch() {
        call(new ApiBase() {
            @Override
            protected void callApi() throws Exception {
                // A null domain makes buildUri use the domain stored by IXVATROUrls.setDomain, so
                // that has to be set before launch runs.
                postHttp(IXVATROUrls.buildUri("http", null, getPaths(IXVATROUrls.PATH_TRIAL)), null, getDefaultParam(true));
            }

            @Override
            protected boolean responceApi(JSONObject iJson) {
                // Returning true accepts any JSON body without reading any field from it.
                return true;
            }

            @Override
            protected void responceSuccess(int iResult, String iResultMessage) {
                LogAdapter.d("TrialLaunchManager.launch: success");
            }

            @Override
            protected void responceFail(JSONObject iJson) {
                LogAdapter.d("TrialLaunchManager.launch: fail", getResCode(), getResultMessage());
            }
        });
    }
}
