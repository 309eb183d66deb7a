// Stand-in for the ADB library's mDNS discovery (served by no registry): app/pairing/NsdDiscovery and
// NsdListener do the work; the port found (or -1 when lost) goes to the given LiveData.
package moe.shizuku.manager.adb;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;

import app.pairing.NsdDiscovery;

public final class AdbMdns {
    private final NsdDiscovery discovery;

    public AdbMdns(Context context, String serviceType, MutableLiveData<Integer> port) {
        discovery = new NsdDiscovery(context, serviceType, port);
    }

    public void start() {
        discovery.startDiscovery();
    }

    public void stop() {
        discovery.stopDiscovery();
    }
}
