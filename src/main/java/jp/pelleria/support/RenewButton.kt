/*
 * Shows the reload drawable in an image view sized to the screen width. The view compares the
 * display width with a 320-pixel reference, scales itself by the same factor on both axes, and
 * adds top and left padding that grows by that factor.
 */
package jp.pelleria.support

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView
import jp.pelleria.R
import kotlin.math.roundToInt

class RenewButton (activity: Activity): ImageView(activity) {

    private val resourceId: Int = R.drawable.header_reload
    private val displayInfo: DisplayInfo = DisplayInfo(activity)

    init {
        setImageResource(resourceId)

        // 密度 (screenDpi/160) dpi ... 1.0/mdpi(160dpi):HVGA ... 320*480
        val density = this.resources.displayMetrics.density
        // Dividing by density gives the factor in density-independent units, e.g. a
        // 1080-pixel-wide display at density 3.0 gives 1080 / 320 / 3 = 1.125.
        val scale = (displayInfo.width.toFloat() / BASE_DISPLAY_WIDTH / density)

        this.scaleType = ScaleType.FIT_XY
        this.scaleX = scale
        this.scaleY = 1f * this.scaleX

        // paddings
        val paddingTop = (6 * scale * density).roundToInt()
        val paddingRight = (7 * scale * density).roundToInt()
        this.setPadding(paddingRight, paddingTop, 0, 0)
    }

    private val iconWidth: Int
        get() {
            return displayInfo.width * 46 / BASE_DISPLAY_WIDTH
        }

    private val iconHeight: Int
        get() {
            val bitmap: Bitmap = BitmapFactory.decodeResource(resources, this.resourceId)
            // Keeps the bitmap's aspect ratio at the width from iconWidth, decoding the drawable
            // again on every read.
            return (bitmap.height * iconWidth * 1.0 / bitmap.width).toInt()
        }

    companion object {
        const val BASE_DISPLAY_WIDTH: Int = 320
    }
}
