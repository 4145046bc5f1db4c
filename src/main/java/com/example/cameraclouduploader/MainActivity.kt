/*
 * Runs a single-screen receipt camera. It asks for camera permission, binds a CameraX preview and
 * capture use case to the back camera, and saves each shot into the app's first external media
 * directory. After a capture, showCamera flips the screen from the live preview to a zoomable
 * review view. There the image can be cropped with uCrop, kept (converted from PNG to JPEG) or
 * discarded. currentPhotoPath is the shared state linking a capture to the review buttons and the
 * crop flow. Sharing sends every stored image to one fixed target app in a single multi-item
 * intent, and on return the user is asked whether to delete all stored images.
 */
package com.example.cameraclouduploader

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.Surface
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.github.chrisbanes.photoview.PhotoView
import com.yalantis.ucrop.UCrop
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MainActivity : ComponentActivity() {
    /**
     * Null until the provider listener in startCamera runs. takePhoto and updateImageCapture
     * return early while it is null, and each flash toggle after binding replaces it with a new
     * instance.
     */
    private var imageCapture: ImageCapture? = null
    private lateinit var cameraExecutor: ExecutorService
    private lateinit var shareLauncher: ActivityResultLauncher<Intent>
    private lateinit var requestPermissionLauncher: ActivityResultLauncher<String>
    /**
     * startCamera reads this when it builds the capture use case, so a toggle made before the
     * camera is bound still applies to the first bind.
     */
    private var isFlashOn = false
    /**
     * Path of the image under review. takePhoto sets it before the capture completes, the OK
     * button moves it to the .jpg path, and cancel and crop read it. Those buttons only become
     * visible after showCamera(false), which runs after takePhoto has set it.
     */
    private lateinit var currentPhotoPath: String
    private lateinit var buttonContainer: ConstraintLayout
    private lateinit var previewView: PreviewView
    lateinit var photoPreview: PhotoView
    private lateinit var photoButtonContainer: ConstraintLayout
    private lateinit var sharedPreferences: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val captureButton = findViewById<Button>(R.id.captureButton)
        val flashButton = findViewById<ImageButton>(R.id.flashButton)
        val shareButton = findViewById<ImageButton>(R.id.settingsButton)
        buttonContainer = findViewById(R.id.buttonContainer)
        previewView = findViewById(R.id.previewView)
        val previewOk = findViewById<Button>(R.id.okButton)
        val previewCancel = findViewById<Button>(R.id.cancelButton)
        val previewCut = findViewById<Button>(R.id.editButton)
        photoPreview = findViewById(R.id.photoPreview)
        photoButtonContainer = findViewById(R.id.photoButtonContainer)


        // After returning from the share target, offer to clear the stored images
        shareLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            showDeleteConfirmationDialog()
        }

        // When permission was missing at launch, the camera starts only from this callback. A
        // refusal shows a toast and closes the activity.
        requestPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                startCamera()
            } else {
                Toast.makeText(this, "Kamerazugriff erforderlich!", Toast.LENGTH_SHORT).show()
                finish()
            }
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissionLauncher.launch(Manifest.permission.CAMERA)
        } else {
            startCamera()
        }

        cameraExecutor = Executors.newSingleThreadExecutor()

        flashButton.setOnClickListener {
            isFlashOn = !isFlashOn
            val flashMode = if (isFlashOn) ImageCapture.FLASH_MODE_ON else ImageCapture.FLASH_MODE_OFF
            flashButton.setImageResource(
                if (isFlashOn) R.drawable.ic_flashontz else R.drawable.ic_flashofftz
            )
            // isFlashOn and the icon change before this call. If the camera is not bound yet, the
            // call only logs and returns, and startCamera binds with the mode isFlashOn names.
            updateImageCapture(flashMode)
        }

        captureButton.setOnClickListener {
            takePhoto()
        }

        shareButton.setOnClickListener {
            shareImagesWithOneDrive()
        }

        // Store the captured PNG as JPEG and remove the PNG
        previewOk.setOnClickListener {
            val loadedImageFile = File(currentPhotoPath)
            val folderPath = loadedImageFile.parent
            // Only the extension changes, so photo.png becomes photo.jpg in the same folder.
            // Quality 100 is the highest JPEG quality.
            val imageName = loadedImageFile.nameWithoutExtension + ".jpg"
            val newImageFile = File(folderPath, imageName)
            val bitmap = BitmapFactory.decodeFile(loadedImageFile.absolutePath)
            val written = FileOutputStream(newImageFile).use { fos ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            }
            // The PNG is deleted only when compress reports success, so a failed write leaves it
            // in place. currentPhotoPath moves to the .jpg path either way.
            if (written && loadedImageFile.exists()) {
                loadedImageFile.delete()
            }
            currentPhotoPath = newImageFile.absolutePath
            showCamera(true)
        }

        // Removes whatever file currentPhotoPath names, whether that is the raw capture or a crop
        // result that uCrop wrote over it.
        previewCancel.setOnClickListener {
            deleteMediaFile(currentPhotoPath)
            showCamera(true)
        }

        previewCut.setOnClickListener {
            cutImage(currentPhotoPath)
        }

        // The "showMessageBox" flag defaults to true, so the instructions appear on every launch
        // until the user ticks the checkbox and presses OK.
        sharedPreferences = getSharedPreferences("AppPreferences", MODE_PRIVATE)
        if (sharedPreferences.getBoolean("showMessageBox", true)) {
            showMessageBox()
        }
    }

    /**
     * Two exclusive modes. true shows the live preview and capture controls; false shows the
     * captured image with its OK, cancel and edit buttons. GONE rather than INVISIBLE means the
     * hidden views take no layout space.
     */
    fun showCamera(showCamera: Boolean) {
        if (!showCamera) {
            photoPreview.visibility = View.VISIBLE
            photoButtonContainer.visibility = View.VISIBLE
            buttonContainer.visibility = View.GONE
            previewView.visibility = View.GONE
        } else {
            photoPreview.visibility = View.GONE
            photoButtonContainer.visibility = View.GONE
            buttonContainer.visibility = View.VISIBLE
            previewView.visibility = View.VISIBLE
        }
    }

    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor once the provider future has completed, so get()
        // returns at once and views may be touched here.
        cameraProviderFuture.addListener({
            val cameraProvider = cameraProviderFuture.get()

            val preview = Preview.Builder().build()
            preview.setSurfaceProvider(findViewById<PreviewView>(R.id.previewView).surfaceProvider)

            imageCapture = ImageCapture.Builder()
                .setFlashMode(if (isFlashOn) ImageCapture.FLASH_MODE_ON else ImageCapture.FLASH_MODE_OFF)
                .setTargetRotation(Surface.ROTATION_180)
                .build()

            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

            try {
                // unbindAll clears any use cases bound earlier to this lifecycle, so each call
                // ends with exactly this preview and this capture bound.
                cameraProvider.unbindAll()
                cameraProvider.bindToLifecycle(
                    this,
                    cameraSelector,
                    preview,
                    imageCapture
                )
            } catch (exc: Exception) {
                Log.e("CameraX", "Use case binding failed", exc)
            }
        }, ContextCompat.getMainExecutor(this))
    }

    // Replaces the bound ImageCapture use case with one using the given flash mode
    private fun updateImageCapture(flashMode: Int) {
        if (imageCapture == null) {
            Log.e("ImageCapture", "ImageCapture is not initialized yet!")
            return
        }

        val newImageCapture = ImageCapture.Builder()
            .setFlashMode(flashMode)
            .build()

        val cameraProvider = ProcessCameraProvider.getInstance(this).get()
        try {
            // Only the old capture use case is unbound, so the preview bound in startCamera keeps
            // running while the new capture is bound beside it.
            cameraProvider.unbind(imageCapture!!)

            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
            cameraProvider.bindToLifecycle(this, cameraSelector, newImageCapture)

            // The field is replaced only after the new use case has been bound.
            imageCapture = newImageCapture

            Log.d("ImageCapture", "ImageCapture updated with flash mode: $flashMode")
        } catch (exc: Exception) {
            Log.e("ImageCapture", "Failed to update ImageCapture", exc)
        }
    }

    /**
     * Rotates around the origin with a matrix. createBitmap recomputes the bounds, so a 90° turn
     * swaps the dimensions: 2500x1875 becomes 1875x2500. The final true turns on filtering.
     */
    fun rotateBitmapManually(bitmap: Bitmap, degrees: Float): Bitmap {
        val matrix = Matrix().apply {
            postRotate(degrees)
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    // Scales the bitmap so that its longer side equals maxDimension
    fun resizeBitmap(bitmap: Bitmap, maxDimension: Int): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        // The factor is set by the longer side. For 4000x3000 with 2500 it is 0.625, giving
        // 2500x1875. Smaller images are enlarged too: 2000x1500 gives 1.25, so 2500x1875. toInt
        // truncates, which can lose a pixel on the short side.
        val scalingFactor = maxDimension.toFloat() / maxOf(width, height)
        val newWidth = (width * scalingFactor).toInt()
        val newHeight = (height * scalingFactor).toInt()
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
    }

    private fun takePhoto() {
        if (imageCapture == null) {
            Log.e("ImageCapture", "ImageCapture is not initialized yet!")
            return
        }

        // firstOrNull yields null when no external media directory is available. When one exists,
        // it is created if missing.
        val mediaDir = getExternalMediaDirs().firstOrNull()?.apply {
            if (!exists()) mkdirs()
        }

        // The name is built from the current time: two-digit year, month and day, then hour.minute
        // followed by a literal h, seconds followed by a literal s, and milliseconds. The
        // milliseconds keep shots taken in the same second apart.
        val timestamp = SimpleDateFormat("yy-MM-dd_HH.mm'h'_ss's'_SSS", Locale.getDefault()).format(Date())
        val photoFile = File(mediaDir, "$timestamp.png")

        // Set before the capture so the review buttons find the file once onImageSaved switches
        // the view.
        currentPhotoPath = photoFile.absolutePath
        val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile).build()
        imageCapture!!.takePicture(
            outputOptions,
            ContextCompat.getMainExecutor(this),
            object : ImageCapture.OnImageSavedCallback {
                // Runs on the main executor. The file written by CameraX is decoded, scaled to
                // 2500 px on its longer side, turned 90°, and written back to the same path as
                // PNG, so the stored file matches the bitmap shown for review.
                override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                    val bitmap = BitmapFactory.decodeFile(photoFile.absolutePath)
                    val resizedBitmap = resizeBitmap(bitmap, 2500)
                    val rotatedBitmap = rotateBitmapManually(resizedBitmap, 90f)
                    FileOutputStream(photoFile).use { fos ->
                        rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                    }
                    photoPreview.setImageBitmap(rotatedBitmap)
                    showCamera(false)
                }
                // On failure the screen stays in camera mode.
                override fun onError(exception: ImageCaptureException) {
                    exception.printStackTrace()
                    Toast.makeText(this@MainActivity, "Fehler: ${exception.message}", Toast.LENGTH_LONG).show()
                }
            }
        )
    }

    /**
     * The extension check is case-sensitive, so a file named IMG.JPG is neither listed nor
     * deleted. listFiles returns null for an unreadable directory, which the safe call skips.
     * Individual delete results are ignored.
     */
    private fun deleteAllImages() {
        val mediaDir = getExternalMediaDirs().firstOrNull()
        if (mediaDir != null && mediaDir.exists()) {
            val files = mediaDir.listFiles { file ->
                file.extension in listOf("jpg", "jpeg", "png")
            }
            files?.forEach { file -> file.delete() }
        }
    }

    /**
     * The only precondition is that the media directory exists; the path is not checked to lie
     * inside it. Every outcome is only logged, with nothing shown to the user.
     */
    private fun deleteMediaFile(filePath: String) {
        val mediaDir = getExternalMediaDirs().firstOrNull()

        if (mediaDir != null && mediaDir.exists()) {
            val fileToDelete = File(filePath)
            if (fileToDelete.exists() && fileToDelete.isFile) {
                if (fileToDelete.delete()) {
                    Log.d("DELETE_FILE", "File deleted: ${fileToDelete.absolutePath}")
                } else {
                    Log.d("DELETE_FILE", "Failed to delete file: ${fileToDelete.absolutePath}")
                }
            } else {
                Log.d("DELETE_FILE", "File does not exist: ${fileToDelete.absolutePath}")
            }
        } else {
            Log.d("DELETE_FILE", "Media directory does not exist or could not be found.")
        }
    }

    /**
     * The checkbox is saved only from the OK button. Dismissing the dialog any other way leaves
     * the flag true, so the dialog returns on the next onCreate.
     */
    private fun showMessageBox() {
        val builder = AlertDialog.Builder(this)
        val checkBoxLayout = LinearLayout(this)
        checkBoxLayout.orientation = LinearLayout.VERTICAL
        val checkBox = CheckBox(this)
        checkBox.text = "Nicht mehr anzeigen"
        checkBoxLayout.addView(checkBox)
        builder.setTitle("MS-Buchhalter: Beleg erfassen")
            .setMessage(
                Html.fromHtml(
                """
                <ol>
                    <li>Klicken auf <b>'Aufnahme'</b>, um ein Belegbild zu erstellen.</li>
                    <li>Bild <b>'speichern'</b>.</li>
                    <li>Teilen aller Bilder mit dem <b>'Teilen'</b>-Symbol an OneDrive.</li>
                    <li>Stellen Sie in MS-Buchhalter das Verzeichnis mit gescannten Belegbildern auf OneDrive ein.</li>
                </ol>
                """, Html.FROM_HTML_MODE_LEGACY)
            )
            .setView(checkBoxLayout)
            .setPositiveButton("OK") { _, _ ->
                if (checkBox.isChecked) {
                    sharedPreferences.edit().putBoolean("showMessageBox", false).apply()
                }
            }
            .show()
    }

    /**
     * Uses the same filter as deleteAllImages, so sharing and deletion act on the same set of
     * files. A missing or unreadable directory gives an empty list.
     */
    private fun getAllImagesFromDirectory(): List<File> {
        val mediaDir = getExternalMediaDirs().firstOrNull() ?: return emptyList()
        val files = mediaDir.listFiles { file ->
            file.extension in listOf("jpg", "jpeg", "png")
        } ?: return emptyList()
        return files.toList()
    }

    private fun shareImagesWithOneDrive() {
        val imageFiles = getAllImagesFromDirectory()
        if (imageFiles.isEmpty()) {
            Toast.makeText(this, "Keine Bilder gefunden", Toast.LENGTH_SHORT).show()
            return
        }

        Toast.makeText(this, "Bildbelege werden mit OneDrive geteilt.", Toast.LENGTH_SHORT).show()
        // Each file becomes a content URI under this app's FileProvider authority.
        // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app open those URIs.
        val uris = imageFiles.map { file ->
            FileProvider.getUriForFile(this, "${packageName}.provider", file)
        }

        val intent = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
            type = "image/*"
            putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Fixing the package skips the chooser. If that app is not installed, launch throws
            // and the catch shows a toast instead.
            setPackage("com.microsoft.skydrive")
        }

        try {
            // Because the intent goes through shareLauncher, the deletion dialog appears when the
            // user comes back, whatever the result code.
            shareLauncher.launch(intent)
        } catch (e: Exception) {
            Toast.makeText(this, "OneDrive-App nicht installiert.", Toast.LENGTH_SHORT).show()
        }
    }

    private fun showDeleteConfirmationDialog() {
        // The dialog cannot be cancelled, so the user must answer. Only "Ja" deletes, through
        // deleteAllImages.
        AlertDialog.Builder(this)
            .setTitle("Bildspeicher leeren")
            .setMessage("Bitte Bilder nach erfolgreicher Übertragung immer im temporären Speicher der App löschen.\n(Sonst werden Sie bei der nächsten Übertragung erneut gesendet.)\n\nAlle vorhandenen Bilder löschen?")
            .setPositiveButton("Ja") { _, _ ->
                deleteAllImages()
                Toast.makeText(this, "Bilder wurden gelöscht.", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Nein", null)
            .setCancelable(false)
            .show()
    }

    override fun onDestroy() {
        super.onDestroy()
        cameraExecutor.shutdown()
    }

    private fun cutImage(filePath: String) {
        startCrop(filePath)
    }

    /**
     * Registered as a property initializer, so registration happens while the activity is
     * constructed, before it starts, as the Activity Result API requires. On RESULT_OK uCrop has
     * already written the crop over the original file, so the review view shows it and the OK and
     * cancel buttons then act on the cropped file. Any other result, such as backing out, changes
     * nothing.
     */
    private val cropImageLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            val resultUri = result.data?.let { UCrop.getOutput(it) }
            resultUri?.let {
                photoPreview.setImageURI(it)
            }
        } else if (result.resultCode == UCrop.RESULT_ERROR) {
            val cropError = result.data?.let { UCrop.getError(it) }
            Toast.makeText(this, "Fehler: ${cropError?.message}", Toast.LENGTH_LONG).show()
        }
    }

    // Copies the image to the cache and opens uCrop on the copy, writing the result over the original file
    private fun startCrop(imagePath: String) {
        try {
            val file = File(imagePath)
            if (!file.exists()) {
                Toast.makeText(this, "Fehler: Bilddatei nicht gefunden!", Toast.LENGTH_LONG).show()
                return
            }

            // The image is re-encoded into a fixed cache file that each crop overwrites. This
            // gives uCrop a source separate from the destination it writes.
            val originalBitmap = BitmapFactory.decodeFile(imagePath)
            val correctedFile = File(cacheDir, "corrected.png")
            FileOutputStream(correctedFile).use { out ->
                originalBitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            }

            // This authority is written out literally. The sharing code builds its authority from
            // packageName.
            val correctedUri = FileProvider.getUriForFile(
                this,
                "com.example.cameraclouduploader.provider",
                correctedFile
            )

            val destinationUri = Uri.fromFile(file)

            val options = UCrop.Options().apply {
                setCompressionQuality(100)
                setToolbarTitle("Bild zuschneiden")
                setToolbarColor(ContextCompat.getColor(this@MainActivity, R.color.turquoise))
                setToolbarWidgetColor(ContextCompat.getColor(this@MainActivity, R.color.white))
                setActiveControlsWidgetColor(ContextCompat.getColor(this@MainActivity, R.color.white))
                setCropFrameColor(ContextCompat.getColor(this@MainActivity, R.color.white))
                setCropGridColor(ContextCompat.getColor(this@MainActivity, R.color.gray))
                // With the bottom controls hidden and free-style cropping enabled, the frame can
                // be dragged to any aspect ratio.
                setHideBottomControls(true)
                setFreeStyleCropEnabled(true)
            }

            // Grants read access on the cache URI to this app's own package, in which the uCrop
            // activity runs.
            grantUriPermission(packageName, correctedUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)

            val uCropIntent = UCrop.of(correctedUri, destinationUri)
                .withOptions(options)
                .getIntent(this)

            cropImageLauncher.launch(uCropIntent)
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Fehler beim Starten von uCrop: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}
