/*
 * Bean for a patient's record: seven string fields with getters and setters, an empty constructor
 * and one that sets only the email.
 */
package com.tallelia.tamenyapp.Utils.models;

/**
 * A patient's record at USRS/PSNT/<channel>. birthDate reads like "d/m/yyyy"; gender is "Male" or
 * "Female".
 */
public class PsntModel {
    /**
     * Height, weight and birth date are kept as text, so whoever reads the record has to parse
     * them into numbers or dates.
     */
    private String email, signupdate, height, weight, birthDate, gender, chronic;

    public PsntModel() {
    }

    /**
     * Only the email is set; signupdate and every other field stay null until their setters run.
     */
    public PsntModel(String email) {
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

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getChronic() {
        return chronic;
    }

    public void setChronic(String chronic) {
        this.chronic = chronic;
    }
}
