/*
 * Interns frame labels as integers: keyMap maps a label to its id and valueMap maps it back. Id 0
 * is reserved for "root".
 */
package com.huawei.r2d2.be.jfr;

import java.util.HashMap;

import lombok.Data;

/**
 * 调用栈数据高效存储.
 */
@Data
public class FramesCollation {

    private HashMap<String, Integer> keyMap;

    private HashMap<Integer, String> valueMap;

    /**
     * The next id to hand out; new labels get 1, 2 and so on in order of first appearance.
     */
    private int markNum = 1;

    public FramesCollation(int initialCapacity) {
        keyMap = new HashMap<>(initialCapacity);
        valueMap = new HashMap<>(initialCapacity);
        keyMap.put("root", 0);
        valueMap.put(0, "root");
    }

    /**
     * 将栈元素生成特定的整型值标识符.
     *
     * @param label 函数调用栈元素
     * @return 栈元素对应的整型标识符
     */
    public int createFramesCollation(String label) {
        // For example, the labels "a", "b", "a" get 1, 2, 1, and "root" returns 0.
        if (!keyMap.containsKey(label)) {
            keyMap.put(label, markNum);
            valueMap.put(markNum, label);
            markNum++;
        }

        return keyMap.get(label);
    }
}
