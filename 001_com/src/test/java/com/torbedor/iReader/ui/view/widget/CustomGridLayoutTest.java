package com.torbedor.iReader.ui.view.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomGridLayoutTest {

    private static ArrayAdapter<String> items(Context context, int count) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
        for (int i = 0; i < count; i++) {
            adapter.add("item " + i);
        }
        return adapter;
    }

    private static void measure(CustomGridLayout grid) {
        grid.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    }

    @Test
    public void aFullerAdapterAfterAShortOneGetsAllTheColumnsBack() {
        Context context = RuntimeEnvironment.getApplication();
        CustomGridLayout grid = new CustomGridLayout(context);
        // Two items in a three-column grid share the width.
        grid.setAdapter(items(context, 2));
        measure(grid);
        assertEquals(450, grid.getChildAt(0).getMeasuredWidth());

        grid.setAdapter(items(context, 6));
        measure(grid);
        assertEquals(300, grid.getChildAt(0).getMeasuredWidth());
        grid.layout(0, 0, 900, grid.getMeasuredHeight());
        // Three to a row: the third item ends the first row, the fourth starts the second.
        assertEquals(600, grid.getChildAt(2).getLeft());
        assertEquals(0, grid.getChildAt(3).getLeft());
    }
}
