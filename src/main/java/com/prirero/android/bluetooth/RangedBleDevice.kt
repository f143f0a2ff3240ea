package com.prirero.android.bluetooth

import android.bluetooth.BluetoothDevice
import java.util.UUID

/**
 * One reading of a BLE device found by a scan: the device, the service uuid it was found by and
 * its signal strength.
 */
class RangedBleDevice(val bluetoothDevice: BluetoothDevice, val uuid: UUID, val rssi: Int)
