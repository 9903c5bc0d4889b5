/*
 * Carries out UI requests on the thread whose looper this handler was created on. A caller posts a
 * Message whose what is one of the HANDLER_ constants and whose obj holds the payload, and
 * handleMessage passes it to a private method. Visibility requests expect obj to be a Boolean, and
 * dialog requests expect a DialogMessage or CustomMessage. The activity is held weakly and fetched
 * again for each message. The last dialog shown is remembered so that a later
 * HANDLER_DISMISS_DIALOG can close it, and ActionBar listeners are told only when the bar is
 * shown.
 */
package org.cocos2dx.cpp;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Handler to show and hide UI Elements like dialogs or ActionBar
 *
 */
public class UIHandler extends Handler {

    /**
     * Message codes matched against msg.what in handleMessage. Each must stay distinct, and any
     * other value goes to the base Handler, which does nothing with it.
     */
    public static final int HANDLER_SHOW_DIALOG = 1;
    public static final int HANDLER_ACTIONBAR_VISIBILITY = 2;
    public static final int HANDLER_SETTINGS_VISIBILITY = 3;
    public static final int HANDLER_HOME_VISIBILITY = 4;
    public static final int HANDLER_SHOW_CUSTOM_LIST_DIALOG = 5;
    public static final int HANDLER_SHOW_EDIT_DIALOG = 6;
    public static final int HANDLER_SPEECH_RECOGNIZER = 7;
    public static final int HANDLER_DISMISS_DIALOG = 8;
    public static final int HANDLER_SHOW_MENU = 9;
    public static final int HANDLER_STOP_SPEECH_RECOGNIZER = 10;
    public static final int HANDLER_SHOW_APPRATER = 11;

    /**
     * Weak, so a queued message does not keep the activity reachable. get() returns null once the
     * activity is collected, and every handler method below uses the result directly, so messages
     * must only arrive while the activity exists.
     */
    private final WeakReference<Cocos2dxActivity> mActivity;

    /**
     * Notified in insertion order by notifyABListeners. A listener added twice is called twice.
     */
    private List<ABVisibilityListener> mListener = new ArrayList<ABVisibilityListener>();

    /**
     * Set by showDialog, showEditDialog and showCustomPrefListDialog. A new dialog replaces the
     * reference without dismissing the earlier one, and only dismissCurrentDialog clears it.
     */
    private Dialog mCurrentDialog;

    /**
     * Wrapper to pass data to custom list dialog
     *
     */
    public static class CustomMessage extends DialogMessage{

        public String mDefaultValue;
        /**
         * String-array resource IDs read by showCustomPrefListDialog: mResourceID gives the array
         * passed as keys and mValuesID the array passed as values, so the two should line up by
         * index.
         */
        public Integer mResourceID;
        public Integer mValuesID;

        /**
         * Only the title goes through the parent constructor. mKey is assigned afterwards because
         * that four-argument constructor resets it to null.
         */
        public CustomMessage(String key, String defaultValue, String title, Integer resourceID, Integer valuesID) {
            super(title, null, null, null);

            mKey = key;
            mDefaultValue = defaultValue;
            mResourceID = resourceID;
            mValuesID = valuesID;
        }

    }

    /**
     * Payload for HANDLER_SHOW_DIALOG and HANDLER_SHOW_EDIT_DIALOG. When mPositiveListener is
     * null, the receiving method installs an ok handler that dismisses the dialog.
     */
    public static class DialogMessage {

        public String mTitle;
        public String mMessage;
        public String mOkText;
        public String mCancelText;
        public String mKey;
        public OnClickListener mPositiveListener;
        public OnClickListener mNegativeListener;

        /**
         * Short form for an ok-only dialog: cancel text and negative listener stay null, so
         * showDialog never calls hideCancelButton for it.
         */
        public DialogMessage(String title, String message, String okText, OnClickListener positiveListener) {
            mTitle = title;
            mMessage = message;
            mOkText = okText;
            mPositiveListener = positiveListener;
            mKey = null;
        }

        public DialogMessage(String title, String message, String okText, String cancelText, OnClickListener positiveListener, OnClickListener negativeListener, String key) {
            mTitle = title;
            mMessage = message;
            mOkText = okText;
            mCancelText = cancelText;
            mPositiveListener = positiveListener;
            mNegativeListener = negativeListener;
            mKey = key;
        }

    }

    public UIHandler(Cocos2dxActivity activity) {
        mActivity = new WeakReference<Cocos2dxActivity>(activity);
    }

