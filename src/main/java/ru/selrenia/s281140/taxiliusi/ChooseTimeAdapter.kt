/*
 * Supplies a two-page ViewPager with a date picker and a 24-hour time picker that edit one shared
 * date-time held in the dt* properties. Each picker is inflated once, then cached and reused. Its
 * change listener writes the picked fields back, passes all five values to onDateChange as a
 * RideTimeInfo and calls notifyDataSetChanged so the getPageTitle captions show the new values.
 */
package ru.selrenia.s281140.taxiliusi

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.TimePicker
import androidx.viewpager.widget.PagerAdapter
import java.util.Calendar
import java.util.Locale

class ChooseTimeAdapter(
    private val context: Context,
    var dtDay: Int,
    var dtMonth: Int,
    var dtYear: Int,
    var dtHour: Int,
    var dtMinute: Int,
    val onDateChange: (RideTimeInfo) -> Unit
) : PagerAdapter() {
    private var datePicker: DatePicker? = null
    private var timePicker: TimePicker? = null
    // current time truncated to whole minutes
    private val cal = Calendar.getInstance().apply {
        set(get(Calendar.YEAR), get(Calendar.MONTH), get(Calendar.DATE), get(Calendar.HOUR_OF_DAY), get(Calendar.MINUTE), 0)
    }
    /**
     * Fixed at construction and passed to the date picker as minDate, so the bound does not move
     * forward while the adapter lives.
     */
    val minTime = cal.timeInMillis

    init {
        // A year of 0 means no preset: all five fields are then replaced with the current time,
        // and any other value is kept as passed.
        if (dtYear == 0) {
            dtDay = cal.get(Calendar.DAY_OF_MONTH)
            dtMonth = cal.get(Calendar.MONTH)
            dtYear = cal.get(Calendar.YEAR)
            dtHour = cal.get(Calendar.HOUR_OF_DAY)
            dtMinute = cal.get(Calendar.MINUTE)
        }
    }

    override fun getCount() = 2

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        return when (position) {
            0 -> {
                // A cached picker is returned as it is, without being added to the container
                // again.
                datePicker?.let { return@instantiateItem it }
                LayoutInflater.from(context).inflate(R.layout.date_picker, container, false).also { dp ->
                    datePicker = (dp as DatePicker).apply {
                            minDate = minTime
                            // The month is zero-based as in Calendar, so 0 is January.
                            init(dtYear, dtMonth, dtDay) { _, year, month, day ->
                                dtYear = year
                                dtMonth = month
                                dtDay = day
                                onDateChange(RideTimeInfo(false, dtYear, dtMonth, dtDay, dtHour, dtMinute))
                                notifyDataSetChanged()
                            }
                        }
                    container.addView(dp)
                }
            }
            1 -> {
                timePicker?.let { return@instantiateItem it }
                LayoutInflater.from(context).inflate(R.layout.time_picker, container, false).also { tp ->
                    timePicker = (tp as TimePicker).apply {
                            setIs24HourView(true)
                            // The hour and minute properties exist from API 23; earlier versions
                            // need currentHour and currentMinute.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                hour = dtHour
                                minute = dtMinute
                            } else {
                                currentHour = dtHour
                                currentMinute = dtMinute
                            }

                            setOnTimeChangedListener { _, hourOfDay, minute ->
                                dtHour = hourOfDay
                                dtMinute = minute
                                onDateChange(RideTimeInfo(false, dtYear, dtMonth, dtDay, dtHour, dtMinute))
                                notifyDataSetChanged()
                            }
                        }
                    container.addView(tp)
                }
            }
            else -> {
                throw Exception("wrong page number!")
            }
        }
    }

    /**
     * Each page is its own key, because instantiateItem returns the picker view itself.
     */
    override fun isViewFromObject(view: View, obj: Any) = (view == obj)

    override fun getPageTitle(position: Int): CharSequence {
        return when (position) {
            // The month is shown one-based, so day 5 with month 2 reads "05.03" followed by the
            // four-digit year.
            0 -> String.format(Locale.getDefault(), "%02d.%02d.%04d", dtDay, dtMonth + 1, dtYear)
            1 -> String.format(Locale.getDefault(), "%02d:%02d", dtHour, dtMinute)
            else -> ""
        }
    }
}
