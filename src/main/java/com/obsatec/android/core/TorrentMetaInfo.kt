package com.obsatec.android.core

import android.os.Parcel
import android.os.Parcelable
import java.io.File
import org.libtorrent4j.TorrentInfo

/**
 * What a torrent's metadata tells: name, info-hash (hex), files, total size, file count and
 * creation date (epoch milliseconds, 0 when unknown). Parcelable, as the MAGNET_FETCHED bundle
 * carries it.
 */
class TorrentMetaInfo(
    val torrentName: String,
    val sha1Hash: String,
    val fileList: ArrayList<BencodeFileItem>,
    val torrentSize: Long,
    val fileCount: Int,
    val creationDate: Long
) : Parcelable {

    constructor(info: TorrentInfo) : this(
        info.name(),
        info.infoHash().toHex(),
        fileItems(info),
        info.totalSize(),
        info.numFiles(),
        info.creationDate() * 1000
    )

    /** Decodes the .torrent file at the path; throws when it is not a valid torrent. */
    constructor(path: String?) : this(TorrentInfo(File(path!!)))

    /** Only the name and hash of a magnet link, whose files are not known yet. */
    constructor(name: String?, sha1hash: String) : this(name ?: "", sha1hash, ArrayList(), 0L, 0, 0L)

    private constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        readFileList(parcel),
        parcel.readLong(),
        parcel.readInt(),
        parcel.readLong()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(torrentName)
        dest.writeString(sha1Hash)
        dest.writeInt(fileList.size)
        fileList.forEach {
            dest.writeString(it.path)
            dest.writeInt(it.index)
            dest.writeLong(it.size)
        }
        dest.writeLong(torrentSize)
        dest.writeInt(fileCount)
        dest.writeLong(creationDate)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<TorrentMetaInfo> {
            override fun createFromParcel(source: Parcel): TorrentMetaInfo = TorrentMetaInfo(source)
            override fun newArray(size: Int): Array<TorrentMetaInfo?> = arrayOfNulls(size)
        }

        private fun fileItems(info: TorrentInfo): ArrayList<BencodeFileItem> {
            val files = info.files()
            return (0 until files.numFiles()).mapTo(ArrayList()) {
                BencodeFileItem(files.filePath(it), it, files.fileSize(it))
            }
        }

        private fun readFileList(parcel: Parcel): ArrayList<BencodeFileItem> {
            val count = parcel.readInt()
            return (0 until count).mapTo(ArrayList()) {
                BencodeFileItem(parcel.readString() ?: "", parcel.readInt(), parcel.readLong())
            }
        }
    }
}
