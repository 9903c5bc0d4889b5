/*
 * Stand-in for the speech helper library's start-up listener: what TextToSpeechInitializer
 * reports once the text-to-speech engine has started.
 */
package root.gast.speech.tts;

import android.speech.tts.TextToSpeech;

public interface TextToSpeechStartupListener {
    void onSuccessfulInit(TextToSpeech tts);

    void onRequireLanguageData();

    void onWaitingForLanguageData();

    void onFailedToInit();
}
