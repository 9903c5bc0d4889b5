/*
 * Stand-in for the recognizer library's listener, with the callbacks the recognizer stand-in gives.
 */
package edu.cmu.pocketsphinx;

public interface RecognitionListener {
    void onPartialResult(Hypothesis hypothesis);

    void onResult(Hypothesis hypothesis);

    void onEndOfSpeech();
}
