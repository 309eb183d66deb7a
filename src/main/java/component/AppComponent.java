package component;

import moe.shizuku.manager.wireless_adb.util.IAppMain2WirelessAdbBridge;

/** What the Application offers the wireless-debugging code: the bridge to the main app's functions. */
public interface AppComponent extends IAppMain2WirelessAdbBridge {
}
