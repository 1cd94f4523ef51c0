package ru.selrenia.s281140.taxiliusi

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

data class CarInfo(
    val marka: String,
    val model: String,
    val nomer: String,
    val color: String
) {
    /**
     * Car picture in the car's colour, for the order card and the taxi marker on the map; a colour
     * it doesn't know gets the plain car.
     */
    val colorDrawable: Int
        get() = color.lowercase().replace('ё', 'е').let {
            when {
                it.startsWith("бел") -> R.drawable.ic_car_white
                it.startsWith("черн") -> R.drawable.ic_car_black
                it.startsWith("сер") -> R.drawable.ic_car_grey
                it.startsWith("красн") || it.startsWith("бордов") -> R.drawable.ic_car_red
                it.startsWith("син") || it.startsWith("голуб") -> R.drawable.ic_car_blue
                it.startsWith("зел") -> R.drawable.ic_car_green
                else -> R.drawable.ic_car
            }
        }

    /**
     * Make and model, e.g. "Lada Vesta"; an empty part leaves no extra space.
     */
    fun getFullTitle(): String = "$marka $model".trim()

    /**
     * The plate, inflated for parent without attaching it.
     */
    fun getCarNumberView(context: Context, parent: ViewGroup): View {
        val view = LayoutInflater.from(context).inflate(R.layout.simple_list_item, parent, false) as TextView
        view.text = nomer
        return view
    }
}
