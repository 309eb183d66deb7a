package com.mirotra.andfiles.helper.agent.web;

import java.io.File;

import app.mirror.MirrorUtils;
import app.mirror.MirrorConfig;

import agent.admin.ClientStore;

import app.dradenex.WebGatewayService;
import app.dradenex.ApkPathResolver;

/**
 * Starts the web gateway on a data directory (first argument, or a per-process default) and
 * prints the bound port, a fresh ticket code and a {@code SMOKE_READY} marker, then blocks until
 * the process is killed.
 */
public final class WebGatewaySmoke {

    public static void main(String[] args) {
        try {
            MirrorUtils.prepareMainLooper();
            MirrorUtils.prepareActivityThread();
        } catch (Throwable t) {
            System.out.println("SMOKE_FAIL runtime prep failed: " + t);
            System.exit(1);
            return;
        }
        final String dataDirArg = args.length >= 1
                ? args[0]
                : "/data/local/tmp/DraveTixWebGwSmoke-" + android.os.Process.myPid();
        final File dataDir = new File(dataDirArg);
        //noinspection ResultOfMethodCallIgnored
        dataDir.mkdirs();
        try {
            final ClientStore store = new ClientStore(dataDir);
            final WebGatewayService gateway = new WebGatewayService(dataDir, store);
            final MirrorConfig result = gateway.configureWebService(true);
            final long ticket = gateway.pool.sign(System.currentTimeMillis());
            System.out.println("SMOKE_PORT=" + result.frameRate);
            System.out.println("SMOKE_TICKET=" + ApkPathResolver.encodeTicket(ticket));
            System.out.println("SMOKE_READY");
            // Block forever so the gateway keeps serving.
            final Object forever = new Object();
            //noinspection SynchronizationOnLocalVariableOrMethodParameter
            synchronized (forever) {
                forever.wait();
            }
        } catch (Throwable t) {
            System.out.println("SMOKE_FAIL " + t.getMessage());
            t.printStackTrace();
            System.exit(1);
        }
    }
}
