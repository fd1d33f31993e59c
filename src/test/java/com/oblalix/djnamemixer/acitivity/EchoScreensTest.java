/*
 * Drives the recording preview and text-to-speech screens through Robolectric with real audio.
 * setUp puts a real mp3 in place of the recording, synthesize writes real speech with espeak-ng,
 * and ffmpeg's output is checked by comparing file durations. Each test opens a screen and clicks
 * its views. It then checks the loading dialog, the media player, the track handed back in
 * MainActivity.music2Path and the EchoSettings values, including the round trip of an edit through
 * EchoParamActivity.
 */
package com.oblalix.djnamemixer.acitivity;

import static com.oblalix.djnamemixer.acitivity.TestSupport.appDir;
import static com.oblalix.djnamemixer.acitivity.TestSupport.durationMs;
import static com.oblalix.djnamemixer.acitivity.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.oblalix.djnamemixer.R;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import ffmpeg.FfmpegExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The echo screens: the recording preview, the echo value editor and text to speech. */
@RunWith(RobolectricTestRunner.class)
public class EchoScreensTest {
    /**
     * The three arrays are parallel and ordered like the "pp" codes of EchoParamActivity: index i
     * is the row that opens code i + 1, the text view that shows that value, and its heading.
     */
    static int[] ROWS = {R.id.ingain_rel, R.id.outgain_rel, R.id.delay_rel, R.id.decay_rel};
    static int[] SHOWN = {R.id.ingain_tv, R.id.outgain_tv, R.id.delay_tv, R.id.decay_tv};
    static int[] TITLES = {R.string.ingain, R.string.outgain, R.string.delay, R.string.decay};
    File rec, echoAudio, speech, echoSpeech;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        // Rate and pitch are static and are changed by the bar test, so they are put back to 1
        // here to keep each test's speech the same.
        TextToSpeechActivity.speechRate = TextToSpeechActivity.pitch = 1f;
        rec = new File(appDir(), ".Recordings/RecordedAudio.mp3");
        echoAudio = new File(rec.getParent(), "EchoAudio.mp3");
        speech = new File(appDir(), ".TextToSpeech/SpeechAudio.mp3");
        echoSpeech = new File(speech.getParent(), "EchoTextToSpeech.mp3");
        rec.getParentFile().mkdirs();
        // A real mp3 from the app's raw resources, so ffmpeg has audio to echo.
        Files.copy(Paths.get("src/main/res/raw/alone.mp3"), rec.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private ActivityController<RecordedAudioActivity> recorded() {
        ActivityController<RecordedAudioActivity> c = Robolectric.buildActivity(RecordedAudioActivity.class,
                new Intent(TestSupport.app, RecordedAudioActivity.class).putExtra("path", rec.getAbsolutePath())).setup();
        TestSupport.idle();
        return c;
    }

    private static ActivityController<TextToSpeechActivity> tts(String text) {
        ActivityController<TextToSpeechActivity> c = Robolectric.buildActivity(TextToSpeechActivity.class).setup();
        // The engine's init callback is fired by hand with SUCCESS before the text is entered.
        shadowOf(c.get().tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ((EditText) c.get().findViewById(R.id.speech_text)).setText(text);
        TestSupport.idle();
        return c;
    }

    /** Plays the engine's part: real speech into the file the screen asked for, then onDone. */
    private void synthesize(TextToSpeechActivity a) throws Exception {
        ShadowTextToSpeech engine = shadowOf(a.tts);
        assertEquals(speech.getAbsolutePath(), engine.getLastSynthesizeToFile().getAbsolutePath());
        // espeak-ng -w writes the spoken text to the file the screen asked for; espeak-ng has to
        // be installed and exit with 0 before onDone tells the screen the file is ready.
        assertEquals(0, new ProcessBuilder("espeak-ng", "-w", speech.getPath(), engine.getLastSynthesizeToFileText())
                .start().waitFor());
        engine.getUtteranceProgressListener().onDone("utteranceId");
    }

    private static boolean loadingShows() {
        Dialog d = ShadowDialog.getLatestDialog();
        // True while the latest dialog is a ProgressDialog that is showing, the kind that
        // LoadingDialog.show puts up.
        return d instanceof ProgressDialog && d.isShowing();
    }

    private static List<String> echo() {
        return List.of(EchoSettings.ingain, EchoSettings.outgain, EchoSettings.delay, EchoSettings.decay);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private void assertEchoAdds(int delayMs) throws Exception {
        // The echo lengthens the audio by about its delay. With the default 110 ms, a 2000 ms
        // recording must give an echoed file between 2051 and 2169 ms long, i.e. less than 60 ms
        // off either way.
        int added = durationMs(echoAudio) - durationMs(rec);
        assertTrue("echo added " + added + " ms", Math.abs(added - delayMs) < 60);
    }

    @Test
    public void playPreviewsTheRecordingEchoedOrPlainWithTheEchoOff() throws Exception {
        RecordedAudioActivity a = recorded().get();
        click(a, R.id.playbtn);
        // With the echo on, play first shows the loading dialog while ffmpeg writes EchoAudio.mp3,
        // and then plays that file.
        assertTrue(loadingShows());
        waitUntil(() -> !loadingShows() && a.mediaPlayer.isPlaying());
        assertEquals(DataSource.toDataSource(echoAudio.getAbsolutePath()), shadowOf(a.mediaPlayer).getDataSource());
        assertEchoAdds(110);

        // Turning the echo off stops playback and hides the value rows; play then starts the plain
        // recording at once, without the dialog.
        click(a, R.id.echoswitch);
        assertFalse(a.mediaPlayer.isPlaying());
        assertEquals(View.GONE, a.findViewById(R.id.echoParams).getVisibility());
        click(a, R.id.playbtn);
        assertFalse(loadingShows());
        assertTrue(a.mediaPlayer.isPlaying());
        assertEquals(DataSource.toDataSource(rec.getAbsolutePath()), shadowOf(a.mediaPlayer).getDataSource());
        assertFalse(a.isFinishing());
    }

    @Test
    public void nextHandsBackTheEchoedRecordingOrWithEchoOffTheRecording() throws Exception {
        RecordedAudioActivity a = recorded().get();
        click(a, R.id.nextTV);
        assertTrue(loadingShows());
        // The echoed path is handed back as soon as next is clicked, before ffmpeg finishes and
        // the screen closes.
        assertEquals(echoAudio.getAbsolutePath(), MainActivity.music2Path);
        waitUntil(a::isFinishing);
        assertFalse(loadingShows());
        assertEchoAdds(110);

        RecordedAudioActivity plain = recorded().get();
        click(plain, R.id.echoswitch);
        // With the echo off, next hands back the recording and closes at once.
        click(plain, R.id.nextTV);
        assertTrue(plain.isFinishing());
        assertFalse(loadingShows());
        assertEquals(rec.getAbsolutePath(), MainActivity.music2Path);
    }

    @Test
    public void backByViewOrSystemOnBothScreensResetsEchoAndClearsTrackTwo() {
        // The four rounds cover both screens and both ways back: rounds 0 and 1 use the recording
        // screen and rounds 2 and 3 the speech screen; even rounds click the back view and odd
        // ones call onBackPressed.
        for (int i = 0; i < 4; i++) {
            Activity a = i < 2 ? recorded().get() : tts("hello").get();
            // Values and track two are set to non-defaults before each round, so the reset to 0.6,
            // 0.6, 110, 0.5 and the null track are seen every time.
            EchoSettings.ingain = EchoSettings.outgain = EchoSettings.delay = EchoSettings.decay = "0.9";
            MainActivity.music2Path = rec.getAbsolutePath();
            MainActivity.music2Name = rec.getName();
            if (i % 2 == 0) {
                click(a, R.id.back);
            } else {
                a.onBackPressed();
            }
            assertTrue(a.isFinishing());
            assertEquals(List.of("0.6", "0.6", "110", "0.5"), echo());
            assertNull(MainActivity.music2Path);
            assertNull(MainActivity.music2Name);
        }
    }

    private static EchoParamActivity param(Intent edit) {
        return Robolectric.buildActivity(EchoParamActivity.class, edit).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Edits the four values by their rows (blank refused, cancel keeps, OK stores), then resumes the screen. */
    private static void editEcho(ActivityController<? extends Activity> screen, String... values) {
        Activity a = screen.get();
        for (int i = 0; i < 4; i++) {
            List<String> before = echo();
            click(a, ROWS[i]);
            // The row starts EchoParamActivity with "pp" = i + 1; the same intent is used again
            // below to open a fresh editor after cancel.
            Intent edit = shadowOf(a).getNextStartedActivity();
            assertEquals(EchoParamActivity.class.getName(), edit.getComponent().getClassName());
            assertEquals(i + 1, edit.getIntExtra("pp", 0));
            EchoParamActivity p = param(edit);
            EditText field = p.findViewById(R.id.editText);
            assertEquals(p.getString(TITLES[i]), text(p, R.id.heading));
            assertEquals(before.get(i), field.getText().toString());
            // A single space is refused: the error shows and the editor stays open.
            field.setText(" ");
            click(p, R.id.okay);
            assertEquals(p.getString(R.string.error_value), String.valueOf(field.getError()));
            assertFalse(p.isFinishing());
            field.setText(values[i]);
            click(p, R.id.cancel);
            assertTrue(p.isFinishing());
            assertEquals(before, echo());
            p = param(edit);
            ((EditText) p.findViewById(R.id.editText)).setText(values[i]);
            click(p, R.id.okay);
            assertTrue(p.isFinishing());
            assertEquals(values[i], echo().get(i));
        }
        // Pausing and resuming makes the screen show the stored values in its text views.
        screen.pause().resume();
        for (int i = 0; i < 4; i++) {
            assertEquals(values[i], text(a, SHOWN[i]));
        }
    }

    @Test
    public void echoRowsOnBothScreensEditValuesThatShowOnReturnAndGoIntoTheEcho() throws Exception {
        ActivityController<RecordedAudioActivity> r = recorded();
        editEcho(r, "0.8", "0.9", "1000", "0.3");
        // The filter string takes the four values in row order: in-gain, out-gain, delay, decay.
        assertEquals("aecho=0.8:0.9:1000:0.3", r.get().echoFilter);
        click(r.get(), R.id.playbtn);
        waitUntil(() -> r.get().mediaPlayer.isPlaying());
        // A 1000 ms delay must lengthen the echoed recording by 1000 ms, within the same
        // tolerance.
        assertEchoAdds(1000);

        ActivityController<TextToSpeechActivity> t = tts("hello");
        editEcho(t, "0.7", "0.5", "500", "0.4");
        assertEquals("aecho=0.7:0.5:500:0.4", t.get().echoFilter);
    }

    @Test
    public void speakWithTheEchoOffSpeaksTheTextAtOnce() {
        TextToSpeechActivity a = tts("hello mixer").get();
        // With the echo off, speak goes straight to the engine's speak: no file is synthesized and
        // no dialog shows.
        click(a, R.id.echoswitch);
        click(a, R.id.speakbtn);
        assertEquals("hello mixer", shadowOf(a.tts).getLastSpokenText());
        assertNull(shadowOf(a.tts).getLastSynthesizeToFile());
        assertFalse(loadingShows());
    }

    @Test
    public void speakWithTheEchoOnPlaysTheEchoedSpeechAndStaysOpen() throws Exception {
        TextToSpeechActivity a = tts("hello from the mixer").get();
        click(a, R.id.speakbtn);
        assertTrue(loadingShows());
        // With the echo on, the text is synthesized to a file instead of being spoken, then echoed
        // and played, so the echoed speech lasts longer than the plain speech.
        assertNull(shadowOf(a.tts).getLastSpokenText());
        synthesize(a);
        waitUntil(() -> !loadingShows() && a.player.isPlaying());
        assertEquals(DataSource.toDataSource(echoSpeech.getAbsolutePath()), shadowOf(a.player).getDataSource());
        assertTrue(durationMs(echoSpeech) > durationMs(speech));
        assertFalse(a.isFinishing());
    }

    @Test
    public void nextHandsBackTheEchoedSpeechOrWithEchoOffTheSpeechAndCloses() throws Exception {
        TextToSpeechActivity a = tts("hello from the mixer").get();
        click(a, R.id.nextTV);
        assertTrue(loadingShows());
        synthesize(a);
        // The echoed speech's path and name are handed back before the echo finishes; the screen
        // closes once it does.
        assertEquals(echoSpeech.getAbsolutePath(), MainActivity.music2Path);
        assertEquals("EchoTextToSpeech.mp3", MainActivity.music2Name);
        waitUntil(a::isFinishing);
        assertFalse(loadingShows());
        assertTrue(durationMs(echoSpeech) > durationMs(speech));

        TextToSpeechActivity plain = tts("hello again").get();
        click(plain, R.id.echoswitch);
        click(plain, R.id.nextTV);
        // Even with the echo off, next first synthesizes the speech to a file under the loading
        // dialog, then hands back SpeechAudio.mp3 and closes.
        assertTrue(loadingShows());
        synthesize(plain);
        assertTrue(plain.isFinishing());
        assertFalse(loadingShows());
        assertEquals(speech.getAbsolutePath(), MainActivity.music2Path);
        assertEquals("SpeechAudio.mp3", MainActivity.music2Name);
    }

    @Test
    public void emptyOrBlankTextIsRefusedBySpeakAndNext() {
        TextToSpeechActivity a = tts("").get();
        EditText field = a.findViewById(R.id.speech_text);
        for (String text : new String[]{"", "   "}) {
            for (int button : new int[]{R.id.speakbtn, R.id.nextTV}) {
                field.setText(text);
                // The error is cleared before each click, so each assertion sees the error that
                // its own click set, for both buttons and both texts.
                field.setError(null);
                click(a, button);
                assertEquals(a.getString(R.string.error_text), String.valueOf(field.getError()));
            }
        }
        assertNull(shadowOf(a.tts).getLastSpokenText());
        assertNull(shadowOf(a.tts).getLastSynthesizeToFile());
        assertFalse(loadingShows());
        assertFalse(a.isFinishing());
    }

    @Test
    public void rateAndPitchBarsSetTheSpeechRateAndPitchInTenthsThatTheNextVisitShowsAndSpeaks() {
        TextToSpeechActivity a = tts("hello").get();
        SeekBar rate = a.findViewById(R.id.speechRateSB);
        SeekBar pitch = a.findViewById(R.id.pitchSB);
        assertEquals(List.of(20, 10, 20, 10), List.of(rate.getMax(), rate.getProgress(), pitch.getMax(), pitch.getProgress()));
        rate.setProgress(15);
        pitch.setProgress(4);
        // Progress is in tenths: 15 gives a rate of 1.5 and 4 gives a pitch of 0.4; a new screen
        // restores both bars from the statics.
        assertEquals(1.5f, TextToSpeechActivity.speechRate, 1e-6f);
        assertEquals(0.4f, TextToSpeechActivity.pitch, 1e-6f);
        TextToSpeechActivity again = tts("hello").get();
        assertEquals(15, ((SeekBar) again.findViewById(R.id.speechRateSB)).getProgress());
        assertEquals(4, ((SeekBar) again.findViewById(R.id.pitchSB)).getProgress());
        // the new engine speaks at the saved rate and pitch (the framework keeps them in hundredths)
        Bundle voice = ReflectionHelpers.getField(again.tts, "mParams");
        assertEquals(List.of(150, 40), List.of(voice.getInt("rate"), voice.getInt("pitch")));
    }

    @Test
    public void aRecordingThatIsNotAudioFailsTheEchoClosesTheDialogAndKeepsTheRecording() throws Exception {
        // an echo made of an earlier recording is not handed back for this one
        Files.copy(rec.toPath(), echoAudio.toPath());
        // With text in place of the recording, the ffmpeg run fails; track two then stays the
        // recording's path and the screen stays open.
        Files.writeString(rec.toPath(), "not audio");
        RecordedAudioActivity a = recorded().get();
        click(a, R.id.nextTV);
        assertTrue(loadingShows());
        waitUntil(() -> !loadingShows());
        assertFalse(a.isFinishing());
        assertEquals(rec.getAbsolutePath(), MainActivity.music2Path);
    }

    @Test
    public void speechOrEchoThatFailsClosesTheDialogAndHandsNothingBack() throws Exception {
        TextToSpeechActivity a = tts("hello").get();
        // A synthesis result of ERROR ends the hand-back at once, with the error_speech toast and
        // no dialog left showing.
        shadowOf(a.tts).simulateSynthesizeToFileResult(TextToSpeech.ERROR);
        click(a, R.id.nextTV);
        assertFalse(loadingShows());
        assertEquals(a.getString(R.string.error_speech), ShadowToast.getTextOfLatestToast());

        // the echo can't start while another ffmpeg command runs
        TextToSpeechActivity b = tts("hello").get();
        FfmpegExecutor executor = FfmpegExecutor.getInstance(TestSupport.app);
        // The executor's private running flag is set so that it looks busy, and the finally block
        // clears it so later tests can run ffmpeg.
        ReflectionHelpers.setField(executor, "running", true);
        try {
            click(b, R.id.nextTV);
            synthesize(b);
            waitUntil(() -> !loadingShows());
        } finally {
            ReflectionHelpers.setField(executor, "running", false);
        }
        // The blocked echo hands nothing back, and the second screen stays open.
        assertNull(MainActivity.music2Path);
        assertFalse(b.isFinishing());
    }

    @Test
    public void aMissingRecordingFailsThePreviewClosesTheDialogAndPlaysNothing() throws Exception {
        assertTrue(rec.delete());
        // as on a device: opening the file ffmpeg never wrote throws
        ShadowMediaPlayer.addException(DataSource.toDataSource(echoAudio.getAbsolutePath()), new IOException("ENOENT"));
        RecordedAudioActivity a = recorded().get();
        click(a, R.id.playbtn);
        assertTrue(loadingShows());
        waitUntil(() -> !loadingShows());
        // The failed echo leaves no EchoAudio.mp3, and the player never starts.
        assertFalse(echoAudio.exists());
        assertFalse(a.mediaPlayer.isPlaying());
        assertFalse(a.isFinishing());
    }
}
