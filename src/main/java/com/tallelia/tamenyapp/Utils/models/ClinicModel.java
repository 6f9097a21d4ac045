/*
 * Bean for a clinic: five string fields with getters and setters, plus an empty constructor, so a
 * bean mapper can create the object and fill it.
 */
package com.tallelia.tamenyapp.Utils.models;

/**
 * A doctor's clinic at USRS/DATAUSRS/<channel>/Clinics/<id>.
 */
public class ClinicModel {
    /**
     * All five values are strings, phone numbers included, and stay null until set.
     */
    private String id, name, address, phoneNumbers, date;

    /**
     * Lets a mapper build the object before the setters fill it.
     */
    public ClinicModel() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhoneNumbers() {
        return phoneNumbers;
    }

    public void setPhoneNumbers(String phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
