// Stand-in for the Android audio recorder library's source setting (see AndroidAudioRecorder).
package o0;

public enum c_2 {
    MIC
}
