/*
 * Declares the app's HTTP endpoints as Retrofit calls and builds the single client that serves
 * them. Each method maps to a path relative to the base URL and returns an RxJava Observable of a
 * ResultData wrapper, so callers usually pass it through a transformer such as AndroidTransfrom
 * before subscribing. Every call under mail, wxpay, stamps, feed and user/profile takes the access
 * token as an argument sent in the X-User-AccessToken header. The registration, login and code
 * calls send only a RequestBody. The lazy api value creates the Retrofit instance on first use.
 */
package com.dalbevo.slowtime.utils

import com.velrorio.demo.https.RequestInterceptor
import com.velrorio.demo.https.ResponseInterceptor
import io.reactivex.Observable
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {
    /**
     * The type query is written into the path itself, and Retrofit keeps it when it resolves the
     * path against the base URL.
     */
    @POST("user-service/v1/users?type=withVerificationCode")
    fun userRegister(@Body body: RequestBody): Observable<ResultData<UsersWrapper?>>

    /**
     * path picks the segment under user-service/v1; Retrofit URL-encodes it, so a value containing
     * a slash cannot reach a deeper route.
     */
    @GET("user-service/v1/{path}")
    fun checkVerificationCode(
            @Path("path") path: String, @Query("email") email: String, @Query("verificationCode") verificationCode: String): Observable<ResultData<Void>>

    /**
     * The url argument is sent as the type query parameter, not as a URL.
     */
    @POST("user-service/v1/emails")
    fun sendVerificationCode(@Body body: RequestBody, @Query("type") url: String): Observable<ResultData<Void>>

    @POST("user/login")
    fun login(@Body body: RequestBody): Observable<ResultData<UsersWrapper?>>

    //mail
    @GET("mail/inbox/{userhash}")
    fun getMails(
            @Path("userhash") userhash: String, @Header("X-User-AccessToken") accesskey: String
    ): Observable<ResultData<MailWraper>>

    @GET("mail/{mailId}")
    fun getMail(@Path("mailId") mailId: String, @Header("X-User-AccessToken") accesskey: String): Observable<ResultData<MailContentWrapper?>>

    /**
     * The path has no leading slash, so it stays relative: with mailId 42 it resolves to the base
     * URL plus mail/send/42.
     */
    @PATCH("mail/send/{mailId}")
    fun sendMail(
            @Body body: RequestBody,
            @Header("X-User-AccessToken") accesskey: String, @Path("mailId") mailId: String): Observable<ResultData<Unit>>

    @PATCH("mail/{mailId}")
    fun editMail(
            @Body body: RequestBody,
            @Header("X-User-AccessToken") accesskey: String, @Path("mailId") mailId: String): Observable<ResultData<MailContentWrapper>>

    @POST("mail")
    fun postMail(@Body body: RequestBody, @Header("X-User-AccessToken") accesskey: String): Observable<ResultData<MailContentWrapper>>

    @DELETE("mail/{mailId}")
    fun deleteMail(@Path("mailId") mailId: String, @Header("X-User-AccessToken") accesskey: String): Observable<ResultData<Void>>

    //pay
    @POST("wxpay")
    fun makeOrder(
            @Body body: RequestBody, @Header("X-User-AccessToken") accesskey: String
    ): Observable<ResultData<OrderPayWrapper>>

    //stamp
    @GET("stamps")
    fun getStamps(@Header("X-User-AccessToken") accesskey: String): Observable<ResultData<UserStampWrapper>>

    @GET("stamps/user")
    fun getUserStamp(@Header("X-User-AccessToken") accesskey: String): Observable<ResultData<UserStampWrapper>>

    //friend
    @GET("feed/recommends")
    fun getCommends(@Header("X-User-AccessToken") accesskey: String): Observable<ResultData<FriendWrapper>>

    @GET("feed/friends")
    fun getFriends(@Header("X-User-AccessToken") accesskey: String): Observable<ResultData<FriendWrapper>>

    @POST("user/profile")
    fun edituser(@Header("X-User-AccessToken") accesskey: String, @Body body: RequestBody): Observable<ResultData<UsersWrapper>>

    @PATCH("user-service/v1/users/me/passwords?type=byVerificationCode")
    fun resetPasswd(@Body body: RequestBody): Observable<ResultData<UsersWrapper?>>

    @POST("user/loginCode")
    fun loginCode(@Body body: RequestBody): Observable<ResultData<Void>>

    @GET("robot-service/v1/users/me/robots?online=all")
    fun userState(): Observable<ResultData<UsersWrapper?>>
}

/**
 * The one ApiService of the app. The system property slowtime.baseurl, when set, points it at
 * another server than BASEURL.
 */
val api: ApiService by lazy {
    // Lazy initialization runs once, synchronized, on first access, so the system property is read
    // only then and later changes to it are ignored. Interceptors run in the order added,
    // RequestInterceptor before ResponseInterceptor.
    Retrofit.Builder()
            .baseUrl(System.getProperty("slowtime.baseurl") ?: CommonUtils.BASEURL)
            .client(OkHttpClient.Builder().addInterceptor(RequestInterceptor()).addInterceptor(ResponseInterceptor()).build())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(ApiService::class.java)
}
