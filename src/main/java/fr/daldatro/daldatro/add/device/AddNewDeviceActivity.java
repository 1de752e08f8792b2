/*
 * Lets the user register a new device or rename an existing one, with a camera photo, by sending a
 * multipart POST to the server. onCreate reads the intent extras, and "statut" chooses the mode:
 * "newDevice" picks the add URL and hides the image view, while any other value picks the modify
 * URL, fills in the name and loads the current image with Glide. The picture button starts the
 * camera, which writes to a FileProvider URI; onActivityResult then shows a downscaled copy and
 * sets isPhotoTaked. The record button calls uploadNewDevice, which checks the input, sends the
 * request and, on success, opens a dialog that leads to MainFrameActivity. On Samsung devices the
 * photo URI and the flag are saved and restored when the activity is recreated.
 */
package fr.daldatro.daldatro.add.device;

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
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import fr.daldatro.daldatro.AppController;
import fr.daldatro.daldatro.GestionRequestVolley;
import fr.daldatro.daldatro.R;
import fr.daldatro.daldatro.SaveSharedPreference;
import fr.daldatro.daldatro.Utils.DrawActionBarUtil;
import fr.daldatro.daldatro.image.processing.BitmapResizer;
import fr.daldatro.daldatro.main.frame.MainFrameActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UI d'ajout d'un device pour le compte d'un user
 */



public class AddNewDeviceActivity extends AppCompatActivity  implements View.OnClickListener{


    /**
     * Owns the request queue calls; the tag passed to addToRequestQueue is the same one cancelled
     * in the callbacks.
     */
    private final GestionRequestVolley gestionRequestVolley = new GestionRequestVolley();
    private final DrawActionBarUtil drawActionBarUtil = new DrawActionBarUtil();

    /**
     * Endpoint chosen in onCreate from the mode: the add URL for "newDevice", otherwise the modify
     * URL.
     */
    private String URL;
    private final static int TAKE_PHOTO_REQUEST_CODE = 1;
    private EditText editTextDeviceName;
    private ImageView takePictureImageView;
    private ImageButton takePictureButton;
    private TextView pictureNameLabel;
    private Button recordButton;
    /**
     * Boxed flag, set to false in onCreate before anything reads it; it becomes true only after a
     * successful capture or a restore.
     */
    private Boolean isPhotoTaked;
    private Uri selectedPhotoPath;
    private String manufacturer;
    private String email;
    private String statut;
    private String deviceAddress;
    private String deviceName;
    private String deviceImageUrl;

