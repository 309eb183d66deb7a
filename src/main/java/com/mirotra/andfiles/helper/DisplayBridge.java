/*
 * Creates virtual displays that either mirror an existing display or show their own content, using
 * hidden display framework APIs reached through reflection. The constructor takes the
 * DisplayManagerGlobal singleton and the DisplayInfo fields, then picks one mirror factory and
 * builds one own-content factory. createDisplay later routes each request to one of the two by
 * SessionDisplayMode. The mirror factory is chosen once, by trying four strategies in order, while
 * the own-content factory retries its three strategies on every call. currentDisplay turns
 * DisplayInfo into DisplaySnapshot values, which the factories use for size, density, rotation,
 * layer stack and flags.
 */
package com.mirotra.andfiles.helper;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.hardware.display.VirtualDisplayConfig;
import android.os.Build;
import android.os.Handler;
import android.view.Display;
import android.view.Surface;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Locale;

final class DisplayBridge {
    /**
     * DisplayManagerGlobal singleton; receiver for getDisplayInfo and for the VirtualDisplayConfig
     * mirror fallback.
     */
    private final Object manager;
    private final Method getDisplayInfoMethod;
    /**
     * Reflected DisplayInfo fields, made accessible once in the constructor and then read by
     * currentDisplay for any display id.
     */
    private final Field widthField;
    private final Field heightField;
    private final Field densityField;
    private final Field rotationField;
    private final Field layerStackField;
    private final Field flagsField;
    /**
     * Chosen once at construction and used for every mode other than OWN_CONTENT.
     */
    private final VirtualDisplayFactory mirrorDisplayFactory;
    private final VirtualDisplayFactory ownContentDisplayFactory;
    /**
     * Handed to the virtual-device bridge each time an own-content display is attempted through a
     * virtual device.
     */
    private final MirrorVirtualDeviceBridge.ShellRunner shellRunner;
    /**
     * Read only on SDK 36; a value of 0, false, no or off turns off the virtual-device own-content
     * path.
     */
    private static final String ANDROID_16_VIRTUAL_DEVICE_PROPERTY =
            "debug.dravetix.fusion.vdm.android16";
    /**
     * Read only on SDK 36; a value of 0, false, no or off creates the virtual device without its
     * media policies.
     */
    private static final String ANDROID_16_VIRTUAL_MEDIA_PROPERTY =
            "debug.dravetix.fusion.media.android16";

    /**
     * Throws if the default display has no info, if any DisplayInfo field is missing, or if
     * resolving either factory fails, so no bridge exists without both factories.
     */
    DisplayBridge(MirrorVirtualDeviceBridge.ShellRunner shellRunner) throws Exception {
        this.shellRunner = shellRunner;
        Class<?> managerGlobalClass = Class.forName("android.hardware.display.DisplayManagerGlobal");
        Method getInstanceMethod = managerGlobalClass.getDeclaredMethod("getInstance");
        manager = getInstanceMethod.invoke(null);
        getDisplayInfoMethod = managerGlobalClass.getMethod("getDisplayInfo", int.class);
        // The default display is read here only to learn the runtime DisplayInfo class;
        // getDeclaredField then looks up fields on that exact class.
        Object defaultDisplayInfo = getDisplayInfoMethod.invoke(manager, Display.DEFAULT_DISPLAY);
        if (defaultDisplayInfo == null) {
            throw new IllegalStateException("Display info is unavailable");
        }

        Class<?> displayInfoClass = defaultDisplayInfo.getClass();
        widthField = displayInfoClass.getDeclaredField("logicalWidth");
        heightField = displayInfoClass.getDeclaredField("logicalHeight");
        densityField = displayInfoClass.getDeclaredField("logicalDensityDpi");
        rotationField = displayInfoClass.getDeclaredField("rotation");
        layerStackField = displayInfoClass.getDeclaredField("layerStack");
        flagsField = displayInfoClass.getDeclaredField("flags");
        // setAccessible lets getInt read these fields even where they are not public.
        widthField.setAccessible(true);
        heightField.setAccessible(true);
        densityField.setAccessible(true);
        rotationField.setAccessible(true);
        layerStackField.setAccessible(true);
        flagsField.setAccessible(true);
        // Both factories are resolved after the field lookups, because the mirror fallbacks call
        // currentDisplay, which reads those fields.
        mirrorDisplayFactory = resolveMirrorDisplayFactory();
        ownContentDisplayFactory = resolveOwnContentDisplayFactory();
    }

