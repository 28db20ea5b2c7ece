/*
 * Starts the Adjust attribution SDK when the application is created and forwards named game events
 * to it. onApplicationCreate fills the static event-token table with one of three token sets,
 * chosen by the app token read from the manifest meta-data. It then builds the Adjust
 * configuration, starts the SDK and registers lifecycle callbacks that pass activity resume and
 * pause on to Adjust. trackEvent turns an event name into a token through that shared table, so it
 * must run after onApplicationCreate, because the table starts out empty.
 */
package com.landenex.android.ad;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.landenex.android.share.IAdSDK;
import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexTools;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AdAdjust implements IAdSDK {
    /**
     * Static, so every instance shares one table, which onApplicationCreate writes and trackEvent
     * reads. Each branch puts the same keys, so calling onApplicationCreate again replaces the
     * values and never adds entries.
     */
    private static Map<String, String> allEventTokens = new HashMap<>();

    @Override
    public void onApplicationCreate(Application application) {
        String bundleId = application.getPackageName();

        // The same raw value picks the token set and is also passed unchanged to AdjustConfig.
        // Unlike the sandbox and Facebook values, no prefix is stripped from it.
        String adjustToken = landenexTools.getApplicationMetaValue(application.getApplicationContext(), "com.landenex.android.AdjustToken");

        // Event token table depends on which app token is configured
        if ("ADJUST_APP_TOKEN_A".equals(adjustToken))
        {
            // All three branches register the same eighteen event names, so the branch that runs
            // changes only the tokens and never which names trackEvent can resolve.
            allEventTokens.put("AchieveLevel", "rz03f9");
            allEventTokens.put("Checkout", "dt6owy");
            allEventTokens.put("CompleteTutorial", "tvmq2d");
            allEventTokens.put("CreateRole", "cm7pul");
            allEventTokens.put("CreateGroup", "hvzw2g");
            allEventTokens.put("DetailedLevel", "kp00al");
            allEventTokens.put("GameInvite", "a7jckk");
            allEventTokens.put("GameRequest", "a8tr9s");
            allEventTokens.put("GameShare", "dvwi5k");
            allEventTokens.put("Install", "hx401v");
            allEventTokens.put("JoinGroup", "3hw5ym");
            allEventTokens.put("LaunchApp", "dou4g7");
            allEventTokens.put("Login", "qpbruz");
            allEventTokens.put("Purchase", "r2xaof");
            allEventTokens.put("Registration", "pg8ubs");
            allEventTokens.put("SpendCredits", "6crbhd");
            allEventTokens.put("TimeSpent", "vrmfsu");
            allEventTokens.put("UnlockAchievement", "i8l0vz");
        }
        else if ("ADJUST_APP_TOKEN_B".equals(adjustToken))
        {
            allEventTokens.put("AchieveLevel", "kb0wj8");
            allEventTokens.put("Checkout", "lk22x4");
            allEventTokens.put("CompleteTutorial", "fnqir4");
            allEventTokens.put("CreateRole", "txpi6q");
            allEventTokens.put("CreateGroup", "r0fd5r");
            allEventTokens.put("DetailedLevel", "3lhgi3");
            allEventTokens.put("GameInvite", "3wwa2a");
            allEventTokens.put("GameRequest", "q6p5vh");
            allEventTokens.put("GameShare", "ic5534");
            allEventTokens.put("Install", "ylibcq");
            allEventTokens.put("JoinGroup", "6zf4u7");
            allEventTokens.put("LaunchApp", "gly2o3");
            allEventTokens.put("Login", "z97x36");
            allEventTokens.put("Purchase", "xcdtmp");
            allEventTokens.put("Registration", "4eey2p");
            allEventTokens.put("SpendCredits", "mpksip");
            allEventTokens.put("TimeSpent", "j49jm0");
            allEventTokens.put("UnlockAchievement", "6b9gu5");
        }
        else
        {
            // Any app token other than the two literals, including an absent one (equals on a
            // literal returns false for null), lands in this third set.
            allEventTokens.put("AchieveLevel", "kjay76");
            allEventTokens.put("Checkout", "3y1452");
            allEventTokens.put("CompleteTutorial", "vrxfwl");
            allEventTokens.put("CreateRole", "ty0890");
            allEventTokens.put("CreateGroup", "2w1lz7");
            allEventTokens.put("DetailedLevel", "j9z4b4");
            allEventTokens.put("GameInvite", "p4yaf4");
            allEventTokens.put("GameRequest", "li8qag");
            allEventTokens.put("GameShare", "xqfdai");
            allEventTokens.put("Install", "si5uus");
            allEventTokens.put("JoinGroup", "l1wmfv");
            allEventTokens.put("LaunchApp", "xzaxvs");
            allEventTokens.put("Login", "wq497m");
            allEventTokens.put("Purchase", "49k67t");
            allEventTokens.put("Registration", "vwguz2");
            allEventTokens.put("SpendCredits", "fw3ojh");
            allEventTokens.put("TimeSpent", "8vul92");
            allEventTokens.put("UnlockAchievement", "hq4ket");
        }


        // This flag is read before the try block, but it is only parsed inside it, so a failed
        // parse is caught below.
        String isSandBox = landenexTools.getApplicationMetaValue(application.getApplicationContext(), "com.landenex.android.AdjustIsSandBox");

        // If anything in this block throws, for example substring on an absent meta value, the
        // error is only logged. The SDK then stays uninitialized and no lifecycle callbacks are
        // registered, although the token table above is already filled.
        try {
            // Meta value carries a one-character prefix
            isSandBox = isSandBox.substring(1);
            // A stored value such as "Xtrue" or "XTRUE" becomes "true" and selects sandbox; any
            // other remainder selects production.
            String environment = (isSandBox.equalsIgnoreCase("true")) ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION;

            AdjustConfig _adjustConfig = new AdjustConfig(application.getApplicationContext(), adjustToken, environment);

            // Verbose logging is turned on only in sandbox, and production keeps only warnings.
            if (environment.equals(AdjustConfig.ENVIRONMENT_SANDBOX)) {
                _adjustConfig.setLogLevel(LogLevel.VERBOSE);
            }else
                _adjustConfig.setLogLevel(LogLevel.WARN);

            String facebookId = landenexTools.getApplicationMetaValue(application.getApplicationContext(), "com.facebook.sdk.ApplicationId");
            // The Facebook id also carries a two-character prefix. Requiring a length greater than
            // two leaves at least one character, so "ab123" sets "123", and shorter or absent
            // values set no id.
            if (facebookId != null && facebookId.length() > 2)
                _adjustConfig.setFbAppId(facebookId.substring(2));

            Adjust.initSdk(_adjustConfig);
            // Registration happens only if initSdk returned without throwing, so resume and pause
            // are relayed only after a completed init call.
            application.registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());

            landenexLog.d("adjust.onApplicationCreate, " + bundleId + ", adjustToken:" + adjustToken + ", adjustIsSandbox:" + isSandBox);
        } catch (Exception e) {
            landenexLog.e("adjust.onApplicationCreate failed, " + e.getMessage());
        }
    }

    @Override
    public void trackEvent(String eventName, JsonObject params) {
        try {
            // The event name must match a table key exactly, since HashMap lookup is
            // case-sensitive.
            String eventToken = allEventTokens.get(eventName);
            AdjustEvent _adjustEvent = new AdjustEvent(eventToken);

            // A single pass over the parameters; only the keys "currency" and "price" (in any
            // letter case) are used, and all other keys are ignored.
            Iterator<String> iter = params.keySet().iterator();

            String currency = null;
            double price = 0;

            while (iter.hasNext()) {
                String key = iter.next();
                JsonElement _value = params.get(key);

                if(key.equalsIgnoreCase("currency")) {

                    currency = _value.getAsString();
                    continue;
                }

                if(key.equalsIgnoreCase("price")) {

                    // If the price key appears more than once in different letter cases, the last
                    // one iterated wins.
                    price = _value.getAsNumber().doubleValue();
                }
            }

            // Revenue is attached only when the currency is non-empty. A price without a currency
            // is dropped, and a currency without a price sends revenue 0. For example,
            // {"price":4.99,"currency":"USD"} becomes setRevenue(4.99, "USD").
            if(currency != null && currency.length() > 0)
                _adjustEvent.setRevenue(price, currency);

            Adjust.trackEvent(_adjustEvent);

            landenexLog.d("adjust.trackEvent:" + eventName);
        }
        catch (Exception e) {
            // Failures, such as a currency or price value that cannot be read as a string or
            // number, are logged and the event is not sent.
            landenexLog.e("adjust.trackEvent, exception:" + e.getMessage());
            landenexLog.e(e.getStackTrace());
        }
    }

    /**
     * Passes every activity's resume and pause on to Adjust; the other callbacks do nothing. Being
     * a static nested class, it holds no reference to an AdAdjust instance.
     */
    private static final class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }
        @Override
        public void onActivityStarted(Activity activity) {
        }
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }
        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
