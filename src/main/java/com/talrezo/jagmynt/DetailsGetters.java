/*
 * Holds one ad's data, image URL, title, id, coordinates, stock text, a view mode string, a rate
 * and a View, through plain getters and setters with no checks. The adapters read only the image
 * URL, title and id. Unset fields keep Java defaults: null for strings and the View, 0.0 for the
 * coordinates, 0 for barate.
 */
package com.talrezo.jagmynt;

import android.view.View;

public class DetailsGetters {


    private String image_url;
    private String title;
    private String Ad_id;
    /**
     * Both coordinates read 0.0 until set, which cannot be told apart from a real point at 0,0.
     */
    private double Longitude;
    private double Latitude;
    private String stockleft;
    private String changeview;
    private int barate;
    private View listofadsview;


    public View getListofadsview() {
        return listofadsview;
    }


    /**
     * Returns a fixed properties file name and reads no field, so it gives the same value for
     * every instance; get_Prod below does the same.
     */
    public String get_Staging() {
        return "Stag_ENV.properties";
    }

    public String get_Prod() {
        return "Prod_ENV.properties";
    }

    public void setListofadsview(View listofadsview) {
        this.listofadsview = listofadsview;
    }

    public String getChangeview() {
        return changeview;
    }

    public void setChangeview(String changeview) {
        this.changeview = changeview;
    }

    public String getStockleft() {
        return stockleft;
    }

    public void setStockleft(String stockleft) {
        this.stockleft = stockleft;
    }


    public double getLatitude() {
        return Latitude;
    }

    public void setLatitude(double latitude) {
        Latitude = latitude;
    }

    public double getLongitude() {
        return Longitude;
    }

    public void setLongitude(double longitude) {
        Longitude = longitude;
    }

    public String getAd_id() {
        return Ad_id;
    }

    public void setAd_id(String ad_id) {
        Ad_id = ad_id;
    }

    public String getImageUrl() {
        return image_url;
    }

    public void setImageUrl(String imageUrl) {
        this.image_url = imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }


    public int getBarate() {
        return barate;
    }

    public void setBarate(int barate) {
        this.barate = barate;
    }

}
