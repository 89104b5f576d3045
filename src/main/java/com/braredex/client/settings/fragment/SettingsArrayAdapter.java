/*
 * Turns SettingItem entries into list rows, showing each title and, when set, its icon tinted with
 * its color; it starts with an empty list that callers fill through add().
 */
package com.braredex.client.settings.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.braredex.client.R;

import java.util.ArrayList;

public class SettingsArrayAdapter extends ArrayAdapter<SettingItem> {

    private final Context context;

    public SettingsArrayAdapter(Context context) {
        // The -1 layout id goes unused, as getView inflates item_settings itself.
        super(context, -1, new ArrayList<>());
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.item_settings, parent, false);
        SettingItem item = getItem(position);
        TextView title = rowView.findViewById(R.id.setting);
        ImageView icon = rowView.findViewById(R.id.settingIcon);
        title.setText(item.getTitle());
        // The tint is applied only together with an icon; with no icon id the row keeps the
        // layout's default image.
        if (item.getIconId() != null) {
            icon.setImageResource(item.getIconId());
            if (item.getIconColor() != null) {
                icon.setColorFilter(ContextCompat.getColor(context, item.getIconColor()));
            }
        }
        return rowView;
    }
}
