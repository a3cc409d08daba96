/*
 * Content URI of the system SMS provider, the base from which SMSObserver builds its inbox URI.
 */
package com.bratavik.hyr.driver.service.sms;

import android.net.Uri;

public class MessageConstant {
    public static final Uri CONTENT_URI = Uri.parse("content://sms");
}
