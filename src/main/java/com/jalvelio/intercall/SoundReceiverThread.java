/*
 * Joins the configured multicast group on the configured port and writes each received datagram's
 * bytes into the given AudioTrack. The socket and packet are built in the constructor from
 * Config.instance. The loop ends once Config.openRecorder is raised or the socket is closed.
 */
package com.jalvelio.intercall;

import android.media.AudioTrack;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class SoundReceiverThread extends Thread {

    private DatagramPacket getPacket;
    private byte[] bufferBytes;
    private MulticastSocket serverSockets;
    private AudioTrack player;
    private InetAddress group;

    public SoundReceiverThread(AudioTrack player) {
        this.player = player;
        init();
    }

    private void init() {
        // receive truncates any datagram longer than this buffer to the buffer's length.
        bufferBytes = new byte[Config.instance.getBufferSize()];
        try {
            serverSockets = new MulticastSocket(Config.instance.getPort());
            group = InetAddress.getByName(Config.instance.getIpGroup());
            serverSockets.joinGroup(group);
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        getPacket = new DatagramPacket(bufferBytes, bufferBytes.length);
    }

    @Override
    public void run() {
        super.run();
        // The flag is checked only between packets, so while no traffic arrives a blocked receive
        // returns only when another thread closes the socket through close().
        while (!Config.openRecorder && !serverSockets.isClosed()) {
            try {
                serverSockets.receive(getPacket);
                // Only getLength bytes are written, since receive sets the packet length to the
                // size of the datagram just received.
                player.write(bufferBytes, 0, getPacket.getLength());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        close();
    }

    /**
     * Called from both the service's onDestroy and the end of run; closing the socket makes a
     * pending receive throw, so the loop can see the closed state.
     */
    public void close() {
        if (serverSockets != null && group != null) {
            try {
                serverSockets.leaveGroup(group);
                serverSockets.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
            serverSockets.close();
        }
        this.interrupt();
    }

}
