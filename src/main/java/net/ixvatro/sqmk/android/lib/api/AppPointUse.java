/*
 * API call that buys usage rights with points: it sends each requested right as numbered POST
 * parameters and maps the reply's result code and ustat to a ResultStatus. The caller subclasses
 * it to receive responceSuccess or responceFail, then reads getResultStatus.
 */
package net.ixvatro.sqmk.android.lib.api;

import java.util.Map;
import java.util.List;

import net.ixvatro.sqmk.android.lib.res.strings.IXVATROTags;
import net.ixvatro.sqmk.android.lib.res.strings.IXVATROUrls;

import org.json.JSONObject;

// ポイント消費で利用権を購入する (開山識別付き)
// 結果の受け取りは呼び出し側で responceSuccess/responceFail を実装する
public abstract class AppPointUse extends ApiBase {

    /**
     * On success the first five values, OK through NOT_ENOUGH, match ustat 0 to 4 by position; the
     * rest are chosen from the result code.
     */
    public enum ResultStatus {
        OK, INCORRECT, BOUGHT, SHORT_INTERVAL, NOT_ENOUGH, SESSION_NG, SESSION_NG2, MAINTENANCE, NG
    }

    private List<AppPointUseContentsInfo> mContents;
    /**
     * Stays -1 until a reply is parsed, which maps to NG.
     */
    private int mUStat = -1;

    public AppPointUse(List<AppPointUseContentsInfo> iContents) {
        mContents = iContents;
    }

    @Override
    protected void callApi() throws Exception {
        Map<String, String> params = getDefaultParam(true);
        // Each right i adds four keys with i as suffix, e.g. the first right's group id under
        // HTTP_PARAM_GID + 0; an empty list sends only the default parameters.
        for (int i = 0; i < mContents.size(); i++) {
            AppPointUseContentsInfo info = mContents.get(i);
            params.put(IXVATROTags.HTTP_PARAM_GID + i, info.groupId);
            params.put(IXVATROTags.HTTP_PARAM_CID + i, info.id);
            params.put(IXVATROTags.HTTP_PARAM_COUNT + i, String.valueOf(info.count));
            params.put(IXVATROTags.HTTP_PARAM_AUTO + i, info.autoFlag ? "1" : "0");
        }
        postHttpOth(IXVATROUrls.buildUri("http", null, getPaths(IXVATROUrls.PATH_POINTUSE)), null, params);
    }

    @Override
    protected boolean responceApi(JSONObject iJson) {
        mUStat = getIntValue(iJson, IXVATROTags.JSON_TAG_USTAT);
        return true;
    }

    // 結果コードと ustat から結果を決める
    public ResultStatus getResultStatus() {
        switch (getResCode()) {
            case RESULT_SUCCESS:
                // ustat 2 gives BOUGHT, while 5 or -1 falls outside 0..4 and gives NG.
                return mUStat >= 0 && mUStat <= ResultStatus.NOT_ENOUGH.ordinal() ? ResultStatus.values()[mUStat] : ResultStatus.NG;
            case RESULT_MAINTENANCE:
                return ResultStatus.MAINTENANCE;
            case RESULT_SESSION_NG:
                return ResultStatus.SESSION_NG;
            case RESULT_SESSION_NG2:
                return ResultStatus.SESSION_NG2;
            default:
                return ResultStatus.NG;
        }
    }
}
