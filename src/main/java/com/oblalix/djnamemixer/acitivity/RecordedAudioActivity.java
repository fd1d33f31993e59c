/*
 * Lets the user preview a voice recording with or without an ffmpeg echo filter, tune that filter,
 * and hand the chosen file back to MainActivity through its static music2Path. The echo parameters
 * live in static EchoSettings strings. onResume copies them into the labels and into echoFilter,
 * so edits made on the parameter screen opened from onClick take effect when this screen returns.
 * Play and Next both run ConvertAudioTask, which writes outputPath; FfmpegCallback.onFinish then
 * either plays that file (when pendingPlay is set) or closes the screen. Back resets the settings
 * to their defaults and clears the second track, and the native banner ad loaded in onCreate is
 * destroyed in onDestroy.
 */
package com.oblalix.djnamemixer.acitivity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;

import com.oblalix.djnamemixer.R;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ffmpeg.FfmpegExecutor;
import ffmpeg.FfmpegResponseHandler;
import ffmpegexceptions.FfmpegCommandException;

public class RecordedAudioActivity extends AppCompatActivity implements View.OnClickListener
{
    RelativeLayout backLayout,outgainLayout,decayLayout,delayLayout,ingainLayout;
    ImageView playButton;
    TextView ingainText,outgainText,delayText,decayText,nextText,audioNameText;
    FfmpegExecutor ffmpeg;
    /**
     * recordedPath comes from the "path" extra and is the ffmpeg input; outputPath is one fixed
     * file that every conversion overwrites.
     */
    String recordedPath,outputPath;
    /**
     * Assigned only fresh MediaPlayer instances, first in initViews and then before each playback.
     */
    MediaPlayer mediaPlayer;
    SwitchCompat echoSwitch;
    /**
     * Mirrors the switch, which onCreate checks, so it starts true; it decides whether Play and
     * Next convert the recording or use it raw.
     */
    boolean echoEnabled=true;
    /**
     * Set only by Play before a conversion; onFinish reads it to choose between playing the output
     * and finishing, and clears it after a play or a failure.
     */
    boolean pendingPlay=false;
    LinearLayout echoParamsLayout;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_recorded_audio);
        // initViews must run first, because it creates mediaPlayer and outputPath and finds the
        // switch and labels used below.
        initViews();

        adContainer = findViewById(R.id.native_banner_ad_container);
        initBannerAd(this);

        recordedPath = getIntent().getStringExtra("path");
        // Shows the name after the last slash, e.g. "/a/b/rec.mp3" gives "rec.mp3"; with no slash
        // lastIndexOf is -1, so the start index is 0 and the whole path shows.
        audioNameText.setText(recordedPath.substring(recordedPath.lastIndexOf("/")+1));
        Log.d("recordedPath",""+recordedPath);

        // Checked before the listener is attached, so this call does not trigger it; echoEnabled
        // already starts true.
        echoSwitch.setChecked(true);
        echoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stops any preview, since it may no longer match the mode just chosen.
                if (mediaPlayer != null)
                {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
                echoEnabled = isChecked;
                // GONE hides the parameter rows and frees their space while echo is off.
                echoParamsLayout.setVisibility(echoEnabled ? View.VISIBLE:View.GONE);
            }
        });
    }

    private NativeAdLayout adContainer;

    /**
     * Loads a native banner ad. The listener shows the ad card and fills it when the ad loads, or
     * hides the card on error.
     */
    private void initBannerAd(final Context context) {
        bannerAd = new NativeBannerAd(context, context.getString(R.string.fb_banner_native));

        bannerAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                Log.e("diversity", "onError: " + adError.getErrorMessage());
                CardView cv_native_ad = findViewById(R.id.cv_native_ad);
                cv_native_ad.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                Log.e("divrsity", "onAdLoaded: " + ad);
                CardView cv_native_ad = findViewById(R.id.cv_native_ad);
                cv_native_ad.setVisibility(View.VISIBLE);
                // Binds only the ad this screen currently holds; a callback for any other ad
                // object returns after the card is shown.
                if (bannerAd == null || bannerAd != ad) {
                    return;
                }
                bindAdView(context, bannerAd);
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        // load the ad
        bannerAd.loadAd();
    }

    private NativeBannerAd bannerAd;

    /**
     * Detaches the ad from any earlier view and replaces the container's content with a freshly
     * inflated layout. It then fills the texts and registers the title and the call-to-action
     * button as the clickable parts, with the icon view passed as the media view.
     */
    private void bindAdView(Context mContext, NativeBannerAd nativeAd) {
        nativeAd.unregisterView();

        adContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(mContext);
        adView = (LinearLayout) inflater.inflate(R.layout.fb_banner_native_ads, adContainer, false);
        adContainer.addView(adView);

        RelativeLayout adChoicesContainer = adView.findViewById(R.id.ad_choices_container);
        AdOptionsView adOptionsView = new AdOptionsView(mContext, nativeAd, adContainer);
        adChoicesContainer.removeAllViews();
        // Index 0 puts the AdOptionsView first in its container.
        adChoicesContainer.addView(adOptionsView, 0);


        TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
        TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);

        TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
        AdIconView nativeAdIconView = adView.findViewById(R.id.native_icon_view);
        Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);

        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        // INVISIBLE rather than GONE keeps the button's space in the layout when the ad has no
        // call to action.
        nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdTitle.setText(nativeAd.getAdvertiserName());
        nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
        sponsoredLabel.setText(nativeAd.getSponsoredTranslation());

        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);

        nativeAd.registerViewForInteraction(adView, nativeAdIconView, clickableViews);
    }

    private LinearLayout adView;

    /**
     * Asks the media scanner to index the given path; the completion listener does nothing with
     * the result.
     */
    private void scanFile(File imageFile) {
        MediaScannerConnection.scanFile(getApplicationContext(), new String[]{imageFile.toString()}, null, new MediaScanListener());
    }



    private void initViews()
    {
        backLayout = (RelativeLayout) findViewById(R.id.back);
        nextText = (TextView) findViewById(R.id.nextTV);
        audioNameText = (TextView) findViewById(R.id.audioName);
        ingainLayout = (RelativeLayout) findViewById(R.id.ingain_rel);
        ingainText = (TextView) findViewById(R.id.ingain_tv);
        outgainLayout = (RelativeLayout) findViewById(R.id.outgain_rel);
        outgainText = (TextView) findViewById(R.id.outgain_tv);
        delayLayout = (RelativeLayout) findViewById(R.id.delay_rel);
        delayText = (TextView) findViewById(R.id.delay_tv);
        decayLayout = (RelativeLayout) findViewById(R.id.decay_rel);
        decayText = (TextView) findViewById(R.id.decay_tv);
        playButton = (ImageView) findViewById(R.id.playbtn);

        ffmpeg = FfmpegExecutor.getInstance(this);
        mediaPlayer = new MediaPlayer();

        echoSwitch =(SwitchCompat)findViewById(R.id.echoswitch);
        echoParamsLayout = (LinearLayout) findViewById(R.id.echoParams);

        // Resolves to <external storage root>/<app name>/.Recordings/EchoAudio.mp3, so every
        // conversion writes to this one file.
        outputPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+ getResources().getString(R.string.app_name)+ File.separator+".Recordings/EchoAudio.mp3";

        backLayout.setOnClickListener(this);
        nextText.setOnClickListener(this);
        playButton.setOnClickListener(this);
        ingainLayout.setOnClickListener(this);
        outgainLayout.setOnClickListener(this);
        delayLayout.setOnClickListener(this);
        decayLayout.setOnClickListener(this);

        // EchoSettings is shared static state edited by EchoParamActivity. Its values are shown
        // as-is.
        ingainText.setText(EchoSettings.ingain);
        outgainText.setText(EchoSettings.outgain);
        delayText.setText(EchoSettings.delay);
        decayText.setText(EchoSettings.decay);

    }

    // ffmpeg aecho filter: in_gain:out_gain:delays:decays
    String echoFilter = "aecho="+EchoSettings.ingain+":"+EchoSettings.outgain+":"+EchoSettings.delay+":"+EchoSettings.decay;

    @Override
    public void onBackPressed() {
        // Restores the defaults 0.6, 0.6, 110 and 0.5 and rebuilds echoFilter as
        // "aecho=0.6:0.6:110:0.5", so the next visit starts from them.
        EchoSettings.ingain="0.6";
        EchoSettings.outgain="0.6";
        EchoSettings.delay="110";
        EchoSettings.decay="0.5";
        echoFilter = "aecho="+EchoSettings.ingain+":"+EchoSettings.outgain+":"+EchoSettings.delay+":"+EchoSettings.decay;
        mediaPlayer.stop();
        // Clearing both statics tells MainActivity that no second track was chosen.
        MainActivity.music2Path = null;
        MainActivity.music2Name = null;
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.back:
                if (mediaPlayer!=null)
                {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
                // Same reset as onBackPressed, for the on-screen back control, but the player is
                // null-checked and also reset.
                EchoSettings.ingain="0.6";
                EchoSettings.outgain="0.6";
                EchoSettings.delay="110";
                EchoSettings.decay="0.5";
                echoFilter = "aecho="+EchoSettings.ingain+":"+EchoSettings.outgain+":"+EchoSettings.delay+":"+EchoSettings.decay;
                MainActivity.music2Path = null;
                MainActivity.music2Name = null;
                finish();
                break;
            case R.id.nextTV:
                if (mediaPlayer!=null)
                {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
                if (echoEnabled)
                {
                    LoadingDialog.show(RecordedAudioActivity.this);
                    // Set before converting; if the conversion fails, onFinish swaps it back to
                    // recordedPath.
                    MainActivity.music2Path = outputPath;
                    // pendingPlay is normally false here, so a successful conversion ends in
                    // finish() inside onFinish.
                    new ConvertAudioTask().execute();
                }
                else
                {
                    // With echo off, the raw recording becomes the second track and no conversion
                    // runs.
                    MainActivity.music2Path = recordedPath;
                    finish();
                }
                break;
            case R.id.playbtn:
                if (mediaPlayer!=null)
                {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
                Log.d("recordedPath",""+recordedPath);

                if (echoEnabled)
                {
                    LoadingDialog.show(RecordedAudioActivity.this);
                    // Makes onFinish play outputPath instead of closing the screen.
                    pendingPlay=true;
                    new ConvertAudioTask().execute();
                }
                else
                {
                    Log.d("recordedPath","IN ELSE:>>"+recordedPath);
                    // A fresh player replaces the stopped or reset one; prepare() blocks until the
                    // local file is ready to play.
                    mediaPlayer.release();
                    mediaPlayer = new MediaPlayer();
                    try {
                        mediaPlayer.setDataSource(recordedPath);
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                break;
            case R.id.ingain_rel:
                if (mediaPlayer!=null)
                {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
                Intent intent = new Intent(RecordedAudioActivity.this, EchoParamActivity.class);
                // The pp extra picks the parameter to edit: 1 in gain, 2 out gain, 3 delay, 4
                // decay, matching the tapped row. The new value reaches the labels and the filter
                // in onResume.
                intent.putExtra("pp",1);
                startActivity(intent);
                break;
            case R.id.outgain_rel:
                if (mediaPlayer!=null)
                {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
                intent = new Intent(RecordedAudioActivity.this, EchoParamActivity.class);
                intent.putExtra("pp",2);
                startActivity(intent);
                break;
            case R.id.delay_rel:
                if (mediaPlayer!=null)
                {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
                intent = new Intent(RecordedAudioActivity.this, EchoParamActivity.class);
                intent.putExtra("pp",3);
                startActivity(intent);
                break;
            case R.id.decay_rel:
                if (mediaPlayer!=null)
                {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
                intent = new Intent(RecordedAudioActivity.this, EchoParamActivity.class);
                intent.putExtra("pp",4);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Frees the player's native resources and the ad.
        mediaPlayer.release();
        bannerAd.destroy();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        ingainText.setText(EchoSettings.ingain);
        outgainText.setText(EchoSettings.outgain);
        delayText.setText(EchoSettings.delay);
        decayText.setText(EchoSettings.decay);
        // Rebuilt here because EchoParamActivity may have changed EchoSettings while this screen
        // was paused; the field initializer only saw the values present at construction.
        echoFilter = "aecho="+EchoSettings.ingain+":"+EchoSettings.outgain+":"+EchoSettings.delay+":"+EchoSettings.decay;
        super.onResume();
    }

    @SuppressLint("StaticFieldLeak")
    private class ConvertAudioTask extends AsyncTask<Void, Void, Void>
    {
        // Set when the command could not start, for example while another one runs
        FfmpegCommandException error;

        @Override
        public void onPreExecute() {
            Log.d("ffmpegTesting",""+echoFilter);
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... voids)
        {
            // -y overwrites outputPath, -map 0 keeps every input stream, and -c:v copy passes any
            // video stream through without re-encoding. -af chains the echo with volume=6.5, which
            // multiplies the amplitude by 6.5.
            String[] cmd = {
                    "-y",
                    "-i",
                    recordedPath,"-map","0","-c:v","copy",
                    "-af",
                    echoFilter+",volume=6.5",
                    outputPath};

            try {
                // Each run gets a new FfmpegCallback, so its failed flag starts false.
                ffmpeg.execute(cmd, new FfmpegCallback());
            } catch (FfmpegCommandException e) {
                e.printStackTrace();
                error = e;
            }

            return null;
        }

        /**
         * Outcomes arrive through FfmpegCallback; a command that could not start ends here as a
         * failed one.
         */
        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Replays a start failure on the main thread through a fresh callback. The dialog
            // closes and music2Path falls back to recordedPath, as for a failed run.
            if (error != null) {
                FfmpegCallback callback = new FfmpegCallback();
                callback.onFailure(error.getMessage());
                callback.onFinish();
            }
        }
    }

    private class FfmpegCallback extends FfmpegResponseHandler {
        /**
         * Set by onFailure and read by onFinish of the same instance.
         */
        boolean failed;

        @Override
        public void onStart() {
            Log.d("ffmpegExecuting","started");
        }

        /**
         * Runs after the ffmpeg job ends. It plays the result for a preview, or closes the screen
         * when the "next" button started the job. After a failure it does neither, and the
         * recording stays the second track.
         */
        @Override
        public void onFinish() {
            Log.d("ffmpegExecuting","finished");
            LoadingDialog.dismiss();

            if (failed)
            {
                // Next had already pointed music2Path at outputPath, so the raw recording replaces
                // it.
                MainActivity.music2Path = recordedPath;
                pendingPlay=false;
            }
            else if (pendingPlay)
            {
                try {
                    // Drops the old player and plays the new output from a fresh instance; if the
                    // file cannot be opened, a toast appears instead.
                    mediaPlayer.release();
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(outputPath);
                    Log.d("ffmpegExecuting","finished>>"+outputPath);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(RecordedAudioActivity.this, R.string.error_play, Toast.LENGTH_SHORT).show();
                }

                pendingPlay=false;
            }
            else
            {
                // Reached only from Next, since Play sets pendingPlay; music2Path already holds
                // outputPath.
                finish();
            }
            // Asks the media scanner to index the app folder after every outcome, a failure
            // included.
            scanFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+ getString(R.string.app_name)));
        }

        @Override
        public void onFailure(String message) {
            // Hides the dialog; onFinish then neither plays nor closes.
            failed = true;
            LoadingDialog.dismiss();
            Log.d("ffmpegExecuting","Failed :>> "+message);
        }

        @Override
        public void onProgress(String message) {
            Log.d("ffmpegExecuting","onProgress :>> "+message);
        }

        @Override
        public void onSuccess(String message) {
            Log.d("ffmpegExecuting","Succeed :>> "+message);
        }
    }

    private class MediaScanListener implements MediaScannerConnection.OnScanCompletedListener {
        @Override
        public void onScanCompleted(String str, Uri uri) {
        }
    }
}