    /**
     * Reads a fresh DisplayInfo on each call, so the snapshot picks up size or rotation changes
     * since the last call; a null info becomes IllegalStateException.
     */
    DisplaySnapshot currentDisplay(int displayId) throws Exception {
        Object displayInfo = getDisplayInfoMethod.invoke(manager, displayId);
        if (displayInfo == null) {
            throw new IllegalStateException("Display info is unavailable");
        }
        return new DisplaySnapshot(
                widthField.getInt(displayInfo),
                heightField.getInt(displayInfo),
                densityField.getInt(displayInfo),
                rotationField.getInt(displayInfo),
                layerStackField.getInt(displayInfo),
                flagsField.getInt(displayInfo)
        );
    }

    /**
     * Both snapshots go to the factory unchanged: every path takes the output size from
     * targetSnapshot, and only the SurfaceControl fallback also reads sourceSnapshot, for its
     * projection and layer stack.
     */
    MirrorDisplayHandle createDisplay(String name, String clientToken, DisplaySnapshot sourceSnapshot,
                                      DisplaySnapshot targetSnapshot, int displayId, SessionDisplayMode mode,
                                      Surface surface) throws Exception {
        // OWN_CONTENT is refused if its factory is absent; any other mode falls to the mirror
        // factory.
        if (mode == SessionDisplayMode.OWN_CONTENT && ownContentDisplayFactory == null) {
            throw new UnsupportedOperationException(
                    "Own-content multi-window display requires Android 14+");
        }
        VirtualDisplayFactory factory = mode == SessionDisplayMode.OWN_CONTENT
                ? ownContentDisplayFactory
                : mirrorDisplayFactory;
        return factory.create(name, clientToken, sourceSnapshot, targetSnapshot, displayId, surface);
    }

