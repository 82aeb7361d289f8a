/*
 * Shows one transaction's proof image and, when the image is tapped, opens TransactionReadFragment
 * with the same transaction details. The arguments bundle is the only input: "transid" sets the
 * title, "toproof" is the image URL, and the fourteen keys read in the click handler are copied
 * into a new bundle. GetImageFromURL downloads and decodes the image off the main thread and puts
 * it in the ImageView. A failed download yields a null bitmap, which leaves the view empty.
 */
package org.elrazo.packmoney;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class ReceiptViewFragment extends Fragment {
    ImageView proof;
    /**
     * Written by the background task on its worker thread; it holds the most recently decoded
     * image.
     */
    Bitmap bitmap;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_receipt_view, container, false);

        String transId = getArguments().getString("transid");
        String toProof = getArguments().getString("toproof");

        getActivity().setTitle("VIEWING TRANSACTION #" + transId);

        proof = v.findViewById(R.id.proof);
        // The download starts before the click listener is set, and a tap does not wait for it to
        // finish.
        GetImageFromURL task = new GetImageFromURL(proof);
        task.execute(toProof);

        proof.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arguments are read again when the image is tapped; a key missing from the
                // incoming bundle is copied across as null.
                String toName = getArguments().getString("toname");
                String toService = getArguments().getString("toservice");
                String toNumber = getArguments().getString("tonumber");
                String toAmount = getArguments().getString("toamount");
                String frCurrency = getArguments().getString("frcurrency");
                String toCurrency = getArguments().getString("tocurrency");
                String toFees = getArguments().getString("tofees");
                String toRates = getArguments().getString("torates");
                String toProof = getArguments().getString("toproof");
                String toTimestamp = getArguments().getString("totimestamp");
                String toStatus = getArguments().getString("tostatus");
                // Each get key must match its put key below and the key the receiving fragment
                // reads; "tobservation" is read and written under this same spelling.
                String toObservation = getArguments().getString("tobservation");
                String transId = getArguments().getString("transid");
                String uId = getArguments().getString("uid");

                Bundle trbundle = new Bundle();
                trbundle.putString("toname", toName);
                trbundle.putString("toservice", toService);
                trbundle.putString("tonumber", toNumber);
                trbundle.putString("toamount", toAmount);
                trbundle.putString("frcurrency", frCurrency);
                trbundle.putString("tocurrency", toCurrency);
                trbundle.putString("tofees", toFees);
                trbundle.putString("torates", toRates);
                trbundle.putString("toproof", toProof);
                trbundle.putString("totimestamp", toTimestamp);
                trbundle.putString("tostatus", toStatus);
                trbundle.putString("tobservation", toObservation);
                trbundle.putString("transid", transId);
                trbundle.putString("uid", uId);

                Fragment sent = new TransactionReadFragment();
                sent.setArguments(trbundle);
                // tMainFrame must exist in the hosting activity's layout. The back stack entry
                // lets back return to the image.
                getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).replace(R.id.tMainFrame, sent).addToBackStack(null).commit();
            }
        });

        return v;
    }

    /**
     * An inner, non-static class, so it can write the fragment's bitmap field as well as returning
     * the image.
     */
    public class GetImageFromURL extends AsyncTask<String, Void, Bitmap> {
        ImageView imgV;

        public GetImageFromURL(ImageView imgv) {
            this.imgV = imgv;
        }

        @Override
        protected Bitmap doInBackground(String... url) {
            // Only the first URL is used; any extra arguments to execute are ignored.
            String urldisplay = url[0];
            bitmap = null;
            // try-with-resources closes the stream whether decoding succeeds or throws.
            try (InputStream in = new URL(urldisplay).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // Runs on the main thread; a null result clears the image.
            imgV.setImageBitmap(result);
        }
    }
}
