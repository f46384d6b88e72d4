/*
 * Turns JVM type descriptors into readable Java types: a method descriptor such as
 * "(I[Ljava/lang/String;)J" becomes "(int,java.lang.String[]) long", and a class name such as
 * "[[I" becomes "int[][]". A few frequent method descriptors are answered straight from a lookup
 * table. For other descriptors, PATTERN splits the parameter list into single types. Each
 * parameter and the return type then go through the same primitive, array and object rules, built
 * on parseArrayObj and getArrayNum.
 */
package com.huawei.thor.guardian.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SamplingMethodSignatureParse {
    /**
     * Descriptor letters for the eight primitive types; V is handled separately as void.
     */
    private static final Map<String, String> DATA_TYPE_MAP = new HashMap<String, String>(8) {
        {
            put("B", "byte");
            put("C", "char");
            put("D", "double");
            put("F", "float");
            put("I", "int");
            put("J", "long");
            put("S", "short");
            put("Z", "boolean");
        }
    };

    /**
     * Bracket suffix for array depths 1 to 5, keyed by the count of leading '['.
     */
    private static final Map<Integer, String> ARRAY_NUM_MAP = new HashMap<Integer, String>(5) {
        {
            put(1, "[]");
            put(2, "[][]");
            put(3, "[][][]");
            put(4, "[][][][]");
            put(5, "[][][][][]");
        }
    };

    /**
     * Ready answers for frequent descriptors, checked before any parsing.
     */
    private static final Map<String, String> COMMON_METHOD_PARSE_MAP = new HashMap<String, String>() {
        {
            put("()V", "() void");
            put("(Ljava/lang/String;)V", "(java.lang.String) void");
            put("(Ljava/lang/Object;)Ljava/lang/Object;", "(java.lang.Object) java.lang.Object");
            put("()Ljavax/servlet/Servlet;", "() javax.servlet.Servlet");
            put("(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V",
                "(javax.servlet.http.HttpServletRequest,javax.servlet.http.HttpServletResponse) void");
        }
    };
    /**
     * Alternatives: an object type with optional leading '[' up to its ';', or a primitive letter
     * with optional leading '['. The possessive [^;]++ stops at the first ';' without
     * backtracking.
     */
    private static final Pattern PATTERN = Pattern.compile("(\\[*L[^;]++;)|(\\[*[BCDFIJSZ])|([BCDFIJSZ])");


    /**
     * 将方法描述符格式化为可读的参数列表和返回值
     *
     * @param descriptor 待处理的数据
     * @return 格式化后的方法签名
     */
    public static String parseFramesDescriptor(String descriptor) {
        return patternParse(descriptor, DATA_TYPE_MAP, ARRAY_NUM_MAP);
    }

    /**
     * 类名格式化
     * @param className     原始数据
     * @return  解析好的classname
     */
    public static String parseClassName(String className) {
        // For arrays, the depth comes from the leading '[' and is followed by the element type,
        // e.g. "[Ljava/util/List;" gives "java.util.List[]". A plain "L...;" gives the dotted
        // name. Anything else, e.g. "java.lang.String" or "I", comes back unchanged.
        StringBuilder classNameBuffer = new StringBuilder();
        if (className.contains("[")) {
            int arrayNum = getArrayNum(className);
            String arrayStr = ARRAY_NUM_MAP.get(arrayNum);

            if (className.contains("L")) {
                String arrayObjStr = parseArrayObj(className);
                classNameBuffer.append(arrayObjStr.concat(arrayStr));
            } else {
                int endIndex = className.lastIndexOf('[');
                String basicDataType = className.substring(endIndex + 1);
                classNameBuffer.append(DATA_TYPE_MAP.get(basicDataType).concat(arrayStr));
            }
        } else if (className.startsWith("L")) {
            String objStr = parseArrayObj(className);
            classNameBuffer.append(objStr);
        } else {
            return className;
        }
        return classNameBuffer.toString();
    }

    /**
     * 获取方法签名
     * @param descriptor        原始签名
     * @param dataTypeMap       基本类型转换表
     * @param arrayNumMap       数组类型转换表
     * @return                  转换后的签名
     */
    private static String patternParse(String descriptor, Map<String, String> dataTypeMap,
        Map<Integer, String> arrayNumMap) {
        // Cached descriptors skip parsing entirely.
        String result = COMMON_METHOD_PARSE_MAP.get(descriptor);
        if (result != null) {
            return result;
        }

        // 解析()内的参数
        int methodStartIndex = descriptor.indexOf("(");
        int methodEndIndex = descriptor.indexOf(")");
        // Only the text between the first '(' and the first ')' is scanned, e.g.
        // "I[Ljava/lang/String;" from "(I[Ljava/lang/String;)J", which yields the tokens "I" and
        // "[Ljava/lang/String;".
        String methodParameters = descriptor.substring(methodStartIndex + 1, methodEndIndex);
        Matcher matcher = PATTERN.matcher(methodParameters);
        List<String> methodParaList = new ArrayList<>();
        while (matcher.find()) {
            parseMethodSignature(matcher.group(), dataTypeMap, arrayNumMap, methodParaList);
        }

        // 拼接格式化好的方法参数
        StringBuilder methodParaBuffer = new StringBuilder();
        methodParaBuffer.append("(");
        int length = methodParaList.size();

        // Joins the parameters with commas and no spaces; no parameters give "()".
        for (int i = 0; i < length; i++) {
            if (i < length - 1) {
                methodParaBuffer.append(methodParaList.get(i)).append(",");

            } else {
                methodParaBuffer.append(methodParaList.get(i));
            }
        }
        methodParaBuffer.append(")");

        // 拼接确定的返回值
        String methodType = descriptor.split("\\)")[1];
        String methodReturnType = parseMethodReturnTypeSignature(methodType, dataTypeMap, arrayNumMap);
        return methodParaBuffer.append(" ").append(methodReturnType).toString();
    }


    /**
     * 转换方法返回值签名
     * @param onePara           string
     * @param dataTypeMap       基本类型转换表
     * @param arrayNumMap       数组类型转换表
     * @return              转换后的类或者等于V则返回void
     */
    private static String parseMethodReturnTypeSignature(String onePara, Map<String, String> dataTypeMap,
        Map<Integer, String> arrayNumMap) {
        // V gives void, "L...;" gives the dotted class name, a primitive letter gives its name,
        // and an array gives its element type plus brackets; anything else gives an empty string.
        if (onePara.startsWith("V")) {
            return "void";
        } else if (onePara.startsWith("L")) {
            return parseArrayObj(onePara);
        } else {
            if (dataTypeMap.containsKey(onePara)) {
                return dataTypeMap.get(onePara);
            }
            if (onePara.contains("[")) {
                int arrayNum = getArrayNum(onePara);
                String arrayStr = arrayNumMap.get(arrayNum);
                if (onePara.contains("L")) {
                    String arrayObjStr = parseArrayObj(onePara);
                    return arrayObjStr.concat(arrayStr);
                } else {
                    int endIndex = onePara.lastIndexOf('[');
                    String basicDataType = onePara.substring(endIndex + 1);
                    return dataTypeMap.get(basicDataType).concat(arrayStr);
                }
            }
        }
        return "";
    }

    private static void parseMethodSignature(String onePara,
        Map<String, String> dataTypeMap, Map<Integer, String> arrayNumMap, List<String> methodList) {
        // Appends one converted parameter to methodList; a token that is neither an object, a
        // primitive nor an array adds nothing.
        if (onePara.startsWith("L")) {
            String objStr = parseArrayObj(onePara);
            methodList.add(objStr);
            return;
        }
        if (dataTypeMap.containsKey(onePara)) {
            methodList.add(dataTypeMap.get(onePara));
            return;
        }
        if (onePara.startsWith("[")) {
            int arrayNum = getArrayNum(onePara);
            String arrayStr = arrayNumMap.get(arrayNum);
            if (onePara.contains("L")) {
                String arrayObjStr = parseArrayObj(onePara);
                methodList.add(arrayObjStr.concat(arrayStr));
            } else {
                int endIndex = onePara.lastIndexOf('[');
                String basicDataType = onePara.substring(endIndex + 1);
                methodList.add(dataTypeMap.get(basicDataType).concat(arrayStr));
            }
        }
    }

    private static String parseArrayObj(String str) {
        // Takes the text between the first 'L' and the first ';' and swaps '/' for '.', so
        // "[Ljava/lang/String;" gives "java.lang.String". If either character is missing, the
        // input is returned unchanged.
        final int objStartIndex = str.indexOf("L");
        final int objEndIndex = str.indexOf(";");
        if (objEndIndex != -1 && objStartIndex != -1) {
            return str.substring(objStartIndex + 1, objEndIndex).replace('/', '.');
        }
        return str;
    }

    private static int getArrayNum(String str) {
        // Counts only leading '[' characters, so "[[I" gives 2 and "I" gives 0.
        char[] ch = str.toCharArray();
        int arrayNum = 0;
        for (char character : ch) {
            if (character == '[') {
                arrayNum++;
            } else {
                break;
            }
        }
        return arrayNum;
    }
}
