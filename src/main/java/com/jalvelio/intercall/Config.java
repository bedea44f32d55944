/*
 * Holds the audio and network settings that the activity writes and that the services and threads
 * read through the static instance, plus two static flags that coordinate them. Each buffer size
 * is derived from the platform minimum for the rate and channel current at the moment it is set,
 * so rate and channel must be set first. openRecorder is volatile because the main thread writes
 * it while the sender and receiver loops poll it.
 */
package com.jalvelio.intercall;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;

public class Config {
    // 确保全局变量只需要赋值一次且能全局访问
    public static Config instance = null;
    // 用于监听Preferences变化
    public static boolean configChanged = false;
    // 输入录音时强制停止接收
    public static volatile boolean openRecorder = false;
    // 设置在Preferences，默认值
    private int audioRate = 44100;
    private int playerAudioChannel = AudioFormat.CHANNEL_OUT_MONO;
    /**
     * Computed once at construction from the default rate and mono channel; later setAudioRate or
     * channel changes leave it as is until setPlayerBufferSize is called.
     */
    private int playerBufferSize = AudioTrack.getMinBufferSize(audioRate,
            playerAudioChannel,
            AudioFormat.ENCODING_PCM_16BIT);
    private int recorderAudioChannel = AudioFormat.CHANNEL_IN_MONO;
    private int recorderBufferSize = AudioRecord.getMinBufferSize(audioRate,
            recorderAudioChannel,
            AudioFormat.ENCODING_PCM_16BIT);
    private int port = 8088;
    private String ipGroup = "231.0.0.1";
    private int bufferSize = 1024;

    /**
     * Only the first Config constructed becomes the shared instance; later ones are separate
     * objects that no code reading Config.instance will see.
     */
    public Config() {
        if (instance == null) {
            instance = this;
        }
    }

    public int getAudioRate() {
        return audioRate;
    }

    public void setAudioRate(int audioRate) {
        this.audioRate = audioRate;
    }

    public int getPlayerAudioChannel() {
        return playerAudioChannel;
    }

    public void setPlayerAudioChannel(int playerAudioChannel) {
        this.playerAudioChannel = playerAudioChannel;
    }

    public int getPlayerBufferSize() {
        return playerBufferSize;
    }

    /**
     * Takes a multiplier, not a byte count: e.g. if the minimum for the current rate and channel
     * were 3528 bytes, times 2 stores 7056, and times 0 stores 0.
     */
    public void setPlayerBufferSize(int times) {
        int minBufferSize = AudioTrack.getMinBufferSize(this.audioRate, this.playerAudioChannel, AudioFormat.ENCODING_PCM_16BIT);
        this.playerBufferSize = minBufferSize * times;
    }

    public int getRecorderAudioChannel() {
        return recorderAudioChannel;
    }

    public void setRecorderAudioChannel(int recorderAudioChannel) {
        this.recorderAudioChannel = recorderAudioChannel;
    }

    public int getRecorderBufferSize() {
        return recorderBufferSize;
    }

    /**
     * Same multiplier rule as the player, but using the recording minimum, which can differ from
     * the playback minimum at the same rate.
     */
    public void setRecorderBufferSize(int times) {
        int minBufferSize = AudioRecord.getMinBufferSize(this.audioRate, this.recorderAudioChannel, AudioFormat.ENCODING_PCM_16BIT);
        this.recorderBufferSize = minBufferSize * times;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getIpGroup() {
        return ipGroup;
    }

    public void setIpGroup(String ipGroup) {
        this.ipGroup = ipGroup;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }
}
