/*
 * Message entry for the message list, with getters only; lacking setters and constructor
 * arguments, it can be filled only by reflection, such as a JSON mapper, and other code can only
 * read it.
 */
package com.bratavik.hyr.driver.contact.entity;

// 消息（MessageAdapter）
public class Message {
    private String contents;
    private String contactuser;
    private String sendtime;
    private String contactphone;
    private String contacttel;

    public String getContents() {
        return contents;
    }

    public String getContactuser() {
        return contactuser;
    }

    public String getSendtime() {
        return sendtime;
    }

    public String getContactphone() {
        return contactphone;
    }

    public String getContacttel() {
        return contacttel;
    }
}
