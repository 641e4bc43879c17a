/*
 * Generic BaseAdapter using view holders. getView calls onCreateViewHolder only when no recycled
 * view is offered and stores the holder in the view's tag. On reuse it takes the holder back from
 * the tag, and bindViewHolder then fills it for the position. Subclasses supply the layout and
 * binding; setData supplies the list.
 */
package me.vallavel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * List adapter over a list of items whose rows keep their views in a ViewHolder.
 */
public abstract class HolderAdapter<T, VH extends HolderAdapter.ViewHolder> extends BaseAdapter {

    private final LayoutInflater mInflater;
    private List<T> mData;

    public HolderAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    /**
     * A null list shows no rows.
     */
    public void setData(List<T> data) {
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData != null ? mData.size() : 0;
    }

    @Override
    public T getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so an item's id changes when items before it are added or
        // removed.
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        VH holder;
        if (convertView == null) {
            holder = onCreateViewHolder(mInflater);
            convertView = holder.itemView;
            // The tag is how a recycled view finds its holder again; the unchecked cast below
            // holds because every row view is made here.
            convertView.setTag(holder);
        } else {
            holder = (VH) convertView.getTag();
        }
        // Runs for new and recycled rows alike, so bindViewHolder must set every view it uses, or
        // a recycled row keeps values from its earlier item.
        bindViewHolder(holder, position);
        return convertView;
    }

    protected abstract VH onCreateViewHolder(LayoutInflater inflater);

    protected abstract void bindViewHolder(VH holder, int position);

    public static class ViewHolder {

        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }
}
