package com.huawei.r2d2.be.hprof.util;

import com.huawei.r2d2.be.hprof.entity.GcRootDump;
import com.huawei.r2d2.be.hprof.entity.sub.GcClassDump;
import com.huawei.r2d2.be.hprof.io.SecureObjectInputStream;
import com.huawei.r2d2.be.hprof.structure.Int2ObjectMap;
import com.huawei.r2d2.be.hprof.structure.IntList;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class IndexFileUtil {

    private IndexFileUtil() {
    }

    /**
     * 读取class映射文件
     *
     * @param fileDir 文件目录
     * @return 文件映射对象
     * @throws IOException            读取异常
     * @throws ClassNotFoundException 转对象时异常
     *
     */
    public static List<Object> readGcClassDumpMap(String fileDir) throws IOException, ClassNotFoundException {
        String filePath = fileDir + File.separator + "classDump.index";
        return readObjectFromFile(filePath, 3);
    }

    /**
     * 创建ClassDump索引文件
     *
     * @param dirPath      文件目录
     * @param classDumpMap ClassDump索引
     * @param allHeapSize  总的堆大小
     * @throws IOException 写文件异常
     *
     */
    public static void createClassDumpIndex(String dirPath, Map<Long, GcClassDump> classDumpMap, Long allHeapSize) throws IOException {
        // Objects are stored in list order: the class map first, then the total heap size. Readers
        // take them back by position.
        String filePath = dirPath + File.separator + "classDump.index";
        List<Object> saveList = Arrays.asList(classDumpMap, allHeapSize);
        writeObject2File(filePath, saveList);
    }

    /**
     * 保存GC_ROOT对象映射
     *
     * @param gcRootDumpMap GC_ROOT映射
     * @param dirPath       文件目录
     * @throws IOException 写文件异常
     *
     */
    public static void saveGcRootDumpMap(Int2ObjectMap<GcRootDump> gcRootDumpMap, String dirPath) throws IOException {
        String filePath = dirPath + File.separator + "rootDump.index";
        // Exactly one object is stored; readGcRootDumpMap reads exactly one back.
        List<Object> saveList = Arrays.asList(gcRootDumpMap);
        writeObject2File(filePath, saveList);
    }

    /**
     * 读取GcRoot对象映射
     *
     * @param dirPath 文件目录
     * @return 执行对象映射
     * @throws IOException            读文件异常
     * @throws ClassNotFoundException 对象带不完整
     *
     */
    public static Int2ObjectMap<GcRootDump> readGcRootDumpMap(String dirPath) throws IOException, ClassNotFoundException {
        String filePath = dirPath + File.separator + "rootDump.index";
        List<Object> objects = readObjectFromFile(filePath, 1);
        // Falls back to an empty map when the stored object is not an Int2ObjectMap. Element types
        // are not checked, because the cast is unchecked.
        Int2ObjectMap<GcRootDump> gcRootMap = new Int2ObjectMap<>(GcRootDump.class);
        Object gcRootMapObj = objects.get(0);
        if (gcRootMapObj instanceof Int2ObjectMap) {
            gcRootMap = (Int2ObjectMap<GcRootDump>) gcRootMapObj;
        }
        return gcRootMap;
    }

    /**
     * 写对象到文件
     *
     * @param filePath 文件位置
     * @param infos    对象
     * @throws IOException 写对象异常
     *
     */
    private static <T> void writeObject2File(String filePath, List<T> infos) throws IOException {
        File file = new File(filePath);

        // An existing file is overwritten. Closing through try-with-resources flushes the buffer
        // even when a write fails part way.
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            for (T info : infos) {
                out.writeObject(info);
            }
        }
    }

    /**
     * 从文件中读取对象信息
     *
     * @param filePath 文件路径
     * @param totalObj 对象总数
     * @return 对象集合信息
     * @throws IOException            读取文件异常
     * @throws ClassNotFoundException 构造对象不完善
     *
     */
    private static List<Object> readObjectFromFile(String filePath, int totalObj) throws IOException, ClassNotFoundException {
        // Reads exactly totalObj objects in write order. The caller must ask for no more objects
        // than the file holds.
        List<Object> result = new ArrayList<>();

        try (ObjectInputStream in = SecureObjectInputStream.getInstance(filePath)) {
            for (int i = 0; i < totalObj; i++) {
                Object obj = in.readObject();
                result.add(obj);
            }
        }

        return result;
    }

    /**
     * 将long数组转换位字节byte数组
     * 注意内存禁止改变byte数组的长度,此操作可能会造成数组内容覆盖问题。
     *
     * @param values 数组long类型
     * @param bytes  字节byte类型
     *
     */
    public static void longArrayToBytes(long[] values, byte[] bytes) {
        // bytes needs at least 8 * values.length slots, filled from index 0; e.g. 2 longs occupy
        // bytes[0..15]. A shorter array throws part way, after the earlier bytes were written.
        int aryPosition = 0;
        for (long value : values) {
            aryPosition = long2Bytes(value, bytes, aryPosition);
        }
    }

    /**
     * long转byte函数
     * 长度超过byte[]的length禁止执行此方法
     *
     * @param value    转换值
     * @param bytes    转换后byte数组
     * @param position 转换位置
     * @return 转换后总偏移量
     */
    public static int long2Bytes(long value, byte[] bytes, int position) {
        // Big-endian, most significant byte first; e.g. 0x0102030405060708L at position 0 writes
        // 01..08 and returns 8, the next free offset.
        int aryPosition = position;
        bytes[aryPosition++] = (byte) (value >> 56);
        bytes[aryPosition++] = (byte) (value >> 48);
        bytes[aryPosition++] = (byte) (value >> 40);
        bytes[aryPosition++] = (byte) (value >> 32);
        bytes[aryPosition++] = (byte) (value >> 24);
        bytes[aryPosition++] = (byte) (value >> 16);
        bytes[aryPosition++] = (byte) (value >> 8);
        bytes[aryPosition++] = (byte) (value);
        return aryPosition;
    }

    /**
     * int转byte函数
     * 长度超过byte[]的length禁止执行此方法
     *
     * @param value    转换值
     * @param bytes    转换后byte数组
     * @param position 转换位置
     * @return 转换后总偏移量
     */
    public static int int2Bytes(int value, byte[] bytes, int position) {
        int aryPosition = position;
        // Big-endian; e.g. 0x0A0B0C0D at position 4 fills bytes[4..7] with 0A 0B 0C 0D and returns
        // 8.
        bytes[aryPosition++] = (byte) (value >> 24);
        bytes[aryPosition++] = (byte) (value >> 16);
        bytes[aryPosition++] = (byte) (value >> 8);
        bytes[aryPosition++] = (byte) (value);
        return aryPosition;
    }

    /**
     * 将整形集合转换为字节数组
     *
     * @param values   数值型数组
     * @param bytes    填充后字节数组
     * @param bytesPos 偏移量起点
     * @return 偏移量终点
     */
    public static int filledBytes(IntList values, byte[] bytes, int bytesPos) {
        // Needs 4 * values.size() bytes from bytesPos. The returned offset lets calls be chained,
        // and an empty list returns bytesPos unchanged.
        int aryPosition = bytesPos;
        for (int i = 0; i < values.size(); i++) {
            aryPosition = int2Bytes(values.get(i), bytes, aryPosition);
        }
        return aryPosition;
    }

    /**
     * 将数组int类型转byte数组
     * 注意内存禁止改变byte数组的长度,此操作可能会造成数组内容覆盖问题。
     *
     * @param values 数组int类型
     * @param bytes  字节byte类型
     *
     */
    public static void intArrayToBytes(int[] values, byte[] bytes) {
        // bytes needs at least 4 * values.length slots, filled from index 0; e.g. 3 ints occupy
        // bytes[0..11].
        int aryPosition = 0;
        for (int value : values) {
            aryPosition = int2Bytes(value, bytes, aryPosition);
        }
    }

}
