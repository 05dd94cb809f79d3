/*
 * Binds a list of Imoji objects to image-only cells, loading each thumbnail through ImojiApi with
 * a default drawable as placeholder. A ViewHolder kept in each cell's tag limits the ImageView
 * lookup to the first inflation.
 */
package com.cyneren.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.cyneren.R;
import com.jalvizo.imoji.sdk.Imoji;
import com.jalvizo.imoji.sdk.ImojiApi;

import java.util.List;

public class ImojiAdapter extends BaseAdapter {
    private List<Imoji> mImojis;
    private LayoutInflater mInflater;
    private Context mContext;

    public ImojiAdapter(Context context, List<Imoji> imojis) {
        mImojis = imojis;
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null list shows no cells.
        return mImojis != null ? mImojis.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mImojis.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only fresh cells are inflated; recycled ones carry their holder in the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater
                    .inflate(R.layout.layout_imoji_item, parent, false);

            holder.img = (ImageView) convertView.findViewById(R.id.imoji_img);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Imoji imoji = (Imoji) getItem(position);

        imoji.getTags();

        // The thumbnail is requested on each bind, and the placeholder drawable fills the cell
        // while this item's thumbnail loads, including in a recycled cell.
        ImojiApi
                .with(mContext)
                .loadThumb(imoji, null)
                .placeholder(R.drawable.ic_default_img)
                .into(holder.img);

        return convertView;
    }

    private class ViewHolder {
        ImageView img;
    }

}
