package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gallaria.voiceanswerfree.R;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Starts the app in its host: Robolectric builds AppActivity from the launcher intent, the TTS
 * engine reports init with English available, and what the screen then shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.gallaria.voiceanswerfree", AppActivity.class.getName());
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class, launcher).setup();
        AppActivity activity = controller.get();
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Screen: " + activity.getWindow().getDecorView().findFocus());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + ((TextView) dialog.findViewById(R.id.TextView01)).getText());
            System.out.println("  " + ((TextView) dialog.findViewById(R.id.TextView02)).getText());
        }
        System.out.println("Action bar showing: " + activity.getActionBar().isShowing());
        ListView settings = (ListView) activity.findViewById(R.id.preference_list);
        for (int i = 0; i < settings.getAdapter().getCount(); i++) {
            View row = settings.getAdapter().getView(i, null, settings);
            TextView title = (TextView) row.findViewById(R.id.list_item_entry_title);
            if (title == null) {
                title = (TextView) row.findViewById(R.id.list_item_section_text);
            }
            System.out.println("Settings row: " + title.getText());
        }
    }
}
