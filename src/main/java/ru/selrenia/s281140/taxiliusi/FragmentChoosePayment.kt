/*
 * Shows the payment methods for one stored order and lets the user pick one and choose how many
 * bonuses to spend on it. onCreateView reads the order id, fills the list through update and wires
 * the buttons. update rebuilds the adapter and the bonus fields from the activity's city, the user
 * info and the order saved under orderId. A chosen method waits in selectedPayment until Save
 * writes it and the bonus amount into the order. onResume registers offset and account callbacks
 * and onPause removes them, so server refreshes only reach update while the screen is resumed.
 */
package ru.selrenia.s281140.taxiliusi

import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ru.selrenia.s281140.taxiliusi.databinding.FragmentChoosePaymentBinding

/**
 * Key for adding and removing the activity callbacks, so onPause removes exactly what onResume
 * added.
 */
private const val FRAGMENT_NAME = "FragmentChoosePayment"

class FragmentChoosePayment : Fragment() {
    private var _binding: FragmentChoosePaymentBinding? = null
    /**
     * Throws when read outside the span between onCreateView and onDestroyView.
     */
    private val binding get() = _binding!!

    private var orderId : Long = 0
    /**
     * Set by the adapter callback; while null, Save leaves the order's payment as it is.
     */
    private var selectedPayment: PaymentInfo? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // onDestroyView clears the binding, so a recreated view always gets a fresh inflation
        // here.
        if (_binding == null) {
            _binding = FragmentChoosePaymentBinding.inflate(inflater, container, false)
        }
        val activity = requireActivity() as MainActivity

        val taxiInfo = activity.taxiInfo
        val city = taxiInfo?.currentCity
        val userInfo = activity.userInfo

        // With no ORDER_ID argument the id is 0.
        orderId = arguments?.getLong(ORDER_ID) ?: 0

        val rv = binding.rvPaymentTypes
        rv.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        // Must run after orderId is read, because update loads the order by that id and returns
        // early if none is found.
        update(userInfo)

        rv.isNestedScrollingEnabled = false

        // The spinner is stopped in onAccountInfoUpdate when the refreshed info arrives.
        binding.swipeRefreshPayments.setOnRefreshListener {
            activity.updateUserInfoFromServer()
        }

        binding.bAddCard.setOnClickListener {
            // Without an account, "yes" opens login with the ADD_CARD origin and "no" closes the
            // sheet.
            if (activity.userInfo == null) {
                activity.showBottomDialog(
                    "",
                    getString(R.string.add_card_no_account),
                    getString(R.string.yes),
                    { activity.showLoginDialog(LoginOrigins.ADD_CARD) },
                    getString(R.string.no),
                    { activity.closeMainBottomSheet() },
                    "",
                    null
                )
            } else {
                activity.showAddNewCardDialog()
            }
        }
        // Hidden when there is no current city or its payment types lack CARD.
        binding.bAddCard.visibility = if (city?.payment_types?.contains(PaymentType.CARD) == true) View.VISIBLE else View.GONE

        updateOffsets(activity.windowOffsets)
        // Runs after updateOffsets, which has just reset this guideline to 0.
        binding.gBottomGuide.setGuidelineEnd(activity.keyboardOffsets.bottom)

        // Keep the swipe-refresh container sized to the list it wraps
        binding.rvPaymentTypes.viewTreeObserver.addOnGlobalLayoutListener {
            // The listener can still fire after onDestroyView, when binding would throw.
            if (_binding == null) return@addOnGlobalLayoutListener
            val width = binding.rvPaymentTypes.measuredWidth
            val height = binding.rvPaymentTypes.measuredHeight
            val swipeWidth = binding.swipeRefreshPayments.measuredWidth
            val swipeHeight = binding.swipeRefreshPayments.measuredHeight
            // Layout params are replaced only on a size mismatch, because each assignment starts
            // another layout pass; a list of 1080x600 inside a 1080x400 container gets params
            // 1080x600, then the check fails and the loop stops.
            if (swipeHeight != height || swipeWidth != width ) {
                val params = LinearLayout.LayoutParams(width, height)
                binding.swipeRefreshPayments.layoutParams = params
            }
        }

