/*
 * Fetches feed videos into the app's external cache and hands back the target file at once.
 * enqueueVideoRequest derives a file name from the source URL, rewrites that URL to the active
 * event's node with its auth key, and starts a background coroutine. downloadVideo then keeps an
 * existing cached file, or else moves in a locally recorded clip, or else streams the URL into the
 * file. A cached file is reused across requests because its name depends only on the source URL.
 */
package com.prirero.android.feeds

import android.content.Context
import android.os.Environment
import androidx.annotation.VisibleForTesting
import com.prirero.android.PrireRoApplication
import com.prirero.android.api.UrlLoader
import com.prirero.android.helpers.ExternalStorageHelper
import com.prirero.android.helpers.FileHelper
import com.prirero.android.utils.FileUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import timber.log.Timber

class VideoFeedStorageManager () {
    @VisibleForTesting
    fun getFeedVideoUrl(videoUrl: String, application: PrireRoApplication): String = getVideoUrlWithAuthKey(localUrlToNodeOne(videoUrl, application), application)

    @VisibleForTesting
    fun localUrlToNodeOne(videoUrl: String, application: PrireRoApplication): String =
        application.getActiveEvent()?.let {
            videoUrl.replace("http://0.0.0.0:54236/dbdev","${it.nodeUrl}/dbnode")
        }?: ""

    @VisibleForTesting
    fun generateVideoFileName(videoUrl: String): String = "${videoUrl.hashCode()}.mp4"

    @VisibleForTesting
    fun getUrlLoader(videoUrl: String): UrlLoader = UrlLoader(videoUrl)

    @VisibleForTesting
    fun getVideoFile(videoFileName: String, application: PrireRoApplication) : File {
        val cacheDir : File = getCacheDir(application)
        return File(cacheDir, videoFileName)
    }

    @VisibleForTesting
    fun getCacheDir(application: PrireRoApplication): File =
        ExternalStorageHelper.getCacheDir(application.applicationContext)

    @VisibleForTesting
    fun getVideoUrlWithAuthKey(videoUrl: String, application: PrireRoApplication): String =
        application.activeEvent?.let {
            "$videoUrl?auth_key=${it.serverAuthKey}"
        }?:videoUrl

    @VisibleForTesting
    fun showErrorLog(e: Throwable) {
        Timber.e(e)
    }

    /**
     * Returns the target file before any bytes are written, so when the caller gets it the file
     * may not exist yet or may still be downloading.
     */
    fun enqueueVideoRequest(videoUrl: String, application: PrireRoApplication): File {
        val videoFileName: String  = generateVideoFileName(videoUrl)
        val feedVideoUrl: String = getFeedVideoUrl(videoUrl, application)
        val urlLoader = getUrlLoader(feedVideoUrl)
        val videoFile: File = getVideoFile(videoFileName, application)

        val job = SupervisorJob()
        // launch(Dispatchers.IO) overrides the scope's Main dispatcher, so the download runs on
        // the IO pool; each call creates its own job.
        CoroutineScope(Dispatchers.Main + job).launch(Dispatchers.IO) {
            downloadVideo(application.baseContext, videoFile, urlLoader)
        }
        return videoFile
    }

    @VisibleForTesting
     fun downloadVideo(context: Context, videoFile: File, urlLoader: UrlLoader) {
        try {
             // An existing file is treated as complete, so a cached video is not fetched again.
             if (videoFile.exists()) return

             // A recorded clip waiting in the local videos folder is moved in instead of
             // downloading.
             if (checkIfIsLocalVideo(context, videoFile)) return

             val videoInputStream: InputStream = urlLoader.inputStream
             writeVideoFileOnFs(videoInputStream, videoFile)
        } catch (e: IOException) {
             // A file left by a failed download is partial: it goes, so the next request fetches again.
             videoFile.delete()
             showErrorLog(e)
        }
    }

    @VisibleForTesting
     fun checkIfIsLocalVideo(context: Context, videoFile: File) : Boolean {
         try {
             // Looks for VIDEO_TEMP_FILE_NAME inside VIDEOS_FOLDER under the app's external
             // Pictures directory; a failed move is logged and reported as false, so downloadVideo
             // falls back to the network.
             val videosFolder: File = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), VIDEOS_FOLDER)
             val localVideoFile: File = File(videosFolder, VIDEO_TEMP_FILE_NAME)

             if (localVideoFile.exists()) {
                 FileUtils.move(localVideoFile, videoFile)
                 return true
             }
         } catch (e : IOException) {
             showErrorLog(e)
         }
         return false
     }

    @VisibleForTesting
    @Throws(IOException::class)
    fun writeVideoFileOnFs(videoInputStream: InputStream, videoFile: File)  {
        // Opening the stream creates the target file or truncates an existing one.
        val fileOut: FileOutputStream = FileOutputStream(videoFile)
        try {
            val buffer: ByteArray = ByteArray(FileHelper.readBufferDefaultSize)
            var length: Int = 0
            length = videoInputStream.read(buffer)
            // Copies chunk by chunk until read returns -1 at end of stream (or 0); if the buffer
            // held 4096 bytes, a 10000-byte video would take writes of 4096, 4096 and 1808.
            while (length > 0) {
                fileOut.write(buffer, 0, length)
                length = videoInputStream.read(buffer)
            }
            fileOut.flush()
        } finally {
            // Both streams are closed even when a read or write throws, and the exception still
            // reaches downloadVideo.
            fileOut.close()
            videoInputStream.close()
        }
    }

    companion object {
        /**
         * Together with VIDEO_TEMP_FILE_NAME, names the recorded clip that checkIfIsLocalVideo
         * moves into the cache.
         */
        const val VIDEOS_FOLDER : String = "ExampleVendor/Videos"

        const val VIDEO_TEMP_FILE_NAME : String = "file.mp4"

        const val VIDEO_MIME_TYPE_MP4 = "video/mp4"

        const val MAX_VIDEO_RECORDING_LENGTH_SECONDS_DEFAULT = 30
    }
}