    /**
     * Tries, in order, the hidden DisplayManager mirror helper, a VirtualDisplayConfig that
     * mirrors a display id, an auto-mirror virtual display, and a SurfaceControl display; the
     * first that resolves is returned. Each later failure gets the previously recorded failure
     * added as suppressed, so the exception thrown when all fail carries the chain.
     */
    private VirtualDisplayFactory resolveMirrorDisplayFactory() throws Exception {
        Exception lastFailure;
        try {
            Method directMirrorMethod = findDisplayMirrorHelperMethod();
            // An instance method needs a DisplayManager receiver; a static one is invoked with
            // null.
            final Object receiver = Modifier.isStatic(directMirrorMethod.getModifiers())
                    ? null
                    : createDisplayManagerInstance();
            MirrorServerMain.log("Mirror display bridge: using direct DisplayManager mirror helper");
            // The helper's third int receives displayId, where the other create paths pass a
            // density; clientToken and sourceSnapshot are unused here.
            return (name, clientToken, sourceSnapshot, targetSnapshot, displayId, surface) ->
                    MirrorDisplayHandle.forVirtualDisplay((VirtualDisplay) directMirrorMethod.invoke(
                            receiver,
                            name,
                            targetSnapshot.width,
                            targetSnapshot.height,
                            displayId,
                            surface
                    ));
        } catch (Exception failure) {
            lastFailure = failure;
            MirrorServerMain.log("Mirror display bridge: direct DisplayManager mirror helper failed: " + failure);
        }

        try {
            // Skipped rather than failed when the default display supports protected buffers,
            // which leaves lastFailure unchanged.
            if (isSourceDisplayCompatibleWithVirtualDisplayMirror()) {
                MirrorServerMain.log("Mirror display bridge: using VirtualDisplayConfig mirror fallback");
                return createVirtualDisplayConfigFactory();
            }
            MirrorServerMain.log("Mirror display bridge: skipping VirtualDisplayConfig mirror fallback because source display uses protected buffers");
        } catch (Exception failure) {
            MirrorServerMain.log("Mirror display bridge: VirtualDisplayConfig mirror fallback failed: " + failure);
            failure.addSuppressed(lastFailure);
            lastFailure = failure;
        }

        try {
            if (isSourceDisplayCompatibleWithVirtualDisplayMirror()) {
                MirrorServerMain.log("Mirror display bridge: using auto-mirror compatibility fallback");
                return createAutoMirrorFactory();
            }
            MirrorServerMain.log("Mirror display bridge: skipping auto-mirror compatibility fallback because source display uses protected buffers");
        } catch (Exception failure) {
            MirrorServerMain.log("Mirror display bridge: auto-mirror compatibility fallback failed: " + failure);
            failure.addSuppressed(lastFailure);
            lastFailure = failure;
        }

        // Last resort with no compatibility check; its failure is rethrown and so makes the
        // constructor fail.
        try {
            MirrorServerMain.log("Mirror display bridge: using SurfaceControl mirror fallback");
            return createSurfaceControlMirrorFactory();
        } catch (Exception failure) {
            MirrorServerMain.log("Mirror display bridge: SurfaceControl mirror fallback failed: " + failure);
            failure.addSuppressed(lastFailure);
            throw failure;
        }
    }

    /**
     * Always inspects the default display, whatever display is later mirrored; flags with
     * FLAG_SUPPORTS_PROTECTED_BUFFERS set give false.
     */
    private boolean isSourceDisplayCompatibleWithVirtualDisplayMirror() throws Exception {
        DisplaySnapshot source = currentDisplay(Display.DEFAULT_DISPLAY);
        return (source.flags & Display.FLAG_SUPPORTS_PROTECTED_BUFFERS) == 0;
    }

    /**
     * The legacy factory and a DisplayManager are resolved up front, so a missing legacy create
     * method fails construction. The returned factory tries the virtual-device path, the
     * VirtualDisplayConfig path and the legacy path, in that order, on every call, all with the
     * same flags.
     */
    private VirtualDisplayFactory resolveOwnContentDisplayFactory() throws Exception {
        // Combined virtual display flag bits (0xFECB) for own-content displays.
        int flags = 65227;
        VirtualDisplayFactory legacyOwnContentFactory = createLegacyOwnContentDisplayFactory(flags);
        DisplayManager displayManager = createDisplayManagerInstance();
        MirrorServerMain.log("Mirror display bridge: using own-content VirtualDisplayConfig mode");
        return (name, clientToken, sourceSnapshot, targetSnapshot, displayId, surface) -> {
            // Skipped on SDK 36 when the property turns it off. A null handle, a RuntimeException
            // or a LinkageError falls through to the config path, and that failure is only logged,
            // not attached to any later exception.
            if (shouldAttemptOwnContentVirtualDevice()) {
                try {
                    MirrorDisplayHandle handle = createOwnContentDisplayViaVirtualDevice(
                            flags, name, clientToken, targetSnapshot, surface);
                    if (handle != null) {
                        return handle;
                    }
                } catch (RuntimeException | LinkageError directPathFailure) {
                    MirrorServerMain.log("Mirror display bridge: own-content virtual-device path failed, falling back to direct virtual display: "
                            + directPathFailure);
                }
            }
            // Only RuntimeException and LinkageError lead to the legacy path; a legacy failure is
            // thrown with the config-path failure added as suppressed.
            try {
                return createOwnContentDisplayWithConfig(
                        displayManager, flags, name, clientToken, targetSnapshot, surface);
            } catch (RuntimeException | LinkageError directPathFailure) {
                MirrorServerMain.log("Mirror display bridge: own-content VirtualDisplayConfig failed, falling back to legacy createVirtualDisplay: "
                        + directPathFailure);
                try {
                    return legacyOwnContentFactory.create(
                            name, clientToken, sourceSnapshot, targetSnapshot, displayId, surface);
                } catch (Exception fallbackFailure) {
                    fallbackFailure.addSuppressed(directPathFailure);
                    throw fallbackFailure;
                }
            }
        };
    }

