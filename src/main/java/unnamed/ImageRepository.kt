package unnamed

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.provider.MediaStore.Images.Media
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import java.nio.ByteBuffer
import java.util.concurrent.Future

/** Width, height and RGBA bytes, rows top down: what save takes. */
class PixelsResult(val pixels: Map<String, Any>)

/** All images under the title first, then each bucket: its id, name and count. */
class AlbumsResult(val albums: List<Map<String, Any?>>)

/** Works on the dispatcher given; a failure comes back as a failed Result. */
class ImageRepository private constructor() {
    suspend fun decodeBitmap(future: Future<Bitmap>, dispatcher: CoroutineDispatcher) = withContext(dispatcher) {
        runCatching {
            val bitmap = future.get()
            // ARGB from getPixels, on every device; copyPixelsToBuffer's byte order varies.
            val colors = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(colors, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            val data = ByteBuffer.allocate(colors.size * 4).apply { colors.forEach { putInt(it.rotateLeft(8)) } }
            PixelsResult(mapOf("width" to bitmap.width, "height" to bitmap.height, "data" to data.array()))
        }
    }

    suspend fun queryAlbums(context: Context, title: String, dispatcher: CoroutineDispatcher) = withContext(dispatcher) {
        runCatching {
            val images = ArrayList<Pair<String?, String?>>()
            val projection = arrayOf(Media.BUCKET_ID, Media.BUCKET_DISPLAY_NAME)
            context.contentResolver.query(Media.EXTERNAL_CONTENT_URI, projection, null, null, null)!!.use {
                while (it.moveToNext()) images.add(it.getString(0) to it.getString(1))
            }
            val buckets = images.groupingBy { it }.eachCount()
                .map { (bucket, count) -> mapOf("id" to bucket.first, "name" to bucket.second, "count" to count) }
            AlbumsResult(listOf(mapOf("id" to null, "name" to title, "count" to images.size)) + buckets)
        }
    }

    suspend fun saveImage(
        context: Context,
        data: ByteArray,
        width: Int,
        height: Int,
        mime: String,
        quality: Int,
        dispatcher: CoroutineDispatcher
    ) = withContext(dispatcher) {
        runCatching {
            val format = when (mime) {
                "image/png" -> Bitmap.CompressFormat.PNG
                "image/jpeg" -> Bitmap.CompressFormat.JPEG
                "image/webp" -> Bitmap.CompressFormat.WEBP_LOSSY
                else -> throw IllegalArgumentException("Unsupported mime type $mime")
            }
            require(data.size == width * height * 4) { "Wrong size ${data.size}" }
            val rgba = ByteBuffer.wrap(data).asIntBuffer()
            val colors = IntArray(width * height) { rgba[it].rotateRight(8) }
            val values = ContentValues()
            values.put(Media.DISPLAY_NAME, "IMG_${System.currentTimeMillis()}.${mime.substringAfter('/')}")
            values.put(Media.MIME_TYPE, mime)
            val uri = context.contentResolver.insert(Media.EXTERNAL_CONTENT_URI, values)!!
            context.contentResolver.openOutputStream(uri)!!.use {
                Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888).compress(format, quality, it)
            }
            uri
        }
    }

    suspend fun encodeForShare(
        context: Context,
        data: ByteArray,
        width: Int,
        height: Int,
        quality: Int,
        dispatcher: CoroutineDispatcher
    ) = saveImage(context, data, width, height, "image/jpeg", quality, dispatcher)

    companion object {
        private val instance = ImageRepository()

        fun getInstance() = instance
    }
}
