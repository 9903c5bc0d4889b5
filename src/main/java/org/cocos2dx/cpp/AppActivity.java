/*
 * Hosts the game-engine view and runs a hands-free call flow: when an intent with a
 * "ServiceCalling" extra of "true" arrives, the caller's name is spoken by text-to-speech, an
 * earcon follows, and a recognized "yes", "no" or "message" answers the call, ends it, or rejects
 * it with an SMS. Utterance ids chain the steps: "theUtId" finishing plays the earcon, and
 * "soundCueId" finishing starts listening or, after an error or with recognition disabled, applies
 * the stored answer option. Startup runs in order: text-to-speech initialisation calls back
 * onSuccessfulInit, which registers the phone-state receiver and launches the background
 * recognizer setup, whose success calls sphinxCompleted. Settings live in the "vaprefs" shared
 * preferences, and UI changes are posted as messages to a UIHandler; the static methods reach the
 * single instance saved in onCreate.
 */
package org.cocos2dx.cpp;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.android.internal.telephony.ITelephony;
import com.gallaria.voiceanswerfree.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import edu.cmu.pocketsphinx.Assets;
import edu.cmu.pocketsphinx.Hypothesis;
import edu.cmu.pocketsphinx.RecognitionListener;
import edu.cmu.pocketsphinx.SpeechRecognizer;
import edu.cmu.pocketsphinx.SpeechRecognizerSetup;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxRenderer;

import root.gast.speech.tts.TextToSpeechInitializer;
import root.gast.speech.tts.TextToSpeechStartupListener;

