/*
 * Lets the user edit an order's ride time, car options and comment, then writes the changes back
 * through the activity. onCreateView fills the time radio group, the date pager and the options
 * list from the order passed in. The pager and adapter callbacks record the user's choices in
 * rideTimeInfo and selectedOptions. On save, the stored order is reloaded by the id from the
 * arguments, the changed fields are overwritten, and the screen closes. While resumed, the
 * fragment is registered for window and keyboard inset updates that move its layout guides, and
 * onPause unregisters it.
 */
package ru.selrenia.s281140.taxiliusi

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import ru.selrenia.s281140.taxiliusi.databinding.FragmentOrderOptionsBinding

/**
 * Key under which onResume adds and onPause removes this fragment's inset callback.
 */
private const val FRAGMENT_NAME = "FragmentOrderOptions"

class FragmentOrderOptions(
    val order: Order,
    val carOptions: ArrayList<CarOption>,
    val currency: Currency,
): Fragment() {

    private var orderId: Long = 0
    /**
     * Stays null until the user changes the selection, so saving keeps the stored options.
     */
    private var selectedOptions: ArrayList<CarOption>? = null
    /**
     * Null means the time was not touched; it is set by the pager callback, or to the current
     * moment by the "now" button.
     */
    private var rideTimeInfo: RideTimeInfo? = null
    /**
     * Tracks the pager's visibility so toggleDatePicker can skip repeated calls and a second tap
     * on the specified-time button collapses it.
     */
    private var isDatePickerShown = false
    private var newComment: String? = null

    private var _binding: FragmentOrderOptionsBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws a
     * NullPointerException.
     */
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflates only when no binding is held; onDestroyView clears it, so a recreated view gets
        // a fresh inflation.
        if (_binding == null) _binding = FragmentOrderOptionsBinding.inflate(inflater, container, false)
        val act = activity as MainActivity
        // Missing arguments or a missing key give 0, and saving then loads the order stored under
        // id 0.
        orderId = arguments?.getLong(ORDER_ID, 0L) ?: 0L
        updateOffsets(act.windowOffsets)

        // Must follow updateOffsets, which sets the bottom guide to 0, so the keyboard's excess over
        // the window's bottom inset is the value that remains, as in keyboardOffsetsChanged.
        binding.gBottomGuide.setGuidelineEnd(maxOf(act.keyboardOffsets.bottom - act.windowOffsets.bottom, 0))

        // The label shows the stored time only when the order is not set to "now".
        if (order.rideTime.isNow) {
            binding.rbTimeSelected.text = getString(R.string.options_time_specified_empty)
            binding.rgRideTime.check(R.id.rbTimeNow)
        } else {
            binding.rbTimeSelected.text =
                getString(R.string.options_time_specified, order.rideTime.toString())
            binding.rgRideTime.check(R.id.rbTimeSelected)
        }
        // The pager starts at the order's date and time, and each change stores a new RideTimeInfo
        // and refreshes the label.
        binding.vpDateTime.adapter = ChooseTimeAdapter(
            requireContext(), order.rideTime.day,
            order.rideTime.month, order.rideTime.year,
            order.rideTime.hour, order.rideTime.minute,
            onDateChange = {
                rideTimeInfo = it
                binding.rbTimeSelected.text =
                    getString(R.string.options_time_specified, it.toString())
            }
        )
        binding.vpDateTime.currentItem = 0
        // Builds the tabs from the pager's pages and keeps the two in sync.
        binding.tlDateTime.setupWithViewPager(binding.vpDateTime)

        // Recording the current moment means saving replaces a time that was specified earlier.
        binding.rbTimeNow.setOnClickListener {
            toggleDatePicker(false)
            binding.rbTimeSelected.text = getString(R.string.options_time_specified_empty)
            rideTimeInfo = RideTimeInfo.now()
        }
        binding.rbTimeSelected.setOnClickListener {
            toggleDatePicker(!isDatePickerShown)
        }

        // Hides the whole options card when there is nothing to choose from.
        if (carOptions.size == 0) binding.cvOptions.visibility = View.GONE
        binding.rvOptions.apply {
            // Receives every offered option plus the order's current selection; each change
            // replaces selectedOptions with the adapter's list.
            val options = OrderOptionsAdapter(
                requireContext(), carOptions, order.car_options, currency.toString(requireContext()),
                onSelectionChange = { changedOptions -> selectedOptions = changedOptions }
            )
            layoutManager = LinearLayoutManager(
                requireContext(), LinearLayoutManager.VERTICAL, false
            )
            adapter = options
        }

        binding.etComment.setText(order.comment)

        binding.bSave.setOnClickListener {
            // Edits a freshly loaded copy, not the order passed in; if nothing loads, nothing is
            // saved, but the screen still closes.
            val orderInfo = act.loadOrderInfo(orderId)
            orderInfo?.apply {
                selectedOptions?.let { car_options = it }
                rideTimeInfo?.let { rideTime = it }
                // The comment is always overwritten, even when unchanged.
                comment = binding.etComment.text.toString()
                act.saveOrderInfo(orderInfo)
            }
            act.onBackPressed()
        }

        return binding.root
    }

    private fun toggleDatePicker(shown: Boolean) {
        if (isDatePickerShown == shown) return
        val visibility = if (shown) View.VISIBLE else View.GONE
        binding.vpDateTime.visibility = visibility
        binding.tlDateTime.visibility = visibility
        val drawable = if (shown) R.drawable.ic_expand_less else R.drawable.ic_expand_more
        binding.rbTimeSelected.setCompoundDrawablesWithIntrinsicBounds(
            0, 0, drawable, 0
        )
        isDatePickerShown = shown
    }

    /**
     * The bottom guide is reset to 0 because the keyboard shift, not the window inset, controls
     * the bottom edge.
     */
    private fun updateOffsets(offsets: Rect) {
        binding.apply {
            gTopGuide.setGuidelineBegin(offsets.top)
            gBottomGuide.setGuidelineEnd(0)
            gLeftGuide.setGuidelineBegin(offsets.left)
            gRightGuide.setGuidelineEnd(offsets.right)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onResume() {
        super.onResume()
        val act = activity as MainActivity

        // Re-applies insets that may have changed while the fragment was paused.
        updateOffsets(act.windowOffsets)
        act.offsetsUpdatesCallbacks.addCallback(
            FRAGMENT_NAME,
            object : OffsetUpdates {
                override fun onOffsetsUpdate(offsets: Rect) {
                    updateOffsets(offsets)
                }

                override fun keyboardOffsetsChanged(offsets: Rect) {
                    // Example: with keyboard bottom 900 and window bottom 100 the guide end
                    // becomes 800; with the keyboard hidden (bottom 0) it becomes 0.
                    val shift = when {
                        offsets.bottom > act.windowOffsets.bottom ->
                            offsets.bottom - act.windowOffsets.bottom
                        else -> 0
                    }
                    binding.gBottomGuide.setGuidelineEnd(shift)
                }
            }
        )
    }

    /**
     * Unregistering here stops inset callbacks from reaching the binding while the fragment is not
     * resumed.
     */
    override fun onPause() {
        super.onPause()
        val act = activity as MainActivity
        act.offsetsUpdatesCallbacks.removeCallback(FRAGMENT_NAME)
    }
}
