/*
 * Keeps each torrent as one row of a SQLite table keyed by its id, and its .torrent file as
 * "<id>.torrent" in a torrents folder under the app's files folder. Every query goes through the
 * db property, which takes the writable database from one DbHelper per application context, held
 * in a weak map. values() turns a Torrent into a row and read() turns a row back, so the two must
 * agree on the columns and on the priority format. deleteTorrent removes both the row and the
 * file.
 */
package com.obsatec.android.core.storage

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.obsatec.android.core.Torrent
import java.io.File
import org.libtorrent4j.Priority

/**
 * The torrents and their settings, kept in SQLite so that they are there again after the app
 * restarts; each torrent's .torrent file is kept beside the database in the app's files folder.
 */
class TorrentStorage(context: Context) {

    /**
     * Holding the application context lets the helper map key on one object per app; when there is
     * none, the given context is used.
     */
    private val appContext: Context = context.applicationContext ?: context
    /**
     * Read anew on each access; the helper opens the database on first use and returns that same
     * open one afterwards.
     */
    private val db: SQLiteDatabase
        get() = helper(appContext).writableDatabase

    fun getTorrentByID(id: String?): Torrent? {
        id ?: return null
        // use closes the cursor even when read throws; only the first row is read, as the id is
        // the primary key.
        db.query(TABLE, null, "$COL_ID = ?", arrayOf(id), null, null, null).use { cursor ->
            return if (cursor.moveToFirst()) read(cursor) else null
        }
    }

    /** Every torrent, in the order they were added. */
    fun getAllTorrents(): List<Torrent> {
        db.query(TABLE, null, null, null, null, null, "$COL_DATE_ADDED ASC").use { cursor ->
            val list = ArrayList<Torrent>()
            while (cursor.moveToNext()) list += read(cursor)
            return list
        }
    }

    fun exists(id: String?): Boolean = getTorrentByID(id) != null

    fun addTorrent(torrent: Torrent) {
        // CONFLICT_REPLACE makes adding an id that is already stored overwrite its row instead of
        // failing.
        db.insertWithOnConflict(TABLE, null, values(torrent), SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun updateTorrent(torrent: Torrent) {
        // Changes no row when the id is not stored; nothing is inserted.
        db.update(TABLE, values(torrent), "$COL_ID = ?", arrayOf(torrent.id))
    }

    fun deleteTorrent(id: String) {
        db.delete(TABLE, "$COL_ID = ?", arrayOf(id))
        // The file goes after the row; when there is no file, the false result is ignored.
        torrentFile(id).delete()
    }

    /** Where the torrent's .torrent file is kept (it may not exist yet for a magnet link). */
    fun torrentFile(id: String): File = File(File(appContext.filesDir, TORRENTS_DIR), "$id.torrent")

    fun saveTorrentFile(id: String, bytes: ByteArray) {
        torrentFile(id).apply {
            // Creates the torrents folder on the first save; writeBytes replaces any earlier file.
            parentFile?.mkdirs()
            writeBytes(bytes)
        }
    }

    private fun values(torrent: Torrent) = ContentValues().apply {
        put(COL_ID, torrent.id)
        put(COL_NAME, torrent.name)
        put(COL_DOWNLOAD_PATH, torrent.downloadPath)
        // Priorities are stored as their integer values joined by commas; an empty list gives an
        // empty string, which read splits into one empty item and filters out.
        put(COL_FILE_PRIORITIES, torrent.filePriorities.joinToString(",") { it.swig().toString() })
        put(COL_SEQUENTIAL, if (torrent.isSequentialDownload) 1 else 0)
        put(COL_PAUSED, if (torrent.isPaused) 1 else 0)
        put(COL_SOURCE, torrent.source)
        put(COL_DATE_ADDED, torrent.dateAdded)
    }

    private fun read(cursor: Cursor): Torrent {
        // getColumnIndexOrThrow throws when the column is missing from the cursor.
        fun string(column: String): String? = cursor.getString(cursor.getColumnIndexOrThrow(column))
        fun long(column: String): Long = cursor.getLong(cursor.getColumnIndexOrThrow(column))
        return Torrent(
            id = string(COL_ID) ?: "",
            name = string(COL_NAME) ?: "",
            downloadPath = string(COL_DOWNLOAD_PATH) ?: "",
            filePriorities = string(COL_FILE_PRIORITIES)
                ?.split(',')
                ?.filter { it.isNotEmpty() }
                ?.map { Priority.fromSwig(it.toInt()) }
                ?: emptyList(),
            isSequentialDownload = long(COL_SEQUENTIAL) != 0L,
            isPaused = long(COL_PAUSED) != 0L,
            source = string(COL_SOURCE),
            dateAdded = long(COL_DATE_ADDED)
        )
    }

    private class DbHelper(val appContext: Context) : SQLiteOpenHelper(appContext, DB_NAME, null, DB_VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE $TABLE (" +
                    "$COL_ID TEXT PRIMARY KEY, " +
                    "$COL_NAME TEXT NOT NULL, " +
                    "$COL_DOWNLOAD_PATH TEXT NOT NULL, " +
                    "$COL_FILE_PRIORITIES TEXT NOT NULL, " +
                    "$COL_SEQUENTIAL INTEGER NOT NULL, " +
                    "$COL_PAUSED INTEGER NOT NULL, " +
                    "$COL_SOURCE TEXT, " +
                    "$COL_DATE_ADDED INTEGER NOT NULL)"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    companion object {
        private const val DB_NAME = "torrents.db"
        private const val DB_VERSION = 1
        private const val TORRENTS_DIR = "torrents"
        private const val TABLE = "torrents"
        private const val COL_ID = "id"
        private const val COL_NAME = "name"
        private const val COL_DOWNLOAD_PATH = "download_path"
        private const val COL_FILE_PRIORITIES = "file_priorities"
        private const val COL_SEQUENTIAL = "is_sequential"
        private const val COL_PAUSED = "is_paused"
        private const val COL_SOURCE = "source"
        private const val COL_DATE_ADDED = "date_added"

        /**
         * Keyed weakly, so a helper whose context is no longer reachable can drop out of the map.
         */
        private val helpers = java.util.WeakHashMap<Context, DbHelper>()

        /** One open database per application (each new Application instance gets its own). */
        @Synchronized
        private fun helper(appContext: Context): DbHelper =
            helpers.getOrPut(appContext) { DbHelper(appContext) }
    }
}
