package com.solmemex.calltimer.model;

/**
 * Shared key names and limits; all fields are public and non-final, so any code can change them
 * while the app runs.
 */
public class Extras {

    public static String titleKey = "title";
    public static String messageKey = "message";
    public static String notificationTypeKey = "notificationType";
    public static String requestCodeKey = "requestcode";
    public static String notificationIdKey = "notificationId";
    public static String successKey = "success";
    public static String warningKey = "warning";
    public static String resultKey = "Result";
    public static String intentDataKey = "IntentData";

    /**
     * Notification type of the notice that free air-time is used up or expired.
     */
    public static int airtimeEndedNotificationType = 50;

}
