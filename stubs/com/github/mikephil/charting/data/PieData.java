// Replacement for MPAndroidChart (not served here): the pie chart members this app uses.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.PercentFormatter;
import java.util.ArrayList;
import java.util.List;

public class PieData {
    private final List<PieDataSet> dataSets = new ArrayList<>();
    private PercentFormatter valueFormatter;

    public PieData(PieDataSet dataSet) {
        dataSets.add(dataSet);
    }

    /** The pie has one data set: this replaces it. */
    public void setDataSet(PieDataSet dataSet) {
        dataSets.clear();
        dataSets.add(dataSet);
    }

    public List<PieDataSet> getDataSets() {
        return dataSets;
    }

    public void setValueFormatter(PercentFormatter formatter) {
        valueFormatter = formatter;
    }

    public PercentFormatter getValueFormatter() {
        return valueFormatter;
    }
}
