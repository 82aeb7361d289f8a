/*
 * Login screen. If a session is already stored it swaps itself for ProfileFragment; otherwise it
 * offers e-mail and password login plus a link to ProfileRetrieveFragment. The login button checks
 * that both fields are non-blank and calls login. login's AsyncTask POSTs the credentials with
 * type=login, parses the JSON reply, stores the returned User through SharedPrefManager.userLogin
 * and replaces this screen with ProfileFragment; on an error reply it shows the server's message.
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
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileLogFragment extends Fragment {

    private static final String URL = "https://packmoney.example/packmoney/scripts/script.register.login.php";
    /**
     * Assigned in onPreExecute and dismissed in onPostExecute of the login task.
     */
    private ProgressDialog progressDialog;

    private EditText inEmail, inPass;
    private TextView fPass;
    private Button uLogIn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle saveInstanceState){
        // Inflated without attaching, because the fragment manager adds the view to parent.
        final View view = inflater.inflate(R.layout.fragment_profile_log, parent, false);

        getActivity().setTitle("USER LOGIN");

        // This is the mirror of ProfileFragment's check, so a logged-in user who lands here is
        // sent straight to the profile.
        if (SharedPrefManager.getInstance(getContext()).isLoggedIn()) {

            ProfileFragment profileFragment = new ProfileFragment();
            getFragmentManager()
                    .beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .replace(R.id.pMainFrame, profileFragment)
                    .addToBackStack(null)
                    .commit();

        }

        inEmail = view.findViewById(R.id.inEmail);
        inPass = view.findViewById(R.id.inPass);
        fPass = view.findViewById(R.id.fPass);
        uLogIn = view.findViewById(R.id.uLogIn);

        // Tapping fPass opens ProfileRetrieveFragment in the same container; it goes on the back
        // stack so Back returns to this login form.
        fPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ProfileRetrieveFragment profileRetrieveFragment = new ProfileRetrieveFragment();
                getFragmentManager()
                        .beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .replace(R.id.pMainFrame, profileRetrieveFragment)
                        .addToBackStack(null)
                        .commit();

            }
        });

        uLogIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final String inmail = inEmail.getText().toString();
                final String inpass = inPass.getText().toString();

                if (inmail.trim().equals("")){
                    Toast.makeText(v.getContext(), "E-MAIL ADDRESS IS REQUIRED", Toast.LENGTH_LONG).show();
                }else if (inpass.trim().equals("")){
                    Toast.makeText(v.getContext(), "PASSWORD IS REQUIRED", Toast.LENGTH_LONG).show();
                }else{
                    //login
                    login(inmail, inpass);
                }

            }
        });

        return view;
    }

    private void login(final String inmail, final String inpass){

        // A local class holding a reference to this fragment; its callbacks use getContext,
        // isAdded and getFragmentManager.
        class UserLogin extends AsyncTask<Void, Void, String> {

            @Override
            protected String doInBackground(Void... voids) {

                //creating request handler object
                RequestHandler requestHandler = new RequestHandler();

                //creating request parameters
                HashMap<String, String> params = new HashMap<>();
                // Only these two parameters are sent; the type=login query parameter on the shared
                // script URL selects the login action.
                params.put("uMail", inmail);
                params.put("uPass", inpass);

                //returning the response
                return requestHandler.sendPostRequest("https://packmoney.example/packmoney/scripts/script.register.login.php?type=login", params);
            }


            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                //progress dialog
                progressDialog = new ProgressDialog(getContext());
                // The dialog is non-cancelable, so Back cannot hide it while the request is
                // running.
                progressDialog.setMessage("Wait a moment...");
                progressDialog.setCancelable(false);
                progressDialog.show();
                //progress dialog

            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                if (progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                // After navigation away the fragment is detached, and getContext and
                // getFragmentManager below cannot be used.
                if (!isAdded())
                    return; //the user has gone on to another screen

                // Any reply that is not JSON with the expected keys throws JSONException and ends
                // in the no_answer toast.
                try {
                    //converting response to json object
                    JSONObject obj = new JSONObject(s);

                    //if no error in response
                    if (!obj.getBoolean("error")) {
                        Toast.makeText(getContext(), obj.getString("message"), Toast.LENGTH_LONG).show();

                        //getting the user from the response
                        JSONObject userJson = obj.getJSONObject("user");

                        //creating a new user object
                        User user = new User(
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

                        //storing the user in shared preferences
                        SharedPrefManager.getInstance(getContext()).userLogin(user);

                        //redirect to the profile
                        ProfileFragment profileFragment = new ProfileFragment();
                        // commitAllowingStateLoss avoids an IllegalStateException when the reply
                        // arrives after the activity saved its state. ProfileFragment then reads
                        // the User just stored by userLogin.
                        getFragmentManager()
                                .beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                .replace(R.id.pMainFrame, profileFragment)
                                .addToBackStack(null)
                                .commitAllowingStateLoss();

                    } else {
                        // On failure nothing is stored and the typed credentials stay in the
                        // fields.
                        Toast.makeText(getContext(), obj.getString("message"), Toast.LENGTH_LONG).show();
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), R.string.no_answer, Toast.LENGTH_LONG).show();
                }
            }
        }

        // A new task per click, since an AsyncTask instance can be executed only once.
        UserLogin userLogin = new UserLogin();
        userLogin.execute();

    }

}
