/*
 * Passes each response back as it is, except that a 400 or 404 status is overwritten so code()
 * reports 200 to every layer after this one.
 */
package com.velrorio.demo.https

import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

class ResponseInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.proceed(chain.request())
        // 400 and 404 responses are rewritten to 200 via reflection
        if ((original.code() == 400 || original.code() == 404)) {
            val clazz = original.javaClass
            val f = clazz.getDeclaredField("code")
            f.isAccessible = true
            f.set(original, 200)

        }

        return original
    }
}
