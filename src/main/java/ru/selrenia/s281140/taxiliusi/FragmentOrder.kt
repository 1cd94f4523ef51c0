/*
 * Shows one taxi order over the shared map and keeps the screen current: status line, price, car,
 * route, buttons, feedback card and receipts. onResume puts the map into a mode that matches the
 * order status and calls updateInfo. updateInfo redraws every view from orderShown and schedules
 * updateTimerRunnable, which refreshes the status timer once a second, while updateInfoRunnable
 * fetches fresh order data through getOrderInfo and OrderUpdateCallback. lastOrderStatus is shared
 * by onCreateView and updateInfo, so map mode changes and the hand-off of a finished or cancelled
 * order to MainActivity happen only when the status changes. Receipts are loaded on demand into a
 * ViewPager2, and the visible page can be rendered to a PNG, saved to shared storage, then shared
 * or reported in a toast. onPause undoes what onResume registered and stops both runnables.
 */
package ru.selrenia.s281140.taxiliusi

import android.Manifest
import android.animation.ValueAnimator
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.transition.TransitionManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.LinearLayout
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.text.HtmlCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.animation.ArgbEvaluatorCompat
import java.io.File
import java.io.FileOutputStream
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import ru.selrenia.s281140.taxiliusi.databinding.AddressesRowBinding
import ru.selrenia.s281140.taxiliusi.databinding.FragmentOrderBinding

/**
 * Key under which the window-offsets callback is added in onResume and removed in onPause; both
 * calls must use the same key.
 */
private const val FRAGMENT_NAME = "FragmentOrder"

class FragmentOrder : Fragment() {
    /**
     * Runs on the IO scope: the current receipt page is rendered on the main thread, saved, and
     * the resulting URI goes to a share chooser. A null bitmap (no page holder) or a null URI (for
     * example while the storage permission request is still pending) ends the job with nothing
     * shown.
     */
    fun onShareClick() {
        scope.launch {
            val receiptBitmap = createReceiptBitmap() ?: return@launch
            val bitmapUri = saveReceiptImage(receiptBitmap, WRITE_EXTERNAL_RECEIPT_SHARE) ?: return@launch
            shareReceipt(bitmapUri)
        }
    }

    /**
     * Same render-and-save chain as onShareClick, but a null URI does not stop it. SaveResultToast
     * receives the nullable URI and is shown on the main thread. Only a missing bitmap ends the
     * job without any message.
     */
    fun onSaveClick() {
        scope.launch {
            val receiptBitmap = createReceiptBitmap() ?: return@launch
            val bitmapUri = saveReceiptImage(receiptBitmap, WRITE_EXTERNAL_RECEIPT_SAVE)
            withContext(Dispatchers.Main) {
                SaveResultToast(bitmapUri, this@FragmentOrder).show()
            }
        }
    }

