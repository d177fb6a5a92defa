/*
 * Robolectric tests that fix SettingsStore's observable behaviour. They cover what prepare posts
 * and stores, how the location check follows the device setting, and how applySettings fills
 * fields, preferences and the logger. They also check the per-key rules for out-of-range, null,
 * unknown and mistyped values, and what logSettings writes. Each test calls SettingsStore.prepare
 * on the same application context, and the assertions read the store's static fields, its
 * preferences file and the TSLog logger.
 */
package com.dorbefen.locationmanager.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by onFailure only while this instance is registered on the default EventBus.
     */
    private final List<SettingsFailureEvent> failures = new ArrayList<>();

    @Subscribe
    public void onFailure(SettingsFailureEvent event) {
        failures.add(event);
    }

    /**
     * The assertions expect SettingsStore to write to this same preferences file.
     */
    private SharedPreferences prefs() {
        return context.getSharedPreferences(Application.tpec(""), Context.MODE_PRIVATE);
    }

    @Test
    public void prepareReportsFailedLicenceAndSavesDefaults() {
        // Seeds stored values before prepare. The test then expects ag's 42 to survive in both the
        // preferences and the field, while ah's 7 is replaced by 100.
        prefs().edit().putFloat("ag", 42f).putFloat("ah", 7f).commit();
        EventBus.getDefault().register(this);
        // Unregistering in finally keeps this instance off the shared default bus even if prepare
        // throws.
        try {
            SettingsStore.prepare(context);
        } finally {
            EventBus.getDefault().unregister(this);
        }
        // prepare is expected to post exactly one failure event and still write the defaults, for
        // example 60 for ai.
        assertEquals(1, failures.size());
        assertEquals(Integer.valueOf(60), SettingsStore.ai);
        assertEquals(Long.valueOf(10000), SettingsStore.ak);
        assertEquals(Integer.valueOf(0), SettingsStore.bc);
        assertTrue(SettingsStore.aU);
        assertEquals(60, prefs().getInt("ai", 0));
        assertEquals(42f, prefs().getFloat("ag", 0), 0);
        assertEquals(Float.valueOf(42f), SettingsStore.ag);
        assertEquals(100f, prefs().getFloat("ah", 0), 0);
    }

    @Test
    public void platformReadyFollowsLocationSetting() {
        SettingsStore.prepare(context);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Robolectric's shadow flips the device location setting, and isPlatformReady is expected
        // to follow it both ways.
        shadowOf(locationManager).setLocationEnabled(true);
        assertTrue(SettingsStore.isPlatformReady(context));
        shadowOf(locationManager).setLocationEnabled(false);
        assertFalse(SettingsStore.isPlatformReady(context));
    }

    @Test
    public void applySettingsSetsFieldsPrefsAndLogger() throws Exception {
        SettingsStore.prepare(context);
        SettingsStore.applySettings(new JSONObject("{\"ai\":90,\"ag\":2.5,\"aD\":true,\"bd\":\"title\",\"bp\":2,\"bq\":7}"));
        // The expected order differs from the key order in the JSON text, so the order comes from
        // the store, not from the input.
        assertEquals(Arrays.asList("ai", "bp", "bq", "ag", "aD", "bd"), SettingsStore.appliedKeys);
        assertEquals(Integer.valueOf(90), SettingsStore.ai);
        assertEquals(Float.valueOf(2.5f), SettingsStore.ag);
        assertTrue(SettingsStore.aD);
        assertEquals("title", SettingsStore.bd);
        assertEquals(90, prefs().getInt("ai", 0));
        assertEquals(2.5f, prefs().getFloat("ag", 0), 0);
        assertEquals("title", prefs().getString("bd", null));
        assertTrue(SettingsStore.isConfigured());
        // bp 2 selects index 2 of TSLog's levels, WARN, and bq 7 becomes the file appender's
        // seven-day history.
        assertEquals(Level.WARN, TSLog.logger.getLevel());
        RollingFileAppender<ILoggingEvent> file = (RollingFileAppender<ILoggingEvent>) TSLog.logger.getAppender("FILE");
        assertEquals(7, ((TimeBasedRollingPolicy<ILoggingEvent>) file.getRollingPolicy()).getMaxHistory());
    }

    @Test
    public void applySettingsRules() throws Exception {
        SettingsStore.prepare(context);
        // Sets aj to a non-default value first, so the null in the JSON can be seen resetting it
        // to maxSpeed.
        SettingsStore.aj = 3f;
        SettingsStore.applySettings(new JSONObject("{\"ai\":30,\"ak\":10,\"aj\":null,\"aP\":99,\"bc\":2,\"at\":\"\",\"bd\":5}"));
        // The expected outcomes are as follows. ai 30 stays at 60, ak 10 becomes 1000, aP 99 is
        // left at 0 and is not counted as applied, an empty at still yields a non-null value, and
        // the number 5 given for bd is stored as the string "5".
        assertEquals(Integer.valueOf(60), SettingsStore.ai);
        assertEquals(Long.valueOf(1000), SettingsStore.ak);
        assertEquals(SettingsStore.maxSpeed, SettingsStore.aj);
        assertEquals(Long.valueOf(0), SettingsStore.aP);
        assertFalse(SettingsStore.appliedKeys.contains("aP"));
        assertEquals(Integer.valueOf(2), SettingsStore.bc);
        assertNotNull(SettingsStore.at);
        assertEquals("5", SettingsStore.bd);
    }

    @Test
    public void logSettingsLogsStoredValues() throws Exception {
        ListAppender<ILoggingEvent> logged = new ListAppender<>();
        logged.start();
        TSLog.logger.addAppender(logged);
        try {
            SettingsStore.prepare(context);
            SettingsStore.applySettings(new JSONObject("{\"ah\":12.5,\"bp\":3}"));
            SettingsStore.logSettings();
        } finally {
            TSLog.logger.detachAppender(logged);
        }
        // The last logged event is taken to be the settings dump. Its JSON starts at the first
        // '{', after any header text.
        String message = logged.list.get(logged.list.size() - 1).getFormattedMessage();
        JSONObject json = new JSONObject(message.substring(message.indexOf('{')));
        // ah comes from the applied JSON, while ai still shows its default of 60.
        assertEquals(12.5, (Double) json.get("ah"), 0);
        assertEquals(60, json.getInt("ai"));
    }
}
