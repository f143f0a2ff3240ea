/*
 * Builds and runs a bottom navigation bar for the active event's bottom-nav document. The view
 * model supplies the items, the badge events and the selected item, and this fragment turns them
 * into menu entries, badges and a checked state. A NavController destination listener keeps the
 * checked item in step with navigation. When a document changes or a notification arrives, the
 * menu is cleared and the view model is asked to rebuild it, and the item observer then adds the
 * items again. Listeners and the local broadcast receiver are registered while the view is being
 * created and removed in onDestroyView, and colors come from the navigation_tab_bar theme
 * directives.
 */
package com.prirero.android.bottombar

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.annotation.ColorInt
import androidx.annotation.VisibleForTesting
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.NavController
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.prirero.android.R
import com.prirero.android.PrireRoApplication
import com.prirero.android.appreload.BaseAppReloadReceiver
import com.prirero.android.appreload.receivers.delayed.DelayedAppReloadReceiver
import com.prirero.android.fragments.NavFragment
import com.prirero.android.helpers.ThemeHelper
import com.prirero.android.helpers.doOnApplyWindowInsets
import com.prirero.android.models.navdoc.BottomNavDoc
import com.prirero.android.models.navdoc.NavDoc
import com.prirero.android.ui.views.NavFragmentView
import com.prirero.android.utils.ReloadTriggers
import com.prirero.player.extentions.getDpToPx

/**
 *	NavFragment implementation for displaying and interacting with a
 *	BottomNavigationView.
 */
open class BottomNavigationNavFragment : NavFragment<BottomNavDoc, NavFragmentView<*, *>>() {

	/**
	 * Scoped to this fragment, and it owns the item list, the badge events and the selected item
	 * id.
	 */
	private val viewModel: BottomNavigationViewModel by viewModels()
	/**
	 * Assigned in onCreateView, so the destination listener checks isInitialized before touching
	 * it.
	 */
	@VisibleForTesting
	lateinit var bottomNavigationView: BottomNavigationView
	/**
	 * Parent view for snackbars, taken from the layout, and null until onCreateView runs.
	 */
	private var snackbarContainer: CoordinatorLayout? = null
	/**
	 * The last snackbar shown, kept so a nav event can dismiss it.
	 */
	private var snackbar: Snackbar? = null

	/**
	 * Red and white, the defaults of the setters below, until themeViews finds the matching theme
	 * key.
	 */
	private var badgeBackgroundColor: Int = Color.RED
	private var badgeTextColor: Int = Color.WHITE

	/**
	 * Runs at construction, before onCreate hands navDoc to the view model, and with no active
	 * event nothing is set here.
	 */
	init {
		PrireRoApplication.getInstance().activeEvent?.let {
			val bottomNavDoc = it.bottomNavDoc
			setNavDoc(bottomNavDoc)
			setArgumentsNavDoc(bottomNavDoc)
		}
	}

	// intercept all NavEvents when BottomNavigationNavFragment has an active snackbar
	private val navEventReceiver = object : BroadcastReceiver() {
		// Every NAV_EVENT local broadcast closes the current snackbar, if any.
		override fun onReceive(context: Context, intent: Intent) {
			dismissSnackbar()
		}
	}

	private fun addBottomBarItem(itemId: Int, icon: Drawable?, title: String) {
		// Items beyond the view's maxItemCount are skipped without notice.
		if (bottomNavigationView.menu.size() < bottomNavigationView.maxItemCount) {
			// The position is used as both the item id and the order, so position 2 sorts after 0
			// and 1 and is found by findItem(2).
			bottomNavigationView.menu.add(Menu.NONE, itemId, itemId, title).apply {
				setIcon(icon)
			}
		}
	}

	private fun clearBottomBarMenu() = bottomNavigationView.menu.clear()

	private fun initListeners() {
		// The view model's return value decides whether the tapped item shows as selected, and the
		// item is identified by its title text.
		bottomNavigationView.setOnNavigationItemSelectedListener { item ->
			viewModel.bottomNavigationItemSelected(item.title.toString())
		}

		// While a reselect listener is set, tapping the active item again does not call the
		// selected listener, so re-taps do nothing.
		bottomNavigationView.setOnNavigationItemReselectedListener { }
	}

	/**
	 * Two independent checks: reaching home always checks item 0, and a nav_doc argument then
	 * checks its bottomNavIndex.
	 */
	private val destinationChangedListener = NavController.OnDestinationChangedListener { _, destination, arguments ->
		// Select the home item when navigating to home
		if (R.id.fragment_home == destination.id) {
			BottomNavigationViewModel.latestBottomNavId = R.id.fragment_home
			// Works because item ids equal positions, so id 0 is the first item.
			setCheckedItem(0)
		}

		(arguments?.getSerializable("nav_doc") as? NavDoc)?.let { navDoc ->
			// bottomNavigationView may not be initialized yet
			if (this@BottomNavigationNavFragment::bottomNavigationView.isInitialized) {
				setCheckedItem(navDoc.bottomNavIndex)
			}
		}
	}

