/*
 * Checks that the plugin forwards ad events to Adjust, Firebase Analytics and TikTok, following
 * the manifest's flags. Adjust and Firebase are swapped for Robolectric shadows that record what
 * they are given in static lists. TikTok is watched through its log tag instead. The lists are
 * static and shared between tests, so each test clears the ones it checks before starting the
 * game.
 */
package com.landenex.android.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.landenex.android.GameTestBase;
import com.landenex.android.lib.landenexUserCenterDialog;
import com.landenex.android.unityplugin.landenexUnityPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(AdSdkTest.Runner.class)
@Config(shadows = {AdSdkTest.RecordingAdjust.class, AdSdkTest.RecordingFirebase.class})
public class AdSdkTest extends GameTestBase {

    /** Instruments the two SDK classes that the recorders stand on, and nothing else of theirs. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // Robolectric applies a shadow only to an instrumented class, so without these two
            // entries the recording shadows would never replace the real SDK methods.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .addInstrumentedClass("com.adjust.sdk.Adjust")
                    .addInstrumentedClass("com.google.firebase.analytics.FirebaseAnalytics")
                    .build();
        }
    }

    /** Tests only: Adjust as it is handed its config and events. */
    @Implements(value = Adjust.class, isInAndroidSdk = false)
    public static class RecordingAdjust {
        /**
         * Holds the last config passed to initSdk. No test clears it, so it reflects the latest
         * start-up.
         */
        static AdjustConfig config;
        static final List<AdjustEvent> events = new ArrayList<>();

        @Implementation
        public static void initSdk(AdjustConfig adjustConfig) {
            config = adjustConfig;
        }

        @Implementation
        public static void trackEvent(AdjustEvent event) {
            events.add(event);
        }
    }

    /** Tests only: Firebase Analytics as it is handed its events. */
    @Implements(value = FirebaseAnalytics.class, isInAndroidSdk = false)
    public static class RecordingFirebase {
        /**
         * names and params line up by index: entry i of each comes from the same logEvent call.
         */
        static final List<String> names = new ArrayList<>();
        static final List<Bundle> params = new ArrayList<>();

        @Implementation
        public void logEvent(String name, Bundle bundle) {
            names.add(name);
            params.add(bundle);
        }
    }

    // Keeps only the TikTok log messages that start with "trackTTEvent ", which is how a tracked
    // event shows up.
    private static List<String> tiktokEvents() {
        return ShadowLog.getLogsForTag("TikTokBusinessSdk").stream().map(l -> l.msg)
                .filter(m -> m.startsWith("trackTTEvent ")).collect(Collectors.toList());
    }

    @Test
    public void appStartLoadsTheFlaggedSdksWithTheManifestSettings() throws Exception {
        RecordingAdjust.events.clear();
        RecordingFirebase.names.clear();
        startGame();
        // The token, environment and Facebook app id all come from the manifest settings that
        // startGame reads.
        assertEquals("localtoken12", RecordingAdjust.config.getAppToken());
        assertEquals(AdjustConfig.ENVIRONMENT_SANDBOX, RecordingAdjust.config.getEnvironment());
        assertEquals("100000000000001", RecordingAdjust.config.getFbAppId());
        assertTrue(ShadowLog.getLogsForTag("TikTokBusinessSdk").stream().anyMatch(l -> l.msg.contains("ttAppId=7300000000000 ")));

        // TikTok switched off and Firebase not named: only Adjust hears the next event
        Bundle meta = manifestMetaData();
        meta.putString("com.landenex.android.UseTiktokAdSdk", "sfalse");
        meta.remove("com.landenex.android.UseFirebaseAdSdk");
        // Running onApplicationCreate again makes the plugin reread the changed flags. The TikTok
        // count is taken before the event so that only new entries are compared.
        landenexUnityPlugin.onApplicationCreate(app());
        int tiktok = tiktokEvents().size();
        landenexUnityPlugin.trackAdEvent("Login", "{}");
        idle();
        // The expected 1 relies on startGame itself tracking no Adjust event after the list was
        // cleared.
        assertEquals(1, RecordingAdjust.events.size());
        assertEquals(0, RecordingFirebase.names.size());
        assertEquals(tiktok, tiktokEvents().size());
    }

    @Test
    public void trackAdEventReachesAdjustFirebaseAndTiktok() throws Exception {
        RecordingAdjust.events.clear();
        RecordingFirebase.names.clear();
        RecordingFirebase.params.clear();
        startAndInit();
        // Purchase maps to Adjust's event token, with price as revenue and the currency attached.
        // Firebase receives the numbers as doubles, so level 3 becomes 3.0. TikTok's log shows
        // them as a map, where level stays 3.
        landenexUnityPlugin.trackAdEvent("Purchase", "{\"price\":4.99,\"currency\":\"USD\",\"level\":3}");
        idle();
        AdjustEvent adjust = RecordingAdjust.events.get(0);
        assertEquals("49k67t", adjust.getEventToken());
        assertEquals(4.99, adjust.getRevenue(), 0);
        assertEquals("USD", adjust.getCurrency());
        assertEquals("Purchase", RecordingFirebase.names.get(0));
        Bundle bundle = RecordingFirebase.params.get(0);
        assertEquals(4.99, bundle.getDouble("price"), 0);
        assertEquals(3.0, bundle.getDouble("level"), 0);
        assertEquals("USD", bundle.getString("currency"));
        List<String> tiktok = tiktokEvents();
        assertEquals("trackTTEvent Purchase {price=4.99, currency=USD, level=3}", tiktok.get(tiktok.size() - 1));

        // a name that Adjust's table lacks, and text that is no json, are logged, not thrown
        landenexUnityPlugin.trackAdEvent("NoSuchEvent", "{}");
        landenexUnityPlugin.trackAdEvent("Purchase", "not json");
        idle();
        // Index 1 is the NoSuchEvent call: it still reaches Adjust, but with no event token.
        assertEquals(null, RecordingAdjust.events.get(1).getEventToken());
        // No assertion follows, so this call only has to return.
        landenexUnityPlugin.trackEvent("{\"name\":\"only logged\"}");

        // the user centre's trackAdEvent carries the device id
        landenexUnityPlugin.showUserCenter(true);
        idle();
        ((landenexUserCenterDialog) latestDialog()).onWebBrowserCB("trackAdEvent", "Login");
        assertEquals("wq497m", RecordingAdjust.events.get(RecordingAdjust.events.size() - 1).getEventToken());
        Bundle login = RecordingFirebase.params.get(RecordingFirebase.params.size() - 1);
        assertEquals("dev-1", login.getString("devId"));
    }
}
