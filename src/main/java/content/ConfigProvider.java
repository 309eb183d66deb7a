/*
 * Declares a library component that can supply a Status2 configuration.
 */
package content;

import base.LibraryBase;

public interface ConfigProvider extends LibraryBase {
    Status2 getConfig();
}
