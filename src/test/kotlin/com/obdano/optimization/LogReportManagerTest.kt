/*
 * Exercises LogReportManager against a local MockWebServer that listens on the port of the app's
 * log server URL. Events are queued as JSON strings in SharedPreferences, with inner and ad events
 * kept in separate queues and sequences. A 10 s timer on the main looper uploads both queues once
 * an oaid is stored or an outside event has been sent, while ad show events upload at once when
 * getUserOaidFinish is set. A failed upload puts its batch back behind newer entries, and server
 * answers come back on the main thread. Each test first resets the manager's static timer, upload
 * time and flags, because the object lives for the whole run.
 */
package com.obdano.optimization

import android.net.Uri
import android.os.Looper

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.google.gson.Gson
import com.obdano.optimization.logreport.LogAdType
import com.obdano.optimization.logreport.LogInnerType
import com.obdano.optimization.logreport.LogReportManager
import com.sen.basic.bean.BaseBean
import com.sen.basic.constants.Constants
import com.sen.basic.util.SPUtils

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.net.URLDecoder
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The entries queued under [key] ("xsqllog_crash_inner" or "xsqllog_crash_ad"), oldest first. */
fun queued(key: String): List<JSONObject> = Gson().fromJson(SPUtils.get(RuntimeEnvironment.getApplication(), key, "").ifEmpty { "[]" },
    Array<String>::class.java).map { JSON.parseObject(it) }

/** A post the log server received: its path and its form fields. */
class Post(val path: String, val form: Map<String, String>) {
    /**
     * The form field json holds the posted batch as a JSON array of entry objects.
     */
    val entries: List<JSONObject> get() = JSON.parseArray(form["json"]).map { it as JSONObject }
}

/** The log server, on the port of the app's log_server_url: it records each post and answers it. */
object LogServer : Dispatcher() {
    /**
     * dispatch runs on the server's thread while tests poll from the test thread, so a blocking
     * queue carries the posts between them.
     */
    val posts = LinkedBlockingQueue<Post>()
    /**
     * Volatile because tests set it while the server thread reads it.
     */
    @Volatile var failing = false
    private var server: MockWebServer? = null

    /**
     * Only one server is started per run, on the URL's port so the app's Retrofit client reaches
     * it. Later calls only forget earlier posts and stop failing.
     */
    fun start(url: String) {
        if (server == null) {
            server = MockWebServer().apply { dispatcher = LogServer; start(Uri.parse(url).port) }
        }
        posts.clear()
        failing = false
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        // The form body is split on & and then on the first = only, and each value is URL-decoded.
        // For example, json=%5B%5D&token=token1 becomes json to [] and token to token1.
        val form = request.body.readUtf8().split("&").associate {
            val (name, value) = it.split("=", limit = 2)
            name to URLDecoder.decode(value, "UTF-8")
        }
        posts.add(Post(request.path!!, form))
        // A 500 makes the upload fail. The JSON body parses to BaseBean(0, "ok").
        return if (failing) MockResponse().setResponseCode(500) else MockResponse().setBody("{\"code\":0,\"msg\":\"ok\"}")
    }

    /**
     * Waits up to 5 s and returns null on timeout. nothingPosted waits 300 ms and holds when
     * nothing arrived.
     */
    fun next(): Post? = posts.poll(5, TimeUnit.SECONDS)

    fun nothingPosted() = posts.poll(300, TimeUnit.MILLISECONDS) == null
}

