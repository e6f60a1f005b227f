package com.fentevio.mbe.ebox.Adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fentevio.mbe.ebox.Fragments.PreAlertFragment;
import com.fentevio.mbe.ebox.R;

import java.util.ArrayList;

/*
    Adapter for the select description
 */

public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.EcrHolder> {

    // Local vars
    private int[] objList;
    private int recurso;
    private Activity actvidad;
    private String descriptions[];
    private PreAlertFragment fragment;
    private ArrayList<String> selected;

    /**
     * Only the length of objList is used, and it sets the number of article rows. selected holds
     * the chosen description for each row index. A null descriptions array means the list must
     * first be fetched over HTTP.
     */
    public ProductAdapter(int[] objList, int recurso, Activity actvidad, String[] descriptions, PreAlertFragment fragment, ArrayList<String> selected) {
        this.objList = objList;
        this.recurso = recurso;
        this.actvidad = actvidad;
        this.descriptions = descriptions;
        this.fragment = fragment;
        this.selected = selected;
    }

    @Override
    public EcrHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflate elements
        View view = LayoutInflater.from(parent.getContext()).inflate(this.recurso, parent, false);
        return new EcrHolder(view);
    }

    @Override
    public void onBindViewHolder(EcrHolder holder, final int pos) {

        // Set values for each element in inflated schema
        String title = actvidad.getString(R.string.article) + " " + (pos + 1) + ":";
        // Rows are numbered from 1. For example, position 0 shows the article label followed by
        // "1:".
        holder.ecrArticle.setText(title);

        // Preview value selected
        if(selected.size() >= (pos+1)) {
            // size >= pos+1 means index pos exists. With two selections, rows 0 and 1 show them
            // and row 2 shows the default text. This assumes selections fill the list from index 0
            // without gaps.
            holder.ecrBtnSelectArticle.setText(selected.get(pos));
        } else {
            // Default message
            holder.ecrBtnSelectArticle.setText(actvidad.getString(R.string.selected));
        }

        // Event to show modal with descriptions
        holder.ecrBtnSelectArticle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prompt descriptions to show
                if(descriptions != null) {
                    // pos is captured as final, so the fragment knows which article row to fill.
                    fragment.showListDescription(descriptions, pos);
                } else {
                    // Obtain descriptions (from HTTP request)
                    fragment.loading.show();
                    // The loading dialog is shown before the request, so the row's button click
                    // gives immediate feedback while descriptions are fetched.
                    fragment.getHTTPdescription(pos);
                }
            }
        });
    }

    /**
     * Here objList must not be null.
     */
    @Override
    public int getItemCount() {
        // All objects in array for descriptions and get position
        return objList.length;
    }

    public class EcrHolder extends RecyclerView.ViewHolder {

        // Init all elements for RecyclerView
        private TextView ecrArticle;
        private Button ecrBtnSelectArticle;

        // Config elements for RecyclerView
        public EcrHolder(View view) {
            super(view);
            // Config all elements needed by recycler view
            ecrArticle = view.findViewById(R.id.ecrArticle);
            ecrBtnSelectArticle = view.findViewById(R.id.ecrBtnSelectArticle);
        }
    }
}
