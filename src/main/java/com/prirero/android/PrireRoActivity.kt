package com.prirero.android

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.fragment.NavHostFragment
import com.fasterxml.jackson.databind.JsonNode
import com.prirero.android.appreload.AppReloadFilter
import com.prirero.android.bottombar.BottomNavigationNavFragment
import com.prirero.android.databinding.ActivityPrireroBinding
import com.prirero.android.eventlist.EventListFragment
import com.prirero.android.fragments.sync.SyncFragment
import com.prirero.android.helpers.NavEventsUtils
import com.prirero.android.helpers.ThemeHelper
import com.prirero.android.intents.ResetAppLockIntent
import com.prirero.android.intents.ResetEventLockIntent
import com.prirero.android.lock.app.managers.AppLockManager
import com.prirero.android.lock.data.LockCommand
import com.prirero.android.lock.event.managers.EventLockManager
import com.prirero.android.models.MeDoc
import com.prirero.android.models.navdoc.NavDoc
import com.prirero.android.models.navdoc.WebViewNavDoc
import com.prirero.android.navigation.NavigationUtils
import com.prirero.android.notification.NotificationDispatcher
import com.prirero.android.ui.virtualsessions.VirtualSessionNavFragment
import com.prirero.android.utils.HomeReloadReceiver
import com.prirero.android.utils.ObjectMapperFactory
import com.prirero.android.utils.ReloadTriggers
import com.prirero.player.controller.PrireRoPlayerController
import com.prirero.player.extentions.dpToPx
import com.prirero.player.view.PrireRoPlayerView
import timber.log.Timber

/**
 * The app's one activity: it hosts the nav graph (every screen is a destination), the bottom tab
 * bar, the diagnostics gesture layout, the watermark and the in-app picture-in-picture player. At
 * start it routes from the splash: an active event goes to the sync screen, saved events or
 * accounts to the event list, else to the activation landing page.
 */
class PrireRoActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPrireroBinding

    private var homeReloadReceiver: HomeReloadReceiver? = null

    private var pipView: View? = null

    /**
     * Set while the activity is stopped, so the locks are asked for when the app comes back.
     */
    private var wasStopped = true

    private lateinit var hostNavController: NavController

    /** The destination shown before the current one. */
    private var lastDestinationId = 0

    /**
     * The nav host's controller; it stays usable while the activity is destroyed.
     */
    val navController: NavController
        get() = hostNavController

    private val destinationChangedListener = NavController.OnDestinationChangedListener { _, destination, arguments ->
        onDestinationChanged(destination, arguments)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPrireroBinding.inflate(layoutInflater)
        setContentView(binding.root)
        hostNavController = (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController

        AppLockManager.getInstance().init()
        navController.addOnDestinationChangedListener(destinationChangedListener)
        themeViews()

        if (savedInstanceState == null) {
            // The splash stays for one pass of the main loop, then the start route replaces it.
            binding.root.post {
                routeFromSplash()
                runNotificationTarget(intent)
                openLockResetLink(intent)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        runNotificationTarget(intent)
        openLockResetLink(intent)
    }

    /**
     * A reset link of the app lock or the event lock code, e.g. <scheme>://reset_event_lock?token=T.
     */
    private fun openLockResetLink(intent: Intent?) {
        when {
            ResetAppLockIntent.isResetAppLockIntent(intent) ->
                AppLockManager.getInstance().resetLockCode(ResetAppLockIntent(intent!!), supportFragmentManager)
            ResetEventLockIntent.isResetEventLockIntent(intent) ->
                EventLockManager.getInstance().resetLockCode(ResetEventLockIntent(intent!!), supportFragmentManager)
        }
    }

    /**
     * Once the event's home shows, the event lock asks for a code when it is on and none is set,
     * and for the code set when the event was just opened (from its sync or the events list).
     */
    private fun askEventLockCodeIfNeeded(eventOpened: Boolean) {
        val eventLock = EventLockManager.getInstance()
        if (eventLock.isLockEnabled && !eventLock.isLockSet) {
            eventLock.fetchLockCommand(LockCommand.SHOW_SET_LOCK, supportFragmentManager)
        } else if (eventOpened && eventLock.isLockEnabled) {
            eventLock.fetchLockCommand(LockCommand.SHOW_LOCK, supportFragmentManager)
        }
    }

    /**
     * Runs the action of the notification the app was opened from.
     */
    private fun runNotificationTarget(intent: Intent?) {
        val target = intent?.getStringExtra(NotificationDispatcher.EXTRA_TARGET) ?: return
        intent.removeExtra(NotificationDispatcher.EXTRA_TARGET)
        NavEventsUtils.runActions(listOf(target))
    }

    override fun onStart() {
        super.onStart()
        if (wasStopped) {
            wasStopped = false
            showLockIfSet()
        }
    }

    override fun onStop() {
        super.onStop()
        if (!isChangingConfigurations) wasStopped = true
    }

    override fun onDestroy() {
        navController.removeOnDestinationChangedListener(destinationChangedListener)
        homeReloadReceiver?.let { LocalBroadcastManager.getInstance(this).unregisterReceiver(it) }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbars' up arrow goes back, like the back button.
        if (item.itemId == android.R.id.home) {
            onBackPressedDispatcher.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun routeFromSplash() {
        val app = PrireRoApplication.getInstance()
        val activeEvent = app.activeEvent
        val popToNavRoot = NavigationUtils.popToNavRootOptions()
        val hasEventsOrAccounts = try {
            MeDoc.getCachedMeDocument()?.hasEventsOrAccounts() == true
        } catch (e: Exception) {
            Timber.w(e, "No saved events")
            false
        }
        when {
            activeEvent != null -> navController.navigate(SyncFragment.syncFragmentDirections(activeEvent, null, null, null), popToNavRoot)
            hasEventsOrAccounts -> navController.navigate(EventListFragment.eventListDirection(), popToNavRoot)
            else -> navController.navigate(R.id.to_fragment_landing, null, popToNavRoot)
        }
    }

    /**
     * The app lock, else the event lock of the active event, when one is set.
     */
    private fun showLockIfSet() {
        val appLock = AppLockManager.getInstance()
        if (appLock.isLockEnabled && appLock.isLockSet) {
            appLock.fetchLockCommand(LockCommand.SHOW_LOCK, supportFragmentManager)
        } else if (PrireRoApplication.getInstance().activeEvent != null) {
            val eventLock = EventLockManager.getInstance()
            if (eventLock.isLockEnabled && eventLock.isLockSet) {
                eventLock.fetchLockCommand(LockCommand.SHOW_LOCK, supportFragmentManager)
            }
        }
    }

    private fun onDestinationChanged(destination: NavDestination, arguments: Bundle?) {
        // Each navigation tells the bottom bar, which drops its snackbar.
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(BottomNavigationNavFragment.NAV_EVENT))
        setFullscreen(arguments?.getBoolean("fullscreen", false) ?: false)
        if (destination.id == R.id.fragment_home) {
            addBottomNavIfConfigured()
            askEventLockCodeIfNeeded(lastDestinationId == R.id.fragment_sync || lastDestinationId == R.id.fragment_event_list)
        } else if (PrireRoApplication.getInstance().activeEvent == null) {
            // Leaving the event (logout, removal) takes its tab bar away.
            removeBottomNav()
        }
        lastDestinationId = destination.id
    }

    /**
     * Adds the tab bar of the active event, when it has one, once its home is shown.
     */
    private fun addBottomNavIfConfigured() {
        val bottomNavDoc = PrireRoApplication.getInstance().activeEvent?.bottomNavDoc ?: return
        if (supportFragmentManager.findFragmentByTag(BOTTOM_NAVIGATION_TAG) != null) return
        val fragment = BottomNavigationNavFragment()
        fragment.arguments = NavigationUtils.navDocBundle(bottomNavDoc, fragmentWithToolbar = false)
        supportFragmentManager.beginTransaction()
            .replace(R.id.flBottomNavigation, fragment, BOTTOM_NAVIGATION_TAG)
            .commitAllowingStateLoss()
        binding.flBottomNavigation.visibility = View.VISIBLE
    }

    fun removeBottomNav() {
        supportFragmentManager.findFragmentByTag(BOTTOM_NAVIGATION_TAG)?.let {
            supportFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
        }
        binding.flBottomNavigation.visibility = View.GONE
    }

    /**
     * Hides the status bar and the tab bar while a screen is shown full screen.
     */
    fun setFullscreen(fullscreen: Boolean) {
        if (fullscreen) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        val hasBottomNav = supportFragmentManager.findFragmentByTag(BOTTOM_NAVIGATION_TAG) != null
        binding.flBottomNavigation.visibility = if (!fullscreen && hasBottomNav) View.VISIBLE else View.GONE
    }

    /**
     * Colours the status bar after the theme's navigation bar: the given theme, else the active
     * event's default one.
     */
    @JvmOverloads
    fun themeViews(theme: JsonNode? = null) {
        val themeHelper = ThemeHelper.getInstance()
        val directives = theme ?: themeHelper.eventTheme.default
        val barColor = themeHelper.parseColor(directives.path("navigation_bar").path("background_color").asText())
            ?: themeHelper.parseColor(directives.path("status_bar").path("background_color").asText())
        window.statusBarColor = barColor ?: resources.getColor(R.color.shell_primary_dark)
    }

    fun setAppWindowBgColor(color: Int?) {
        window.setBackgroundDrawable(ColorDrawable(color ?: Color.WHITE))
    }

    /**
     * Opens the URL in the device's browser when external, else in a web view screen of the app.
     */
    fun openUrl(url: String?, external: Boolean) {
        if (url.isNullOrEmpty()) return
        if (external) {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: Exception) {
                Timber.w(e, "No app opens %s", url)
            }
        } else {
            val navDoc = ObjectMapperFactory.getObjectMapper().convertValue(
                mapOf("type" to NavDirectionsType.WebViewNav.navString, "url" to url), NavDoc::class.java)
            navController.navigate(NavigationUtils.navDocDirections(navDoc))
        }
    }

    /**
     * Reloads the home when a document or notice of the home configuration's triggers changes.
     */
    fun registerForHomeConfigChanges(triggers: ReloadTriggers) {
        val broadcastManager = LocalBroadcastManager.getInstance(this)
        homeReloadReceiver?.let { broadcastManager.unregisterReceiver(it) }
        homeReloadReceiver = HomeReloadReceiver().also {
            broadcastManager.registerReceiver(it, AppReloadFilter(triggers))
        }
    }

    /**
     * Keeps a stream playing in a small window over the screens. Tapping it goes back to its
     * virtual session, when it came from one.
     */
    fun startPip(
        vodUrl: String,
        vodId: String?,
        vodWidth: Int,
        vodHeight: Int,
        analyticsParams: Map<String, Any>?,
        navDoc: WebViewNavDoc? = null
    ) {
        dismissPipWithAnimation(false)
        val controller = PrireRoPlayerController.main(this)
        if (!controller.isPlayingUri(Uri.parse(vodUrl))) {
            controller.play(vodUrl)
        }
        val width = PIP_WIDTH_DP.dpToPx
        val height = if (vodWidth > 0 && vodHeight > 0) width * vodHeight / vodWidth else width * 9 / 16
        val playerView = PrireRoPlayerView(this).apply { this.controller = controller }
        val pip = FrameLayout(this).apply {
            tag = vodId
            elevation = 8.dpToPx.toFloat()
            addView(playerView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            setOnClickListener {
                dismissPipWithAnimation(false)
                if (navDoc != null || vodId != null) {
                    navController.navigate(R.id.to_fragment_virtual_session,
                        VirtualSessionNavFragment.virtualSessionArgs(navDoc, vodId))
                }
            }
        }
        binding.activityContainer.addView(pip, FrameLayout.LayoutParams(width, height, Gravity.BOTTOM or Gravity.END).apply {
            setMargins(0, 0, 16.dpToPx, 72.dpToPx)
        })
        pipView = pip
        Timber.d("Picture in picture of %s (%s)", vodUrl, analyticsParams)
    }

    /**
     * Closes the picture-in-picture window; with animation it fades out first. Stopping the
     * stream is left to the caller.
     */
    fun dismissPipWithAnimation(animated: Boolean) {
        val pip = pipView ?: return
        pipView = null
        if (animated) {
            pip.animate().alpha(0f).withEndAction { binding.activityContainer.removeView(pip) }.start()
        } else {
            binding.activityContainer.removeView(pip)
        }
    }

    companion object {
        const val BOTTOM_NAVIGATION_TAG = "bottom_navigation"
        private const val PIP_WIDTH_DP = 200
    }
}
