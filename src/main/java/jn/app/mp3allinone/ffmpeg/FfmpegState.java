package jn.app.mp3allinone.ffmpeg;

import android.content.Context;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jn.app.mp3allinone.ffmpeg.callback.EncodeListener;
import jn.app.mp3allinone.ffmpeg.callback.LoadCallback;
import jn.app.mp3allinone.ffmpeg.model.AudioFormat;

/**
 * One conversion of inputFile to format through FFmpeg; the caller builds and runs the command and
 * passes an EncodeCallback to FFmpeg.execute.
 */
public class FfmpegState {

    /** Whether FFmpeg was loaded at start-up (set by LoadHandler). */
    public static boolean loaded;

    public Context context;
    public File inputFile;
    public AudioFormat format;
    public EncodeListener listener;

    public FfmpegState(Context context) {
        this.context = context;
    }

    /** The input path with its extension replaced by the format's: "x.aac" gives "x.mp3". */
    public static File getOutputFile(File originalFile, AudioFormat format) {
        String path = originalFile.getPath();
        int dot = path.lastIndexOf('.');
        if (dot > path.lastIndexOf(File.separatorChar)) {
            path = path.substring(0, dot);
        }
        return new File(path + "." + format.getFormat());
    }

    /**
     * Milliseconds of the "HH:MM:SS.xx" after label in a line of ffmpeg's output ("time=" in its
     * progress lines, "Duration:" for the input), or -1 when the line has none.
     */
    public static long parseTime(String line, String label) {
        Matcher m = Pattern.compile(Pattern.quote(label) + "\\s*(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)").matcher(line);
        if (!m.find()) {
            return -1;
        }
        return (Long.parseLong(m.group(1)) * 3600 + Long.parseLong(m.group(2)) * 60) * 1000
                + Math.round(Double.parseDouble(m.group(3)) * 1000);
    }

    /**
     * Handler of the FFmpeg.loadBinary call made at start-up: records in loaded whether FFmpeg can
     * run, then tells the callback.
     */
    public static class LoadHandler extends LoadBinaryResponseHandler {

        private final LoadCallback callback;

        public LoadHandler(LoadCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess() {
            FfmpegState.loaded = true;
            callback.onSuccess();
        }

        @Override
        public void onFailure() {
            FfmpegState.loaded = false;
            callback.onFailure(new Exception("Failed to load FFmpeg lib"));
        }
    }

    /** Forwards FFmpeg's answers for one conversion to listener. */
    public class EncodeCallback extends ExecuteBinaryResponseHandler {

        private final File outputFile;

        public EncodeCallback(File outputFile) {
            this.outputFile = outputFile;
        }

        @Override
        public void onSuccess(String message) {
            listener.onSuccess(outputFile);
        }

        @Override
        public void onProgress(String message) {
            long position = parseTime(message, "time=");
            if (position >= 0) {
                listener.onProgress((int) position);
            }
        }

        @Override
        public void onFailure(String message) {
            listener.onFailure();
        }
    }

    /**
     * One FFmpeg run that a worker thread waits for (WmaConverter, AudioMerger). FFmpeg answers on
     * the main thread; its answers are queued and handled here, on the waiting thread.
     */
    public abstract static class BlockingRun {

        /** Whether to stop FFmpeg now. */
        protected abstract boolean stopRequested();

        /** One line of FFmpeg's output. */
        protected void onLine(String line) throws IOException {
        }

        /** Runs FFmpeg with args; true if it succeeded, false if it failed or was stopped. */
        public boolean run(String[] args) throws IOException {
            // MyApplication made the app's FFmpeg with the application context at start-up;
            // getInstance hands out that one.
            FFmpeg ffmpeg = FFmpeg.getInstance(null);
            QueueHandler handler = new QueueHandler();
            try {
                ffmpeg.execute(args, handler);
            } catch (FFmpegCommandAlreadyRunningException e) {
                throw new IOException(e);
            }
            try {
                while (!stopRequested()) {
                    Object answer = handler.answers.poll(100, TimeUnit.MILLISECONDS);
                    if (answer instanceof Boolean) {
                        return (Boolean) answer;
                    }
                    if (answer != null) {
                        onLine((String) answer);
                    }
                }
                return false;
            } catch (InterruptedException e) {
                return false;
            } finally {
                // Stops FFmpeg if the run ends early; does nothing once it has ended.
                ffmpeg.killRunningProcesses();
            }
        }
    }

    /** Queues each output line, then true or false for success or failure. */
    private static class QueueHandler extends ExecuteBinaryResponseHandler {

        final LinkedBlockingQueue<Object> answers = new LinkedBlockingQueue<>();

        @Override
        public void onProgress(String message) {
            answers.add(message);
        }

        @Override
        public void onSuccess(String message) {
            answers.add(Boolean.TRUE);
        }

        @Override
        public void onFailure(String message) {
            answers.add(Boolean.FALSE);
        }
    }
}
