package com.ak.addmedia.stubs

import android.graphics.PixelFormat
import android.media.ImageReader
import android.media.MediaRecorder
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder
import java.io.File

/**
 * Stand-in for the phone's video encoder behind MediaRecorder: its input surface takes the frames
 * and counts them, and stop() writes a placeholder file that says what was recorded. No MP4.
 */
@Implements(MediaRecorder::class)
class VideoEncoder : ShadowMediaRecorder() {

    private var output: File? = null
    private var thread: HandlerThread? = null
    private var frames = 0

    @Implementation
    protected fun setOutputFile(file: File) {
        output = file
    }

    @Implementation
    override fun getSurface(): Surface {
        super.getSurface()
        val thread = HandlerThread("encoder").apply { start() }
        this.thread = thread
        val reader = ImageReader.newInstance(videoWidth, videoHeight, PixelFormat.RGBA_8888, 2)
        reader.setOnImageAvailableListener({ frames++ }, Handler(thread.looper))
        return reader.surface
    }

    @Implementation
    override fun stop() {
        super.stop()
        thread?.quitSafely()
        output?.writeText("placeholder video: $frames frames of ${videoWidth}x$videoHeight at $videoFrameRate fps\n")
    }
}
