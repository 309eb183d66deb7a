package com.mirotra.andfiles.helper.agent.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * The CLASSPATH of the web gateway's app_process children: the helper app's installed APK, as
 * {@code pm path} reports it (the agent's own CLASSPATH names the APK it was started from, which
 * an app update replaces). Same query as AppProcessService's default classpath.
 */
final class WebAppProcessClasspath {
    private static final String PACKAGE_NAME = "com.mirotra.andfiles.helper";

    private WebAppProcessClasspath() {
    }

    static String resolve() throws IOException {
        Process process = new ProcessBuilder("/system/bin/pm", "path", PACKAGE_NAME)
                .redirectErrorStream(true)
                .start();
        try (InputStream in = process.getInputStream()) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            in.transferTo(output);
            if (!process.waitFor(5, TimeUnit.SECONDS) || process.exitValue() != 0) {
                throw new IOException("pm path failed");
            }
            for (String line : new String(output.toByteArray(), StandardCharsets.UTF_8).split("\\R")) {
                if (line.startsWith("package:")) return line.substring("package:".length());
            }
            throw new IOException("helper APK path missing");
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IOException("pm path interrupted", interrupted);
        } finally {
            process.destroyForcibly();
        }
    }
}
