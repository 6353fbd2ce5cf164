package unnamed

import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore.Images.Media
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MediaCallHandlerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val resolver = Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media").let { context.contentResolver }
    private val handler = MediaCallHandler()
    private val redBlue = byteArrayOf(-1, 0, 0, -1, 0, 0, -1, -1)

    private class Recorder : MethodResult, CompletableFuture<List<Any?>>() {
        override fun success(result: Any?) { complete(listOf("success", result)) }
        override fun error(code: String, message: String?, details: Any?) { complete(listOf(code, message)) }
    }

    private fun call(action: (MethodResult) -> Unit) = Recorder().also(action).get(30, TimeUnit.SECONDS)

    @After
    fun close() = handler.close()

    /** Puts a 40 x 20 PNG into the media store, left half red and right half blue. */
    private fun addImage(bucket: String): Uri {
        val uri = resolver.insert(Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(Media.BUCKET_ID, bucket)
            put(Media.BUCKET_DISPLAY_NAME, bucket.uppercase())
        })!!
        val colors = IntArray(800) { if (it % 40 < 20) Color.RED else Color.BLUE }
        resolver.openOutputStream(uri)!!.use {
            Bitmap.createBitmap(colors, 40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        return uri
    }

    /** Width, height, first and last pixel. */
    private fun pixels(action: (MethodResult) -> Unit): List<Any?> {
        val pixels = call(action)[1] as Map<*, *>
        val data = pixels["data"] as ByteArray
        return listOf(pixels["width"], pixels["height"], data.take(4) + data.takeLast(4))
    }

    @Test
    fun pixelsByIdAndByUriAndCentreCroppedThumbnail() {
        val uri = addImage("a")
        assertEquals(listOf(10, 5, redBlue.toList()), pixels { handler.getPixelsFromId(context, "1", 10, it) })
        assertEquals(listOf(40, 20, redBlue.toList()), pixels { handler.getPixelsFromUri(context, uri, 99, it) })
        assertEquals(listOf(8, 8, redBlue.toList()), pixels { handler.getThumbnail(context, "1", 8, 8, it) })
    }

    @Test
    fun albumsCountEachBucket() {
        listOf("a", "b", "a").forEach { addImage(it) }
        val albums = listOf(
            mapOf("id" to null, "name" to "All", "count" to 3),
            mapOf("id" to "a", "name" to "A", "count" to 2),
            mapOf("id" to "b", "name" to "B", "count" to 1)
        )
        assertEquals(listOf("success", albums), call { handler.queryAlbums(context, "All", it) })
    }

    @Test
    fun saveWritesAnImageIntoTheMediaStore() {
        assertEquals(listOf("success", true), call { handler.save(context, redBlue, 2, 1, "image/png", 100, it) })
        val uri = ImageUris.getContentUriForId(1)
        assertEquals("image/png", resolver.getType(uri))
        val bitmap = resolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
        assertEquals(listOf(Color.RED, Color.BLUE), listOf(bitmap.getPixel(0, 0), bitmap.getPixel(1, 0)))
    }

    @Test
    fun shareStartsASendIntent() {
        val app = ComponentName("other.app", "other.app.Receiver")
        shadowOf(context.packageManager).addActivityIfNotPresent(app)
        val filter = IntentFilter(Intent.ACTION_SEND, "image/jpeg").apply { addCategory(Intent.CATEGORY_DEFAULT) }
        shadowOf(context.packageManager).addIntentFilterForActivity(app, filter)
        assertEquals(listOf("success", true), call { handler.share(context, ByteArray(4), 1, 1, "Title", it) })
        val uri = shadowOf(context).nextStartedActivity.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        assertEquals("image/jpeg", resolver.getType(uri!!))
    }

    @Test
    fun closeShutsThePool() {
        val field = MediaCallHandler::class.java.getDeclaredField("dispatcher").apply { isAccessible = true }
        handler.close()
        assertTrue(((field.get(handler) as ExecutorCoroutineDispatcher).executor as ExecutorService).isShutdown)
    }

    @Test
    fun errorPaths() {
        assertThrows(NumberFormatException::class.java) { handler.getPixelsFromId(context, "x", 10, Recorder()) }
        assertEquals("error_unknown", call { handler.getPixelsFromId(context, "9", 10, it) }[0])
        assertEquals("error_unknown", call { handler.save(context, ByteArray(4), 1, 1, "image/gif", 100, it) }[0])
        assertEquals("error_unknown", call { handler.save(context, ByteArray(3), 1, 1, "image/png", 100, it) }[0])
        val share = call { handler.share(context, ByteArray(4), 1, 1, "Title", it) }
        assertEquals(listOf("error_unknown", "Share image failed"), share)
    }
}
