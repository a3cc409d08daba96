/*
 * Immutable holder of one SMS body, sent to the handler as the message object.
 */
package com.bratavik.hyr.driver.service.sms;

// 一条短信
public class MessageItem {
    private String body;

    public MessageItem(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }
}
