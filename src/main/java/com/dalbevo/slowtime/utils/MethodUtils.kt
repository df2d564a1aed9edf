/*
 * Extension helpers for an Android app that build JSON request bodies, set up a fullscreen window,
 * read and write typed SharedPreferences values, format date text, style views, load images with
 * Glide and build resource URIs. findPreference and putPreference choose a branch by the runtime
 * type of the value. Long, String, Int, Boolean and Float use the typed calls, and any other type
 * goes through serialize and deSerialization as a URL-encoded string. The two preference functions
 * must keep the same branches, because a value is read back only by the branch that wrote it.
 */
package com.dalbevo.slowtime.utils

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.dalbevo.slowtime.R

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.Charset

import jp.wasabeef.glide.transformations.RoundedCornersTransformation

import okhttp3.MediaType
import okhttp3.RequestBody

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource

/**
 * Gson turns any object into JSON text, which is sent as the request body with an application/json
 * media type.
 */
fun getJson(anymap: Any): RequestBody = RequestBody.create(MediaType.parse("application/json"), Gson().toJson(anymap))
fun Activity.requestFullScreen() {
    // 透明状态栏
    window.statusBarColor = Color.TRANSPARENT
    // 沉浸式全屏，内容延伸到状态栏下并隐藏导航栏
    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
}
/**
 * The default picks the getter, so a default of 0L reads with getLong. Any other type reads a
 * serialized string, and the default itself is serialized so that a missing key still decodes to
 * an equal copy of it.
 */
@Suppress("UNCHECKED_CAST")
fun <A> SharedPreferences.findPreference(name: String, default: A): A = with(this) {
    val value: Any = when (default) {
        is Long -> getLong(name, default)
        is String -> getString(name, default)
        is Int -> getInt(name, default)
        is Boolean -> getBoolean(name, default)
        is Float -> getFloat(name, default)
        else -> deSerialization(getString(name, serialize(default)))
    }
    value as A
}
/**
 * These branches mirror findPreference, and apply() saves the change asynchronously.
 */
fun <A> SharedPreferences.putPreference(name: String, value: A) = with(this.edit()) {
    when (value) {
        is Long -> putLong(name, value)
        is String -> putString(name, value)
        is Int -> putInt(name, value)
        is Boolean -> putBoolean(name, value)
        is Float -> putFloat(name, value)
        else -> putString(name, serialize(value))
    }.apply()
}
/**
 * Splits on "-" and uses the first three parts, so "a-b-c" becomes "a年b月c号". With fewer than three
 * parts it throws IndexOutOfBoundsException.
 */
fun String.formartTime(): String{
    val it = split("-")
    return "${it[0]}年${it[1]}月${it[2]}号"
}
fun TextView.setMale() {
    setTextColor(Color.parseColor("#ffffff"))
    backgroundColor = Color.parseColor("#c90000")
}
/**
 * Sets grey text on the bg_edit drawable, replacing the white-on-red styling from setMale.
 */
fun TextView.unsetMale(){
    setTextColor(Color.parseColor("#8c8c8c"))
    backgroundResource = R.drawable.bg_edit
}
/**
 * 反序列化对象
 *
 * @throws IOException
 * @throws ClassNotFoundException
 */
@Throws(IOException::class, ClassNotFoundException::class)
private fun <A : Any> deSerialization(str: String): A {
    val redStr = URLDecoder.decode(str, "UTF-8")
    // ISO-8859-1 maps each char back to exactly one byte, which restores the bytes that serialize
    // wrote.
    val charset =Charset.forName("ISO-8859-1")
    val byteArrayInputStream = ByteArrayInputStream(redStr.toByteArray(charset))
    val objectInputStream = ObjectInputStream(byteArrayInputStream)
    // The cast is unchecked, so a type mismatch surfaces only where the caller uses the result.
    val obj = objectInputStream.readObject() as A
    objectInputStream.close()
    byteArrayInputStream.close()
    return obj
}
/**
 * 序列化对象
 *
 * @throws IOException
 */
@Throws(IOException::class)
private fun <A> serialize(obj: A): String {
    val byteArrayOutputStream = ByteArrayOutputStream()
    val objectOutputStream = ObjectOutputStream(byteArrayOutputStream)
    objectOutputStream.writeObject(obj)
    // ISO-8859-1 maps each of the 256 byte values to one char without loss. URL encoding then
    // makes the result plain ASCII for string storage.
    val serStr = byteArrayOutputStream.toString("ISO-8859-1")
    val newStr = URLEncoder.encode(serStr, "UTF-8")
    objectOutputStream.close()
    byteArrayOutputStream.close()
    return newStr
}
/**
 * A radius of 0 skips rounding and a holder of 0 skips the placeholder. Center crop is applied in
 * every case.
 */
fun ImageView.getImage(path:Any, holder: Int = 0, radius: Int = 0) {
    val builder = Glide.with(context).load(path)
    val options = RequestOptions().centerCrop()
    if (radius != 0) options.transform(RoundedCornersTransformation(radius, 0))
    if (holder != 0) options.placeholder(holder)
    builder.apply(options).into(this)
}
fun Context.resId2Uri(resourceId: Int): Uri? {
    return Uri.parse(ANDROID_RESOURCE + packageName + SEPARATOR + resourceId)
}
private val FILE = "file://"
private var ANDROID_RESOURCE = "android.resource://"
private var SEPARATOR = "/"
