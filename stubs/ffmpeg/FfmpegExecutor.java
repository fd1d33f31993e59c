// Stand-in for the Android ffmpeg library's executor (that library runs a phone's ffmpeg binary):
// each command is handed on to the host's `ffmpeg` (Debian's package), off the main thread.
package ffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ffmpegexceptions.FfmpegCommandException;

public class FfmpegExecutor {
    private static FfmpegExecutor instance;
    private boolean running;

    public static synchronized FfmpegExecutor getInstance(Context context) {
        if (instance == null) {
            instance = new FfmpegExecutor();
        }
        return instance;
    }

    /**
     * Runs `ffmpeg args...` with stdin closed. The handler hears onStart, onProgress for each output
     * line, onSuccess or onFailure by exit code, then onFinish, all on the main thread. The command
     * counts as ended before onFinish, so onFinish may start the next one.
     */
    public synchronized void execute(String[] args, FfmpegResponseHandler handler) throws FfmpegCommandException {
        if (running) {
            throw new FfmpegCommandException("An ffmpeg command is already running");
        }
        running = true;
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.addAll(Arrays.asList(args));
        new Thread(() -> run(command, handler), "ffmpeg").start();
    }

    private void run(List<String> command, FfmpegResponseHandler handler) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(handler::onStart);
        StringBuilder output = new StringBuilder();
        int exitCode;
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            process.getOutputStream().close();
            try (Reader reader = new InputStreamReader(process.getInputStream())) {
                StringBuilder line = new StringBuilder();
                int c;
                while ((c = reader.read()) != -1) {
                    if (c == '\n' || c == '\r') {
                        deliverLine(line.toString(), output, handler, mainHandler);
                        line.setLength(0);
                    } else {
                        line.append((char) c);
                    }
                }
                deliverLine(line.toString(), output, handler, mainHandler);
            }
            exitCode = process.waitFor();
        } catch (IOException | InterruptedException e) {
            output.append(e).append('\n');
            exitCode = -1;
        }
        final boolean success = exitCode == 0;
        final String result = output.toString();
        mainHandler.post(() -> {
            if (success) {
                handler.onSuccess(result);
            } else {
                handler.onFailure(result);
            }
            synchronized (FfmpegExecutor.this) {
                running = false;
            }
            handler.onFinish();
        });
    }

    private void deliverLine(String line, StringBuilder output, FfmpegResponseHandler handler, Handler mainHandler) {
        if (line.isEmpty()) {
            return;
        }
        output.append(line).append('\n');
        mainHandler.post(() -> handler.onProgress(line));
    }
}
