/*
 * Singleton that broadcasts an updated User to every registered listener in the order they were
 * added. The list is created with the first getInstance call. add does nothing while the list is
 * null, and remove and notify also do nothing while it is empty.
 */
package com.velrorio.yicfjmmy.listener;

import com.velrorio.yicfjmmy.model.User;

import java.util.ArrayList;
import java.util.List;

public class UserDataChangeListener {

    public interface OnUserDataChangeListener {
        void onUserDataChanged(User user);
    }

    private static UserDataChangeListener mChangeListener;

    private static List<OnUserDataChangeListener> mOnChangeListeners;

    public static UserDataChangeListener getInstance() {
        if (mChangeListener == null) {
            mChangeListener = new UserDataChangeListener();
            mOnChangeListeners = new ArrayList<UserDataChangeListener.OnUserDataChangeListener>();
        }
        return mChangeListener;
    }

    public void addOnUserDataChangeListener(OnUserDataChangeListener l) {
        if (mOnChangeListeners != null) {
            // Duplicates are allowed and a null listener can be added; notifyDataChanged skips
            // null entries.
            mOnChangeListeners.add(l);
        }
    }

    public void removeOnUserDataChangeListener(OnUserDataChangeListener l) {
        if (mOnChangeListeners != null && mOnChangeListeners.size() > 0) {
            mOnChangeListeners.remove(l);
        }
    }

    public void notifyDataChanged(User user) {
        // A null user is never broadcast, so listeners always receive a non-null User.
        if (user != null && mOnChangeListeners != null && mOnChangeListeners.size() > 0) {
            for (OnUserDataChangeListener l : mOnChangeListeners) {
                if (l != null) {
                    l.onUserDataChanged(user);
                }
            }
        }
    }
}
