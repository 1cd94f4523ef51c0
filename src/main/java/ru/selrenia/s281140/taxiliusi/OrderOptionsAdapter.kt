/*
 * Lists the car options that are not payment options as checkboxes with their surcharge, and
 * tracks which ones the user picks. Both input lists are copied at construction. A click on any
 * row's checkbox goes through one shared callback, which adds or removes the option by extern_id.
 * It then passes the adapter's own selection list to onSelectionChange, and that is the same list
 * object on every call.
 */
package ru.selrenia.s281140.taxiliusi

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import java.util.Locale

import ru.selrenia.s281140.taxiliusi.databinding.OptionsListItemBinding

class OrderOptionsAdapter(private val context: Context,
                          allOptions: ArrayList<CarOption>,
                          selectedOptions: ArrayList<CarOption>,
                          private val currencySymbol: String,
                          private val onSelectionChange: (options: ArrayList<CarOption>) -> Unit
                          ) : RecyclerView.Adapter<OrderOptionsAdapter.ViewHolder>() {

    class ViewHolder(val view: OptionsListItemBinding, private val callback: Callback): RecyclerView.ViewHolder(view.root) {
        init {
            view.cbOption.setOnClickListener {
                // By click time the checkbox has already flipped, so isChecked is the new state
                // the user chose.
                callback.itemToggled(view.cbOption.isChecked, adapterPosition)
            }
        }
    }

    interface Callback {
        fun itemToggled(check: Boolean, position: Int)
    }

    private val carOptions = ArrayList<CarOption>()

    init {
        for (i in allOptions.iterator()) {
            if (!i.is_payment)
                carOptions.add (i.copy())
        }
    }

    private val selected = ArrayList<CarOption>()

    init {
        for (i in selectedOptions) {
            selected.add(i.copy())
        }
    }

    /**
     * Matches by extern_id rather than by identity, since both lists hold separate copies; returns
     * -1 when the option is absent.
     */
    private fun positionInSelected(option: CarOption) : Int {
        for (i in 0 until selected.size) {
            if (selected[i].extern_id == option.extern_id) {
                return i
            }
        }
        return -1
    }

    private val callback = object: Callback {
        override fun itemToggled(check: Boolean, position: Int) {
            val option = carOptions[position]

            val p = positionInSelected(option)
            // If the option is already in the requested state, nothing changes and
            // onSelectionChange is not called.
            if (check) {
                if (p != -1)
                    return
                selected.add(option)
            } else {
                if (p == -1)
                    return
                selected.removeAt(p)
            }

            onSelectionChange(selected)
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = OptionsListItemBinding.inflate(LayoutInflater.from(context),
            parent, false)
        return ViewHolder(
            view, callback
        )
    }

    override fun getItemCount(): Int {
        return carOptions.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val o = carOptions[position];
        holder.view.cbOption.text = o.title
        val result = StringBuilder()
        // A non-zero fixed price wins over the percent, and when both are zero the text stays
        // empty. The ",00" strip only applies in locales with a comma decimal: there, 10 gives
        // "+10 %" and 2.5 gives "+2,50 %". Negative values get their minus sign from the format.
        if (o.price_fix == 0f) {
            if (o.price_percent != 0f) {
                if (o.price_percent > 0f)
                    result.append("+");
                result.append(String.format(Locale.getDefault(), "%.2f", o.price_percent).replace(",00", ""))
                result.append(" %")
            }
        } else {
            if (o.price_fix > 0f)
                result.append("+");
            result.append(String.format(Locale.getDefault(), "%.2f", o.price_fix).replace(",00", ""));
            result.append(" ")
            result.append(currencySymbol)
        }
        holder.view.tvValue.text = result.toString();
        // Set on every bind because rows are reused; assigning isChecked does not fire the click
        // listener, so it triggers no callback.
        holder.view.cbOption.isChecked = positionInSelected(o) != -1
    }


}
