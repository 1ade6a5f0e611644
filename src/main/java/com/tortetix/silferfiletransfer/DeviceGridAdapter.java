/*
 * Binds a list of discovered peers to grid cells. Each cell shows the peer's name, an icon picked
 * from its model code and address, and a background color set by whether the peer carries extra
 * data. The list passed to the constructor is kept in devices, and getItem, getCount and getView
 * read that field directly, so they follow whatever list it currently holds. getView reuses cell
 * views through a ViewHolder stored as the view's tag.
 */
package com.tortetix.silferfiletransfer;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public final class DeviceGridAdapter extends ArrayAdapter {
    public List<DeviceDiscover.Peer> devices;

    /**
     * ViewHolder class to cache view references.
     */
    static final class ViewHolder {
        ImageView icon;
        TextView name;
    }

    public DeviceGridAdapter(Context context, List<DeviceDiscover.Peer> content) {
        super(context, R.layout.adapter_wifi_direct_pers, content);
        this.devices = content;
    }

    @Override
    public final Object getItem(int position) {
        return this.devices.get(position);
    }

    @Override
    public final int getCount() {
        return this.devices.size();
    }

    @Override
    public final long getItemId(int position) {
        // Position doubles as the id, so an id follows the slot, not the peer, when the list is
        // reordered.
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        try {
            ViewHolder holder;
            DeviceDiscover.Peer item = this.devices.get(position);
            // A null convertView means no recycled cell is available: inflate one, look up its two
            // child views once and keep them in the tag so later reuse skips findViewById.
            if (rowView == null) {
                rowView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_wifi_direct_pers, null);
                holder = new ViewHolder();
                holder.icon = (ImageView) rowView.findViewById(R.id.iv_photo);
                holder.name = (TextView) rowView.findViewById(R.id.tv_name);
                rowView.setTag(holder);
                if (Build.VERSION.SDK_INT < 12) {
                }
            } else {
                // A recycled cell already carries a holder; every value set below is overwritten,
                // so nothing of its previous peer stays visible.
                holder = (ViewHolder) rowView.getTag();
            }
            // Attaches the peer to the icon view so code holding that view can get back the peer
            // it shows.
            holder.icon.setTag(item);
            holder.name.setText(item.name);
            // The model code picks the icon family. Within a known code, an ip starting with http
            // selects the web variant, and a null or other ip selects the plain one; for example,
            // code 1 with an ip beginning with http gives web_android. A null deviceModel throws
            // here and ends in the catch block.
            if (item.deviceModel.equals("0")) {
                if (item.ip == null || !item.ip.startsWith("http")) {
                    holder.icon.setImageResource(R.drawable.windows);
                } else {
                    holder.icon.setImageResource(R.drawable.web_windows);
                }
            } else if (item.deviceModel.equals("1")) {
                if (item.ip == null || !item.ip.startsWith("http")) {
                    holder.icon.setImageResource(R.drawable.android);
                } else {
                    holder.icon.setImageResource(R.drawable.web_android);
                }
            } else if (item.deviceModel.equals("2")) {
                if (item.ip == null || !item.ip.startsWith("http")) {
                    holder.icon.setImageResource(R.drawable.apple);
                } else {
                    holder.icon.setImageResource(R.drawable.web_apple);
                }
            } else if (item.deviceModel.equals("3")) {
                if (item.ip == null || !item.ip.startsWith("http")) {
                    holder.icon.setImageResource(R.drawable.linux);
                } else {
                    holder.icon.setImageResource(R.drawable.web_linux);
                }
            } else {
                // Any other code gets the windows icon, whatever the ip.
                holder.icon.setImageResource(R.drawable.windows);
            }
            // Both branches set a color so a recycled cell never keeps the previous peer's
            // background.
            if (item.extra != null) {
                rowView.setBackgroundColor(MyApplication.instance.getResources().getColor(R.color.c179));
            } else {
                rowView.setBackgroundColor(MyApplication.instance.getResources().getColor(R.color.c204));
            }
        } catch (Exception e) {
            // Any failure is reported and the cell is returned as far as it was bound; if the
            // failure came before inflation, that is convertView as passed in.
            MyApplication.reportException(e, "Ad_wifi_direct_peers getView");
        }
        return rowView;
    }
}
