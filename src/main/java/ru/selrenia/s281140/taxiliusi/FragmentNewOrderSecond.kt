/*
 * Shows the second step of making or editing a taxi order: a reorderable list of stops over the
 * map, the payment and options buttons, an entrance picker, a fare with minus and plus buttons,
 * and the order button. Each handler loads the order from MainActivity by currentOrderId, changes
 * it, saves it back, and then updates the list, the map stops or the fare, so the stored order is
 * the state these handlers share. A price refresh asks the server for the price, stores the
 * returned distance info with the manual delta reset to zero, and recalcSumm then adds option
 * costs, subtracts bonuses, rounds the fare and colours it. Listeners on MainActivity are
 * registered in onResume and removed in onPause, and the view binding is only valid between
 * onCreateView and onDestroyView.
 */
package ru.selrenia.s281140.taxiliusi

import android.animation.LayoutTransition
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.google.android.material.badge.BadgeDrawable
import com.google.android.material.badge.BadgeUtils
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.util.GeoPoint
import ru.selrenia.s281140.taxiliusi.databinding.FragmentNewOrderSecondBinding
import java.util.Collections
import kotlin.math.abs
import kotlin.math.floor

/**
 * Key under which this screen's offset and account callbacks are registered on MainActivity in
 * onResume and removed again in onPause.
 */
private const val FRAGMENT_NAME = "FragmentNewOrderSecond"

class FragmentNewOrderSecond : Fragment(){
    private var _binding: FragmentNewOrderSecondBinding? = null
    /**
     * Non-null access to the binding; it throws before onCreateView or after onDestroyView has
     * cleared _binding, so server callbacks that can outlive the view use _binding instead.
     */
    val binding get() = _binding!!

    /**
     * Stays 0 when no ORDER_ID argument is passed: the new-order draft, which fabBackToFirst
     * rebuilds from its pickup.
     */
    var currentOrderId: Long = 0

    /**
     * Main-thread handler used for the short delays that wait for layout, for the keyboard, or for
     * a measured sheet height.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * True while the entrance panel is open; keyboardOffsetsChanged reads it to decide whether a
     * keyboard change closes the panel or opens its drop-down.
     */
    private var entranceShown = false
    private var isPriceRefreshing = false
    /**
     * Tracks whether fabAutoZoom is showing, so a stream of user scroll events calls show() only
     * once until the button is tapped again.
     */
    var fabAutoZoomVisible = false

    // Badge на кнопке опций
    private var optionsBadge: BadgeDrawable? = null

    /**
     * Sets the map's usable area from the window insets and the bottom sheet's measured height.
     * For example, a top inset of 24, a sheet of 600 and a bottom inset of 48 give Rect(0, 24, 0,
     * 552). It needs a measured sheet, which is why callers post it after a layout pass or run it
     * from slideUpRunnable once the height is non-zero.
     */
    fun updateMapOffset() {

        val bottomOffset = binding.bottomSheetBackground.measuredHeight
        val mainActivity = activity as MainActivity

        mainActivity.mainMap?.mapBounds =
            Rect(
                0, mainActivity.windowOffsets.top,
                0, bottomOffset - mainActivity.windowOffsets.bottom
            )
    }

    /**
     * Builds the stops list, its touch helper, the entrance picker and every click handler. The
     * binding is inflated only when absent, and the views that depend on the order are filled by
     * updateOrderInfo once the adapter is attached.
     */
    @SuppressLint(value=["ClickableViewAccessibility"])
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        if(_binding == null){
            _binding = FragmentNewOrderSecondBinding.inflate(inflater, container, false)
        }

        val mainActivity = activity as MainActivity

        currentOrderId = arguments?.getLong(ORDER_ID,0)?:0

        //RecyclerView list
        val layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        binding.rvAddressesList.layoutManager = layoutManager

        val itemTouchHelper: ItemTouchHelper
        // Touch callback for the stops list: dragging reorders stops and a left swipe deletes one.
        // Each change is written to the stored order and reflected on the map.
        val swipeAdapterCallback = object : SwipeAdapterCallback(requireContext()) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                val fromPosition = viewHolder.adapterPosition
                val toPosition = target.adapterPosition
                val adapter = binding.rvAddressesList.adapter as NewOrderAddressesAdapter

                // The stored order is swapped in step with the adapter so that list positions and
                // order.addresses stay aligned; dragging stop 2 above stop 1 swaps indices 2 and 1
                // in both. If the order can't be loaded, the move is still reported as accepted.
                val order = mainActivity.loadOrderInfo(currentOrderId)
                if(order != null){
                    Collections.swap(order.addresses, fromPosition, toPosition)
                    mainActivity.saveOrderInfo(order)

                    adapter.notifyItemMoved(fromPosition, toPosition)
                    adapter.notifyItemChanged(fromPosition, Unit)
                }

