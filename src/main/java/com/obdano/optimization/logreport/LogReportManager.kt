/*
 * Turns app events and ad events into JSON records, buffers them in preferences, and uploads them
 * in batches. The public send methods set the shared canSkipOaid flag and hand off to
 * reportInnerLog or reportAdLog. Those build a record with toInnerJson or toAdJson, append it to
 * the stored list under "xsqllog_crash_inner" or "xsqllog_crash_ad", and then start the shared
 * ten-second timer or, for ad show events, upload at once. Uploads are held back until canSkipOaid
 * or getUserOaidFinish is true, or an oaid value is stored. Each upload clears the stored list
 * before sending, and on failure merges the batch back. Per-type sequence counters also live in
 * preferences, so all state is shared by every caller of this object.
 */
package com.obdano.optimization.logreport

import android.content.Context
import android.os.CountDownTimer
import android.text.TextUtils

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sen.basic.base.BaseApplication
import com.sen.basic.bean.BaseBean
import com.sen.basic.constants.Constants.notFirst
import com.sen.basic.net.ScheTransFormer
import com.sen.basic.util.JsonUtil
import com.sen.basic.util.LgUtil
import com.sen.basic.util.OutAppHandlerUtil
import com.sen.basic.util.SPUtils

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

import java.util.concurrent.ExecutorService

import kotlin.jvm.JvmStatic

import net.ApiModel

object LogReportManager {

    // 广告触发
    const val adTrigger = "B0101"

    // 广告展示
    const val adShow = "B0102"

    // 广告点击
    const val adClick = "B0103"

    /**
     * Like the other codes, this value reaches a record only as the type argument the caller
     * passes; in this file only adShow changes behaviour, in reportAdLog.
     */
    const val adFail = "B0105"

    /**
     * Load code; the caller passes it as type, and it takes the timer path like every type except
     * adShow.
     */
    const val adLoad = "B0106"

    //活跃时间埋点
    private var lastUpTime = 0L
    /**
     * Stagger counter shared by both New savers: each call increments it and wraps past 5 to 0, so
     * it cycles 1,2,3,4,5,0. The queued task reads the field when it runs, not when it was
     * submitted.
     */
    private var logNum = 0
    /**
     * Passed by upInnerData to sendRequest, where true means the batch is still stored: success
     * trims it from the stored list and failure does not re-save it.
     */
    private const val isCrash = true
    private const val isAdCrash = true

    private var mTimer: CountDownTimer? = null

    /**
     * The single repeating upload timer. startCrashTimer creates it lazily once and it restarts
     * itself from onFinish; nothing in this object cancels it.
     */
    private var mCrashTimer: CountDownTimer? = null

    /**
     * 内部日志是否可以跳过获取oaid步骤
     */
    var canSkipOaid = false

    /**
     * 是否获取oaid完成
     */
    var getUserOaidFinish = false

    /**
     * Executor used only by the New savers. When the instance or its executor is null, the
     * ?.execute calls do nothing and that record is never stored.
     */
    private val sService: ExecutorService? = SingleLineUtil.instance?.single
    /**
     * Reads and writes the stored lists as JSON arrays of strings, each element being one
     * serialized record.
     */
    private val mGson: Gson = Gson()

    /**
     * Every upload Disposable is added here, and nothing in this object clears it. Calling
     * dispose() on it elsewhere would make every later add dispose its upload immediately.
     */
    val mCompositeSubscription = CompositeDisposable()

    /**
     * A null type is ignored. The call resets the shared canSkipOaid to false, so the oaid gate
     * for pending timer uploads depends on whichever send method ran last.
     */
    @JvmStatic
    fun sendInnerEvent(logInnerType: LogInnerType?) {
        logInnerType?.let {
            canSkipOaid = false
            reportInnerLog(it, null)
        }
    }

    /**
     * Sets canSkipOaid to true so the timer's gate passes without an oaid. The flag is global and
     * stays true only until the next send call that resets it.
     */
    @JvmStatic
    fun sendOutInnerEvent(logInnerType: LogInnerType?) {
        logInnerType?.let {
            canSkipOaid = true
            reportInnerLog(it, null)
        }
    }

    /**
     * data should be a JSON object string; toInnerJson may add a first marker to it, as traced
     * there.
     */
    fun sendInnerEvent(logInnerType: LogInnerType?, data: String?) {
        logInnerType?.let {
            canSkipOaid = false
            reportInnerLog(it, data)
        }
    }

    /**
     * The Int arguments are never null here, so the record always carries videogroupid, videotime
     * and videopaytime.
     */
    fun sendInnerEvent(logInnerType: LogInnerType?, videogroupid: String, videotime: Int, videopaytime: Int) {
        logInnerType?.let {
            canSkipOaid = false
            reportInnerLog(it, videogroupid, videotime, videopaytime)
        }
    }

