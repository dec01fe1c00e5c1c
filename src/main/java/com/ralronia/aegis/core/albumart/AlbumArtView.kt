package com.ralronia.aegis.core.albumart

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import com.ralronia.aegis.core.download2.DbAdapter
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AlbumArtView(context: Context) :
    androidx.appcompat.widget.AppCompatImageView(context) {
    private var currentUrl: String? = null
    private var currentUri: Uri? = null
    // the decode of the image asked last; one asked before it is cancelled
    private var decodeJob: Job? = null

    interface AspectRatioListener {
        fun onAspectRatioCalculated(aspectRatio: Float)
    }

    // Interface to send aspect ratio out from this view
    private var aspectRatioListener: AspectRatioListener? = null

    fun setAspectRatioListener(onAspectRatioCalculated: AspectRatioListener) {
        this.aspectRatioListener = onAspectRatioCalculated
    }

    private var aspectRatio = 1f
    private fun calculateSampleSize(
        options: BitmapFactory.Options,
        reqWidth: Int,
        reqHeight: Int
    ): Int {
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1
        // Images already at or below the required size are decoded at full size.
        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2
            // Doubles the sample size while the halved image still fits, giving the largest power
            // of two that keeps both sides at or above the required size, e.g. 4000x3000 into
            // 1000x750 gives 4.
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    private suspend fun decodeBitmap(
        context: Context,
        requestUrl: String?,
        requestUri: Uri?,
        requiredWidth: Int,
        requiredHeight: Int
    ): Bitmap? = withContext(Dispatchers.IO) {
        val opts = BitmapFactory.Options()
        var inputStream: InputStream?
        inputStream = try {
            if (requestUri != null) {
                context.contentResolver.openInputStream(
                    requestUri
                )
            } else {
                // Create a urlConnection, set params and produce inputStream
                val url = URL(requestUrl)
                val urlConnection =
                    url.openConnection() as HttpURLConnection
                urlConnection.doInput = true
                urlConnection.connectTimeout = 2000
                urlConnection.connect()
                urlConnection.inputStream
            }
        } catch (e: IOException) {
            Log.e("AlbumArtView", Log.getStackTraceString(e))
            return@withContext null
        }
        opts.inJustDecodeBounds = true
        // Bounds-only decode fills outWidth/outHeight without allocating pixels, and it uses up
        // the stream.
        BitmapFactory.decodeStream(inputStream, null, opts)

        // The ratio, the listener and requestLayout are set on the main thread, where a cancelled
        // decode stops, so onMeasure picks up the new ratio.
        withContext(Dispatchers.Main) {
            // Calculate the aspect ratio of the album art
            this@AlbumArtView.aspectRatio = opts.outWidth.toFloat() / opts.outHeight
            // Send the aspect ratio to the listener
            aspectRatioListener?.onAspectRatioCalculated(this@AlbumArtView.aspectRatio)
            requestLayout()
        }
        // Reopen the stream and decode the bitmap at the computed sample size
        try {
            opts.inSampleSize = calculateSampleSize(
                opts, requiredWidth, requiredHeight
            )
            opts.inJustDecodeBounds = false
            // The first stream was consumed by the bounds decode, so a new one is opened for the
            // full decode.
            inputStream?.close()

            inputStream = if (requestUri != null) {
                context.contentResolver.openInputStream(
                    requestUri
                )
            } else {
                val url = URL(requestUrl)
                url.openStream()
            }
            val bitmap = BitmapFactory.decodeStream(
                inputStream, null, opts
            )
            inputStream?.close()
            return@withContext bitmap
        } catch (e: IOException) {
            Log.e("AlbumArtView", Log.getStackTraceString(e))
        }
        return@withContext null
    }

    /*
        * requestUrl (String): The URL from where the content is to be fetched
        * requestUri (URI) : The URI from where the image is to be fetched
        *
        * It's okay to pass one of these as null.
        *
        * requestUrl is also the key for a locally stored album art file, which is
        *  preferred over requestUri when present.
     */
    fun setImage(
        requestUrl: String?,
        requestUri: Uri?,
        requiredWidth: Int,
        requiredHeight: Int
    ) {
        // A repeated request for the same url and uri is skipped so the image is not decoded
        // again.
        if (requestUrl == currentUrl && requestUri == currentUri) {
            return
        }
        currentUrl = requestUrl
        currentUri = requestUri
        decodeJob?.cancel()
        decodeJob = GlobalScope.launch {
            val filePath = DbAdapter.getInstance(context).getAlbumArtFilePath(requestUrl)
            // A stored album art file found under requestUrl takes precedence over requestUri.
            val path = if (filePath.isNullOrEmpty().not()) {
                Uri.fromFile(File(filePath!!))
            } else {
                requestUri
            }
            val decodeBitmap = decodeBitmap(context, requestUrl, path, requiredWidth, requiredHeight)
            withContext(Dispatchers.Main) { setImageBitmap(decodeBitmap) }
        }
    }

    // Fit the view into the measured size while keeping the image aspect ratio
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var width = MeasureSpec.getSize(widthMeasureSpec)
        var height = MeasureSpec.getSize(heightMeasureSpec)
        val widthF = width.toFloat()
        val heightF = height.toFloat()
        // The view is wider than the image, so the width shrinks to fit the height, e.g. 1000x500
        // with ratio 1 gives 500x500.
        if (widthF / heightF > aspectRatio) {
            width = (heightF * aspectRatio).toInt()
        } else {
            // Otherwise the height is derived from the width to keep the ratio.
            height = (widthF / aspectRatio).toInt()
        }
        setMeasuredDimension(width, height)
    }

    companion object
}
