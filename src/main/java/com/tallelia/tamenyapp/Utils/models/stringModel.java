/*
 * Wraps one string s, read and replaced through its getter and setter.
 */
package com.tallelia.tamenyapp.Utils.models;

public class stringModel {
      String s;

    public String getS() {
        return s;
    }

    public void setS(String s) {
        this.s = s;
    }

}
