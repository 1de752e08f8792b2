package com.daldatro.daldatro.main.frame;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.daldatro.daldatro.R;
import com.daldatro.daldatro.add.device.AddNewDeviceActivity;
import com.daldatro.daldatro.devicePopupMenu.ChangeDeviceStatut;
import com.daldatro.daldatro.devicePopupMenu.RemoveDevice;
import com.daldatro.daldatro.share.device.ShareDeviceActivity;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.ArrayList;

/**
 * Builds and wires the popup menu, the confirmation dialogs and the radar header of the main
 * frame.
 */
public class MainFrameView {

    /**
     * @brief change the position of the arrow
     * @param[in] popupView the popup's view
     * @param[in] anchor the row the popup is shown for
     * @param[in] arrow the arrow of the popup

     * @return void
     */
    void autoAdjustArrowPos(View popupView, View anchor, ImageView arrow) {
        // One array is reused: it first holds the popup's screen position, then the anchor's.
        int[] location = new int[2];
        popupView.getLocationOnScreen(location);
        int popupLeft = location[0];
        anchor.getLocationOnScreen(location);

        int anchorWidth = anchor.getWidth();
        int arrowWidth = arrow.getWidth();

        // Margin = anchor x − popup x + a third of the anchor width − arrow width; e.g. anchor at
        // 0, popup at 40, width 900 and arrow 48 give 0 − 40 + 300 − 48 = 212.
        int arrowPosition = location[0] - popupLeft + anchorWidth/3 - arrowWidth;
        ConstraintLayout.LayoutParams param =(ConstraintLayout.LayoutParams)arrow.getLayoutParams();
        // The margin is written into the existing layout params object, which is set again so
        // the arrow is laid out anew.
        param.leftMargin=arrowPosition;
        arrow.setLayoutParams(param);
    }

    /**
     * @brief show the popup menu on the fragment
     * @param[in] statut the statut of the device
     * @param[in] values the popup menu options
     * @param[in] mainFrameActivity
     * @return values
     */
    public ArrayList<String> showMenu(String statut, ArrayList<String> values, Activity mainFrameActivity) {
        // Appends the options for the status to the given list and returns that same list; any
        // other status logs and returns null without touching the list.
        switch (statut) {
            case "lost":
                for(int i = 0; i < mainFrameActivity.getResources().getIntArray(R.array.statut_lost).length; i++){
                    values.add(mainFrameActivity.getResources().getStringArray(R.array.statut_lost)[i]);
                }
                return values;
            case "stolen":
                for(int i = 0; i < mainFrameActivity.getResources().getIntArray(R.array.statut_stolen).length; i++) {
                    values.add(mainFrameActivity.getResources().getStringArray(R.array.statut_stolen)[i]);
                }
                return values;
            case "ok":
                for(int i = 0; i < mainFrameActivity.getResources().getIntArray(R.array.statut_ok).length; i++) {
                    values.add(mainFrameActivity.getResources().getStringArray(R.array.statut_ok)[i]);
                }
                return values;
            default:
                Log.e("", "no case");
                break;

        }
        return null;
    }

