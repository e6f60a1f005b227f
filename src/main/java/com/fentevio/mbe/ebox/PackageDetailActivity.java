/*
 * Shows the details of one package, passed in as JSON under the intent's "pack" extra and parsed
 * with Gson into the Package model. The package's values fill the toolbar title, a tinted progress
 * bar and the text rows. The stored user from the "userInfo" preferences supplies the weight unit
 * and the calculator flag. Which rows, buttons and notices appear depends on the package's status,
 * amount due and payment flags. Any exception while parsing or filling the screen ends in a
 * non-cancelable dialog whose button opens ContentActivity and finishes this screen.
 */
package com.fentevio.mbe.ebox;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fentevio.mbe.ebox.Model.User;
import com.google.gson.Gson;

import java.util.EmptyStackException;

public class PackageDetailActivity extends AppCompatActivity {

    /**
     * Read from preferences inside onCreate and used later in the same method for the unit suffix
     * and the calculator flag.
     */
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_package_detail);

        ProgressBar ecrProgressPackage = findViewById(R.id.ecrProgressPackage);
        TextView ecrTitlePackage = findViewById(R.id.ecrTitlePackage);
        TextView ecrPackageContent2 = findViewById(R.id.ecrPackageContent2);
        TextView ecrPackageNo4 = findViewById(R.id.ecrPackageNo4);
        TextView ecrPackageInfoSender2 = findViewById(R.id.ecrPackageInfoSender2);
        TextView ecrPackageInfoRemitente2 = findViewById(R.id.ecrPackageInfoRemitente2);
        TextView ecrPackageInfoWeight2 = findViewById(R.id.ecrPackageInfoWeight2);
        LinearLayout ecrPackageRowValue1 = findViewById(R.id.ecrPackageRowValue1);
        TextView ecrPackageInfoValue2 = findViewById(R.id.ecrPackageInfoValue2);
        TextView ecrPackageInfoLastUpdate2 = findViewById(R.id.ecrPackageInfoLastUpdate2);
        Button ecrBtnLackPackage = findViewById(R.id.ecrBtnLackPackage);
        TextView ecrOrderPending = findViewById(R.id.ecrOrderPending);
        TextView ecrAlertCalculator = findViewById(R.id.ecrAlertCalculator);

        // Everything from parsing to the last visibility choice sits in one try, so an exception
        // anywhere, such as from a missing extra or a null field, skips the rest and shows the
        // error dialog.
        try {
            
            String strPack = getIntent().getStringExtra("pack");
            com.fentevio.mbe.ebox.Model.Package pack = new Gson()
                    .fromJson(strPack, com.fentevio.mbe.ebox.Model.Package.class);

            // An empty status abbreviation is treated as invalid data; the exception is thrown
            // only to jump to the catch dialog.
            if(pack.getSiglas_estatus().isEmpty()){
                throw new EmptyStackException();
            }

            // For example, a weight of 2.5 with a stored unit of kg is shown as "2.5 kg"; without
            // a unit only the number is shown.
            String weightText = String.valueOf(pack.getPeso());

            SharedPreferences userInfo = getSharedPreferences("userInfo", MODE_PRIVATE);
            if(userInfo.contains("user")){
                String user_string = userInfo.getString("user", "");
                user = new Gson().fromJson(user_string, User.class);
                if(user.getMedSys() != null){
                    weightText += " " + user.getMedSys();
                }
            }

            showToolbar(pack.getDescripcion(), true);

            // The animated setProgress overload exists only from API 24 (N), so older devices set
            // the value without animation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ecrProgressPackage.setProgress(pack.getProgress_bar(), true);
            } else {
                ecrProgressPackage.setProgress(pack.getProgress_bar());
            }
            // Stretches the bar to three times its height and tints its drawable with the color
            // the package computes for this context.
            ecrProgressPackage.setScaleY(3f);
            ecrProgressPackage.getProgressDrawable().setColorFilter(pack.getColor(this), PorterDuff.Mode.SRC_IN);

            ecrTitlePackage.setText(pack.getNombre_estatus());
            ecrPackageContent2.setText(pack.getDescripcion());

            // A guide number stored as the literal text "null" is shown as empty.
            if(!pack.getGuia().equals("null")) {
                ecrPackageNo4.setText(pack.getGuia());
            }else{
                ecrPackageNo4.setText("");
            }

            ecrPackageInfoSender2.setText(pack.getCourier());
            ecrPackageInfoRemitente2.setText(pack.getRemitente());
            ecrPackageInfoWeight2.setText(weightText);

            // Only the exact string "0" hides the amount row; any other text, such as "0.00", is
            // shown as it is.
            if(!pack.getTotal_a_pagar().equals("0")) {
                ecrPackageRowValue1.setVisibility(View.VISIBLE);
                ecrPackageInfoValue2.setText(pack.getTotal_a_pagar());
            }else{
                ecrPackageRowValue1.setVisibility(View.GONE);
            }

            ecrPackageInfoLastUpdate2.setText(pack.getLastupd());

            // The report button appears only when the status abbreviation is "UP" and updateMail
            // is not 1.
            if (pack.getUpdateMail() == 1 || !pack.getSiglas_estatus().equals("UP")) {
                ecrBtnLackPackage.setVisibility(View.GONE);
            } else {
                ecrBtnLackPackage.setVisibility(View.VISIBLE);
            }

            ecrBtnLackPackage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent lackPack = new Intent(PackageDetailActivity.this, LackValueActivity.class);
                    // The JSON string is forwarded unchanged, so LackValueActivity receives the
                    // same package data this screen parsed.
                    lackPack.putExtra("pack", strPack);
                    startActivity(lackPack);
                }
            });

            // Only -1 turns the pending notice on; for any other value the notice keeps the
            // visibility set in the layout.
            if (pack.getIs_payment() == -1) {
                ecrOrderPending.setVisibility(View.VISIBLE);
            }

            // The notice depends on two flags: calculator off with payment on gives the "disabled
            // two" text, payment off with calculator on gives the payment text, and both off gives
            // the calculator text. Any other pairing, such as both 1, hides the notice.
            if(user.getCalc_enable() == 0 && pack.getPayment_enable() == 1){
                ecrAlertCalculator.setText(getResources().getString(R.string.str_calculator_is_disabled_two));
                ecrAlertCalculator.setVisibility(View.VISIBLE);
            }else if(pack.getPayment_enable() == 0 && user.getCalc_enable() == 1){
                ecrAlertCalculator.setText(getResources().getString(R.string.str_payment_is_disabled));
                ecrAlertCalculator.setVisibility(View.VISIBLE);
            }else if (pack.getPayment_enable() == 0 && user.getCalc_enable() == 0) {
                ecrAlertCalculator.setText(getResources().getString(R.string.str_calculator_is_disabled));
                ecrAlertCalculator.setVisibility(View.VISIBLE);
            }else{
                ecrAlertCalculator.setVisibility(View.GONE);
            }
            
        } catch (Exception e) {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.error_generar_1))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Accepting returns to the main content screen and finishes this one,
                            // so the failed detail screen is not left on the back stack.
                            Intent content = new Intent(PackageDetailActivity.this, ContentActivity.class);
                            startActivity(content);
                            finish();

                        }
                    }).show();
        }

    }

    /**
     * The toolbar is taken from this activity's layout, so this runs only after setContentView.
     */
    public void showToolbar(String title, boolean upButton) {
        Toolbar toolbar = findViewById(R.id.ecrToolbarGeneral);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(upButton);
    }

}
