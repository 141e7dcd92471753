/*
 * Tests ApiBase request and response handling against a local HTTP server. The server's single
 * handler records the raw query string and replies 200 with whatever mBody holds. setUp resets
 * shared state, starts the server on a free port and points ApiBase at it through an InfoManager,
 * so every EchoApi call reaches that handler. call() sets the reply, runs an EchoApi and settles
 * until one of its callbacks has fired. The tests then check how result codes, server messages,
 * non-JSON replies, parameter encoding and an unreachable server end up on the success or fail
 * path.
 */
package net.ixvatro.sqmk.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.ixvatro.sqmk.android.lib.api.ApiBase;
import net.ixvatro.sqmk.android.lib.manager.ContentsInfo;
import net.ixvatro.sqmk.android.lib.manager.InfoManager;
import net.ixvatro.sqmk.android.lib.res.strings.IXVATROTags;
import net.ixvatro.sqmk.android.lib.res.strings.IXVATROUrls;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class ApiBaseTest {

    private HttpServer mServer;
    /**
     * Reply body for the next request; call() sets it beforehand because the handler reads it when
     * the request arrives.
     */
    private String mBody;
    /**
     * Raw, still-encoded query of the last request, used to check parameter encoding.
     */
    private String mQuery;

    // 返礼の結果を記録する API
    static class EchoApi extends ApiBase {
        /**
         * Null until a callback runs, then true or false; tests settle on it leaving null.
         */
        Boolean success;

        @Override
        protected void callApi() {
            // GET to the echo path with the full default parameter set; passing true adds entries
            // beyond the four that false gives, as InfoManagerTest shows.
            getHttp(IXVATROUrls.buildUri("http", null, getPaths("echo")), null, getDefaultParam(true));
        }

        @Override
        protected boolean responceApi(JSONObject iJson) {
            return true;
        }

        @Override
        protected void responceSuccess(int iResult, String iResultMessage) {
            success = true;
        }

        @Override
        protected void responceFail(JSONObject iJson) {
            success = false;
        }
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // Port 0 lets the system pick a free port; the actual port is read back below to build the
        // domain.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            mQuery = exchange.getRequestURI().getRawQuery();
            byte[] body = mBody.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        mServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The domain carries the chosen port, so the URI built in EchoApi targets this server.
        ContentsInfo info = new ContentsInfo("localhost:" + mServer.getAddress().getPort(), "g1", "c1", "b1", 3,
                ContentsInfo.ContentsType.REGULAR);
        ApiBase.init(activity, InfoManager.getInfoManager(activity, info), null);
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    private EchoApi call(String iJson) throws Exception {
        // The reply is sent URL-encoded; the tests pass only if ApiBase decodes it before parsing
        // the JSON.
        mBody = URLEncoder.encode(iJson, "UTF-8");
        EchoApi api = new EchoApi();
        api.call();
        TestSupport.settle(() -> api.success != null);
        return api;
    }

    @Test
    public void initAcceptsShippedBuildNumber() {
        // getLibVersion is filled in by ApiBase.init in setUp; LoginActivityTest shows it stays
        // null when the build number check fails.
        assertEquals("2.4.2.1395196329", ApiBase.getLibVersion());
    }

    @Test
    public void resultCodesLandInSuccessOrFail() throws Exception {
        // Result 0 is RESULT_SUCCESS. Result 6 fails but keeps the server's message. Results 9 and
        // 10 with an empty message get the library's API error and session error texts. A non-JSON
        // body becomes RESULT_NG with the communication-failure text.
        EchoApi ok = call("{\"result\":0,\"rmes\":\"\"}");
        assertTrue(ok.success);
        assertEquals(ApiBase.RESULT_SUCCESS, ok.getResCode());

        EchoApi maintenance = call("{\"result\":6,\"rmes\":\"只今メンテナンス中\"}");
        assertFalse(maintenance.success);
        assertEquals(6, maintenance.getResCode());
        assertEquals("只今メンテナンス中", maintenance.getResultMessage());

        EchoApi ng = call("{\"result\":9,\"rmes\":\"\"}");
        assertFalse(ng.success);
        assertEquals("API エラーです", ng.getResultMessage());

        EchoApi session = call("{\"result\":10,\"rmes\":\"\"}");
        assertFalse(session.success);
        assertEquals("セッションエラーです", session.getResultMessage());

        EchoApi broken = call("<html>not json</html>");
        assertFalse(broken.success);
        assertEquals(ApiBase.RESULT_NG, broken.getResCode());
        assertEquals("通信に失敗しました", broken.getResultMessage());
    }

    // GET のパラメータ値は URL エンコードされ、空白・&・= を含んでもそのままサーバーに届く
    @Test
    public void getParameterValuesReachTheServerIntact() throws Exception {
        // A model name containing a space, & and = would split into extra pairs or a wrong value
        // unless each value is URL-encoded.
        ShadowBuild.setModel("SC-01 A&B=1");
        call("{\"result\":0,\"rmes\":\"\"}");
        Map<String, String> params = new HashMap<String, String>();
        // Splits on & and at the first = of each pair, then decodes each value, the way a server
        // reads the query.
        for (String pair : mQuery.split("&")) {
            int eq = pair.indexOf('=');
            params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        assertEquals("SC-01 A&B=1", params.get(IXVATROTags.HTTP_PARAM_MODEL_ID));
    }

    @Test
    public void unreachableServerFailsWithException() throws Exception {
        // The server is stopped before the call, so the connection fails and the fail path must
        // carry the exception.
        mServer.stop(0);
        EchoApi api = new EchoApi();
        api.call();
        TestSupport.settle(() -> api.success != null);
        assertFalse(api.success);
        assertTrue(api.getLastException() != null);
    }
}
