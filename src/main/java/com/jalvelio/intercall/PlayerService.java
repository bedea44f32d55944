/*
 * Background service that plays received audio. It builds one AudioTrack from Config.instance in
 * onCreate, and each start command calls play and starts a receiver thread if none is alive.
 * onDestroy tears both down. Settings are read only in onCreate, so changes take effect only after
 * the service is stopped and started again.
 */
package com.jalvelio.intercall;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class PlayerService extends Service {
    AudioTrack player;
    private SoundReceiverThread receiverThread;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // Stream mode lets the receiver thread feed the track with successive packet-sized writes.
        player = new AudioTrack(AudioManager.STREAM_MUSIC,
                Config.instance.getAudioRate(),
                Config.instance.getPlayerAudioChannel(),
                AudioFormat.ENCODING_PCM_16BIT,
                Config.instance.getPlayerBufferSize(),
                AudioTrack.MODE_STREAM);
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        player.play();
        // Repeated start commands call play again but start a receiver only when none is alive, so
        // this service never runs two receivers at once.
        if (receiverThread == null || !receiverThread.isAlive()) {
            receiverThread = new SoundReceiverThread(player);
            receiverThread.setName("ReceiverThread");
            receiverThread.start();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Closing the receiver's socket ends its loop; this happens before the track is stopped
        // and released.
        receiverThread.close();
        player.stop();
        player.release();
        player = null;
        super.onDestroy();
    }
}
