/*
 * Declares one callback that takes a class name and an int guide value.
 */
package com.bratavik.hyr.driver.main.ui;

public interface OnGuideListener {
    public void setGuideLayout(String classname, int guide);
}
