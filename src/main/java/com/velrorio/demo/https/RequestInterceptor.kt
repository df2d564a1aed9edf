/*
 * Adds a User-Agent to every outgoing OkHttp request, built from the application's Android
 * version, app version, brand and phone type, joined by slashes after "slowtime". It then passes
 * the request on.
 */
package com.velrorio.demo.https

import com.dalbevo.slowtime.base.MyApplication
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

class RequestInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val requestBuilder = original.newBuilder()

        val androidversion = MyApplication.slowApplication.androidversion
        val apkversion = MyApplication.slowApplication.apkversion
        val brand = MyApplication.slowApplication.brand

        // header replaces any User-Agent already set; the method and body are copied unchanged.
        requestBuilder.header("User-Agent", "slowtime/"+androidversion+"/"+apkversion+"/"+brand+"/"+MyApplication.slowApplication.phonetype).method(original.method(), original.body())

        val request = requestBuilder.build()
        return chain.proceed(request)
    }
}
