/*
 * Reads microphone PCM from the given AudioRecord in fixed-size chunks and sends each chunk as one
 * datagram to the configured multicast group and port. It runs while Config.openRecorder is true
 * and closes its socket once the flag drops.
 */
package com.jalvelio.intercall;

import android.media.AudioRecord;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class SoundSenderThread extends Thread {

    private MulticastSocket clientSockets;
    private DatagramPacket sendPackets;
    private byte[] bufferBytes;
    private InetAddress group;
    private AudioRecord audioRecord;

    public SoundSenderThread(AudioRecord audioRecord) {
        this.audioRecord = audioRecord;
        init();
    }

    private void init() {
        bufferBytes = new byte[Config.instance.getBufferSize()];
        try {
            // The socket is created without a port, so the system picks the local port; only the
            // destination comes from Config.
            clientSockets = new MulticastSocket();
            group = InetAddress.getByName(Config.instance.getIpGroup());
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        int port = Config.instance.getPort();
        // The packet starts with an empty payload and fixes only the destination; run swaps in the
        // buffer for each send.
        sendPackets = new DatagramPacket(new byte[]{}, 0, group, port);
    }

    @Override
    public void run() {
        while (Config.openRecorder) {
            // Each datagram carries the full buffer length, e.g. 1024 bytes by default, which at
            // 16-bit mono is 512 samples.
            audioRecord.read(bufferBytes,0,bufferBytes.length);
            sendPackets.setData(bufferBytes);
            sendPackets.setLength(bufferBytes.length);
            try {
                clientSockets.send(sendPackets);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        close();
    }

    public void close() {
        if (!clientSockets.isClosed()) clientSockets.close();
        // Called at the end of run, so the current thread is this sender thread.
        Thread.currentThread().interrupt();
    }

}
