// Stand-in for PhotoView (com.github.chrisbanes.photoview), which no registry here serves: an image
// view without the zoom gestures, with what the layout and MainActivity use of it.
package com.github.chrisbanes.photoview

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

class PhotoView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs)
