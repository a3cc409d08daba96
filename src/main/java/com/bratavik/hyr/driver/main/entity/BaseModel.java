/*
 * Holds one string id, given through the constructor or through the setter after a no-argument
 * construction.
 */
package com.bratavik.hyr.driver.main.entity;

public class BaseModel {
    private String id;

    public BaseModel() {
    }

    public BaseModel(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
