/*
 * Shows the details of one transaction that another screen passes in as string arguments.
 * onCreateView reads the arguments and swaps in a login screen when no one is logged in. It
 * derives a subtotal and a converted total from the amount, fees and rate, writes every value into
 * the layout's text views, and turns the one-letter status code into a label. A background task
 * fetches the proof image from its URL into an ImageView, and tapping that image opens a receipt
 * screen with the same fourteen arguments copied over.
 */
package org.elrazo.packmoney;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

public class TransactionReadFragment extends Fragment {

    //AQUI INICIA LA IMAGEN
    Bitmap bitmap;
    /**
     * Image view for the transaction proof; kept as a field because onCreateView finds it and then
     * hands it to the loader task.
     */
    ImageView proof;

    //AQUI INICIA LA CLASE PARA CARGAR LA IMAGEN DE INTERNET
    public class GetImageFromURL extends AsyncTask<String, Void, Bitmap> {
        /**
         * Target view for the downloaded image: doInBackground fetches and decodes off the main
         * thread, then onPostExecute, which runs on the main thread, puts the result here.
         */
        ImageView imageView;
        public GetImageFromURL(ImageView imageView) {
            this.imageView = imageView;
        }
        @Override
        protected Bitmap doInBackground(String... url) {
            // Only the first URL passed to execute is used; any further ones are ignored.
            String urldisplay = url[0];
            // Clears the fragment's bitmap field, which this task fills from its background
            // thread, so a failed download or undecodable data returns null rather than an earlier
            // image.
            bitmap = null;
            // try-with-resources closes the stream whether or not decoding succeeds; decodeStream
            // itself returns null when the bytes are not an image.
            try (InputStream in = new URL(urldisplay).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                // Any failure, such as a malformed URL or a network error, is only printed, and
                // the null bitmap flows on to onPostExecute.
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // With a null result the view gets no bitmap, so a failed load shows no proof.
            imageView.setImageBitmap(result);
        }

    }
    //AQUI TERMINA LA CLASE PARA CARGAR LA IMAGEN DE INTERNET

    private static final String TO_CURRENCY    = "AMERICAN DOLLAR";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.fragment_transaction_read, container, false);

        //AQUI SE RECIBEN LOS ARGUMENTOS DE LA TRANSACCION
        final String up_toname          = getArguments().getString("toname");
        // Each value arrives as a String under the keys the list fragments put into the bundle;
        // getArguments() must not be null, so this fragment has to be created through
        // setArguments.
        final String up_toservice       = getArguments().getString("toservice");
        final String up_tonumber        = getArguments().getString("tonumber");
        final String up_toamount        = getArguments().getString("toamount");
        final String up_frcurrency      = getArguments().getString("frcurrency");
        final String up_tocurrency      = getArguments().getString("tocurrency");
        final String up_tofees          = getArguments().getString("tofees");
        final String up_torates         = getArguments().getString("torates");
        final String up_toproof         = getArguments().getString("toproof");
        final String up_totimestamp     = getArguments().getString("totimestamp");
        final String up_tostatus        = getArguments().getString("tostatus");
        final String up_tobservation    = getArguments().getString("tobservation");
        final String up_transid         = getArguments().getString("transid");
        final String up_uid             = getArguments().getString("uid");

