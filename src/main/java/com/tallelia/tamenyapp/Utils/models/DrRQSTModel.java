/*
 * Holds one request record: an email, request date and licence URL given at construction, plus a
 * name, verification date and verified flag that only setters fill in. Every value is kept as a
 * plain string or flag, with no parsing or checks.
 */
package com.tallelia.tamenyapp.Utils.models;

public class DrRQSTModel {
    private String email,name, RQSTDate,verificationDate;

    private boolean isVerified;
    private String licenceUrl;


    /**
     * Leaves name and verificationDate null and isVerified false until their setters are called.
     */
    public DrRQSTModel(String email, String RQSTDate,String licenceUrl) {
        this.email = email;
        this.RQSTDate = RQSTDate;
        this.isVerified = isVerified;
        this.licenceUrl = licenceUrl;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRQSTDate() {
        return RQSTDate;
    }

    public void setRQSTDate(String RQSTDate) {
        this.RQSTDate = RQSTDate;
    }

    public String getVerificationDate() {
        return verificationDate;
    }

    public void setVerificationDate(String verificationDate) {
        this.verificationDate = verificationDate;
    }

    public boolean isVerified() {
        return isVerified;
    }

    public void setVerified(boolean verified) {
        isVerified = verified;
    }

    public String getLicenceUrl() {
        return licenceUrl;
    }

    public void setLicenceUrl(String licenceUrl) {
        this.licenceUrl = licenceUrl;
    }
}
