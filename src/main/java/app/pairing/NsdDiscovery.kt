/*
 * Wraps NsdManager discovery of serviceType behind a discovering flag, so repeated start or stop
 * calls do nothing. NsdListener receives this instance, and the registered flag decides whether
 * discovery is actually started or stopped.
 */
package app.pairing

import android.content.Context
import android.net.nsd.NsdManager
import androidx.lifecycle.MutableLiveData

class NsdDiscovery(context: Context, val serviceType: String?, val port: MutableLiveData<Int>) {
    var discovering: Boolean = false
    val nsdManager: NsdManager = context.getSystemService(NsdManager::class.java)
    val listener: NsdListener = NsdListener(this)
    var registered: Boolean = false
    var serviceName: String? = null

    fun startDiscovery() {
        if (discovering) {
            return
        }
        discovering = true
        if (registered) {
            return
        }
        // Protocol 1 is NsdManager.PROTOCOL_DNS_SD.
        nsdManager.discoverServices(serviceType, 1, listener)
    }

    fun stopDiscovery() {
        if (!discovering) {
            return
        }
        discovering = false
        // The flag is cleared in every case, but discovery is only stopped when registered is
        // true.
        if (registered) {
            nsdManager.stopServiceDiscovery(listener)
        }
    }
}
