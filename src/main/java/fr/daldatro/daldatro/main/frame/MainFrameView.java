/*
 * Drives the device popup on the main screen. showMenu fills the popup's menu list from a
 * string-array resource chosen by device status, and menuEvent routes clicks on that list to
 * onMenuItemSelected, which opens the share or edit screen or shows a confirmation dialog.
 * Confirming a status change or removal closes the popup and dialog, stops the Bluetooth LE scan,
 * then hands the device address to ChangeDeviceStatut or RemoveDevice. showRadar picks the map or
 * a radar image by signal strength. The class has no fields; all state arrives as parameters.
 */
package fr.daldatro.daldatro.main.frame;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.Intent;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;

import fr.daldatro.daldatro.R;
import fr.daldatro.daldatro.add.device.AddNewDeviceActivity;
import fr.daldatro.daldatro.devicePopupMenu.ChangeDeviceStatut;
import fr.daldatro.daldatro.devicePopupMenu.RemoveDevice;
import fr.daldatro.daldatro.share.device.ShareDeviceActivity;

import java.util.ArrayList;

public class MainFrameView {
    /**
     * move the arrow under the target view
     * @param v
     * @param vTarget
     * @param mArrow
     */
    void autoAdjustArrowPos(View v, View vTarget, ImageView mArrow) {
        // Both views are measured in screen coordinates so that their difference is a horizontal
        // offset however deeply they are nested; the array is reused, so v's x is saved before the
        // second call overwrites it.
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        int anchorLeft = location[0];
        vTarget.getLocationOnScreen(location);
        // Puts the arrow's right edge a third of the way across the target, measured from v's left
        // edge; e.g. v at x 100, target at x 400 and 300 wide, arrow 40 wide gives 400 - 100 + 100
        // - 40 = 360. The width division is integer, so fractions are dropped.
        int arrowPos = location[0] - anchorLeft + vTarget.getWidth() / 3- mArrow.getWidth() ;
        // The cast requires the arrow's parent to be a ConstraintLayout; setLayoutParams is called
        // again so the changed margin takes effect in the next layout pass.
        ConstraintLayout.LayoutParams param = (ConstraintLayout.LayoutParams) mArrow.getLayoutParams();
        param.leftMargin = arrowPos;
        mArrow.setLayoutParams(param);
    }

    /**
     * handle the click on a menu item
     * @param menuContentList
     * @param deviceAddress
     * @param activity
     * @param mPopupWindow
     * @param mLeScanCallback
     * @param mLEScanner
     * @param mImageUrl
     * @param mDeviceName
     * @param parent
     * @param view
     * @param position
     * @param id
     */
    void onMenuItemSelected(final ArrayList<String> menuContentList, String deviceAddress, Activity activity, PopupWindow mPopupWindow, ScanCallback mLeScanCallback, BluetoothLeScanner mLEScanner, String mImageUrl, String mDeviceName,
                             AdapterView<?> parent, View view, int position, long id) {
        // position is the row index in the list built by showMenu, so this mapping depends on the
        // item order in the status string arrays: rows 0 and 1 toggle lost and stolen, 2 shares, 3
        // edits and 4 removes.
        switch (position) {
            case 0:
                // The row's current label picks the direction: "Declare lost" asks for status
                // "lost", and any other label in row 0 asks for "ok" to clear it. Nothing changes
                // until the dialog is confirmed.
                if (menuContentList.get(0).equals("Declare lost")){
                    alertChangeStatut("You are going to report your device lost.", deviceAddress,"lost",activity,mPopupWindow,mLeScanCallback,mLEScanner);
                }else{
                    alertChangeStatut("You are going to cancel lost status.", deviceAddress,"ok",activity,mPopupWindow,mLeScanCallback,mLEScanner);
                }
                break;
            case 1:
                // Same rule for row 1, with "Declare stolen" and status "stolen".
                if (menuContentList.get(1).equals("Declare stolen")){
                    alertChangeStatut("You are going to report your device stolen.", deviceAddress,"stolen",activity,mPopupWindow,mLeScanCallback,mLEScanner);
                }else{
                    alertChangeStatut("You are going to cancel stolen status.", deviceAddress,"ok",activity,mPopupWindow,mLeScanCallback,mLEScanner);
                }
                break;
            case 2:
                // The popup may be null, so it is checked before being closed ahead of the new
                // activity.
                if (mPopupWindow != null){mPopupWindow.dismiss();}
                Intent mShareDeviceActivity = new Intent(activity, ShareDeviceActivity.class);
                mShareDeviceActivity.putExtra("deviceAddress",deviceAddress);
                activity.startActivity(mShareDeviceActivity);
                break;
            case 3:
                if (mPopupWindow != null){mPopupWindow.dismiss();}
                Intent mIntent = new Intent(activity, AddNewDeviceActivity.class);
                // The extras go under fixed keys, which the receiving activity has to read by the
                // same names.
                mIntent.putExtra("deviceImageUrl",mImageUrl);
                mIntent.putExtra("statut","modify");
                mIntent.putExtra("deviceAddress",deviceAddress);
                mIntent.putExtra("deviceName",mDeviceName);
                activity.startActivity(mIntent);
                break;
            case 4:
                // Unlike cases 2 and 3, the popup stays open here until the removal is confirmed;
                // rows 0 and 1 behave the same way.
                alertRemoveDevice("You are going to remove your device.", deviceAddress, activity, mPopupWindow, mLeScanCallback, mLEScanner);
                break;
            // A position outside 0 to 4 is only logged.
            default:
                Log.e("","no case");
        }
    }

