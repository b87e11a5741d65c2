/*
 * Loads the result screen's native ad from the ad network into a container and records each step
 * in LogReportManager's ad queue under the caller's slot. The trigger event goes out before the
 * request. On load, the ad listener hears first, the ad view replaces whatever the container held,
 * and then the show event and the show listener follow. On failure, the container is emptied and
 * the error text travels in the fail event's data.
 */
package com.obdano.optimization.ad

import android.app.Activity
import android.view.View
import android.view.ViewGroup

import com.alibaba.fastjson.JSONObject
import com.obdano.optimization.logreport.LogAdType
import com.obdano.optimization.logreport.LogReportManager

import adnetwork.NativeAdNetwork

object AppAdManager {
    /**
     * Passed to every event as its ad format and placement, next to the adcode and adtype that
     * logAdType carries.
     */
    private const val NATIVE_AD_TYPE = "native"
    private const val NATIVE_PLACEMENT_ID = "result_native"

    /**
     * Asks the ad network for a native ad and puts it into [container]. Each step is logged under
     * [logAdType]: trigger, then load and show, or fail, when no ad comes and the container stays
     * empty.
     */
    fun showMatchNativeAd(container: ViewGroup, activity: Activity, logAdType: LogAdType, showListener: AppAdShowListener, adListener: AppAdListener) {
        LogReportManager.sendAdEvent(logAdType, LogReportManager.adTrigger, NATIVE_AD_TYPE, NATIVE_PLACEMENT_ID)
        NativeAdNetwork.load(activity, NATIVE_PLACEMENT_ID, object : NativeAdNetwork.Listener {
            override fun onLoaded(adView: View) {
                LogReportManager.sendAdEvent(logAdType, LogReportManager.adLoad, NATIVE_AD_TYPE, NATIVE_PLACEMENT_ID)
                adListener.onAdLoaded()
                // Cleared first so a later load replaces the earlier ad instead of stacking a
                // second view beside it.
                container.removeAllViews()
                container.addView(adView)
                LogReportManager.sendAdEvent(logAdType, LogReportManager.adShow, NATIVE_AD_TYPE, NATIVE_PLACEMENT_ID)
                showListener.onAdShow()
            }

            override fun onFailed(error: String) {
                container.removeAllViews()
                // The error is wrapped as JSON, so "no fill" becomes {"error":"no fill"}.
                val data = JSONObject().fluentPut("error", error).toString()
                LogReportManager.sendAdEvent(logAdType, LogReportManager.adFail, NATIVE_AD_TYPE, NATIVE_PLACEMENT_ID, data)
                adListener.onAdFailed(error)
            }
        })
    }
}
