/*
 * Shows each Calculator entry in a RecyclerView as one of three row styles: total, delivery or
 * regular. onCreateViewHolder inflates the layout id given to the constructor, and EcrHolder looks
 * up all three containers and the separator once per view. onBindViewHolder then chooses the style
 * from the entry's title text and toggles visibility to match.
 */
package com.fentevio.mbe.ebox.Adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentevio.mbe.ebox.Model.Calculator;
import com.fentevio.mbe.ebox.R;

import java.util.ArrayList;

/*
    Adapter for the calculator list
 */

public class CalculatorAdapter extends RecyclerView.Adapter<CalculatorAdapter.EcrHolder>{

    // Define global vars
    private ArrayList<Calculator> objList;
    /**
     * Layout id inflated for every row; it must contain every id EcrHolder looks up, or binding
     * will dereference a null view.
     */
    private int recurso;
    private Activity actvidad;

    public CalculatorAdapter(ArrayList<Calculator> objList, int recurso, Activity actvidad) {
        this.objList = objList;
        this.recurso = recurso;
        this.actvidad = actvidad;
    }

    @Override
    public EcrHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Assign layout and create elements in EcrHolder
        View view = LayoutInflater.from(parent.getContext()).inflate(recurso, parent, false);
        return new EcrHolder(view);
    }

    /**
     * Holders are recycled, so each branch sets the visibility of all three containers and the
     * separator. Without that, a holder first bound to "Payment Amount" and reused for a title
     * like "Tax" would show the total row and the regular row together. The total check runs
     * first, so a title containing both "Payment Amount" and "delivery" is shown as a total.
     */
    @Override
    public void onBindViewHolder(EcrHolder holder, int position) {

        // Fill elements with their values
        Calculator calculator = objList.get(position);

        // Decide where values are placed (depending on their key)
        if (calculator.getTitle().contains("Payment Amount")
            || calculator.getTitle().contains("Monto a pagar")) {
            holder.contentDelivery.setVisibility(View.GONE);
            holder.contentValues.setVisibility(View.GONE);
            holder.contentTotal.setVisibility(View.VISIBLE);
            holder.separator.setVisibility(View.VISIBLE);
            holder.keyTotal.setText(calculator.getTitle());
            holder.valueTotal.setText(calculator.getValue());
        } else if (calculator.getTitle().contains("delivery") || calculator.getTitle().contains("Delivery")) {
            // Matching is case-sensitive on "delivery" and "Delivery" only, so a title such as
            // "DELIVERY" falls through to the regular row.
            holder.contentTotal.setVisibility(View.GONE);
            holder.contentValues.setVisibility(View.GONE);
            holder.separator.setVisibility(View.GONE);
            holder.contentDelivery.setVisibility(View.VISIBLE);
            holder.keyDelivery.setText(calculator.getTitle());
            holder.valueDelivery.setText(calculator.getValue());
        } else {
            holder.contentTotal.setVisibility(View.GONE);
            holder.contentDelivery.setVisibility(View.GONE);
            holder.separator.setVisibility(View.GONE);
            holder.contentValues.setVisibility(View.VISIBLE);
            holder.key.setText(calculator.getTitle());
            holder.value.setText(calculator.getValue());
        }
    }

    @Override
    public int getItemCount() {
        // Counts the caller's list as stored in the constructor, so the rows shown follow that
        // list's current size.
        return objList.size();
    }

    /**
     * Every holder carries all three row containers, so binding only switches which one is visible
     * and never re-inflates.
     */
    public class EcrHolder extends RecyclerView.ViewHolder {

        // Init all elements for RecyclerView
        private LinearLayout contentTotal;
        private TextView keyTotal;
        private TextView valueTotal;

        private LinearLayout contentValues;
        private TextView key;
        private TextView value;

        private LinearLayout contentDelivery;
        private TextView keyDelivery;
        private TextView valueDelivery;

        /**
         * Made visible only with the total row and hidden by the other two branches.
         */
        private View separator;

        // Config elements for RecyclerView
        public EcrHolder(View view) {
            super(view);

            // Regular values
            contentValues = view.findViewById(R.id.ecrCalculatorItem);
            key = view.findViewById(R.id.ecrResKey);
            value = view.findViewById(R.id.ecrResValue);

            // Total details
            contentTotal = view.findViewById(R.id.ecrCalculatorTotal);
            keyTotal = view.findViewById(R.id.ecrResTotalKey);
            valueTotal = view.findViewById(R.id.ecrResTotalValue);

            // Deliver details
            contentDelivery = view.findViewById(R.id.ecrCalculatorDelivery);
            keyDelivery = view.findViewById(R.id.ecrResDeliveryKey);
            valueDelivery = view.findViewById(R.id.ecrResDeliveryValue);

            // Divisor container
            separator = view.findViewById(R.id.ecrDivLine);
        }
    }
}
