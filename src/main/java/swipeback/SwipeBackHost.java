/*
 * Contract for a screen that can toggle swipe-back and exposes its fragment container, fragment
 * manager and view model store owner.
 */
package swipeback;

import androidx.fragment.app.FragmentContainerView;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelStoreOwner;

public interface SwipeBackHost {
    boolean isSwipeEnabled();

    void setSwipeEnabled(boolean enabled);

    int getContainerId();

    FragmentManager getFragmentManager();

    ViewModelStoreOwner getViewModelStoreOwner();

    FragmentContainerView getContainerView();
}
