package com.peldenix.swellandroid.ui.util

import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.peldenix.swellandroid.R

/**
 * Confirms that the invite was sent; its button closes it.
 */
class AlertActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alert)
        findViewById<Button>(R.id.btnAlertClose).setOnClickListener { finish() }
    }
}
