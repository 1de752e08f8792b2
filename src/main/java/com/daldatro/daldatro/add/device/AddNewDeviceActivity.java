/*
 * Registers a new device on the server, or renames an existing one, optionally with a photo.
 * onCreate picks add or modify mode from the "statut" extra and sets the matching URL. The image
 * button starts the camera, which writes into a FileProvider file, and onActivityResult shows the
 * shrunken photo. The record button validates the input and sends a Volley multipart POST whose
 * fields, image part and headers come from the request's overrides. The shared fields
 * selectedPhotoPath and isPhotoTaked carry the camera result through to validation, and on success
 * a dialog leads to MainFrameActivity.
 */
package com.daldatro.daldatro.add.device;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.daldatro.daldatro.AppController;
import com.daldatro.daldatro.BuildConfig;
import com.daldatro.daldatro.GestionRequestVolley;
import com.daldatro.daldatro.R;
import com.daldatro.daldatro.SaveSharedPreference;
import com.daldatro.daldatro.Utils.DrawActionBarUtil;
import com.daldatro.daldatro.image.processing.BitmapResizer;
import com.daldatro.daldatro.main.frame.MainFrameActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddNewDeviceActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Content URI the camera writes into. It is set before the camera starts, so it stays non-null
     * after a cancelled capture too, and it is what setImageViewWithImage loads.
     */
    private Uri selectedPhotoPath;

    private Button recordButton;
    private ImageButton takePictureButton;

    private ImageView takePictureImageView;
    private EditText editTextDeviceName;
    private TextView pictureNameLabel;

    /**
     * Endpoint chosen in onCreate by mode; uploadNewDevice posts to it.
     */
    private String URL;
    private String email;
    private String deviceImageUrl;


    private String deviceAddress;
    private String deviceName;
    /**
     * Mode from the launching intent: "newDevice" means add and any other value means modify.
     * Every mode branch compares against that literal.
     */
    private String statut;


    private static final int TAKE_PHOTO_REQUEST_CODE = 1;
    /**
     * Set to false in onCreate, so the unboxing in onClick and uploadNewDevice never meets null.
     * It becomes true once a photo URI is set and shown.
     */
    private Boolean isPhotoTaked;

    private final GestionRequestVolley gestionRequestVolley = new GestionRequestVolley();
    private final DrawActionBarUtil drawActionBarUtil = new DrawActionBarUtil();


    /**
     * Read from Build.MANUFACTURER; the photo state is saved and restored only when it equals
     * "samsung".
     */
    private String manufacturer;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_new_device);
        email = SaveSharedPreference.getUserName(AddNewDeviceActivity.this);
        final Intent intent = getIntent();
        deviceAddress = intent.getStringExtra("deviceAddress");
        deviceName = intent.getStringExtra("deviceName");
        statut = intent.getStringExtra("statut");
        isPhotoTaked = false;

        editTextDeviceName = findViewById(R.id.editText_deviceName);
        pictureNameLabel = findViewById(R.id.picture_name);
        recordButton = findViewById(R.id.record_button);
        recordButton.setOnClickListener(this);
        takePictureButton = findViewById(R.id.take_picture_imgbtn);
        takePictureButton.setOnClickListener(this);
        takePictureImageView = findViewById(R.id.picture_imageview);

        //si c'est un nouveau device
        if (statut.matches("newDevice")) {
            URL = getResources().getString(R.string.ADD_DEVICE_URL);
            // Hidden in add mode until a photo is taken; setImageViewWithImage makes it visible
            // again.
            takePictureImageView.setVisibility(View.GONE);
            recordButton.setText(getResources().getString(R.string.Record));
        }
        //si c'est un device à modifier
        else {
            URL = getResources().getString(R.string.MODIFY_DEVICE_URL);
            deviceImageUrl = intent.getStringExtra("deviceImageUrl");
            // Modify mode shows the stored image without Glide caching it on disk, and getByteData
            // later re-sends whatever drawable this leaves in the view.
            Glide.with(AddNewDeviceActivity.this).load(deviceImageUrl).asBitmap().diskCacheStrategy(DiskCacheStrategy.NONE).into(takePictureImageView);
            recordButton.setText(getResources().getString(R.string.Modify_device));
            editTextDeviceName.setText(deviceName);
            pictureNameLabel.setText(deviceName + ".png");
        }

        manufacturer = Build.MANUFACTURER;
        System.out.println("Add new device activity -> manufacturer is : " + manufacturer);
        if (manufacturer.equals("samsung")) {
            // Restores the URI written by onSaveInstanceState when the activity is recreated. The
            // saved flag is then replaced by setImageViewWithImage's result, so it is true exactly
            // when a URI came back.
            if (savedInstanceState != null) {
                isPhotoTaked = savedInstanceState.getBoolean("isPhotoTaked");
                System.out.println("Add new device activity -> savedInstanceState isPhotoTaked is : " + isPhotoTaked);
                String savedPhotoPath = savedInstanceState.getString("selectedPhotoPath");
                selectedPhotoPath = savedPhotoPath != null ? Uri.parse(savedPhotoPath) : null;
                isPhotoTaked = setImageViewWithImage();
                if (isPhotoTaked) {
                    recordButton.setVisibility(View.VISIBLE);
                }
            }
        }


        drawActionBarUtil.actionBarWithTitle(this, R.layout.custom_actionbar, R.id.back, statut, R.id.title_text, "");

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        System.out.println("onSaveInstanceState -> savedInstanceState isPhotoTaked = " + isPhotoTaked);
        // Both keys are written only when a photo URI exists; with none, the restore in onCreate
        // leaves selectedPhotoPath null and the flag false.
        if (manufacturer.equals("samsung") && selectedPhotoPath != null) {
            savedInstanceState.putString("selectedPhotoPath", selectedPhotoPath.toString());
            savedInstanceState.putBoolean("isPhotoTaked", isPhotoTaked);
            System.out.println("onSaveInstanceState -> savedInstanceState  : " + savedInstanceState.getString("selectedPhotoPath"));
        }
        super.onSaveInstanceState(savedInstanceState);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.record_button:
                uploadNewDevice();
                // Logs the JPEG size in whole kilobytes by compressing the shown drawable again;
                // for example, 150000 bytes / 1024 gives 146 with integer division.
                if (isPhotoTaked)
                    System.out.println("--------------- image file to be upload, size = : " + getFileDataFromDrawable(getBaseContext(), takePictureImageView.getDrawable()).length / 1024 + "Kb");
                break;

            case R.id.take_picture_imgbtn:
                takePictureWithCamera();

                break;

            default:
                break;
        }


    }

    private void takePictureWithCamera() {

        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The camera writes to images/new_image.jpg under the app's files directory, and each
        // capture reuses that name.
        File path = new File(AddNewDeviceActivity.this.getFilesDir(), "images");
        File newFile = new File(path, "new_image.jpg");
        // Deleting an old file means a cancelled capture finds no earlier photo at this path. When
        // the file is absent, the images directory is created in case this is the first capture.
        if (newFile.exists()) {
            newFile.delete();
            System.out.println("newFile.exists() -> " + newFile);
        } else {
            newFile.getParentFile().mkdirs();
            System.out.println("newFile mkdirs -> " + newFile);
        }
        // getUriForFile needs a FileProvider registered under this authority whose paths cover
        // this file, otherwise it throws IllegalArgumentException. The content URI lets the camera
        // app write to the file without access to the file path.
        selectedPhotoPath = FileProvider.getUriForFile(AddNewDeviceActivity.this, "com.daldatro.daldatro.fileprovider", newFile);

        System.out.println("selectedPhotoPath -> " + selectedPhotoPath);
        System.out.println("BuildConfig.APPLICATION_ID -> " + BuildConfig.APPLICATION_ID);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, selectedPhotoPath);
        // From API 21 the platform copies EXTRA_OUTPUT into the intent's ClipData for image
        // capture, so the write grant reaches the URI. Older versions need the ClipData set here
        // for the flag to apply to it.
        if (Build.VERSION.SDK_INT >= 21) {
            captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            System.out.println("captureIntent -> 1");
        } else {
            captureIntent.setClipData(ClipData.newUri(getContentResolver(), "A photo", selectedPhotoPath));
            captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            System.out.println("captureIntent -> 2");
        }

        startActivityForResult(captureIntent, TAKE_PHOTO_REQUEST_CODE);
        System.out.println("startActivityForResult -> " + captureIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        System.out.println("onActivityResult -> " + resultCode);
        // Only a successful capture for this request code shows the photo; a cancel leaves the
        // previous flag unchanged.
        if (requestCode == TAKE_PHOTO_REQUEST_CODE && resultCode == RESULT_OK) {
            System.out.println("onActivityResult -> ok");
            isPhotoTaked = setImageViewWithImage();

        } else {
            System.out.println("onActivityResult -> not ok");
        }
    }


    /**
     * Returns true whenever a URI is set, without checking that the file holds an image.
     */
    private boolean setImageViewWithImage() {
        if (selectedPhotoPath == null) {
            return false;
        } else {
            System.out.println("setImageViewWithImage -> ok : " + selectedPhotoPath);
            pictureNameLabel.setText(deviceName + ".png");
            // The view is made visible before post so that it has been laid out when the runnable
            // reads its size. A GONE view would report a width and height of 0 to shrinkBitmap.
            takePictureImageView.setVisibility(View.VISIBLE);
            takePictureImageView.post(() -> {
                // Resize bitmap
                Bitmap bitmap = BitmapResizer.shrinkBitmap(AddNewDeviceActivity.this, AddNewDeviceActivity.this.selectedPhotoPath, AddNewDeviceActivity.this.takePictureImageView.getWidth(), takePictureImageView.getHeight());
                takePictureImageView.setImageBitmap(bitmap);
            });


            return true;

        }
    }


    private void uploadNewDevice() {

        final String newDeviceName = editTextDeviceName.getText().toString().trim();


        // Add mode needs a name and a photo. Modify mode skips both checks and can send an empty
        // name.
        if (statut.matches("newDevice") && newDeviceName.matches("")) {
            AppController.getInstance().alert(getResources().getString(R.string.error), getResources().getString(R.string.set_device_name), AddNewDeviceActivity.this);
        } else {
            if (!isPhotoTaked && statut.matches("newDevice")) {
                AppController.getInstance().alert(getResources().getString(R.string.error), getResources().getString(R.string.take_photo), AddNewDeviceActivity.this);
            } else {

                final ProgressDialog pDialog = new ProgressDialog(AddNewDeviceActivity.this);
                pDialog.setMessage(getResources().getString(R.string.loading));
                pDialog.show();
                final String tag_json_obj_upload = "json_obj_req_upload";


                // The request sends text fields from getParams, the image part from getByteData
                // and headers from getHeaders; both callbacks close the progress dialog first.
                VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST, URL,
                        response -> {

                            pDialog.dismiss();
                            Log.i("Response", response.toString());
                            // The body is expected to be JSON with "status" and "msg". A missing
                            // key or a non-JSON body lands in the catch, which shows the parser's
                            // message.
                            String resultResponse = new String(response.data);

                            try {
                                JSONObject result = new JSONObject(resultResponse);
                                String status = result.getString("status");
                                String message = result.getString("msg");
                                // Any status other than "KO" counts as success, and the success
                                // text depends on the mode.
                                if (status.equals("KO")) {
                                    AppController.getInstance().alert(getResources().getString(R.string.error), message, AddNewDeviceActivity.this);
                                } else {

                                    if (statut.matches("newDevice")) {
                                        alertAddSuccessfully(getResources().getString(R.string.success), getResources().getString(R.string.device_registered), AddNewDeviceActivity.this);
                                    } else {
                                        alertAddSuccessfully(getResources().getString(R.string.success), getResources().getString(R.string.device_modified), AddNewDeviceActivity.this);
                                    }
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                AppController.getInstance().alert(getResources().getString(R.string.error), e.getMessage(), AddNewDeviceActivity.this);
                            }
                            gestionRequestVolley.cancelPendingRequests(tag_json_obj_upload);

                        },
                        error -> {
                            pDialog.dismiss();
                            // A null networkResponse means no HTTP reply arrived, for example a
                            // timeout or no connection, so a generic failure alert is shown.
                            if (error.networkResponse != null) {
                                String codeError = String.valueOf(error.networkResponse.statusCode);
                                if (codeError.equals("401")) {
                                    // message stays empty when the body is not JSON or lacks
                                    // "msg". Once msg has been read it is kept, even if a later
                                    // read in the try throws.
                                    String message = "";
                                    String json = new String(error.networkResponse.data);
                                    try {
                                        JSONObject jsonObject = new JSONObject(json);
                                        System.out.println("Could not parse response : " + jsonObject.get("msg").toString());
                                        if (jsonObject.has("msg")) {
                                            message = jsonObject.get("msg").toString();
                                            System.out.println("message : " + jsonObject.get("message").toString());
                                        }
                                    } catch (JSONException e) {
                                        System.out.println("Could not parse response");
                                    }
                                    // An exact match maps this server text to the localized
                                    // already-registered string; any other 401 message is shown as
                                    // the server sent it.
                                    if (message.matches("Device already registered")) {
                                        AppController.getInstance().alert(getResources().getString(R.string.error), getResources().getString(R.string.record_401_already_registred), AddNewDeviceActivity.this);
                                    } else {
                                        AppController.getInstance().alert(getResources().getString(R.string.error), message, AddNewDeviceActivity.this);

                                    }
                                } else {
                                    // Status codes other than 401 show Volley's localized error
                                    // message.
                                    if(error != null)
                                        AppController.getInstance().alert(getResources().getString(R.string.error), error.getLocalizedMessage(), AddNewDeviceActivity.this);
                                }
                            } else {
                                AppController.getInstance().alert(getResources().getString(R.string.error), getResources().getString(R.string.alert_request_failed), AddNewDeviceActivity.this);

                            }
                            gestionRequestVolley.cancelPendingRequests(tag_json_obj_upload);
                        }) {

                    //adding parameters to send
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        // Add mode sends the intent's deviceName as brand, with an empty model,
                        // and uses it as the name only if the typed one is empty. Modify mode
                        // sends just username, device and the new name.
                        if (statut.matches("newDevice")) {
                            params.put("username", email);
                            params.put("device", deviceAddress);
                            params.put("brand", deviceName);
                            params.put("model", "");
                            if (newDeviceName.matches(""))
                                params.put("name", deviceName);
                            else
                                params.put("name", newDeviceName);
                        } else {
                            params.put("username", email);
                            params.put("device", deviceAddress);
                            params.put("name", newDeviceName);
                        }
                        Log.e("AddNewDeviceActivity", String.valueOf(params));
                        return params;
                    }

                    @Override
                    protected Map<String, DataPart> getByteData() {
                        Map<String, DataPart> params = new HashMap<>();
                        // The image part comes from the view's current drawable. In modify mode
                        // with no new photo, that is the image Glide loaded; while none is shown,
                        // no image part is sent.
                        if (takePictureImageView.getDrawable() != null)
                            params.put("image", new DataPart("device_image.jpg", getFileDataFromDrawable(getBaseContext(), takePictureImageView.getDrawable()), "image/jpeg"));
                        System.out.println("takePictureImageView.getDrawable()" + selectedPhotoPath + ", " + newDeviceName);

                        return params;
                    }

                    //adding My headers
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> params = new HashMap<>();
                        // Every upload carries this header, whose value comes from the LOCATME_KEY
                        // string resource.
                        params.put("x-locatme-key", getResources().getString(R.string.LOCATME_KEY));
                        params.put("Content-Type", "application/json");
                        return params;
                    }

                };


                // Adding request to request queue
                multipartRequest.setRetryPolicy(new DefaultRetryPolicy(
                        20000,
                        0,
                        1f));
                // The retry policy above sets a 20 s timeout with 0 retries, so a slow upload
                // fails once and is not resent. The tag is the one both callbacks pass to
                // cancelPendingRequests.
                gestionRequestVolley.addToRequestQueue(multipartRequest, tag_json_obj_upload, getApplicationContext());

            }
        }
    }

    public static byte[] getFileDataFromDrawable(Context context, Drawable drawable) {
        // The drawable must be a BitmapDrawable, as setImageBitmap produces, or the cast throws.
        // The bitmap is encoded as JPEG at quality 50 out of 100.
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Shows a full-window dialog with a single button. Confirming closes it and opens
     * MainFrameActivity with the user's email as an extra.
     */
    public void alertAddSuccessfully(String title, String msg, Activity activity) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_alert_single_button);
        // A null background removes the window's default background, so only the custom layout is
        // drawn.
        dialog.getWindow().setBackgroundDrawable(null);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        TextView titleAlert = dialog.findViewById(R.id.title);
        titleAlert.setText(title);

        TextView contentAlert = dialog.findViewById(R.id.content);
        contentAlert.setText(msg);

        dialog.show();
        Button confirmBtn = dialog.findViewById(R.id.button_confirm);

        confirmBtn.setOnClickListener(v -> {
            dialog.dismiss();
            final Intent intent = new Intent(this, MainFrameActivity.class);
            intent.putExtra("email", email);
            startActivity(intent);
        });

    }


}
