/*
 * Writes Java-serialized maps into up to four files in one directory and reads them back. With
 * isNeedWrite, the constructor opens the content, index and frames_map outputs when isStacktrace
 * is set, and the basic output when isBasic is set. saveIndexAndContentToFile flattens each
 * StackNode tree into a map and appends it to content, and indexMap records the byte offset where
 * that block starts. addFinishFlagToIndexFile then writes the whole index with a finish marker,
 * and closeWrite flushes and closes the buffered streams. On the read side, readContentObject
 * jumps to one block by an offset taken from readIndexObject, and checkIndexFile tells whether the
 * finish marker reached the index file.
 */
package com.huawei.r2d2.be.jfr.util;

import com.google.common.io.CountingInputStream;
import com.google.common.io.CountingOutputStream;
import com.huawei.r2d2.be.hprof.io.SecureObjectInputStream;
import com.huawei.r2d2.be.jfr.dto.StackNode;
import com.huawei.thor.util.RestrictedFileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * An instance either writes (isNeedWrite true) or only reads; the read methods use nothing but the
 * path fields, so they work on an instance built with isNeedWrite false.
 */
@Slf4j
@Getter
public class ObjectPersistentUtil {

    /**
     * content文件名称
     */
    public static final String CONTENT_FILE = "content";

    /**
     * index文件名称
     */
    public static final String INDEX_FILE = "index";

    /**
     * basic文件名称
     */
    public static final String BASIC_FILE = "basic";


    /**
     * File name of the frames map, opened together with content and index when isStacktrace is
     * set.
     */
    public static final String FRAMES_MAP_FILE = "frames_map";

    /**
     * The key finish mapped to -1 is added by addFinishFlagToIndexFile, and checkIndexFile looks
     * for exactly this pair to tell that the index was written to the end.
     */
    public static final String FINISH_FLAG_KEY = "finish";

    public static final long FINISH_FLAG_VALUE = -1L;

    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes per BufferedOutputStream, so writing with both flags set
     * holds four such buffers at once.
     */
    private static final int BUFFER_SIZE = 5 * 1024 * 1024;

    private String contentFilePath;

    private String indexFilePath;

    private String basicFilePath;

    private String framesMapFilePath;

    /**
     * Decides whether the constructor creates the directory and opens outputs, and whether
     * closeWrite does anything.
     */
    private boolean isNeedWrite;

    /**
     * Selects the content, index and frames_map files, both when opening them and in
     * changeFilePermission.
     */
    private boolean isStacktrace;

    /**
     * Selects the basic file in the same two places.
     */
    private boolean isBasic;

    /**
     * content序列化输出流
     */
    private ObjectOutputStream contentObjectOutputStream = null;

    /**
     * Sits beneath the content ObjectOutputStream and counts every byte handed down, the stream
     * header included; its count becomes the start offset of the next content block.
     */
    private CountingOutputStream contentCountingOutputStream = null;

    /**
     * index序列化输出流
     */
    private ObjectOutputStream indexObjectOutputStream = null;

    /**
     * basic序列化输出流
     */
    private ObjectOutputStream basicObjectOutputStream = null;

    /**
     * Stays null unless isNeedWrite and isStacktrace were both set, so writeFramesMapObject is
     * only usable on such an instance.
     */
    private ObjectOutputStream framesMapObjectOutputStream = null;

    /**
     * Holds every stream opened by preWrite, in opening order, so closeWrite closes exactly those;
     * closing an ObjectOutputStream flushes it and closes the streams beneath.
     */
    private List<OutputStream> outputList = new ArrayList<>(4);

    /**
     * Scratch map filled by generateTreeMap for one tree and replaced by a new map after each
     * save.
     */
    private Map<String, int[]> stacktraceMap = new HashMap<>();

    /**
     * Maps each key given to saveIndexAndContentToFile to the content offset where its block
     * begins; a repeated key keeps only its latest offset.
     */
    private HashMap<String, Long> indexMap = new HashMap<>();

