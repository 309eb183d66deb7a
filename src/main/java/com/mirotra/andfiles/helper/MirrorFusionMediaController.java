/*
 * Bridges a remote peer's camera frames and microphone audio into an Android virtual device,
 * reaching the companion virtual camera and virtual audio APIs through reflection. create sets up
 * a virtual front camera and a microphone injection path, and keeps the controller if at least one
 * of them succeeds. Platform callbacks arrive through dynamic proxies. Configured camera streams
 * fill a map of per-stream writers, capture requests go out through the OutputSink, and decoded
 * JPEG frames from handleCameraJpeg are written to the matching stream. Recording configuration
 * changes decide whether PCM from handleMicrophonePcm is written. All mutable state is guarded by
 * one lock, and close marks the controller closed so that later stream configurations are refused.
 */
package com.mirotra.andfiles.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.display.VirtualDisplay;
import android.media.AudioFormat;
import android.os.Build;
import android.view.Surface;

import androidx.annotation.Nullable;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

final class MirrorFusionMediaController implements AutoCloseable {
  /**
   * Both stream configurations advertised by createVirtualCamera use this size and frame rate. The
   * callback handler also falls back to this width and height when a callback omits them.
   */
  private static final int CAMERA_WIDTH = 1280;
  private static final int CAMERA_HEIGHT = 720;
  private static final int CAMERA_MAX_FPS = 30;
  /**
   * The injection format handed to startAudioInjection; handleMicrophonePcm writes bytes
   * unchanged, so callers are expected to supply PCM already in this layout.
   */
  private static final int MICROPHONE_SAMPLE_RATE = 48_000;
  private static final int MICROPHONE_CHANNEL_MASK = 4;
  private static final int MICROPHONE_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
  /**
   * Media type codes passed to OutputSink.sendFusionMediaState.
   */
  static final int MEDIA_TYPE_CAMERA = 1;
  static final int MEDIA_TYPE_MICROPHONE = 2;

  /**
   * Its methods are always called outside the lock, on whatever thread delivers the platform
   * callback, because the callbacks use a direct executor.
   */
  interface OutputSink {
    void sendFusionMediaState(int mediaType, boolean active, String reason);

    void sendFusionCameraFrameRequest(int streamId, long frameId);
  }

  /**
   * Guards the activity flags, closed, audioInjectionPlaying and cameraStreams.
   */
  private final Object lock = new Object();
  private final Object virtualDevice;
  private final VirtualDisplay display;
  private final OutputSink outputSink;
  /**
   * Volatile because these reflective handles are set during create, cleared in close, and
   * audioInjection is also read outside the lock by handleRecordingConfigurations.
   */
  private volatile Object virtualCamera;
  private volatile Object virtualAudioDevice;
  private volatile Object audioInjection;
  private volatile Method audioInjectionWriteMethod;
  private volatile Method audioInjectionPlayMethod;
  /**
   * Keyed by platform stream id. It only holds streams configured with a non-null surface, and
   * every entry removed from it is closed.
   */
  private final Map<Integer, MirrorFusionCameraStream> cameraStreams = new HashMap<>();
  /**
   * cameraActive turns true with the first configured stream and false when the last one closes.
   * microphoneActive follows the recording configuration callbacks.
   */
  private boolean cameraActive;
  private boolean microphoneActive;
  /**
   * Ensures play runs once before the first write after each activation; it is reset when the
   * microphone goes inactive and on close.
   */
  private boolean audioInjectionPlaying;
  private boolean closed;

  private MirrorFusionMediaController(
      Object virtualDevice,
      VirtualDisplay display,
      OutputSink outputSink
  ) {
    this.virtualDevice = virtualDevice;
    this.display = display;
    this.outputSink = outputSink;
  }

  /**
   * Returns null when either handle is null or when neither media path could be set up. Each setup
   * failure is logged and treated as unavailable rather than propagated. For example, if the
   * camera throws and audio succeeds, the controller is returned with only audio live.
   */
  @Nullable
  static MirrorFusionMediaController create(
      Object virtualDevice,
      VirtualDisplay display,
      OutputSink outputSink
  ) {
    if (virtualDevice == null || display == null) {
      return null;
    }
    MirrorFusionMediaController controller = new MirrorFusionMediaController(
        virtualDevice,
        display,
        outputSink
    );
    boolean cameraReady;
    try {
      cameraReady = controller.createVirtualCamera();
    } catch (Throwable t) {
      cameraReady = false;
      MirrorServerMain.log("Fusion media bridge: virtual camera setup failed: " + unwrap(t));
    }
    boolean microphoneReady;
    try {
      microphoneReady = controller.createVirtualAudioDevice();
    } catch (Throwable t) {
      microphoneReady = false;
      MirrorServerMain.log("Fusion media bridge: virtual audio setup failed: " + unwrap(t));
    }
    boolean ready = cameraReady || microphoneReady;
    if (!ready) {
      // Releases anything either setup path left assigned before the controller is discarded.
      controller.close();
      return null;
    }
    MirrorServerMain.log(
        "Fusion media bridge: initialized (sdk=" + Build.VERSION.SDK_INT + ")"
    );
    return controller;
  }

