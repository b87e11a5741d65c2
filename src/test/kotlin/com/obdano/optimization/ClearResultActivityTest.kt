/*
 * Runs ClearResultActivity under Robolectric with chosen Intent extras and checks what it shows
 * and what it stores. The checks cover the toolbar title, the content text, the bottom bar and
 * where it leads, and the status and time saved per feature in SharedPreferences. They also cover
 * the inner and ad events queued in SharedPreferences, the native ad slot and the WebView
 * settings. Queues are read through queued() from the log manager's test file.
 * NativeAdNetwork.fill is shared state and is restored after every test.
 */
package com.obdano.optimization

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView

import com.obdano.optimization.activity.AccelerationActivity
import com.obdano.optimization.activity.ClearResultActivity
import com.obdano.optimization.activity.CoolingActivity
import com.obdano.optimization.activity.PowerSavingActivity
import com.obdano.optimization.logreport.LogAdType
import com.obdano.optimization.logreport.LogInnerType
import com.obdano.optimization.logreport.LogInnerType.*
import com.obdano.optimization.logreport.LogReportManager
import com.sen.basic.util.SPUtils

import adnetwork.NativeAdNetwork

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * One row per screen type: the type extra, the expected title and content, the feature name inside
 * "xsql<feature>_status" and "_time", and the ocodes expected in the queue in order.
 */
private class Case(val type: Int, val title: String, val content: String, val feature: String, vararg val events: LogInnerType)

