/*
 * Opens ClearResultActivity under Robolectric with Intent extras taken from system properties,
 * then prints the toolbar title, the content text, the bottom bar and the ad slot. It can then tap
 * the bottom bar or the back arrow and print which screen opened and whether this one is
 * finishing. When an oaid is given, it is stored first and the main looper is advanced past the
 * log timer's 10 s mark. Afterwards the main looper keeps being drained so the server's answers,
 * handed back from the I/O thread, get processed.
 */
package com.obdano.optimization

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.obdano.optimization.activity.ClearResultActivity
import com.sen.basic.util.SPUtils

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

import java.time.Duration

/**
 * Starts the app in its host, Robolectric: opens the result screen with the Intent extras given as
 * -Dtype, -Dnumber, -DsuperType and -Drandom, as another screen of the app would, and prints what
 * a person sees. -Dclick=bottom or -Dclick=back taps the bottom bar or the back arrow. -Doaid=...
 * stores "xsqluser_oaid" and lets 10 s pass, so the log timer uploads the queued events.
 * Its name matches no test pattern, so only -Dtest=AppStart runs it (see README.md).
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // When set, Log output is routed to stdout so the ApiModel answer lines appear. The value
        // is stored under the key the log timer checks before uploading.
        val oaid = System.getProperty("oaid")
        if (oaid != null) {
            ShadowLog.stream = System.out
            SPUtils.put(app, "xsqluser_oaid", oaid)
        }
        val intent = Intent(app, ClearResultActivity::class.java)
        // type, superType and random go as Int extras and number as Long. A property that is not a
        // number makes toInt or toLong throw NumberFormatException.
        for (name in listOf("type", "superType", "random")) {
            System.getProperty(name)?.let { intent.putExtra(name, it.toInt()) }
        }
        System.getProperty("number")?.let { intent.putExtra("number", it.toLong()) }

        // setup() drives create, start, resume and visible, so the texts are set, the events are
        // queued and the ad has been requested before anything prints.
        val activity = Robolectric.buildActivity(ClearResultActivity::class.java, intent).setup().get()
        fun text(id: Int) = activity.findViewById<TextView>(id).text
        println("标题: " + text(R.id.tvToolBarName))
        println("内容: " + text(R.id.tvSuccessResultContent))
        if (activity.findViewById<View>(R.id.llSuccessResultBottom).visibility == View.VISIBLE) {
            println("底栏: " + text(R.id.tvSuccessResultBottom) + " / " + text(R.id.tvSuccessResultBottomButton))
        } else {
            println("底栏: 隐藏")
        }
        val ad = activity.findViewById<ViewGroup>(R.id.flSuccessResultAd)
        // Prints 空 for an empty slot and the text when the ad is a TextView. Any other view prints
        // via its toString.
        println("广告位: " + if (ad.childCount == 0) "空" else (ad.getChildAt(0) as? TextView)?.text ?: ad.getChildAt(0))

        when (System.getProperty("click")) {
            "bottom" -> activity.findViewById<View>(R.id.llSuccessResultBottom).performClick()
            "back" -> activity.findViewById<View>(R.id.ivToolBarBack).performClick()
        }
        // Reports the Intent that a tap started, if any. Robolectric records it instead of
        // launching it.
        shadowOf(activity).nextStartedActivity?.let { println("打开: " + it.component?.className) }
        if (activity.isFinishing) {
            println("本页已关闭")
        }

        if (oaid != null) {
            val looper = shadowOf(Looper.getMainLooper())
            // Advances the main looper's clock by 10 s so the delayed timer task runs and starts
            // the uploads.
            looper.idleFor(Duration.ofSeconds(10))
            // The answers come back on an I/O thread and are handed to the main thread.
            repeat(30) {
                // These 30 rounds of 100 ms come to about 3 s in all. Each pause gives the I/O
                // thread time, and each idle runs whatever it posted back.
                Thread.sleep(100)
                looper.idle()
            }
        }
    }
}
