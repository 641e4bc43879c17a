/*
 * BaseAdapter that leaves each row to its item: getView passes the inflater and the recycled view
 * to the IListItem at that position. getItemViewType returns the item's getType, so the list
 * offers a recycled row only to an item of the same type.
 */
package me.vallavel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * List adapter whose rows make their own views; each row's type is its view type.
 */
public class ListItemAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private List<IListItem> mData;

    public ListItemAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public void setData(List<IListItem> data) {
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData != null ? mData.size() : 0;
    }

    @Override
    public IListItem getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // getType must return a value from 0 to getViewTypeCount() minus 1, the range the list
        // view accepts for view types.
        return getItem(position).getType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItem(position).getView(mInflater, convertView);
    }
}
