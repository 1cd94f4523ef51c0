/*
 * Shows the user's orders as one text row each: the date and price, a status line, then the
 * addresses. Positions run through activeOrders and then orders, and getItem maps a position back
 * to one of the two lists. onClick gets the raw position, so callers look the order up through
 * getItem. updateActiveOrders leaves the history and its paging alone, while clear resets only the
 * history.
 */
package ru.selrenia.s281140.taxiliusi

import android.annotation.SuppressLint
import android.content.Context
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import java.util.Date

/**
 * The active orders first, then the history pages in the order they were added. Binding the last
 * row asks for the next history page until setAllOrdersLoaded(true).
 */
class OrdersListAdapter(
    private val context: Context,
    private val currencies: HashMap<Int, String>,
    private val onClick: (Int) -> Unit,
    private val timeCorrection: () -> Long,
    private val loadPage: (Int) -> Unit
) : RecyclerView.Adapter<OrdersListAdapter.ViewHolder>() {

    class ViewHolder(val view: TextView, private val onClick: (Int) -> Unit) : RecyclerView.ViewHolder(view) {

        init {
            view.setOnClickListener {
                // adapterPosition is NO_POSITION for a row removed from the data before the next
                // layout; a tap on such a row is ignored.
                val position = adapterPosition
                if (position == RecyclerView.NO_POSITION)
                    return@setOnClickListener
                onClick(position)
            }
        }
    }

    private val activeOrders = ArrayList<Order>()
    /**
     * addPage appends each history page and raises pagesLoaded by one, so the next page asked for
     * is the count of pages added: after pages 0 and 1 it asks for 2.
     */
    private val orders = ArrayList<Order>()
    private var pagesLoaded = 0
    private var allOrdersLoaded = false

    @SuppressLint("NotifyDataSetChanged")
    fun updateActiveOrders(newOrders: ArrayList<Order>) {
        activeOrders.clear()
        activeOrders.addAll(newOrders)
        // Every history position moves when the number of active orders changes, so the whole list
        // is redrawn.
        notifyDataSetChanged()
    }

    /**
     * Drops the history, so the next page asked for is 0 again. The active orders stay.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun clear() {
        orders.clear()
        pagesLoaded = 0
        allOrdersLoaded = false
        notifyDataSetChanged()
    }

    fun setAllOrdersLoaded(loaded: Boolean) {
        allOrdersLoaded = loaded
    }

    @SuppressLint("NotifyDataSetChanged")
    fun addPage(page: ArrayList<Order>) {
        orders.addAll(page)
        pagesLoaded++
        notifyDataSetChanged()
    }

    /**
     * Returns null for a position at or beyond the end of the list.
     */
    fun getItem(position: Int): Order? {
        // With 2 active and 5 history orders, position 3 gives orders[1] and position 7 gives
        // null.
        if (position < activeOrders.size)
            return activeOrders[position]
        return orders.getOrNull(position - activeOrders.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.simple_list_item, parent, false) as TextView, onClick)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val order = getItem(position) ?: return
        // First line: when the order was made and its price, e.g. "01.02.2024 10:15:00  350₽".
        val text = SpannableStringBuilder(order.create_time2)
        // The total is shown when it is above zero, else fixPrice; with neither above zero, no
        // price is shown.
        val price = if (order.total > 0f) order.total else order.fixPrice
        if (price > 0f)
            text.append("  ").append(price.formatPrice()).append(currencies[order.city_id] ?: "")
        text.append("\n").append(statusText(order))
        for (i in 0 until order.addresses.size) {
            // An address shows its city only when that city differs from the first address's; the
            // first address never shows it.
            val withCity = i != 0 && order.addresses[0].city != order.addresses[i].city
            text.append("\n").append(order.addresses[i].getFormatted(context, withCity))
        }
        holder.view.text = text

        // Each bind of the last row calls loadPage with the same pagesLoaded until addPage raises
        // it.
        if (position == itemCount - 1 && !allOrdersLoaded)
            loadPage(pagesLoaded)
    }

    override fun getItemCount(): Int {
        return activeOrders.size + orders.size
    }

    /**
     * The status line as the order card shows it. Its timers are counted from the time of binding,
     * with the server's time correction.
     */
    private fun statusText(order: Order): CharSequence {
        // Device time in seconds; each timer below subtracts timeCorrection() from it.
        val now = Date().time / 1000
        val html = when (order.status) {
            Order.STATUS_NEW -> context.getString(R.string.c_fo_order_status_0)
            // Seconds left until the car arrives: received at 1000, boarding_time 5, now 1100 and
            // no correction give 300 + 1000 - 1100 = 200.
            Order.STATUS_TAKEN -> context.getString(R.string.c_fo_order_status_1, "#8E8E91",
                Order.formatTime(order.boarding_time * 60 - now + order.driver_receive_time + timeCorrection()))
            // Seconds past the free waiting: arrived at 1000, free_waiting 3, now 1300 give 1300 -
            // 1000 - 180 = 120.
            Order.STATUS_WAITING_FOR_CLIENT -> context.getString(R.string.c_fo_order_status_2, "#8E8E91",
                Order.formatTime(now - order.boarding_time2 - order.free_waiting * 60 - timeCorrection()), order.free_waiting)
            Order.STATUS_IN_PROGRESS -> context.getString(R.string.c_fo_order_status_3,
                Order.formatTime(now - order.boarding_time3 - timeCorrection()))
            Order.STATUS_COMPLETE -> context.getString(R.string.c_fo_order_status_4)
            Order.STATUS_CANCELED -> context.getString(R.string.c_fo_order_status_5)
            Order.STATUS_DEFERRED -> context.getString(R.string.c_fo_order_status_7, order.order_time_str)
            else -> ""
        }
        // Some status strings take a colour argument as markup, so the text is parsed as HTML.
        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
    }
}
