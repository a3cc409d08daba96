package com.bratavik.hyr.driver.main.ui;

public interface OnGuideListener {
    public void setGuideLayout(String driverId, int activeMark);
}
