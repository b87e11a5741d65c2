package com.sen.basic.base

import androidx.fragment.app.Fragment

/**
 * Base of the app's pages shown inside a pager.
 */
open class BasicFragment : Fragment()