    /**
     * Leaves adInfo and showEcpmInfo null, so toAdJson writes ecpm 0 together with adType as the
     * format and adId as the placement.
     */
    fun sendAdEvent(logAdType: LogAdType?, type: String?, adType: String?, adId: String?) {
        logAdType?.let {
            canSkipOaid = false
            reportAdLog(it, type, null, null, adType, adId, null, null, null, null)
        }
    }

    /**
     * taskId is merged into the data map by toAdJson, or becomes the only data entry when data is
     * null and notFirst is true.
     */
    fun sendAdEvent(logAdType: LogAdType?, type: String?, adType: String?, adId: String?, data: String?, taskId: String?) {
        logAdType?.let {
            canSkipOaid = false
            reportAdLog(it, type, null, null, adType, adId, data, taskId, null, null)
        }
    }

    /**
     * 广告各个点位日志发送
     * data为自定义扩展数据
     */
    fun sendAdEvent(logAdType: LogAdType?, type: String?, adType: String?, adId: String?, data: String?) {
        // Same as the first overload but with extension data; a data string that does not parse as
        // a map is written unchanged.
        logAdType?.let {
            canSkipOaid = false
            reportAdLog(it, type, null, null, adType, adId, data, null, null, null)
        }
    }
    /**
     * Because adInfo is non-null here, toAdJson writes no format, placement or ecpm keys, so
     * adType does not reach the record; adInfo itself is never serialized.
     */
    fun sendAdEvent(logAdType: LogAdType?, type: String?, adInfo: Any?, adType: String?, taskId: String?) {
        logAdType?.let {
            canSkipOaid = false
            reportAdLog(it, type, adInfo, null, adType, null, null, taskId, null, null)
        }
    }

    /**
     * Same as the overload above without taskId; with notFirst true there is no data key.
     */
    fun sendAdEvent(logAdType: LogAdType?, type: String?, adInfo: Any?, adType: String?) {
        logAdType?.let {
            canSkipOaid = false
            reportAdLog(it, type, adInfo, null, adType, null, null, null, null, null)
        }
    }

    /**
     * Requires BaseApplication.context to be set, since !! throws otherwise. Inner events never
     * upload immediately; they are saved and then left for the timer.
     */
    private fun reportInnerLog(logInnerType: LogInnerType, videogroupid: String?, videotime: Int, videopaytime: Int) {
        val json = toInnerJson(logInnerType, null, videogroupid, videotime, videopaytime)
        saveInnerCrashLog(BaseApplication.context!!, json)
        startCrashTimer(BaseApplication.context!!)
    }

    /**
     * Saves synchronously on the calling thread, then makes sure the shared timer is running.
     */
    private fun reportInnerLog(logInnerType: LogInnerType, data: String?) {
        val json = toInnerJson(logInnerType, data, null, null, null)
        saveInnerCrashLog(BaseApplication.context!!, json)
        startCrashTimer(BaseApplication.context!!)
    }
    /**
     * Stores the record through the executor-based saver, then calls startTimer, which uploads
     * only the ad list if the oaid gate passes.
     */
    private fun reportInnerLogNew(logInnerType: LogInnerType, data: String?) {
        val jsonObject = toInnerJsonObject(logInnerType, data)
        saveInnerCrashLogNew(BaseApplication.context!!, jsonObject.toString())
        startTimer(BaseApplication.context!!)
    }

    /**
     * Builds the record without a data argument, stores it through the executor-based ad saver,
     * then runs the gated ad upload from startTimer.
     */
    private fun reportAdLogNew(logAdType: LogAdType, type: String?, adInfo: Any?, adError: String?, adType: String?, adId: String?, taskId: String?, showEcpmInfo: Any?, showId: String?) {
        val jsonObject = toAdJsonObject(logAdType, type, adInfo, adError, adType, adId, taskId, showEcpmInfo, showId)
        saveAdCrashLog(BaseApplication.context!!, jsonObject.toString())
        startTimer(BaseApplication.context!!)
    }

