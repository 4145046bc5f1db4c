// Stand-in for the camera device, which these machines lack: a CameraXConfig with one back camera
// behind the real CameraX. Install it with ProcessCameraProvider.configureInstance(FakeCamera.config())
// before MainActivity starts; each capture then delivers the picture file `picture` (PNG or JPEG).
package com.example.cameraclouduploader

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.util.Size
import android.view.Surface
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraXConfig
import androidx.camera.core.ImageProxy
import androidx.camera.core.ImageReaderProxyProvider
import androidx.camera.core.ImmutableImageInfo
import androidx.camera.core.UseCase
import androidx.camera.core.impl.CameraControlInternal
import androidx.camera.core.impl.CameraDeviceSurfaceManager
import androidx.camera.core.impl.CameraFactory
import androidx.camera.core.impl.CameraInfoInternal
import androidx.camera.core.impl.CameraInternal
import androidx.camera.core.impl.CaptureConfig
import androidx.camera.core.impl.ConstantObservable
import androidx.camera.core.impl.ImageCaptureConfig
import androidx.camera.core.impl.ImageReaderProxy
import androidx.camera.core.impl.MutableOptionsBundle
import androidx.camera.core.impl.Quirks
import androidx.camera.core.impl.SessionConfig
import androidx.camera.core.impl.StreamSpec
import androidx.camera.core.impl.SurfaceConfig
import androidx.camera.core.impl.SurfaceStreamSpecQueryResult
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.UseCaseConfig
import androidx.camera.core.impl.UseCaseConfigFactory
import androidx.camera.core.impl.utils.futures.Futures
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.util.concurrent.Executor

object FakeCamera {
    /** The picture file that the camera sees; -Dfakecamera.picture sets it too. */
    var picture: String? = System.getProperty("fakecamera.picture")

    /**
     * Every stream gets this one 640x480 size from the surface manager below, whereas CameraX on a
     * device picks sizes from the camera's supported outputs.
     */
    private val SIZE = Size(640, 480)
    private val NONE = Any()
    private var shutter: () -> Unit = {}