        binding.tvTotalBonuses.setOnClickListener {
            // A missing user or a zero balance leaves the field unchanged.
            val bonuses = activity.userInfo?.bonuses ?: return@setOnClickListener
            if (bonuses > 0) {
                binding.etUseBonuses.setText(bonuses.formatPrice())
            }
        }

        binding.etUseBonuses.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Blank text counts as 0 and text that does not parse gives null, which is marked
                // as an error.
                val value = if (s.toString().isNullOrBlank()) 0f else s.toString().toFloatOrNull()
                val maxBonuses = activity.userInfo?.bonuses ?: 0f
                // The order is reloaded on every edit so the limit follows its stored maxDiscount;
                // with balance 500 and maxDiscount 200, entering 300 is marked as an error.
                val orderInfo = activity.loadOrderInfo(orderId)
                val max = bonusLimit(orderInfo, maxBonuses)
                // Only the look changes here; an over-limit amount is clamped when Save is
                // pressed.
                if (value == null || value < 0 || value > max) {
                    binding.tilUseBonuses.startIconDrawable = ContextCompat.getDrawable(requireContext(), R.drawable.ic_status_error)
                    binding.etUseBonuses.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorCardsError))
                } else {
                    binding.tilUseBonuses.startIconDrawable = null
                    binding.etUseBonuses.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorCardsText))
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }

        })

        binding.bActivatePromo.setOnClickListener {
            activity.showAddPromoDialog()
        }

        binding.bLogin.setOnClickListener {
            activity.showLoginDialog(LoginOrigins.PAYMENT)
        }

        binding.bSave.setOnClickListener {
            val maxBonuses = activity.userInfo?.bonuses ?: 0f
            val orderInfo = activity.loadOrderInfo(orderId)
            if (orderInfo != null) {
                // An amount above the limit is replaced with the limit before the field is read
                // below.
                recalculateMaxBonuses(bonusLimit(orderInfo, maxBonuses))

                selectedPayment?.let {
                    orderInfo.paymentInfo = it
                    activity.saveDefaultPayment(it)
                }

                // Text that does not parse is saved as 0 bonuses.
                orderInfo.useBonuses = binding.etUseBonuses.text.toString().toFloatOrNull() ?: 0f
                activity.saveOrderInfo(orderInfo)

            }

            // Runs even when no order was found, in which case nothing is saved.
            activity.onBackPressed()
        }

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Rebuilds the list and bonus fields; returns early, leaving the old adapter, when there is no
     * current city or no stored order.
     */
    fun update(info: UserInfo?) {
        val activity = requireActivity() as MainActivity
        val city = activity.taxiInfo?.currentCity ?: return
        val cards = info?.cards ?: ArrayList<CardInfo>()
        val cashless = info?.cashless ?: ArrayList<CashlessInfo>()
        val orderInfo = activity.loadOrderInfo(orderId) ?: return
        val currentPayment = orderInfo.paymentInfo

        val rv = binding.rvPaymentTypes
        rv.adapter = PaymentTypesAdapter(requireContext(),
            city.payment_types, cards, city.car_options,
            currentPayment, city.currency.toString(requireContext()), cashless,
            object :PaymentTypesAdapter.Callback {
                override fun onCardDelete(position: Int, card: CardInfo) {
                    val userInfo = activity.userInfo ?: return
                    // Result code 1 means the card was deleted, -1 logs the user out, and anything
                    // else shows an error with the server message or, failing that, the code.
                    deleteCard(getString(R.string.lang), city.id, card.id,
                        userInfo.phone,
                        userInfo.auth_dev_id, userInfo.auth_key) { code, msg ->
                        if (code != null && code == 1) {
                            // The row is removed right away, while the screen is still shown. The
                            // server refresh then rebuilds the adapter through update.
                            _binding?.rvPaymentTypes?.adapter?.notifyItemRemoved(position)
                            activity.updateUserInfoFromServer()
                        } else if (code != null && code == -1) {
                            activity.logoutUser()
                        } else {
                            activity.showBottomDialog(
                                activity.getString(R.string.delete_card_error_title),
                                activity.getString(R.string.delete_card_error_message, if (!msg.isNullOrEmpty()) msg else code?.toString() ?: ""),
                                "", null,
                                "", null,
                                "", null
                            )
                        }
                    }
                }

                override fun onPaymentSelected(payment: PaymentInfo) {
                    // Only remembered here; it reaches the order and the default payment on Save.
                    selectedPayment = payment
                }
            }
        )

        if (info == null) {
            binding.gNotAuthorized.visibility = View.VISIBLE
            binding.gBonuses.visibility = View.GONE
        } else {
            binding.gNotAuthorized.visibility = View.GONE
            binding.gBonuses.visibility = View.VISIBLE
        }
        // The total shows the full balance while the max line shows the capped value: balance 500
        // with maxDiscount 200 shows 500 and 200, and maxDiscount 0 shows 500 for both.
        var maxBonuses = info?.bonuses ?: 0f
        binding.tvTotalBonuses.text = getString(R.string.total_bonuses, maxBonuses.formatPrice())
        if (orderInfo.maxDiscount > 0 && orderInfo.maxDiscount < maxBonuses) {
            maxBonuses = orderInfo.maxDiscount
        }
        binding.tvMaxDiscount.text = getString(R.string.max_discount, maxBonuses.formatPrice())

        // Setting the text fires the watcher; recalculateMaxBonuses then sets it again, lowered to
        // the limit if needed.
        binding.etUseBonuses.setText(orderInfo.useBonuses.formatPrice())
        recalculateMaxBonuses(maxBonuses)

        // Disabled when the limit is 0, for example with no account or no bonuses.
        binding.etUseBonuses.isEnabled = maxBonuses != 0f
    }

    /** A positive maxDiscount caps the bonus balance. Otherwise the limit is the balance. */
    private fun bonusLimit(orderInfo: Order?, balance: Float): Float =
        if (orderInfo != null && orderInfo.maxDiscount > 0) minOf(orderInfo.maxDiscount, balance) else balance

    private fun recalculateMaxBonuses(maxBonuses: Float) {
        // Unparseable text becomes 0, so the field is rewritten as the formatted 0.
        val entered = binding.etUseBonuses.text.toString().toFloatOrNull() ?: 0f
        var txt = entered.formatPrice()
        if (entered > maxBonuses) {
            txt = maxBonuses.formatPrice()
        }
        binding.etUseBonuses.setText(txt)
        // Puts the cursor after the rewritten text.
        binding.etUseBonuses.setSelection(txt.length)
    }

    override fun onResume() {
        super.onResume()
        val activity = requireActivity() as MainActivity
        updateOffsets(activity.windowOffsets)
        activity.offsetsUpdatesCallbacks.addCallback(FRAGMENT_NAME, object : OffsetUpdates {
            override fun onOffsetsUpdate(offsets: Rect) {
                updateOffsets(offsets)
            }

            override fun keyboardOffsetsChanged(offsets: Rect) {
                var bottom = 0
                // Only the part of the keyboard inset beyond the window inset counts: a keyboard
                // bottom of 900 over a window bottom of 120 gives 780, and a smaller one gives 0.
                if (offsets.bottom > activity.windowOffsets.bottom) {
                    bottom = offsets.bottom - activity.windowOffsets.bottom
                }
                binding.gBottomGuide.setGuidelineEnd(bottom)
            }
        })

        activity.userInfoUpdatesCallbacks.addCallback(FRAGMENT_NAME, object : AccountInfoUpdates {
            override fun onAccountInfoUpdate(info: UserInfo?) {
                // Ends the pull-to-refresh spinner started by the swipe listener.
                binding.swipeRefreshPayments.isRefreshing = false
                update(info)
            }
        })
    }

    /**
     * After this, offset and account updates no longer reach this fragment until the next
     * onResume.
     */
    override fun onPause() {
        super.onPause()
        val activity = requireActivity() as MainActivity
        activity.offsetsUpdatesCallbacks.removeCallback(FRAGMENT_NAME)
        activity.userInfoUpdatesCallbacks.removeCallback(FRAGMENT_NAME)
    }

    /**
     * The bottom guideline is reset to 0 here and set separately from keyboard offsets.
     */
    private fun updateOffsets(offsets: Rect) {
        binding.gTopGuide.setGuidelineBegin(offsets.top)
        binding.gBottomGuide.setGuidelineEnd(0)
        binding.gLeftGuide.setGuidelineBegin(offsets.left)
        binding.gRightGuide.setGuidelineEnd(offsets.right)
    }
}
