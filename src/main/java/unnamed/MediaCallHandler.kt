/*
 * Serves Android image requests: pixels by media id or URI, thumbnails, album queries, saving and
 * sharing. Each request method launches a coroutine on scope, a child of job, and returns at once;
 * results reach the caller only through the MethodResult callback. Work goes to ImageRepository
 * with the private fixed-size pool dispatcher.
 */
package unnamed

import android.content.Context
import android.net.Uri
import android.util.Log
import com.bumptech.glide.Glide
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import java.util.concurrent.Executors
import kotlin.math.max

class MediaCallHandler {
    private val job: Job = Job()
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default + job)

    private val dispatcher: ExecutorCoroutineDispatcher
    init {
        val coreCount = Runtime.getRuntime().availableProcessors()
        // One thread fewer than the processor count, but at least one: 8 cores give 7 threads, 1
        // core gives 1.
        val executor = Executors.newFixedThreadPool(max(coreCount - 1, 1))
        dispatcher = executor.asCoroutineDispatcher()
    }

    /**
     * After close, the executor accepts no tasks and coroutines launched on the cancelled scope
     * are cancelled at once.
     */
    fun close() {
        dispatcher.close()
        job.cancel()
    }

    fun getPixelsFromId(context: Context, id: String, size: Int, resultHandler: MethodResult) {
        // A non-numeric id throws NumberFormatException on the caller's thread before any
        // coroutine starts.
        val uri = ImageUris.getContentUriForId(id.toLong())
        getPixelsFromUri(context, uri, size, resultHandler)
    }

    fun getPixelsFromUri(context: Context, uri: Uri, maxSize: Int, resultHandler: MethodResult) {
        // centerInside scales the image to fit within maxSize on both sides without cropping; the
        // request is only built here and submitted inside the coroutine.
        val request = Glide.with(context)
            .asBitmap()
            .load(uri)
            .centerInside()
            .override(maxSize)

        scope.launch {
            // ImageRepository receives the submitted Glide future with the pool dispatcher and
            // returns a Result whose pixels or error go to resultHandler.
            ImageRepository.getInstance().decodeBitmap(request.submit(), dispatcher)
                .onSuccess { resultHandler.success(it.pixels) }
                .onFailure { resultHandler.error("error_unknown", it.localizedMessage, it.stackTrace) }
        }
    }

    fun getThumbnail(context: Context, id: String, width: Int, height: Int, resultHandler: MethodResult) {
        val uri = ImageUris.getContentUriForId(id.toLong())
        // centerCrop fills the exact width by height box and crops any overflow, unlike the
        // fit-inside scaling for getPixelsFromUri.
        val request = Glide.with(context)
            .asBitmap()
            .load(uri)
            .centerCrop()
            .override(width, height)

        scope.launch {
            ImageRepository.getInstance().decodeBitmap(request.submit(), dispatcher)
                .onSuccess { resultHandler.success(it.pixels) }
                .onFailure { resultHandler.error("error_unknown", it.localizedMessage, it.stackTrace) }
        }
    }

    fun queryAlbums(context: Context, title: String, result: MethodResult) {
        scope.launch {
            Log.d("AnnotiumNative", "[${Thread.currentThread().name}] Query album")
            ImageRepository.getInstance().queryAlbums(context, title, dispatcher)
                .onSuccess { result.success(it.albums) }
                .onFailure { result.error("error_unknown", it.localizedMessage, it.stackTrace) }
        }
    }

    fun save(
        context: Context,
        data: ByteArray,
        width: Int,
        height: Int,
        mime: String,
        quality: Int,
        resultHandler: MethodResult
    ) {
        scope.launch {
            ImageRepository.getInstance().saveImage(
                context,
                data,
                width,
                height,
                mime,
                quality,
                dispatcher
            )
                .onSuccess { resultHandler.success(true) }
                .onFailure { resultHandler.error("error_unknown", it.localizedMessage, it.stackTrace) }

        }
    }

    fun share(
        context: Context,
        data: ByteArray,
        width: Int,
        height: Int,
        title: String,
        resultHandler: MethodResult
    ) {
        scope.launch {
            // Quality is fixed at 80 here, unlike save, which takes it from the caller.
            ImageRepository.getInstance().encodeForShare(context, data, width, height, 80, dispatcher)
                .onSuccess {
                    val intent = ShareIntents.createShareIntent(context, it, title)
                    // A null intent, or one no installed activity can handle, is reported as an
                    // error instead of starting an activity.
                    if (intent?.resolveActivity(context.packageManager) == null) {
                        resultHandler.error("error_unknown", "Share image failed", null)
                    } else {
                        context.startActivity(intent)
                        resultHandler.success(true)
                    }
                }
                .onFailure { resultHandler.error("error_unknown", it.toString(), null) }

        }
    }
}
