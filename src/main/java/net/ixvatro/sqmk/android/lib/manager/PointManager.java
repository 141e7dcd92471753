/*
 * Spends points through the AppPointUse API and reports back through one listener. use builds the
 * request and sends it with the inherited call. Both the success and the failure response go to
 * onResponce, which either sends the user to the point purchase page or reports the status. If
 * call returns an exception, the listener gets NG with that exception straight away.
 */
package net.ixvatro.sqmk.android.lib.manager;

import java.util.List;

import net.ixvatro.sqmk.android.lib.api.AppPointUse;
import net.ixvatro.sqmk.android.lib.api.AppPointUse.ResultStatus;
import net.ixvatro.sqmk.android.lib.api.AppPointUseContentsInfo;
import net.ixvatro.sqmk.android.lib.api.authapi.AppCheck;

import org.json.JSONObject;

// ポイントを消費して利用権を購入する
public class PointManager extends ApiBaseManager {

    public interface OnPointManagerEventListener {
        // ポイント不足: ポイント購入ページへ
        void onBuyPoint(String iUrl);

        void onResult(PointManager iPointManager, ApiHandle iHandle, ResultStatus iStatus, Exception iE);
    }

    private OnPointManagerEventListener mListener;

    public PointManager(OnPointManagerEventListener iListener) {
        mListener = iListener;
    }

    /**
     * iAppCheck may be null; it is only read later, for the purchase URL.
     */
    public void use(List<AppPointUseContentsInfo> iContents, final AppCheck iAppCheck) {
        AppPointUse api = new AppPointUse(iContents) {
            @Override
            protected void responceSuccess(int iResult, String iResultMessage) {
                onResponce(this, iAppCheck);
            }

            @Override
            protected void responceFail(JSONObject iJson) {
                onResponce(this, iAppCheck);
            }
        };
        // A non-null result means the request failed to go out, and it is reported at once as NG
        // with a fresh handle.
        Exception e = call(api);
        if (e != null) {
            mListener.onResult(this, new ApiHandle(api), ResultStatus.NG, e);
        }
    }

    private void onResponce(AppPointUse iApi, AppCheck iAppCheck) {
        ResultStatus status = iApi.getResultStatus();
        String url = iAppCheck == null ? null : iAppCheck.getPointBuyUrl();
        // The purchase page is offered only for NOT_ENOUGH with a non-empty URL. A null AppCheck
        // or an empty URL makes NOT_ENOUGH fall through to onResult like any other status.
        if (status == ResultStatus.NOT_ENOUGH && url != null && !url.equals("")) {
            mListener.onBuyPoint(url);
        } else {
            mListener.onResult(this, new ApiHandle(iApi), status, iApi.getLastException());
        }
    }
}