    /**
     * Only SDK 36 consults the property; every other SDK attempts the virtual-device path.
     */
    private static boolean shouldAttemptOwnContentVirtualDevice() {
        if (Build.VERSION.SDK_INT == 36 && !isAndroid16VirtualDeviceEnabled()) {
            MirrorServerMain.log("Mirror display bridge: Android 16 virtual-device path disabled by "
                    + ANDROID_16_VIRTUAL_DEVICE_PROPERTY);
            return false;
        }
        return true;
    }

    /**
     * Only SDK 36 consults the property; every other SDK asks for media policies on the virtual
     * device.
     */
    private static boolean shouldEnableFusionMediaPoliciesOnVirtualDevice() {
        if (Build.VERSION.SDK_INT == 36 && !isAndroid16VirtualMediaEnabled()) {
            MirrorServerMain.log("Mirror display bridge: Android 16 virtual media policies disabled by "
                    + ANDROID_16_VIRTUAL_MEDIA_PROPERTY);
            return false;
        }
        return true;
    }

    private static boolean isAndroid16VirtualDeviceEnabled() {
        String value = readSystemProperty(ANDROID_16_VIRTUAL_DEVICE_PROPERTY, "true");
        return parseEnabledSystemPropertyValue(value);
    }

    private static boolean isAndroid16VirtualMediaEnabled() {
        String value = readSystemProperty(ANDROID_16_VIRTUAL_MEDIA_PROPERTY, "true");
        return parseEnabledSystemPropertyValue(value);
    }

