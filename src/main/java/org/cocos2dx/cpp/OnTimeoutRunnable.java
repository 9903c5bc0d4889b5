/*
 * Timeout task that speaks a message matching the stored answer option, unless the activity
 * reports that speech has stopped.
 */
package org.cocos2dx.cpp;

import android.content.Context;

public class OnTimeoutRunnable implements Runnable {
    AppActivity mListener;

    public OnTimeoutRunnable (AppActivity listener) {
        mListener = listener;
    }

    @Override
    public void run() {
        if (!mListener.getStopSpeechStatus()) {

            // A missing option defaults to accept; any value other than the three known ones
            // speaks nothing.
            String answeropt = mListener.getSharedPreferences("vaprefs", Context.MODE_PRIVATE).getString("answeroption", "accept");
            if (answeropt.equals("accept")) {
                mListener.speakError("Time out, answering call.");
            } else if (answeropt.equals("reject")) {
                mListener.speakError("Time out, rejecting call.");
            } else if (answeropt.equals("rsms")) {
                mListener.speakError("Time out, rejecting call and sending sms.");
            }
        }
    }
}
