package com.mivorio.dev546104.app969775;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Test public void homeListsTheScreens() {
        Home home = Robolectric.setupActivity(Home.class);
        ListView list = home.findViewById(R.id.home_list);
        assertEquals(home.getResources().getStringArray(R.array.home_classes).length, list.getCount());
    }
}
