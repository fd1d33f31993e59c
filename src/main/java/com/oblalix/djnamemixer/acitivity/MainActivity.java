/*
 * Screen where the user picks two audio tracks and a silence gap, previews them playing together,
 * and saves them through AudioMerger. Track paths, labels and the chosen delay are public static
 * fields, and onResume copies the labels back into the views each time the screen returns. This
 * class assigns music1Path and music1Label only to null. The second track comes from a
 * RecyclerView menu whose rows open a picker, a recorder or a text-to-speech screen, and
 * onActivityResult stores what comes back. Preview and save both depend on which track is longer;
 * save first computes a repeat count. A native banner, a promo dialog fed from
 * AppSettings.adsData, and a network receiver registered from onResume to onPause run alongside.
 */
package com.oblalix.djnamemixer.acitivity;

import android.annotation.SuppressLint;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adloader.AdLoader;
import admodel.AdItem;
import cafe.adriel.androidaudiorecorder.AndroidAudioRecorder;
import cafe.adriel.androidaudiorecorder.model.AudioChannel;
import cafe.adriel.androidaudiorecorder.model.AudioSampleRate;
import cafe.adriel.androidaudiorecorder.model.AudioSource;
import codec.StringDecoder;
import com.oblalix.djnamemixer.R;
import com.oblalix.djnamemixer.SplashExit.Receiver.S_NetworkChangeReceiver;
import com.oblalix.djnamemixer.SplashExit.activities.S_ShareActivity;
import com.bumptech.glide.Glide;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;

import config.AppSettings;
import consent.ConsentListener;
import consent.ConsentManager;
import consenterror.ConsentException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.bumptech.glide.request.RequestOptions;

/**
 * Handles every tap on its own views through onClick, switching on view id. It also receives ad
 * lists from AdLoader through onAdsLoaded.
 */
@SuppressLint({"WrongConstant"})
public class MainActivity extends AppCompatActivity implements OnClickListener, AdLoader.Callback {
    // Path of the first track, read by preview and save. This class only clears it, on back.
    public static String music1Path;
    // Text shown for the first track; onResume copies it into music1Text and shows the "none"
    // string when it is null.
    public static String music1Label;
    // File name of the second track, cut from its path after the last slash; null means no second
    // track is chosen.
    public static String music2Name;
    // Path of the silence file played between repeats. onCreate points it at the first silence
    // entry of DelaytimeActivity, and back sets it to null.
    public static String silencePath;
    // Path of the second track; set by the menu results in onActivityResult and cleared by row 0
    // or back.
    public static String music2Path;
    // Label of the chosen delay; starts as the first of DelaytimeActivity.delayLabels and is shown
    // in delayText on resume.
    public static String delayValue;
    @SuppressLint({"StaticFieldLeak"})
    public static MainActivity instance;
    ImageView backButton;
    TextView music1Text;
    RelativeLayout music1Layout;
    TextView music2Text;
    RelativeLayout music2Layout;
    RelativeLayout delayLayout;
    TextView delayText;
    RelativeLayout preLayout;
    ImageView playButton;
    ImageView saveButton;
    RecyclerView musicList;
    // Fixed file that the mic recorder writes to; a successful recording becomes the second track
    // under this same path.
    String recordingPath;
    // Preview players. The play action replaces all three with new instances, and completion
    // handlers may set them to null, so every use outside play checks for null first.
    MediaPlayer music1Player;
    MediaPlayer music2Player;
    MediaPlayer silencePlayer;
    // Backs the second-track menu; one row per entry of postfixes.
    MusicListAdapter adapter;
    // Menu row that shows the tick. Row 0 clears the second track; it is reset to 0 when a pick
    // fails, a recording is cancelled, or no second track exists on resume.
    int index = 0;
    // true when music2 is longer than music1
    boolean isM1Shorter = false;

    private LinearLayout adView;
    private NativeAdLayout adContainer;
    private NativeBannerAd bannerAd;

    // Builds the native banner with the placement id from resources and loads it. Results arrive
    // in the listener below: an error hides the card, and a load shows it and fills it.
    private void loadBannerAd(Context context) {
        bannerAd = new NativeBannerAd(context, context.getString(R.string.fb_banner_native));
        NativeAdListener nativeAdListener = new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                Log.e("diversity", "onError: " + adError.getErrorMessage());
                CardView cardView = (CardView) findViewById(R.id.cv_native_ad);
                cardView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                Log.e("divrsity", "onAdLoaded: " + ad);
                CardView cardView = (CardView) findViewById(R.id.cv_native_ad);
                cardView.setVisibility(View.VISIBLE);
                if (bannerAd == null || bannerAd != ad) {
                    return;
                }
                showNativeAd(context, bannerAd);

            }