	/**
	 * A null id falls back to -1, and findItem returns null for an id that is not in the menu, so
	 * the checked state stays as it was.
	 */
	private fun setCheckedItem(id: Int?) {
		bottomNavigationView.menu.findItem(id ?: BOTTOM_NAV_INDEX_ITEM_UNDEFINED)?.isChecked = true
	}

	private fun subscribe() {
		viewModel.badge.observe(viewLifecycleOwner, Observer { badgeEvent ->
			when(badgeEvent.event) {
				// Show sets the badge count, and every other event removes the badge at that
				// position.
				BottomNavigationViewModel.BadgeEvent.Event.Show -> showBadge(badgeEvent.position, badgeEvent.value)
				else -> removeBadge(badgeEvent.position)
			}
		})

		// Each emission appends to the menu without clearing it, which is why the reload paths
		// clear the menu before asking for new items.
		viewModel.bottomNavItems.observe(viewLifecycleOwner, Observer { items ->
			for (navItem in items) {
				addBottomBarItem(navItem.position, navItem.drawable, navItem.title)
			}

			// Restores the view model's selection once the items exist.
			setCheckedItem(viewModel.selectedItemId)
		})
	}

	/**
	 * Drops the lambdas that call back into the view model when the view is destroyed.
	 */
	private fun unregisterListeners() {
		bottomNavigationView.setOnNavigationItemSelectedListener(null)
		bottomNavigationView.setOnNavigationItemReselectedListener(null)
	}

	fun displaySnackbar(message: String?, duration: Int, callback: BaseTransientBottomBar.BaseCallback<Snackbar>?) {
		// Both the container and the message are asserted non-null, so a call made before
		// onCreateView throws.
		val snackbar = Snackbar.make(snackbarContainer!!, message!!, duration)
		callback?.let { snackbar.addCallback(it) }
		snackbar
			.show()
		// Replaces any earlier reference, so only the newest snackbar can be dismissed by a nav
		// event.
		this.snackbar = snackbar
	}

	private fun dismissSnackbar() {
		snackbar?.let {
			if (it.isShownOrQueued) {
				it.dismiss()
			}
		}
	}

	/**
	 * Routes reload callbacks to this fragment's handlers, which rebuild the menu.
	 */
	override fun getAppReloadReceiver(): BaseAppReloadReceiver = object : DelayedAppReloadReceiver() {
		override fun onDocumentChanged(changedDocs: List<HashMap<String, Any>>) {
			this@BottomNavigationNavFragment.onDocumentChanged(changedDocs)
		}

		override fun onNotify() {
			this@BottomNavigationNavFragment.onNotify()
		}
	}

	override fun getReloadTriggers(): ReloadTriggers {
		// Adds the nav doc id, so a change to that document also triggers a reload, and with no
		// nav doc only the parent's triggers apply.
		val reloadTriggers = super.getReloadTriggers()
		navDoc?.let {
			reloadTriggers.addDocId(navDoc!!.id)
		}
		return reloadTriggers
	}

	/**
	 * Reloads are handled by the receiver's menu rebuild instead.
	 */
	override fun onReloadTriggered() {
		// do nothing
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
		// Paired with the removal in onDestroyView.
		prireRoActivity.navController.addOnDestinationChangedListener(destinationChangedListener)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Set before the view exists, so the view model can build the items from it.
		viewModel.navDoc = navDoc
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		hasToolbar = false
		val view = inflater.inflate(R.layout.fragment_bottom_nav, container, false)

		bottomNavigationView = ViewCompat.requireViewById(view, R.id.bottom_navigation)
		snackbarContainer = view.findViewById(R.id.snackbarContainer)

		// Registered on the application's broadcast manager and unregistered in onDestroyView.
		LocalBroadcastManager.getInstance(PrireRoApplication.getInstance())
			.registerReceiver(navEventReceiver, IntentFilter(NAV_EVENT))

		initListeners()

		return view
	}

	override fun onDestroyView() {
		super.onDestroyView()
		prireRoActivity.navController.removeOnDestinationChangedListener(destinationChangedListener)
		unregisterListeners()

		LocalBroadcastManager.getInstance(PrireRoApplication.getInstance())
			.unregisterReceiver(navEventReceiver)
	}

