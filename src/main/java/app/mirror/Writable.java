/*
 * Contract for objects that write themselves to a DataOutputStream.
 */
package app.mirror;

import java.io.DataOutputStream;
import java.io.IOException;

public interface Writable {
	void writeTo(DataOutputStream out) throws IOException;
}
