/*
 * Re-opens the first step of the send-money form, already filled with the values that the second
 * step passed back in its arguments Bundle. onCreateView inflates the layout and fills the service
 * and currency spinners from string arrays. It then selects the passed values and copies the name,
 * number and amount into the text fields. The send button checks the five inputs in a fixed order
 * and shows a toast for the first blank one; otherwise it packs them under the same five keys into
 * a new HomeFragmentSendTwo, which replaces the main frame with a back-stack entry. Arguments must
 * be set before the view is created, because getArguments() is dereferenced without a null check.
 */
package org.elrazo.packmoney;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

public class HomeBackFragment extends Fragment {
    private EditText toName;
    private EditText toAmount;
    private EditText toNum;
    private Spinner toServ;
    private Spinner frCur;
    private Button send2;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view =  inflater.inflate(R.layout.fragment_home_back, container, false);

        //Changing action bar title
        getActivity().setTitle("SEND MONEY - STEP 1");

        // Declared final and local so that the anonymous click listener below can read it, and
        // that listener uses this spinner. The same-named field is not assigned in this method.
        final Spinner toServ =  view.findViewById(R.id.toService);
        //To get received data
        String toNameArg = getArguments().getString("toname");
        String toServ2 = getArguments().getString("toservice");
        String toNumber = getArguments().getString("tonumber");
        String toAmountArg = getArguments().getString("toamount");
        String frCurrency = getArguments().getString("frcurrency");

        //toService array
        ArrayAdapter<String> toServSpinner = new ArrayAdapter<>(getActivity(),android.R.layout.simple_list_item_1,
                getResources().getStringArray (R.array.toService));
        toServSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        toServ.setAdapter(toServSpinner);

        if (toServ2 != null){
            // getPosition matches the string by equals against the adapter's entries, so a value
            // returned from step 2 has to match an array entry exactly. For example, a service
            // picked on step 1 and passed through step 2 unchanged comes back to the same
            // position.
            toServ.setSelection(toServSpinner.getPosition(toServ2));
        }

        //frCurrency array
        final Spinner frCur =  view.findViewById(R.id.frCurrency);
        ArrayAdapter<String> frCurSpinner = new ArrayAdapter<>(getActivity(),android.R.layout.simple_list_item_1,
                getResources().getStringArray (R.array.frCurrency));
        frCurSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        frCur.setAdapter(frCurSpinner);

        if (frCurrency != null){
            frCur.setSelection(frCurSpinner.getPosition(frCurrency));
        }

        //Other Declarations
        toName =  view.findViewById(R.id.toName);
        // Only toName, toAmount, toNum and send2 are stored in fields; the listener reads the text
        // fields through these fields at click time.
        toAmount =  view.findViewById(R.id.toAmount);
        toNum =  view.findViewById(R.id.toNumber);
        send2 = view.findViewById(R.id.send2);

        if (toNameArg != null){
            toName.setText(toNameArg);
        }

        if (toNumber != null){
            toNum.setText(toNumber);
        }

        if (toAmountArg != null){
            toAmount.setText(toAmountArg);
        }

        send2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is attached only to send2, so this id check passes for every click
                // it receives.
                int a = v.getId();

                if (a == R.id.send2){
                    String toname = toName.getText().toString();
                    String toservice = toServ.getSelectedItem().toString();
                    String tonumb = toNum.getText().toString();
                    String toamnt = toAmount.getText().toString();
                    String frcurr = frCur.getSelectedItem().toString();

                    // Checks run top to bottom and only the first blank field is reported. trim
                    // makes whitespace-only input count as blank, so a name of "  " fails. A
                    // spinner fails only when its selected array entry is itself blank.
                    if (toname.trim().equals("")){
                        Toast.makeText(v.getContext(), "NAME REQUIRED", Toast.LENGTH_LONG).show();
                    }else if (toservice.trim().equals("")){
                        Toast.makeText(v.getContext(), "CHOOSE THE SERVICE", Toast.LENGTH_LONG).show();
                    }else if (tonumb.trim().equals("")){
                        Toast.makeText(v.getContext(), "PHONE NUMBER REQUIRED", Toast.LENGTH_LONG).show();
                    }else if (toamnt.trim().equals("")){
                        Toast.makeText(v.getContext(), "HOW MUCH MONEY ARE YOU SENDING?", Toast.LENGTH_LONG).show();
                    }else if (frcurr.trim().equals("")){
                        Toast.makeText(v.getContext(), "CHOOSE YOUR CURRENCY", Toast.LENGTH_LONG).show();
                    }else {
                        // These keys are the ones HomeFragmentSendTwo reads, and it writes the
                        // same keys back when it returns here, so renaming a key on one side
                        // breaks the round trip.
                        Bundle b =new Bundle();
                        b.putString("toname", toname);
                        b.putString("toservice", toservice);
                        b.putString("tonumber", tonumb);
                        b.putString("toamount", toamnt);
                        b.putString("frcurrency", frcurr);

                        HomeFragmentSendTwo fragment = new HomeFragmentSendTwo();
                        fragment.setArguments(b);

                        // addToBackStack lets the system back button return to this filled form
                        // after step 2 opens.
                        getFragmentManager()
                                .beginTransaction()
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                .replace(R.id.mMainFrame,fragment)
                                .addToBackStack(null)
                                .commit();
                    }

                }
            }
        });

        return view;
    }
}
