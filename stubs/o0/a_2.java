// Stand-in for the Android audio recorder library's channel setting (see AndroidAudioRecorder).
package o0;

public enum a_2 {
    STEREO
}
