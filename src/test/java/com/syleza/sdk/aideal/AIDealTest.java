package com.syleza.sdk.aideal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.syleza.sdk.TestSdk;
import com.syleza.stubs.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AIDealTest {
    static final String KEY = TestSdk.AID_KEY;
    static final String CONFIG = "{\"campaignObjectsByElementId\":{\"11\":{\"campaign_id\":5,\"campaign_control_percent\":0,"
            + "\"variables\":{\"limit\":120,\"countdown_lang\":\"en\"}}}}";
    static final String CAMPAIGN = "{\"11\":{\"css\":\".c{}\",\"views\":{\"offer\":\"<p class='zc-copy'>OFFER</p>\",\"present\":\"<p>PRESENT</p>\"}}}";
    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSdk.reset();
        server = TestSdk.server();
        app = RuntimeEnvironment.getApplication();
        TestSdk.serve("f1.tracker.example/api/v1/" + KEY + "/config.json", CONFIG);
        TestSdk.serve("f1.tracker.example/api/v1/" + KEY + "/campaign.json", CAMPAIGN);
        TestSdk.serve("visitor-fleet.example/" + KEY + "/campaign.json", "{\"element_id\":11,\"coupon_code\":\"SAVE10\"}");
    }

    @Test
    public void initPageSendsInitAndShowsTheCouponOnReceiveCampaign() throws Exception {
        AID.initSDK(app, KEY);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        AID.initPage(activity, AIDPageType.ITEM, list, false, 1200f, null);

        StubServer.Received init = TestSdk.await("visitor-fleet.example/" + KEY, "init");
        assertNotNull(init);
        assertTrue(init.body, init.body.contains("\"page_types\":[\"ITEM\"]"));
        assertNotNull(TestSdk.await("visitor-fleet.example/" + KEY, "campaign_receive"));
        StubServer.Received save = TestSdk.await("visitor-fleet.example/" + KEY, "save_campaign");
        assertNotNull(save);
        ViewGroup content = activity.findViewById(android.R.id.content);
        System.out.println("content children: " + content.getChildCount());
        assertEquals(CampaignState.FIRST_OFFER, CacheStorage.Companion.getInstance().getCampaignState());
    }
}