            @Override
            public void onAdClicked(Ad ad) {


            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        };
        bannerAd.setAdListener(nativeAdListener);
        bannerAd.loadAd();
    }
    // Fills adContainer with a freshly inflated banner layout. adContainer must already be found,
    // which onCreate does before calling loadBannerAd.
    private void showNativeAd(Context context, NativeBannerAd nativeBannerAd) {
        // Detaches the ad from any views it was registered on before, since the container is
        // emptied and rebuilt below.
        nativeBannerAd.unregisterView();
        adContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(context);
        adView = (LinearLayout) inflater.inflate(R.layout.fb_banner_native_ads, adContainer, false);
        adContainer.addView(adView);
        RelativeLayout adChoicesContainer = (RelativeLayout) adView.findViewById(R.id.ad_choices_container);
        // The AdChoices view is placed at index 0 of its own container after that container is
        // cleared, so a repeat load never leaves two of them.
        AdOptionsView adOptionsView = new AdOptionsView(context, nativeBannerAd, adContainer);
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView, 0);
        TextView nativeAdTitle = (TextView) adView.findViewById(R.id.native_ad_title);
        TextView nativeAdSocialContext = (TextView) adView.findViewById(R.id.native_ad_social_context);
        TextView nativeAdSponsoredLabel = (TextView) adView.findViewById(R.id.native_ad_sponsored_label);
        AdIconView nativeAdIconView = (AdIconView) adView.findViewById(R.id.native_icon_view);
        Button nativeAdCallToAction = (Button) adView.findViewById(R.id.native_ad_call_to_action);
        nativeAdCallToAction.setText(nativeBannerAd.getAdCallToAction());
        // With no call to action the button turns INVISIBLE rather than GONE, so it keeps its
        // space in the layout.
        nativeAdCallToAction.setVisibility(nativeBannerAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdTitle.setText(nativeBannerAd.getAdvertiserName());
        nativeAdSocialContext.setText(nativeBannerAd.getAdSocialContext());
        nativeAdSponsoredLabel.setText(nativeBannerAd.getSponsoredTranslation());
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);
        // Only the title and the call-to-action button are registered as clickable; the icon view
        // is passed separately for the ad's icon.
        nativeBannerAd.registerViewForInteraction(
                adView,
                nativeAdIconView,
                clickableViews);
    }

    // Promo dialog; kept in a field so the button handlers can dismiss it.
    private Dialog adDialog;

    // Shows one promo chosen at random from ads. The list must hold at least one item, because
    // index 0 is read; the more-apps handler checks the size first.
    private void showAdDialog(final ArrayList<AdItem> ads) {
        adDialog = new Dialog(this);
        // Not cancelable, so the only way out is one of the two buttons.
        adDialog.setCancelable(false);
        adDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        adDialog.setContentView(R.layout.dialog_ad);
        Button dialogDismiss = (Button) adDialog.findViewById(R.id.dialog_dismiss);
        Button dialogDownload = (Button) adDialog.findViewById(R.id.dialog_download);
        TextView dialogAdText = (TextView) adDialog.findViewById(R.id.dialog_ad_text);
        TextView dialogAdTitle = (TextView) adDialog.findViewById(R.id.dialog_ad_title);
        ImageView dialogAdImage = (ImageView) adDialog.findViewById(R.id.dialog_ad_icon);


        // Shuffles the list passed in, not a copy. The caller passes AppSettings.adsData, so the
        // shared list is reordered, and item 0 becomes the shown promo. Example: three items may
        // become [c, a, b], and c is shown.
        Collections.shuffle(ads);
        dialogAdTitle.setText(ads.get(0).getTitle());
        // Glide shows the launcher icon while the promo icon loads.
        Glide.with(this).load(ads.get(0).getIconUrl()).apply(RequestOptions.placeholderOf(R.mipmap.ic_launcher)).into(dialogAdImage);
        final Animation animShow = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
        // Repeats the shake without end while the dialog is open.
        animShow.setRepeatCount(Animation.INFINITE);
        dialogDownload.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // Opens the promo link with ACTION_VIEW, so any app that handles the URI may take
                // it, then closes the dialog.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(ads.get(0).getLink()));
                startActivity(intent);
                adDialog.dismiss();
            }
        });
        dialogAdText.startAnimation(animShow);
        dialogDismiss.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                adDialog.dismiss();
            }
        });
        adDialog.show();
    }

    // Only reports whether something exists at the path; a directory with that name also counts.
    private boolean fileExists(String path) {
        return new File(path).exists();
    }

    // A file that can't be read, or that carries no duration tag, counts as 0 ms: a failing
    // setDataSource is swallowed and extractMetadata then yields null. The log lines always print
    // both static track paths, whatever path was passed in.
    private int getDurationMs(String path) {
        Log.d("pathofm1andm2", "m1: " + music1Path);
        Log.d("pathofm1andm2", "m2: " + music2Path);
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(path);

        } catch (Exception e) {
        }
        String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            mmr.release();
        } catch (IOException e) {
        }
        return durationStr == null ? 0 : Integer.parseInt(durationStr);
    }

    // Binds views, creates the three players and the adapter, sets the static instance, and builds
    // the recording path. It must run after setContentView, and before onCreate uses sb and
    // musicList.
    private void initViews() {
        music1Layout = (RelativeLayout) findViewById(R.id.music1Lay);
        music2Layout = (RelativeLayout) findViewById(R.id.music2Lay);
        delayLayout = (RelativeLayout) findViewById(R.id.delayLay);
        backButton = (ImageView) findViewById(R.id.back);
        music1Text = (TextView) findViewById(R.id.music1);
        music2Text = (TextView) findViewById(R.id.music2);
        delayText = (TextView) findViewById(R.id.delaytime);
        preLayout = (RelativeLayout) findViewById(R.id.preReLay);
        saveButton = (ImageView) findViewById(R.id.save);
        playButton = (ImageView) findViewById(R.id.play);
        sb = (SeekBar) findViewById(R.id.volumeSB);
        musicList = (RecyclerView) findViewById(R.id.musiclistRecyclerView);
        music1Player = new MediaPlayer();
        music2Player = new MediaPlayer();
        silencePlayer = new MediaPlayer();
        adapter = new MusicListAdapter();
        instance = this;
        // Makes the hidden recordings folder, with any missing parents, before the recorder needs
        // it.
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), "/" + getResources().getString(R.string.app_name) + "/" + ".Recordings");
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs();
        }
        // Same folder as above with a fixed file name, so every recording targets this one file.
        recordingPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources().getString(R.string.app_name) + "/" + ".Recordings" + "/" + "RecordedAudio" + ".mp3";
        // All six views share this activity's onClick, which tells them apart by id.
        music1Layout.setOnClickListener(this);
        music2Layout.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        delayLayout.setOnClickListener(this);
    }

    // Works out how many times the shorter track, plus the silence gap after it, must repeat to
    // cover the longer track. It also sets isM1Shorter as a side effect, so callers that only want
    // the flag still need to call it. Example: music1 60000 ms, music2 15000 ms, silence 5000 ms
    // gives 60000 / 20000 + 1 = 4. Integer division truncates, and the +1 rounds up for any
    // remainder, though it also adds one more pass when the division is exact. Equal lengths go to
    // the first branch, so isM1Shorter stays false. The shorter duration plus the silence must be
    // above zero, because integer division by zero throws ArithmeticException.
    private int computeRepeatCount() {
        int durationMS1 = getDurationMs(music1Path);
        int durationMS2 = getDurationMs(music2Path);
        int durationSilence = getDurationMs(silencePath);
        // The starting value is replaced in both branches below.
        int repeatition = 1;
        if (durationMS1 >= durationMS2) {
            repeatition = (durationMS1 / (durationMS2 + durationSilence)) + 1;
            isM1Shorter = false;
        } else {
            repeatition = (durationMS2 / (durationMS1 + durationSilence)) + 1;
            isM1Shorter = true;
        }
        return repeatition;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        loader = new AdLoader();
        settings = AppSettings.getInstance(this);
        initViews();

        // Found before loadBannerAd runs, since showNativeAd adds views to it when the ad arrives.
        adContainer = (NativeAdLayout) findViewById(R.id.native_banner_ad_container);
        loadBannerAd(this);


        ImageView morApps = findViewById(R.id.more_Apps);

        morApps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the promo dialog only when adsData has items; otherwise a toast asks the
                // user to check the connection.
                if (AppSettings.adsData.size() > 0) {
                    showAdDialog(AppSettings.adsData);
                } else {
                    Toast.makeText(MainActivity.this, "Please Check Internet Connenction", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Requests a consent status update with empty callbacks. A ConsentException is swallowed,
        // so the screen carries on either way.
        ConsentManager consentInformation = ConsentManager.getInstance(this);
        try {
            consentInformation.requestUpdate(
                    new ConsentListener() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onFailure() {

                        }

                        @Override
                        public void onDismissed() {

                        }

                    }
            );
        } catch (ConsentException consentInfoUpdateError) {
        }

        // Loaded before the adapter is attached, because getItemCount and onBindViewHolder both
        // index into postfixes.
        postfixes = getResources().getStringArray(R.array.postfix);

        // Rows do not change the list's own size, so RecyclerView can skip remeasuring itself when
        // items change.
        musicList.setHasFixedSize(true);
        musicList.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));

        musicList.setAdapter(adapter);

        try {
            // The seek bar mirrors the music stream. Its range is 0 to the stream's maximum, and
            // it starts at the current volume.
            final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audioManager != null) {
                sb.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                sb.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            }
            sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                              @Override
                                              public void onProgressChanged(SeekBar sbb, int progress, boolean b) {
                                                  // Applies every change, including ones set from
                                                  // code; flag 0 means no system volume panel or sound
                                                  // is shown.
                                                  audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                                              }

                                              @Override
                                              public void onStartTrackingTouch(SeekBar seekBar) {

                                              }

                                              @Override
                                              public void onStopTrackingTouch(SeekBar seekBar) {

                                              }
                                          }
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Default gap is the first silence entry. The file on storage is named after that raw
        // resource id with an mp3 extension.
        silencePath = Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/" + ".Silence" + File.separator + DelaytimeActivity.silenceResIds[0] + ".mp3";
        delayValue = DelaytimeActivity.delayLabels[0];
        // Copies the bundled silence resource to storage on first run, or whenever the file is
        // gone, so the players can open it by path.
        if (!fileExists(silencePath)) {
            //get the path to sdcard
            String sdCard = String.valueOf(Environment.getExternalStorageDirectory());
            File myNewFolder = new File(sdCard + "/" + getString(R.string.app_name));
            if (!myNewFolder.exists()) {
                // mkdir makes one level only, so the app folder is made first and then .Silence
                // inside it.
                myNewFolder.mkdir();
            }
            myNewFolder = new File(sdCard + "/" + getString(R.string.app_name) + "/" + ".Silence");
            if (!myNewFolder.exists()) {
                myNewFolder.mkdir();

            }
            String filename = DelaytimeActivity.silenceResIds[0] + ".mp3";
            try {
                // The name here must match silencePath above, or the check at the top would never
                // find the copy. An IOException is only logged.
                copyRawResource(DelaytimeActivity.silenceResIds[0], myNewFolder.getAbsolutePath() + File.separator + filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }


    // A rawId of 0 returns without creating any file. Data is copied in 1 KB chunks until read
    // reports end of stream (-1). Errors during the copy are swallowed and the partial file is
    // removed, so the next start copies it again; the streams are closed afterwards.
    private void copyRawResource(int rawId, String destinationPath) throws IOException {

        byte[] buffer = new byte[1024];
        int read;
        if (rawId == 0)
            return;
        InputStream is = getResources().openRawResource(rawId);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(destinationPath);
            while ((read = is.read(buffer)) > 0) {
                fos.write(buffer, 0, read);
            }
        } catch (Throwable e) {
            new File(destinationPath).delete();
        }
        if (fos != null) {
            fos.close();
        }
        is.close();
    }


    // Second-track menu; the row count and labels come from the postfix string array.
    private class MusicListAdapter extends RecyclerView.Adapter<MusicListAdapter.ItemHolder> {
        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflating with a null parent means the row's root layout parameters are not resolved
            // against the RecyclerView.
            return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recycle_items, null));
        }

        class ItemHolder extends RecyclerView.ViewHolder {
            RelativeLayout playPause;
            TextView preText;
            RelativeLayout rowLayout;
            ImageView tickedIcon;

            ItemHolder(View view) {
                super(view);
                rowLayout = (RelativeLayout) view.findViewById(R.id.rel);
                playPause = (RelativeLayout) view.findViewById(R.id.playPause);
                preText = (TextView) view.findViewById(R.id.pretv);
                tickedIcon = (ImageView) view.findViewById(R.id.ticked);
            }
        }

        @Override
        @SuppressLint({"WrongConstant"})
        public void onBindViewHolder(ItemHolder holder, @SuppressLint({"RecyclerView"}) final int position) {
            // Rows here never show the play/pause control.
            holder.playPause.setVisibility(View.GONE);
            holder.preText.setText(postfixes[position]);
            // Only the row equal to index shows the tick; the music2 handler calls
            // notifyDataSetChanged so the tick is redrawn.
            holder.tickedIcon.setVisibility(index == position ? View.VISIBLE : View.GONE);
            // Alternating colours: odd rows 1 and 3 are tinted, even rows 0 and 2 are white.
            if (position % 2 == 1) {
                holder.rowLayout.setBackgroundColor(getResources().getColor(R.color.AquaGreenTrans));
            } else {
                holder.rowLayout.setBackgroundColor(getResources().getColor(R.color.white));
            }
            // Row 0 clears the second track. Row 1 opens the system audio picker with request code
            // 1. Row 2 presets the echo values and records from the mic with request code 0. Row 3
            // opens the text-to-speech screen. These codes must match the cases in onActivityResult.
            // index is set before the result arrives and goes back to 0 there on cancel or failure.
            holder.rowLayout.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    switch (position) {
                        case 0:
                            // Row 0 hides the menu at once and shows the row-0 label in place of a
                            // track name.
                            preLayout.setVisibility(View.GONE);
                            index = 0;
                            music2Path = null;
                            music2Name = null;
                            music2Text.setText(postfixes[0]);
                            return;
                        case 1:
                            index = 1;
                            Intent intent = new Intent();
                            intent.setType("audio/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            startActivityForResult(intent, 1);
                            return;
                        case 2:
                            index = 2;
                            // Presets the echo values stored in EchoSettings before recording
                            // starts.
                            EchoSettings.ingain = "0.6";
                            EchoSettings.outgain = "0.6";
                            EchoSettings.delay = "110";
                            EchoSettings.decay = "0.5";
                            AndroidAudioRecorder recorder = AndroidAudioRecorder.with(MainActivity.this);
                            // The recorder writes to recordingPath; request code 0 brings the
                            // result back to case 0 of onActivityResult.
                            recorder.setFilePath(recordingPath);
                            recorder.setColor(getResources().getColor(R.color.colorPrimary));
                            recorder.setRequestCode(0);
                            recorder.setSource(AudioSource.MIC);
                            recorder.setChannel(AudioChannel.STEREO);
                            recorder.setSampleRate(AudioSampleRate.HZ_48000);
                            recorder.setAutoStart(false);
                            recorder.setKeepDisplayOn(true);
                            recorder.record();
                            return;
                        case 3:
                            index = 3;
                            startActivity(new Intent(MainActivity.this, TextToSpeechActivity.class));
                            return;
                        default:
                            return;
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return postfixes.length;
        }
    }

    // Hides the menu on every result first. Code 0 is the recorder and code 1 the audio picker;
    // other codes do nothing further.
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        preLayout.setVisibility(View.GONE);

        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_OK) {
                    // A successful recording becomes the second track. Its name is the last path
                    // part, the fixed recording file name. The player screen then opens with the
                    // path under the extra "path".
                    music2Path = recordingPath;
                    music2Name = music2Path.substring(music2Path.lastIndexOf("/") + 1);
                    music2Text.setText(music2Name);
                    Intent play = new Intent(this, RecordedAudioActivity.class);
                    play.putExtra("path", recordingPath);
                    startActivity(play);
                    return;
                } else if (resultCode == RESULT_CANCELED) {
                    index = 0;
                    Toast.makeText(this, "No audio is recorded.", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    return;
                }
            case 1:
                // Without data, return leaves index at 1 even though no track was set.
                if (data != null) {
                    try {
                        // Any exception while resolving the path or cutting the name resets the
                        // tick to row 0 and leaves the track and its label as they were.
                        String path = UriPathHelper.getPath(getApplicationContext(), data.getData());
                        Log.d("bbbbbbbb", "pathact" + path);
                        music2Name = path.substring(path.lastIndexOf("/") + 1);
                        music2Path = path;
                        music2Text.setText(music2Name);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        index = 0;
                        return;
                    }
                } else {
                    return;
                }
            default:
                return;
        }
    }

    // Back works in two stages. While the menu is open it only closes it and stops the players.
    // Otherwise it clears all static track and delay state, resets the echo indexes, releases the
    // players, and finishes.
    public void onBackPressed() {
        if (preLayout.getVisibility() == View.VISIBLE) {
            preLayout.setVisibility(View.GONE);
            if (music1Player != null) {
                music1Player.stop();
            }
            if (music2Player != null) {
                music2Player.stop();
            }
            if (silencePlayer != null) {
                silencePlayer.stop();
            }
            return;
        }

        // Clearing the statics matters because they outlive the activity; the next MainActivity
        // would otherwise show the old tracks.
        music1Path = null;
        music2Path = null;
        music1Label = null;
        music2Name = null;
        silencePath = null;
        delayValue = null;
        EchoSettings.selectedIndex = 0;
        EchoSettings.levelIndex = 0;
        delayText.setText(R.string.none);
        music1Text.setText(R.string.none);
        music2Text.setText(R.string.none);

        if (music1Player != null) {
            music1Player.stop();
            music1Player.reset();
            music1Player.release();
        }
        if (music2Player != null) {
            music2Player.stop();
            music2Player.reset();
            music2Player.release();
        }
        if (silencePlayer != null) {
            silencePlayer.stop();
            silencePlayer.reset();
            silencePlayer.release();
        }
        finish();


    }


    // Ad loader created in onCreate; fetchAds and loadCachedSplash use it.
    private AdLoader loader;


    // The back branch repeats onBackPressed step for step, so a change to one should be made in
    // the other too.
    @SuppressLint("SetTextI18n")
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                if (preLayout.getVisibility() == View.VISIBLE) {
                    preLayout.setVisibility(View.GONE);
                    if (music1Player != null) {
                        music1Player.stop();
                    }
                    if (music2Player != null) {
                        music2Player.stop();
                    }
                    if (silencePlayer != null) {
                        silencePlayer.stop();
                    }


                    return;
                }
                music1Path = null;
                music2Path = null;
                music1Label = null;
                music2Name = null;
                silencePath = null;
                delayValue = null;

                EchoSettings.selectedIndex = 0;
                EchoSettings.levelIndex = 0;
                delayText.setText(R.string.none);
                music1Text.setText(R.string.none);
                music2Text.setText(R.string.none);

                if (music1Player != null) {
                    music1Player.stop();
                    music1Player.reset();
                    music1Player.release();
                }
                if (music2Player != null) {
                    music2Player.stop();
                    music2Player.reset();
                    music2Player.release();
                }
                if (silencePlayer != null) {
                    silencePlayer.stop();
                    silencePlayer.reset();
                    silencePlayer.release();
                }


                finish();
                return;
            case R.id.save:
                // Saving needs all three paths. When any is null, an alert using the
                // music-path-empty text is shown instead.
                if (music2Path != null && music1Path != null && silencePath != null) {

                    Log.e("path", "" + music2Path);
                    Log.e("path", "" + music1Path);
                    Log.e("path", "" + silencePath);

                    // Computed before the dialog opens; it also refreshes isM1Shorter, which the
                    // OK handler reads.
                    final int repeat = computeRepeatCount();
                    // Players are stopped and reset but not released, so the same objects can be
                    // given new sources later.
                    if (music1Player != null) {
                        music1Player.stop();
                        music1Player.reset();
                    }
                    if (music2Player != null) {
                        music2Player.stop();
                        music2Player.reset();
                    }
                    if (silencePlayer != null) {
                        silencePlayer.stop();
                        silencePlayer.reset();
                    }
                    final Dialog dialog = new Dialog(this);
                    dialog.setContentView(R.layout.rename_d);
                    final EditText et = (EditText) dialog.findViewById(R.id.editText);
                    Button btOK = (Button) dialog.findViewById(R.id.okay);
                    Button btC = (Button) dialog.findViewById(R.id.cancel);
                    TextView heading = (TextView) dialog.findViewById(R.id.heading);
                    heading.setText(R.string.save);
                    // Default name is the prefix plus current milliseconds, for example
                    // Djmusic-1700000000000, so each save starts with a new name.
                    et.setText("Djmusic" + "-" + System.currentTimeMillis());
                    btOK.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            // A name of only spaces counts as empty; an error is shown on the
                            // field and the dialog stays open.
                            if (et.getText().toString().trim().isEmpty()) {
                                et.setError(getString(R.string.error_name));
                            } else {
                                dialog.dismiss();
                                Log.d("TAG", "DJMIXER onClick: " + et.getText().toString().trim());
                                Log.d("TAG", "DJMIXER onClick: " + repeat);
                                Log.d("TAG", "DJMIXER onClick: " + isM1Shorter);
                                // The trimmed name is used, so spaces the user typed at either end
                                // are dropped. isM1Shorter is read from the field when OK is
                                // pressed, not when the dialog opened.
                                new AudioMerger(getApplicationContext(), repeat, isM1Shorter, et.getText().toString().trim());
                                // The share screen opens right after the AudioMerger object is
                                // constructed.
                                Intent intent=new Intent(MainActivity.this, S_ShareActivity.class);
                                startActivity(intent);
                            }
                        }
                    });
                    btC.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    return;
                }
                Builder builder = new Builder(this);
                builder.setTitle(getResources().getString(R.string.dlg_confm_title));
                builder.setMessage(getResources().getString(R.string.music_path_empty));
                builder.setPositiveButton(getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });
                builder.show();
                return;
            case R.id.play:
                // Each press releases all three players and creates new ones, so pressing play
                // again restarts the preview from the start.
                if (music1Player != null) {
                    music1Player.stop();
                    music1Player.reset();
                    music1Player.release();
                }
                if (music2Player != null) {
                    music2Player.stop();
                    music2Player.reset();
                    music2Player.release();
                }
                if (silencePlayer != null) {
                    silencePlayer.stop();
                    silencePlayer.reset();
                    silencePlayer.release();
                }

                music1Player = new MediaPlayer();
                music2Player = new MediaPlayer();
                silencePlayer = new MediaPlayer();
                if (music1Path != null && music2Path != null && silencePath != null) {
                    // This call is kept for its log and for the isM1Shorter flag it sets. The play
                    // branch itself compares the prepared players' durations.
                    Log.d("repetition", ": " + computeRepeatCount());

                    try {
                        // Both tracks start almost together, music2 first. The silence player is
                        // only prepared; it starts from a completion listener. An IOException is
                        // logged, and the code below still runs.
                        music1Player.setDataSource(music1Path);
                        music2Player.setDataSource(music2Path);
                        silencePlayer.setDataSource(silencePath);
                        music2Player.prepare();
                        music2Player.start();
                        music1Player.prepare();
                        music1Player.start();
                        silencePlayer.prepare();


                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The longer track plays once while the shorter one alternates with silence.
                    // Example: music1 60000 ms, music2 15000 ms gives music2, silence, music2 and
                    // so on until music1 ends. Equal lengths take the second path, where music1
                    // loops.
                    if (music1Player.getDuration() > music2Player.getDuration()) {
                        // The loop is music2 finishes, silence starts; silence finishes, music2
                        // starts again.
                        music2Player.setOnCompletionListener(new OnCompletionListener() {
                            public void onCompletion(MediaPlayer mp) {
                                silencePlayer.start();
                            }

                        });
                        silencePlayer.setOnCompletionListener(new OnCompletionListener() {
                            public void onCompletion(MediaPlayer mp) {
                                music2Player.start();
                            }
                        });
                        music1Player.setOnCompletionListener(new OnCompletionListener() {
                            public void onCompletion(MediaPlayer mp) {
                                // When the long track ends, all three players are released and
                                // their fields set to null. Later back, play and onDestroy code
                                // checks for null and skips them.
                                music2Player.stop();
                                music2Player.reset();
                                music2Player.release();
                                music2Player = null;
                                silencePlayer.stop();
                                silencePlayer.reset();
                                silencePlayer.release();
                                silencePlayer = null;
                                music1Player.reset();
                                music1Player.release();
                                music1Player = null;
                            }
                        });
                        return;
                    }
                    // music1 is the shorter or equal track here; it alternates with silence, and
                    // music2 ending closes the preview.
                    music1Player.setOnCompletionListener(new OnCompletionListener() {
                        public void onCompletion(MediaPlayer mp) {
                            silencePlayer.start();
                        }
                    });
                    silencePlayer.setOnCompletionListener(new OnCompletionListener() {
                        public void onCompletion(MediaPlayer mp) {
                            music1Player.start();
                        }
                    });
                    music2Player.setOnCompletionListener(new OnCompletionListener() {
                        public void onCompletion(MediaPlayer mp) {
                            // Mirror of the other branch: music2 ended, so the looping pair and
                            // music2 itself are released and nulled.
                            music1Player.stop();
                            music1Player.reset();
                            music1Player.release();
                            music1Player = null;
                            silencePlayer.stop();
                            silencePlayer.reset();
                            silencePlayer.release();
                            silencePlayer = null;
                            music2Player.reset();
                            music2Player.release();
                            music2Player = null;
                        }
                    });
                    return;
                }
                // Shown when any of the three paths is null; the new players made above stay
                // unused until the next press.
                Builder builder1 = new Builder(this);
                builder1.setTitle(getResources().getString(R.string.dlg_confm_title));
                builder1.setMessage(getResources().getString(R.string.music_path_empty));
                builder1.setPositiveButton(getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });
                builder1.show();
                return;
            case R.id.delayLay:
                // Players stop before leaving so audio does not keep playing over
                // DelaytimeActivity; reset lets them take new sources later.
                if (music1Player != null) {
                    music1Player.stop();
                    music1Player.reset();
                }
                if (music2Player != null) {
                    music2Player.stop();
                    music2Player.reset();
                }
                if (silencePlayer != null) {
                    silencePlayer.stop();
                    silencePlayer.reset();
                }
                startActivity(new Intent(this, DelaytimeActivity.class));
                return;
            case R.id.music1Lay:
                if (music1Player != null) {
                    music1Player.stop();
                    music1Player.reset();
                }
                if (music2Player != null) {
                    music2Player.stop();
                    music2Player.reset();
                }
                if (silencePlayer != null) {
                    silencePlayer.stop();
                    silencePlayer.reset();
                }
                // MusicFilesActivity is opened for the first track; onResume shows music1Label
                // when the screen returns.
                startActivity(new Intent(this, MusicFilesActivity.class));
                return;
            case R.id.music2Lay:
                if (music1Player != null) {
                    music1Player.stop();
                    music1Player.reset();
                }
                if (music2Player != null) {
                    music2Player.stop();
                    music2Player.reset();
                }
                if (silencePlayer != null) {
                    silencePlayer.stop();
                    silencePlayer.reset();
                }
                // Opens the menu over the screen and rebinds all rows so the tick matches the
                // current index.
                preLayout.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
                return;
            default:
                return;
        }
    }

    // Volume seek bar, bound in initViews and wired up in onCreate.
    SeekBar sb;

    // Players still held when the screen closes other than by back are released with it, and the
    // banner ad is destroyed.
    @Override
    protected void onDestroy() {
        if (music1Player != null) music1Player.release();
        if (music2Player != null) music2Player.release();
        if (silencePlayer != null) silencePlayer.release();
        bannerAd.destroy();
        super.onDestroy();
    }

    // Network receiver; a new one is made on each resume and unregistered on each pause, so the
    // two calls always pair.
    private S_NetworkChangeReceiver receiver;

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering the receiver registered in onResume, so it only listens while this screen
        // is in front.
        unregisterReceiver(receiver); //when my app is in background
    }

    private AppSettings settings;


    @Override
    public void onResume() {
        preLayout.setVisibility(View.GONE);
        music1Text.setText(music1Label);
        music2Text.setText(music2Name);
        delayText.setText(delayValue);
        if (music1Label == null)
            music1Text.setText(R.string.none);
        if (music2Name == null) {
            music2Text.setText(R.string.none);
            // Without a second track, the tick goes back to row 0.
            index = 0;
        }
        if (delayValue == null)
            delayText.setText(R.string.none);
        this.receiver = new S_NetworkChangeReceiver(this);
        // Listens for the connectivity-change broadcast by its action string.
        registerReceiver(receiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        super.onResume();
    }

    @Override
    public void onAdsLoaded(ArrayList<AdItem> adsData, boolean isExiting) {
        if (isExiting) {
            if (adsData == null) {
                AppSettings.exitAdsData = new ArrayList<AdItem>();
            }
            else{
                AppSettings.exitAdsData = adsData;
            }
        } else {
            if (adsData == null) {
                AppSettings.adsData = new ArrayList<AdItem>();
            }
            else{
                AppSettings.adsData = adsData;
            }
        }
    }

    private String[] postfixes;

    private void fetchAds() {
        // The request string is decoded at call time; false marks a normal load, so the result
        // lands in AppSettings.adsData through onAdsLoaded.
        loader.loadAds(this, StringDecoder.decode("F45373D5778D7CCB8B881D6CB733CE1AC971FCB0BBA330E33B42EED1F884B2B3"), false);
    }

    public void loadAdsOrCache() {
        // Online, ads are fetched, and if adsData is still empty right after the first call, the
        // request is sent a second time. Offline, the cached JSON is used instead.
        if (AppSettings.isNetworkAvailable(this)) {
            fetchAds();
            if (AppSettings.adsData.size() <= 0)
                fetchAds();
        } else {
            loadCachedSplash();
        }

    }

    private void loadCachedSplash() {
        // Reads the JSON saved under the key splash_json; an empty or missing value means nothing
        // is changed.
        String json = AppSettings.getPreference(this, "splash_json");
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                // optString returns an empty string for a missing key, so the emptiness test
                // decides; a link is only replaced when the cache holds a non-empty one.
                if (jsonObject.optString("ac_link") != null && !TextUtils.isEmpty(jsonObject.optString("ac_link"))) {
                    AppSettings.acLink = jsonObject.optString("ac_link");
                }
                if (jsonObject.optString("privacy_link") != null && !TextUtils.isEmpty(jsonObject.optString("privacy_link"))) {
                    AppSettings.privacyLink = jsonObject.optString("privacy_link");
                }

                // getJSONArray throws when "data" is missing, which lands in the catch. Links
                // already copied above stay set, and adsData is left unchanged.
                JSONArray array = jsonObject.getJSONArray("data");
                // An empty array keeps the current adsData rather than replacing it with nothing.
                if (array.length() != 0) {
                    AppSettings.adsData = loader.parseAds(array);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

}
