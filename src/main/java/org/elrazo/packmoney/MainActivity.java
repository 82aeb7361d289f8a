/*
 * Runs the main screen, where a bottom navigation bar swaps fragments in the mMainFrame container,
 * starting with HomeFragment. Home, drafts and notices replace the shown fragment. Transactions
 * and profile start their own activities and load no fragment.
 */
package org.elrazo.packmoney;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

public class MainActivity extends AppCompatActivity implements BottomNavigationView.OnNavigationItemSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        BottomNavigationView navigation = findViewById(R.id.bottom_nav);
        navigation.setOnNavigationItemSelectedListener(this);
        loadFragment(new HomeFragment());
    }

    /**
     * Replaces the fragment in mMainFrame without adding to the back stack. A null fragment
     * returns false, which onNavigationItemSelected passes on so the bar does not mark the item as
     * selected.
     */
    private boolean loadFragment(Fragment fragment) {
        //switching fragment
        if (fragment != null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.mMainFrame, fragment)
                    .commit();
            return true;
        }
        return false;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        //nothing stays over the new screen
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        // Stays null for the transactions and profile cases, so loadFragment returns false for
        // them.
        Fragment fragment = null;
        switch (item.getItemId()) {

            case R.id.nav_home:
                fragment = new HomeFragment();
                break;

            case R.id.nav_drafts:
                // Only drafts and notices set a title here.
                this.setTitle("DRAFTS");
                fragment = new DraftsFragment();
                break;

            case R.id.nav_notices:
                this.setTitle("NOTICES");
                fragment = new NoticesFragment();
                break;

            case R.id.nav_transactions:
                startActivity(new Intent(MainActivity.this, TransactionsActivity.class));
                break;

            case R.id.nav_profile:
                startActivity(new Intent(MainActivity.this, ProfileActivity.class));
                break;
        }
        return loadFragment(fragment);
    }
}
