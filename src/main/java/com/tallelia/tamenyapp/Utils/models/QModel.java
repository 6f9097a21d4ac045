/*
 * Holds one question together with its answer: asker, texts, dates, specialty name and number,
 * private and hidden flags, points, and image references, on top of Model's id, date and type. The
 * six-argument constructor copies the question id into Model's id and the date into Model's date,
 * and tags the object with type "q". The answer time uses a Firebase Realtime Database
 * getter/setter pair. The getter always hands out the server timestamp placeholder for writes,
 * while the setter and an excluded getter carry the time read back.
 */
package com.tallelia.tamenyapp.Utils.models;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;

public class QModel extends Model {
    private String qsnTxt, ansrTxt, askr,qsnDate;
    private String ansrDr,ansrDate;
    private String specialty;
    private String qid;
    private boolean askedPrivate;
    private String qimg;
    private String ansimg;
    private int specialtyID;
    private long points;
    private boolean hidden;
    /**
     * Raw value stored by setansServerDate; null until a read fills it, since neither constructor
     * sets it.
     */
    private Object serverDateans;

    /**
     * Firebase Realtime Database needs this no-argument constructor to build the object when
     * reading; every field starts at its default.
     */
    public QModel() {

    }


    /**
     * qid and qsnDate are each stored twice, here and in Model. setQid and setQsnDate later change
     * only the copies in this class, so Model's id and date keep the constructor's values.
     */
    public QModel(String qsnTxt, String askr, String qsnDate, String specialty, boolean askedPrivate, String qid) {
        this.qsnTxt = qsnTxt;
        this.askr = askr;
        this.qsnDate = qsnDate;
        this.specialty = specialty;
        this.askedPrivate = askedPrivate;
        this.qid = qid;
        this.setId(qid);
        this.setDate(qsnDate);
        this.setType("q");
    }

    /**
     * Ignores serverDateans and always returns ServerValue.TIMESTAMP, so each write asks the
     * database to store its own clock time rather than the device's.
     */
    public Object getansServerDate() {
        return ServerValue.TIMESTAMP;
    }

    /**
     * Reading fills in the stored server time, which getansServerDateLong returns.
     */
    public void setansServerDate(Object serverDateans) {
        this.serverDateans = serverDateans;
    }

    @Exclude
    public Long getansServerDateLong() {
        if (serverDateans instanceof Long)
            return (Long)serverDateans;
        else
            return null;
    }

    public String getQsnTxt() {
        return qsnTxt;
    }

    public void setQsnTxt(String qsnTxt) {
        this.qsnTxt = qsnTxt;
    }

    public String getAnsrTxt() {
        return ansrTxt;
    }

    public void setAnsrTxt(String ansrTxt) {
        this.ansrTxt = ansrTxt;
    }

    public String getAskr() {
        return askr;
    }

    public void setAskr(String askr) {
        this.askr = askr;
    }

    public String getAnsrDr() {
        return ansrDr;
    }

    public void setAnsrDr(String ansrDr) {
        this.ansrDr = ansrDr;
    }

    public String getQsnDate() {
        return qsnDate;
    }

    public void setQsnDate(String qsnDate) {
        this.qsnDate = qsnDate;
    }

    public String getAnsrDate() {
        return ansrDate;
    }

    public void setAnsrDate(String ansrDate) {
        this.ansrDate = ansrDate;
    }

    public String getSpecialty() {
        return specialty;
    }

    public void setSpecialty(String specialty) {
        this.specialty = specialty;
    }

    public boolean isAskedPrivate() {
        return askedPrivate;
    }

    public void setAskedPrivate(boolean askedPrivate) {
        this.askedPrivate = askedPrivate;
    }

    public String getqid() {
        return qid;
    }

    public void setQid(String qid) {
        this.qid = qid;
    }

    public String getQimg() {
        return qimg;
    }

    public void setQimg(String qimg) {
        this.qimg = qimg;
    }

    public String getAnsimg() {
        return ansimg;
    }

    public void setAnsimg(String ansimg) {
        this.ansimg = ansimg;
    }

    public int getSpecialtyID() {
        return specialtyID;
    }

    public void setSpecialtyID(int specialtyID) {
        this.specialtyID = specialtyID;
    }

    /**
     * Prints only the asker, Model's date and the hidden flag, which keeps log lines short.
     */
    @Override
    public String toString() {
        return "QModel{" +
                "askr='" + askr + '\'' +
                ", date='" + getDate() + '\'' +
                ", hidden='" + hidden + '\'' +
                '}';
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public long getPoints() {
        return points;
    }

    public void setPoints(long points) {
        this.points = points;
    }
}
