/*
 * Reacts to phone-state broadcasts only while "enabled" is set in "vaprefs". When ringing starts,
 * it applies the second-call and contact filters, then opens AppActivity with a phrase built from
 * the caller's contact name and the chosen answer option. When the call is answered or ends, it
 * sets a shared kill flag and opens AppActivity with a PhoneState extra. A static copy of the last
 * state makes a repeated broadcast of the same state do nothing.
 */
package org.cocos2dx.cpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.TelephonyManager;

import java.util.concurrent.atomic.AtomicBoolean;

public class VoiceAnswerReceiver extends BroadcastReceiver {

    /**
     * Shared by all receiver instances. It is cleared when ringing starts, set when the call is
     * answered or ends, and checked right before speaking, so a call that has already left the
     * ringing state gets no prompt.
     */
    public static AtomicBoolean sKillActivity = new AtomicBoolean();
    /**
     * Static so it outlives a single receiver instance. It starts empty, so the first state
     * received always counts as a change.
     */
    private static String sLastState = "";
    
    Handler mCallActionHandler = null;
    
 	Runnable mRunRingingActivity;


    @Override
    public void onReceive(Context context, Intent intent) {    	
        String phone_state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        
        //only act when the phone state has changed
        if (!phone_state.equals(sLastState)){
        	sLastState = phone_state;
        	
            if (mCallActionHandler==null){mCallActionHandler = new Handler(); };

            SharedPreferences prefs = context.getSharedPreferences("vaprefs", Context.MODE_PRIVATE);
            // While disabled nothing else happens, but sLastState has already been updated above.
            if(prefs.getBoolean("enabled", false)){
                if ((phone_state.equals(TelephonyManager.EXTRA_STATE_RINGING))){                
                	sKillActivity.set(false);
                	String number = intent.getStringExtra("incoming_number");
                	mRunRingingActivity = new Runnable() {
                    	@Override
                        public void run() {
                    		//when the receiver open screen job is chosen to be run check that the state hasn't changed from ringing 
                    		if (!sKillActivity.get()) {
                		        speakCallerName(context, number);        		        
                    		}
                    	}
                }    ;
                	
                    // With "no_second_call" on (its default is true), a ring that arrives while
                    // the audio mode shows a call in progress is ignored.
                    if (prefs.getBoolean("no_second_call", true)) {
                        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                        if (am.getMode() == AudioManager.MODE_IN_CALL) {
                            return;
                        }
                    }
                    // "all" skips the lookup. "contacts" needs isStarred >= 0 (a known number) and
                    // "starred" needs isStarred >= 1. For example, a known unstarred caller gives
                    // 0, which passes "contacts" and fails "starred"; an unknown number gives -1
                    // and fails both.
                    String which_contacts = prefs.getString("which_contacts", "all");
                    if (!which_contacts.equals("all")) {
                        int is_starred = isStarred(context, intent.getStringExtra("incoming_number"));
                        if ( (which_contacts.equals("contacts") && is_starred < 0)
                                || (which_contacts.equals("starred") && is_starred < 1) ) {
                            return;
                        }
                    }
                    
                    //run the job immediately
                    if (!sKillActivity.get()) {
                        speakCallerName(context, number);
                    }

                }else if (  (phone_state.equals(TelephonyManager.EXTRA_STATE_IDLE)) || (phone_state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))  ){
                    //once the call is answered or ended, a ringing job must no longer speak the caller name
                	sKillActivity.set(true);

                    handleHangUp(context, TelephonyManager.EXTRA_STATE_OFFHOOK);
                }
            }
        }
    }
    
    
    /**
     * The receiver's context has no task of its own, hence FLAG_ACTIVITY_NEW_TASK. ServiceCalling
     * is "false" here, while speakCallerName sends "true".
     */
    private void handleHangUp(Context context, String phoneState){
            Intent i = new Intent();
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setClass(context, AppActivity.class);
            i.putExtra("PhoneState", phoneState);
            i.putExtra("ServiceCalling", "false");
            i.putExtra("Notifier", "false");
            context.startActivity(i);
    }
  
    /**
     * Returns -1 when the query yields no cursor or no contact matches. Otherwise it returns the
     * STARRED column of the first match, which is 0 or 1.
     */
    private int isStarred(Context context, String number) {
        int starred = -1;
        Cursor c = context.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)), new String[] { PhoneLookup.STARRED }, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                starred = c.getInt(0);
            }
            c.close();
        }
        return starred;
    }
    
    private void speakCallerName(Context context, String number) {
        SharedPreferences prefs = context.getSharedPreferences("vaprefs", Context.MODE_PRIVATE);
        boolean disableVR = prefs.getBoolean("disable_vr", false);
        // Maps the stored option to the phrase appended after the name when voice recognition is
        // disabled. Any other stored value is appended as it is. For example, "reject" with
        // display name N gives "N calling, rejecting call".
        String answeropt = prefs.getString("answeroption", "accept");
        if(answeropt.equals("accept")){
            answeropt = " calling, accepting call";
        }else if(answeropt.equals("reject")){
            answeropt = " calling, rejecting call";
        }else if(answeropt.equals("rsms")){
            answeropt = " calling, rejecting call and sending sms";
        }
        
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor c = context.getContentResolver().query(uri,
        new String[] { PhoneLookup.DISPLAY_NAME }, null, null, null);
        
        String contactName = "";
        if (c != null) {
            try {
                // Only the first matching contact is used. With voice recognition enabled, the
                // answer option is ignored and a question is appended instead.
                if (c.moveToNext()) {
                    if (disableVR) {
                        contactName = c.getString(c.getColumnIndexOrThrow(Contacts.DISPLAY_NAME)) + answeropt;
                    } else {
                        contactName = c.getString(c.getColumnIndexOrThrow(Contacts.DISPLAY_NAME)) + ", answer call?";
                    }
                }
            } finally {
                c.close();
            }
        }
        // When no contact matched, the name is still empty and "Unknown caller" is used with the
        // same suffix rules.
        if (contactName=="") {
            if (disableVR) {
                contactName = "Unknown caller" + answeropt;
            } else {
                contactName = "Unknown caller, answer call?";
            }
        }
    	
        // AppActivity receives the phrase to say and the caller's number, with ServiceCalling set
        // to "true" to tell this launch apart from the one in handleHangUp.
        Intent i = new Intent();
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setClass(context, AppActivity.class);        
        i.putExtra("WORD_TO_SAY", contactName);
        i.putExtra("INCOMING_CALL_NO", number);
        i.putExtra("ServiceCalling", "true");
        i.putExtra("Notifier", "false");                
        context.startActivity(i);

    }
}