    /**
     * Takes the drawable's bitmap and encodes it as JPEG at quality 50; the drawable must be a
     * BitmapDrawable, or the cast throws ClassCastException.
     */
    public static byte[] getFileDataFromDrawable(Context context, Drawable drawable) {
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    // Set ImageView avec l'image retournée par la caméra
    private void setImageViewWithImage() {
        // The label is built from the device name in the intent, not from the text field.
        pictureNameLabel.setText(deviceName+".png");
        takePictureImageView.setVisibility(View.VISIBLE);
        // Runs after layout, so the view, which was just made VISIBLE, reports its real width and
        // height as the target size for BitmapResizer.
        takePictureImageView.post(() -> {
            Bitmap bitmap = BitmapResizer.shrinkBitmap(this,selectedPhotoPath,takePictureImageView.getWidth(),
                    takePictureImageView.getHeight());
            takePictureImageView.setImageBitmap(bitmap);
        });
    }

    /**
     * création file uri + affichage appareil photo
     */

    private void takePictureWithCamera() {
        Intent solutionCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Every capture goes to the same file, images/new_image.jpg in the app's private files; an
        // old copy is deleted first, or the folder is created the first time.
        File photoFolder = new File(getFilesDir() ,"images");
        File newFile = new File(photoFolder, "new_image.jpg");
        if (newFile.exists()) {
            System.out.println("newFile.exists()");
            newFile.delete();
            System.out.println("newFile.delete()");
        } else {
            newFile.getParentFile().mkdirs();
            System.out.println("newFile.getParentFile().mkdirs()");
        }
        System.out.println("newFile -> " + newFile);
        // The camera app can't write to a private path directly, so it gets a FileProvider content
        // URI; the URI is kept for display, for upload logging and for state saving.
        selectedPhotoPath = FileProvider.getUriForFile(this, "com.daldatro.daldatro.fileprovider", newFile);
        System.out.println("selectedPhotoPath -> " + selectedPhotoPath);
        solutionCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, selectedPhotoPath);

        // From Lollipop the platform copies EXTRA_OUTPUT of a capture intent into ClipData, so the
        // flag alone covers it; older versions need the ClipData set by hand for the write grant
        // to apply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            solutionCameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            solutionCameraIntent.setClipData(ClipData.newUri(getContentResolver(), "A photo",
                    selectedPhotoPath));
            solutionCameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        startActivityForResult(solutionCameraIntent, TAKE_PHOTO_REQUEST_CODE);
    }

    /**
     * chargement du device de l'utilisateur sur le serveur
     */

    private void uploadNewDevice() {
        // Trimmed, so a name of only spaces counts as empty; the same value is read later by
        // getParams.
        String newDeviceName = editTextDeviceName.getText().toString().trim();
        // checking if empty no device name
        if (statut.matches("newDevice") && newDeviceName.matches("")) {
            AppController.getInstance().alert("Failed", "Please give a name for your device", this);
        } else {
            // Both checks apply only in new-device mode; in modify mode an empty name or no new
            // photo still goes through.
            if (!isPhotoTaked && statut.matches("newDevice")) {
                AppController.getInstance().alert("Failed", "Please take a photo.", this);
            } else {
                // Dismissed in both the success and the error callback.
                final ProgressDialog loading = new ProgressDialog(this);
                loading.setMessage("waiting to upload ...");
                loading.show();
                // The response body is parsed as JSON with "status" and "msg"; "KO" shows msg, and
                // any other status shows a success dialog worded for the mode. A missing key
                // throws JSONException, which gives a toast and an alert.
                VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST, URL, response -> {
                    loading.dismiss();
                    Log.i("Response", response.toString());
                    String resultResponse = new String(response.data);
                    // tester si il y a une erreur parsing
                    try {
                        // convertir le string en json object
                        JSONObject result = new JSONObject(resultResponse);
                        String status = result.getString("status");
                        String msg = result.getString("msg");
                        if (status.equals("KO")) {
                            // afficher alert avec le problème
                            AppController.getInstance().alert("Error", msg, this);
                        }
                        else {
                            if (statut.matches("newDevice")){
                                alertAddSuccessfully("Success", "Your device is registered", this);
                            }else {
                                alertAddSuccessfully("Success", "Your device is modified", this);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        AppController.getInstance().alert("Error", e.getMessage(), this);
                    }
                    // After handling, any other request still pending under the upload tag is
                    // cancelled.
                    gestionRequestVolley.cancelPendingRequests("json_obj_req_upload");

                }, error -> {
                    loading.dismiss();
                    // With an HTTP response, status 406 shows "insert problem" and other codes
                    // show the error's message; with no response, as on network failure, the
                    // string resource alert is shown.
                    if(error.networkResponse != null) {
                        String statusNet = String.valueOf(error.networkResponse.statusCode);
                        NetworkResponse networkResponse = error.networkResponse;
                        if (error.networkResponse.data != null) {
                            String response = new String(networkResponse.data);
                            AppController.getInstance().trimMessage(response, "msg");
                        }
                        if (statusNet.equals("406")) {
                            AppController.getInstance().alert("Error", "insert problem", this);
                        }
                        else {
                            AppController.getInstance().alert("Error", error.getLocalizedMessage(), this);
                        }
                    }
                    else {
                        // cas erreur réseau, serveur down etc.
                        AppController.getInstance().alert("Error",  getResources().getString(R.string.alert_request_failed), this);
                    }
                    gestionRequestVolley.cancelPendingRequests("json_obj_req_upload");
                }
                ) {
                    /*
                     * Paramètres texte envoyés avec l'image
                     * */
                    @Override
                    protected Map<String, String> getParams() {
                        // New mode sends username, MAC address, the intent name as brand, an empty
                        // model and the typed name. Example: intent name "Chipolo-A1" and field
                        // "Keys" give brand "Chipolo-A1" and name "Keys". Modify mode sends only
                        // username, device and name.
                        HashMap<String, String> params = new HashMap<>();

                        if (statut.matches("newDevice")){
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

                    /*
                     * Here we are passing image in parameters
                     * */

                    @Override
                    protected Map<String, DataPart> getByteData() {
                        // The uploaded image is re-encoded from whatever the ImageView shows: the
                        // downscaled capture, or in modify mode the bitmap Glide loaded. While none
                        // is shown, no image part is sent.
                        Map<String, DataPart> params = new HashMap<>();
                        if (takePictureImageView.getDrawable() != null)
                            params.put("image", new DataPart("device_image.jpg", getFileDataFromDrawable(getBaseContext(), takePictureImageView.getDrawable()), "image/jpeg"));
                        System.out.println("takePictureImageView.getDrawable()" + String.valueOf(selectedPhotoPath) + ", " + newDeviceName);

                        return params;
                    }

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // The API key comes from string resources; every request from this class
                        // carries the same two headers.
                        Map<String, String>  params = new HashMap<>();
                        params.put("x-locatme-key", getResources().getString(R.string.LOCATME_KEY));
                        params.put("Content-Type", "application/json");
                        return params;
                    }
                };
                gestionRequestVolley.addToRequestQueue(volleyMultipartRequest, "json_obj_req_upload", getApplicationContext());
            }
        }
    }

    /**
     * Full-screen dialog from a custom layout. Its OK button starts MainFrameActivity with the
     * email; this activity is not finished here.
     */
    public void alertAddSuccessfully(String title, String msg, Activity activity) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_alert_single_button);
        // A null background removes the dialog window's default frame, so the custom layout fills
        // the screen.
        dialog.getWindow().setBackgroundDrawable(null);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        TextView titleTextView = (TextView) dialog.findViewById(R.id.title);
        titleTextView.setText(title);
        TextView messageTextView = (TextView) dialog.findViewById(R.id.content);
        messageTextView.setText(msg);
        dialog.show();
        Button okButton = (Button) dialog.findViewById(R.id.button_confirm);
        okButton.setOnClickListener(v -> {
            dialog.dismiss();
            startActivity(
                    // Notre prochaine Activité
                    new Intent(this, MainFrameActivity.class)
                            // on ajoute des data à iTntent.
                            .putExtra("email", email));
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed capture counts; if the camera is cancelled, the previous image and flag
        // stay as they were.
        if (requestCode == TAKE_PHOTO_REQUEST_CODE && resultCode == RESULT_OK) {
            setImageViewWithImage();
            isPhotoTaked = true;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.record_button:
                uploadNewDevice();
                // Runs after uploadNewDevice whatever the checks decided, and re-encodes the shown
                // image only to log its size; 153600 bytes / 1024 gives 150 KB, with integer
                // division dropping any remainder.
                if (isPhotoTaked) {
                    Drawable d = takePictureImageView.getDrawable();
                    byte[] imageFileData = getFileDataFromDrawable(getBaseContext(), d);
                    int imageFileSize = imageFileData.length/1024;
                    System.out.println("--------------- image file to be upload, size = : " + imageFileSize + "Kb");
                }
                break;
            case R.id.take_picture_imgbtn:
                takePictureWithCamera();
                break;
            default:
                break;
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_device);

        // The email comes from shared preferences, not from the "email" extra that callers also
        // put in the intent.
        email = SaveSharedPreference.getUserName(this);
        Intent iIntent = getIntent();
        deviceAddress = iIntent.getStringExtra("deviceAddress");
        deviceName = iIntent.getStringExtra("deviceName");


        // Decides the mode everywhere in the class. matches is a regex match, but "newDevice" has
        // no special characters, so it acts as an equality test.
        statut = iIntent.getStringExtra("statut");
        isPhotoTaked = false;

        editTextDeviceName = findViewById(R.id.editText_deviceName);
        pictureNameLabel = findViewById(R.id.picture_name);

        recordButton = findViewById(R.id.record_button);
        recordButton.setOnClickListener(this);

        takePictureButton = findViewById(R.id.take_picture_imgbtn);
        takePictureButton.setOnClickListener(this);

        takePictureImageView = findViewById(R.id.picture_imageview);

        if (statut.matches("newDevice")) {
            URL = getResources().getString(R.string.ADD_DEVICE_URL);
            takePictureImageView.setVisibility(View.GONE);
            recordButton.setText("Record");
        }
        else {
            URL = getResources().getString(R.string.MODIFY_DEVICE_URL);
            deviceImageUrl = iIntent.getStringExtra("deviceImageUrl");
            // Loads the current image as a bitmap with no disk cache, so a new download is made
            // each time; once shown, getByteData sends it again even if no new photo is taken.
            Glide.with(this)
                    .load(deviceImageUrl)
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(takePictureImageView);
            recordButton.setText("Modify device");
            editTextDeviceName.setText(deviceName);
            pictureNameLabel.setText(deviceName+".png");

        }

        // Restoring only runs when this value is exactly "samsung", and onSaveInstanceState checks
        // the same value.
        manufacturer = Build.MANUFACTURER ;
        System.out.println("Add new device activity -> manufacturer is : " + manufacturer);

        if (manufacturer.equals("samsung")){
            // restaure la photo seulement si un chemin a été sauvegardé
            if (savedInstanceState != null && savedInstanceState.getString("selectedPhotoPath") != null) {
                System.out.println("Add new device activity -> savedInstanceState is : " + (String) savedInstanceState.getString("selectedPhotoPath"));
                // Restores the flag, rebuilds the URI from its string form, shows the image again
                // and makes sure the record button is visible.
                isPhotoTaked = savedInstanceState.getBoolean("isPhotoTaked");
                System.out.println("Add new device activity -> savedInstanceState isPhotoTaked is : " + isPhotoTaked );
                selectedPhotoPath = Uri.parse((String) savedInstanceState.getString("selectedPhotoPath"));
                setImageViewWithImage();
                recordButton.setVisibility(View.VISIBLE);
            }
        }

        /* Action Bar */
        drawActionBarUtil.actionBarWithTitle(this,
                R.layout.custom_actionbar,
                R.id.back,
                statut,
                R.id.title_text, "");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saved once the photo's URI exists, also while the camera is open; the URI round-trips
        // as a string through Uri.parse in onCreate.
        if (manufacturer.equals("samsung")) {
            // Nothing is saved until a camera launch has created the URI.
            if (selectedPhotoPath != null) {
                savedInstanceState.putString("selectedPhotoPath", selectedPhotoPath.toString());
                savedInstanceState.putBoolean("isPhotoTaked", isPhotoTaked);
            }
        }
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }
}