    /**
     * set an click event to the menu item click
     * @param deviceAddress
     * @param mImageUrl
     * @param mDeviceName
     * @param activity
     * @param mMenuListViewState
     * @param mMenuContentListArray
     * @param mPopupWindow
     * @param mLeScanCallback
     * @param mLEScanner
     */
    public void menuEvent(String deviceAddress, String mImageUrl, String mDeviceName, Activity activity,ListView mMenuListViewState, ArrayList<String> mMenuContentListArray, PopupWindow mPopupWindow, ScanCallback mLeScanCallback, BluetoothLeScanner mLEScanner){
        // The lambda captures every argument when it is registered, so each later click acts on
        // this device's address, menu list and scanner; registering again replaces the previous
        // listener.
        mMenuListViewState.setOnItemClickListener(
                (AdapterView<?> parent, View view, int position, long id) -> {
                    onMenuItemSelected(mMenuContentListArray,deviceAddress,activity,mPopupWindow,mLeScanCallback,mLEScanner,mImageUrl,mDeviceName,parent,view,position,id);
                });
    }

    /**
     * fill the menu content list with the items for the given statut
     * @param statut
     * @param mMenuContentListArray
     * @param activity
     * @return the filled list, or null for an unknown statut
     */
    public ArrayList<String> showMenu(String statut, ArrayList<String> mMenuContentListArray, Activity activity) {
        // statut must be non-null. Items are appended, so the caller's list keeps entries it
        // already had, and passing the same list twice duplicates them.
        if (statut.equals("lost")) {
            // The loop count is the length of the resource read as an int array, while each item
            // is read from it as a string array; both reads fetch the resource again on every
            // pass.
            for (int i = 0; i < activity.getResources().getIntArray(R.array.statut_lost).length; i++) {
                mMenuContentListArray.add(activity.getResources().getStringArray(R.array.statut_lost)[i]);
            }
            return mMenuContentListArray;
        } else if (statut.equals("stolen")) {
            for (int i = 0; i < activity.getResources().getIntArray(R.array.statut_stolen).length; i++) {
                mMenuContentListArray.add(activity.getResources().getStringArray(R.array.statut_stolen)[i]);
            }
            return mMenuContentListArray;
        } else if (statut.equals("ok")) {
            for (int i = 0; i < activity.getResources().getIntArray(R.array.statut_ok).length; i++) {
                mMenuContentListArray.add(activity.getResources().getStringArray(R.array.statut_ok)[i]);
            }
            return mMenuContentListArray;
        } else {
            Log.e("","no case");
        }
        // Any statut other than lost, stolen or ok leaves the list untouched and returns null, so
        // callers have to check the result before using it.
        return null;
    }

