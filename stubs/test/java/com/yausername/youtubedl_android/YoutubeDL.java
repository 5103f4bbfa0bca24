// A stand-in for youtubedl-android's YoutubeDL, because that library (a bundled Python and
// yt-dlp) can't be had here; com.obsatec.android.proxy.youtubedl finds it by reflection, and it
// sits on the test class path only. It fetches nothing: getInfo computes a title and formats from
// the URL, and execute reports a download's progress without downloading.
package com.yausername.youtubedl_android;

import android.content.Context;

import com.yausername.youtubedl_android.mapper.VideoFormat;
import com.yausername.youtubedl_android.mapper.VideoInfo;

import java.net.URI;
import java.util.ArrayList;
import java.util.Locale;

public class YoutubeDL {

    /** Video heights offered for every URL, besides one audio-only format. */
    private static final int[] HEIGHTS = {360, 720, 1080};
    /** Seconds of video when the URL gives no `duration` query parameter. */
    private static final long DEFAULT_DURATION = 60;
    private static final long AUDIO_BITRATE = 128_000;
    /** The pretend download speed, bytes per second, for the remaining time. */
    private static final long SPEED = 1_000_000;

    private static final YoutubeDL INSTANCE = new YoutubeDL();

    private volatile boolean initialized;

    private YoutubeDL() {
    }

    public static YoutubeDL getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        if (context == null) throw new IllegalArgumentException("context is null");
        initialized = true;
    }

    /**
     * The title is the URL's last path segment without its extension (the host when the path is
     * empty); the formats are 360p, 720p and 1080p video with audio and one audio-only format,
     * sized for the URL's `duration` query parameter in seconds (60 when absent).
     *
     * @throws IllegalStateException before init
     * @throws IllegalArgumentException for a URL that is not http or https
     */
    public VideoInfo getInfo(String url) {
        checkInitialized();
        URI uri = parse(url);
        long duration = duration(uri);
        ArrayList<VideoFormat> formats = new ArrayList<>();
        for (int height : HEIGHTS) {
            long bitrate = 2L * height * height;
            formats.add(new VideoFormat(height + "p", bitrate * duration / 8, height, height + "p", "mp4a", "avc1"));
        }
        formats.add(new VideoFormat("audio", AUDIO_BITRATE * duration / 8, 0, "audio only", "mp4a", "none"));
        return new VideoInfo(title(uri), formats);
    }

    /**
     * Reports 0, 25, 50, 75 and 100 percent of the format chosen by the request's `-f` option
     * (the largest when not given), each with the remaining seconds and a progress line.
     *
     * @throws IllegalStateException before init
     * @throws IllegalArgumentException for a URL that is not http or https, or an unknown format
     */
    public void execute(YoutubeDLRequest request, DownloadProgressCallback callback) {
        checkInitialized();
        VideoInfo info = getInfo(request.getUrl());
        String formatId = request.getOption("-f");
        VideoFormat format = null;
        for (VideoFormat f : info.getFormats()) {
            if (formatId != null ? f.getFormatId().equals(formatId)
                    : format == null || f.getFileSize() > format.getFileSize()) {
                format = f;
            }
        }
        if (format == null) throw new IllegalArgumentException("requested format not available: " + formatId);
        long total = format.getFileSize();
        for (int percent = 0; percent <= 100; percent += 25) {
            long remaining = total - total * percent / 100;
            long eta = (remaining + SPEED - 1) / SPEED;
            String line = String.format(Locale.ROOT, "[download] %5.1f%% of %d bytes ETA %d s", (float) percent, total, eta);
            if (callback != null) callback.onProgressUpdate(percent, eta, line);
        }
    }

    private void checkInitialized() {
        if (!initialized) throw new IllegalStateException("instance not initialized");
    }

    private static URI parse(String url) {
        URI uri;
        try {
            uri = new URI(url);
        } catch (Exception e) {
            throw new IllegalArgumentException("unsupported URL: " + url, e);
        }
        String scheme = uri.getScheme();
        if (uri.getHost() == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
            throw new IllegalArgumentException("unsupported URL: " + url);
        }
        return uri;
    }

    private static String title(URI uri) {
        String path = uri.getPath() == null ? "" : uri.getPath();
        String name = "";
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) name = segment;
        }
        int dot = name.lastIndexOf('.');
        if (dot > 0) name = name.substring(0, dot);
        return name.isEmpty() ? uri.getHost() : name;
    }

    private static long duration(URI uri) {
        String query = uri.getQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("duration=")) {
                    try {
                        long seconds = Long.parseLong(pair.substring("duration=".length()));
                        if (seconds > 0) return seconds;
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        return DEFAULT_DURATION;
    }
}