	protected fun onDocumentChanged(changedDocs: List<HashMap<String, Any>>?) {
		// Clearing first keeps the observer's re-added items from duplicating the old ones.
		clearBottomBarMenu()
		viewModel.updateBottomBar()
	}

	protected fun onNotify() {
		clearBottomBarMenu()
		viewModel.updateBottomBar()
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		subscribe()
		themeViews()

		bottomNavigationView.doOnApplyWindowInsets { _, _, _ -> }
	}

	fun removeBadge(menuItemId: Int) {
		bottomNavigationView.removeBadge(menuItemId)
	}

	@VisibleForTesting
	fun setBadgeBackgroundColor(@ColorInt color: Int?) {
		// A null color falls back to red.
		badgeBackgroundColor = color ?: Color.RED
	}

	@VisibleForTesting
	fun setBadgeTextColor(@ColorInt color: Int?) {
		// A null color falls back to white.
		badgeTextColor = color ?: Color.WHITE
	}

	@VisibleForTesting
	fun setBottomBarBackgroundColor(@ColorInt color: Int?) {
		// A null color falls back to white.
		if (color == null) {
			bottomNavigationView.setBackgroundColor(Color.WHITE)
		} else {
			bottomNavigationView.setBackgroundColor(color)
		}
	}

	@VisibleForTesting
	fun setBottomBarColor(@ColorInt activeColor: Int?, @ColorInt inactiveColor: Int?) {
		// Both colors are required, and if either is missing the current tints are left unchanged.
		if (activeColor != null && inactiveColor != null) {
			// Sets active and inactive color for the item icons
			val navIconStates = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf(-android.R.attr.state_checked))
			val navIconColors = intArrayOf(activeColor, inactiveColor)
			val navColorStateList = ColorStateList(navIconStates, navIconColors)
			bottomNavigationView.itemIconTintList = navColorStateList

			// Sets active and inactive color for the item text
			val navTextStates = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf(-android.R.attr.state_checked))
			val navTextColors = intArrayOf(activeColor, inactiveColor)
			val navTextColorStateList = ColorStateList(navTextStates, navTextColors)
			bottomNavigationView.itemTextColor = navTextColorStateList
		}
	}

	fun showBadge(menuItemId: Int, value: Int) {
		// Reuses the existing badge for this item id, if there is one.
		bottomNavigationView.getOrCreateBadge(menuItemId).apply {
			// Converts the 6 dp offset to pixels for the current screen.
			verticalOffset = getDpToPx(BADGE_VERTICAL_OFFSET_DP)
			backgroundColor = badgeBackgroundColor
			badgeTextColor = this@BottomNavigationNavFragment.badgeTextColor
			// A value of 0 or less leaves the number unset, so a new badge shows no count and an
			// existing badge keeps its earlier number.
			if (value > 0) {
				number = value
			}
		}
	}

	@VisibleForTesting
	fun themeViews() {
		val themeHelper = ThemeHelper.getInstance()

		// Theme the bottom bar from the navigation_tab_bar directives
		val bottomNavTheme = navThemeDirectives.path("navigation_tab_bar")
		bottomNavTheme?.let {

			if (it.has("background_color")) {
				// One parsed color is applied to both the bar and the app window background.
				themeHelper.parseColor(it.path("background_color").asText()).let { color ->
					setBottomBarBackgroundColor(color)
					prireRoActivity?.setAppWindowBgColor(color)
				}
			}

			if (it.has("badge_background")) {
				setBadgeBackgroundColor(themeHelper.parseColor(it.path("badge_background").asText()))
			}

			if (it.has("badge_text")) {
				setBadgeTextColor(themeHelper.parseColor(it.path("badge_text").asText()))
			}

			// The active and inactive colors are applied only as a pair.
			if (it.has("item_active") && it.has("item_inactive")) {
				setBottomBarColor(themeHelper.parseColor(it.path("item_active").asText()), themeHelper.parseColor(it.path("item_inactive").asText()))
			}
		}
	}

	companion object {
		const val BADGE_VERTICAL_OFFSET_DP = 6

		const val TAPPED_ON_ALREADY_ACTIVE_ITEM = "BottomNavigationNavFragment#TappedOnAlreadyActiveItem"

		/**
		 * Fallback id used for a null index; it matches no item added with a non-negative
		 * position.
		 */
		const val BOTTOM_NAV_INDEX_ITEM_UNDEFINED = -1

		/**
		 * Action used in the IntentFilter for navEventReceiver.
		 */
		const val NAV_EVENT = "BottomNavigationNavFragment#navEvent"
	}

	/**
	 * This fragment adds no entries to the options menu.
	 */
	override fun providesOptionsMenu() = false
}
