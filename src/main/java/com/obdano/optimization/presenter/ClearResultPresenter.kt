package com.obdano.optimization.presenter

/**
 * The result screen's presenter. The screen does its work itself, so it holds nothing yet.
 */
class ClearResultPresenter