@RunWith(RobolectricTestRunner::class)
class LogReportManagerTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val inner = LogInnerType.INAPP_SY_COOL_OVER_SHOW
    private val ad = LogAdType.INAPP_SY_SPEED_SHOW_AD

    @Before
    fun reset() {
        LogServer.start(app.getString(R.string.log_server_url))
        // LogReportManager is one object for the whole run: its timer and state start afresh here.
        for ((field, value) in listOf("mCrashTimer" to null, "lastUpTime" to 0L)) {
            // The null receiver in set means these are static fields. Clearing the timer lets the
            // next event start a fresh one.
            LogReportManager::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, value)
        }
        LogReportManager.canSkipOaid = false
        LogReportManager.getUserOaidFinish = false
        Constants.notFirst = false
    }

    /**
     * Moves the main looper's clock forward 10 s, so the timer task posted with that delay runs
     * now.
     */
    private fun tenSecondsPass() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))

    /** Lets the main thread take the upload's answer until [done] holds. */
    private fun awaitMain(done: () -> Boolean) {
        // Up to 100 rounds of 50 ms, about 5 s, before failing. Each round runs whatever the I/O
        // thread has handed to the main thread.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    /**
     * Entries get seq 1 to 4 in order along with type, ocode, otype and a time. {"first":1} is
     * added to the data, or merged into it when the data is a JSON object, and data that is not
     * JSON is kept unchanged. The four-argument form adds videogroupid, videotime and
     * videopaytime, which other entries lack.
     */
    @Test
    fun innerEventsAreQueuedAsJsonAndTheTimerUploadsThem() {
        LogReportManager.sendInnerEvent(inner)
        LogReportManager.sendInnerEvent(inner, "{\"k\":5}")
        LogReportManager.sendInnerEvent(inner, "not json")
        LogReportManager.sendInnerEvent(inner, "group7", 30, 12)
        val entries = queued("xsqllog_crash_inner")
        assertEquals(listOf(1, 2, 3, 4), entries.map { it.getIntValue("seq") })
        assertEquals(listOf(inner.type, inner.ocode, inner.otype), listOf("type", "ocode", "otype").map { entries[0].getString(it) })
        assertTrue(entries[0].getLongValue("time") > 0)
        assertEquals(listOf("{\"first\":1}", "{\"k\":5,\"first\":1}", "not json", "{\"first\":1}"), entries.map { it.getString("data") })
        assertEquals(listOf("group7", 30, 12), listOf(entries[3]["videogroupid"], entries[3]["videotime"], entries[3]["videopaytime"]))
        assertFalse(entries[0].containsKey("videogroupid"))

        // No oaid yet: the tick keeps the queue. An outside event may go without it.
        tenSecondsPass()
        assertTrue(LogServer.nothingPosted())
        // The tick after this posts all five entries, the earlier four plus K_ALIVE, in one
        // request to log/inner. It then leaves the stored queue as an empty string.
        LogReportManager.sendOutInnerEvent(LogInnerType.K_ALIVE)
        tenSecondsPass()
        val post = LogServer.next()!!
        assertEquals("/log/inner", post.path)
        assertEquals(5, post.entries.size)
        assertEquals("", SPUtils.get(app, "xsqllog_crash_inner", ""))
    }

    /**
     * With notFirst set, no first flag is added. Entries sent without data have no data field, and
     * a task id is still merged in as taskId.
     */
    @Test
    fun notFirstDropsTheFirstFlag() {
        Constants.notFirst = true
        LogReportManager.sendInnerEvent(inner)
        LogReportManager.sendInnerEvent(inner, "{\"k\":5}")
        assertEquals(listOf(null, "{\"k\":5}"), queued("xsqllog_crash_inner").map { it.getString("data") })
        LogReportManager.sendAdEvent(ad, LogReportManager.adTrigger, "native", "p1")
        LogReportManager.sendAdEvent(ad, LogReportManager.adTrigger, "native", "p1", "{\"k\":5}", "task1")
        assertEquals(listOf(null, "{\"k\":5,\"taskId\":\"task1\"}"), queued("xsqllog_crash_ad").map { it.getString("data") })
    }

    /**
     * Ad entries copy the adcode and adtype from LogAdType, the format and placement from the
     * call, ecpm 0 and userkey from "xsqluser_uid". They count their own seq, so the inner counter
     * stays 0. taskId joins JSON data or forms the data on its own, while text that is not JSON is
     * kept as is.
     */
    @Test
    fun adEventsAreQueuedAsJsonWithTheirOwnSeq() {
        SPUtils.put(app, "xsqluser_uid", "user1")
        LogReportManager.sendAdEvent(ad, LogReportManager.adTrigger, "native", "p1")
        LogReportManager.sendAdEvent(ad, LogReportManager.adLoad, "native", "p1", "{\"k\":5}", "task1")
        LogReportManager.sendAdEvent(ad, LogReportManager.adClick, Any(), "native", "task2")
        LogReportManager.sendAdEvent(ad, LogReportManager.adClick, "native", "p1", "not json")
        val entries = queued("xsqllog_crash_ad")
        val first = entries[0]
        assertEquals(listOf(LogReportManager.adTrigger, ad.adcode, ad.adtype, "native", "p1", 0, "user1"),
            listOf("type", "adcode", "adtype", "toponadformat", "toponplacementid", "ecpm", "userkey").map { first[it] })
        assertEquals(listOf(1, 2, 3, 4), entries.map { it.getIntValue("seq") })
        assertEquals(0, SPUtils.get(app, "xsqlseq_num_inner", 0))
        assertEquals(listOf("{\"first\":1}", "{\"k\":5,\"first\":1,\"taskId\":\"task1\"}", "{\"first\":1,\"taskId\":\"task2\"}", "not json"),
            entries.map { it.getString("data") })
        // An event with ad info carries no format, placement or ecpm.
        assertFalse(entries[2].containsKey("toponadformat") || entries[2].containsKey("ecpm"))
    }

    /**
     * Without the oaid condition, a show event is only queued. Once getUserOaidFinish is set, the
     * next show posts the whole ad queue at once, seq 1 and 2, and empties it.
     */
    @Test
    fun showEventUploadsAtOnceOnlyWhenTheOaidConditionHolds() {
        LogReportManager.sendAdEvent(ad, LogReportManager.adShow, "native", "p1")
        assertTrue(LogServer.nothingPosted())
        assertEquals(1, queued("xsqllog_crash_ad").size)

        LogReportManager.getUserOaidFinish = true
        LogReportManager.sendAdEvent(ad, LogReportManager.adShow, "native", "p1")
        val post = LogServer.next()!!
        assertEquals("/log/ad", post.path)
        assertEquals(listOf(1, 2), post.entries.map { it.getIntValue("seq") })
        assertTrue(queued("xsqllog_crash_ad").isEmpty())
    }

    /**
     * Without an oaid the tick posts nothing. With an oaid, the next tick posts both queues as two
     * requests whose order is not fixed, hence the grouping by path. The stored token travels as
     * the form field token.
     */
    @Test
    fun timerTickUploadsBothQueuesWithTheToken() {
        SPUtils.put(app, "xsqluser_token", "token1")
        LogReportManager.sendInnerEvent(inner)
        LogReportManager.sendAdEvent(ad, LogReportManager.adTrigger, "native", "p1")
        tenSecondsPass()
        assertTrue(LogServer.nothingPosted())

        SPUtils.put(app, "xsqluser_oaid", "oaid1")
        tenSecondsPass()
        val posts = listOf(LogServer.next()!!, LogServer.next()!!).associateBy { it.path }
        assertEquals(inner.ocode, posts.getValue("/log/inner").entries.single().getString("ocode"))
        assertEquals(ad.adcode, posts.getValue("/log/ad").entries.single().getString("adcode"))
        assertEquals("token1", posts.getValue("/log/ad").form["token"])
        assertTrue(queued("xsqllog_crash_inner").isEmpty() && queued("xsqllog_crash_ad").isEmpty())
    }

    @Test
    fun failedUploadPutsTheBatchBackAfterNewerEntries() {
        LogServer.failing = true
        LogReportManager.sendInnerEvent(LogInnerType.INAPP_SY_COOL_OVER_SHOW)
        LogReportManager.sendInnerEvent(LogInnerType.INAPP_SY_COOL_OVER_ZX_SHOW)
        LogReportManager.sendAdEvent(ad, LogReportManager.adTrigger, "native", "p1")
        // refreshCrashData takes both queues out at once, which is why the inner queue is already
        // empty. The event sent next is queued while the batch is still being posted.
        LogReportManager.refreshCrashData(app)
        assertTrue(queued("xsqllog_crash_inner").isEmpty())
        LogReportManager.sendInnerEvent(LogInnerType.INAPP_SAVE_OVER_SHOW)
        // One post for each queue, both answered with 500.
        LogServer.next()!!
        LogServer.next()!!

        // The failed batches are put back on the main thread after the answers arrive, behind the
        // entry queued in the meantime. The inner queue then reads A0601, A0101, A0102.
        awaitMain { queued("xsqllog_crash_inner").size == 3 && queued("xsqllog_crash_ad").size == 1 }
        val codes = queued("xsqllog_crash_inner").map { it.getString("ocode") }
        assertEquals(listOf("INAPP_SAVE_OVER_SHOW", "INAPP_SY_COOL_OVER_SHOW", "INAPP_SY_COOL_OVER_ZX_SHOW").map { LogInnerType.valueOf(it).ocode }, codes)
        assertEquals(LogReportManager.adTrigger, queued("xsqllog_crash_ad").single().getString("type"))
    }

    /**
     * With alive_time 60, the second call inside that interval queues nothing. The single entry
     * carries the interval in its data. With an interval of 0, the next call queues again.
     */
    @Test
    fun upAliveReportsOncePerInterval() {
        SPUtils.put(app, "alive_time", 60)
        LogReportManager.upAlive(app)
        LogReportManager.upAlive(app)
        val alive = queued("xsqllog_crash_inner").single()
        assertEquals(LogInnerType.K_ALIVE.ocode, alive.getString("ocode"))
        assertEquals("{\"interval\":60,\"first\":1}", alive.getString("data"))

        SPUtils.put(app, "alive_time", 0)
        LogReportManager.upAlive(app)
        assertEquals(2, queued("xsqllog_crash_inner").size)
    }

    /**
     * Each report call posts the given map unchanged as the form, and only when subscribed. The
     * answers arrive on the main thread, and no further request follows.
     */
    @Test
    fun reportLogsPostTheBatchAndReturnTheAnswer() {
        val answers = mutableListOf<BaseBean?>()
        val batch = mapOf("json" to "[{\"seq\":1}]", "token" to "token1")
        LogReportManager.reportInnerLog(batch).subscribe { answers.add(it) }
        assertEquals("/log/inner", LogServer.next()!!.path)
        LogReportManager.reportAdLog(batch).subscribe { answers.add(it) }
        val post = LogServer.next()!!
        assertEquals("/log/ad", post.path)
        assertEquals(batch, post.form)
        awaitMain { answers.size == 2 }
        assertEquals(listOf(BaseBean(0, "ok"), BaseBean(0, "ok")), answers)
        assertNull(LogServer.posts.poll())
    }
}
