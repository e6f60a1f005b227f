package com.fentevio.mbe.ebox.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fentevio.mbe.ebox.ContentActivity;
import com.fentevio.mbe.ebox.Model.Status;
import com.fentevio.mbe.ebox.R;

import java.util.ArrayList;

/*
    Adapter for the status - MasterPackage
 */

public class StatusAdapter extends RecyclerView.Adapter<StatusAdapter.EcrHolder>{

    // Local vars
    private ArrayList<Status> objList;
    private int recurso;
    private Context ctx;
    private Activity actvidad;

    /**
     * actvidad supplies colors and preferences and hosts the drawer with ID ecrMenuDraw.
     */
    public StatusAdapter(ArrayList<Status> objList, int recurso, Activity actvidad) {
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

        // Set color to red when the code equals clear
        // Set values for each element in inflated schema
        final Status objModel = objList.get(position);

        // Set data for each element
        holder.titleStatus.setText(objModel.getName());
        // "clear" is the entry that resets the status filter, and it is shown in red to stand
        // apart from the white status names.
        if(objModel.getCode().equals("clear")) {
            holder.titleStatus.setTextColor(actvidad.getResources().getColor(R.color.colorRed));
        } else {
            holder.titleStatus.setTextColor(actvidad.getResources().getColor(R.color.colorWhite));
        }

        // Assign event to cardView
        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Get preferences for status
                SharedPreferences prefs = actvidad.getSharedPreferences("status", Context.MODE_PRIVATE);
                // Editor for status preferences
                SharedPreferences.Editor editor = prefs.edit();

                // If clear is activate, clear all shared preferences
                if(objModel.getCode().equals("clear")) {
                    // Choosing "clear" never stores "clear" as the filter, saved filter or not.
                    editor.clear();
                } else {
                    editor.putString("siglas", objModel.getCode());
                    editor.putString("status_name", objModel.getName());
                }

                // Close drawer menu
                final DrawerLayout menu = actvidad.findViewById(R.id.ecrMenuDraw);
                // The activity layout must contain ecrMenuDraw, or this call throws.
                if(menu.isDrawerOpen(Gravity.END)) {
                    menu.closeDrawer(Gravity.END);
                }

                // Drawer listener
                menu.addDrawerListener(new DrawerLayout.DrawerListener() {
                    // Only a close event restarts the content, and the listener is removed then.
                    // If the drawer is already closed when the card is tapped, no close follows
                    // from this call.
                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {

                    }

                    @Override
                    public void onDrawerOpened(View drawerView) {

                    }

                    // The check ensures the drawer was not reopened before this callback ran.
                    @Override
                    public void onDrawerClosed(View drawerView) {
                        // Check if the menu is open again. A card tapped again before the close
                        // added its own listener; only the first restarts the screen.
                        if(!menu.isDrawerOpen(Gravity.END) && !actvidad.isFinishing()) {
                            menu.removeDrawerListener(this);
                            // Start new content activity
                            Intent intent = new Intent(actvidad, ContentActivity.class);
                            actvidad.startActivity(intent);
                            // Finishing replaces the current screen, so the new ContentActivity
                            // starts with the saved filter and back does not return to the old
                            // list.
                            actvidad.finish();
                        }
                    }

                    @Override
                    public void onDrawerStateChanged(int newState) {

                    }
                });

                // apply updates the in-memory preferences at once, so the values are in place
                // before the drawer finishes closing and the new activity reads them.
                editor.apply();
            }
        });
    }

    @Override
    public int getItemCount() {
        // All objects in array for status
        return objList.size();
    }

    public class EcrHolder extends RecyclerView.ViewHolder {

        // Init all elements for RecyclerView
        private CardView card;
        private TextView titleStatus;

        // Config elements for RecyclerView
        public EcrHolder(View view) {
            super(view);
            // Config all elements needed by recycler view
            card = view.findViewById(R.id.ecrCardStatus);
            titleStatus = view.findViewById(R.id.ecrTextStatus);
        }
    }
}