  /**
   * Builds the config reflectively: two 1280x720 streams at 30 fps, one YUV_420_888 and one
   * RGBA_8888, front-facing with orientation 0, plus a proxied callback. Returns false when the
   * device reports it cannot create a virtual camera or returns null; any other failure is
   * rethrown for create to log.
   */
  private boolean createVirtualCamera() throws Exception {
    Class<?> virtualCameraConfigClass = Class.forName("android.companion.virtual.camera.VirtualCameraConfig");
    Class<?> builderClass = Class.forName("android.companion.virtual.camera.VirtualCameraConfig$Builder");
    Class<?> callbackClass = Class.forName("android.companion.virtual.camera.VirtualCameraCallback");
    Object builder = builderClass.getConstructor(String.class).newInstance("DraveTix Mac Camera");
    builder = builderClass
        .getMethod("addStreamConfig", int.class, int.class, int.class, int.class)
        .invoke(
            builder,
            CAMERA_WIDTH,
            CAMERA_HEIGHT,
            ImageFormat.YUV_420_888,
            CAMERA_MAX_FPS
        );
    builder = builderClass
        .getMethod("addStreamConfig", int.class, int.class, int.class, int.class)
        .invoke(
            builder,
            CAMERA_WIDTH,
            CAMERA_HEIGHT,
            PixelFormat.RGBA_8888,
            CAMERA_MAX_FPS
        );
    builder = builderClass.getMethod("setSensorOrientation", int.class).invoke(builder, 0);
    builder = builderClass.getMethod("setLensFacing", int.class)
        .invoke(builder, CameraCharacteristics.LENS_FACING_FRONT);
    // Routes the stream callbacks into this controller. Because Runnable::run is the executor, the
    // callbacks execute synchronously on the platform's delivering thread.
    Object callback = Proxy.newProxyInstance(
        callbackClass.getClassLoader(),
        new Class<?>[]{callbackClass},
        new VirtualCameraCallbackHandler()
    );
    builder = builderClass.getMethod(
        "setVirtualCameraCallback",
        Executor.class,
        callbackClass
    ).invoke(
        builder,
        (Executor) Runnable::run,
        callback
    );
    Object config = builderClass.getMethod("build").invoke(builder);
    Method createVirtualCamera = virtualDevice.getClass()
        .getMethod("createVirtualCamera", virtualCameraConfigClass);
    try {
      virtualCamera = createVirtualCamera.invoke(virtualDevice, config);
    } catch (Throwable t) {
      // Reflection wraps the platform exception in InvocationTargetException, so the cause is
      // unwrapped before its message is matched.
      Throwable cause = unwrap(t);
      if (isVirtualCameraCapabilityGap(cause)) {
        MirrorServerMain.log(
            "Fusion media bridge: virtual camera unavailable on this device: "
                + cause
                + "; keeping other media active"
        );
        return false;
      }
      // Exceptions keep their reflective wrapper, so create's unwrap still reaches the cause;
      // other throwables are wrapped to fit the throws clause.
      if (t instanceof Exception) {
        throw (Exception) t;
      }
      throw new RuntimeException(t);
    }
    if (virtualCamera == null) {
      return false;
    }
    MirrorServerMain.log("Fusion media bridge: virtual front camera registered");
    return true;
  }

  /**
   * Walks the entire cause chain, so the marker message is found even when nested; a null cause
   * yields false.
   */
  private static boolean isVirtualCameraCapabilityGap(@Nullable Throwable cause) {
    for (Throwable current = cause; current != null; current = current.getCause()) {
      String message = current.getMessage();
      if (message != null && message.contains("Cannot create virtual camera, because")) {
        return true;
      }
    }
    return false;
  }

