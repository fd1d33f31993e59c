/*
 * Robolectric tests that drive MainActivity, the mixer screen, by real clicks: choosing the delay
 * gap, previewing, saving a mix, the share screen, the volume bar, the ad dialogs and back. The
 * selection lives in static fields on MainActivity and EchoSettings, so setUp resets them through
 * TestSupport and builds a fresh activity, and choose writes them directly and then pauses and
 * resumes the controller so the labels catch up. Saved mixes are checked with the external ffprobe
 * and ffmpeg tools: durationMs gives the length, and toneLevel tells whether a pitch is audible in
 * a time window. Tests that save call choose first, so the shadow retriever and player know the
 * real durations of the copied files.
 */
package com.oblalix.djnamemixer.acitivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.oblalix.djnamemixer.R;
import com.oblalix.djnamemixer.SplashExit.activities.S_ShareActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The mixer (MainActivity): gap, preview, save and its share screen, volume, ads and back. */
@RunWith(RobolectricTestRunner.class)
public class MixerTest {
    /**
     * Kept beside the activity so tests can pause and resume the same mixer instance.
     */
    ActivityController<MainActivity> controller;
    MainActivity mixer;

    @Before
    public void setUp() throws Exception {
        // Runs before the activity is built, so the mixer starts from an empty selection and
        // MediaPlayer reports real file durations.
        TestSupport.setUp();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        mixer = controller.get();
        // Lets the tasks posted during setup run before any test looks at the screen.
        TestSupport.idle();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Chooses the tracks as the track screens do, from copies of the bundled tones. */
    private void choose(String music1, String music2, int delayRow) throws Exception {
        // Tracks are copied here, so the tests never point the app at the files under
        // src/main/res.
        File dir = new File(TestSupport.appDir(), "picked");
        dir.mkdirs();
        MainActivity.music1Path = copy(music1, dir);
        MainActivity.music1Label = music1;
        MainActivity.music2Path = copy(music2, dir);
        MainActivity.music2Name = music2;
        // Robolectric only records the activity the click starts, so the delay screen is built
        // separately and its row is tapped there; the row sets the gap file and
        // EchoSettings.levelIndex.
        mixer.findViewById(R.id.delayLay).performClick();
        DelaytimeActivity delays = Robolectric.buildActivity(DelaytimeActivity.class).setup().get();
        ((RecyclerView) delays.findViewById(R.id.delayRV)).getChildAt(delayRow).performClick();
        // The mixer reads the static selection again only on resume.
        controller.pause().resume();
        // Registered after the row click, because only then does silencePath name the gap chosen
        // for this test.
        for (String path : new String[]{MainActivity.music1Path, MainActivity.music2Path, MainActivity.silencePath}) {
            TestSupport.registerDuration(path);
        }
    }

    private static String copy(String raw, File dir) throws Exception {
        // Files.copy without options fails if the target exists, so each raw name can be copied
        // only once into a folder.
        File to = new File(dir, raw + ".mp3");
        Files.copy(new File("src/main/res/raw/" + raw + ".mp3").toPath(), to.toPath());
        return to.getAbsolutePath();
    }

    /** Saves under the name and waits for ffmpeg. */
    private void save(String name) throws Exception {
        // The save button opens the name dialog; its heading "Save" shows the right dialog was
        // found.
        mixer.findViewById(R.id.save).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Save", ((TextView) dialog.findViewById(R.id.heading)).getText().toString());
        ((EditText) dialog.findViewById(R.id.editText)).setText(name);
        dialog.findViewById(R.id.okay).performClick();
        // The merge runs off the main thread and the mixer finishes when it ends, whether it
        // succeeds or fails, so this wait also covers the unreadable-track case.
        TestSupport.waitUntil(mixer::isFinishing);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private static void assertAbout(double seconds, String path) throws Exception {
        // A tolerance of 350 ms, so 9 s accepts any length from 8650 to 9350 ms.
        assertEquals(seconds * 1000, TestSupport.durationMs(new File(path)), 350);
    }

    private static double toneLevel(String path, int hz) throws Exception {
        // A window of 0 to 999 s covers the whole file.
        return toneLevel(path, hz, 0, 999);
    }

    /** The loudest level, in dB, of the tone at hz from..to seconds into the file (ffmpeg bandpass and volumedetect). */
    private static double toneLevel(String path, int hz, double from, double to) throws Exception {
        // The bandpass keeps a 20 Hz band around hz, atrim cuts the window, and volumedetect
        // prints max_volume to stderr, which is merged into stdout here; "-f null -" throws the
        // decoded audio away.
        Process p = new ProcessBuilder("ffmpeg", "-hide_banner", "-i", path, "-af", "bandpass=f=" + hz
                + ":width_type=h:w=20,atrim=" + from + ":" + to + ",volumedetect", "-f", "null", "-").redirectErrorStream(true).start();
        // The whole output is read before waitFor, so the process cannot block on a full pipe.
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        // Skips the 12 characters of "max_volume: " and reads up to the next space: "max_volume:
        // -12.3 dB" gives -12.3.
        String level = out.substring(out.indexOf("max_volume: ") + 12);
        return Double.parseDouble(level.substring(0, level.indexOf(' ')));
    }

    @Test
    public void newMixOpensTheMixerWithTheDefaultGap() throws Exception {
        // The new-mix button both starts the mixer and writes the 1 s gap file that silencePath
        // points to.
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        first.findViewById(R.id.fabNew).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        // The gap file is named after the raw resource id of the first delay row.
        File gap = new File(TestSupport.appDir(), ".Silence/" + DelaytimeActivity.silenceResIds[0] + ".mp3");
        assertEquals(gap.getAbsolutePath(), MainActivity.silencePath);
        // The gap is a byte-for-byte copy of the bundled silence_1s resource.
        assertArrayEquals(Files.readAllBytes(new File("src/main/res/raw/silence_1s.mp3").toPath()), Files.readAllBytes(gap.toPath()));
        assertEquals("1 Second", text(mixer, R.id.delaytime));
        assertEquals("None", text(mixer, R.id.music1));
        assertEquals("None", text(mixer, R.id.music2));
    }

    @Test
    public void chosenDelayBecomesTheGapAndShowsItsLabel() throws Exception {
        mixer.findViewById(R.id.delayLay).performClick();
        assertEquals(DelaytimeActivity.class.getName(), shadowOf(mixer).getNextStartedActivity().getComponent().getClassName());
        DelaytimeActivity delays = Robolectric.buildActivity(DelaytimeActivity.class).setup().get();
        RecyclerView rows = delays.findViewById(R.id.delayRV);
        // Row 3 is "5 Seconds", and row 0 carries the tick before anything is chosen.
        assertEquals("5 Seconds", ((TextView) rows.getChildAt(3).findViewById(R.id.pretv)).getText().toString());
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.ticked).getVisibility());
        rows.getChildAt(2).performClick();
        assertTrue(delays.isFinishing());
        // levelIndex follows the tapped row; row 2 writes a 3 s gap file.
        assertEquals(2, EchoSettings.levelIndex);
        assertAbout(3, MainActivity.silencePath);
        // The label shows the new delay only after the mixer resumes.
        controller.pause().resume();
        assertEquals("3 Seconds", text(mixer, R.id.delaytime));
    }

