// A stand-in for youtubedl-android's mapper.VideoFormat, because that library can't be had here;
// com.obsatec.android.proxy.youtubedl reads it by reflection (test class path only).
package com.yausername.youtubedl_android.mapper;

/** One format of a video: its id, size in bytes, height (0 for audio only), note and codecs. */
public class VideoFormat {

    private final String formatId;
    private final long fileSize;
    private final int height;
    private final String formatNote;
    private final String acodec;
    private final String vcodec;

    public VideoFormat(String formatId, long fileSize, int height, String formatNote, String acodec, String vcodec) {
        this.formatId = formatId;
        this.fileSize = fileSize;
        this.height = height;
        this.formatNote = formatNote;
        this.acodec = acodec;
        this.vcodec = vcodec;
    }

    public String getFormatId() {
        return formatId;
    }

    public long getFileSize() {
        return fileSize;
    }

    public int getHeight() {
        return height;
    }

    public String getFormatNote() {
        return formatNote;
    }

    public String getAcodec() {
        return acodec;
    }

    public String getVcodec() {
        return vcodec;
    }
}
