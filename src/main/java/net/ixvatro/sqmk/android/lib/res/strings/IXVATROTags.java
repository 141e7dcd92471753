/*
 * String keys for the server exchange. The first group holds request parameter names; the rest
 * hold JSON field names, grouped by the API they belong to. Renaming a constant leaves the
 * protocol as it is, but editing a string changes the name sent or looked up.
 */
package net.ixvatro.sqmk.android.lib.res.strings;

// リクエストパラメータ名と JSON のタグ名
public class IXVATROTags {

    // リクエストパラメータ
    public static final String HTTP_PARAM_CLVER = "clver";
    public static final String HTTP_PARAM_BIN_ID = "bid";
    public static final String HTTP_PARAM_OS_VER = "osver";
    public static final String HTTP_PARAM_MODEL_ID = "model";
    public static final String HTTP_PARAM_APP_VER = "appver";
    public static final String HTTP_PARAM_XA = "xa";
    public static final String HTTP_PARAM_XU = "xu";
    public static final String HTTP_PARAM_ONETIMEKEY = "otk";
    /**
     * Same string as JSON_TAG_GID, but this one is the request-side name; the two can be changed
     * independently.
     */
    public static final String HTTP_PARAM_GID = "gid";
    /**
     * Same string as JSON_TAG_CID, on the request side.
     */
    public static final String HTTP_PARAM_CID = "cid";
    public static final String HTTP_PARAM_COUNT = "count";
    public static final String HTTP_PARAM_AUTO = "auto";

    // 共通
    public static final String JSON_TAG_RESULT = "result";
    public static final String JSON_TAG_RMES = "rmes";

    // brksession
    public static final String JSON_TAG_BRKSESSION = "brksession";
    /**
     * kzs also exists as the header name IXVATROUrls.HTTP_HEADER_KZS, written there with a capital
     * K. HTTP header names ignore case, but JSON keys do not, so the two spellings are not
     * interchangeable.
     */
    public static final String JSON_TAG_KZS = "kzs";
    public static final String JSON_TAG_KZK = "kzk";

    // appcheck
    public static final String JSON_TAG_AUTHRESULT = "authresult";
    public static final String JSON_TAG_VSTATE = "vstate";
    public static final String JSON_TAG_VMES = "vmes";
    public static final String JSON_TAG_ENDVER = "endver";
    public static final String JSON_TAG_MSTAT = "mstat";
    public static final String JSON_TAG_MMES = "mmes";
    public static final String JSON_TAG_CURL = "curl";
    public static final String JSON_TAG_LURL = "lurl";
    public static final String JSON_TAG_BUYURL = "buyurl";
    public static final String JSON_TAG_PBUYURL = "pbuyurl";
    public static final String JSON_TAG_MBRURL = "mbrurl";
    public static final String JSON_TAG_MNAME = "mname";
    public static final String JSON_TAG_MSIZE = "msize";
    public static final String JSON_TAG_MHASH = "mhash";
    public static final String JSON_TAG_MURL = "murl";
    public static final String JSON_TAG_PNAME = "pname";
    public static final String JSON_TAG_PSIZE = "psize";
    public static final String JSON_TAG_PHASH = "phash";
    public static final String JSON_TAG_PURL = "purl";

    // appreq
    public static final String JSON_TAG_HPOINT = "hpoint";
    public static final String JSON_TAG_RIGHTS = "rights";
    /**
     * Response-side counterpart of HTTP_PARAM_GID, with an identical value.
     */
    public static final String JSON_TAG_GID = "gid";
    /**
     * Response-side counterpart of HTTP_PARAM_CID.
     */
    public static final String JSON_TAG_CID = "cid";
    public static final String JSON_TAG_CPOINT = "cpoint";
    public static final String JSON_TAG_HISTFLG = "histflg";
    public static final String JSON_TAG_PSTATE = "pstate";
    public static final String JSON_TAG_FREE = "free";
    public static final String JSON_TAG_LIMIT = "limit";

    // pointuse
    public static final String JSON_TAG_USTAT = "ustat";

    // contentinfo
    public static final String JSON_TAG_CONTENTS = "contents";
    /**
     * The contentinfo group: contents is the container field; cname and chagetype are the other
     * two names in this group.
     */
    public static final String JSON_TAG_CNAME = "cname";
    public static final String JSON_TAG_CHAGETYPE = "chagetype";
}