    /**
     * The record is saved before any upload, so it is persisted even if the request fails. When a
     * show event finds the gate closed, the record is only stored and no timer is started. For
     * example, type "B0102" with both flags false and no oaid stored stays in the list until a
     * later call starts the timer or refreshCrashData runs.
     */
    private fun reportAdLog(logAdType: LogAdType, type: String?, adInfo: Any?, adError: String?, adType: String?, adId: String?, data: String?, taskId: String?, showEcpmInfo: Any?, showId: String?) {
        val json = toAdJson(logAdType, type, adInfo, adError, adType, adId, data, taskId, showEcpmInfo, showId)
        saveAdCrashLog(BaseApplication.context!!, json)

        if (type == adShow) {
            // 展示事件立即上报，其他事件交给定时器上报
            if ((canSkipOaid || getUserOaidFinish || SPUtils.get(BaseApplication.context!!, "xsqluser_oaid", "").length > 0))
                // This sends the whole stored ad list, not only this record.
                upAdCrashData(BaseApplication.context!!)
        } else {
            startCrashTimer(BaseApplication.context!!)
        }
    }

    /**
     * The timer is created inside a main-thread runnable because CountDownTimer needs a Looper
     * thread. The null check makes repeated calls cheap, and the context from the first call is
     * captured for the life of the timer.
     */
    private fun startCrashTimer(context: Context) {
        // 每10秒循环一次，满足oaid条件时上报缓存日志
        OutAppHandlerUtil.runInMainTheard(Runnable {
            if (mCrashTimer == null) {
                // Ticks are ignored; only the 10-second finish matters. For a first event at t=0,
                // upload attempts follow at about 10 s, 20 s, 30 s and so on, for as long as the
                // process runs.
                mCrashTimer = object : CountDownTimer(10 * 1000L, 1000L) {
                    override fun onTick(millisUntilFinished: Long) {}
                    override fun onFinish() {
                        // The restart comes before the uploads, so the loop keeps going even if an
                        // upload throws.
                        mCrashTimer!!.start()
                        // The gate is re-checked on each cycle, so records wait until the oaid
                        // condition becomes true.
                        if ((canSkipOaid || getUserOaidFinish || SPUtils.get(context, "xsqluser_oaid", "").length > 0)) {
                            upInnerCrashData(context)
                            upAdCrashData(context)
                        }
                    }
                }
                mCrashTimer?.start()
            }
        })
    }

    /**
     * Uploads both lists immediately, skipping the oaid gate and the timer.
     */
    fun refreshCrashData(context: Context) {
        LgUtil.e("LogReportManager","refreshCrashData")
        upInnerCrashData(context)
        upAdCrashData(context)
    }

    /**
     * The stored list is removed before the request. Records saved while the request is in flight
     * therefore start a fresh list and are not sent twice. Each element is parsed back into a JSON
     * object, so the batch posts as one JSON array under "json".
     */
    internal fun upAdCrashData(context: Context) {
        // 广告
        val jsonArray = JSONArray()
        val adCrashData = SPUtils.get(BaseApplication.context, "xsqllog_crash_ad", "")
        if (adCrashData != null && adCrashData.isNotEmpty()) {
            val typeAdList = object : TypeToken<List<String?>?>() {}.type
            val adCrashList = JsonUtil.parseJsonToList(adCrashData, typeAdList) as List<String>
            SPUtils.remove(context, "xsqllog_crash_ad")

            if (adCrashList.isNotEmpty()) {
                for (i in adCrashList.indices) {
                    val json = JSON.parseObject(adCrashList[i])
                    jsonArray.add(json)
                }

                LgUtil.i("wuht", "upAdCrashData-------------->$jsonArray")
                val adCrashMap: MutableMap<String, String> = HashMap()
                val s = jsonArray.toString()
                adCrashMap["json"] = s
                // The token is read at send time, not when the record was created.
                adCrashMap["token"] = SPUtils.get(BaseApplication.context, "xsqluser_token", "")

                mCompositeSubscription?.add(
                        reportAdLog(adCrashMap)
                                .subscribe(
                                        Consumer<BaseBean?> { },
                                        Consumer<Throwable> { _ ->
                                            //加载数据失败，进行重新记录
                                            val adTempData = SPUtils.get(BaseApplication.context, "xsqllog_crash_ad", "")
                                            val typeTempList = object : TypeToken<List<String?>?>() {}.type
                                            // On failure, whatever was stored during the request
                                            // comes first and the failed batch is appended after
                                            // it. For example, failed [a,b] plus newly stored [c]
                                            // becomes [c,a,b]; the seq field in each record still
                                            // gives the original order.
                                            val adTempJson = JsonUtil.parseJsonToList(adTempData, typeTempList)
                                            if (adTempJson != null) {
                                                val resultList = ArrayList<String>()
                                                resultList.addAll(adTempJson as ArrayList<String>)
                                                resultList.addAll(adCrashList)
                                                val json = mGson.toJson(resultList)
                                                SPUtils.put(context, "xsqllog_crash_ad", json)
                                            } else {
                                                val resultList = ArrayList<String>()
                                                resultList.addAll(adCrashList)
                                                val json = mGson.toJson(resultList)
                                                SPUtils.put(context, "xsqllog_crash_ad", json)
                                            }
                                        }
                                )
                )
            }
        }
    }

