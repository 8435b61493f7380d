package jn.app.mp3allinone.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for the Android host's media framework (the parts of the media scanner and the media
 * extractor that read a file): it asks the machine's ffprobe and ffmpeg about a file.
 */
final class MediaProbe {

    private static final Map<String, String> MIME_TYPES = new HashMap<>();

    static {
        String[] pairs = {
                "mp3", "audio/mpeg", "wav", "audio/x-wav", "aac", "audio/aac", "m4a", "audio/mp4",
                "ogg", "audio/ogg", "oga", "audio/ogg", "opus", "audio/ogg", "flac", "audio/flac",
                "wma", "audio/x-ms-wma", "amr", "audio/amr", "mid", "audio/midi", "aiff", "audio/x-aiff",
                "mp4", "video/mp4", "3gp", "video/3gpp", "mkv", "video/x-matroska", "webm", "video/webm",
                "avi", "video/avi", "mov", "video/quicktime", "flv", "video/x-flv", "wmv", "video/x-ms-wmv",
                "mpg", "video/mpeg", "mpeg", "video/mpeg", "ts", "video/mp2ts",
                "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif"};
        for (int i = 0; i < pairs.length; i += 2) {
            MIME_TYPES.put(pairs[i], pairs[i + 1]);
        }
    }

    /** What ffprobe tells of a file: its length and its tags (keys in lower case). */
    static final class Info {
        long durationMs = -1;
        long bitRate = -1;
        final Map<String, String> tags = new HashMap<>();
    }

    private MediaProbe() {
    }

    /** The mime type of a file name by its extension, or null for a file that is not media. */
    static String mimeType(String path) {
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot < path.lastIndexOf('/')) {
            return null;
        }
        return MIME_TYPES.get(path.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    /** Runs ffprobe on the file; null when ffprobe cannot read it. */
    static Info probe(String path) {
        List<String> lines = run("ffprobe", "-v", "error", "-show_entries",
                "format=duration,bit_rate:format_tags:stream_tags", "-of", "default=nw=1", path);
        if (lines == null) {
            return null;
        }
        Info info = new Info();
        for (String line : lines) {
            int eq = line.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = line.substring(0, eq);
            String value = line.substring(eq + 1);
            if (key.equals("duration")) {
                try {
                    info.durationMs = Math.round(Double.parseDouble(value) * 1000);
                } catch (NumberFormatException ignored) {
                    // "N/A"
                }
            } else if (key.equals("bit_rate")) {
                try {
                    info.bitRate = Long.parseLong(value);
                } catch (NumberFormatException ignored) {
                    // "N/A"
                }
            } else if (key.startsWith("TAG:")) {
                String tag = key.substring(4).toLowerCase(Locale.ROOT);
                if (!info.tags.containsKey(tag)) {
                    info.tags.put(tag, value);
                }
            }
        }
        return info;
    }

    /** Copies the first picture stream of the file (its embedded cover) to out; false when it has none. */
    static boolean extractPicture(String path, File out) {
        out.getParentFile().mkdirs();
        List<String> lines = run("ffmpeg", "-v", "error", "-y", "-i", path, "-map", "0:v:0", "-c", "copy",
                "-frames:v", "1", "-f", "image2", out.getPath());
        return lines != null && out.length() > 0;
    }

    /** Runs a program; its output lines, or null when it fails. */
    static List<String> run(String... command) {
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            List<String> lines = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            }
            return process.waitFor() == 0 ? lines : null;
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
