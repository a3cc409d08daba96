/*
 * Holds one row of the hyr_user table keyed by dictId, with a total and a type name all kept as
 * strings; plain getters and setters are its only behavior.
 */
package com.bratavik.hyr.driver.contact.entity;

import com.bratavik.framework.swordfish.db.annotation.Id;
import com.bratavik.framework.swordfish.db.annotation.NoAutoIncrement;
import com.bratavik.framework.swordfish.db.annotation.Table;

import java.io.Serializable;

@Table(name = "hyr_user")
public class OwnTruck
        implements Serializable {
    @Id(column = "dictId")
    @NoAutoIncrement
    private String dictId;

    /**
     * total is a String, so any count it carries must be parsed by the caller.
     */
    private String total;
    private String typename;

    public String getDictId() {
        return dictId;
    }

    public void setDictId(String dictId) {
        this.dictId = dictId;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public String getTypename() {
        return typename;
    }

    public void setTypename(String typename) {
        this.typename = typename;
    }


}
