/*
 * Base screen that sets the content view from getLayout, then stores the presenter from
 * initPresenter, and only then calls initView.
 */
package com.obdano.optimization.base

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the app's screens: shows [getLayout], takes the presenter from [initPresenter] and then
 * calls [initView].
 */
abstract class BasicActivity<V, P> : AppCompatActivity() {
    protected val TAG: String = javaClass.simpleName

    protected var mPresenter: P? = null

    abstract fun initPresenter(): P

    abstract fun getLayout(): Int

    open fun initView() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayout())
        // This runs after setContentView and before initView, so initView can use both the views
        // and mPresenter.
        mPresenter = initPresenter()
        initView()
    }
}
