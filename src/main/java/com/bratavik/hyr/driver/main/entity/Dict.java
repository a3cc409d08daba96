/*
 * Holds one dictionary record for the model layer: an id passed up to BaseModel plus parent links,
 * level, table name, display name, code and options text. Every field is set through the
 * constructor and can be read or replaced through plain getters and setters.
 */
package com.bratavik.hyr.driver.main.entity;

public class Dict extends BaseModel {

	// pid 父id
	private String pid;
    // pids 递归查父级ID
	private String pids;
    /**
     * Unlike the other fields this is a boxed Integer, so it can hold null and callers unboxing it
     * must check first.
     */
    private Integer lastid;
    private String level;
    private String tbname;
    private String name;
    private String dictcode;
    private String options;

    /**
     * The id goes to BaseModel through super, and the remaining eight arguments are stored in the
     * order given, so callers must pass pid before pids.
     */
    public Dict(String id, String pid, String pids, Integer lastid, String level, String tbname, String name,String dictcode,String options) {
        super(id);
        this.pid = pid;
        this.pids = pids;
        this.lastid = lastid;
        this.level = level;
        this.tbname = tbname;
        this.name = name;
        this.dictcode = dictcode;
        this.options =options ;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getPids() {
        return pids;
    }

    public void setPids(String pids) {
        this.pids = pids;
    }

    public Integer getLastid() {
        return lastid;
    }

    public void setLastid(Integer lastid) {
        this.lastid = lastid;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getTbname() {
        return tbname;
    }

    public void setTbname(String tbname) {
        this.tbname = tbname;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDictcode() {
        return dictcode;
    }

    public void setDictcode(String dictcode) {
        this.dictcode = dictcode;
    }

    public String getOptions() {
        return options;
    }

    public void setOptions(String options) {
        this.options = options;
    }
}
