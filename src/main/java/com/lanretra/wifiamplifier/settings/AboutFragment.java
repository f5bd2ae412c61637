/*
 * Shows the device's network details and firmware update state, and runs a firmware update dialog.
 * onAttach creates the DeviceStateRepository that onCreateView reads. The view is filled once from
 * getCurrentStatus and then again, on the main thread, from each observeStatus emission. Every
 * status goes through updateStatus, which fills the text fields, records installedVersion,
 * latestVersion and updateState, and opens and locks the dialog while an update is downloading,
 * extracting or installing. showUpdateDialog builds the dialog at most once per showing, guarded
 * by dialogShowing. It binds the dialog's own views into fields that updateStatus later writes to.
 */
package com.lanretra.wifiamplifier.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanretra.wifiamplifier.R;
import com.lanretra.wifiamplifier.device.DeviceState;

public class AboutFragment extends Fragment {


    private FirebaseAnalytics analytics;

    /**
     * Holds the status subscription. It is cleared in onDetach so emissions stop reaching this
     * fragment's views.
     */
    private CompositeDisposable disposables;

    /**
     * These dialog fields stay null until showUpdateDialog first runs, which is why updateStatus
     * null-checks some of them.
     */
    AlertDialog updateDialog;
    private Button checkUpdateButton;
    TextView firmwareText, hardwareText, statusText, ipAddressText, macAddressText, netmaskText,gatewayText,dnsText, stateText, updateStatusText;
    ProgressBar updateProgress;
    Button updateButton;
    View rootView;

    /**
     * Both versions start empty, so a dialog opened before any status arrives takes the "Error
     * Checking for update" branch.
     */
    private String latestVersion = "";
    private String installedVersion = "";
    /**
     * Starts as NOT_UPDATING, so the dialog offers Update or OK until a status reports otherwise.
     */
    private DeviceState.UpdateStatus updateState = DeviceState.UpdateStatus.NOT_UPDATING;

    /**
     * True from dialog creation until it is cancelled or dismissed. It stops repeated in-progress
     * statuses from stacking a second dialog.
     */
    boolean dialogShowing = false;

    /**
     * Created in onAttach, which Android runs before onCreateView, so it is set when onCreateView
     * reads it.
     */
    private DeviceStateRepository client;


    public static AboutFragment newInstance() {
        return new AboutFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        disposables = new CompositeDisposable();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        rootView = inflater.inflate(R.layout.fragment_about, container, false);

        firmwareText = rootView.findViewById(R.id.firmware);
        hardwareText = rootView.findViewById(R.id.hardware);
        statusText = rootView.findViewById(R.id.status);
        ipAddressText = rootView.findViewById(R.id.ip_address);
        macAddressText = rootView.findViewById(R.id.mac_address);
        netmaskText = rootView.findViewById(R.id.netmask);
        gatewayText = rootView.findViewById(R.id.default_gateway);
        dnsText = rootView.findViewById(R.id.dns_server);
        checkUpdateButton = rootView.findViewById(R.id.update_btn);


        // Opens the dialog using the versions and state already stored by updateStatus; no new
        // check is requested here.
        checkUpdateButton.setOnClickListener(v -> showUpdateDialog());

        // Filling from the current status first keeps the screen from staying blank until the
        // first emission; subscribeStatus then covers every later change.
        updateStatus(client.getCurrentStatus());
        subscribeStatus();

        ipAddressText.setPaintFlags(ipAddressText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        ipAddressText.setOnClickListener(v -> {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://" + ipAddressText.getText())));
        });




        return rootView;

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        client = new DeviceStateRepository(context);

        analytics = FirebaseAnalytics.getInstance(getContext());
        analytics.setCurrentScreen(getActivity(), "AboutFragment", null);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // clear, unlike dispose, leaves the container reusable, so a later onCreateView can add a
        // new subscription to it.
        disposables.clear();

        // Dismissing here keeps the dialog from outliving the window of the activity the fragment
        // is leaving.
        if(dialogShowing & updateDialog !=null)
            updateDialog.dismiss();

    }


    private void subscribeStatus() {

        // observeOn the main thread is needed because updateStatus writes straight into views.
        disposables.add(
                client.observeStatus()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::updateStatus));
    }

