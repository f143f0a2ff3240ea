/*
 * Shows one virtual session as a screen with a stream player, a question input, clapping, a
 * countdown, polls and paged tabs. onCreate restores navDoc and liveStreamId from saved state or
 * arguments, and the nav-graph view model is then built from that id. onViewCreated binds the
 * layout, wires listeners in setupViews, then observes the view model in subscribe. Each session
 * update toggles widgets, feeds the pager adapter and calls play, which drives the shared main
 * player controller. onStop detaches the player view and may hand the playing url to the
 * activity's picture-in-picture, unless the fullscreen button cleared shouldStartPip; onStart
 * restores what onStop removed.
 */
package com.prirero.android.ui.virtualsessions

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.navigation.navGraphViewModels
import com.google.android.material.snackbar.Snackbar
import com.prirero.android.R
import com.prirero.android.PrireRoActivity
import com.prirero.android.databinding.FragmentVirtualSessionBinding
import com.prirero.android.fragments.CoreFragment
import com.prirero.android.helpers.DeviceHelper
import com.prirero.android.helpers.TrHelper
import com.prirero.android.helpers.visibleOrGone
import com.prirero.android.helpers.visibleOrInvisible
import com.prirero.android.models.navdoc.WebViewNavDoc
import com.prirero.android.ui.player.PlayerFragment
import com.prirero.android.ui.virtualsessions.model.VirtualSession
import com.prirero.android.ui.virtualsessions.polls.PollDialog
import com.prirero.android.utils.image.ImageLoader
import com.prirero.player.controller.PrireRoPlayerController
import com.prirero.player.controller.findMainController
import com.prirero.player.extentions.dpToPx
import com.prirero.player.view.PrireRoPlayerViewListener

