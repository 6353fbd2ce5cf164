/* Stand-in, for tests, for the device's media store, which Robolectric lacks: images in memory, each
 * with its own file, and an empty thumbnails table. */
package unnamed

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

class MediaStoreProvider : ContentProvider() {
    private val db = SQLiteDatabase.create(null).apply {
        execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _display_name, mime_type, bucket_id, bucket_display_name)")
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        if ("thumbnails" in uri.pathSegments) MatrixCursor(projection ?: arrayOf())
        else rows(uri, selection, args) { where, whereArgs -> db.query("images", projection, where, whereArgs, null, null, order) }

    override fun insert(uri: Uri, values: ContentValues?) = ContentUris.withAppendedId(uri, db.insert("images", null, values))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) =
        rows(uri, selection, args) { where, whereArgs -> db.update("images", values, where, whereArgs) }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) =
        rows(uri, selection, args) { where, whereArgs -> db.delete("images", where, whereArgs) }

    override fun getType(uri: Uri) = query(uri, arrayOf("mime_type"), null, null, null)
        .use { if (it.moveToFirst()) it.getString(0) else null }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(context!!.cacheDir, uri.lastPathSegment!!), ParcelFileDescriptor.parseMode(mode))

    // An image's own uri selects its row.
    private fun <T> rows(uri: Uri, selection: String?, args: Array<String>?, run: (String?, Array<String>?) -> T) =
        if (uri.lastPathSegment!!.all(Char::isDigit)) run("_id = ?", arrayOf(uri.lastPathSegment!!)) else run(selection, args)
}