    /** A [T] that answers from [answer], else from [delegate], else its default method, else a neutral value. */
    private inline fun <reified T> stub(delegate: Any? = null, crossinline answer: (String, Array<Any?>) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { proxy, method, args ->
            val a = args ?: emptyArray()
            val answered = when (method.name) {
                "equals" -> proxy === a[0]
                "hashCode" -> System.identityHashCode(proxy)
                else -> answer(method.name, a)
            }
            when {
                answered !== NONE -> answered
                delegate != null -> method.invoke(delegate, *a)
                method.isDefault -> InvocationHandler.invokeDefault(proxy, method, *a)
                else -> when (method.returnType) {
                    java.lang.Boolean.TYPE -> false
                    Integer.TYPE -> 0
                    List::class.java -> emptyList<Any>()
                    Set::class.java -> emptySet<Any>()
                    else -> null
                }
            }
        } as T

    fun config(): CameraXConfig {
        val info = stub<CameraInfoInternal> { name, _ ->
            when (name) {
                "getCameraId" -> "0"
                "getLensFacing" -> CameraSelector.LENS_FACING_BACK
                "getImplementationType" -> CameraInfo.IMPLEMENTATION_TYPE_FAKE
                "getCameraQuirks" -> Quirks(emptyList())
                "getSensorRect" -> Rect(0, 0, SIZE.width, SIZE.height)
                else -> NONE
            }
        }
        val control = stub<CameraControlInternal>(CameraControlInternal.DEFAULT_EMPTY_INSTANCE) { name, args ->
            if (name != "submitStillCaptureRequests") NONE else {
                shutter()
                // Sends nothing to a device: it fires the shutter and completes at once with one
                // null per request, whereas CameraX's own camera control completes only after the
                // camera has captured.
                Futures.immediateFuture(List((args[0] as List<*>).size) { null })
            }
        }
        val camera = stub<CameraInternal> { name, args ->
            when (name) {
                "getCameraInfoInternal" -> info
                "getCameraControlInternal" -> control
                "getCameraState" -> ConstantObservable.withValue(CameraInternal.State.OPEN)
                "release" -> Futures.immediateFuture(null)
                "attachUseCases" -> (args[0] as Collection<*>).forEach {
                    (it as UseCase).onSessionStart()
                    it.onCameraControlReady()
                }
                else -> NONE
            }
        }
        return CameraXConfig.Builder()
            .setCameraFactoryProvider { _, _, _, _, _, _ ->
                stub<CameraFactory> { name, _ ->
                    when (name) {
                        "getCamera" -> camera
                        "getAvailableCameraIds" -> setOf("0")
                        "getCameraCoordinator" -> stub<androidx.camera.core.concurrent.CameraCoordinator> { _, _ -> NONE }
                        else -> NONE
                    }
                }
            }
            .setDeviceSurfaceManagerProvider { _, _, _ ->
                stub<CameraDeviceSurfaceManager> { name, args ->
                    when (name) {
                        "getSuggestedStreamSpecs" -> SurfaceStreamSpecQueryResult(
                            (args[3] as Map<*, *>).keys.associate { it as UseCaseConfig<*> to StreamSpec.builder(SIZE).build() },
                            emptyMap(), 30)
                        "transformSurfaceConfig" ->
                            SurfaceConfig.create(SurfaceConfig.getConfigType(args[2] as Int), SurfaceConfig.ConfigSize.PREVIEW)
                        else -> NONE
                    }
                }
            }
            .setUseCaseConfigFactoryProvider {
                UseCaseConfigFactory { _, _ ->
                    MutableOptionsBundle.create().apply {
                        // These unpackers do nothing, so session and capture options never become
                        // device requests, unlike the unpackers of CameraX's Camera2
                        // implementation.
                        insertOption(UseCaseConfig.OPTION_SESSION_CONFIG_UNPACKER, SessionConfig.OptionUnpacker { _, _, _ -> })
                        insertOption(UseCaseConfig.OPTION_CAPTURE_CONFIG_UNPACKER, CaptureConfig.OptionUnpacker { _, _ -> })
                        insertOption(ImageCaptureConfig.OPTION_IMAGE_READER_PROXY_PROVIDER,
                            ImageReaderProxyProvider { width, height, format, maxImages, _ -> reader(width, height, format, maxImages) })
                    }
                }
            }
            .build()
    }

    /** ImageCapture's image reader: the shutter hands it the picture, as a JPEG image. */
    private fun reader(width: Int, height: Int, format: Int, maxImages: Int): ImageReaderProxy {
        var listener: ImageReaderProxy.OnImageAvailableListener? = null
        var executor: Executor? = null
        var pending: ImageProxy? = null
        lateinit var reader: ImageReaderProxy
        reader = stub { name, args ->
            when (name) {
                "getWidth" -> width
                "getHeight" -> height
                "getMaxImages" -> maxImages
                "getSurface" -> Surface()
                "setOnImageAvailableListener" -> {
                    listener = args[0] as ImageReaderProxy.OnImageAvailableListener
                    executor = args[1] as Executor
                    null
                }
                "acquireLatestImage", "acquireNextImage" -> pending.also { pending = null }
                else -> NONE
            }
        }
        if (format == ImageFormat.JPEG) shutter = {
            pending = jpegImage(width, height)
            executor!!.execute { listener!!.onImageAvailable(reader) }
        }
        return reader
    }

    private fun jpegImage(width: Int, height: Int): ImageProxy {
        var bytes = File(picture!!).readBytes()
        if (bytes[0] != 0xFF.toByte() || bytes[1] != 0xD8.toByte()) {
            val jpeg = ByteArrayOutputStream()
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size).compress(Bitmap.CompressFormat.JPEG, 95, jpeg)
            bytes = jpeg.toByteArray()
        }
        val plane = stub<ImageProxy.PlaneProxy> { name, _ -> if (name == "getBuffer") ByteBuffer.wrap(bytes) else NONE }
        // Timestamp and rotation are fixed at 0, whereas images from a device carry their capture
        // time and rotation.
        val imageInfo = ImmutableImageInfo.create(TagBundle.emptyBundle(), 0L, 0, Matrix(), 0)
        return stub { name, _ ->
            when (name) {
                "getFormat" -> ImageFormat.JPEG
                "getWidth" -> width
                "getHeight" -> height
                "getPlanes" -> arrayOf(plane)
                "getImageInfo" -> imageInfo
                else -> NONE
            }
        }
    }
}
