// Stand-in for uCrop's crop screen (see UCrop.kt): its crop frame opens on the whole picture and no
// gesture moves it here, so it writes the input picture to the output URI, as JPEG at the
// compression quality, and returns the way uCrop does.
package com.yalantis.ucrop

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle

class UCropActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            val input = intent.getParcelableExtra<Uri>(UCrop.EXTRA_INPUT_URI)!!
            val output = UCrop.getOutput(intent)!!
            val picture = contentResolver.openInputStream(input).use { BitmapFactory.decodeStream(it) }!!
            contentResolver.openOutputStream(output)!!.use {
                picture.compress(Bitmap.CompressFormat.JPEG, intent.getIntExtra(UCrop.EXTRA_COMPRESSION_QUALITY, 90), it)
            }
            setResult(RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output))
        } catch (e: Exception) {
            setResult(UCrop.RESULT_ERROR, Intent().putExtra(UCrop.EXTRA_ERROR, e))
        }
        finish()
    }
}
