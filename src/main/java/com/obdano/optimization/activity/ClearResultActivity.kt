/*
 * Shows the result screen after one of the app's phone-cleaning or optimizing tasks, and loads a
 * native ad into its ad container. The integer "type" extra picks a branch in initView that sets
 * the toolbar title and result text. Most branches also send log events and store a status of 2
 * and the current time under task-specific preference keys. In some branches a bottom bar leads to
 * the next task's activity. setWebView sets up and loads the page's WebView, and showFragment
 * fills mFragments with one InfoChildFragment per news channel, shown in a ViewPager2 with linked
 * tabs.
 */
package com.obdano.optimization.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebSettings

import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayoutMediator
import com.obdano.optimization.R
import com.obdano.optimization.ad.AppAdListener
import com.obdano.optimization.ad.AppAdManager
import com.obdano.optimization.ad.AppAdShowListener
import com.obdano.optimization.adapter.MainAdapter
import com.obdano.optimization.base.BasicActivity
import com.obdano.optimization.fragment.InfoChildFragment
import com.obdano.optimization.logreport.LogAdType
import com.obdano.optimization.logreport.LogInnerType
import com.obdano.optimization.logreport.LogReportManager
import com.obdano.optimization.presenter.ClearResultPresenter
import com.obdano.optimization.util.CpuChannel
import com.obdano.optimization.util.SpinnerItem
import com.sen.basic.base.BasicFragment
import com.sen.basic.util.SPUtils
import com.sen.basic.util.StringUtils

import kotlinx.android.synthetic.main.activity_success_result.*

import java.util.ArrayList

class ClearResultActivity : BasicActivity<ClearResultActivity, ClearResultPresenter>() {
    /**
     * Only showFragment appends to this list, one fragment per channel, and it is never cleared;
     * MainAdapter gets this same list.
     */
    private val mFragments = ArrayList<BasicFragment>()

    override fun initPresenter(): ClearResultPresenter {
        return ClearResultPresenter()
    }

    /**
     * The kotlinx synthetic views used below (flSuccessResultAd, tvToolBarName,
     * vpSuccessResultInfo and others) come from this layout.
     */
    override fun getLayout(): Int {
        return R.layout.activity_success_result
    }