    @Test
    public void previewLoopsTheShorterTrackWithTheGapUntilTheLongerEnds() throws Exception {
        // nagin (3 s) is the DJ track, tiesto (9 s) the second, and row 0 gives a 1 s gap.
        choose("nagin", "tiesto", 0);
        mixer.findViewById(R.id.play).performClick();
        assertTrue(mixer.music1Player.isPlaying());
        assertTrue(mixer.music2Player.isPlaying());
        Looper main = Looper.getMainLooper();
        // At 3.2 s the DJ track has ended and the gap is playing.
        shadowOf(main).idleFor(Duration.ofMillis(3200));
        assertFalse(mixer.music1Player.isPlaying());
        assertTrue(mixer.silencePlayer.isPlaying());
        // At 4.3 s the 1 s gap is over and the DJ track has started again.
        shadowOf(main).idleFor(Duration.ofMillis(1100));
        assertTrue(mixer.music1Player.isPlaying());
        // At 9.3 s the longer track has ended and every player has been released and set to null.
        shadowOf(main).idleFor(Duration.ofMillis(5000));
        assertNull(mixer.music1Player);
        assertNull(mixer.music2Player);
        assertNull(mixer.silencePlayer);
    }

    @Test
    public void playAndSaveWithATrackMissingSaySo() throws Exception {
        // The DJ track points nowhere and the second track is null, so both buttons must refuse.
        MainActivity.music1Path = "/nowhere/a.mp3";
        for (int button : new int[]{R.id.play, R.id.save}) {
            mixer.findViewById(button).performClick();
            assertEquals("Choose both tracks first", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            // Clears the recorded dialog, so the next pass checks the save button's own message.
            ShadowAlertDialog.reset();
        }
    }

    @Test
    public void saveRepeatsTheShorterSecondTrackWithTheChosenGapAndMixesItIntoMerged() throws Exception {
        // tiesto (9 s) is the DJ track and nagin (3 s) the second, with row 1 giving a 2 s gap.
        choose("tiesto", "nagin", 1);
        mixer.findViewById(R.id.save).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("  ");
        dialog.findViewById(R.id.okay).performClick();
        // A name of only spaces sets an error on the field and leaves the dialog open.
        assertNotNull(((EditText) dialog.findViewById(R.id.editText)).getError());
        assertTrue(dialog.isShowing());
        save("My Mix");
        // 9 s / (3 s + 2 s) + 1 = 2 repeats of the second track and the 2 s gap
        int repeated = TestSupport.durationMs(new File(AudioMerger.tempMergePath));
        int pass = TestSupport.durationMs(new File("src/main/res/raw/nagin.mp3"))
                + TestSupport.durationMs(new File("src/main/res/raw/silence_2s.mp3"));
        // Two passes of the 3 s track plus the 2 s gap, about 10 s, built from the real file
        // lengths.
        assertEquals(2 * pass, repeated, 350);
        String mix = TestSupport.appDir() + "/Merged/My Mix.mp3";
        // The final mix is cut to the 9 s DJ track, shorter than the 10 s repeated part.
        assertAbout(9, mix);
        // both tracks are in the mix: the 494 Hz and 587 Hz tones are loud, another pitch is not
        assertTrue(toneLevel(mix, 494) > -20);
        assertTrue(toneLevel(mix, 587) > -20);
        // 1500 Hz is a control pitch that neither tone contains.
        assertTrue(toneLevel(mix, 1500) < -35);
        // A successful save clears the shared selection.
        assertNull(MainActivity.music1Path);
        assertNull(MainActivity.music2Path);
        assertNull(MainActivity.silencePath);
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        RecyclerView list = first.findViewById(R.id.recyleToneList);
        // The new mix appears as the first row of the saved list.
        assertEquals("My Mix", ((TextView) list.getChildAt(0).findViewById(R.id.pretv)).getText().toString());
    }

    @Test
    public void saveRepeatsAShorterDjTrackWithTheGapUntilTheSecondTrackEnds() throws Exception {
        // nagin (3 s) is the DJ track and tiesto (9 s) the second, with row 2 giving a 3 s gap.
        choose("nagin", "tiesto", 2);
        save("First Repeated");
        // 9 s / (3 s + 3 s) + 1 = 2 passes of the DJ track (587 Hz) and the gap, under the whole second track (494 Hz)
        String mix = AudioMerger.mergedPath;
        assertAbout(9, mix);
        // The windows keep about 0.2 s away from each edge: 0.2–2.8 s is the first pass, 3.5–5.7 s
        // the gap, and 6.4–8.8 s the second pass.
        assertTrue(toneLevel(mix, 587, 0.2, 2.8) > -20);
        assertTrue(toneLevel(mix, 587, 3.5, 5.7) < -25);
        assertTrue(toneLevel(mix, 494, 3.5, 5.7) > -20);
        assertTrue(toneLevel(mix, 587, 6.4, 8.8) > -20);
        assertTrue(toneLevel(mix, 494, 6.4, 8.8) > -20);
    }

    @Test
    public void saveOfOnePassKeepsTheWholeLongerTrack() throws Exception {
        // alone (4 s, 440 Hz) is the DJ track and nagin the second, with row 3 giving a 5 s gap; 4
        // / 8 is 0 in integer division, plus 1 gives one pass.
        choose("alone", "nagin", 3);
        save("One Pass");
        // 4 s / (3 s + 5 s) + 1 = 1 pass of the second track (587 Hz), then the gap under the DJ track's end (440 Hz)
        String mix = AudioMerger.mergedPath;
        assertAbout(4, mix);
        assertTrue(toneLevel(mix, 587, 0.2, 2.8) > -20);
        // From 3.3 s on the second track has ended, so only the DJ track's end is heard.
        assertTrue(toneLevel(mix, 587, 3.3, 4.0) < -25);
        assertTrue(toneLevel(mix, 440, 3.3, 4.0) > -20);
    }

    @Test
    public void saveUnderAnExistingNameReplacesThatMix() throws Exception {
        choose("alone", "nagin", 3);
        // A 3-byte file already sits under the chosen name; after the save it must be a 4 s mix.
        File existing = new File(TestSupport.appDir(), "Merged/Taken.mp3");
        existing.getParentFile().mkdirs();
        Files.write(existing.toPath(), new byte[]{1, 2, 3});
        save("Taken");
        assertAbout(4, existing.getPath());
    }

    @Test
    public void aTrackThatCannotBeReadFailsTheSaveAndClosesTheDialog() throws Exception {
        choose("alone", "nagin", 3);
        // neither the retriever nor ffmpeg can read it
        File bad = new File(TestSupport.appDir(), "picked/bad.mp3");
        // The text file has the .mp3 name but cannot be decoded.
        Files.writeString(bad.toPath(), "not audio");
        MainActivity.music2Path = bad.getPath();
        save("Unreadable");
        // The save ends without leaving a file at the output path.
        assertFalse(new File(AudioMerger.mergedPath).exists());
    }

    @Test
    public void shareScreenNamesTheNewMixAndSharesIt() throws Exception {
        choose("alone", "nagin", 3);
        save("Shared");
        // After a successful save the mixer starts the share screen, and the intent it passes
        // names the mix.
        Intent next = shadowOf(mixer).getNextStartedActivity();
        assertEquals(S_ShareActivity.class.getName(), next.getComponent().getClassName());
        S_ShareActivity share = Robolectric.buildActivity(S_ShareActivity.class, next).setup().get();
        assertEquals("Shared.mp3", text(share, R.id.mixName));
        share.findViewById(R.id.shareBtn).performClick();
        // The share button starts a chooser whose EXTRA_INTENT is the ACTION_SEND to check.
        Intent send = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The FileProvider Uri uses the "external" root and percent-encodes the space in the app
        // folder's name.
        assertEquals(Uri.parse("content://com.oblalix.djnamemixer.provider/external/DJ%20Name%20Mixer/Merged/Shared.mp3"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void volumeBarSetsTheMusicStream() {
        AudioManager audio = (AudioManager) mixer.getSystemService(Context.AUDIO_SERVICE);
        SeekBar bar = mixer.findViewById(R.id.volumeSB);
        // The bar's range is the music stream's full range.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());
        // A change in progress goes straight to the music stream volume.
        bar.setProgress(3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void moreAppsShowsTheCachedAdListOfflineOrAsksForAConnection() throws Exception {
        // With no cached ad list, the button only shows a toast asking for a connection.
        mixer.findViewById(R.id.more_Apps).performClick();
        assertEquals("Please Check Internet Connenction", ShadowToast.getTextOfLatestToast());
        File icon = new File(TestSupport.appDir(), "icon.png");
        icon.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(icon)) {
            // A wide 60×20 icon, so its drawable can be told apart from the square launcher icon
            // shown before loading.
            Bitmap.createBitmap(60, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The cached list has the shape the dialog reads: a "data" array with title, icon_url and
        // link.
        PreferenceManager.getDefaultSharedPreferences(mixer).edit().putString("splash_json",
                "{\"data\":[{\"title\":\"Beat Maker\",\"icon_url\":\"" + Uri.fromFile(icon) + "\",\"link\":\"market://details?id=beat\"}]}").apply();
        ConnectivityManager network = (ConnectivityManager) mixer.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        // A connectivity broadcast with no active network makes the mixer use the cached list.
        mixer.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.idle();
        mixer.findViewById(R.id.more_Apps).performClick();
        Dialog ad = ShadowDialog.getLatestDialog();
        assertEquals("Beat Maker", ((TextView) ad.findViewById(R.id.dialog_ad_title)).getText().toString());
        ImageView iconView = ad.findViewById(R.id.dialog_ad_icon);
        // Glide shows the square launcher icon until the wide cached icon is loaded
        TestSupport.waitUntil(() -> iconView.getDrawable().getIntrinsicWidth() > iconView.getDrawable().getIntrinsicHeight());
        // The download button opens the ad's link and closes the dialog.
        ad.findViewById(R.id.dialog_download).performClick();
        Intent open = shadowOf(mixer).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=beat"), open.getData());
        assertFalse(ad.isShowing());
        mixer.findViewById(R.id.more_Apps).performClick();
        // The dismiss button closes the dialog without starting anything.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_dismiss).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void adsAnswerNoFillAndTheBannerCardHides() {
        // No ad fills in the test run, so the native ad card is gone by the end of setup.
        assertEquals(View.GONE, mixer.findViewById(R.id.cv_native_ad).getVisibility());
    }

    @Test
    public void backClosesTheOpenListFirstThenClearsTheSelectionAndCloses() throws Exception {
        // The first pass uses the system back and the second the toolbar back; each pass ends with
        // setUp, which rebuilds the mixer.
        for (boolean systemBack : new boolean[]{true, false}) {
            MainActivity.music1Path = "/a.mp3";
            MainActivity.music2Name = "b.mp3";
            EchoSettings.levelIndex = 2;
            EchoSettings.selectedIndex = 3;
            // Opening the second-track list shows the preReLay overlay.
            mixer.findViewById(R.id.music2Lay).performClick();
            assertEquals(View.VISIBLE, mixer.findViewById(R.id.preReLay).getVisibility());
            Runnable back = systemBack ? mixer::onBackPressed : () -> mixer.findViewById(R.id.back).performClick();
            // The first back only closes the open list.
            back.run();
            assertEquals(View.GONE, mixer.findViewById(R.id.preReLay).getVisibility());
            assertFalse(mixer.isFinishing());
            // With no list open, back finishes the mixer, clears the static selection and resets
            // the delay index.
            back.run();
            assertTrue(mixer.isFinishing());
            assertNull(MainActivity.music1Path);
            assertNull(MainActivity.music2Name);
            assertNull(MainActivity.silencePath);
            assertEquals(0, EchoSettings.levelIndex);
            assertEquals("None", text(mixer, R.id.delaytime));
            // the DJ track list ticks "None" again
            MusicFilesActivity tracks = Robolectric.buildActivity(MusicFilesActivity.class).setup().get();
            // selectedIndex was reset, so the DJ track list ticks row 0 again.
            assertEquals(0, TestSupport.ticked(tracks.findViewById(R.id.musicListRV)));
            setUp();
        }
    }
}
