/*
 * Keeps a table of typed setting entries and mirrors each one into a same-named static field and
 * into SharedPreferences, using reflection both to write fields and to run optional per-entry
 * transform methods. prepare must run first: it opens the preferences, compares a hash built from
 * the package name with an application meta-data value, and then, depending on the debuggable flag
 * and the flags that comparison sets, may write defaults through saveDefaults. applySettings takes
 * a JSON object and handles each writable key in turn: it reads the value with type conversion and
 * minimum clamping, transforms it, stores it in its field and persists the raw value, then pushes
 * two of the values into TSLog. A failed hash comparison is logged and posted on EventBus as a
 * SettingsFailureEvent. logSettings dumps what is currently stored in the preferences as indented
 * JSON.
 */
package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.platform.PlatformChecker;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsStore {
    public static final int UNSET_INT = -1;
    public static final int ZERO_INT = 0;
    public static final long ZERO_LONG = 0;
    public static final long ONE_SECOND_MS = 1000;
    public static final long TEN_SECONDS_MS = 10000;
    public static final long DEFAULT_DELAY_MS = ONE_SECOND_MS;
    public static final long TEN_THOUSAND_MS = 10000;
    public static final long FIVE_LONG = 5L;

    public static final boolean FALSE_FLAG = false;
    public static final boolean ENABLED_FLAG = true;
    public static final boolean PERSIST_FLAG = true;
    public static final boolean RESERVED_FLAG = false;
    public static final boolean USE_SECURE = false;
    public static final boolean SKIP_CACHE = false;
    public static final boolean IS_HEADLESS = false;
    public static final boolean VERBOSE = false;
    public static final boolean OFF_FLAG = false;
    public static final boolean INACTIVE_FLAG = false;
    public static final boolean ALWAYS_ON = true;

    public static final int DEFAULT_ID = UNSET_INT;
    public static final int NO_VALUE = -1;
    public static final int ZERO_VALUE = 0;
    public static final int PRIORITY_HIGH = 1;
    public static final int FIVE_INT = 5;
    public static final int THREE_INT = 3;
    public static final int TWENTY_FIVE = 25;
    public static final int SEVENTY_FIVE = 75;
    public static final float HUNDRED_FLOAT = 100;

    /**
     * These are fixed when the class loads and serve as string defaults in the entry table below;
     * TPEC_PRIVATE names the preferences file that prepare opens.
     */
    public static final String TPEC_A = Application.tpec("");
    public static final String TPEC_C = Application.tpec("");
    public static final String TPEC_D = Application.tpec("");
    public static final String EMPTY_D = "";
    public static final String TPEC_E = Application.tpec("");
    public static final String TPEC_J = Application.tpec("");
    public static final String EMPTY_K = "";
    public static final String EMPTY_L = "";
    public static final String TPEC_M = Application.tpec("");
    public static final String EMPTY_V = "";
    public static final String TPEC_W = Application.tpec("");

    private static final String TPEC_PRIVATE = Application.tpec("");

    public static final String TPEC_X = Application.tpec("");
    public static final String EMPTY_X = "";
    public static final String EMPTY_Y = "";

    /**
     * Boxed constants used as entry defaults and minimums; their boxed class must match the
     * entry's type code, because readPreference and writeValue cast defaults directly, e.g. a
     * Float default for a type 2 entry.
     */
    public static final Float MAX_SCORE = 100f;
    public static final Float maxSpeed = 10f;
    public static final Integer SIXTY = 60;
    public static final Float ONE_FLOAT = 1.0f;
    public static final Integer defaultThreshold = 25;
    public static final Boolean disabledFlag = false;
    public static final Integer zeroValue = 0;
    public static final Integer timeoutMs = 60000;
    public static final Integer defaultZero = zeroValue;
    public static final String nullPlaceholder = null;

    /**
     * Insertion order is the order in which saveDefaults, toJson and applySettings walk the
     * entries; each key must equal a static field name in this class, since setField finds the
     * field by that text.
     */
    public static ArrayList<SettingEntry> entries = new ArrayList<>();
    /**
     * applySettings clears this at the start of each call and then adds every key it stored, so
     * wasApplied reflects only the latest call.
     */
    public static ArrayList<String> appliedKeys = new ArrayList<>();

    /**
     * Opened in prepare; every persisting setter and the load, save and dump paths dereference it,
     * so all of them need prepare to have run.
     */
    private static SharedPreferences prefs;

    /**
     * Only setLocked changes it; isTrackingActive reports false while it is set.
     */
    private static boolean locked = false;
    /**
     * Set by markInitialized once verifySignature obtains a digest, even when the comparison then
     * fails; loadOrVerify reads it.
     */
    private static boolean initialized = false;
    /**
     * Holds the boolean result of the comparison run in prepare, read by loadOrVerify.
     */
    private static boolean verified = false;
    /**
     * Read only by loadOrVerify, where true reruns verifySignature instead of possibly writing
     * defaults.
     */
    private static boolean verifyOnLoad = false;
    /**
     * Set only when readSignatureMeta finds a non-null meta-data string.
     */
    private static boolean metaDataFound = false;
    /**
     * Written by verifySignature through isDebuggableApp; when true, reportFailure swaps in its
     * own title and message.
     */
    private static boolean debuggable = false;
    /**
     * Set true at the end of applySettings and never reset in this class.
     */
    private static boolean configured = false;

    // Setting values; each field is named after its setting key and is assigned by reflection.
    public static Integer aA;
    public static String aB;
    public static String aC;
    public static Boolean aD;
    public static Integer aE;
    public static Boolean aF;
    public static Integer aG;
    public static JSONObject aH;
    public static JSONObject aI;
    public static JSONObject aJ;
    public static String aK;
    public static String aL;
    public static String aM;
    public static String aN;
    public static Integer aO;
    public static Long aP;
    public static Boolean aQ;
    public static Boolean aR;
    public static Boolean aS;
    public static Integer aT;
    public static Boolean aU;
    public static Boolean aV;
    public static Boolean aW;
    public static Boolean aX;
    public static Boolean aY;
    public static Boolean aZ;
    public static Boolean ac;
    public static Boolean ad;
    public static String ae;
    public static Boolean af;
    public static Float ag;
    public static Float ah;
    public static Integer ai;
    public static Float aj;
    public static Long ak;
    public static Long al;
    public static Integer am;
    public static Long an;
    public static Boolean ao;
    public static Float ap;
    public static Boolean aq;
    public static Long ar;
    public static Integer as;
    /**
     * Holds the list produced by parseActivityTypes, while the preference under the same key keeps
     * the raw text.
     */
    public static ArrayList<Integer> at;
    public static Boolean au;
    public static Integer av;
    public static Long aw;
    public static Boolean ax;
    public static Boolean ay;
    public static Integer az;
    public static Integer ba;
    public static Boolean bb;
    public static Integer bc;
    public static String bd;
    public static String be;
    public static String bf;
    public static String bg;
    public static String bh;
    public static String bi;
    public static JSONArray bj;
    public static String bk;
    public static Boolean bl;
    public static String bm;
    public static Integer bn;
    /**
     * This field and the two below carry values from class load, so they are non-null even if no
     * load step has run.
     */
    public static Boolean bo = disabledFlag;

    /** Log level passed to TSLog. */
    public static Integer bp = FIVE_INT;

    /** Maximum log history passed to TSLog. */
    public static Integer bq = THREE_INT;

    static {
        // Type codes follow writeValue and readPreference: 0 String, 1 Integer, 2 Float, 3
        // Boolean, 4 Long, 5 JSONObject, 6 JSONArray; each default must be of the matching class.
        entries.add(new SettingEntry("aA", 1, ZERO_INT));
        entries.add(new SettingEntry("aE", 1, DEFAULT_ID));
        entries.add(new SettingEntry("aG", 1, SEVENTY_FIVE));
        entries.add(new SettingEntry("aO", 1, timeoutMs));
        entries.add(new SettingEntry("aT", 1, defaultThreshold));
        entries.add(new SettingEntry("ai", 1, SIXTY, false, false, null, SIXTY));
        entries.add(new SettingEntry("am", 1, FIVE_INT));
        entries.add(new SettingEntry("as", 1, ZERO_VALUE));
        entries.add(new SettingEntry("av", 1, zeroValue));
        entries.add(new SettingEntry("az", 1, UNSET_INT));
        entries.add(new SettingEntry("ba", 1, NO_VALUE));
        entries.add(new SettingEntry("bc", 1, defaultZero, false, false, "normalizePriority", null));
        entries.add(new SettingEntry("bn", 1, NO_VALUE));
        entries.add(new SettingEntry("bp", 1, FIVE_INT));
        entries.add(new SettingEntry("bq", 1, THREE_INT));
        entries.add(new SettingEntry("aP", 4, ZERO_LONG, true, true, null, null));
        entries.add(new SettingEntry("ak", 4, TEN_THOUSAND_MS, false, false, null, ONE_SECOND_MS));
        entries.add(new SettingEntry("al", 4, ONE_SECOND_MS));
        entries.add(new SettingEntry("an", 4, DEFAULT_DELAY_MS));
        entries.add(new SettingEntry("ar", 4, TEN_SECONDS_MS));
        entries.add(new SettingEntry("aw", 4, ZERO_LONG, false, true, null, null));
        entries.add(new SettingEntry("ag", 2, MAX_SCORE, true, false, null, ONE_FLOAT));
        entries.add(new SettingEntry("ah", 2, HUNDRED_FLOAT));
        entries.add(new SettingEntry("aj", 2, maxSpeed));
        entries.add(new SettingEntry("ap", 2, ONE_FLOAT));
        entries.add(new SettingEntry("aD", 3, FALSE_FLAG));
        entries.add(new SettingEntry("aF", 3, VERBOSE));
        entries.add(new SettingEntry("aQ", 3, FALSE_FLAG));
        entries.add(new SettingEntry("aR", 3, INACTIVE_FLAG));
        entries.add(new SettingEntry("aS", 3, OFF_FLAG));
        entries.add(new SettingEntry("aU", 3, ALWAYS_ON));
        entries.add(new SettingEntry("aV", 3, FALSE_FLAG));
        entries.add(new SettingEntry("aW", 3, ENABLED_FLAG));
        entries.add(new SettingEntry("aX", 3, FALSE_FLAG));
        entries.add(new SettingEntry("aY", 3, PERSIST_FLAG));
        entries.add(new SettingEntry("aZ", 3, ENABLED_FLAG));
        entries.add(new SettingEntry("ac", 3, FALSE_FLAG, true, false, null, null));
        entries.add(new SettingEntry("ad", 3, FALSE_FLAG, true, false, null, null));
        entries.add(new SettingEntry("af", 3, FALSE_FLAG, true, false, null, null));
        entries.add(new SettingEntry("ao", 3, FALSE_FLAG));
        entries.add(new SettingEntry("au", 3, FALSE_FLAG));
        entries.add(new SettingEntry("ax", 3, FALSE_FLAG));
        entries.add(new SettingEntry("ay", 3, FALSE_FLAG));
        entries.add(new SettingEntry("bb", 3, FALSE_FLAG));
        entries.add(new SettingEntry("bl", 3, FALSE_FLAG));
        entries.add(new SettingEntry("aq", 3, ENABLED_FLAG));
        entries.add(new SettingEntry("bo", 3, disabledFlag));
        entries.add(new SettingEntry("aB", 0, TPEC_A, false, true, null, null));
        entries.add(new SettingEntry("aC", 0, nullPlaceholder));
        entries.add(new SettingEntry("aK", 0, TPEC_C));
        entries.add(new SettingEntry("aL", 0, EMPTY_L));
        entries.add(new SettingEntry("aM", 0, TPEC_M));
        entries.add(new SettingEntry("aN", 0, TPEC_D));
        entries.add(new SettingEntry("ae", 0, TPEC_E, true, false, null, null));
        // The method name given here matches parseActivityTypes(String), which resolveValue looks
        // up by name for type 0 entries.
        entries.add(new SettingEntry("at", 0, TPEC_J, false, false, "parseActivityTypes", null));
        entries.add(new SettingEntry("bd", 0, EMPTY_D));
        entries.add(new SettingEntry("be", 0, EMPTY_K));
        entries.add(new SettingEntry("bf", 0, TPEC_W));
        entries.add(new SettingEntry("bg", 0, TPEC_X));
        entries.add(new SettingEntry("bh", 0, EMPTY_V));
        entries.add(new SettingEntry("bi", 0, EMPTY_X));
        entries.add(new SettingEntry("bk", 0, EMPTY_Y));
        entries.add(new SettingEntry("bm", 0, TPEC_A));
        // Each JSON default is a single instance created at class load; readPreference and
        // writeValue use only its text form.
        entries.add(new SettingEntry("aH", 5, new JSONObject()));
        entries.add(new SettingEntry("aI", 5, new JSONObject()));
        entries.add(new SettingEntry("aJ", 5, new JSONObject()));
        entries.add(new SettingEntry("bj", 6, new JSONArray()));
    }

    private static void setMaxDistance(float f) { ah = f; }

    private static Float getStationaryRadius() { return ag; }
    private static Integer getHeartbeatInterval() { return ai; }
    private static float getMinDistance() { return aj; }

    private static String getPrimaryUrl() { return aK; }
    /**
     * An empty string maps to null, so callers get either a non-empty value or null.
     */
    private static String getSecondaryUrl() { return !aL.isEmpty() ? aL : null; }
    private static String getFallbackUrl() { return !aM.isEmpty() ? aM : null; }
    private static boolean isLocked() { return locked; }
    /**
     * Both conditions must hold: aD must be true and locked must be false.
     */
    private static boolean isTrackingActive() { return aD && !locked; }

    private static Integer getNotificationId() { return aE; }
    private static boolean isDebugLogging() { return aF; }
    private static int getLogBufferSize() { return aG; }
    private static JSONObject getTripConfig() { return aH; }

    private static JSONObject getLocationConfig() { return aI; }
    private static JSONObject getActivityConfig() { return aJ; }
    private static String getApiKey() {
        // Any value that matches neither of the two accepted strings (case ignored) is logged and
        // overwritten, so later calls return the replacement.
        if (!aN.equalsIgnoreCase(Application.tpec("")) &&
                !aN.equalsIgnoreCase(Application.tpec(""))) {
            TSLog.logger.warn(TSLog.warn(Application.tpec("") + aN));
            aN = Application.tpec("");
        }
        return aN;
    }
    private static Integer getLocationTimeout() { return aO; }
    private static long getLastSyncTime() { return aP; }
    private static boolean isAutoStart() { return aQ; }
    private static String getDeviceId() {
        // A null aC yields a fixed fallback string instead of null.
        return aC == null ? Application.tpec("") : aC;
    }

    private static int getMaxRecordsPerRequest() { return az; }
    private static boolean isWifiOnly() { return ad; }
    private static boolean checkOreoChannel() {
        // On API 26 and later bb is forced true in memory only; nothing is written to preferences.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { bb = true; }
        return bb;
    }

    private static boolean isGeofenceEnabled() { return aR; }
    private static long getLastLocationTime() { return aw; }

    private static boolean isEmulatorAllowed() { return ax; }
    private static long getStopDetectionDelay() { return an; }

    private static long getLocationUpdateInterval() { return ak; }
    private static long getFastestInterval() { return al; }
    private static Integer getStopTimeout() { return am; }
    private static Integer getRetryDelay() { return av; }
    private static boolean isHeartbeatEnabled() { return aS; }
    private static boolean isStopOnTerminate() { return aU; }
    private static boolean isStartOnBoot() { return aV; }
    private static boolean isForegroundService() { return aW; }
    private static boolean isDebugNotifications() { return aX; }
    private static boolean isPersistLocations() { return aY; }
    private static boolean isMotionDetection() { return aZ; }
    private static Integer getSyncIntervalMinutes() { return ba; }
    private static Integer getActivityRecognitionInterval() { return as; }
    private static ArrayList<Integer> getActivityTypes() { return at; }
    private static JSONArray getGeofences() { return bj; }
    private static long getMotionCheckInterval() { return ar; }

    private static boolean isGeofenceMode() { return au; }
    private static Integer getNotificationPriority() { return bc; }
    private static String getNotificationTitle() { return bd; }
    private static String getNotificationText() { return be; }
    private static String getNotificationChannel() { return bf; }
    private static String getDefaultTag() { return bg; }
    /**
     * Falls back to bg whenever bh is empty.
     */
    private static String getCustomTag() { return !bh.isEmpty() ? bh : bg; }
    private static String getServerRegion() { return bi; }

    private static boolean getTrackingFlag() { return bo; }
    private static Integer getRetryCount() { return aA; }
    /**
     * aA is unboxed for the comparison, so both aA and ay must have been loaded.
     */
    private static boolean hasMotionConfig() { return ay && aA != 0; }
    private static Integer getBatchSize() { return aT; }
    private static boolean isPollingEnabled() { return bl; }
    private static String getSessionToken() { return bk; }
    private static String getUserAgent() { return bm; }
    private static Integer getPollingInterval() { return bn; }

    private static int getLogLevel() { return bp; }
    private static int getMaxHistory() { return bq; }
    private static boolean isEnabled() { return ac; }
    private static boolean isOptionEnabled() { return af; }

    public static boolean isConfigured() { return configured; }

    private static void placeholder() {}

    private static boolean runVerification(Context context) {
        return verifySignature(context);
    }

    /**
     * Returns true only when the formatted digest of the package name plus fixed text equals,
     * ignoring case, the string read from the app's meta-data. Every other path calls
     * reportFailure before returning false.
     */
    private static boolean verifySignature(Context context) {
        // Computed first so that reportFailure, reached later in this call, knows whether to
        // replace its text.
        debuggable = isDebuggableApp(context);
        String packageName = context.getPackageName();
        String stored = readSignatureMeta(context);

        // With no meta-data value both strings are replaced before reporting, no digest is
        // computed, and initialized stays false.
        if (stored == null) {
            stored = Application.tpec("");
            packageName = Application.tpec("");
        } else {
            MessageDigest md = null;
            try {
                // An unavailable algorithm leaves md null, which skips straight to the failure
                // report below.
                md = MessageDigest.getInstance(Application.tpec(""));
            } catch (Exception e) {
                // no digest available: treated as a failed check
            }
            if (md != null) {
                // Set as soon as a digest exists and before the comparison, so initialized can be
                // true while the result is false.
                markInitialized();
                try {
                    String combined = packageName + Application.tpec("") + Application.tpec("");
                    byte[] hash = md.digest(combined.getBytes(Application.tpec("")));
                    // The hash is read as a positive BigInteger, and the number placed into the
                    // format string is twice the digest's byte count, e.g. 64 for a 32-byte
                    // digest.
                    String expected = String.format(Application.tpec("") + (hash.length * 2) + Application.tpec(""),
                            new BigInteger(1, hash));
                    if (expected.equalsIgnoreCase(stored)) {
                        return true;
                    }
                } catch (Exception e) {
                    TSLog.logger.error(TSLog.error(Application.tpec("")));
                }
            }
            // Reached after a mismatch, a hashing exception or a missing digest; stored is
            // replaced, so the report does not carry the meta-data value.
            stored = Application.tpec("");
        }
        reportFailure(stored, packageName);
        return false;
    }

    private static void markInitialized() { initialized = true; }

    /**
     * Maps -2, -1 and 0 to 100, 100 to 104, 1000 and 3000 to 105, and anything else to 102; e.g. 5
     * gives 102.
     */
    private static Integer mapStatusCode(Integer code) {
        if (code == -2 || code == -1 || code == 0) return 100;
        if (code == 100) return 104;
        if (code == 1000 || code == 3000) return 105;
        return 102;
    }

    /**
     * Both paths return the input, so -2 through 2 and every other number pass through unchanged
     * when resolveValue invokes this by name.
     */
    private static Integer normalizePriority(Integer value) {
        int level = value;
        if (level == -2 || level == -1 || level == 0 || level == 1 || level == 2) {
            return level;
        }
        return value;
    }

    /**
     * Returns null when the application has no meta-data bundle, when the key is absent or when
     * the package is not found; only a found string sets metaDataFound.
     */
    private static String readSignatureMeta(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData == null) return null;
            String value = ai.metaData.getString(Application.tpec(""));
            if (value == null) return null;
            metaDataFound = true;
            return value;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Reads an int constant from ApplicationInfo by a reflected field name and tests it against
     * this app's flags; each of the three caught errors yields false.
     */
    private static boolean isDebuggableApp(Context context) {
        String packageName = context.getPackageName();
        try {
            Field flagsField = ApplicationInfo.class.getDeclaredField(Application.tpec(""));
            int appFlags = context.getPackageManager()
                    .getApplicationInfo(packageName, 0).flags;
            // The field is static, so the object passed to getInt is ignored.
            int flagValue = flagsField.getInt(flagsField);
            return (appFlags & flagValue) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            // fall through
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
        return false;
    }

    private static String getAuthToken() { return ae; }
    private static boolean isMotionEnabled() { return aq; }
    private static String getSdkVersion() { return aB; }

    private static float getAccuracyMultiplier() { return ap; }
    private static boolean useAdaptiveScaling() { return ao; }

    private static float getMaxDistance() { return ah; }

    /** Scales the maximum distance by the given value rounded to the nearest step of 5. */
    private static float scaleDistance(float value) {
        // Non-positive input, or useAdaptiveScaling() returning true, returns ah unchanged.
        // Otherwise value/5 is rounded half up: 12 gives floor(2.4 + 0.5) = 2, so with ah = 100
        // and ap = 1 the result is 100 + 100 * 1 * 2 = 300.
        if (!(value <= 0.0F) && !useAdaptiveScaling()) {
            float rounded = (float) (Math.floor(value / 5.0 + 0.5) * 5.0 / 5.0);
            float factor = rounded < 0.0F ? 0.0F : rounded;
            return ah + ah * ap * factor;
        }
        return ah;
    }

    /**
     * True only for keys that the latest applySettings call stored.
     */
    private static Boolean wasApplied(String key) {
        return appliedKeys.contains(key);
    }

    /**
     * Compares ae with a fixed string, ignoring case.
     */
    private static boolean isAuthTokenDisabled() { return ae.equalsIgnoreCase(Application.tpec("")); }

    /**
     * The field changes at once, while apply() writes the file in the background, so readers of
     * the field see the new value first.
     */
    private static void setAuthToken(String token) {
        ae = token;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Application.tpec(""), ae);
        editor.apply();
    }

    private static void setSdkVersion(String version) {
        aB = version;
    }

    private static void setLocked(boolean value) {
        locked = value;
    }

    private static void setLastSyncTime(long time) {
        aP = time;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(Application.tpec(""), aP);
        editor.apply();
    }

    /**
     * Same pattern as the other persisting setters: the field is updated and a single key is
     * written through a fresh editor.
     */
    private static void setWifiOnly(Boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        ad = value;
        editor.putBoolean(Application.tpec(""), value);
        editor.apply();
    }

    private static void setStationaryRadius(Float radius) {
        ag = radius;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(Application.tpec(""), ag);
        editor.apply();
    }

    private static void setRetryDelay(Integer delay) {
        av = delay;
    }

    private static void setEnabled(boolean enabled) {
        ac = enabled;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.tpec(""), enabled);
        editor.apply();
    }

    private static void setOptionEnabled(boolean enabled) {
        af = enabled;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.tpec(""), enabled);
        editor.apply();
    }

    /**
     * Strips characters matching a pattern, splits the rest, and maps each recognised token (case
     * ignored) to one of the codes 0, 1, 2, 8 or 7. Unrecognised tokens are logged and skipped, so
     * the result may be empty but is never null.
     */
    private static ArrayList<Integer> parseActivityTypes(String types) {
        ArrayList<Integer> result = new ArrayList<>();
        // replaceAll treats its first argument as a regular expression, not literal text.
        String clean = types.replaceAll(Application.tpec(""), "");
        for (String type : clean.split(Application.tpec(""))) {
            int value;
            if (type.equalsIgnoreCase(Application.tpec(""))) {
                value = 0;
            } else if (type.equalsIgnoreCase(Application.tpec(""))) {
                value = 1;
            } else if (type.equalsIgnoreCase(Application.tpec(""))) {
                value = 2;
            } else if (type.equalsIgnoreCase(Application.tpec(""))) {
                value = 8;
            } else if (type.equalsIgnoreCase(Application.tpec(""))) {
                value = 7;
            } else {
                TSLog.logger.warn(TSLog.error(Application.tpec("") + type));
                continue;
            }
            result.add(value);
        }
        return result;
    }

    /**
     * Order matters: prefs must be open before loadOrVerify, which may call saveDefaults, and
     * loadOrVerify reads the flags that runVerification sets.
     */
    public static void prepare(Context context) {
        PlatformChecker.prepare(context);
        prefs = context.getSharedPreferences(TPEC_PRIVATE, Context.MODE_PRIVATE);
        verified = runVerification(context);
        loadOrVerify(context);
    }

    public static boolean isPlatformReady(Context context) {
        return PlatformChecker.isReady(context);
    }

    // ---- Preference layer ----
    private static void saveDefaults() {
        // A stored value survives only when its key exists and the entry has keepExisting set; in
        // every other case both the field and the preference are reset to the default. For
        // example, an entry without keepExisting that was stored as 5 holds its default again
        // after this runs.
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < entries.size(); i++) {
            SettingEntry entry = entries.get(i);
            if (prefs.contains(entry.key) && entry.keepExisting) {
                // The stored value goes through resolveValue, so a transform such as
                // parseActivityTypes runs on the text read back.
                setField(resolveValue(readPreference(entry), entry), entry);
                continue;
            }
            setField(resolveValue(entry.defaultValue, entry), entry);
            // The raw default, not the transformed one, is persisted, so transformed fields keep
            // their text form in preferences.
            writeValue(entry.defaultValue, entry, editor);
        }
        // All writes from the loop are committed in one apply.
        editor.apply();
    }

    /**
     * Only keys present in preferences appear, so the output reflects stored state rather than the
     * static fields.
     */
    private static JSONObject toJson() {
        JSONObject json = new JSONObject();
        for (int i = 0; i < entries.size(); i++) {
            SettingEntry entry = entries.get(i);
            if (!prefs.contains(entry.key)) continue;
            Object value = readPreference(entry);
            if (entry.type == 2) {
                // Converting through the float's decimal text keeps the short form: 0.1f becomes
                // 0.1 rather than the widened 0.10000000149011612.
                value = Double.valueOf(value.toString());
            }
            try {
                json.put(entry.key, value);
            } catch (JSONException e) {
                e.printStackTrace();
                TSLog.logger.error(
                        TSLog.error(Application.tpec("")
                                + entry.key + Application.tpec("")), e);
            }
        }
        return json;
    }

    /** Stores the value in the static field named after the entry's key. */
    private static void setField(Object value, SettingEntry entry) {
        try {
            // The field is found by the key text. A key with no matching field is logged and
            // nothing is set, while a value of an incompatible class throws
            // IllegalArgumentException, which is not caught here.
            Field field = SettingsStore.class.getDeclaredField(entry.key);
            field.set(null, value);
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(Application.tpec("") + entry.key));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(Application.tpec("") + entry.key));
            e.printStackTrace();
        }
    }

    /**
     * Defaults are written only when the app is not debuggable and at least one of initialized,
     * verified or metaDataFound is false; otherwise the fields keep whatever they already hold.
     */
    private static void loadOrVerify(Context context) {
        if (verifyOnLoad) {
            verifySignature(context);
        } else if (!isDebuggableApp(context)
                && (!initialized || !verified || !metaDataFound)) {
            saveDefaults();
        }
    }

    private static void reportFailure(String title, String message) {
        if (debuggable) {
            title = Application.tpec("");
            message = Application.tpec("");
        }
        // Title and message are framed by TSLog helpers and written with android.util.Log at info
        // level.
        StringBuffer buffer = new StringBuffer().append(TSLog.header(title)).append(TSLog.boxRow(message));
        Log.i(Application.tpec(""), buffer.toString());
        // Subscribers on the default EventBus receive the same title and message that were just
        // logged.
        EventBus.getDefault().post(new SettingsFailureEvent(title, message));
    }

    /**
     * Skips keys missing from json and entries marked readOnly. Each other key is read with
     * clamping, transformed into its field, and its pre-transform value is queued for preferences.
     * A JSONException on one key is printed and only that key is skipped. prepare must have run so
     * that prefs is open.
     */
    public static void applySettings(JSONObject json) {
        appliedKeys.clear();
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < entries.size(); i++) {
            SettingEntry entry = entries.get(i);
            if (!entry.readOnly && json.has(entry.key)) {
                try {
                    Object value = readJsonValue(json, entry);
                    setField(resolveValue(value, entry), entry);
                    // Persisting the pre-transform value keeps the stored form readable again by
                    // readPreference and resolveValue.
                    writeValue(value, entry, editor);
                    appliedKeys.add(entry.key);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Run after the loop so TSLog gets bp and bq as just applied, or their earlier values if
        // json lacked those keys.
        TSLog.setLogLevel(getLogLevel());
        TSLog.setMaxHistory(getMaxHistory());
        editor.apply();
        configured = true;
    }

    /**
     * Each cast follows the type code, so a value of another class throws ClassCastException;
     * defaults and parsed values must match their entry's type. Unknown codes write nothing.
     */
    private static void writeValue(Object value, SettingEntry entry, SharedPreferences.Editor editor) {
        switch (entry.type) {
            case 0:
                editor.putString(entry.key, value != null ? value.toString() : null);
                break;
            case 1:
                editor.putInt(entry.key, (Integer) value);
                break;
            case 2:
                editor.putFloat(entry.key, (Float) value);
                break;
            case 3:
                editor.putBoolean(entry.key, (Boolean) value);
                break;
            case 4:
                editor.putLong(entry.key, (Long) value);
                break;
            case 5:
            case 6:
                // JSON values are stored as text and parsed again in readPreference.
                editor.putString(entry.key, value.toString());
                break;
            default:
                break;
        }
    }

    /**
     * Each type uses the matching SharedPreferences getter with the entry's default as fallback. A
     * stored value of a different type hits the ClassCastException path and returns the default,
     * and unparseable JSON text yields an empty object or array.
     */
    private static Object readPreference(SettingEntry entry) {
        Object value = null;
        try {
            switch (entry.type) {
                case 0: {
                    String defaultString = null;
                    if (entry.defaultValue != null) {
                        defaultString = entry.defaultValue.toString();
                    }
                    // A null default is passed through as null.
                    return prefs.getString(entry.key, defaultString);
                }
                case 1:
                    return prefs.getInt(entry.key, (Integer) entry.defaultValue);
                case 2:
                    return prefs.getFloat(entry.key, (Float) entry.defaultValue);
                case 3:
                    return prefs.getBoolean(entry.key, (Boolean) entry.defaultValue);
                case 4:
                    return prefs.getLong(entry.key, (Long) entry.defaultValue);
                case 5:
                    try {
                        return new JSONObject(prefs.getString(entry.key, entry.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.tpec("") + entry.key));
                        e.printStackTrace();
                        value = new JSONObject();
                    }
                    // The break leads to the final return, which hands back the empty object set
                    // in the catch.
                    break;
                case 6:
                    try {
                        return new JSONArray(prefs.getString(entry.key, entry.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.tpec("") + entry.key));
                        e.printStackTrace();
                        value = new JSONArray();
                    }
                    break;
                default:
                    break;
            }
        } catch (ClassCastException e) {
            TSLog.logger.warn(TSLog.warn(Application.tpec("")
                    + entry.key
                    + Application.tpec("")));
            value = entry.defaultValue;
        }
        return value;
    }

    /** Runs the entry's transform method, looked up by name, over the value. */
    private static Object resolveValue(Object value, SettingEntry entry) {
        // A null input is replaced by the default before any transform, so a transform receives
        // null only when the default itself is null.
        if (value == null) {
            value = entry.defaultValue;
        }
        String methodName = entry.transformMethod;
        if (methodName == null) {
            return value;
        }
        try {
            Method method;
            // The lookup parameter class comes from the type code, so a transform must take
            // exactly String, Integer, Float or Long for types 0, 1, 2 and 4. For types 3, 5 and 6
            // the default is returned without calling anything.
            switch (entry.type) {
                case 0:
                    method = SettingsStore.class.getDeclaredMethod(methodName, String.class);
                    break;
                case 1:
                    method = SettingsStore.class.getDeclaredMethod(methodName, Integer.class);
                    break;
                case 2:
                    method = SettingsStore.class.getDeclaredMethod(methodName, Float.class);
                    break;
                case 4:
                    method = SettingsStore.class.getDeclaredMethod(methodName, Long.class);
                    break;
                default:
                    method = null;
                    break;
            }
            // A null receiver works because transforms are static methods of this class.
            return method != null ? method.invoke(null, value) : entry.defaultValue;
        } catch (NoSuchMethodException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        }
        // Any reflection failure, including an exception thrown inside the transform, returns
        // null, and setField then stores that null.
        return null;
    }

    /** Reads the entry's value from the JSON, raising it to the entry's minimum when below. */
    private static Object readJsonValue(JSONObject json, SettingEntry entry) throws JSONException {
        // get throws JSONException for a missing key; applySettings checks has() first.
        Object value = json.get(entry.key);
        Object minimum = null;
        // org.json's JSONObject.NULL reports equal to null, so an explicit JSON null yields the
        // default.
        if (value.equals(null)) {
            return entry.defaultValue;
        }
        try {
            switch (entry.type) {
                case 0:
                    value = json.getString(entry.key);
                    break;
                case 1:
                    value = json.getInt(entry.key);
                    break;
                case 2:
                    // The getter reads a double, which is narrowed to float to match the Float
                    // fields.
                    value = (float) json.getDouble(entry.key);
                    break;
                case 3:
                    value = json.getBoolean(entry.key);
                    break;
                case 4:
                    value = json.getLong(entry.key);
                    break;
                case 5:
                    value = json.getJSONObject(entry.key);
                    break;
                case 6:
                    value = json.getJSONArray(entry.key);
                    break;
                default:
                    break;
            }
        } catch (NumberFormatException e) {
            TSLog.logger.warn(TSLog.warn(Application.tpec("")
                    + entry.key + Application.tpec("") + value
                    + Application.tpec("")
                    + entry.defaultValue + Application.tpec("")));
            return entry.defaultValue;
        }
        // Only entries with a minimum are clamped, and only types 1, 2 and 4 are compared; every
        // other value is returned unchanged.
        if (entry.minValue == null) {
            return value;
        }
        int type = entry.type;
        boolean belowMinimum;
        if (type == 1) {
            // With a minimum of 60, an input of 30 is logged and replaced by 60 while 90 stays 90;
            // values above the minimum are never capped.
            belowMinimum = ((Integer) value).intValue() < ((Integer) entry.minValue).intValue();
        } else if (type == 2) {
            belowMinimum = ((Float) value).floatValue() < ((Float) entry.minValue).floatValue();
        } else {
            belowMinimum = type == 4 && ((Long) value).longValue() < ((Long) entry.minValue).longValue();
        }
        if (belowMinimum) {
            minimum = entry.minValue;
        }
        if (minimum != null) {
            TSLog.logger.warn(TSLog.warn(Application.tpec("")
                    + entry.key + Application.tpec("") + value + Application.tpec("") + minimum));
            value = minimum;
        }
        return value;
    }

    /**
     * The text comes from toJson, so it shows stored preferences indented by two spaces; a
     * JSONException while formatting is printed, and the footer is still appended and logged.
     */
    public static void logSettings() {
        StringBuffer sb = new StringBuffer(4096);
        sb.append(TSLog.header(Application.tpec("")));
        try {
            sb.append(toJson().toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sb.append(Application.tpec(""));
        TSLog.logger.info(sb.toString());
    }
}
