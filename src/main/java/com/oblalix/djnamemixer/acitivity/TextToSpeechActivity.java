/*
 * Turns typed text into speech, optionally adds an ffmpeg echo, and hands the resulting file to
 * MainActivity as the second track. synthesizeSpeech writes SpeechAudio.mp3 through TextToSpeech.
 * Its utterance listener then either runs EchoTask, which writes EchoTextToSpeech.mp3 with ffmpeg
 * and reports to EchoCallback, or stores the plain file and closes the screen. previewOnly, set by
 * the speak button, makes the echoed result play here instead of being returned. Echo parameters
 * are EchoSettings statics, opened per row in EchoParamActivity, rebuilt into echoFilter on resume
 * and reset to defaults on leaving.
 */
package com.oblalix.djnamemixer.acitivity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.oblalix.djnamemixer.R;

import ffmpeg.FfmpegExecutor;
import ffmpeg.FfmpegResponseHandler;
import ffmpegexceptions.FfmpegCommandException;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class TextToSpeechActivity extends AppCompatActivity implements View.OnClickListener {
    RelativeLayout ingainLayout,outgainLayout,delayLayout,decayLayout,backLayout;
    TextView ingainText,outgainText,delayText,decayText,nextText;
    SwitchCompat echoSwitch;
    SeekBar speechRateBar,pitchBar;
    TextToSpeech tts;
    Button speakButton;
    EditText inputText;
    /**
     * aecho takes in-gain, out-gain, delays and decays in that order; with the defaults set on
     * leaving this is "aecho=0.6:0.6:110:0.5".
     */
    String text,outputPath,echoFilter = "aecho="+ EchoSettings.ingain+":"+EchoSettings.outgain+":"+EchoSettings.delay+":"+EchoSettings.decay;
    File audioFile;
    FfmpegExecutor ffmpeg;
    /**
     * Static, so the chosen rate and pitch carry over to the next time this screen opens; each
     * SeekBar shows ten times the value.
     */
    public static float speechRate = 1.0f, pitch = 1.0f;
    LinearLayout echoParams;
    /**
     * Mirrors the echo switch and starts true, matching the switch being checked in onCreate.
     */
    boolean echoEnabled = true;
    MediaPlayer player;
    /**
     * True for the speak button and false for next; it decides whether a finished echo is played
     * here or returned, and is cleared again after a preview plays.
     */
    boolean previewOnly = false;

    private void findViews(){
        backLayout = findViewById(R.id.back);
        nextText = findViewById(R.id.nextTV);
        inputText = findViewById(R.id.speech_text);
        speechRateBar = findViewById(R.id.speechRateSB);
        pitchBar = findViewById(R.id.pitchSB);
        speakButton = findViewById(R.id.speakbtn);
        ingainLayout = findViewById(R.id.ingain_rel);
        ingainText = findViewById(R.id.ingain_tv);
        outgainLayout = findViewById(R.id.outgain_rel);
        outgainText = findViewById(R.id.outgain_tv);
        delayLayout = findViewById(R.id.delay_rel);
        delayText = findViewById(R.id.delay_tv);
        decayLayout = findViewById(R.id.decay_rel);
        decayText = findViewById(R.id.decay_tv);
        echoSwitch = findViewById(R.id.echoswitch);
        echoParams = findViewById(R.id.echoParams);
        // Created here so that onResume, which runs after onCreate, can stop it on the first
        // resume.
        player = new MediaPlayer();
        ffmpeg = FfmpegExecutor.getInstance(this);

        backLayout.setOnClickListener(this);
        nextText.setOnClickListener(this);
        speakButton.setOnClickListener(this);
        ingainLayout.setOnClickListener(this);
        outgainLayout.setOnClickListener(this);
        delayLayout.setOnClickListener(this);
        decayLayout.setOnClickListener(this);

        // The EchoSettings values are strings, so setText shows them as text, not as resource ids.
        ingainText.setText(EchoSettings.ingain);
        outgainText.setText(EchoSettings.outgain);
        delayText.setText(EchoSettings.delay);
        decayText.setText(EchoSettings.decay);
    }

    private void synthesizeSpeech(){
        // The trim check rejects whitespace-only text, but the untrimmed text is what gets spoken.
        if (inputText.getText().toString().trim().isEmpty()) {
            inputText.setError(getString(R.string.error_text));
        }
        else {
            text = inputText.getText().toString();
            File extStorage = Environment.getExternalStorageDirectory();
            String name = getResources().getString(R.string.app_name);
            // The folder must exist before synthesizeToFile writes into it.
            File midFolder = new File(extStorage, "/" + name + "/.TextToSpeech");
            if (!midFolder.exists()) {
                midFolder.mkdirs();
            }
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources().getString(R.string.app_name) + "/.TextToSpeech";

            // A fixed name, so each synthesis overwrites the previous speech file.
            audioFile = new File(path + "/", "SpeechAudio.mp3");
            LoadingDialog.show(this);
            // The listener is replaced on every call, so it always reads the current echoEnabled
            // and previewOnly.
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {

                @Override
                public void onStart(String utteranceId) {
                    Log.d("speechTest","started");
                }

                @Override
                public void onDone(String utteranceId) {
                    // When a listener is already set, tts.speak previews without echo end here
                    // too, and previewOnly stops them from closing the screen.
                    if(echoEnabled){
                        Log.d("speechTest","elseee");
                        // AsyncTask runs onPreExecute inside execute(), so outputPath is already
                        // set when the next line reads it.
                        new EchoTask().execute();
                        MainActivity.music2Path = outputPath;
                        // The name is the text after the last slash, for example
                        // "EchoTextToSpeech.mp3".
                        MainActivity.music2Name = MainActivity.music2Path.substring(MainActivity.music2Path.lastIndexOf("/")+1);
                    }
                    else if(!previewOnly) {
                        Log.d("speechTest","ifff");
                        // Without echo the plain speech file becomes the second track and the
                        // screen closes at once.
                        MainActivity.music2Path = audioFile.getAbsolutePath();
                        MainActivity.music2Name = MainActivity.music2Path.substring(MainActivity.music2Path.lastIndexOf("/")+1);
                        LoadingDialog.dismiss();
                        tts.shutdown();
                        finish();
                    }
                    Log.d("speechTest","done");
                }

                @Override
                public void onError(String utteranceId) {
                    Log.d("speechTest","error");
                    speechFailed();
                }
            });
            // ERROR when the file can't be written; no callback follows then
            if (tts.synthesizeToFile(text, null, audioFile, "utteranceId") == TextToSpeech.ERROR) {
                speechFailed();
            }
        }
    }

    /** Closes the loading dialog and says that no speech was made. */
    private void speechFailed() {
        // Posted to the UI thread because the utterance callbacks can arrive on another thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoadingDialog.dismiss();
                Toast.makeText(TextToSpeechActivity.this, R.string.error_speech, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @SuppressLint("StaticFieldLeak")
    private class EchoTask extends AsyncTask<Void, Void, Void> {
        // Set when the command could not start, for example while another one runs
        FfmpegCommandException error;

        @Override
        protected Void doInBackground(Void... voids) {
            // -map 0 keeps every input stream, -c:v copy passes any picture stream through
            // unchanged, and volume=6.5 raises the echoed audio.
            String[] command = new String[]{"-i",audioFile.getAbsolutePath(),"-map","0","-c:v","copy","-af",echoFilter+ ",volume=6.5",outputPath};
            try {
                ffmpeg.execute(command, new EchoCallback());
            } catch (FfmpegCommandException e) {
                e.printStackTrace();
                error = e;
            }
            return null;
        }

        // A command that could not start ends as a failed one.
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (error != null) {
                // A fresh callback runs the same failure path, so the loading dialog closes and
                // the second track is cleared.
                EchoCallback callback = new EchoCallback();
                callback.onFailure(error.getMessage());
                callback.onFinish();
            }
        }

        @Override
        protected void onPreExecute() {
            Log.d("ffmpegTesting",""+echoFilter);
            // The command has no -y, so an existing output is deleted first.
            outputPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+getResources().getString(R.string.app_name)+"/.TextToSpeech/EchoTextToSpeech.mp3";
            if(fileExists(outputPath)){
                new File(outputPath).delete();
            }
            super.onPreExecute();
        }
    }

    private class EchoCallback extends FfmpegResponseHandler {
        /**
         * Set by onFailure and read by onFinish on the same instance, so onFailure has to come
         * first.
         */
        boolean failed;

        @Override
        public void onFailure(String data) {
            Log.d("ffmpegExecuting", "Failed :>> "+data);
            failed = true;
            LoadingDialog.dismiss();
        }

        /**
         * In preview mode this plays the echoed file and stays on screen. Otherwise it shuts down
         * TTS and closes the activity with MainActivity.music2Path already pointing at the echoed
         * file. After a failure there is no echoed file: the second track is cleared and the
         * screen stays.
         */
        @Override
        public void onFinish() {
            Log.d("ffmpegExecuting", "finished");
            LoadingDialog.dismiss();
            if(failed){
                MainActivity.music2Path = null;
                MainActivity.music2Name = null;
            }
            else if(previewOnly){
                try {
                    // A released player cannot be reused, so a new one is made for each preview.
                    player.release();
                    player = new MediaPlayer();
                    player.setDataSource(outputPath);
                    player.prepare();
                    player.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Cleared so the next completion returns the file unless the speak button sets it
                // again.
                previewOnly = false;
            }
            else {

                tts.shutdown();
                finish();
            }
            // Scans the app's whole folder rather than the single output file.
            scanFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+getString(R.string.app_name)));
        }

        @Override
        public void onSuccess(String data) {
            Log.d("ffmpegExecuting", "Succeed :>> "+data);
        }

        @Override
        public void onProgress(String data) {
            Log.d("ffmpegExecuting", "onProgress :>> "+data);
        }

        @Override
        public void onStart() {
            Log.d("ffmpegExecuting", "started");
        }
    }

    private void scanFile(File file) {
        MediaScannerConnection.scanFile(getApplicationContext(),
                new String[] { file.toString() }, null,
                new MediaScanListener());
    }

    @Override
    public void onBackPressed() {
        // Restores the echo defaults in the shared statics so the next visit starts from them.
        EchoSettings.ingain = "0.6";
        EchoSettings.outgain = "0.6";
        EchoSettings.delay = "110";
        EchoSettings.decay = "0.5";
        echoFilter = "aecho="+ EchoSettings.ingain+":"+EchoSettings.outgain+":"+EchoSettings.delay+":"+EchoSettings.decay;
        tts.stop();
        tts.shutdown();
        player.stop();
        player.release();
        // Clears the second track so MainActivity does not keep a file from this screen.
        MainActivity.music2Path = null;
        MainActivity.music2Name = null;
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Same reset as onBackPressed.
            case R.id.back:
                EchoSettings.ingain = "0.6";
                EchoSettings.outgain = "0.6";
                EchoSettings.delay = "110";
                EchoSettings.decay = "0.5";
                echoFilter = "aecho="+ EchoSettings.ingain+":"+EchoSettings.outgain+":"+EchoSettings.delay+":"+EchoSettings.decay;
                tts.stop();
                tts.shutdown();
                if(player!=null) {
                    player.stop();
                    player.reset();
                    player.release();
                }
                MainActivity.music2Path = null;
                MainActivity.music2Name = null;
                finish();
                break;
            // The pp extra, 1 to 4, tells EchoParamActivity which parameter row was chosen;
            // playback stops first so a preview does not run on behind it.
            case R.id.ingain_rel:
                if(player!=null) {
                    player.stop();
                    player.reset();
                }
                startActivity(new Intent(TextToSpeechActivity.this, EchoParamActivity.class).putExtra("pp",1));
                break;
            case R.id.outgain_rel:
                if(player!=null) {
                    player.stop();
                    player.reset();
                }
                startActivity(new Intent(TextToSpeechActivity.this, EchoParamActivity.class).putExtra("pp",2));
                break;
            case R.id.delay_rel:
                if(player!=null) {
                    player.stop();
                    player.reset();
                }
                startActivity(new Intent(TextToSpeechActivity.this, EchoParamActivity.class).putExtra("pp",3));
                break;
            case R.id.decay_rel:
                if(player!=null) {
                    player.stop();
                    player.reset();
                }
                startActivity(new Intent(TextToSpeechActivity.this, EchoParamActivity.class).putExtra("pp",4));
                break;
            case R.id.speakbtn:
                if(player!=null) {
                    player.stop();
                    player.reset();
                }
                if(tts.isSpeaking()) tts.stop();
                // Set before either branch, so an echo preview plays here and a plain preview does
                // not close the screen.
                previewOnly = true;
                if (inputText.getText().toString().trim().isEmpty()) {
                    inputText.setError(getString(R.string.error_text));
                }
                else if(echoEnabled){
                    synthesizeSpeech();
                }
                else {
                    text = inputText.getText().toString();
                    // Without echo, the preview is spoken aloud and no file is written.
                    tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "utteranceId");
                }
                break;
            case R.id.nextTV:
                if(tts.isSpeaking()) tts.stop();
                if (inputText.getText().toString().trim().isEmpty()) {
                    inputText.setError(getString(R.string.error_text));
                }
                else{
                    if(player!=null) {
                        player.stop();
                        player.reset();
                    }
                    // previewOnly false makes the completion hand the file to MainActivity and
                    // close the screen.
                    previewOnly = false;
                    synthesizeSpeech();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_tts);
        findViews();
        Log.d("ffmpegTesting",""+echoFilter);
        tts=new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {

            @Override
            public void onInit(int status) {
                Log.d("ttsStatus",""+status);
                if(status != TextToSpeech.ERROR){
                    // The language is set only when initialisation did not report an error.
                    tts.setLanguage(Locale.UK);
                }
            }});
        tts.setSpeechRate(speechRate);
        tts.setPitch(pitch);
        speechRateBar.setMax(20);
        speechRateBar.setProgress((int) (speechRate * 10));
        speechRateBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 to 20 maps to a rate from 0.0 to 2.0, for example 15 gives 1.5.
                speechRate = (float) progress / 10;
                tts.setSpeechRate(speechRate);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        pitchBar.setMax(20);
        pitchBar.setProgress((int) (pitch * 10));
        pitchBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same mapping as the rate bar, for example 8 gives a pitch of 0.8.
                pitch = (float) progress / 10;
                tts.setPitch(pitch);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Checked before the listener is attached, so no callback fires for the initial state.
        echoSwitch.setChecked(true);
        echoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @SuppressLint("WrongConstant")
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(player!=null) {
                    player.stop();
                    player.reset();
                }
                echoEnabled = isChecked;
                // Hides the echo parameter rows while echo is off.
                echoParams.setVisibility(isChecked?View.VISIBLE:View.GONE);

            }
        });
    }

    @Override
    protected void onResume() {
        ingainText.setText(EchoSettings.ingain);
        outgainText.setText(EchoSettings.outgain);
        delayText.setText(EchoSettings.delay);
        decayText.setText(EchoSettings.decay);
        // Rebuilt here so values changed in EchoParamActivity apply to the next EchoTask.
        echoFilter = "aecho="+ EchoSettings.ingain+":"+EchoSettings.outgain+":"+EchoSettings.delay+":"+EchoSettings.decay;
        // Stops any preview that was still playing when this screen returns.
        player.stop();
        super.onResume();
    }

    private boolean fileExists(String loc) {
        File file = new File(loc);
        return file.exists();
    }

    private class MediaScanListener implements MediaScannerConnection.OnScanCompletedListener {
        public void onScanCompleted(String path, Uri uri) {}
    }
}
