package com.torlaVik.activity

/**
 * Distinct request codes let the Bluetooth-enable and location results be told apart.
 */
const val REQUEST_ENABLE_BT = 101
const val REQUEST_LOCATION = 100
