package swipeback;

import androidx.fragment.app.FragmentContainerView;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.f0_2;

/**
 * What a swipe-back host exposes: the swipe toggle, the fragment container and its managers.
 */
public interface SwipeBackHost {
    boolean isSwipeEnabled();

    void setSwipeEnabled(boolean z);

    int getContainerId();

    FragmentManager getFragmentManager();

    f0_2 getViewModelStoreOwner();

    FragmentContainerView getContainerView();
}
