/*
 * Static helpers shared by the app's screens: plain and confirm dialogs, a loading dialog,
 * keyboard hiding, a tablet check and a Google Play services check. One lazily built Volley queue
 * tied to the application context carries requests no screen owns, such as the push-token post.
 * Session helpers clear the session preference files, and closeSession then restarts the login
 * screen as a fresh task. The file helpers pick a camera output file and wrap it in a FileProvider
 * URI, and they copy a gallery pick into the cache so it can be uploaded.
 */
package com.fentevio.mbe.ebox.Helpers;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.fentevio.mbe.ebox.Config;
import com.fentevio.mbe.ebox.LoginActivity;
import com.fentevio.mbe.ebox.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import dmax.dialog.SpotsDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Dialogs, session, permission and file helpers shared by the screens.
 */
public class Helpers {

    /**
     * Request code passed to the Play services resolution dialog, so the activity can recognise
     * that dialog's result.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private static RequestQueue appQueue;

    /**
     * The preferences the app writes for a session; the push token ("token") outlives it.
     */
    private static final String[] SESSION_PREFERENCES = {"userInfo", "status", "packageid", "promourl", "infoNotPay"};

    /**
     * The accept button has no listener, so pressing it only dismisses the dialog.
     */
    public static void Alert(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.accept), null)
                .show();
    }

    /**
     * Asks to confirm; only the accept button runs the listener.
     */
    public static void Confirm(Activity act, DialogInterface.OnClickListener listener, String message) {
        new AlertDialog.Builder(act)
                .setMessage(message)
                .setPositiveButton(act.getString(R.string.accept), listener)
                .setNegativeButton(act.getString(R.string.cancel), null)
                .show();
    }

    public static void hideKeyboard(Activity act) {
        // The window token comes from the focused view, so with nothing focused the keyboard is
        // left as it is.
        View view = act.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null && imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static AlertDialog loading(Activity act) {
        // Only builds the dialog; the caller decides when to show and dismiss it.
        return new SpotsDialog.Builder()
                .setTheme(R.style.EcrProgressDialogCustom)
                .setContext(act).build();
    }

    public static boolean isTablet(Activity act) {
        // The size bits of screenLayout are masked out and compared in ascending order small,
        // normal, large, xlarge, so both large and xlarge screens count as tablets.
        return (act.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Offers Google's own fix when the services are missing or old and the user can resolve it.
     */
    public static boolean isGooglePlayServicesAvailable(Activity act) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int status = availability.isGooglePlayServicesAvailable(act);
        // Any status other than SUCCESS returns false, whether or not a resolution dialog could be
        // offered.
        if (status != ConnectionResult.SUCCESS) {
            if (availability.isUserResolvableError(status)) {
                availability.getErrorDialog(act, status, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }

    /**
     * The one queue for requests that no screen owns, made on first use from the application
     * context.
     */
    public static RequestQueue appQueue(Context context) {
        if (appQueue == null) {
            // Built from the application context, so the shared queue does not keep any activity
            // alive after it closes.
            appQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return appQueue;
    }

    /**
     * Posts the push token for the customer; the reply is not needed.
     */
    public static void sendToken(Context context, final String token, final String customerId) {
        // Both listeners are empty, so a failed token post is neither retried nor reported.
        StringRequest request = new StringRequest(Request.Method.POST, new Config().getLink(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("action", "save_token");
                params.put("token", token);
                params.put("customer_id", customerId);
                params.put("lang", Config.LANG);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };
        request.setTag("token");
        // Goes through the app-wide queue rather than a screen's, so leaving the screen does not
        // stop the post.
        appQueue(context).add(request);
    }

    public static void removeAllSession(Activity act, String customerId) {
        // Clears each file named in SESSION_PREFERENCES. apply writes in the background, and the
        // "token" file is not in the list, so it is kept.
        for (String name : SESSION_PREFERENCES) {
            act.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().apply();
        }
    }

    /**
     * Ends the session and returns to log in.
     */
    public static void closeSession(Activity act, String customerId) {
        // Preferences are cleared before the login screen starts. NEW_TASK with CLEAR_TASK removes
        // every activity of the task, so Back cannot return to a logged-in screen.
        removeAllSession(act, customerId);
        Intent intent = new Intent(act, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        act.startActivity(intent);
        act.finish();
    }

    public static void removeStatusSession(Activity act) {
        // Drops only the "status" preferences; the rest of the session is kept.
        act.getSharedPreferences("status", Context.MODE_PRIVATE).edit().clear().apply();
    }

    public static boolean checkPermissions(Context context) {
        // Both the camera and external-storage write permissions must be granted; either one
        // missing returns false.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkGalleryPermissions(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static void openSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package" URI scheme points the settings screen at this app's own details page,
        // where the user can grant refused permissions.
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        context.startActivity(intent);
    }

    /**
     * A new, not yet written image file in the invoice folder of the pictures directory, or null
     * when the folder can't be made.
     */
    public static File getOutputMediaFile() {
        // A named subfolder of the public Pictures directory. The file is only named here, so the
        // camera app is the one that writes it.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), Config.GALLERY_DIRECTORY_NAME);
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        // The name is IMG_, then the local date and time to the second as yyyyMMdd_HHmmss, then
        // the configured extension.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        return new File(dir, "IMG_" + timeStamp + "." + Config.IMAGE_EXTENSION);
    }

    public static Uri getOutputMediaFileUri(Context context, File file) {
        // FileProvider only builds the URI when a provider with the authority "<package>.provider"
        // is declared and its paths cover the file; otherwise it throws IllegalArgumentException.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
    }

    /**
     * Copies the image picked in the gallery into the app's cache, or returns null when it can't
     * be read.
     */
    public static File getFileFromMobile(Activity act, Intent data) {
        // A cancelled pick returns no intent or no data URI, and both cases are answered with
        // null.
        if (data == null || data.getData() == null) {
            return null;
        }
        File file = new File(act.getCacheDir(), "IMG_" + System.currentTimeMillis() + "." + Config.IMAGE_EXTENSION);
        // try-with-resources closes both streams on every path. A URI that cannot be opened throws
        // FileNotFoundException, an IOException, and so also gives null.
        try (InputStream in = act.getContentResolver().openInputStream(data.getData());
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[4096];
            int read;
            // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return file;
        } catch (IOException e) {
            return null;
        }
    }
}
