package com.dorbefen.locationmanager.settings;

/** One setting: its key (the name of its field in SettingsStore), type and rules. */
public class SettingEntry {
    public final String key;
    /** 0 String, 1 Integer, 2 Float, 3 Boolean, 4 Long, 5 JSONObject, 6 JSONArray. */
    public final int type;
    public final Object defaultValue;
    public final boolean keepExisting;
    public final boolean readOnly;
    public final String transformMethod;
    public final Object minValue;

    /**
     * keepExisting and readOnly are false, with no transform method and no minimum value.
     */
    public SettingEntry(String key, int type, Object defaultValue) {
        this(key, type, defaultValue, false, false, null, null);
    }

    /**
     * All fields are final, so an entry is fixed once built.
     */
    public SettingEntry(String key, int type, Object defaultValue, boolean keepExisting, boolean readOnly,
                        String transformMethod, Object minValue) {
        this.key = key;
        this.type = type;
        this.defaultValue = defaultValue;
        this.keepExisting = keepExisting;
        this.readOnly = readOnly;
        this.transformMethod = transformMethod;
        this.minValue = minValue;
    }
}
