/*
 * Shows the splash layout and adds no behavior of its own.
 */
package com.prirero.android.fragments

import androidx.fragment.app.Fragment
import com.prirero.android.R

class SplashFragment : Fragment(R.layout.fragment_splash)
