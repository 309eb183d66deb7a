/*
 * Maps random 32-character hex tokens to a registered file, its download name and its registration
 * time. register adds an entry, peek looks one up and consume removes it; each first prunes
 * entries older than five minutes against the caller-supplied clock, so expiry happens only during
 * these calls. Every non-private method synchronizes on the instance.
 */
package com.mirotra.andfiles.helper.agent.web;

import java.io.File;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 下载的一次性访问令牌表。
 *
 * <p>{@code GET /dl/<token>} 只会给出经 {@link #register} 登记过的那个 {@code File}；
 * 路径从不经过 URL，因此无法借 URL 读取其它文件。
 *
 * <p>所有方法在实例上加锁，可被各连接线程并发调用。
 */
final class DownloadRegistry {
    /** 一份登记：可下载的 {@code File} 引用 + 下载时用的对外文件名 + 登记时间。 */
    static final class Entry {
        final File file;
        final String name;
        final long registeredAtMs;

        Entry(File file, String name, long registeredAtMs) {
            this.file = file;
            this.name = name;
            this.registeredAtMs = registeredAtMs;
        }
    }

    /** 令牌最长存活 5 分钟；过期项在每次访问时清理。 */
    private static final long TTL_MS = 5 * 60 * 1000L;

    private final SecureRandom random = new SecureRandom();
    /**
     * Keyed by token and guarded by the instance monitor, so pruneLocked is only called from
     * synchronized methods.
     */
    private final Map<String, Entry> entries = new HashMap<>();

    /**
     * 登记一份可下载文件，返回随机令牌（32 位十六进制）。
     */
    synchronized String register(File file, String name, long now) {
        pruneLocked(now);
        byte[] b = new byte[16]; // 128 位随机令牌
        random.nextBytes(b);
        StringBuilder s = new StringBuilder(32);
        for (byte x : b) {
            int v = x & 0xff;
            // Pads each byte to two hex digits, e.g. 0x0a gives "0a", so every token is exactly 32
            // characters.
            if (v < 16) s.append('0');
            s.append(Integer.toHexString(v));
        }
        entries.put(s.toString(), new Entry(file, name, now));
        return s.toString();
    }

    /** 查不删。消费靠 {@link #consume}。 */
    synchronized Entry peek(String token, long now) {
        pruneLocked(now);
        return token == null ? null : entries.get(token);
    }

    /**
     * 取出并删除令牌。
     */
    synchronized Entry consume(String token, long now) {
        pruneLocked(now);
        return token == null ? null : entries.remove(token);
    }

    /** 清空所有令牌。 */
    synchronized void clear() {
        entries.clear();
    }

    private void pruneLocked(long now) {
        Iterator<Map.Entry<String, Entry>> it = entries.entrySet().iterator();
        while (it.hasNext()) {
            // Expiry is strict: an entry registered at 0 is still found at now = 300000 and pruned
            // at 300001.
            if (now - it.next().getValue().registeredAtMs > TTL_MS) it.remove();
        }
    }
}
