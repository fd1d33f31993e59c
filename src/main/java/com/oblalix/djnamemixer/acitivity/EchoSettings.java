package com.oblalix.djnamemixer.acitivity;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * Shared selection state: the echo values that EchoParamActivity edits for the recording and
 * text-to-speech screens, and the ticks of the track and delay lists.
 */
public class EchoSettings {
    public static String ingain = "0.6";
    public static String outgain = "0.6";
    public static String delay = "110";
    public static String decay = "0.5";
    // tick of MusicFilesActivity
    public static int selectedIndex = 0;
    // tick of DelaytimeActivity
    public static int levelIndex = 0;

    /** The file name without its last extension, e.g. "mix.final.mp3" gives "mix.final". */
    public static String stripExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    /** Asks the media scanner to scan the file, so other apps see it added or gone. */
    public static void scanFile(Context context, File file, String mimeType) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{mimeType}, null);
    }
}
