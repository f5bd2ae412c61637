/*
 * Hosts the settings screens in one container and switches among them by index through
 * onRemoteAction, which fragments also call via ActivityCallbacks. Each index maps to a tag in
 * fragmentTags. An existing fragment with that tag is reused; otherwise a new one is created.
 * Either way it replaces the container contents under that tag. The bottom navigation maps five
 * menu items to indices 0 to 4. Navigation and back both go through a confirmation dialog while an
 * AutoEqFragment at index 5 is running. The activity leaves when the connection is not CONNECTED
 * at creation or reports DISCONNECTED while resumed.
 */
package com.lanretra.wifiamplifier.settings;

import android.app.Dialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import com.lanretra.wifiamplifier.R;
import com.lanretra.wifiamplifier.device.DeviceController;
import com.lanretra.wifiamplifier.discovery.DiscoveryActivity;
import com.polidea.rxandroidble2.RxBleConnection;

public class SettingsActivity extends AppCompatActivity implements ActivityCallbacks {


    // Fragment tags, indexed by the fragment index passed to onRemoteAction
    String[] fragmentTags = new String[]{"SETTINGS", "AUTO_BLEND_CONFIG", "REMOTE_LEARNING", "WIFI_LIST", "ABOUT", "AUTO_BLEND", "REMOTE_LEARNING2"};

    /**
     * Saved and restored through the "CURRENT_FRAGMENT" key, so the running checks keep working
     * after recreation.
     */
    int currentIndex = 0;
    Fragment currentFragment;
    /**
     * The last extras passed in; selectMenuItem hands them on to the next screen.
     */
    Bundle fragmentBundle;
    SettingsActivityViewModel viewModel;

    DeviceController amplifier;

    Disposable statusSubscription;

    BottomNavigationView bottomNavigation;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        viewModel = ViewModelProviders.of(this).get(SettingsActivityViewModel.class);
        amplifier = DeviceController.getInstance(getApplicationContext());

        // A missing connection sends the user to DiscoveryActivity instead of this screen.
        if(amplifier.getConnectionState().second != RxBleConnection.RxBleConnectionState.CONNECTED){
            startActivity(new Intent(getApplicationContext(), DiscoveryActivity.class));
            finish();
        }

        Button backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(v -> onBackPressed());

        bottomNavigation = findViewById(R.id.bottom_nav);
        bottomNavigation.setOnNavigationItemSelectedListener(
                (menuItem) -> {

                    // Leaving a running auto EQ has to be confirmed first
                    if (currentIndex == 5 && currentFragment instanceof AutoEqFragment && ((AutoEqFragment) currentFragment).isRunning()) {
                        showExitDialog(menuItem);
                        // Returning false keeps the previous navigation item highlighted while the
                        // dialog decides.
                        return false;

                    }
                    // The config fragment's config screen is turned off before another screen
                    // replaces it.
                    if (currentFragment instanceof AutoEqConfigFragment)
                        ((AutoEqConfigFragment) currentFragment).setConfigScreen(false);

                    selectMenuItem(menuItem);
                    return true;

                });

