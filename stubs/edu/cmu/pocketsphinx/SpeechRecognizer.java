/*
 * Stand-in for the recognizer library's keyword spotter. The microphone and the acoustic decoder
 * are the device's part: a run says what the microphone heard, as text, through hear(). While
 * listening on a keyword search, a keyphrase of that search found in what was heard gives
 * onPartialResult, then onEndOfSpeech; stop() gives onResult with the spotted keyphrase, or null
 * when none was spotted; cancel() gives nothing. Callbacks come on the main thread.
 */
package edu.cmu.pocketsphinx;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpeechRecognizer {
    private static final int PARTIAL_RESULT = 0;
    private static final int RESULT = 1;
    private static final int END_OF_SPEECH = 2;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<RecognitionListener> mListeners = new ArrayList<RecognitionListener>();
    private final Map<String, List<String>> mKeywordSearches = new HashMap<String, List<String>>();
    private String mSearch;
    private String mSpotted;

    SpeechRecognizer() {
    }

    public void addListener(RecognitionListener listener) {
        mListeners.add(listener);
    }

    /** Reads one keyphrase a line, each optionally followed by its threshold as /1e-1/. */
    public void addKeywordSearch(String name, File file) throws IOException {
        List<String> keyphrases = new ArrayList<String>();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String keyphrase = line.replaceAll("/.*/", "").trim().toLowerCase();
                if (!keyphrase.isEmpty()) {
                    keyphrases.add(keyphrase);
                }
            }
        }
        mKeywordSearches.put(name, keyphrases);
    }

    public boolean startListening(String searchName) {
        if (!mKeywordSearches.containsKey(searchName)) {
            return false;
        }
        mSearch = searchName;
        mSpotted = null;
        return true;
    }

    /** What the microphone heard while listening. */
    public void hear(String words) {
        if (mSearch == null) {
            return;
        }
        String heard = " " + words.toLowerCase().replaceAll("[^a-z' ]", " ").replaceAll(" +", " ") + " ";
        int first = -1;
        for (String keyphrase : mKeywordSearches.get(mSearch)) {
            int at = heard.indexOf(" " + keyphrase + " ");
            if (at >= 0 && (first < 0 || at < first)) {
                first = at;
                mSpotted = keyphrase;
            }
        }
        if (first >= 0) {
            post(PARTIAL_RESULT, new Hypothesis(mSpotted));
        }
        post(END_OF_SPEECH, null);
    }

    public boolean stop() {
        if (mSearch == null) {
            return false;
        }
        mSearch = null;
        post(RESULT, mSpotted == null ? null : new Hypothesis(mSpotted));
        return true;
    }

    public boolean cancel() {
        boolean wasListening = mSearch != null;
        mSearch = null;
        return wasListening;
    }

    private void post(final int callback, final Hypothesis hypothesis) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (RecognitionListener listener : mListeners) {
                    if (callback == PARTIAL_RESULT) {
                        listener.onPartialResult(hypothesis);
                    } else if (callback == RESULT) {
                        listener.onResult(hypothesis);
                    } else {
                        listener.onEndOfSpeech();
                    }
                }
            }
        });
    }
}
