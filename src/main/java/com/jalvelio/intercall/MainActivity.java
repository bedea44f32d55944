/*
 * Push-to-talk screen: holding the button switches from playing received audio to recording and
 * sending it, and releasing switches back. Settings are copied from stored preferences into
 * Config.instance before the player service starts, and are copied again on resume when
 * Config.configChanged is set. init stops both services before restarting the player, so the
 * player's onCreate reads the fresh Config values. Ad loading and analytics reporting run
 * alongside.
 */
package com.jalvelio.intercall;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioFormat;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class MainActivity extends AppCompatActivity {
    private Tracker mTracker;
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The background colour serves as the talking indicator: yellow while pressed, white
        // otherwise.
        final View view = findViewById(R.id.background);
        FloatingActionButton fabCall = findViewById(R.id.btnCall);
        fabCall.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On press the player is stopped before the recorder starts, so the receiving
                // socket is closed before sending begins, and one analytics event is sent per
                // press.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    view.setBackgroundColor(Color.parseColor("#FFFF00"));
                    stopService(new Intent(MainActivity.this,PlayerService.class));
                    startService(new Intent(MainActivity.this,RecorderService.class));
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Action")
                            .setAction("Talk")
                            .build());
                }
                // On release the order is reversed: recording stops, which lowers
                // Config.openRecorder, and then a new player service starts receiving.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    view.setBackgroundColor(Color.parseColor("#ffffffff"));
                    stopService(new Intent(MainActivity.this,RecorderService.class));
                    startService(new Intent(MainActivity.this,PlayerService.class));
                }
                // Returning true consumes the press, which is what lets this listener receive the
                // matching ACTION_UP.
                return true;
            }
        });

        init();

        // Ad
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);
        // Analytics
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName("Image~main");
        // Advertising-id collection is turned off, and one screen view is sent each time the
        // activity is created.
        mTracker.enableAdvertisingIdCollection(false);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Stopping both services first means the next startService creates a new PlayerService whose
     * onCreate builds its AudioTrack from the values set below.
     */
    private void init() {
        //关闭混音器和录音服务
        stopService(new Intent(this, PlayerService.class));
        stopService(new Intent(this, RecorderService.class));
        // 读偏好设置
        SharedPreferences prefs = getSharedPreferences("com.jalvelio.intercall_preferences", MODE_PRIVATE);
        String address = prefs.getString("settings_network_address", "231.0.0.1");
        Config.instance.setIpGroup(address);
        String port = prefs.getString("settings_network_port", "8088");
        // Integer.parseInt throws NumberFormatException if the stored string is not a whole
        // number, and nothing here catches it.
        Config.instance.setPort(Integer.parseInt(port));
        String networkBuffer = prefs.getString("settings_network_buffer", "1024");
        Config.instance.setBufferSize(Integer.parseInt(networkBuffer));
        String audioRate = prefs.getString("settings_audio_rate", "44100");
        Config.instance.setAudioRate(Integer.parseInt(audioRate));
        String audioChannel = prefs.getString("settings_audio_channel", "1");
        // Any stored value other than "2" falls through to mono for both playback and recording.
        switch (audioChannel) {
            case "2": // Stereo
                Config.instance.setPlayerAudioChannel(AudioFormat.CHANNEL_OUT_STEREO);
                Config.instance.setRecorderAudioChannel(AudioFormat.CHANNEL_IN_STEREO);
                break;
            case "1": // Mono
            default:
                Config.instance.setPlayerAudioChannel(AudioFormat.CHANNEL_OUT_MONO);
                Config.instance.setRecorderAudioChannel(AudioFormat.CHANNEL_IN_MONO);
        }
        // Rate and channel must already be set, because both buffer setters compute the platform
        // minimum from them; the one stored value is the multiplier for both, e.g. "2" gives twice
        // each minimum.
        String audioBuffer = prefs.getString("settings_audio_buffer", "1");
        Config.instance.setRecorderBufferSize(Integer.parseInt(audioBuffer));
        Config.instance.setPlayerBufferSize(Integer.parseInt(audioBuffer));
        // 开启混音器服务
        startService(new Intent(this,PlayerService.class));
        // 关闭侦听
        Config.configChanged = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean ret = false;
        if (item.getItemId() == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            ret = true;
        } else ret = super.onOptionsItemSelected(item);

        return ret;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stored settings are reloaded only when the flag is set, in which case playback is
        // restarted with the new values.
        if (Config.configChanged) init();
        if (mAdView != null) mAdView.resume();
    }

    @Override
    public void onPause() {
        if (mAdView != null) mAdView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Both services are stopped and then the process is killed, which also discards the static
        // Config instance and its flags.
        stopService(new Intent(this, PlayerService.class));
        stopService(new Intent(this, RecorderService.class));

        if (mAdView != null) mAdView.destroy();
        super.onDestroy();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

}
