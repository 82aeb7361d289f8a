/*
 * Collects sign-up details from a form, checks them on the main thread, and posts them to the
 * server's signup endpoint from a background task. If SharedPrefManager already holds a session,
 * the fragment swaps itself for ProfileFragment in the pMainFrame container. A successful JSON
 * reply is turned into a User, stored through SharedPrefManager.userLogin, and the profile screen
 * is shown. Server error messages and unreadable replies are reported with a toast. The
 * progressDialog field is created in the task's onPreExecute and dismissed in its onPostExecute,
 * so those two callbacks work as a pair for each request.
 */
package org.elrazo.packmoney;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileRegFragment extends Fragment {

    /**
     * Shared by the background task's pre and post callbacks; it holds the dialog of the most
     * recent registration request.
     */
    private ProgressDialog progressDialog;
    private EditText uName, uEmail, uNumber, uPass, uPass2;
    private Spinner uServ;
    private Button regProf;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_profile_reg, container, false);
        // The stored session is checked before the form is wired, so a logged-in user goes
        // straight to the profile; addToBackStack(null) lets the back button return to this form.
        if (SharedPrefManager.getInstance(getContext()).isLoggedIn()) {
            Fragment profile = new ProfileFragment();
            getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).replace(R.id.pMainFrame, profile).addToBackStack(null).commit();
        }
        /* SERVICE SPINNER */
        final Spinner uService = view.findViewById(R.id.uService);
        // The choices come from the toService string-array resource, which SendActivity also uses
        // for its receiver-service spinner, so editing the array changes both lists.
        ArrayAdapter<String> adapterService = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.toService));
        adapterService.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        uService.setAdapter(adapterService);


        uName = view.findViewById(R.id.uName);
        uEmail = view.findViewById(R.id.uEmail);
        uNumber = view.findViewById(R.id.uNumber);
        uPass = view.findViewById(R.id.uPass);
        uPass2 = view.findViewById(R.id.uPass2);

        regProf = view.findViewById(R.id.regProf);
        regProf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All values are read when the button is clicked, so the latest edits are the ones
                // sent.
                String userName = uName.getText().toString();
                String userServ = uService.getSelectedItem().toString();
                String userNum = uNumber.getText().toString();
                String userMail = uEmail.getText().toString();
                String userPass = uPass.getText().toString();
                String userPass2 = uPass2.getText().toString();

                // Checks run in form order and stop at the first failure, so each click shows one
                // toast; for example, an empty name and an empty email together report only "NAME
                // REQUIRED". Fields are trimmed only for the emptiness test and are sent as typed.
                if (userName.trim().equals("")) {
                    Toast.makeText(v.getContext(), "NAME REQUIRED", Toast.LENGTH_LONG).show();
                } else if (userServ.trim().equals("")) {
                    Toast.makeText(v.getContext(), "CHOOSE THE SERVICE", Toast.LENGTH_LONG).show();
                } else if (userNum.trim().equals("")) {
                    Toast.makeText(v.getContext(), "PHONE NUMBER REQUIRED", Toast.LENGTH_LONG).show();
                } else if (userMail.trim().equals("")) {
                    Toast.makeText(v.getContext(), "E-MAIL ADDRESS REQUIRED", Toast.LENGTH_LONG).show();
                } else if (userPass.trim().equals("")) {
                    Toast.makeText(v.getContext(), "PASSWORD REQUIRED", Toast.LENGTH_LONG).show();
                } else if (userPass2.equals(userPass)) {
                    registerUser(userName, userServ, userNum, userMail, userPass);
                } else {
                    Toast.makeText(v.getContext(), "BOTH PASSWORDS DO NOT MATCH", Toast.LENGTH_LONG).show();
                }
            }
        });

        return view;
    }

    /**
     * The parameters are final so the local task class can capture them and use them on the worker
     * thread.
     */
    private void registerUser(final String uname, final String uservice, final String unumber, final String umail, final String upass) {
        // The local class keeps a reference to the enclosing fragment; the annotation silences the
        // lint warning about that.
        @SuppressLint("StaticFieldLeak")
        class RegisterUser extends AsyncTask<Void, Void, String> {
            private ProgressBar progressBar;

            @Override
            protected String doInBackground(Void... params) {
                RequestHandler requestHandler = new RequestHandler();
                // The map keys become the POST field names the server reads, so renaming one
                // changes the request.
                HashMap<String, String> data = new HashMap<>();
                data.put("uname", uname);
                data.put("uservice", uservice);
                data.put("unumber", unumber);
                data.put("umail", umail);
                data.put("upass", upass);
                // The response body returned here is handed to onPostExecute as sr.
                return requestHandler.sendPostRequest("https://app-server.example/packmoney/scripts/script.register.login.php?type=signup", data);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Runs on the main thread before doInBackground starts, while getContext() still
                // refers to the hosting activity.
                progressDialog = new ProgressDialog(getContext());
                progressDialog.setMessage("Wait a moment...");
                // Not cancelable, so the user cannot close it and submit the form again while the
                // request is running.
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            protected void onPostExecute(String sr) {
                super.onPostExecute(sr);
                // The dialog is closed before the isAdded check so that it does not stay on screen
                // after the fragment has left.
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                if (!isAdded())
                    return; //the user has gone on to another screen
                try {
                    // A null or non-JSON body throws JSONException here, and the catch below shows
                    // the no_answer string.
                    JSONObject obj = new JSONObject(sr);
                    // The "error" key must be present; a reply without it also throws and reaches
                    // the catch.
                    if (!obj.getBoolean("error")) {
                        Toast.makeText(getContext(), obj.getString("message"), Toast.LENGTH_LONG).show();
                        JSONObject userJson = obj.getJSONObject("user");
                        // Every listed key must exist in the "user" object, or the JSONException
                        // aborts before anything is stored. The argument order (code before
                        // profile) follows User's constructor, the same order
                        // SharedPrefManager.getUser uses.
                        User u = new User(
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
                        // Once this is stored, isLoggedIn returns true, so opening this fragment
                        // again redirects to the profile.
                        SharedPrefManager.getInstance(getContext()).userLogin(u);
                        Fragment profile = new ProfileFragment();
                        // commitAllowingStateLoss is used because this callback can arrive after
                        // the activity has saved its state, where a plain commit throws
                        // IllegalStateException.
                        getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).replace(R.id.pMainFrame, profile).addToBackStack(null).commitAllowingStateLoss();
                    } else {
                        Toast.makeText(getContext(), obj.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                    Toast.makeText(getContext(), R.string.no_answer, Toast.LENGTH_LONG).show();
                }
            }
        }
        RegisterUser ru = new RegisterUser();
        ru.execute();
    }
}
