/*
 * Ensures only one server instance runs by holding an exclusive OS file lock on a given path.
 * acquire creates missing parent directories, opens the file read-write and calls tryLock,
 * returning a holder only on success. close releases the lock, closes the channel and file, and
 * deletes the lock file, so callers must close the holder before another instance can acquire it.
 */
package com.mirotra.andfiles.helper;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

final class InstanceLock implements AutoCloseable {
    private final RandomAccessFile file;
    private final FileChannel channel;
    private final FileLock lock;
    private final File lockFile;

    private InstanceLock(final File lockFile, final RandomAccessFile file, final FileChannel channel, final FileLock lock) {
        this.lockFile = lockFile;
        this.file = file;
        this.channel = channel;
        this.lock = lock;
    }

    static InstanceLock acquire(final String path) throws Exception {
        final File lockFile = new File(path);
        final File parent = lockFile.getParentFile();
        // If mkdirs fails but the path is now a directory, another process created it
        // concurrently, so only a missing directory is an error.
        if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.isDirectory()) {
            throw new IllegalStateException("Could not create lock directory");
        }
        final RandomAccessFile file = new RandomAccessFile(lockFile, "rw");
        final FileChannel channel = file.getChannel();
        FileLock lock = null;
        try {
            // tryLock returns null when another process holds the lock, which is turned into an
            // error.
            lock = channel.tryLock();
            if (lock == null) throw new IllegalStateException("Another mirror server instance is already running");
            return new InstanceLock(lockFile, file, channel, lock);
        } catch (final Throwable throwable) {
            try {
                if (lock != null) lock.release();
            } catch (final Throwable ignored) {
            }
            try {
                channel.close();
            } catch (final Throwable ignored) {
            }
            try {
                file.close();
            } catch (final Throwable ignored) {
            }
            throw throwable;
        }
    }

    @Override
    public void close() {
        // Each step has its own try so that one failure does not skip releasing the rest.
        try {
            lock.release();
        } catch (final Throwable ignored) {
        }
        try {
            channel.close();
        } catch (final Throwable ignored) {
        }
        try {
            file.close();
        } catch (final Throwable ignored) {
        }
        if (lockFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            lockFile.delete();
        }
    }
}
