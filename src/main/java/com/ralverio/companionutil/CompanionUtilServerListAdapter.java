/*
 * Fills a list with one row per server: the row shows the server's name and, for statuses 1 and 2,
 * a status message. Layout, view and string IDs are resolved by name through
 * CompanionUtilResource, and rows are reused when the list passes back a recycled view.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class CompanionUtilServerListAdapter extends ArrayAdapter<CompanionUtilServerData> {

	public static final String TAG = "CompanionUtilServerListAdapter";

	/**
	 * Same list given to the superclass, so changes made through the adapter show up here and
	 * position matches what getView is asked for.
	 */
	public ArrayList<CompanionUtilServerData> mItems;

	public LayoutInflater mInflater;

	public Context mContext;

	/**
	 * @param context Context
	 * @param textViewResourceId resource ID passed to ArrayAdapter
	 * @param items server list
	 */
	public CompanionUtilServerListAdapter(Context context, int textViewResourceId, ArrayList<CompanionUtilServerData> items) {
		super(context, textViewResourceId, items);
		mItems = items;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
	}

	/**
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;

		// Inflates only when there is no recycled row. The false argument returns the row without
		// adding it to parent, which the list does itself.
		if (view == null) {
			view = mInflater.inflate(R_layout("companionutil_layout_column"), parent, false);
		}

		// A null entry leaves the row as inflated or recycled, so a reused row can still show the
		// last server's text.
		CompanionUtilServerData item = mItems.get(position);
		if (item != null)
		{
			CompanionUtilLogUtil.d(TAG, "getView pos=" + position + " item.getName=" + item.getName());

			TextView name = (TextView) view.findViewById(R_id("com_ralverio_companionutil_id_column_name"));
			name.setText(item.getName());

			TextView status = (TextView) view.findViewById(R_id("com_ralverio_companionutil_id_column_status"));
			// Only statuses 1 and 2 set text. Any other value clears the status text.
			switch (item.getStatus()) {
				case 1:
					status.setText(mContext.getResources().getString(R_string("com_ralverio_companionutil_msg_comp_running")));
					break;
				case 2:
					status.setText(mContext.getResources().getString(R_string("com_ralverio_companionutil_msg_comp_rest")));
					break;
				default:
					status.setText("");
					break;
			}
		}
		return view;
	}

    /**
     * Resolves IDs by name with the context from construction; a name that is not found gives 0
     * and a logged error.
     */
    public final int R_id(String key) {
        return CompanionUtilResource.getResourceId(mContext, "id", key);
    }

    public final int R_layout(String key) {
        return CompanionUtilResource.getResourceId(mContext, "layout", key);
    }

    public final int R_string(String key) {
        return CompanionUtilResource.getResourceId(mContext, "string", key);
    }
}
