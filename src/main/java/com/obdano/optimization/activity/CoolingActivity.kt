package com.obdano.optimization.activity

import androidx.appcompat.app.AppCompatActivity

/**
 * The 手机降温 screen that the result screen's bottom bar opens. Its feature is not in this code.
 */
class CoolingActivity : AppCompatActivity()