  /**
   * Creates an audio device bound to the display, starts injection in the configured PCM format
   * and caches the write and play methods. If anything fails once the device exists, the device is
   * closed and every audio field is reset, so no half-built path remains. A missing play method is
   * tolerated.
   */
  private boolean createVirtualAudioDevice() throws Exception {
    Class<?> callbackClass = Class.forName(
        "android.companion.virtual.audio.VirtualAudioDevice$AudioConfigurationChangeCallback"
    );
    Object callback = Proxy.newProxyInstance(
        callbackClass.getClassLoader(),
        new Class<?>[]{callbackClass},
        new AudioConfigurationCallbackHandler()
    );
    Method createVirtualAudioDevice = virtualDevice.getClass().getMethod(
        "createVirtualAudioDevice",
        VirtualDisplay.class,
        Executor.class,
        callbackClass
    );
    virtualAudioDevice = createVirtualAudioDevice.invoke(
        virtualDevice,
        display,
        (Executor) Runnable::run,
        callback
    );
    if (virtualAudioDevice == null) {
      return false;
    }
    AudioFormat format = new AudioFormat.Builder()
        .setSampleRate(MICROPHONE_SAMPLE_RATE)
        .setChannelMask(MICROPHONE_CHANNEL_MASK)
        .setEncoding(MICROPHONE_ENCODING)
        .build();
    try {
      audioInjection = virtualAudioDevice.getClass()
          .getMethod("startAudioInjection", AudioFormat.class)
          .invoke(virtualAudioDevice, format);
      if (audioInjection != null) {
        audioInjectionWriteMethod = audioInjection.getClass()
            .getMethod("write", byte[].class, int.class, int.class);
        audioInjectionPlayMethod = audioInjection.getClass().getMethod("play");
      }
    } catch (Throwable t) {
      closeObject(virtualAudioDevice);
      virtualAudioDevice = null;
      audioInjection = null;
      audioInjectionWriteMethod = null;
      audioInjectionPlayMethod = null;
      throw t;
    }
    if (audioInjection == null || audioInjectionWriteMethod == null) {
      closeObject(virtualAudioDevice);
      virtualAudioDevice = null;
      audioInjection = null;
      audioInjectionWriteMethod = null;
      audioInjectionPlayMethod = null;
      return false;
    }
    MirrorServerMain.log("Fusion media bridge: virtual microphone injection registered");
    return true;
  }

  /**
   * Writes at most length bytes, clamped to the array size, so length 6000 with a 4096-byte array
   * writes 4096. Data is dropped unless a recording client is active. Failures are logged and
   * swallowed; if play throws, the flag stays false and the next chunk retries it.
   */
  void handleMicrophonePcm(@Nullable byte[] pcm, int length) {
    if (pcm == null || length <= 0) {
      return;
    }
    synchronized (lock) {
      if (!microphoneActive || audioInjection == null || audioInjectionWriteMethod == null) {
        return;
      }
      try {
        if (!audioInjectionPlaying && audioInjectionPlayMethod != null) {
          audioInjectionPlayMethod.invoke(audioInjection);
          audioInjectionPlaying = true;
        }
        audioInjectionWriteMethod.invoke(audioInjection, pcm, 0, Math.min(length, pcm.length));
      } catch (Throwable t) {
        MirrorServerMain.log("Fusion media bridge: microphone PCM injection failed: " + unwrap(t));
      }
    }
  }

