/*
 * Fills a payload's big picture and large icon bitmaps before a notification is built. Local paths
 * are decoded at once on the caller's thread, with downsampling. http and https URLs become
 * Callables that download on this loader's cached thread pool and write into the same payload. The
 * listener is called directly when nothing needs downloading; otherwise a pool thread calls it
 * after the downloads finish or 20 seconds pass. Failed loads are logged and leave that bitmap
 * unset.
 */
package com.zalvovan.pushnotification.notification

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import com.zalvovan.pushnotification.PushNotificationPayload
import java.io.IOException
import java.net.URL
import java.util.ArrayList
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class ImageLoader {
    val TAG = "ImageController"
    private val executor: ExecutorService = Executors.newCachedThreadPool()

    /**
     * Returns null when opening, connecting or reading throws an IOException. The downloaded
     * bitmap is decoded at full size, without sampling.
     */
    private fun downloadBitmap(url: String): Bitmap? = kotlin.run {
        Log.d(TAG, "downloadBitmap: $url")
        try {
            val connection = URL(url).openConnection()

            connection.let {
                it.doInput = true
                // Each timeout is 15 seconds, which is shorter than the 20-second limit invokeAll
                // puts on all downloads together.
                it.readTimeout = 15000
                it.connectTimeout = 15000
                it.connect()
            }

            BitmapFactory.decodeStream(connection.inputStream)
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Doubles the sample size while half of each dimension, divided by it, still reaches 400 high
     * and 1000 wide. For 4000 wide by 1600 high, 2000 by 800 passes at 1 and 2 and fails at 4, so
     * the result is 4 and the decode is 1000 by 400. An image within either limit gets 1.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options): Int {
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1
        val reqHeight = 400
        val reqWidth = 1000

        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }

    /**
     * The first decode reads only the dimensions, so the sample size is known before pixels are
     * allocated. The second decode returns null if the file cannot be decoded.
     */
    private fun loadBitmap(path: String): Bitmap? = kotlin.run {
        Log.d(TAG, "loadBitmap: $path")
        BitmapFactory.Options().run {
            inJustDecodeBounds = true
            BitmapFactory.decodeFile(path, this)
            inSampleSize = calculateInSampleSize(this)
            inJustDecodeBounds = false
            BitmapFactory.decodeFile(path, this)
        }
    }

    fun setImageBitmapFromPayload(payload: PushNotificationPayload, listener: () -> Unit) =
        ArrayList<Callable<Unit>>().let {
            payload.fileUrl.takeIf { url -> url.isNotEmpty() }?.let { url ->
                if (url.startsWith("http://", true) or url.startsWith("https://", true)) {
                    it.add(BigPictureTask(url, this, payload, it))
                } else {
                    loadBitmap(url)?.let { bitmap ->
                        payload.imageBitmap = bitmap
                    } ?: Log.w(TAG, "BigPictureBitmap load is fail : $url")
                }
            }

            payload.largeIconUrl.takeIf { url -> url.isNotEmpty() }?.let { url ->
                if (url.startsWith("http://", true) or url.startsWith("https://", true)) {
                    it.add(LargeIconTask(url, this, payload, it))
                } else {
                    loadBitmap(url)?.let { bitmap ->
                        payload.largeIconBitmap = bitmap
                    } ?: Log.w(TAG, "LargeIconUrl load is fail : $url")
                }
            }

            if (it.isEmpty()) {
                listener()
            } else {
                // invokeAll blocks until every task is done or the time limit cancels the rest.
                // Running it inside a pool task keeps the caller from waiting.
                executor.execute {
                    executor.invokeAll(it, 20000, TimeUnit.MILLISECONDS)
                    listener()
                }
            }
        }

    private class BigPictureTask(
        private val url: String,
        private val loader: ImageLoader,
        private val payload: PushNotificationPayload,
        list: ArrayList<Callable<Unit>>
    ) : Callable<Unit> {
        override fun call(): Unit = kotlin.run {
            loader.downloadBitmap(url)?.let {
                payload.imageBitmap = it
            } ?: Log.w(loader.TAG, "BigPictureBitmap download is fail : $url")
        }
    }

    private class LargeIconTask(
        private val url: String,
        private val loader: ImageLoader,
        private val payload: PushNotificationPayload,
        list: ArrayList<Callable<Unit>>
    ) : Callable<Unit> {
        override fun call(): Unit = kotlin.run {
            loader.downloadBitmap(url)?.let {
                payload.largeIconBitmap = it
            } ?: Log.w(loader.TAG, "LargeIconUrl download is fail : $url")
        }
    }

    companion object
}
