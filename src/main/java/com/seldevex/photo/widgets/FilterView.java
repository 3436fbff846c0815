/*
 * Inflates a three-state toggle and turns the selected index into a TaskFilter. getFilter returns
 * that value. The value is only stored here, so callers must read it when they need it.
 */
package com.seldevex.photo.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.seldevex.photo.R;
import com.seldevex.photo.enums.TaskFilter;

public class FilterView extends LinearLayout {

    private View mFilterLayout;
    /**
     * ALL matches the toggle's first state, which starts out selected.
     */
    private TaskFilter filter = TaskFilter.ALL;

    public FilterView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        mFilterLayout = LayoutInflater.from(context).inflate(R.layout.filters_view, this, true);
        final MultiStateToggleButton b = (MultiStateToggleButton) mFilterLayout.findViewById(R.id.filters_toggle);
        // Selects only the first of three states, so the shown state and the filter field agree
        // from the start.
        b.setStates(new boolean[]{true, false, false});
        b.setOnValueChangedListener(new ToggleButton.OnValueChangedListener() {
            @Override
            public void onValueChanged(int value) {
                // Indexes 0, 1 and 2 map to ALL, URGENT and ENDING; any other index falls back to
                // ALL.
                switch (value) {
                    case 0:
                        filter = TaskFilter.ALL;
                        break;
                    case 1:
                        filter = TaskFilter.URGENT;
                        break;
                    case 2:
                        filter = TaskFilter.ENDING;
                        break;
                    default:
                        filter = TaskFilter.ALL;
                        break;
                }
            }
        });
    }

    public TaskFilter getFilter() {
        return filter;
    }
}
