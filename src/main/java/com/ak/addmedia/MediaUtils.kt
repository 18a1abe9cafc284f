/*
 * Creates throwaway images, videos and audio files in the device's shared MediaStore collections,
 * and deletes them again. Images are random opaque rectangles saved as JPEG. Videos are recorded
 * by MediaRecorder from a surface onto which gallery photos are drawn. Audio is a 128-byte block
 * followed by sine-valued bytes. On Android 10+ each item goes into an app-named subfolder of
 * Pictures, Movies or Music. Every generated name starts with generated_, which is what
 * clearGeneratedMedia matches on. The generate methods print and swallow their errors, so
 * returning normally does not mean anything was saved.
 */
package com.ak.addmedia

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.media.MediaRecorder
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.Surface
import java.io.File
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

class MediaUtils(private val context: Context) {

    private val contentResolver: ContentResolver = context.contentResolver
    /**
     * Used both as the subfolder in RELATIVE_PATH and in the RELATIVE_PATH filter of
     * clearGeneratedMedia, so the two stay in step only while this string is the same for both.
     */
    private val appFolderName = context.getString(R.string.app_name)

    /**
     * Each name is stamped with the time at save, so every name keeps the generated_ prefix that
     * the clear query matches.
     */
    fun generateImages(count: Int = 10) {
        repeat(count) {
            val bitmap = generateRandomBitmap()
            saveImageToGallery(bitmap, "generated_image_${System.currentTimeMillis()}.jpg")
        }
    }

    fun generateVideos(count: Int = 5) {
        repeat(count) {
            generateDummyVideo("generated_video_${System.currentTimeMillis()}.mp4")
        }
    }

    fun generateAudios(count: Int = 5) {
        repeat(count) {
            generateDummyAudio("generated_audio_${System.currentTimeMillis()}.mp3")
        }
    }

    private fun generateRandomBitmap(): Bitmap {
        // The upper bound is exclusive, so each side is 800 to 1199 pixels.
        val width = Random.nextInt(800, 1200)
        val height = Random.nextInt(800, 1200)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint().apply {
            style = Paint.Style.FILL
        }

        // Random background color
        canvas.drawRGB(Random.nextInt(256), Random.nextInt(256), Random.nextInt(256))

        // Draw some random shapes
        repeat(20) {
            paint.setARGB(255, Random.nextInt(256), Random.nextInt(256), Random.nextInt(256))
            val left = Random.nextFloat() * width
            val top = Random.nextFloat() * height
            // right = left + r * (width - left) keeps the edge between left and width. For
            // example, width 1000, left 600 and r 0.5 give right 800; a rectangle can be
            // zero-wide.
            val right = left + Random.nextFloat() * (width - left)
            val bottom = top + Random.nextFloat() * (height - top)
            canvas.drawRect(left, top, right, bottom, paint)
        }
        return bitmap
    }

