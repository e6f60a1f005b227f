/*
 * Holds one package's tracking data as received through its single constructor, with getters only,
 * and picks a display color for it from its progress and status. The color logic reads the
 * progress value, the status abbreviation and the update-mail flag. It resolves colors through the
 * activity passed in, so it needs a live Activity with the app's resources.
 */
package com.fentevio.mbe.ebox.Model;

import android.app.Activity;

import com.fentevio.mbe.ebox.R;

public class Package {

    private int store_data_id;
    private String guia;
    private String referencia;
    private String siglas_estatus;
    private String idebox;
    private String descripcion;
    private double peso;
    private double valor;
    private String courier;
    private String remitente;
    private String fechapro;
    private String lastupd;
    private String nombre_estatus;
    private int progress_bar;
    private String total_a_pagar;
    private int is_payment;
    private int value_updated;
    private int update_mail;
    private int payment_enable;

    /**
     * All 19 values are positional, many of them adjacent ints or strings, so swapping two
     * arguments of the same type compiles and silently mislabels data.
     */
    public Package(int store_data_id, String guia, String referencia, String siglas_estatus, String idebox, String descripcion, double peso, double valor, String courier, String remitente, String fechapro, String lastupd, String nombre_estatus, int progress_bar, String total_a_pagar, int is_payment, int value_updated, int update_mail, int payment_enable) {
        this.store_data_id = store_data_id;
        this.guia = guia;
        this.referencia = referencia;
        this.siglas_estatus = siglas_estatus;
        this.idebox = idebox;
        this.descripcion = descripcion;
        this.peso = peso;
        this.valor = valor;
        this.courier = courier;
        this.remitente = remitente;
        this.fechapro = fechapro;
        this.lastupd = lastupd;
        this.nombre_estatus = nombre_estatus;
        this.progress_bar = progress_bar;
        this.total_a_pagar = total_a_pagar;
        this.is_payment = is_payment;
        this.value_updated = value_updated;
        this.update_mail = update_mail;
        this.payment_enable = payment_enable;
    }

    public int getStore_data_id() {
        return store_data_id;
    }

    public String getGuia() {
        return guia;
    }

    public String getReferencia() {
        return referencia;
    }

    public String getSiglas_estatus() {
        return siglas_estatus;
    }

    public String getIdebox() {
        return idebox;
    }

    public String getDescripcion() {
        return descripcion;
    }

    /**
     * The primitive field is autoboxed to a Double, so the result is never null.
     */
    public Double getPeso() {
        return peso;
    }

    public Double getValor() {
        return valor;
    }

    public String getCourier() {
        return courier;
    }

    public String getRemitente() {
        return remitente;
    }

    public String getFechapro() {
        return fechapro;
    }

    public String getLastupd() {
        return lastupd;
    }

    public String getNombre_estatus() {
        return nombre_estatus;
    }

    public int getProgress_bar() {
        return progress_bar;
    }

    public String getTotal_a_pagar() {
        return total_a_pagar;
    }

    public int getIs_payment() {
        return is_payment;
    }

    /**
     * The getter returns the raw int as stored, without turning it into a boolean.
     */
    public int getValueUpdated() {
        return  value_updated;
    }

    public int getUpdateMail() {
        return  update_mail;
    }

    public int getPayment_enable() {
        return payment_enable;
    }

    /**
     * Checks run in order: progress 100 wins over any status, so a package at 100 with status "UP"
     * is green. Below 100, "UP" gives the missing-value-done color when update_mail is 1 and red
     * for any other value such as 0. Every other status uses the normal text color.
     */
    public int getColor(Activity act){
        if (getProgress_bar() == 100) {
            return act.getResources().getColor(R.color.colorGreen);
        } else {
            if (this.siglas_estatus.equals("UP")) {
                if (getUpdateMail() == 1) {
                    return act.getResources().getColor(R.color.colorMissingValueDone);
                } else {
                    return act.getResources().getColor(R.color.colorRed);
                }
            }else{
                return act.getResources().getColor(R.color.colorText);
            }
        }
    }
}
