/*
 * Parses the text in one pass, line by line. Each matching row becomes a ClassSummary and the
 * totals come from the Total row. Header and separator lines match neither pattern and are
 * skipped.
 */
package com.huawei.thor.guardian.cmd;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * parse GC.class_histogram output, e.g. "   1:   12  340  java.lang.String (java.base@17)" rows
 * and a closing "Total  12  340" row, into a class histogram.
 *
 */
public class CmdClassHistogramResult implements CmdResultParser<ClassHistogram> {
    /**
     * The module group is optional, so rows without a parenthesized module give a null module
     * name; the class name is one non-space token.
     */
    private static final Pattern ROW = Pattern.compile(
            "^\\s*\\d+:\\s+(?<instances>\\d+)\\s+(?<bytes>\\d+)\\s+(?<name>\\S+)(\\s+\\((?<module>[^)]*)\\))?\\s*$");
    private static final Pattern TOTAL = Pattern.compile("^\\s*Total\\s+(?<instances>\\d+)\\s+(?<bytes>\\d+)\\s*$");

    @Override
    public ClassHistogram parse(String result) {
        ClassHistogram histogram = new ClassHistogram();
        List<ClassHistogram.ClassSummary> classes = new ArrayList<>();
        histogram.setClasses(classes);
        // A null text gives an empty class list with the totals left unset.
        if (result == null) {
            return histogram;
        }
        for (String line : result.split("\\R")) {
            Matcher row = ROW.matcher(line);
            if (row.matches()) {
                ClassHistogram.ClassSummary summary = new ClassHistogram.ClassSummary();
                // A count beyond the long range makes parseLong throw NumberFormatException, which
                // is not caught here.
                summary.setInstances(Long.parseLong(row.group("instances")));
                summary.setBytes(Long.parseLong(row.group("bytes")));
                summary.setClassName(row.group("name"));
                summary.setModuleName(row.group("module"));
                classes.add(summary);
                continue;
            }
            Matcher total = TOTAL.matcher(line);
            if (total.matches()) {
                histogram.setTotalInstances(Long.parseLong(total.group("instances")));
                histogram.setTotalBytes(Long.parseLong(total.group("bytes")));
            }
        }
        return histogram;
    }
}
