/*
 * Holds one rental listing as read from JSON by Gson, with @SerializedName mapping snake_case keys
 * to fields, and is Serializable. Besides plain getters it derives two values: a comma-separated
 * room summary built from the five count fields, and a cover photo picked from rent_images and
 * cached in the cover field for later calls.
 */
package com.drariria.drariria.model;

import com.drariria.drariria.Utils;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import java.io.Serializable;
import java.util.ArrayList;

public class Listing implements Serializable {
    /**
     * Boxed Integer, so it stays null if the JSON has no id; the int fields below fall back to 0
     * instead.
     */
    @Expose
    @SerializedName("id")
    private Integer id;

    @Expose
    @SerializedName("approved")
    private int approved;

    @Expose
    @SerializedName("category_id")
    private int categoryId;

    @Expose
    @SerializedName("price")
    private String price;

    @Expose
    @SerializedName("phone")
    private String phone;

    @Expose
    @SerializedName("address")
    private String address;

    @Expose
    @SerializedName("floor")
    private String floor;

    @Expose
    @SerializedName("room_count")
    private int roomCount;

    @Expose
    @SerializedName("dining_count")
    private int diningCount;

    @Expose
    @SerializedName("bath_count")
    private int bathCount;

    @Expose
    @SerializedName("kitchen_count")
    private int kitchenCount;

    @Expose
    @SerializedName("balcony_count")
    private int balconyCount;

    @Expose
    @SerializedName("description")
    private String description;

    @Expose
    @SerializedName("rules")
    private String rules;

    @Expose
    @SerializedName("lift")
    private int lift;

    @Expose
    @SerializedName("ac")
    private int ac;

    @Expose
    @SerializedName("rooftop")
    private int rooftop;

    @Expose
    @SerializedName("garage")
    private int garage;

    @Expose
    @SerializedName("generator")
    private int generator;

    @Expose
    @SerializedName("latitude")
    private double latitude;

    @Expose
    @SerializedName("longitude")
    private double longitude;

    @Expose
    @SerializedName("user")
    private Poster user;

    @Expose
    @SerializedName("month")
    private int month;

    /**
     * Stays null when the JSON has no rent_images key; getCover checks for both null and empty
     * before indexing into it.
     */
    @Expose
    @SerializedName("rent_images")
    private ArrayList<Photo> rentImages = null;

    /**
     * Not mapped from an annotated JSON key; filled by setCover or lazily by getCover, and once
     * set it takes precedence over rentImages.
     */
    private Photo cover;
    private String roomSummary = "";

    /**
     * Any nonzero count yields all five parts in the fixed order Room, Dining, Bath, Kitchen,
     * Balcony, joined by ", " with zero counts included; the result is also kept in roomSummary.
     */
    public String buildRoomSummary(){
        if (roomCount!=0 || bathCount!=0 || kitchenCount!=0 || balconyCount!=0 || diningCount!=0){
            roomSummary = Utils.pluralize(roomCount, "Room") + ", " + Utils.pluralize(diningCount, "Dining") + ", "
                    + Utils.pluralize(bathCount, "Bath") + ", "
                    + Utils.pluralize(kitchenCount, "Kitchen") + ", "
                    + Utils.pluralize(balconyCount, "Balcony");

            return roomSummary;
        }

        // All five counts are zero, so this returns an empty string and leaves any earlier
        // roomSummary untouched.
        return "";
    }

    public void setCover(Photo cover){
        this.cover = cover;
    }

    /**
     * Lookup order is an already set cover, then the first photo whose category is "cover", then
     * the first photo; whatever is chosen is stored through setCover so later calls skip the scan.
     * With no cover and no images it returns null without caching, so images added later are still
     * considered.
     */
    public Photo getCover(){

        // first check if main cover is already set
        if (cover!=null){
            return cover;
        }

        // then if rent images are not empty
        else {

            if (rentImages!=null && !rentImages.isEmpty()) {

                // then loop over them to see if it already has a cover photo
                for (Photo photo : rentImages) {
                    if (photo.getCategory().equals("cover")) {
                        setCover(photo);
                        return photo;
                    }
                }

                // if not then get first photo
                setCover(rentImages.get(0));
                return rentImages.get(0);
            }

            // null
            return null;
        }
    }


    public Integer getId() {
        return id;
    }

    public int getApproved() {
        return approved;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getPrice() {
        return price;
    }

    public String getPhone() {
        return phone;
    }

    public String getAddress() {
        return address;
    }

    public String getFloor() {
        return floor;
    }

    public int getRoomCount() {
        return roomCount;
    }

    public int getDiningCount() {
        return diningCount;
    }

    public int getBathCount() {
        return bathCount;
    }

    public int getKitchenCount() {
        return kitchenCount;
    }

    public int getBalconyCount() {
        return balconyCount;
    }

    public String getDescription() {
        return description;
    }

    public String getRules() {
        return rules;
    }

    public int getLift() {
        return lift;
    }

    public int getAc() {
        return ac;
    }

    public int getRooftop() {
        return rooftop;
    }

    public int getGarage() {
        return garage;
    }

    public int getGenerator() {
        return generator;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Returns the list itself, so changes made through it are seen by a later getCover as long as
     * no cover is cached yet.
     */
    public ArrayList<Photo> getRentImages() {
        return rentImages;
    }

    public Poster getUser() {
        return user;
    }

    public int getMonth() {
        return month;
    }

}
