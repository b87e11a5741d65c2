/*
 * Stand-in for the native ad network, an ad service that is not rebuilt here. It lets the app's
 * own ad code (ad/AppAdManager) run: a request is answered at once with a plain placeholder view,
 * one solid shape with the word 广告 on it.
 */
package adnetwork

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.TextView

object NativeAdNetwork {
    /**
     * Whether requests get an ad. Only a test's own call sets it to false.
     */
    var fill = true

    interface Listener {
        fun onLoaded(adView: View)

        fun onFailed(error: String)
    }

    fun load(context: Context, placementId: String, listener: Listener) {
        if (!fill) {
            listener.onFailed("no fill: $placementId")
            return
        }
        listener.onLoaded(TextView(context).apply {
            text = "广告"
            textSize = 18f
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor("#6A1B9A"))
            setPadding(0, 64, 0, 64)
        })
    }
}
