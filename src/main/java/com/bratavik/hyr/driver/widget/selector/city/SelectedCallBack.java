package com.bratavik.hyr.driver.widget.selector.city;

import com.bratavik.hyr.driver.common.entity.City;

import java.util.List;

/**
 *   城市选择结果回调
 *
 *
 */
public interface SelectedCallBack {
    /**
     * @param cities  城市列表
     */
    void callback(List<City> cities);
}
