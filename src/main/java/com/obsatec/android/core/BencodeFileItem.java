package com.obsatec.android.core;

import java.io.Serializable;

/**
 * One file of a torrent's metadata: its index in the torrent, its path inside the torrent
 * ("folder/file.mkv") and its size. Written in Java because callers use both the property form
 * (item.path) and the getter form (item.getPath()).
 */
public class BencodeFileItem implements Serializable {
    private final String path;
    private final int index;
    private final long size;

    public BencodeFileItem(String path, int index, long size) {
        this.path = path;
        this.index = index;
        this.size = size;
    }

    public String getPath() {
        return path;
    }

    public int getIndex() {
        return index;
    }

    public long getSize() {
        return size;
    }

    @Override
    public String toString() {
        return path;
    }
}
