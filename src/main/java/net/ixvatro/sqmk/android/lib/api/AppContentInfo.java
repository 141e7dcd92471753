/*
 * API call that fetches the contents list with each entry's charge type over HTTP GET and collects
 * it for the subclass's success handler.
 */
package net.ixvatro.sqmk.android.lib.api;

import java.util.ArrayList;
import java.util.List;

import net.ixvatro.sqmk.android.lib.res.strings.IXVATROTags;
import net.ixvatro.sqmk.android.lib.res.strings.IXVATROUrls;

import org.json.JSONArray;
import org.json.JSONObject;

// コンテンツ情報(課金種別)の取得
// 結果の受け取りは呼び出し側で responceSuccess/responceFail を実装する
public abstract class AppContentInfo extends ApiBase {

    /**
     * One entry, with fields copied from one element of the contents array.
     */
    public static class AppContentInfoData {
        public String cId;
        public String cName;
        public int chageType;   // 3: 月額
    }

    private List<AppContentInfoData> mList = new ArrayList<AppContentInfoData>();

    @Override
    protected void callApi() throws Exception {
        getHttp(IXVATROUrls.buildUri("http", null, getPaths(IXVATROUrls.PATH_CONTENTINFO)), null, getDefaultParam(true));
    }

    @Override
    protected boolean responceApi(JSONObject iJson) {
        // A null response or a missing contents array leaves the list empty and still returns
        // true.
        JSONArray contents = iJson == null ? null : iJson.optJSONArray(IXVATROTags.JSON_TAG_CONTENTS);
        for (int i = 0; contents != null && i < contents.length(); i++) {
            JSONObject obj = contents.optJSONObject(i);
            AppContentInfoData datum = new AppContentInfoData();
            datum.cId = getValue(obj, IXVATROTags.JSON_TAG_CID);
            datum.cName = getValue(obj, IXVATROTags.JSON_TAG_CNAME);
            datum.chageType = getIntValue(obj, IXVATROTags.JSON_TAG_CHAGETYPE);
            mList.add(datum);
        }
        return true;
    }

    public List<AppContentInfoData> getList() {
        return mList;
    }
}
