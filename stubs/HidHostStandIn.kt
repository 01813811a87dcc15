// A stand-in for the TV or PC at the other end of a Bluetooth HID connection, as a Robolectric
// shadow of BluetoothHidDevice (Robolectric has none): it takes the app's registration, connects
// when asked and keeps every report it is sent. Tests add it with @Config(shadows = [...]) and
// call install() to have Bluetooth hand out the proxy.
package stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHidDevice
import android.bluetooth.BluetoothHidDeviceAppQosSettings
import android.bluetooth.BluetoothHidDeviceAppSdpSettings
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import java.util.concurrent.Executor

@Implements(BluetoothHidDevice::class)
class HidHostStandIn {
    private var callback: BluetoothHidDevice.Callback? = null
    private var executor: Executor? = null

    /** What the app registered as, or null when it isn't registered. */
    var app: BluetoothHidDeviceAppSdpSettings? = null
        private set

    /** The host the app connected to. */
    var connected: BluetoothDevice? = null
        private set

    /** Every report received: its id and bytes. */
    val reports = ArrayList<Pair<Int, ByteArray>>()

    @Implementation
    fun registerApp(
        sdp: BluetoothHidDeviceAppSdpSettings,
        inQos: BluetoothHidDeviceAppQosSettings?,
        outQos: BluetoothHidDeviceAppQosSettings?,
        executor: Executor,
        callback: BluetoothHidDevice.Callback,
    ): Boolean {
        if (app != null) return false
        app = sdp
        this.executor = executor
        this.callback = callback
        executor.execute { callback.onAppStatusChanged(null, true) }
        return true
    }

    @Implementation
    fun unregisterApp(): Boolean {
        val told = callback ?: return false
        app = null
        connected = null
        callback = null
        executor?.execute { told.onAppStatusChanged(null, false) }
        return true
    }

    @Implementation
    fun connect(device: BluetoothDevice): Boolean {
        val told = callback ?: return false
        connected = device
        executor?.execute { told.onConnectionStateChanged(device, BluetoothProfile.STATE_CONNECTED) }
        return true
    }

    @Implementation
    fun sendReport(device: BluetoothDevice, id: Int, data: ByteArray): Boolean {
        if (device != connected) return false
        reports += id to data.copyOf()
        return true
    }

    companion object {
        /** Makes the HID proxy that the Bluetooth adapter hands out, and returns its stand-in. */
        fun install(): HidHostStandIn {
            val context = RuntimeEnvironment.getApplication()
            val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
            val proxy = Shadow.newInstance(
                BluetoothHidDevice::class.java,
                arrayOf(Context::class.java, BluetoothAdapter::class.java),
                arrayOf(context, adapter),
            )
            Shadows.shadowOf(adapter).setProfileProxy(BluetoothProfile.HID_DEVICE, proxy)
            return Shadow.extract(proxy)
        }
    }
}
