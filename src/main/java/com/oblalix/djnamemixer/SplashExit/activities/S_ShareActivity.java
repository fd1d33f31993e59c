/*
 * Shows the file name of the mix at AudioMerger.mergedPath and, on the share button, hands that
 * file to a chooser of apps that take audio. The path is read once in onCreate, so the name shown
 * and the file shared stay the same while the screen is open.
 */
package com.oblalix.djnamemixer.SplashExit.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.oblalix.djnamemixer.R;
import com.oblalix.djnamemixer.acitivity.AudioMerger;

import java.io.File;

/** Opened by the mixer's save: names the mix being saved and shares it. */
public class S_ShareActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_share);
        final File mix = new File(AudioMerger.mergedPath);
        ((TextView) findViewById(R.id.mixName)).setText(mix.getName());
        findViewById(R.id.shareBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("audio/*");
                // FileProvider turns the file into a content Uri under the authority packageName
                // plus ".provider"; the read grant on the next line lets the receiving app open
                // it.
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", mix));
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(shareIntent, "Share audio File"));
            }
        });
    }
}
