/*
 * Shows address suggestions, held as AddressInfo objects, in a RecyclerView with one row per
 * entry. setAddresses replaces the whole list and redraws every row. onBindViewHolder builds each
 * row's text from the entry's mainPart, title and boundaryPart, and picks an icon from its type
 * string. Taps on a row or on its delete button are turned into list positions and passed to the
 * Callbacks given to the constructor. The caller can then read the entry back through getItem.
 */
package ru.selrenia.s281140.taxiliusi

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import ru.selrenia.s281140.taxiliusi.databinding.AddressAutocompleteItemBinding

// Адаптер RecyclerView для списка подсказок при автозаполнении адреса
class AddressAutocompleteAdapter(private val context: Context, private val callback: Callbacks) :
    RecyclerView.Adapter<AddressAutocompleteAdapter.ViewHolder>() {

    /**
     * Implemented by the owner of the list. Both methods receive the adapter position of the
     * tapped row, not an address ID.
     */
    interface Callbacks {
        fun onItemSelected(position: Int)
        fun onUserItemDelete(position: Int)
    }

    /**
     * Starts empty, so getItemCount returns 0 until setAddresses is called.
     */
    private var addresses = ArrayList<AddressInfo>()

    /**
     * The given list is kept by reference, not copied. notifyDataSetChanged redraws every row
     * because no difference between the old and new lists is computed.
     */
    fun setAddresses(newAddresses: ArrayList<AddressInfo>) {
        addresses = newAddresses;
        notifyDataSetChanged()
    }


    /**
     * Listeners are attached once per holder in init, not on every bind. They read the current
     * position at tap time, so a recycled holder reports the row it currently shows.
     */
    class ViewHolder(val binding: AddressAutocompleteItemBinding, callback: Callbacks) :
        RecyclerView.ViewHolder(binding.root) {
        init {
            binding.root.setOnClickListener {
                val position = adapterPosition
                // NO_POSITION occurs while the row is being removed or the data is being
                // refreshed, and such taps are dropped.
                if (position == RecyclerView.NO_POSITION)
                    return@setOnClickListener
                callback.onItemSelected(position)
            }
            // The delete button is visible only on rows with a non-zero userAddressId (see
            // onBindViewHolder), so this callback fires only for those rows.
            binding.bDelete.setOnClickListener {
                val position = adapterPosition
                if (position == RecyclerView.NO_POSITION)
                    return@setOnClickListener
                callback.onUserItemDelete(position)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            AddressAutocompleteItemBinding.inflate(LayoutInflater.from(context), parent, false),
            callback
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Skips positions past the end of the current list, and the holder then keeps whatever it
        // last displayed.
        if (position >= addresses.size)
            return
        // The row text is mainPart followed by the POI title in bold italic. For example, mainPart
        // "Baumana, 5" and title "Cafe" give "Baumana, 5, Cafe" with only "Cafe" styled.
        val str = SpannableStringBuilder(addresses[position].mainPart)
        if (addresses[position].title.isNotBlank()) {
            if (str.isNotEmpty()) {
                str.append(", ")
            }
            val boldSpan = StyleSpan(Typeface.BOLD_ITALIC)
            // len marks where the title starts, so the span covers the appended title but not the
            // ", " separator.
            val len = str.length
            str.append(addresses[position].title)
            str.setSpan(boldSpan, len, str.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        holder.binding.tvAddress.text = str
        val boundaryString = addresses[position].boundaryPart
        if (boundaryString.isNotBlank()) {
            holder.binding.tvBoundary.visibility = View.VISIBLE
            holder.binding.tvBoundary.text = boundaryString
        } else {
            // The text is cleared as well as hidden, because the holder may be reused from a row
            // that had a boundary line.
            holder.binding.tvBoundary.visibility = View.GONE
            holder.binding.tvBoundary.text = ""
        }

        // Unknown or empty type strings map to null. setImageDrawable(null) then clears any icon
        // left over from a recycled row.
        val icon: Drawable? = when (addresses[position].type) {
            "city", "town" -> ContextCompat.getDrawable(context, R.drawable.ic_address_city)
            "isolated_dwelling", "hamlet", "farm", "village" -> ContextCompat.getDrawable(context, R.drawable.ic_address_village)
            "allotments", "suburb", "adm" -> ContextCompat.getDrawable(context, R.drawable.ic_address_area)
            "school" -> ContextCompat.getDrawable(context, R.drawable.ic_address_school)
            "clinic", "veterinary", "hospital" -> ContextCompat.getDrawable(context, R.drawable.ic_address_hospital)
            "casino", "fast_food", "bar", "pub", "cafe", "shop", "nightclub" -> ContextCompat.getDrawable(context, R.drawable.ic_address_shop)
            "cinema" -> ContextCompat.getDrawable(context, R.drawable.ic_address_cinema)
            "house", "property" -> ContextCompat.getDrawable(context, R.drawable.ic_address_house)
            "bank" -> ContextCompat.getDrawable(context, R.drawable.ic_address_bank)
            "post_office" -> ContextCompat.getDrawable(context, R.drawable.ic_address_post)
            "street" -> ContextCompat.getDrawable(context, R.drawable.ic_address_street)
            "pharmacy" -> ContextCompat.getDrawable(context, R.drawable.ic_address_pharmacy)
            "kindergarten" -> ContextCompat.getDrawable(context, R.drawable.ic_address_kindergarten)
            else -> null
        }
        holder.binding.ivIcon.setImageDrawable(icon)
        // A non-zero userAddressId marks a user's saved address, and only those rows show the
        // delete button.
        if (addresses[position].userAddressId != 0) {
            holder.binding.bDelete.visibility = View.VISIBLE
        } else {
            holder.binding.bDelete.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        return addresses.size
    }

    /**
     * Returns null instead of throwing for positions past the end, such as a stale position after
     * setAddresses has shrunk the list.
     */
    fun getItem(position: Int): AddressInfo? {
        if (position >= addresses.size)
            return null
        return addresses[position]
    }
}
