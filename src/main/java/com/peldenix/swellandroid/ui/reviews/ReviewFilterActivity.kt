/*
 * Lets the user edit the review filters kept on the shared FilterForm.instance and shows them on
 * its buttons. The location, campaign and origin buttons open other screens, and setForm runs
 * again in onResume so the buttons match the form on return. Dates are picked as a range through
 * two consecutive picker dialogs. Back clears the form before closing, while the start-chat and
 * cancel buttons close and leave it as it is.
 */
package com.peldenix.swellandroid.ui.reviews

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.icu.text.SimpleDateFormat
import android.icu.util.Calendar
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.peldenix.swellandroid.R
import com.peldenix.swellandroid.ui.campaign.CampaignActivity
import com.peldenix.swellandroid.ui.filter.FilterForm
import com.peldenix.swellandroid.ui.location.LocationActivity
import com.peldenix.swellandroid.ui.origin.OriginActivity

import java.util.Locale

class ReviewFilterActivity : AppCompatActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        // Any exception during setup, even midway through wiring listeners, is shown as a toast,
        // and the listeners after it stay unset.
        try {
            super.onCreate(savedInstanceState)
            this.setContentView(R.layout.activity_reviews_filter)
            findViewById<Button>(R.id.btnCancel).setOnClickListener {
                this@ReviewFilterActivity.finish()
                overridePendingTransition(R.anim.nav_default_enter_anim, R.anim.nav_default_exit_anim)
            }
            val btnLocation=findViewById<Button>(R.id.btnLocation)
            btnLocation.setOnClickListener {
                this@ReviewFilterActivity.startActivity(Intent(this,LocationActivity::class.java))
                overridePendingTransition(R.anim.nav_default_pop_enter_anim, R.anim.nav_default_pop_exit_anim)
            }
            val btnCampaign=findViewById<Button>(R.id.btnCampaign)
            btnCampaign.setOnClickListener {
                this@ReviewFilterActivity.startActivity(Intent(this,CampaignActivity::class.java))
                overridePendingTransition(R.anim.nav_default_pop_enter_anim, R.anim.nav_default_pop_exit_anim)
            }
            // One Calendar is shared by every picker, so each dialog opens on the last picked day.
            val cal = Calendar.getInstance()
            var dateSetListener = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                cal.set(Calendar.YEAR, year)
                cal.set(Calendar.MONTH, monthOfYear)
                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                // The first pick stores fromDate and reopens the picker through the range button;
                // the next pick stores toDate and re-renders. If the second dialog is dismissed,
                // fromDate stays set and the following pick becomes toDate.
                if (FilterForm.instance.fromDate == null) {
                    FilterForm.instance.fromDate = cal.time
                    findViewById<Button>(R.id.btnDateRange).callOnClick()
                } else {
                    FilterForm.instance.toDate = cal.time
                    setForm()
                }
            }
            val btnDateRange= findViewById<Button>(R.id.btnDateRange)
            btnDateRange.setOnClickListener {
                // A complete range is cleared so a new tap starts a fresh two-step pick; a
                // half-set range is kept.
                if (FilterForm.instance.fromDate != null && FilterForm.instance.toDate != null) {
                    FilterForm.instance.fromDate = null
                    FilterForm.instance.toDate = null
                }
                DatePickerDialog(
                    this  ,
                    AlertDialog.THEME_TRADITIONAL,
                    dateSetListener,
                    cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH)
                ).show()

            }

            val btnOrigin= findViewById<Button>(R.id.btnOrigin)
            btnOrigin.setOnClickListener {
                this@ReviewFilterActivity.startActivity(Intent(this,OriginActivity::class.java))
                overridePendingTransition(R.anim.nav_default_pop_enter_anim, R.anim.nav_default_pop_exit_anim)
            }
            val btnReset= findViewById<Button>(R.id.btnReset)
            btnReset.setOnClickListener {
                // destroy runs first, then resetForm nulls the fields directly, and setForm
                // redraws the now empty form.
                FilterForm.instance.destroy()
                resetForm()
                setForm()
            }
           findViewById<Button>(R.id.btnStartChat).setOnClickListener {
                onDismiss()
           }
            setForm()
        } catch (ex: Exception) {
            Toast.makeText(this, "Error :" + ex.localizedMessage, Toast.LENGTH_SHORT).show()
        }
    }


    /**
     * Nulls campaign, contact, origin and both dates; location is not touched here.
     */
    fun resetForm(){
        FilterForm.instance.campaign=null
        FilterForm.instance.contact=null
        FilterForm.instance.origin=null
        FilterForm.instance.fromDate=null
        FilterForm.instance.toDate=null

    }
    fun setForm(){
        // Set when any filter has a value; it decides whether the reset button shows.
        var isApplyFilters=false
        // Texts are blanked first so cleared filters do not keep their old labels.
        findViewById<Button>(R.id.btnLocation).text=""
        findViewById<Button>(R.id.btnCampaign).text= ""
        findViewById<Button>(R.id.btnOrigin).text= ""
        findViewById<Button>(R.id.btnDateRange).text= ""
        if(FilterForm.instance.location!=null) {
            isApplyFilters=true
            findViewById<Button>(R.id.btnLocation).text =
                FilterForm.instance.location!!.name
        }
        if(FilterForm.instance.campaign!=null) {
            isApplyFilters=true
            findViewById<Button>(R.id.btnCampaign).text =
                FilterForm.instance.campaign!!.name
        }
        // A blank origin counts as unset.
        if(FilterForm.instance.origin!=null && FilterForm.instance.origin!!.isNotBlank()) {
            isApplyFilters=true
            findViewById<Button>(R.id.btnOrigin).text =
                FilterForm.instance.origin
        }
        // A range shows only when both ends exist, formatted month/day/year in the US locale and
        // joined by " - ".
        if(FilterForm.instance.toDate!=null && FilterForm.instance.fromDate!=null) {
            isApplyFilters=true
            val df= SimpleDateFormat("MM/dd/yyyy", Locale.US)
            findViewById<Button>(R.id.btnDateRange).text =(df.format(FilterForm.instance.fromDate)+" - "+df.format(FilterForm.instance.toDate!!))
        }
findViewById<Button>(R.id.btnReset).visibility=if(isApplyFilters){
    View.VISIBLE
}else{
    View.GONE
}
    }
    /**
     * Discards the filters, unlike the cancel and start-chat buttons.
     */
    override  fun onBackPressed() {
        FilterForm.instance.destroy()
        resetForm()
        onDismiss()
    }

    fun onDismiss(){
        this.finish()
        this.overridePendingTransition(R.anim.nav_default_enter_anim, R.anim.nav_default_exit_anim);
    }

    override fun onResume() {
        // Re-reads FilterForm so changes made while another screen was in front show up.
        setForm()
        super.onResume()
    }
}