    override fun initView() {
        super.initView()
        // Defaults to 0, so an intent without "type" shows the garbage-cleanup branch; values
        // outside 0..8 match no branch, leaving layout defaults and writing no preferences.
        val type = intent.getIntExtra("type", 0)
        ivToolBarBack.setOnClickListener { finish() }

        intent.getBooleanExtra("save", false)

        // Both listener objects override nothing, so no ad callback changes this screen.
        AppAdManager.showMatchNativeAd(flSuccessResultAd, this, LogAdType.INAPP_SY_SPEED_SHOW_AD, object : AppAdShowListener {}, object : AppAdListener {})

        Log.e(TAG, "initView: " + type)
        // The pager and tabs are hidden for every type before the branch, and no branch below
        // makes them visible again.
        vpSuccessResultInfo.visibility = View.GONE
        tabSuccessResultInfo.visibility = View.GONE
        // Only branches 0, 1 and 2 show the bottom bar. Each bar opens the next task (0 opens
        // acceleration, 1 opens power saving, 2 opens cooling) and calls finish() so this result
        // screen is not left under the new one.
        when (type) {
            0 -> {

                // Each task writes a status of 2 and a millisecond timestamp under its own
                // "_status" and "_time" key pair; later branches follow the same pattern.
                SPUtils.put(this, "xsqlgarbage_removal_status", 2)
                SPUtils.put(this, "xsqlgarbage_removal_time",System.currentTimeMillis())


                tvToolBarName.text = "垃圾清理"
                // The long "number" extra, 0 when absent, is formatted by StringUtils.size before
                // it goes into the text.
                tvSuccessResultContent.text =
                    "已清理${StringUtils.size(intent.getLongExtra("number", 0))}空间"
                llSuccessResultBottom.visibility = View.VISIBLE
                tvSuccessResultBottom.text = "手机正在变慢"
                tvSuccessResultBottomButton.text = "立即加速"
                llSuccessResultBottom.setOnClickListener {
                    startActivity(Intent(this, AccelerationActivity::class.java))
                    finish()
                }
            }
            1 -> {

                // Both events fire each time this branch runs, so a recreated activity reports
                // them again.
                LogReportManager.sendInnerEvent(LogInnerType.INAPP_SY_COOL_OVER_SHOW)
                LogReportManager.sendInnerEvent(LogInnerType.INAPP_SY_COOL_OVER_ZX_SHOW)
                SPUtils.put(this, "xsqlphone_cooling_status", 2)
                SPUtils.put(this, "xsqlphone_cooling_time",System.currentTimeMillis())

                tvToolBarName.text = "手机降温"
                tvSuccessResultContent.text = "已降温25.6°C"
                llSuccessResultBottom.visibility = View.VISIBLE
                tvSuccessResultBottom.text = "手机耗电变快"
                tvSuccessResultBottomButton.text = "立即省电"
                llSuccessResultBottom.setOnClickListener {
                    startActivity(Intent(this, PowerSavingActivity::class.java))
                    finish()
                }
            }
            2 -> {

                // A "superType" of 1 sends one event; any other value, including an absent extra
                // (0), sends the other two.
                if (intent.getIntExtra("superType",0)==1){
                    LogReportManager.sendInnerEvent(LogInnerType.INAPP_MPHONE_SPEED_OVER)

                }else{
                    LogReportManager.sendInnerEvent(LogInnerType.INAPP_SY_SPEED_OVER_SHOW)
                    LogReportManager.sendInnerEvent(LogInnerType.INAPP_SY_SPEED_OVER_ZX_SHOW)
                }

                SPUtils.put(this, "xsqlacceleration_status", 2)
                SPUtils.put(this, "xsqlacceleration_time",System.currentTimeMillis())


                tvToolBarName.text = "手机加速"
                tvSuccessResultContent.text = "手机已加速"
                llSuccessResultBottom.visibility = View.VISIBLE
                tvSuccessResultBottom.text = "手机正在发热"
                tvSuccessResultBottomButton.text = "立即降温"
                llSuccessResultBottom.setOnClickListener {
                    startActivity(Intent(this, CoolingActivity::class.java))
                    finish()
                }
            }
            3 -> {

                // Like type 0, this branch sends no log event and only writes preferences.
                SPUtils.put(this, "xsqlwechat_clear_status", 2)
                SPUtils.put(this, "xsqlwechat_clear_time",System.currentTimeMillis())


                tvToolBarName.text = "微信专清"
                // Same "number" handling as type 0, defaulting to 0 when the extra is missing.
                tvSuccessResultContent.text = "已清理${StringUtils.size(intent.getLongExtra("number", 0))}微信垃圾"
                llSuccessResultBottom.visibility = View.GONE
            }
            4 -> {

                LogReportManager.sendInnerEvent(LogInnerType.INAPP_SY_NOTICE_OVER_SHOW)
                LogReportManager.sendInnerEvent(LogInnerType.INAPP_SY_NOTICE_OVER_ZX_SHOW)
                SPUtils.put(this, "xsqlnotification_clear_status", 2)
                SPUtils.put(this, "xsqlnotification_clear_time",System.currentTimeMillis())


                tvToolBarName.text = "通知栏清理"
                // The counts shown in this and the following branches are fixed texts, not read
                // from the intent.
                tvSuccessResultContent.text = "已清理1条无用通知"
                llSuccessResultBottom.visibility = View.GONE
            }
            5 -> {

                LogReportManager.sendInnerEvent(LogInnerType.INAPP_DSP_OVER_ZX_SHOW)
                SPUtils.put(this, "xsqlvideo_clear_status", 2)
                SPUtils.put(this, "xsqlvideo_clear_time",System.currentTimeMillis())

                tvToolBarName.text = "短视频清理"
                tvSuccessResultContent.text = "手机很干净"
                llSuccessResultBottom.visibility = View.GONE
            }
            6 -> {

                LogReportManager.sendInnerEvent(LogInnerType.INAPP_SY_VIRUS_OVER_SHOW)
                LogReportManager.sendInnerEvent(LogInnerType.INAPP_SY_VIRUS_OVER_ZX_SHOW)
                SPUtils.put(this, "xsqlvirus_status", 2)
                SPUtils.put(this, "xsqlvirus_time",System.currentTimeMillis())



                tvToolBarName.text = "病毒查杀"
                tvSuccessResultContent.text = "已修复3个安全问题"
                llSuccessResultBottom.visibility = View.GONE
            }
            7 -> {

                LogReportManager.sendInnerEvent(LogInnerType.INAPP_SAVE_OVER_SHOW)
                LogReportManager.sendInnerEvent(LogInnerType.INAPP_SAVE_OVER_ZX_SHOW)

                SPUtils.put(this, "xsqlpower_status", 2)
                SPUtils.put(this, "xsqlpower_time", System.currentTimeMillis())


                tvToolBarName.text = "超强省电"
                tvSuccessResultContent.text = "已关闭68个耗电应用"
                llSuccessResultBottom.visibility = View.GONE
            }
            8 -> {
                // Type 8 picks one of seven fixed title and text pairs by the "random" extra
                // (0..6, default 0). Any other value leaves both texts unchanged. This branch
                // writes no preferences and sends no events.
                when (intent.getIntExtra("random", 0)) {
                    0 -> {
                        tvToolBarName.text = "网络加速"
                        tvSuccessResultContent.text = "网络加速完成 速度大幅提高"
                    }
                    1 -> {
                        tvToolBarName.text = "清理垃圾"
                        tvSuccessResultContent.text = "已清理299MB缓存放心使用"
                    }
                    2 -> {
                        tvToolBarName.text = "超强省电"
                        tvSuccessResultContent.text = "关闭11个耗电应用 待机时间多12分钟"
                    }
                    3 -> {
                        tvToolBarName.text = "手机降温"
                        tvSuccessResultContent.text = "手机降低2.6℃ 性能更稳定"
                    }
                    4 -> {
                        tvToolBarName.text = "病毒查杀"
                        tvSuccessResultContent.text = "疑似3个病毒已处理"
                    }
                    5 -> {
                        tvToolBarName.text = "微信专清"
                        tvSuccessResultContent.text = "12MB微信垃圾已清理"
                    }
                    6 -> {
                        tvToolBarName.text = "短视频专清"
                        tvSuccessResultContent.text = "23MB短视频垃圾已清理"
                    }
                }

                llSuccessResultBottom.visibility = View.GONE
            }
        }

    }

