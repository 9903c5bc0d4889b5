package org.cocos2dx.cpp;

/**
 * Holds the id of the ongoing voice-answer notification.
 */
public class KillNotificationService {
    public static final int NOTIFICATION_ID = 1;
}
