/*
 * Maps seven fixed company type ids to a display label, a color resource and a list of selectable
 * options. All three methods repeat the same id set, so adding or changing a type means editing
 * each of them. An id outside the set, or null, gets an empty label and the "other" color.
 */
package com.bratavik.hyr.driver.common.utils;

import android.content.Context;

import com.bratavik.hyr.driver.R;
import com.bratavik.hyr.driver.task.entity.SelectInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 类说明: 企业类型助理类
 */
public class CompanyTypeHelper {

    /**
     * Compares the constant against the argument, so a null id simply falls through and returns
     * "".
     */
    public static String getCompanyType(Context context, String companyTypeId) {
        String companyType = "";

        if ("1599C7D84DCF6C383DFA3B006DB562A2".equals(companyTypeId)) {  // 专线
            companyType = "专线";
        } else if ("1E8271E9FF6E457449B58A3DE41A8E83".equals(companyTypeId)) {   // 快递
            companyType = "快递";
        } else if ("26C08CE9D09F77192CA87A2F3B1A3F12".equals(companyTypeId)) {   // 快运
            companyType = "快运";
        } else if ("AEFA3457E1C1A45F5F2BB3E9049356E7".equals(companyTypeId)) {   // 车队
            companyType = "车队";
        } else if ("B53AC4E78FF8CF3A76016F0782FDC4CE".equals(companyTypeId)) {   // 三方
            companyType = "三方";
        } else if ("F40775984A68021C01F93A15B0CC0F17".equals(companyTypeId)) {   // 商贸
            companyType = "商贸";
        } else if ("0CEF6C6040A2C8FEA2008F498540056C".equals(companyTypeId)) {   // 冷链
            companyType = "冷链";
        }

        return companyType;
    }

    public static int getCompanyTypeColor(String companyTypeId) {
        // The default color covers unknown ids and, through the empty last branch, the 冷链 id as
        // well.
        int color = R.color.company_type_color_other;
        if ("1599C7D84DCF6C383DFA3B006DB562A2".equals(companyTypeId)) {  // 专线
            color = R.color.company_type_color_zhuanxian;
        } else if ("1E8271E9FF6E457449B58A3DE41A8E83".equals(companyTypeId)) {   // 快递
            color = R.color.company_type_color_kuaidi;
        } else if ("26C08CE9D09F77192CA87A2F3B1A3F12".equals(companyTypeId)) {   // 快运
            color = R.color.company_type_color_kuaiyun;
        } else if ("AEFA3457E1C1A45F5F2BB3E9049356E7".equals(companyTypeId)) {   // 车队
            color = R.color.company_type_color_chedui;
        } else if ("B53AC4E78FF8CF3A76016F0782FDC4CE".equals(companyTypeId)) {   // 三方
            color = R.color.company_type_color_sanfang;
        } else if ("F40775984A68021C01F93A15B0CC0F17".equals(companyTypeId)) {   // 商贸
            color = R.color.company_type_color_shangmao;
        } else if ("0CEF6C6040A2C8FEA2008F498540056C".equals(companyTypeId)) {   // 冷链，使用默认颜色
        }
        return color;
    }

    /**
     * Builds a new list on every call, in the same order as the methods above, with positions 0 to
     * 6 as the first constructor argument.
     */
    public static List<SelectInfo> getCompanyTypeList() {
        List<SelectInfo> companyTypeList = new ArrayList<>();

        companyTypeList.add(new SelectInfo(0, "1599C7D84DCF6C383DFA3B006DB562A2", "专线", 0));
        companyTypeList.add(new SelectInfo(1, "1E8271E9FF6E457449B58A3DE41A8E83", "快递", 0));
        companyTypeList.add(new SelectInfo(2, "26C08CE9D09F77192CA87A2F3B1A3F12", "快运", 0));
        companyTypeList.add(new SelectInfo(3, "AEFA3457E1C1A45F5F2BB3E9049356E7", "车队", 0));
        companyTypeList.add(new SelectInfo(4, "B53AC4E78FF8CF3A76016F0782FDC4CE", "三方", 0));
        companyTypeList.add(new SelectInfo(5, "F40775984A68021C01F93A15B0CC0F17", "商贸", 0));
        companyTypeList.add(new SelectInfo(6, "0CEF6C6040A2C8FEA2008F498540056C", "冷链", 0));
        return companyTypeList;
    }
}
