package rpc;

import provider.ProviderClient;

/** One call on a content provider that {@link ProviderClient#call} holds acquired; returns its result. */
public interface VoidL {
    Object run(ProviderClient provider) throws Exception;
}
