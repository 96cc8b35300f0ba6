package agconnect;

/**
 * Loading this class first runs agcore.Initializer's static initialization by reading its field.
 */
public abstract class ServiceHolder {

    static {
        // reading the field makes sure the class is initialized
        Object loaded = agcore.Initializer.instance;
    }

    public interface Callback {
        void execute();
    }
}
