/*
 * Background service that captures microphone audio. It builds one AudioRecord from
 * Config.instance in onCreate. Each start command starts recording, raises Config.openRecorder and
 * starts a sender thread if none is alive, and onDestroy lowers the flag and releases the
 * recorder.
 */
package com.jalvelio.intercall;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class RecorderService extends Service {
    private SoundSenderThread senderThread;
    private AudioRecord recorder;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                Config.instance.getAudioRate(),
                Config.instance.getRecorderAudioChannel(),
                AudioFormat.ENCODING_PCM_16BIT,
                Config.instance.getRecorderBufferSize());
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recording starts and the flag is raised before the sender starts, because the sender
        // loop runs only while the flag is true and would otherwise exit at once.
        recorder.startRecording();
        Config.openRecorder = true;
        if (senderThread == null || !senderThread.isAlive()) {
            senderThread = new SoundSenderThread(recorder);
            senderThread.setName("SenderThread");
            senderThread.start();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Lowering the flag is what ends the sender loop; the sender thread is not closed directly
        // from here.
        Config.openRecorder = false;
        recorder.stop();
        recorder.release();
        recorder = null;
        super.onDestroy();
    }
}
