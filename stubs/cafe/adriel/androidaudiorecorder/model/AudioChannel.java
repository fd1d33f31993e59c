// Stand-in for the Android audio recorder library's channel setting (see AndroidAudioRecorder).
package cafe.adriel.androidaudiorecorder.model;

public enum AudioChannel {
    STEREO
}
