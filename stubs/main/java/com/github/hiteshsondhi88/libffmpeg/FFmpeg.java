package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for FFmpegAndroid's FFmpeg (com.writingminds:FFmpegAndroid, package
 * com.github.hiteshsondhi88.libffmpeg). The served library carries only Android (ARM/x86) builds of
 * the ffmpeg binary, which cannot run on this machine, so this replacement runs the machine's own
 * `ffmpeg` from the PATH with the same API and the same callback order: execute starts ffmpeg with
 * the given arguments (the binary itself is prepended, as the library does) in the background, hands
 * each output line to onProgress, then onSuccess or onFailure by exit status, then onFinish, all on
 * the main thread. Only one command runs at a time; a killed command reports nothing more.
 */
public class FFmpeg {

    private static FFmpeg instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Task task;

    /** One running command. */
    private static class Task {
        volatile Process process;
        volatile boolean done;
        volatile boolean cancelled;
    }

    private FFmpeg() {
    }

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /** Answers onSuccess when ffmpeg is on the PATH, else onFailure; then onFinish. */
    public void loadBinary(final LoadBinaryResponseHandler responseHandler) throws FFmpegNotSupportedException {
        responseHandler.onStart();
        final boolean found = findBinary() != null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (found) {
                    responseHandler.onSuccess();
                } else {
                    responseHandler.onFailure();
                }
                responseHandler.onFinish();
            }
        });
    }

    public synchronized void execute(String[] cmd, final ExecuteBinaryResponseHandler responseHandler)
            throws FFmpegCommandAlreadyRunningException {
        if (isFFmpegCommandRunning()) {
            throw new FFmpegCommandAlreadyRunningException(
                    "FFmpeg command is already running, you are only allowed to run single command at a time");
        }
        if (cmd.length == 0) {
            throw new IllegalArgumentException("shell command cannot be empty");
        }
        String binary = findBinary();
        final List<String> command = new ArrayList<>();
        command.add(binary != null ? binary : "ffmpeg");
        command.addAll(Arrays.asList(cmd));
        final Task current = new Task();
        task = current;
        responseHandler.onStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                runCommand(current, command, responseHandler);
            }
        }, "ffmpeg").start();
    }

    public synchronized boolean isFFmpegCommandRunning() {
        return task != null && !task.done;
    }

    /** Stops the running command; true if one was stopped. */
    public synchronized boolean killRunningProcesses() {
        if (task == null || task.done || task.cancelled) {
            return false;
        }
        task.cancelled = true;
        Process process = task.process;
        if (process != null) {
            process.destroy();
        }
        return true;
    }

    private void runCommand(final Task current, List<String> command, final ExecuteBinaryResponseHandler responseHandler) {
        StringBuilder output = new StringBuilder();
        int exitValue;
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            current.process = process;
            if (current.cancelled) {
                process.destroy();
            }
            // No one answers ffmpeg's questions (e.g. whether to overwrite): it reads end of input.
            process.getOutputStream().close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append('\n');
                final String progress = line;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!current.cancelled) {
                            responseHandler.onProgress(progress);
                        }
                    }
                });
            }
            exitValue = process.waitFor();
        } catch (IOException | InterruptedException e) {
            output.append(e.getMessage()).append('\n');
            exitValue = -1;
        }
        synchronized (this) {
            current.done = true;
        }
        final boolean success = exitValue == 0;
        final String message = output.toString();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (current.cancelled) {
                    return;
                }
                if (success) {
                    responseHandler.onSuccess(message);
                } else {
                    responseHandler.onFailure(message);
                }
                responseHandler.onFinish();
            }
        });
    }

    private static String findBinary() {
        String path = System.getenv("PATH");
        if (path == null) {
            return null;
        }
        for (String dir : path.split(File.pathSeparator)) {
            File file = new File(dir, "ffmpeg");
            if (file.isFile() && file.canExecute()) {
                return file.getAbsolutePath();
            }
        }
        return null;
    }
}
