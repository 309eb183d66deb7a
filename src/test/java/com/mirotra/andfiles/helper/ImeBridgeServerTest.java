package com.mirotra.andfiles.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.inputmethodservice.InputMethodService;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * The IME bridge's server half: an IME-managed session broadcasts its bridge to the app, takes a
 * client's registration, and sends the host's text to that client to commit. The client here
 * speaks the bridge protocol as the input method does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowShellActivityManager.class)
public class ImeBridgeServerTest {
    @Test
    public void hostTextReachesTheRegisteredImeClient() throws Exception {
        String[] args = {"240", "1000000", "0", "mirror-source", "ime1", "focused-app", "0", "false", "true",
                "false", "mirror", "60", "1000000", "local-pcm"};
        MirrorServerMainTest.InProcessChild child = new MirrorServerMainTest.InProcessChild(args);
        child.getInputStream().readNBytes(17);
        Intent bridge = null;
        for (long deadline = System.currentTimeMillis() + 5000; bridge == null && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(20);
            for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                if (MirrorImeProtocol.BRIDGE_ACTION.equals(intent.getAction())) bridge = intent;
            }
        }
        assertNotNull("the bridge is broadcast to the app", bridge);
        assertEquals(8, bridge.getIntExtra(MirrorImeProtocol.BRIDGE_EXTRA_PROTOCOL_VERSION, 0));
        MirrorImeBridgeBinderParcel server = bridge.getParcelableExtra(MirrorImeProtocol.BRIDGE_EXTRA_BINDER);

        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        IBinder client = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                received.add(code == 6 ? "text:" + data.readString() : "code:" + code);
                return true;
            }
        };
        Parcel register = Parcel.obtain();
        register.writeString(bridge.getStringExtra(MirrorImeProtocol.BRIDGE_EXTRA_SESSION_TOKEN));
        register.writeLong(bridge.getLongExtra(MirrorImeProtocol.BRIDGE_EXTRA_SERVER_EPOCH, 0));
        register.writeLong(bridge.getLongExtra(MirrorImeProtocol.BRIDGE_EXTRA_GENERATION, 0));
        register.writeLong(bridge.getLongExtra(MirrorImeProtocol.BRIDGE_EXTRA_REGISTER_SEQ, 0));
        register.writeInt(0);
        register.writeInt(0);
        register.writeInt(1);
        register.writeInt(1);
        register.writeInt(1);
        register.writeInt(0);
        register.writeStrongBinder(client);
        register.setDataPosition(0);
        server.binder.transact(1, register, null, IBinder.FLAG_ONEWAY);
        register.recycle();
        assertEquals("code:3", received.poll(5, TimeUnit.SECONDS));

        DataOutputStream control = new DataOutputStream(child.getOutputStream());
        byte[] text = "hello".getBytes(StandardCharsets.UTF_8);
        control.writeByte(7);
        control.writeInt(text.length);
        control.write(text);
        control.writeByte(11);
        control.flush();
        assertEquals("text:hello", received.poll(5, TimeUnit.SECONDS));
        assertTrue(child.waitFor(10, TimeUnit.SECONDS));
    }

    /**
     * Both halves: the broadcast reaches the app's receiver from the manifest, the input method
     * registers with the server's bridge, and the host's text is committed into the focused editor.
     */
    @Test
    public void hostTextIsCommittedInTheEditorThroughTheInputMethod() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD, "com.mirotra.andfiles.helper/.MirrorInputMethodService");
        ServiceController<MirrorInputMethodService> ime = Robolectric.buildService(MirrorInputMethodService.class).create();
        EditText editor = new EditText(RuntimeEnvironment.getApplication());
        EditorInfo info = new EditorInfo();
        InputMethod method = ((InputMethodService) ime.get()).onCreateInputMethodInterface();
        method.startInput(editor.onCreateInputConnection(info), info);

        String[] args = {"240", "1000000", "0", "mirror-source", "ime2", "focused-app", "0", "false", "true",
                "false", "mirror", "60", "1000000", "local-pcm"};
        MirrorServerMainTest.InProcessChild child = new MirrorServerMainTest.InProcessChild(args);
        child.getInputStream().readNBytes(17);
        for (long deadline = System.currentTimeMillis() + 5000; !registered(ime.get()) && System.currentTimeMillis() < deadline; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("the input method registered with the bridge", registered(ime.get()));

        DataOutputStream control = new DataOutputStream(child.getOutputStream());
        byte[] text = "hello".getBytes(StandardCharsets.UTF_8);
        control.writeByte(7);
        control.writeInt(text.length);
        control.write(text);
        control.flush();
        for (long deadline = System.currentTimeMillis() + 5000; editor.getText().length() == 0 && System.currentTimeMillis() < deadline; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("hello", editor.getText().toString());
        control.writeByte(11);
        control.flush();
        assertTrue(child.waitFor(10, TimeUnit.SECONDS));
        ime.destroy();
    }

    /**
     * The input method's checks on a bridge broadcast: an older protocol and another user's bridge
     * are ignored, and a repeated broadcast of the same route does not register again.
     */
    @Test
    public void theInputMethodRegistersOnlyWithACurrentBridgeForItsUser() throws Exception {
        ServiceController<MirrorInputMethodService> ime = Robolectric.buildService(MirrorInputMethodService.class).create();
        int[] registrations = {0};
        IBinder server = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                if (code == 1) registrations[0]++;
                return true;
            }
        };
        java.util.function.BiFunction<Integer, Integer, Intent> bridge = (protocol, user) -> new Intent(MirrorImeProtocol.BRIDGE_ACTION)
                .putExtra(MirrorImeProtocol.BRIDGE_EXTRA_BINDER, MirrorImeBridgeBinderParcel.forSending(server))
                .putExtra(MirrorImeProtocol.BRIDGE_EXTRA_SESSION_TOKEN, "rules")
                .putExtra(MirrorImeProtocol.BRIDGE_EXTRA_USER_ID, user)
                .putExtra(MirrorImeProtocol.BRIDGE_EXTRA_GENERATION, 1L)
                .putExtra(MirrorImeProtocol.BRIDGE_EXTRA_PROTOCOL_VERSION, protocol);
        ime.get().handleBridgeIntent(bridge.apply(7, 0));
        ime.get().handleBridgeIntent(bridge.apply(8, 10));
        assertEquals("an older protocol or another user's bridge", 0, registrations[0]);
        ime.get().handleBridgeIntent(bridge.apply(8, 0));
        ime.get().handleBridgeIntent(bridge.apply(8, 0));
        assertEquals(1, registrations[0]);
        ime.destroy();
    }

    private static boolean registered(MirrorInputMethodService service) {
        synchronized (service.lock) {
            return service.sessions.values().stream().anyMatch(session -> session.ready);
        }
    }
}
