/*
 * Adapts a list of Transactions to a ListView in TransactionsSentFragment, with one row per record
 * from the transactions item layout showing the transaction id and a numbered recipient name.
 * getView stores each row's looked-up TextViews in a ViewHolder in the view tag, so rows the
 * ListView recycles are rebound without inflating again. The list is held by reference, so changes
 * the caller makes to it appear on the next redraw.
 */
package org.elrazo.packmoney;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomTransactionsSendList extends BaseAdapter {

    /**
     * Supplies the LayoutInflater for new rows.
     */
    private TransactionsSentFragment context;

    ArrayList<Transactions> items;

    public CustomTransactionsSendList(TransactionsSentFragment context, ArrayList<Transactions> items) {

        super();
        this.context = context;
        this.items = items;
    }

    /* view holder class */
    public static class ViewHolder {

        TextView transid;
        TextView uid;
        TextView toname;
        TextView tonumber;
        TextView toservice;
        TextView toamount;
        TextView tofees;
        TextView tocurrency;
        TextView torates;
        TextView frcurrency;
        TextView toproof;
        TextView totimestamp;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        LayoutInflater layoutinflater = context.getLayoutInflater();

        // A recycled row already holds its ViewHolder in the tag, so only new rows are inflated
        // and searched.
        if (convertView == null) {

            holder = new ViewHolder();


            convertView = layoutinflater.inflate(R.layout.fragment_transactions_item, null, true);


            holder.transid = convertView.findViewById(R.id.transid);
            holder.toname = convertView.findViewById(R.id.toname);


            convertView.setTag(holder);
        } else {

            holder = (ViewHolder) convertView.getTag();
        }


        holder.transid.setText(items.get(position).getTransid()+"");
        // The row number is the record's id plus one, so a record with id 0 is shown as "1) "
        // followed by its recipient name.
        holder.toname.setText((items.get(position).getId()+1)+") "+items.get(position).getToname());


        return convertView;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed row index, not the Transactions record.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

}
