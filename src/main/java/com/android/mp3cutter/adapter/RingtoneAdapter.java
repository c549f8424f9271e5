/*
 * Feeds a list of option items to a list view, with each row showing the item's icon and label. A
 * tap reports the row's index to an IndexListener, which is a no-op until setListener replaces it.
 */
package com.android.mp3cutter.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.mp3cutter.R;
import com.android.mp3cutter.callback.IndexListener;
import com.android.mp3cutter.model.OptionItem;

import java.util.ArrayList;

public class RingtoneAdapter extends BaseAdapter {
    ArrayList<OptionItem> ringtones=new ArrayList<>();
    IndexListener listener;

    public RingtoneAdapter(ArrayList<OptionItem> ringtones) {
        this.ringtones = ringtones;
        listener=new IndexListener() {
            @Override
            public void onIndex(int i) {

            }
        };
    }

    public void setListener(IndexListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return ringtones.size();
    }

    @Override
    public Object getItem(int i) {
        return ringtones.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row's index doubles as its id.
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        // Each call inflates a new row and fills its icon and label from the item at index i.
        View cell = LayoutInflater.from(viewGroup.getContext()).inflate( R.layout.set_ringtone_item, viewGroup, false);
        ImageView imageView=cell.findViewById(R.id.ivIcon);
        TextView textView=cell.findViewById(R.id.tvType);
        RadioButton radioButton=cell.findViewById(R.id.rbCheck);
        imageView.setImageResource(ringtones.get(i).getIconRes());
        textView.setText(ringtones.get(i).getLabel());
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports the index captured for this row.
                listener.onIndex(i);
            }
        });
        return cell;
    }
}
