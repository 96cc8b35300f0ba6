/*
 * Static facade over agcore.InstanceStore: initialize forwards the Context under a class lock, and
 * getInstance fetches the instance stored under the current name, defaulting when that name is
 * null.
 */
package agconnect;

import android.content.Context;
import android.util.Log;

public abstract class AGConnectInstance {

    public static AGConnectInstance getInstance() {
        String instance = agcore.InstanceStore.instanceName;
        if (instance == null) {
            instance = "DEFAULT_INSTANCE";
        }

        return agcore.InstanceStore.getInstance(instance);
    }

    public static synchronized void initialize(Context context) {
        Log.i("AGConnectInstance", "AGConnectInstance#initialize");
        agcore.InstanceStore.initialize(context);
    }

    public abstract Context getContext();
}
