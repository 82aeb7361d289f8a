/*
 * Sets a new password for the account whose e-mail comes in the "inmail" argument. The save button
 * checks the two fields. If they pass, an AsyncTask POSTs uMail and npass through RequestHandler
 * on a background thread. onPostExecute toasts the server's message and, on success, puts
 * ProfileLogFragment in pMainFrame. The progressDialog field is shared between onPreExecute, which
 * creates it, and onPostExecute, which closes it.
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

public class ProfileChangePassFragment extends Fragment {

    private ProgressDialog progressDialog;
    private EditText uPass, uPass2;
    private Button savePass;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_profile_change_pass, container, false);
        getActivity().setTitle("USER CHANGE PASSWORD");
        // Requires arguments holding "inmail", since getArguments() is null when none were set.
        // The value is captured by the click listener.
        final String inmail = getArguments().getString("inmail");

        uPass = view.findViewById(R.id.uPass);
        uPass2 = view.findViewById(R.id.uPass2);
        savePass = view.findViewById(R.id.savePass);
        savePass.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String npass = uPass.getText().toString();
                String npass2 = uPass2.getText().toString();
                // Only the emptiness check trims. A blank "  " is rejected, but "abc" and "abc "
                // count as different passwords and give the mismatch toast.
                if (npass.trim().equals("")) {
                    Toast.makeText(v.getContext(), "NEW PASSWORD IS REQUIRED", Toast.LENGTH_LONG).show();
                } else if (npass2.equals(npass)) {
                    changePass(inmail, npass);
                } else {
                    Toast.makeText(v.getContext(), "BOTH PASSWORDS DO NOT MATCH", Toast.LENGTH_LONG).show();
                }
            }
        });
        return view;
    }

    private void changePass(final String inmail, final String npass) {
        class UserChangePass extends AsyncTask<Void, Void, String> {

            @Override
            protected String doInBackground(Void... params) {
                RequestHandler requestHandler = new RequestHandler();
                HashMap<String, String> data = new HashMap<>();
                data.put("uMail", inmail);
                data.put("npass", npass);
                // Runs off the main thread, where Android forbids network calls.
                return requestHandler.sendPostRequest("https://app-server.example/packmoney/scripts/script.register.login.php?type=cpass", data);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(getContext());
                progressDialog.setMessage("Wait a moment...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            protected void onPostExecute(String sr) {
                super.onPostExecute(sr);
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                if (!isAdded())
                    return; //the user has gone on to another screen
                try {
                    // Any body that is not a JSON object, including what sendPostRequest returns
                    // on failure, lands in the catch and gives the no_answer toast.
                    JSONObject obj = new JSONObject(sr);
                    Toast.makeText(getContext(), obj.getString("message"), Toast.LENGTH_LONG).show();
                    // The message is toasted either way; only "error" false moves on to the login
                    // screen.
                    if (!obj.getBoolean("error")) {
                        Fragment login = new ProfileLogFragment();
                        // The answer can come after the activity saved its state, where commit
                        // would throw.
                        getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).replace(R.id.pMainFrame, login).addToBackStack(null).commitAllowingStateLoss();
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                    Toast.makeText(getContext(), R.string.no_answer, Toast.LENGTH_LONG).show();
                }
            }
        }
        UserChangePass ucp = new UserChangePass();
        ucp.execute();
    }
}