    /**
     * @brief simulate the click effect of the list view item and catch the click event
     * @param[in] deviceAddress
     * @param[in] deviceImageUrl
     * @param[in] deviceName
     * @param[in] mainFrameActivity
     * @param[in] statusSharedMenu the ListView with all the options
     * @param[in] values the popup menu options
     * @param[in] popupWindow
     * @param[in] bleScanCallback used to stop ble scan
     * @param[in] btScanner used to stop ble scan

     * @return void
     */
    public void menuEvent(String deviceAddress, String deviceImageUrl, String deviceName, Activity mainFrameActivity, ListView statusSharedMenu, ArrayList<String> values, PopupWindow popupWindow, ScanCallback bleScanCallback, BluetoothLeScanner btScanner) {
        // Positions are fixed rows: 0 lost, 1 stolen, 2 share, 3 modify, 4 remove; this order must
        // match the string arrays that showMenu loads.
        statusSharedMenu.setOnItemClickListener((parent, view, position, id) -> {
                    switch (position) {
                        case 0:
                            // Row 0 reports the device lost when its label is the lost option;
                            // otherwise it sets the status back to "ok".
                            if (values.get(0).equals(mainFrameActivity.getResources().getString(R.string.lost))) {
                                alertChangeStatut(mainFrameActivity.getResources().getString(R.string.report_lost), deviceAddress, "lost", mainFrameActivity, popupWindow, bleScanCallback, btScanner);
                            } else {
                                alertChangeStatut(mainFrameActivity.getResources().getString(R.string.cancel_lost_status), deviceAddress, "ok", mainFrameActivity, popupWindow, bleScanCallback, btScanner);
                            }
                            break;
                        case 1:
                            // Row 1 works the same way for the stolen status.
                            if (values.get(1).equals(mainFrameActivity.getResources().getString(R.string.stolen))) {
                                alertChangeStatut(mainFrameActivity.getResources().getString(R.string.report_stolen), deviceAddress, "stolen", mainFrameActivity, popupWindow, bleScanCallback, btScanner);
                            } else {
                                alertChangeStatut(mainFrameActivity.getResources().getString(R.string.cancel_stolen_status), deviceAddress, "ok", mainFrameActivity, popupWindow, bleScanCallback, btScanner);
                            }
                            break;
                        case 2:
                            // The popup may be null; when present it is dismissed before the next
                            // activity starts.
                            if (popupWindow != null) {
                                popupWindow.dismiss();
                            }
                            Intent intentShare = new Intent(mainFrameActivity, ShareDeviceActivity.class);
                            intentShare.putExtra("deviceAddress", deviceAddress);
                            mainFrameActivity.startActivity(intentShare);
                            break;
                        case 3:
                            if (popupWindow != null) {
                                popupWindow.dismiss();
                            }
                            Intent intentModify = new Intent(mainFrameActivity, AddNewDeviceActivity.class);
                            // "modify" tells the add-device screen to edit this device rather than
                            // create one.
                            intentModify.putExtra("deviceImageUrl", deviceImageUrl);
                            intentModify.putExtra("statut", "modify");
                            intentModify.putExtra("deviceAddress", deviceAddress);
                            intentModify.putExtra("deviceName", deviceName);
                            mainFrameActivity.startActivity(intentModify);
                            break;
                        case 4:
                            alertRemoveDevice(mainFrameActivity.getResources().getString(R.string.remove_device), deviceAddress, mainFrameActivity, popupWindow, bleScanCallback, btScanner);
                            break;
                        default:
                            Log.e("", "no case");
                            break;
                    }

                }
        );
    }

    /**
     * @brief common alert dialog design
     * @param[in] title
     * @param[in] deviceAddress
     * @param[in] statut
     * @param[in] mainFrameActivity
     * @param[in] popupWindow
     * @param[in] bleScanCallback used to stop ble scan
     * @param[in] btScanner used to stop ble scan

     * @return void
     */
    private void alertChangeStatut(String title, String deviceAddress, String statut, Activity mainFrameActivity, PopupWindow popupWindow, ScanCallback bleScanCallback, BluetoothLeScanner btScanner) {
        // A full-screen dialog with no title and no background, showing the question as its
        // content.
        final Dialog dialog = new Dialog(mainFrameActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_alert_dialog);
        dialog.getWindow().setBackgroundDrawable(null);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        TextView content = dialog.findViewById(R.id.content);
        content.setText(title);

        dialog.show();
        // Confirm closes the popup and the dialog, stops the BLE scan, then sends the new status.
        dialog.findViewById(R.id.button_confirm).setOnClickListener(s -> {
            if (popupWindow != null) {
                popupWindow.dismiss();
            }
            dialog.dismiss();
            // The scan is stopped only when both scanner and callback are given, so callers
            // without a scan may pass null for either.
            if (btScanner != null && bleScanCallback != null) {
                btScanner.stopScan(bleScanCallback);
            }
            new ChangeDeviceStatut().changeStatut(deviceAddress, statut, mainFrameActivity);

        });
        // Cancel closes only the dialog; the popup stays open.
        dialog.findViewById(R.id.button_cancel).setOnClickListener(c -> dialog.dismiss());
    }

