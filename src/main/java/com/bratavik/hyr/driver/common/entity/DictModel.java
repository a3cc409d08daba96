/*
 * Dictionary entry stored by the ORM with a string primary key. Its fields are set only through
 * the constructor, and only id and value are exposed.
 */
package com.bratavik.hyr.driver.common.entity;

import com.bratavik.framework.swordfish.db.annotation.Id;
import com.bratavik.framework.swordfish.db.annotation.NoAutoIncrement;
import com.bratavik.framework.swordfish.db.annotation.Table;

// 数据字典（系统库）
@Table(name = "hyr_dict")
public class DictModel {

    @Id
    @NoAutoIncrement
    private String id;
    private String type; // 字典类别，如 hyr_truck.length
    private String value;
    private String updatetime;

    /**
     * DbUtils.load builds rows through this no-arg constructor and then sets the fields by
     * reflection.
     */
    public DictModel() {
    }

    public DictModel(String id, String type, String value, String updatetime) {
        this.id = id;
        this.type = type;
        this.value = value;
        this.updatetime = updatetime;
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }
}
