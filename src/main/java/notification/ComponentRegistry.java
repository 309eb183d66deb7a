/*
 * Builds, once at class load, a shared DeviceIdentity that maps three component classes to their
 * action singletons and carries the default config.
 */
package notification;

import components.ReceiverComponent;
import components.ServiceComponent;
import config.ConfigKey;
import defaults.DefaultConfig;
import identity.DeviceIdentity;

import java.util.HashMap;

public abstract class ComponentRegistry {
    public static final DeviceIdentity registry;
    static {
        HashMap map = new HashMap(), otherMap = new HashMap();

        ConfigKey config = DefaultConfig.DEFAULT;

        map.put(ComponentRegistry.class, ActivityAction.INSTANCE);
        otherMap.remove(ComponentRegistry.class);

        map.put(ServiceComponent.class, ActivationTimeout.INSTANCE);
        otherMap.remove(ServiceComponent.class);

        map.put(ReceiverComponent.class, ActivityLauncher.INSTANCE);
        otherMap.remove(ReceiverComponent.class);

        // Both maps are copied into new HashMaps, so the local maps built above are not shared
        // with the registry.
        registry = new DeviceIdentity(new HashMap<>(map), new HashMap<>(otherMap), config, 6, false);
    }
}
