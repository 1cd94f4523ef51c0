/*
 * Hosts the slide-out main menu: it shows the taxi title and phone, login or account details, and
 * a RecyclerView of entries built by MainMenuAdapter. Any change to currency, custom items or the
 * promo and new-order flags is applied by building a whole new adapter through getMenuAdapter.
 * While resumed, it registers with the activity's offset, city and account callback lists under
 * one key and removes itself in onPause, pulling the current state on each resume. Each click
 * first calls toggleMainMenu and then runs the chosen action CLOSE_DELAY milliseconds later on the
 * main thread.
 */
package ru.selrenia.s281140.taxiliusi

import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.fragment.app.Fragment
import ru.selrenia.s281140.taxiliusi.databinding.FragmentMainMenuBinding

/**
 * Milliseconds between calling toggleMainMenu and running the clicked action.
 */
private const val CLOSE_DELAY = 300L

/**
 * Key under which this fragment adds itself to and removes itself from the activity's callback
 * lists.
 */
private const val FRAGMENT_NAME = "FragmentMainMenu"

class MainMenuFragment: Fragment(), OffsetUpdates, CurrentCityUpdates, AccountInfoUpdates {
    private var _binding: FragmentMainMenuBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; the !! throws outside that window.
     */
    private val binding
        get() = _binding!!

