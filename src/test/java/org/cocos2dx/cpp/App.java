package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.gallaria.voiceanswerfree.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The app as Android runs it under Robolectric, with the part of the host that Robolectric
 * leaves undone played by hand: the TTS engine's init and the end of the sound cue, the phone-state
 * broadcasts and the intents they start, the focused view, the contacts and the telecom session.
 */
final class App {
    static final String PACKAGE = "com.gallaria.voiceanswerfree";

    final ActivityController<AppActivity> controller;
    final AppActivity activity;

    /** AppActivity built from the launcher intent; the recognizer's set-up task runs inline. */
    App() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Contacts.BY_NUMBER.clear();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(PACKAGE, AppActivity.class.getName());
        controller = Robolectric.buildActivity(AppActivity.class, launcher).setup();
        activity = controller.get();
        // Android's getCurrentFocus gives the focused view; Robolectric's must be told it.
        shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView().findFocus());
    }

    /** A later launch, with notification access granted, up to the recognizer ready. */
    static App ready() {
        prefs().edit().putBoolean("firstRun", true).commit();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                "enabled_notification_listeners", PACKAGE + "/" + EmptyNotificationReceiverService.class.getName());
        App app = new App();
        app.ttsInit(TextToSpeech.SUCCESS, true);
        return app;
    }

    /** The phone's contacts, as the contacts provider answers a phone lookup. */
    public static class Contacts extends ContentProvider {
        static final Map<String, Object[]> BY_NUMBER = new HashMap<>();

        static void add(String number, String name, int starred) {
            if (BY_NUMBER.isEmpty()) {
                Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
            }
            BY_NUMBER.put(number, new Object[] {name, starred});
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] contact = BY_NUMBER.get(uri.getLastPathSegment());
            if (contact != null) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    row[i] = projection[i].equals(PhoneLookup.STARRED) ? contact[1] : contact[0];
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The telecom service's media session, which takes a headset press. */
    void telecomSession() throws Exception {
        PackageInfo telecom = new PackageInfo();
        telecom.packageName = "com.android.server.telecom";
        shadowOf(activity.getPackageManager()).installPackage(telecom);
        MediaSession session = new MediaSession(activity.createPackageContext(telecom.packageName, 0), "telecom");
        MediaSessionManager sessions = (MediaSessionManager) activity.getSystemService(Context.MEDIA_SESSION_SERVICE);
        shadowOf(sessions).addController(session.getController());
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(AppActivity.PREFS, Context.MODE_PRIVATE);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The TTS engine reports its init, with English available or not. */
    void ttsInit(int status, boolean english) {
        if (english) {
            ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        }
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(status);
        idle();
    }

    /** The TTS engine reports the end of the sound cue. */
    void cueDone() {
        UtteranceProgressListener listener =
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getUtteranceProgressListener();
        listener.onDone("soundCueId");
        idle();
    }

    /**
     * Android broadcasts the phone state to the receivers that listen for it, handing a receiver
     * registered on the activity the activity itself (Robolectric hands it the base context);
     * the activity that a receiver starts gets the intent.
     */
    Intent phoneState(String state, String number) {
        Intent broadcast = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (receiver.intentFilter.hasAction(broadcast.getAction())) {
                boolean ownReceiver = receiver.broadcastReceiver.getClass().getEnclosingClass() == AppActivity.class;
                receiver.broadcastReceiver.onReceive(ownReceiver ? activity : receiver.context, broadcast);
            }
        }
        idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started != null) {
            controller.newIntent(started);
            idle();
        }
        return started;
    }

    /** The phone rings with a call from number; the app announces it and plays its cue. */
    void ring(String number) {
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, number);
        cueDone();
    }

    /** What the microphone hears. */
    void hear(String words) {
        activity.getSpeechRecognizer().hear(words);
        idle();
    }

    static String lastSpoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.TextView01)).getText().toString();
    }

    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }
}
