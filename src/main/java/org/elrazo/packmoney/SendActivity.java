/*
 * A form for entering a transfer (receiver name, service, number, amount and source currency) with
 * three navigation icons. One onClick handles all four clickable views by their ids. The icons
 * start MainActivity, a new SendActivity or ProfileActivity. The send2 button reads the form,
 * checks that the name is not empty and shows the name in a toast. Pressing back starts
 * MainActivity as a new task and finishes this screen.
 */
package org.elrazo.packmoney;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

public class SendActivity extends Activity implements View.OnClickListener {

    private EditText toName;
    private Spinner toServ;
    private EditText toNum;
    private EditText toAmount;
    private Spinner frCur;
    private ImageView nav_home, nav_send, nav_draft;
    private Button send2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send);

        // The spinner is configured through a local reference. The field this.toServ is later
        // bound to the same view id, so both refer to one widget with this adapter.
        final Spinner toService = findViewById(R.id.toService);
        // This local adapter named toServ hides the Spinner field of the same name, which is why
        // the field assignment below needs "this.".
        ArrayAdapter<String> toServ = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.toService));
        toServ.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        toService.setAdapter(toServ);

        // The source currency options come from the frCurrency array resource; the same widget is
        // bound to the frCur field further down.
        final Spinner frCurrency = findViewById(R.id.frCurrency);
        ArrayAdapter<String> frCurr = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.frCurrency));
        frCurr.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        frCurrency.setAdapter(frCurr);

        toName = findViewById(R.id.toName);
        this.toServ = findViewById(R.id.toService);
        toNum = findViewById(R.id.toNumber);
        toAmount = findViewById(R.id.toAmount);
        frCur = findViewById(R.id.frCurrency);
        nav_home = findViewById(R.id.nav_home);
        nav_send = findViewById(R.id.nav_send);
        nav_draft = findViewById(R.id.nav_draft);

        send2 = findViewById(R.id.send2);
        send2.setOnClickListener(this);
        nav_home.setOnClickListener(this);
        nav_send.setOnClickListener(this);
        nav_draft.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nav_home:
                startActivity(new Intent(this, MainActivity.class));
                break;
            case R.id.nav_send:
                // Starts a new instance of this activity on top of the current one; the values
                // typed here are not passed to it.
                startActivity(new Intent(this, SendActivity.class));
                break;
            case R.id.nav_draft:
                startActivity(new Intent(this, ProfileActivity.class));
                break;
            case R.id.send2:
                String tName = toName.getText().toString();
                // getSelectedItem returns null when a spinner's adapter is empty, and toString
                // would then throw here.
                String tServ = toServ.getSelectedItem().toString();
                String tNumber = toNum.getText().toString();
                String tAmount = toAmount.getText().toString();
                String fCurrency = frCur.getSelectedItem().toString();
                // This check does not trim, so a name made only of spaces counts as filled in.
                if (tName.equals("")) {
                    Toast.makeText(getApplicationContext(), "Receiver's Full name required!", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), tName, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MainActivity.class);
        // The intent is marked with CATEGORY_HOME and FLAG_ACTIVITY_NEW_TASK. finish() removes
        // this screen, so back from MainActivity does not return to it.
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
