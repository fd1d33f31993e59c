// Stand-in for the Android audio recorder library's source setting (see AndroidAudioRecorder).
package cafe.adriel.androidaudiorecorder.model;

public enum AudioSource {
    MIC
}
