/*
 * RxJava transformer that moves an Observable's work to the io scheduler and delivers its results
 * on the Android main thread.
 */
package com.sen.basic.net

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Runs a request on an I/O thread and hands its result to the main thread.
 */
class ScheTransFormer<T> : ObservableTransformer<T, T> {
    override fun apply(upstream: Observable<T>): ObservableSource<T> {
        // subscribeOn puts the subscription, and so the request, on the io pool. observeOn hands
        // onNext, onError and onComplete to the main looper.
        return upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }
}
