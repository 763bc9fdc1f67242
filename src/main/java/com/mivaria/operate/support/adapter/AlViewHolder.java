package com.mivaria.operate.support.adapter;

import android.view.View;

import com.mivaria.operate.support.AlContext;

/**
 * A row of an {@link AlAdapter}: made with its no-argument constructor, inflates its layout,
 * keeps itself as the row's tag and binds a model to the row's views.
 */
public abstract class AlViewHolder<M> {

    public View inflate(int layout) {
        View view = AlContext.inflate(layout);
        // The tag lets the holder be taken back from the row view. It is set before findViews
        // runs.
        view.setTag(this);
        findViews(view);
        return view;
    }

    public abstract void findViews(View view);

    public abstract void bind(int position, M model);
}
