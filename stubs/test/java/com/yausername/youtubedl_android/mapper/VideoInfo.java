// A stand-in for youtubedl-android's mapper.VideoInfo, because that library can't be had here;
// com.obsatec.android.proxy.youtubedl reads it by reflection (test class path only).
package com.yausername.youtubedl_android.mapper;

import java.util.ArrayList;

/** What getInfo found for a URL: its title and its formats. */
public class VideoInfo {

    private final String title;
    private final ArrayList<VideoFormat> formats;

    public VideoInfo(String title, ArrayList<VideoFormat> formats) {
        this.title = title;
        this.formats = formats;
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<VideoFormat> getFormats() {
        return formats;
    }
}