  /**
   * Decodes outside the lock so the costly step blocks no callbacks, looks the stream up under the
   * lock, then writes outside it. The bitmap is recycled on each normal return. Frames for unknown
   * ids are logged and dropped; frameId is used only in that log.
   */
  void handleCameraJpeg(int streamId, long frameId, @Nullable byte[] jpeg, int length) {
    if (jpeg == null || length <= 0) {
      return;
    }
    Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, Math.min(length, jpeg.length));
    if (bitmap == null) {
      return;
    }
    MirrorFusionCameraStream stream;
    synchronized (lock) {
      if (!cameraActive || cameraStreams.isEmpty()) {
        bitmap.recycle();
        return;
      }
      stream = cameraStreams.get(streamId);
    }
    if (stream != null) {
      stream.writeFrame(bitmap);
    } else {
      MirrorServerMain.log(
          "Fusion media bridge: dropping camera frame for missing streamId=" +
              streamId +
              " frameId=" +
              frameId
      );
    }
    bitmap.recycle();
  }

  /**
   * Snapshots and clears every handle under the lock and closes the streams there. The platform
   * objects are closed outside the lock: injection first, then the camera, then the audio device.
   * A repeated call finds null handles and only resets flags.
   */
  @Override
  public void close() {
    Object audio;
    Object camera;
    Object audioDevice;
    synchronized (lock) {
      closed = true;
      microphoneActive = false;
      cameraActive = false;
      audioInjectionPlaying = false;
      audio = audioInjection;
      audioInjection = null;
      audioInjectionWriteMethod = null;
      audioInjectionPlayMethod = null;
      camera = virtualCamera;
      virtualCamera = null;
      audioDevice = virtualAudioDevice;
      virtualAudioDevice = null;
      for (MirrorFusionCameraStream stream : cameraStreams.values()) {
        stream.close();
      }
      cameraStreams.clear();
    }
    closeObject(audio);
    closeObject(camera);
    closeObject(audioDevice);
  }

  /**
   * Replaces any stream with the same id and closes the old one, even after close. A null surface
   * registers no writer but still marks the camera active. The active notification fires only on
   * the first transition and is sent outside the lock.
   */
  private void handleCameraStreamConfigured(
      int streamId,
      @Nullable Surface surface,
      int width,
      int height,
      int format
  ) {
    boolean notify = false;
    synchronized (lock) {
      MirrorFusionCameraStream previous = cameraStreams.remove(streamId);
      if (previous != null) {
        previous.close();
      }
      if (closed) {
        return;
      }
      if (surface != null) {
        cameraStreams.put(
            streamId,
            new MirrorFusionCameraStream(surface, width, height, format)
        );
      }
      if (!cameraActive) {
        cameraActive = true;
        notify = true;
      }
    }
    MirrorServerMain.log(
        "Fusion media bridge: virtual camera stream configured" +
            (surface == null ? " without surface" : "") +
            " streamId=" +
            streamId +
            " size=" +
            width +
            "x" +
            height +
            " format=" +
            format
    );
    if (notify) {
      outputSink.sendFusionMediaState(MEDIA_TYPE_CAMERA, true, null);
    }
  }

  /**
   * Goes inactive only when the last stream closes. For example, with streams 0 and 1, closing 0
   * keeps the camera active and closing 1 sends the inactive state. An unknown id just re-checks
   * emptiness.
   */
  private void handleCameraStreamClosed(int streamId) {
    boolean notify = false;
    synchronized (lock) {
      MirrorFusionCameraStream stream = cameraStreams.remove(streamId);
      if (stream != null) {
        stream.close();
      }
      if (cameraActive && cameraStreams.isEmpty()) {
        cameraActive = false;
        notify = true;
      }
    }
    MirrorServerMain.log(
        "Fusion media bridge: virtual camera stream closed streamId=" + streamId
    );
    if (notify) {
      outputSink.sendFusionMediaState(MEDIA_TYPE_CAMERA, false, null);
    }
  }

  /**
   * Forwards the platform's frame request only for a configured stream while the camera is active;
   * otherwise it just logs.
   */
  private void handleCameraCaptureRequest(int streamId, long frameId) {
    boolean ready;
    synchronized (lock) {
      ready = cameraActive && cameraStreams.containsKey(streamId);
    }
    if (!ready) {
      MirrorServerMain.log(
          "Fusion media bridge: capture request for missing streamId=" +
              streamId +
              " frameId=" +
              frameId
      );
      return;
    }
    outputSink.sendFusionCameraFrameRequest(streamId, frameId);
  }

  /**
   * Any non-silenced configuration makes the microphone active, and a non-list or empty list means
   * inactive. The first non-silenced entry with a non-empty package name ends the scan and
   * supplies the reason; otherwise the reason is whatever the last non-silenced entry returned.
   * Notification fires only on a change, and going inactive makes play run again on reactivation.
   */
  private void handleRecordingConfigurations(@Nullable Object configs) {
    if (audioInjection == null || audioInjectionWriteMethod == null) {
      return;
    }
    boolean active = false;
    @Nullable String reason = null;
    if (configs instanceof List<?>) {
      for (Object config : (List<?>) configs) {
        if (config == null || isRecordingConfigSilenced(config)) {
          continue;
        }
        reason = recordingConfigPackageName(config);
        if (reason != null && !reason.isEmpty()) {
          active = true;
          break;
        }
        active = true;
      }
    }
    boolean notify;
    synchronized (lock) {
      notify = microphoneActive != active;
      microphoneActive = active;
      if (!active) {
        audioInjectionPlaying = false;
      }
    }
    if (notify) {
      outputSink.sendFusionMediaState(MEDIA_TYPE_MICROPHONE, active, reason);
    }
  }

  /**
   * Any reflection failure, including a missing method, counts as not silenced.
   */
  private boolean isRecordingConfigSilenced(Object config) {
    try {
      Object result = config.getClass().getMethod("isClientSilenced").invoke(config);
      return result instanceof Boolean && (Boolean) result;
    } catch (Throwable t) {
      return false;
    }
  }

  @Nullable
  private String recordingConfigPackageName(Object config) {
    try {
      Object result = config.getClass().getMethod("getClientPackageName").invoke(config);
      return result instanceof String ? (String) result : null;
    } catch (Throwable t) {
      return null;
    }
  }

  /**
   * Supplies what a proxy returns for methods it does not handle, such as hashCode or equals: a
   * boxed zero or false for these primitive types, and null otherwise.
   */
  private static @Nullable Object defaultValue(Class<?> type) {
    if (type == void.class) {
      return null;
    }
    if (type == boolean.class) {
      return false;
    }
    if (type == int.class || type == short.class || type == byte.class) {
      return 0;
    }
    if (type == long.class) {
      return 0L;
    }
    if (type == float.class) {
      return 0f;
    }
    if (type == double.class) {
      return 0d;
    }
    return null;
  }

  /**
   * Calls a public no-argument close reflectively and ignores every failure, including a missing
   * method, so teardown continues.
   */
  private static void closeObject(@Nullable Object object) {
    if (object == null) {
      return;
    }
    try {
      object.getClass().getMethod("close").invoke(object);
    } catch (Throwable ignored) {
    }
  }

  /**
   * Strips only one InvocationTargetException layer; other throwables, and one without a cause,
   * come back unchanged.
   */
  private static Throwable unwrap(Throwable throwable) {
    if (throwable instanceof InvocationTargetException && throwable.getCause() != null) {
      return throwable.getCause();
    }
    return throwable;
  }

  /**
   * Each argument is type-checked before unboxing. A missing or mistyped argument falls back to
   * stream 0, no surface, 1280x720, YUV_420_888 or frame 0, so an unexpected argument list does
   * not throw here.
   */
  private final class VirtualCameraCallbackHandler implements InvocationHandler {
    @Override
    public @Nullable Object invoke(Object proxy, Method method, @Nullable Object[] args) {
      String name = method.getName();
      if ("onStreamConfigured".equals(name)) {
        int streamId = args != null && args.length >= 1 && args[0] instanceof Integer
            ? (Integer) args[0]
            : 0;
        Surface surface = args != null && args.length >= 2 && args[1] instanceof Surface
            ? (Surface) args[1]
            : null;
        int width = args != null && args.length >= 3 && args[2] instanceof Integer
            ? (Integer) args[2]
            : CAMERA_WIDTH;
        int height = args != null && args.length >= 4 && args[3] instanceof Integer
            ? (Integer) args[3]
            : CAMERA_HEIGHT;
        int format = args != null && args.length >= 5 && args[4] instanceof Integer
            ? (Integer) args[4]
            : ImageFormat.YUV_420_888;
        handleCameraStreamConfigured(streamId, surface, width, height, format);
        return null;
      }
      if ("onStreamClosed".equals(name)) {
        int streamId = args != null && args.length >= 1 && args[0] instanceof Integer
            ? (Integer) args[0]
            : 0;
        handleCameraStreamClosed(streamId);
        return null;
      }
      if ("onProcessCaptureRequest".equals(name)) {
        int streamId = args != null && args.length >= 1 && args[0] instanceof Integer
            ? (Integer) args[0]
            : 0;
        long frameId = args != null && args.length >= 2 && args[1] instanceof Long
            ? (Long) args[1]
            : 0L;
        handleCameraCaptureRequest(streamId, frameId);
        return null;
      }
      return defaultValue(method.getReturnType());
    }
  }

  /**
   * Passes the first argument of onRecordingConfigChanged on as the configuration list; every
   * other method gets the default value.
   */
  private final class AudioConfigurationCallbackHandler implements InvocationHandler {
    @Override
    public @Nullable Object invoke(Object proxy, Method method, @Nullable Object[] args) {
      if ("onRecordingConfigChanged".equals(method.getName())) {
        handleRecordingConfigurations(args != null && args.length > 0 ? args[0] : null);
      }
      return defaultValue(method.getReturnType());
    }
  }
}
