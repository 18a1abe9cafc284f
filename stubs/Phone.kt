package com.ak.addmedia.stubs

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.ak.addmedia.MainActivity
import com.ak.addmedia.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * Stand-in for the phone and its user, the start command's driver: starts MainActivity under
 * Robolectric with the other stand-ins, answers the permission dialog, taps buttons by their label
 * and waits for their jobs, then prints the screen, the last toast and the media library and saves
 * a screenshot to target/phone.png.
 * mvn -q test -Dtest=Phone -Dpermission=grant|deny -Dtaps="Generate images,Clear media"
 */
@RunWith(RobolectricTestRunner::class)
class Phone {

    lateinit var activity: MainActivity

    data class Row(val collection: String, val name: String, val mimeType: String, val path: String, val size: Long, val uri: Uri)

    @Test
    fun run() {
        start()
        System.getProperty("permission")?.let { tap(activity.getString(R.string.grant_permission)); answer(it == "grant") }
        System.getProperty("taps")?.split(",")?.forEach { tap(it.trim()) }
        println("Screen: " + texts().joinToString(" | "))
        println("Toast: " + ShadowToast.getTextOfLatestToast())
        rows().forEach(::println)
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/phone.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Starts the app, with the media permissions already [granted] or not. */
    fun start(granted: Boolean = false): Phone {
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
        if (granted) {
            val app = RuntimeEnvironment.getApplication()
            val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
            shadowOf(app).grantPermissions(*info.requestedPermissions!!)
        }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return this
    }

    /** Answers the permission dialog that the app opened last, as the system's dialog does. */
    fun answer(grant: Boolean) {
        val phone = shadowOf(activity)
        val names = phone.lastRequestedPermission.requestedPermissions
        if (grant) shadowOf(activity.application).grantPermissions(*names)
        val answer = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val result = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { answer })
        phone.receiveResult(phone.nextStartedActivityForResult.intent, Activity.RESULT_OK, result)
        idle()
    }

    private fun nodes(): List<SemanticsNode> {
        val composeView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        return (composeView.getChildAt(0) as RootForTest).semanticsOwner.getAllSemanticsNodes(true)
    }

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    fun texts() = nodes().flatMap { it.texts() }

    /** Taps the button labelled [label] and waits until its job is over. */
    fun tap(label: String) {
        nodes().first { label in it.texts() }.config[SemanticsActions.OnClick].action!!()
        do idle() while (busy() || nodes().any { SemanticsProperties.Disabled in it.config })
    }

    private fun idle() {
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    // A background worker is busy while the app's code is on its stack.
    private fun busy() = Thread.getAllStackTraces().any { (thread, stack) ->
        thread.name.startsWith("DefaultDispatcher") && stack.any { it.className.startsWith("com.ak.addmedia.") }
    }

    /** Every row of the media library. */
    fun rows() = MediaProvider.COLLECTIONS.flatMap { collection ->
        val uri = Uri.parse("content://media/external/$collection/media")
        val resolver = activity.contentResolver
        resolver.query(uri, arrayOf("_id", "_display_name", "mime_type", "relative_path"), null, null, null)!!.use {
            generateSequence { it.takeIf { it.moveToNext() } }.map { row ->
                val item = Uri.withAppendedPath(uri, row.getString(0))
                val size = runCatching { resolver.openInputStream(item)!!.use { it.available().toLong() } }
                Row(collection, row.getString(1), row.getString(2), row.getString(3), size.getOrDefault(0), item)
            }.toList()
        }
    }
}
