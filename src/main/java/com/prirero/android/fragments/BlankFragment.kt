package com.prirero.android.fragments

import androidx.fragment.app.Fragment
import com.prirero.android.R

/**
 * A simple [Fragment] subclass.
 */
class BlankFragment : Fragment(R.layout.fragment_blank) {
}
