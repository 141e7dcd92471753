/*
 * Fetches the contents list through an anonymous AppContentInfo and routes the outcome to one of
 * three listener methods: success with the list, maintenance with the server message, or error.
 */
package net.ixvatro.sqmk.android.lib.manager;

import java.util.List;

import net.ixvatro.sqmk.android.lib.api.ApiException;
import net.ixvatro.sqmk.android.lib.api.AppContentInfo;
import net.ixvatro.sqmk.android.lib.api.AppContentInfo.AppContentInfoData;

import org.json.JSONObject;

// コンテンツ情報の取得
public class AppContentInfoManager extends ApiBaseManager {

    public interface OnAppContentInfoEventListener {
        void onSuccess(List<AppContentInfoData> iList);

        void onMaintenance(String iMessage);

        void onError(Result iResult, String iMessage);
    }

    public void get(final OnAppContentInfoEventListener iListener) {
        ApiException e = call(new AppContentInfo() {
            @Override
            protected void responceSuccess(int iResult, String iResultMessage) {
                iListener.onSuccess(getList());
            }

            @Override
            protected void responceFail(JSONObject iJson) {
                if (getResCode() == RESULT_MAINTENANCE) {
                    iListener.onMaintenance(getResultMessage());
                } else {
                    // Failures with a recorded exception report EXCEPTION, others NG.
                    iListener.onError(getLastException() == null ? Result.NG : Result.EXCEPTION, getResultMessage());
                }
            }
        });
        // An ApiException thrown from call itself is reported as EXCEPTION, its message being the
        // API class name.
        if (e != null) {
            iListener.onError(Result.EXCEPTION, e.getMessage());
        }
    }
}
