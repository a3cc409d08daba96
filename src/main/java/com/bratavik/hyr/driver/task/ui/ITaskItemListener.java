/*
 * Single-method callback; implementors receive the changed Task object itself.
 */
package com.bratavik.hyr.driver.task.ui;

import com.bratavik.hyr.driver.task.entity.Task;

// 任务状态、时间、图片数变化后回写列表项
public interface ITaskItemListener {
    void update(Task task);
}
