// Stand-in for the Android audio recorder library's sample-rate setting (see AndroidAudioRecorder).
package cafe.adriel.androidaudiorecorder.model;

public enum AudioSampleRate {
    HZ_48000
}