    private var showEnterPromo = false
    /**
     * Not reset in onCreateView, so a value set through toggleNewOrderItem survives view
     * recreation.
     */
    private var showNewOrder = false
    private val handler = Handler(Looper.getMainLooper())
    private var currency: Currency = Currency.USD
    private var customItems: ArrayList<CustomMenuItem> = ArrayList()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated only when absent; onDestroyView clears it, so each new view gets a fresh
        // binding.
        if (_binding == null) _binding = FragmentMainMenuBinding.inflate(inflater, container, false)
        val activity = activity as MainActivity
        binding.bLogin.setOnClickListener {
            activity.toggleMainMenu()
            handler.postDelayed({
                activity.showLoginDialog(LoginOrigins.MAIN_MENU)
            }, CLOSE_DELAY)
        }
        binding.bLogout.setOnClickListener {
            activity.toggleMainMenu()
            handler.postDelayed({
                activity.showLogoutConfirmation()
            }, CLOSE_DELAY)
        }
        binding.rvMainMenu.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        activity.taxiInfo?.currentCity?.menuItems?.let {
            customItems = it
        }
        // The promo entry is offered only while a user is logged in.
        showEnterPromo = (activity.userInfo != null)
        binding.rvMainMenu.adapter = getMenuAdapter()
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        val activity = activity as MainActivity
        // Updates sent while paused were never received, so the current offsets, account and city
        // are applied directly around registration.
        onOffsetsUpdate(activity.windowOffsets)
        activity.offsetsUpdatesCallbacks.addCallback(FRAGMENT_NAME, this)
        activity.currentCityCallbacks.addCallback(FRAGMENT_NAME, this)
        activity.userInfoUpdatesCallbacks.addCallback(FRAGMENT_NAME, this)
        onAccountInfoUpdate(activity.userInfo)
        activity.taxiInfo?.let { onCurrentCityChange(it.currentCity_2, false) }
    }

    override fun onPause() {
        super.onPause()
        val activity = activity as MainActivity
        activity.offsetsUpdatesCallbacks.removeCallback(FRAGMENT_NAME)
        activity.currentCityCallbacks.removeCallback(FRAGMENT_NAME)
        activity.userInfoUpdatesCallbacks.removeCallback(FRAGMENT_NAME)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * The flags are constructor arguments, so the adapter is rebuilt after each change. For
     * CUSTOM, position indexes customItems directly. A click arriving when the fragment is no
     * longer attached to a MainActivity does nothing.
     */
    private fun getMenuAdapter() = MainMenuAdapter(requireContext(), currency, showNewOrder, showEnterPromo, customItems) { type, position ->
        val activity = activity as? MainActivity ?: return@MainMenuAdapter
        activity.toggleMainMenu()
        handler.postDelayed({
            when (type) {
                MainMenuItem.NEW_ORDER -> {
                    // If no order is stored under id 0, nothing opens. With two or more addresses
                    // the second step opens; with zero or one, the first.
                    val currentOrder = activity.loadOrderInfo(0L) ?: return@postDelayed
                    if (currentOrder.addresses.size > 1) {
                        activity.showNewOrderSecond()
                    } else {
                        activity.showNewOrderFirst()
                    }
                }
                MainMenuItem.ORDERS -> activity.showOrders(true)
                MainMenuItem.TARIFFS -> activity.showTariffs()
                MainMenuItem.ENTER_PROMO -> activity.showAddPromoDialog()
                MainMenuItem.RULES -> activity.showRules()
                MainMenuItem.ABOUT -> activity.showAboutDialog()
                MainMenuItem.SHARE -> activity.shareApplication()
                MainMenuItem.CUSTOM -> activity.showCustomPage(customItems[position].page, customItems[position].title)
            }
        }, CLOSE_DELAY)
    }

    /**
     * Rebuilds the adapter through binding, so it needs a live view.
     */
    fun toggleNewOrderItem(show: Boolean) {
        showNewOrder = show
        binding.rvMainMenu.adapter = getMenuAdapter()
    }

    override fun onOffsetsUpdate(offsets: Rect) {
        binding.gTopGuide.setGuidelineBegin(offsets.top)
        binding.gBottomGuide.setGuidelineEnd(offsets.bottom)
        binding.gLeftGuide.setGuidelineBegin(offsets.left)
    }

    /**
     * Keyboard offsets do not affect this menu.
     */
    override fun keyboardOffsetsChanged(offsets: Rect) {}

    /**
     * Reads the city from activity.taxiInfo.currentCity rather than from city_id, and by_user is
     * not used. When there is no current city, nothing changes.
     */
    override fun onCurrentCityChange(city_id: Int, by_user: Boolean) {
        (activity as MainActivity).taxiInfo?.currentCity?.let {
            binding.tvTaxiTitle.text = it.short_taxi_title
            binding.tvTaxiPhone.text = it.phone
            currency = it.currency
            customItems = it.menuItems
            binding.rvMainMenu.adapter = getMenuAdapter()
        }
    }

    override fun onAccountInfoUpdate(info: UserInfo?) {
        // Account updates can arrive while the fragment is not added; they are dropped here.
        if (!isAdded) { return }
        if (info == null) {
            binding.bLogin.visibility = View.VISIBLE
            binding.gUserInfo.visibility = View.GONE
            binding.tvAccount.visibility = View.GONE
            binding.tvBonuses.visibility = View.GONE
            showEnterPromo = false
            binding.rvMainMenu.adapter = getMenuAdapter()
        } else {
            binding.bLogin.visibility = View.GONE
            binding.gUserInfo.visibility = View.VISIBLE
            binding.tvAccountInfo.text = info.phone
            // Shown only when positive. toInt truncates, so 12.7 bonuses shows as 12, and that
            // count picks the plural form.
            if (info.bonuses > 0f) {
                val bonuses = info.bonuses.toInt()
                binding.tvBonuses.text = requireContext().resources.getQuantityString(R.plurals.main_menu_bonuses, bonuses, bonuses)
                binding.tvBonuses.visibility = View.VISIBLE
            } else {
                binding.tvBonuses.visibility = View.GONE
            }
            // Same rule as bonuses: a zero or negative account hides the line.
            if (info.account > 0f) {
                val account = info.account.toInt()
                binding.tvAccount.text = resources.getString(R.string.main_menu_account, account, info.currency.toString(requireContext()))
                binding.tvAccount.visibility = View.VISIBLE
            } else {
                binding.tvAccount.visibility = View.GONE
            }
            showEnterPromo = true
            binding.rvMainMenu.adapter = getMenuAdapter()
        }
    }
}
