/*
 * Shows the payment methods a user can pick in a RecyclerView list: cash, cashless accounts, the
 * CarOption entries marked is_payment, and saved cards, in that row order. Each adapter position
 * becomes a row by adding firstRow, and onBindViewHolder and getItem both map rows to the lists
 * with the same arithmetic, so the two must change together. Tapping a row builds a PaymentInfo,
 * reports it through Callback, stores it as selectedPayment and redraws the list so the indicator
 * moves. Card rows with a cardholder get a delete button whose confirmation overlay is cleared by
 * rebinding, and confirming hands the card to Callback.onCardDelete.
 */
package ru.selrenia.s281140.taxiliusi

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import java.util.EnumSet
import ru.selrenia.s281140.taxiliusi.databinding.PaymentItemBinding

/**
 * selectedPayment is the only state that taps change; cards is read on every bind, so changes to
 * that list show after a notify call, while paymentOptions and cashless are settled once in init.
 */
class PaymentTypesAdapter (
    val context: Context,
    val paymentTypes: EnumSet<PaymentType>,
    val cards: ArrayList<CardInfo>,
    val options: ArrayList<CarOption>,
    var selectedPayment: PaymentInfo, val currency: String, var cashless: ArrayList<CashlessInfo>,
    val callback: Callback
): RecyclerView.Adapter<PaymentTypesAdapter.ViewHolder>() {
    /**
     * Filled once in init with the options whose is_payment is true; all row arithmetic uses its
     * size, not the size of options.
     */
    private val paymentOptions = ArrayList<CarOption>()
    init {
        for (option in options)
            if (option.is_payment) paymentOptions.add(option)
        // Accounts get rows only where the city takes them, as getItemCount counts them.
        if (!paymentTypes.contains(PaymentType.ACCOUNT)) cashless = ArrayList()
    }
    /**
     * Rows are laid out from cash at row 0. Where the city takes no cash, position 0 is row 1.
     */
    private val firstRow = if (paymentTypes.contains(PaymentType.CASH)) 0 else 1
    /**
     * Receives a tap on any row that is not an expired card, and the confirmed deletion of a card
     * together with the adapter position it was bound at.
     */
    interface Callback {
        fun onPaymentSelected(payment: PaymentInfo)
        fun onCardDelete(position: Int, card: CardInfo)
    }

    /**
     * Called with an adapter position; adding firstRow turns it into the row getItem expects. An
     * expired card never becomes the selection: it shows a dialog, except for the card with id
     * "-1", which is ignored silently.
     */
    private fun onItemSelected(position: Int) {
        // A row tapped after its removal, before the next layout, has no position.
        if (position == RecyclerView.NO_POSITION) return
        val payment = getItem(position + firstRow)
        if (payment.cardInfo != null && payment.cardInfo!!.isExpired) {
            if (payment.cardInfo!!.id != "-1") {
                val alertDialog = AlertDialog.Builder(context)
                    .setMessage(R.string.pd_payment_card_expired_extended)
                    .setPositiveButton(R.string.button_close, null)
                    .create()
                alertDialog.show()
            }
            return
        }
        // The callback sees the new payment before selectedPayment changes, and the full redraw
        // clears the indicator from the previously selected row, which can be anywhere in the
        // list.
        callback.onPaymentSelected(payment)
        selectedPayment = payment
        notifyDataSetChanged()
    }

    /**
     * Wires every tappable view of a row to the adapter's lambdas, passing the holder's
     * adapterPosition at tap time rather than the position it was bound with.
     */
    class ViewHolder(
        val item: PaymentItemBinding,
        val context: Context,
        val onDeleteShow: (position: Int) -> Unit,
        val onItemSelected: (position: Int) -> Unit
    ): RecyclerView.ViewHolder(item.root) {
        init {
            item.tvTitle.setOnClickListener {
                onItemSelected.invoke(adapterPosition)
            }
            item.tvExpireDate.setOnClickListener {
                onItemSelected.invoke(adapterPosition)
            }
            item.ivIcon.setOnClickListener {
                onItemSelected.invoke(adapterPosition)
            }
            item.tvCardholder.setOnClickListener {
                onItemSelected.invoke(adapterPosition)
            }
            // The delete tap first refreshes the other card rows, then opens this row's
            // confirmation overlay in place; the overlay stays until this row is rebound.
            item.ibDelete.setOnClickListener {
                onDeleteShow.invoke(adapterPosition)
                item.vDeleteBackground.visibility = View.VISIBLE
                item.bDeleteConfirm.visibility = View.VISIBLE
                item.bDeleteCancel.visibility = View.VISIBLE
                item.root.background = ContextCompat.getDrawable(context, R.drawable.card_delete_background)
                item.ibDelete.visibility = View.GONE
            }
        }
    }

    // Refreshes the card rows other than the given one, closing their delete confirmations
    private fun hideOtherDeleteConfirmations(position: Int) {
        // Card rows span cards.size positions after cash (where taken), the cashless accounts and
        // the payment options, as onBindViewHolder lays them out. With cash, 1 account, 1 option
        // and 3 cards, positions 3, 4 and 5 are refreshed, except the tapped one. Each rebind hides
        // that row's delete confirmation, so only one stays open.
        var pos = 1 - firstRow + cashless.size + paymentOptions.size
        val len = pos + cards.size
        while (pos < len) {
            if (pos != position) {
                notifyItemChanged(pos)
            }
            pos++
        }
    }

    /**
     * Inflates with attachToParent false, since the RecyclerView attaches the view itself, and
     * gives the holder closures over this adapter so taps reach its private methods.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemBinding = PaymentItemBinding.inflate(LayoutInflater.from(context), parent, false)
        return ViewHolder(itemBinding, context, { pos ->
            hideOtherDeleteConfirmations(pos)
        }, { pos -> onItemSelected(pos) })
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Stays -1 unless this is a card row; the delete button, expiry date and expired label
        // below are shown only when it is 0 or more.
        var cardIndex = -1
        val row = position + firstRow

        // Holders are recycled, so every view a branch may show is reset here or after the
        // branches.
        holder.item.vIndicator.visibility = View.GONE
        holder.item.tvTitleHead.visibility = View.GONE
        if (row == 0) {
            if (paymentTypes.contains(PaymentType.CASH)) {
                val drawableCash = VectorDrawableCompat.create(
                    context.resources, R.drawable.ic_payment_cash, context.theme
                )
                holder.item.ivIcon.setImageDrawable(drawableCash)
                holder.item.tvTitle.text = holder.item.tvTitle.context.resources.getString(R.string.pd_payment_type_cash)
                holder.item.tvTitle.tag = PaymentType.CASH
                if (selectedPayment.type == PaymentType.CASH) {
                    holder.item.vIndicator.visibility = View.VISIBLE
                }
            }
        } else if (row < cashless.size + 1) {
            if (paymentTypes.contains(PaymentType.ACCOUNT)) {
                val drawableAccount = VectorDrawableCompat.create(
                    context.resources, R.drawable.ic_payment_account, context.theme
                )
                holder.item.ivIcon.setImageDrawable(drawableAccount)
                holder.item.tvTitle.text = cashless[row - 1].name
                holder.item.tvTitle.tag = PaymentType.ACCOUNT
                holder.item.tvTitleHead.visibility = View.VISIBLE
                holder.item.tvTitleHead.text = holder.item.tvTitleHead.context.resources.getString(R.string.pd_payment_type_account)
                holder.item.tvTitleHead.tag = PaymentType.ACCOUNT
                if (selectedPayment.type == PaymentType.ACCOUNT) {
                    val selectedCashless = selectedPayment.cashlessInfo
                    // An account is marked only when its id equals that of the selected account,
                    // not merely when the type matches.
                    if (selectedCashless != null && cashless[row - 1].id == selectedCashless.id) {
                        holder.item.vIndicator.visibility = View.VISIBLE
                    }
                }
            }
        } else if (row <= cashless.size + paymentOptions.size && paymentOptions.size != 0) {
            // Option index. With 2 accounts, row 3 maps to paymentOptions[0].
            var pos = row - 1
            if (cashless.size != 0) pos -= cashless.size
            val option = paymentOptions[pos]
            var line = option.title
            // A nonzero fixed price takes precedence over the percentage, and both at zero leave
            // the bare title. For example, price_fix 0 and price_percent 5 give the title, " (+",
            // the formatted 5 and " %)"; price_fix -20 gives the title, " (", the formatted -20
            // and currency, with no plus sign.
            if (option.price_fix == 0f) {
                if (option.price_percent != 0f)
                    line += " " + "(" + (if (option.price_percent > 0f) "+" else "") + option.price_percent.formatPrice() + " %" + ")"
            } else {
                line += " " + "(" + (if (option.price_fix > 0f) "+" else "") + option.price_fix.formatPrice() + currency + ")"
            }
            val drawableIcon = when(option.paymentIcon) {
                PaymentIcon.CASH -> VectorDrawableCompat.create(
                    context.resources, R.drawable.ic_payment_cash, context.theme
                )
                PaymentIcon.ACCOUNT -> VectorDrawableCompat.create(
                    context.resources, R.drawable.ic_payment_account, context.theme
                )
                PaymentIcon.CARD -> VectorDrawableCompat.create(
                    context.resources, R.drawable.ic_payment_card, context.theme
                )
                PaymentIcon.SBERBANK -> VectorDrawableCompat.create(
                    context.resources, R.drawable.ic_payment_sber, context.theme
                )
            }
            holder.item.ivIcon.setImageDrawable(drawableIcon)
            holder.item.tvTitle.text = line
            holder.item.tvTitle.tag = PaymentType.CASH
            // Options are matched on extern_id, the value getItem stores in the PaymentInfo for an
            // option row.
            if (selectedPayment.type == PaymentType.OPTION && selectedPayment.optionId == option.extern_id) {
                holder.item.vIndicator.visibility = View.VISIBLE
            }
        } else if (row <= cashless.size + paymentOptions.size + cards.size && cards.size != 0) {
            // Card index. With 2 accounts and 1 option, row 4 maps to cards[0].
            cardIndex = row - 1
            if (cashless.size != 0) cardIndex -= cashless.size
            if (paymentOptions.size != 0) cardIndex -= paymentOptions.size
            Log.d("SELRENIA_TEST", "cards: $cards cardNum: $cardIndex")
            if (cards[cardIndex].id == "-1") {
                // create can return null, in which case the icon is cleared and nothing animates.
                val addingCardDrawable = AnimatedVectorDrawableCompat.create(context, R.drawable.avd_card_adding)
                if (addingCardDrawable != null) {
                    // Restart the animation whenever it ends so it loops
                    addingCardDrawable.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
                        override fun onAnimationEnd(drawable: Drawable) {
                            addingCardDrawable.start()
                        }
                    })
                }
                holder.item.ivIcon.setImageDrawable(addingCardDrawable)
                addingCardDrawable?.start()
            } else {
                // Every other card takes its icon resource from its cardType.
                val drawableCard = VectorDrawableCompat.create(
                    context.resources, cards[cardIndex].cardType.icon, context.theme
                )
                holder.item.ivIcon.setImageDrawable(drawableCard)
            }
            // A card without a cardholder shows its number as is; otherwise the number goes
            // through a string resource parsed as HTML.
            if (cards[cardIndex].cardholder.isEmpty()) {
                holder.item.tvTitle.text = cards[cardIndex].number
            } else {
                holder.item.tvTitle.text = HtmlCompat.fromHtml(
                    context.resources.getString(R.string.pd_payment_type_card_num, cards[cardIndex].number),
                    HtmlCompat.FROM_HTML_MODE_LEGACY
                )
            }
            holder.item.tvTitle.tag = PaymentType.CARD
            if (selectedPayment.type == PaymentType.CARD) {
                val card = selectedPayment.cardInfo
                if (card != null && cards[cardIndex].id == card.id) {
                    holder.item.vIndicator.visibility = View.VISIBLE
                }
            }
        }

        // Runs for every row type and also drops the card_delete_background that the delete tap
        // sets on the root.
        holder.item.vDeleteBackground.visibility = View.GONE
        holder.item.bDeleteConfirm.visibility = View.GONE
        holder.item.bDeleteCancel.visibility = View.GONE
        holder.item.root.background = null
        // The delete button appears only on cards with a nonempty cardholder.
        if (cardIndex >= 0 && cards[cardIndex].cardholder.isNotEmpty()) {
            holder.item.ibDelete.visibility = View.VISIBLE
            holder.item.ibDelete.isFocusable = false
        } else {
            holder.item.ibDelete.visibility = View.GONE
        }
        // Cancel rebinds the row bound at position, which runs the reset above and closes the
        // overlay.
        holder.item.bDeleteCancel.setOnClickListener {
            notifyItemChanged(position)
        }
        holder.item.bDeleteConfirm.setOnClickListener {
            // The confirm button is reachable only through ibDelete, which is shown only on card
            // rows, so cardIndex is a valid index here; the card is read from the list at tap
            // time.
            callback.onCardDelete(position, cards[cardIndex])
        }

        // On card rows this view carries only the expired label, never the cardholder name; cards
        // that have not expired keep it hidden.
        holder.item.tvCardholder.visibility = View.GONE
        if (cardIndex >= 0) {
            if (cards[cardIndex].id != "-1") {
                var line = ""
                if (cards[cardIndex].isExpired) {
                    holder.item.tvCardholder.setTextColor(
                        ContextCompat.getColor(holder.item.tvCardholder.context, R.color.colorCardsError)
                    )
                    line = holder.item.tvCardholder.context.getString(R.string.pd_payment_card_expired)
                } else {
                    holder.item.tvCardholder.setTextColor(
                        ContextCompat.getColor(holder.item.tvCardholder.context, R.color.colorCardsText)
                    )
                }
                if (line != "") {
                    holder.item.tvCardholder.text = line
                    holder.item.tvCardholder.visibility = View.VISIBLE
                }
            }
        }

        if (cardIndex >= 0) {
            // Every card row, the card with id "-1" included, shows its expiry text, in the error
            // color when expired.
            holder.item.tvExpireDate.text = cards[cardIndex].expired()
            if (cards[cardIndex].isExpired) {
                holder.item.tvExpireDate.setTextColor(
                    ContextCompat.getColor(holder.item.tvExpireDate.context, R.color.colorCardsError)
                )
            } else {
                holder.item.tvExpireDate.setTextColor(
                    ContextCompat.getColor(holder.item.tvExpireDate.context, R.color.colorCardsText)
                )
            }
            holder.item.tvExpireDate.visibility = View.VISIBLE
        } else {
            holder.item.tvExpireDate.visibility = View.GONE
        }
    }

    /**
     * Counts accounts and cards only for types the city takes, but payment options whenever any
     * exist. Cash, 2 accounts, 1 option and 3 cards give 7 rows.
     */
    override fun getItemCount(): Int =
        (if(paymentTypes.contains(PaymentType.CASH)) 1 else 0) +
        (if(paymentTypes.contains(PaymentType.ACCOUNT)) cashless.size else 0) +
        (if(paymentTypes.contains(PaymentType.CARD)) cards.size else 0) +
        (if(paymentOptions.isNotEmpty()) paymentOptions.size else 0)

    /**
     * Takes a row, and must follow the same row order as onBindViewHolder: row 0 is cash, then
     * cashless accounts, then payment options, then cards. With 2 accounts and 1 option, row 3 is
     * the option and row 4 is cards[0].
     */
    private fun getItem(position: Int): PaymentInfo {
        val payment: PaymentInfo
        if (position == 0)
            payment = PaymentInfo(PaymentType.CASH, null, null, 0)
        else if (position < cashless.size + 1)
            payment = PaymentInfo(PaymentType.ACCOUNT, null, cashless[position - 1], 0)
        else if (position <= cashless.size + paymentOptions.size && paymentOptions.size != 0) {
            // Same option index as in onBindViewHolder: with 2 accounts, row 3 gives
            // paymentOptions[0].
            var pos = position - 1
            if (cashless.size != 0) pos -= cashless.size
            val option = paymentOptions[pos]
            payment = PaymentInfo(PaymentType.OPTION, null, null, option.extern_id)
        }
        else if (position <= cashless.size + paymentOptions.size + cards.size && cards.size != 0) {
            var pos = position - 1
            if (cashless.size != 0) pos -= cashless.size
            if (paymentOptions.size != 0) pos -= paymentOptions.size
            payment = PaymentInfo(PaymentType.CARD, cards[pos], null, 0)
        }
        else payment = PaymentInfo(PaymentType.CASH, null, null, 0)

        return payment
    }
}
