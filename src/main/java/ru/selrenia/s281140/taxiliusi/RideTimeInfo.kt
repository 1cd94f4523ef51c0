/*
 * Holds a ride start time or a flag meaning now. toString gives an empty string for now, only
 * hours and minutes when the date is today, and the full date otherwise.
 */
package ru.selrenia.s281140.taxiliusi

import java.util.Calendar
import java.util.Locale

data class RideTimeInfo(val isNow: Boolean, val year: Int, val month: Int, val day: Int, val hour: Int, val minute: Int) {

    override fun toString(): String {
        if (isNow)
            return ""
        val currentTime = Calendar.getInstance()
        return if (currentTime.get(Calendar.YEAR) == year && currentTime.get(Calendar.MONTH) == month && currentTime.get(Calendar.DAY_OF_MONTH) == day) {
            String.format(Locale.getDefault(), "%02d:%02d", hour, minute)
        } else {
            // month is zero-based as in Calendar, so month 0 prints as 01.
            String.format(Locale.getDefault(), "%02d.%02d.%04d %02d:%02d", day, month + 1, year, hour, minute)
        }
    }

    companion object {

        fun now(): RideTimeInfo {
            return RideTimeInfo(true, 0, 0, 0, 0, 0)
        }
    }
}
