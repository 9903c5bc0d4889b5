/*
 * Prints, rather than asserts, what a first launch shows: the focused view, the title and body of
 * any showing dialog, whether the action bar is showing, and each row title of the settings list,
 * which stays hidden. It uses new App() instead of ready(), so firstRun and notification access
 * stay as a fresh install has them.
 */
package org.cocos2dx.cpp;

import android.app.Dialog;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gallaria.voiceanswerfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: AppActivity built from the launcher intent, the TTS engine reporting init with
 * English available, then what the screen shows, printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        App app = new App();
        app.ttsInit(TextToSpeech.SUCCESS, true);
        AppActivity activity = app.activity;

        System.out.println("Focused view: " + activity.getCurrentFocus().getClass().getSimpleName());
        Dialog dialog = App.dialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + App.title(dialog));
            System.out.println("  " + ((TextView) dialog.findViewById(R.id.TextView02)).getText());
        }
        System.out.println("Action bar showing: " + activity.getActionBar().isShowing());
        ListView settings = (ListView) activity.findViewById(R.id.preference_list);
        // Each row is built through the adapter with no recycled view. Entry rows carry an entry
        // title and section headers carry a section text, so the lookup falls back to the second.
        for (int i = 0; i < settings.getAdapter().getCount(); i++) {
            View row = settings.getAdapter().getView(i, null, settings);
            TextView title = (TextView) row.findViewById(R.id.list_item_entry_title);
            if (title == null) {
                title = (TextView) row.findViewById(R.id.list_item_section_text);
            }
            System.out.println("Settings row (hidden panel): " + title.getText());
        }
    }
}
