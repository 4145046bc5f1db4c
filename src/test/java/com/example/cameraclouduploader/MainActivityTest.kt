/*
 * Robolectric tests that drive MainActivity through camera start-up, permission denial, the
 * instruction dialog, flash toggling, capture, OK, cancel, crop editing and sharing. Before each
 * test, setUpDevice clears the external media directory and FileProvider's root cache and installs
 * FakeCamera's configuration. start() then builds the activity and idles the main looper until the
 * activity's private imageCapture field is set. The helpers capture, crop and share run the
 * multi-step flows and return the file or intent that the assertions inspect. After each test,
 * shutDownCamera shuts the process-wide camera provider down so the next test can configure it
 * again.
 */
package com.example.cameraclouduploader

import android.Manifest
import android.app.Activity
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
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.camera.core.ImageCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.FileProvider
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.UCropActivity
import java.io.File
import org.junit.After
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
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** Each job through MainActivity as Robolectric starts it, with the camera stand-in installed. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a stored value, so it is read after setUpDevice has added the external
     * dir; read at construction, first() could find no directory.
     */
    private val mediaDir get() = app.externalMediaDirs.first()
    /**
     * get() blocks on the provider future, so use this only after start() has idled until the
     * camera is bound.
     */
    private val provider get() = ProcessCameraProvider.getInstance(app).get()

    @Before
    fun setUpDevice() {
        // Registers an external storage root so that externalMediaDirs has a first entry.
        ShadowEnvironment.addExternalDir("storage")
        // Empties the directory so that single() in capture and the file counts below see only
        // this test's files.
        mediaDir.listFiles()!!.forEach { it.delete() }
        // FileProvider keeps its roots in a static cache, and each test has a data directory of its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Must run before MainActivity asks for the provider instance, so the provider is built on
        // FakeCamera's config instead of a real device.
        ProcessCameraProvider.configureInstance(FakeCamera.config())
    }

    @After
    fun shutDownCamera() {
        // Both futures complete through main-looper callbacks, so each wait goes through idleUntil
        // rather than a blocking get().
        val future = ProcessCameraProvider.getInstance(app)
        idleUntil { future.isDone }
        val shutdown = future.get().shutdownAsync()
        idleUntil { shutdown.isDone }
    }

    /**
     * Polls done(), running everything posted to the main looper on each pass, and fails with
     * "timed out" after 10 seconds. The 5 ms sleep gives background camera threads time to post
     * their results.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(5)
        }
    }

    /**
     * With grant false, the activity only requests the permission and binds no camera, so waiting
     * for imageCapture would run into the timeout.
     */
    private fun start(grant: Boolean = true): MainActivity {
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        if (grant) idleUntil { imageCapture(activity) != null }
        return activity
    }

    /**
     * Reads the activity's private field by reflection; it stays null until the activity has bound
     * the camera.
     */
    private fun imageCapture(activity: MainActivity) =
        MainActivity::class.java.getDeclaredField("imageCapture").apply { isAccessible = true }.get(activity) as ImageCapture?

    private fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        // Idles after the click so that work the click posts has run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * True only if every id is VISIBLE; hides below needs GONE, so an INVISIBLE view satisfies
     * neither.
     */
    private fun Activity.shows(vararg ids: Int) = ids.all { findViewById<View>(it).visibility == View.VISIBLE }

    private fun Activity.hides(vararg ids: Int) = ids.all { findViewById<View>(it).visibility == View.GONE }

    /** Photographs a 400x300 picture and returns the pending file. */
    private fun capture(activity: MainActivity): File {
        val picture = File.createTempFile("picture", ".png")
        // A 400x300 landscape PNG; FakeCamera reads this file when the shutter fires.
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, picture.outputStream())
        FakeCamera.picture = picture.path
        activity.click(R.id.captureButton)
        idleUntil { activity.shows(R.id.photoPreview) }
        // single() fails if the capture stored no file or more than one.
        return mediaDir.listFiles()!!.single()
    }

    /**
     * Decodes bounds only, giving text such as "image/png 1875x2500" without loading the pixels.
     */
    private fun typeAndSize(image: File) = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        .also { BitmapFactory.decodeFile(image.path, it) }.let { "${it.outMimeType} ${it.outWidth}x${it.outHeight}" }

    /**
     * Null unless the latest dialog is showing with exactly this title; the !! on the title view
     * fails for a dialog that has none.
     */
    private fun showsDialog(title: String) = (ShadowDialog.getLatestDialog() as AlertDialog?)
        ?.takeIf { it.isShowing && it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text == title }

    private fun AlertDialog.press(button: Int) {
        getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startBindsTheBackCamera() {
        val activity = start()
        assertTrue(activity.shows(R.id.previewView, R.id.buttonContainer))
        assertTrue(activity.hides(R.id.photoPreview, R.id.photoButtonContainer))
        assertTrue(provider.isBound(imageCapture(activity)!!))
    }

    @Test
    fun startWithoutCameraAsksAndFinishesOnDenial() {
        val activity = start(grant = false)
        // Denial is simulated by passing the recorded request code and permissions back to the
        // activity with PERMISSION_DENIED.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Kamerazugriff erforderlich!", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun instructionsShowUntilOkWithTheBoxTicked() {
        // The first start dismisses the dialog unticked and the second ticks the box; the
        // preference must be false only after the ticked OK.
        for (tick in listOf(false, true)) {
            start()
            val dialog = showsDialog("MS-Buchhalter: Beleg erfassen")!!
            // The checkbox is the first child of the first child of the dialog's custom view.
            val box = (dialog.findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as ViewGroup).getChildAt(0)
            (box as CheckBox).isChecked = tick
            dialog.press(DialogInterface.BUTTON_POSITIVE)
        }
        assertFalse(app.getSharedPreferences("AppPreferences", 0).getBoolean("showMessageBox", true))
        // Clears the recorded dialog so that assertNull checks only the third start.
        ShadowDialog.reset()
        start()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun flashTogglesIconAndRebindsImageCapture() {
        val yellow = Color.rgb(255, 214, 0)
        // Samples pixel (24, 4) of the flash icon's bitmap to tell the yellow and grey icons
        // apart.
        fun icon(activity: Activity) = (activity.findViewById<ImageButton>(R.id.flashButton).drawable as BitmapDrawable).bitmap.getPixel(24, 4)
        // Without permission imageCapture is null, yet the click still turns the icon yellow and
        // only logs the uninitialized message.
        val unbound = start(grant = false)
        unbound.click(R.id.flashButton)
        assertEquals(yellow, icon(unbound))
        assertTrue(ShadowLog.getLogsForTag("ImageCapture").any { it.msg == "ImageCapture is not initialized yet!" })

        val activity = start()
        // The first click gives FLASH_MODE_ON with a yellow icon, the second FLASH_MODE_OFF with
        // grey; after each click the current ImageCapture must be bound.
        for ((mode, color) in listOf(ImageCapture.FLASH_MODE_ON to yellow, ImageCapture.FLASH_MODE_OFF to Color.rgb(96, 96, 96))) {
            activity.click(R.id.flashButton)
            assertEquals(color, icon(activity))
            assertEquals(mode, imageCapture(activity)!!.flashMode)
            assertTrue(provider.isBound(imageCapture(activity)!!))
        }
    }

    @Test
    fun captureStoresTurnedPngAndShowsIt() {
        val activity = start()
        val photo = capture(activity)
        // The name must consist of fixed-width digit fields with the literal h, s and .png; the
        // name is the failure message.
        assertTrue(photo.name, photo.name.matches(Regex("""\d\d-\d\d-\d\d_\d\d\.\d\dh_\d\ds_\d{3}\.png""")))
        // The 400x300 source is stored as a 1875x2500 PNG, which is upright with the same 3:4
        // ratio (300/400 = 1875/2500 = 0.75).
        assertEquals("image/png 1875x2500", typeAndSize(photo))
        assertEquals(2500, (activity.photoPreview.drawable as BitmapDrawable).bitmap.height)
        assertTrue(activity.shows(R.id.photoButtonContainer) && activity.hides(R.id.buttonContainer, R.id.previewView))
    }

    @Test
    fun okTurnsThePhotoIntoJpeg() {
        val activity = start()
        val photo = capture(activity)
        activity.click(R.id.okButton)
        // OK leaves exactly one file: the photo's base name with .jpg in place of .png.
        assertEquals(listOf(photo.nameWithoutExtension + ".jpg"), mediaDir.list()!!.toList())
        assertTrue(activity.shows(R.id.previewView, R.id.buttonContainer) && activity.hides(R.id.photoPreview))
    }

    @Test
    fun cancelDeletesThePhoto() {
        val activity = start()
        capture(activity)
        activity.click(R.id.cancelButton)
        assertEquals(0, mediaDir.list()!!.size)
        assertTrue(activity.shows(R.id.previewView, R.id.buttonContainer) && activity.hides(R.id.photoButtonContainer))
    }

    /** Edit, then the crop screen on the started intent, and its result back to MainActivity. */
    private fun crop(activity: MainActivity, beforeCropScreen: () -> Unit = {}): Intent {
        // The edit click records a startActivityForResult; beforeCropScreen runs before the crop
        // screen is built, so a test can remove its input there.
        activity.click(R.id.editButton)
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        beforeCropScreen()
        // Building UCropActivity with the started intent runs its onCreate, which does the crop
        // and sets the result at once.
        val cropScreen = shadowOf(Robolectric.buildActivity(UCropActivity::class.java, started).setup().get())
        // Hands the crop screen's result code and intent to MainActivity as the result of the
        // started request.
        shadowOf(activity).receiveResult(started, cropScreen.resultCode, cropScreen.resultIntent)
        return started
    }

    @Test
    fun editCropsIntoThePhotoAndShowsIt() {
        val activity = start()
        val photo = capture(activity)
        val before = activity.photoPreview.drawable
        val started = crop(activity)
        assertEquals(UCropActivity::class.java.name, started.component!!.className)
        // The crop input must be a content URI whose bytes equal cacheDir/corrected.png.
        assertEquals(File(activity.cacheDir, "corrected.png").readBytes().toList(),
            app.contentResolver.openInputStream(started.getParcelableExtra(UCrop.EXTRA_INPUT_URI)!!)!!.readBytes().toList())
        // The crop output is the photo file itself, so the crop overwrites it in place.
        assertEquals(Uri.fromFile(photo), UCrop.getOutput(started))
        assertEquals(100, started.getIntExtra(UCrop.EXTRA_COMPRESSION_QUALITY, 0))
        // After the crop, the file holds a JPEG although its name still ends in .png.
        assertEquals("image/jpeg 1875x2500", typeAndSize(photo))
        // A new drawable instance shows that the preview was reloaded from the cropped file.
        assertTrue(activity.photoPreview.drawable !== before)
    }

    @Test
    fun editReportsCropErrorsAndMissingPhotos() {
        val activity = start()
        val photo = capture(activity)
        // Deleting corrected.png before the crop screen opens makes reading the input fail, so the
        // error path must toast a message naming that file.
        crop(activity) { File(activity.cacheDir, "corrected.png").delete() }
        assertTrue(ShadowToast.getTextOfLatestToast().matches(Regex("Fehler: .*corrected.png.*")))

        // With the photo itself gone, the edit click reports the missing file and starts no crop.
        photo.delete()
        activity.click(R.id.editButton)
        assertEquals("Fehler: Bilddatei nicht gefunden!", ShadowToast.getTextOfLatestToast())
    }

    /** Stores a JPEG and a PNG and presses share; returns the intent that reached an app. */
    private fun share(activity: MainActivity, oneDrive: Boolean = true): Intent? {
        // With this on, starting an intent that no registered activity resolves throws
        // ActivityNotFoundException.
        shadowOf(app).checkActivities(true)
        if (oneDrive) {
            val component = ComponentName("com.microsoft.skydrive", "Share")
            shadowOf(app.packageManager).addActivityIfNotPresent(component)
            shadowOf(app.packageManager).addIntentFilterForActivity(component,
                IntentFilter(Intent.ACTION_SEND_MULTIPLE, "image/*").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        // The files hold plain text, not images; the share test checks only that these bytes
        // arrive through the stream URIs.
        File(mediaDir, "a.jpg").writeText("jpeg")
        File(mediaDir, "b.png").writeText("png")
        activity.click(R.id.settingsButton)
        // Null when the share started no activity.
        return shadowOf(activity).nextStartedActivityForResult?.intent
    }

    @Test
    fun shareSendsEveryImageToOneDrive() {
        val intent = share(start())!!
        assertEquals("Bildbelege werden mit OneDrive geteilt.", ShadowToast.getTextOfLatestToast())
        assertEquals("${Intent.ACTION_SEND_MULTIPLE} image/* com.microsoft.skydrive", "${intent.action} ${intent.type} ${intent.`package`}")
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Each stream URI is read back through the content resolver; the texts are sorted because
        // the order of the files is not fixed.
        val texts = intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
            .map { app.contentResolver.openInputStream(it)!!.reader().readText() }
        assertEquals(listOf("jpeg", "png"), texts.sorted())
    }

    @Test
    fun shareReportsNoImagesAndNoOneDrive() {
        val activity = start()
        activity.click(R.id.settingsButton)
        assertEquals("Keine Bilder gefunden", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        // Same activity, now with no matching activity registered, so nothing is started and the
        // toast names the missing app.
        assertNull(share(activity, oneDrive = false))
        assertEquals("OneDrive-App nicht installiert.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun returnFromShareOffersToClearTheImages() {
        val activity = start()
        // NEGATIVE keeps both files written by share (2 left), POSITIVE deletes them (0 left); the
        // second pass writes the two files again first.
        for ((button, left) in listOf(DialogInterface.BUTTON_NEGATIVE to 2, DialogInterface.BUTTON_POSITIVE to 0)) {
            // Returns from the share with RESULT_CANCELED and no data, which must still bring up
            // the clear-storage dialog.
            shadowOf(activity).receiveResult(share(activity), Activity.RESULT_CANCELED, null)
            val dialog = showsDialog("Bildspeicher leeren")!!
            // The dialog is not cancelable, so only its buttons can dismiss it.
            assertFalse(shadowOf(dialog).isCancelable)
            dialog.press(button)
            assertEquals(left, mediaDir.list()!!.size)
        }
        assertEquals("Bilder wurden gelöscht.", ShadowToast.getTextOfLatestToast())
    }
}
