package com.ak.addmedia

import android.content.ContentValues
import android.graphics.BitmapFactory
import android.provider.MediaStore
import com.ak.addmedia.stubs.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AddMediaTest {

    private val phone = Phone()

    private fun text(id: Int) = phone.activity.getString(id)

    private fun shows(vararg ids: Int) = ids.map { text(it) in phone.texts() }

    private fun rows(collection: String) = phone.rows().filter { it.collection == collection }

    @Test
    fun startShowsPermissionScreenWithoutPermissionsAndMainScreenWithThem() {
        phone.start()
        assertEquals(listOf(true, true, true, false), shows(R.string.permission_title, R.string.permission_description, R.string.grant_permission, R.string.app_title))
        phone.start(granted = true)
        assertEquals(listOf(true, true, false), shows(R.string.app_title, R.string.generate_media, R.string.grant_permission))
    }

    @Test
    fun permissionAnswerShowsToastAndMainScreenOnlyWhenGranted() {
        phone.start().tap(text(R.string.grant_permission))
        phone.answer(grant = false)
        assertEquals(text(R.string.permissions_denied), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(true, false), shows(R.string.grant_permission, R.string.app_title))
        phone.tap(text(R.string.grant_permission))
        phone.answer(grant = true)
        assertEquals(text(R.string.permissions_granted), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(true, false), shows(R.string.app_title, R.string.grant_permission))
    }

    @Test
    fun generateImagesSavesTenJpegs() {
        phone.start(granted = true).tap(text(R.string.generate_images))
        val images = rows("images")
        assertEquals(10, images.size)
        for (image in images) {
            assertTrue(image.name.matches(Regex("generated_image_\\d+\\.jpg")))
            assertEquals(listOf("image/jpeg", "Pictures/AddMedia/"), listOf(image.mimeType, image.path))
            val bitmap = phone.activity.contentResolver.openInputStream(image.uri).use { BitmapFactory.decodeStream(it) }
            assertTrue(bitmap.width in 800..1199 && bitmap.height in 800..1199)
        }
    }

    @Test
    fun generateVideosRecordsGalleryImagesOnly() {
        phone.start(granted = true).tap(text(R.string.generate_videos))
        assertEquals(0, rows("video").size)
        phone.tap(text(R.string.generate_images))
        phone.tap(text(R.string.generate_videos))
        val recorded = rows("video")
        assertEquals(5, recorded.size)
        for (video in recorded) {
            assertEquals(listOf("video/mp4", "Movies/AddMedia/"), listOf(video.mimeType, video.path))
            assertTrue(video.name.startsWith("generated_video_") && video.size > 0)
        }
    }

    @Test
    fun generateAudiosSavesFiveGeneratedKeywordNamedFiles() {
        phone.start(granted = true).tap(text(R.string.generate_audios))
        val keywords = phone.activity.assets.open("search_keywords.txt").bufferedReader().readLines()
        val audios = rows("audio")
        assertEquals(5, audios.size)
        for (audio in audios) {
            assertTrue(audio.name in keywords.map { "generated_$it.mp3" })
            assertEquals(listOf("audio/mpeg", "Music/AddMedia/"), listOf(audio.mimeType, audio.path))
            assertTrue(audio.size in 512 * 1024 until 2 * 1024 * 1024)
            val head = phone.activity.contentResolver.openInputStream(audio.uri)!!.use { it.readNBytes(3) }
            assertEquals("TAG", String(head))
        }
    }

    @Test
    fun clearMediaDeletesGeneratedRowsOnly() {
        phone.start(granted = true)
        listOf(R.string.generate_images, R.string.generate_videos, R.string.generate_audios).forEach { phone.tap(text(it)) }
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "holiday.jpg")
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera")
        }
        phone.activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        val own = rows("images").filter { it.name == "holiday.jpg" }
        phone.tap(text(R.string.clear_media))
        assertEquals(own, phone.rows())
        assertTrue(text(R.string.clear_media) in phone.texts())
    }
}
