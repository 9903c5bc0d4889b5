/*
 * Stand-in for the speech helper library's initializer, a small working replacement on Android's
 * TextToSpeech: it starts the engine, sets the locale's language and reports the outcome to its
 * TextToSpeechStartupListener. Language data that is missing, or a language the engine does not
 * support yet, is reported as language data to install; once an install was asked for, as data to
 * wait for.
 */
package root.gast.speech.tts;

import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

public class TextToSpeechInitializer implements TextToSpeech.OnInitListener {
    private final Context mContext;
    private final Locale mLocale;
    private final TextToSpeechStartupListener mListener;
    private final TextToSpeech mTts;
    private boolean mInstallAsked = false;

    public TextToSpeechInitializer(Context context, Locale locale, TextToSpeechStartupListener listener) {
        mContext = context;
        mLocale = locale;
        mListener = listener;
        mTts = new TextToSpeech(context, this);
    }

    @Override
    public void onInit(int status) {
        if (status != TextToSpeech.SUCCESS) {
            mListener.onFailedToInit();
            return;
        }
        int language = mTts.setLanguage(mLocale);
        if (language >= TextToSpeech.LANG_AVAILABLE) {
            mListener.onSuccessfulInit(mTts);
        } else if (mInstallAsked) {
            mListener.onWaitingForLanguageData();
        } else {
            mListener.onRequireLanguageData();
        }
    }

    /** Starts Android's installer of text-to-speech data. */
    public void installLanguageData() {
        mInstallAsked = true;
        Intent install = new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(install);
    }
}
