/*
 * Makes a matrix question allow one checked option per row. Toggling acts like checking, and
 * checking a box unchecks the other boxes in its row.
 */
package se.evrivik.lib.esmaker;

import android.widget.CompoundButton;

import java.util.Collection;

public class SingleMatrixChecker extends MatrixFragment {
    @Override
    protected void toggleOption(CompoundButton option) {
        // Toggling never unchecks a box here; it always routes to the single-choice check.
        checkOption(option);
    }

    @Override
    protected void checkOption(CompoundButton option) {
        for(String row : rowCheckBoxes.keySet()) {
            Collection<CompoundButton> columns = rowCheckBoxes.get(row).values();
            // Only the row that holds the clicked button is changed; the loop stops after that
            // row, leaving other rows' choices as they were.
            if(columns.contains(option)) {
                for(CompoundButton column : columns) {
                    if(column == option) {
                        column.setChecked(true);
                    } else {
                        column.setChecked(false);
                    }
                }
                break;
            }
        }
    }

    @Override
    protected int getOptionLayout() {
        return R.layout.esmaker_question_matrix_single_option;
    }
}
