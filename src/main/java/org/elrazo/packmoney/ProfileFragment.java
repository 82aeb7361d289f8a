/*
 * Shows and edits the logged-in user's profile. onCreateView fills spinners and text fields from
 * the User held by SharedPrefManager and wires three buttons: save profile validates the form and
 * calls saveProf, save password checks the three password fields and calls saveNewPass, and logout
 * clears the session and opens MainActivity. Both save paths run an AsyncTask that POSTs form
 * parameters through RequestHandler while the shared progressDialog is shown. When the JSON reply
 * has error false, the task rebuilds the User from its "user" object, stores it with userLogin,
 * and replaces this screen with a fresh ProfileFragment so the fields reload from the stored data.
 */
package org.elrazo.packmoney;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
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

public class ProfileFragment extends Fragment {

    /**
     * Shared by both save tasks: each onPreExecute assigns a new non-cancelable dialog here, and
     * the matching onPostExecute dismisses whatever dialog the field holds at that moment.
     */
    private ProgressDialog progressDialog;

    /**
     * Kept as fields so the click listeners read each input's current text when a button is
     * pressed, not the text present when the view was built.
     */
    private EditText uName, uNumber, uEmail, uYear, uAddress, uCity, uProfession, cPass, uPass, uPass2;
    private Spinner uServ, frCur;
    private Button saveProfile, logoutView, savePass;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle saveInstanceState){
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // parent itself.
        final View view = inflater.inflate(R.layout.fragment_profile, parent, false);

        getActivity().setTitle("PROFILE");

        //redirect to the login screen when no user is logged in
        if (!SharedPrefManager.getInstance(getContext()).isLoggedIn()) {

            // With no stored session, the login fragment takes over pMainFrame and goes on the
            // back stack; ProfileLogFragment does the opposite check, so for any session state
            // only one of the two redirects fires.
            ProfileLogFragment profileLogFragment = new ProfileLogFragment();
            getFragmentManager()
                    .beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .replace(R.id.pMainFrame, profileLogFragment)
                    .addToBackStack(null)
                    .commit();
        }

        //get the stored user data
        final User user = SharedPrefManager.getInstance(getContext()).getUser();

        //Spinners to select
        Spinner uService = view.findViewById(R.id.uService);
        // These local spinners are read inside the click listeners below, which Java allows
        // because none of them is reassigned after this point.
        Spinner uGender = view.findViewById(R.id.uGender);
        Spinner uDate = view.findViewById(R.id.uDate);
        Spinner uMonth = view.findViewById(R.id.uMonth);
        Spinner uCountry = view.findViewById(R.id.uCountry);

        //select services
        ArrayAdapter<String> adapterService = new ArrayAdapter<>(getActivity(),android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.toService));
        // The closed spinner shows entries with simple_list_item_1, while the opened list uses the
        // platform dropdown layout.
        adapterService.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        uService.setAdapter(adapterService);
        if (user.getuServ() != null){
            // getPosition looks for an array entry equal to the stored string and returns -1 when
            // none matches, so preselection works only if the saved value is exactly one of the
            // toService texts; the same holds for the four spinners below.
            uService.setSelection(adapterService.getPosition(user.getuServ()));
        }

        //select gender
        ArrayAdapter<String> adapterGender = new ArrayAdapter<>(getActivity(),android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.uGender));
        adapterGender.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        uGender.setAdapter(adapterGender);
        if (user.getuGender() != null){
            uGender.setSelection(adapterGender.getPosition(user.getuGender()));
        }

        //select date
        ArrayAdapter<String> adapterDay = new ArrayAdapter<>(getActivity(),android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.uDay));
        adapterDay.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        uDate.setAdapter(adapterDay);
        if (user.getuDay() != null){
            uDate.setSelection(adapterDay.getPosition(user.getuDay()));
        }

        //select month
        ArrayAdapter<String> adapterMonth = new ArrayAdapter<>(getActivity(),android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.uMonth));
        adapterMonth.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        uMonth.setAdapter(adapterMonth);
        if (user.getuMonth() != null){
            uMonth.setSelection(adapterMonth.getPosition(user.getuMonth()));
        }

        //select country
        ArrayAdapter<String> adapterCountry = new ArrayAdapter<>(getActivity(),android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.uCountry));
        adapterCountry.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        uCountry.setAdapter(adapterCountry);
        if (user.getuCountry() != null){
            uCountry.setSelection(adapterCountry.getPosition(user.getuCountry()));
        }

        //data entry
        uName = view.findViewById(R.id.uName);
        uEmail = view.findViewById(R.id.uEmail);
        uNumber = view.findViewById(R.id.uNumber);
        uYear = view.findViewById(R.id.uYear);
        uAddress = view.findViewById(R.id.uAddress);
        uCity = view.findViewById(R.id.uCity);
        uProfession = view.findViewById(R.id.uProfession);

        //change password
        cPass = view.findViewById(R.id.cPass);
        uPass = view.findViewById(R.id.uPass);
        uPass2 = view.findViewById(R.id.uPass2);

        //set the edit text
        uName.setText(user.getuName());
        // The fields are prefilled from the stored User, so they show whatever the last successful
        // login or save wrote through userLogin.
        uNumber.setText(user.getuPhone());
        uEmail.setText(user.getuMail());
        uYear.setText(user.getuYear());
        uAddress.setText(user.getuAddress());
        uCity.setText(user.getuCity());
        uProfession.setText(user.getuProfession());

        //buttons
        saveProfile = view.findViewById(R.id.saveProfile);
        logoutView = view.findViewById(R.id.logoutView);
        savePass = view.findViewById(R.id.savePass);

        saveProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every value is read at click time; the spinners contribute their selected array
                // entry as text, not its index.
                final String name = uName.getText().toString();
                final String service = uService.getSelectedItem().toString();
                final String gender = uGender.getSelectedItem().toString();
                final String day = uDate.getSelectedItem().toString();
                final String month = uMonth.getSelectedItem().toString();
                final String country = uCountry.getSelectedItem().toString();
                final String year = uYear.getText().toString();
                final String number = uNumber.getText().toString();
                final String email = uEmail.getText().toString();
                final String address = uAddress.getText().toString();
                final String city = uCity.getText().toString();
                final String profession = uProfession.getText().toString();

                // Only the first failing check shows a toast, in this order. Each check trims, but
                // the untrimmed text is what gets sent: "  Ana " passes and is posted with its
                // spaces, while "   " fails as NAME IS REQUIRED. Address, city, country and
                // profession are never checked and may be posted empty. The spinner checks fail
                // only when the selected array entry is itself blank.
                if (name.trim().equals("")){
                    Toast.makeText(v.getContext(), "NAME IS REQUIRED", Toast.LENGTH_LONG).show();
                }else if (service.trim().equals("")){
                    Toast.makeText(v.getContext(), "CHOOSE THE SERVICE", Toast.LENGTH_LONG).show();
                }else if (number.trim().equals("")){
                    Toast.makeText(v.getContext(), "PHONE NUMBER IS REQUIRED", Toast.LENGTH_LONG).show();
                }else if (email.trim().equals("")){
                    Toast.makeText(v.getContext(), "E-MAIL ADDRESS IS REQUIRED", Toast.LENGTH_LONG).show();
                }else if (gender.trim().equals("")){
                    Toast.makeText(v.getContext(), "YOUR GENDER IS REQUIRED", Toast.LENGTH_LONG).show();
                }else if (day.trim().equals("")){
                    Toast.makeText(v.getContext(), "BIRTH DATE IS REQUIRED", Toast.LENGTH_LONG).show();
                }else if (month.trim().equals("")){
                    Toast.makeText(v.getContext(), "BIRTH MONTH IS REQUIRED", Toast.LENGTH_LONG).show();
                }else if (year.trim().equals("")){
                    Toast.makeText(v.getContext(), "BIRTH YEAR IS REQUIRED", Toast.LENGTH_LONG).show();
                }else{
                    //saveProfile
                    saveProf(user.getuId(), name, service, number, email, gender, day, month, year, address, city, country, profession);
                }
            }
        });

        savePass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String cpass = cPass.getText().toString();
                final String npass = uPass.getText().toString();
                final String npass2 = uPass2.getText().toString();

                // The current and new passwords only need to be non-blank. The confirmation is
                // compared to the new password exactly, without trimming, so "abc" and "abc "
                // reach the mismatch toast. On a match, saveNewPass receives the password stored
                // in user as well as the typed current one.
                if (cpass.trim().equals("")){
                    Toast.makeText(v.getContext(), "CURRENT PASSWORD IS REQUIRED", Toast.LENGTH_LONG).show();
                }else if (npass.trim().equals("")){
                    Toast.makeText(v.getContext(), "NEW PASSWORD IS REQUIRED", Toast.LENGTH_LONG).show();
                }else if (npass2.equals(npass)) {
                    //savePass
                    saveNewPass(user.getuId(), user.getuPass(), cpass, npass);

                }else{
                    Toast.makeText(v.getContext(), "BOTH PASSWORDS DO NOT MATCH", Toast.LENGTH_LONG).show();
                }

            }
        });

        logoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens when the session is already gone, for example if logout was
                // pressed twice.
                if (!SharedPrefManager.getInstance(getContext()).isLoggedIn()) {
                    return;
                }

                // The stored session is cleared before MainActivity starts, so anything it reads
                // from SharedPrefManager already sees the user as logged out.
                SharedPrefManager.getInstance(v.getContext()).logout();
                startActivity(new Intent(v.getContext(), MainActivity.class));
            }
        });

        return view;
    }

    //save profile
    private void saveProf(final int uid, final String uname, final String uservice, final String unumber, final String umail, final String ugender,
                          final String uday, final String umonth, final String uyear, final String uaddress, final String ucity,
                          final String ucountry, final String uprofession) {

        // SaveProf is a local class and keeps a reference to this fragment for getContext, isAdded
        // and getFragmentManager; the annotation only silences the lint warning about that
        // reference.
        @SuppressLint("StaticFieldLeak")
        class SaveProf extends AsyncTask<Void, Void, String> {

            private ProgressBar progressBar;

            /**
             * Runs on a worker thread and touches no views. It works only with the final arguments
             * captured from saveProf and returns the raw response body for onPostExecute.
             */
            @Override
            protected String doInBackground(Void... voids) {

                //creating request handler object
                RequestHandler requestHandler = new RequestHandler();

                //creating request parameters
                HashMap<String, String> params = new HashMap<>();
                params.put("uname", uname);
                params.put("uservice", uservice);
                params.put("unumber", unumber);
                params.put("umail", umail);
                params.put("ugender", ugender);
                params.put("uday", uday);
                params.put("umonth", umonth);
                params.put("uyear", uyear);
                params.put("uaddress", uaddress);
                params.put("ucity", ucity);
                params.put("ucountry", ucountry);
                params.put("uprofession", uprofession);
                // The id is converted to text because the parameter map holds only strings.
                params.put("uid", String.valueOf(uid));
                //returning the response
                return requestHandler.sendPostRequest("https://packmoney.example/packmoney/scripts/script.register.login.php?type=profile", params);
            }


            @Override
            protected void onPreExecute() {
                // Runs on the UI thread before doInBackground starts, so the dialog is on screen
                // for the whole request.
                super.onPreExecute();

                progressDialog = new ProgressDialog(getContext());
                progressDialog.setMessage("Wait a moment...");
                progressDialog.setCancelable(false);
                progressDialog.show();

            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                // The dialog is dismissed before the isAdded check, so it is closed even when the
                // fragment has already left the screen.
                if (progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                // getContext and getFragmentManager below need an attached fragment, so a reply
                // that arrives after the user navigated away is dropped.
                if (!isAdded())
                    return; //the user has gone on to another screen
                try {
                    //converting response to json object
                    JSONObject obj = new JSONObject(s);

                    //if no error in response
                    if (!obj.getBoolean("error")) {
                        // The server's message is shown on success as well as on failure.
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

                        //reload the profile
                        ProfileFragment profileFragment = new ProfileFragment();
                        // commitAllowingStateLoss is used because the reply can arrive after the
                        // activity saved its state, where a plain commit would throw
                        // IllegalStateException. The new ProfileFragment runs onCreateView again
                        // and refills every field from the User just stored.
                        getFragmentManager()
                                .beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                .replace(R.id.pMainFrame, profileFragment)
                                .addToBackStack(null)
                                .commitAllowingStateLoss();

                    } else {
                        // On an error reply the stored user and the typed fields are left
                        // unchanged, so the user can correct the input and save again.
                        Toast.makeText(getContext(), obj.getString("message"), Toast.LENGTH_LONG).show();
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    // The same fallback message is shown for any reply that cannot be read as the
                    // expected JSON.
                    Toast.makeText(getContext(), R.string.no_answer, Toast.LENGTH_LONG).show();
                }

            }
        }

        // A new task object is created on every click because an AsyncTask instance can be
        // executed only once.
        SaveProf profile = new SaveProf();
        profile.execute();
    }
    //save profile

    //save new password
    private void saveNewPass(final int uid, final String upass, final String cpass, final String npass) {

        @SuppressLint("StaticFieldLeak")
        class SaveNewPass extends AsyncTask<Void, Void, String> {

            private ProgressBar progressBar;

            /**
             * Same flow as SaveProf. The request carries the new password, the typed current
             * password, the stored password and the user id, and is told apart by the type=upass
             * query parameter on the shared script URL.
             */
            @Override
            protected String doInBackground(Void... voids) {

                //creating request handler object
                RequestHandler requestHandler = new RequestHandler();

                //creating request parameters
                HashMap<String, String> params = new HashMap<>();
                params.put("npass", npass);
                params.put("cpass", cpass);
                // upass is already a String; String.valueOf passes it through unchanged, but turns
                // a null into the text "null" instead of failing.
                params.put("upass", String.valueOf(upass));
                params.put("uid", String.valueOf(uid));
                //returning the response
                return requestHandler.sendPostRequest("https://packmoney.example/packmoney/scripts/script.register.login.php?type=upass", params);
            }


            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                //displaying the progress dialog while the password is changed on the server
                progressDialog = new ProgressDialog(getContext());
                progressDialog.setMessage("Wait a moment...");
                progressDialog.setCancelable(false);
                progressDialog.show();

            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                //hiding the progress dialog after completion
                if (progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                // The isAdded check guards the getContext and getFragmentManager calls below, as
                // in SaveProf.
                if (!isAdded())
                    return; //the user has gone on to another screen

                try {
                    //converting response to json object
                    JSONObject obj = new JSONObject(s);

                    //if no error in response
                    if (!obj.getBoolean("error")) {
                        // A successful password change also returns the full user object, so the
                        // whole stored User, including upass, is replaced below.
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

                        //reload the profile
                        ProfileFragment profileFragment = new ProfileFragment();
                        // Reloading this screen also clears the three password fields, because the
                        // fresh view does not prefill them.
                        getFragmentManager()
                                .beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                .replace(R.id.pMainFrame, profileFragment)
                                .addToBackStack(null)
                                .commitAllowingStateLoss();

                    } else {
                        // On failure the server's message is shown and the typed passwords stay in
                        // place.
                        Toast.makeText(getContext(), obj.getString("message"), Toast.LENGTH_LONG).show();
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    // Unreadable replies fall back to the generic no_answer message.
                    Toast.makeText(getContext(), R.string.no_answer, Toast.LENGTH_LONG).show();
                }
            }
        }

        // A fresh task is needed per click because an AsyncTask can run only once.
        SaveNewPass newPass = new SaveNewPass();
        newPass.execute();
    }
    //save new password
}
