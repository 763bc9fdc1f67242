/*
 * Lets a subclass name a layout and set up its views in initView. A layout id of 0 inflates no
 * view. The framework then skips onViewCreated, so onActivityCreated makes the initView call
 * instead. rootView is what ties the two paths together, so that the hook runs once per view
 * setup.
 */
package com.mivaria.operate.support.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A fragment with a layout (none for 0) and an {@link #initView()} hook run once the view exists.
 */
public abstract class AbsFragment extends Fragment {
    public View rootView;

    public abstract int getLayoutId();

    public abstract void initView();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layout = getLayoutId();
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = layout == 0 ? null : inflater.inflate(layout, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A null rootView means onViewCreated never ran for a view, so this is the only initView
        // call. With a view, the hook already ran and is skipped here.
        if (rootView == null) {
            initView();
        }
    }

    /** Removes this fragment and finishes its {@link AbsActivity} host. */
    public void removeSelf() {
        FragmentActivity activity = getActivity();
        // Without a host, or once detached, there is nothing to remove. commitAllowingStateLoss
        // still goes through after the host has saved its state.
        if (activity == null || !isAdded()) return;
        activity.getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        if (activity instanceof AbsActivity) {
            activity.finish();
        }
    }
}
