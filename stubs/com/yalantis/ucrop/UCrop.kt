// Stand-in for uCrop's UCrop (com.yalantis.ucrop), served only as 2.2.0, which lacks
// Options.setActiveControlsWidgetColor and needs the old support library: the members that
// MainActivity calls, carrying the request and the result in intent extras.
package com.yalantis.ucrop

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

class UCrop private constructor(source: Uri, destination: Uri) {
    private val extras = Bundle().apply {
        putParcelable(EXTRA_INPUT_URI, source)
        putParcelable(EXTRA_OUTPUT_URI, destination)
    }

    fun withOptions(options: Options) = apply { extras.putAll(options.optionBundle) }

    fun getIntent(context: Context) = Intent(context, UCropActivity::class.java).putExtras(extras)

    class Options {
        val optionBundle = Bundle()

        fun setCompressionQuality(quality: Int) = optionBundle.putInt(EXTRA_COMPRESSION_QUALITY, quality)
        fun setToolbarTitle(title: String?) = optionBundle.putString("$PREFIX.ToolbarTitle", title)
        fun setToolbarColor(color: Int) = optionBundle.putInt("$PREFIX.ToolbarColor", color)
        fun setToolbarWidgetColor(color: Int) = optionBundle.putInt("$PREFIX.ToolbarWidgetColor", color)
        fun setActiveControlsWidgetColor(color: Int) = optionBundle.putInt("$PREFIX.ActiveControlsWidgetColor", color)
        fun setCropFrameColor(color: Int) = optionBundle.putInt("$PREFIX.CropFrameColor", color)
        fun setCropGridColor(color: Int) = optionBundle.putInt("$PREFIX.CropGridColor", color)
        fun setHideBottomControls(hide: Boolean) = optionBundle.putBoolean("$PREFIX.HideBottomControls", hide)
        fun setFreeStyleCropEnabled(enabled: Boolean) = optionBundle.putBoolean("$PREFIX.FreeStyleCrop", enabled)
    }

    companion object {
        /**
         * The stub sets this to RESULT_FIRST_USER (1), whereas uCrop defines RESULT_ERROR as 96;
         * code that compares with the literal value behaves differently.
         */
        const val RESULT_ERROR = Activity.RESULT_FIRST_USER
        private const val PREFIX = "com.yalantis.ucrop"
        const val EXTRA_INPUT_URI = "$PREFIX.InputUri"
        const val EXTRA_OUTPUT_URI = "$PREFIX.OutputUri"
        const val EXTRA_ERROR = "$PREFIX.Error"
        const val EXTRA_COMPRESSION_QUALITY = "$PREFIX.CompressionQuality"

        @JvmStatic
        fun of(source: Uri, destination: Uri) = UCrop(source, destination)

        @JvmStatic
        fun getOutput(intent: Intent): Uri? = intent.getParcelableExtra(EXTRA_OUTPUT_URI)

        @JvmStatic
        fun getError(result: Intent) = result.getSerializableExtra(EXTRA_ERROR) as Throwable?
    }
}
