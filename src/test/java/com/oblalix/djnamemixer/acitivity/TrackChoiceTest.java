package com.oblalix.djnamemixer.acitivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.oblalix.djnamemixer.R;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Choosing the DJ track (MusicFilesActivity) and the second track (the mixer's list). */
@RunWith(RobolectricTestRunner.class)
public class TrackChoiceTest {
    /**
     * Document ids under this authority, such as "primary:Music/song.mp3", are relative to the
     * primary external storage.
     */
    static final String DOCS = "com.android.externalstorage.documents";
    File ext;

    /** content://tracks.test/audio/NAME: _data <external storage>/Music/NAME; "missing": no row. */
    private static class Tracks extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores projection, selection and order and always answers a single _data column.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"_data"});
            if (!"missing".equals(uri.getLastPathSegment())) {
                c.addRow(new Object[]{Environment.getExternalStorageDirectory() + "/Music/" + uri.getLastPathSegment()});
            }
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        ext = Environment.getExternalStorageDirectory();
        Robolectric.buildContentProvider(Tracks.class).create("tracks.test");
        // the device's external storage documents provider (DocumentsContract.isDocumentUri asks for it)
        ProviderInfo docs = new ProviderInfo();
        docs.packageName = "com.android.externalstorage";
        docs.name = docs.packageName + ".ExternalStorageProvider";
        docs.authority = DOCS;
        var pm = shadowOf(TestSupport.app.getPackageManager());
        pm.addOrUpdateProvider(docs);
        // The provider must answer DocumentsContract.PROVIDER_INTERFACE, or isDocumentUri rejects
        // Uris with this authority.
        pm.addIntentFilterForProvider(new ComponentName(docs.packageName, docs.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
    }

    /** The audio picker the screen started for result 1. */
    private static Intent picker(Activity a) {
        // The shadow only records the start, so the test checks the picker's action, MIME type and
        // request code 1 itself.
        IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("audio/*", pick.intent.getType());
        assertEquals(1, pick.requestCode);
        return pick.intent;
    }

    private static RecyclerView list(Activity a, int id) {
        TestSupport.idle(); // lays the rows out
        return a.findViewById(id);
    }

    @Test
    public void bundledListCopiesTheTappedTrackAndSelectsIt() throws Exception {
        MusicFilesActivity a = Robolectric.buildActivity(MusicFilesActivity.class).setup().get();
        RecyclerView list = list(a, R.id.musicListRV);
        // "None" comes first, then the bundled tracks in alphabetical order.
        assertEquals(List.of("None", "Alone", "Beats Mix", "Middle DJ Snake", "Mix", "Naagin", "New DJ Effect",
                "Nice Tone", "Tiesto"), TestSupport.rowNames(list));
        assertEquals(0, TestSupport.ticked(list));
        // Row 2 copies the raw resource to .Ringtones under the resource id and records the row's
        // label.
        list.getChildAt(2).performClick();
        File copy = new File(TestSupport.appDir(), ".Ringtones/" + R.raw.beatsmix + ".mp3");
        assertEquals(copy.getPath(), MainActivity.music1Path);
        assertEquals("Beats Mix", MainActivity.music1Label);
        // selectedIndex is the tapped row's position, which later decides the tick.
        assertEquals(2, EchoSettings.selectedIndex);
        assertTrue(a.isFinishing());
        File res = new File("src/main/res/raw/beatsmix.mp3");
        assertArrayEquals(Files.readAllBytes(res.toPath()), Files.readAllBytes(copy.toPath()));
        int ms = TestSupport.durationMs(copy);
        assertEquals(TestSupport.durationMs(res), ms);
        // The copy is about 6 s long, within 100 ms.
        assertEquals(6000, ms, 100);
        // A fresh screen ticks the row stored in selectedIndex.
        assertEquals(2, TestSupport.ticked(list(a, R.id.musicListRV)));
    }

    @Test
    public void noneClearsTheDjTrackAndTheCachedCopy() {
        // Row 8 (Tiesto) is picked first, so a cached copy exists for "None" to remove.
        list(Robolectric.buildActivity(MusicFilesActivity.class).setup().get(), R.id.musicListRV).getChildAt(8).performClick();
        File copy = new File(MainActivity.music1Path);
        assertTrue(copy.exists());
        MusicFilesActivity a = Robolectric.buildActivity(MusicFilesActivity.class).setup().get();
        RecyclerView list = list(a, R.id.musicListRV);
        assertEquals(8, TestSupport.ticked(list));
        // "None" clears the path, the label and the index and deletes the copied file.
        list.getChildAt(0).performClick();
        assertNull(MainActivity.music1Path);
        assertNull(MainActivity.music1Label);
        assertEquals(0, EchoSettings.selectedIndex);
        assertFalse(copy.exists());
        assertTrue(a.isFinishing());
    }

    @Test
    public void loadingDialogClosesOnNoFillAndTheBannerHides() {
        MusicFilesActivity a = Robolectric.buildActivity(MusicFilesActivity.class).setup().get();
        // The loading dialog is shown during setup while the ad loads.
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Loading Ads..", shadowOf(loading).getMessage().toString());
        TestSupport.idle(); // the no-fill is posted at once; the 5 s timeout is not reached
        assertFalse(loading.isShowing());
        assertEquals(View.GONE, a.findViewById(R.id.cv_native_ad).getVisibility());
    }

    @Test
    public void fabPicksADeviceFileAsTheDjTrack() {
        MusicFilesActivity a = Robolectric.buildActivity(MusicFilesActivity.class).setup().get();
        // The button opens the audio picker.
        a.findViewById(R.id.fab).performClick();
        Intent pick = picker(a);
        Uri uri = Uri.fromFile(new File(ext, "Music/song.mp3"));
        // RingtoneManager.getRingtone prepares a MediaPlayer on the Uri: the device's player can open it
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a, uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // For a file Uri the path is used as is, and the label is its last segment.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(uri.getPath(), MainActivity.music1Path);
        assertEquals("song.mp3", MainActivity.music1Label);
        assertTrue(a.isFinishing());
    }

    private static MainActivity mixer() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    /** Opens the second-track list and taps a row. */
    private static void choose(MainActivity m, int row) {
        // The list shows as the preReLay overlay and always has the same four rows.
        m.findViewById(R.id.music2Lay).performClick();
        assertEquals(View.VISIBLE, m.findViewById(R.id.preReLay).getVisibility());
        RecyclerView list = list(m, R.id.musiclistRecyclerView);
        assertEquals(List.of("None", "Choose from device", "Record audio", "Text to speech"), TestSupport.rowNames(list));
        list.getChildAt(row).performClick();
    }

    private static String music2(MainActivity m) { return ((TextView) m.findViewById(R.id.music2)).getText().toString(); }

    @Test
    public void noneClearsTheSecondTrackAndTextToSpeechOpensItsScreen() {
        // The label shows music2Name as soon as the mixer is built.
        MainActivity.music2Path = MainActivity.music2Name = "old.mp3";
        MainActivity m = mixer();
        assertEquals("old.mp3", music2(m));
        choose(m, 0);
        assertNull(MainActivity.music2Path);
        assertNull(MainActivity.music2Name);
        assertEquals("None", music2(m));
        // Row 3 opens the text-to-speech screen instead of a picker.
        choose(m, 3);
        assertEquals(TextToSpeechActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
    }

    private static void answerPick(MainActivity m, Uri picked) {
        // Handing back the pick also closes the list.
        shadowOf(m).receiveResult(picker(m), Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(View.GONE, m.findViewById(R.id.preReLay).getVisibility());
    }

    @Test
    public void chooseFromDeviceTakesAFileOrAMediaContentUri() {
        MainActivity m = mixer();
        File f = new File(ext, "Music/first.mp3");
        choose(m, 1);
        // A file Uri gives its path, while a content Uri gives the provider's _data value, here
        // <ext>/Music/second.mp3.
        answerPick(m, Uri.fromFile(f));
        assertEquals(f.getPath(), MainActivity.music2Path);
        assertEquals("first.mp3", music2(m));
        choose(m, 1);
        answerPick(m, Uri.parse("content://tracks.test/audio/second.mp3"));
        assertEquals(ext + "/Music/second.mp3", MainActivity.music2Path);
        assertEquals("second.mp3", MainActivity.music2Name);
        assertEquals("second.mp3", music2(m));
    }

    @Test
    public void aPickWhosePathCannotBeFoundLeavesTheLabel() {
        MainActivity m = mixer();
        choose(m, 1);
        answerPick(m, Uri.fromFile(new File(ext, "kept.mp3")));
        choose(m, 1);
        // The provider has no row for "missing", so no path is found and the earlier choice stays.
        answerPick(m, Uri.parse("content://tracks.test/audio/missing"));
        assertEquals("kept.mp3", music2(m));
        assertEquals("kept.mp3", MainActivity.music2Name);
        m.findViewById(R.id.music2Lay).performClick();
        // After a pick whose path cannot be found, the reopened list ticks row 0.
        assertEquals(0, TestSupport.ticked(list(m, R.id.musiclistRecyclerView)));
    }

    @Test
    public void recordAudioPresetsTheEchoAndTakesTheRecording() {
        // Values other than the defaults, so the test can see row 2 reset them to 0.6, 0.6, 110
        // and 0.5.
        EchoSettings.ingain = EchoSettings.outgain = EchoSettings.decay = "0.9";
        EchoSettings.delay = "500";
        MainActivity m = mixer();
        choose(m, 2);
        assertEquals(List.of("0.6", "0.6", "110", "0.5"),
                List.of(EchoSettings.ingain, EchoSettings.outgain, EchoSettings.delay, EchoSettings.decay));
        // Recording uses RECORD_SOUND_ACTION with request code 0, unlike the picker's 1, and
        // passes the output path as EXTRA_OUTPUT.
        IntentForResult rec = shadowOf(m).getNextStartedActivityForResult();
        String path = new File(TestSupport.appDir(), ".Recordings/RecordedAudio.mp3").getPath();
        assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, rec.intent.getAction());
        assertEquals(0, rec.requestCode);
        assertEquals(path, rec.intent.getStringExtra(MediaStore.EXTRA_OUTPUT));
        // The result data is empty; the path comes from the fixed output file.
        shadowOf(m).receiveResult(rec.intent, Activity.RESULT_OK, new Intent());
        assertEquals(path, MainActivity.music2Path);
        assertEquals("RecordedAudio.mp3", music2(m));
        Intent next = shadowOf(m).getNextStartedActivity();
        // A finished recording then opens RecordedAudioActivity with the same path.
        assertEquals(RecordedAudioActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(path, next.getStringExtra("path"));
        choose(m, 2);
        // A cancelled recording leaves only a toast.
        shadowOf(m).receiveResult(shadowOf(m).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("No audio is recorded.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uriPathHelperResolvesEachKindOfUri() {
        Context c = TestSupport.app;
        // A file Uri keeps its path.
        assertEquals("/sdcard/Music/a.mp3", UriPathHelper.getPath(c, Uri.parse("file:///sdcard/Music/a.mp3")));
        // A content Uri yields the _data column.
        assertEquals(ext + "/Music/b.mp3", UriPathHelper.getPath(c, Uri.parse("content://tracks.test/audio/b.mp3")));
        // A "primary:" document id maps onto the external storage root.
        assertEquals(ext + "/Music/song.mp3", UriPathHelper.getPath(c, DocumentsContract.buildDocumentUri(DOCS, "primary:Music/song.mp3")));
        // A document id on any other volume gives null.
        assertNull(UriPathHelper.getPath(c, DocumentsContract.buildDocumentUri(DOCS, "1234-ABCD:Music/song.mp3")));
        // An empty cursor gives null.
        assertNull(UriPathHelper.getPath(c, Uri.parse("content://tracks.test/audio/missing")));
    }
}
