/*
 * Wraps an RxJava Observer with a loading dialog and shared reply handling. Building the object
 * creates and shows the dialog at once, and onSubscribe shows it again. The first onNext or
 * onError dismisses it and clears mDialog, so later show or dismiss calls do nothing. A ResultData
 * reply with code "OK" goes to onSuccess and any other code goes to onFail. An error whose text
 * holds 401 sends the user to login, and any other error shows a network hint.
 */
package com.velrorio.demo.https

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.dalbevo.slowtime.R
import com.dalbevo.slowtime.base.MyApplication
import com.dalbevo.slowtime.login.LoginActivity
import com.dalbevo.slowtime.utils.ResultData
import com.wang.avi.AVLoadingIndicatorView
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import org.jetbrains.anko.intentFor

open class ProgressSubscriber<T>(context: Context, msg: String ="", errmsgs: MutableMap<String, Int> = mutableMapOf()) : Observer<T>{
    companion object {
        private val TAG = "ProgressSubscriber"

        /**
         * Inflates the loading layout, sets its text and shows the dialog before returning it.
         * Touches outside cannot cancel it, and Back only hides it, so it stays in mDialog until
         * it is dismissed.
         */
        private fun createProgressDialog(context: Context, msg: String): Dialog {
            val mInflater = LayoutInflater.from(context)
            val v = mInflater.inflate(R.layout.dialog_loading_layout, null)// 得到加载view
            val tvText = v.findViewById<TextView>(R.id.id_tv_loading_dialog_text)
            val mAVloadingIndicatorView = v.findViewById<AVLoadingIndicatorView>(R.id.AVLoadingIndicatorView)
            tvText.setText(msg)
            val mLoadingDialog = Dialog(context, R.style.loading_dialog_style)
            mLoadingDialog.setCancelable(false)//设置false点击不会取消加载dialog
            mLoadingDialog.setContentView(v, LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT))
            mLoadingDialog.show()//显示加载dialog
            mAVloadingIndicatorView.smoothToShow()
            mLoadingDialog.setOnKeyListener(DialogInterface.OnKeyListener { dialog, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    mLoadingDialog.hide()
                    true
                } else
                    false
            })
            return mLoadingDialog
        }

    }
    private val errmsgs:MutableMap<String, Int>
    init{
        this.errmsgs=errmsgs
    }

    private var mDialog: Dialog? =null

    init{
        mDialog = ProgressSubscriber.createProgressDialog(context,msg)
    }

    override fun onSubscribe(d: Disposable) {
        showProgressDialog()
    }

    override fun onNext(t: T) {
        dismissProgressDialog()
        // Values that are not ResultData reach neither onSuccess nor onFail; for them this call
        // only dismisses the dialog.
        if(t is ResultData<*>){
            if(t.code == "OK"){
                //t.data 转化为我们需要的对象 ,在这里实现接口 ，调用方重写函数
                onSuccess(t)
            }else{
                onFail(t.code,t.message)
            }
        }
    }

    override fun onComplete() {
       Log.d(TAG,"onComplete")
    }

    override fun onError(t: Throwable) {
        dismissProgressDialog()
        Log.d(TAG,"onError:"+t)
        // The check matches the throwable's string form, so any error whose text contains 401
        // anywhere counts as an expired login.
        if((""+t).contains("401")){
            MyApplication.slowApplication.showToast("登录状态已过期，请重新登录")
            // Started from the application, outside any activity, so it needs a task of its own.
            MyApplication.slowApplication.startActivity(MyApplication.slowApplication.intentFor<LoginActivity>().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }else{
            MyApplication.slowApplication.showToast("请检查网络设置")
        }
    }

    /**
     * Empty by default. onNext calls it only with a ResultData whose code is "OK".
     */
    open fun onSuccess(t: T){

    }

    open fun onFail(code: String,msg:String){
        MyApplication.slowApplication.showToast(""+msg)
    }

    fun showProgressDialog(){
        Log.d(TAG,"showProgressDialog")
        mDialog?.show()
    }

    open fun dismissProgressDialog(){
        Log.d(TAG,"dismissProgressDialog")
        mDialog?.dismiss()
        mDialog = null
    }
}
