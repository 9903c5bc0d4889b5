/*
 * Notification listener service with no overrides, so the platform's default callbacks apply; it
 * is marked for API level 21.
 */
package org.cocos2dx.cpp;

import android.annotation.TargetApi;
import android.os.Build;
import android.service.notification.NotificationListenerService;

@TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
public class EmptyNotificationReceiverService extends NotificationListenerService {
}
