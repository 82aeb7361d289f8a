/*
 * Lists the logged-in user's draft transactions. onCreateView clears the list, shows a blocking
 * progress dialog and asks for the drafts as a JSON array through a fresh Volley queue. The
 * success listener turns each array element into a Transactions record, binds the list to a
 * CustomTransactionsList adapter, and installs a click handler that passes the chosen record's
 * fields as string arguments to DraftReadFragment. The error listener swaps in NoDataFragment. The
 * items list is shared with the adapter and the click handler, and records are added to it only
 * before the adapter is created.
 */
package org.elrazo.packmoney;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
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

public class DraftsFragment extends Fragment {
    /**
     * Created in onCreateView and dismissed by whichever listener answers; it is not cancelable,
     * so the screen stays blocked until the request ends.
     */
    private ProgressDialog progressDialog;
    ListView listView;
    String responseText;
    /**
     * Holds this fragment for the adapter, because inside the anonymous listeners this refers to
     * the listener.
     */
    DraftsFragment activity = this;
    /**
     * Cleared on each onCreateView, so returning to this screen does not add a second copy of the
     * drafts.
     */
    ArrayList<Transactions> items = new ArrayList<Transactions>();
    /**
     * Created just before the request is added and stopped from both listeners.
     */
    RequestQueue queue;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_drafts, container, false);
        // The numeric user id from the saved session selects whose drafts are fetched.
        int id = SharedPrefManager.getInstance(getContext()).getUser().getuId();
        listView =v.findViewById(R.id.draftView);

        items.clear();

        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Fetching data...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        getWebServiceResponseData(id);

        return v;
    }

    private void getWebServiceResponseData(int id) {
        // The user id is appended as the u query parameter.
        String url = "https://service.example/packmoney/scripts/script.transactions.drafts.php?type=D&u="+id;
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        queue.stop(); //one request a queue: its threads end with the answer
                        Log.d("Constraints",response.toString());
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        Log.d("Constraints", "data:" + responseText);


                        try {
                            // Each element must carry every key read below. A missing key, or a
                            // transid that is not a number, ends the loop with the records parsed
                            // so far and shows the no_answer toast.
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject object = response.getJSONObject(i);
                                String transid = String.valueOf(object.getInt("transid"));
                                String uid = object.getString("uid");
                                String act = object.getString("act");
                                String toname = object.getString("toname");
                                String tonumber = object.getString("tonumber");
                                String toservice = object.getString("service");
                                String toamount = object.getString("amt1");
                                String tofees = object.getString("fees");
                                String tocurrency = object.getString("curr1");
                                String torate = object.getString("rates");
                                String frcurrency = object.getString("curr2");
                                String toproof = object.getString("proof");
                                String totimestamp = object.getString("timestamp");
                                String tostatus = object.getString("status");
                                String tobservation = object.getString("observation");


                                Log.d("Constraints", "id:" + i);
                                Log.d("Constraints", "tonumber:" + tonumber);

                                // The loop index i becomes the record id, which the adapter shows
                                // plus one as the row number.
                                Transactions item = new Transactions(i, transid, act, uid, toname, tonumber, toservice,
                                        toamount, tofees, tocurrency, torate, frcurrency, toproof, totimestamp, tostatus,
                                        tobservation);
                                items.add(item);

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(listView.getContext(), R.string.no_answer, Toast.LENGTH_LONG).show();
                        }

                        // The adapter is built even after a parse error, so the records added
                        // before it are still listed.
                        CustomTransactionsList adapter = new CustomTransactionsList(activity, items);

                        listView.setAdapter(adapter);
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                Fragment fragment;
                                Bundle data;
                                fragment = new DraftReadFragment();
                                data = new Bundle();
                                // Every field is passed as a string under the keys
                                // DraftReadFragment reads back.
                                data.putString("transid", items.get(position).getTransid());
                                data.putString("uid", items.get(position).getUid());
                                data.putString("toname", items.get(position).getToname());
                                data.putString("tonumber", items.get(position).getTonumber());
                                data.putString("toservice", items.get(position).getToservice());
                                data.putString("toamount", items.get(position).getToamount());
                                data.putString("tofees", items.get(position).getTofees());
                                data.putString("tocurrency", items.get(position).getTocurrency());
                                data.putString("torates", items.get(position).getTorates());
                                data.putString("frcurrency", items.get(position).getFrcurrency());
                                data.putString("toproof", items.get(position).getToproof());
                                data.putString("totimestamp", items.get(position).getTotimestamp());
                                data.putString("tostatus", items.get(position).getTostatus());
                                data.putString("tobservation", items.get(position).getTobservation());
                                fragment.setArguments(data);
                                // Added to the back stack, so Back recreates this view, which
                                // clears items and fetches the drafts again.
                                getFragmentManager().beginTransaction()
                                        .replace(R.id.mMainFrame, fragment)
                                        .addToBackStack(null)
                                        .commit();
                            }
                        });

                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop(); //one request a queue: its threads end with the answer
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                if (!isAdded())
                    return; //the user has gone on to another screen
                // commitAllowingStateLoss lets the swap happen even after the activity has saved
                // its state.
                getFragmentManager().beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .replace(R.id.mMainFrame, new NoDataFragment())
                        .addToBackStack(null)
                        .commitAllowingStateLoss();
            }
        });

        // Each call builds its own queue from the list view's context, and both listeners stop it
        // once the answer arrives.
        queue = Volley.newRequestQueue(listView.getContext());
        queue.add(jsonArrayRequest);
    }


}
