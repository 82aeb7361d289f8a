/*
 * Shows one notice built from the caller's arguments "title", "notid" and "descri". The title also
 * becomes the activity title, and the heading joins the id and title with ") ".
 */
package org.elrazo.packmoney;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ReadNoticesFragment extends Fragment {

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_read_notices, container, false);
        TextView nTitle = v.findViewById(R.id.itmId);
        TextView nDesc = v.findViewById(R.id.itmDesc);

        // getArguments() must be non-null, or this line throws NullPointerException. A missing key
        // gives null, which the concatenation below prints as "null".
        String title = getArguments().getString("title");
        String notid = getArguments().getString("notid");
        String descri = getArguments().getString("descri");

        getActivity().setTitle(title);
        // For example, notid "3" and title "Fees" produce "3) Fees".
        nTitle.setText(notid + ") " + title);
        nDesc.setText(descri);

        return v;
    }
}