    /**
     * Applies one DeviceState to the screen and the update dialog. It is called once directly from
     * onCreateView and then for each emission of the subscription.
     */
    public void updateStatus(DeviceState s) {

        firmwareText.setText(s.getWifiIp());
        hardwareText.setText(s.getWifiGateway());
        statusText.setText(s.getStatusText());
        ipAddressText.setText(s.getIpAddress());
        macAddressText.setText(s.getMacAddress());
        netmaskText.setText(s.getNetmask());
        gatewayText.setText(s.getGateway());
        dnsText.setText(s.getDns());

        // showUpdateDialog and the update button compare these two values: equal means up to date.
        installedVersion = s.getWifiIp();
        latestVersion = s.getWifiMask();
        updateState = s.getUpdateStatus();


        // While an update runs, the dialog is forced open and made uncancelable. After it ends or
        // fails, the button comes back.
        switch (updateState) {

            case DOWNLOADING:
            case EXTRACTING:
                // showUpdateDialog runs first so that stateText and the other dialog fields are
                // bound before use. If the dialog is already showing, the call returns at once and
                // the existing fields are used.
                showUpdateDialog();
                stateText.setText("Updating!");
                updateProgress.setVisibility(View.VISIBLE);
                updateButton.setVisibility(View.INVISIBLE);
                updateDialog.setCanceledOnTouchOutside(false);
                updateDialog.setCancelable(false);
                break;
            case INSTALLING:
                showUpdateDialog();
                stateText.setText("Updating!");
                updateProgress.setVisibility(View.VISIBLE);
                updateButton.setVisibility(View.INVISIBLE);
                updateDialog.setCanceledOnTouchOutside(false);
                updateDialog.setCancelable(false);
                if (rootView != null) {
                    // The Snackbar is anchored to the viewSnack view inside this fragment's
                    // layout.
                    Snackbar.make(rootView.findViewById(R.id.viewSnack), "Device Rebooting, waiting to Disconnect", Snackbar.LENGTH_LONG).show();
                }
                break;
            case FAILED:
            case NOT_UPDATING:
                // The dialog may never have been opened, in which case these fields are still
                // null.
                if (updateProgress != null && updateButton != null) {
                    updateProgress.setVisibility(View.INVISIBLE);
                    updateButton.setVisibility(View.VISIBLE);
                    updateStatusText.setText("CLOSE");
                }
                break;

        }

        // Whenever the dialog has been opened, its status line ends up showing the enum name of
        // updateState, written after the switch.
        if (updateStatusText != null) {
            updateStatusText.setText(updateState.toString());
        }

    }


    /**
     * Builds and shows the update dialog once, then sets its text and button from updateState and
     * the two version strings. Example: latest "1.2.0" with installed "1.1.0" shows "Update
     * available!" and "Update Version: 1.2.0".
     */
    public void showUpdateDialog() {

        if (!dialogShowing) {


            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(rootView.getContext(), R.style.AlertDialogCustom);

            View view = View.inflate(rootView.getContext(), R.layout.dialog_update_check, null);

            dialogBuilder.setView(view);
            // The flag is set before show() so a re-entrant call during showing cannot build a
            // second dialog.
            dialogShowing = true;

            // show() both creates and displays the dialog. The findViewById calls below come after
            // it, once the dialog's content view exists.
            updateDialog = dialogBuilder.show();

            // Both the cancel and dismiss paths reset the flag, so the next call can build a fresh
            // dialog.
            updateDialog.setOnCancelListener((d) -> {

                dialogShowing = false;

            });

            updateDialog.setOnDismissListener((d) -> {

                dialogShowing = false;

            });

            stateText = updateDialog.findViewById(R.id.state);
            updateStatusText = updateDialog.findViewById(R.id.update_status);
            updateProgress = updateDialog.findViewById(R.id.update_progress);
            updateButton = updateDialog.findViewById(R.id.update_btn);

            // While an update is in progress, only the progress bar shows and the button is
            // hidden.
            if (updateState == DeviceState.UpdateStatus.DOWNLOADING || updateState == DeviceState.UpdateStatus.EXTRACTING || updateState == DeviceState.UpdateStatus.INSTALLING) {

                updateButton.setVisibility(View.INVISIBLE);
                updateProgress.setVisibility(View.VISIBLE);

            } else {
                // An empty or "0.0.0" latest version is treated as a failed check, but an update
                // can still be started.
                if (latestVersion.equals("") || latestVersion.equals("0.0.0")) {

                    stateText.setText("Error Checking for update");
                    updateProgress.setVisibility(View.INVISIBLE);
                    updateStatusText.setText("Do you want to trigger update anyway?");
                    updateButton.setVisibility(View.VISIBLE);
                    updateButton.setText("Update");

                } else {
                    // With matching versions, the button reads OK and only closes the dialog.
                    if (latestVersion.equals(installedVersion)) {

                        stateText.setText("You're up to date");
                        updateProgress.setVisibility(View.INVISIBLE);
                        updateButton.setVisibility(View.VISIBLE);
                        updateButton.setText("OK");
                    } else {
                        stateText.setText("Update available!");
                        updateProgress.setVisibility(View.INVISIBLE);
                        updateStatusText.setText("Update Version: " + latestVersion);
                        updateButton.setVisibility(View.VISIBLE);
                        updateButton.setText("Update");
                    }
                }
            }

            updateButton.setOnClickListener(v -> {
                // An update is requested only when none is running (or the last one failed) and the
                // versions differ, which also covers the "" and "0.0.0" case. Afterwards the dialog
                // stays locked and shows progress until the status changes.
                if ((updateState == DeviceState.UpdateStatus.NOT_UPDATING || updateState == DeviceState.UpdateStatus.FAILED) && !latestVersion.equals(installedVersion)) {
                    client.startUpdate();
                    updateDialog.setCanceledOnTouchOutside(false);
                    updateDialog.setCancelable(false);
                    updateButton.setVisibility(View.INVISIBLE);
                    updateProgress.setVisibility(View.VISIBLE);
                } else {
                    // This branch covers OK, a running update and equal versions.
                    updateDialog.dismiss();
                }
            });

        }
    }
}
