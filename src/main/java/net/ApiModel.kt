/*
 * Retrofit client that form-posts batches of log entries to the inner and ad endpoints of the log
 * server. Each call returns a cold RxJava Observable of the server's BaseBean answer and logs that
 * answer as it passes.
 */
package net

import com.obdano.optimization.R
import com.sen.basic.base.BaseApplication
import com.sen.basic.bean.BaseBean
import com.sen.basic.util.LgUtil

import io.reactivex.Observable
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * The app's HTTP client for the log server, whose address is the string log_server_url.
 */
class ApiModel private constructor() {

    private interface LogApi {
        @FormUrlEncoded
        @POST("log/inner")
        fun innerLog(@FieldMap map: Map<String, String>): Observable<BaseBean?>

        @FormUrlEncoded
        @POST("log/ad")
        fun adLog(@FieldMap map: Map<String, String>): Observable<BaseBean?>
    }

    /**
     * This is built on the first use of instance and reads BaseApplication.context!!, so it throws
     * if used before the Application has started. Retrofit needs the base URL to end in '/' for
     * the relative paths log/inner and log/ad.
     */
    private val api: LogApi = Retrofit.Builder()
        .baseUrl(BaseApplication.context!!.getString(R.string.log_server_url))
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()
        .create(LogApi::class.java)

    /**
     * The POST is only sent when the Observable is subscribed. doOnNext logs each answer at info
     * level before the subscriber receives it.
     */
    fun innerLog(map: Map<String, String>): Observable<BaseBean?>? {
        return api.innerLog(map).doOnNext { LgUtil.i("ApiModel", "innerLog: $it") }
    }

    fun adLog(map: Map<String, String>): Observable<BaseBean?>? {
        return api.adLog(map).doOnNext { LgUtil.i("ApiModel", "adLog: $it") }
    }

    companion object {
        /**
         * The lazy delegate is synchronized by default, so concurrent first calls still create a
         * single client.
         */
        val instance: ApiModel by lazy { ApiModel() }
    }
}
