/*
 * Hosts the account screens in pMainFrame, starting with ProfileLogFragment. Its bottom bar works
 * like MainActivity's: login and register swap fragments, while home starts MainActivity and loads
 * nothing, so the handler returns false.
 */
package org.elrazo.packmoney;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

public class ProfileActivity extends AppCompatActivity implements BottomNavigationView.OnNavigationItemSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        BottomNavigationView navigation = findViewById(R.id.bottom_nav);
        navigation.setOnNavigationItemSelectedListener(this);
        loadFragment(new ProfileLogFragment());
    }

    /**
     * Replaces the fragment in pMainFrame without a back stack entry. Null returns false, so the
     * bar leaves the item unselected.
     */
    private boolean loadFragment(Fragment fragment) {
        //switching fragment
        if (fragment != null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.pMainFrame, fragment)
                    .commit();
            return true;
        }
        return false;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        Fragment fragment = null;
        switch (item.getItemId()) {

            case R.id.nav_home:
                // fragment stays null here, so only the activity start happens.
                startActivity(new Intent(ProfileActivity.this, MainActivity.class));
                break;

            case R.id.nav_login:
                fragment = new ProfileLogFragment();
                break;

            case R.id.nav_register:
                // Only the register screen sets a title from here.
                this.setTitle("USER REGISTER");
                fragment = new ProfileRegFragment();
                break;
        }
        return loadFragment(fragment);
    }
}