        //AQUI SE BUSCA SI EXISTE ALGUN USUARIO LOGUEADO EN LA APP
        if (!SharedPrefManager.getInstance(getContext()).isLoggedIn()) {
            // When no user is logged in a login fragment is swapped in, but the method does not
            // return early, so the rest of the view is still built and returned.
            FragmentManager fm = getFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // Replaces whatever sits in the pMainFrame container; addToBackStack lets the back
            // button undo the swap.
            fragmentTransaction.replace(R.id.pMainFrame, new ProfileLogFragment());
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
        //AQUI SE BUSCA SI EXISTE ALGUN USUARIO LOGUEADO EN LA APP

        //AQUI SE ASIGNA EL MANEJADOR DE LOS COMPONENTES GRAFICOS
        getActivity().setTitle("VIEWING TRANSACTION #" + up_transid);
        TextView status    = view.findViewById(R.id.status);
        TextView rates     = view.findViewById(R.id.rates);
        TextView amnt2     = view.findViewById(R.id.amnt2);
        proof    = view.findViewById(R.id.proof);
        TextView fees      = view.findViewById(R.id.fees);
        TextView tot1      = view.findViewById(R.id.tot1);
        //AQUI SE ASIGNA EL MANEJADOR DE LOS COMPONENTES GRAFICOS

        //AQUI SE CALCULAN VALORES COMO EL SUBTOTAL, EL TOTAL AMOUNT, ETC
        String dstotal = String.valueOf(Float.valueOf(up_toamount) + Float.valueOf(up_tofees));
        // toamount, tofees and torates must parse as floats, or Float.valueOf throws and no view
        // is returned. Example: amount "100" plus fees "5" gives dstotal "105.0"; that string is
        // parsed again and multiplied by a rate of "0.5", giving dmtotal "52.5".
        String dmtotal = String.valueOf(Float.valueOf(up_torates) * Float.valueOf(dstotal));

        //AQUI SE SIGNA EL MANEJADOR DE VARIABLES
        TextView receiver   = view.findViewById(R.id.receiver);
        TextView service    = view.findViewById(R.id.service);
        TextView txtnumber  = view.findViewById(R.id.tnumber);
        TextView txtamount  = view.findViewById(R.id.amnt1);
        //AQUI SE SIGNA EL MANEJADOR DE VARIABLES

        //AQUI SE INYECTAN LOS VALORES A LOS TextView
        receiver.setText("To : " + up_toname);
        service.setText("Network : " + up_toservice);
        txtnumber.setText("Number : " + up_tonumber);
        // Amount, fees and subtotal are all labelled with frcurrency, which the list fragments
        // fill from the server's curr2 field.
        txtamount.setText("Amount : " + up_toamount + " " + up_frcurrency);
        fees.setText("Fees : " + up_tofees + " " + up_frcurrency);
        tot1.setText("Sub total : " + dstotal + " " + up_frcurrency);

        rates.setText("Exchange rate from " + up_tocurrency + " to " + up_frcurrency  + " : " + up_torates);
        // The converted total is labelled with tocurrency, the other currency of the pair.
        amnt2.setText("Total amount submitted: " + dmtotal + " " + up_tocurrency);

        // Status codes map to labels: W waiting, P pending, S sent, R received, E error. Any other
        // code leaves the layout's default text, and a null status throws on equals.
        if(up_tostatus.equals("W"))
            status.setText("Status: " + "Waiting for approval");
        else if(up_tostatus.equals("P"))
            status.setText("Status: " +  "Pending");
        else if(up_tostatus.equals("S"))
            status.setText("Status: " +  "Sent");
        else if(up_tostatus.equals("R"))
            status.setText("Status: " +  "Received");
        else if(up_tostatus.equals("E"))
            status.setText("Status: " + "Error");

        // Starts the download; the view is returned before it finishes, so the proof appears
        // later.
        new GetImageFromURL(proof).execute(up_toproof);
        // Tapping the proof opens the receipt screen for this transaction.
        proof.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Values are read again from the bundle rather than taken from the locals above,
                // so the receipt gets exactly what this fragment was given.
                String up_toname         = getArguments().getString("toname");
                String up_toservice      = getArguments().getString("toservice");
                String up_tonumber        = getArguments().getString("tonumber");
                String up_toamount        = getArguments().getString("toamount");
                String up_frcurrency      = getArguments().getString("frcurrency");
                String up_tocurrency      = getArguments().getString("tocurrency");
                String up_tofees          = getArguments().getString("tofees");
                String up_torates         = getArguments().getString("torates");
                String up_toproof         = getArguments().getString("toproof");
                String up_totimestamp     = getArguments().getString("totimestamp");
                String up_tostatus        = getArguments().getString("tostatus");
                String up_tobservation    = getArguments().getString("tobservation");
                String up_transid         = getArguments().getString("transid");
                String up_uid             = getArguments().getString("uid");

                // A fresh bundle holding the same fourteen keys is built for the receipt fragment.
                Bundle args_send = new Bundle();

                args_send.putString("toname", up_toname);
                args_send.putString("toservice", up_toservice);
                args_send.putString("tonumber", up_tonumber);
                args_send.putString("toamount", up_toamount);
                args_send.putString("frcurrency", up_frcurrency);
                args_send.putString("tocurrency", up_tocurrency);
                args_send.putString("tofees", up_tofees);
                args_send.putString("torates", up_torates);
                args_send.putString("toproof", up_toproof);
                args_send.putString("totimestamp", up_totimestamp);
                args_send.putString("tostatus", up_tostatus);
                args_send.putString("tobservation", up_tobservation);
                args_send.putString("transid", up_transid);
                args_send.putString("uid", up_uid);

                ReceiptViewFragment readFragment = new ReceiptViewFragment();
                readFragment.setArguments(args_send);

                FragmentManager fm = getFragmentManager();
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                // The receipt replaces the content of tMainFrame and goes on the back stack, so
                // back returns to this transaction.
                fragmentTransaction.replace(R.id.tMainFrame, readFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();

            }
        });

        return view;
    }

}
