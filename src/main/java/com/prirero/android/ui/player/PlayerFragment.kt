/*
 * Shows a fullscreen player screen that drives the shared main player controller, with an optional
 * mute button, a viewer count, a clapping overlay and a poll dialog for a live session.
 * onViewCreated reads the stream id, URI and sound flag, preferring saved state over arguments. It
 * creates the session view model only when a stream id exists, then wires the views and observers.
 * onStart and onStop attach and detach the controller and switch fullscreen on and off. onStop
 * also restores the mute state captured in onCreate unless the activity is changing configuration.
 */
package com.prirero.android.ui.player

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.navigation.navGraphViewModels
import com.prirero.android.R
import com.prirero.android.databinding.FragmentPlayerBinding
import com.prirero.android.fragments.CoreFragment
import com.prirero.android.helpers.doOnApplyWindowInsets
import com.prirero.android.helpers.visibleOrGone
import com.prirero.android.ui.virtualsessions.VirtualSessionViewModel
import com.prirero.android.ui.virtualsessions.polls.PollDialog
import com.prirero.player.controller.findMainController
import com.prirero.player.extentions.dpToPx

class PlayerFragment : CoreFragment(R.layout.fragment_player) {

    companion object {
        const val LIVE_STREAM_ID_KEY = "com.prirero.android.ui.player.id"
        const val SOUND_KEY = "com.prirero.android.ui.player.sound"
        const val URI_KEY = "com.prirero.android.ui.player.uri"
        private const val INITIAL_MUTED_KEY = "com.prirero.android.ui.player.initial_muted"

        @JvmStatic
        @JvmOverloads
        fun playerArgs(
                uri: String, liveStreamId: String? = null, showSoundControls: Boolean = false
        ): Bundle {
            // Builds the navigation arguments; the "fullscreen" entry is always true, and a null
            // stream id is stored as a null entry.
            return bundleOf(
                    URI_KEY to uri,
                    LIVE_STREAM_ID_KEY to liveStreamId,
                    SOUND_KEY to showSoundControls,
                    "fullscreen" to true
            )
        }
    }

    private var _binding: FragmentPlayerBinding? = null
    /**
     * Throws if used before onViewCreated or after onDestroyView nulls the backing field.
     */
    private val binding: FragmentPlayerBinding
        get() = _binding!!

    /**
     * Base margin in pixels; the inset callback adds the system bar inset to it.
     */
    private val initialMargin = 16.dpToPx
    private var viewModel: VirtualSessionViewModel? = null
    private var liveStreamId: String? = null
    private var uri: String? = null
    /**
     * Mute state the controller had when this screen first opened, kept across recreation so
     * onStop can restore it.
     */
    private var initialMutedValue: Boolean = false
    private var pollDialog: PollDialog? = null

    private var showSoundControls: Boolean = false

    private fun hideSystemUi() {
        prireRoActivity.setFullscreen(true)
    }

    private fun initViews() {
        with(binding) {
            val mainController = findMainController()
            playerView.controller = mainController
            // Playback controls appear only for non-live content.
            playerView.showControls = !mainController.isLive
            // Playback starts only when a URI was supplied.
            uri?.let { mainController.play(it) }

            toolbar.setNavigationOnClickListener {
                activity?.onBackPressed()
            }

            // Keep the overlays clear of the system bars
            root.doOnApplyWindowInsets { _, insets, _ ->
                val toolbarParams = binding.toolbar.layoutParams as ViewGroup.MarginLayoutParams
                // Each inset pass sets absolute margins from initialMargin rather than adding to
                // the current values, so repeated passes don't pile up. For example, if 16dp is
                // 42px and the top inset is 63px, the viewer label's top margin becomes 105px.
                toolbarParams.setMargins(toolbarParams.leftMargin, insets.systemWindowInsetTop,
                        toolbarParams.rightMargin, toolbarParams.bottomMargin)
                val watchingParams = binding.whoIsWatchingTv.layoutParams as ViewGroup.MarginLayoutParams
                watchingParams.setMargins(watchingParams.leftMargin, initialMargin + insets.systemWindowInsetTop,
                        watchingParams.rightMargin, watchingParams.bottomMargin)
                val clappingParams = binding.clappingView.layoutParams as ViewGroup.MarginLayoutParams
                clappingParams.setMargins(clappingParams.leftMargin, clappingParams.topMargin,
                        clappingParams.rightMargin, initialMargin + insets.systemWindowInsetBottom)
            }


            val muted = mainController.muted
            // The mute button and the fullscreen button are exclusive: one is shown only when the
            // other is hidden.
            buttonMutePlayer.visibleOrGone(showSoundControls)
            buttonMutePlayer.isSelected = muted
            buttonMutePlayer.setOnClickListener {
                togglePlayerSound()
            }

            playerView.showFullScreenButton(!showSoundControls)
        }

        hideSystemUi()
    }

