/*
 * Bean for a doctor's record: mutable fields with getters and setters, an empty constructor and
 * one that sets only the email. Unset fields keep Java defaults, so a record made by either
 * constructor has city 0 (an index, not the 999 "none" value) and both flags false.
 */
package com.tallelia.tamenyapp.Utils.models;

/**
 * A doctor's record at USRS/DCRS/<channel>. city 999 means none, otherwise an index into
 * R.array.cityarray; specialtyIDs holds "-"-joined indices into R.array.specialties.
 */
public class DrModel {
    private String email, signupdate, specialtyIDs, aboutme;
    /**
     * Both flags are false when absent.
     */
    private boolean verified, institution;
    private int city;
    /**
     * The underscore in this name is kept in its accessor names, getPractice_since and
     * setPractice_since.
     */
    private long practice_since;

    public DrModel() {
    }

    public DrModel(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSignupdate() {
        return signupdate;
    }

    public void setSignupdate(String signupdate) {
        this.signupdate = signupdate;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public boolean isInstitution() {
        return institution;
    }

    public void setInstitution(boolean institution) {
        this.institution = institution;
    }

    public int getCity() {
        return city;
    }

    public void setCity(int city) {
        this.city = city;
    }

    public String getSpecialtyIDs() {
        return specialtyIDs;
    }

    /**
     * Stored exactly as given, e.g. "0-3" for the specialties at indices 0 and 3.
     */
    public void setSpecialtyIDs(String specialtyIDs) {
        this.specialtyIDs = specialtyIDs;
    }

    public long getPractice_since() {
        return practice_since;
    }

    public void setPractice_since(long practice_since) {
        this.practice_since = practice_since;
    }

    public String getAboutme() {
        return aboutme;
    }

    public void setAboutme(String aboutme) {
        this.aboutme = aboutme;
    }
}
