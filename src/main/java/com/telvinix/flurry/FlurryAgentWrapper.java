/*
 * Wraps the Flurry analytics agent in static methods, with a private singleton instance that
 * serves only as a "session started" flag. startSession picks an API key, opens the Flurry session
 * and creates that instance, and most other entry points do nothing or log an error until it
 * exists. initAd stores the ad space name and access code that openCatalog, isAdAvailable and
 * checkOfferIntsall depend on. The named event methods build event strings and pass them to
 * onEvent, which sends them to Flurry and can also show a toast or write a log line. The newest
 * reward install time and the one-shot event flags are kept in shared preferences, so they survive
 * restarts.
 */
package com.telvinix.flurry;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAgent;
import com.telvinix.PostCallback;
import com.telvinix.Utils;
import com.telvinix.diag.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class FlurryAgentWrapper {

    /**
     * Default-preferences key for the newest reward install time that checkOfferIntsall has seen,
     * in whatever units the reward objects report.
     */
    private static final String KEY_INSTALL_TIME = "instal_time";
    private static final String LOG_TAG = "TelvinixFlurryAgentWrapper";
    private static final String TAG_EVENT = "TelvinixFlurryAgentWrapperEvents";
    /**
     * Separate preferences file, used only for the flags of onUniqueCustomEvent.
     */
    private static final String PREFERENCES = "flurry_prefs";

    private static String apiKey;
    private static String apiAccessCode;
    /**
     * Guard for openCatalog: once it is set, further calls make no ad request until onResume
     * clears it.
     */
    private static AtomicBoolean catalogOpened = new AtomicBoolean(false);

    /**
     * Context from the first startSession that found a key; the ad, preference and toast calls all
     * use it later.
     */
    private static Context context;

    /**
     * Read only by onEvent when toasts are on, and dereferenced there without a check, so set it
     * before enabling toasts.
     */
    private static PostCallback mCallback = null;

    private static boolean showToasts = false;
    private static boolean writeLog = false;

    /**
     * Timeout passed to both the getAd and isAdAvailable calls of Flurry.
     */
    private static final int TIMEOUT = 1000;
    /**
     * A device reporting this Android ID, or reporting none, gets the fixed fallback key in
     * startSession instead of the manifest key.
     */
    private static final String BAD_DEVICE_ID = "9774d56d682e549c";

    /**
     * Ad space name stored by initAd; while it is null, openCatalog, checkOfferIntsall and
     * isAdAvailable all refuse to work.
     */
    private static String hookname;

    private static FlurryAgentWrapper _instance = null;

    /**
     * Only the first successful call does anything; later calls return at once, even with a
     * different context. If the manifest has no key, the instance stays null and the next call
     * tries again, but the log line is written either way.
     */
    public static void startSession(Context c) {
        if (_instance != null) {
            return;
        }

        // The Android ID is read from the passed context, because the static context is set only
        // after a key is found.
        if (isBadAndroidId(c)) {
            apiKey = "123QWEASD";
        } else {
            apiKey = Utils.getManifestStringValue(c, "FLURRY_SDK_API_KEY");
        }

        if (apiKey != null) {
            // Location reporting is switched off before the session opens.
            FlurryAgent.setReportLocation(false);
            FlurryAgent.onStartSession(c, apiKey);
            context = c;
            _instance = new FlurryAgentWrapper();
        }

        Log.i("flurry", "session started");
    }

    public static void setCallback(PostCallback callback) {
        mCallback = callback;
    }

    /**
     * Needs startSession first. Without a session, nothing is stored, so openCatalog and
     * isAdAvailable keep refusing.
     */
    public static void initAd(String adSpaceName) {
        if (_instance == null) {
            return;
        }

        hookname = adSpaceName;
        apiAccessCode = Utils.getManifestStringValue(context, "FLURRY_SDK_API_ACCESS_CODE");
        FlurryAgent.initializeAds(context);

        Log.i("flurry", "ad initialized");
    }

    /**
     * Ends the Flurry session but keeps the instance, so a later startSession call still returns
     * early.
     */
    public static void endSession(Context c) {
        if (_instance != null)
            FlurryAgent.onEndSession(c);
    }

    private FlurryAgentWrapper() {

    }

    public static void onResume() {
        if (_instance == null) {
            return;
        }

        // Clears the guard so that the next openCatalog can request an ad again.
        catalogOpened.set(false);
    }

    public static boolean isCatalogOpen() {
        return catalogOpened.get();
    }

    /**
     * Needs both startSession and initAd. The first call after each onResume asks Flurry for a
     * fullscreen ad, placed into a new empty layout; later calls log nothing and request nothing.
     */
    public static boolean openCatalog() {
        if (_instance == null) {
            Log.e(LOG_TAG, "Flurry is not initiated");
        } else if (hookname == null) {
            Log.e(LOG_TAG, "AppCircle is not initialized");
        } else {
            if (!catalogOpened.get()) {
                catalogOpened.set(true);

                // Create a blank layout
                LinearLayout layout = new LinearLayout(context);

                // Get the ad and place it into the blank layout
                FlurryAgent.getAd(context, hookname, layout, FlurryAdSize.FULLSCREEN, TIMEOUT);
            }
        }
        return false;
    }

    /**
     * Fetches this app's rewards for the device through Connector and compares the newest install
     * time with the stored one. It returns true only when a newer time appears and a time was
     * already stored. The first time rewards are found, it just records the time. A failed fetch
     * returns false and leaves the stored time alone. Example: stored 0 and newest 500 stores 500
     * and returns false; a later newest of 800 stores 800 and returns true; 800 again returns
     * false.
     */
    public static boolean checkOfferIntsall() {

        if (_instance == null) {
            Log.e(LOG_TAG, "Flurry is not initiated");
        } else if (hookname == null) {
            Log.e(LOG_TAG, "AppCircle is not initialized");
        } else {

            Long currentTime = getPreferenceValue(KEY_INSTALL_TIME);
            Connector con = new Connector(context);
            String android_id = getDeviceId();
            List<FlurryReward> RewardContainer;

            try {
                RewardContainer = con.getRewards(apiAccessCode, apiKey, android_id);
            } catch (Exception e) {// No need to handle
                return false;
            }

            // With no rewards, maxTime stays 0, which never exceeds the stored value, so nothing
            // is written.
            long maxTime = 0l;

            for (int i = 0; i < RewardContainer.size(); i++) {
                if (maxTime < RewardContainer.get(i).getInstallTime()) {
                    maxTime = RewardContainer.get(i).getInstallTime();
                }
            }

            if (currentTime < maxTime) {
                // A newer install only counts as an offer install once a time has been stored before
                boolean offerInstalled = currentTime != 0;
                setPreferenceValue(KEY_INSTALL_TIME, maxTime);
                return offerInstalled;
            }
        }
        return false;
    }

    public static boolean isAdAvailable() {
        if (_instance == null || hookname == null) {
            return false;
        }
        return FlurryAgent.isAdAvailable(context, hookname, FlurryAdSize.FULLSCREEN, TIMEOUT);
    }

    private static void onEvent(final String event) {
        onEvent(event, null);
    }

    /**
     * Every named event helper ends here except the Facebook ones. A non-null arg is sent as a
     * one-entry map under the key "arg", and the toast and log show "event:arg"; otherwise they
     * show just the event name.
     */
    private static void onEvent(final String event, final String arg) {

        if (_instance == null) {
            Log.e(LOG_TAG, "Flurry is not initiated");
            return;
        }

        Map<String, String> args = new HashMap<String, String>();

        if (arg != null) {
            args.put("arg", arg);
            FlurryAgent.onEvent(event, args);
        } else {
            FlurryAgent.onEvent(event);
        }

        if (showToasts) {
            // The Runnable is handed to the callback's postToMainThread, and the toast is built
            // and shown only when that Runnable runs.
            mCallback.postToMainThread(new Runnable() {

                @Override
                public void run() {
                    String msg = arg != null ? event + ":" + arg : event;
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                }
            });
        }

        if (writeLog) {
            Log.i(TAG_EVENT, arg != null ? event + ":" + arg : event);
        }
    }

    public static void onMoreGames() {
        onEvent("MoreGames_Tap");
    }

    public static void onNewsletter() {
        onEvent("Subscribe_Tap");
    }

    public static void onRateIt() {
        onEvent("RateIT_Yes");
    }

    public static void onRemindMeLater() {
        onEvent("RateIT_Later");
    }

    public static void onNoThanks() {
        onEvent("RateIT_No");
    }

    public static void onPurchaseButton() {
        onEvent("IAPCatalog_Open");
    }

    public static void onUnlockOpened() {
        onEvent("Unlock_Tap");
    }

    /**
     * Example: iapName "gold" gives "Unlock_gold_Buy", while null gives "Unlock_Buy".
     */
    public static void onStartUnlock(String iapName) {
        onEvent("Unlock_" + (iapName != null ? iapName + "_" : "") + "Buy");
    }

    public static void onUnlockCompleted(String iapName) {
        onEvent("Unlock_" + (iapName != null ? iapName + "_" : "") + "Success");
    }

    public static void onUnlockScreenClose(String iapName) {
        onEvent("Unlock_" + (iapName != null ? iapName + "_" : "") + "Close");
    }

    /**
     * Same naming scheme as the unlock events but with the "IAP_" prefix; for example, null gives
     * "IAP_Buy".
     */
    public static void onStartPurchase(String iapName) {
        onEvent("IAP_" + (iapName != null ? iapName + "_" : "") + "Buy");
    }

    public static void onPurchaseCompleted(String iapName) {
        onEvent("IAP_" + (iapName != null ? iapName + "_" : "") + "Success");
    }

    public static void onPurchaseScreenClose(String iapName) {
        onEvent("IAP_" + (iapName != null ? iapName + "_" : "") + "Close");
    }

    public static void onCustomEvent(String name) {
        onEvent(name);
    }

    /**
     * Sends the event at most once while its flag stays in the preferences file. The flag is
     * written only after the event is sent, so two calls with the same name send a single event.
     * The instance check comes first because the flag lookup needs the stored context.
     */
    public static void onUniqueCustomEvent(final String name) {
        if (_instance == null) {
            Log.e(LOG_TAG, "Flurry is not initiated");
            return;
        }
        if (!hasUniqueEventOccured(name)) {
            onEvent(name);
            saveUniqueEvent(name);
        }
    }

    /**
     * A missing key reads as an empty string, which never matches the marker.
     */
    private static boolean hasUniqueEventOccured(final String name) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return pref.getString(name, "").equals("occured");
    }

    private static void saveUniqueEvent(final String name) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(name, "occured");
        edit.commit();
    }

    public static void onCustomEvent(String method, String name) {
        onEvent(method, name);
    }

    public static void onButtonTellAFriend() {
        onEvent("InviteFriend_Tap");
    }

    /**
     * levelName is inserted as given, so null produces "Level_null_Start".
     */
    public static void onLevelStart(final String levelName) {
        onEvent("Level_" + levelName + "_Start");

    }

    public static void onLevelComplete(final String levelName) {
        onEvent("Level_" + levelName + "_Complete");

    }

    /**
     * Writes to the default preferences, not to PREFERENCES. commit writes synchronously and
     * returns whether it succeeded.
     */
    private static Boolean setPreferenceValue(final String prefernce, final Long value) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(prefernce, value);
        return editor.commit();

    }

    /**
     * Returns 0 when nothing is stored, and checkOfferIntsall treats 0 as "no time recorded yet".
     */
    private static Long getPreferenceValue(final String prefernce) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong(prefernce, 0);
    }

    private static String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private static boolean isBadAndroidId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        boolean status = false;

        if (androidId == null || androidId.equals(BAD_DEVICE_ID)) {
            status = true;
        }
        return status;
    }

    public static boolean isShowToasts() {
        return showToasts;
    }

    public static void setShowToasts(boolean value) {
        showToasts = value;
    }

    public static boolean isWriteLog() {
        return writeLog;
    }

    public static void setWriteLog(boolean value) {
        writeLog = value;
    }

    /**
     * The Facebook events go straight to Flurry, so they skip the toast and event log that onEvent
     * adds.
     */
    public static void onFacebookButton() {
        if (_instance == null) {
            Log.e(LOG_TAG, "Flurry is not initiated");
            return;
        }
        FlurryAgent.onEvent("Facebook_Tap");
    }

    public static void onFacebookSend() {
        if (_instance == null) {
            Log.e(LOG_TAG, "Flurry is not initiated");
            return;
        }
        FlurryAgent.onEvent("Facebook_Send");
    }

    public static void onFacebookCancel() {
        if (_instance == null) {
            Log.e(LOG_TAG, "Flurry is not initiated");
            return;
        }
        FlurryAgent.onEvent("Facebook_Cancel");
    }
}
