/*
 * Hosts the two transaction lists behind a bottom navigation bar. onCreate checks the login,
 * registers this activity as the bar's listener and shows the received list first. Each tap on the
 * bar either starts the main activity or swaps the received or sent list fragment into tMainFrame.
 */
package org.elrazo.packmoney;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

public class TransactionsActivity extends AppCompatActivity implements BottomNavigationView.OnNavigationItemSelectedListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transactions);

        // Without a logged-in user the profile activity is started, but this activity is not
        // finished and carries on setting itself up underneath.
        if (!SharedPrefManager.getInstance(this).isLoggedIn()) {
            startActivity(new Intent(this, ProfileActivity.class));
        }

        BottomNavigationView navigation = findViewById(R.id.bottom_nav);
        navigation.setOnNavigationItemSelectedListener(this);
        loadFragment(new TransactionsReceivedFragment());

    }

    /**
     * Tabs are swapped without a back stack entry, so back does not step between the two lists.
     * Returns false for null, which tells the bar not to mark the tapped item as selected.
     */
    private boolean loadFragment(Fragment fragment) {
        //switching fragment
        if (fragment != null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.tMainFrame, fragment)
                    .commit();
            return true;
        }
        return false;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        Fragment fragment = null;
        switch (item.getItemId()) {

            // Home starts MainActivity and leaves fragment null, so loadFragment returns false and
            // the home item is not highlighted.
            case R.id.nav_home:
                startActivity(new Intent(TransactionsActivity.this, MainActivity.class));
                break;

            case R.id.received_list:
                this.setTitle("RECEIVED TRANSACTIONS");
                fragment = new TransactionsReceivedFragment();
                break;

            case R.id.sent_list:
                this.setTitle("SENT TRANSACTIONS");
                fragment = new TransactionsSentFragment();
                break;
        }
        return loadFragment(fragment);
    }
}
