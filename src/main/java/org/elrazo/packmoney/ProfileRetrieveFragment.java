/*
 * Starts password recovery. It takes an email, posts it to the server's retrieve endpoint from a
 * background task, and on a success reply opens ProfileChangePassFragment with that email under
 * the "inmail" argument. As on the registration screen, a stored session redirects at once to
 * ProfileFragment. The shared progressDialog field is shown before the request and dismissed after
 * it. Server error messages are shown as toasts, and a reply that is not valid JSON shows
 * no_answer.
 */
package org.elrazo.packmoney;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileRetrieveFragment extends Fragment {

    private ProgressDialog progressDialog;
    private EditText inEmail;
    private Button uRet;

    private static final String URL = "https://app-server.example/packmoney/scripts/script.register.login.php";

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_profile_retrieve, container, false);
        getActivity().setTitle("USER RETRIEVE PASSWORD");
        // A logged-in user is sent to ProfileFragment instead; the transaction is added to the
        // back stack, so back returns here.
        if (SharedPrefManager.getInstance(getContext()).isLoggedIn()) {
            Fragment profile = new ProfileFragment();
            getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).replace(R.id.pMainFrame, profile).addToBackStack(null).commit();
        }
        inEmail = view.findViewById(R.id.inEmail);
        uRet = view.findViewById(R.id.uRet);
        uRet.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String inMail = inEmail.getText().toString();
                // Only blank input is rejected; any other text is sent exactly as typed, without
                // trimming or a format check.
                if (inMail.trim().equals(""))
                    Toast.makeText(v.getContext(), "E-MAIL ADDRESS IS REQUIRED", Toast.LENGTH_LONG).show();
                else {
                    retrieve(inMail);
                }
            }
        });
        return view;
    }

    private void retrieve(final String inmail) {
        class UserRetrieve extends AsyncTask<Void, Void, String> {

            @Override
            protected String doInBackground(Void... params) {
                RequestHandler requestHandler = new RequestHandler();
                HashMap<String, String> data = new HashMap<>();
                // The key is "uMail" with this capitalisation, unlike the "umail" key the signup
                // request uses; the server reads it under this exact name.
                data.put("uMail", inmail);
                return requestHandler.sendPostRequest("https://app-server.example/packmoney/scripts/script.register.login.php?type=retrieve", data);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Built from the fragment's context on the main thread before the request starts.
                // Dismissing it in onPostExecute depends on this field still holding the same
                // dialog.
                progressDialog = new ProgressDialog(getContext());
                progressDialog.setMessage("Wait a moment...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            protected void onPostExecute(String sr) {
                super.onPostExecute(sr);
                // The dialog is dismissed before the isAdded check so it cannot stay on screen
                // after the user has navigated away.
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                if (!isAdded())
                    return; //the user has gone on to another screen
                try {
                    // A null or malformed body throws JSONException and falls through to the
                    // catch, which shows no_answer.
                    JSONObject obj = new JSONObject(sr);
                    if (!obj.getBoolean("error")) {
                        Toast.makeText(getContext(), obj.getString("message"), Toast.LENGTH_LONG).show();
                        JSONObject userJson = obj.getJSONObject("user");
                        // The success reply must carry a complete user object: any missing key
                        // throws, and the catch then runs even though "error" was false.
                        final User u = new User(
                                userJson.getInt("uid"),
                                userJson.getString("uname"),
                                userJson.getString("gender"),
                                userJson.getString("byear"),
                                userJson.getString("bmonth"),
                                userJson.getString("bday"),
                                userJson.getString("umail"),
                                userJson.getString("uphone"),
                                userJson.getString("upass"),
                                userJson.getString("address"),
                                userJson.getString("city"),
                                userJson.getString("country"),
                                userJson.getString("profession"),
                                userJson.getString("code"),
                                userJson.getString("profile"),
                                userJson.getString("userv")
                        );
                        // Only the email is passed on to the next screen, under the argument key
                        // "inmail".
                        Bundle rtbundle = new Bundle();
                        rtbundle.putString("inmail", inmail);
                        Fragment retrieve = new ProfileChangePassFragment();
                        retrieve.setArguments(rtbundle);
                        // commitAllowingStateLoss avoids an IllegalStateException when the reply
                        // arrives after the activity has saved its state.
                        getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).replace(R.id.pMainFrame, retrieve).addToBackStack(null).commitAllowingStateLoss();
                    } else {
                        Toast.makeText(getContext(), obj.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                    Toast.makeText(getContext(), R.string.no_answer, Toast.LENGTH_LONG).show();
                }
            }
        }
        UserRetrieve ur = new UserRetrieve();
        ur.execute();
    }
}