    @Override
    public void handleMessage(Message msg) {

        // Each code maps to exactly one method. Codes with a Boolean payload unbox msg.obj, so a
        // null obj throws there.
        switch (msg.what) {
            case HANDLER_SHOW_DIALOG:
                showDialog(msg);
                break;
            case HANDLER_ACTIONBAR_VISIBILITY:
                actionBarVisibility(msg);
                break;
            case HANDLER_SETTINGS_VISIBILITY:
                settingsVisibility(msg);
                break;
            case HANDLER_HOME_VISIBILITY:
                homeVisibility(msg);
                break;
            case HANDLER_SHOW_CUSTOM_LIST_DIALOG:
                showCustomPrefListDialog(msg);
                break;
            case HANDLER_SHOW_EDIT_DIALOG:
                showEditDialog(msg);
                break;
            case HANDLER_SPEECH_RECOGNIZER:
                runSpeechRecognizer(msg);
                break;
            case HANDLER_STOP_SPEECH_RECOGNIZER:
                stopSpeechRecognizer(msg);
                break;
            case HANDLER_DISMISS_DIALOG:
                dismissCurrentDialog();
                break;
            case HANDLER_SHOW_MENU:
                popupMenuVisibility(msg);
                break;
            case HANDLER_SHOW_APPRATER:
                showAppRater();
                break;
            default:
                super.handleMessage(msg);
        }
    }

    /**
     * Adds a listener which is notified about ActionBar visibility changes to the list of listeners.
     * @param listener Listener to add
     */
    public void addActionBarListener(ABVisibilityListener listener) {
        mListener.add(listener);
    }

    /**
     * Displays the App Rater Dialog
     */
    private void showAppRater(){
        // The cast requires the handler to be built with an AppActivity. The same holds for the
        // speech, menu and settings messages.
        final AppActivity theActivity = (AppActivity)mActivity.get();
        RateDialog rateDialog = new RateDialog(theActivity);
        rateDialog.show();
    }
    /**
     * Runs the Speech Recognizer in the cocos2dx activity
     * @param msg
     */
    private void runSpeechRecognizer(Message msg) {
        final AppActivity theActivity = (AppActivity)mActivity.get();
        theActivity.getSpeechRecognizer().startListening("menu");
    }

    /**
     * Stops Speech Recognizer immediately
     *
     * @param msg
     */
    private void stopSpeechRecognizer(Message msg){
        final AppActivity theActivity = (AppActivity)mActivity.get();
        theActivity.getSpeechRecognizer().stop();
    }

    /**
     * Enables/disables the home button for the cocos2dx activity
     * @param msg
     */
    private void homeVisibility(Message msg) {
        final Cocos2dxActivity theActivity = mActivity.get();
        // msg.obj must be a non-null Boolean, because it is unboxed when passed to the ActionBar
        // calls.
        final Boolean show = (Boolean) msg.obj;

        // One flag drives both calls, so enabling the home button and showing the up arrow always
        // change together.
        theActivity.getSupportActionBar().setHomeButtonEnabled(show);
        theActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(show);

    }

    private void popupMenuVisibility(Message msg){
        final AppActivity theActivity = (AppActivity)mActivity.get();
        final Boolean show = (Boolean) msg.obj;

        if(show){
            // The focused view, if any, is handed to the menu's show call. Hiding needs no view.
            theActivity.getCustomMenu().show(theActivity.getCurrentFocus());
        }
        else{
            theActivity.getCustomMenu().hide();
        }
    }

    /**
     * Shows/hides voice recognition setting in the OptionsMenu
     * @param msg
     */
    private void settingsVisibility(Message msg) {
        final Cocos2dxActivity theActivity = mActivity.get();
        final Boolean show = (Boolean) msg.obj;
        ((AppActivity) theActivity).setNotInSettingsFlag(!show);
        // The menu is invalidated after the flag changes so that it is rebuilt with the new value.
        // The flag is the inverse of show: showing settings sets the not-in-settings flag to
        // false.
        theActivity.supportInvalidateOptionsMenu();

        ((AppActivity) theActivity).showLinearLayout(show);
    }

    /**
     * Shows/hides ActionBar
     * @param msg
     */
    private void actionBarVisibility(Message msg) {
        final Cocos2dxActivity theActivity = mActivity.get();
        final Boolean show = (Boolean) msg.obj;

        // Listeners hear only about the bar being shown. Hiding it notifies nobody.
        if (show) {
            theActivity.getSupportActionBar().show();
            notifyABListeners();
        } else {
            theActivity.getSupportActionBar().hide();
        }
    }

    /**
     * Creates a custom list dialog with the specified resource id for value texts with different keys
     * @param msg Message including resource id, default value and key the value is stored
     */
    private void showCustomPrefListDialog(Message msg) {
        final Cocos2dxActivity theActivity = mActivity.get();
        final CustomMessage dialogMessage = (CustomMessage) msg.obj;

        // Both arrays come from the IDs in the CustomMessage. A null ID throws when it is unboxed
        // to int for getTextArray.
        CharSequence keys[] = theActivity.getResources().getTextArray(dialogMessage.mResourceID);
        CharSequence values[] = theActivity.getResources().getTextArray(dialogMessage.mValuesID);

        CustomListDialog customListDialog = new CustomListDialog(theActivity,keys,values,dialogMessage.mKey, dialogMessage.mDefaultValue);
        // Stored before show so a later dismiss message can close this dialog.
        mCurrentDialog = customListDialog;
        customListDialog.setTitleText(dialogMessage.mTitle);
        customListDialog.show();
    }