    private fun showSystemUi() {
        prireRoActivity.setFullscreen(false)
    }

    private fun subscribe() {
        viewModel?.sessionLiveData?.observe(viewLifecycleOwner) { vs ->
            with(binding.whoIsWatchingTv) {
                // The viewer label needs both a live session and whoIsWatching enabled.
                visibleOrGone(vs.isLive && vs.whoIsWatching)
            }

            with(binding) {
                clappingView.visibleOrGone(vs.clapping)
                // Clap tracking is started on every session update that has clapping on, with the
                // id of that update.
                if (vs.clapping) {
                    clappingView.liveStreamId = vs.id
                    clappingView.startTrackClaps()
                }
            }
        }

        viewModel?.interactionsLiveData?.observe(viewLifecycleOwner) { interaction ->
            interaction.viewers?.length?.toInt()?.let {
                with(binding.whoIsWatchingTv) {
                    text = it.toString()
                }
            }
        }

        subscribeToPolling()
    }

    private fun subscribeToPolling() {
        viewModel?.pollLiveData?.observe(viewLifecycleOwner) { poll ->
            if (poll != null) {
                // One dialog is created lazily and reused for later polls until a close event
                // discards it.
                if (pollDialog == null) {
                    pollDialog = PollDialog(requireContext())
                }
                viewModel?.let { vm ->
                  pollDialog?.displayPoll(vm, poll)
                }
            }
        }

        viewModel?.pollVotingLiveData?.observe(viewLifecycleOwner) { pollResults ->
            if (pollResults != null) {
                // Results that arrive before any poll has opened a dialog are dropped.
                pollDialog?.showResults(pollResults)
            }
        }

        // Any close event clears the dialog, whatever its value.
        viewModel?.pollClosedEvent?.observe(viewLifecycleOwner) { isClosed ->
            pollDialog?.clear()
            pollDialog = null
        }
    }

    private fun togglePlayerSound() {
        val playerController = findMainController()
        // The new state comes from the controller, not from the button, so the button follows the
        // real player state.
        val muted = playerController.muted
        playerController.muted = !muted
        binding.buttonMutePlayer.isSelected = !muted
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On recreation the saved original value is kept, because the controller may already hold
        // a state this screen changed.
        initialMutedValue = if (savedInstanceState != null) {
            savedInstanceState.getBoolean(INITIAL_MUTED_KEY)
        } else {
            findMainController().muted
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        pollDialog?.clear()
        pollDialog = null
        // Clap tracking is stopped and listeners are detached while the binding still exists.
        binding.clappingView.stopTrackClaps()
        binding.toolbar.setNavigationOnClickListener(null)
        binding.playerView.listener = null
        binding.buttonMutePlayer.setOnClickListener(null)
        _binding = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        liveStreamId?.let { outState.putString(LIVE_STREAM_ID_KEY, it) }
        uri?.let { outState.putString(URI_KEY, it) }
        outState.putBoolean(SOUND_KEY, showSoundControls)
        outState.putBoolean(INITIAL_MUTED_KEY, initialMutedValue)
    }

    override fun onStart() {
        super.onStart()
        // A view kept through a stop gets back the controller and fullscreen that onStop released.
        if (_binding != null && binding.playerView.controller == null) {
            binding.playerView.controller = findMainController()
            hideSystemUi()
        }
        // Runs on every start when a session view model exists.
        viewModel?.fetchStartWatching()
    }

    override fun onStop() {
        super.onStop()
        binding.playerView.controller = null
        showSystemUi()
        // Restore the mute state the player had before this screen was opened
        if (prireRoActivity?.isChangingConfigurations == false) {
            findMainController().muted = initialMutedValue
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        _binding = FragmentPlayerBinding.bind(view)

        // Saved state wins over arguments for each value.
        liveStreamId = savedInstanceState?.getString(LIVE_STREAM_ID_KEY)
                ?: arguments?.getString(LIVE_STREAM_ID_KEY)
        uri = savedInstanceState?.getString(URI_KEY)
                ?: arguments?.getString(URI_KEY)

        // getBoolean never returns null, so arguments are consulted only when there is no saved
        // state; with neither, the value is false.
        showSoundControls = savedInstanceState?.getBoolean(SOUND_KEY)
                ?: arguments?.getBoolean(SOUND_KEY) ?: false

        liveStreamId?.let {
            // The view model is scoped to the fragment_virtual_session navigation graph, so it is
            // shared with that graph's other destinations; the factory receives the stream id.
            val sessionViewModel: VirtualSessionViewModel by navGraphViewModels(R.id.fragment_virtual_session) {
                VirtualSessionViewModel.Factory(it)
            }

            viewModel = sessionViewModel
        }

        // Views are initialised before the observers, which write into those views.
        initViews()
        subscribe()
    }
}
