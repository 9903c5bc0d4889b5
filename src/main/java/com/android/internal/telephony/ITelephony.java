package com.android.internal.telephony;

/**
 * The hidden platform telephony interface, with the calls the app makes on it. The device's own
 * copy is the one loaded at run time.
 */
public interface ITelephony {
    void silenceRinger();

    void answerRingingCall();

    boolean endCall();
}
