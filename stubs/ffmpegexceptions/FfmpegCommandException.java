// Stand-in for the Android ffmpeg library's exception: thrown while another command still runs.
package ffmpegexceptions;

public class FfmpegCommandException extends Exception {
    public FfmpegCommandException(String message) {
        super(message);
    }
}
