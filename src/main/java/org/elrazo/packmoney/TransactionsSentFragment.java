/*
 * Lists the transactions the logged-in user sent, fetched from a web service. onCreateView empties
 * the previous rows, shows a progress dialog the user cannot dismiss and starts the request. The
 * success callback builds one Transactions row per JSON object, sets an adapter over them and
 * wires a click that opens TransactionReadFragment with that row's values; the error callback
 * replaces the screen with NoDataFragment. The rows, the dialog and the queue are fields shared by
 * onCreateView and both callbacks, which Volley runs on the main thread.
 */
package org.elrazo.packmoney;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionsSentFragment extends Fragment {
    ListView listView;
    private ProgressDialog progressDialog;
    /**
     * This fragment itself, passed to the list adapter.
     */
    TransactionsSentFragment activity = this;
    String responseText;
    /**
     * Kept for the fragment's whole life, so it outlives each view; it is emptied in onCreateView
     * before every fetch.
     */
    ArrayList<Transactions> items = new ArrayList<Transactions>();
    /**
     * Set right before the request is added, so both callbacks find it assigned when they stop it.
     */
    RequestQueue reqQueue;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_transactions_sent, container, false);

        // The stored user's id goes into the u parameter of the request.
        int uid = SharedPrefManager.getInstance(getContext()).getUser().getuId();

        listView = view.findViewById(R.id.sentView);
        // Popping back from the detail screen recreates this view and fetches again; clearing here
        // keeps rows from being listed twice.
        items.clear();

        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Fetching data...");
        // The dialog stays up until the response or the error callback dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();

        getWebServiceResponseData(uid);

        return view;
    }

    private void getWebServiceResponseData(int uid) {
        // type=S asks for sent transactions; the received list uses type=R with its own layout and
        // adapter.
        String serverUrl = "https://app.example/packmoney/scripts/script.transactions.drafts.php?type=S&u=" + uid;
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(serverUrl,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        reqQueue.stop(); //one request a queue: its threads end with the answer
                        Log.d("Constraints", response.toString());

                        if (progressDialog.isShowing())
                            progressDialog.dismiss();

                        Log.d("Constraints","data:" + responseText);
                        try {
                            // With an empty array no rows are added, and the adapter is still set,
                            // so the list shows empty.
                            for (int i = 0; i < response.length(); i++) {
                                //create calling of variables
                                JSONObject objResponse = response.getJSONObject(i);

                                // transid has to be a JSON number or getInt throws JSONException;
                                // any missing key makes getString throw as well.
                                String transid      = String.valueOf(objResponse.getInt("transid"));
                                String uid          = objResponse.getString("uid");
                                String act          = objResponse.getString("act");

                                String toname       = objResponse.getString("toname");
                                String tonumber     = objResponse.getString("tonumber");
                                // JSON keys service, amt1, fees, curr1, rates and curr2 map to
                                // toservice, toamount, tofees, tocurrency, torates and frcurrency.
                                String toservice    = objResponse.getString("service");
                                String toamount     = objResponse.getString("amt1");
                                String tofees       = objResponse.getString("fees");
                                String tocurrency   = objResponse.getString("curr1");

                                String torates      = objResponse.getString("rates");
                                String frcurrency   = objResponse.getString("curr2");

                                String toproof      = objResponse.getString("proof");
                                String totimestamp  = objResponse.getString("timestamp");
                                String tostatus     = objResponse.getString("status");
                                String tobservation = objResponse.getString("observation");

                                Log.d("Constraints","id:" + i);
                                Log.d("Constraints","tonumber:" + tonumber);

                                // Row index i is stored as the id; arguments must match the
                                // constructor's positional order.
                                Transactions r = new Transactions(i,
                                        transid,
                                        act,
                                        uid,
                                        toname,
                                        tonumber,
                                        toservice,
                                        toamount,
                                        tofees,
                                        tocurrency,
                                        torates,
                                        frcurrency,
                                        toproof,
                                        totimestamp,
                                        tostatus,
                                        tobservation);
                                items.add(r);
                            }
                        } catch (JSONException e) {
                            // One malformed row stops the loop; rows parsed before it remain in
                            // items and are still shown, with a toast.
                            e.printStackTrace();
                            Toast.makeText(listView.getContext(), R.string.no_answer, Toast.LENGTH_LONG).show();
                        }
                        CustomTransactionsSendList adapter = new CustomTransactionsSendList(activity, items);
                        listView.setAdapter(adapter);
                        //declare a listener to click item list
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                TransactionReadFragment readFragment = new TransactionReadFragment();

                                Bundle args = new Bundle();
                                // The fourteen keys TransactionReadFragment reads; act is left
                                // out.
                                args.putString("transid", items.get(position).getTransid());
                                args.putString("uid", items.get(position).getUid());
                                args.putString("toname", items.get(position).getToname());
                                args.putString("tonumber", items.get(position).getTonumber());
                                args.putString("toservice", items.get(position).getToservice());
                                args.putString("toamount", items.get(position).getToamount());
                                args.putString("tofees", items.get(position).getTofees());
                                args.putString("tocurrency", items.get(position).getTocurrency());
                                args.putString("torates", items.get(position).getTorates());
                                args.putString("frcurrency", items.get(position).getFrcurrency());
                                args.putString("toproof", items.get(position).getToproof());
                                args.putString("totimestamp", items.get(position).getTotimestamp());
                                args.putString("tostatus", items.get(position).getTostatus());
                                args.putString("tobservation", items.get(position).getTobservation());

                                readFragment.setArguments(args);
                                FragmentManager fm = getFragmentManager();
                                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                                // The back stack entry lets back return here, where the rebuilt
                                // view triggers a fresh fetch.
                                fragmentTransaction.replace(R.id.tMainFrame, readFragment);
                                fragmentTransaction.addToBackStack(null);
                                fragmentTransaction.commit();
                            }
                        });
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        reqQueue.stop(); //one request a queue: its threads end with the answer
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        if (!isAdded())
                            return; //the user has gone on to another screen

                        FragmentManager fm = getFragmentManager();
                        FragmentTransaction fragmentTransaction = fm.beginTransaction();
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        fragmentTransaction.replace(R.id.tMainFrame, new NoDataFragment());
                        fragmentTransaction.addToBackStack(null);
                        // commitAllowingStateLoss keeps a late error, arriving after the activity
                        // saved its state, from throwing the IllegalStateException that commit
                        // would raise.
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                }
        );
        // A separate queue is made for each fetch from the list view's context; the request goes
        // out only once it is added.
        reqQueue = Volley.newRequestQueue(listView.getContext());
        reqQueue.add(jsonArrayRequest);
    }
}