    /**
     * Anything but 0, false, no or off, after trimming and lowercasing, counts as enabled: " OFF "
     * turns the feature off, while null, empty or an unknown word like "maybe" leaves it on.
     */
    private static boolean parseEnabledSystemPropertyValue(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.US);
        return !"0".equals(normalized)
                && !"false".equals(normalized)
                && !"no".equals(normalized)
                && !"off".equals(normalized);
    }

    /**
     * Reaches SystemProperties.get reflectively. Any throwable, or a result that is not a String,
     * yields defaultValue, so with the "true" defaults above a failed read keeps the feature on.
     */
    private static String readSystemProperty(String key, String defaultValue) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class, String.class);
            Object value = get.invoke(null, key, defaultValue);
            return value instanceof String ? (String) value : defaultValue;
        } catch (Throwable failure) {
            MirrorServerMain.log("Mirror display bridge: unable to read system property "
                    + key + ": " + failure);
            return defaultValue;
        }
    }

    /**
     * Builds the config at the target width, height and density with the given flags and surface;
     * fusionVirtualDevice is true only on the virtual-device path, which alone turns on home
     * support.
     */
    private VirtualDisplayConfig buildOwnContentDisplayConfig(int flags, String name, String clientToken,
                                                             DisplaySnapshot targetSnapshot,
                                                             Surface surface,
                                                             boolean fusionVirtualDevice) {
        VirtualDisplayConfig.Builder virtualDisplayConfig = new VirtualDisplayConfig.Builder(
                name,
                targetSnapshot.width,
                targetSnapshot.height,
                targetSnapshot.densityDpi)
                .setFlags(flags)
                .setSurface(surface);
        // Android 16 API, reached reflectively as setHomeSupported is (SDK 35 does not declare it).
        try {
            virtualDisplayConfig.getClass().getMethod("setIgnoreActivitySizeRestrictions", boolean.class)
                    .invoke(virtualDisplayConfig, true);
        } catch (Throwable failure) {
            MirrorServerMain.log("Mirror display bridge: setIgnoreActivitySizeRestrictions unavailable: " + failure);
        }
        // A null or empty token leaves the unique id unset.
        if (clientToken != null && !clientToken.isEmpty()) {
            virtualDisplayConfig.setUniqueId(clientToken);
        }
        if (fusionVirtualDevice) {
            applyHomeSupported(virtualDisplayConfig);
        }
        return virtualDisplayConfig.build();
    }

    /**
     * Reflective so that builders lacking setHomeSupported still build; any failure is only
     * logged.
     */
    private static void applyHomeSupported(VirtualDisplayConfig.Builder virtualDisplayConfig) {
        try {
            Method setHomeSupported = virtualDisplayConfig.getClass()
                    .getMethod("setHomeSupported", boolean.class);
            setHomeSupported.invoke(virtualDisplayConfig, true);
        } catch (Throwable failure) {
            MirrorServerMain.log("Mirror display bridge: setHomeSupported unavailable: " + failure);
        }
    }

    /**
     * Uses the DisplayManager created when the factory was resolved; exceptions propagate so the
     * caller can fall back to the legacy path.
     */
    private MirrorDisplayHandle createOwnContentDisplayWithConfig(DisplayManager displayManager, int flags,
                                                                 String name, String clientToken,
                                                                 DisplaySnapshot targetSnapshot,
                                                                 Surface surface) {
        VirtualDisplayConfig config = buildOwnContentDisplayConfig(
                flags, name, clientToken, targetSnapshot, surface, false);
        return MirrorDisplayHandle.forVirtualDisplay(displayManager.createVirtualDisplay(config));
    }

    /**
     * Returns null when no virtual-device bridge is available or it yields no display, letting the
     * caller fall back. On success the handle takes the bridge along with the display; on a null
     * display or any failure the bridge is closed here so it is not leaked.
     */
    private MirrorDisplayHandle createOwnContentDisplayViaVirtualDevice(int flags, String name,
                                                                       String clientToken,
                                                                       DisplaySnapshot targetSnapshot,
                                                                       Surface surface) {
        boolean fusionMediaPolicies = shouldEnableFusionMediaPoliciesOnVirtualDevice();
        MirrorVirtualDeviceBridge virtualDeviceBridge =
                MirrorVirtualDeviceBridge.createForOwnContent(shellRunner, fusionMediaPolicies);
        if (virtualDeviceBridge == null) {
            return null;
        }
        // Clears the 0x9a00 bits from the shared flags, e.g. 0xFECB (65227) becomes 0x64CB
        // (25803).
        int ownContentFlags = flags & ~0x9a00;
        try {
            VirtualDisplayConfig config = buildOwnContentDisplayConfig(
                    ownContentFlags, name, clientToken, targetSnapshot, surface, true);
            VirtualDisplay virtualDisplay = virtualDeviceBridge.createVirtualDisplay(config);
            if (virtualDisplay == null) {
                MirrorServerMain.log("Mirror display bridge: own-content virtual-device display creation returned null");
                virtualDeviceBridge.close();
                return null;
            }
            MirrorServerMain.log("Mirror display bridge: using own-content virtual-device display (sdk="
                    + Build.VERSION.SDK_INT + ", mediaPolicies=" + fusionMediaPolicies + ")");
            return MirrorDisplayHandle.forVirtualDisplay(virtualDisplay, virtualDeviceBridge);
        } catch (Throwable failure) {
            virtualDeviceBridge.close();
            if (failure instanceof RuntimeException) {
                throw (RuntimeException) failure;
            }
            if (failure instanceof AssertionError) {
                throw new RuntimeException(failure);
            }
            if (failure instanceof Error) {
                throw (Error) failure;
            }
            throw new RuntimeException(failure);
        }
    }

    /**
     * Prefers createVirtualDisplay(String, int, int, int, Surface, int) and looks up the
     * callback/handler overload only if that one is absent, calling it with null callback and
     * handler. Throws NoSuchMethodException at resolution time when neither exists.
     */
    private VirtualDisplayFactory createLegacyOwnContentDisplayFactory(final int flags) throws Exception {
        Object displayManager = createDisplayManagerInstance();
        final Method defaultFlagsMethod = findDisplayManagerCreateMethod(
                String.class,
                int.class,
                int.class,
                int.class,
                Surface.class,
                int.class
        );
        final Method callbackFlagsMethod = defaultFlagsMethod == null
                ? findDisplayManagerCreateMethod(
                        String.class,
                        int.class,
                        int.class,
                        int.class,
                        Surface.class,
                        int.class,
                        VirtualDisplay.Callback.class,
                        Handler.class
                )
                : null;
        if (defaultFlagsMethod == null && callbackFlagsMethod == null) {
            throw new NoSuchMethodException("DisplayManager#createVirtualDisplay(String, int, int, int, Surface, int)");
        }
        return (name, clientToken, sourceSnapshot, targetSnapshot, displayId, surface) -> {
            if (defaultFlagsMethod != null) {
                return MirrorDisplayHandle.forVirtualDisplay((VirtualDisplay) defaultFlagsMethod.invoke(
                        displayManager,
                        name,
                        targetSnapshot.width,
                        targetSnapshot.height,
                        targetSnapshot.densityDpi,
                        surface,
                        flags
                ));
            }

            return MirrorDisplayHandle.forVirtualDisplay((VirtualDisplay) callbackFlagsMethod.invoke(
                    displayManager,
                    name,
                    targetSnapshot.width,
                    targetSnapshot.height,
                    targetSnapshot.densityDpi,
                    surface,
                    flags,
                    null,
                    null
            ));
        };
    }

    /**
     * Looks for a public five-argument createVirtualDisplay first, then a declared non-public one
     * made accessible; a NoSuchMethodException from the second lookup reaches the caller's catch,
     * which moves on to the next fallback.
     */
    private Method findDisplayMirrorHelperMethod() throws Exception {
        try {
            return DisplayManager.class.getMethod(
                    "createVirtualDisplay",
                    String.class,
                    int.class,
                    int.class,
                    int.class,
                    Surface.class
            );
        } catch (NoSuchMethodException ignored) {
            Method method = DisplayManager.class.getDeclaredMethod(
                    "createVirtualDisplay",
                    String.class,
                    int.class,
                    int.class,
                    int.class,
                    Surface.class
            );
            method.setAccessible(true);
            return method;
        }
    }

    /**
     * All reflection is resolved once, so a missing class or method fails this fallback at
     * resolution. Each create builds a fresh config that mirrors displayId at the target size and
     * density.
     */
    private VirtualDisplayFactory createVirtualDisplayConfigFactory() throws Exception {
        Class<?> virtualDisplayConfigBuilderClass = Class.forName("android.hardware.display.VirtualDisplayConfig$Builder");
        Class<?> virtualDisplayConfigClass = Class.forName("android.hardware.display.VirtualDisplayConfig");
        Class<?> mediaProjectionClass = Class.forName("android.media.projection.MediaProjection");

        Constructor<?> builderConstructor = virtualDisplayConfigBuilderClass.getConstructor(
                String.class,
                int.class,
                int.class,
                int.class
        );
        Method setDisplayIdToMirrorMethod = virtualDisplayConfigBuilderClass.getMethod(
                "setDisplayIdToMirror",
                int.class
        );
        Method setSurfaceMethod = virtualDisplayConfigBuilderClass.getMethod("setSurface", Surface.class);
        Method buildMethod = virtualDisplayConfigBuilderClass.getMethod("build");
        Method createVirtualDisplayMethod = findCreateVirtualDisplayConfigMethod(
                virtualDisplayConfigClass,
                mediaProjectionClass
        );
        Context shellContext = MirrorShellContext.get();

        return (name, clientToken, sourceSnapshot, targetSnapshot, displayId, surface) -> {
            Object builder = builderConstructor.newInstance(
                    name,
                    targetSnapshot.width,
                    targetSnapshot.height,
                    targetSnapshot.densityDpi
            );
            setDisplayIdToMirrorMethod.invoke(builder, displayId);
            setSurfaceMethod.invoke(builder, surface);
            Object config = buildMethod.invoke(builder);
            // Invoked on DisplayManagerGlobal, not DisplayManager, with the shell context and
            // nulls for the projection, callback and handler.
            return MirrorDisplayHandle.forVirtualDisplay((VirtualDisplay) createVirtualDisplayMethod.invoke(
                    manager,
                    shellContext,
                    null,
                    config,
                    null,
                    null
            ));
        };
    }

    /**
     * Tries the public method first; otherwise scans the declared methods for a five-parameter
     * createVirtualDisplay whose every parameter type accepts the matching argument type, so a
     * parameter declared as Object would also match. The first match in getDeclaredMethods order
     * is used.
     */
    private Method findCreateVirtualDisplayConfigMethod(Class<?> virtualDisplayConfigClass,
                                                         Class<?> mediaProjectionClass) throws Exception {
        try {
            return manager.getClass().getMethod(
                    "createVirtualDisplay",
                    Context.class,
                    mediaProjectionClass,
                    virtualDisplayConfigClass,
                    VirtualDisplay.Callback.class,
                    Handler.class
            );
        } catch (NoSuchMethodException ignored) {
            for (Method method : manager.getClass().getDeclaredMethods()) {
                Class<?>[] parameterTypes = method.getParameterTypes();
                if (method.getName().equals("createVirtualDisplay")
                        && parameterTypes.length == 5
                        && parameterTypes[0].isAssignableFrom(Context.class)
                        && parameterTypes[1].isAssignableFrom(mediaProjectionClass)
                        && parameterTypes[2].isAssignableFrom(virtualDisplayConfigClass)
                        && parameterTypes[3].isAssignableFrom(VirtualDisplay.Callback.class)
                        && parameterTypes[4].isAssignableFrom(Handler.class)) {
                    method.setAccessible(true);
                    return method;
                }
            }
            throw new NoSuchMethodException(
                    "DisplayManagerGlobal#createVirtualDisplay(Context, MediaProjection, VirtualDisplayConfig, Callback, Handler)");
        }
    }

    /**
     * Uses the same create-method lookup as the legacy own-content factory, but every display gets
     * only the auto-mirror flag.
     */
    private VirtualDisplayFactory createAutoMirrorFactory() throws Exception {
        Object displayManager = createDisplayManagerInstance();
        Method defaultFlagsMethod = findDisplayManagerCreateMethod(
                String.class,
                int.class,
                int.class,
                int.class,
                Surface.class,
                int.class
        );
        Method callbackFlagsMethod = defaultFlagsMethod == null
                ? findDisplayManagerCreateMethod(
                String.class,
                int.class,
                int.class,
                int.class,
                Surface.class,
                int.class,
                VirtualDisplay.Callback.class,
                Handler.class
        )
                : null;
        if (defaultFlagsMethod == null && callbackFlagsMethod == null) {
            throw new NoSuchMethodException("DisplayManager#createVirtualDisplay(String, int, int, int, Surface, int)");
        }
        return (name, clientToken, sourceSnapshot, targetSnapshot, displayId, surface) -> {
            // Rejected at create time, not at resolution, so this factory can still be chosen and
            // then fail for any display other than the default.
            if (displayId != Display.DEFAULT_DISPLAY) {
                throw new UnsupportedOperationException("Compatibility fallback only supports the default display");
            }
            if (defaultFlagsMethod != null) {
                return MirrorDisplayHandle.forVirtualDisplay((VirtualDisplay) defaultFlagsMethod.invoke(
                        displayManager,
                        name,
                        targetSnapshot.width,
                        targetSnapshot.height,
                        targetSnapshot.densityDpi,
                        surface,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR
                ));
            }
            return MirrorDisplayHandle.forVirtualDisplay((VirtualDisplay) callbackFlagsMethod.invoke(
                    displayManager,
                    name,
                    targetSnapshot.width,
                    targetSnapshot.height,
                    targetSnapshot.densityDpi,
                    surface,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    null,
                    null
            ));
        };
    }

    /**
     * ensureAvailable runs at resolution, so an unusable SurfaceControl bridge fails this last
     * fallback at once.
     */
    private VirtualDisplayFactory createSurfaceControlMirrorFactory() throws Exception {
        SurfaceControlMirrorBridge.ensureAvailable();
        return (name, clientToken, sourceSnapshot, targetSnapshot, displayId, surface) -> {
            if (displayId != Display.DEFAULT_DISPLAY) {
                throw new UnsupportedOperationException("SurfaceControl fallback only supports the default display");
            }
            // Creates the display token first; surface, projection and layer stack are then set
            // inside one transaction.
            Object displayToken = SurfaceControlMirrorBridge.createDisplay(name, false);
            try {
                SurfaceControlMirrorBridge.openTransaction();
                try {
                    SurfaceControlMirrorBridge.setDisplaySurface(displayToken, surface);
                    // Projects the whole source area onto the whole target area, with
                    // sourceSnapshot.rotation applied; e.g. a 1080x2400 source onto a 540x1200
                    // target draws at half scale.
                    Rect layerStackRect = new Rect(0, 0, sourceSnapshot.width, sourceSnapshot.height);
                    Rect projectionRect = new Rect(0, 0, targetSnapshot.width, targetSnapshot.height);
                    SurfaceControlMirrorBridge.setDisplayProjection(
                            displayToken,
                            sourceSnapshot.rotation,
                            layerStackRect,
                            projectionRect
                    );
                    // Takes content from the source snapshot's layer stack.
                    SurfaceControlMirrorBridge.setDisplayLayerStack(displayToken, sourceSnapshot.layerStack);
                } finally {
                    // Runs even if a setter throws, so the transaction is not left open.
                    SurfaceControlMirrorBridge.closeTransaction();
                }
                return MirrorDisplayHandle.forSurfaceControlDisplay(displayToken);
            } catch (Throwable failure) {
                try {
                    SurfaceControlMirrorBridge.destroyDisplay(displayToken);
                } catch (Throwable ignored) {
                }
                throw failure;
            }
        };
    }

    /**
     * Builds a new DisplayManager through its Context constructor with the shell context; each
     * caller gets its own instance.
     */
    private DisplayManager createDisplayManagerInstance() throws Exception {
        Constructor<DisplayManager> constructor = DisplayManager.class.getDeclaredConstructor(Context.class);
        constructor.setAccessible(true);
        return constructor.newInstance(MirrorShellContext.get());
    }

    /**
     * Returns null rather than throwing when neither a public nor a declared createVirtualDisplay
     * with these parameter types exists, so callers can try another overload.
     */
    private Method findDisplayManagerCreateMethod(Class<?>... parameterTypes) {
        try {
            return DisplayManager.class.getMethod("createVirtualDisplay", parameterTypes);
        } catch (NoSuchMethodException ignored) {
            // Fall back to a non-public declared method.
        }

        try {
            Method method = DisplayManager.class.getDeclaredMethod("createVirtualDisplay", parameterTypes);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    /**
     * Common shape for every creation strategy; each implementation reads only the arguments it
     * needs and throws to signal failure.
     */
    private interface VirtualDisplayFactory {
        MirrorDisplayHandle create(String name, String clientToken, DisplaySnapshot sourceSnapshot,
                                   DisplaySnapshot targetSnapshot, int displayId, Surface surface) throws Exception;
    }
}
