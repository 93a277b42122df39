/*
 * Holds one subscription duration for the kiosk. The JSON constructor fills identifier, name,
 * description and duration, and the kiosk later looks up the store price and sets it through
 * setPrice before it lists the subscriptions.
 */
package com.allalin.kiosk.IAP.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A subscription duration from the server's "durations" list. The price comes from the app store,
 * so it stays "" (not available) until the store gives one.
 */
public class Subscription implements Serializable {

    private static final long serialVersionUID = 1L;
    public String identifier;
    public String name;
    public String description;
    public double duration;
    public String price = "";

    /**
     * Leaves every field except price null, and duration 0, for callers that fill the object
     * through the setters.
     */
    public Subscription() {

    }

    /**
     * If any of the four keys is missing or has the wrong type, the JSONObject getters throw, so a
     * half-filled subscription is never returned.
     */
    public Subscription(JSONObject jsonData) throws JSONException {
        this.identifier = jsonData.getString("identifier");
        this.name = jsonData.getString("name");
        this.description = jsonData.getString("description");
        this.duration = jsonData.getDouble("duration");
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * duration has a setter but no getter, so readers use the public field.
     */
    public void setDuration(double duration) {
        this.duration = duration;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