                // Returning true tells ItemTouchHelper that the move was accepted, so the drag can
                // carry on to the next position.
                return true
            }

            /**
             * item swiped address removed
             */
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                val adapter = binding.rvAddressesList.adapter as NewOrderAddressesAdapter
                //удаляем объект из списка
                adapter.onSwiped(viewHolder.adapterPosition)

                //помечаем элемент как удалённый
                val vh = viewHolder as NewOrderAddressesAdapter.ViewHolder
                // Marked so that clearView, which ItemTouchHelper still calls for this holder,
                // doesn't rebind a row that has already been removed.
                vh.isDeleted = true

                val order = mainActivity.loadOrderInfo(currentOrderId)

                if (order != null) {
                    mainActivity.mainMap?.setStops(order.addresses)
                }

                // Posted rather than run at once, so the sheet is laid out again without the row
                // before its height is measured and the fare is requested for the shorter route.
                handler.postDelayed({
                    updateMapOffset()
                    refreshPrice()
                }, 1)
            }

            /**
             *  запрещаем удаление первого адреса и удаление при двух адресах
             */
            override fun getMovementFlags(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder
            ): Int {
                val adapter = binding.rvAddressesList.adapter as NewOrderAddressesAdapter
                val drag = ItemTouchHelper.UP or ItemTouchHelper.DOWN
                // Every row can be dragged. With three rows, row 0 gets no swipe flag and rows 1
                // and 2 get LEFT; once a swipe leaves two rows, no row can be swiped.
                val swipe =
                    if (adapter.itemCount == 2 || viewHolder.adapterPosition == 0) 0 else ItemTouchHelper.LEFT
                return ItemTouchHelper.SimpleCallback.makeMovementFlags(drag, swipe)

            }

            // Called when a drag or swipe ends. For rows that are still present, it rebinds the
            // row and sends the stored stops to the map again, so a finished drag shows the new
            // order of stops there too.
            override fun clearView(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder
            ) {
                val vh = viewHolder as NewOrderAddressesAdapter.ViewHolder
                if (!vh.isDeleted) {
                    val adapter = recyclerView.adapter as NewOrderAddressesAdapter
                    adapter.notifyItemChanged(vh.adapterPosition)

                    val order = mainActivity.loadOrderInfo(currentOrderId)

                    if (order != null) {
                        mainActivity.mainMap?.setStops(order.addresses)
                    }
                }

                super.clearView(recyclerView, viewHolder)
            }
        }
        // Created before the adapter callbacks, which capture it in onStartDrag to start drags
        // from a row's handle.
        itemTouchHelper = ItemTouchHelper(swipeAdapterCallback)

        val callbacks =
            object : NewOrderAddressesAdapter.Callbacks {
                override fun onChangeEntrance() {
                    showEntranceView()
                }

                override fun onAddAddress() {

                    val adapter = binding.rvAddressesList.adapter as NewOrderAddressesAdapter

                    // Without a current city there is no default position, so no stop is added.
                    val currentCity = mainActivity.taxiInfo?.currentCity ?: return

                    // A new stop starts with empty texts, the city's default coordinates and the
                    // EMPTY check code.
                    val address = AddressInfo(
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        currentCity.default_lon,
                        currentCity.default_lat,
                        CheckAddressResultCode.EMPTY,
                        0,
                        ""
                    )


                    val order = mainActivity.loadOrderInfo(currentOrderId)
                    if (order != null) {
                        val addresses = order.addresses
                        addresses.add(address)

                        //list
                        adapter.notifyItemChanged(addresses.size - 2)
                        // Together with the change notice above: going from two to three stops
                        // rebinds row 1 and inserts row 2.
                        adapter.notifyItemInserted(addresses.size - 1)

                        mainActivity.saveOrderInfo(order)
                    }

                    //обновляем границы карты
                    handler.postDelayed({
                        // Runs after the posted delay so that the measured sheet height already
                        // includes the new row.
                        updateMapOffset()
                    }, 1)
                }

                // Opens the address picker with the tapped stop's current address; the result
                // comes back through onAddressChangedCallback with the same index.
                override fun onAddressClicked(index: Int, view: View) {
                    val adapter = binding.rvAddressesList.adapter as NewOrderAddressesAdapter

                    mainActivity.showGetAddressFragment(
                        index,
                        null,
                        null,
                        null,
                        null,
                        adapter.getAddress(index),
                        onAddressChangedCallback
                    )
                }

                override fun onStartDrag(viewHolder: NewOrderAddressesAdapter.ViewHolder) {
                    itemTouchHelper.startDrag(viewHolder)
                }
            }


        val adapter: NewOrderAddressesAdapter = NewOrderAddressesAdapter(requireContext(), callbacks)

        itemTouchHelper.attachToRecyclerView(binding.rvAddressesList)
        binding.rvAddressesList.adapter = adapter

        // Fills the list, map, payment button, options badge and order button text from the stored
        // order.
        updateOrderInfo(mainActivity)




        //анимация появления/исчезновения блока адресов
        binding.root.layoutTransition.enableTransitionType(LayoutTransition.CHANGING)


        //подъезды
        //entrances
        val valuesArr = resources.getStringArray(R.array.entrance_values)
        val values = ArrayList(listOf(*valuesArr))

        //SET ENTRANCE STATE
        val entranceAdapter = ArrayAdapter(
            requireContext(),
            R.layout.spinner_item_entrance,
            values
        )

        binding.atvEntrances.setAdapter(entranceAdapter)

        // Picking a suggestion saves the field's text, which the AutoCompleteTextView has just
        // replaced with the chosen entry.
        binding.atvEntrances.setOnItemClickListener { parent, view, position, id ->
            onEntranceSelected(binding.atvEntrances.text.toString())
        }

        // An empty filter fills the adapter's filtered list with every entrance value before the
        // first drop-down.
        entranceAdapter.filter.filter("")

        // The save button stores whatever has been typed, so an entrance that isn't in the list
        // can be saved as well.
        binding.bSaveEntrance.setOnClickListener {
            onEntranceSelected(binding.atvEntrances.text.toString())
        }

        // Tapping the dimmed background closes the panel without saving the text.
        binding.vEntranceBackground.setOnClickListener {
            hideEntranceView()
        }


        binding.bOptions.setOnClickListener{
            // The options and payment screens receive the order id, so they edit the same stored
            // order.
            mainActivity.showNewOrderOptions(currentOrderId)
        }

        binding.bPayment.setOnClickListener{
            mainActivity.showOrderChoosePayment(currentOrderId)
        }

        /**
         *  если цена не подгрузилась - пытаемся подгрузить по клику
         */
        binding.tvRidePrice.setOnClickListener{
            refreshPrice()
        }

        /**
         *  при включении автозума кнопка плей исчезает с карты
         */
        binding.fabAutoZoom.setOnClickListener{
            // Turning auto-zoom back on fits the map to the route again; the button then stays
            // hidden until the user scrolls the map.
            mainActivity.mainMap?.autoZoom = true
            mainActivity.mainMap?.zoom()

            binding.fabAutoZoom.hide()
            fabAutoZoomVisible = false
        }

        /**
         * возвращаемся на первый экран
         */
        binding.fabBackToFirst.setOnClickListener{
            val order = mainActivity.loadOrderInfo(currentOrderId) ?: return@setOnClickListener


            // For the draft, a fresh order is saved that keeps only the first address and the
            // first valid payment, and then the first screen is shown.
            if(currentOrderId == 0L){
                val mainOrder = Order()
                mainOrder.addresses.add(order.addresses[0])

                mainOrder.paymentInfo = mainActivity.getFirstValidPayment()

                mainActivity.saveOrderInfo(mainOrder)

                mainActivity.showNewOrderFirst()
            }else{
                // An order that already exists leaves the screen through the activity's normal
                // back handling.
                mainActivity.onBackPressed()
            }
        }

        binding.bOrder.setOnClickListener{
            placeOrder()
        }

        // Lowers the manual delta by the city's deltaIncrement unless that would pass a discount
        // limit. For example, with an increment of 10, fixPrice 200 and minDeltaPercent 5, a press
        // at 0 gives −10 (5 %, not above the limit), and the next press to −20 (10 %) is refused.
        binding.bMinusPrice.setOnClickListener {
            val order = mainActivity.loadOrderInfo(currentOrderId) ?: return@setOnClickListener
            val distanceInfo = order.distanceInfo ?: return@setOnClickListener
            val currentCity = mainActivity.taxiInfo?.currentCity ?: return@setOnClickListener

            val delta = order.deltaPrice - currentCity.deltaIncrement

            //нулевые случаи решаются отдельно
            if(currentCity.minDeltaPercent == 0f && currentCity.minDeltaPrice == 0f && order.deltaPrice <= 0f){
                // When the city sets no discount limits, lowering is refused only while the delta
                // is at or below zero, so a positive surcharge can still be stepped down.
                return@setOnClickListener
            }

            //вычисление максимальной процентной скидки
            if(currentCity.minDeltaPercent != 0f && delta < 0 && abs(delta) / order.fixPrice * 100 > abs(currentCity.minDeltaPercent)){
                return@setOnClickListener
            }

            //вычисление максимальной суммы скидки
            if(currentCity.minDeltaPrice != 0f && delta < 0 && abs(delta) > abs(currentCity.minDeltaPrice)){
                return@setOnClickListener
            }

            // The fare must stay above zero: with a price of 15, a delta of −20 is ignored.
            if(distanceInfo.price + delta <= 0) return@setOnClickListener

            order.deltaPrice = delta

            mainActivity.saveOrderInfo(order)
            // The delta is saved before the redraw, so recalcSumm and any later load see the same
            // value.
            recalcSumm(order)
        }

        binding.bPlusPrice.setOnClickListener {
            val order = mainActivity.loadOrderInfo(currentOrderId) ?: return@setOnClickListener
            val currentCity = mainActivity.taxiInfo?.currentCity ?: return@setOnClickListener

            val delta = order.deltaPrice + currentCity.deltaIncrement

            //нулевые случаи решаются отдельно
            if(currentCity.maxDeltaPercent == 0f && currentCity.maxDeltaPrice == 0f && order.deltaPrice >= 0f){
                // With no surcharge limits, raising is refused at zero or above, so only a
                // discount can be stepped back up.
                return@setOnClickListener
            }

            //вычисление максимальной процентной надбавки
            if(currentCity.maxDeltaPercent != 0f && delta > 0 && abs(delta) / order.fixPrice * 100 > currentCity.maxDeltaPercent){
                // Unlike the discount checks, the surcharge limits are used as stored, without
                // abs. With an increment of 10, fixPrice 200 and maxDeltaPercent 10, +10 and +20
                // are accepted and +30 (15 %) is refused.
                return@setOnClickListener
            }

            //вычисление максимальной суммы надбавки
            if(currentCity.maxDeltaPrice != 0f && delta > 0 && abs(delta) > currentCity.maxDeltaPrice){
                return@setOnClickListener
            }

            order.deltaPrice = delta

            mainActivity.saveOrderInfo(order)
            recalcSumm(order)
        }

        return binding.root
    }

    /**
     * Fills every view that depends on the order from the stored order. It runs when the view is
     * created and whenever account info changes, and it returns without touching the views if the
     * order can't be loaded.
     */
    private fun updateOrderInfo(mainActivity: MainActivity){
        val order = mainActivity.loadOrderInfo(currentOrderId) ?: return
        (binding.rvAddressesList.adapter as NewOrderAddressesAdapter).setAddresses(order.addresses)

        // A stop at exactly (0.0, 0.0) counts as not yet chosen. If there is no such stop the map
        // shows the route; otherwise the map leaves route mode and centres on the city's default
        // point and zoom.
        val emptyAddress = order.addresses.find { it.lon == 0.0 && it.lat == 0.0 }

        if (emptyAddress == null) {
            mainActivity.mainMap?.setShowRouteMode(order.addresses, true)
        } else {
            mainActivity.mainMap?.setGetAddressMode(false)
            val currentCity = mainActivity.taxiInfo?.currentCity

            if(currentCity != null){
                mainActivity.mainMap?.moveTo(
                    GeoPoint(currentCity.default_lat, currentCity.default_lon),
                    currentCity.default_zoom.toDouble(), 0
                )
            }
        }

        //default PAYMENT INFO
        var paymentOption = if(order.paymentInfo.type == PaymentType.OPTION) {
            // An OPTION payment only counts if the current city still offers a car option with
            // that extern_id.
            mainActivity.taxiInfo?.currentCity?.car_options?.find { it.extern_id == order.paymentInfo.optionId }
        }else{
            null
        }

        // A missing option falls back to cash on the loaded order, so the button below shows cash.
        if(paymentOption == null && order.paymentInfo.type == PaymentType.OPTION){
            order.paymentInfo = PaymentInfo(PaymentType.CASH, null, null, 0)
        }

        @DrawableRes
        var paymentDrawable: Int = R.drawable.ic_payment_cash
        // Each payment type sets the button's text and icon; a CARD payment without cardInfo
        // leaves both as they were.
        when(order.paymentInfo.type){
            PaymentType.CASH -> {
                binding.bPayment.setText(R.string.pd_payment_type_cash)
                binding.bPayment.setIcon(
                    ContextCompat.getDrawable(
                        requireContext(),
                        R.drawable.ic_payment_cash
                    )
                )
            }
            PaymentType.ACCOUNT -> {
                binding.bPayment.setText(R.string.pd_payment_type_account)
                binding.bPayment.setIcon(
                    ContextCompat.getDrawable(
                        requireContext(),
                        R.drawable.ic_payment_account
                    )
                )
            }
            PaymentType.OPTION -> {

                if (paymentOption != null) {
                    // An empty short title falls back to the option's full title.
                    binding.bPayment.setText(
                        paymentOption.short_title.let { if (it.isEmpty()) paymentOption.title else it ?: "" })
                    paymentDrawable = when (paymentOption.paymentIcon) {
                        PaymentIcon.ACCOUNT -> R.drawable.ic_payment_account
                        PaymentIcon.CARD -> R.drawable.ic_payment_card
                        PaymentIcon.SBERBANK -> R.drawable.ic_payment_sber
                        PaymentIcon.CASH -> R.drawable.ic_payment_cash
                    }

                    binding.bPayment.setIcon(
                        ContextCompat.getDrawable(
                            requireContext(),
                            paymentDrawable
                        )
                    )
                }
            }
            PaymentType.CARD -> {

                paymentDrawable = R.drawable.ic_payment_card

                if(order.paymentInfo.cardInfo != null){
                    binding.bPayment.setText(order.paymentInfo.cardInfo?.number)

                    // The card brand picks the icon; OTHER and a null brand use the generic card
                    // icon.
                    paymentDrawable = when(order.paymentInfo.cardInfo?.cardType){
                        CardType.VISA ->{
                            R.drawable.ic_payment_card_visa
                        }
                        CardType.MC ->{
                            R.drawable.ic_payment_card_mc
                        }
                        CardType.MIR ->{
                            R.drawable.ic_payment_card_mir
                        }
                        CardType.OTHER,
                        null ->{
                            R.drawable.ic_payment_card
                        }
                    }
                    binding.bPayment.setIcon(
                        ContextCompat.getDrawable(
                            requireContext(),
                            paymentDrawable
                        )
                    )
                }
            }
            PaymentType.UNSPECIFIED -> {
                binding.bPayment.setText(R.string.pd_payment_type_unspecified)
                binding.bPayment.setIcon(null)
            }
        }

        //badge
        if(order.car_options.isNotEmpty()){
            //бейдж добавляется после раскладки кнопки в GlobalLayoutListener
            binding.bOptions.viewTreeObserver?.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    // The listener removes itself after attaching, so each call of updateOrderInfo
                    // that finds options attaches one badge showing how many options there are.
                    override fun onGlobalLayout() {

                        optionsBadge = BadgeDrawable.create(requireContext())
                        optionsBadge?.number = order.car_options.size
                        optionsBadge?.backgroundColor =
                            ContextCompat.getColor(requireContext(), R.color.colorCardsButtonBackground)
                        optionsBadge?.badgeTextColor =
                            ContextCompat.getColor(requireContext(), R.color.colorCardsButtonText)

                        optionsBadge?.verticalOffset = 30

                        BadgeUtils.attachBadgeDrawable(
                            optionsBadge!!,
                            binding.bOptions,
                            binding.lOptions
                        )
                        binding.bOptions.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                    }
                })
        }else{
            // With no options, any badge attached earlier is detached and the reference is
            // dropped.
            if(optionsBadge != null) BadgeUtils.detachBadgeDrawable(optionsBadge!!, binding.bOptions)
            optionsBadge = null
        }


        // A ride for now gets the plain label, and a scheduled ride shows its time in the button
        // text.
        if(order.rideTime.isNow){
            binding.bOrder.setText(R.string.button_order)
        }else{
            binding.bOrder.text = getString(R.string.button_order_later, order.rideTime.toString())
        }

    }

    /**
     * Receives the address picker's result. It writes the address at the given index, switches the
     * map between route mode and address mode by the same (0.0, 0.0) rule as updateOrderInfo,
     * saves the order and closes the picker.
     */
    private val onAddressChangedCallback = object: FragmentGetAddress.OnSelectCallback{
        override fun onSelect(index: Int, address: AddressInfo) {
            val mainActivity = activity as MainActivity

            val order = mainActivity.loadOrderInfo(currentOrderId)

            // If the order can no longer be loaded, a second back press leaves this screen too.
            if(order == null){
                mainActivity.onBackPressed()
                mainActivity.onBackPressed()
                return
            }

            // The index is the one that onAddressClicked passed to showGetAddressFragment.
            order.addresses[index] = address

            if(order.addresses.none { it.lon == 0.0 && it.lat == 0.0 }){

                mainActivity.mainMap?.setShowRouteMode(order.addresses, true)
            }else{

                mainActivity.mainMap?.setGetAddressMode(false)

                val currentCity = mainActivity.taxiInfo?.currentCity

                if(currentCity != null){
                    mainActivity.mainMap?.moveTo(GeoPoint(currentCity.default_lat, currentCity.default_lon), currentCity.default_zoom.toDouble(), 0)
                }
            }
            mainActivity.saveOrderInfo(order)

            // Closing the address picker resumes this screen, which prices the changed route.
            mainActivity.onBackPressed()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding releases the old view; the fragment can outlive it and inflate a
        // new binding in onCreateView.
        _binding = null
    }

    /**
     * Registers for offset, keyboard and account updates under FRAGMENT_NAME, turns auto-zoom on,
     * starts listening to the map and requests a fresh price. onPause undoes each registration.
     */
    override fun onResume() {
        super.onResume()

        val mainActivity = activity as MainActivity

        mainActivity.toggleBottomOffset(false)

        // Applies the current insets at once; the callback registered below applies later ones.
        mainActivity.windowOffsets.let { offset ->
            binding.gTopGuide.setGuidelineBegin(offset.top)
            binding.gBottomGuide.setGuidelineEnd(offset.bottom)
        }

        mainActivity.offsetsUpdatesCallbacks.addCallback(FRAGMENT_NAME, object : OffsetUpdates {
            override fun onOffsetsUpdate(offsets: Rect) {
                binding.gTopGuide.setGuidelineBegin(offsets.top)
                binding.gBottomGuide.setGuidelineEnd(offsets.bottom)
            }

            // If the keyboard closes while the entrance panel is open, the panel closes too. If it
            // opens, after 600 ms the cursor moves to the end of the field, the field takes focus
            // and the suggestions drop down. gKeyboardTop always follows the keyboard height.
            override fun keyboardOffsetsChanged(keyboardOffsets: Rect) {
                if(keyboardOffsets.bottom == 0 && entranceShown){
                    hideEntranceView()
                }else if (keyboardOffsets.bottom != 0 && entranceShown) {
                    handler.postDelayed({
                        binding.atvEntrances.setSelection(binding.atvEntrances.text.length)
                        binding.atvEntrances.requestFocus()
                        binding.atvEntrances.showDropDown()

                    }, 600)
                }

                binding.gKeyboardTop.setGuidelineEnd(keyboardOffsets.bottom)
            }
        })

        mainActivity.userInfoUpdatesCallbacks.addCallback(FRAGMENT_NAME, object : AccountInfoUpdates{
            override fun onAccountInfoUpdate(userInfo: UserInfo?) {

                // A changed account can change the payment and the price, so both the views and
                // the fare are refreshed.
                updateOrderInfo(mainActivity)
                refreshPrice()
            }
        })

        mainActivity.mainMap?.autoZoom = true
        mainActivity.mainMap?.zoom()

        binding.fabAutoZoom.setVisibility(View.INVISIBLE)
        mainActivity.mainMap?.addMapListener(mapListener)

        refreshPrice()
    }

    override fun onPause() {
        super.onPause()
        val mainActivity = activity as MainActivity

        mainActivity.offsetsUpdatesCallbacks.removeCallback(FRAGMENT_NAME)
        mainActivity.userInfoUpdatesCallbacks.removeCallback(FRAGMENT_NAME)
        mainActivity.mainMap?.removeMapListener(mapListener)
    }

    override fun onStart() {
        super.onStart()
        val mainActivity = activity as MainActivity

        mainActivity.hideSystemUI()

        // Starts the slide-up, which first waits until the sheet has been measured.
        slideUpRunnable.run()
    }

    /**
     * Checks again every 50 ms until the bottom sheet has a height. It then sets the map bounds
     * and, over 400 ms, slides the sheet and its controls up from that height into place, all
     * sharing one animation.
     */
    private var slideUpRunnable: Runnable = Runnable {

        var measuredHeight = binding.bottomSheetBackground.measuredHeight

        if (measuredHeight == 0) {
            handler.postDelayed(slideUpRunnable, 50)
            return@Runnable
        }

        updateMapOffset()

        val animation: Animation = TranslateAnimation(0f, 0f, measuredHeight.toFloat(), 0f)
        animation.duration = 400
        animation.interpolator = AccelerateInterpolator()
        animation.repeatMode = Animation.INFINITE


        binding.bottomSheetBackground.animation = animation
        binding.rvAddressesList.animation = animation
        binding.bPayment.animation = animation
        binding.lOptions.animation = animation
        binding.bOrder.animation = animation
        binding.tvRidePrice.animation = animation

        animation.start()
    }


    private fun showEntranceView(){
        val mainActivity = activity as MainActivity
        val order = mainActivity.loadOrderInfo(currentOrderId) ?: return

        if(order.entrance.isEmpty()){
            // An order without an entrance starts with the first entry of entrance_values.
            binding.atvEntrances.setText(binding.atvEntrances.adapter.getItem(0).toString())
        }else{
            binding.atvEntrances.setText(order.entrance)
        }

        mainActivity.saveOrderInfo(order)

        binding.vEntranceBackground.visibility = View.VISIBLE

        mainActivity.toggleMenuButton(false)


        binding.llEntrance.visibility = View.VISIBLE
        binding.atvEntrances.requestFocus()

        // Keeps the keyboard open while the panel shows; SHOW_FORCED below opens it at once.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)

        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(binding.atvEntrances, InputMethodManager.SHOW_FORCED)

        val entranceAdapter = binding.atvEntrances.adapter as ArrayAdapter<*>
        // Fills the suggestions with every value. The drop-down is then dismissed, and
        // keyboardOffsetsChanged opens it again once the keyboard is up.
        entranceAdapter.filter.filter("")

        binding.atvEntrances.dismissDropDown()

        entranceShown = true
    }

    /**
     * Closes the keyboard and the panel and restores the menu button. Nothing is saved here;
     * onEntranceSelected saves the text before calling it.
     */
    private fun hideEntranceView(){
        val mainActivity = activity as MainActivity

        mainActivity.hideKeyboard()
        mainActivity.toggleMenuButton(true)

        binding.llEntrance.visibility = View.GONE

        binding.vEntranceBackground.visibility = View.GONE

        entranceShown = false
    }

    /**
     * Stores the entrance on the order, passes it to the list adapter and then closes the panel.
     */
    private fun onEntranceSelected(entrance: String){
        val mainActivity = activity as MainActivity
        val order = mainActivity.loadOrderInfo(currentOrderId) ?: return

        order.entrance = entrance

        mainActivity.saveOrderInfo(order)

        (binding.rvAddressesList.adapter as NewOrderAddressesAdapter).setEntrance(entrance)

        hideEntranceView()
    }

    private val mapListener = object: MainMap.MapCallbacks{
        override fun onScroll(event: ScrollEvent?, isUser: Boolean) {
            // Only user scrolls bring up the auto-zoom button; scrolls that aren't from the user
            // leave it hidden.
            if(isUser){
                if(!fabAutoZoomVisible){
                    binding.fabAutoZoom.show()
                    fabAutoZoomVisible = true
                }
            }
        }

        override fun onZoom(event: ZoomEvent?, isUser: Boolean) {
        }
    }

    /**
     * Replaces the fare with a looping loading drawable, hides the plus and minus buttons and asks
     * the server for the stored order's price. The answer is stored on the order with the manual
     * delta reset to zero, and recalcSumm then draws the fare; any bonuses in the answer update
     * the user's balance.
     */
    fun refreshPrice(){

        // The flag blocks overlapping price requests. It is set once the request is made and
        // cleared when its response arrives.
        if(isPriceRefreshing) return

        val mainActivity = activity as MainActivity

        val currentCity = mainActivity.taxiInfo?.currentCity ?: return

        val phone = mainActivity.userInfo?.phone
        val deviceId = mainActivity.userInfo?.auth_dev_id
        val authKey = mainActivity.userInfo?.auth_key


        // Blank text and no compound icons leave only the loading background visible.
        binding.tvRidePrice.text = "        "
        binding.tvRidePrice.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        val priceLoading = AnimatedVectorDrawableCompat.create(requireContext(), R.drawable.money_loading)

        if (priceLoading != null) {
            // Restarting the animation each time it ends makes it loop until recalcSumm replaces
            // the background.
            priceLoading.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
                override fun onAnimationEnd(drawable: Drawable) {
                    priceLoading.start()
                }
            })
        }
        binding.tvRidePrice.background = priceLoading

        priceLoading?.start()

        binding.bMinusPrice.visibility = View.INVISIBLE
        binding.bPlusPrice.visibility = View.INVISIBLE

        val order = mainActivity.loadOrderInfo(currentOrderId) ?: return

        isPriceRefreshing = true

        getPriceInfo(getString(R.string.lang),
            currentCity.id,
            order,
            phone,
            deviceId,
            authKey){ distanceInfo, bonuses, maxDiscount ->

            isPriceRefreshing = false

            // The flag is cleared first so that a later refresh can run. If the screen is no
            // longer resumed, the response changes nothing, not even the stored order.
            if(!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return@getPriceInfo

            if (distanceInfo != null) {
                // The order is loaded again rather than reused, because it may have been edited
                // and saved while the request was running.
                val pricedOrder = mainActivity.loadOrderInfo(currentOrderId) ?: return@getPriceInfo
                // A new price makes any manual adjustment out of date, so the delta starts again
                // at zero.
                pricedOrder.deltaPrice = 0f
                pricedOrder.distanceInfo = distanceInfo
                mainActivity.saveOrderInfo(pricedOrder)

                // The plus and minus buttons appear only for a positive price in a city whose
                // deltaIncrement is above zero.
                if(distanceInfo.price > 0){
                    val currentCity = mainActivity.taxiInfo?.currentCity
                    if(currentCity != null){

                        if(currentCity.deltaIncrement > 0){
                            binding.bMinusPrice.visibility = View.VISIBLE
                            binding.bPlusPrice.visibility = View.VISIBLE
                        }
                    }
                }

                if (maxDiscount != null) {
                    pricedOrder.maxDiscount = maxDiscount.toFloat()
                }
                recalcSumm(pricedOrder)
            }

            if (bonuses != null) {
                mainActivity.updateUserBonuses(bonuses.toFloat())
            }
        }
    }

    /**
     * Works out the shown fare from the stored distance info and colours it by the manual delta.
     * It returns early if the fragment is detached, the city is unknown or no price has been
     * fetched. It sets order.fixPrice, which the plus and minus handlers use for their percent
     * limits.
     */
    private fun recalcSumm(order: Order){

        if(!isAdded) return

        val mainActivity = activity as MainActivity
        val currentCity = mainActivity.taxiInfo?.currentCity ?: return
        val distanceInfo = order.distanceInfo ?: return

        val priceInfo: String

        // A zero price means there is no fixed fare, so the taximeter text is shown instead.
        if (distanceInfo.price == 0.0) {
            priceInfo = resources.getString(R.string.c_ma_taximeter)
            binding.tvRidePrice.background = null
        } else {

            // Each chosen option adds its fixed part plus a percent of the base price: a base of
            // 200 with an option of 20 fixed and 10 % gives 200 + 20 + 20 = 240.
            var optionsSum = distanceInfo.price

            for (option in order.car_options) {
                optionsSum += option.price_fix + distanceInfo.price * option.price_percent / 100f
            }

            // With an OPTION payment, the order's car option marked is_payment with the payment's
            // id also adds its fixed and percent cost.
            if(order.paymentInfo.type == PaymentType.OPTION){
                order.car_options.find { it.is_payment && it.extern_id == order.paymentInfo.optionId }?.let {
                    optionsSum += it.price_fix + distanceInfo.price * it.price_percent / 100f
                }
            }

            // Bonuses in use are subtracted after the options and the sum is floored at zero: 240
            // − 50 = 190.
            optionsSum -= order.useBonuses.toDouble()
            if (optionsSum < 0) optionsSum = 0.0

            // Rounds by the rounding code from the price response using Math.rint, which sends
            // exact halves to the even neighbour. "0" rounds to whole units, "1" to tenths, "-1"
            // to tens (187.4 → 190), "-2" to hundreds and "-0.50" to the nearest 5; any other code
            // keeps two decimals.
            optionsSum = when (distanceInfo.rounding) {
                "0" -> Math.rint(optionsSum)
                "1" -> Math.rint(optionsSum * 10) / 10
                "-1" -> Math.rint(optionsSum / 10) * 10
                "-2" -> Math.rint(optionsSum / 100) * 100
                "-0.50" -> Math.rint(optionsSum / 5) * 5
                "-0.60" -> {
                    // Rounds up to the next multiple of 5: 187 gives 37.4, which becomes 38 × 5 =
                    // 190, while 185 stays at 185.
                    val op = optionsSum / 5
                    if (op == floor(op)) Math.rint(op) * 5 else (floor(op) + 1) * 5
                }

                else ->  Math.rint(optionsSum * 100) / 100
            }

            // fixPrice is the rounded price without the manual delta; the delta is only added for
            // the text shown.
            order.fixPrice = optionsSum.toFloat()

            optionsSum += order.deltaPrice

            binding.tvRidePrice.background = null

            // A price that isn't final gets the "from" string in front of it.
            priceInfo = if (distanceInfo.isFinalPrice) {
                "${optionsSum.toFloat().formatPrice()} ${currentCity.currency.toString(requireContext())}"
            } else {
                "${resources.getString(R.string.from)} ${
                    optionsSum.toFloat().formatPrice()
                } ${currentCity.currency.toString(requireContext())}"
            }
        }

        binding.tvRidePrice.setText(priceInfo)

        /**
         *  максимальная сумма надбавки или скидки
         */
        val deltaStep: Float = if(order.deltaPrice > 0f){

            //вычисление максимальной надбавки
            val flatLimit = currentCity.maxDeltaPrice

            // The colour scale uses the smaller of the flat limit and the percent limit, ignoring
            // a flat limit of zero. A base of 300 with maxDeltaPercent 10 gives 30, so a
            // maxDeltaPrice of 50 yields 30 and one of 20 yields 20.
            val percentLimit = distanceInfo.price.toFloat() * currentCity.maxDeltaPercent/100f

            if(flatLimit == 0f || flatLimit > percentLimit) percentLimit else flatLimit

        }else{

            //вычисление максимальной скидки
            val flatLimit = abs(currentCity.minDeltaPrice)

            // The discount limits are taken as absolute values, so their sign doesn't matter here.
            val percentLimit = distanceInfo.price.toFloat() * abs(currentCity.minDeltaPercent)/100f

            if(flatLimit == 0f || flatLimit > percentLimit) percentLimit else flatLimit
        }

        val blackColor: Int = ContextCompat.getColor(requireContext(), R.color.colorCardsText)
        // Widens the ARGB int to an unsigned long; an opaque colour, which is negative as an Int,
        // keeps its 0xFF alpha byte in the low 32 bits.
        var blackA: Long = blackColor.toLong()
        if (blackA < 0) blackA = blackA and 0xFFFFFFFFL

        // при нулевом пределе надбавки берём 100
        val delta = if(deltaStep == 0f) 100f else deltaStep

        // The share of the limit that the delta uses, capped at 1: a delta of 15 against a limit
        // of 30 gives 0.5.
        val percent: Float = if(abs(order.deltaPrice) < delta){
            abs(order.deltaPrice)/delta
        }else{
            1f
        }

        // A positive delta passes the text colour, green and that share to
        // addColorsWithTransparency, and a negative delta passes red instead; a zero delta keeps
        // the plain text colour.
        val priceColor = when {
            order.deltaPrice > 0f -> {
                addColorsWithTransparency(blackA, 0x00FF00L, percent)
            }
            order.deltaPrice < 0f -> {
                addColorsWithTransparency(blackA, 0xFF0000L, percent)
            }
            else -> {
                blackA
            }
        }

        binding.tvRidePrice.setTextColor(priceColor.toInt())

    }

    /**
     * Sends the stored order. A user who isn't logged in gets the login dialog, an order with id 0
     * is created along with the app's version code, and any other order is edited. A progress
     * overlay covers the screen until the server answers.
     */
    fun placeOrder(){

        val mainActivity = activity as MainActivity

        val userInfo = mainActivity.userInfo

        if(userInfo == null){
            mainActivity.showLoginDialog(LoginOrigins.ORDER_TAXI)
            return
        }

        val order = mainActivity.loadOrderInfo(currentOrderId) ?: return

        // The token defaults to an empty string, so this return happens only if the stored value
        // is null.
        val token = mainActivity.sPref.getString(FIREBASE_TOKEN, "") ?: return

        binding.gProgress.visibility = View.VISIBLE

        if(order.id == 0L){//new order

            binding.tvProgressInfo.setText(R.string.creating_order)

            var build = ""
            try {
                // The version code goes with a new order: longVersionCode from API 28 (P), the int
                // versionCode before that. It stays empty if the package lookup fails.
                val pInfo = mainActivity.packageManager.getPackageInfo(mainActivity.packageName, 0)

                build = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    pInfo.longVersionCode.toString()
                } else {
                    (pInfo.versionCode.toLong()).toString()
                }
            } catch (e: PackageManager.NameNotFoundException) {
            }


            // The answer may arrive after onDestroyView, so the callbacks reach the overlay
            // through _binding rather than binding.
            addOrder(getString(R.string.lang),
                order,
                token,
                userInfo.phone,
                userInfo.auth_dev_id,
                userInfo.auth_key,
                build){ orderId, msg ->
                _binding?.gProgress?.visibility = View.GONE

                // On success, the new id and a status (new, or deferred with its time text) are
                // set on the loaded order and handed to the activity. Otherwise the server message
                // is shown as a toast.
                if(orderId != null){
                    order.id = orderId

                    if(order.rideTime.isNow){
                        order.status = Order.STATUS_NEW
                    }else{
                        order.status = Order.STATUS_DEFERRED
                        order.order_time_str = order.rideTime.toString()
                    }

                    mainActivity.newOrderCreated(order)
                }else{
                    Toast.makeText(mainActivity, msg, Toast.LENGTH_LONG).show()
                }
            }
        }else{

            binding.tvProgressInfo.setText(R.string.saving_order)

            editOrder(getString(R.string.lang),
                order,
                token,
                userInfo.phone,
                userInfo.auth_dev_id,
                userInfo.auth_key){  errorCode ->

                _binding?.gProgress?.visibility = View.GONE
                errorCode?.let { Toast.makeText(mainActivity, it, Toast.LENGTH_LONG).show() }
            }
        }

    }

}
