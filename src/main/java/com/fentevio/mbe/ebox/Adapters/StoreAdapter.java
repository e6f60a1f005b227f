/*
 * Binds a list of Store records into a RecyclerView, one card per store, inflating the layout
 * resource given at construction. Each bound row shows the store's details, shows a star only for
 * selected stores, and wires call and mail buttons that start ACTION_VIEW intents through the held
 * Activity. EcrHolder looks up a card's views once per inflated row, so binding only sets values.
 */
package com.fentevio.mbe.ebox.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentevio.mbe.ebox.Model.Store;
import com.fentevio.mbe.ebox.R;

import java.util.ArrayList;

public class StoreAdapter extends RecyclerView.Adapter<StoreAdapter.EcrHolder> {
    private ArrayList<Store> objList;
    /**
     * Layout resource id inflated for every row; that layout must contain every view id EcrHolder
     * looks up.
     */
    private int recurso;
    private Activity actvidad;

    public StoreAdapter(ArrayList<Store> objList, int recurso, Activity actvidad) {
        this.objList = objList;
        this.recurso = recurso;
        this.actvidad = actvidad;
    }

    @Override
    public EcrHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is passed
        // only so layout params resolve.
        View view = LayoutInflater.from(parent.getContext()).inflate(recurso, parent, false);
        return new EcrHolder(view);
    }

    @Override
    public void onBindViewHolder(EcrHolder holder, int position) {
        // Final so the click listeners below capture this row's store; each rebind installs new
        // listeners for the new store.
        final Store objModel = objList.get(position);
        holder.titleStore.setText(objModel.getName());
        // State and city on one line, address below: state "A", city "B", address "C" gives "A,
        // B.\nC".
        String texto = objModel.getState() + ", " + objModel.getCity() + ".\n" + objModel.getAddress();
        holder.subTitleStore.setText(texto);
        holder.phoneValue.setText(objModel.getPhone());
        holder.emailValue.setText(objModel.getEmail());
        holder.scheduleValue.setText(objModel.getSchedule());

        // Visibility is set in both branches because holders are reused; a star left visible by an
        // earlier row would otherwise stay.
        if (objModel.getSelected()) {
            holder.ecrStarStore.setVisibility(View.VISIBLE);
        } else {
            holder.ecrStarStore.setVisibility(View.GONE);
        }

        holder.btnCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The raw phone text becomes a tel: URI handed to whatever app handles it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + objModel.getPhone()));
                actvidad.startActivity(intent);
            }
        });

        holder.btnMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + objModel.getEmail()));
                actvidad.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count is read from the list live, so the list passed in is shared with the caller
        // rather than held as a snapshot.
        return objList.size();
    }

    public class EcrHolder extends RecyclerView.ViewHolder {
        private CardView card;
        private ImageView ecrStarStore;
        private TextView titleStore, subTitleStore, phoneValue, emailValue, scheduleValue;
        private ImageView btnCall, btnMail;

        public EcrHolder(View view) {
            super(view);
            card = view.findViewById(R.id.ecrCardStore);
            ecrStarStore = view.findViewById(R.id.ecrStarStore);
            titleStore = view.findViewById(R.id.ecrTitleStore);
            subTitleStore = view.findViewById(R.id.ecrSubTitleStore);
            phoneValue = view.findViewById(R.id.ecrPhoneValue);
            emailValue = view.findViewById(R.id.ecrEmailValue);
            scheduleValue = view.findViewById(R.id.ecrScheduleValue);
            btnCall = view.findViewById(R.id.ecrBtnCall);
            btnMail = view.findViewById(R.id.ecrBtnMail);
        }
    }
}
