/*
 * Shows one draft transfer passed in through the fragment arguments, works out its sub total and
 * converted total, and lets the user attach a receipt image and post it to the server. The
 * arguments set by DraftsFragment carry every field as a string, and the amounts are parsed as
 * floats only to build the displayed text. The bitmap field first holds the image loaded from the
 * stored proof URI, is replaced when onActivityResult receives a picked image, and is what the
 * upload button sends. uploadImage runs an AsyncTask that JPEG-encodes that bitmap to Base64,
 * posts it with the user and transaction ids, and on an OK reply moves to the sent-transactions
 * screen.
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
import java.net.MalformedURLException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DraftReadFragment extends Fragment {

    private static final int STORAGE_PERMISSION_CODE = 123;
    /**
     * Matched in onActivityResult, so only results from the picker started here replace the
     * bitmap.
     */
    private static final int IMAGE_REQUEST_CODE = 3;
    /**
     * Receives the Base64 image plus uid and transid as POST fields and answers with a JSON object
     * whose message field decides success.
     */
    private static final String UPLOAD_URL ="https://service.example/packmoney/scripts/script.trans.send.php?type=send";
    /**
     * POST field name that carries the Base64 image.
     */
    private static final String UPLOAD_KEY = "image";
    private static final String TO_CURRENCY = "AMERICAN DOLLAR";
    /**
     * Shared by the initial load, the picker result and uploadImage; while it is null the upload
     * stops with a prompt to choose a receipt.
     */
    Bitmap bitmap;

    public DraftReadFragment(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v =  inflater.inflate(R.layout.fragment_draft_read, container, false);
        // Every value is a string read back under the keys DraftsFragment puts into the Bundle, so
        // both sides must use the same keys.
        String id = getArguments().getString("transid");
        final String uid = getArguments().getString("uid");
        String toname = getArguments().getString("toname");
        String tonumber = getArguments().getString("tonumber");
        String toservice = getArguments().getString("toservice");
        String toamount = getArguments().getString("toamount");
        String tofees = getArguments().getString("tofees");
        String tocurrency = getArguments().getString("tocurrency");
        String torates = getArguments().getString("torates");
        String frcurrency = getArguments().getString("frcurrency");
        String toproof = getArguments().getString("toproof");
        String totimestamp = getArguments().getString("totimestamp");
        String tostatus = getArguments().getString("tostatus");
        String tobservation = getArguments().getString("tobservation");


        // With no user logged in, the login screen replaces this one, and the method still goes on
        // to build the view below.
        if (!SharedPrefManager.getInstance(getContext()).isLoggedIn()){
            getFragmentManager().beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .replace(R.id.pMainFrame, new ProfileLogFragment())
                    .addToBackStack(null)
                    .commit();
        }

        getActivity().setTitle("SENDING DRAFT #"+id+" - STEP 2");
        final TextView status = v.findViewById(R.id.status);
        final TextView rate = v.findViewById(R.id.rates);
        final TextView total_amount = v.findViewById(R.id.amnt2);

        final ImageView image = v.findViewById(R.id.proof);
        Button upload = v.findViewById(R.id.upload);

        try {
            // The stored proof is read as a content URI; if reading fails, the stack trace is
            // printed and the frame shows no image.
            bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), Uri.parse(toproof));
            image.setImageBitmap(bitmap);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        TextView fees = v.findViewById(R.id.fees);
        TextView sub_total = v.findViewById(R.id.tot1);

        // Sub total is amount plus fees, and the total is that sub total times the rate: amount
        // "100", fees "5" and rate "0.5" give sub "105.0" and total "52.5". A value in any of
        // these that is not numeric throws NumberFormatException.
        String sub = String.valueOf(Float.valueOf(toamount) + Float.valueOf(tofees));
        String totalA = String.valueOf(Float.valueOf(torates) * Float.valueOf(sub));
        TextView name = v.findViewById(R.id.receiver);
        TextView service = v.findViewById(R.id.service);
        TextView number = v.findViewById(R.id.tnumber);
        TextView amount = v.findViewById(R.id.amnt1);

        name.setText("To : "+toname);
        service.setText("Network : "+toservice);
        number.setText("Number : "+tonumber);
        amount.setText("Amount : "+toamount+" "+frcurrency);
        fees.setText("Fees : "+tofees+" "+frcurrency);
        sub_total.setText("Sub total : "+sub+" "+frcurrency);

        rate.setText("Exchange rate from "+tocurrency+" to "+frcurrency+" : "+torates);
        total_amount.setText("Total amount to submit: "+totalA+" "+tocurrency);

        // Each of the codes W, P, S, R and E has its own message; only W asks for a receipt, and
        // any other code leaves the status text as the layout sets it.
        if (tostatus.equals("W")){
            status.setText("Status: "+"Click or Tap on the receipt frame below to choose an image of your receipt to be "+
                    "approved");
        }else if (tostatus.equals("P")){
            status.setText("Status: "+"Pending");
        }else if (tostatus.equals("S")){
            status.setText("Status: "+"Sent");
        } else if (tostatus.equals("R")){
            status.setText("Status: "+"Received");
        } else if (tostatus.equals("E")){
            status.setText("Status: "+"Error");
        }

        upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The uid argument is read at click time and becomes the uid POST field.
                String id = getArguments().getString("uid");
                uploadImage(id);
            }
        });

        image.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
            @Override
            public void onClick(View view) {

                // ACTION_GET_CONTENT with an image MIME type lets the user pick from any image
                // provider; the choice comes back through onActivityResult with
                // IMAGE_REQUEST_CODE.
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, IMAGE_REQUEST_CODE);
            }
        });
        return v;
    }

    /**
     * Compresses the bitmap as JPEG at quality 100 into memory and Base64-encodes the bytes;
     * Base64.DEFAULT wraps the output, so the posted string contains line breaks.
     */
    public String getStringImage(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        String encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);
        return encodedImage;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks, empty results and other request codes are ignored; a picked image
        // replaces both the preview and the bitmap that will be uploaded.
        if (requestCode == IMAGE_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            Uri filePath = data.getData();
            try {
                // The view is fetched again through getView() because onCreateView keeps no
                // reference to it.
                ImageView image = getView().findViewById(R.id.proof);
                bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), filePath);
                image.setImageBitmap(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    private void uploadImage(final String id){
        // Sends nothing without an image and asks the user to choose one.
        if (bitmap == null) {
            Toast.makeText(getContext(), "CHOOSE THE IMAGE OF YOUR RECEIPT", Toast.LENGTH_LONG).show();
            return;
        }

        // Declared inside the method so it can read the final id parameter along with the
        // fragment's arguments and helpers.
        class UploadImage extends AsyncTask<Bitmap,Void,String> {

            ProgressDialog loading;
            RequestHandler rh = new RequestHandler();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Shown on the UI thread before the post starts; indeterminate, and the user can
                // cancel it.
                loading = ProgressDialog.show(getContext(), "Uploading image proof...", null,true, true);
            }


            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // The dialog is dismissed before the isAdded check, so it closes even when the
                // fragment is no longer attached.
                loading.dismiss();
                if (!isAdded())
                    return; //the user has gone on to another screen

                JSONObject data = null;
                try {
                    // The reply must be a JSON object with a message field. "OK" means success and
                    // any other text is shown to the user as it is; a reply that is not JSON, or
                    // that has no message, falls into the catch and shows the no_answer string.
                    data = new JSONObject(s);
                    if ("OK".equals(data.getString("message"))) {
                        Toast.makeText(getView().getContext(), "Transaction successful", Toast.LENGTH_LONG).show();
                        // commitAllowingStateLoss lets the replace go through even if the activity
                        // saved its state while the upload was running.
                        getFragmentManager().beginTransaction()
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                .replace(R.id.tMainFrame, new TransactionsSentFragment())
                                .addToBackStack(null)
                                .commitAllowingStateLoss();
                    }
                    else
                    {
                        Toast.makeText(getView().getContext(), data.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), R.string.no_answer, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            protected String doInBackground(Bitmap... params) {
                // Runs off the UI thread; the parameter shadows the field, so the bitmap handed to
                // execute is encoded even if the field changes later.
                Bitmap bitmap = params[0];
                String uploadImage = getStringImage(bitmap);
                // transid comes from the arguments and uid from the click handler, and both go
                // into the same POST.
                String transid = getArguments().getString("transid");

                HashMap<String,String> data = new HashMap<>();
                data.put(UPLOAD_KEY, uploadImage);
                data.put("uid", String.valueOf(id));
                data.put("transid", transid);


                // A blocking POST whose string result is passed to onPostExecute.
                String result = rh.sendPostRequest(UPLOAD_URL,data);

                return result;
            }
        }

        UploadImage ui = new UploadImage();
        // The current bitmap is passed in so the background step works on the image chosen at
        // click time.
        ui.execute(bitmap);
    }

}
