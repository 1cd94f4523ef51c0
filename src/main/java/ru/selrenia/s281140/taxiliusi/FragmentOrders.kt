/*
 * Shows the user's orders screen: history pages are loaded into an OrdersListAdapter by
 * getOrdersPage, and a main-thread Handler repeatedly polls active orders. onResume registers
 * offset and user-info callbacks with MainActivity, starts the poll and reloads page 0. onPause
 * unregisters them, cancels in-flight page requests and removes the pending poll. Every network
 * reply checks that the fragment is RESUMED before touching the binding. Without user info, a
 * no-account group replaces the list.
 */
package ru.selrenia.s281140.taxiliusi

import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.core.view.doOnPreDraw
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.circularreveal.CircularRevealCompat

import kotlin.math.hypot

import ru.selrenia.s281140.taxiliusi.databinding.FragmentOrdersBinding

/**
 * Key under which callbacks are added in onResume and removed in onPause, so the pair always
 * refers to the same entries.
 */
private const val FRAGMENT_NAME = "FragmentOrders"

class FragmentOrders : Fragment() {
    private var _binding: FragmentOrdersBinding? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    /**
     * True while an active-orders request is outstanding; a second post of the runnable in that
     * time returns at once instead of starting a parallel request.
     */
    private var isActiveOrdersUpdateRunning = false
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Each run sends one ACTIVE_ORDERS_ONLY request and reschedules itself only when the reply
     * carries a non-null list. A null reply ends the loop until onResume or onUserInfoChanged
     * posts the runnable again.
     */
    private val updateActiveOrdersRunnable: Runnable = Runnable {
        if (isActiveOrdersUpdateRunning) return@Runnable

        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
            return@Runnable

        val mainActivity = (requireActivity() as MainActivity)
        val userInfo = mainActivity.userInfo ?: return@Runnable
        isActiveOrdersUpdateRunning = true
        getOrders(getString(R.string.lang), ACTIVE_ORDERS_ONLY, userInfo.phone, userInfo.auth_dev_id, userInfo.auth_key) { _, orders, isUnauthorized ->
            isActiveOrdersUpdateRunning = false
            if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
                return@getOrders
            if (isUnauthorized) {
                mainActivity.logoutUser()
            } else {
                if (orders != null) {
                    binding.rvOrdersListView.visibility = View.VISIBLE
                    // The same list goes both to MainActivity and to the adapter's active section.
                    mainActivity.newActiveOrders(orders)
                    with(binding.rvOrdersListView.adapter as OrdersListAdapter) {
                        updateActiveOrders(orders)
                    }
                    // Poll less often while there are no active orders
                    val updateDelay =
                            if (orders.isEmpty()) 15000L
                            else 5000L
                    handler.postDelayed(updateActiveOrdersRunnable, updateDelay)
                }
            }

        }
    }


    /**
     * When true, onCreateView schedules the circular reveal; callers set it before the view is
     * created.
     */
    var withAnimation = true

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // onDestroyView nulls the binding, so a recreated view is always inflated fresh.
        if (_binding == null)
            _binding = FragmentOrdersBinding.inflate(inflater, container, false)

        val mainActivity = activity as MainActivity
        updateOffsets(mainActivity.windowOffsets)

        binding.bConfirm.setOnClickListener {
            mainActivity.showLoginDialog(LoginOrigins.HISTORY)
        }

        // Maps city id to currency text for the adapter; it stays empty when taxiInfo or its
        // cities are null.
        val currencies = HashMap<Int, String>()
        mainActivity.taxiInfo?.cities?.forEach{
            currencies[it.id] = it.currency.toString(requireContext())
        }

        // Callbacks: an item click opens the order (nothing happens if getItem returns null), a
        // supplier returns the activity's time correction, and a page request from the adapter
        // goes to getOrdersPage.
        val adapter = OrdersListAdapter(requireContext(), currencies, {
            (binding.rvOrdersListView.adapter as OrdersListAdapter).getItem(it)?.let {
                mainActivity.showOrder(it, true)
            }
        }, {
            mainActivity.timeCorrection
        }, {
            getOrdersPage(it)
        })
        binding.rvOrdersListView.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        binding.rvOrdersListView.adapter = adapter
        // Seeds the active section with the activity's last known orders before the first poll
        // replies.
        adapter.updateActiveOrders(mainActivity.activeOrders)
        // With a user present this also requests page 0 and posts the poll. The poll returns early
        // because the fragment is not yet RESUMED, so onResume's post starts it.
        onUserInfoChanged(mainActivity.userInfo)
        binding.srlOrdersList.setOnRefreshListener {
            updateList()
        }
        binding.bRefresh.setOnClickListener {
            updateList()
        }

        if (withAnimation)
            // Deferred to pre-draw so the header has its measured size when the reveal radius is
            // computed.
            binding.root.doOnPreDraw {
                animateStart()
            }

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onResume() {
        super.onResume()

        val mainActivity = activity as MainActivity

        updateOffsets(mainActivity.windowOffsets)
        mainActivity.offsetsUpdatesCallbacks.addCallback(FRAGMENT_NAME, object : OffsetUpdates{
            override fun onOffsetsUpdate(offsets: Rect) {
                updateOffsets(offsets)
            }

            override fun keyboardOffsetsChanged(offsets: Rect) { }
        })

        mainActivity.userInfoUpdatesCallbacks.addCallback(FRAGMENT_NAME, object : AccountInfoUpdates{
            override fun onAccountInfoUpdate(info: UserInfo?) {
                onUserInfoChanged(info)
            }
        })

        // Posting the runnable starts the polling loop on every resume, once the fragment is
        // RESUMED. onPause removes the pending post.
        handler.post(updateActiveOrdersRunnable)
        // Page 0 is requested only when logged in. onPause emptied activeRequests, so this request
        // is not dropped unless one was started since.
        with(binding.rvOrdersListView.adapter as OrdersListAdapter) {
            clear()
            if (mainActivity.userInfo != null)
                getOrdersPage(0)
        }

        // The orders screen hides the map and turns on the bottom offset.
        mainActivity.toggleMap(false)
        mainActivity.toggleBottomOffset(true)
    }

