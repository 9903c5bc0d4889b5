/*
 * Robolectric tests of the activity's start-up: a first launch, a later launch, a recognizer
 * set-up that fails, and the text-to-speech trouble dialogs. Each test gets the activity through
 * App and, where needed, calls ttsInit with the status the text-to-speech engine reports. It then
 * checks shared preferences, the dialogs shown, the intents started and the recognizer's state.
 * Dialogs are read by their title or by the text of R.id.TextView02, and answered by clicking
 * R.id.OkButton or R.id.CancelButton.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import com.gallaria.voiceanswerfree.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Launch up to the recognizer, and the TTS trouble dialogs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The cast assumes the dialog's layout has a TextView with id TextView02 holding its message.
     */
    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.TextView02)).getText().toString();
    }

    @Test
    public void firstLaunchShowsHelpThenSetsUpTheRecognizer() {
        App app = new App();
        assertEquals(1, App.prefs().getInt("theme", 0));
        // With true the launch goes past the language check and stores tts_installed; with false,
        // as in ttsTroubleShowsItsDialogs, the dialog asking to install language data shows
        // instead.
        app.ttsInit(TextToSpeech.SUCCESS, true);

        assertTrue(App.prefs().getBoolean("tts_installed", false));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication())
                .hasReceiverForIntent(new Intent("android.intent.action.PHONE_STATE")));
        // The notification-access dialog is the first one shown, and Help comes after it.
        assertEquals("Notification access", App.title(ShadowDialog.getShownDialogs().get(0)));
        Dialog help = App.dialog();
        assertEquals("Help", App.title(help));
        // Until Help is dismissed, no recognizer is built and the action bar stays hidden.
        assertNull(app.activity.getSpeechRecognizer());
        assertFalse(app.activity.getActionBar().isShowing());

        // On a first run, OK on Help stores firstRun, builds the recognizer and shows the action
        // bar; the recognizer assets, menu.gram among them, are copied to external files.
        App.click(help, R.id.OkButton);
        assertTrue(App.prefs().getBoolean("firstRun", false));
        assertFalse(help.isShowing());
        assertNotNull(app.activity.getSpeechRecognizer());
        assertTrue(app.activity.getActionBar().isShowing());
        assertTrue(new File(app.activity.getExternalFilesDir(null), "sync/models/grammar/menu.gram").isFile());
    }

    @Test
    public void laterLaunchSetsUpAtOnceAndShowsTheNotificationWhenEnabled() {
        // The flag must be stored before the launch, because the notification is checked right
        // after start-up.
        App.prefs().edit().putBoolean("enabled", true).commit();
        App app = App.ready();
        assertNull(App.dialog());
        assertTrue(app.activity.isSphinxCompleted());
        NotificationManager manager = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(manager).getNotification(KillNotificationService.NOTIFICATION_ID));
    }

    @Test
    public void recognizerSetUpFailureShowsErrorWhoseOkFinishes() throws Exception {
        // Storage where the recognizer's assets go is taken by a file, so they can't be copied.
        assertTrue(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "sync").createNewFile());
        // With a plain file named sync in place, the copy cannot create the folders it needs, so
        // set-up fails and an error dialog shows.
        App app = App.ready();
        Dialog error = App.dialog();
        assertEquals("The speech recognizer could not be set up.", message(error));
        assertFalse(app.activity.isSphinxCompleted());
        App.click(error, R.id.OkButton);
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void ttsTroubleShowsItsDialogs() {
        App failed = new App();
        failed.ttsInit(TextToSpeech.ERROR, false);
        assertEquals("Text-to-speech could not be started.", message(App.dialog()));
        App.click(App.dialog(), R.id.OkButton);
        assertTrue(failed.activity.isFinishing());

        // A fresh App for the second case, so the activity finished above does not carry over.
        App app = new App();
        app.ttsInit(TextToSpeech.SUCCESS, false);
        Dialog require = App.dialog();
        assertEquals("The text-to-speech engine needs English language data. Install it now?", message(require));
        // tts_installed stays false because OK only starts the installer and the language is still
        // missing.
        App.click(require, R.id.OkButton);
        Intent install = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, install.getAction());
        assertFalse(App.prefs().getBoolean("tts_installed", false));

        // A second report without language data, after an install was asked for, shows the waiting
        // dialog instead of asking again.
        app.ttsInit(TextToSpeech.SUCCESS, false);
        Dialog waiting = App.dialog();
        assertEquals("Information", App.title(waiting));
        // Cancel starts the installer again and keeps the activity open; only OK finishes it.
        App.click(waiting, R.id.CancelButton);
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA,
                shadowOf(app.activity).getNextStartedActivity().getAction());
        assertFalse(app.activity.isFinishing());
        App.click(waiting, R.id.OkButton);
        assertTrue(app.activity.isFinishing());
    }
}
