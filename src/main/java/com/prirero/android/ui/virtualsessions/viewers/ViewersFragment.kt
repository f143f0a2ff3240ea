/*
 * Shows the participants of one live stream as a divided list, switching to an empty view when
 * there are none. The stream id is read from arguments in onCreate and feeds the factory of a view
 * model shared across the virtual-session navigation graph. Once the view exists, initUI attaches
 * the adapter and divider, then subscribeUI pushes each participant list into the adapter.
 */
package com.prirero.android.ui.virtualsessions.viewers

import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.navGraphViewModels
import androidx.recyclerview.widget.DividerItemDecoration

import com.prirero.android.R
import com.prirero.android.databinding.FragmentQnaBinding
import com.prirero.android.helpers.visibleOrGone
import com.prirero.android.ui.virtualsessions.VirtualSessionViewModel

class ViewersFragment : Fragment(R.layout.fragment_watchers) {

    private lateinit var adapter: ViewersAdapter
    private lateinit var binding: FragmentQnaBinding
    private lateinit var liveStreamId: String
    /**
     * Every fragment in the fragment_virtual_session graph gets this same instance; the factory
     * lambda runs only on first access, so liveStreamId must already be set, which onCreate
     * guarantees before onViewCreated.
     */
    private val viewModel by navGraphViewModels<VirtualSessionViewModel>(R.id.fragment_virtual_session) {
        VirtualSessionViewModel.Factory(liveStreamId)
    }

    private fun initUI() {
        // The adapter outlives the view, so after view recreation it is reattached rather than
        // rebuilt.
        if (!::adapter.isInitialized) {
            adapter = ViewersAdapter(viewModel = viewModel)
        }
        binding.recyclerView.adapter = adapter

        // The count check keeps one divider per RecyclerView; without the drawable the default
        // divider stays.
        if (binding.recyclerView.itemDecorationCount == 0) {
            val decoration = DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL)
            ContextCompat.getDrawable(
                requireContext(),
                R.drawable.divider_line_agenda
            )?.let {
                decoration.setDrawable(it)
            }
            binding.recyclerView.addItemDecoration(decoration)
        }
    }

    private fun subscribeUI() {
        // Tying the observer to viewLifecycleOwner stops updates once the view is destroyed, so
        // the binding is never stale.
        viewModel.participantsLiveData.observe(viewLifecycleOwner) { participants ->
            binding.recyclerView.visibleOrGone(participants.isNotEmpty())
            binding.emptyView.visibleOrGone(participants.isEmpty())
            adapter.submitList(participants)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A saved value wins over the argument set by newInstance.
        liveStreamId = savedInstanceState?.getString(LIVE_STREAM_ID_KEY) ?: arguments?.getString(LIVE_STREAM_ID_KEY).orEmpty()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = FragmentQnaBinding.bind(view)
        initUI()
        subscribeUI()
    }

    companion object {
        const val LIVE_STREAM_ID_KEY = "QnaFragment.LIVE_STREAM_ID_KEY"

        fun newInstance(
            liveStreamId: String,
        ) = ViewersFragment()
            .apply {
                arguments = bundleOf(LIVE_STREAM_ID_KEY to liveStreamId)
            }
    }
}
