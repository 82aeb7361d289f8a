/*
 * Fetches the notices as a JSON array with Volley and lists them in a ListView. onCreateView
 * empties the list, shows a progress dialog the user cannot cancel, and starts the request. The
 * response listener closes the dialog, turns each object's id, title and details into an item,
 * then sets the adapter and a click listener that opens ReadNoticesFragment for the tapped notice.
 * On a network error it closes the dialog and shows NoDataFragment instead. Each request gets its
 * own queue, which either listener stops.
 */
package org.elrazo.packmoney;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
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

public class NoticesFragment extends Fragment {
    private ProgressDialog progressDialog;
    ListView listView;
    /**
     * Keeps a reference to this fragment for CustomItemList, because inside the anonymous
     * listeners `this` is the listener.
     */
    NoticesFragment activity = this;
    /**
     * Shared by the response and click listeners, so a list position is also an index into it.
     */
    ArrayList<items> items = new ArrayList<items>();
    RequestQueue queue;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_notices, container, false);
        listView = v.findViewById(R.id.noticesView);

        // The field outlives the view: coming back from ReadNoticesFragment reruns onCreateView on
        // the same instance. Without this, the notices would be listed twice.
        items.clear();

        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Fetching data...");
        // Only the two listeners close the dialog, so the screen stays blocked until an answer or
        // error arrives.
        progressDialog.setCancelable(false);
        progressDialog.show();

        getWebServiceResponseData();

        return v;
    }

    private void getWebServiceResponseData() {
        String url = "https://service.example/packmoney/scripts/script.notices.php";
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        queue.stop(); //one request a queue: its threads end with the answer
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();

                        // A JSONException midway keeps the items parsed before it. For example, if
                        // the third object lacks "details", the first two are still listed and the
                        // no_answer toast shows.
                        try {
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject object = response.getJSONObject(i);
                                items.add(new items(object.getString("id"), object.getString("title"),
                                        object.getString("details")));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(listView.getContext(), R.string.no_answer, Toast.LENGTH_LONG).show();
                        }

                        // Set even when no item was parsed, giving an empty list.
                        listView.setAdapter(new CustomItemList(activity, items));
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                Bundle data = new Bundle();
                                // Renaming any of these three keys means changing where the
                                // arguments are read.
                                data.putString("title", items.get(position).getItmTitle());
                                data.putString("notid", items.get(position).getId());
                                data.putString("descri", items.get(position).getItmDtls());

                                Fragment fragment = new ReadNoticesFragment();
                                fragment.setArguments(data);
                                // On the back stack, so back returns to the list, which then
                                // fetches again.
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
                // The error can arrive after the activity saved its state, where a plain commit
                // would throw IllegalStateException.
                getFragmentManager().beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .replace(R.id.mMainFrame, new NoDataFragment())
                        .addToBackStack(null)
                        .commitAllowingStateLoss();
            }
        });

        // Created before add, so the field is set by the time either listener calls queue.stop().
        queue = Volley.newRequestQueue(listView.getContext());
        queue.add(jsonArrayRequest);
    }
}
