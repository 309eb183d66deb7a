package com.mirotra.andfiles.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
}
