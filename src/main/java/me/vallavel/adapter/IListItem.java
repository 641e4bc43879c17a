/*
 * A list row that reports its view type and builds or refills its own view.
 */
package me.vallavel.adapter;

import android.view.LayoutInflater;
import android.view.View;

public interface IListItem {

    public int getType();

    View getView(LayoutInflater inflater, View view);

}
