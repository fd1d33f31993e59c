/*
 * Builds and runs two ffmpeg commands in turn to make one saved mp3 from the two tracks and the
 * silence clip held in MainActivity's static paths. The constructor resolves the output and work
 * folders, empties the work folder, reads the other track's duration, builds the concat command
 * and starts ConcatTask. Both commands report to a MergeCallback. While fileCount is above zero,
 * its onFinish starts MixTask, which mixes the concatenated file with the other track into
 * mergedPath. The next onFinish clears MainActivity's shared paths, closes MainActivity and has
 * the media scanner index the result.
 */
package com.oblalix.djnamemixer.acitivity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.oblalix.djnamemixer.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import ffmpeg.FfmpegExecutor;
import ffmpeg.FfmpegResponseHandler;
import ffmpegexceptions.FfmpegCommandException;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Repeats the shorter track (music1 or music2), each time followed by silence, fileCount times,
 * then mixes that result with the longer track into mergedPath, as long as the longer track.
 */
public class AudioMerger {
    /**
     * Obtained once in the constructor and used by both ConcatTask and MixTask.
     */
    FfmpegExecutor ffmpeg;
    private Context context;
    /**
     * Number of track-plus-silence pairs in the concat stage; MergeCallback.onFinish also reads it
     * as the stage marker, where above zero means the concat just ended and zero means the mix
     * did.
     */
    private int fileCount;
    /**
     * Static, so each new AudioMerger overwrites the paths left by the previous one.
     */
    public static String mergedPath,tempMergePath;
    /**
     * Concat command built by the constructor and handed to ffmpeg by ConcatTask.
     */
    private ArrayList<String> commandArgs = new ArrayList<>();
    File midFolder;
    MaterialDialog progressDialog;
    /**
     * firstIsSource true means music1 is repeated and music2 is the other track; concatenated is
     * set once the concat command exists and makes MixTask use tempMergePath.
     */
    private boolean firstIsSource,concatenated = false;
    // The mix's length, the longer track's, that the progress is measured against; 30 s while unread
    private int mixDurationMs = 30000;
    /**
     * fName becomes the output file name with ".mp3" appended; a file already saved under that
     * name is replaced by the mix's -y.
     */
    AudioMerger(Context context,int fileCount,boolean firstIsSource,String fName){
        this.context = context;
        this.fileCount = fileCount;
        this.firstIsSource = firstIsSource;
        File extStorage = Environment.getExternalStorageDirectory();
        String name = context.getString(R.string.app_name);
        File saveFolder = new File(extStorage.getAbsolutePath()+"/"+name+"/Merged");
        if (!saveFolder.exists()) {
            saveFolder.mkdirs();
        }
        midFolder = new File(extStorage.getAbsolutePath()+"/"+name+"/.MidFolder");
        if (!midFolder.exists()) {
            midFolder.mkdirs();
        }
        // Deletes leftovers from earlier runs, including earlier silenceMerged files, before this
        // run writes a new one.
        if(midFolder!=null && midFolder.exists()) clearFolder(midFolder);
        mergedPath = extStorage.getAbsolutePath()+"/"+context.getString(R.string.app_name)+"/Merged/"+fName+".mp3";
        // The current time in milliseconds makes each run's work file name distinct.
        tempMergePath = extStorage.getAbsolutePath()+"/"+context.getString(R.string.app_name)+"/.MidFolder/silenceMerged"+System.currentTimeMillis()+".mp3";
        ffmpeg = FfmpegExecutor.getInstance(context);
        // Work starts only when silencePath is set: the repeats are concatenated first, then mixed
        // with the other track.
        if(MainActivity.silencePath!=null ) {
            ArrayList<String> args = new ArrayList<>();
            args.add("-i");
            String str ="";
            if(firstIsSource) {
                args.add(MainActivity.music1Path);
                try (MediaMetadataRetriever m2MetaRetriever = new MediaMetadataRetriever()) {
                    m2MetaRetriever.setDataSource(context, Uri.parse(MainActivity.music2Path));
                    mixDurationMs = Integer.parseInt(m2MetaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                } catch (Exception e) {
                    // A track the retriever can't read is left to ffmpeg
                    e.printStackTrace();
                }
            }
            else {
                args.add(MainActivity.music2Path);
                try (MediaMetadataRetriever m1MetaRetriever = new MediaMetadataRetriever()) {
                    m1MetaRetriever.setDataSource(context, Uri.parse(MainActivity.music1Path));
                    mixDurationMs = Integer.parseInt(m1MetaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            args.add("-i");
            args.add(MainActivity.silencePath);
            // Each "[n:0]" label picks the first stream of input n, so the first pair is the
            // repeated track and then silence.
            str = "[0:0][1:0]";
            // The repeated track and silence alternate as pairs, so input i*2 is the track and
            // input i*2+1 is silence; indices 0 and 1 are already used by the first pair.
            int key = 2;
            // For example fileCount 3 adds inputs 2 to 5 and gives
            // "[0:0][1:0][2:0][3:0][4:0][5:0]"; with fileCount 1 the loop is skipped and only the
            // first pair is used.
            for (int i = 1; i < fileCount; i++) {
                args.add("-i");
                args.add(firstIsSource ? MainActivity.music1Path : MainActivity.music2Path);
                args.add("-i");
                args.add(MainActivity.silencePath);
                str = str + "[" + key++ + ":0][" + key++ +":0]";
            }
            commandArgs.addAll(args);
            commandArgs.add("-filter_complex");
            // concat counts segments, not pairs, so n is fileCount * 2; v=0:a=1 keeps an
            // audio-only output.
            commandArgs.add(str + "concat=n=" + fileCount * 2 + ":v=0:a=1[out]");
            commandArgs.add("-map");
            commandArgs.add("[out]");
            commandArgs.add(tempMergePath);
            Log.d("ffmpegCommand", "" + commandArgs);
            concatenated = true;
            // One determinate dialog with a maximum of 100 and no cancel, shown by each task's
            // onPreExecute and closed after the mix.
            MaterialDialog.Builder builder = new MaterialDialog.Builder(MainActivity.instance);
            builder.content("Generating Audio");
            builder.progress(false, 100, false);
            builder.cancelable(false);
            progressDialog = builder.build();
            startProcessing();
        }
    }

    private void startProcessing(){
        // The string argument is ignored by doInBackground.
        new ConcatTask().execute("");
    }

    @SuppressLint("StaticFieldLeak")
    private class ConcatTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {
            try {
                // The outcome arrives through MergeCallback; the returned string is not used by
                // onPostExecute.
                ffmpeg.execute(commandArgs.toArray(new String[commandArgs.size()]), new MergeCallback());
            } catch (FfmpegCommandException e) {
                e.printStackTrace();
            }
            return "executed";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setContent("Generating Audio");
            progressDialog.show();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class MixTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {
            String input1 = MainActivity.music1Path;
            String input2 =  MainActivity.music2Path;
            // When the concat has run, the repeated track is replaced by tempMergePath while
            // music1's side stays first; otherwise the two original tracks are mixed.
            if(firstIsSource && concatenated){
                input1 = tempMergePath;
                input2 =  MainActivity.music2Path;
            }
            else if(!firstIsSource && concatenated){
                input1 = MainActivity.music1Path;
                input2 =  tempMergePath;
            }
            try {
                // amix stops at the shorter input, the longer track, since the repeats outlast it,
                // and smooths an ending input over 2 seconds. volume=4 then raises the mix. -y
                // replaces a mix saved earlier under the same name.
                ffmpeg.execute(new String[]{
                                "-y", "-i", input1,
                                "-i", input2,
                                "-filter_complex", "amix=inputs=2:duration=shortest:dropout_transition=2,volume=4", mergedPath},
                        new MergeCallback());

            } catch (FfmpegCommandException e) {
                e.printStackTrace();
            }
            return "executed";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The same dialog is reused, so only its text changes for the second stage.
            progressDialog.setContent("Saving File");
            progressDialog.show();
        }
    }

    private class MergeCallback extends FfmpegResponseHandler {

        @Override
        public void onFailure(String data) {
            // LoadingDialog is a dialog separate from progressDialog.
            LoadingDialog.dismiss();
            Log.d("ffmpegExecuting", "Failed :>> "+data);
        }

        @Override
        public void onFinish() {
            Log.d("ffmpegExecuting", "finished");
            if(fileCount>0) {
                new MixTask().execute("");
                // Setting the count to 0 makes the next completion, the mix, take the final branch
                // instead of starting another mix.
                fileCount = 0;
            }
            else {
                // Clears the shared paths, labels and delay so the next merge starts from an empty
                // selection.
                MainActivity.music1Path = null;
                MainActivity.music2Path = null;
                MainActivity.music1Label = null;
                MainActivity.music2Name = null;
                MainActivity.silencePath = null;
                MainActivity.delayValue = null;
                MainActivity.instance.finish();
                progressDialog.setProgress(100);
                progressDialog.dismiss();
                // Has the media scanner index the new mp3 so media apps can list it.
                scanFile(new File(mergedPath));
            }
        }

        @Override
        public void onSuccess(String data) {
            Log.d("ffmpegExecuting", "Succeed :>> "+data);
        }

        @Override
        public void onProgress(String data) {
            // Turns the "time=" value of an ffmpeg progress line into the dialog's progress
            int indexStart = data.indexOf("time=");
            int indexEnd = data.indexOf(" bitrate");
            if (indexStart != -1 && indexEnd != -1) {
                int perc;
                // For example "size= 512kB time=00:00:30.00 bitrate=128k" gives "00:00:30.00".
                String match = data.substring(indexStart + 5, indexEnd);
                if (match != "") {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                    // UTC makes the parsed 1970-01-01 moment equal to the elapsed time in
                    // milliseconds; a local zone would shift getTime() by its offset.
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date time = null;
                    try {
                        time = dateFormat.parse("1970-01-01 " + match);
                        // Elapsed milliseconds as a percentage of the mix's length; for example
                        // 00:00:30.00 of a 60 s mix gives 50.
                        perc = (int) (time.getTime() * 100 / mixDurationMs);
                        progressDialog.setProgress(perc);
                        Log.d("ffmpegExecutingprogress", "=======PROGRESS======== " + perc);
                    } catch (ParseException e) {
                        // A time that fails to parse leaves the progress as it was.
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onStart() {
            Log.d("ffmpegExecuting", "started");
        }
    }

    private void scanFile(File file) {

        // A null MIME type array lets the scanner infer the type; the listener ignores the result.
        MediaScannerConnection.scanFile(context,
                new String[] { file.toString() }, null,
                new ScanListener());
    }

    private class ScanListener implements MediaScannerConnection.OnScanCompletedListener {

        public void onScanCompleted(String path, Uri uri) {
        }

    }

    /**
     * Deletes only the entries directly inside dir; File.delete fails on a subfolder that still
     * has files in it.
     */
    private void clearFolder(File dir){
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (String child : children) {
                File file = new File(dir, child);
                file.delete();
            }
        }
    }
}
