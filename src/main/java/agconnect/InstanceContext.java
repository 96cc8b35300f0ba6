/*
 * Pairs an instance name with its Android Context, as handed to resolvers.
 */
package agconnect;

import android.content.Context;

public interface InstanceContext {
    String getName();

    Context getContext();
}
