// Stand-in for the Android ffmpeg library's response handler: the callbacks FfmpegExecutor calls.
package ffmpeg;

public abstract class FfmpegResponseHandler {
    public abstract void onStart();

    public abstract void onProgress(String message);

    public abstract void onSuccess(String message);

    public abstract void onFailure(String message);

    public abstract void onFinish();
}
