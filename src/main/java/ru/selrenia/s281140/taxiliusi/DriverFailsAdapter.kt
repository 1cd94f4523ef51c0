/*
 * Shows each reason as a checkbox row in a RecyclerView and records the chosen reason ids in the
 * set passed in, changing that set in place. A click goes from the holder's listener to the
 * adapter's callback, which adds or removes the row's id. Binding reads the set back, so recycled
 * rows show the right state.
 */
package ru.selrenia.s281140.taxiliusi

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.common.util.ArrayUtils
import com.google.android.material.checkbox.MaterialCheckBox

class DriverFailsAdapter(val context: Context, private val dataSource: ArrayList<DriverFailReason>, private val itemsSelected: HashSet<Int>): RecyclerView.Adapter<DriverFailsAdapter.ViewHolder>() {
    class ViewHolder(val checkbox: MaterialCheckBox, onClick: (idx: Int, checked: Boolean) -> Unit) : RecyclerView.ViewHolder(checkbox) {
        init {
            checkbox.setOnClickListener {
                // The position is read when the click happens, so it names the row the holder
                // shows at that moment.
                onClick(adapterPosition, checkbox.isChecked)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.driver_fail_row, parent, false) as MaterialCheckBox) { idx, checked ->
            if (checked) {
                itemsSelected.add(dataSource[idx].id)
            } else {
                itemsSelected.remove(dataSource[idx].id)
            }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = dataSource[position]
        holder.checkbox.text = item.title
        // Set on every bind, because a recycled checkbox keeps the previous row's checked state.
        holder.checkbox.isChecked = itemsSelected.contains(item.id)
    }

    override fun getItemCount(): Int {
        return dataSource.size
    }

    val selected: List<Int>
        get() = ArrayUtils.toArrayList(itemsSelected.toTypedArray())
}
