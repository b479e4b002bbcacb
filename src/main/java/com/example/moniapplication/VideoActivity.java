/*
 * Plays a camera stream whose addresses come in the intent extras. The live address starts at
 * once, and each press of the replay button replaces the current source with the replay address
 * and starts it. The title shows the sensor name from the same extras.
 */
package com.example.moniapplication;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Plays a camera sensor's live address; the replay button switches to its replay address.
 */
public class VideoActivity extends AppCompatActivity {
    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        Toolbar toolbar = findViewById(R.id.toolbar_video);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final Bundle extras = getIntent().getExtras();
        getSupportActionBar().setTitle(extras.getString("sensorName"));
        videoView = findViewById(R.id.videoView);
        play(extras.getString("live"));
        Button btn_replay = findViewById(R.id.btn_replay);
        btn_replay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                play(extras.getString("replay"));
            }
        });
    }

    private void play(String address) {
        // Setting a new URI stops whatever was playing, and start then begins the new source once
        // it is prepared.
        videoView.setVideoURI(Uri.parse(address));
        videoView.start();
    }
}
