package com.huawei.r2d2.be.hprof.util;

import com.huawei.r2d2.be.hprof.entity.sub.GcClassDump;
import com.huawei.r2d2.be.hprof.entity.sub.GcInstanceDump;
import com.huawei.r2d2.be.hprof.entity.sub.GcPrimArrayDump;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class SnapshotStringUtil {

    private static final String ENDIAN_FIELD = "HI_BYTE_SHIFT";

    private SnapshotStringUtil() {
    }

    /**
     * HI_BYTE_SHIFT==8 时按大端字节序读取，否则按小端字节序读取。
     *
     * @param stringUTF16Class UTF16Class
     * @param primArrayDump    数组
     * @param stringInst       String类实例对象
     * @param sb               结果值
     *
     */
    public static void readStrWithByteArr(GcClassDump stringUTF16Class, GcPrimArrayDump primArrayDump, GcInstanceDump stringInst, StringBuilder sb) {
        // value is Byte Array
        InstResolveUtil.resolveValue("coder", stringInst.getInstFields()).ifPresent(item -> {
            // The coder value must be a Byte. A missing coder field or another type appends
            // nothing to sb.
            if (item instanceof Byte) {
                byte coderVal = (Byte) item;
                // LATIN1
                if (coderVal == 0) {
                    simpleByteArrayAsString(primArrayDump, sb);
                } else {
                    // AtomicInteger only serves as a mutable holder inside the lambda. It becomes
                    // 1 when HI_BYTE_SHIFT is 8, otherwise stays 0, and acts as an index offset
                    // into each byte pair. A dump without the StringUTF16 class also keeps 0.
                    AtomicInteger bigEndian = new AtomicInteger(0);
                    InstResolveUtil.resolveValue(ENDIAN_FIELD, stringUTF16Class == null ? List.of()
                        : stringUTF16Class.getStaticFields()).ifPresent(info -> {
                        if (info instanceof Integer && (Integer) info == 8) {
                            bigEndian.set(1);
                        }
                    });
                    byteArrayAsString(primArrayDump, sb, bigEndian.get());
                }
            }
        });
    }

    /**
     * 按照字符读取数据，生成字符串
     *
     * @param primArrayDump 数组
     * @param result        结果值
     *
     */
    public static void readStrWithCharArr(GcPrimArrayDump primArrayDump, StringBuilder result) {
        // value is Char Array
        for (Object item : primArrayDump.getObjs()) {
            char val = (Character) item;
            if (val >= 32 && val < 127) {
                result.append(val);
            } else {
                result.append("\\u").append(String.format(Locale.ENGLISH, "%04x", (0xffff) & val));
            }
        }
    }

    /**
     * 初始化字节数组讲转换成字符
     *
     * @param primArrayDump    数组
     * @param result           结果值
     * @param bigEndian        大小字节序值变量
     *
     */
    private static void byteArrayAsString(GcPrimArrayDump primArrayDump, StringBuilder result, int bigEndian) {
        List<Object> value = primArrayDump.getObjs();
        for (int ii = 0; ii < value.size(); ii += 2) {
            byte val = (byte) value.get(ii + bigEndian);
            byte valLast = (byte) value.get(ii + 1 - bigEndian);
            // A character is appended directly only when its high byte is zero and its low byte is
            // printable ASCII.
            if (val >= 32 && val < 127 && valLast == 0) {
                result.append((char) val);
            } else {
                result.append("\\u").append(String.format(Locale.ENGLISH, "%04x", (0xff) & val | ((0xff) & valLast) << 8));
            }
        }
    }

    /**
     * 按LATIN1编码将字节数组转换为字符串
     *
     * @param primArrayDump 数组
     * @param sb            结果值
     *
     */
    private static void simpleByteArrayAsString(GcPrimArrayDump primArrayDump, StringBuilder sb) {
        List<Object> value = primArrayDump.getObjs();
        for (Object valObj : value) {
            byte val = (byte) valObj;
            if (val >= 32 && val < 127) {
                sb.append((char) val);
            } else {
                sb.append("\\u").append(String.format(Locale.ENGLISH, "%04x", (0xff) & val));
            }
        }
    }

}
