/*
 * List adapter that shows the List passed in, not a copy, building each row through a view holder
 * class created by reflection. An optional Prediction decides which rows are enabled; disabled
 * rows are dimmed and skipped when a default checked item is chosen. Checked state lives in the
 * AbsListView itself, and getView mirrors it onto a container view in each row. append() adds to
 * that same list and refreshes the views.
 */
package com.mivaria.operate.support.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.mivaria.operate.support.Prediction;
import com.mivaria.operate.support.Reflect;
import com.mivaria.operate.support.Res;

import java.util.List;

public class AlAdapter<M> extends BaseAdapter {
    public final AbsListView listView;

    // model
    public final List<M> items;

    // view
    public final int layoutRes;
    public final Class<? extends AlViewHolder<M>> holderClass;

    /**
     * Null means every item is enabled; otherwise an item is enabled only when test returns true.
     */
    public Prediction<M> enablePrediction;

    public AlAdapter(AbsListView listView, List<M> items, Class<? extends AlViewHolder<M>> holderClass, int layoutRes) {
        this.listView = listView;
        this.items = items;

        this.holderClass = holderClass;
        this.layoutRes = layoutRes;
    }

    public void setEnablePrediction(Prediction<M> prediction) {
        enablePrediction = prediction;
    }

    public void setItemChecked(int position) {
        listView.setItemChecked(position, true);
        notifyDataSetChanged();
    }

    /**
     * Checks the first item that is enabled and matches predicate, then stops; if none matches,
     * nothing changes. Unlike setItemChecked, this does not call notifyDataSetChanged.
     */
    public void setDefaultItem(Prediction<M> predicate) {
        for (int index = 0; index < items.size(); index++) {
            M item = items.get(index);
            if ((enablePrediction == null || enablePrediction.test(item)) && predicate.test(item)) {
                listView.setItemChecked(index, true);
                break;
            }
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public M getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so they shift when items are inserted or removed.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        return enablePrediction == null || enablePrediction.test(getItem(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AlViewHolder<M> holder = null;
        View result = convertView;

        // A new row creates its holder by reflection and lets it inflate the layout. A recycled
        // row reuses the holder found in its tag, but only if that holder has the expected type.
        // When no holder is obtained, the view is returned without binding.
        if (convertView == null) {
            holder = Reflect.newInstance(holderClass);
            if (holder != null) {
                result = holder.inflate(layoutRes);
            }
        } else {
            Object tag = convertView.getTag();
            if (holderClass.isInstance(tag)) {
                holder = holderClass.cast(tag);
            }
        }

        if (holder != null) {
            // Disabled rows are drawn at 80% opacity and set to disabled.
            result.setAlpha(isEnabled(position) ? 1f : 0.8f);
            result.setEnabled(isEnabled(position));

            // set container state if exist.
            boolean checked = ((AbsListView) parent).getCheckedItemPosition() == position;
            View container = result.findViewById(Res.id("thee_item_view_container"));
            if (null != container) {
                container.setSelected(checked);
            }

            holder.bind(position, getItem(position));
        }

        return result;
    }

    public void append(List<M> data) {
        // Adds to the list given to the constructor, so the caller's list gains the items too.
        items.addAll(data);
        notifyDataSetChanged();
    }

}
