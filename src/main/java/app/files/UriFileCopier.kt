/*
 * Copies the content behind a Uri into a file in the app's external cache directory and returns a
 * file Uri for that copy. buildFileName picks the name from the provider's display name, or
 * "temp_file" when there is none, and adds an extension taken from the MIME type when the name has
 * no dot. copyToCache checks that the resolved path sits directly inside the cache directory, then
 * creates the file and streams the bytes into it through copyStream.
 */
package app.files

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object UriFileCopier {

    private fun copyStream(ins: InputStream?, os: OutputStream) {
        val bytes = ByteArray(1024)
        while (true) {
            // read returns -1 at end of stream, otherwise the count it filled, which can be fewer
            // than 1024, so only that many bytes are written.
            val read = ins?.read(bytes)!!
            if (read == -1) {
                break
            }
            os.write(bytes, 0, read)
        }
    }

    private fun getMimeExtension(uri: Uri?, context: Context?): String? {
        var mime: String? = null
        if (uri != null && context != null) {
            mime = context.contentResolver?.getType(uri)
        }
        // The extension comes without a leading dot, for example "image/jpeg" gives "jpg", and it
        // is null when no type is known.
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)
    }

    private fun getDisplayName(uri: Uri?, context: Context?): String? {
        var name: String? = null
        val cursor = if (uri != null && context != null) {
            context.contentResolver?.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        } else {
            null
        }
        if (cursor != null && cursor.moveToFirst()) {
            val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            name = if (index != -1) cursor.getString(index) else null
        }
        cursor?.close()
        // Only the last path segment is kept, so "a/b/photo.png" becomes "photo.png", while an
        // empty name, "." or ".." yields null.
        return name?.let { File(it).name }?.takeIf { it.isNotEmpty() && it != "." && it != ".." }
    }

    fun buildFileName(uri: Uri?, context: Context?): String {
        val builder = StringBuilder()
        val name = getDisplayName(uri, context)
        val mime: String?
        if (name == null) {
            mime = getMimeExtension(uri, context)
            builder.append("temp_file")
            mime?.let {
                builder.append(".$it")
            }
        } else {
            // Any dot counts as an extension, so "report" with type application/pdf becomes
            // "report.pdf", but "v1.2" is returned unchanged.
            if (name.contains(".")) {
                return name
            }
            mime = getMimeExtension(uri, context)
            builder.append(name)
            mime?.let {
                builder.append(".$it")
            }
        }
        return builder.toString()
    }

    fun copyToCache(uri: Uri?, context: Context?): Uri {
        val tempFileName = buildFileName(uri, context)
        val cacheDir = context?.externalCacheDir
        val cachePath = File(cacheDir, tempFileName)
        val baseDir = (cacheDir ?: File("")).canonicalFile
        // The canonical parent must be the cache directory itself, so a name that resolves
        // elsewhere is rejected; a null cache dir compares against the canonical working directory
        // instead.
        if (cachePath.canonicalFile.parentFile != baseDir) {
            throw IOException("Invalid file name: $tempFileName")
        }
        // createNewFile does nothing if the file exists; FileOutputStream then truncates it, so a
        // repeated name overwrites the earlier copy.
        cachePath.createNewFile()
        FileOutputStream(cachePath).use { fileOutputStream ->
            uri?.let {
                val inputStream = if (context != null) {
                    context.contentResolver?.openInputStream(it)
                } else null
                inputStream.use { stream ->
                    copyStream(stream, fileOutputStream)
                    fileOutputStream.flush()
                }
            }
        }
        return Uri.fromFile(cachePath)
    }
}
