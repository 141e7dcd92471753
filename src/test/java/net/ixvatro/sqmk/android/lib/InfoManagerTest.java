/*
 * Checks the user agent, trial flag and default request parameters that InfoManager and ApiBase
 * derive from a ContentsInfo. Also checks that the generated XU value survives a reset of shared
 * state.
 */
package net.ixvatro.sqmk.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Build;

import java.util.Locale;
import java.util.Map;

import net.ixvatro.sqmk.android.lib.api.ApiBase;
import net.ixvatro.sqmk.android.lib.manager.ContentsInfo;
import net.ixvatro.sqmk.android.lib.manager.InfoManager;
import net.ixvatro.sqmk.android.lib.res.strings.IXVATROTags;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoManagerTest {

    private Activity mActivity;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private InfoManager build() {
        // App version 7 and TRIAL_FREE are set so that the version parameter and isTrial have
        // known values to check.
        return InfoManager.getInfoManager(mActivity,
                new ContentsInfo("localhost:1", "g1", "c1", "b1", 7, ContentsInfo.ContentsType.TRIAL_FREE));
    }

    @Test
    public void userAgentAndDefaultParams() throws Exception {
        InfoManager im = build();
        ApiBase.init(mActivity, im, null);
        assertTrue(im.getUserAgent().endsWith("/g1/c1; " + Build.MODEL + "; " + Build.VERSION.RELEASE + "; 2.4.2; "
                + Locale.getDefault() + ")"));
        assertTrue(im.isTrial());

        // Passing true gives the full set checked here; false yields only four entries.
        Map<String, String> params = ApiBase.getDefaultParam(true);
        assertEquals("b1", params.get(IXVATROTags.HTTP_PARAM_BIN_ID));
        assertEquals("7", params.get(IXVATROTags.HTTP_PARAM_APP_VER));
        assertEquals(Build.MODEL, params.get(IXVATROTags.HTTP_PARAM_MODEL_ID));
        assertEquals(im.getXA(), params.get(IXVATROTags.HTTP_PARAM_XA));
        assertEquals(im.getXU(), params.get(IXVATROTags.HTTP_PARAM_XU));
        assertEquals(4, ApiBase.getDefaultParam(false).size());
    }

    @Test
    public void uuidSurvivesRebuild() throws Exception {
        String xu = build().getXU();
        // reset clears shared state, yet a rebuilt manager returns the same XU, so the value is
        // stored beyond the in-memory manager; it also ends with the UUID.
        TestSupport.reset();
        assertEquals(xu, build().getXU());
        assertTrue(xu.endsWith(InfoManager.getInfoManager().getUUId()));
    }
}
