/*
 * Lists the questions of a live stream's virtual session, or an empty-state text when there are
 * none. The list comes from a view model shared across the virtual session navigation graph and
 * created for the fragment's live stream id. onCreate reads that id before the view model is first
 * touched in subscribeUI, because the view model factory needs it. The view binding exists only
 * between onViewCreated and onDestroyView.
 */
package com.prirero.android.ui.virtualsessions.qna

import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.navGraphViewModels
import androidx.recyclerview.widget.DividerItemDecoration
import com.prirero.android.R
import com.prirero.android.PrireRoApplication
import com.prirero.android.databinding.FragmentQnaBinding
import com.prirero.android.helpers.MustacheHelper
import com.prirero.android.helpers.TrHelper
import com.prirero.android.helpers.visibleOrGone
import com.prirero.android.models.PrireRoEvent
import com.prirero.android.ui.virtualsessions.VirtualSessionViewModel

class QnaFragment : Fragment(R.layout.fragment_qna) {

    /**
     * The factory runs lazily on first access, so liveStreamId must already be set by then.
     */
    private val viewModel: VirtualSessionViewModel by navGraphViewModels(R.id.fragment_virtual_session) {
        VirtualSessionViewModel.Factory(liveStreamId)
    }

    private val adapter by lazy { QuestionsAdapter() }
    private var _binding: FragmentQnaBinding? = null

    private lateinit var liveStreamId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state wins over the arguments from newInstance; if neither holds the key, the id
        // is the empty string.
        liveStreamId = savedInstanceState?.getString(LIVE_STREAM_ID_KEY) ?: arguments?.getString(LIVE_STREAM_ID_KEY).orEmpty()

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _binding = FragmentQnaBinding.bind(view)
        initUI()
        subscribeUI()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaching the adapter stops the old RecyclerView from holding on to it, since the lazy
        // adapter outlives each view.
        binding.recyclerView.adapter = null
        _binding = null
    }

    private fun initUI() {
        // Without an active event, the adapter is never attached and the empty text is not set.
        PrireRoApplication.getInstance().activeEvent?.let {
            binding.recyclerView.adapter = adapter
            binding.emptyView.text = generateEmptyViewText(it)
            // Add Custom Divider
            if (binding.recyclerView.itemDecorationCount == 0) {
                val dividerItemDecoration = DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL).apply {
                    ContextCompat.getDrawable(requireContext(), R.drawable.divider_line_agenda)?.let { setDrawable(it) }
                }
                binding.recyclerView.addItemDecoration(dividerItemDecoration)
            }
        }
    }

    private fun subscribeUI() {
        // Observing with viewLifecycleOwner stops updates when the view is destroyed, so binding
        // is always non-null inside this block.
        viewModel.questionsLiveData.observe(viewLifecycleOwner) { list ->
            binding.recyclerView.visibleOrGone(list.isNotEmpty())
            binding.emptyView.visibleOrGone(list.isEmpty())
            adapter.submitList(list)
        }
    }

    private fun generateEmptyViewText(activeEvent: PrireRoEvent): String {
        // Fills the translated "qna.empty" template with the active person's values.
        return MustacheHelper.execute(TrHelper.instance.find(QNA_EMPTY_KEY), activeEvent.activatedPerson.mapRepresentation())
    }

    /**
     * Throws if read before onViewCreated or after onDestroyView.
     */
    private val binding: FragmentQnaBinding
        get() = _binding!!

    companion object {
        //Bundle
        const val LIVE_STREAM_ID_KEY = "QnaFragment.LIVE_STREAM_ID_KEY"
        //TR Keys
        const val QNA_EMPTY_KEY = "qna.empty"

        fun newInstance(liveStreamId: String) = QnaFragment().apply {
            arguments = bundleOf(LIVE_STREAM_ID_KEY to liveStreamId)
        }
    }
}
