/*
 * Lets the user choose the background track for MainActivity: either one of the bundled raw audio
 * clips listed in a RecyclerView, or any audio file picked through the system content picker. Both
 * routes end by writing the static MainActivity.music1Path and music1Label and finishing the
 * activity. The bundled route also sets EchoSettings.selectedIndex, which decides which row shows
 * the tick. Bundled clips are copied from raw resources into a hidden .Ringtones folder under
 * external storage, and earlier files there are deleted before each copy. On creation an
 * interstitial ad loads behind a blocking progress dialog that a five-second timer closes, and a
 * native banner ad is loaded into a container and rendered once it arrives.
 */
package com.oblalix.djnamemixer.acitivity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.oblalix.djnamemixer.R;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MusicFilesActivity extends AppCompatActivity {

    // Display names of the ringtone list, by position
    public static String[] ringtoneNames = {
            "None", "Alone", "Beats Mix", "Middle DJ Snake", "Mix",
            "Naagin", "New DJ Effect", "Nice Tone", "Tiesto"
    };
    MusicAdapter adapter;
    RelativeLayout backLayout;
    FloatingActionButton fab;
    RecyclerView musicListView;
    /**
     * Set only from the picker result in onActivityResult and not read elsewhere in this class.
     */
    Uri selectedUri;
    private InterstitialAd interstitialAd;
    private NativeAdLayout adContainer;
    private NativeBannerAd bannerAd;
    private LinearLayout adView;
    private ProgressDialog loadingDialog;
    /**
     * Parallel to ringtoneNames by position. Entry 0 has no resource, so copyRawResource skips it.
     * Each id's numeric value also becomes the copied file's name, so different clips never share
     * a file name.
     */
    int[] rawResourceIds = {
            0, // None option with no resource ID
            R.raw.alone,
            R.raw.beatsmix,
            R.raw.middledjsnake,
            R.raw.mix,
            R.raw.nagin,
            R.raw.newdjeffect,
            R.raw.nicetone,
            R.raw.tiesto

    };

    @Override
    public void onCreate(Bundle bundle) {

        super.onCreate(bundle);
        setContentView(R.layout.act_music_files);

        // Starts before any view lookup, so the blocking dialog appears as soon as the layout is
        // set.
        loadInterstitialAd();

        // INITIALIZE BANNER ADS
        adContainer = findViewById(R.id.native_banner_ad_container);
        // adContainer must be assigned before this call, because renderBannerAd adds views to it
        // when the load callback fires.
        loadBannerAd(this);

        musicListView = (RecyclerView) findViewById(R.id.musicListRV);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        backLayout = (RelativeLayout) findViewById(R.id.back);

        adapter = new MusicAdapter();

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent();
                intent.setType("audio/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, 1);

            }
        });

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving this way keeps whatever track MainActivity already had.
                MusicFilesActivity.this.finish();
            }
        });

        musicListView.setHasFixedSize(true);
        // Rows stack top to bottom in a vertical, non-reversed list.
        musicListView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        musicListView.setAdapter(adapter);

    }

    // Copies a raw resource to the given output path
    private void copyRawResource(int rawResourceId, String outputPath) throws IOException {
        if (rawResourceId != 0) { // Don't copy the None option
            try (InputStream in = getResources().openRawResource(rawResourceId);
                 FileOutputStream out = new FileOutputStream(outputPath)) {
                // Copies in 1 KB chunks until read returns -1 at end of stream. The
                // try-with-resources closes both streams even if a read or write throws, and that
                // IOException reaches the row click handler.
                byte[] buff = new byte[1024];
                int read;
                while ((read = in.read(buff)) > 0) {
                    out.write(buff, 0, read);
                }
            }
        }
    }

    // LOAD THE BANNER ADS
    private void loadBannerAd(Context context) {
        // Create a new Native Banner Ad instance.
        bannerAd = new NativeBannerAd(context, context.getString(R.string.fb_banner_native));
        NativeAdListener nativeAdListener = new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // A failed load hides the whole ad card, so no empty frame is left in the layout.
                Log.e("diversity", "onError: " + adError.getErrorMessage());
                // Ad error callback
                findViewById(R.id.cv_native_ad).setVisibility(View.GONE);

            }

            @Override
            public void onAdLoaded(Ad ad) {

                Log.e("divrsity", "onAdLoaded: " + ad);

                // Native ad is loaded and ready to be displayed
                findViewById(R.id.cv_native_ad).setVisibility(View.VISIBLE);
                // Only render the ad that belongs to the current request
                if (bannerAd == null || bannerAd != ad) {
                    return;
                }
                // Inflate Native Banner Ad into Container
                renderBannerAd(context, bannerAd);
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Native ad impression
            }
        };

        // load the ad
        bannerAd.setAdListener(nativeAdListener);
        // Loading is asynchronous; rendering happens only later, inside onAdLoaded.
        bannerAd.loadAd();

    }

    private void renderBannerAd(Context context, NativeBannerAd ad) {
        // Unregister last ad
        ad.unregisterView();
        // Unregistering and emptying the container first ensures a second render replaces the
        // previous ad instead of stacking another copy beside it.
        adContainer.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(context);
        // Add the Banner AD to the Main layout
        adView = (LinearLayout) inflater.inflate(R.layout.fb_banner_native_ads, adContainer, false);
        adContainer.addView(adView);
        // Create native UI using the ad metadata.
        RelativeLayout adChoicesContainer = adView.findViewById(R.id.ad_choices_container);
        // The options view is built for this ad and placed first in the ad-choices slot, after any
        // earlier one is cleared.
        AdOptionsView adOptionsView = new AdOptionsView(context, ad, adContainer);
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView, 0);

        // FIND VIEWS
        TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
        TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
        TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
        AdIconView nativeAdIconView = adView.findViewById(R.id.native_icon_view);
        Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);

        // SET DATA TO VIEWS
        nativeAdCallToAction.setText(ad.getAdCallToAction());
        // INVISIBLE rather than GONE keeps the button's space, so the row layout does not shift
        // when an ad has no call to action.
        nativeAdCallToAction.setVisibility(
                ad.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdTitle.setText(ad.getAdvertiserName());
        nativeAdSocialContext.setText(ad.getAdSocialContext());
        sponsoredLabel.setText(ad.getSponsoredTranslation());

        // REGISTER ALL CLICKABLE VIEWS
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);
        // Only the title and the call-to-action button are registered as clickable, with the icon
        // view passed as the ad's media view.
        ad.registerViewForInteraction(adView, nativeAdIconView, clickableViews);

    }

    /**
     * Deletes only the direct children of dir and ignores each delete's result. A child that is a
     * non-empty folder stays in place, and nothing is done when dir is not a directory.
     */
    private void clearDirectory(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (String child : children) {
                File childFile = new File(dir, child);
                childFile.delete();
            }
        }
    }

    private void loadInterstitialAd() {

        // Shown at once and dismissed by whichever comes first: the ad loading, an ad error, or
        // the five-second timer below.
        loadingDialog = new ProgressDialog(MusicFilesActivity.this, R.style.FbAdDialogStyle);
        loadingDialog.setMessage("Loading Ads..");
        loadingDialog.show();

        Handler handler = new Handler();
        // After 5000 ms, a dialog that is still showing means neither onAdLoaded nor onError has
        // fired. The ad is then destroyed and the field cleared, so a late onAdLoaded finds null
        // and shows nothing over the list.
        handler.postDelayed(new Runnable() {
            public void run() {

                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                    if (interstitialAd != null) interstitialAd.destroy();
                    interstitialAd = null;
                }

            }
        }, 5000);

        // Back cannot close the dialog, so only the timer or an ad callback ends the wait.
        loadingDialog.setCancelable(false);

        // LOADING INTERSTITIAL ADD
        interstitialAd = new InterstitialAd(MusicFilesActivity.this, getString(R.string.fb_interstitial));

        // SETTING INTERSTITIAL AD CALLBACKS
        InterstitialAdListener listener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Clearing the field stops onDestroy from destroying an ad that has already been
                // shown and closed.
                interstitialAd = null;
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                Log.i("hr", "onError:n " + adError.getErrorCode() + " " + adError.getErrorMessage());
                interstitialAd = null;
                // Ends the wait at once on failure instead of holding the user until the timer
                // runs out.
                loadingDialog.dismiss();


            }

            @Override
            public void onAdLoaded(Ad ad) {

                // The null check rejects a load that arrives after the timer has already discarded
                // this ad.
                if (interstitialAd != null && interstitialAd.isAdLoaded()) {
                    loadingDialog.dismiss();
                    interstitialAd.show();
                }

            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        };

        // LOAD ADD
        interstitialAd.setAdListener(listener);
        interstitialAd.loadAd();

    }

    // ON ACTIVITY RESULT
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 1 matches the picker started from the fab; a cancelled pick changes nothing.
        if (requestCode == 1 && resultCode == RESULT_OK) {

            // data is read without a null check; only the RESULT_OK branch reaches here.
            this.selectedUri = data.getData();
            RingtoneManager.getRingtone(this, selectedUri).getTitle(this);

            try {

                // The chosen file's path is resolved from the content Uri by UriPathHelper; the
                // label below is cut from this string.
                String path = UriPathHelper.getPath(getApplicationContext(), data.getData());
                Log.d("aaaaaaaaaaa", "" + path);
                // The label is the text after the last '/', e.g. "/storage/Music/song.mp3" gives
                // "song.mp3". If the path is null, substring throws, the catch below handles it,
                // the earlier track stays, and the activity stays open.
                MainActivity.music1Label = path.substring(path.lastIndexOf("/")+1);
                // The path is stored only after the label has been derived without error, so the
                // two fields are always set together.
                MainActivity.music1Path = path;
                // Finishing only on success keeps the list open when the path cannot be resolved.
                finish();


            } catch (Exception e) {
                e.printStackTrace();

            }
        }
        // Called for every request code, whether or not this branch handled it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    // ON DESTROY
    @Override
    protected void onDestroy() {

        super.onDestroy();

        // The timer, onError and onInterstitialDismissed may have already set the field to null,
        // so it is checked first.
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
        // bannerAd is assigned in onCreate through loadBannerAd, so it is set by the time the
        // activity is destroyed.
        bannerAd.destroy();
    }

    /**
     * Rows come from two parallel arrays indexed by adapter position. The row count is taken from
     * rawResourceIds, so ringtoneNames must have at least as many entries, and any names past that
     * length are never shown.
     */
    private class MusicAdapter extends RecyclerView.Adapter<MusicAdapter.RingtoneViewHolder> {
        @Override
        public RingtoneViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new RingtoneViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycle_items, null));
        }

        @Override
        public void onBindViewHolder(RingtoneViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            // Only position indexes the names; the row count itself comes from rawResourceIds in
            // getItemCount.
            holder.titleView.setText(ringtoneNames[position]);
            Context context = MusicFilesActivity.this;
            // Odd positions get the translucent AquaGreenTrans color and even ones white, e.g.
            // position 3 is tinted and position 4 is white, which gives alternating stripes.
            if (position % 2 == 1) {
                holder.itemLayout.setBackgroundColor(context.getResources().getColor(R.color.AquaGreenTrans));

            } else {

                holder.itemLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
            }
            // Exactly one row shows the tick: the one matching the stored selectedIndex. It is
            // re-evaluated on every bind, so notifyDataSetChanged moves it.
            if (EchoSettings.selectedIndex == position) {
                holder.tickView.setVisibility(View.VISIBLE);
            } else {
                holder.tickView.setVisibility(View.GONE);
            }

            // A new listener is attached on each bind and captures the final position, so a
            // recycled holder always acts for the row it currently shows.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                private boolean fileExists(String filePath) {
                    return new File(filePath).exists();
                }

                @Override
                public void onClick(View view) {
                    // Set the selected music path to the corresponding ringtone path
                    MainActivity.music1Path = Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/.Ringtones" + File.separator + rawResourceIds[position] + ".mp3";
                    MainActivity.music1Label = ringtoneNames[position]; // Set the selected ringtone name

                    // Now, check if the ringtone file exists and copy if necessary
                    if (!fileExists(MainActivity.music1Path)) {
                        // Create directories and copy the ringtone resource here
                        File outputDir = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name));
                        if (!outputDir.exists()) {
                            // mkdir creates one level only, which is why the app folder is made
                            // before the .Ringtones folder inside it.
                            outputDir.mkdir();
                        }
                        File ringtonesDir = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/.Ringtones");
                        if (!ringtonesDir.exists()) {
                            ringtonesDir.mkdir();
                        }

                        if (ringtonesDir.exists()) {
                            // Removing earlier copies means only the clip copied next remains in
                            // the folder.
                            clearDirectory(ringtonesDir); // Clear existing files
                        }

                        // Copy the selected ringtone resource here
                        String outputFileName = rawResourceIds[position] + ".mp3";
                        try {
                            // For the None row the id is 0, so copyRawResource writes nothing and
                            // the folder is left empty.
                            copyRawResource(rawResourceIds[position], ringtonesDir.getAbsolutePath() + File.separator + outputFileName);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A failed copy leaves no track chosen and the list open on "None"
                            new File(MainActivity.music1Path).delete();
                            MainActivity.music1Path = null;
                            MainActivity.music1Label = null;
                            EchoSettings.selectedIndex = 0;
                            notifyDataSetChanged();
                            return;
                        }
                    }

                    // finish only schedules the close; the rest of this handler still runs, so the
                    // selection below is stored before the activity goes away.
                    MusicFilesActivity.this.finish();

                    EchoSettings.selectedIndex = position;
                    // None overrides the path and label set at the top of the handler, so
                    // MainActivity ends up with no track chosen.
                    if (EchoSettings.selectedIndex == 0) {
                        MainActivity.music1Path = null;
                        MainActivity.music1Label = null;
                    }
                    notifyDataSetChanged();
                }
            });

        }

        @Override
        public int getItemCount() {
            // Includes the None row at position 0, so there is one row per entry in
            // rawResourceIds.
            return rawResourceIds.length; // Return the total number of items (including None)
        }

        class RingtoneViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout itemLayout;
            TextView titleView;
            ImageView tickView;

            /**
             * View ids are looked up once per holder, so binding only sets values and never
             * searches the layout.
             */
            RingtoneViewHolder(View view) {
                super(view);
                itemLayout = (RelativeLayout) view.findViewById(R.id.rel);
                titleView = (TextView) view.findViewById(R.id.pretv);
                tickView = (ImageView) view.findViewById(R.id.ticked);
            }
        }
    }

}
