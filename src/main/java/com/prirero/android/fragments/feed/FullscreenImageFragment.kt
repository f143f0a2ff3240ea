/*
 * Shows one bitmap full screen in a zoomable image view, with a translucent toolbar for
 * up-navigation. The bitmap comes from saved state after recreation, otherwise from the arguments
 * built by fullscreenArgs. It is written back to saved state so it survives recreation. The
 * activity is switched to fullscreen while the fragment is resumed and switched back when it
 * pauses.
 */
package com.prirero.android.fragments.feed

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.navigation.findNavController
import com.github.chrisbanes.photoview.PhotoView
import com.prirero.android.R
import com.prirero.android.PrireRoActivity
import com.prirero.android.fragments.CoreFragment

class FullscreenImageFragment : CoreFragment(R.layout.fragment_image_fullscreen) {
    private lateinit var translucentToolbar: Toolbar
    private lateinit var imagePreview: PhotoView
    private var bitmap: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Saved state wins over arguments; if neither holds the key, bitmap stays null and the
        // view is shown with no image.
        bitmap = savedInstanceState?.getParcelable(ARGS_IMAGE_BITMAP)
            ?: arguments?.getParcelable(ARGS_IMAGE_BITMAP)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        translucentToolbar = view.requireViewById(R.id.toolbar)

        getPrireRoActivity()?.setSupportActionBar(translucentToolbar)
        getPrireRoActivity()?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // A single-space title leaves the bar with no visible label text.
        getPrireRoActivity()?.supportActionBar?.title = " "
        translucentToolbar.setNavigationOnClickListener {
            // Up pops this fragment off the back stack and returns to the screen that opened it.
            translucentToolbar.findNavController().popBackStack()
        }

        imagePreview = view.requireViewById(R.id.imagePreview)
        imagePreview.setImageBitmap(bitmap)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The listener is cleared with the view; as a lateinit property, the toolbar must have
        // been set in onViewCreated before this runs.
        translucentToolbar.setNavigationOnClickListener(null)
    }

    override fun onPause() {
        super.onPause()
        getPrireRoActivity()?.setFullscreen(false)
    }

    override fun onResume() {
        super.onResume()
        getPrireRoActivity()?.setFullscreen(true)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        bitmap?.let {
            outState.putParcelable(ARGS_IMAGE_BITMAP, it)
        }
    }

    companion object {
        const val BACKSTACK_TAG = "ExpandedImageDialog"
        const val ARGS_IMAGE_BITMAP = "imageBitmap"

        @JvmStatic
        fun fullscreenArgs(
            bitmap: Bitmap
        ): Bundle {
            return bundleOf(
                "fullscreen" to true,
                "with_toolbar" to false,
                ARGS_IMAGE_BITMAP to bitmap
            )
        }
    }
}
