/*
 * Holds header names, API path segments and one shared request domain, and joins them into URLs.
 * setDomain stores a process-wide domain. buildUri falls back to that domain whenever its own
 * domain argument is null, so setDomain has to be called before any such build.
 */
package net.ixvatro.sqmk.android.lib.res.strings;

import java.util.List;

// ヘッダー名、APIのパスとURLの組み立て
public class IXVATROUrls {

    // ヘッダー
    public static final String HTTP_HEADER_X_SQSM_SESSION = "X-SQSM-Session";
    public static final String HTTP_HEADER_COOKIE = "Cookie";
    public static final String HTTP_HEADER_ACCEPT_LANGUAGE = "Accept-Language";
    public static final String HTTP_HEADER_REQOTH = "ReqOth";
    public static final String HTTP_HEADER_RESOTH = "ResOth";
    public static final String HTTP_HEADER_KZS = "Kzs";

    // 端末IDのハッシュに付ける接尾辞
    public static final String IMEI_SUFFIX = "sqmk";

    // APIのパス
    public static final String PATH_BRKSESSION = "brksession";
    public static final String PATH_APPCHECK = "appcheck";
    public static final String PATH_APPREQ = "appreq";
    public static final String PATH_POINTUSE = "pointuse";
    public static final String PATH_CONTENTINFO = "contentinfo";
    public static final String PATH_TRIAL = "trial";

    private static String sDomain;

    // リクエスト先ドメイン (host:port)
    public static void setDomain(String iDomain) {
        sDomain = iDomain;
    }

    // scheme://domain/path1/path2... (iDomain が null なら設定済みのドメイン)
    public static String buildUri(String iScheme, String iDomain, List<String> iPaths) {
        StringBuilder sb = new StringBuilder(iScheme).append("://").append(iDomain == null ? sDomain : iDomain);
        if (iPaths != null) {
            for (String path : iPaths) {
                // Segments are appended as given, without escaping.
                sb.append('/').append(path);
            }
        }
        return sb.toString();
    }

    public static String appendParams(String iStr, String iParam) {
        // Plain concatenation: no ? or & is inserted, so iParam must already carry its own
        // separator.
        return iStr + iParam;
    }
}
