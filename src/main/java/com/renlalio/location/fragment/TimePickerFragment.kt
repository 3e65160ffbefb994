/*
 * Shows a 24-hour time picker that opens at the current local hour and minute, and forwards the
 * chosen time to onTimeSetListener.
 */
package com.renlalio.location.fragment

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.widget.TimePicker

import androidx.fragment.app.DialogFragment

import java.util.Calendar

class TimePickerFragment : DialogFragment(), TimePickerDialog.OnTimeSetListener {

    /**
     * Assign this before the dialog is shown; while it is null, a chosen time is dropped.
     */
    var onTimeSetListener:((hour:Int,minute:Int)->Unit)?=null
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val c = Calendar.getInstance()
        val hour = c.get(Calendar.HOUR_OF_DAY)
        val minute = c.get(Calendar.MINUTE)

        // Create a new instance of TimePickerDialog and return it
        return TimePickerDialog(requireContext(), this, hour, minute, true)
    }

    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
        onTimeSetListener?.invoke(hourOfDay,minute)
    }
}
