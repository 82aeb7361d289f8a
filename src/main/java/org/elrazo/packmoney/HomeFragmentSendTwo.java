/*
 * Second step of sending money: shows the recipient details passed from step 1 and fetches the fee
 * and the exchange rate from the server. It lets the user pick a receipt image, then either submit
 * the transfer or save it as a draft. The fee and rate requests run as AsyncTasks whose
 * onPostExecute writes the results into text views. The rate total multiplies the fee-inclusive
 * total that the fee task wrote, and the upload and draft requests later read the raw fee and rate
 * back from the dbFee and dbRates views. The picked image reaches the bitmap field through
 * onActivityResult, and the upload requires it. Every result handler stops if the fragment is no
 * longer added.
 */
package org.elrazo.packmoney;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragmentSendTwo extends Fragment {

    private ProgressDialog progressDialog;

    /**
     * Set only by onActivityResult from the picked image; uploadImage refuses to start while it is
     * null.
     */
    Bitmap bitmap;
    private Uri filePath;

    private static final int STORAGE_PERMISSION_CODE = 123;
    /**
     * Request code passed to startActivityForResult for the image picker and checked again in
     * onActivityResult.
     */
    private static final int IMAGE_REQUEST_CODE = 3;

    /**
     * Form field name under which the Base64 image is posted to UPLOAD_URL.
     */
    private static final String UPLOAD_KEY = "image";
    private static final String UPLOAD_URL = "https://api.example/packmoney/scripts/script.trans.send.php?type=sent";

    /**
     * Target currency sent with the rate request and with both submissions; the labels on this
     * screen show amounts in US dollars.
     */
    private static final String TO_CURRENCY = "AMERICAN DOLLAR";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_home_fragment_send_two, container, false);

        //Checking if user is logged in
        if (!SharedPrefManager.getInstance(getContext()).isLoggedIn()) {
            // When no user is stored, the login screen replaces the profile frame. The transaction
            // is only queued, so the rest of this method still runs.
            getFragmentManager()
                    .beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .replace(R.id.pMainFrame, new ProfileLogFragment())
                    .addToBackStack(null)
                    .commit();
        }

        //Changing action bar title
        getActivity().setTitle("SEND MONEY - STEP 2");

        //User id
        User us = SharedPrefManager.getInstance(getContext()).getUser();
        // Captured as final by the upload and draft listeners, which post it as "uid".
        final int uid = us.getuId();
        //To get received data
        final String toName = getArguments().getString("toname");
        final String toServ2 = getArguments().getString("toservice");
        final String toNumber = getArguments().getString("tonumber");
        final String toAmount = getArguments().getString("toamount");
        final String frCurrency = getArguments().getString("frcurrency");

        //Other Declarations
        final TextView toNam = view.findViewById(R.id.receiver);
        final TextView toServ = view.findViewById(R.id.service);
        final TextView toNumb = view.findViewById(R.id.tnumber);
        final TextView toAmnt = view.findViewById(R.id.amnt1);
        final ImageView proofImg = view.findViewById(R.id.proof);
        final Button upload = view.findViewById(R.id.upload);
        final Button draft = view.findViewById(R.id.saveDraft);
        final Button back = view.findViewById(R.id.back);

        // Both requests start as soon as the view is built. The rate handler's total depends on
        // the fee handler having already written a number into tot1o.
        getFees(toAmount);
        getRates(frCurrency, TO_CURRENCY);

        toNam.setText("To : " + toName);
        toServ.setText("Network : " + toServ2);
        toNumb.setText("Number : " + toNumber);
        // Shows the step-1 values with fixed prefixes; the amount is labelled in US dollars here
        // and in the fee lines.
        toAmnt.setText("Amount : " + toAmount + " US DOLLAR");

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rebuilds the same five arguments so that HomeBackFragment can reopen step 1
                // prefilled for editing.
                Bundle b = new Bundle();
                b.putString("toname", HomeFragmentSendTwo.this.getArguments().getString("toname"));
                b.putString("toservice", HomeFragmentSendTwo.this.getArguments().getString("toservice"));
                b.putString("tonumber", HomeFragmentSendTwo.this.getArguments().getString("tonumber"));
                b.putString("toamount", HomeFragmentSendTwo.this.getArguments().getString("toamount"));
                b.putString("frcurrency", HomeFragmentSendTwo.this.getArguments().getString("frcurrency"));

                HomeBackFragment fragment = new HomeBackFragment();
                fragment.setArguments(b);

                getFragmentManager()
                        .beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .replace(R.id.mMainFrame, fragment)
                        .addToBackStack(null)
                        .commit();
            }
        });

        upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String toName2 = HomeFragmentSendTwo.this.getArguments().getString("toname");
                String toServ3 = HomeFragmentSendTwo.this.getArguments().getString("toservice");
                String toNumber2 = HomeFragmentSendTwo.this.getArguments().getString("tonumber");
                String toAmount2 = HomeFragmentSendTwo.this.getArguments().getString("toamount");
                String frCurrency2 = HomeFragmentSendTwo.this.getArguments().getString("frcurrency");
                // The values are read from the arguments at click time; uploadImage itself checks
                // that an image has been picked.
                uploadImage(uid, toName2, toServ3, toNumber2, toAmount2, frCurrency2, TO_CURRENCY);
            }
        });
        proofImg.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, IMAGE_REQUEST_CODE);

            }
        });

        draft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String toName2 = HomeFragmentSendTwo.this.getArguments().getString("toname");
                String toServ3 = HomeFragmentSendTwo.this.getArguments().getString("toservice");
                String toNumber2 = HomeFragmentSendTwo.this.getArguments().getString("tonumber");
                String toAmount2 = HomeFragmentSendTwo.this.getArguments().getString("toamount");
                String frCurrency2 = HomeFragmentSendTwo.this.getArguments().getString("frcurrency");
                // Same values as the upload, but no image is involved, so a draft can be saved
                // before a receipt is chosen.
                draftSave(uid, toName2, toServ3, toNumber2, toAmount2, frCurrency2, TO_CURRENCY);
            }
        });
        return view;
    }

    //Encodes the bitmap as a Base64 JPEG string
    public String getStringImage(Bitmap bmp) {
        // Quality 100 gives the largest JPEG for the bitmap. Base64 grows the bytes by about a
        // third, and Base64.DEFAULT also inserts line breaks into the output.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] imageBytes = baos.toByteArray();
        String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
        return encodedImage;
    }

    private void uploadImage(final int uid, final String toName, final String toService, final String toNumber,
                             final String toAmount, final String frCurrency, final String toCurrency) {
        // The field starts null and is set only after a picked image decodes, so the user must
        // choose a receipt before anything is posted.
        if (bitmap == null) {
            Toast.makeText(getContext(), "CHOOSE THE IMAGE OF YOUR RECEIPT", Toast.LENGTH_LONG).show();
            return;
        }
        // The fee and rate are taken as text from the views that getFees and getRates fill. If a
        // request has not returned yet, whatever text the view holds is sent.
        TextView dbf = getView().findViewById(R.id.dbFee);
        TextView dbr = getView().findViewById(R.id.dbRates);

        final String dbfee = dbf.getText().toString();
        final String dbrate = dbr.getText().toString();
        //Onto image upload

        class UploadImage extends AsyncTask<Bitmap, Void, String> {

            ProgressDialog loading;
            RequestHandler rh = new RequestHandler();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Shows an indeterminate, cancelable dialog that onPostExecute dismisses.
                loading = ProgressDialog.show(getContext(), "Uploading image proof...", null, true, true);
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // Dismissed before the isAdded check, so the dialog closes even when the fragment
                // has already left the screen.
                loading.dismiss();
                if (!isAdded())
                    return; //the user has gone on to another screen
                try {
                    JSONObject obj = new JSONObject(s);
                    // A reply whose "message" is "OK" counts as success; any other message is
                    // shown to the user as the error text.
                    if (obj.getString("message").equals("OK")) {
                        Toast.makeText(getView().getContext(), "Transaction successful", Toast.LENGTH_LONG).show();

                        // commitAllowingStateLoss avoids the IllegalStateException that commit
                        // throws when the activity has saved its state while the upload was
                        // running.
                        getFragmentManager()
                                .beginTransaction()
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                .replace(R.id.tMainFrame, new TransactionsSentFragment())
                                .addToBackStack(null)
                                .commitAllowingStateLoss();
                    } else {
                        Toast.makeText(getView().getContext(), obj.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // A reply that is not JSON, or that has no "message", ends here with the
                    // generic no-answer toast.
                    e.printStackTrace();
                    Toast.makeText(getContext(), R.string.no_answer, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            protected String doInBackground(Bitmap... params) {
                // Uses the bitmap passed to execute when the task started, not the field.
                Bitmap bitmap = params[0];
                String uploadImage = getStringImage(bitmap);

                // Posts the encoded image, the user id, the form values with both currencies, and
                // the fee and rate read from the screen.
                HashMap<String, String> data = new HashMap<>();

                data.put(UPLOAD_KEY, uploadImage);
                data.put("uid", String.valueOf(uid));
                data.put("toname", toName);
                data.put("toservice", toService);
                data.put("tonumber", toNumber);
                data.put("toamount", toAmount);
                data.put("dbfee", dbfee);
                data.put("frcurrency", frCurrency);
                data.put("tocurrency", toCurrency);
                data.put("dbrate", dbrate);

                // Runs on the background thread; the returned body becomes the argument of
                // onPostExecute on the main thread.
                String result = rh.sendPostRequest(UPLOAD_URL, data);
                return result;
            }
        }

        UploadImage ui = new UploadImage();
        ui.execute(bitmap);
    }

    private void draftSave(final int uid, final String toName, final String toService, final String toNumber,
                           final String toAmount, final String frCurrency, final String toCurrency) {

        // Reads the fee and rate from the same views as uploadImage, but no image check is needed
        // for a draft.
        TextView dbf = getView().findViewById(R.id.dbFee);
        TextView dbr = getView().findViewById(R.id.dbRates);

        final String dbfee = dbf.getText().toString();
        final String dbrate = dbr.getText().toString();

        class DraftSave extends AsyncTask<Void, Void, String> {

            ProgressDialog loading;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Shows a cancelable dialog while the draft is posted; onPostExecute dismisses it
                // before it checks isAdded.
                loading = ProgressDialog.show(getContext(), "Saving draft...", null, true, true);
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                loading.dismiss();
                if (!isAdded())
                    return; //the user has gone on to another screen
                try {
                    JSONObject obj = new JSONObject(s);
                    if (obj.getString("message").equals("OK")) {
                        Toast.makeText(getView().getContext(), "Draft saved Successfully!", Toast.LENGTH_LONG).show();

                        // On success, an empty first-step form replaces this screen in the main
                        // frame, so the user can start a new transfer.
                        getFragmentManager()
                                .beginTransaction()
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                .replace(R.id.mMainFrame, new HomeFragment())
                                .addToBackStack(null)
                                .commitAllowingStateLoss();
                    } else {
                        Toast.makeText(getView().getContext(), obj.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), R.string.no_answer, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                RequestHandler rh = new RequestHandler();
                HashMap<String, String> data = new HashMap<>();

                data.put("uid", String.valueOf(uid));
                data.put("toname", toName);
                data.put("toservice", toService);
                data.put("tonumber", toNumber);
                data.put("toamount", toAmount);
                data.put("dbfee", dbfee);
                data.put("frcurrency", frCurrency);
                data.put("tocurrency", toCurrency);
                data.put("dbrate", dbrate);

                // Same script as the upload, selected by type=draft instead of type=sent, and
                // posted without the image field.
                String url = "https://api.example/packmoney/scripts/script.trans.send.php?type=draft";
                String result = rh.sendPostRequest(url, data);
                return result;
            }
        }

        DraftSave ds = new DraftSave();
        ds.execute();
    }

    //To get fees
    private void getFees(final String toAmount) {
        class GetFees extends AsyncTask<Void, Void, String> {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if (!isAdded())
                    return; //the user has gone on to another screen

                try {
                    JSONObject obj = new JSONObject(s);

                    // When "error" is false, the body carries a "fees" object whose "amnt" is the
                    // fee for the posted amount.
                    if (!obj.getBoolean("error")) {
                        String amountSubToDb = obj.getJSONObject("fees").getString("amnt");
                        TextView dbFee = getView().findViewById(R.id.dbFee);
                        TextView fee = getView().findViewById(R.id.fees);
                        TextView subTotal = getView().findViewById(R.id.tot1);
                        TextView totalO = getView().findViewById(R.id.tot1o);
                        // The sub total is amount plus fee as floats. For example, toAmount "100"
                        // and fee "5" give "105.0".
                        String sub = String.valueOf((Float.valueOf(toAmount) + Float.valueOf(amountSubToDb)));
                        // tot1o holds the bare number so getRates can parse it, and dbFee holds
                        // the fee that the upload and draft requests post.
                        totalO.setText(sub);
                        dbFee.setText(amountSubToDb);
                        fee.setText("Fees : " + amountSubToDb + " AMERICAN DOLLAR");
                        subTotal.setText("Sub total : " + sub + " AMERICAN DOLLAR");
                    } else {
                        Toast.makeText(getContext(), obj.getString("message"), Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), R.string.no_answer, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            protected String doInBackground(Void... voids) {
                RequestHandler rh = new RequestHandler();
                HashMap<String, String> data = new HashMap<>();

                data.put("toamount", toAmount);

                // The fee and rate requests share one script, selected by the type query
                // parameter.
                String url = "https://api.example/packmoney/scripts/script.trans.fees.rates.php?type=fees";
                String result = rh.sendPostRequest(url, data);
                return result;
            }
        }

        GetFees gf = new GetFees();
        gf.execute();
    }

    //To get rates
    private void getRates(final String frCurrency, final String toCurrency){
        class GetRates extends AsyncTask<Void, Void, String> {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if (!isAdded())
                    return; //the user has gone on to another screen

                try {
                    JSONObject obj = new JSONObject(s);

                    // When "error" is false, the body carries a "rates" object whose "amnt" is the
                    // rate from frCurrency to toCurrency.
                    if (!obj.getBoolean("error")) {
                        String rate = obj.getJSONObject("rates").getString("amnt");
                        TextView totalO = getView().findViewById(R.id.tot1o);
                        TextView dbRate = getView().findViewById(R.id.dbRates);
                        TextView tv = getView().findViewById(R.id.rates);
                        TextView amnt2 = getView().findViewById(R.id.amnt2);
                        // Multiplies the fee-inclusive total by the rate: "105.0" times rate "2"
                        // gives "210.0" in the sender's currency. If tot1o does not hold a number
                        // yet, parsing throws before any view is set, so dbRates also keeps its
                        // earlier text.
                        String totalA = String.valueOf(Float.valueOf(totalO.getText().toString()) * Float.valueOf(rate));
                        dbRate.setText(rate);
                        tv.setText("Exchange rate from "+ frCurrency +" to "+ toCurrency +" : "+ rate);
                        amnt2.setText("Total amount to submit: "+ totalA + " " + frCurrency);
                    } else {
                        Toast.makeText(getContext(), obj.getString("message"), Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException | NumberFormatException e) { //no total without the fees
                    e.printStackTrace();
                }
            }

            @Override
            protected String doInBackground(Void... voids) {
                // Rates go through RequestRatesHandler and its own send method, while the fees,
                // upload and draft requests use RequestHandler.
                RequestRatesHandler rrh = new RequestRatesHandler();
                HashMap<String, String> data = new HashMap<>();

                data.put("frcurrency", frCurrency);
                data.put("tocurrency", toCurrency);

                String url = "https://api.example/packmoney/scripts/script.trans.fees.rates.php?type=rates";
                String result = rrh.sendPostRatesRequest(url, data);
                return result;
            }
        }

        GetRates gr = new GetRates();
        gr.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes, cancelled picks and a missing result are ignored, and any bitmap
        // picked earlier stays in place.
        if (requestCode == IMAGE_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {

            Uri path = data.getData();


            try {
                ImageView img = getView().findViewById(R.id.proof);
                // Decodes the full image through the content resolver into the field that
                // uploadImage checks and sends. On IOException the assignment does not happen, so
                // the field keeps its previous value.
                bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), path);
                img.setImageBitmap(bitmap);


            } catch (IOException e) {

                e.printStackTrace();
            }
        }
    }

}
