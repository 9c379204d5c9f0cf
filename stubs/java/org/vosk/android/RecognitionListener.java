// Stand-in for org.vosk.android.RecognitionListener (vosk-android, not served by the Maven
// registry): the callbacks SpeechService delivers, with only what VoskSpeechManager implements.
package org.vosk.android;

public interface RecognitionListener {
    /** The hypothesis so far, as Vosk's JSON ({"partial": "..."}). */
    void onPartialResult(String hypothesis);

    /** An utterance ended (Vosk's JSON, {"text": "..."}). */
    void onResult(String hypothesis);

    /** The last result when listening stops. */
    void onFinalResult(String hypothesis);

    void onError(Exception exception);

    void onTimeout();
}
