/*
 * Shows or removes one ongoing status-bar notification according to the boolean "enabled" in the
 * "vaprefs" preferences, the same flag the call receiver checks. updateNotification reads the
 * preference on every call and returns the state it applied. Posting and cancelling both use
 * KillNotificationService.NOTIFICATION_ID, so a new post replaces the earlier notification and a
 * cancel removes it. Tapping the notification opens AppActivity with the extra "Notifier" set to
 * "true".
 */
package org.cocos2dx.cpp;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.gallaria.voiceanswerfree.R;

public class VoiceAnswerNotifier{
	private Context mContext;
    private NotificationManager mNotificationManager;
    private SharedPreferences mSharedPreferences;

    public VoiceAnswerNotifier(Context context){
    	mContext = context;
    	mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
    
    public boolean updateNotification(){
    	boolean isEnabled = false;
    	// Read afresh on each call so a changed setting takes effect. A missing key counts as
    	// disabled.
    	mSharedPreferences = mContext.getSharedPreferences("vaprefs", Context.MODE_PRIVATE);
    	if(mSharedPreferences.getBoolean("enabled", false)){
    		enableNotification();
    		isEnabled = true;
    	}
    	else{
    		disableNotification();
    		isEnabled = false;
    	}
		return isEnabled;
    }
    
    private void disableNotification(){
		mNotificationManager.cancel(KillNotificationService.NOTIFICATION_ID);
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void enableNotification(){
		Intent notificationIntent = new Intent(mContext, AppActivity.class);
		notificationIntent.putExtra("Notifier", "true");
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);
        Notification notification = null;
        // Notification.Builder.build needs API 16. Older devices use the old constructor instead,
        // where FLAG_NO_CLEAR and FLAG_ONGOING_EVENT match setOngoing(true), so both paths give a
        // notification that stays until it is cancelled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Notification.Builder builder = new Notification.Builder(mContext);
                builder.setContentIntent(pendingIntent)
                        .setSmallIcon(R.drawable.stat_sys_voiceanswer)
                        .setContentText(mContext.getString(R.string.notification_text))
                        .setContentTitle(mContext.getString(R.string.notification_title))
                        .setOngoing(true);
 
                notification = builder.build();
        } else {
            notification = new Notification(R.drawable.stat_sys_voiceanswer, null, 0);
            notification.flags |= Notification.FLAG_NO_CLEAR;
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            notification.setLatestEventInfo(mContext, mContext.getString(R.string.notification_title), mContext.getString(R.string.notification_text), pendingIntent);
        }
        // Reusing the fixed ID means repeated enables update one notification instead of stacking
        // several.
        mNotificationManager.notify(KillNotificationService.NOTIFICATION_ID, notification);
	}
    
}