    /**
     * Inner-event version of upAdCrashData, with the same clear-before-send order and the same
     * failure merge, using the inner key.
     */
    internal fun upInnerCrashData(context: Context) {
        // 应用内
        val jsonArray = JSONArray()
        val innerCrashData = SPUtils.get(BaseApplication.context, "xsqllog_crash_inner", "")
        if (innerCrashData != null && innerCrashData.isNotEmpty()) {
            val typeInnerList = object : TypeToken<List<String?>?>() {}.type
            val innerCrashList = JsonUtil.parseJsonToList(innerCrashData, typeInnerList) as List<String>
            SPUtils.remove(context, "xsqllog_crash_inner")

            if (innerCrashList.size > 0) {
                for (i in innerCrashList.indices) {
                    val innerJson = JSON.parseObject(innerCrashList[i])
                    jsonArray.add(innerJson)
                }

                LgUtil.i("wuht", "upInnerCrashData-------------->$jsonArray")
                val innerCrashMap: MutableMap<String, String> = HashMap()
                val s = jsonArray.toString()
                innerCrashMap["json"] = s
                innerCrashMap["token"] = SPUtils.get(BaseApplication.context, "xsqluser_token", "")

                mCompositeSubscription?.add(
                        reportInnerLog(innerCrashMap)
                                .subscribe(
                                        Consumer<BaseBean?> { },
                                        Consumer<Throwable> { _ ->
                                            //加载数据失败，进行重新记录
                                            val innerTempData = SPUtils.get(BaseApplication.context, "xsqllog_crash_inner", "")
                                            val typeTempList = object : TypeToken<List<String?>?>() {}.type
                                            val innerTempJson = JsonUtil.parseJsonToList(innerTempData, typeTempList)
                                            // The merge puts newer records first and the failed
                                            // batch last, as in the ad version.
                                            if (innerTempJson != null) {
                                                val resultList = ArrayList<String>()
                                                resultList.addAll(innerTempJson as ArrayList<String>)
                                                resultList.addAll(innerCrashList)
                                                val json = mGson.toJson(resultList)
                                                SPUtils.put(context, "xsqllog_crash_inner", json)
                                            } else {
                                                val resultList = ArrayList<String>()
                                                resultList.addAll(innerCrashList)
                                                val json = mGson.toJson(resultList)
                                                SPUtils.put(context, "xsqllog_crash_inner", json)
                                            }
                                        }
                                )
                )
            }
        }
    }

    /**
     * Starts no timer. It checks the same oaid gate and then runs upAdData once, for the ad list
     * only.
     */
    private fun startTimer(context: Context) {
        if ((canSkipOaid || getUserOaidFinish || SPUtils.get(context, "xsqluser_oaid", "").length > 0)) {
            upAdData(context)
        }
    }


