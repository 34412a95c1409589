/*
 * Abstract fragment base that turns hide and show transitions from onHiddenChanged into calls to
 * the subclass's show() or hide(), recording the state in isvisible first; reset, updateUi,
 * moreSet and eqPass are empty hooks that subclasses may override.
 */
package com.zennobex.dk206_view.View;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {
    protected boolean isvisible = false;

    public BaseFragment() {
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    public abstract void show();

    public abstract void hide();

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            isvisible = true;
            show();
        } else {
            isvisible = false;
            hide();
        }
    }

    public void reset() {
        //默认重置

    }

    public void updateUi() {
    }

    public void moreSet(){
    }

    public void eqPass() {

    }

}
