/*
 * Adapter for the new-order route list, with one row per AddressInfo styled as start, middle or
 * end and marked by a letter indicator. Row 0 also shows the entrance button, and the last row
 * shows an add-address button while the route has fewer than six stops. User actions go out
 * through Callbacks. Dragging starts from a touch on the letter indicator, and onSwiped removes a
 * row and rebinds its neighbours so the letters and styles stay in sequence. setAddresses replaces
 * the list wholesale and decides whether addresses are formatted with their city.
 */
package ru.selrenia.s281140.taxiliusi

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ru.selrenia.s281140.taxiliusi.databinding.NewOrderAddressRowBinding

class NewOrderAddressesAdapter(val context: Context, private val callbacks: Callbacks): RecyclerView.Adapter<NewOrderAddressesAdapter.ViewHolder>() {
    interface Callbacks {
        fun onAddressClicked(position: Int, addressView: View)
        fun onAddAddress()
        fun onStartDrag(viewHolder: ViewHolder)
        fun onChangeEntrance()
    }

    class ViewHolder(
        val view: NewOrderAddressRowBinding,
        callbacks: Callbacks
    ): RecyclerView.ViewHolder(view.root) {
        /**
         * Reset to false on every bind; nothing in this adapter sets it to true.
         */
        var isDeleted = false

        init {
            view.bEntrance.setOnClickListener {
                callbacks.onChangeEntrance()
            }
            view.bAddRace.setOnClickListener {
                callbacks.onAddAddress()
            }
            view.tvAddress.setOnClickListener {
                // adapterPosition is read at click time, so it reflects moves and removals since
                // the row was bound.
                callbacks.onAddressClicked(adapterPosition, view.tvAddress)
            }
            // On touch-down, the letter and side buttons are cleared before onStartDrag, so the
            // dragged row looks neutral. Returning false leaves the touch unconsumed.
            view.raceLetterView.setOnTouchListener { _, motionEvent ->
                if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                    view.raceLetterView.setLetter("")
                    view.raceLetterView.setType(RaceLetterView.IndicatorType.SINGLE)
                    view.bAddRace.visibility = View.GONE
                    view.bEntrance.visibility = View.GONE
                    callbacks.onStartDrag(this)
                }
                false
            }
        }
    }

    /**
     * Holds the caller's list by reference, so onSwiped's removeAt also shrinks the list that was
     * passed to setAddresses.
     */
    private var addresses = ArrayList<AddressInfo>()
    /**
     * True when any address's city differs from the first one. For example, cities A, A, B turn it
     * true at index 2.
     */
    private var hasDifferentCities = false
    private var entrance = ""

    fun setAddresses(addresses: ArrayList<AddressInfo>) {
        this.addresses = addresses
        hasDifferentCities = false
        if (!addresses.isEmpty()) {
            val mainCity = addresses[0].city
            for (index in 1 until addresses.size) {
                if (addresses[index].city != mainCity) {
                    hasDifferentCities = true
                    break
                }
            }
        }
        // The whole list may differ, so every row is rebound.
        notifyDataSetChanged()
    }

    fun setEntrance(entrance: String) {
        this.entrance = entrance
        // Only row 0 displays the entrance.
        notifyItemChanged(0)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(context)
        val view = NewOrderAddressRowBinding.inflate(inflater, parent, false)
        return ViewHolder(view, callbacks)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.isDeleted = false
        // Position 0 is matched first, so a one-address list gets START styling, not END, even
        // though 0 is also its last index.
        when (position) {
            0 -> {
                holder.view.bAddRace.visibility = View.GONE
                holder.view.bEntrance.visibility = View.VISIBLE
                if (entrance.isBlank()) {
                    holder.view.bEntrance.text = context.getString(R.string.choose_entrance_button)
                } else {
                    holder.view.bEntrance.text = entrance
                }
                holder.view.raceLetterView.setType(RaceLetterView.IndicatorType.START)
            }
            addresses.size - 1 -> {
                // With 5 addresses the add button shows on the last row; with 6 it hides.
                holder.view.bAddRace.visibility = if (addresses.size < 6) View.VISIBLE else View.GONE
                holder.view.bEntrance.visibility = View.GONE
                holder.view.raceLetterView.setType(RaceLetterView.IndicatorType.END)
            }
            else -> {
                holder.view.bAddRace.visibility = View.GONE
                holder.view.bEntrance.visibility = View.GONE
                holder.view.raceLetterView.setType(RaceLetterView.IndicatorType.MIDDLE)
            }
        }
        if (Build.VERSION.SDK_INT >= 21) {
            // Each row needs a distinct transition name so shared-element transitions can target a
            // single address view.
            holder.view.tvAddress.transitionName = "newOrderAddress$position"
        }

        holder.view.tvAddress.text =
            // Если предлагаем ввести адрес, то показываем соответствующий текст
            if (addresses[position].mainPart.isEmpty() && addresses[position].title.isEmpty()) {
                // An address with no text but COORDINATES precision shows the coordinates title at
                // full opacity. Other empty rows show a dimmed hint: pickup for row 0 and
                // destination for the rest.
                if (addresses[position].precision == CheckAddressResultCode.COORDINATES) {
                    holder.view.tvAddress.alpha = 1f
                    context.getString(R.string.coordinates_address_title)
                } else {
                    holder.view.tvAddress.alpha = 0.6f
                    if (position == 0) {
                        context.getString(R.string.pickup_hint)
                    } else {
                        context.getString(R.string.destination_hint)
                    }
                }
            } else { // Иначе - показываем собственно адрес
                holder.view.tvAddress.alpha = 1f
                addresses[position].getFormatted(context, hasDifferentCities)
            }
        holder.view.raceLetterView.setMode(RaceLetterView.IndicatorMode.TEXT)
        val letter = context.getString(R.string.first_letter)[0]
        // Char plus Int moves forward in code points, so row 2 shows the character two after the
        // first character of first_letter.
        holder.view.raceLetterView.setLetter((letter+position).toString())
    }

    override fun getItemCount(): Int {
        return addresses.size
    }

    fun getAddress(position: Int): AddressInfo {
        // Positions at or past the end are rejected here; negative ones fail inside ArrayList.
        if (position >= addresses.size) {
            throw IllegalArgumentException("Requested element outside of available")
        }
        return addresses[position]
    }

    fun onSwiped(position: Int) {
        addresses.removeAt(position)
        notifyItemRemoved(position)
        // If the last row was removed, the new last row must be rebound to pick up END styling and
        // the add button.
        if (position == addresses.size) notifyItemChanged(position-1)
        // Rebinds from the row before the removed one so later letters and styles shift down. For
        // example, swiping row 1 of 3 leaves 2 rows, and the range starts at row 0.
        notifyItemRangeChanged(if (position>0) position-1 else position, addresses.size)
    }
}
