/*
 * Global mutable map from string keys to resolvers that derive a string from an InstanceContext.
 */
package agconnect;

import java.util.HashMap;
import java.util.Map;

public final class ResolverRegistry {

    public static final Map<String, Resolver> resolvers = new HashMap<>();

    public interface Resolver {
        String resolve(InstanceContext instanceContext);

    }

}
