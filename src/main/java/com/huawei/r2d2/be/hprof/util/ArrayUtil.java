/*
 * Static helpers for sorted int arrays: sortAndFilter removes duplicates and sorts ascending,
 * which gives getIndex the sorted input its binary search depends on.
 */
package com.huawei.r2d2.be.hprof.util;

import java.util.Arrays;
import java.util.HashSet;

public class ArrayUtil {

    private ArrayUtil() {
    }

    /**
     * 查询有序数组中指定id的位置
     *
     * @param val  假设当前值是val
     * @param info 查询的数组元素
     * @return 对应值的数组位置，没有匹配值时，返回负数，该负数取反，即可以得到第一个比该数大的数组位置
     *
     */
    public static int getIndex(int val, int[] info) {
        int low = 0;
        int high = info.length;

        while (low < high) {
            // The unsigned shift halves the sum correctly even when low + high overflows int.
            int mid = (low + high) >>> 1;
            int midVal = info[mid];

            if (val < midVal) {
                high = mid;
            } else if (midVal < val) {
                low = mid + 1;
            } else {
                return mid; // key found
            }
        }
        // For example, searching 5 in {2,4,7} ends with low = 2 and returns -3, and ~(-3) = 2 is
        // the first position holding a larger value. An empty array returns -1.
        return -(low + 1); // key not found.
    }


    /**
     * 排序和过滤数组
     *
     * @param arr 数组
     * @return 排序和过滤数组
     *
     */
    public static int[] sortAndFilter(int[] arr) {
        HashSet<Integer> intSet = new HashSet<>(arr.length);
        for (int current : arr) {
            intSet.add(current);
        }
        int[] resultArr = new int[intSet.size()];
        int index = 0;
        for (Integer item : intSet) {
            resultArr[index++] = item;
        }
        // HashSet iteration order is unspecified, so this sort is what makes the result ascending.
        Arrays.sort(resultArr);
        return resultArr;
    }

}
