/*
 * Checks the observer bookkeeping of XBaseAdapter through an empty anonymous subclass. An observer
 * registered twice hears a change only once. An observer unregistered twice hears nothing, and the
 * second unregister raises no error.
 */
package com.ixvenor.wzb.home.adapter;

import static org.junit.Assert.assertEquals;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XBaseAdapterTest {

    @Test
    public void onlyRegisteredObserversHearOfAChange() {
        XBaseAdapter adapter = new XBaseAdapter() {
            public int getCount() { return 0; }
            public View getView(int pos, ViewGroup parent) { return null; }
        };
        // heard[0] counts calls to the kept observer and heard[1] counts calls to the dropped one.
        int[] heard = new int[2];
        DataSetObserver kept = new DataSetObserver() {
            public void onChanged() { heard[0]++; }
        };
        DataSetObserver dropped = new DataSetObserver() {
            public void onChanged() { heard[1]++; }
        };
        adapter.registerDataSetObserver(kept);
        // Registering the same observer a second time must not make it hear twice, so heard[0]
        // ends at 1, not 2.
        adapter.registerDataSetObserver(kept);
        adapter.registerDataSetObserver(dropped);
        adapter.unregisterDataSetObserver(dropped);
        // Unregistering an observer that is already gone is allowed and has no effect.
        adapter.unregisterDataSetObserver(dropped);
        adapter.notifyDataSetChanged();
        assertEquals(1, heard[0]);
        assertEquals(0, heard[1]);
    }
}
