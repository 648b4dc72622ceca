package com.belvaren.zscj.activities;

import android.app.Fragment;
import android.widget.ListView;

import com.belvaren.zscj.BackendTest;
import com.belvaren.zscj.R;

public class MyDiscloseTest extends BackendTest {

    /** The list of tab i (0..2) once it has rows. */
    static ListView list(MyDisclose a, int i) throws Exception {
        Fragment[] f = new Fragment[1];
        waitFor(() -> (f[0] = a.getFragmentManager().findFragmentByTag("MyDiscloseTab" + i)) != null
                && f[0].getView() != null && ((ListView) f[0].getView().findViewById(R.id.listView)).getCount() > 0);
        return (ListView) f[0].getView().findViewById(R.id.listView);
    }
}
