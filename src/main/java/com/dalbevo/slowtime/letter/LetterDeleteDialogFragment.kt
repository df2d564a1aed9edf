package com.dalbevo.slowtime.letter

import android.app.DialogFragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import com.dalbevo.slowtime.R
import com.dalbevo.slowtime.view.FontTextView
import org.jetbrains.anko.sdk25.coroutines.onClick

class LetterDeleteDialogFragment:DialogFragment() {
    var _last:Boolean = false
    lateinit var _delete:()->Unit
    lateinit var _cancel:()->Unit
    lateinit var _content:String
    lateinit var _lefttext:String
    lateinit var _righttext:String
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(false)
        // _last picks the layout, so it must be set before inflation.
        return inflater.inflate(if(_last) R.layout.dialog_letter_delete_last else R.layout.dialog_letter_delete, container)
    }

    /**
     * Call before showing the dialog. The lateinit fields are read in onViewCreated, which closes
     * the dialog if they are unset. Returns this for chaining.
     */
    public fun setData(content:String="",lefttext:String="",righttext:String="",_delete:()->Unit,cancel:()->Unit={},last:Boolean=false):LetterDeleteDialogFragment{
        this._delete = _delete
        _content = content
        _lefttext = lefttext
        _righttext = righttext
        _cancel = cancel
        _last = last
        return this
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        // A dialog that the system recreates has lost what setData gave it, so it closes and is
        // no longer set up or shown as a dialog.
        if(!::_content.isInitialized){
            showsDialog = false
            dismissAllowingStateLoss()
            return
        }
        // With empty content the layout's own texts stay, and the button labels are kept too.
        if(_content.length>0){
            getView().findViewById<FontTextView>(R.id.tv_content).text = _content
            getView().findViewById<FontTextView>(R.id.tv_ok).text = _righttext
            getView().findViewById<FontTextView>(R.id.tv_cancel).text = _lefttext
        }
        getView().findViewById<FontTextView>(R.id.tv_cancel).onClick {
            // Unlike dismiss, this does not throw once state is saved.
            dismissAllowingStateLoss()
            _cancel()
        }
        getView().findViewById<FontTextView>(R.id.tv_ok).onClick {
            _delete()
            dismissAllowingStateLoss()
        }
        super.onViewCreated(view, savedInstanceState)
    }
}
