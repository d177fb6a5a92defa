package com.dorbefen.locationmanager.event;

/** Posted on EventBus when the settings store's licence check fails. */
public class SettingsFailureEvent {
    public final String title;
    public final String message;

    /**
     * Both fields are final, so an event never changes after it is posted.
     */
    public SettingsFailureEvent(String title, String message) {
        this.title = title;
        this.message = message;
    }
}
