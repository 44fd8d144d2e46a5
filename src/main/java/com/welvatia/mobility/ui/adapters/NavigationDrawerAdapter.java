/*
 * Feeds the navigation drawer's list, with rows showing each NavigationItem's title and an icon
 * fetched asynchronously by DownloadBitmapCommand. The item list is taken from the drawer
 * fragment's model at construction and can be swapped with setItems. Recycled rows are cleared
 * before binding. The ImageView's tag holds the icon URL, so a late download lands only on a row
 * still showing that icon.
 */
package com.welvatia.mobility.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvatia.mobility.R;
import com.welvatia.mobility.networking.DownloadBitmapCommand;
import com.welvatia.mobility.ui.fragments.resource.NavigationDrawerFragment;
import com.welvatia.mobility.ui.models.navigation.NavigationItem;

import java.util.List;

public class NavigationDrawerAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<NavigationItem> items;
    private NavigationDrawerFragment frag;

    public NavigationDrawerAdapter(NavigationDrawerFragment frag) {
        this.frag = frag;
        items = frag.getModel().getItems();
        inflater = (LayoutInflater) frag.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        // A null list counts as empty, so the list shows no rows instead of failing.
        return items != null ? items.size() : 0;
    }

    public NavigationItem getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        // The position doubles as the id, so an item keeps its id only while the list order stays
        // the same.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        NavigationItem navigationItem = items.get(position);

        RelativeLayout layout = (RelativeLayout) convertView;
        if (convertView == null) {
            layout = (RelativeLayout) inflater.inflate(R.layout.nav_menu_child_row, null);
        }

        TextView tv = (TextView) layout.findViewById(R.id.label);
        tv.setText(null);
        tv.setText(navigationItem.getTitle());

        final ImageView imageView = (ImageView) layout.findViewById(R.id.icon);
        // Cleared first so a recycled row never briefly shows the previous item's icon, and stays
        // blank when there is no icon or the download fails.
        imageView.setImageDrawable(null);

        final String iconUrl = navigationItem.getIcon();
        // A recycled row keeps only the icon of the item it shows now.
        imageView.setTag(iconUrl);
        if (iconUrl != null) {
            DownloadBitmapCommand cmd =
                    new DownloadBitmapCommand(iconUrl, new DownloadBitmapCommand.OnBitmapDownloadHandler() {
                        public void onBitmapDownloaded(Bitmap result) {
                            if (!iconUrl.equals(imageView.getTag())) {
                                return;
                            }
                            // The view's resources, as the drawer may have left its activity by now.
                            Drawable d = new BitmapDrawable(imageView.getResources(), result);
                            imageView.setImageDrawable(d);
                            imageView.setVisibility(View.VISIBLE);
                        }

                        public void onBitmapDownloadFailure(String url) {
                            // not handling
                        }
                    });
            cmd.execute();
        }

        return layout;
    }

    public void setItems(List<NavigationItem> items) {
        // Only swaps the reference; the list redraws when notifyDataSetChanged is called.
        this.items = items;
    }
}
