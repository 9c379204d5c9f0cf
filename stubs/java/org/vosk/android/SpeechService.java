// Stand-in for org.vosk.android.SpeechService (vosk-android, not served by the Maven registry):
// only the members VoskSpeechManager calls. It records the microphone (16-bit mono at the given
// rate) on its own thread, feeds each buffer to the org.vosk.Recognizer (com.alphacephei:vosk) and
// posts the recognizer's results to the listener on the main thread.
package org.vosk.android;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import java.io.IOException;
import org.vosk.Recognizer;

public class SpeechService {

    private static final float BUFFER_SECONDS = 0.2f;

    private final Recognizer recognizer;
    private final AudioRecord recorder;
    private final int bufferSize;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Thread thread;
    private volatile boolean running;

    public SpeechService(Recognizer recognizer, float sampleRate) throws IOException {
        this.recognizer = recognizer;
        int rate = (int) sampleRate;
        bufferSize = Math.round(rate * BUFFER_SECONDS);
        int min = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (min <= 0) throw new IOException("no audio input available");
        recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, rate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(min, bufferSize * 2));
        if (recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
            recorder.release();
            throw new IOException("failed to initialize the recorder, microphone might be in use");
        }
    }

    /** Starts recording into the recognizer; false when already listening. */
    public synchronized boolean startListening(RecognitionListener listener) {
        if (thread != null) return false;
        running = true;
        thread = new Thread(() -> listen(listener));
        thread.start();
        return true;
    }

    private void listen(RecognitionListener listener) {
        short[] buffer = new short[bufferSize];
        try {
            recorder.startRecording();
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                recorder.stop();
                throw new IOException("failed to start recording, microphone might be in use");
            }
            while (running) {
                int n = recorder.read(buffer, 0, buffer.length);
                if (n < 0) throw new IOException("error reading from the microphone");
                if (recognizer.acceptWaveForm(buffer, n)) {
                    String result = recognizer.getResult();
                    main.post(() -> listener.onResult(result));
                } else {
                    String partial = recognizer.getPartialResult();
                    main.post(() -> listener.onPartialResult(partial));
                }
            }
            recorder.stop();
            String last = recognizer.getFinalResult();
            main.post(() -> listener.onFinalResult(last));
        } catch (Exception e) {
            main.post(() -> listener.onError(e));
        }
    }

    /** Stops recording; the listener gets the final result. */
    public synchronized boolean stop() {
        if (thread == null) return false;
        running = false;
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        thread = null;
        return true;
    }

    /** Stops listening and frees the microphone. */
    public void shutdown() {
        stop();
        recorder.release();
    }
}
