/*
 * Rewrites a statement string so that statements differing only in their literal values group
 * under one name. When the string has an "=", everything after the first "=" becomes " ?".
 * Otherwise, the text between the brackets (after VALUES or values, if present) becomes one "?"
 * per comma-separated part. Whenever the indexes fall outside the string, the input is returned
 * unchanged.
 */
package com.huawei.r2d2.be.profiling.nosql.cassandra;

public class CassandraTransEvent {
    /**
     * 替换 SQL 中等号（=）后面的参数，换成问号（?）方便进行聚合计算;
     * 替换右圆括号 “)” 到左圆括号 “(” 的 VALUES 中的参数，换成问号（?）.例如：交易名称列为 "INSERT INTO testuser (a, b) values (1, 1)"
     * 替换后为："INSERT INTO testuser (a, b) values (?, ?)"
     */
    public static String replaceValue(String transName) {
        String temp;

        int equalSignIndex = transName.indexOf("=");
        int notFound = -1;

        if (equalSignIndex == notFound) {
            String subStr = subStringBetweenBrackets(transName);
            // subStringBetweenBrackets returns its input when it finds no usable brackets, so the
            // string is returned as is.
            if (subStr.equals(transName)) {
                return transName;
            }
            String[] split = subStr.split(",");
            StringBuilder str = new StringBuilder();
            // For example, "1, 1" splits into 2 parts and builds "?, ?".
            for (int i = 0; i < split.length; i++) {
                if (i == split.length - 1) {
                    str.append("?");

                } else {
                    str.append("?, ");
                }
            }
            // String.replace swaps every occurrence of the bracket text, not just the first.
            temp = transName.replace(subStr, str);
        } else {
            //Transaction=insert into t_user(id,name,age)values(?,...,?)
            if (safeCheck(transName, equalSignIndex + 1)) {
                String str = transName.substring(equalSignIndex + 1);
                // For "a=5" the tail is "5", giving "a= ?"; every other "5" in the string is
                // replaced too.
                temp = transName.replace(str, " ?");
            } else {
                return transName;
            }
        }

        return temp;
    }

    /**
     * 获取左圆括号和右圆括号之间的字符串
     */
    private static String subStringBetweenBrackets(String str) {
        // Defaults to the first bracket pair; with no "(" the start index is -1 + 1 = 0.
        int indexLeftBracket = str.indexOf("(") + 1;
        int indexRightBracket = str.indexOf(")");
        String splitBy = "";
        if (str.contains("VALUES")) {
            splitBy = "VALUES";
        }
        // Checked after "VALUES", so when both spellings appear, "values" wins.
        if (str.contains("values")) {
            splitBy = "values";
        }
        if (!"".equals(splitBy)) {
            // For "INSERT INTO testuser (a, b) values (1, 1)", the former part has length 28 and s
            // is " (1, 1)", so the indexes become 1+28+6+1 = 36 and 6+28+6 = 40, selecting "1, 1".
            String s = str.split(splitBy, -1)[1];         //split 后，VALUES 为分隔符；values 后的字符串为 split[1]
            String formerString = str.split(splitBy, -1)[0];
            indexLeftBracket = s.indexOf("(") + formerString.length() + splitBy.length() + 1;
            indexRightBracket = s.indexOf(")") + formerString.length() + splitBy.length();
        }

        // Out-of-range indexes, such as when ")" is missing, leave the input untouched.
        if (!safeCheck(str, indexLeftBracket)) {
            return str;
        }
        if (!safeCheck(str, indexRightBracket)) {
            return str;
        }
        return str.substring(indexLeftBracket, indexRightBracket);
    }

    private static boolean safeCheck(String str, int index) {
        int len = str.length();
        return index > -1 && index < len;
    }
}
