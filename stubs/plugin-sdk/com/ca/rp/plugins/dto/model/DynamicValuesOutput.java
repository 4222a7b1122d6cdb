// Stand-in for the caller's plugin SDK, which no registry serves: only the members this plugin calls.
package com.ca.rp.plugins.dto.model;

import java.util.List;

public class DynamicValuesOutput {

    private List<SerializablePair> values;
    private int numOfResults;

    public DynamicValuesOutput() {
    }

    public DynamicValuesOutput(List<SerializablePair> values, int numOfResults) {
        this.values = values;
        this.numOfResults = numOfResults;
    }

    public List<SerializablePair> getValues() {
        return values;
    }

    public void setValues(List<SerializablePair> values) {
        this.values = values;
    }

    public int getNumOfResults() {
        return numOfResults;
    }

    public void setNumOfResults(int numOfResults) {
        this.numOfResults = numOfResults;
    }

    @Override
    public String toString() {
        return "DynamicValuesOutput{values=" + values + ", numOfResults=" + numOfResults + "}";
    }
}
