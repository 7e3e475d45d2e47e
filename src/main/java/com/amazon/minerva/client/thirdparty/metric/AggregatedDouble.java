package com.amazon.minerva.client.thirdparty.metric;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A data point that consists of multiple values and the corresponding counts of those values
 */
public final class AggregatedDouble {
    public List<Double> mValues;
    public List<Double> mCounts;

    private AggregatedDouble(final List<Double> values, final List<Double> counts) {
        Objects.requireNonNull(values, "Values array cannot be null");
        Objects.requireNonNull(counts, "Counts array cannot be null");
        // Each value must be paired with a count at the same index, and an empty pair of lists is
        // rejected.
        if (values.isEmpty() || counts.isEmpty()) {
            throw new IllegalArgumentException("Values and Counts cannot be empty!");
        }
        if (values.size() != counts.size()) {
            throw new IllegalArgumentException("Values and Counts must be the same length");
        }
        // The lists are stored as given, not copied, and both fields are public, so later changes
        // to them bypass these checks.
        mValues = values;
        mCounts = counts;
    }

    /**
     * Override toString to create comma delimited string for the values and counts
     * values:v1,v2,v3;counts:c1,c2,c3
     * @return A string representation of values and counts
     */
    @Override
    public final String toString() {
        final StringBuilder b = new StringBuilder();
        b.append("values").append(":");
        // The loop puts a comma between items but not after the last one. For example, the values
        // 1.0 and 2.0 with counts 3.0 and 4.0 give "values:1.0,2.0;counts:3.0,4.0".
        for (int i = 0; i < mValues.size(); i++) {
            b.append(mValues.get(i));
            if (i != mValues.size() - 1) {
                b.append(",");
            }
        }
        b.append(";");
        b.append("counts").append(":");
        for (int i = 0; i < mCounts.size(); i++) {
            b.append(mCounts.get(i));
            if (i != mCounts.size() - 1) {
                b.append(",");
            }
        }
        return b.toString();
    }

    /**
     * Parses an aggregated double string representation
     * @param input The input string representation
     * @return AggregatedDouble Class representation
     */
    public static AggregatedDouble parseAggregatedDouble(final String input) {
        final List<Double> values = new ArrayList<>();
        final List<Double> counts = new ArrayList<>();
        // The input must have the form produced by toString, with values before counts. A missing
        // ";" or ":" throws ArrayIndexOutOfBoundsException, and a bad number throws
        // NumberFormatException.
        final String [] parts = input.split(";");
        // Get values
        String [] inputValues = parts[0].split(":")[1].split(",");
        for (int i = 0; i < inputValues.length; i++) {
            values.add(Double.parseDouble(inputValues[i]));
        }
        // Get counts
        String [] inputCounts = parts[1].split(":")[1].split(",");
        for (int i = 0; i < inputCounts.length; i++) {
            counts.add(Double.parseDouble(inputCounts[i]));
        }
        // The constructor rejects lists of different lengths, so "values:1,2;counts:3" fails here
        // with IllegalArgumentException.
        return new AggregatedDouble(values, counts);
    }
}
