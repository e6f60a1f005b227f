/*
 * Shows a coupon from intent extras: amount, date and id are appended to fixed label strings, and
 * the barcode image URL in "img" is loaded into an ImageView with Picasso. The id is also kept in
 * code, so copyText can put it on the clipboard and briefly highlight the tapped view.
 */
package com.fentevio.mbe.ebox;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

public class CouponActivity extends AppCompatActivity {
    private static final String TAG = "CouponActivity";
    private String code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon);
        showToolbar(getString(R.string.info_coupon),true);
        ImageView bar = findViewById(R.id.ecrBarCode);
        TextView txtAmount = findViewById(R.id.ecrNoCoupon);
        TextView txtDate = findViewById(R.id.ecrMontoCoupon);
        TextView txtCode = findViewById(R.id.ecrFechaCoupon);

        String img = getIntent().getStringExtra("img");
        String monto = getString(R.string.monto_rd_100)+" "+getIntent().getStringExtra("amount");
        String fecha = getString(R.string.generado_19_07_2018)+" "+getIntent().getStringExtra("date");
        String cupon = getString(R.string.text_muestra_cupon)+" "+getIntent().getStringExtra("id");
        // Kept apart from the label text so the clipboard gets only the bare id.
        code = getIntent().getStringExtra("id");
        txtAmount.setText(monto);
        txtDate.setText(fecha);
        txtCode.setText(cupon);

        Picasso.get().load(img).into(bar);
    }

    public void showToolbar(String tittle, boolean upButton){
        Toolbar toolbar = findViewById(R.id.ecrToolbarGeneral);
        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setTitle(tittle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(upButton);
        }
    }

    /**
     * The view passed in must be a TextView, because it is cast for the highlight.
     */
    public void copyText(View v){
        final TextView tv = (TextView) v;
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("code", code);
        // getSystemService can return null; then only an error toast appears.
        if(clipboard != null) {
            clipboard.setPrimaryClip(clip);
            tv.setBackgroundColor(getResources().getColor(R.color.colorRedCopy));
            Toast.makeText(this, getResources().getString(R.string.str_text_copy_succefully), Toast.LENGTH_LONG).show();
            // After 1000 ms the background goes back to transparent; the Handler posts to the
            // looper of the thread that creates it, here the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    tv.setBackgroundColor(getResources().getColor(R.color.transparent));
                }
            }, 1000);
        }else{
            Toast.makeText(this,"Error to copy",Toast.LENGTH_LONG).show();
        }
    }
}