@RunWith(RobolectricTestRunner::class)
class ClearResultActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * NativeAdNetwork.fill outlives each test, so a test that turned filling off would otherwise
     * leave later tests with empty ad slots.
     */
    @After
    fun fillAds() {
        NativeAdNetwork.fill = true
    }

    /**
     * Long values go in as Long extras and every other Number as Int, so number must be given as a
     * Long, for example 1572864L. setup() returns a resumed screen with its events already queued.
     */
    private fun start(vararg extras: Pair<String, Number>): ClearResultActivity {
        val intent = Intent(app, ClearResultActivity::class.java)
        for ((name, value) in extras) {
            if (value is Long) intent.putExtra(name, value) else intent.putExtra(name, value.toInt())
        }
        return Robolectric.buildActivity(ClearResultActivity::class.java, intent).setup().get()
    }

    private fun ClearResultActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun ClearResultActivity.bottomShown() = findViewById<View>(R.id.llSuccessResultBottom).visibility == View.VISIBLE

    /**
     * The ocode of each queued inner event, oldest first. Queues are not cleared between starts
     * within a test.
     */
    private fun queuedEvents() = queued("xsqllog_crash_inner").map { it.getString("ocode") }

    private fun codes(vararg types: LogInnerType) = types.map { it.ocode }

    /**
     * A finished feature is stored with status 2 and a positive timestamp.
     */
    private fun assertStatusSaved(feature: String) {
        assertEquals(2, SPUtils.get<Int>(app, "xsql${feature}_status", 0))
        assertTrue(SPUtils.get(app, "xsql${feature}_time", 0L) > 0)
    }

    /**
     * The tap must start the expected screen and also finish this one.
     */
    private fun assertBottomOpens(activity: ClearResultActivity, next: Class<*>) {
        activity.findViewById<View>(R.id.llSuccessResultBottom).performClick()
        assertEquals(next.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    /**
     * With no type extra the garbage-cleanup screen shows. 1572864 bytes formats as 1.50MB, and no
     * inner event is queued.
     */
    @Test
    fun garbageCleanupIsTheDefaultTypeAndLeadsToAcceleration() {
        val activity = start("number" to 1572864L)
        assertEquals("垃圾清理", activity.text(R.id.tvToolBarName))
        assertEquals("已清理1.50MB空间", activity.text(R.id.tvSuccessResultContent))
        assertStatusSaved("garbage_removal")
        assertTrue(activity.bottomShown())
        assertEquals("手机正在变慢", activity.text(R.id.tvSuccessResultBottom))
        assertEquals("立即加速", activity.text(R.id.tvSuccessResultBottomButton))
        assertEquals(emptyList<String>(), queuedEvents())
        assertBottomOpens(activity, AccelerationActivity::class.java)
    }

    /**
     * Cooling queues A0101 then A0102 and points the bottom bar to power saving.
     */
    @Test
    fun coolingQueuesTwoEventsAndLeadsToPowerSaving() {
        val activity = start("type" to 1)
        assertEquals("手机降温", activity.text(R.id.tvToolBarName))
        assertEquals(codes(INAPP_SY_COOL_OVER_SHOW, INAPP_SY_COOL_OVER_ZX_SHOW), queuedEvents())
        assertStatusSaved("phone_cooling")
        assertEquals("立即省电", activity.text(R.id.tvSuccessResultBottomButton))
        assertBottomOpens(activity, PowerSavingActivity::class.java)
    }

    /**
     * The queue accumulates over the three starts. superType 1 adds A0203 alone, while no
     * superType and superType 3 each add A0201 and A0202, giving five codes.
     */
    @Test
    fun accelerationEventsFollowSuperTypeAndLeadToCooling() {
        start("type" to 2, "superType" to 1)
        assertEquals(codes(INAPP_MPHONE_SPEED_OVER), queuedEvents())
        start("type" to 2)
        start("type" to 2, "superType" to 3)
        val twoEvents = codes(INAPP_SY_SPEED_OVER_SHOW, INAPP_SY_SPEED_OVER_ZX_SHOW)
        assertEquals(codes(INAPP_MPHONE_SPEED_OVER) + twoEvents + twoEvents, queuedEvents())
        val activity = start("type" to 2)
        assertEquals("手机已加速", activity.text(R.id.tvSuccessResultContent))
        assertStatusSaved("acceleration")
        assertBottomOpens(activity, CoolingActivity::class.java)
    }

    /**
     * Types 3 to 7 hide the bottom bar. The queue is cleared before each case so only that case's
     * events are compared. Type 3 queues nothing and type 5 queues one event. number 2048 formats
     * as 2.00KB for the WeChat case.
     */
    @Test
    fun typesThreeToSevenShowTheirTextsWithoutBottomBar() {
        val cases = listOf(
            Case(3, "微信专清", "已清理2.00KB微信垃圾", "wechat_clear"),
            Case(4, "通知栏清理", "已清理1条无用通知", "notification_clear", INAPP_SY_NOTICE_OVER_SHOW, INAPP_SY_NOTICE_OVER_ZX_SHOW),
            Case(5, "短视频清理", "手机很干净", "video_clear", INAPP_DSP_OVER_ZX_SHOW),
            Case(6, "病毒查杀", "已修复3个安全问题", "virus", INAPP_SY_VIRUS_OVER_SHOW, INAPP_SY_VIRUS_OVER_ZX_SHOW),
            Case(7, "超强省电", "已关闭68个耗电应用", "power", INAPP_SAVE_OVER_SHOW, INAPP_SAVE_OVER_ZX_SHOW)
        )
        for (case in cases) {
            SPUtils.remove(app, "xsqllog_crash_inner")
            val activity = start("type" to case.type, "number" to 2048L)
            assertEquals(case.title, activity.text(R.id.tvToolBarName))
            assertEquals(case.content, activity.text(R.id.tvSuccessResultContent))
            assertFalse(activity.bottomShown())
            assertStatusSaved(case.feature)
            assertEquals(codes(*case.events), queuedEvents())
        }
    }

    /**
     * random 0 to 6 picks titles by position in this list. A missing random shows the index-0
     * content. random 7 and an unknown type such as 42 both fall back to the generic 优化完成 layout
     * without a bottom bar, and none of these starts queues an inner event.
     */
    @Test
    fun typeEightPicksTextsByRandomAndOtherValuesKeepTheLayout() {
        val titles = listOf("网络加速", "清理垃圾", "超强省电", "手机降温", "病毒查杀", "微信专清", "短视频专清")
        for ((random, title) in titles.withIndex()) {
            assertEquals(title, start("type" to 8, "random" to random).text(R.id.tvToolBarName))
        }
        assertEquals("网络加速完成 速度大幅提高", start("type" to 8).text(R.id.tvSuccessResultContent))
        for (activity in listOf(start("type" to 8, "random" to 7), start("type" to 42))) {
            assertEquals("优化完成", activity.text(R.id.tvToolBarName))
            assertEquals("手机已优化", activity.text(R.id.tvSuccessResultContent))
            assertFalse(activity.bottomShown())
        }
        assertEquals(emptyList<String>(), queuedEvents())
    }

    /**
     * The toolbar's back arrow only finishes the screen.
     */
    @Test
    fun backArrowFinishes() {
        val activity = start("type" to 5)
        activity.findViewById<View>(R.id.ivToolBarBack).performClick()
        assertTrue(activity.isFinishing)
    }

    /**
     * With filling on, the slot gets a TextView reading 广告, and trigger, load and show are queued
     * in that order, all with the slot's adcode and adtype. With filling off, the slot stays empty
     * and only trigger and fail are queued. The fail entry's data carries the network's error
     * text.
     */
    @Test
    fun nativeAdFillsTheSlotAndIsLogged() {
        val slot = start("type" to 42).findViewById<ViewGroup>(R.id.flSuccessResultAd)
        assertEquals("广告", (slot.getChildAt(0) as TextView).text)
        val ad = LogAdType.INAPP_SY_SPEED_SHOW_AD
        val steps = listOf(LogReportManager.adTrigger, LogReportManager.adLoad, LogReportManager.adShow)
        assertEquals(steps, queued("xsqllog_crash_ad").map { it.getString("type") })
        assertTrue(queued("xsqllog_crash_ad").all { it.getString("adcode") == ad.adcode && it.getString("adtype") == ad.adtype })

        SPUtils.remove(app, "xsqllog_crash_ad")
        NativeAdNetwork.fill = false
        assertEquals(0, start("type" to 0).findViewById<ViewGroup>(R.id.flSuccessResultAd).childCount)
        val failed = queued("xsqllog_crash_ad")
        assertEquals(listOf(LogReportManager.adTrigger, LogReportManager.adFail), failed.map { it.getString("type") })
        assertTrue(failed[1].getString("data").contains("no fill"))
    }

    /**
     * setWebView loads the given URL with JavaScript, automatic window opening, network images,
     * DOM storage, UTF-8 text and mixed content all enabled.
     */
    @Test
    fun setWebViewLoadsThePageWithItsSettings() {
        val activity = start("type" to 3)
        activity.setWebView("https://localhost/page.html")
        val webView = activity.findViewById<WebView>(R.id.wvSuccessResult)
        assertEquals("https://localhost/page.html", shadowOf(webView).lastLoadedUrl)
        val settings = webView.settings
        assertTrue(settings.javaScriptEnabled)
        assertTrue(settings.javaScriptCanOpenWindowsAutomatically)
        assertFalse(settings.blockNetworkImage)
        assertTrue(settings.domStorageEnabled)
        assertEquals("utf-8", settings.defaultTextEncodingName)
        assertEquals(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, settings.mixedContentMode)
    }
}
