/*
 * Feeds the chooser's ListView with the resolved UPI activities, one row per list entry, showing
 * each app's label and icon. Rows are recycled through an AppViewHolder kept in the view tag. Item
 * ids equal positions, so a click position indexes the caller's list directly.
 */
package com.dorlera.cashfreesdk.ui.upi;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlera.cashfreesdk.R;

import java.util.List;

/**
 * Adapter class to populate UPI apps
 */
public class UpiAppListAdapter extends BaseAdapter {

    private List<ResolveInfo> apps = null;
    private Context context = null;

    UpiAppListAdapter(Context context, List<ResolveInfo> apps, Bundle params) {
        super();
        this.context = context;
        // The list is kept by reference, so rows follow the caller's sorted order.
        this.apps = apps;
    }

    public int getCount() {
        return apps.size();
    }

    public Object getItem(int position) {
        return apps.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        AppViewHolder viewHolder = null;
        LayoutInflater inflater = null;

        // Inflation and view lookups happen only for fresh rows. Recycled rows reuse the holder
        // stored in their tag.
        if (convertView == null) {
            inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.item_upi_list, parent, false);

            viewHolder = new AppViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (AppViewHolder) convertView.getTag();
        }

        ResolveInfo appInfo = apps.get(position);
        // The label is padded with leading spaces to indent it from the icon.
        viewHolder.appName.setText(String.format(
                "       %s", this.context.getPackageManager().getApplicationLabel(appInfo.activityInfo.applicationInfo)));
        viewHolder.logoIcon.setImageDrawable(appInfo.loadIcon(this.context.getPackageManager()));
        return convertView;
    }

    class AppViewHolder {
        TextView appName;
        ImageView logoIcon;

        AppViewHolder(View row) {
            appName = row.findViewById(R.id.appName);
            logoIcon = row.findViewById(R.id.logoIcon);
            row.findViewById(R.id.upiListItem);

        }

    }

}
