/*
 * Runs each flow through the real screens: log in, open the pre-alert tab or a package's
 * missing-value screen, fill the form and attach an invoice. Activities the app starts are caught
 * through the shadow activity, built with start, or answered with receiveResult. After sending,
 * send waits for the success message and reads back from the portal the package record of customer
 * ANA that changed, so the asserts check the fields, file name and file size the server actually
 * received. Images are written as large JPEGs, so a smaller file_size shows that the app
 * recompressed them, while PDFs must arrive byte for byte.
 */
package com.fentevio.mbe.ebox;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The pre-alert tab and the missing-value screen send their form and invoice (camera, gallery or a
 * PDF from the file picker) to the portal stand-in. Native graphics, so images really compress.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InvoiceUploadTest extends PortalTestCase {

    private static final String ANA = "EBX1001";

    @Test
    public void preAlertIsSentAndListed() throws Exception {
        ContentActivity content = preAlertTab();
        type(content, R.id.ecrNoRastreo, "TRK-NEW-1");
        type(content, R.id.ecrTotal, "45.50");
        content.findViewById(R.id.ecrBtnStore).performClick();
        // The store dialog lists the portal's stores in this order, with "Other store" last.
        assertEquals(Arrays.asList("Big Online Market", "Book Corner", "Electro Outlet", "Fashion Depot",
                "Home Goods Co", "Other store"), listLabels());
        pickFromList("Book Corner");
        chooseProducts(content, "Books", "Toys", "Shoes");
        content.findViewById(R.id.ecrBtnSelectProductDesc).performClick();
        idle(600);
        // The minus button removes one product row: of Books, Toys and Shoes, two remain, and the
        // description sent below shows Books and Toys were kept.
        content.findViewById(R.id.ecrBtnMinusProduct).performClick();
        content.findViewById(R.id.ecrBtnCloseProductDesc).performClick();
        idle(600);
        assertEquals(2, ((RecyclerView) content.findViewById(R.id.ecrContentDescription)).getAdapter().getItemCount());
        assertEquals("Products [2]", text(content, R.id.ecrBtnSelectProductDesc));
        File photo = writeImage("photo.jpg");
        fromGallery(content, photo);
        assertEquals("Invoice attached [1]", text(content, R.id.ecrBtnSelectInvoice));

        Map<String, Object> sent = send(content, R.id.ecrBtnSendPreAlert, "Pre-alert TRK-NEW-1 saved with 2 product(s).");
        assertEquals("TRK-NEW-1", sent.get("referencia"));
        assertEquals("Books, Toys", sent.get("descripcion"));
        assertEquals("Book Corner", sent.get("courier"));
        // The total typed as "45.50" reaches the portal as the number 45.5.
        assertEquals(45.5, sent.get("valor"));
        // A smaller stored file than the gallery photo shows that the app re-encoded the image
        // before uploading.
        assertTrue((int) sent.get("file_size") < photo.length());

        press(AlertDialog.BUTTON_POSITIVE);
        // Accepting the success dialog starts the package list, which must now show the new
        // pre-alert with its status and products.
        Activity list = start(shadowOf(content).getNextStartedActivity());
        View card = card(list, "TRK-NEW-1");
        assertEquals("Pre-alerted", text(card, R.id.ecrTitlePackage));
        assertEquals("Books, Toys", text(card, R.id.ecrPackageInfo1));
    }

    @Test
    public void preAlertCameraPermissionGoesThroughDexter() throws Exception {
        ContentActivity content = preAlertTab();
        fillForm(content, "TRK-CAM-1");
        // The camera path writes into the public Pictures folder through the FileProvider, so
        // storage and provider are laid out first.
        storageAsOnDevice();
        // Without an app that answers the capture intent, the camera cannot be started, so one is
        // registered.
        registerApp(MediaStore.ACTION_IMAGE_CAPTURE, null);
        openPicker(content, R.id.ecrBtnSelectCamera);

        // The camera button first starts Dexter's permission activity, which asks for camera and
        // storage write together.
        Activity dexter = start(shadowOf(content).getNextStartedActivity());
        ShadowActivity.PermissionsRequest asked = shadowOf(dexter).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(asked.requestedPermissions));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // Granting in the package manager alone does not resume the flow; the result callback must
        // also be delivered to Dexter's activity.
        dexter.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle(0);

        Intent camera = shadowOf(content).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The app passes the file it wants filled as EXTRA_OUTPUT, and the test writes the photo's
        // bytes into that URI as a camera would.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File shot = writeImage("shot.jpg");
        try (OutputStream out = content.getContentResolver().openOutputStream(output)) {
            out.write(Files.readAllBytes(shot.toPath()));
        }
        // A camera result carries no data intent, since the image is already at the URI the app
        // chose.
        shadowOf(content).receiveResult(camera, Activity.RESULT_OK, null);
        idle(0);

        Map<String, Object> sent = send(content, R.id.ecrBtnSendPreAlert, "Pre-alert TRK-CAM-1 saved with 1 product(s).");
        // The uploaded name is the last segment of the output URI, which shows the captured file
        // itself was sent.
        assertEquals(output.getLastPathSegment(), sent.get("file_name"));
        assertTrue((int) sent.get("file_size") < shot.length());
    }

    @Test
    public void preAlertTakesPdfFromFilePicker() throws Exception {
        ContentActivity content = preAlertTab();
        fillForm(content, "TRK-PDF-1");
        File pdf = writePdf();
        fromFilePicker(content, pdf);

        Map<String, Object> sent = send(content, R.id.ecrBtnSendPreAlert, "Pre-alert TRK-PDF-1 saved with 1 product(s).");
        assertEquals("invoice.pdf", sent.get("file_name"));
        // A PDF is sent unchanged, so its size at the portal equals the file's size.
        assertEquals((int) pdf.length(), sent.get("file_size"));
    }

    @Test
    public void preAlertRefusesIncompleteFormAndShowsPortalError() throws Exception {
        ContentActivity content = preAlertTab();
        // Each refusal names the first field still missing, in the order tracking number, total,
        // store, products, invoice.
        refused(content, R.id.ecrBtnSendPreAlert, "Enter the tracking number.");
        type(content, R.id.ecrNoRastreo, "TRKDO1025");
        refused(content, R.id.ecrBtnSendPreAlert, "Enter the total value.");
        type(content, R.id.ecrTotal, "10");
        refused(content, R.id.ecrBtnSendPreAlert, "Select the store.");
        content.findViewById(R.id.ecrBtnStore).performClick();
        pickFromList("Fashion Depot");
        refused(content, R.id.ecrBtnSendPreAlert, "Select at least one product.");
        chooseProducts(content, "Vitamins");
        refused(content, R.id.ecrBtnSendPreAlert, "Attach the invoice.");
        fromFilePicker(content, writePdf());
        content.findViewById(R.id.ecrBtnSendPreAlert).performClick();
        // Every field is valid now, but TRKDO1025 already exists, so the portal refuses it and its
        // message is shown.
        waitForMessage("There is already a package with tracking number TRKDO1025.");
        assertTrue(content.findViewById(R.id.ecrBtnSendPreAlert).isEnabled());
        // The package count is unchanged after the refusal.
        assertEquals(25, portal.packagesOf(ANA).size());
    }

    @Test
    public void missingValueFromCardIsSentAndShownDone() throws Exception {
        ContentActivity content = logIn("ana@example.com", "ana12345", "Dominican Republic").get();
        // Package TRKDO1022 shows an upload button on its card, which opens the missing-value
        // screen.
        card(content, "TRKDO1022").findViewById(R.id.ecrUploadPackage).performClick();
        Activity lack = start(shadowOf(content).getNextStartedActivity());
        type(lack, R.id.ecrTotal, "64.90");
        File photo = writeImage("bill.jpg");
        fromGallery(lack, photo);

        Map<String, Object> sent = send(lack, R.id.ecrBtnSendFaltaVal, "The invoice for package DO401022 was received.");
        assertEquals(1022, sent.get("store_data_id"));
        assertEquals(64.9, sent.get("valor"));
        // update_mail turns to 1 once the invoice is received; the detail test checks that it
        // stays 0 after a refusal.
        assertEquals(1, sent.get("update_mail"));
        assertTrue((int) sent.get("file_size") < photo.length());

        press(AlertDialog.BUTTON_POSITIVE);
        View card = card(start(shadowOf(lack).getNextStartedActivity()), "TRKDO1022");
        assertEquals("Invoice sent", text(card, R.id.ecrPackageInfo5));
        // INVISIBLE rather than GONE, so the card's layout does not shift when the button goes.
        assertEquals(View.INVISIBLE, card.findViewById(R.id.ecrUploadPackage).getVisibility());
    }

    @Test
    public void missingValueFromDetailRefusesEmptyValue() throws Exception {
        ContentActivity content = logIn("ana@example.com", "ana12345", "Dominican Republic").get();
        card(content, "TRKDO1021").performClick();
        Activity detail = start(shadowOf(content).getNextStartedActivity());
        // The detail screen offers the missing-value button for package 1021.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.ecrBtnLackPackage).getVisibility());
        detail.findViewById(R.id.ecrBtnLackPackage).performClick();
        Activity lack = start(shadowOf(detail).getNextStartedActivity());
        File pdf = writePdf();
        fromFilePicker(lack, pdf);
        refused(lack, R.id.ecrBtnSendFaltaVal, "Enter the total value.");
        assertEquals(0, packageOf(1021).get("update_mail"));

        type(lack, R.id.ecrTotal, "12.5");
        Map<String, Object> sent = send(lack, R.id.ecrBtnSendFaltaVal, "The invoice for package DO401021 was received.");
        assertEquals(1021, sent.get("store_data_id"));
        assertEquals("invoice.pdf", sent.get("file_name"));
        assertEquals((int) pdf.length(), sent.get("file_size"));
    }

    // ---- steps through the app's screens ----

    private ContentActivity preAlertTab() {
        // logIn comes from PortalTestCase; its controller's get returns the main ContentActivity
        // with the package list loaded.
        ContentActivity content = logIn("ana@example.com", "ana12345", "Dominican Republic").get();
        content.findViewById(R.id.ecrMenuPreAlert).performClick();
        // Lets the tab switch posted on the main looper finish before fields are looked up.
        idle(0);
        return content;
    }

    private static void fillForm(Activity content, String tracking) {
        type(content, R.id.ecrNoRastreo, tracking);
        type(content, R.id.ecrTotal, "30");
        content.findViewById(R.id.ecrBtnStore).performClick();
        pickFromList("Electro Outlet");
        chooseProducts(content, "Electronics");
    }

    /** Opens the product pane, adds one row per description, picks each from the portal's list. */
    private static void chooseProducts(Activity content, String... descriptions) {
        content.findViewById(R.id.ecrBtnSelectProductDesc).performClick();
        idle(600);
        // Adds all the rows first, then fills each in turn; the first loop's idle lets the list
        // lay out the new rows before they are looked up.
        for (int i = 0; i < descriptions.length; i++) {
            content.findViewById(R.id.ecrMoreProduct).performClick();
        }
        idle(0);
        RecyclerView rows = content.findViewById(R.id.ecrContentDescription);
        for (int i = 0; i < descriptions.length; i++) {
            // findViewHolderForAdapterPosition returns null for rows that are not laid out, so
            // this relies on every row fitting on the pane.
            rows.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.ecrBtnSelectArticle).performClick();
            pickFromList(descriptions[i]);
            idle(0);
        }
        content.findViewById(R.id.ecrBtnCloseProductDesc).performClick();
        idle(600);
    }

    /** Taps the screen's invoice button, then a source in the picker dialog. */
    private static void openPicker(Activity host, int source) {
        host.findViewById(R.id.ecrBtnSelectInvoice).performClick();
        // The latest dialog is the source picker that the invoice button just opened.
        ShadowDialog.getLatestDialog().findViewById(source).performClick();
        idle(0);
    }

    private static void fromGallery(Activity host, File image) {
        // Reading the gallery needs READ_EXTERNAL_STORAGE, so it is granted before the pick
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        registerApp(Intent.ACTION_PICK, "image/*");
        openPicker(host, R.id.ecrBtnSelectLibPhotos);
        Intent pick = shadowOf(host).getNextStartedActivity();
        // A gallery returns the picked image as the result intent's data URI, here a file URI to
        // the image.
        shadowOf(host).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        idle(0);
    }

    /** Picks the file in the file picker stand-in and hands its result back. */
    private static void fromFilePicker(Activity host, File file) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Inside the source picker the file-picker choice reuses the id ecrBtnSelectInvoice.
        openPicker(host, R.id.ecrBtnSelectInvoice);
        Intent pick = shadowOf(host).getNextStartedActivity();
        Activity picker = start(pick);
        // The picker activity's content is a single ListView of file names, its first child.
        ListView files = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < files.getCount(); i++) {
            if (file.getName().equals(files.getItemAtPosition(i))) {
                // Clicking the matching name makes the picker set its result and finish. If no
                // name matches, nothing is clicked and the isFinishing assert below fails.
                files.performItemClick(null, i, i);
                break;
            }
        }
        assertTrue(picker.isFinishing());
        // Hands the picker's own result code and intent back to the screen that started it.
        shadowOf(host).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle(0);
    }

    /** Sends, waits for the portal's success message and returns the package it changed. */
    private Map<String, Object> send(Activity host, int button, String success) {
        host.findViewById(button).performClick();
        // waitForMessage comes from PortalTestCase and waits until a dialog shows this text.
        waitForMessage(success);
        List<Map<String, Object>> mine = portal.packagesOf(ANA);
        // Starts from the last package in the list; any package with a file name replaces it, so
        // the last one with a file name wins. For example, when 1021 and a newer package both have
        // a file, the one listed later is returned.
        Map<String, Object> changed = mine.get(mine.size() - 1);
        for (Map<String, Object> p : mine) {
            if (p.get("file_name") != null) {
                changed = p;
            }
        }
        return changed;
    }

    private Map<String, Object> packageOf(int id) {
        for (Map<String, Object> p : portal.packagesOf(ANA)) {
            // store_data_id holds an Integer, so equals with the boxed id matches 1021 but would
            // not match a Long.
            if (p.get("store_data_id").equals(id)) {
                return p;
            }
        }
        throw new AssertionError("no package " + id);
    }

    private static void refused(Activity host, int button, String message) {
        host.findViewById(button).performClick();
        idle(0);
        assertEquals(message, shownMessage());
        // The button must be usable again after a refusal, so the next step can press it.
        assertTrue(host.findViewById(button).isEnabled());
    }

    /** The package card with this tracking number, once the list shows it. */
    private static View card(Activity content, String reference) {
        RecyclerView list = content.findViewById(R.id.ecrContentPackage);
        // The package list fills after a request, so the test waits for at least one item first.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Only positions scrolled into view are bound, so each one is scrolled to before its
            // view holder is read; a holder still null is skipped.
            list.scrollToPosition(i);
            idle(0);
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            if (row != null && reference.equals(text(row.itemView, R.id.ecrPackageInfo4))) {
                return row.itemView;
            }
        }
        // fail throws, so the return below is never reached; it only satisfies the compiler.
        fail("no card " + reference);
        return null;
    }

    // ---- the other apps and files ----

    /** Builds the activity an intent names, as Android would start it. */
    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup runs create, start and resume, then the looper is idled so the screen's posted
            // work finishes.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            idle(0);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Installs an app that answers the action (the camera, the gallery). */
    private static void registerApp(String action, String type) {
        // The component's class name is made from the action, so each action gets its own fake
        // activity, and adding it twice is harmless.
        ComponentName app = new ComponentName("org.example.other", "org.example.other." + action);
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        // An implicit intent started with startActivity only resolves to filters carrying
        // CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (type != null) {
            try {
                // The gallery pick carries a MIME type and the camera intent does not, so only the
                // gallery filter gets a data type.
                filter.addDataType(type);
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new AssertionError(e);
            }
        }
        pm.addIntentFilterForActivity(app, filter);
    }

    /**
     * Robolectric keeps the public Pictures folder outside its external storage root, and the
     * FileProvider caches its roots across tests: lay them out as on a device, fresh provider.
     */
    private static void storageAsOnDevice() throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Makes the parent of the public Pictures folder the external storage root, so the
        // FileProvider's external-storage path covers the camera file.
        ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());
        // sCache is the static field where FileProvider keeps each authority's roots. Clearing it
        // makes the next URI lookup read them again under the new storage root.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        String authority = RuntimeEnvironment.getApplication().getPackageName() + ".provider";
        ProviderInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveContentProvider(authority, PackageManager.GET_META_DATA);
        // Builds the provider from its manifest entry, whose meta-data holds the path
        // declarations.
        Robolectric.buildContentProvider(FileProvider.class).create(info);
    }

    /** A detailed photo as a camera writes it, in the device storage. */
    private static File writeImage(String name) throws Exception {
        int w = 1200, h = 900;
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            int x = i % w, y = i / w;
            // Red follows x, green follows y and blue the low byte of x XOR y, so the picture
            // holds fine detail that compresses poorly at quality 100. For example, the pixel at
            // x=300, y=5 gets red 44, green 5 and blue 41.
            pixels[i] = 0xff000000 | (x % 256) << 16 | (y % 256) << 8 | ((x ^ y) & 0xff);
        }
        // Written under the device storage root, where the gallery result's file URI points.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    private static File writePdf() throws Exception {
        // A fixed name, so the tests can expect "invoice.pdf" as the uploaded file name.
        File file = new File(Environment.getExternalStorageDirectory(), "invoice.pdf");
        Files.write(file.toPath(), "%PDF-1.4\n1 0 obj << >> endobj\ntrailer << >>\n%%EOF\n".getBytes(StandardCharsets.US_ASCII));
        return file;
    }

    // ---- small things ----

    private static List<String> listLabels() {
        // The list dialog opens after its data arrives, so the test waits until the latest alert
        // dialog is showing and has a list view.
        waitUntil(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && dialog.getListView() != null;
        });
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            labels.add(String.valueOf(list.getItemAtPosition(i)));
        }
        return labels;
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by the given time and runs all tasks due by then; 0
        // runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
