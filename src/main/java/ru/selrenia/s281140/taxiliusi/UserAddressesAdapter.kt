/*
 * Shows a list of AddressInfo entries as MaterialButton rows and reports taps by position. Each
 * holder wires its button once, at creation, to the onAddressSelected callback with the current
 * adapter position. setAddresses swaps in a new list and redraws every row, and getItem lets the
 * caller turn a reported position back into an address. The row text comes from each address's
 * getFormatted result.
 */
package ru.selrenia.s281140.taxiliusi

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton

class UserAddressesAdapter(private val context: Context, private val onAddressSelected: (Int) -> Unit) : RecyclerView.Adapter<UserAddressesAdapter.ViewHolder>() {

    class ViewHolder(val view: MaterialButton, private val onAddressSelected: (Int) -> Unit) : RecyclerView.ViewHolder(view) {

        init {
            view.setOnClickListener {
                // adapterPosition is NO_POSITION while the holder is not bound to a row, for
                // example during removal, so such taps are dropped.
                val position = adapterPosition
                if (position == RecyclerView.NO_POSITION)
                    return@setOnClickListener
                onAddressSelected(position)
            }
        }
    }

    /**
     * Starts empty, so no rows show until setAddresses is called.
     */
    private var addresses: ArrayList<AddressInfo> = ArrayList()

    @SuppressLint("NotifyDataSetChanged")
    fun setAddresses(newAddresses: ArrayList<AddressInfo>) {
        addresses = newAddresses
        // No per-item diff is made, so every visible row is rebound.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.user_address_item, parent, false) as MaterialButton, onAddressSelected)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Guards against positions past the end of the current list.
        if (position >= addresses.size)
            return
        val addressText = if (addresses[position].title.isNotEmpty()) "${addresses[position].mainPart}, ${addresses[position].title}" else addresses[position].mainPart
        val boundaryText = addresses[position].boundaryPart
        val spanText = SpannableStringBuilder(addressText)
        run {
            spanText.setSpan(StyleSpan(Typeface.BOLD), 0, spanText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        if (boundaryText.isNotBlank()) {
            spanText.append("\n")
            val start = spanText.length
            spanText.append(boundaryText)
            spanText.setSpan(StyleSpan(Typeface.ITALIC), start, spanText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spanText.setSpan(RelativeSizeSpan(0.8f), start, spanText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        holder.view.text = addresses[position].getFormatted(context, true)
    }

    override fun getItemCount(): Int {
        return addresses.size
    }

    /**
     * Only the upper bound is checked: a position at or past the size gives null, while a negative
     * one goes on to ArrayList.get.
     */
    fun getItem(pos: Int): AddressInfo? {
        if (pos < addresses.size)
            return addresses[pos]
        return null
    }
}
