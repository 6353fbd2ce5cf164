package unnamed

import android.content.ContentUris
import android.net.Uri
import android.provider.MediaStore

object ImageUris {
    fun getContentUriForId(id: Long): Uri =
        ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
}
