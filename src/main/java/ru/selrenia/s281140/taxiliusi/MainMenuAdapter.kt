/*
 * Feeds the side menu's RecyclerView: a fixed list of built-in entries shaped by two flags,
 * followed by the caller's custom entries. Each row is a TextView whose text and left icon come
 * from its entry. Clicks report the entry type and, for custom entries, the index into
 * customItems, with 0 for built-in ones. Holders are reused, so every bind rewrites both type and
 * customPos.
 */
package ru.selrenia.s281140.taxiliusi

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class MainMenuAdapter(val context: Context, val currency: Currency, withNewOrder: Boolean,
                      withEnterPromo: Boolean, private val customItems: ArrayList<CustomMenuItem>,
                      val callback: (MainMenuItem, Int) -> Unit) : RecyclerView.Adapter<MainMenuAdapter.ViewHolder>() {

    class ViewHolder(val item: TextView, var type: MainMenuItem, var customPos: Int,
                     val callback: (MainMenuItem, Int) -> Unit) : RecyclerView.ViewHolder(item) {

        init {
            // the current type and position are read at click time, as the holder is rebound
            item.setOnClickListener { this.callback(this.type, this.customPos) }
        }
    }

    private val layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    private val margin = dp2px(8f)

    private val layoutInflater = LayoutInflater.from(context)
    private val usedItems = ArrayList<MainMenuItem>()

    /**
     * This order is the display order. NEW_ORDER leads only with withNewOrder, and ENTER_PROMO
     * sits between RULES and ABOUT only with withEnterPromo. With both flags off there are five
     * built-in rows, and with both on seven.
     */
    init {
        if (withNewOrder)
            usedItems.add(MainMenuItem.NEW_ORDER)
        usedItems.add(MainMenuItem.ORDERS)
        usedItems.add(MainMenuItem.TARIFFS)
        usedItems.add(MainMenuItem.RULES)
        if (withEnterPromo)
            usedItems.add(MainMenuItem.ENTER_PROMO)
        usedItems.add(MainMenuItem.ABOUT)
        usedItems.add(MainMenuItem.SHARE)
    }

    /**
     * Placeholder type and position; onBindViewHolder sets the real ones before the row can be
     * shown.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = layoutInflater.inflate(R.layout.main_menu_item, parent, false) as TextView
        return ViewHolder(view, MainMenuItem.NEW_ORDER, 0, callback)
    }

    /**
     * Built-in rows come first, then custom ones; for example, 6 built-in and 2 custom give 8.
     */
    override fun getItemCount(): Int {
        Log.d("TADriver", "Menu count: ${usedItems.size + customItems.size}")
        return usedItems.size + customItems.size
    }

    /**
     * Positions below usedItems.size map to built-in entries; the rest map to customItems at the
     * position minus that size.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        if (position < usedItems.size) {
            holder.type = usedItems[position]
            holder.customPos = 0
            when (holder.type) {
                MainMenuItem.NEW_ORDER -> {
                    holder.item.text = context.getString(R.string.new_order)
                    holder.item.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_add_race, 0, 0, 0)
                }
                MainMenuItem.ORDERS -> {
                    holder.item.text = context.getString(R.string.main_menu_button_orders)
                    holder.item.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_history, 0, 0, 0)
                }
                MainMenuItem.TARIFFS -> {
                    holder.item.text = context.getString(R.string.main_menu_button_tariffs)
                    // The tariffs icon follows the currency; UNKNOWN shares the dollar icon.
                    holder.item.setCompoundDrawablesWithIntrinsicBounds(when (currency) {
                        Currency.RUR -> R.drawable.ic_currency_rouble
                        Currency.EUR -> R.drawable.ic_currency_euro
                        Currency.USD, Currency.UNKNOWN -> R.drawable.ic_currency_usd
                        Currency.KZT -> R.drawable.ic_currency_kzt
                        Currency.KGS -> R.drawable.ic_currency_kgs
                    }, 0, 0, 0)
                }
                MainMenuItem.ENTER_PROMO -> {
                    holder.item.text = context.getString(R.string.main_menu_button_enter_promo)
                    holder.item.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_giftcard, 0, 0, 0)
                }
                MainMenuItem.RULES -> {
                    holder.item.text = context.getString(R.string.main_menu_button_rules)
                    holder.item.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_rules, 0, 0, 0)
                }
                MainMenuItem.ABOUT -> {
                    holder.item.text = context.getString(R.string.main_menu_button_about)
                    holder.item.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_info, 0, 0, 0)
                }
                MainMenuItem.SHARE -> {
                    holder.item.text = context.getString(R.string.main_menu_button_share)
                    holder.item.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_share, 0, 0, 0)
                }
                else -> {}
            }
        } else {
            // For example, with 7 built-in rows, position 8 binds customItems[1].
            val customPos = position - usedItems.size
            holder.item.text = customItems[customPos].title
            holder.item.setCompoundDrawablesWithIntrinsicBounds(customItems[customPos].icon, 0, 0, 0)
            holder.type = MainMenuItem.CUSTOM
            holder.customPos = customPos
        }

        Log.d("TADriver", "Menu item $position, ${holder.type}, ${holder.customPos}")
    }
}
