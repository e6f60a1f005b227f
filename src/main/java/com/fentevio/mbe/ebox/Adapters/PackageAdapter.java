package com.fentevio.mbe.ebox.Adapters;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fentevio.mbe.ebox.Helpers.Helpers;
import com.fentevio.mbe.ebox.Helpers.WebService;
import com.fentevio.mbe.ebox.LackValueActivity;
import com.fentevio.mbe.ebox.Model.Package;
import com.fentevio.mbe.ebox.PackageDetailActivity;
import com.fentevio.mbe.ebox.R;
import com.google.gson.Gson;

import java.util.ArrayList;

/*
    Adapter for the package list
    Start and initialize all elements needed for selected color and progress bar
 */

public class PackageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // Init local elements
    private ArrayList<Package> objList;
    private int recurso;
    private Activity actvidad;
    private String med;
    private Handler handler;
    private String iso;

    // Declaration for loading bar in pagination
    private final int VIEW_TYPE_ITEM = 0;
    /**
     * A null entry in objList is shown as the pagination loading row. Any other entry uses the
     * package card.
     */
    private final int VIEW_TYPE_LOADING = 1;

    /**
     * med is the weight unit appended after the weight. handler and iso are passed through to
     * WebService.hidePreAlert when a pre-alert is hidden.
     */
    public PackageAdapter(ArrayList<Package> objList, int recurso, Activity actvidad, String med, Handler handler, String iso) {
        this.objList = objList;
        this.recurso = recurso;
        this.actvidad = actvidad;
        this.med = med;
        this.handler = handler;
        this.iso = iso;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Any view type other than VIEW_TYPE_ITEM gets the loading layout.
        if (viewType == VIEW_TYPE_ITEM) {
            // Package card layout
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mbe_package, parent, false);
            return new EcrHolder(view);
        }

        // Loading View
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading, parent, false);
        return new EcrHolderLoading(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder class decides the binding, which matches the type chosen in getItemViewType.
        if (holder instanceof EcrHolder) {
            // Setting data for each element defined as list
            setCardInfo((EcrHolder) holder, position);
        } else if (holder instanceof EcrHolderLoading) {
            // Setting loading data
            setLoadingInfo((EcrHolderLoading) holder, position);
        }
    }

    /**
     * A null list gives zero rows, so getItemViewType is never called on a null list.
     */
    @Override
    public int getItemCount() {
        // Return all items in array
        return objList == null ? 0 : objList.size();
    }

    /**
     * objList.get(position) is null only for the loading placeholder.
     */
    @Override
    public int getItemViewType(int position) {
        // Null entries stand for the pagination loading row
        return objList.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    /**
     * These IDs must exist in R.layout.mbe_package.
     */
    public class EcrHolder extends RecyclerView.ViewHolder {

        // Init all elements for RecyclerView
        private CardView card;
        private ProgressBar progress;
        private TextView titlePackage;
        private TextView info1;
        private TextView info2;
        private TextView info3;
        private TextView info4;
        private TextView info5;
        private LinearLayout row3;
        private LinearLayout rowBtns;
        private ImageView btnUpload;
        private ImageView btnHide;

        // Config elements for RecyclerView
        public EcrHolder(View view) {
            super(view);
            // Config all elements needed by recycler view
            card = view.findViewById(R.id.ecrCardPackage);
            progress = view.findViewById(R.id.ecrProgressPackage);
            titlePackage = view.findViewById(R.id.ecrTitlePackage);
            info1 = view.findViewById(R.id.ecrPackageInfo1);
            info2 = view.findViewById(R.id.ecrPackageInfo2);
            info3 = view.findViewById(R.id.ecrPackageInfo3);
            info4 = view.findViewById(R.id.ecrPackageInfo4);
            info5 = view.findViewById(R.id.ecrPackageInfo5);
            row3 = view.findViewById(R.id.ecrPackageRow3);
            rowBtns = view.findViewById(R.id.ecrPackageBtnContent);
            btnUpload = view.findViewById(R.id.ecrUploadPackage);
            btnHide = view.findViewById(R.id.ecrHidePreAlert);
        }
    }

    /**
     * The ID must exist in R.layout.loading.
     */
    public class EcrHolderLoading extends RecyclerView.ViewHolder {

        // Init elements for pagination load
        private ProgressBar progress;

        public EcrHolderLoading(View view) {
            super(view);
            // Config all elements needed by load recycler view
            progress = view.findViewById(R.id.ecrProgressBarPagination);
        }
    }

    /**
     * This binds one card. objModel must not be null, because null entries are routed to the
     * loading holder.
     */
    private void setCardInfo(EcrHolder holder, int position) {

        // Get all info by each card
        final Package objModel = objList.get(position);

        // Set default style for progress bar
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            // Set state for progress bar in Android Nougat
            holder.progress.setProgress(objModel.getProgress_bar(), true);
        } else {
            // Default setting in progress bar
            holder.progress.setProgress(objModel.getProgress_bar());
        }

        // Set styles for progress bar
        // Define and paint progress bar in different color
        holder.progress.setScaleY(3);
        // A Y scale of 3 makes the bar three times as thick. SRC_IN tints the bar's drawable with
        // the status color.
        holder.progress.getProgressDrawable().setColorFilter(objModel.getColor(actvidad), PorterDuff.Mode.SRC_IN);

        // Text views in CardView
        holder.titlePackage.setText(objModel.getNombre_estatus());
        holder.info1.setText(objModel.getDescripcion()); // Description of package
        // getGuia() must not be null. The literal text "null" marks a package without a guide
        // number.
        if(!objModel.getGuia().equals("null")) { // Only show if exists
            String guide = "#" + objModel.getGuia();
            holder.info2.setText(guide);
            holder.info2.setVisibility(View.VISIBLE);
        } else {
            holder.info2.setVisibility(View.GONE);
        }
        // For example, peso "2.5" with med "lb" gives "2.5 lb".
        String weight = objModel.getPeso() + " " + med;
        holder.info3.setText(weight); // Weight of package
        holder.info4.setText(objModel.getReferencia());

        // Draw info data
        // Row with three data
        holder.titlePackage.setTextColor(objModel.getColor(actvidad)); // Status of package
        // The total is compared as text, so "0.00" counts as an amount due. Row 3 is hidden only
        // when the total is exactly "0" and the status is not "UP".
        if (objModel.getTotal_a_pagar().equals("0") && !objModel.getSiglas_estatus().equals("UP")) {
            holder.row3.setVisibility(View.GONE);
        } else {
            // For "UP" status, updateMail decides the state. A value other than 1 means the
            // invoice is still to be attached, and the upload button is shown.
            if(objModel.getUpdateMail() != 1 && objModel.getSiglas_estatus().equals("UP")) {
                // Value lack not declared
                holder.info5.setTextColor(objModel.getColor(actvidad));
                holder.info5.setText(actvidad.getString(R.string.adjuntar_factura));
                holder.btnUpload.setVisibility(View.VISIBLE);
                holder.info5.setVisibility(View.VISIBLE);
                holder.row3.setVisibility(View.VISIBLE);
            } else if(objModel.getUpdateMail() == 1
                    && objModel.getSiglas_estatus().equals("UP")) {
                holder.info5.setTextColor(objModel.getColor(actvidad));
                holder.info5.setText(actvidad.getString(R.string.str_lack_value_done));
                // INVISIBLE rather than GONE keeps the button's space, so the row layout stays the
                // same.
                holder.btnUpload.setVisibility(View.INVISIBLE);
                holder.info5.setVisibility(View.VISIBLE);
                holder.row3.setVisibility(View.VISIBLE);
            } else {
                holder.btnUpload.setVisibility(View.INVISIBLE);
            }
            // This runs after the status branches. A non-zero total overwrites info5 with the
            // green amount, even for "UP" packages, while the upload button keeps the state set
            // above.
            if(!objModel.getTotal_a_pagar().equals("0")) {
                holder.info5.setTextColor(actvidad.getResources().getColor(R.color.colorGreen));
                holder.info5.setText(objModel.getTotal_a_pagar()); // Total to pay
                holder.info5.setVisibility(View.VISIBLE);
                holder.row3.setVisibility(View.VISIBLE);
            }
        }

        // Detail for package
        // Send data to activity for package details
        final String pack = new Gson().toJson(objModel);

        // pack is serialized once per bind. Both screens receive the package as JSON in the "pack"
        // extra, reflecting its state at bind time.
        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show the details related to a specific element
                Intent intent = new Intent(actvidad, PackageDetailActivity.class);
                intent.putExtra("pack", pack);
                actvidad.startActivity(intent);
            }
        });

        // Onclick event for this card (pre alert - additional data not declared)
        holder.btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(actvidad, LackValueActivity.class);
                i.putExtra("pack", pack);
                actvidad.startActivity(i);
            }
        });

        // Hide prealert
        if(objModel.getSiglas_estatus().equals("PR")) {
            // Hide now
            holder.btnHide.setVisibility(View.VISIBLE);
            // The hide button and its listener are set only for "PR" status. For other statuses
            // the button is GONE, so a listener left on a recycled view cannot be reached.
            holder.btnHide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The web call runs only after the user confirms. Its result goes to the
                    // handler given to the constructor.
                    DialogInterface.OnClickListener confHide = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Param: id prealert to hidden (store_data_id)
                            WebService.hidePreAlert(handler, actvidad,
                                    objModel.getStore_data_id(),
                                    iso);
                        }
                    };

                    // Prompt to confirm action
                    Helpers.Confirm(actvidad, confHide,
                            actvidad.getResources().getString(R.string.str_confirm_hide));
                }
            });
        } else {
            // Do not show
            holder.btnHide.setVisibility(View.GONE);
        }
    }

    // Config load pagination
    private void setLoadingInfo(EcrHolderLoading loading, int position) {
        // Nothing to bind for the loading row
    }
}
