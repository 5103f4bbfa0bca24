// A stand-in for youtubedl-android's DownloadProgressCallback, because that library can't be had
// here; com.obsatec.android.proxy.youtubedl finds it by reflection (test class path only).
package com.yausername.youtubedl_android;

/** Told of a download's progress (percent, 0 to 100), its remaining seconds and its output line. */
public interface DownloadProgressCallback {
    void onProgressUpdate(float progress, long etaInSeconds, String line);
}