    private fun saveImageToGallery(bitmap: Bitmap, filename: String) {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Below Android 10 no RELATIVE_PATH is set, so the collection's default location
                // is used, and that location is outside what the Android 10+ clear filter checks.
                put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/$appFolderName")
            }
        }

        try {
            contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)?.let { uri ->
                contentResolver.openOutputStream(uri).use { outputStream ->
                    if (outputStream != null) {
                        // Quality 90 on the 0 to 100 JPEG scale.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Blocks the calling thread for the whole recording, about 1 to 5 seconds plus 100 ms. The
     * MediaStore row is inserted first so that devices older than Android 10 can record straight
     * into it.
     */
    private fun generateDummyVideo(filename: String) {
        try {
            // Prepare ContentValues
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_MOVIES}/$appFolderName")
                }
            }

            // Insert URI into MediaStore
            val uri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values) ?: return

            // Create a temporary file to record the video
            val tempVideoFile = File(context.getExternalFilesDir(null), "temp_video.mp4")

            // Get random bitmaps from gallery
            val bitmaps = getRandomImagesFromGallery(5)
            // Returning here, before the recorder exists, keeps the per-image duration from
            // dividing by zero; the empty entry is removed first so no zero-byte video is left.
            if (bitmaps.isEmpty()) {
                contentResolver.delete(uri, null, null)
                return
            }

            val mediaRecorder = MediaRecorder()
            var surface: Surface? = null
            var pfd: ParcelFileDescriptor? = null

            // MediaRecorder needs its source set before the output format, the format before the
            // encoder, and all of them before prepare(). The input surface exists only after
            // prepare() when the SURFACE source is used.
            try {
                // Recorder setup
                mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE)
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
                mediaRecorder.setVideoSize(1280, 720)
                mediaRecorder.setVideoFrameRate(30)
                mediaRecorder.setVideoEncodingBitRate(10000000)

                // Output: temp file on Android 10+, otherwise the MediaStore URI directly
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The temp file is copied into MediaStore after recording
                    mediaRecorder.setOutputFile(tempVideoFile)
                } else {
                    // pfd is kept in a variable so the finally block can close it after the
                    // recorder has released the descriptor.
                    pfd = contentResolver.openFileDescriptor(uri, "w")
                    pfd?.let { mediaRecorder.setOutputFile(it.fileDescriptor) }
                }

                mediaRecorder.prepare()
                surface = mediaRecorder.surface
                mediaRecorder.start()

                // Render images to surface
                val totalDurationMs = Random.nextInt(1000, 5000)
                // Integer division: for example, 3000 ms over 5 bitmaps gives 600 ms for each
                // image.
                val timePerImageMs = totalDurationMs / bitmaps.size

                bitmaps.forEach { bitmap ->
                    surface?.let { s ->
                        val canvas = s.lockCanvas(null)
                        try {
                            // Clear canvas
                            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                            
                            // Calculate scaling to fit 1280x720
                            val scale = minOf(1280f / bitmap.width, 720f / bitmap.height)
                            val matrix = Matrix().apply {
                                postScale(scale, scale)
                                postTranslate((1280 - bitmap.width * scale) / 2, (720 - bitmap.height * scale) / 2)
                            }
                            canvas.drawBitmap(bitmap, matrix, Paint())
                        } finally {
                            s.unlockCanvasAndPost(canvas)
                        }
                    }
                    // Wait for the frame to be captured (approximate)
                    Thread.sleep(timePerImageMs.toLong())
                }

                // Short delay before stopping the recorder
                Thread.sleep(100)
                // stop() finishes the MP4 container, so the temp file is only complete, and only
                // safe to copy, after this line.
                mediaRecorder.stop()

                // Copy the file to MediaStore on Q+
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    contentResolver.openOutputStream(uri)?.use { out ->
                        tempVideoFile.inputStream().use { it.copyTo(out) }
                    }
                    // Removed only after a successful copy; on failure the catch block drops the
                    // MediaStore row but leaves the temp file for the next call to overwrite.
                    tempVideoFile.delete()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // A failed recording leaves no empty entry behind.
                contentResolver.delete(uri, null, null)
            } finally {
                surface?.release()
                // Released here so the recorder and its codec are freed even when recording fails.
                mediaRecorder.release()
                pfd?.close()
                // The bitmaps are used only by this method, so they are recycled here to free
                // their pixel memory straight away.
                bitmaps.forEach { it.recycle() }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns at most count bitmaps in random order. With no images in the collection the list is
     * empty, and generateDummyVideo then stops.
     */
    private fun getRandomImagesFromGallery(count: Int): List<Bitmap> {
        val bitmaps = mutableListOf<Bitmap>()
        val projection = arrayOf(MediaStore.Images.Media._ID)
        contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            projection,
            null,
            null,
            "RANDOM()"
        )?.use { cursor ->
            val limit = min(count, cursor.count)
            // Picks up to limit distinct rows; for example, 3 images and count 5 give all 3 rows
            // in shuffled order.
            val indices = (0 until cursor.count).shuffled().take(limit)
            
            for (index in indices) {
                cursor.moveToPosition(index)
                val id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID))
                val imageUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
                try {
                    // Decoded at the largest power-of-two reduction that still covers the
                    // 1280x720 frame, so several large photos fit in the heap. Images that fail to
                    // decode are skipped, so the result can hold fewer than count bitmaps.
                    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    // This first pass decodes only the bounds: it fills outWidth and outHeight and
                    // returns no bitmap.
                    contentResolver.openInputStream(imageUri)?.use { BitmapFactory.decodeStream(it, null, options) }
                    // For example, a 3000x2000 photo gives max(1, 2, 2) = 2, so it is decoded at
                    // 1500x1000. Images smaller than 1280x720 get 1, meaning full size.
                    options.inSampleSize = maxOf(1, options.outWidth / 1280, options.outHeight / 720)
                    options.inJustDecodeBounds = false
                    val bitmap = contentResolver.openInputStream(imageUri)?.use { BitmapFactory.decodeStream(it, null, options) }
                    bitmap?.let { bitmaps.add(it) }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        return bitmaps
    }

    /**
     * Returns a random line of the asset file. If the asset is missing, fails to read or has no
     * lines, it falls back to a time-stamped string, which gives a file name such as
     * generated_generated_audio_<millis>.mp3.
     */
    private fun getRandomKeyword(): String {
        try {
            context.assets.open("search_keywords.txt").bufferedReader().use { reader ->
                val lines = reader.readLines()
                if (lines.isNotEmpty()) {
                    return lines[Random.nextInt(lines.size)]
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return "generated_audio_${System.currentTimeMillis()}"
    }

    private fun generateDummyAudio(filename: String) {
        // The display name comes from the keyword, so two calls that pick the same line ask for
        // the same name.
        val keyword = getRandomKeyword()
        // The generated_ prefix lets Clear media find the file.
        val finalFilename = "generated_$keyword.mp3"

        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, finalFilename)
            put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_MUSIC}/$appFolderName")
            }
        }

        try {
            contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)?.let { uri ->
                contentResolver.openOutputStream(uri)?.use { out ->
                    
                    // Write a 128-byte block starting with the "TAG" marker
                    val id3Header = "TAG".toByteArray() + ByteArray(125)
                    out.write(id3Header)

                    // Random size between 512KB and 2MB
                    val targetSizeBytes = Random.nextInt(512 * 1024, 2 * 1024 * 1024)
                    
                    var bytesWritten = id3Header.size

                    // Fill the rest with generated data in chunks
                    val chunk = ByteArray(1024)
                    while (bytesWritten < targetSizeBytes) {
                        // Only the last chunk is short. For example, a target of 600000 leaves
                        // 599872 after the header, which is 585 full chunks plus a final 832
                        // bytes.
                        val toWrite = min(targetSizeBytes - bytesWritten, chunk.size)
                        
                        Random.nextBytes(chunk)
                        
                        // Overwrite the part to be written with a sine wave
                        for (i in 0 until toWrite) {
                            // i restarts at 0 for every chunk, so each chunk repeats the same
                            // wave, with a period of about 63 bytes and values from -127 to 127.
                            // Since every written index is replaced, none of the random bytes
                            // reach the file.
                            val sineValue = (sin(i.toDouble() / 10) * 127).toInt()
                            chunk[i] = sineValue.toByte()
                        }
                        
                        out.write(chunk, 0, toWrite)
                        bytesWritten += toWrite
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun clearGeneratedMedia() {
        // The selection and its arguments are shared by all three deletes, so one pattern covers
        // images, videos and audio alike.
        var selection = "${MediaStore.MediaColumns.DISPLAY_NAME} LIKE ? ESCAPE '\\'"
        // "_" is escaped so it matches itself; "%" matches any run of characters. From Android 10
        // only the app's own folders are searched, so the user's media elsewhere stays.
        var selectionArgs = arrayOf("generated\\_%")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            selection += " AND ${MediaStore.MediaColumns.RELATIVE_PATH} LIKE ?"
            // MediaStore stores RELATIVE_PATH with a trailing slash, such as Pictures/<app>/. The
            // pattern therefore matches any top-level folder followed by the app's folder.
            selectionArgs += "%/$appFolderName/"
        }

        // Delete Images
        contentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection, selectionArgs)
        // Delete Videos
        contentResolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, selection, selectionArgs)
        // Delete Audios
        contentResolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selection, selectionArgs)
    }
}