class VirtualSessionNavFragment :
    CoreFragment(R.layout.fragment_virtual_session) {

    private var _binding: FragmentVirtualSessionBinding? = null
    /**
     * Throws if read outside the span from onViewCreated to the end of onDestroyView, where
     * _binding is set back to null.
     */
    private val binding get() = _binding!!

    /**
     * Scoped to the nav graph destination, so it outlives this view. The factory reads the
     * lateinit liveStreamId only on first access, which comes after onCreate has assigned it.
     */
    private val viewModel: VirtualSessionViewModel by navGraphViewModels(R.id.fragment_virtual_session) {
        VirtualSessionViewModel.Factory(liveStreamId)
    }

    /**
     * Built once per fragment instance on childFragmentManager; onDestroyView detaches it from the
     * pager and the session observer reattaches this same instance.
     */
    private val adapter: VirtualSessionFragmentAdapter by lazy {
        VirtualSessionFragmentAdapter(childFragmentManager)
    }
    private lateinit var liveStreamId: String
    private var navDoc: WebViewNavDoc? = null
    private var pollDialog: PollDialog? = null

    // this is used, so we don't try to go PiP mode when opening fullscreen mode
    private var shouldStartPip = true

    /**
     * Covers three cases. A live session with a url either plays in-app or opens externally. A
     * non-live session with a url only releases the player if that url is playing. A null session
     * or url does nothing.
     */
    private fun play(session: VirtualSession?) {
        if (session != null && session.isLive && session.url != null) {

            if (PrireRoPlayerController.isPlayable(session.url)) {
                // The cast throws if the host activity is not a PrireRoActivity.
                activity?.let {
                    (it as PrireRoActivity)
                        .dismissPipWithAnimation(false)
                }
                val playerController = findMainController()
                // Skipping play for the same uri keeps a running stream from restarting when
                // onResume or a new session emission calls play again.
                if (playerController.isPlaying) {
                    // if we are playing a different url
                    if (!playerController.isPlayingUri(Uri.parse(session.url))) {
                        playerController.play(session.url, cookies = session.cookies)
                    }
                } else {
                    playerController.play(session.url, cookies = session.cookies)
                }
                // Attached on every live call; onStop sets it back to null.
                binding.playerView.controller = playerController

            } else {
                // not playable in the in-app player, open the url instead
                getPrireRoActivity()?.openUrl(session.url, true)
            }

        } else if (session != null && session.url != null) {
            // if the current playing file is this one -> release
            val playerController = findMainController()
            // A different stream that is playing is left alone; only this session's uri, once no
            // longer live, is released.
            if (playerController.isPlaying && !session.isLive && playerController.isPlayingUri(
                    Uri.parse(session.url)
                )
            ) {
                playerController.release()
            }
        }
    }

    private fun setupViews() {
        binding.playerView.listener = object : PrireRoPlayerViewListener {
            override fun onControlsVisibilityChange(visible: Boolean) {
                binding.toolbar.visibleOrGone(visible)
            }

            override fun onFullScreenButtonClick() {
                super.onFullScreenButtonClick()
                val videoUri = findMainController().getUri()
                if (videoUri != null) {
                    // Keeps the onStop that follows this navigation from also starting
                    // picture-in-picture; onStart sets the flag back to true.
                    shouldStartPip = false
                    findNavController().navigate(
                        R.id.to_fragment_player,
                        PlayerFragment.playerArgs(videoUri, liveStreamId)
                    )
                }
            }
        }

        binding.playerView.showControls = true

        binding.tabLayout.setupWithViewPager(binding.viewPager)

        // While typing, the send button replaces clapping. For example, with clapping on and
        // anonymous enabled, focus shows send and the checkbox and hides clapping, and losing
        // focus reverses all three. Unlike the session observer, this ignores isLive.
        binding.textInput.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                viewModel.sessionLiveData.value?.also { session ->
                    binding.apply {
                        clappingView.visibleOrGone(!hasFocus && session.clapping)
                        buttonSendQuestion.visibleOrInvisible(hasFocus || !session.clapping)
                        checkBoxAnonymous.visibleOrGone(hasFocus && session.anonymousEnabled)
                    }
                }
            }
        }

        binding.buttonSendQuestion.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Blank text is not sent, but the keyboard is still hidden and the field cleared.
                binding.textInput.text.toString().also { question ->
                    if (!question.isBlank()) {
                        viewModel.sendQuestion(question, binding.checkBoxAnonymous.isChecked)
                    }
                }
                DeviceHelper.forceHideKeyboard(activity, true)
                binding.textInput.text.clear()
            }
        })

        // Labels come from bundled translations by key.
        binding.answeringNowText.text = TrHelper.instance.findBundled("qna.answering_now")
        binding.checkBoxAnonymous.text = TrHelper.instance.findBundled("qna.input.anonymous")
        binding.textInput.hint = TrHelper.instance.findBundled("qna.input.hint")
        binding.toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                DeviceHelper.hideKeyboard(activity, v)
                findNavController().popBackStack()
            }
        })

        binding.viewPager.pageMargin = 8.dpToPx
    }

    private fun subscribe() {
        // Runs on every session emission, so each toggle below is recomputed from the newest
        // session.
        viewModel.sessionLiveData.observe(viewLifecycleOwner, Observer { session ->
            binding.textInput.visibleOrGone(session.qna)
            binding.clappingView.visibleOrGone(session.isLive && session.clapping)
            binding.whoIsWatchingTv.visibleOrGone(session.whoIsWatching)
            // Tracking follows the clapping flag alone, even though the view is visible only when
            // the session is also live.
            if (session.clapping) {
                binding.clappingView.liveStreamId = session.id
                binding.clappingView.startTrackClaps()
            } else {
                binding.clappingView.stopTrackClaps()
            }
            // Invisible rather than gone, so the bar keeps its space while the clapping view sits
            // in its place.
            binding.buttonSendQuestion.visibleOrInvisible(!session.clapping)
            binding.bottomBar.visibleOrGone(session.qna)
            binding.viewPager.apply {
                // The pager adapter is null on a fresh view because onDestroyView cleared it, so
                // it is attached once per view.
                if (adapter == null) {
                    adapter = this@VirtualSessionNavFragment.adapter
                }
            }

            (binding.viewPager.adapter as VirtualSessionFragmentAdapter).also { fragmentAdapter ->
                fragmentAdapter.setupWith(navDoc, session)

                // Tabs appear only with two or more pages.
                binding.tabLayout.visibleOrGone(fragmentAdapter.count > 1)
            }

            play(session)

            binding.countdownTimerView.apply {
                this.session = session
            }
            binding.countdownTimerView.visibleOrGone(!session.isLive)
        })

        // The card shows only for a non-null question in a live session. A missing participant
        // name falls back to the anonymous label.
        viewModel.highlightedQuestion.observe(viewLifecycleOwner, Observer { question ->
            binding.highlightedQuestionCard.visibleOrGone(
                question != null && viewModel.sessionLiveData.value?.isLive
                    ?: false
            )
            ImageLoader.displayCircledImage(question?.picture, binding.participantImage)
            binding.participantName.text =
                question?.participant ?: TrHelper.instance.findBundled("qna.input.anonymous")
            binding.questionText.text = question?.question
        })

        viewModel.questionPostedEvent.observe(viewLifecycleOwner, Observer { message ->
            Snackbar.make(
                binding.textInput,
                message,
                Snackbar.LENGTH_SHORT
            ).show()
        })

        // The count is taken from length first, else count; when both are null the text is
        // cleared.
        viewModel.interactionsLiveData.observe(viewLifecycleOwner, Observer { interaction ->
            val whoIsWatching = interaction.viewers?.length?.toString()
                ?: interaction.viewers?.count?.toString()
            binding.whoIsWatchingTv.text = whoIsWatching
        })

        subscribeToPolling()

    }

    /**
     * One dialog is created on the first non-null poll and reused. Results are shown only if that
     * dialog exists, and a close event drops it so the next poll gets a fresh one.
     */
    private fun subscribeToPolling() {
        viewModel.pollLiveData.observe(viewLifecycleOwner, Observer { poll ->
            poll?.let {
                if (pollDialog == null) {
                    pollDialog = PollDialog(requireContext())
                }
                pollDialog?.displayPoll(viewModel, poll)
            }
        })
        viewModel.pollVotingLiveData.observe(viewLifecycleOwner, Observer { votingResult ->
            votingResult?.let {
                pollDialog?.showResults(votingResult)
            }
        })
        viewModel.pollClosedEvent.observe(viewLifecycleOwner, Observer { _ ->
            pollDialog?.clear()
            pollDialog = null
        })
    }

    companion object {
        const val LIVE_STREAM_ID_KEY =
            "VirtualSessionNavFragment.LIVE_STREAM_ID_KEY"

        /**
         * JvmOverloads also gives Java callers a one-argument form. The navDoc's id wins over the
         * passed id, and if both are null an empty string is stored.
         */
        @JvmStatic
        @JvmOverloads
        fun virtualSessionArgs(
            navDoc: WebViewNavDoc?,
            liveStreamId: String? = null
        ): Bundle {
            val id = navDoc?.liveStreamId ?: liveStreamId
            return bundleOf(
                LIVE_STREAM_ID_KEY to (id ?: ""),
                "nav_doc" to navDoc,
                // open in fullscreen mode
                "fullscreen" to true,
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hasToolbar = false
        // Saved state wins over the arguments.
        navDoc = savedInstanceState?.getSerializable(
            "nav_doc"
        ) as? WebViewNavDoc ?: arguments?.getSerializable(
            "nav_doc"
        ) as? WebViewNavDoc
        // The lookup order is saved state, arguments, navDoc, then empty. Bundles from
        // virtualSessionArgs always hold the key, so an empty id there stops the lookup before
        // navDoc.
        liveStreamId = savedInstanceState?.getString(LIVE_STREAM_ID_KEY)
            ?: arguments?.getString(LIVE_STREAM_ID_KEY) ?: navDoc?.liveStreamId ?: ""
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The dialog is dismissed with the view; a later poll creates a new one.
        pollDialog?.clear()
        pollDialog = null
        // Listeners and the adapter are detached while binding is still valid, before it is set to
        // null.
        binding.tabLayout.setupWithViewPager(null)
        binding.viewPager.adapter = null
        binding.textInput.onFocusChangeListener = null
        binding.buttonSendQuestion.setOnClickListener(null)
        binding.toolbar.setNavigationOnClickListener(null)
        binding.playerView.listener = null
        _binding = null
    }

    override fun onResume() {
        super.onResume()
        with(this.viewModel.sessionLiveData) {
            // Replays play with the current session, for example after returning from fullscreen
            // or picture-in-picture; a null value does nothing.
            play(value)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // navDoc is only saved when it is non-null.
        navDoc?.let { outState.putSerializable("nav_doc", it) }
        outState.putString(LIVE_STREAM_ID_KEY, liveStreamId)
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onStart() {
        super.onStart()

        // Re-enables picture-in-picture for the next onStop after a fullscreen round trip.
        shouldStartPip = true
        // What onStop released comes back on a kept view: the player view's listener, set by
        // setupViews, and clap tracking for a clapping session.
        if (binding.playerView.listener == null) {
            setupViews()
        }
        if (viewModel.sessionLiveData.value?.clapping == true) {
            binding.clappingView.startTrackClaps()
        }
        // Called on every start, including returns from fullscreen.
        viewModel.fetchStartWatching()
    }

    // ======= Media playback =======
    @SuppressLint("SourceLockedOrientationActivity")
    override fun onStop() {
        super.onStop()
        // Each of these three removals is undone in onStart or the next play call.
        binding.clappingView.stopTrackClaps()
        binding.playerView.controller = null
        binding.playerView.listener = null

        val playerController = findMainController()
        val url = playerController.getUri()
        val session = viewModel.sessionLiveData.value

        // Picture-in-picture starts only outside configuration changes, with a playing url and a
        // loaded session, and when fullscreen did not clear the flag. A null activity makes the
        // first check false.
        if (activity?.isChangingConfigurations == false &&
            url != null &&
            playerController.isPlaying &&
            session != null &&
            shouldStartPip
        ) {
            val activity = requireActivity() as PrireRoActivity
            activity.startPip(
                url,
                session.id,
                session.width,
                session.height,
                session.analyticParams,
                navDoc,
            )
        }
    }

    /**
     * setupViews must run before the first onStart, which then finds the listener set and skips
     * it. subscribe needs the binding assigned just above.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _binding = FragmentVirtualSessionBinding.bind(view)
        setupViews()
        subscribe()
    }

}
