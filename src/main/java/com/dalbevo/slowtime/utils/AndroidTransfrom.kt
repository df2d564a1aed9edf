/*
 * Gives any Observable the app's usual setup: bound to the LifecycleOwner, subscribed on the io
 * scheduler and observed on the Android main thread.
 */
package com.dalbevo.slowtime.utils

import android.arch.lifecycle.LifecycleOwner
import com.trello.rxlifecycle2.android.lifecycle.kotlin.bindToLifecycle
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class AndroidTransfrom<T>(var lifecycleProvider: LifecycleOwner) : ObservableTransformer<T, T> {

    override fun apply(upstream: Observable<T>): ObservableSource<T> {
        // observeOn comes last, so every callback downstream of compose runs on the main thread.
        return upstream.bindToLifecycle(lifecycleProvider).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }
}
