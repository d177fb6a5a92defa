/*
 * Runs SettingsStore the way a host app would and prints what it reports. It registers for failure
 * events, prepares the store, checks the platform, applies the JSON given in the settings system
 * property, and then prints the applied keys, the logged settings and the configured state.
 */
package com.dorbefen.locationmanager;

import android.content.Context;

import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.settings.SettingsStore;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Does the host app's part: mvn -B -q test -Dtest=SettingsStoreExample -Dsettings='{"ai":30,"bp":3}' */
@RunWith(RobolectricTestRunner.class)
public class SettingsStoreExample {
    /**
     * EventBus calls this only while the instance is registered, that is, between register and
     * unregister in run.
     */
    @Subscribe
    public void onFailure(SettingsFailureEvent event) {
        System.out.println("SettingsFailureEvent: title=[" + event.title + "] message=[" + event.message + "]");
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Registers before prepare so a failure event posted during prepare is printed.
        EventBus.getDefault().register(this);
        SettingsStore.prepare(context);
        System.out.println("isPlatformReady: " + SettingsStore.isPlatformReady(context));
        // Without -Dsettings the JSON is "{}", so no settings are applied.
        SettingsStore.applySettings(new JSONObject(System.getProperty("settings", "{}")));
        System.out.println("appliedKeys: " + SettingsStore.appliedKeys);
        SettingsStore.logSettings();
        System.out.println("isConfigured: " + SettingsStore.isConfigured());
        EventBus.getDefault().unregister(this);
    }
}
