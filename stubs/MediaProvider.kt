package com.ak.addmedia.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

/**
 * Stand-in for the phone's media provider (authority `media`) behind MediaStore, which Robolectric
 * fakes badly: one SQLite table a collection (images, video, audio) and a file a row.
 */
class MediaProvider : ContentProvider() {

    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = object : SQLiteOpenHelper(context, null, null, 1) {
            override fun onCreate(db: SQLiteDatabase) = COLLECTIONS.forEach {
                db.execSQL("CREATE TABLE $it (_id INTEGER PRIMARY KEY, _display_name TEXT, mime_type TEXT, relative_path TEXT)")
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }.writableDatabase
        return true
    }

    // content://media/external/<collection>/media[/<id>]
    private fun table(uri: Uri) = uri.pathSegments[1]

    private fun file(uri: Uri) = File(context!!.filesDir, "media/${table(uri)}/${ContentUris.parseId(uri)}")

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // The phone keeps a relative path with a trailing slash.
        values?.getAsString("relative_path")?.let { values.put("relative_path", it.trimEnd('/') + "/") }
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values))
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) =
        db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder)

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        query(uri, arrayOf("_id"), selection, selectionArgs, null).use {
            while (it.moveToNext()) file(ContentUris.withAppendedId(uri, it.getLong(0))).delete()
        }
        return db.delete(table(uri), selection, selectionArgs)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri).apply { parentFile!!.mkdirs() }, ParcelFileDescriptor.parseMode(mode))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    override fun getType(uri: Uri): String? = null

    companion object {
        val COLLECTIONS = listOf("images", "video", "audio")
    }
}
