/*
 * Application subclass that stores the application context in a static field during onCreate.
 * Screenless code such as SPUtils callers and ApiModel reads it from there.
 */
package com.sen.basic.base

import android.app.Application
import android.content.Context

/**
 * The app's Application. It keeps the application context in [context] as soon as the app starts,
 * so code without a screen (the log queues) can reach SharedPreferences and resources.
 */
open class BaseApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
    }

    companion object {
        /**
         * This stays null until onCreate runs. Readers unwrap it with !!, so they fail if they run
         * earlier.
         */
        var context: Context? = null
    }
}