    /**
     * show the map or the radar image depending on the signal strength
     * @param mRssi
     * @param mMapFragment
     * @param mRadarPopup_button
     * @param mRadarPopup_image
     * @param mRadarPopup_address
     * @param mAddress
     * @param mRadarPopup_status
     */
    public void showRadar(int mRssi, SupportMapFragment mMapFragment, ImageButton mRadarPopup_button, ImageView mRadarPopup_image, TextView mRadarPopup_address, String mAddress, TextView mRadarPopup_status) {
        // Zero or positive values get the same map view with the address as a signal weaker than
        // -100, except that the status text is shown here.
        if(mRssi >= 0) {
            mRadarPopup_address.setText(mAddress);
            mMapFragment.getView().setVisibility(View.VISIBLE);
            mRadarPopup_button.setVisibility(View.VISIBLE);
            mRadarPopup_image.setVisibility(View.INVISIBLE);
            mRadarPopup_status.setVisibility(View.VISIBLE);
        }else{
            mRadarPopup_address.setText("Nearby");
            // Thresholds are tested strongest first: -40 shows radar_3, -60 radar_2 and -90 the
            // plain radar. These three branches set only the text, the status visibility and the
            // drawable.
            if(mRssi > -55){
                mRadarPopup_status.setVisibility(View.GONE);
                mRadarPopup_image.setImageResource(R.drawable.radar_3);
            }else if(mRssi > -70){
                mRadarPopup_status.setVisibility(View.GONE);
                mRadarPopup_image.setImageResource(R.drawable.radar_2);
            }else if(mRssi > -100){
                mRadarPopup_status.setVisibility(View.GONE);
                mRadarPopup_image.setImageResource(R.drawable.radar);
            }else{
                // At -100 or weaker the address, map and button come back and the radar image is
                // hidden, with the status text kept gone.
                mRadarPopup_address.setText(mAddress);
                mMapFragment.getView().setVisibility(View.VISIBLE);
                mRadarPopup_button.setVisibility(View.VISIBLE);
                mRadarPopup_image.setVisibility(View.INVISIBLE);
                mRadarPopup_status.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Alert for the lost and stolen action
     * @param message
     * @param deviceAddress
     * @param statut
     * @param mActivity
     * @param mPopupWindow
     * @param mLeScanCallback
     * @param mLEScanner
     */
    private void alertChangeStatut( String message, String deviceAddress, String statut, Activity mActivity, PopupWindow mPopupWindow, ScanCallback mLeScanCallback, BluetoothLeScanner mLEScanner) {
        // A new Dialog is built on each call from custom_alert_dialog, which must contain content,
        // button_confirm and button_cancel; the null background and MATCH_PARENT size let that
        // layout fill the whole window.
        final Dialog dialog = new Dialog(mActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_alert_dialog);
        dialog.getWindow().setBackgroundDrawable(null);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        TextView text = (TextView) dialog.findViewById(R.id.content);
        text.setText(message);
        dialog.show();

        // The listeners are attached after show, which works because the dialog's views already
        // exist once setContentView has run.
        Button declineButton = (Button) dialog.findViewById(R.id.button_confirm);
        declineButton.setOnClickListener((View view) -> {
            onConfirmStatut(mPopupWindow,dialog,mLEScanner,mLeScanCallback,deviceAddress,statut,mActivity,view);
        });

        Button declineCancel = (Button) dialog.findViewById(R.id.button_cancel);
        declineCancel.setOnClickListener((View view) -> {
            onCancelStatutDialog(dialog,view);
        });
    }

    /**
     * Order: the popup and dialog close, then the scan stops, then the status request is made.
     * stopScan needs the callback that started the scan, and mLEScanner must be non-null, unlike
     * mPopupWindow. The View parameter is not read.
     */
    static void onConfirmStatut(PopupWindow mPopupWindow, Dialog dialog, BluetoothLeScanner mLEScanner, ScanCallback mLeScanCallback, String deviceAddress, String statut, Activity mActivity, View v) {
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        }
        dialog.dismiss();
        mLEScanner.stopScan(mLeScanCallback);
        new ChangeDeviceStatut().changeStatut(deviceAddress,statut,mActivity);
    }

    /**
     * Cancel only closes the dialog; the popup, the scan and the device status stay as they were.
     */
    static void onCancelStatutDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * alert for remove device click
     * @param message
     * @param deviceAddress
     * @param mActivity
     * @param mPopupWindow
     * @param mLeScanCallback
     * @param mLEScanner
     */
    public void alertRemoveDevice( String message, String deviceAddress, Activity mActivity, PopupWindow mPopupWindow, ScanCallback mLeScanCallback,BluetoothLeScanner mLEScanner) {
        // Builds the same full-window confirmation dialog as alertChangeStatut; only the confirm
        // action differs.
        final Dialog dialog = new Dialog(mActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_alert_dialog);
        dialog.getWindow().setBackgroundDrawable(null);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT);
        TextView text = (TextView) dialog.findViewById(R.id.content);
        text.setText(message);
        dialog.show();

        Button declineButton = (Button) dialog.findViewById(R.id.button_confirm);
        declineButton.setOnClickListener((View view) -> {
            onConfirmRemove(mPopupWindow, dialog, mLEScanner,mLeScanCallback,deviceAddress,mActivity,view);
        });

        Button declineCancel = (Button) dialog.findViewById(R.id.button_cancel);
        declineCancel.setOnClickListener((View view) -> {
            onCancelRemoveDialog(dialog,view);
        });
    }

    /**
     * Same order as onConfirmStatut: close the popup and dialog, stop the scan, then pass the
     * address to RemoveDevice.
     */
    static void onConfirmRemove(PopupWindow mPopupWindow, Dialog dialog, BluetoothLeScanner mLEScanner, ScanCallback mLeScanCallback, String deviceAddress, Activity mActivity, View v) {
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        }
        dialog.dismiss();
        mLEScanner.stopScan(mLeScanCallback);
        new RemoveDevice().removeDevice(deviceAddress,mActivity);
    }

    /**
     * Only the dialog closes; the device and the scan are left untouched.
     */
    static void onCancelRemoveDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }
}
