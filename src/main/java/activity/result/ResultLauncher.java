/*
 * Launches under a registered key. launchInput reads the code stored for key in registry.b, adds
 * key to registry.d, then passes code, contract and input to registry.b(...). If that call throws,
 * it takes key back out of registry.d. Both requestCode branches run the same steps and differ
 * only in using contract as E_2 or as CameraCatalog. releaseKey passes key to registry.e, the same
 * call ActivityResultObserver makes on ON_DESTROY.
 */
package activity.result;

import V.E_2;

import android.os.Parcelable;

import b.h_2;

import app.util.core.CameraCatalog;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import app.utils.ByteUtils;

public final class ResultLauncher extends ByteUtils {

    /**
     * 0 selects the branch that casts contract to E_2, so a contract that is not an E_2 throws
     * ClassCastException there. Any other value uses contract as given.
     */
    public final int requestCode;

    public final h_2 registry;

    public final String key;

    public final CameraCatalog contract;

    public ResultLauncher(h_2 registry, String key, CameraCatalog contract, int requestCode) {
        super();
        this.requestCode = requestCode;
        this.registry = registry;
        this.key = key;
        this.contract = contract;
    }

    public final void launchInput(Object input) {
        switch (requestCode) {
            case 0: {
                h_2 registry = this.registry;
                LinkedHashMap keyToRequestCode = registry.b;
                String key = this.key;
                Object registeredCode = keyToRequestCode.get(key);
                E_2 contract = (E_2) this.contract;
                // Launching requires a code in registry.b for key. Without one, the
                // IllegalStateException message names the contract and input.
                if (registeredCode == null) {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("Attempting to launch an unregistered ActivityResultLauncher with contract ");
                    stringBuilder.append(contract);
                    stringBuilder.append(" and input ");
                    stringBuilder.append(input);
                    stringBuilder.append(". You must ensure the ActivityResultLauncher is registered before calling launch().");
                    throw new IllegalStateException(stringBuilder.toString());
                }
                int code = ((Number) registeredCode).intValue();
                ArrayList launchedKeys = registry.d;
                // key goes into registry.d before the call, so it is already listed while
                // registry.b runs.
                launchedKeys.add(key);
                // The Parcelable cast is inside the try, so a non-Parcelable input also takes key
                // back out of registry.d before the ClassCastException is rethrown. A null input
                // passes the cast.
                try {
                    registry.b(code, contract, (Parcelable) input);
                    return;
                } catch (Exception e) {
                    launchedKeys.remove(key);
                    throw e;
                }
            }
            default: {
                h_2 registry = this.registry;
                LinkedHashMap keyToRequestCode = registry.b;
                String key = this.key;
                Object registeredCode = keyToRequestCode.get(key);
                CameraCatalog contract = this.contract;
                if (registeredCode == null) {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("Attempting to launch an unregistered ActivityResultLauncher with contract ");
                    stringBuilder.append(contract);
                    stringBuilder.append(" and input ");
                    stringBuilder.append(input);
                    stringBuilder.append(". You must ensure the ActivityResultLauncher is registered before calling launch().");
                    throw new IllegalStateException(stringBuilder.toString());
                }
                int code = ((Number) registeredCode).intValue();
                ArrayList launchedKeys = registry.d;
                launchedKeys.add(key);
                try {
                    registry.b(code, contract, (Parcelable) input);
                    return;
                } catch (Exception e) {
                    launchedKeys.remove(key);
                    throw e;
                }
            }
        }
    }

    public void releaseKey() {
        this.registry.e(this.key);
    }
}
