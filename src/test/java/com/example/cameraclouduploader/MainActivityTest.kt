package com.example.cameraclouduploader

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.camera.core.ImageCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.constraintlayout.widget.ConstraintLayout
import com.github.chrisbanes.photoview.PhotoView
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.UCropActivity
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** Runs each job through MainActivity as Robolectric starts it, with the camera stand-in installed. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val mediaDir get() = app.externalMediaDirs.first().apply { mkdirs() }

    @Before
    fun installCamera() = ProcessCameraProvider.configureInstance(FakeCamera.config())

    @After
    fun shutDownCamera() {
        val provider = ProcessCameraProvider.getInstance(app)
        idleUntil { provider.isDone }
        val shutdown = provider.get().shutdownAsync()
        idleUntil { shutdown.isDone }
    }

    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(5)
        }
    }

    private fun start(grant: Boolean = true): MainActivity {
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        if (grant) idleUntil { imageCapture(activity) != null }
        return activity
    }

    private fun imageCapture(activity: MainActivity) =
        MainActivity::class.java.getDeclaredField("imageCapture").apply { isAccessible = true }.get(activity) as ImageCapture?

    private fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun shown(activity: Activity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    /** Takes a photo of a supplied 400x300 picture and returns the pending file. */
    private fun capture(activity: MainActivity): File {
        val picture = File.createTempFile("picture", ".png")
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .compress(Bitmap.CompressFormat.PNG, 100, picture.outputStream())
        FakeCamera.picture = picture.path
        activity.click(R.id.captureButton)
        idleUntil { shown(activity, R.id.photoPreview) }
        return mediaDir.listFiles()!!.single()
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun <T : View> View.find(type: Class<T>): T? =
        if (type.isInstance(this)) type.cast(this)
        else (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).find(type) } }

    @Test
    fun startBindsBackCameraUnderTheLayout() {
        val activity = start()
        listOf(R.id.previewView to PreviewView::class.java, R.id.photoPreview to PhotoView::class.java,
            R.id.buttonContainer to ConstraintLayout::class.java, R.id.photoButtonContainer to ConstraintLayout::class.java,
            R.id.captureButton to Button::class.java, R.id.okButton to Button::class.java, R.id.cancelButton to Button::class.java,
            R.id.editButton to Button::class.java, R.id.flashButton to ImageButton::class.java,
            R.id.settingsButton to ImageButton::class.java).forEach { (id, type) -> assertTrue(type.isInstance(activity.findViewById(id))) }
        assertTrue(shown(activity, R.id.previewView) && shown(activity, R.id.buttonContainer))
        assertFalse(shown(activity, R.id.photoPreview) || shown(activity, R.id.photoButtonContainer))
        assertTrue(ProcessCameraProvider.getInstance(app).get().isBound(imageCapture(activity)!!))
        assertTrue(ShadowLog.getLogsForTag("CameraX").none { it.msg == "Use case binding failed" })
    }

    @Test
    fun startWithoutCameraPermissionAsksAndFinishesOnDenial() {
        val activity = start(grant = false)
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Kamerazugriff erforderlich!", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun instructionsShowUntilOkWithTheBoxTicked() {
        for (tick in listOf(false, true)) {
            ShadowDialog.reset()
            start()
            val dialog = latestDialog()
            assertTrue(dialog.isShowing)
            assertEquals("MS-Buchhalter: Beleg erfassen", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
            dialog.window!!.decorView.find(CheckBox::class.java)!!.isChecked = tick
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertFalse(app.getSharedPreferences("AppPreferences", 0).getBoolean("showMessageBox", true))
        ShadowDialog.reset()
        start()
        assertNull(ShadowDialog.getLatestDialog())
    }
}
