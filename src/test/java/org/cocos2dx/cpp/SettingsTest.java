/*
 * Checks the activity's interface around the voice-answer core, each test starting from
 * App.ready(). It covers the hidden settings panel and the rows that write to shared preferences,
 * the theme switch and dialog backgrounds, the popup menu, the launch counting behind the rate
 * prompt, the banner ad and the back key. Results are read from preferences, from Robolectric's
 * latest dialog and popup window, and from the private mAdView field through reflection.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.gallaria.voiceanswerfree.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/** Settings panel, theme, help, popup menu, rating prompt, banner ad, back key. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private App mApp;
    private AppActivity mActivity;

    @Before
    public void readyApp() {
        mApp = App.ready();
        mActivity = mApp.activity;
    }

    /**
     * mAdView is private, so it is read by reflection, and renaming the field breaks these tests.
     */
    private View ad() {
        return ReflectionHelpers.getField(mActivity, "mAdView");
    }

    /**
     * Clicks the item through the activity's options handling, as a tap would, then drains the
     * looper.
     */
    private void menuItem(int id) {
        shadowOf(mActivity).clickMenuItem(id);
        App.idle();
    }

    /** Taps a settings row, as the list does once the row is drawn. */
    private void tapRow(int position) {
        ListView rows = (ListView) mActivity.findViewById(R.id.preference_list);
        // The row view is built fresh from the adapter because the list is never laid out; the
        // position also serves as the id.
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        App.idle();
    }

    private static int background(Dialog dialog, int layout) {
        // Compares drawables by the resource they were created from, so themes can be checked as
        // resource ids.
        return shadowOf(dialog.findViewById(layout).getBackground()).getCreatedFromResId();
    }

    @Test
    public void settingsPanelOpensFromTheActionBarAndHomeCloses() {
        // The panel is the list's parent. Opening it hides the ad and the settings and help
        // actions, and home reverses both.
        View panel = (View) mActivity.findViewById(R.id.preference_list).getParent();
        menuItem(R.id.action_settings);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.GONE, ad().getVisibility());
        Menu menu = shadowOf(mActivity).getOptionsMenu();
        // Called by hand so item visibility is worked out again for the panel's current state.
        mActivity.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_settings).isVisible());
        assertFalse(menu.findItem(R.id.action_help).isVisible());

        menuItem(android.R.id.home);
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.VISIBLE, ad().getVisibility());
        mActivity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_theme).isVisible());
    }

    @Test
    public void listRowStoresThePickAndCancelStoresNothing() {
        // Row 1 opens the Number of tries list, checked at position 2. Picking position 4 stores
        // "5" and closes the dialog.
        tapRow(1);
        Dialog list = App.dialog();
        assertEquals("Number of tries", ((TextView) list.findViewById(R.id.TextViewTitle)).getText());
        ListView entries = (ListView) list.findViewById(R.id.custom_preference_list);
        assertEquals(2, entries.getCheckedItemPosition());
        entries.performItemClick(null, 4, 4);
        App.idle();
        assertFalse(list.isShowing());
        assertEquals("5", App.prefs().getString("nooftries", null));

        // Row 3 opens the answer-option list, and cancel leaves answeroption unset.
        tapRow(3);
        App.dialog().findViewById(R.id.custom_pref_list_cancel_button).performClick();
        App.idle();
        assertNull(App.prefs().getString("answeroption", null));
    }

    @Test
    public void smsRowStoresItsTextOnOkOnly() {
        // Row 4 edits sms_message, filled in with the default text. Typed text is stored only on
        // OK.
        tapRow(4);
        Dialog edit = App.dialog();
        EditText text = (EditText) edit.findViewById(R.id.EditPrefTextView);
        assertEquals("Sorry, I can't answer your call now.", text.getText().toString());
        text.setText("Driving");
        App.click(edit, R.id.CancelButton);
        assertNull(App.prefs().getString("sms_message", null));

        tapRow(4);
        edit = App.dialog();
        ((EditText) edit.findViewById(R.id.EditPrefTextView)).setText("Driving");
        App.click(edit, R.id.OkButton);
        assertFalse(edit.isShowing());
        assertEquals("Driving", App.prefs().getString("sms_message", null));
    }

    @Test
    public void checkboxRowsStoreTheirStateButTtsInstalledOnlyShows() {
        // Each tap flips the stored boolean, so row 2 turns the speakerphone on and later off
        // again. Row 5 sets disable_vr, row 10 sets tts_installed, and row 9 only opens About.
        tapRow(2);
        assertTrue(App.prefs().getBoolean("use_speakerphone", false));
        tapRow(5);
        assertTrue(App.prefs().getBoolean("disable_vr", false));
        tapRow(2);
        assertFalse(App.prefs().getBoolean("use_speakerphone", true));
        tapRow(10);
        assertTrue(App.prefs().getBoolean("tts_installed", false));

        tapRow(9);
        assertEquals("About", App.title(App.dialog()));
    }

    @Test
    public void themeFlipsAndDialogsTakeItsBackground() {
        // Starting from theme 1, the help dialog has the orange gradient; after action_theme
        // stores 2, the next help dialog has the green one.
        App.prefs().edit().putInt("theme", 1).commit();
        menuItem(R.id.action_help);
        assertEquals(R.drawable.linear_orange_gradient, background(App.dialog(), R.id.dialog_alert_linearlayout));
        App.click(App.dialog(), R.id.OkButton);

        menuItem(R.id.action_theme);
        assertEquals(2, App.prefs().getInt("theme", 0));
        assertEquals(2, AppActivity.getCurrentTheme());
        menuItem(R.id.action_help);
        Dialog help = App.dialog();
        assertEquals("Help", App.title(help));
        assertEquals(R.drawable.linear_green_gradient, background(help, R.id.dialog_alert_linearlayout));
        App.click(help, R.id.OkButton);
        assertFalse(help.isShowing());
    }

    @Test
    public void popupMenuShowsTheCaptionsAndRunsThePickedOne() {
        // doMenu shows three rows with one caption each, and the last row gets a different
        // selector background.
        mActivity.doMenu();
        App.idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        TableLayout table = (TableLayout) popup.getContentView().findViewById(R.id.custom_menu_table);
        assertEquals(3, table.getChildCount());
        String[] captions = {"Settings", "Theme", "Help"};
        for (int i = 0; i < 3; i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            assertEquals(1, row.getChildCount());
            assertEquals(captions[i], ((TextView) row.getChildAt(0).findViewById(R.id.custom_menu_item_caption)).getText());
        }
        View last = ((TableRow) table.getChildAt(2)).getChildAt(0);
        assertEquals(R.drawable.custom_menu_selector_tr, shadowOf(last.getBackground()).getCreatedFromResId());

        ((TableRow) table.getChildAt(1)).getChildAt(0).performClick();
        App.idle();
        assertFalse(popup.isShowing());
        assertEquals(2, AppActivity.getCurrentTheme());

        // A second doMenu while the popup is showing closes it instead of opening another.
        mActivity.doMenu();
        App.idle();
        mActivity.doMenu();
        App.idle();
        assertFalse(mActivity.getCustomMenu().isShowing());
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void ratePromptFromTheSeventhLaunchAfterThreeDays() {
        // The prompt needs both conditions. The seventh launch without three days passed shows
        // nothing; after the clock moves three days, the sixth launch shows nothing and the
        // seventh shows the prompt.
        App.prefs().edit().putLong("launch_count", 6).commit();
        App.ready();
        assertEquals(7, App.prefs().getLong("launch_count", 0));
        assertNull(App.dialog());

        App.prefs().edit().putLong("launch_count", 5).commit();
        ShadowSystemClock.advanceBy(Duration.ofDays(3));
        App.ready();
        assertNull(App.dialog());
        App.ready();
        Dialog rate = App.dialog();
        // Remind closes the prompt, and the next launch prompts again.
        App.click(rate, R.id.RemindButton);
        assertFalse(rate.isShowing());

        App later = App.ready();
        // Rate opens the store page for the package, and the next launch still prompts.
        App.click(App.dialog(), R.id.RateButton);
        assertEquals("market://details?id=com.gallaria.voiceanswerfree",
                shadowOf(later.activity).getNextStartedActivity().getDataString());

        App.ready();
        // After No sets dontshowagain the count stops: the last launch leaves it at 9, the value
        // the launch before reached.
        App.click(App.dialog(), R.id.NoButton);
        assertTrue(App.prefs().getBoolean("dontshowagain", false));
        App.ready();
        assertEquals(9, App.prefs().getLong("launch_count", 0));
    }

    @Test
    public void bannerAdSitsAtTheBottomAndShowsAndHides() {
        // The ad carries a nonzero ALIGN_PARENT_BOTTOM rule. hideAd and showAd are static and each
        // is followed by idle, so any change they post can run. Hiding uses INVISIBLE, where the
        // settings panel uses GONE.
        assertTrue(((RelativeLayout.LayoutParams) ad().getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM] != 0);
        assertEquals(View.VISIBLE, ad().getVisibility());
        AppActivity.hideAd();
        App.idle();
        assertEquals(View.INVISIBLE, ad().getVisibility());
        AppActivity.showAd();
        App.idle();
        assertEquals(View.VISIBLE, ad().getVisibility());
    }

    @Test
    public void backKeyIsConsumed() {
        // A full back press, down then up, leaves the activity running.
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(mActivity.isFinishing());
    }
}
