package com.beldavel.LLNotificationManager;

import java.util.Date;

/**
 * One scheduled local notification; its id (the alarm's request code and the notification id)
 * differs for each key, external id and fire date.
 */
public class LLLocalNotification {

    private final String key;
    private final String externalId;
    private final String iconName;
    private final String title;
    private final String text;
    private final int id;

    public LLLocalNotification(String key, String externalId, String iconName, String title, String text, Date fireDate) {
        this.key = key;
        this.externalId = externalId;
        this.iconName = iconName;
        this.title = title;
        this.text = text;
        // String.hashCode is stable across runs, so the same key, external id and date give the
        // same id again. Different inputs may still collide. Example: key "a", externalId "b" and
        // fireDate 1000 ms hash the string "a|b|1000".
        this.id = (key + "|" + externalId + "|" + fireDate.getTime()).hashCode();
    }

    public int getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getExternalId() {
        return externalId;
    }

    public String getIconName() {
        return iconName;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }
}