public class AppActivity extends Cocos2dxActivity implements TextToSpeechStartupListener,
		OnSharedPreferenceChangeListener, CustomMenu.OnMenuItemSelectedListener, RecognitionListener, ABVisibilityListener {

	public static final String KWS_SEARCH = "keyword";
	/**
	 * Name under which setupRecognizer registers the keyword search built from the menu grammar
	 * file.
	 */
	public static final String MENU_SEARCH = "menu";
	/**
	 * Name of the private shared-preferences file that every setting here is read from and written
	 * to; the keys match those of the settings list rows.
	 */
	public static final String PREFS = "vaprefs";
	private static final String TAG = "VoiceAnswerFree";
	/**
	 * Instance saved in onCreate; the static helpers near the end dereference it, so onCreate must
	 * have run before any of them is called.
	 */
	private static AppActivity mActivity;

	private FrameLayout mFramelayout;
	private AdView mAdView;

	private CustomMenu mMenu;
	private LinearLayout mLayout = null;
	private LinearLayout mMainLayout = null;
	private LinearLayout mLinearLayout = null; // Linear layout for listview
	private ArrayList<Item> mItems;
	private EntryAdapter mSettingAdapter;

	private Tracker mTracker;
	private TextToSpeech mTTS;
	/**
	 * Stream volumes saved by speakCallerName before it raises music and mutes the ringer;
	 * restoreVolume writes them back.
	 */
	private int mCurrentMusicVol;
	private int mCurrentRingVol;
	
	/**
	 * Theme number persisted under "theme": 1 or 2 in use, with -1 read as absent in onCreate;
	 * changeTheme flips between the two.
	 */
	private AtomicInteger mCurrentTheme = new AtomicInteger(0);
	/**
	 * In-memory enabled flag, seeded from the notifier in sphinxCompleted and toggled by
	 * setVoiceAnswerStatus; getEnableStatus reads the stored preference instead of this field.
	 */
	private AtomicBoolean mEnableVoiceAnswer = new AtomicBoolean(false);
	/**
	 * False while the settings screen is open; onPrepareOptionsMenu hides the settings, theme and
	 * help actions then.
	 */
	private AtomicBoolean mNotInSettings = new AtomicBoolean(true);
	
	private SharedPreferences mSharedPreferences;
	private VoiceAnswerNotifier mNotifier;
	
	/**
	 * Set once the background recognizer setup has finished without an exception.
	 */
	private AtomicBoolean mSphinxCompleted = new AtomicBoolean(false);
	/**
	 * True between speakCallerName changing the stream volumes and restoreVolume putting them
	 * back, so a repeated prompt in the same call does not save the already altered levels as the
	 * originals.
	 */
	private AtomicBoolean mDirtyVolume = new AtomicBoolean(false);
	/**
	 * Set by speakError so that, once the error phrase and earcon finish, onDone applies the
	 * answer option instead of listening again; cleared when the service reports that the call
	 * event ended.
	 */
	private AtomicBoolean mError = new AtomicBoolean(false);
	
	/**
	 * Recognition timeout in milliseconds: the "speechtimeoutoption" string in seconds times 1000,
	 * so the default "8" gives 8000.
	 */
	private AtomicInteger mSpeechTimeOut = new AtomicInteger(0);
	/**
	 * Allowed retries parsed from "nooftries"; performRetryOps re-reads it before each decision.
	 */
	private AtomicInteger mNoOfTries = new AtomicInteger(0);
	private Handler mHandler = new Handler();
	private Runnable mTimeoutRunnable ;
	/**
	 * Keeps onDone from posting a second timeout while one exists for the current prompt; reset
	 * for each new intent and each retry.
	 */
	private AtomicBoolean mTimeOutRunnableCreated = new AtomicBoolean(false);
	private SpeechRecognizer mRecognizer;
	/**
	 * Set just before handleCall tries to answer, so the phone-state receiver can tell that the
	 * next off-hook change came from this app and apply the speakerphone setting once.
	 */
	private AtomicBoolean callFromApp = new AtomicBoolean(false);
	/**
	 * When true, final results are ignored and partial results cancel the recognizer; set by the
	 * on-screen buttons and when the call event ends.
	 */
	private AtomicBoolean mStopSpeech = new AtomicBoolean(false);
	/**
	 * Failed recognitions for the current call, compared with mNoOfTries; reset on a keyword match
	 * or once the limit is reached.
	 */
	private int mRetries = 0;
	private String mCallerName;
	private String mCallerNo;
	private String mRejectMsg;
	/**
	 * Words compared with the whole recognized hypothesis in onResult: index 0 answers, 1 ends the
	 * call, 2 rejects with an SMS; filled in onSuccessfulInit.
	 */
	private String[] mKeywords = new String[3];
	
	private UIHandler mUIHandler;
	
	/**
	 * Posts the delayed speakerphone switch from enableSpeakerPhone.
	 */
	private final Handler mSpeakerHandler = new Handler();
	private TextToSpeechInitializer mTTSInit;

	@Override
	public void visibilityChange() {
	}

	/**
	 * Drops any pending timeout callback; synchronized with createTimeoutRunnableCB on this
	 * instance so the field and the posted callback change together.
	 */
	private synchronized void removeTimeoutRunnableCB() {
		mHandler.removeCallbacks(mTimeoutRunnable);
		mTimeoutRunnable = null;
	}
	
	/**
	 * Reads the timeout setting afresh so a changed value applies to the next prompt, then posts
	 * the callback after that many milliseconds, for example "8" gives 8000.
	 */
	private synchronized void createTimeoutRunnableCB() {
		mTimeoutRunnable = new OnTimeoutRunnable(this);
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		mSpeechTimeOut.set( 1000 * Integer.parseInt(prefs.getString("speechtimeoutoption", "8")));
		mHandler.postDelayed(mTimeoutRunnable, mSpeechTimeOut.get());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Loads the pocketsphinx native library ahead of the engine setup in super.onCreate.
		try
		{
			System.loadLibrary("pocketsphinx_jni");
		}
		catch (Exception e)
		{
			Log.d("VoiceAnswerFree", "unable to load pocketsphinx_jni");
		}
		
		super.onCreate(savedInstanceState);
		// Saved right after the base setup so the static helpers below can reach this instance.
		mActivity = this;

		AnalyticsApplication application = (AnalyticsApplication)getApplication();
		mTracker = application.getDefaultTracker();
		mUIHandler = new UIHandler(this);
		mUIHandler.addActionBarListener(this);
		
		//Setting up current theme
		mSharedPreferences = getSharedPreferences(PREFS, MODE_PRIVATE);
		// -1 marks a launch with no stored theme; theme 1 is then written and used.
		mCurrentTheme.set(mSharedPreferences.getInt("theme", -1));
		if(mCurrentTheme.get() < 0)
		{
			SharedPreferences.Editor e = mSharedPreferences.edit();
			e.putInt("theme", 1);
			e.commit();
			mCurrentTheme.set(1);
		}
		
		// The string preferences are parsed as integers here; the speech timeout is kept in
		// milliseconds.
		mSpeechTimeOut.set(1000 * Integer.parseInt(mSharedPreferences.getString("speechtimeoutoption", "8")));
		mNoOfTries.set(Integer.parseInt(mSharedPreferences.getString("nooftries", "3")));
		// Default rejection text, used until an "sms_message" value is stored.
		mRejectMsg = mSharedPreferences.getString("sms_message", "Sorry, I can't answer your call now.");
		
		//The following call is used to register the onSharedPreferenceChanged listener
		mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
		// Starts text-to-speech initialisation; the rest of the startup continues from its
		// listener callbacks.
		initialize();
		
		//Initialising popup menu
		mMenu = new CustomMenu(this, this, getLayoutInflater());
		mMenu.setHideOnSelect(true);
		mMenu.setItemsPerLineInPortraitOrientation(1);
		// Menu ids follow the order of the settings_values array, which MenuItemSelectedEvent
		// relies on.
		loadMenuItems();
		
		//Initialising action bar
		showActionBar(false);
		sendScreenImageName();
	}
	
	/**
	 * Reports one screen view to analytics under the name "Image~Main-Screen".
	 */
	private void sendScreenImageName() {
        String name = "Main-Screen";
        Log.i(TAG, "Setting screen name: " + name);
        mTracker.setScreenName("Image~" + name);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
	
	private void loadMenuItems() {
		ArrayList<CustomMenuItem> menuItems = new ArrayList<CustomMenuItem>();
		CharSequence[] menu_entries = getResources().getTextArray(R.array.settings_values);
		// Ids are 1-based: array entry i-1 gets id i, so three entries get ids 1, 2 and 3.
		for (int i = 1; i <= menu_entries.length; i++)  {
			CustomMenuItem cmi = new CustomMenuItem();
			cmi.setCaption(menu_entries[i-1].toString());
			cmi.setId(i);
			menuItems.add(cmi);
		}
		
		// Items are replaced only while the menu is closed; an exception from setMenuItems is
		// shown as an alert carrying its message.
		if (!mMenu.isShowing())  {
			try {
				mMenu.setMenuItems(menuItems);
			} catch (Exception e) {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle("Corrupted menu items!");
				alert.setMessage(e.getMessage());
				alert.show();
			}
				
		}
	}

	public void setNotInSettingsFlag(boolean notInSettings) {
		mNotInSettings.set(notInSettings);
	}

	/**
	 * Toggles the popup menu; the change happens when UIHandler handles the posted message.
	 */
	public void doMenu() {
		if (mMenu.isShowing()) {
			showPopupMenu(false);
		} else {
			showPopupMenu(true);
		}
	}

	public CustomMenu getCustomMenu() {
		return mMenu;
	}
	
	/**
	 * Builds the content view: a frame holding the engine's GL surface, the hidden settings list
	 * above it, and a bottom-aligned ad banner on top of both.
	 */
	@Override
	public void init() {

		// Create your layout parameters
		ViewGroup.LayoutParams framelayout_params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		// Add your framelayout
		// to your main layout
		mFramelayout = new FrameLayout(this);
		mFramelayout.setLayoutParams(framelayout_params);

		// Add your SurfaceView to your frame layout
		mGLSurfaceView = onCreateView();
		mFramelayout.addView(mGLSurfaceView);

		// createSettings must run first so that mLinearLayout exists to be stacked above the GL
		// surface.
		createSettings();
		// Insert the mLinearLayout to the framelayout
		if (mLinearLayout != null) {
			mFramelayout.addView(mLinearLayout);
		}

		// On an emulator an explicit 8-bit RGBA config with a 16-bit depth buffer and no stencil
		// is requested.
		if (isAndroidEmulator()) {
			mGLSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		}
		Cocos2dxRenderer cocos2dxRenderer = new Cocos2dxRenderer();
		mGLSurfaceView.setCocos2dxRenderer(cocos2dxRenderer);

		// Set framelayout as the content
		// view
		setContentView(mFramelayout);

		// Create an ad.
        mAdView = new AdView(this);
        mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mAdView.setAdSize(AdSize.BANNER);
        
        // The banner's layout width is the display width; on old releases this comes from
        // getDisplaySizeLT13 and can be negative.
        Point pt = getDisplaySize(getWindowManager().getDefaultDisplay());
        int width = pt.x;

        // Create a relative layout to hold the ad.
        RelativeLayout relativeLayout = new RelativeLayout(this);
        mFramelayout.addView(relativeLayout);
        RelativeLayout.LayoutParams params =
            new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // Layout the AdView at the bottom of the screen
        relativeLayout.addView(mAdView, params);
        
        // Initiate a generic request to load it with an ad.
        AdRequest adRequest = new AdRequest.Builder()
        .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
        .build();
        
        // The request marks the emulator as a test device.
        mAdView.loadAd(adRequest);

        // Prevent Cocos2d from clearing the background by white.
        mAdView.setBackgroundColor(Color.TRANSPARENT);
	}

	/**
	 * Forces an English default locale so text-to-speech is initialised for English; the
	 * initializer then reports through the TextToSpeechStartupListener methods of this class.
	 */
	private void initialize() {
		//Reset default locale before initialising TTS
		Locale locale = new Locale("en");
		Locale.setDefault(locale);
		
		//Initialise TTS
		mTTSInit =  new TextToSpeechInitializer(this, Locale.getDefault(), this);
		// Tells the native scene that recognizer setup is in progress.
		nativeSphinxInitialising();
	}

	/**
	 * Builds the settings screen as a list of headers and entries keyed by preference name, and
	 * routes each tap to the matching dialog or checkbox toggle.
	 */
	protected void createSettings() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.custom_pref_dialog, null);
		ListView listview = (ListView) view.findViewById(R.id.preference_list);

		mItems = new ArrayList<Item>();
		mItems.add(new EntryItem("general_category", "GENERAL"));
		// LIST entries carry a display array, a values array and a default value, such as "3" for
		// nooftries.
		mItems.add(new EntryItem("nooftries", getResources().getString(R.string.nooftries), null, PrefType.LIST, R.array.nooftries, R.array.nooftries_values, "3"));
		mItems.add(new EntryItem("use_speakerphone", getResources().getString(R.string.use_speakerphone), null, PrefType.CHECKBOX, null, null, null));
		mItems.add(new EntryItem("answeroption", getResources()
				.getString(R.string.answeroption), getResources()
				.getString(R.string.answeroption_summary), PrefType.LIST,
				R.array.answeroption, R.array.answeroption_values, "accept"));
		mItems.add(new EntryItem("sms_message",
				getResources().getString(R.string.reject_sms_title), getResources()
						.getString(R.string.reject_sms_summary), PrefType.EDITDIALOG,
				null, R.string.alert_dialog_edit_message, null));
		mItems.add(new EntryItem("disable_vr", getResources()
				.getString(R.string.disable_vr), getResources().getString(
				R.string.disable_vr_summary), PrefType.CHECKBOX, null, null,
				null));

		mItems.add(new EntryItem("timeout_category", "TIMEOUT"));
		mItems.add(new EntryItem("speechtimeoutoption", getResources()
				.getString(R.string.speechtimeoutoption), getResources()
				.getString(R.string.speechtimeoutoption_summary), PrefType.LIST,
				R.array.timeoutoption, R.array.timeoutoption_values, "8"));

		mItems.add(new EntryItem("misc_category", "INFORMATION"));
		
		mItems.add(new EntryItem("about", getResources().getString(R.string.about_title),
				null, PrefType.DIALOG, null, R.string.about_message, null));
		// A checkbox row that taps leave unchanged; onSuccessfulInit stores true under this key.
		mItems.add(new EntryItem("tts_installed",
				getResources().getString(R.string.tts_installed), null,
				PrefType.CHECKBOX, null, null, null));

		mSettingAdapter = new EntryAdapter(this, mItems);
		listview.setAdapter(mSettingAdapter);

		// set the listener for the list
		listview.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(android.widget.AdapterView<?> av, View view,
					int position, long id) {

				// Header rows ignore taps; every other row is cast to EntryItem.
				if (mItems.get(position).itemType() != PrefType.HEADER) {
					EntryItem item = (EntryItem) mItems.get(position);

					switch (item.itemType()) {
					case LIST:
						showCustomListDialog(item.key, item.mDefaultValue, item.title,
								item.mResourceID, item.mValuesResourceID);
						break;

					case CHECKBOX:
						// The tts_installed row only displays state, so its checkbox is never
						// toggled by a tap.
						if(!item.key.equals("tts_installed")) {
						    CheckBox checkbox = (CheckBox)mSettingAdapter.getPreference(item.key).findViewById(R.id.list_item_checkbox);
							checkbox.setChecked(!checkbox.isChecked());
						}
						break;

					// DIALOG rows keep their message string id in mValuesResourceID and show it
					// with a single OK button.
					case DIALOG:
						showDialog(
								item.title,
								getResources().getString(
										item.mValuesResourceID),
								getResources().getString(R.string.alert_ok),
								null);
						break;

					// EDITDIALOG rows open an editor tied to the row key, here the rejection SMS
					// text.
					case EDITDIALOG:
						showEditDialog(
								item.title,
								getResources().getString(
										item.mValuesResourceID),
								getResources().getString(R.string.alert_ok),
								getResources().getString(R.string.alert_cancel),
								item.key);

						// the row's checkbox is toggled as well
						if(!item.key.equals("tts_installed")) {
						    CheckBox checkbox = (CheckBox)mSettingAdapter.getPreference(item.key).findViewById(R.id.list_item_checkbox);
							checkbox.setChecked(!checkbox.isChecked());
						}
						break;

					default:
						break;
					}
				}
			}
		});

		// The inflated view stays hidden until showLinearLayout(true).
		mLinearLayout = (LinearLayout) view;
		mLinearLayout.setVisibility(View.GONE); // Hide the linear layout.
	}
	
	public SpeechRecognizer getSpeechRecognizer () {
		return mRecognizer;
	}

	public void setSpeechRecognizer (SpeechRecognizer recog) {
		mRecognizer = recog;
	}

	/**
	 * Settings and the ad banner swap places: the list fades in as the banner slides out, and the
	 * reverse on hide, each animation lasting 500 ms.
	 */
	public void showLinearLayout(boolean show) {
		if (show) {
			Animation inAnimation = AnimationUtils.loadAnimation(this,
					android.R.anim.fade_in);
			inAnimation.setDuration(500);
			mLinearLayout.startAnimation(inAnimation);
			mLinearLayout.setVisibility(View.VISIBLE);
			
			Animation adsOut = AnimationUtils.loadAnimation (this, android.R.anim.slide_out_right);
		    adsOut.setDuration(500);
		    mAdView.startAnimation(adsOut);
		    mAdView.setVisibility(View.GONE);
		} else {
			Animation outAnimation = AnimationUtils.loadAnimation(this,
					android.R.anim.fade_out);
			outAnimation.setDuration(500);
			mLinearLayout.startAnimation(outAnimation);
			mLinearLayout.setVisibility(View.GONE);
			
			Animation adsIn = AnimationUtils.loadAnimation (this, android.R.anim.slide_in_left);
		    adsIn.setDuration(500);
		    mAdView.startAnimation(adsIn);
		    mAdView.setVisibility(View.VISIBLE);
		}
	}

	// To handle back key pressed event on linearlayout.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed and only logged, so it never reaches the base activity; every
		// other key goes to super.
		boolean b = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.e("back key pressed", "Back key pressed");
			b = true;
		} else {
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// The three actions are visible only while the settings screen is closed.
		menu.findItem(R.id.action_settings).setVisible(mNotInSettings.get());
		menu.findItem(R.id.action_theme).setVisible(mNotInSettings.get());
		menu.findItem(R.id.action_help).setVisible(mNotInSettings.get());
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Every show/dismiss call below only posts a Message to mUIHandler, with one of UIHandler's
	 * HANDLER_ codes as what.
	 */
	public void showAppRater() {
		Message msg = new Message();
		msg.what = UIHandler.HANDLER_SHOW_APPRATER;
		mUIHandler.sendMessage(msg);
	}
	
	public void showPopupMenu(Boolean show) {
		Message msg = new Message();
		msg.what = UIHandler.HANDLER_SHOW_MENU;
		msg.obj = show;
		mUIHandler.sendMessage(msg);
	}

	public void showHome(Boolean show) {
		Message msg = new Message();
		msg.what = UIHandler.HANDLER_HOME_VISIBILITY;
		msg.obj = show;
		mUIHandler.sendMessage(msg);
	}

	public void showSettings(Boolean show) {
		Message msg = new Message();
		msg.what = UIHandler.HANDLER_SETTINGS_VISIBILITY;
		msg.obj = show;
		mUIHandler.sendMessage(msg);
	}

	public void showActionBar(Boolean show) {
		Message msg = new Message();
		msg.what = UIHandler.HANDLER_ACTIONBAR_VISIBILITY;
		msg.obj = show;
		mUIHandler.sendMessage(msg);
	}
	
	/**
	 * Packs the preference key, default, title and both array ids into one message object for
	 * UIHandler.
	 */
	public void showCustomListDialog(String key,
						String defaultValue,
						String pTitle,
						Integer resourceID,
						Integer valuesID) {
		Message msg = new Message();
		msg.what = UIHandler.HANDLER_SHOW_CUSTOM_LIST_DIALOG;
		msg.obj = new UIHandler.CustomMessage(key, defaultValue, pTitle, resourceID, valuesID);
		mUIHandler.sendMessage(msg);
	}

	public void showDialog(String pTitle, String pMessage, String pOkText,
			OnClickListener positiveListener) {
		Message msg = new Message();
		msg.what = UIHandler.HANDLER_SHOW_DIALOG;
		msg.obj = new UIHandler.DialogMessage(pTitle, pMessage, pOkText, positiveListener);
		mUIHandler.sendMessage(msg);
	}

	/**
	 * Edit dialogs carry the preference key and no click listeners.
	 */
	public void showEditDialog(String pTitle, String pMessage, String pOkText,
			String pCancelText, String key) {
		Message msg = new Message();
		msg.what = UIHandler.HANDLER_SHOW_EDIT_DIALOG;
		msg.obj = new UIHandler.DialogMessage(pTitle, pMessage, pOkText, pCancelText, null, null, key);
		mUIHandler.sendMessage(msg);
	}

	public void showDialog(String pTitle, String pMessage, String pOkText,
			String pCancelText, OnClickListener positiveListener,
			OnClickListener negativeListener) {
		Message msg = new Message();
		msg.what = UIHandler.HANDLER_SHOW_DIALOG;
		msg.obj = new UIHandler.DialogMessage(pTitle, pMessage, pOkText, pCancelText, positiveListener, negativeListener, null);
		mUIHandler.sendMessage(msg);
	}

	public void dismissCurrentDialog() {
		Message msg = new Message();
		msg.what = UIHandler.HANDLER_DISMISS_DIALOG;
		mUIHandler.sendMessage(msg);
	}

	/**
	 * Hands the recognizer intent to UIHandler as the message object.
	 */
	public void runSpeechRecognizer (Intent intent) {
		Message msg = new Message();
		msg.what = UIHandler.HANDLER_SPEECH_RECOGNIZER;
		msg.obj = intent;
		mUIHandler.sendMessage(msg);
	}

	/**
	 * Runs when background recognizer setup succeeds: shows the action bar, creates the notifier
	 * and takes its result as the current enabled state, then shows the ad and informs the native
	 * scene.
	 */
	public void sphinxCompleted() {
		showActionBar(true);
		mSphinxCompleted.set(true);

		mNotifier = new VoiceAnswerNotifier(this);
		mEnableVoiceAnswer.set(mNotifier.updateNotification());
		Log.d(TAG, "mEnableVoiceAnswer status in sphinxCompleted: " + mEnableVoiceAnswer.get());
		showAd();
		nativeSphinxComplete();
	}
	
	/**
	 * Entry point for each call event: resets the per-call flags, restores volumes left raised by
	 * a previous prompt, then branches on the "ServiceCalling" extra.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setStopSpeechStatus(false);
		setTimeOutRunnableCreated(false);

		if (mDirtyVolume.get()) {
			restoreVolume();
		}
		Bundle bundle = intent.getExtras();
		// Intents without extras or without the "ServiceCalling" key get only the reset above.
		if(bundle == null) {
			return;
		}
		if(bundle.get("ServiceCalling") == null) {
			return;
		}
		// "true" starts the voice prompt: dialogs and settings close, the caller's name and number
		// are stored, the visualizer enters mode 1, and the name is spoken.
		if (bundle.get("ServiceCalling").equals("true")) {
			dismissCurrentDialog();
			showSettings(false);
			showActionBar(false);
			mCallerName = intent.getStringExtra("WORD_TO_SAY");
			mCallerNo = intent.getStringExtra("INCOMING_CALL_NO");
			nativeDisplayVisualizer(1, mCallerName);
			speakCallerName();
		} else if (bundle.get("ServiceCalling").equals("false")) {
			// "false" ends the prompt: visualizer mode 3, results ignored from now on, error
			// cleared and any pending timeout dropped.
			nativeDisplayVisualizer(3, "");
			showActionBar(true);
			setStopSpeechStatus(true);
			setError(false);
			mHandler.removeCallbacks(mTimeoutRunnable);
			mTimeoutRunnable = null;
		}
	}

	/**
	 * Speaks mCallerName with the id "theUtId", whose completion in onDone plays the earcon;
	 * speakQuestion and speakError reuse it by overwriting mCallerName first.
	 */
	public void speakCallerName() {
		int musicVol;

		// Only the first prompt of a call saves the volumes; retries skip this, so the altered
		// levels are never saved as the originals.
		if (!mDirtyVolume.get()) {
			mDirtyVolume.set(true);
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			mCurrentMusicVol = audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			mCurrentRingVol = audioManager.getStreamVolume(AudioManager.STREAM_RING);
			Log.d(TAG, "speakCallerName: mCurrentMusicVol - " + mCurrentMusicVol
					+ " mCurrentRingVol - " + mCurrentRingVol);

			// The music stream, which text-to-speech uses by default, goes to its maximum and the
			// ringer is muted so the prompt can be heard over the ring.
			musicVol = audioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			int flags = AudioManager.FLAG_ALLOW_RINGER_MODES;
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, musicVol,
					flags);

			// Set ring volume to zero.
			audioManager.setStreamVolume(AudioManager.STREAM_RING, 0, flags);
		}

		// SAY THE CALLER NAME
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "theUtId");
		// QUEUE_FLUSH drops anything still queued, such as an earlier prompt.
		mTTS.speak(mCallerName, TextToSpeech.QUEUE_FLUSH, params);
		
	}
	
	/**
	 * Writes back the levels saved by speakCallerName and clears the dirty flag so the next call
	 * saves fresh values.
	 */
	public void restoreVolume() {
		int flags;
		mDirtyVolume.set(false);

		flags = AudioManager.FLAG_ALLOW_RINGER_MODES;
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mCurrentMusicVol,
				flags);

		// Restore the ring volume.
		audioManager.setStreamVolume(AudioManager.STREAM_RING, mCurrentRingVol, flags);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (mAdView != null) {
			mAdView.resume();
		}
	}

	@Override
	protected void onPause() {
		if (mAdView != null) {
			mAdView.pause();  
		}
		super.onPause();
	}

	/**
	 * Releases the ad and the speech engine and unregisters the phone receiver; that receiver is
	 * registered only in onSuccessfulInit, so unregistering can throw, and the exception is
	 * logged.
	 */
	@Override
	protected void onDestroy() {
		mAdView.destroy();  
		if(mTTS != null) {
			mTTS.stop();
	    	mTTS.shutdown();
	    	Log.d(TAG, "TTS Destroyed");
		}
		try {
			unregisterReceiver(mPhoneReceiver);
		} catch (RuntimeException re) {
			Log.d(TAG, re.getMessage());
		}
		super.onDestroy();
	}
	
	/**
	 * On older releases the size is read through reflection. The result can then be negative; see
	 * getDisplaySizeLT13.
	 */
	private Point getDisplaySize(final Display display) {
		// API 13 and later have Display.getSize.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
			return getDisplaySizeGE13(display);
		} else {
			return getDisplaySizeLT13(display);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private Point getDisplaySizeGE13(final Display display) {
		Point size = new Point(0, 0);
		display.getSize(size);
		return size;
	}

	/**
	 * Reads width and height through reflection; each failure type maps to its own negative point,
	 * from (-1, -1) for a missing method to (-4, -4) for an exception thrown inside the call.
	 */
	private Point getDisplaySizeLT13(final Display display) {
		try {
			Method getWidth = Display.class.getMethod("getWidth");
			Method getHeight = Display.class.getMethod("getHeight");
			return new Point(((Integer) getWidth.invoke(display)).intValue(),
					((Integer) getHeight.invoke(display)).intValue());
		} catch (NoSuchMethodException e2) {
			return new Point(-1, -1);
		} catch (IllegalArgumentException e) {
			return new Point(-2, -2);
		} catch (IllegalAccessException e) {
			return new Point(-3, -3);
		} catch (InvocationTargetException e) {
			return new Point(-4, -4);
		}
	}

	/**
	 * Text-to-speech is ready: listeners and the earcon are set, the keywords filled,
	 * tts_installed stored, the phone receiver registered, and recognizer setup started either at
	 * once or after the first-run help dialog.
	 */
	@Override
	public void onSuccessfulInit(TextToSpeech tts) {
		Log.d(TAG, "successful init");
		mTTS = tts;
		setTtsListener();
		// Registers the sound cue under "soundCue" so onDone can play it after the caller's name.
		mTTS.addEarcon("soundCue", getPackageName(), R.raw.sound1);
		
	    // The keyword we are waiting for (for grammar)
	    mKeywords[0] = "yes";
	    mKeywords[1] = "no";
	    mKeywords[2] = "message";
	    
	    SharedPreferences pref = getSharedPreferences(PREFS, MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("tts_installed", true);
		editor.commit();

	    // Is our speaker in the middle of a call?
		IntentFilter filter = new IntentFilter();
		filter.addAction(android.telephony.TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		registerReceiver(mPhoneReceiver, filter);
	    
		// first time user?
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		
		// Check for Notifications access.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// From Lollipop on, answering can fall back to media sessions, which need notification
			// access; without it a dialog appears whose OK closes the activity.
			if (!isNotificationServiceRunning()) {
				View.OnClickListener onClickOk = makeOnFailedToInitLollipopNotificationHandler();
				showDialog(
						getResources().getString(R.string.lollipop_notification),
						getResources().getString(R.string.lollipop_message),
						getResources().getString(R.string.alert_ok),
						onClickOk);
			}
		}
		
		// if this is the first run
		if (!prefs.getBoolean("firstRun", false)) {
			// "firstRun" true means the help dialog was already confirmed; until then recognizer
			// setup waits for its OK.
			View.OnClickListener onClickOk = makeOnClickFirstRunDialogClickListener();
			showDialog(getResources().getString(R.string.help_title),
					getResources().getString(R.string.help_message),
					getResources().getString(R.string.alert_ok),
					onClickOk);
		} else {
			// if not the first run handle sphinx initialisation
			InitSpeechRecognizerTask task = new InitSpeechRecognizerTask();
			task.execute();
		}

		// determine whether we should prompt user for app rating.
		AppRater.app_launched(this);
	}

    /**
     * Configures pocketsphinx from the synced asset folder with the English acoustic model and
     * dictionary, a 0.1 keyword threshold and noise removal, then adds this activity as listener
     * and a keyword search read from the menu grammar.
     */
    private void setupRecognizer(File assetsDir) throws IOException
    {
        File modelsDir = new File(assetsDir, "models");
        
        // Sphinx setup    
        mRecognizer = SpeechRecognizerSetup.defaultSetup()
                .setAcousticModel(new File(modelsDir, "hmm/en-us-ptm"))
                .setDictionary(new File(modelsDir, "dict/cmudict-en-us.dict"))
                .setKeywordThreshold(0.1f)
                .setBoolean("-allphone_ci", true)
                .setBoolean("-remove_noise", true)
                .getRecognizer();
        mRecognizer.addListener(this);
        
        // Create keyword search from the grammar file.
        File menuGrammar = new File(modelsDir, "grammar/menu.gram");
        mRecognizer.addKeywordSearch(MENU_SEARCH, menuGrammar);
    }

    /**
     * The OK handler records the first run as done, starts recognizer setup and closes the help
     * dialog.
     */
    private OnClickListener makeOnClickFirstRunDialogClickListener() {

        return new OnClickListener() {
            public void onClick(View v) {
        		// save user pref as not a first time user.
        		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        		SharedPreferences.Editor editor = prefs.edit();
        		editor.putBoolean("firstRun", true);
        		editor.commit();
                InitSpeechRecognizerTask task = new InitSpeechRecognizerTask();
                task.execute();
    			// close the help dialog
    			dismissCurrentDialog();
            }
        };
    }

	/**
	 * Asks the text-to-speech initializer to install the missing language data.
	 */
	private OnClickListener makeOnClickInstallDialogClickListener() {

		return new OnClickListener() {
			public void onClick(View v) {
				mTTSInit.installLanguageData();
			}
		};
	}
	
	/**
	 * Closes the activity; used wherever startup cannot continue.
	 */
	private OnClickListener makeOnFailedToInitClickHandler() {

		return new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		};
	}

	private OnClickListener makeOnFailedToInitLollipopNotificationHandler() {

		return new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		};
	}

	/**
	 * Missing language data: OK starts installation, Cancel closes the activity.
	 */
	@Override
	public void onRequireLanguageData() {
		OnClickListener onClickCancel = makeOnFailedToInitClickHandler();
		OnClickListener onClickOk = makeOnClickInstallDialogClickListener();
		showDialog(getResources().getString(R.string.alert_dialog_error_title),
				getResources().getString(R.string.alert_dialog_require_language),
				getResources().getString(R.string.alert_ok),
				getResources().getString(R.string.alert_cancel),
				onClickOk,
				onClickCancel);
	}

	/**
	 * While data is awaited, the first button closes the activity and the second starts
	 * installation again.
	 */
	@Override
	public void onWaitingForLanguageData() {
		OnClickListener onClickWait = makeOnFailedToInitClickHandler();
		OnClickListener onClickInstall = makeOnClickInstallDialogClickListener();
		showDialog(getResources().getString(R.string.alert_dialog_info_title),
				   getResources().getString(R.string.alert_dialog_wait_tts),
				   getResources().getString(R.string.alert_wait),
				   getResources().getString(R.string.alert_retry),
				   onClickWait,
				   onClickInstall);
	}

	@Override
	public void onFailedToInit() {
		OnClickListener onClickOk = makeOnFailedToInitClickHandler();
		showDialog(getResources().getString(R.string.alert_dialog_error_title),
		   getResources().getString(R.string.alert_dialog_tts_failed),
		   getResources().getString(R.string.alert_ok),
		   onClickOk);
	}
	
	/**
	 * Routes utterance events to onStart, onError and onDone; before API 15 the older listener is
	 * used, which reports completion only.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    private void setTtsListener () {
       if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
          // Before API 15
    	   int listenerResult = mTTS.setOnUtteranceCompletedListener(
    	      new TextToSpeech.OnUtteranceCompletedListener() {
				  @Override
				  public void onUtteranceCompleted(String utteranceId) {
					  AppActivity.this.onDone(utteranceId);
				  }
			  } );
          if (listenerResult != TextToSpeech.SUCCESS) {
             Log.e(TAG, "failed to add utterance completed listener");
          }
       } else {
    	   int listenerResult = mTTS.setOnUtteranceProgressListener(
    	      new UtteranceProgressListener() {
    	      	@Override
                public void onStart (String utteranceId) {
                   AppActivity.this.onStart(utteranceId);
                }
             
    	      	@Override
                public void onError (String utteranceId) {
                   AppActivity.this.onError(utteranceId);
                }
             
    	      	@Override
                public void onDone(String utteranceId) {
                   AppActivity.this.onDone(utteranceId);
                }
             } );
          if (listenerResult != TextToSpeech.SUCCESS) {
             Log.e(TAG, "failed to add utterance progress listener");
          }
       }
    } // end setTtsListener

	public void onError (String utteranceId) {
	} // end onError

	public void onStart(String utteranceId) {
	} // end onStart

	/**
	 * Drives the prompt chain: after the name ("theUtId") the earcon plays as "soundCueId"; after
	 * the earcon, listening starts unless recognition is disabled or an error was spoken, in which
	 * case the answer option is applied.
	 */
	public void onDone(String utteranceId) {
		if (utteranceId.equalsIgnoreCase("soundCueId")) {

			SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);           
            boolean disableVR =  prefs.getBoolean("disable_vr", false);
            
            if(!disableVR && !getError()) {
            	startVoiceRecognitionActivity();
            	// One timeout per prompt: none is posted once one exists or after listening was
            	// stopped.
            	if (!getTimeOutRunnableCreated() && !getStopSpeechStatus()) {
					removeTimeoutRunnableCB();
				createTimeoutRunnableCB();
				setTimeOutRunnableCreated(true);
            	}
            } else {
				handleCallUsingOption();
            }
		} 
		else if (utteranceId.equalsIgnoreCase("theUtId")) {
			HashMap<String, String> params = new HashMap<String, String>();
			// notify the utterance ID of the end of the say name part, this
			// UtteranceId will be passed in onDone()
			params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
					"soundCueId");

			// speak out the sound cue!
			mTTS.playEarcon("soundCue", TextToSpeech.QUEUE_FLUSH, params);
		}
	} // end onDone

	/**
	 * Answers through the hidden telephony interface returned by TelephonyManager's private
	 * getITelephony, silencing the ringer first; any reflection or call failure propagates to
	 * handleCall.
	 */
	private void answerPhoneAidl() throws Exception {
		// Set up communication with the telephony service
		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		Class c = Class.forName(tm.getClass().getName());
		Method m = c.getDeclaredMethod("getITelephony");
		m.setAccessible(true);
		ITelephony telephonyService = (ITelephony) m.invoke(tm);

		// In case the ringing is being handled by this app, turn off the
		// ringer.
		telephonyService.silenceRinger();
		telephonyService.answerRingingCall();
	}

	/**
	 * Fallback before Lollipop: broadcasts a headset-hook press and then its release, each
	 * delivered only to receivers holding CALL_PRIVILEGED.
	 */
	private void answerPhoneHeadsethook() {
		// Simulate a press of the headset button to pick up the call
		Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
		buttonDown.putExtra(
				Intent.EXTRA_KEY_EVENT,
				new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_HEADSETHOOK));
		sendOrderedBroadcast(buttonDown, "android.permission.CALL_PRIVILEGED");

		// Simulate the release of the headset button
		Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
		buttonUp.putExtra(Intent.EXTRA_KEY_EVENT,
				new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
		sendOrderedBroadcast(buttonUp, "android.permission.CALL_PRIVILEGED");
	}

	/**
	 * Check to see whether notification access has been granted by the user.
	 *
	 * @return true if notification access has been granted
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private boolean isNotificationServiceRunning() {
		// The secure setting lists the enabled listeners; a substring match on the package name
		// counts as granted, and a null setting counts as not granted.
		String enabledNotificationListeners = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
		String packageName = getPackageName();
		return enabledNotificationListeners != null && enabledNotificationListeners.contains(packageName);
	}

	/**
	 * Find the telecom media session and emulate a headset press on it.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	void sendHeadsetHookLollipop() {

		// Looks for the telecom package's session and sends it a headset-hook key release;
		// getActiveSessions throws SecurityException without notification access for the given
		// listener component, and that case is only logged.
		MediaSessionManager mediaSessionManager = (MediaSessionManager) getApplicationContext().getSystemService(Context.MEDIA_SESSION_SERVICE);

		try {

			List<MediaController> mediaControllerList = mediaSessionManager.getActiveSessions(
					new ComponentName(getApplicationContext(), EmptyNotificationReceiverService.class));

			// find the phone app from the active sessions
			for (MediaController m : mediaControllerList) {
				if ("com.android.server.telecom".equals(m.getPackageName())) {
					m.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
					Log.i(TAG, "HEADSETHOOK sent to telecom server");
					break;
				}
			}

		} catch (SecurityException e) {
			Log.e(TAG, "Permission error. Access to notification not granted to the app.");
		}
	}
	
    /**
     * On-screen reject: listening is stopped first so a late result cannot act on the same call.
     */
    public void endCallByIcon () {
		// To ensure that when Reject button is clicked, speech recognition does not execute.
		setStopSpeechStatus(true);
		getSpeechRecognizer().cancel();
		endCall ();
    }
    
    /**
     * Ends the current call through the same hidden telephony interface; failures are printed and
     * otherwise ignored.
     */
    public void endCall () {
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			Class c = Class.forName(tm.getClass().getName());

			Method m = c.getDeclaredMethod("getITelephony");
			m.setAccessible(true);
			ITelephony telephonyService = (ITelephony) m.invoke(tm);
			telephonyService.endCall();
		} catch (Exception | NoSuchMethodError e) {
			e.printStackTrace();
		}
    }

    public void handleSMSByIcon() {
    	// To ensure that when send message button is clicked, speech recognition does not execute.
		setStopSpeechStatus(true);
		getSpeechRecognizer().cancel();
		handleSMS();
    }
    
    public void handleSMS() {
    	// Re-read each time, so a text changed in the settings applies to the next call.
    	mRejectMsg = getSharedPreferences(PREFS, MODE_PRIVATE).getString("sms_message", mRejectMsg);
    	// Long.parseLong is the numeric check: "5551234" passes, while a null, empty or
    	// dash-separated number throws, and only the SMS is skipped; the call is ended either way.
    	try {
    		// only send the message to a numeric caller number
    		Long.parseLong(mCallerNo);
    		SmsManager sms = SmsManager.getDefault();
            sms.sendTextMessage(mCallerNo, null, mRejectMsg, null, null);
    	} catch (NumberFormatException e) {
    		Log.d(TAG, "Invalid caller number");
    	}
    	endCall ();
    }
    
    //Create an intent that can start the Speech Recognizer activity
    private void startVoiceRecognitionActivity() {
		// Web-search language model with partial results and at most five results; the intent goes
		// to UIHandler instead of being started here.
		Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    	i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
    						RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
	    i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
	    i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
	    runSpeechRecognizer(i);
	}

    public void handleCallByIcon() {
	    setStopSpeechStatus(true);
	    getSpeechRecognizer().cancel();
	    handleCall();
    }
    
    /**
     * Puts the audio in call mode and turns the speaker on 500 ms later, using the given context.
     */
    private void enableSpeakerPhone (final Context context) {
    	mSpeakerHandler.postDelayed( new Runnable() {
			@Override
			public void run() {
				AudioManager audioManager = (AudioManager) context.getSystemService (Context.AUDIO_SERVICE);
				audioManager.setMode( AudioManager.MODE_IN_CALL );
				audioManager.setSpeakerphoneOn( true );
			}
    	}, 500);
    }
    
    public boolean getCallFromApp () {
    	return callFromApp.get();
    }
    
    public void setCallFromApp (boolean value) {
    	callFromApp.set(value);
    }
    
    /**
     * Answers a ringing call and marks it as app-answered for the phone receiver. With
     * "headset_only" set, nothing is answered unless the headset helper reports a connected state.
     * Answering tries the hidden telephony interface first and falls back to a headset-hook press.
     */
    public void handleCall() {   	
    	SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
    	setCallFromApp (true);
    	BluetoothHeadset bh = null;
    	if (prefs.getBoolean("headset_only", false)) 
    		bh = new BluetoothHeadset(this, null);
    	
    	if (prefs.getBoolean("headset_only", false) && bh != null) {
    		if (bh.getState() != BluetoothProfile.STATE_CONNECTED) {
    			bh.close();
    			return;
    		}
    		bh.close();
    	}
		
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // Only a ringing call is answered; in any other state just the app-answer flag stays set.
        if (tm.getCallState()==TelephonyManager.CALL_STATE_RINGING)
        {
            // Answers the call based on the users preferences.
            try {
                answerPhoneAidl();
            } catch (Exception | NoSuchMethodError e) {
                // Falls back to the media-session hook from Lollipop on and to the broadcast hook
                // before it.
                e.printStackTrace();
                Log.d("VoiceAnswer", "Error trying to answer using telephony service.  Falling back to headset.");
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    sendHeadsetHookLollipop();
                }
                else {
                    answerPhoneHeadsethook();
                }
            }
        }
    }

    // Applies the configured answer option without voice recognition
    private void handleCallUsingOption() {
    	// Recognized values are "accept", "reject" and "rsms"; any other value does nothing, yet
    	// the caller data is still cleared and the UI returns to the main screen with the action
    	// bar shown.
    	SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
    	String answeropt = prefs.getString("answeroption", "accept");
    	if (answeropt.equals("accept"))
    		handleCall();
    	else if (answeropt.equals("reject"))
    		endCall();
    	else if (answeropt.equals("rsms"))
    		handleSMS();

    	mCallerName = null;
    	mCallerNo = null;
    	showActionBar(true);
    	showSettings(false);
    	showHome(false);
    }

    /**
     * The raw amplitude drives the native voice-level display; the scaled value is only logged.
     */
    public void onAmplitude (int amplitude){
        double x = amplitude / 51805.5336;
        Log.d(TAG, "x=" + x + " Pa");
        nativeSetVoiceLevel(amplitude);
    }
    
    public void onBeginningOfSpeech(){
    	
    }

    /* This method is the sphinx call back is the end of speech.
    */
    public void onEndOfSpeech() {
	   Log.d(TAG, "onEndofSpeech");
	   // Stop, unlike cancel, lets the recognizer deliver its final hypothesis to onResult.
	   getSpeechRecognizer().stop();
    }

    // Stops the recognizer as soon as a partial result arrives
    public void onPartialResult(Hypothesis hypothesis) {
	   // After a stop request any running recognition is cancelled without a result.
	   if(getStopSpeechStatus()) {
		   getSpeechRecognizer().cancel();
		   return;
	   }
	   String text = null;
	   if (hypothesis != null) {
		   text = hypothesis.getHypstr();
		   Log.d(TAG, "Partial Recognize text: " + text);
		   // Listening ends at the first partial hypothesis; the verdict comes from the final
		   // result in onResult.
		   getSpeechRecognizer().stop();
	   }
    }
    
    /**
     * Re-reads the retry limit and either asks again or gives up. With "nooftries" at "3",
     * failures with mRetries at 0, 1 and 2 repeat the question, and the fourth resets the count
     * and speaks the error phrase for the answer option, after which onDone applies that option.
     */
    private void performRetryOps() {
    	mNoOfTries.set(Integer.parseInt(getSharedPreferences(PREFS, MODE_PRIVATE).getString("nooftries", "3")));
    	if(mRetries < mNoOfTries.get()) {
			speakQuestion("I can't get you, speak again?");
			// Clearing the flag lets onDone post a fresh timeout for the repeated question.
			setTimeOutRunnableCreated(false);
			mRetries++;
			return;
		}
		mRetries = 0;
		
		//Read the answer option and perform the corresponding operation
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		String answeropt = prefs.getString("answeroption","accept");
		if(answeropt.equals("accept"))
			speakError("I'm having problem, call will be answered.");
		else if (answeropt.equals("reject"))
			speakError("I'm having problem, rejecting call.");
		else if (answeropt.equals("rsms"))
			speakError("I'm having problem, rejecting call and sending sms.");
	
	}

    // Processes the result and takes actions accordingly
    public void onResult(Hypothesis hypothesis) {
 	   if(getStopSpeechStatus()) {
 		   return;
 	   }
       String text = null;
       boolean heardTargetWord = false;
       
       // A null hypothesis counts as a failed try.
       if (hypothesis == null){
    	  performRetryOps();
    	  return;
       }

       text = hypothesis.getHypstr();
	   Log.d(TAG, "on Result Recognize text: " + text);
	   
	   // Only an exact, case-sensitive match of the whole hypothesis with a keyword acts; any
	   // other text counts as a failed try.
	   if (mKeywords[0].equals(text)) {
		 handleCall();
		 heardTargetWord = true;
	   } else if (mKeywords[1].equals(text)) {
		 endCall();
		 heardTargetWord = true;
	   } else if (mKeywords[2].equals(text)) {
		 handleSMS();
		 heardTargetWord = true;
	   } else {
	     performRetryOps();
	   }
	   
	   if (heardTargetWord) {
		   Log.d(TAG, "on Result Heard text: " + text);
		   mRetries = 0;
	   }
    }

    // This method is where you get the timeout event and handle it. 
    public void onTimeout() {
	   Log.d(TAG, "OnTimeout()");
    }

    // Handle onError methods and take action depending on error. 
    public void onError(Exception error) {
	   Log.d(TAG, "onError()" + error.toString());
    }

    /**
     * Reuses the name-speaking path, so the question is followed by the earcon and another round
     * of listening.
     */
    private void speakQuestion(String words) {
 	   mCallerName = words;
	   speakCallerName();
    }
    
    public void setTimeOutRunnableCreated (final boolean value) {
		mTimeOutRunnableCreated.set(value);    	
    }

    public boolean getTimeOutRunnableCreated () {
		return mTimeOutRunnableCreated.get();    	
    }
    
	public void setStopSpeechStatus (boolean value) {
		mStopSpeech.set(value);
	}

	public boolean getStopSpeechStatus () {
		return mStopSpeech.get();
	}

	public void setError (boolean value) {
		mError.set(value);
	}

	public boolean getError () {
		return mError.get();
	}

	/**
	 * Speaks the error phrase with mError set, so once it and the earcon finish, onDone applies
	 * the answer option instead of listening.
	 */
	public synchronized void speakError (String words) {
		mRetries = 0;
		setError(true);
		mCallerName = words;
		speakCallerName();
	}
	
	/**
	 * Runs on the UI thread through the saved instance; the banner is re-enabled and shown only if
	 * it was INVISIBLE, so a GONE banner stays hidden.
	 */
	public static void showAd() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!mActivity.mAdView.isEnabled()) {
					mActivity.mAdView.setEnabled(true);
				}
				if (mActivity.mAdView.getVisibility() == View.INVISIBLE) {
					mActivity.mAdView.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Disables the banner and makes it INVISIBLE on the UI thread.
	 */
	public static void hideAd() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mActivity.mAdView.isEnabled()) {
					mActivity.mAdView.setEnabled(false);
				}
				if (mActivity.mAdView.getVisibility() != View.INVISIBLE) {
					mActivity.mAdView.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	/**
	 * Static delegates to the saved instance.
	 */
	public static void setEnableStatus() {
		mActivity.setVoiceAnswerStatus();
	}

	/**
	 * Reads the stored "enabled" preference, not the in-memory flag.
	 */
	public static boolean getEnableStatus() {
		return mActivity.voiceAnswerEnable();
	}

	public static int getCurrentTheme() {
		return  mActivity.currentTheme();
	}

	public static boolean getSphinxCompleted() {
		return mActivity.isSphinxCompleted();
	}

	public boolean isSphinxCompleted() {
		return mSphinxCompleted.get();
	}

	public int currentTheme() {
		return mCurrentTheme.get();
	}

	/**
	 * Flips the enabled flag, sends an analytics event only when turning it on, and stores the
	 * result under "enabled", which in turn triggers onSharedPreferenceChanged to refresh the
	 * notification.
	 */
	public void setVoiceAnswerStatus() {
		//Change Status
		mEnableVoiceAnswer.set(!mEnableVoiceAnswer.get());

		if(mEnableVoiceAnswer.get()) {
			mTracker.send(new HitBuilders.EventBuilder()
					.setCategory("Action")
					.setAction("Enable-VA")
					.build());
		}

		//Store Status
		mSharedPreferences = getSharedPreferences(PREFS, MODE_PRIVATE);
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putBoolean("enabled", mEnableVoiceAnswer.get());
		editor.commit();
	}

	public static void acceptCall() {
		mActivity.handleCallByIcon();
	}

	public static void rejectCall() {
		mActivity.endCallByIcon();
	}

	public static void rejectByMsgCall() {
		mActivity.handleSMSByIcon();
	}

	public boolean voiceAnswerEnable () {
		mSharedPreferences = getSharedPreferences(PREFS, MODE_PRIVATE);
		return mSharedPreferences.getBoolean("enabled", false);
	}
	
	/**
	 * Only the "enabled" key matters; until sphinxCompleted creates the notifier, a change is not
	 * reflected in the notification.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		//Refresh the status bar notification when the enabled status changes.
		if ( key.equals("enabled") ) {
			if (mNotifier != null) {
				mNotifier.updateNotification();
			}
		}
	}

	/**
	 * Flips between theme 1 and 2, so any other value becomes 1; the result is persisted under
	 * "theme".
	 */
	protected void changeTheme() {
		if (mCurrentTheme.get() == 1) {
			mCurrentTheme.set(2);
		} else {
			mCurrentTheme.set(1);
		}

		mSharedPreferences = getSharedPreferences(PREFS, MODE_PRIVATE);
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putInt("theme", mCurrentTheme.get());
		editor.commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home leaves the settings screen; the settings, theme and help actions match menu ids 1,
		// 2 and 3 in MenuItemSelectedEvent.
		switch (item.getItemId()) {
			case android.R.id.home:
				showHome(false);
				showSettings(false);
				break;
			case R.id.action_settings:
				showHome(true);
				showSettings(true);
				break;
			case R.id.action_theme:
				changeTheme();
				// The native scene is switched with the new theme and the current enabled flag.
				nativeSwitchScene(mCurrentTheme.get(), mEnableVoiceAnswer.get());
				break;
			case R.id.action_help:
				showDialog(getResources().getString(R.string.help_title),
						   getResources().getString(R.string.help_message),
						   getResources().getString(R.string.alert_ok),
						   null);
				break;
			default:
				break;
		}
		return true;
	}

	/**
	 * Ids follow the 1-based order built by loadMenuItems.
	 */
	public void MenuItemSelectedEvent(CustomMenuItem selection) {
		switch (selection.getId())  {
		case 1:
			showHome(true);
			showSettings(true);
			break;
		case 2:	
			changeTheme();
			nativeSwitchScene(mCurrentTheme.get(), mEnableVoiceAnswer.get());
			break;
		case 3:
			showDialog(getResources().getString(R.string.help_title),
					getResources().getString(R.string.help_message),
					getResources().getString(R.string.alert_ok),
					null);
			break;
		default:
			break;
		}
	}

	/**
	 * Watches phone-state broadcasts; when the phone goes off-hook after this app answered, the
	 * speakerphone is turned on if both "enabled" and "use_speakerphone" are set, and the
	 * app-answer flag is cleared.
	 */
	private BroadcastReceiver mPhoneReceiver = new BroadcastReceiver() {
		Runnable mRunRingingActivity;
		Handler  mCallActionHandler = null;
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {
				String phone_state = intent.getStringExtra("state");
				if (phone_state.equals (TelephonyManager.EXTRA_STATE_OFFHOOK)) {
					AppActivity activity = (AppActivity) context;
					if (activity.getCallFromApp()) {
						SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
						if (prefs.getBoolean("enabled", false) && prefs.getBoolean("use_speakerphone", false)) {
							activity.enableSpeakerPhone(AppActivity.this);
						}
						// Cleared so that a later off-hook change from a call answered elsewhere
						// is ignored.
						activity.setCallFromApp(false);
					}
				}
			}
		}
	};

	/**
	 * Modes passed by onNewIntent: 1 with the caller's name when a call event starts, 3 with an
	 * empty name when it ends.
	 */
	private native void nativeDisplayVisualizer(int mode, String callerName);

	private native void nativeEnd();

	private native void nativeSetEnableStatus(boolean enabled);

	private native void nativeSetVoiceLevel(int level);

	private native void nativeSphinxComplete();

	private native void nativeSphinxInitialising();

	private native void nativeSwitchScene(int theme, boolean enabled);

	// Syncs the sphinx assets and sets up the recognizer off the UI thread
	private class InitSpeechRecognizerTask extends AsyncTask<Void, Void, Exception> {
		/**
		 * Copies the recognizer assets to storage and builds the recognizer; an IOException is
		 * returned, not thrown, so onPostExecute can report it on the UI thread.
		 */
		@Override
		protected Exception doInBackground(Void... params) {
			try {
				Assets assets = new Assets(AppActivity.this);
				File assetDir = assets.syncAssets();
				setupRecognizer(assetDir);
			} catch (IOException e) {
				return e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Exception result) {
			// Failure shows an error dialog whose OK closes the activity; success continues in
			// sphinxCompleted.
			if (result != null) {
				OnClickListener onClickOk = makeOnFailedToInitClickHandler();
				showDialog(getResources().getString(R.string.alert_dialog_error_title),
						getResources().getString(R.string.alert_dialog_sphinx_failed),
						getResources().getString(R.string.alert_ok),
						onClickOk);
			} else {
				sphinxCompleted();
			}
		}
	}
}