    /**
     * Helper to create a dialog and display it
     * @param customDialog Specifies the dialog view
     * @param dialogMessage Gives button texts and the title
     */
    private void buildDialog(CustomDialog customDialog, DialogMessage dialogMessage) {
        // Texts are applied and the dialog is shown in one step, so callers must attach listeners
        // and content before calling. A null cancel text is passed on as it is.
        customDialog.setTitleText(dialogMessage.mTitle);
        customDialog.setOkButtonText(dialogMessage.mOkText);
        customDialog.setCancelButtonText(dialogMessage.mCancelText);

        customDialog.show();
    }

    /**
     * Creates a dialog and fills it with the given message
     * @param msg Message which will be shown inside the dialog
     */
    private void showDialog(Message msg) {
        final Cocos2dxActivity theActivity = mActivity.get();
        final DialogMessage dialogMessage = (DialogMessage) msg.obj;

        // The second argument is false here and true in showEditDialog, which is the only
        // difference in how the two dialogs are constructed.
        final CustomDialog customDialog = new CustomDialog(theActivity,false);
        mCurrentDialog = customDialog;
        customDialog.setMsgText(dialogMessage.mMessage);

        customDialog.setNegativeClickListener(dialogMessage.mNegativeListener);
        // The cancel button is touched only when a negative listener is supplied. Otherwise it
        // keeps the dialog's default state.
        if(dialogMessage.mNegativeListener != null) {
            customDialog.hideCancelButton(false);
        }

        // Without a caller listener, ok just dismisses the dialog.
        if(dialogMessage.mPositiveListener == null) {
            customDialog.setPositiveClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    customDialog.dismiss();
                }
            });
        } else {
            customDialog.setPositiveClickListener(dialogMessage.mPositiveListener);
        }

        buildDialog(customDialog, dialogMessage);
    }

    /**
     * Creates a dialog containing an EditText, fills it with the message and saves the
     * ok click in the shared preferences if ok is clicked.
     * @param msg Message including default message and preferences key
     */
    private void showEditDialog(Message msg) {
        final Cocos2dxActivity theActivity = mActivity.get();
        final DialogMessage dialogMessage = (DialogMessage) msg.obj;
        final CustomDialog customDialog = new CustomDialog(theActivity, true);
        mCurrentDialog = customDialog;

        // The value already stored under mKey takes priority, and mMessage is only the fallback
        // when nothing is stored. For example, if the key holds "hi", the field shows "hi"
        // whatever mMessage says.
        SharedPreferences pref = theActivity.getSharedPreferences("vaprefs", Context.MODE_PRIVATE);
        String message = pref.getString(dialogMessage.mKey, dialogMessage.mMessage);

        customDialog.setEditText(message);
        customDialog.setKey(dialogMessage.mKey);

        if(dialogMessage.mPositiveListener == null) {
            customDialog.setPositiveClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The default ok handler sets the ok-click flag before dismissing. A
                    // caller-supplied positive listener replaces this handler, so the flag is not
                    // set on that path.
                    customDialog.setOnOkClick(true);
                    customDialog.dismiss();
                }
            });
        } else {
            customDialog.setPositiveClickListener(dialogMessage.mPositiveListener);
        }

        // Unlike showDialog, a missing negative listener here still changes the cancel button and
        // installs a handler that only dismisses.
        if(dialogMessage.mNegativeListener == null) {
            customDialog.hideCancelButton(false);
            customDialog.setNegativeClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    customDialog.dismiss();
                }
            });
        } else {
            customDialog.setNegativeClickListener(dialogMessage.mNegativeListener);
        }

        buildDialog(customDialog, dialogMessage);
    }

    /**
     * Helper to dismiss a dialog
     */
    private void dismissCurrentDialog() {
        // Does nothing when no dialog is tracked. Clearing the field afterwards makes a repeated
        // dismiss message harmless.
        if (mCurrentDialog != null) {
            mCurrentDialog.dismiss();
            mCurrentDialog = null;
        }
    }

    /**
     * Notifies all listeners that the ActionBar visibility has changed
     */
    private void notifyABListeners() {
        // Iterates the ArrayList directly, so a listener that adds another listener during
        // visibilityChange triggers ConcurrentModificationException.
        for (ABVisibilityListener listener : mListener) {
            listener.visibilityChange();
        }
    }

}
