/*
 * Adapts a list of `items` records to a ListView owned by NoticesFragment, with one row per record
 * showing its id and title from the notices item layout. getView reuses recycled rows through a
 * ViewHolder kept in the row's tag, so it inflates the layout and looks up views only when the
 * ListView hands over no row to reuse. The list is held by reference, so the adapter shows
 * whatever the caller has put in it.
 */
package org.elrazo.packmoney;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomItemList extends BaseAdapter {

    /**
     * Supplies the LayoutInflater used to build every new row.
     */
    private NoticesFragment context;

    ArrayList<items> items;

    public CustomItemList(NoticesFragment context, ArrayList<items> items) {

        super();
        this.context = context;
        this.items = items;
    }

    /* view holder class */
    public static class ViewHolder {

        TextView itmId;
        TextView itmTitle;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        LayoutInflater layoutinflater = context.getLayoutInflater();

        // A recycled row already carries its holder in the tag, so inflation and findViewById run
        // once per row view rather than on every bind.
        if (convertView == null) {

            holder = new ViewHolder();


            convertView = layoutinflater.inflate(R.layout.fragment_notices_item, null, true);


            holder.itmId = convertView.findViewById(R.id.itmId);

            holder.itmTitle = convertView.findViewById(R.id.itmTitle);

            convertView.setTag(holder);
        } else {

            holder = (ViewHolder) convertView.getTag();
        }


        // Concatenating with an empty string turns the id into a CharSequence, so setText shows it
        // as text instead of reading a number as a string resource id.
        holder.itmId.setText(items.get(position).getId()+"");
        holder.itmTitle.setText(items.get(position).getItmTitle());

        return convertView;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed row index, not the record; code that needs the record reads the list
        // itself.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

}
