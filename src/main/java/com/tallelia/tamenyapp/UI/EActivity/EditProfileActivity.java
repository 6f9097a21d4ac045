package com.tallelia.tamenyapp.UI.EActivity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.tallelia.tamenyapp.R;
import com.tallelia.tamenyapp.TamenyPrefs;
import com.tallelia.tamenyapp.UI.Fragments.EditDrProfileFragment;
import com.tallelia.tamenyapp.UI.Fragments.EditpsntProfileFragment;
import com.tallelia.tamenyapp.Utils.Const;

/**
 * Shows the doctor or the patient profile editor, depending on the stored user's doctor flag.
 */
public class EditProfileActivity extends AppCompatActivity {
    EditDrProfileFragment drfragment;
    EditpsntProfileFragment psntfragment;
    private int result_IMAGE_GALLERYd = 303;
    private int result_IMAGE_GALLERYp = 304;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TamenyPrefs tamenyPrefs = TamenyPrefs.get(this);
        // The dark theme here comes from the stored user in TamenyPrefs, not from the "Darktheme"
        // preference the sibling activities read.
        // A user who has just signed up is stored only by the next Splash: until then the editor goes by the new
        // record's defaults and the role chosen on sign-up (Const.isAdoc).
        if (tamenyPrefs.getUser() != null && tamenyPrefs.getUser().isDark()) {
            setTheme(R.style.Holo);
        } else {
            setTheme(R.style.AppTheme);
        }

        setContentView(R.layout.activity_edit_profile);

        FragmentManager mFragmentManager = getSupportFragmentManager();
        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();

        // Both editors are constructed, but only the one matching the user is added to the
        // container.
        drfragment = new EditDrProfileFragment();
        psntfragment = new EditpsntProfileFragment();
        if (tamenyPrefs.getUser() != null ? tamenyPrefs.getUser().getDoctor() : Const.isAdoc) {
            mFragmentTransaction.replace(R.id.activity_edit_profile, drfragment).commit();
        } else {
            mFragmentTransaction.replace(R.id.activity_edit_profile, psntfragment).commit();
        }

        // The chosen theme must provide an action bar for the Up arrow to be shown.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