    /**
     * @brief common alert dialog design
     * @param[in] title
     * @param[in] deviceAddress
     * @param[in] mainFrameActivity
     * @param[in] popupWindow
     * @param[in] bleScanCallback used to stop ble scan
     * @param[in] btScanner used to stop ble scan

     * @return void
     */
    public void alertRemoveDevice(String title, String deviceAddress, Activity mainFrameActivity, PopupWindow popupWindow, ScanCallback bleScanCallback, BluetoothLeScanner btScanner) {
        // Same dialog as alertChangeStatut, but confirming removes the device.
        final Dialog dialog = new Dialog(mainFrameActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_alert_dialog);
        dialog.getWindow().setBackgroundDrawable(null);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        TextView content = dialog.findViewById(R.id.content);
        content.setText(title);

        dialog.show();
        dialog.findViewById(R.id.button_confirm).setOnClickListener(s -> {
            if (popupWindow != null) {
                popupWindow.dismiss();
            }
            dialog.dismiss();
            System.out.println("btScanner = " + btScanner + ", bleScanCallback = " + bleScanCallback);
            if (btScanner != null && bleScanCallback != null) {
                btScanner.stopScan(bleScanCallback);
            }
            RemoveDevice removeDevice = new RemoveDevice();
            removeDevice.removeDevice(deviceAddress, mainFrameActivity);
        });
        dialog.findViewById(R.id.button_cancel).setOnClickListener(c -> dialog.dismiss());
    }

    /**
     * @brief show or not the radar or the map
     * @param[in] mainFrameActivity
     * @param[in] rssi
     * @param[in] mapFragment
     * @param[in] mapTypeButton
     * @param[in] radarView
     * @param[in] addressText
     * @param[in] dateText
     * @param[in] dateLabel

     * @return void
     */
    public void showRadar(Activity mainFrameActivity, int rssi, SupportMapFragment mapFragment, ImageButton mapTypeButton, ImageView radarView, TextView addressText, String dateText, TextView dateLabel) {
        // A non-negative rssi shows the map, the map type button and the date instead of the radar.
        if (rssi >= 0) {
            addressText.setText(dateText);
            mapFragment.getView().setVisibility(View.VISIBLE);
            mapTypeButton.setVisibility(View.VISIBLE);
            radarView.setVisibility(View.INVISIBLE);
            dateLabel.setVisibility(View.VISIBLE);
        } else {
            // Stronger signal shows a fuller radar: above -55 radar_3, above -70 radar_2, above
            // -100 radar; e.g. -60 gives radar_2.
            addressText.setText(mainFrameActivity.getResources().getString(R.string.nearby));
            if (rssi > -55) {
                dateLabel.setVisibility(View.GONE);
                radarView.setImageResource(R.drawable.radar_3);
            } else if (rssi > -70) {
                dateLabel.setVisibility(View.GONE);
                radarView.setImageResource(R.drawable.radar_2);
            } else if (rssi > -100) {
                dateLabel.setVisibility(View.GONE);
                radarView.setImageResource(R.drawable.radar);
            } else {
                // At -100 or below the map returns and the nearby label is replaced by the
                // date, but the date label stays hidden.
                addressText.setText(dateText);
                mapFragment.getView().setVisibility(View.VISIBLE);
                mapTypeButton.setVisibility(View.VISIBLE);
                radarView.setVisibility(View.INVISIBLE);
                dateLabel.setVisibility(View.GONE);
            }
        }
    }
}
