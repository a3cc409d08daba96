/*
 * Writes a Bundle holding a list of City objects into a Parcel, marshals it to bytes and reads it
 * back from a second Parcel. It then checks that the list comes back equal, that each city still
 * carries its province, and that equality and hashing by id still match.
 */
package com.bratavik.hyr.driver.common.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// 已选城市经 putParcelableArrayListExtra 传给选择页、再以 getSerializableExtra 读出：省份跟着过去，按 id 仍相等
@RunWith(RobolectricTestRunner.class)
public class CityParcelTest {

    @Test
    public void cityListKeepsProvinceThroughParcel() {
        Province js = new Province("32", "3", "江苏");
        ArrayList<City> cities = new ArrayList<>(Arrays.asList(
                new City("320100", "2", "南京", "1", js), new City("110100", "2", "北京", "1", new Province("11", "1", "北京"))));
        Bundle in = new Bundle();
        in.putParcelableArrayList("select", cities);
        Parcel p = Parcel.obtain();
        in.writeToParcel(p, 0);
        byte[] bytes = p.marshall();
        p.recycle();
        Parcel q = Parcel.obtain();
        q.unmarshall(bytes, 0, bytes.length);
        // unmarshall leaves the read position at the end of the data, so it is rewound to 0 before
        // readBundle.
        q.setDataPosition(0);
        Bundle out = q.readBundle(City.class.getClassLoader());
        q.recycle();

        @SuppressWarnings("unchecked")
        List<City> back = (List<City>) out.getSerializable("select");
        assertEquals(cities, back);
        assertEquals("南京", back.get(0).getName());
        assertEquals("江苏", back.get(0).province.getName());
        assertEquals("11", back.get(1).province.getId());
        // CitySelectorView 用 HashSet 比对 DB 读出的城市与传入的城市、省份
        assertTrue(new HashSet<>(back).contains(new City("320100", null, null, null, null)));
        assertTrue(new HashSet<>(Arrays.asList(back.get(0).province)).contains(new Province("32", null, null)));
    }
}
