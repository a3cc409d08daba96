/*
 * Checked exception whose only constructor wraps the underlying cause.
 */
package com.bratavik.framework.swordfish.exception;

/** 数据库操作失败 */
public class DbException extends Exception {
    private static final long serialVersionUID = 1L;

    public DbException(Throwable cause) {
        super(cause);
    }
}
