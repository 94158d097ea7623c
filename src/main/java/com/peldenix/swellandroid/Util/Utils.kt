/*
 * Helpers to hide the soft keyboard and play the bundled sent and received message sounds. Sounds
 * go through playMusic, which uses SwellContext.appContext, so SwellContext.setContext must run
 * first. Errors are printed or logged rather than thrown.
 */
package com.peldenix.swellandroid.Util

import android.content.Context
import android.media.MediaPlayer
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager

import com.peldenix.swellandroid.R

object Utils {
    fun hideSoftKeyBoard(context: Context, view: View) {
        try {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
            imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    fun playSendedMessage(){
        playMusic(R.raw.new_message_sended)
    }

    fun playReceivedMessage() {
       playMusic(R.raw.new_message_received)
    }
    fun playMusic(file: Int){
        try {
            // MediaPlayer.create returns null when the resource cannot be played, and the non-null
            // type turns that into an exception that is caught below.
            val mp: MediaPlayer = MediaPlayer.create(SwellContext.appContext, file)
            mp.start()
        }catch(e: Exception){
            e.printStackTrace()
            Log.e("Utils" ,e.localizedMessage)
        }
    }

}
