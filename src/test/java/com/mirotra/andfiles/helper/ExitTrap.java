package com.mirotra.andfiles.helper;

import java.security.Permission;

/**
 * Runs a program's main that ends with System.exit in this process: the exit is turned into an
 * exception, and its first status returned (-1 when main returned).
 */
final class ExitTrap {
    private ExitTrap() {
    }

    private static final class Exit extends SecurityException {
    }

    static synchronized int run(Runnable main) {
        int[] status = {-1};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                if (status[0] == -1) status[0] = code;
                throw new Exit();
            }
        });
        try {
            main.run();
        } catch (Exit ignored) {
            // main ended with System.exit.
        } finally {
            System.setSecurityManager(null);
        }
        return status[0];
    }
}