    private var _binding: FragmentOrderBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws
     * because _binding is null.
     */
    private val binding get() = _binding!!
    internal var orderShown: Order? = null
    internal var isUpdateInProgress = false
    internal val handler = Handler(Looper.getMainLooper())
    /**
     * A one-shot server refresh that does not repost itself. It runs only with a logged-in user
     * and an order whose status is STATUS_IN_PROGRESS or lower, or STATUS_DEFERRED.
     * isUpdateInProgress is set before the request, so any further call does nothing while that
     * flag stays true. The order captured at call time is passed to OrderUpdateCallback together
     * with the fragment.
     */
    internal var updateInfoRunnable: Runnable = object : Runnable {
        override fun run() {
            if (!isUpdateInProgress && orderShown != null && (activity as MainActivity).userInfo != null &&
                (orderShown!!.status <= Order.STATUS_IN_PROGRESS || orderShown!!.status == Order.STATUS_DEFERRED)) {
                val userInfo = (activity as MainActivity).userInfo!!
                isUpdateInProgress = true
                val order = orderShown!!
                getOrderInfo(getString(R.string.lang), order.id, order.status == Order.STATUS_TAKEN,
                    userInfo.phone, userInfo.auth_dev_id, userInfo.auth_key, OrderUpdateCallback(this@FragmentOrder, order))
            }
        }
    }
    /**
     * Status line ticker, in seconds. In every branch, now minus timeCorrection serves as the
     * reference clock. Only STATUS_TAKEN, STATUS_WAITING_FOR_CLIENT and STATUS_IN_PROGRESS reach
     * the repost at the end. Any other status returns first, which stops the loop until updateInfo
     * posts it again.
     */
    private var updateTimerRunnable: Runnable = object : Runnable {
        override fun run() {
            if (orderShown == null) {
                return
            }
            val mainActivity = (activity as MainActivity)
            val orderShow = orderShown!!
            val redColor = "red"
            val timerColor: String
            var waitingTime: Long
            when (orderShow.status) {
                Order.STATUS_TAKEN -> {
                    // Seconds left until pickup: driver_receive_time plus boarding_time minutes,
                    // minus the corrected now. Example: boarding_time 5, driver_receive_time 1000,
                    // now 1200 and timeCorrection 0 give 300 − 1200 + 1000 = 100 s left. At now
                    // 1400 the result is −100, and redColor is used.
                    waitingTime = (orderShow.boarding_time * 60) -
                            (Date().time / 1000) +
                            orderShow.driver_receive_time +
                            mainActivity.timeCorrection
                    timerColor = if (waitingTime >= 0L)
                        "#8E8E91"
                    else
                        redColor
                    binding.statusStr.text = HtmlCompat.fromHtml(
                        getString(R.string.c_fo_order_status_1, timerColor, Order.formatTime(waitingTime)),
                        HtmlCompat.FROM_HTML_MODE_LEGACY)
                }
                Order.STATUS_WAITING_FOR_CLIENT -> {
                    // Waiting time beyond the free allowance: seconds since boarding_time2 minus
                    // free_waiting minutes. Example: now 2000, boarding_time2 1700 and
                    // free_waiting 3 give 300 − 180 = 120 s, drawn in red. A result of zero or
                    // less keeps the other colour.
                    waitingTime = (Date().time / 1000) -
                            orderShow.boarding_time2 -
                            orderShow.free_waiting * 60 -
                            mainActivity.timeCorrection
                    // When order_time is set and later than boarding_time2, the negative
                    // difference is added, so the count starts at order_time instead. Example:
                    // order_time 1800 and boarding_time2 1700 add −100, turning 120 into 20.
                    if (orderShow.order_time > 0 && orderShow.boarding_time2 - orderShow.order_time < 0) {
                        waitingTime += orderShow.boarding_time2 - orderShow.order_time
                    }
                    timerColor = if (waitingTime <= 0L)
                        "#8E8E91"
                    else
                        redColor
                    binding.statusStr.text = HtmlCompat.fromHtml(
                        getString(R.string.c_fo_order_status_2, timerColor, Order.formatTime(waitingTime), orderShow.free_waiting),
                        HtmlCompat.FROM_HTML_MODE_LEGACY)
                }
                Order.STATUS_IN_PROGRESS -> {
                    // Ride time since boarding_time3; it counts up and never changes colour.
                    waitingTime = (Date().time / 1000) - orderShow.boarding_time3 - mainActivity.timeCorrection
                    binding.statusStr.text = HtmlCompat.fromHtml(
                        getString(R.string.c_fo_order_status_3, Order.formatTime(waitingTime)),
                        HtmlCompat.FROM_HTML_MODE_LEGACY)
                }
                else -> return
            }
            // Removing before posting keeps at most one tick pending, even when updateInfo has
            // also posted this runnable.
            handler.removeCallbacks(updateTimerRunnable)
            handler.postDelayed(updateTimerRunnable, 1000)
        }
    }
    var lastOrderStatus: Int = -1
    /**
     * Accepted only when the result equals MainActivity.RESULT_OK or 1; any other value, including
     * null, is ignored. The value is written into the shown order's feedback, so the following
     * updateInfo draws the chosen thumb and the compact card before the root view is shown.
     */
    private val getFeedbackLauncher = registerForActivityResult(LeaveFeedbackActivityContract()) { feedback: Int? ->
        if (feedback == MainActivity.RESULT_OK || feedback == 1) {
            orderShown?.feedback?.feedback = feedback
            updateInfo()
            (activity as MainActivity).showRootView()
        }
    }
    /**
     * Background scope for receipt rendering and saving; the steps that touch views switch to the
     * main thread through withContext.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    private var gradientDrawable: GradientDrawable? = null
    private var statusAnimator: ValueAnimator? = null

    /**
     * Only user-driven scrolls count. The first one reveals the auto-zoom button, and
     * fabAutoZoomVisible stops repeated show calls until the button's click handler hides it
     * again. Zoom events are ignored.
     */
    private val mapListener = object: MainMap.MapCallbacks {
        override fun onScroll(event: ScrollEvent?, isUser: Boolean) {
            if (isUser && !fabAutoZoomVisible) {
                binding.fabAutoZoom.show()
                fabAutoZoomVisible = true
            }
        }

        override fun onZoom(event: ZoomEvent?, isUser: Boolean) {
        }
    }
    var fabAutoZoomVisible = false
    /**
     * Copy of the last successfully loaded receipt list. currentReceiptInd is the selected page,
     * which createReceiptBitmap renders.
     */
    private val receipts = ArrayList<ReceiptInfo>()
    private var currentReceiptInd = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflates only when no binding exists. onDestroyView clears it, so each new view
        // lifecycle gets a freshly inflated layout.
        if (_binding == null) {
            _binding = FragmentOrderBinding.inflate(inflater, container, false)
        }
        binding.btnReceipts.setOnClickListener {showReceipts()}
        binding.bCloseReceipts.setOnClickListener {hideReceipts()}
        binding.vpReceipts.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                changeReceiptsIndicator(position)
            }
        })
        binding.bSendReceipt.setOnClickListener { onShareClick() }
        binding.bSaveReceipt.setOnClickListener { onSaveClick() }
        binding.cancelBtn.setOnClickListener { onCancelOrder() }
        binding.repeatBtn.setOnClickListener { onRepeatOrder(false) }
        binding.repeatBackwardsBtn.setOnClickListener { onRepeatOrder(true) }
        binding.bFeedbackLater.setOnClickListener {onFeedbackLater()}
        val mainActivity = activity as MainActivity
        // Re-enables automatic zoom, zooms at once and hides the button until the next user
        // scroll.
        binding.fabAutoZoom.setOnClickListener {
            mainActivity.mainMap?.autoZoom = true
            mainActivity.mainMap?.zoom()
            binding.fabAutoZoom.hide()
            fabAutoZoomVisible = false
        }
        // Both answers close the confirmation card and its dim background and re-enable the menu
        // button that onCancelOrder disabled. Only bCancelYes then sends cancelOrder, and it
        // quietly skips the request when the user or the order is missing.
        binding.bCancelNo.setOnClickListener {
            mainActivity.toggleMenuButton(true)
            binding.cvCancelOrder.visibility = View.GONE
            binding.vReceiptsBG.visibility = View.GONE
        }
        binding.bCancelYes.setOnClickListener {
            mainActivity.toggleMenuButton(true)
            binding.cvCancelOrder.visibility = View.GONE
            binding.vReceiptsBG.visibility = View.GONE
            val userInfo = mainActivity.userInfo ?: return@setOnClickListener
            val orderShow = orderShown ?: return@setOnClickListener
            cancelOrder(getString(R.string.lang), orderShow.id,
                userInfo.phone, userInfo.auth_dev_id, userInfo.auth_key,
                OrderActionCallback(mainActivity, this@FragmentOrder))
        }
        // The route of an order that no car has taken yet (status 0 or 7) opens it for editing.
        binding.llAddressesLayout.setOnClickListener {
            val orderShow = orderShown ?: return@setOnClickListener
            if (orderShow.status == Order.STATUS_NEW || orderShow.status == Order.STATUS_DEFERRED) mainActivity.showNewOrderSecond(orderShow.id)
        }
        // Seeding lastOrderStatus with the current status means the first updateInfo does not
        // treat it as a change. The map mode is not switched there (onResume sets it), and
        // orderNotActiveAnymore is not called for an order that was already complete or cancelled
        // when opened.
        orderShown?.let {
            lastOrderStatus = it.status
        }
        // updateMapOffset needs measured heights, so it runs now if layout is finished, or
        // otherwise once after the next layout pass. The listener removes itself so it fires only
        // that once.
        binding.root.let { view ->
            if (ViewCompat.isLaidOut(view) && !view.isLayoutRequested) {
                updateMapOffset()
            } else {
                view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        v.removeOnLayoutChangeListener(this)
                        updateMapOffset()
                    }
                })
            }
        }
        binding.bLike.setOnClickListener { onFeedbackClick(1) }
        binding.bDislike.setOnClickListener { onFeedbackClick(-1) }
        return binding.root
    }

    private var isFeedbackDismissed = false

    /**
     * If the order finished while this screen was open, the map is disabled and the root view
     * returns. Otherwise the feedback card shrinks in an animated transition to its compact form
     * with 48dp buttons and no bottom constraint. isFeedbackDismissed makes later updateInfo calls
     * keep that compact form.
     */
    private fun onFeedbackLater() {
        if (orderJustFinished) {
            val mainActivity = (activity as MainActivity)
            mainActivity.mainMap?.setDisabledMode()
            mainActivity.showRootView()
            return
        }
        val constraintSet = ConstraintSet()
        constraintSet.clone(binding.root)
        TransitionManager.beginDelayedTransition(binding.root)
        binding.bFeedbackLater.visibility = View.GONE
        binding.tvFeedbackTitle.setText(R.string.osi_feedback_btn)
        binding.bLike.layoutParams.width = dp2px(48f)
        binding.bLike.layoutParams.height = dp2px(48f)
        binding.bDislike.layoutParams.width = dp2px(48f)
        binding.bDislike.layoutParams.height = dp2px(48f)
        constraintSet.clear(R.id.cvFeedbackBackground, ConstraintSet.BOTTOM)
        constraintSet.applyTo(binding.root)
        isFeedbackDismissed = true
        // Map bounds are read again a second later, after the transition has moved the card, so
        // that its new bottom edge is used.
        handler.postDelayed({ updateMapOffset() }, 1000)
    }

    private fun onRepeatOrder(backwards: Boolean) {
        val mainActivity = (activity as MainActivity)
        orderShown?.let {
            mainActivity.repeatOrder(it, backwards)
        }
    }

    private var orderJustFinished = false
    /**
     * Shows a confirmation card instead of cancelling at once. Its title depends on the status:
     * STATUS_TAKEN, STATUS_WAITING_FOR_CLIENT, or the general text for any other status. The menu
     * button stays disabled while the card is open.
     */
    private fun onCancelOrder() {
        val mainActivity = (activity as MainActivity)
        val orderShow = orderShown ?: return
        mainActivity.toggleMenuButton(false)
        binding.vReceiptsBG.visibility = View.VISIBLE
        binding.vReceiptsBG.setBackgroundColor(Color.argb(170, 0, 0, 0))
        binding.cvCancelOrder.visibility = View.VISIBLE
        binding.tvCancelOrderTitle.text =
            when(orderShow.status) {
                Order.STATUS_TAKEN -> getString(R.string.cancel_order_taken)
                Order.STATUS_WAITING_FOR_CLIENT -> getString(R.string.cancel_order_waiting)
                else -> getString(R.string.cancel_order_new)
            }
    }

    /**
     * Opens the feedback screen with 1 for like or −1 for dislike. create_time is compared in
     * seconds with the device clock against 604800 s. Example: an order created eight days ago
     * gives 691200, so only the toast appears.
     */
    private fun onFeedbackClick(feedback: Int) {
        val orderForFeedback = orderShown ?: return
        val timePassed = (System.currentTimeMillis() / 1000) - orderForFeedback.create_time
        // Feedback is accepted only within a week after the order was created
        val isLate = timePassed > 7L*24L*60L*60L
        if (isLate) {
            Toast.makeText(requireContext(), getString(R.string.too_late_to_feedback), Toast.LENGTH_SHORT).show()
            return
        }
        getFeedbackLauncher.launch(LeaveFeedbackData(orderForFeedback, isLate, feedback))
    }

    /**
     * Highlights the dot at position and records it as currentReceiptInd. With fewer than two dots
     * it returns without touching the index. showReceipts builds dots only for more than one
     * receipt and resets the index to 0 on each load.
     */
    fun changeReceiptsIndicator(position: Int) {
        if (binding.llReceiptsIndicator.childCount < 2) {
            return
        }
        for (i in 0 until binding.llReceiptsIndicator.childCount) {
            binding.llReceiptsIndicator.getChildAt(i).setBackgroundResource(if (i == position) R.drawable.tab_dot_selected else R.drawable.tab_dot)
        }
        currentReceiptInd = position
    }

    /**
     * Clearing the binding releases the view tree; any later call that reads binding throws until
     * onCreateView runs again.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onStart() {
        super.onStart()
        updateInfo()
    }

    /**
     * Registers for inset changes, shows the map, chooses header visibility and map mode, forces
     * auto-zoom, adds the scroll listener, then draws and starts refreshing. onPause undoes each
     * registration.
     */
    override fun onResume() {
        super.onResume()
        val mainActivity = activity as MainActivity
        updateOffsets(mainActivity.windowOffsets)
        mainActivity.offsetsUpdatesCallbacks.addCallback(FRAGMENT_NAME, object : OffsetUpdates {
            override fun onOffsetsUpdate(windowOffsets: Rect) {
                updateOffsets(windowOffsets)
            }

            override fun keyboardOffsetsChanged(windowOffsets: Rect) {}
        })
        mainActivity.toggleMap(true)
        mainActivity.toggleBottomOffset(false)
        // Header views are hidden only in SINGLE_ORDER navigation while the order is still active;
        // any other mode, or a finished order, shows them.
        if (mainActivity.navigationMode != MainNavigationMode.SINGLE_ORDER || !isOrderShownActive()) {
            binding.gHeadViews.visibility = View.VISIBLE
        } else {
            binding.gHeadViews.visibility = View.GONE
        }
        // Picks the map mode from the status. Any other status, such as complete, cancelled or
        // deferred, uses the complete mode, and nothing is set when there is no order.
        when (orderShown?.status) {
            Order.STATUS_NEW ->
                mainActivity.mainMap?.setSearchingCarMode(orderShown!!.addresses)
            Order.STATUS_TAKEN ->
                mainActivity.mainMap?.setWaitingForDriverMode(orderShown!!.addresses)
            Order.STATUS_WAITING_FOR_CLIENT ->
                mainActivity.mainMap?.setWaitingForClientMode(orderShown!!.addresses)
            Order.STATUS_IN_PROGRESS ->
                mainActivity.mainMap?.setInProgressMode(orderShown!!.addresses)
            else ->
                orderShown?.let { mainActivity.mainMap?.setCompleteMode(it.addresses) }
        }
        mainActivity.mainMap?.autoZoom = true
        mainActivity.mainMap?.zoom()
        // The button starts hidden because auto-zoom has just been turned on; a user scroll
        // reveals it.
        binding.fabAutoZoom.visibility = View.INVISIBLE
        mainActivity.mainMap?.addMapListener(mapListener)
        // updateInfo draws at once and starts the ticker; run() starts the first server refresh
        // immediately instead of waiting for a later trigger.
        updateInfo()
        updateInfoRunnable.run()
    }

    /**
     * False when there is no order; otherwise true for any status numerically below
     * STATUS_COMPLETE.
     */
    private fun isOrderShownActive(): Boolean {
        return (orderShown?.status ?: return false) < Order.STATUS_COMPLETE
    }

    /**
     * Guidelines inset the content by the window offsets. The map bounds depend on them, so
     * updateMapOffset runs afterwards.
     */
    private fun updateOffsets(windowOffsets: Rect) {
        binding.gTopGuide.setGuidelineBegin(windowOffsets.top)
        binding.gBottomGuide.setGuidelineEnd(windowOffsets.bottom)
        binding.gLeftGuide.setGuidelineBegin(windowOffsets.left)
        binding.gRightGuide.setGuidelineEnd(windowOffsets.right)
        updateMapOffset()
    }

    /**
     * Stops both runnables and the pulse animation, closes the cancel dialog, disables the map and
     * removes the listeners added in onResume.
     */
    override fun onPause() {
        super.onPause()
        val mainActivity = activity as MainActivity
        mainActivity.offsetsUpdatesCallbacks.removeCallback(FRAGMENT_NAME)
        handler.removeCallbacks(updateTimerRunnable)
        handler.removeCallbacks(updateInfoRunnable)
        statusAnimator?.cancel()
        mainActivity.toggleMenuButton(true)
        binding.cvCancelOrder.visibility = View.GONE
        binding.vReceiptsBG.visibility = View.GONE
        mainActivity.mainMap?.setDisabledMode()
        mainActivity.mainMap?.removeMapListener(mapListener)
    }

    /**
     * Opens the receipts card in a loading state, with pager, dots, buttons and error hidden, then
     * requests the receipts for the shown order. Without a logged-in user nothing opens.
     */
    private fun showReceipts() {
        val mainActivity = activity as MainActivity
        val userInfo = mainActivity.userInfo ?: return
        binding.vReceiptsBG.visibility = View.VISIBLE
        binding.vReceiptsBG.setBackgroundColor(Color.argb(170, 0, 0, 0))
        binding.cvReceipts.visibility = View.VISIBLE
        binding.vpReceipts.visibility = View.GONE
        binding.llReceiptsIndicator.visibility = View.GONE
        binding.bSendReceipt.visibility = View.GONE
        binding.bSaveReceipt.visibility = View.GONE
        binding.tvReceiptsError.visibility = View.GONE
        binding.pbReceiptsLoading.visibility = View.VISIBLE
        orderShown?.let {
            getReceiptsForOrder(getString(R.string.lang), it.id, userInfo.phone,
                userInfo.auth_dev_id, userInfo.auth_key) { array ->
                binding.pbReceiptsLoading.visibility = View.GONE
                // A null array means the request failed, and only the error text appears. On
                // success the list is copied, a new adapter is set and the selected index returns
                // to 0.
                if (array != null) {
                    receipts.clear()
                    receipts.addAll(array)
                    binding.vpReceipts.adapter = ReceiptsAdapter(requireContext(), array)
                    currentReceiptInd = 0
                    // Dots are built only for more than one receipt, each 16dp square; the first
                    // starts selected to match page 0.
                    if (array.size > 1) {
                        binding.llReceiptsIndicator.removeAllViews()
                        val iconSize = dp2px(16f)
                        val params = LinearLayout.LayoutParams(iconSize, iconSize)
                        for (i in 0 until array.size) {
                            val view = View(requireContext())
                            view.layoutParams = params
                            if (i == 0) {
                                view.setBackgroundResource(R.drawable.tab_dot_selected)
                            } else {
                                view.setBackgroundResource(R.drawable.tab_dot)
                            }
                            binding.llReceiptsIndicator.addView(view)
                        }
                        binding.llReceiptsIndicator.visibility = View.VISIBLE
                    }
                    binding.vpReceipts.visibility = View.VISIBLE
                    binding.bSendReceipt.visibility = View.VISIBLE
                    binding.bSaveReceipt.visibility = View.VISIBLE
                } else {
                    binding.tvReceiptsError.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun hideReceipts() {
        binding.vReceiptsBG.visibility = View.GONE
        binding.cvReceipts.visibility = View.GONE
    }

    /**
     * Redraws the whole screen from orderShown and does nothing when it is null. Besides the
     * views, it switches the map mode on a status change, notifies MainActivity when the order
     * ends, restarts the pulse animation and reposts the timer. It needs a live binding.
     */
    internal fun updateInfo() {
        val mainActivity = activity as MainActivity
        val orderShow = orderShown ?: return

        val isFeedbackShown = binding.cvFeedbackBackground.visibility == View.VISIBLE

        val taxiInfo = mainActivity.taxiInfo
        // Currency suffix comes from the city whose id equals the order's city_id. It is an empty
        // string when taxiInfo, its cities, a matching city or that city's currency is missing.
        val currencyShort = if (taxiInfo?.cities != null) {
            val city = taxiInfo.cities.find { it.id == orderShow.city_id }
            if (city != null) {
                city.currency?.toString(requireContext()) ?: ""
            } else {
                ""
            }
        } else {
            ""
        }

        // Price and feedback depend on the status. Cancelled hides both, complete shows the total
        // and the feedback card, and an active order with a fixed price shows that price without
        // the card. Any other case hides both.
        if (orderShow.status == Order.STATUS_CANCELED) {
            binding.tvPrice.visibility = View.GONE
            binding.cvFeedbackBackground.visibility = View.GONE
        } else if (orderShow.status == Order.STATUS_COMPLETE) {
            // A negative total is shown as 0 with the currency suffix appended.
            binding.tvPrice.text = (orderShow.total).let { if (it < 0) 0f else it }.formatPrice() + currencyShort
            binding.tvPrice.visibility = View.VISIBLE
            // The set is cloned from the current layout, so applying it changes only what is
            // edited below. The card is made visible through the set only if it is not already
            // visible.
            val constraintSet = ConstraintSet()
            constraintSet.clone(binding.root)
            if (!isFeedbackShown) {
                constraintSet.setVisibility(R.id.cvFeedbackBackground, View.VISIBLE)
            }
            // A positive feedback value fills the like icon and a negative one fills the dislike
            // icon; both give the compact card. Zero shows empty icons and the large 96dp card
            // pinned above the bottom sheet, unless the user pressed "later" earlier.
            if (orderShow.feedback.feedback > 0) {
                binding.bLike.setImageResource(R.drawable.ic_thumb_up)
                binding.bDislike.setImageResource(R.drawable.ic_thumb_down_empty)
                binding.bFeedbackLater.visibility = View.GONE
                binding.tvFeedbackTitle.setText(R.string.osi_feedback_btn)
                binding.bLike.layoutParams.width = dp2px(48f)
                binding.bLike.layoutParams.height = dp2px(48f)
                binding.bDislike.layoutParams.width = dp2px(48f)
                binding.bDislike.layoutParams.height = dp2px(48f)
                constraintSet.clear(R.id.cvFeedbackBackground, ConstraintSet.BOTTOM)
            } else if (orderShow.feedback.feedback < 0) {
                binding.bLike.setImageResource(R.drawable.ic_thumb_up_empty)
                binding.bDislike.setImageResource(R.drawable.ic_thumb_down)
                binding.bFeedbackLater.visibility = View.GONE
                binding.tvFeedbackTitle.setText(R.string.osi_feedback_btn)
                binding.bLike.layoutParams.width = dp2px(48f)
                binding.bLike.layoutParams.height = dp2px(48f)
                binding.bDislike.layoutParams.width = dp2px(48f)
                binding.bDislike.layoutParams.height = dp2px(48f)
                constraintSet.clear(R.id.cvFeedbackBackground, ConstraintSet.BOTTOM)
            } else {
                binding.bLike.setImageResource(R.drawable.ic_thumb_up_empty)
                binding.bDislike.setImageResource(R.drawable.ic_thumb_down_empty)
                if (!isFeedbackDismissed) {
                    binding.bFeedbackLater.visibility = View.VISIBLE
                    binding.bLike.layoutParams.width = dp2px(96f)
                    binding.bLike.layoutParams.height = dp2px(96f)
                    binding.bDislike.layoutParams.width = dp2px(96f)
                    binding.bDislike.layoutParams.height = dp2px(96f)
                    binding.tvFeedbackTitle.setText(R.string.feedback_title)
                    constraintSet.connect(R.id.cvFeedbackBackground, ConstraintSet.BOTTOM, R.id.bottomSheetBackground, ConstraintSet.TOP)
                } else {
                    binding.bFeedbackLater.visibility = View.GONE
                    binding.tvFeedbackTitle.setText(R.string.osi_feedback_btn)
                    binding.bLike.layoutParams.width = dp2px(48f)
                    binding.bLike.layoutParams.height = dp2px(48f)
                    binding.bDislike.layoutParams.width = dp2px(48f)
                    binding.bDislike.layoutParams.height = dp2px(48f)
                    constraintSet.clear(R.id.cvFeedbackBackground, ConstraintSet.BOTTOM)
                }
            }
            constraintSet.applyTo(binding.root)
        } else if (orderShow.fixPrice > 0) {
            // Fixed price minus discount, floored at 0. Example: fixPrice 300 and discount 350
            // give −50, shown as 0.
            binding.tvPrice.text = (orderShow.fixPrice - orderShow.discount).let { if (it < 0) 0f else it }.formatPrice() + currencyShort
            binding.tvPrice.visibility = View.VISIBLE
            binding.cvFeedbackBackground.visibility = View.GONE
        } else {
            binding.tvPrice.text = ""
            binding.tvPrice.visibility = View.GONE
            binding.cvFeedbackBackground.visibility = View.GONE
        }
        binding.btnReceipts.visibility = if (orderShow.hasReceipts) View.VISIBLE else View.GONE
        binding.ivCarColor.setImageResource(orderShow.carInfo.colorDrawable)
        binding.carInfoStr.text = orderShow.carInfo.getFullTitle()
        binding.flCarNumber.removeAllViews()
        // The car number view is rebuilt on every call after removeAllViews. Both the plate and
        // the colour icon appear only when nomer is non-blank.
        val isCarNumberShown = !orderShow.carInfo.nomer.isNullOrBlank()
        if (isCarNumberShown) {
            binding.flCarNumber.addView(orderShow.carInfo.getCarNumberView(requireContext(),binding.flCarNumber))
            binding.flCarNumber.visibility = View.VISIBLE
            binding.ivCarColor.visibility = View.VISIBLE
        } else {
            binding.flCarNumber.visibility = View.GONE
            binding.ivCarColor.visibility = View.GONE
        }
        // The car title is hidden while the order is STATUS_NEW, or when the title is blank.
        if (binding.carInfoStr.text.isNullOrBlank() || orderShow.status == Order.STATUS_NEW) {
            binding.carInfoStr.visibility = View.GONE
        } else {
            binding.carInfoStr.visibility = View.VISIBLE
        }
        if (orderShow.car_options.size > 0) {
            // Joins option titles with commas. Example: titles A, B and C give "A, B, C"; a single
            // option skips the loop and appends only its title.
            binding.carOptionsStr.text = StringBuilder().apply {
                for (i in 0 until orderShow.car_options.size - 1) {
                    append(orderShow.car_options[i].title)
                    append(", ")
                }
                append(orderShow.car_options[orderShow.car_options.size-1].title)
            }.toString()
            binding.carOptionsStr.visibility = View.VISIBLE
        } else {
            binding.carOptionsStr.visibility = View.GONE
        }

        // The card background colour with its alpha bits masked off, kept as a Long for
        // addColorsWithTransparency.
        val gradientDrawableColor = ContextCompat.getColor(requireContext(), R.color.colorCardsBackground).toLong() and 0xFFFFFF

        // Statuses STATUS_NEW through STATUS_IN_PROGRESS get a pulsing indicator; the range relies
        // on the numeric order of those constants. The previous animator is cancelled first, so
        // only one drives gradientDrawable. The stops go 0, animated, basic, animated, 0: the two
        // inner stops fade to zero alpha and back each second, while the centre stays fixed.
        if (orderShow.status >= Order.STATUS_NEW && orderShow.status <= Order.STATUS_IN_PROGRESS) {
            val basicColor = addColorsWithTransparency(gradientDrawableColor, 0xFF00, 0.5f)
            val colors = intArrayOf(0, basicColor, basicColor, basicColor, 0)
            gradientDrawable = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors)
            val colorAnimation = ArgbEvaluatorCompat()
            val colorAnimationTo = Color.argb(0, Color.red(basicColor), Color.green(basicColor), Color.blue(basicColor))
            statusAnimator?.cancel()
            statusAnimator = ValueAnimator.ofObject(colorAnimation, basicColor, colorAnimationTo).apply {
                repeatMode = ValueAnimator.REVERSE
                duration = 1000
                repeatCount = ValueAnimator.INFINITE
                interpolator = AccelerateDecelerateInterpolator()
                addUpdateListener { animation: ValueAnimator ->
                    val animatedValue = animation.animatedValue as Int
                    gradientDrawable?.colors = intArrayOf(0, animatedValue, basicColor, animatedValue, 0)
                }
                start()
            }
            binding.vStatusIndicator.background = gradientDrawable
        } else if (orderShow.status == Order.STATUS_DEFERRED) {
            val basicColor = addColorsWithTransparency(gradientDrawableColor, 0xFFFF22, 0.5f)
            val colors = intArrayOf(0, basicColor, basicColor, basicColor, 0)
            gradientDrawable = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors)
            binding.vStatusIndicator.background = gradientDrawable
            val colorAnimation = ArgbEvaluatorCompat()
            val colorAnimationTo = Color.argb(0, Color.red(basicColor), Color.green(basicColor), Color.blue(basicColor))
            statusAnimator?.cancel()
            statusAnimator = ValueAnimator.ofObject(colorAnimation, basicColor, colorAnimationTo).apply {
                repeatMode = ValueAnimator.REVERSE
                duration = 1000
                repeatCount = ValueAnimator.INFINITE
                interpolator = AccelerateDecelerateInterpolator()
                addUpdateListener { animation: ValueAnimator ->
                    val animatedValue = animation.animatedValue as Int
                    gradientDrawable?.colors = intArrayOf(0, animatedValue, basicColor, animatedValue, 0)
                }
                start()
            }
        } else {
            // Finished and other statuses stop the pulse and leave a transparent indicator.
            statusAnimator?.cancel()
            statusAnimator = null
            binding.vStatusIndicator.setBackgroundColor(Color.TRANSPARENT)
        }
        // Sets the status text for each status. The map mode switches only when the status differs
        // from lastOrderStatus, so repeated server refreshes do not reset the map. The taxi marker
        // is refreshed on every call, and the path is passed only while STATUS_TAKEN.
        when (orderShow.status) {
            Order.STATUS_NEW -> {
                binding.statusStr.text = getString(R.string.c_fo_order_status_0)
                if (lastOrderStatus != orderShow.status) {
                    mainActivity.mainMap?.setSearchingCarMode(orderShow.addresses)
                }
            }
            Order.STATUS_TAKEN -> {
                // Same formula as the STATUS_TAKEN branch of updateTimerRunnable, drawn at once so
                // the text is right before the first tick.
                val waitingTime = (orderShow.boarding_time * 60) -
                        (Date().time / 1000) +
                        orderShow.driver_receive_time + mainActivity.timeCorrection
                val timerColor = if (waitingTime < 0L)
                    "red"
                else
                    "#8E8E91"
                binding.statusStr.text = HtmlCompat.fromHtml(
                    getString(R.string.c_fo_order_status_1, timerColor, Order.formatTime(waitingTime)),
                    HtmlCompat.FROM_HTML_MODE_LEGACY)
                if (lastOrderStatus != orderShow.status) {
                    mainActivity.mainMap?.setWaitingForDriverMode(orderShow.addresses)
                }
                mainActivity.mainMap?.setTaxiInfo(orderShow.taxiLocation, orderShow.taxiBearing, ContextCompat.getDrawable(requireContext(), orderShow.carInfo.colorDrawable), orderShow.taxiPath)
            }
            Order.STATUS_WAITING_FOR_CLIENT -> {
                // Same formula as the waiting branch of updateTimerRunnable, including the
                // order_time adjustment.
                var waitingTime = (Date().time / 1000) -
                        orderShow.boarding_time2 -
                        orderShow.free_waiting * 60 -
                        mainActivity.timeCorrection
                if (orderShow.order_time > 0 && orderShow.boarding_time2 - orderShow.order_time < 0) {
                    waitingTime += orderShow.boarding_time2 - orderShow.order_time
                }
                val timerColor =  if (waitingTime > 0L)
                    "red"
                else
                    "#8E8E91"
                binding.statusStr.text = HtmlCompat.fromHtml(
                    getString(R.string.c_fo_order_status_2, timerColor, Order.formatTime(waitingTime), orderShow.free_waiting),
                    HtmlCompat.FROM_HTML_MODE_LEGACY)
                if (lastOrderStatus != orderShow.status) {
                    mainActivity.mainMap?.setWaitingForClientMode(orderShow.addresses)
                }
                mainActivity.mainMap?.setTaxiInfo(orderShow.taxiLocation, orderShow.taxiBearing, ContextCompat.getDrawable(requireContext(), orderShow.carInfo.colorDrawable), null)
            }
            Order.STATUS_IN_PROGRESS -> {
                val workingTime = (Date().time / 1000) - orderShow.boarding_time3 - mainActivity.timeCorrection
                binding.statusStr.text = HtmlCompat.fromHtml(
                    getString(R.string.c_fo_order_status_3, Order.formatTime(workingTime)),
                    HtmlCompat.FROM_HTML_MODE_LEGACY)
                if (lastOrderStatus != orderShow.status) {
                    mainActivity.mainMap?.setInProgressMode(orderShow.addresses)
                }
                mainActivity.mainMap?.setTaxiInfo(orderShow.taxiLocation, orderShow.taxiBearing, ContextCompat.getDrawable(requireContext(), orderShow.carInfo.colorDrawable), null)
            }
            Order.STATUS_COMPLETE -> {
                binding.statusStr.text = HtmlCompat.fromHtml(
                    getString(R.string.c_fo_order_status_4),
                    HtmlCompat.FROM_HTML_MODE_LEGACY)
                // On the first change to complete, orderJustFinished lets "later" leave the screen
                // and MainActivity is told with false; a cancellation passes true instead.
                if (lastOrderStatus != orderShow.status) {
                    mainActivity.mainMap?.setCompleteMode(orderShow.addresses)
                    orderJustFinished = true
                    mainActivity.orderNotActiveAnymore(orderShow, false)
                }
            }
            Order.STATUS_CANCELED -> {
                binding.statusStr.text = HtmlCompat.fromHtml(
                    getString(R.string.c_fo_order_status_5),
                    HtmlCompat.FROM_HTML_MODE_LEGACY)
                if (lastOrderStatus != orderShow.status) {
                    mainActivity.mainMap?.setCompleteMode(orderShow.addresses)
                    mainActivity.orderNotActiveAnymore(orderShow, true)
                }
            }
            Order.STATUS_DEFERRED -> {
                binding.statusStr.text = HtmlCompat.fromHtml(
                    getString(R.string.c_fo_order_status_7, orderShow.order_time_str),
                    HtmlCompat.FROM_HTML_MODE_LEGACY)
                if (lastOrderStatus != orderShow.status) {
                    mainActivity.mainMap?.setCompleteMode(orderShow.addresses)
                }
            }
            else -> {
                binding.statusStr.text = "----------"
            }
        }
        // Recorded only after all status-change checks above have compared against the old value.
        lastOrderStatus = orderShow.status
        // Address rows are rebuilt from scratch on each call.
        binding.llAddressesLayout.removeAllViews()
        val inflater = LayoutInflater.from(context)
        for (i in 0 until orderShow.addresses.size) {
            val addressBinding = AddressesRowBinding.inflate(inflater, binding.llAddressesLayout, false)
            addressBinding.divIcon.setMode(RaceLetterView.IndicatorMode.COLOR)
            // Marker type by position. Example: three addresses give START, MIDDLE and END, and a
            // single address gives SINGLE.
            addressBinding.divIcon.setType(if (i == 0) if (orderShow.addresses.size == 1)
                RaceLetterView.IndicatorType.SINGLE
            else
                RaceLetterView.IndicatorType.START else if (i == orderShow.addresses.size - 1)
                RaceLetterView.IndicatorType.END else
                RaceLetterView.IndicatorType.MIDDLE)
            // The city is added to the address text only when it differs from the first address's
            // city.
            val isCityNeededForAddress = i != 0 && orderShow.addresses[0].city != orderShow.addresses[i].city
            addressBinding.tvAddress.text = orderShow.addresses[i].getFormatted(requireContext(), isCityNeededForAddress)
            if (i == 0 && !orderShow.entrance.isNullOrBlank()) {
                addressBinding.tvEntrance.text = orderShow.entrance
            }
            binding.llAddressesLayout.addView(addressBinding.root, i)
            // Comment and button visibility are set inside the loop; each pass sets the same
            // values.
            binding.tvComment.text = orderShow.comment
            if (orderShow.comment.isNullOrBlank()) {
                binding.tvComment.visibility = View.GONE
            } else {
                binding.tvComment.visibility = View.VISIBLE
            }
            // Complete or cancelled orders offer repeat, and also reverse repeat when there is
            // more than one address. Active orders can be cancelled except while
            // STATUS_IN_PROGRESS.
            if (orderShow.status == Order.STATUS_COMPLETE || orderShow.status == Order.STATUS_CANCELED) {
                binding.cancelBtn.visibility = View.GONE
                binding.repeatBtn.visibility = View.VISIBLE
                if (orderShow.addresses.size == 1) {
                    binding.repeatBackwardsBtn.visibility = View.GONE
                } else {
                    binding.repeatBackwardsBtn.visibility = View.VISIBLE
                }
            } else {
                if (orderShow.status == Order.STATUS_IN_PROGRESS) {
                    binding.cancelBtn.visibility = View.GONE
                } else {
                    binding.cancelBtn.visibility = View.VISIBLE
                }
                binding.repeatBtn.visibility = View.GONE
                binding.repeatBackwardsBtn.visibility = View.GONE
            }
        }
        // Each space becomes a line break, so a "date time" string takes two lines.
        binding.tvOrderTime.text = orderShow.create_time2.replace(' ', '\n')
        // Restarts the once-a-second ticker, replacing any tick already pending.
        handler.removeCallbacks(updateTimerRunnable)
        handler.postDelayed(updateTimerRunnable, 1000)
    }

    private suspend fun createReceiptBitmap(): Bitmap? {
        return withContext(Dispatchers.Main) {
            // ViewPager2 keeps its pages in an internal RecyclerView at child 0. The holder for
            // currentReceiptInd is found there, and the bitmap takes its size from that holder's
            // measured receipt view. With no holder (an empty receipt list) no bitmap is made.
            val pagerRecyclerView = binding.vpReceipts.getChildAt(0) as RecyclerView
            val holder = pagerRecyclerView.findViewHolderForAdapterPosition(currentReceiptInd) as ReceiptsAdapter.ViewHolder?
            val ccReceipt = holder?.binding?.ccReceipt ?: return@withContext null
            // The bitmap matches the receipt view's measured size, and draw paints the view into
            // it through the canvas.
            val bitmapReceipt = Bitmap.createBitmap(
                ccReceipt.measuredWidth,
                ccReceipt.measuredHeight,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmapReceipt)
            ccReceipt.draw(canvas)
            return@withContext bitmapReceipt
        }
    }

    private suspend fun saveReceiptImage(bitmapReceipt: Bitmap, permissionId: Int): Uri? {
        // ReceiptImageSaver gets an empty ObjectRef, and the URI it leaves in element is returned.
        // The result is null if it set none.
        return withContext(Dispatchers.IO) {Ref.ObjectRef<Uri>().also { ReceiptImageSaver(it, this@FragmentOrder, bitmapReceipt, permissionId).run() }.element}
    }

    private fun shareReceipt(bitmapUri: Uri) {
        // PNG share intent with the URI as EXTRA_STREAM, wrapped in a chooser.
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "image/png"
        shareIntent.putExtra(Intent.EXTRA_STREAM, bitmapUri)
        startActivity(Intent.createChooser(shareIntent, "Share"))
    }

    /**
     * Inserts a MediaStore row under Pictures named RCPT_ plus the current milliseconds.
     * IS_PENDING is set to 1 so other apps skip the entry while the PNG is written, then it is
     * updated to 0. It returns null when the insert gives no URI.
     */
    internal fun saveImageInQ(bitmap: Bitmap?): Uri? {
        val fileName = "RCPT_" + System.currentTimeMillis() + ".png"
        val contentValues = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        val resolver = requireActivity().contentResolver
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
        uri?.let {
            val fos = resolver.openOutputStream(it)
            fos?.use {
                // PNG is lossless, so the quality value 100 has no effect.
                bitmap?.compress(Bitmap.CompressFormat.PNG, 100, it)
            }
        }
        contentValues.clear()
        contentValues.put(MediaStore.Images.Media.IS_PENDING, 0)
        uri?.let {
            resolver.update(it, contentValues, null, null)
        }
        return uri
    }

    /**
     * Without the write permission, it requests it with permissionId as the request code and
     * returns null, so the current save attempt produces nothing. With the permission, it writes
     * RCPT_ plus milliseconds into the public Pictures directory.
     */
    internal fun saveImageBeforeQ(bitmap: Bitmap?, permissionId: Int): Uri? {
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                requireActivity(), arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ), permissionId
            )
            return null
        }
        val fileName = "RCPT_" + System.currentTimeMillis() + ".png"
        val storageDir =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        val image = File(storageDir, fileName)
        FileOutputStream(image).use { fos ->
            bitmap?.compress(Bitmap.CompressFormat.PNG, 100, fos)
            fos.flush()
        }
        // The media scanner indexes the new file so galleries can list it.
        MediaScannerConnection.scanFile(
            requireActivity().applicationContext,
            arrayOf(image.absolutePath),
            null,
            null
        )
        // Converts the file into a content URI that other apps can open. The authority must match
        // a FileProvider declared for the app, or getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(
            requireActivity(),
            "ru.selrenia.s281140.taxiliusi.provider",
            image
        )
    }

    /**
     * Tells the map which area stays uncovered by this screen's panels. It runs only while the
     * fragment is RESUMED; earlier calls return, and onResume calls it again through
     * updateOffsets.
     */
    private fun updateMapOffset() {
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            return
        }
        val mainActivity = (activity as MainActivity)
        // The compact feedback card (visible, with "later" gone) sets the top edge by its bottom;
        // otherwise the header height is used. The window's top offset is added on top of that.
        // Example: header 200 and top offset 50 give a top of 250.
        val topInfoHeight =
            if ((binding.cvFeedbackBackground.visibility == View.VISIBLE) && binding.bFeedbackLater.visibility == View.GONE) {
                binding.cvFeedbackBackground.bottom
            } else {
                binding.vHead.measuredHeight
            }
        // Left and right are 0, and the bottom is the bottom sheet's measured height.
        mainActivity.mainMap?.mapBounds =
            Rect(
                0,
                topInfoHeight + mainActivity.windowOffsets.top,
                0,
                binding.bottomSheetBackground.measuredHeight
            )
    }
}
