/*
 * Runs the voice-answer flow end to end through the App harness, under Robolectric. Each test
 * starts from a ready, enabled app that has a telecom media session, then feeds it phone-state
 * broadcasts, cue completions and heard words. Results are read from side channels: an answer from
 * the log line the headset press leaves, an ended call from the endCall text written to standard
 * error, and a text message from the SMS shadow's last sent parameters. The order matters: ring,
 * then cueDone, then hear. Tests that ring again do the same by calling cueDone before hear.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.gallaria.voiceanswerfree.R;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

/** The enable switch, the receiver and the call round. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    /**
     * A caller number with digits. Tests add it as a contact only when they need a name; otherwise
     * it is announced as Unknown caller.
     */
    private static final String NUMBER = "5550100";
    /**
     * The real standard error, kept so restoreErr can put it back after each test has swapped in
     * mErrText.
     */
    private final PrintStream mErr = System.err;
    /**
     * Holds everything written to standard error during one test; ended() searches it.
     */
    private final ByteArrayOutputStream mErrText = new ByteArrayOutputStream();
    private App mApp;

    /**
     * The steps run in this order so that the receiver starts with no last state, and anything the
     * launch writes to standard error is already captured. Clearing the SMS record makes sms()
     * return null until this test sends a message.
     */
    @Before
    public void enabledApp() throws Exception {
        // A new process: no phone state seen yet.
        ReflectionHelpers.setStaticField(VoiceAnswerReceiver.class, "sLastState", "");
        // Autoflush is on, so each println reaches the buffer at once.
        System.setErr(new PrintStream(mErrText, true));
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        mApp = App.ready();
        // Without this session the headset press has no telecom session to reach, and answered()
        // could not become true.
        mApp.telecomSession();
        // Turns the receiver on; the enabled-switch tests show that a disabled app starts nothing.
        App.prefs().edit().putBoolean("enabled", true).commit();
    }

    @After
    public void restoreErr() {
        System.setErr(mErr);
    }

    /** The call was answered: the headset press reached the telecom session. */
    private static boolean answered() {
        // The message must match exactly, so other logs on the same tag do not count.
        return ShadowLog.getLogsForTag("VoiceAnswerFree").stream()
                .anyMatch(log -> log.msg.equals("HEADSETHOOK sent to telecom server"));
    }

    /** The call was ended through the hidden telephony interface (Android 15's has no endCall). */
    private boolean ended() {
        // Searches all text captured since enabledApp, so once this is true it stays true for the
        // rest of the test.
        return mErrText.toString().contains("ITelephony.endCall");
    }

    /**
     * Null until something is sent after enabledApp cleared the record; each later send replaces
     * it.
     */
    private static ShadowSmsManager.TextSmsParams sms() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    /** The last call is over and the phone rings again, from number. */
    private Intent ringAgain(String number) {
        // Ends the current call first, so each new ring follows an idle state, as a real second
        // call would.
        mApp.phoneState(TelephonyManager.EXTRA_STATE_IDLE, number);
        return mApp.phoneState(TelephonyManager.EXTRA_STATE_RINGING, number);
    }

    /**
     * Moves the paused main looper's clock forward by millis and runs every task due by then. This
     * is how delayed posts, such as timeouts and the speaker switch, come due.
     */
    private static void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void enableSwitchStoresNotifiesAndReports() {
        // The app starts disabled, so setEnableStatus, which toggles, turns it on the first time
        // and off the second time.
        App.prefs().edit().putBoolean("enabled", false).commit();
        NotificationManager manager = (NotificationManager) mApp.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        AppActivity.setEnableStatus();
        assertTrue(AppActivity.getEnableStatus());
        // While the app is enabled an ongoing notification is posted under NOTIFICATION_ID;
        // disabling removes it.
        Notification notification = shadowOf(manager).getNotification(KillNotificationService.NOTIFICATION_ID);
        assertEquals(R.drawable.stat_sys_voiceanswer, notification.getSmallIcon().getResId());
        assertEquals("Voice answer is on", shadowOf(notification).getContentText());
        assertTrue(ShadowLog.getLogsForTag("Tracker").stream().anyMatch(log -> log.msg.contains("action=Enable-VA")));

        AppActivity.setEnableStatus();
        assertFalse(App.prefs().getBoolean("enabled", true));
        assertNull(shadowOf(manager).getNotification(KillNotificationService.NOTIFICATION_ID));
    }

    @Test
    public void receiverStartsTheActivityOnlyWhenEnabled() {
        App.Contacts.add(NUMBER, "Bob", 0);
        // The ringing broadcast reaches the registered receiver, which starts the activity with
        // the words to say, the number and ServiceCalling "true". phoneState returns that started
        // intent.
        Intent ringing = mApp.phoneState(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        assertEquals("Bob, answer call?", ringing.getStringExtra("WORD_TO_SAY"));
        assertEquals(NUMBER, ringing.getStringExtra("INCOMING_CALL_NO"));
        assertEquals("true", ringing.getStringExtra("ServiceCalling"));
        assertEquals("Bob, answer call?", App.lastSpoken());
        // Off-hook starts the activity again, this time with ServiceCalling "false".
        assertEquals("false", mApp.phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, NUMBER).getStringExtra("ServiceCalling"));
        assertEquals("Unknown caller, answer call?", ringAgain("5550199").getStringExtra("WORD_TO_SAY"));

        App.prefs().edit().putBoolean("enabled", false).commit();
        // Once the app is disabled, no phone state starts the activity, so phoneState returns
        // null.
        assertNull(mApp.phoneState(TelephonyManager.EXTRA_STATE_IDLE, NUMBER));
        assertNull(mApp.phoneState(TelephonyManager.EXTRA_STATE_RINGING, NUMBER));
    }

    @Test
    public void receiverFiltersSecondCallsAndContacts() {
        App.Contacts.add(NUMBER, "Bob", 0);
        App.Contacts.add("5550111", "Ann", 1);
        AudioManager audio = (AudioManager) mApp.activity.getSystemService(Context.AUDIO_SERVICE);
        // An in-call audio mode means another call is live, and with no_second_call left at its
        // default the ring starts nothing.
        audio.setMode(AudioManager.MODE_IN_CALL);
        assertNull(mApp.phoneState(TelephonyManager.EXTRA_STATE_RINGING, NUMBER));
        // With second calls allowed, which_contacts "contacts" admits only numbers the contacts
        // provider knows, so 5550199 starts nothing.
        App.prefs().edit().putBoolean("no_second_call", false).putString("which_contacts", "contacts").commit();
        assertNotNull(ringAgain(NUMBER));
        assertNull(ringAgain("5550199"));
        // "starred" admits only starred contacts: Bob, with 0, is filtered out, and Ann, with 1,
        // is announced.
        App.prefs().edit().putString("which_contacts", "starred").commit();
        assertNull(ringAgain(NUMBER));
        assertEquals("Ann, answer call?", ringAgain("5550111").getStringExtra("WORD_TO_SAY"));
    }

    @Test
    public void callRoundSpeaksListensAndEndsWithTheCall() {
        AudioManager audio = (AudioManager) mApp.activity.getSystemService(Context.AUDIO_SERVICE);
        // Known starting volumes of 3 and 5 let the test tell the round's changes apart from their
        // restoration.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        mApp.ring(NUMBER);
        assertEquals("Unknown caller, answer call?", App.lastSpoken());
        // During the announcement, music goes to its maximum and the ringer to 0.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_RING));

        // Idle ends the round, and both volumes return to 3 and 5.
        mApp.phoneState(TelephonyManager.EXTRA_STATE_IDLE, NUMBER);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
        // Words heard after the call has ended answer nothing, even after 10 seconds of queued
        // work, and nothing new is spoken.
        mApp.hear("yes");
        wait(10000);
        assertFalse(answered());
        assertEquals("Unknown caller, answer call?", App.lastSpoken());
    }

    @Test
    public void yesAnswersAndTurnsTheSpeakerOn() {
        App.prefs().edit().putBoolean("use_speakerphone", true).commit();
        mApp.ring(NUMBER);
        // A phrase with more than a bare yes still answers.
        mApp.hear("yes please");
        assertTrue(answered());
        mApp.phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, NUMBER);
        AudioManager audio = (AudioManager) mApp.activity.getSystemService(Context.AUDIO_SERVICE);
        // The speaker comes on after a delay: it is off right after off-hook, and on once 500 ms
        // of looper time has passed, with the mode in call.
        assertFalse(audio.isSpeakerphoneOn());
        wait(500);
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        assertFalse(ended());
    }

    @Test
    public void headsetOnlyAnswersWithAConnectedHeadset() {
        App.prefs().edit().putBoolean("headset_only", true).commit();
        mApp.ring(NUMBER);
        mApp.hear("yes");
        assertFalse(answered());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.HEADSET,
                BluetoothProfile.STATE_CONNECTED);
        ringAgain(NUMBER);
        mApp.cueDone();
        mApp.hear("yes");
        assertTrue(answered());
    }

    @Test
    public void speakerStaysOffUnlessTheAppAnsweredAndItIsChosen() {
        AudioManager audio = (AudioManager) mApp.activity.getSystemService(Context.AUDIO_SERVICE);
        App.prefs().edit().putBoolean("use_speakerphone", true).commit();
        mApp.ring(NUMBER);
        // Here the call went off-hook without the app answering it, so even with use_speakerphone
        // on the speaker stays off after the delay.
        mApp.phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, NUMBER);
        wait(500);
        assertFalse(audio.isSpeakerphoneOn());

        // This time the app answers, but the option is off, so again the speaker stays off.
        App.prefs().edit().putBoolean("use_speakerphone", false).commit();
        ringAgain(NUMBER);
        mApp.cueDone();
        mApp.hear("yes");
        mApp.phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, NUMBER);
        wait(500);
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void noEndsTheCall() {
        mApp.ring(NUMBER);
        // "no" ends the call without answering and without texting.
        mApp.hear("no");
        assertTrue(ended());
        assertFalse(answered());
        assertNull(sms());
    }

    @Test
    public void messageTextsANumericCallerThenEndsTheCall() {
        App.prefs().edit().putString("sms_message", "In a meeting").commit();
        mApp.ring(NUMBER);
        // "message" texts the stored sms_message to the caller's number, then ends the call.
        mApp.hear("message");
        assertEquals(NUMBER, sms().getDestinationAddress());
        assertEquals("In a meeting", sms().getText());
        assertTrue(ended());
    }

    @Test
    public void messageToANonNumericCallerOnlyEndsTheCall() {
        // A caller id with no digits gets no text message, but the call still ends.
        mApp.ring("Private");
        mApp.hear("send a message");
        assertNull(sms());
        assertTrue(ended());
    }

    @Test
    public void notUnderstoodAsksAgainThenAppliesTheOption() {
        // nooftries "1" allows one retry. The first unclear phrase brings a request to speak
        // again; the second brings the rsms option.
        App.prefs().edit().putString("nooftries", "1").putString("answeroption", "rsms").commit();
        mApp.ring(NUMBER);
        mApp.hear("maybe later");
        assertEquals("I can't get you, speak again?", App.lastSpoken());
        mApp.cueDone();
        mApp.hear("what");
        assertEquals("I'm having problem, rejecting call and sending sms.", App.lastSpoken());
        // The option waits for the problem message to finish. No SMS is sent until the harness
        // reports that utterance done; then the text goes out and the call ends.
        assertNull(sms());
        mApp.cueDone();
        assertEquals(NUMBER, sms().getDestinationAddress());
        assertTrue(ended());
    }

    @Test
    public void eachAnswerOptionHasItsWords() {
        // Each row holds the option value, its announcement with recognition disabled, its words
        // after an unclear phrase, and its words on timeout.
        String[][] options = {
            {"accept", "Unknown caller calling, accepting call", "I'm having problem, call will be answered.", "Time out, answering call."},
            {"reject", "Unknown caller calling, rejecting call", "I'm having problem, rejecting call.", "Time out, rejecting call."},
            {"rsms", "Unknown caller calling, rejecting call and sending sms",
                    "I'm having problem, rejecting call and sending sms.", "Time out, rejecting call and sending sms."},
        };
        // With nooftries "0", a single unclear phrase goes straight to the option.
        App.prefs().edit().putString("nooftries", "0").commit();
        for (String[] option : options) {
            // With disable_vr set, the option is announced at ringing and carried in WORD_TO_SAY.
            App.prefs().edit().putString("answeroption", option[0]).putBoolean("disable_vr", true).commit();
            assertEquals(option[1], ringAgain(NUMBER).getStringExtra("WORD_TO_SAY"));
            App.prefs().edit().putBoolean("disable_vr", false).commit();
            ringAgain(NUMBER);
            mApp.cueDone();
            mApp.hear("hmm");
            assertEquals(option[2], App.lastSpoken());
            // Runs the timeout task directly instead of waiting out its delay.
            new OnTimeoutRunnable(mApp.activity).run();
            assertEquals(option[3], App.lastSpoken());
        }
    }

    @Test
    public void timeoutSpeaksThenAppliesTheOption() {
        // The value is in seconds, as the waits show: at 4900 ms only the announcement has been
        // spoken, and at 5000 ms the timeout words follow. With no answeroption set, the timeout
        // answers once its cue is done.
        App.prefs().edit().putString("speechtimeoutoption", "5").commit();
        mApp.ring(NUMBER);
        wait(4900);
        assertEquals("Unknown caller, answer call?", App.lastSpoken());
        wait(100);
        assertEquals("Time out, answering call.", App.lastSpoken());
        mApp.cueDone();
        assertTrue(answered());
    }

    @Test
    public void disabledRecognitionAppliesTheOptionWithoutListening() {
        App.Contacts.add(NUMBER, "Bob", 0);
        App.prefs().edit().putBoolean("disable_vr", true).putString("answeroption", "reject").commit();
        mApp.ring(NUMBER);
        // With recognition off, the round announces the contact and applies reject at once, so yes
        // heard afterwards does nothing.
        assertEquals("Bob calling, rejecting call", App.lastSpoken());
        assertTrue(ended());
        mApp.hear("yes");
        assertFalse(answered());
    }

    @Test
    public void iconsActAndStopListening() {
        mApp.ring(NUMBER);
        // The icon actions are static and act on the current round. Reject-by-message texts the
        // caller and ends the call, and it also stops listening, so the later yes answers nothing.
        AppActivity.rejectByMsgCall();
        mApp.hear("yes");
        assertFalse(answered());
        assertEquals(NUMBER, sms().getDestinationAddress());
        assertTrue(ended());

        ringAgain(NUMBER);
        mApp.cueDone();
        // acceptCall answers the call the same way a heard yes does.
        AppActivity.acceptCall();
        assertTrue(answered());
    }
}
