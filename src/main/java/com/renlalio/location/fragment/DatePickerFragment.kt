package com.renlalio.location.fragment

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.DatePicker

import androidx.fragment.app.DialogFragment

import java.util.Calendar

/**
 * Date picker that passes the chosen year, month (from 0, as Calendar counts) and day to the
 * listener.
 */
class DatePickerFragment : DialogFragment(), DatePickerDialog.OnDateSetListener {

    private var dateSetListener: ((year: Int, month: Int, day: Int) -> Unit)? = null

    fun setOnDateSetListener(listener: (year: Int, month: Int, day: Int) -> Unit) {
        dateSetListener = listener
    }

    /**
     * Opens at today's date.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val c = Calendar.getInstance()
        return DatePickerDialog(
            requireContext(), this,
            c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)
        )
    }

    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        // With no listener set, the choice is dropped.
        dateSetListener?.invoke(year, month, dayOfMonth)
    }
}
