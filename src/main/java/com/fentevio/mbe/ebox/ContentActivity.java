/*
 * Runs the main signed-in screen. It reads the user saved as JSON under "user" in the "userInfo"
 * preferences. With a non-empty customer id it checks the login with the server, opens any pending
 * notification link, removes tabs the user lacks, preloads the status list and wires up two
 * drawers. Otherwise it closes the session. Bottom-navigation tabs swap fragments into
 * ecrFrameContent, and every fragment gets the one shared saveData bundle. Three lazily created
 * Volley queues send POSTs for statuses, extra menu HTML and login checks. stopRequest cancels
 * them by tag, and onDestroy stops them.
 */
package com.fentevio.mbe.ebox;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fentevio.mbe.ebox.Adapters.StatusAdapter;
import com.fentevio.mbe.ebox.Fragments.CalculatorFragment;
import com.fentevio.mbe.ebox.Fragments.PackageFragment;
import com.fentevio.mbe.ebox.Fragments.PointFragment;
import com.fentevio.mbe.ebox.Fragments.PreAlertFragment;
import com.fentevio.mbe.ebox.Fragments.StoreFragment;
import com.fentevio.mbe.ebox.Helpers.Helpers;
import com.fentevio.mbe.ebox.Helpers.SharedClass;
import com.fentevio.mbe.ebox.Model.Status;
import com.fentevio.mbe.ebox.Model.User;
import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentActivity extends AppCompatActivity {
    private DrawerLayout drawer;
    private ImageView btnMenuLeft, btnMenuRight;
    private ProgressBar loading, loadingMenuStatus;
    private BottomNavigationView navigation;
    /**
     * Filled by getHTTPstatus, sorted by name, and handed as is to StatusAdapter. onResume
     * replaces it with an empty list, so the next right-drawer opening fetches it again.
     */
    public ArrayList<Status> status = new ArrayList<>();
    private User user;
    /**
     * One queue per kind of request (statuses, login check, additional info), each made on first
     * use; onDestroy stops whichever exist.
     */
    private RequestQueue queue, loginControlQueue, queueAditionalInfo;
    private SharedPreferences userInfo;
    /**
     * flagLogOut is set by the logout button and acted on in onDrawerClosed. isBackgroudTask
     * starts true, so the startup status load shows no spinner and no alerts. It turns false the
     * first time the right drawer opens with no statuses, and nothing sets it back to true.
     */
    private boolean flagLogOut = false, isBackgroudTask = true;
    private FirebaseAnalytics analytics;
    /**
     * The same Bundle instance is given as arguments to every fragment opened: "json" holds the
     * stored user, and "title" keeps whatever the last non-package tab put there, so a later
     * PackageFragment still receives that old title.
     */
    private Bundle saveData;
    private WebView web;
    private LinearLayout webContent;
    /**
     * Last HTML received from the additional-info request.
     */
    private String webdata = "";

    /**
     * False until the first additional-info HTML is loaded into the WebView; after that MyWebView
     * sends every clicked link to an outside viewer. Nothing in this class sets it back to false.
     */
    private boolean targetBlank = false;

    /**
     * Binds the views first so that lockMenu, unLockMenu and the listeners can use them, then sets
     * up the rest of the screen only for a stored user with a customer id.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);
        drawer = findViewById(R.id.ecrMenuDraw);
        NavigationView menuLeft = findViewById(R.id.ecrMenuLeft);
        NavigationView menuRight = findViewById(R.id.ecrMenuRight);
        final View menuUserInfo = menuLeft.getHeaderView(0); // userInfo en el Menu de la Izquierda
        final View menuStatus = menuRight.getHeaderView(0); // View de  Filtro de estados
        loadingMenuStatus = menuStatus.findViewById(R.id.ecrLoadingStatus);
        webContent = menuUserInfo.findViewById(R.id.ecrWebDataContent);
        web = menuUserInfo.findViewById(R.id.ecrWeb);
        loading = menuUserInfo.findViewById(R.id.ecrLoading);
        navigation = findViewById(R.id.ecrBottomNavigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        btnMenuLeft = findViewById(R.id.ecrToggleMenu);
        btnMenuRight = findViewById(R.id.ecrToggleFilter);
        userInfo = getSharedPreferences("userInfo", MODE_PRIVATE);
        analytics = FirebaseAnalytics.getInstance(getApplicationContext());
        analytics.setAnalyticsCollectionEnabled(true); // true: colecta datos, false: deja la colecta



        // Stays empty when no user is stored; otherwise this same string is later put into
        // saveData under "json" so the fragments parse the same user.
        String json = "";

        // Obtengo la info del usuario
        if (userInfo.contains("user")) {
            json = userInfo.getString("user", "");
            user = new Gson().fromJson(json, User.class);
            if (!user.getCustomerId().isEmpty()) { // Información del usuario, si esta vacia, no deja avanzar y va al log
                loginControl(user); // Checks that the portal still accepts this user
                goToNotifyActivity(); // Abre la URL de notificación pendiente
                hideMenuItem(user);
                // isBackgroudTask is still true here, so this load is silent; if it fails, status
                // stays empty and the first opening of the right drawer retries it with the
                // spinner shown.
                getHTTPstatus(); // Carga los estados deste el inicio
                DrawerLayout.DrawerListener listener = new DrawerLayout.DrawerListener() {
                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {

                    }

                    @Override
                    public void onDrawerOpened(View drawerView) {
                        // Right drawer: a loaded list is only rebound to a new adapter. An empty
                        // list triggers a foreground reload: stopRequest first cancels every
                        // pending status, login-check and additional-info request, including a
                        // login check still in flight from onCreate.
                        if (drawer.isDrawerOpen(Gravity.END)) {
                            if (status.size() > 0) { // Si el status ya fue cargado entonces lo actualiza
                                loadingMenuStatus.setVisibility(View.VISIBLE);
                                loadStatusAdapter();
                            } else { // Si no se ha cargado, lo carga!
                                stopRequest();
                                isBackgroudTask = false;
                                getHTTPstatus();
                            }
                        }
                        // Each opening of the left drawer sends a fresh additional-info request,
                        // which cancels the previous one.
                        if (drawer.isDrawerOpen(Gravity.START)) {
                            getHTTPaddionalInfo();
                        }
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {
                        // Logout happens only after the drawer has finished closing, so the close
                        // animation completes before the login screen starts.
                        if (flagLogOut) {
                            Helpers.removeAllSession(ContentActivity.this, user.getCustomerId()); // Desconecta al usuario
                            Intent intent = new Intent(ContentActivity.this, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }

                    @Override
                    public void onDrawerStateChanged(int newState) {

                    }
                };

                drawer.addDrawerListener(listener);

                TextView userName = menuUserInfo.findViewById(R.id.ecrUserName);
                TextView userIdebox = menuUserInfo.findViewById(R.id.ecrIdebox);
                TextView ecrTitleAddr = menuUserInfo.findViewById(R.id.ecrTitleAddr);

                TextView ecrNoteCopy = menuUserInfo.findViewById(R.id.ecrNoteCopy);


                TextView ecrAddrL1 = menuUserInfo.findViewById(R.id.ecrAddrL1);
                TextView ecrAddrL2 = menuUserInfo.findViewById(R.id.ecrAddrL2);
                TextView ecrAddrL3 = menuUserInfo.findViewById(R.id.ecrAddrL3);
                TextView ecrAddrL4 = menuUserInfo.findViewById(R.id.ecrAddrL4);

                // The highlight color matches the background copyText flashes on a copied line.
                ecrAddrL1.setHighlightColor(getResources().getColor(R.color.colorRedCopy));
                ecrAddrL2.setHighlightColor(getResources().getColor(R.color.colorRedCopy));
                ecrAddrL3.setHighlightColor(getResources().getColor(R.color.colorRedCopy));
                ecrAddrL4.setHighlightColor(getResources().getColor(R.color.colorRedCopy));

                userName.setText(user.getFullName());
                userIdebox.setText(user.getCustomerId());
                // The address block is shown only for exactly four lines; with three or five lines
                // every address view and its title and note are hidden.
                if(user.getEboxAddress().size() == 4) {
                    ecrAddrL1.setText(user.getEboxAddress().get(0));
                    ecrAddrL2.setText(user.getEboxAddress().get(1));
                    ecrAddrL3.setText(user.getEboxAddress().get(2));
                    ecrAddrL4.setText(user.getEboxAddress().get(3));
                }else {
                    ecrTitleAddr.setVisibility(View.GONE);
                    ecrNoteCopy.setVisibility(View.GONE);
                    ecrAddrL1.setVisibility(View.GONE);
                    ecrAddrL2.setVisibility(View.GONE);
                    ecrAddrL3.setVisibility(View.GONE);
                    ecrAddrL4.setVisibility(View.GONE);
                }

                // Toggles the left drawer; the right button below does the same for the filter
                // drawer.
                btnMenuLeft.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(drawer.isDrawerOpen(Gravity.START)){
                            drawer.closeDrawer(Gravity.START);
                        }else {
                            drawer.openDrawer(Gravity.START);
                        }
                    }
                });

                btnMenuRight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(drawer.isDrawerOpen(Gravity.END)){
                            drawer.closeDrawer(Gravity.END);
                        }else {
                            drawer.openDrawer(Gravity.END);
                        }
                    }
                });

                Button btnLogOut = menuUserInfo.findViewById(R.id.ecrBtnLogOut);

                btnLogOut.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A click while the drawer is closed does nothing. closeDrawer animates,
                        // so the flag is set before onDrawerClosed runs and performs the logout.
                        if (drawer.isDrawerOpen(Gravity.START)) { // Si el Menu Lateral está abierto, lo cierra.
                            drawer.closeDrawer(Gravity.START);
                            flagLogOut = true;
                        }
                    }
                });

                // Enables automatic Firebase Messaging initialization.
                FirebaseMessaging.getInstance().setAutoInitEnabled(true);

                // Built once per activity instance and reused, and mutated, by every tab switch in
                // the navigation listener.
                saveData = new Bundle();
                saveData.putString("json", json);


                // On recreation the fragment manager restores the fragments itself, so no new
                // PackageFragment is added. The drawers are locked closed and the toggle buttons
                // hidden until a restored PackageFragment unlocks them; the shared base activity is
                // pointed at this new instance.
                if (savedInstanceState != null) { // Si se restaura el estado, bloquea el menú
                    lockMenu();
                    SharedClass.getSingletonObject().setbaseActivity(this);
                } else {
                    unLockMenu();
                    // Abro el fragment

                    SharedClass sharedClass = SharedClass.getSingletonObject();
                    sharedClass.setbaseActivity(this);
                    setHeaderTitle(getString(R.string.ebox));
                    PackageFragment packageFragment = new PackageFragment();
                    packageFragment.setArguments(saveData);
                    getSupportFragmentManager().beginTransaction().add(R.id.ecrFrameContent, packageFragment).commit(); // Abro el fragment paquete
                }
            } else {
                Helpers.closeSession(ContentActivity.this, null); // Desconnecta y desaloca todos los datos
            }
        } else {
            Helpers.closeSession(ContentActivity.this, null); // Desconnecta y desaloca todos los datos
        }
    }

    @Override
    protected void onResume() {
        // The calls in onCreate and in onResume both reach goToNotifyActivity on a fresh start;
        // the first one clears the stored link, so the second finds nothing and the link opens
        // once.
        super.onResume();
        analytics.setAnalyticsCollectionEnabled(true);
        if (status.size() > 0) { // Limpia los estados cargados para volver a pedirlos
            status = new ArrayList<>();
        }

        goToNotifyActivity();
    }

    @Override
    protected void onStop() {
        // Halts any page still loading in the drawer WebView while the activity is not visible.
        super.onStop();
        web.stopLoading();
    }

    @Override
    protected void onDestroy() {
        // Stopping the queues keeps late responses from reaching a destroyed activity; queues
        // never created are null and skipped.
        super.onDestroy();
        if (queue != null) queue.stop();
        if (loginControlQueue != null) loginControlQueue.stop();
        if (queueAditionalInfo != null) queueAditionalInfo.stop();
    }

    @Override
    public void onBackPressed() {
        // Back closes the left drawer first, then the right one, and only with both closed falls
        // through to the default back handling.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else if (drawer.isDrawerOpen(Gravity.END)) {
            drawer.closeDrawer(Gravity.END);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Every tab except Package locks the drawers, cancels pending requests, sets the header and
     * the bundle's "title", then replaces the fragment. Returning true marks the item selected; an
     * unknown id returns false and selects nothing.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            Helpers.hideKeyboard(ContentActivity.this);
            switch (item.getItemId()) {
                case R.id.ecrMenuCalculator:
                    lockMenu();
                    stopRequest();
                    setHeaderTitle(getString(R.string.calculadora));
                    saveData.putString("title", getString(R.string.calculadora));

                    CalculatorFragment calculatorFragment = new CalculatorFragment();
                    calculatorFragment.setArguments(saveData);
                    openFragment(calculatorFragment);
                    return true;
                // Unlike the other tabs, this case neither locks the drawers nor cancels requests.
                // It does not call unLockMenu either: the PackageFragment unlocks the drawers and
                // shows the toggles in its onCreateView.
                case R.id.ecrMenuPackage:
                    SharedClass sharedClass = SharedClass.getSingletonObject();
                    // Si un paquete ya esta en edición. Lo libero
                    sharedClass.clear();
                    sharedClass.setbaseActivity(ContentActivity.this);

                    setHeaderTitle(getResources().getString(R.string.ebox));

                    PackageFragment packageFragment = new PackageFragment();
                    packageFragment.setArguments(saveData);
                    openFragment(packageFragment);
                    return true;
                case R.id.ecrMenuPreAlert:
                    lockMenu();
                    stopRequest();
                    setHeaderTitle(getResources().getString(R.string.new_prealert));
                    saveData.putString("title", getResources().getString(R.string.new_prealert));

                    PreAlertFragment preAlertFragment = new PreAlertFragment();
                    preAlertFragment.setArguments(saveData);
                    openFragment(preAlertFragment);
                    return true;
                case R.id.ecrMenuPoints:
                    lockMenu();
                    stopRequest();
                    setHeaderTitle(getString(R.string.mbepoints));
                    saveData.putString("title", getString(R.string.mbepoints));

                    PointFragment pointFragment = new PointFragment();
                    pointFragment.setArguments(saveData);
                    openFragment(pointFragment);

                    return true;
                case R.id.ecrMenuStore:
                    lockMenu();
                    stopRequest();
                    setHeaderTitle(getResources().getString(R.string.mbestore));
                    saveData.putString("title", getString(R.string.mbestore));

                    StoreFragment storeFragment = new StoreFragment();
                    storeFragment.setArguments(saveData);
                    openFragment(storeFragment);
                    return true;
            }
            return false;
        }

    };

    /**
     * Looks the title view up again on every call instead of caching it.
     */
    private void setHeaderTitle(String Title) {
        TextView ecrTitleFragment = findViewById(R.id.ecrTitleFragment);
        ecrTitleFragment.setText(Title);
    }

    /**
     * replace without a back stack means Back leaves the activity instead of returning to the
     * previous tab. A commit after the state is saved throws IllegalStateException; it is caught,
     * so that tab switch is silently dropped.
     */
    private void openFragment(Fragment fragment) {
        try {
            getSupportFragmentManager().beginTransaction().replace(R.id.ecrFrameContent, fragment)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .disallowAddToBackStack()
                    .commit();
        } catch (IllegalStateException ignored) {

        }

    }

    // Obtine los estatus que se guardaran en la variable satus
    public void getHTTPstatus() {
        // Only a user-triggered load shows the spinner; the startup load keeps it hidden.
        if (!isBackgroudTask) {
            loadingMenuStatus.setVisibility(View.VISIBLE);
        }
        // One queue for the status loads, made on the first call; stopRequest cancels on it.
        if (queue == null) {
            queue = Volley.newRequestQueue(this);
        }
        // Every request in this class POSTs to this one link and is told apart by its "action"
        // form field.
        String url = new Config().getLink();
        StringRequest stringRequest = new StringRequest
                (Request.Method.POST, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {

                            // Expects a JSON array of objects with "status_code" and
                            // "status_name". Entries are appended to whatever status already
                            // holds, and any parse failure jumps to the catch below.
                            JSONArray jsonArray = new JSONArray(response);
                            if (jsonArray.length() > 0) { // si la respuesta del server no es vacia
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject json = jsonArray.getJSONObject(i);
                                    Status mStatus = new Status(json.getString("status_code"), json.getString("status_name"));
                                    status.add(mStatus);
                                }

                                // Sorts by name with String.compareTo, which is case-sensitive:
                                // "Zeta" comes before "alfa" because uppercase letters have lower
                                // code units.
                                Collections.sort(status, new Comparator<Status>() {
                                    @Override
                                    public int compare(Status o1, Status o2) {
                                        return o1.getName().compareTo(o2.getName());
                                    }
                                });

                                // If the "status" preferences hold a "siglas" key, a filter is
                                // active, so a "clear" entry is put at index 0 after sorting and
                                // stays first.
                                SharedPreferences statusFilter = getSharedPreferences("status", MODE_PRIVATE);

                                if (statusFilter.contains("siglas")) { // si tiene un filtro selecionado.
                                    Status mStatus = new Status("clear", getString(R.string.limpiar_filtro));
                                    status.add(0, mStatus);
                                }

                                loadStatusAdapter();
                            } else if (!isBackgroudTask) {
                                loadingMenuStatus.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            // Parse failures stay silent for the background load and show an alert
                            // only when the user opened the drawer.
                            if (!isBackgroudTask) {
                                loadingMenuStatus.setVisibility(View.GONE);
                                Helpers.Alert(ContentActivity.this, getString(R.string.empty_package_pr));
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Errors are reported only for foreground loads and never while the
                        // activity is finishing: no connection, timeout and anything else each map
                        // to their own message.
                        if (!isBackgroudTask && !isFinishing()) {
                            if (error instanceof NoConnectionError) {
                                Helpers.Alert(ContentActivity.this, getString(R.string.internet_error));
                            } else if (error instanceof TimeoutError) {
                                Helpers.Alert(ContentActivity.this, getString(R.string.error_generar_3));
                            } else {
                                Helpers.Alert(ContentActivity.this, getString(R.string.error_generar_1));
                            }
                            loadingMenuStatus.setVisibility(View.GONE);
                        }


                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("action", "get_status");
                params.put("country", user.getIso());
                params.put("lang", Config.LANG);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };
        // The tag must match the one stopRequest cancels on this queue.
        stringRequest.setTag("status");
        queue.add(stringRequest);
    }

    // Obtiene el la información adicional
    private void getHTTPaddionalInfo() {
        // The previous additional-info request is cancelled before a new one is sent on the
        // same queue.
        if(queueAditionalInfo != null){
            queueAditionalInfo.cancelAll("queueAditionalInfo");
        }

        // The container and spinner are shown before the request. A missing "data" key, a parse
        // failure or any network error hides the container again.
        webContent.setVisibility(View.VISIBLE);
        loading.setVisibility(View.VISIBLE);
        if (queueAditionalInfo == null) {
            queueAditionalInfo = Volley.newRequestQueue(this);
        }
        String url = new Config().getLink();
        StringRequest stringRequest = new StringRequest
                (Request.Method.POST, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {

                            // Expects a JSON object whose "data" string is the HTML to show in the
                            // left drawer.
                            JSONObject jsonObject = new JSONObject(response);
                            if(jsonObject.has("data")) {
                                webdata = jsonObject.getString("data");
                                // Sent as base64: otherwise '#', '%' or '?' in the HTML are read as
                                // URL escapes and cut or garble it.
                                web.loadData(Base64.encodeToString(webdata.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html", "base64");
                                // targetBlank is set in the same callback that installs the
                                // client, so links clicked in this HTML open outside the app.
                                web.setWebViewClient(new MyWebView());
                                targetBlank = true;
                            }else {
                                webContent.setVisibility(View.GONE);
                            }
                        }catch (Exception e){
                            webContent.setVisibility(View.GONE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Both error branches are empty, so no error kind produces a message; only the
                // container is hidden.
                if(!isBackgroudTask){
                    if (error instanceof NoConnectionError) {
                    } else if (error instanceof TimeoutError) { }
                }
                webContent.setVisibility(View.GONE);
            }
        }) {
        @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("action", "get_additional_info");
                params.put("country", user.getIso());
                params.put("lang", Config.LANG);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };
        // Tag shared with the cancelAll calls in stopRequest and at the top of this method.
        stringRequest.setTag("queueAditionalInfo");
        queueAditionalInfo.add(stringRequest);
    }

    // Carga el recycler view con la información de Status
    private void loadStatusAdapter() {
        try {
            RecyclerView statusResultRecycler = ContentActivity.this.findViewById(R.id.ecrContentSatus);
            LinearLayoutManager layoutManager = new LinearLayoutManager(ContentActivity.this);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            statusResultRecycler.setLayoutManager(layoutManager);

            StatusAdapter statusAdapter = new StatusAdapter(status, R.layout.status, ContentActivity.this);
            statusResultRecycler.setAdapter(statusAdapter);
        } catch (NullPointerException ignored) {

        }
        loadingMenuStatus.setVisibility(View.GONE);
    }

    /**
     * LOCK_MODE_LOCKED_CLOSED keeps both drawers shut and blocks opening them by swipe. INVISIBLE
     * hides the toggles but keeps their layout space, so the header does not shift.
     */
    private void lockMenu() {
        try {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            btnMenuLeft.setVisibility(View.INVISIBLE);
            btnMenuRight.setVisibility(View.INVISIBLE);
        } catch (Exception ignored) {

        }
    }

    /**
     * Reverses lockMenu. Exceptions, for example from views not yet bound, are ignored.
     */
    private void unLockMenu() {
        try {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            btnMenuRight.setVisibility(View.VISIBLE);
            btnMenuLeft.setVisibility(View.VISIBLE);
        } catch (Exception ignored) {

        }
    }

    /**
     * A flag of 0 removes that tab for good in this activity; any other value keeps it, so the
     * matching listener case can then never run.
     */
    private void hideMenuItem(User mUser) {
        if (mUser.getPrealert_enable() == 0) {
            navigation.getMenu().removeItem(R.id.ecrMenuPreAlert);
        }
        if (mUser.getPoints_enable() == 0) {
            navigation.getMenu().removeItem(R.id.ecrMenuPoints);
        }
        if (mUser.getCalc_enable() == 0) {
            navigation.getMenu().removeItem(R.id.ecrMenuCalculator);
        }
    }

    /**
     * Sends the stored credentials for verification. Only a JSON reply carrying "error" acts: it
     * shows a non-cancelable dialog whose accept button clears the session and opens the login
     * screen. Other JSON is ignored, non-JSON shows a generic alert, and network errors are
     * ignored.
     */
    private void loginControl(final User user) {
        if (loginControlQueue == null) {
            loginControlQueue = Volley.newRequestQueue(this);
        }
        String url = new Config().getLink();
        StringRequest stringRequest = new StringRequest
                (Request.Method.POST, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.has("error")) {
                                new AlertDialog.Builder(ContentActivity.this)
                                        .setMessage(jsonObject.getString("error"))
                                        .setCancelable(false)
                                        .setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                Helpers.removeAllSession(ContentActivity.this, user.getCustomerId());
                                                Intent intent = new Intent(ContentActivity.this, LoginActivity.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                        }).show();
                            }
                        } catch (Exception e) {
                            Helpers.Alert(ContentActivity.this, getString(R.string.error_generar_1));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("action", "verify_user");
                params.put("iso", user.getIso());
                params.put("customer_id", user.getCustomerId());
                params.put("pass", user.getPass());
                params.put("lang", Config.LANG);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };
        stringRequest.setTag("loginControlQueue");
        loginControlQueue.add(stringRequest);
    }

    /**
     * Each cancel reaches only the requests in that kind's queue carrying the matching tag.
     */
    private void stopRequest() {
        // Called before switching to any tab other than Package and before a foreground status
        // load; queues not yet created are skipped.
        if (queue != null) {
            queue.cancelAll("status");
        }

        if(loginControlQueue != null) {
            loginControlQueue.cancelAll("loginControlQueue");
        }

        if(queueAditionalInfo != null) {
            queueAditionalInfo.cancelAll("queueAditionalInfo");
        }
    }

    /**
     * v must be a TextView whose tag names one of the four address lines. The tag picks the
     * success and error messages; any other tag leaves both empty. A failed cast or a null tag
     * lands in the catch and shows a generic toast unless the activity is finishing.
     */
    public void copyText(View v) {
        try {
            final TextView textView = (TextView) v;
            String text = textView.getText().toString();


            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("address", text);

            String message = "";
            String error = "";

            if(textView.getTag().toString().equals("ecrAddrL1")) {
                message = getResources().getString(R.string.str_success_cp_name);
                error = getResources().getString(R.string.str_error_cp_name);
            }else if(textView.getTag().toString().equals("ecrAddrL2")){
                message = getResources().getString(R.string.str_success_cp_address);
                error = getResources().getString(R.string.str_error_cp_address);
            }else if(textView.getTag().toString().equals("ecrAddrL3")){
                message = getResources().getString(R.string.str_success_cp_address2);
                error = getResources().getString(R.string.str_error_cp_address2);
            }else if(textView.getTag().toString().equals("ecrAddrL4")){
                message = getResources().getString(R.string.str_success_cp_postal);
                error = getResources().getString(R.string.str_error_cp_postal);
            }

            // With no clipboard service nothing is copied and only the error toast appears.
            if (clipboard != null) {
                clipboard.setPrimaryClip(clip);
                textView.setBackgroundColor(getResources().getColor(R.color.colorRedCopy));
                Toast.makeText(ContentActivity.this, message, Toast.LENGTH_SHORT).show();

                // After 1000 ms the background is set to colorPrimary, not restored to whatever it
                // was before the copy.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        textView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                    }
                }, 1000);

            }else {
                Toast.makeText(ContentActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){
            if(!isFinishing()) {
                Toast.makeText(ContentActivity.this, ContentActivity.this.getResources().getString(R.string.error_generar_3), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void goToNotifyActivity() { // Nueva Notificacción (Web)
        // Reads a link left in the "promourl" preferences. It clears those preferences before
        // starting the viewer, so each stored link opens once.
        SharedPreferences link = getSharedPreferences("promourl", MODE_PRIVATE);
        if(link.contains("url")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link.getString("url", "")));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            SharedPreferences.Editor editor = link.edit();
            editor.clear();
            editor.apply();
            startActivity(intent);
        }
    }

    /**
     * Turns the drawer spinner on while a page loads and off when it finishes or fails, and
     * decides where clicked links go.
     */
    private class MyWebView extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Always returns true, so the WebView never follows a link by itself. When targetBlank
            // is set the link opens in an outside viewer; otherwise it is loaded into this view.
            if(targetBlank) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }else {
                view.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Hides the spinner once the page is done, the same as after a failed load below.
            if(loading != null && loading.getVisibility() == View.VISIBLE) {
                loading.setVisibility(View.GONE);
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Shows the spinner again for each page start, including pages loaded in place through
            // shouldOverrideUrlLoading.
            if(loading != null) {
                loading.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Hides the spinner on a load error so it does not stay up forever.
            if(loading != null && loading.getVisibility() == View.VISIBLE) {
                loading.setVisibility(View.GONE);
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

}
