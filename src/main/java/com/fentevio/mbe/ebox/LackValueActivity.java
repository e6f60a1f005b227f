/*
 * Lets a signed-in user attach an invoice to a package, as a camera photo, a gallery image or a
 * PDF, together with an amount, and upload them as a multipart form. onCreate reads the user from
 * the "userInfo" preferences and the package from the "pack" intent extra. If either check fails,
 * it closes the session or sends the user back to ContentActivity. Each picker button checks
 * permissions, asks for them through Dexter if needed, and starts an activity for a result;
 * onActivityResult then stores the chosen file in invoice. The send button runs AsyncInvoice,
 * which reads invoice, isImage, user and paquete off the main thread and parses the JSON reply.
 */
package com.fentevio.mbe.ebox;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import com.fentevio.mbe.ebox.Helpers.Helpers;
import com.fentevio.mbe.ebox.Helpers.MultipartUtility;
import com.fentevio.mbe.ebox.Model.User;
import com.google.gson.Gson;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.nbsp.materialfilepicker.MaterialFilePicker;

import dmax.dialog.SpotsDialog;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LackValueActivity extends AppCompatActivity {

    /**
     * Parsed from the "pack" extra; a blank guia blocks invoice selection, and its store_data_id
     * is sent with the upload.
     */
    private com.fentevio.mbe.ebox.Model.Package paquete;
    private SharedPreferences userInfo;
    /**
     * Parsed from the JSON stored under "user"; its customer id, user id and ISO code are sent as
     * form fields.
     */
    private User user;

    /**
     * Rebuilt on every tap of the select button, so the three picker buttons below always refer to
     * the latest dialog.
     */
    private Dialog pickerInvoice;
    private Button ecrBtnSelectInvoice;
    private Button ecrBtnSendFaltaVal;
    private TextInputEditText ecrTotal;
    private Button camera;
    private Button gallery;
    private Button docuemnt;
    /**
     * Built non-cancelable in onCreate, so the user cannot dismiss it while an upload runs.
     */
    public AlertDialog loading;
    /**
     * Tells AsyncInvoice whether to compress the file before sending. captureImage and selectImage
     * set it true and selectDocument sets it false, so it follows the last picker used.
     */
    private boolean isImage = true;

    /**
     * File to upload. The camera path sets it before the camera app opens, the gallery and
     * document paths set it from the returned result, and a failed or cancelled pick clears it.
     */
    private File invoice;
    /**
     * Content URI given to the camera app as EXTRA_OUTPUT, so the photo is written into the file
     * held in invoice.
     */
    private Uri fileUri;
    /**
     * The three request codes must differ, because onActivityResult tells the picker sources apart
     * only by these values.
     */
    static final int REQUEST_IMAGE_CAPTURE = 111;
    static final int REQUEST_IMAGE_GALLERY = 112;
    static final int REQUEST_DOCUMENT = 113;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lack_value);

        showToolbar(getString(R.string.adjuntar_factura),true);

        ecrBtnSelectInvoice = findViewById(R.id.ecrBtnSelectInvoice);
        ecrBtnSendFaltaVal = findViewById(R.id.ecrBtnSendFaltaVal);
        ecrTotal = findViewById(R.id.ecrTotal);

        // SharedPreferences.
        this.userInfo = getSharedPreferences("userInfo", Context.MODE_PRIVATE);

        // SpotsDialog settings.
        this.loading = new SpotsDialog.Builder().setTheme(R.style.EcrProgressDialogCustom).setContext(this).build();
        this.loading.setCancelable(false);

        // Get user info.
        if(userInfo.contains("user")){
            String sUser = this.userInfo.getString("user", "");
            this.user = new Gson().fromJson(sUser, User.class);

            // An empty customer id is handled like a missing user: the session is closed.
            if(!this.user.getCustomerId().isEmpty()){

                // Get the package.
                String sPackage = getIntent().getStringExtra("pack");
                this.paquete = new Gson().fromJson(sPackage, com.fentevio.mbe.ebox.Model.Package.class);

                // The guia is trimmed first, so a guia made only of spaces also leads to the error
                // dialog.
                if(!this.paquete.getGuia().trim().isEmpty()){
                    this.ecrBtnSelectInvoice.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Disabled while the dialog is built and enabled again once show has
                            // been called, at the end of this handler.
                            ecrBtnSelectInvoice.setEnabled(false);

                            pickerInvoice = new Dialog(LackValueActivity.this);
                            pickerInvoice.setContentView(R.layout.picker_invoice);

                            // Below Lollipop the camera button is hidden, but it still gets its
                            // listener.
                            camera = pickerInvoice.findViewById(R.id.ecrBtnSelectCamera);

                            // Below Lollipop, hide the camera option.
                            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                                camera.setVisibility(View.GONE);
                            }

                            camera.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // If Helpers reports missing permissions, the Dexter request
                                    // calls captureImage itself once everything is granted.
                                    if(Helpers.checkPermissions(getApplicationContext())){
                                        captureImage();
                                    }else{
                                        requestCameraPermission();
                                    }
                                }
                            });
                            gallery = pickerInvoice.findViewById(R.id.ecrBtnSelectLibPhotos);
                            gallery.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if(Helpers.checkGalleryPermissions(LackValueActivity.this)){
                                        selectImage();
                                    }else{
                                        requestGalleryPermission();
                                    }
                                }
                            });
                            // Looked up inside the picker dialog's layout, not the activity's,
                            // even though the id name matches the activity's select button.
                            docuemnt = pickerInvoice.findViewById(R.id.ecrBtnSelectInvoice);
                            docuemnt.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if(Helpers.checkGalleryPermissions(LackValueActivity.this)){
                                        selectDocument();
                                    }else{
                                        requestDocumentPermission();
                                    }
                                }
                            });
                            pickerInvoice.show();

                            ecrBtnSelectInvoice.setEnabled(true);
                        }
                    });
                } else {
                    // Non-cancelable, so the only way out is the accept button, which opens
                    // ContentActivity and finishes this screen.
                    new AlertDialog.Builder(this)
                            .setMessage(getString(R.string.error_generar_1))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Intent intent = new Intent(LackValueActivity.this, ContentActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            })
                            .show();
                }
            } else {
                Helpers.closeSession(this, null);
            }
        }else{
            Helpers.closeSession(this, null);
        }

        // Registered whichever branch ran above, so the send button is wired even when the session
        // was closed.
        this.ecrBtnSendFaltaVal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled to stop double submits; it is enabled again on an empty amount here, or
                // in onPostExecute.
                ecrBtnSendFaltaVal.setEnabled(false);
                Helpers.hideKeyboard(LackValueActivity.this);

                // Get the amount.
                String valor = ecrTotal.getText().toString().trim();

                // Only emptiness is checked; for example, " 25.50 " is trimmed and sent as "25.50"
                // without numeric parsing.
                if(valor.isEmpty()){
                    Helpers.Alert(LackValueActivity.this, getString(R.string.error_total));
                    ecrBtnSendFaltaVal.setEnabled(true);
                }else{
                    // The amount reaches doInBackground as strings[0].
                    new AsyncInvoice().execute(valor);
                }
            }
        });

    }

    public void showToolbar(String title,boolean upButton){
        Toolbar toolbar = findViewById(R.id.ecrToolbarGeneral);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null){
            getSupportActionBar().setTitle(title);
        }
        // Called outside the null check above, so the toolbar set just before must have become the
        // support action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(upButton);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // For the camera, invoice was already set in captureImage and the photo went to fileUri,
        // so data is not read. The label always shows [1], because only one file is held.
        if(requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK){
            String invoiceLabel = getString(R.string.upload_invoice_empty) + " [" + 1 + "]";
            ecrBtnSelectInvoice.setText(invoiceLabel);
            if(camera != null) camera.setEnabled(true);
            dismissPickerInvoice();
        }else if(requestCode == REQUEST_IMAGE_GALLERY && resultCode == Activity.RESULT_OK){
            // Helpers.getFileFromMobile turns the picked content returned in data into a File.
            this.invoice = Helpers.getFileFromMobile(this, data);
            String invoiceLabel = getString(R.string.upload_invoice_empty) + " [" + 1 + "]";
            ecrBtnSelectInvoice.setText(invoiceLabel);
            if(gallery != null) gallery.setEnabled(true);
            dismissPickerInvoice();
        }else if (requestCode == REQUEST_DOCUMENT && resultCode == Activity.RESULT_OK){
            // MaterialFilePicker returns the chosen path under the "result_file_path" extra.
            String filePath = data.getStringExtra("result_file_path");
            this.invoice = new File(filePath);
            String invoiceLabel = getString(R.string.upload_invoice_empty) + " [" + 1 + "]";
            ecrBtnSelectInvoice.setText(invoiceLabel);
            if(docuemnt != null) docuemnt.setEnabled(true);
            dismissPickerInvoice();
        } else {
            if(camera != null) camera.setEnabled(true);
            dismissPickerInvoice();
            this.invoice = null;
            ecrBtnSelectInvoice.setText(getString(R.string.upload_invoice));
            Helpers.Alert(this, getString(R.string.error_image_select));
        }
    }

    /**
     * Creates the output file and its URI before launching, so invoice already names the target
     * when the photo arrives. The button stays disabled until onActivityResult runs.
     */
    private void captureImage(){
        camera.setEnabled(false);
        isImage = true;
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        this.invoice = Helpers.getOutputMediaFile();
        this.fileUri = Helpers.getOutputMediaFileUri(this, this.invoice);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, this.fileUri);
        // A null result means no app can handle image capture, so the prepared file is dropped and
        // the button enabled again.
        if(captureIntent.resolveActivity(getPackageManager()) != null){
            startActivityForResult(captureIntent, REQUEST_IMAGE_CAPTURE);
        }else{
            Helpers.Alert(this, getString(R.string.camera_notfound));
            this.invoice = null;
            camera.setEnabled(true);
        }
    }

    /**
     * Picks from external image media; the button stays disabled until onActivityResult or until
     * no gallery app is found.
     */
    private void selectImage(){
        gallery.setEnabled(false);
        isImage = true;
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        galleryIntent.setType("image/*");
        if(galleryIntent.resolveActivity(getPackageManager()) != null){
            startActivityForResult(galleryIntent, REQUEST_IMAGE_GALLERY);
        }else{
            Helpers.Alert(this, getString(R.string.library_notfound));
            gallery.setEnabled(true);
        }
    }

    /**
     * Disables no button, unlike the other two pickers. The file picker lists only names ending in
     * ".pdf", with hidden entries shown.
     */
    private void selectDocument(){
        isImage = false;
        new MaterialFilePicker()
                .withActivity(this)
                .withRequestCode(REQUEST_DOCUMENT)
                .withFilter(Pattern.compile(".*\\.pdf$")) // Only PDF files
                .withFilterDirectories(false) // Don't filter directories
                .withHiddenFiles(true) // Show hidden files and folders
                .start();
    }

    /**
     * Asks for CAMERA and WRITE_EXTERNAL_STORAGE together. The two checks below are independent: a
     * full grant opens the camera, and any permanent denial shows the settings prompt.
     */
    private void requestCameraPermission(){
        Dexter.withActivity(this)
                .withPermissions(Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // check if all permissions are granted
                        if(report.areAllPermissionsGranted()){
                            captureImage();
                        }

                        if(report.isAnyPermissionPermanentlyDenied()){
                            showPermissionsAlert();
                        }
                    }

                    // Continuing the token lets the system dialog appear again without an
                    // explanation screen.
                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // No custom rationale; continue with the request.
                        token.continuePermissionRequest();
                    }
                })
                .check();
    }

    private void requestGalleryPermission(){
        // Below Jelly Bean no request is made, so a tap whose permission check failed does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Dexter.withActivity(this)
                    .withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
                    .withListener(new MultiplePermissionsListener() {
                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport report) {
                            // check if all permissions are granted
                            if(report.areAllPermissionsGranted()){
                                selectImage();
                            }

                            if(report.isAnyPermissionPermanentlyDenied()){
                                showPermissionsAlert();
                            }
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                            // No custom rationale; continue with the request.
                            token.continuePermissionRequest();
                        }
                    })
                    .check();
        }
    }

    /**
     * Same flow as the gallery request, with the same permission, but it opens the PDF picker on
     * grant.
     */
    private void requestDocumentPermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Dexter.withActivity(this)
                    .withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
                    .withListener(new MultiplePermissionsListener() {
                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport report) {
                            // check if all permissions are granted
                            if(report.areAllPermissionsGranted()){
                                selectDocument();
                            }

                            if(report.isAnyPermissionPermanentlyDenied()){
                                showPermissionsAlert();
                            }
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                            // No custom rationale; continue with the request.
                            token.continuePermissionRequest();
                        }
                    })
                    .check();
        }
    }

    /**
     * The positive button opens the app settings through Helpers, where a permanently denied
     * permission can still be granted; cancel only closes the dialog.
     */
    private void showPermissionsAlert() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.required_permission))
                .setMessage(getString(R.string.acept_permission))
                .setPositiveButton(getString(R.string.view_option), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Helpers.openSettings(LackValueActivity.this);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { }
                }).show();
    }

    /**
     * Puts the form back to its start state: empty amount, no file or URI, and the default button
     * label.
     */
    private void resetForm(){
        this.ecrTotal.setText("");
        this.invoice = null;
        this.fileUri = null;
        ecrBtnSelectInvoice.setText(getString(R.string.upload_invoice));
    }

    /**
     * Guarded so that a call made when the dialog was never built, or is already closed, does
     * nothing.
     */
    private void dismissPickerInvoice(){
        if(this.pickerInvoice != null && this.pickerInvoice.isShowing()){
            this.pickerInvoice.dismiss();
        }
    }

    /**
     * Same guard for the progress dialog, which onPostExecute calls after every upload.
     */
    private void dismissLoading(){
        if(this.loading != null && this.loading.isShowing()){
            this.loading.dismiss();
        }
    }

    /**
     * Takes the amount as its single parameter and returns either the server's raw response or an
     * exception message, which onPostExecute reads as JSON.
     */
    private class AsyncInvoice extends AsyncTask<String, String, String>{

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the blocking dialog is up for the
            // whole request.
            loading.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            String response;

            try {
                // Posts to the URL from Config, with action "save_file" and type "falta_valor"
                // choosing the server operation.
                MultipartUtility multipart = new MultipartUtility(new Config().getLink());
                multipart.addFormField("action", "save_file");
                multipart.addFormField("type", "falta_valor");
                multipart.addFormField("customer_id", user.getCustomerId());
                multipart.addFormField("valor", strings[0]);
                multipart.addFormField("user_id", String.valueOf(user.getUserId()));
                multipart.addFormField("country", user.getIso());
                multipart.addFormField("lang", Config.LANG);
                multipart.addFormField("store_data_id", String.valueOf(paquete.getStore_data_id()));
                // Images go through Compressor into a new file first, while PDFs are sent
                // unchanged; both use the field name "upload_pdf".
                if(isImage) {
                    File compressedImage = new Compressor(LackValueActivity.this).compressToFile(invoice);
                    multipart.addFilePart("upload_pdf", compressedImage);
                }else{
                    multipart.addFilePart("upload_pdf", invoice);
                }
                // finish completes the request, and its string result becomes the task result.
                response = multipart.finish();

            }catch (IOException e){
                // The exception message stands in for the response; unless it is valid JSON, it
                // fails parsing later and leads to the generic error alert.
                response = e.getMessage();
            }catch (Exception e){
                response = e.getMessage();
            }

            return response;
        }

        @Override
        protected void onPostExecute(String httpResult) {
            // If the activity is finishing, the result is dropped, so no dialog is shown on a
            // screen that is closing.
            if(!isFinishing()){
                ecrBtnSendFaltaVal.setEnabled(true);
                dismissLoading();

                try {
                    // A null result (exception without message) is treated as invalid JSON.
                    JSONObject data = new JSONObject(httpResult == null ? "" : httpResult);

                    // Check for errors.
                    if(data.has("error")) {
                        Helpers.Alert(LackValueActivity.this, data.getString("error"));
                    }else{
                        if(data.has("success")){
                            new AlertDialog.Builder(LackValueActivity.this)
                                    .setMessage(data.getString("success"))
                                    .setCancelable(false)
                                    .setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            Intent intent = new Intent(LackValueActivity.this, ContentActivity.class);
                                            // CLEAR_TOP brings back an existing ContentActivity
                                            // and removes the activities above it.
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);
                                            finish();
                                        }
                                    })
                                    .show();
                        }else{
                            // Valid JSON with neither key counts as a failure and gets the same
                            // message as unparseable JSON.
                            Helpers.Alert(LackValueActivity.this, getString(R.string.error_generar_1));
                        }
                    }
                } catch (JSONException e) {
                    Helpers.Alert(LackValueActivity.this, getString(R.string.error_generar_1));
                }
            }
        }
    }

}