    /**
     * Offset at which the next content block starts: 0 for the first block, then the byte count
     * after each write.
     */
    private long position = 0L;

    /**
     * Builds the four file paths under dirPath whether or not anything is written, so the read
     * methods can use them.
     */
    public ObjectPersistentUtil(String dirPath, boolean isNeedWrite, boolean isStacktrace, boolean isBasic) {
        contentFilePath = dirPath + File.separator + CONTENT_FILE;
        indexFilePath = dirPath + File.separator + INDEX_FILE;
        basicFilePath = dirPath + File.separator + BASIC_FILE;
        framesMapFilePath = dirPath + File.separator + FRAMES_MAP_FILE;
        this.isBasic = isBasic;
        this.isNeedWrite = isNeedWrite;
        this.isStacktrace = isStacktrace;
        if (this.isNeedWrite) {
            File file = new File(dirPath);
            if (!file.exists()) {
                boolean result = file.mkdirs();
                if (!result) {
                    log.warn("create file {} failed!", dirPath);
                }
                // On non-Windows systems, sets owner-only read, write and execute on the parent
                // directory and, through the recursion in changeFolderPermission, on every
                // directory below it, the new one included.
                PersistentUtil.changeFolderPermission(file.getParent());
            }
            try {
                // If opening fails, the streams already opened are closed and the error is rethrown.
                preWrite();
            } catch (IOException e) {
                log.error("open output files in {} failed.", dirPath, e);
                closeWrite();
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * 从文件中读取content信息
     * 标识字节数position
     *
     * @param position 数据偏移量
     * @return 解析后的文件
     */
    public Map<String, int[]> readContentObject(long position) {
        // A missing file gives an empty map; a read error gives whatever map was read before the
        // failure.
        Map<String, int[]> hashMap = new HashMap<>();
        if (!fileExists(contentFilePath)) {
            return hashMap;
        }
        try (
                FileInputStream fileInputStream = new FileInputStream(contentFilePath);
                CountingInputStream countingInputStream = new CountingInputStream(fileInputStream);
                ObjectInputStream objectInputStream = new SecureObjectInputStream(countingInputStream)
        ) {
            // The first block is always read, because the ObjectInputStream constructor only
            // consumed the stream header; when position is 0 this block is the result.
            Object object = objectInputStream.readObject();
            if (object instanceof HashMap) {
                hashMap = (HashMap<String, int[]>) object;
            }
            if (position == 0) {
                return hashMap;
            }
            // Bytes the counting stream has passed through so far, which is where the raw file
            // stream now stands.
            long firstBlockEndPosition = countingInputStream.getCount();
            // Skipping on the raw file stream moves forward to the requested offset; for example,
            // with 900 bytes read and position 2,000 it skips 1,100 bytes.
            fileInputStream.skip(position - firstBlockEndPosition);
            // Reads the block that starts at position and returns it in place of the first block.
            object = objectInputStream.readObject();
            if (object instanceof HashMap) {
                hashMap = (HashMap<String, int[]>) object;
            }
        } catch (IOException | ClassNotFoundException e) {
            log.error("read content object error. stack trace :", e);
        }
        return hashMap;
    }

    /**
     * 从文件中读取basic信息
     *
     * @return 解析后的文件
     */
    public <K, V> HashMap<K, V> readBasicObject() {
        return getKvHashMap(basicFilePath);
    }

    public <K, V> HashMap<K, V> readFramesMapObject() {
        return getKvHashMap(framesMapFilePath);
    }

    /**
     * Shared by the basic and frames_map readers: reads only the first object in the file and
     * returns it if it is a HashMap; a missing file, another type or a read error gives an empty
     * map.
     */
    private <K, V> HashMap<K, V> getKvHashMap(String basicFilePath) {
        HashMap<K, V> hashMap = new HashMap<>();
        if (!fileExists(basicFilePath)) {
            return hashMap;
        }
        try (ObjectInputStream objectInputStream = SecureObjectInputStream.getInstance(new File(basicFilePath))) {
            Object object = objectInputStream.readObject();
            if (object instanceof HashMap) {
                hashMap = (HashMap<K, V>) object;
            }
        } catch (IOException | ClassNotFoundException e) {
            log.error("read object error. stack trace : ", e);
        }
        return hashMap;
    }

    /**
     * 从文件中读取index信息
     *
     * @return 解析后的文件
     */
    public Map<String, Long> readIndexObject() {
        Map<String, Long> map = new HashMap<>();
        if (!fileExists(indexFilePath)) {
            return map;
        }
        // A missing file or a read error leaves the empty map as the result.
        try (ObjectInputStream objectInputStream = SecureObjectInputStream.getInstance(indexFilePath)) {
            Object object = objectInputStream.readObject();
            if (object instanceof Map) {
                map = (HashMap<String, Long>) object;
            }
        } catch (IOException | ClassNotFoundException e) {
            log.error("read index object error. stack trace :", e);
        }
        return map;
    }

    /**
     * True only when the index file exists, deserializes, and maps finish to -1; because the index
     * sits behind a 5 MB buffer, this holds only after addFinishFlagToIndexFile and closeWrite.
     */
    public boolean checkIndexFile() {
        Map<String, Long> indexHashMap = readIndexObject();
        Long finishValue = indexHashMap.get(FINISH_FLAG_KEY);
        if (finishValue != null && finishValue == FINISH_FLAG_VALUE) {
            return true;
        }
        return false;
    }

    /**
     * 向文件写content
     */
    private <T> long writeContentObject(T obj) {
        // Returns the byte count after the write, which saveIndexAndContentToFile keeps as the
        // next block's start; if the write fails, the stack trace is printed and the count is
        // still returned.
        try {
            contentObjectOutputStream.writeObject(obj);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return contentCountingOutputStream.getCount();
    }

    /**
     * 向文件写basic
     */
    public <K, V> void writeBasicObject(Map<K, V> hashMap) {
        // Needs the basic stream, opened only with isNeedWrite and isBasic; readBasicObject reads
        // back only the first map written.
        try {
            basicObjectOutputStream.writeObject(hashMap);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 向文件写frames_map
     */
    public <K, V> void writeFramesMapObject(Map<K, V> hashMap) {
        // Needs isNeedWrite and isStacktrace; readFramesMapObject reads back only the first map
        // written.
        try {
            framesMapObjectOutputStream.writeObject(hashMap);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 向文件写index
     */
    private <K, V> void writeIndexObject(HashMap<K, V> hashMap) {
        // The index is written as a single object, so it must follow the last content block.
        try {
            indexObjectOutputStream.writeObject(hashMap);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * When a close fails, its stack trace is printed and the remaining streams are still closed;
     * after a failed open in the constructor, the list holds only the streams finished so far.
     */
    public void closeWrite() {
        if (!isNeedWrite) {
            return;
        }
        outputList.stream().forEach(item -> {
            try {
                item.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 修改文件权限，Unix系统中修改文件只读
     */
    public void changeFilePermission() {
        // Makes the chosen files owner read-only on non-Windows systems, so call it after
        // closeWrite; the flags pick the same files preWrite opened.
        if (isStacktrace) {
            String[] files = {indexFilePath, contentFilePath, framesMapFilePath};
            PersistentUtil.changeFilePermission(files);
        }
        if (isBasic) {
            String[] files = {basicFilePath};
            PersistentUtil.changeFilePermission(files);
        }
    }

    private void preWrite() throws IOException {
        if (isStacktrace) {
            // content
            FileOutputStream contentOs = new FileOutputStream(contentFilePath);
            RestrictedFileUtils.restrictSecurityFileAccess(contentFilePath);
            BufferedOutputStream contentBos = new BufferedOutputStream(contentOs, BUFFER_SIZE);
            contentCountingOutputStream = new CountingOutputStream(contentBos);
            contentObjectOutputStream = new ObjectOutputStream(contentCountingOutputStream);
            // Each stream joins outputList as soon as it is built, so if a later file fails to
            // open, closeWrite can still close the earlier ones.
            outputList.add(contentObjectOutputStream);
            // index
            FileOutputStream indexOutputStream = new FileOutputStream(indexFilePath);
            RestrictedFileUtils.restrictSecurityFileAccess(indexFilePath);
            BufferedOutputStream indexBos = new BufferedOutputStream(indexOutputStream, BUFFER_SIZE);
            indexObjectOutputStream = new ObjectOutputStream(indexBos);
            outputList.add(indexObjectOutputStream);

            // frames_map
            FileOutputStream framesMapOs = new FileOutputStream(framesMapFilePath);
            RestrictedFileUtils.restrictSecurityFileAccess(framesMapFilePath);
            BufferedOutputStream framesMapBos = new BufferedOutputStream(framesMapOs, BUFFER_SIZE);
            framesMapObjectOutputStream = new ObjectOutputStream(framesMapBos);
            outputList.add(framesMapObjectOutputStream);
        }

        // basic
        if (isBasic) {
            FileOutputStream basicOutputStream = new FileOutputStream(basicFilePath);
            RestrictedFileUtils.restrictSecurityFileAccess(basicFilePath);
            BufferedOutputStream basicBos = new BufferedOutputStream(basicOutputStream, BUFFER_SIZE);
            basicObjectOutputStream = new ObjectOutputStream(basicBos);
            outputList.add(basicObjectOutputStream);
        }
    }

    private boolean fileExists(String path) {
        File file = new File(path);
        return file.exists();
    }

    /**
     * 将栈节点树展开写入stacktraceMap，每个子节点占三位：label、count、是否有子节点
     *
     * @param stackNode 栈节点
     * @param level     当前层级
     */
    private void generateTreeMap(StackNode stackNode, int level) {
        // Leaves add no entry. For n children the node gets 3n ints, and each child adds its
        // label, its count and 1 or 0 for whether it has children; every child is recursed into
        // before the parent's entry is stored.
        if (stackNode.getChildren().size() == 0) {
            return;
        }
        int[] nodes = new int[stackNode.getChildren().size() * 3];
        int index = 0;
        for (StackNode child : stackNode.getChildren()) {
            nodes[index++] = child.getLabel();
            nodes[index++] = child.getCount();
            nodes[index++] = child.getChildren().size() > 0 ? 1 : 0;
            int nextLevel = level + 1;
            generateTreeMap(child, nextLevel);
        }
        // The root, with label 0, is keyed 0||; every other node is keyed label|count|level. For
        // example, a root whose children are label 5 count 2 with children and label 9 count 1
        // leaf gets 0|| mapped to [5, 2, 1, 9, 1, 0].
        if (stackNode.getLabel() == 0) {
            stacktraceMap.put(stackNode.getLabel() + "||", nodes);
        } else {
            stacktraceMap.put(stackNode.getLabel() + "|" + stackNode.getCount() + "|" + level, nodes);
        }
    }

    /**
     * 存储content和index
     *
     * @param stackNode 栈节点
     * @param key       标识字段
     */
    public void saveIndexAndContentToFile(StackNode stackNode, String key) {
        // A tree whose root has no children yields an empty map, so nothing is written and key
        // gets no index entry.
        generateTreeMap(stackNode, 0);
        if (stacktraceMap == null || stacktraceMap.size() == 0) {
            return;
        }
        // The key records the offset before the write, which is where this block begins; the
        // returned count becomes the start of the next block.
        indexMap.put(key, position);
        position = writeContentObject(stacktraceMap);
        // A fresh map for the next tree keeps blocks from mixing.
        stacktraceMap = new HashMap<>();
    }

    /**
     * 记录结束到index
     */
    public void addFinishFlagToIndexFile() {
        // A caller key named finish would be overwritten here by the marker.
        indexMap.put(FINISH_FLAG_KEY, FINISH_FLAG_VALUE);
        writeIndexObject(indexMap);
    }
}
