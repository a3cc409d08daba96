/*
 * Task photo stored in table hyr_task_photo, keyed by an id that the caller sets rather than one
 * the database generates. Only path has a getter; the other fields are write-only in this class.
 */
package com.bratavik.hyr.driver.task.entity;

import com.bratavik.framework.swordfish.db.annotation.Id;
import com.bratavik.framework.swordfish.db.annotation.NoAutoIncrement;
import com.bratavik.framework.swordfish.db.annotation.Table;

// 任务图片（用户库）
@Table(name = "hyr_task_photo")
public class PhotoInfo {

    @Id
    @NoAutoIncrement
    private String id; // 服务端图片 id
    private String taskid;
    private String path; // 图片 URL
    private String info; // 说明
    private String createtime;

    public void setId(String id) {
        this.id = id;
    }

    public void setTaskid(String taskid) {
        this.taskid = taskid;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }
}
