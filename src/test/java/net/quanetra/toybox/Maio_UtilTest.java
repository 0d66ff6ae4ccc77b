/*
 * Checks Maio_Util under Robolectric. Before init_maio_ads, can_show is false and show sends
 * nothing. After init, each SDK callback reaches Unity as MaioResultCallBack, with tab-separated
 * fields and addressed to the object name given at init.
 */
package net.quanetra.toybox;

import static net.quanetra.toybox.OverrideActivityTest.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.maio.sdk.android.MaioAds;

@RunWith(RobolectricTestRunner.class)
public class Maio_UtilTest {
    @Test
    public void nothingShowsBeforeInitThenEverySdkEventAnswersUnityTabSeparated() {
        Robolectric.buildActivity(OverrideActivity.class).setup();
        Maio_Util maio = new Maio_Util();
        assertFalse(maio.can_show_maio_ads("zone"));
        maio.show_maio_ads("zone");
        maio.set_test_mode(true);
        assertTrue(MaioAds.isAdTestMode());

        maio.init_maio_ads("Ads", "media-id");
        assertTrue(maio.can_show_maio_ads("zone"));
        maio.show_maio_ads("zone");
        // The list begins with onInitialized, which confirms the show call before init sent
        // nothing.
        assertEquals("[Ads.MaioResultCallBack(onInitialized), Ads.MaioResultCallBack(onOpenAd\tzone), "
                + "Ads.MaioResultCallBack(onStartedAd\tzone), Ads.MaioResultCallBack(onFinishedAd\t15\tfalse\t15\tzone), "
                + "Ads.MaioResultCallBack(onClosedAd\tzone)]", unityMessages().toString());
    }
}
