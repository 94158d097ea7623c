/*
 * Shows the activity_review_detail layout and reports any failure during creation in a short toast
 * instead of throwing. Back press goes through onDismiss, which finishes with the nav_default
 * enter and exit animations.
 */
package com.peldenix.swellandroid.ui.reviews

import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.peldenix.swellandroid.R

class ReviewDetailActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        try{
            super.onCreate(savedInstanceState)
            this.setContentView(R.layout.activity_review_detail)

        }catch (ex:Exception){
            Toast.makeText(this,"Error :"+ex.localizedMessage,Toast.LENGTH_SHORT).show()
        }
    }

    override fun onBackPressed() {
        onDismiss()
    }

    fun onDismiss(){
        this.finish()
        this.overridePendingTransition(R.anim.nav_default_enter_anim, R.anim.nav_default_exit_anim);
    }

    override fun onResume() {
        super.onResume()
    }
}
