package com.obdano.optimization.fragment

import com.sen.basic.base.BasicFragment

/**
 * An info page of the result screen. Its channel comes in the arguments under "channel".
 */
class InfoChildFragment : BasicFragment()
