package com.ad4screen.sdk.service.modules.push;

/**
 * Shows the notifications that the SDK receives or schedules.
 */
public interface PushProvider {

    /**
     * Shows the local notification stored for this alarm, then removes the alarm.
     */
    void handleLocalNotification(String alarmId);
}