    /**
     * Runs on the executor after a delay of logNum times 10 ms, so 0 to 50 ms, which spreads out
     * writes that arrive in a burst. The record is added to a string set stored under the inner
     * key.
     */
    internal fun saveInnerCrashLogNew(context: Context, jsonObject: String) {
        logNum++
        if (logNum>5){
            logNum = 0
        }
        sService?.execute{
            try {
                Thread.sleep((logNum * 10).toLong())
                var set = SPUtils.get(context, "xsqllog_crash_inner", emptySet<String>())
                if (set != null) {
                    // The set read back is copied into a new HashSet before adding, so it is not
                    // changed in place. As a set, identical strings collapse, but records differ
                    // by time and seq.
                    val set = HashSet(set)
                    set.add(jsonObject)
                    SPUtils.put(context, "xsqllog_crash_inner", set)
                }else{
                    val set = HashSet<String>()
                    set.add(jsonObject)
                    SPUtils.put(context, "xsqllog_crash_inner", set)
                }
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
    }


    /**
     * A read-modify-write on the calling thread that appends to the end of the list. An empty
     * stored value starts a new one-element list.
     */
    private fun saveInnerCrashLog(context: Context, jsonObject: String) {
        val innerCrashData = SPUtils.get(context, "xsqllog_crash_inner", "")
        if (TextUtils.isEmpty(innerCrashData)) {
            val resultList = ArrayList<String>()
            resultList.add(jsonObject)
            val json = mGson.toJson(resultList)
            SPUtils.put(context, "xsqllog_crash_inner", json)
        } else {
            val typeInnerList = object : TypeToken<ArrayList<String?>?>() {}.type
            val innerCrashList = mGson.fromJson<ArrayList<String>>(innerCrashData, typeInnerList)
            innerCrashList.add(jsonObject)
            val json = mGson.toJson(innerCrashList)
            SPUtils.put(context, "xsqllog_crash_inner", json)
        }
    }

    /**
     * Puts a failed batch back at the head, ahead of newer records. For example, stored [c] with
     * oldList [a,b] becomes [a,b,c]. sendRequest relies on this so that its next head trim removes
     * the oldest entries first.
     */
    private fun saveInnerCrashLog(context: Context, oldList: List<String>) {
        val innerCrashData = SPUtils.get(context, "xsqllog_crash_inner", "")
        if (TextUtils.isEmpty(innerCrashData)) {
            val resultList = ArrayList<String>()
            resultList.addAll(0, oldList)
            val json = mGson.toJson(resultList)
            SPUtils.put(context, "xsqllog_crash_inner", json)
        } else {
            val typeInnerList = object : TypeToken<ArrayList<String?>?>() {}.type
            val innerCrashList = mGson.fromJson<ArrayList<String>>(innerCrashData, typeInnerList)
            innerCrashList.addAll(0, oldList)
            val json = mGson.toJson(innerCrashList)
            SPUtils.put(context, "xsqllog_crash_inner", json)
        }
    }

    /**
     * Ad version of the staggered saver, with a 30 ms step, so delays range from 0 to 150 ms.
     */
    internal fun saveAdCrashLogNew(context: Context, jsonObject: String) {
        logNum++
        if (logNum>5){
            logNum = 0
        }
        sService?.execute{
            try {
                Thread.sleep((logNum * 30).toLong())
                var set = SPUtils.get(context, "xsqllog_crash_ad", emptySet<String>())
                if (set != null) {
                    val set = HashSet(set)
                    set.add(jsonObject)
                    SPUtils.put(context, "xsqllog_crash_ad", set)
                }else{
                    val set = HashSet<String>()
                    set.add(jsonObject)
                    SPUtils.put(context, "xsqllog_crash_ad", set)
                }
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
    }


    /**
     * Appends one ad record, the same way saveInnerCrashLog does for the inner key.
     */
    private fun saveAdCrashLog(context: Context, jsonObject: String) {
        val adCrashData = SPUtils.get(context, "xsqllog_crash_ad", "")
        if (TextUtils.isEmpty(adCrashData)) {
            val resultList = ArrayList<String>()
            resultList.add(jsonObject)
            val json = mGson.toJson(resultList)
            SPUtils.put(context, "xsqllog_crash_ad", json)
        } else {
            val typeAdList = object : TypeToken<ArrayList<String?>?>() {}.type
            val adCrashList = mGson.fromJson<ArrayList<String>>(adCrashData, typeAdList)
            adCrashList.add(jsonObject)
            val json = mGson.toJson(adCrashList)
            SPUtils.put(context, "xsqllog_crash_ad", json)
        }
    }

    /**
     * Sends only when the stored "xsqlshowAgreement" is false; a missing key reads as true, so
     * nothing is sent. The list is left in storage and trimmed only after a successful send.
     */
    private fun upInnerData(context: Context) {
        // 应用内
        val innerData = SPUtils.get(context, "xsqllog_crash_inner", "")
        val isShowPage = SPUtils.get(context, "xsqlshowAgreement", true)
        if (!TextUtils.isEmpty(innerData) && !isShowPage) {
            val typeInnerList = object : TypeToken<List<String?>?>() {}.type
            val innerList: List<String>? = mGson.fromJson(innerData, typeInnerList)
            if (innerList != null && !innerList.isEmpty()) {
                sendRequest(context, innerList, isCrash)
            }
        }
    }

    /**
     * Empty strings are skipped while building the array. On success with isCrash, the code
     * removes from the head of the stored list as many entries as upList holds, counting empty
     * ones too. It assumes records that arrived meanwhile were appended at the tail. For example,
     * stored [a,b,c] after sending [a,b] becomes [c].
     */
    private fun sendRequest(context: Context, upList: List<String>, isCrash: Boolean) {
        val jsonArray = JSONArray()
        for (json in upList) {
            if (!TextUtils.isEmpty(json)) {
                jsonArray.add(JSON.parseObject(json))
            }
        }
        val s = jsonArray.toString()
        LgUtil.i("wuht", "应用内日志上报jsonStr---------------->$s")
        if (!TextUtils.isEmpty(s)) {
            val innerMap: MutableMap<String, String> = HashMap()
            innerMap["json"] = s
            innerMap["token"] = SPUtils.get(BaseApplication.context, "xsqluser_token", "")

            mCompositeSubscription?.add(
                    reportInnerLog(innerMap)
                            .subscribe(
                                    Consumer {
                                        if (isCrash) {
                                            val innerData = SPUtils.get(context, "xsqllog_crash_inner", "")
                                            val typeInnerList =
                                                    object : TypeToken<ArrayList<String?>?>() {}.type
                                            val innerList =
                                                    mGson.fromJson<ArrayList<String>>(innerData, typeInnerList)
                                            if (innerList != null) {
                                                for (json in upList) {
                                                    if (!innerList.isEmpty()) {
                                                        innerList.removeAt(0)
                                                    }
                                                }
                                                if (innerList.size > 0) {
                                                    val json = mGson.toJson(innerList)
                                                    SPUtils.put(context, "xsqllog_crash_inner", json)
                                                } else {
                                                    // An emptied list is stored as an empty string,
                                                    // which every reader here treats as no data.
                                                    SPUtils.put(context, "xsqllog_crash_inner", "")
                                                }
                                            }
                                        }
                                    },
                                    Consumer<Throwable> {
                                        // 非缓存模式下失败时重新存回本地
                                        if (!isCrash) {
                                            saveInnerCrashLog(context, upList)
                                        }
                                    }
                            )
            )
        }
    }

    /**
     * Posts a ready-made array string. On failure only jsonObject is re-stored, through the
     * staggered saver, not every record in the array.
     */
    private fun sendRequestNew(context: Context, jsonArrayStr: String, jsonObject: JSONObject, logInnerType: LogInnerType?) {
        if (!TextUtils.isEmpty(jsonArrayStr)) {
            val innerMap: MutableMap<String, String> = HashMap()
            innerMap["json"] = jsonArrayStr
            innerMap["token"] = SPUtils.get(BaseApplication.context, "xsqluser_token", "")

            mCompositeSubscription?.add(
                reportInnerLog(innerMap)
                    .subscribe(
                        Consumer<BaseBean?> { },
                        Consumer<Throwable> { saveInnerCrashLogNew(context, jsonObject.toString()) }
                    )
            )
        }
    }

    /**
     * Ad counterpart of sendRequestNew: it posts the given array and re-stores only jsonObject on
     * failure.
     */
    private fun upAdDataNew(context: Context, jsonArrayStr: String, jsonObject: JSONObject) {
        if (!TextUtils.isEmpty(jsonArrayStr)) {
            val adMap: MutableMap<String, String> = HashMap()
            adMap["json"] = jsonArrayStr
            adMap["token"] = SPUtils.get(BaseApplication.context, "xsqluser_token", "")

            mCompositeSubscription?.add(
                reportAdLog(adMap).subscribe(
                    Consumer<BaseBean?> { },
                    Consumer<Throwable> { saveAdCrashLogNew(context, jsonObject.toString()) }
                )
            )
        }
    }

    /**
     * The same agreement-flag gate as upInnerData. The stored list is not cleared before sending,
     * so a failed request leaves it intact for the next attempt.
     */
    private fun upAdData(context: Context) {
        // 广告
        val adData = SPUtils.get(context, "xsqllog_crash_ad", "")
        val isShowPage = SPUtils.get(context, "xsqlshowAgreement", true)

        if (!TextUtils.isEmpty(adData) && !isShowPage) {
            val typeAdList = object : TypeToken<List<String?>?>() {}.type
            val adList: List<String>? = mGson.fromJson(adData, typeAdList)
            if (adList != null && adList.size > 0) {
                val adMap: MutableMap<String, String> = HashMap()
                val jsonArray = JSONArray()
                for (json in adList) {
                    if (!TextUtils.isEmpty(json)) {
                        jsonArray.add(JSON.parseObject(json))
                    }
                }
                val s = jsonArray.toString()
                LgUtil.i("wuht", "广告日志上报jsonStr---------------->$s")
                if (!TextUtils.isEmpty(s)) {
                    adMap["json"] = s
                    adMap["token"] = SPUtils.get(BaseApplication.context, "xsqluser_token", "")

                    mCompositeSubscription?.add(
                        reportAdLog(adMap)
                            .subscribe(
                                Consumer {
                                    LgUtil.i("wuht", "广告日志上报成功---------------->")
                                    val adData_c =
                                        SPUtils.get(context, "xsqllog_crash_ad", "")
                                    val typeAdList_c =
                                        object : TypeToken<ArrayList<String?>?>() {}.type
                                    val adList_c =
                                        mGson.fromJson<ArrayList<String>>(adData_c, typeAdList_c)
                                    if (adList_c != null) {
                                        // Trims from the head by the size of the sent batch, and
                                        // removes the key once nothing is left.
                                        for (json in adList) {
                                            if (adList_c.size > 0) {
                                                adList_c.removeAt(0)
                                            }
                                        }
                                        if (adList_c.size > 0) {
                                            val json = mGson.toJson(adList_c)
                                            SPUtils.put(context, "xsqllog_crash_ad", json)
                                        } else {
                                            SPUtils.remove(context, "xsqllog_crash_ad")
                                        }
                                    }
                                },
                                Consumer<Throwable> { }
                            )
                    )
                }
            }
        }
    }

    /**
     * The counter is read, incremented and written back before the record is built, so seq starts
     * at 1. It advances even if the record is never uploaded. While notFirst is false a first=1
     * entry is merged into data; for example, data {"a":2} becomes a map holding a=2 and first=1.
     * With notFirst true and no data, the record has no data key.
     */
    private fun toInnerJson(type: LogInnerType, data: String?, videogroupid: String?, videotime: Int?, videopaytime: Int?): String {
        val seqNum = SPUtils.get(BaseApplication.context, "xsqlseq_num_inner", 0) + 1
        SPUtils.put(BaseApplication.context, "xsqlseq_num_inner", seqNum)
        return JSONObject().apply {
            put("type", type.type)
            put("ocode", type.ocode)
            put("otype", type.otype)
            put("time", System.currentTimeMillis())
            put("seq", seqNum)
            if (data != null && !TextUtils.isEmpty(data)) {
                val map = JsonUtil.parseJsonToMap(data)
                if (map != null && !notFirst) {
                    map["first"] = 1
                    put("data", JsonUtil.parseMapToJson(map))
                } else {
                    put("data", data)
                }
            } else {
                if (!notFirst) {
                    val map: MutableMap<String, Any?> = HashMap()
                    map["first"] = 1
                    put("data", JsonUtil.parseMapToJson(map))
                }
            }
            // Video fields are added only by the video overload, where they are never null.
            if (videogroupid != null) {
                put("videogroupid", videogroupid)
            }

            if (videotime != null) {
                put("videotime", videotime)
            }
            if (videopaytime != null) {
                put("videopaytime", videopaytime)
            }
        }.toString()
    }

    /**
     * Same fields and data rules as toInnerJson without the video fields, returned as a JSONObject
     * for the New path.
     */
    private fun toInnerJsonObject(type: LogInnerType, data: String?): JSONObject{
        val seqNum = SPUtils.get(BaseApplication.context, "xsqlseq_num_inner", 0) + 1
        SPUtils.put(BaseApplication.context, "xsqlseq_num_inner", seqNum)
        return JSONObject().apply {
            put("type", type.type)
            put("ocode", type.ocode)
            put("otype", type.otype)
            put("time", System.currentTimeMillis())
            put("seq", seqNum)
            if (data != null && !TextUtils.isEmpty(data)) {
                val map = JsonUtil.parseJsonToMap(data)
                if (map != null && !notFirst) {
                    map["first"] = 1
                    put("data", JsonUtil.parseMapToJson(map))
                } else {
                    put("data", data)
                }
            } else {
                if (!notFirst) {
                    val map: MutableMap<String, Any?> = HashMap()
                    map["first"] = 1
                    put("data", JsonUtil.parseMapToJson(map))
                }
            }
        }
    }

    /**
     * adInfo only decides whether format and placement keys are written; when showEcpmInfo is also
     * null, ecpm is fixed at 0. userkey is added only if a uid is stored. The ad seq counter is
     * separate from the inner one and is assigned after all other fields.
     */
    private fun toAdJson(logAdType: LogAdType, type: String?, adInfo: Any?, adError: String?, adType: String?, adId: String?, data: String?, taskId: String?, showEcpmInfo: Any?, showId: String?): String {
        return JSONObject().apply {
            put("type", type)
            put("adcode", logAdType.adcode)
            put("adtype", logAdType.adtype)
            put("time", System.currentTimeMillis())

                    if (adInfo == null) {
                        if (showEcpmInfo != null) {
                            // showId may be null here even though showEcpmInfo is not.
                            put("showid", showId)
                            put("toponadformat", adType)
                            put("toponplacementid", adId)
                        } else {
                            put("ecpm", 0)
                            put("toponadformat", adType)
                            put("toponplacementid", adId)
                        }
                    }
                if (adError != null) {
                    put("aderror", adError)
                }

                val uid = SPUtils.get(BaseApplication.context, "xsqluser_uid", "")
                if (!TextUtils.isEmpty(uid)) {
                    put("userkey", uid)
                }

                // Cases for data: if it parses and notFirst is false, first=1 and any taskId are
                // added. If it parses and notFirst is true, only a taskId is merged. Otherwise the
                // raw string is kept, which covers unparseable data and notFirst true without a
                // taskId. With null data, a map is built only when notFirst is false or a taskId
                // is present.
                if (data != null) {
                    val map = JsonUtil.parseJsonToMap(data)
                    if (map != null && !notFirst) {
                        map["first"] = 1
                        if (taskId != null) {
                            map["taskId"] = taskId
                        }
                        put("data", JsonUtil.parseMapToJson(map))
                    } else if (map != null && taskId != null){
                        map["taskId"] = taskId
                        put("data", JsonUtil.parseMapToJson(map))
                    }else {
                        put("data", data)
                    }
                } else if (!notFirst) {
                    val map: MutableMap<String, Any?> = HashMap()
                    map["first"] = 1
                    if (taskId != null) {
                        map["taskId"] = taskId
                    }
                    put("data", JsonUtil.parseMapToJson(map))
                } else if (taskId != null) {
                    val map: MutableMap<String, Any?> = HashMap()
                    map["taskId"] = taskId
                    put("data", JsonUtil.parseMapToJson(map))
                }

                var seq = SPUtils.get(BaseApplication.context, "xsqlseq_num_ad", 0)
                // Pre-increment, so the stored value and the record's seq match and the count
                // starts at 1.
                SPUtils.put(BaseApplication.context, "xsqlseq_num_ad", ++seq)
                put("seq", seq)
        }.toString()
    }

    /**
     * Unlike toAdJson, there is no data argument and no ecpm key; data holds only first=1 and
     * taskId, when they apply.
     */
    private fun toAdJsonObject(logAdType: LogAdType, type: String?, adInfo: Any?, adError: String?, adType: String?, adId: String?, taskId: String?, showEcpmInfo: Any?, showId: String?): JSONObject {
        return JSONObject().apply {
            put("type", type)
            put("adcode", logAdType.adcode)
            put("adtype", logAdType.adtype)
            put("time", System.currentTimeMillis())

            if (adInfo == null) {
                if (showEcpmInfo != null) {
                    put("showid", showId)
                    put("toponadformat", adType)
                    put("toponplacementid", adId)
                } else {
                    put("toponadformat", adType)
                    put("toponplacementid", adId)
                }
            }
            if (adError != null) {
                put("aderror", adError)
            }

            val uid = SPUtils.get(BaseApplication.context, "xsqluser_uid", "")
            if (!TextUtils.isEmpty(uid)) {
                put("userkey", uid)
            }

            if (!notFirst) {
                val map: MutableMap<String, Any?> = HashMap()
                map["first"] = 1
                if (taskId != null) {
                    map["taskId"] = taskId
                }
                put("data", JsonUtil.parseMapToJson(map))
            } else if (taskId != null) {
                val map: MutableMap<String, Any?> = HashMap()
                map["taskId"] = taskId
                put("data", JsonUtil.parseMapToJson(map))
            }

            var seq = SPUtils.get(BaseApplication.context, "xsqlseq_num_ad", 0)
            SPUtils.put(BaseApplication.context, "xsqlseq_num_ad", ++seq)
            put("seq", seq)
        }
    }

    /**
     * 按 alive_time 配置的间隔（默认60秒）进行活跃上报
     */
    fun upAlive(context: Context?) {
        // alive_time is in seconds and defaults to 60. lastUpTime lives only in memory and starts
        // at 0, so the first call after the process starts always sends. For example, with
        // alive_time 30 and calls at 0 s, 10 s and 31 s, only the first and third calls send.
        val maxActiveTime = SPUtils.get(context, "alive_time", 60)
        if ((System.currentTimeMillis() - lastUpTime) >= maxActiveTime * 1000){
            lastUpTime = System.currentTimeMillis()
            sendInnerEvent(LogInnerType.K_ALIVE, JSONObject().apply {
                put("interval", maxActiveTime) }.toString())
        }

    }


    /**
     * 内部埋点
     */
    fun reportInnerLog(map: Map<String, String>): Observable<BaseBean?> {
        // Public overload that takes the upload map with "json" and "token" keys. The !! throws if
        // ApiModel returns no Observable, and the upload methods in this object subscribe to the
        // result.
        return ApiModel.instance.innerLog(map)?.compose(ScheTransFormer<BaseBean?>())!!
    }

    /**
     * 广告埋点
     */
    fun reportAdLog(map: Map<String, String>): Observable<BaseBean?> {
        // Ad-side counterpart of the map-based reportInnerLog, used by every ad upload path in
        // this object.
        return ApiModel.instance.adLog(map)?.compose(ScheTransFormer<BaseBean?>())!!
    }
}
