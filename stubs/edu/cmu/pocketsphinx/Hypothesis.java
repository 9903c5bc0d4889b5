/*
 * Stand-in for the recognizer library's hypothesis: the text that was recognised.
 */
package edu.cmu.pocketsphinx;

public class Hypothesis {
    private final String mHypstr;

    public Hypothesis(String hypstr) {
        mHypstr = hypstr;
    }

    public String getHypstr() {
        return mHypstr;
    }
}
