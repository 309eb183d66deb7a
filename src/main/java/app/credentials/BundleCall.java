package app.credentials;

import android.os.Bundle;

import provider.ProviderClient;
import rpc.VoidL;

/**
 * R8-merged call holder; {@code kind} picks the job. Only kind 7 is in this build: a provider
 * {@code call(method, arg, extras)} on the helper-files provider, returning its Bundle.
 */
public final class BundleCall implements VoidL {
    public final Object first;
    public final Object second;
    public final Object third;
    public final int kind;

    public BundleCall(Object first, Object second, Object third, int kind) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.kind = kind;
    }

    @Override
    public Object run(ProviderClient provider) throws Exception {
        return provider.call((String) first, (String) second, (Bundle) third);
    }
}
