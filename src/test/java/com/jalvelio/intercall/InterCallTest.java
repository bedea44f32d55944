/*
 * Robolectric tests that drive MainActivity, SettingsActivity and the two audio services end to
 * end over the loopback address. The @Before step writes network and audio preferences so that
 * Config points at a free local port. Tests then check the shadow application's started and
 * stopped service queues, the shadow audio hooks and the "Tracker" log tag to see what the app
 * did. Both service queues are consumed in order, so assertions must follow the order of the app's
 * requests, and clearServiceRequests empties them before a step whose requests are checked.
 */
package com.jalvelio.intercall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioFormat;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class InterCallTest {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    private Application app;
    private int port;

    /** Every test talks to this machine only: a free port on 127.0.0.1, never the default group. */
    @Before
    public void pointAtThisMachine() throws Exception {
        // A socket built without a port gets a free one from the OS; closing it at once leaves
        // that port for the app to bind.
        try (DatagramSocket free = new DatagramSocket()) {
            port = free.getLocalPort();
        }
        app = RuntimeEnvironment.getApplication();
        // This is the default shared-preferences file name for the package, and commit() writes
        // synchronously, so the values are in place before any activity is built; the 512 buffer
        // size is what later fixes the packet length.
        app.getSharedPreferences("com.jalvelio.intercall_preferences", Context.MODE_PRIVATE).edit()
                .putString("settings_network_address", "127.0.0.1")
                .putString("settings_network_port", String.valueOf(port))
                .putString("settings_network_buffer", "512")
                .putString("settings_audio_channel", "3")
                .commit();
    }

    @Test
    public void startReadsSettingsListensAndSendsScreenView() {
        // Checks that the manifest declares MainActivity as the launcher entry.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertTrue(main.getApplication() instanceof AnalyticsApplication);
        assertEquals(Color.WHITE, backgroundColor(main));
        assertEquals("127.0.0.1", Config.instance.getIpGroup());
        assertEquals(port, Config.instance.getPort());
        assertEquals(512, Config.instance.getBufferSize());
        // The audio rate is not written in @Before, so this checks the value used when that key is
        // absent.
        assertEquals(44100, Config.instance.getAudioRate());
        // an unknown channel value falls back to mono
        assertEquals(AudioFormat.CHANNEL_OUT_MONO, Config.instance.getPlayerAudioChannel());
        assertEquals(AudioFormat.CHANNEL_IN_MONO, Config.instance.getRecorderAudioChannel());
        assertStarted(PlayerService.class);
        // The Tracker stub logs "trackingId screenName hit", so a line such as
        // "com.jalvelio.intercall Image~main {type=screenview}" matches this suffix.
        assertTrue(trackerLogged("Image~main {type=screenview}"));
    }

    @Test
    public void settingsChangeIsReadAgainOnResume() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // A RoboMenu lets the activity inflate its options menu so the settings item can be
        // selected directly.
        Menu menu = new RoboMenu(controller.get());
        controller.get().onCreateOptionsMenu(menu);
        assertTrue(controller.get().onOptionsItemSelected(menu.findItem(R.id.action_settings)));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // Pausing first makes the later resume() run onResume again, which is where the changed
        // settings are picked up.
        controller.pause();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ((EditTextPreference) settings.findPreference("settings_audio_rate")).setText("8000");
        ((ListPreference) settings.findPreference("settings_audio_channel")).setValue("2");
        // Clearing here leaves the stop and start issued on resume as the first entries in each
        // queue.
        clearServiceRequests();
        controller.resume();

        assertEquals(8000, Config.instance.getAudioRate());
        // Preference value "2" maps to stereo for both the player and the recorder.
        assertEquals(AudioFormat.CHANNEL_OUT_STEREO, Config.instance.getPlayerAudioChannel());
        assertEquals(AudioFormat.CHANNEL_IN_STEREO, Config.instance.getRecorderAudioChannel());
        assertStopped(PlayerService.class);
        assertStarted(PlayerService.class);
    }

    @Test
    public void closeStopsBothServices() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        clearServiceRequests();
        // Tearing down fully through destroy is what must stop both services.
        controller.pause().stop().destroy();

        assertStopped(PlayerService.class);
        assertStopped(RecorderService.class);
    }

    @Test
    public void listenPlaysWhatArrives() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        List<byte[]> played = new CopyOnWriteArrayList<>();
        // Each write to a shadow AudioTrack hands its buffer to this listener, so played records
        // one entry per write in arrival order.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
        // Robolectric only queues the start request, so the service is created and started by hand
        // from the intent that setup() queued.
        ServiceController<PlayerService> player =
                Robolectric.buildService(PlayerService.class, shadowOf(app).getNextStartedService())
                        .create().startCommand(0, 1);

        try (DatagramSocket peer = new DatagramSocket()) {
            // Two packets filled with 1 and then 2 let the check below tell order as well as
            // content.
            for (byte fill = 1; fill <= 2; fill++) {
                byte[] sound = new byte[512];
                Arrays.fill(sound, fill);
                peer.send(new DatagramPacket(sound, sound.length, LOOPBACK, port));
            }
        }
        // The receiver runs on its own thread, so this polls every 10 ms for up to 5000 ms until
        // two buffers arrive.
        for (int waited = 0; played.size() < 2 && waited < 5000; waited += 10) Thread.sleep(10);

        assertEquals(2, played.size());
        for (byte fill = 1; fill <= 2; fill++) {
            byte[] expected = new byte[512];
            Arrays.fill(expected, fill);
            // fill 1 is expected at index 0 and fill 2 at index 1.
            assertTrue(Arrays.equals(expected, played.get(fill - 1)));
        }

        // stopping the player, as talking does, ends the receiver thread and frees the port
        player.destroy();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!thread.getName().equals("ReceiverThread")) continue;
            // Waits up to 5 s for each receiver thread to finish after the service is destroyed.
            thread.join(5000);
            assertFalse(thread.isAlive());
        }
        // Binding the same port throws if the receiver still holds it, which fails the test.
        new DatagramSocket(port).close();
    }

    @Test
    public void talkSendsTheMicrophoneWhileTheButtonIsHeld() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        clearServiceRequests();
        View btnCall = main.findViewById(R.id.btnCall);

        btnCall.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(Color.YELLOW, backgroundColor(main));
        // Pressing the button must stop the player before the recorder starts, so the stop queue
        // is checked before the next start.
        assertStopped(PlayerService.class);
        Intent talk = shadowOf(app).getNextStartedService();
        assertEquals(RecorderService.class.getName(), talk.getComponent().getClassName());
        assertTrue(trackerLogged("{type=event, category=Action, action=Talk}"));

        // The fake microphone writes each byte as its index cast to byte, so index 200 yields
        // (byte) 200, which is -56.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++) audioData[offset + i] = (byte) i;
                return size;
            }
        });
        // The test binds the configured port itself to receive what the recorder sends; the 5 s
        // timeout makes receive fail instead of hanging.
        try (DatagramSocket peer = new DatagramSocket(port, LOOPBACK)) {
            peer.setSoTimeout(5000);
            ServiceController<RecorderService> recorder =
                    Robolectric.buildService(RecorderService.class, talk).create().startCommand(0, 1);
            // The 4096-byte buffer is larger than the expected packet, so a longer packet shows up
            // as a wrong length rather than being cut to 512.
            DatagramPacket received = new DatagramPacket(new byte[4096], 4096);
            peer.receive(received);
            recorder.destroy();

            // The packet length follows the 512-byte buffer size written in @Before.
            assertEquals(512, received.getLength());
            for (int i = 0; i < 512; i++) assertEquals((byte) i, received.getData()[i]);
        }

        // Releasing the button must restore white, stop the recorder and restart the player, in
        // that queue order.
        btnCall.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(Color.WHITE, backgroundColor(main));
        assertStopped(RecorderService.class);
        assertStarted(PlayerService.class);
    }

    private static int backgroundColor(MainActivity main) {
        // Throws ClassCastException if the background is not a plain ColorDrawable.
        return ((ColorDrawable) main.findViewById(R.id.background).getBackground()).getColor();
    }

    private void clearServiceRequests() {
        shadowOf(app).clearStartedServices();
        // Stopped services have no clear call here, so the queue is drained by reading until it
        // returns null.
        while (shadowOf(app).getNextStoppedService() != null) {
            // drop the stops recorded so far
        }
    }

    private void assertStarted(Class<?> service) {
        // Consumes one entry from the start queue; an empty queue gives null and this throws
        // NullPointerException.
        assertEquals(service.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    private void assertStopped(Class<?> service) {
        assertEquals(service.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    private static boolean trackerLogged(String hit) {
        // Only the end of each message is compared, so the tracking id and screen name before the
        // hit do not matter.
        return ShadowLog.getLogsForTag("Tracker").stream().anyMatch(log -> log.msg.endsWith(hit));
    }
}
