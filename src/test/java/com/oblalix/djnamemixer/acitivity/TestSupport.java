package com.oblalix.djnamemixer.acitivity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.oblalix.djnamemixer.R;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The host's part for the tests: permissions, media durations (read with ffprobe) and waiting. */
final class TestSupport {

    static final Application app = RuntimeEnvironment.getApplication();

    /** Grants the permissions, resets the selection the screens share, and lets MediaPlayer read real files. */
    static void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WAKE_LOCK, Manifest.permission.INTERNET);
        MainActivity.music1Path = MainActivity.music2Path = MainActivity.music1Label = MainActivity.music2Name = null;
        MainActivity.silencePath = MainActivity.delayValue = null;
        EchoSettings.ingain = EchoSettings.outgain = "0.6";
        EchoSettings.delay = "110";
        EchoSettings.decay = "0.5";
        EchoSettings.selectedIndex = EchoSettings.levelIndex = 0;
        config.AppSettings.adsData.clear();
        // FileProvider keeps the roots it read in a static cache; each test has new storage folders
        Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        Field source = DataSource.class.getDeclaredField("dataSource");
        source.setAccessible(true);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            try {
                return new ShadowMediaPlayer.MediaInfo(durationMs(new File((String) source.get(ds))), 0);
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        });
    }

    static File appDir() {
        return new File(Environment.getExternalStorageDirectory(), "DJ Name Mixer");
    }

    /** The duration ffprobe reads from the file, in ms. */
    static int durationMs(File file) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0",
                file.getAbsolutePath()).start();
        try (Scanner s = new Scanner(p.getInputStream())) {
            assertTrue("ffprobe read nothing from " + file, p.waitFor() == 0 && s.hasNext());
            return (int) Math.round(Double.parseDouble(s.next()) * 1000);
        }
    }

    /** Makes MediaMetadataRetriever answer the file's real duration, by path and by Uri. */
    static int registerDuration(String path) throws Exception {
        String ms = String.valueOf(durationMs(new File(path)));
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), MediaMetadataRetriever.METADATA_KEY_DURATION, ms);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.parse(path)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, ms);
        return Integer.parseInt(ms);
    }

    /** The names the list's rows show (R.id.pretv), top to bottom. */
    static List<String> rowNames(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.pretv)).getText().toString());
        }
        return names;
    }

    /** The row whose tick (R.id.ticked) shows, or -1. */
    static int ticked(RecyclerView list) {
        int i = list.getChildCount() - 1;
        while (i >= 0 && list.getChildAt(i).findViewById(R.id.ticked).getVisibility() != View.VISIBLE) i--;
        return i;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (ffmpeg and AsyncTasks work on other threads). */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
