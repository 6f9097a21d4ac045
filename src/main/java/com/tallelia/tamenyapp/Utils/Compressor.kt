/*
 * Turns a gallery pick or camera capture into a downsampled Bitmap. compress picks the source uri,
 * either a fixed temp file in the external cache or the intent's data. getImageResized then calls
 * decodeBitmap with shrinking sample sizes until the width reaches minWidthQuality.
 * getRotationFromGallery separately reads the orientation column for a uri. minWidthQuality is one
 * mutable top-level setting read on every resize.
 */
package com.tallelia.tamenyapp.Utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.util.Log

import java.io.File
import java.io.FileNotFoundException

/**
 * Every call returns the same fixed-name file, so the camera target and the uri checked afterwards
 * match. mkdirs creates the cache directory if it is absent.
 */
private fun getTempFile(context: Context): File {
    val  imageFile = File(context.externalCacheDir, TEMP_IMAGE_NAME)
    imageFile.parentFile.mkdirs()
    return imageFile
}

/**
 * Returns null unless resultCode is RESULT_OK; otherwise decodes the picked or captured image,
 * null when it cannot be read.
 */
fun compress(context: Context,resultCode : Int, imageReturnedIntent: Intent?) : Bitmap? {
    val mytempFile = getTempFile(context)
    var inBitmap : Bitmap? = null

    if (resultCode == Activity.RESULT_OK) {
        // no returned data (or the temp file uri itself) means the image came from the camera
        val isCamera : Boolean = imageReturnedIntent == null || imageReturnedIntent.data == null || imageReturnedIntent.data == Uri.fromFile(mytempFile)
        val selectedImage : Uri = if (isCamera) Uri.fromFile(mytempFile) else imageReturnedIntent!!.data

        Log.d(TAG, "selectedImage: $selectedImage")

        inBitmap = getImageResized(context, selectedImage)
    }
    return inBitmap
}

fun getImageResized(context: Context, selectedImage: Uri): Bitmap? {
    var bm: Bitmap? = null
    // The decoder rounds inSampleSize down to a power of two, so 5 and 3 act as 4 and 2. For
    // example, with a 1200px-wide image and a 400 minimum, 4 gives 300px and 2 gives 600px, where
    // the loop stops.
    val sampleSizes = intArrayOf(5, 3, 2, 1)
    var i = 0
    // decode with decreasing sample sizes until the width reaches minWidthQuality
    do {
        // Any failed decode returns null at once. If all four sizes are tried, the full-size
        // result is returned even when it is still narrower than the minimum.
        bm = decodeBitmap(context, selectedImage, sampleSizes[i]) ?: return null
        Log.d(TAG, "resizer: new bitmap width = " + bm!!.width)
        i++
    } while (bm!!.width < minWidthQuality && i < sampleSizes.size)

    return bm
}

/**
 * Returns null when the uri cannot be opened or holds no image.
 */
fun decodeBitmap(context: Context, theUri: Uri, sampleSize: Int): Bitmap? {
    var actuallyUsableBitmap: Bitmap? = null
    val options = BitmapFactory.Options()
    options.inSampleSize = sampleSize

    val fileDescriptor = try {
        context.contentResolver.openAssetFileDescriptor(theUri, "r")
    } catch (e: FileNotFoundException) {
        e.printStackTrace()
        null
    } ?: return null

    actuallyUsableBitmap = BitmapFactory.decodeFileDescriptor(
            fileDescriptor.fileDescriptor, null, options ) ?: return null
    Log.d(TAG,
            options.inSampleSize.toString() + " sample method bitmap ... " +
                    actuallyUsableBitmap!!.width + " " + actuallyUsableBitmap!!.height)
    return actuallyUsableBitmap
}


/**
 * Returns 0 when the query gives no cursor. Otherwise it returns the orientation stored in the
 * first row.
 */
fun getRotationFromGallery(context: Context, imageUri: Uri): Int {
    var result = 0
    val columns = arrayOf(MediaStore.Images.Media.ORIENTATION)
    val cursor: Cursor? = context.contentResolver.query(imageUri, columns, null, null, null)
    if (cursor != null) {
        cursor.moveToFirst()

        val orientationColumnIndex = cursor.getColumnIndex(columns[0])
        result = cursor.getInt(orientationColumnIndex)

        cursor.close()
    }

    return result
}

private val DEFAULT_MIN_WIDTH_QUALITY = 400
private val TAG = "ImagePicker"
private val TEMP_IMAGE_NAME = "tempImage"
/**
 * Public and mutable, so callers can raise or lower the width that stops the downsampling loop.
 */
var minWidthQuality = DEFAULT_MIN_WIDTH_QUALITY