        // After recreation, the fragment manager restores the shown fragment and
        // onRestoreInstanceState recovers its index.
        if (savedInstanceState == null) {
            onRemoteAction(0, null);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        if(amplifier.getConnectionState().second == RxBleConnection.RxBleConnectionState.DISCONNECTED){
            // super.onBackPressed is used to leave without the auto EQ confirmation that this
            // class's onBackPressed adds.
            super.onBackPressed();
        }

        // A new subscription is made on each resume and disposed in onPause, so there is only one
        // at a time.
        statusSubscription = amplifier.observeConnectionStates()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> {
                    if (event.second == RxBleConnection.RxBleConnectionState.DISCONNECTED)
                        super.onBackPressed();
                });
    }

    @Override
    protected void onPause() {
        super.onPause();
        statusSubscription.dispose();
    }


    @Override
    public void onBackPressed() {
        if (currentIndex == 5 && currentFragment instanceof AutoEqFragment && ((AutoEqFragment) currentFragment).isRunning()) {
            showExitDialog(null);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRemoteAction(int index, Bundle extras) {

        Log.d("SettingsActivity", "startFragment");


        currentIndex = index;
        fragmentBundle = extras;

        // Reusing the fragment by tag keeps its state when the user returns to a screen.
        if (getSupportFragmentManager().findFragmentByTag(fragmentTags[index]) != null) {
            currentFragment = getSupportFragmentManager().findFragmentByTag(fragmentTags[index]);
        } else {

            switch (currentIndex) {

                case 0:
                    currentFragment = SettingsFragment.newInstance();
                    break;
                case 1:
                    currentFragment = AutoEqConfigFragment.newInstance();
                    break;
                case 2:
                    currentFragment = RemoteLearningFragment.newInstance();
                    break;
                case 3:
                    currentFragment = WifiListFragment.newInstance();
                    break;
                case 4:
                    currentFragment = AboutFragment.newInstance();
                    break;
                case 5:
                    currentFragment = AutoEqFragment.newInstance();
                    break;
                case 6:
                    currentFragment = RemoteLearning2Fragment.newInstance();
                    break;
                // An index outside 0 to 6 fails at the tag lookup above before reaching this
                // switch.
                default:
                    break;

            }
        }
        // Arguments are replaced only when extras are given, so a reused fragment keeps its
        // earlier arguments otherwise.
        if(extras!=null)
            currentFragment.setArguments(extras);

        showFragment(currentFragment);

    }

    private void showFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The tag comes from currentIndex, which lets later findFragmentByTag calls find this
        // fragment.
        transaction.replace(R.id.fragment_container, fragment, fragmentTags[currentIndex]);
        transaction.commit();
    }

    public void selectMenuItem(MenuItem item) {
        // Each of the five listed ids replaces this value through onRemoteAction. For any other
        // id, currentFragment stays a new AboutFragment that is never shown.
        currentFragment = AboutFragment.newInstance();
        switch (item.getItemId()) {
            case R.id.action1:
                // fragmentBundle is passed along, so the last extras reach whichever screen is
                // picked.
                onRemoteAction(0, fragmentBundle);
                break;

            case R.id.action2:
                onRemoteAction(1, fragmentBundle);
                break;

            case R.id.action3:
                onRemoteAction(2, fragmentBundle);
                break;

            case R.id.action4:
                onRemoteAction(3, fragmentBundle);
                break;
            case R.id.action5:
                onRemoteAction(4, fragmentBundle);
                break;
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

        // The index is read back, defaulting to 0 when absent, and with it the restored fragment.
        currentIndex = savedInstanceState.getInt("CURRENT_FRAGMENT", 0);
        currentFragment = getSupportFragmentManager().findFragmentByTag(fragmentTags[currentIndex]);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        outState.putInt("CURRENT_FRAGMENT", currentIndex);

        Log.d("SettingsActivity", "onSaveInstanceState is data null? " + (fragmentBundle == null));

        // The extras are written under "FRAG_BUNDLE" only when some were given.
        if (fragmentBundle != null)
            outState.putBundle("FRAG_BUNDLE", fragmentBundle);


    }

    /**
     * Asks before leaving a running auto EQ. A non-null menuItem means the request came from
     * navigation; null means it came from back.
     */
    public void showExitDialog(MenuItem menuItem) {

        AlertDialog.Builder dialogBuilder;

        dialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);

        View view = getLayoutInflater().inflate(R.layout.dialog_eq_exit, null);

        dialogBuilder.setView(view)
                .setPositiveButton("YES", (dialogInterface, i) -> {
                    ((AutoEqFragment) currentFragment).resetCalibration();

                    if (menuItem != null) {
                        ((AutoEqFragment) currentFragment).resetCalibration();
                        // setSelectedItemId re-enters the navigation listener, which runs the
                        // running check again before switching.
                        bottomNavigation.setSelectedItemId(menuItem.getItemId());
                    } else {
                        // super.onBackPressed leaves without repeating this confirmation.
                        super.onBackPressed();
                    }
                })

                .setNegativeButton("NO", (dialogInterface, i) -> {
                });

        dialogBuilder.create();
        Dialog dialog = dialogBuilder.show();
        // Both settings force a YES or NO answer: outside taps and back do not close the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
    }


}
