package com.fentevio.mbe.ebox;


import java.util.Locale;

/**
 * Endpoint and app-wide constants. getLink returns the HTTPS URL unless the system property
 * "ebox.url" points every request made through it at another endpoint.
 */
public class Config {
    //url internet
    public static final String URL = "https://parcel-portal.example/eboxweb/ws/app/appfunctions-v2.php";
    public static final String URL_NO_SECURE = "http://parcel-portal.example/eboxweb/ws/app/appfunctions-v2.php";

    //url pasarelas
    public static final String URLPAY = "https://parcel-portal.example/eboxweb/checkout.html";
    //Other
    public static final String LANG = Locale.getDefault().getLanguage();
    public static final String ENV = "production";

    //Galery
    public static final String GALLERY_DIRECTORY_NAME = "MBE Invoice";
    public static final String IMAGE_EXTENSION = "jpg";
    public static final String KEY_IMAGE_STORAGE_PATH = "image_path";

    public String getLink(){
        return System.getProperty("ebox.url", URL);
    }
}
