package com.bratavik.hyr.driver.common.utils;

/**
 * Callback for reporting download progress, completion and errors.
 */
public interface DownloadProgress {
    public void progress(int progress);

    public void complete();

    public void error();
}
