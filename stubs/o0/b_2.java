// Stand-in for the Android audio recorder library's sample-rate setting (see AndroidAudioRecorder).
package o0;

public enum b_2 {
    HZ_48000
}