    override fun onPause() {
        super.onPause()

        val mainActivity = activity as MainActivity

        mainActivity.offsetsUpdatesCallbacks.removeCallback(FRAGMENT_NAME)
        mainActivity.userInfoUpdatesCallbacks.removeCallback(FRAGMENT_NAME)
        // Clearing the map matters: a leftover entry would make every later getOrdersPage call
        // return early. The active-orders poll request is not tracked here.
        activeRequests.values.forEach(HttpRequest::cancelRequest)
        activeRequests.clear()
        handler.removeCallbacks(updateActiveOrdersRunnable)
    }

    private fun onUserInfoChanged(user: UserInfo?) {
        if (user == null) {
            with(binding) {
                gNoAccount.visibility = View.VISIBLE
                rvOrdersListView.visibility = View.GONE
            }
        } else {
            with(binding) {
                gNoAccount.visibility = View.GONE
                rvOrdersListView.visibility = View.VISIBLE
            }
            updateList()
            // A poll that stopped while logged out starts again; a pending one is replaced, so
            // one loop runs.
            handler.removeCallbacks(updateActiveOrdersRunnable)
            handler.post(updateActiveOrdersRunnable)
        }
    }

    /**
     * Clears the list and asks for page 0; the request is skipped when a page load is already in
     * flight.
     */
    fun updateList() {
        val adapter = binding.rvOrdersListView.adapter as OrdersListAdapter?
        adapter?.clear()
        getOrdersPage(0)
    }

    private fun animateStart() {
        val mainActivity = activity as MainActivity

        val point = mainActivity.menuPosition
        // The radius is the header's diagonal, e.g. 1080×300 gives hypot ≈ 1120. From any point
        // inside the view, that circle covers the whole view.
        val finalRadius = hypot(binding.vHeaderBackground.width.toDouble(), binding.vHeaderBackground.height.toDouble()).toInt()
        CircularRevealCompat.createCircularReveal(
                binding.vHeaderBackground,
                point.x,
                point.y,
                0f,
                finalRadius.toFloat()
        ).apply {
            duration = 1000
            start()
        }
    }

    /**
     * Mirrors animateStart, shrinking the header from the full diagonal to zero over one second;
     * the caller decides when to run it.
     */
    fun animateEnd() {
        val mainActivity = activity as MainActivity

        val point = mainActivity.menuPosition
        val finalRadius = hypot(binding.vHeaderBackground.width.toDouble(), binding.vHeaderBackground.height.toDouble()).toInt()
        CircularRevealCompat.createCircularReveal(
                binding.vHeaderBackground,
                point.x,
                point.y,
                finalRadius.toFloat(),
                0f
        ).apply {
            duration = 1000
            start()
        }
    }

    /**
     * Applies window insets: the top inset becomes the header and refresh button top margins, and
     * all three guidelines follow the top, left and right insets.
     */
    private fun updateOffsets(offsets: Rect) {
        val headerParams = binding.tvHeader.layoutParams as FrameLayout.LayoutParams
        headerParams.topMargin = offsets.top

        val refreshParams = binding.bRefresh.layoutParams as FrameLayout.LayoutParams
        refreshParams.topMargin = offsets.top

        binding.gTopGuide.setGuidelineBegin(offsets.top)
        binding.gLeftGuide.setGuidelineBegin(offsets.left)
        binding.gRightGuide.setGuidelineEnd(offsets.right)
    }

    /**
     * Page requests in flight, keyed by page number; a non-empty map means a load is running.
     */
    private val activeRequests = HashMap<Int, HttpRequest>()

    private fun getOrdersPage(page: Int) {
        val mainActivity = activity as MainActivity
        val userInfo = mainActivity.userInfo ?: return
        // Only one page load runs at a time; calls made meanwhile are dropped, not queued.
        if (activeRequests.size > 0)
            return

        binding.srlOrdersList.isRefreshing = true
        binding.bRefresh.isEnabled = false
        binding.noConnectionOrders.visibility = View.GONE
        val request = getOrders(getString(R.string.lang), page, userInfo.phone, userInfo.auth_dev_id, userInfo.auth_key) { uid, orders, isUnauthorized ->
            if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
                return@getOrders

            activeRequests.remove(uid)
            if (isUnauthorized) {
                mainActivity.logoutUser()
            } else {
                binding.bRefresh.isEnabled = true
                if (activeRequests.size == 0)
                    binding.srlOrdersList.isRefreshing = false
                if (orders != null) {
                    binding.rvOrdersListView.visibility = View.VISIBLE
                    // An empty page marks the end of history, so the adapter stops asking for
                    // more; a non-empty one is appended.
                    if (orders.size == 0) {
                        val adapter = binding.rvOrdersListView.adapter as OrdersListAdapter
                        adapter.setAllOrdersLoaded(true)
                    } else {
                        binding.srlOrdersList.isRefreshing = false
                        val adapter = binding.rvOrdersListView.adapter as OrdersListAdapter
                        adapter.addPage(orders)
                    }
                } else {
                    // A null list with authorization intact is shown as a network error.
                    binding.noConnectionOrders.setText(R.string.c_fga_network_error)
                    binding.noConnectionOrders.visibility = View.VISIBLE
                }
            }
        }
        // Registered after getOrders returns, under the page number as its key.
        activeRequests[page] = request
    }
}
