package com.fentevio.mbe.ebox.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fentevio.mbe.ebox.CouponActivity;
import com.fentevio.mbe.ebox.Model.Coupon;
import com.fentevio.mbe.ebox.R;

import java.util.ArrayList;

/*
    Coupon adapter
 */

public class CouponAdapter extends RecyclerView.Adapter<CouponAdapter.EcrHolder> {

    // Local vars
    private ArrayList<Coupon> objList;
    private int recurso;
    private Activity actvidad;

    /**
     * The list is kept by reference, and actvidad is used for string lookups and for starting
     * CouponActivity.
     */
    public CouponAdapter(ArrayList<Coupon> objList, int recurso, Activity actvidad) {
        this.objList = objList;
        this.recurso = recurso;
        this.actvidad = actvidad;
    }

    @Override
    public EcrHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflate elements
        View view = LayoutInflater.from(parent.getContext()).inflate(this.recurso, parent, false);
        return new EcrHolder(view);
    }

    @Override
    public void onBindViewHolder(EcrHolder holder, int position) {

        // Set values for each element in inflated schema
        final Coupon objModel = objList.get(position);

        // Set values for text view
        String title = objModel.getAmount() + " - " + actvidad.getString(R.string.generado) + " " + objModel.getGenerated();
        // The title reads "amount - <generado string> generated". For example, amount "25.00"
        // gives "25.00 - " followed by the localized word and the generation text.
        holder.title.setText(title);

        // Onclick event for this card
        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Show the details related to a specific element
                Intent intent = new Intent(actvidad, CouponActivity.class);
                // The listener is replaced on each bind, so a recycled card always opens the
                // coupon bound last. The transaction ID is appended to the barcode query string
                // exactly as getTransactionID() returns it. The extra keys below must match the
                // ones CouponActivity reads.
                intent.putExtra("img", "https://shipping.example/eboxweb/library/barcode.php?text=" + objModel.getTransactionID());
                intent.putExtra("amount", objModel.getAmount()); // value
                intent.putExtra("date", objModel.getGenerated()); // generation date
                intent.putExtra("id", objModel.getTransactionID()); // transaction id
                actvidad.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        // All objects in array for coupon list
        return objList.size();
    }

    public class EcrHolder extends RecyclerView.ViewHolder {

        // Init all elements for RecyclerView
        private CardView card;
        private TextView title;

        // Config elements for RecyclerView
        public EcrHolder(View view) {
            super(view);
            // Config all elements needed by recycler view
            card = view.findViewById(R.id.ecrCardCoupon);
            title = view.findViewById(R.id.ecrTitleCoupon);
        }
    }
}
