/*
 * Collects a package pre-alert from the user and uploads it: a tracking number, a declared total,
 * a store picked from a server list, one product description per item row, and an invoice photo or
 * PDF. onCreateView wires every button; store and description lists come from Volley POSTs to the
 * Config link and are shown in single-choice dialogs. The invoice is picked through the camera,
 * the gallery or a file picker, and onActivityResult stores it in the invoice field. Sending
 * checks the fields in a fixed order, then AsyncSendPreAlert posts a multipart form. The listeners
 * share state through providers, pSelect, desSelected, invoice and isImage.
 */
package com.fentevio.mbe.ebox.Fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fentevio.mbe.ebox.Adapters.ProductAdapter;
import com.fentevio.mbe.ebox.Config;
import com.fentevio.mbe.ebox.ContentActivity;
import com.fentevio.mbe.ebox.Helpers.Helpers;
import com.fentevio.mbe.ebox.Helpers.MultipartUtility;
import com.fentevio.mbe.ebox.Model.Provider;
import com.fentevio.mbe.ebox.Model.User;
import com.fentevio.mbe.ebox.R;
import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreAlertFragment extends Fragment {

    /**
     * Root view inflated in onCreateView; the animations also use its height as their slide
     * distance.
     */
    private View xml;

    /**
     * Cache of stores from the server, sorted by name. The store button fetches only while this is
     * empty, so after one good fetch later taps reuse it.
     */
    private ArrayList<Provider> providers = new ArrayList<>();
    /**
     * -1 means no store chosen yet; this value is sent as the "proveedor" field.
     */
    private int pSelect = -1;
    /**
     * Send is refused while this is false; it becomes true only when a store is tapped in the
     * dialog.
     */
    private boolean providerSelected = false;
    private Button ecrBtnStore;
    private User user;
    private RequestQueue queueProvider, queueDescriptions;
    private TextView total;
    /**
     * Names from the latest description fetch; replaced whole on each fetch and handed to every
     * new ProductAdapter.
     */
    private String[] descriptions;
    /**
     * One chosen description per product row, in row order; its size is sent as "cantidad" and it
     * is serialized as "descripcion".
     */
    private ArrayList<String> desSelected = new ArrayList<>();
    /**
     * Index preselected in the description dialog; set to 0 on each fetch, so the first entry
     * starts checked.
     */
    private int dSelect = -1;
    private TextInputEditText ecrNoRastreo, ecrTotal;
    private Button ecrBtnSelectProductDesc, ecrBtnSelectInvoice, ecrBtnSendPreAlert;
    private ScrollView formView;
    private LinearLayout descriptionsView;
    /**
     * File to upload; send is refused while it is null.
     */
    private File invoice;
    /**
     * Modal spinner shown during network work; it is built non-cancelable, so only dismissLoading
     * hides it.
     */
    public AlertDialog loading;

    /**
     * PICKER INVOICE
     */
    private Dialog pickerInvoice;
    private Button camera, gallery, docuemnt;
    /**
     * Request codes that tell onActivityResult which picker returned.
     */
    static final int REQUEST_IMAGE_CAPTURE = 111, REQUEST_IMAGE_GALLERY = 112, REQUEST_DOCUMENT = 113;
    private Uri fileUri;
    /**
     * Chooses the upload path: true sends the file through the compressor, false sends it
     * unchanged.
     */
    private boolean isImage = true;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        xml = inflater.inflate(R.layout.fragment_pre_alert, container, false);

        loading = new SpotsDialog.Builder()
                .setTheme(R.style.EcrProgressDialogCustom)
                .setContext(getContext())
                .build();
        loading.setCancelable(false);

        ecrNoRastreo = xml.findViewById(R.id.ecrNoRastreo);
        ecrBtnStore = xml.findViewById(R.id.ecrBtnStore);
        ecrTotal = xml.findViewById(R.id.ecrTotal);
        ecrBtnSelectProductDesc = xml.findViewById(R.id.ecrBtnSelectProductDesc);
        ecrBtnSelectInvoice = xml.findViewById(R.id.ecrBtnSelectInvoice);
        ecrBtnSendPreAlert = xml.findViewById(R.id.ecrBtnSendPreAlert);

        total = xml.findViewById(R.id.ecrTotalPoint);
        formView = xml.findViewById(R.id.ecrScrollPreAlert);
        descriptionsView = xml.findViewById(R.id.ecrViewProductosDes);


        // The fragment needs an arguments bundle; a missing "title" key only leaves the activity's
        // title text as it was.
        String title = getArguments().getString("title");
        if (title != null) {
            TextView title_fragment = getActivity().findViewById(R.id.ecrTitleFragment);
            title_fragment.setText(title);
        }

        // Any exception while parsing the user or wiring the listeners shows one generic alert,
        // and every listener after the failing step stays unattached.
        try {
            String userString = getArguments().getString("json");
            // The "json" argument holds a serialized User whose customer id, user id and ISO code
            // go into the upload.
            user = new Gson().fromJson(userString, User.class);

            ecrBtnStore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled against repeat taps until the store dialog is shown, an error is
                    // reported, or the fragment stops.
                    ecrBtnStore.setEnabled(false);
                    Helpers.hideKeyboard(getActivity());
                    // Cached stores go straight to the dialog; otherwise the spinner shows and a
                    // fetch starts, which opens the dialog when it completes.
                    if (providers.size() > 0) {
                        String[] temp = new String[providers.size()];
                        for (int c = 0; c < providers.size(); c++) {
                            temp[c] = providers.get(c).getName();
                        }
                        showListProvider(temp);
                    } else {
                        loading.show();
                        getHTTPprovider();
                    }
                }
            });
            ecrBtnSelectProductDesc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Helpers.hideKeyboard(getActivity());
                    // Slides the form down by the full root height over 250 ms; the view swap
                    // happens only when the slide ends.
                    final TranslateAnimation animate = new TranslateAnimation(0, 0, 0, xml.getHeight());
                    animate.setDuration(250);
                    animate.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            formView.setVisibility(View.GONE);
                            descriptionsView.setVisibility(View.VISIBLE);
                            // Start and end offsets are both zero, so the incoming view stays in
                            // place for the 250 ms run.
                            TranslateAnimation animateIn = new TranslateAnimation(0, 0, 0, 0);
                            animateIn.setDuration(250);
                            descriptionsView.startAnimation(animateIn);

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    formView.startAnimation(animate);

                }
            });
            Button closeProductDescription = xml.findViewById(R.id.ecrBtnCloseProductDesc);
            closeProductDescription.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final TranslateAnimation animate = new TranslateAnimation(0, 0, 0, xml.getHeight());
                    animate.setDuration(250);
                    animate.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            descriptionsView.setVisibility(View.GONE);
                            formView.setVisibility(View.VISIBLE);
                            TranslateAnimation animateIn = new TranslateAnimation(0, 0, 0, 0);
                            animateIn.setDuration(250);
                            formView.startAnimation(animateIn);
                            String buttonText;
                            // Syncs the counter and rows to the chosen descriptions on return,
                            // e.g. two picks set the counter to 2, rebuild two rows and add " [2]"
                            // to the button label.
                            if (desSelected.size() > 0) {
                                total.setText(String.valueOf(desSelected.size()));
                                loadInputDescription(desSelected.size());
                                buttonText = getResources().getString(R.string.select_product_empty) + " [" + desSelected.size() + "]";
                                ecrBtnSelectProductDesc.setText(buttonText);
                            } else {
                                ecrBtnSelectProductDesc.setText(getResources().getString(R.string.select_product));
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    descriptionsView.startAnimation(animate);
                }
            });
            Button removeProduct = xml.findViewById(R.id.ecrBtnMinusProduct);
            removeProduct.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Unparseable counter text counts as 0, so the button then leaves the counter
                    // at 0.
                    int count = 0;
                    try {
                        count = Integer.parseInt(total.getText().toString());
                    } catch (NumberFormatException nfe) {

                    }
                    if (count > 0) {
                        count--;
                    }
                    total.setText(String.valueOf(count));
                    // Drops the description at the new last index so the list matches the row
                    // count, e.g. counter 3 with 3 picks becomes 2 with picks 0 and 1 left. When
                    // the list is already shorter than the new count, nothing is removed.
                    if (desSelected.size() > count) {
                        desSelected.remove(count);
                    }

                    loadInputDescription(count);

                }
            });
            Button addProduct = xml.findViewById(R.id.ecrMoreProduct);
            addProduct.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int count = 0;
                    try {
                        count = Integer.parseInt(total.getText().toString());
                    } catch (NumberFormatException nfe) {

                    }
                    // No upper bound: "0" becomes 1 and blank text also becomes 1, and the rows
                    // are rebuilt at that count.
                    count++;

                    total.setText(String.valueOf(count));
                    loadInputDescription(count);
                }
            });

            ecrBtnSelectInvoice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A new picker dialog and new listeners are built on every tap; the button is
                    // disabled only while this runs.
                    ecrBtnSelectInvoice.setEnabled(false);
                    pickerInvoice = new Dialog(getActivity());
                    pickerInvoice.setContentView(R.layout.picker_invoice);
                    camera = pickerInvoice.findViewById(R.id.ecrBtnSelectCamera);
                    // The camera option is hidden below API 21, so photo capture is offered only
                    // from Lollipop on.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        camera.setVisibility(View.GONE);
                    }
                    camera.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // With permissions already in place capture starts at once; otherwise
                            // the permission request starts capture itself once everything is
                            // granted.
                            if (Helpers.checkPermissions(getActivity().getApplicationContext())) {
                                captureImage();
                            } else {
                                requestCameraPermission();
                            }
                        }
                    });
                    gallery = pickerInvoice.findViewById(R.id.ecrBtnSelectLibPhotos);
                    gallery.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Gallery and document both rely on the gallery permission check, and
                            // both request READ_EXTERNAL_STORAGE when it fails.
                            if (Helpers.checkGalleryPermissions(getContext())) {
                                selectImage();
                            } else {
                                requestGalleryPermission();
                            }
                        }
                    });
                    docuemnt = pickerInvoice.findViewById(R.id.ecrBtnSelectInvoice);
                    docuemnt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (Helpers.checkGalleryPermissions(getContext())) {
                                selectDocument();
                            } else {
                                requestDocumentPermission();
                            }
                        }
                    });
                    pickerInvoice.show();
                    ecrBtnSelectInvoice.setEnabled(true);
                }
            });
            ecrBtnSendPreAlert.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks run in a fixed order (tracking, total, store, descriptions, invoice);
                    // only the first failure is reported, and each failure re-enables the button.
                    // A passing send re-enables it in onPostExecute.
                    ecrBtnSendPreAlert.setEnabled(false);
                    Helpers.hideKeyboard(getActivity());
                    String noRastreo = ecrNoRastreo.getText().toString().trim();
                    String valueTotal = ecrTotal.getText().toString().trim();
                    if (noRastreo.isEmpty()) {
                        Helpers.Alert(getContext()
                                , getResources().getString(R.string.error_number_tracking));
                        ecrBtnSendPreAlert.setEnabled(true);
                    } else if (valueTotal.isEmpty()) {
                        Helpers.Alert(getContext()
                                , getResources().getString(R.string.error_total));
                        ecrBtnSendPreAlert.setEnabled(true);
                    } else if (!providerSelected) {
                        Helpers.Alert(getContext()
                                , getResources().getString(R.string.error_store_required));
                        ecrBtnSendPreAlert.setEnabled(true);
                    } else if (desSelected.size() == 0) {
                        Helpers.Alert(getContext()
                                , getResources().getString(R.string.error_product_required));
                        ecrBtnSendPreAlert.setEnabled(true);
                    } else if (invoice == null) {
                        Helpers.Alert(getContext()
                                , getResources().getString(R.string.error_validimg_required));
                        ecrBtnSendPreAlert.setEnabled(true);
                    } else {
                        AsyncSendPreAlert preAlert = new AsyncSendPreAlert();
                        // Tracking number and total are passed in that order and read as
                        // strings[0] and strings[1] by doInBackground.
                        preAlert.execute(noRastreo, valueTotal);
                    }
                }
            });

        } catch (Exception e) {
            Helpers.Alert(getContext(), getString(R.string.error_generar_3));
        }

        return xml;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For a camera result, invoice already points to the output file that captureImage created
        // before launching, so this branch only updates the label and closes the picker.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {

            String buttonText = getResources().getString(R.string.upload_invoice_empty) + " [" + 1 + "]";
            ecrBtnSelectInvoice.setText(buttonText);
            if (camera != null) camera.setEnabled(true);
            dismissPickerInvoice();
        } else if (requestCode == REQUEST_IMAGE_GALLERY && resultCode == Activity.RESULT_OK) {
            // The gallery branch needs the activity to resolve the returned data into a file; with
            // no activity the result is ignored.
            if(getActivity() !=  null){
                invoice = Helpers.getFileFromMobile(getActivity(), data);

                String buttonText = getResources().getString(R.string.upload_invoice_empty) + " [" + 1 + "]";
                ecrBtnSelectInvoice.setText(buttonText);
                if (gallery != null) gallery.setEnabled(true);
                dismissPickerInvoice();
            }

        } else if (requestCode == REQUEST_DOCUMENT && resultCode == Activity.RESULT_OK) {
            // The file picker returns its choice as a path in the "result_file_path" extra.
            String filePath = data.getStringExtra("result_file_path");
            invoice = new File(filePath);

            String buttonText = getResources().getString(R.string.upload_invoice_empty) + " [" + 1 + "]";
            ecrBtnSelectInvoice.setText(buttonText);
            if (docuemnt != null) docuemnt.setEnabled(true);
            dismissPickerInvoice();
        } else {
            if (camera != null) camera.setEnabled(true);
            dismissPickerInvoice();
            invoice = null;
            ecrBtnSelectInvoice.setText(getResources().getString(R.string.upload_invoice));
            Helpers.Alert(getContext(), getResources().getString(R.string.error_image_select));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling by tag means no list callback runs after the fragment stops; the spinner is
        // hidden and the store button re-enabled so the screen is usable on return.
        if (queueProvider != null) {
            queueProvider.cancelAll("provider");
        }
        if (queueDescriptions != null) {
            queueDescriptions.cancelAll("descriptions");
        }
        dismissLoading();
        ecrBtnStore.setEnabled(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping the queues on destroy ends their dispatcher threads; the queues are null when
        // no fetch was ever made.
        if (queueProvider != null) queueProvider.stop();
        if (queueDescriptions != null) queueDescriptions.stop();
    }

    private void captureImage() {
        // Disabled until a result arrives or launching fails, against double launches.
        camera.setEnabled(false);
        isImage = true;
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The output file is created first and its URI passed as EXTRA_OUTPUT, so the camera app
        // writes the photo into the file that later gets uploaded.
        invoice = Helpers.getOutputMediaFile();
        fileUri = Helpers.getOutputMediaFileUri(getContext(), invoice);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        // resolveActivity returns null when no camera app can handle the intent; the pending
        // invoice is cleared so send is refused.
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        } else {
            Helpers.Alert(getContext(), getResources().getString(R.string.camera_notfound));
            invoice = null;
            camera.setEnabled(true);
        }
    }

    private void selectImage() {
        gallery.setEnabled(false);
        isImage = true;
        // ACTION_PICK on external image content, limited to image types; the chosen item comes
        // back under REQUEST_IMAGE_GALLERY.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(intent, REQUEST_IMAGE_GALLERY);
        } else {
            Helpers.Alert(getContext(), getResources().getString(R.string.library_notfound));
            gallery.setEnabled(true);
        }
    }

    private void selectDocument() {
        // PDF files are sent without compression, so isImage is cleared before the picker opens.
        isImage = false;
        // Bound to this support fragment so the result reaches this onActivityResult with
        // REQUEST_DOCUMENT. The regex matches only names ending in ".pdf"; directories stay
        // visible for browsing and hidden files are listed.
        new MaterialFilePicker()
                .withSupportFragment(this)
                .withRequestCode(REQUEST_DOCUMENT)
                .withFilter(Pattern.compile(".*\\.pdf$"))
                .withFilterDirectories(false)
                .withHiddenFiles(true)
                .start();
    }

    /**
     * METODOS DE PERMISOS
     */
    private void requestCameraPermission() {
        // Needs camera and write-storage grants because the photo is written to a file. Capture
        // starts only when both are granted; a permanent denial opens the settings prompt; any
        // other outcome does nothing.
        Dexter.withActivity(getActivity())
                .withPermissions(
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                ).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                if (report.areAllPermissionsGranted()) {
                    captureImage();
                } else if (report.isAnyPermissionPermanentlyDenied()) {
                    showPermissionsAlert();
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                // Continues the system request without showing a rationale of its own.
                token.continuePermissionRequest();
            }
        }).check();
    }

    private void requestGalleryPermission() {
        // Below API 16 this method does nothing, so no picker opens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Dexter.withActivity(getActivity())
                    .withPermissions(
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    ).withListener(new MultiplePermissionsListener() {
                @Override
                public void onPermissionsChecked(MultiplePermissionsReport report) {
                    if (report.areAllPermissionsGranted()) {
                        selectImage();
                    } else if (report.isAnyPermissionPermanentlyDenied()) {
                        showPermissionsAlert();
                    }
                }

                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                    token.continuePermissionRequest();
                }
            }).check();
        }

    }

    private void requestDocumentPermission() {
        // Same flow as the gallery request, but a full grant opens the PDF picker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Dexter.withActivity(getActivity())
                    .withPermissions(
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    ).withListener(new MultiplePermissionsListener() {
                @Override
                public void onPermissionsChecked(MultiplePermissionsReport report) {
                    if (report.areAllPermissionsGranted()) {
                        selectDocument();
                    } else if (report.isAnyPermissionPermanentlyDenied()) {
                        showPermissionsAlert();
                    }
                }

                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                    token.continuePermissionRequest();
                }
            }).check();
        }

    }

    /**
     * Only reached after a permanent denial, when the system dialog no longer appears; the
     * positive button sends the user to settings through Helpers, and cancel just closes.
     */
    private void showPermissionsAlert() {
        new AlertDialog.Builder(getContext())
                .setTitle(getResources().getString(R.string.required_permission))
                .setMessage(getResources().getString(R.string.acept_permission))
                .setPositiveButton(getResources().getString(R.string.view_option), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Helpers.openSettings(getContext());
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    private void getHTTPprovider() {
        // The queue is created once and reused, so onStop cancels on it.
        if (queueProvider == null) {
            queueProvider = Volley.newRequestQueue(getContext());
        }
        // Both list fetches use this endpoint and tell the server apart by the "action" form
        // field.
        String api = new Config().getLink();

        StringRequest request = new StringRequest(Request.Method.POST, api, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Expects a JSON array of objects with "codproveedor" and "nombre"; an empty
                    // array counts as an error.
                    JSONArray jRes = new JSONArray(response);
                    if (jRes.length() > 0) {
                        for (int c = 0; c < jRes.length(); c++) {
                            JSONObject jObj = jRes.getJSONObject(c);
                            Provider provider = new Provider(jObj.getInt("codproveedor"), jObj.getString("nombre"));
                            providers.add(provider);
                        }
                        // Sorts by name with String.compareTo, which is case-sensitive, so e.g.
                        // "Zeta" sorts before "alpha".
                        Collections.sort(providers, new Comparator<Provider>() {
                            @Override
                            public int compare(Provider o1, Provider o2) {
                                return o1.getName().compareTo(o2.getName());
                            }
                        });
                        String[] temp = new String[providers.size()];
                        for (int c = 0; c < providers.size(); c++) {
                            temp[c] = providers.get(c).getName();
                        }

                        showListProvider(temp);
                    } else {
                        dismissLoading();
                        ecrBtnStore.setEnabled(true);
                        Helpers.Alert(getContext(), getString(R.string.error_stores));
                    }
                } catch (Exception e) {
                    // Clearing after a parse failure keeps the list empty, so the next store tap
                    // fetches again and never reuses a partial list.
                    providers.clear();
                    dismissLoading();
                    ecrBtnStore.setEnabled(true);
                    Helpers.Alert(getContext(), getString(R.string.error_stores));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissLoading();
                ecrBtnStore.setEnabled(true);
                // Maps Volley failures to messages: no connection, timeout, or anything else.
                if (error instanceof NoConnectionError) {
                    Helpers.Alert(getContext(), getString(R.string.internet_error));
                } else if (error instanceof TimeoutError) {
                    Helpers.Alert(getContext(), getString(R.string.error_generar_3));
                } else {
                    Helpers.Alert(getContext(), getString(R.string.error_generar_1));
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> param = new HashMap<>();
                param.put("action", "get_proveedores");
                param.put("lang", Config.LANG);
                return param;

            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> header = new HashMap<>();
                header.put("Content-Type", "application/x-www-form-urlencoded");
                return header;
            }
        };
        // The tag lets onStop cancel only this fetch.
        request.setTag("provider");
        queueProvider.add(request);
    }

    private void showListProvider(String[] temp) {
        // pSelect holds the chosen provider's id; the list checks that provider's position.
        int checked = -1;
        // Maps the stored id to a list position, e.g. pSelect 7 with ids [3, 7] checks row 1; -1
        // leaves nothing checked.
        for (int c = 0; c < providers.size(); c++) {
            if (providers.get(c).getId() == pSelect) {
                checked = c;
            }
        }
        new AlertDialog.Builder(getContext())
                .setTitle(getString(R.string.select_store))
                .setSingleChoiceItems(temp, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ecrBtnStore.setText(providers.get(which).getName());
                        providerSelected = true;
                        // Stores the store's id, not its position, so the selection stays valid
                        // after sorting.
                        pSelect = providers.get(which).getId();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
        // Runs for both cached and fetched lists, closing the spinner and undoing the disable from
        // the store tap.
        dismissLoading();
        ecrBtnStore.setEnabled(true);
    }

    public void loadInputDescription(int count) {
        try {
            // Row ids are just 0..count-1, e.g. count 3 gives {0, 1, 2}; the adapter receives the
            // shared descriptions array and desSelected list, not copies.
            int[] Ids = new int[count];
            if (count > 0) {
                for (int a = 0; a < count; a++) {
                    Ids[a] = a;
                }
            }

            // The RecyclerView is looked up through the activity, so a detached fragment throws a
            // NullPointerException, which the catch below swallows.
            RecyclerView container = getActivity().findViewById(R.id.ecrContentDescription);

            LinearLayoutManager lyt = new LinearLayoutManager(getContext());
            lyt.setOrientation(LinearLayoutManager.VERTICAL);
            container.setLayoutManager(lyt);

            ProductAdapter productAdapter = new ProductAdapter(Ids, R.layout.product_description, getActivity(), descriptions, this, desSelected);
            container.setAdapter(productAdapter);

        } catch (NullPointerException ne) {
            // no activity or list view available: nothing to show
        }

    }

    /**
     * Fetches the description list again on every call and opens the chooser for row index once it
     * arrives; index decides whether the pick is appended or replaces an entry.
     */
    public void getHTTPdescription(final int index) {
        if (queueDescriptions == null) {
            queueDescriptions = Volley.newRequestQueue(getActivity());
        }
        String api = new Config().getLink();

        StringRequest request = new StringRequest(Request.Method.POST, api, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Expects a JSON array of objects with a "name" field; an empty array or parse
                    // failure shows a generic alert and no dialog.
                    JSONArray jRes = new JSONArray(response);
                    if (jRes.length() > 0) {
                        descriptions = new String[jRes.length()];
                        for (int c = 0; c < jRes.length(); c++) {
                            JSONObject jObj = jRes.getJSONObject(c);
                            descriptions[c] = jObj.getString("name");
                        }
                        dSelect = 0;
                        showListDescription(descriptions, index);
                    } else {
                        dismissLoading();
                        Helpers.Alert(getActivity(), getResources().getString(R.string.error_generar_3));
                    }
                } catch (Exception e) {
                    dismissLoading();
                    Helpers.Alert(getActivity(), getResources().getString(R.string.error_generar_3));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissLoading();
                if (error instanceof NoConnectionError) {
                    Helpers.Alert(getActivity(), getResources().getString(R.string.internet_error));
                } else if (error instanceof TimeoutError) {
                    Helpers.Alert(getActivity(), getResources().getString(R.string.error_generar_3));
                } else {
                    Helpers.Alert(getActivity(), getResources().getString(R.string.error_generar_1));
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> param = new HashMap<>();
                param.put("action", "get_description");
                param.put("lang", Config.LANG);
                return param;

            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> header = new HashMap<>();
                header.put("Content-Type", "application/x-www-form-urlencoded");
                return header;
            }
        };
        // The tag lets onStop cancel only this fetch.
        request.setTag("descriptions");
        queueDescriptions.add(request);
    }

    public void showListDescription(String[] temp, final int index) {
        dismissLoading();
        new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.select_product_title))
                .setSingleChoiceItems(temp, dSelect, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // An index at or past the end appends, so e.g. index 5 with two picks
                        // lands at position 2; otherwise the entry at index is replaced, e.g.
                        // ["A","B"] with index 1 and pick "C" gives ["A","C"].
                        if (index >= desSelected.size()) {
                            desSelected.add(descriptions[which]);
                        } else {
                            desSelected.remove(index);
                            desSelected.add(index, descriptions[which]);
                        }
                        dSelect = which;
                        // Rebuilds the rows at the counter's current value so the new pick shows
                        // in its row; counter text that is not a number throws here.
                        int count = Integer.parseInt(total.getText().toString());
                        loadInputDescription(count);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), null)
                .show();
    }

    /**
     * Brings the form back to its initial state, labels and row list included; only called from
     * the NullPointerException path after sending.
     */
    private void resetForm() {
        ecrNoRastreo.setText("");
        ecrTotal.setText("");
        pSelect = -1;
        providerSelected = false;
        ecrBtnStore.setText(getResources().getString(R.string.store_from_product));
        // A new list, not a cleared one, so the adapter built by loadInputDescription(0) holds
        // this list and older adapters keep the old one.
        desSelected = new ArrayList<>();
        dSelect = -1;
        ecrBtnSelectProductDesc.setText(getResources().getString(R.string.select_product));
        total.setText("0");
        loadInputDescription(0);
        invoice = null;
        fileUri = null;
        ecrBtnSelectInvoice.setText(getResources().getString(R.string.upload_invoice));
    }

    /**
     * Guards keep this safe to call when no picker was opened or it is already closed.
     */
    private void dismissPickerInvoice() {
        if (pickerInvoice != null && pickerInvoice.isShowing()) {
            pickerInvoice.dismiss();
        }
    }

    private void dismissLoading() {
        if (loading != null && loading.isShowing()) {
            loading.dismiss();
        }
    }


    /**
     * ASYNCTASK
     */
    private class AsyncSendPreAlert extends AsyncTask<String, String, String> {

        /**
         * onPreExecute runs on the main thread, so the spinner shows before the upload starts on
         * the worker thread.
         */
        @Override
        protected void onPreExecute() {
            loading.show();
        }

        /**
         * Runs off the main thread. Any exception is returned as its message text instead of
         * server JSON, which onPostExecute then reports as a generic error.
         */
        @Override
        protected String doInBackground(String... strings) {
            String response = null;
            try {
                String desFormat = "";

                // With picks this becomes a JSON array such as ["Shoes","Books"]; send is refused
                // when there are none, so the empty string is not sent from the send button.
                if (desSelected.size() > 0) {
                    desFormat = new Gson().toJson(desSelected);
                }
                String requestURL = new Config().getLink();

                MultipartUtility multipart = new MultipartUtility(requestURL);

                multipart.addFormField("action", "save_file");
                multipart.addFormField("type", "prealert");
                multipart.addFormField("customer_id", user.getCustomerId());
                multipart.addFormField("referencia", strings[0]);
                multipart.addFormField("valor", strings[1]);
                multipart.addFormField("user_id", String.valueOf(user.getUserId()));
                multipart.addFormField("country", user.getIso());
                multipart.addFormField("lang", Config.LANG);
                multipart.addFormField("proveedor", String.valueOf(pSelect));
                multipart.addFormField("descripcion", desFormat);
                multipart.addFormField("cantidad", String.valueOf(desSelected.size()));

                // Both paths use the "upload_pdf" field name; photos are compressed to a new file
                // first and that file is uploaded instead of the original.
                if (!isImage) {
                    multipart.addFilePart("upload_pdf", invoice);
                } else {
                    Compressor comp = new Compressor(getContext());
                    File inp = comp.compressToFile(invoice);
                    multipart.addFilePart("upload_pdf", inp);
                }
                // finish completes the request and returns the server's reply body, which
                // onPostExecute reads as JSON.
                response = multipart.finish();
            } catch (IOException ex) {
                response = String.valueOf(ex.getMessage());
            } catch (Exception e) {
                response = String.valueOf(e.getMessage());
            }

            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            // Runs on the main thread after the upload, so it re-enables send and closes the
            // spinner before reading the reply.
            ecrBtnSendPreAlert.setEnabled(true);
            dismissLoading();
            try {
                JSONObject jRes = new JSONObject(s);
                // An "error" key is shown verbatim; a "success" key shows its text in a modal
                // dialog; any other JSON gets a generic alert.
                if (jRes.has("error")) {
                    Helpers.Alert(getContext(), jRes.getString("error"));
                } else if (jRes.has("success")) {
                    if (getActivity() != null) {
                        Helpers.removeStatusSession(getActivity());
                    }
                    // The dialog cannot be cancelled, so the only way out is accept, which starts
                    // ContentActivity and finishes the current activity.
                    new AlertDialog.Builder(getContext())
                            .setMessage(jRes.getString("success"))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(getActivity(), ContentActivity.class);
                                    startActivity(intent);
                                    getActivity().finish();
                                }
                            }).show();

                } else {
                    Helpers.Alert(getContext(), getResources().getString(R.string.error_generar_1));
                }
            } catch (JSONException e) {
                Helpers.Alert(getContext(), getResources().getString(R.string.error_generar_1));
            } catch (NullPointerException np) {
                if (getActivity() != null) {
                    resetForm();
                    Intent intent = new Intent(getActivity(), ContentActivity.class);
                    startActivity(intent);
                    getActivity().finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

}