    /**
     * All settings are applied before loadUrl so the first load already runs with JavaScript, DOM
     * storage and the encoding below.
     */
    fun setWebView(url: String) {
        Log.e(TAG, "setWebView: " + url)
        wvSuccessResult.settings.javaScriptEnabled = true
        //支持通过JS打开新窗口
        wvSuccessResult.settings.javaScriptCanOpenWindowsAutomatically = true
        //允许加载网络图片
        wvSuccessResult.settings.blockNetworkImage = false
        //开启DOM存储API 使用localstorage功能
        wvSuccessResult.settings.domStorageEnabled = true
        //设置默认编码
        wvSuccessResult.settings.defaultTextEncodingName = "utf-8"
        // Lets a page loaded over HTTPS also load HTTP subresources.
        wvSuccessResult.settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        wvSuccessResult.loadUrl(url)
    }

    private fun showFragment() {
        // With state saving off, the pager does not restore its own saved state when the activity
        // is recreated.
        vpSuccessResultInfo.isSaveEnabled = false
        // Swiping is disabled, so pages change only through the tabs.
        vpSuccessResultInfo.isUserInputEnabled = false
        vpSuccessResultInfo.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {})


        // The order of this list sets the order of both the fragments and the tab labels.
        val channels = ArrayList<SpinnerItem>()
        channels.add(
            SpinnerItem(
                "推荐",
                CpuChannel.CHANNEL_RECOMMEND
            )
        )
        channels.add(
            SpinnerItem(
                "娱乐",
                CpuChannel.CHANNEL_ENTERTAINMENT
            )
        )
        channels.add(
            SpinnerItem(
                "体育",
                CpuChannel.CHANNEL_SPORT
            )
        )
        channels.add(
            SpinnerItem(
                "财经",
                CpuChannel.CHANNEL_FINANCE
            )
        )
        channels.add(
            SpinnerItem(
                "汽车",
                CpuChannel.CHANNEL_AUTOMOTIVE
            )
        )
        channels.add(
            SpinnerItem(
                "本地",
                CpuChannel.CHANNEL_LOCAL
            )
        )
        for (channel in channels) {
            val infoFragment = InfoChildFragment()
            val bundle = Bundle()
            // The non-null assertion throws if a SpinnerItem has no cpuChannel; each fragment
            // reads its channel from this "channel" argument.
            bundle.putInt("channel", channel.cpuChannel!!.value)
            infoFragment.arguments = bundle
            mFragments.add(infoFragment)
        }

        // Tab position indexes channels directly, which holds because both lists come from the
        // same loop in the same order.
        vpSuccessResultInfo.adapter = MainAdapter(this, mFragments)
        TabLayoutMediator(tabSuccessResultInfo, vpSuccessResultInfo) { tab, position ->
            Log.e(TAG, "initView: " + channels[position].text)
            tab.text = channels[position].text
        }.attach()
    }
}
