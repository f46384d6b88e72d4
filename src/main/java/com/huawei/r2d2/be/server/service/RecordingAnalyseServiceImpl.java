/*
 * Reads analysis data saved under dataDir/jfr/recordingId. For thread dumps, an index file of
 * "startTime,offset,length" lines locates a byte slice of a content file, and that slice is
 * returned as text. For stack traces, ObjectPersistentUtil maps a URI-decoded index key to a
 * position in its content. The content read there maps node keys of the form "id|count|level" to
 * int arrays of triples (child id, child count, has-children flag). A StacktraceResponse tree is
 * built from that map, either one level deep or fully, and the map is mutated while it is built.
 */
package com.huawei.r2d2.be.server.service;

import com.huawei.r2d2.be.jfr.util.ObjectPersistentUtil;
import com.huawei.r2d2.be.server.config.ThorServerProperties;
import com.huawei.r2d2.be.server.dto.RecordRestParam;
import com.huawei.r2d2.be.server.dto.Result;
import com.huawei.r2d2.be.server.dto.StacktraceResponse;
import com.huawei.r2d2.be.server.util.Translator;
import com.huawei.r2d2.be.server.websocket.event.JvmRecordEventType;
import com.huawei.thor.profiler.util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Slf4j
@Service
public class RecordingAnalyseServiceImpl implements RecordingAnalyseService {

    @Autowired
    private ThorServerProperties properties;

    @Override
    public String readThreadDumpContent(String recordingId, long startTime) {
        // Stays empty when the index has no line for startTime, because the length then stays 0.
        String content = "";
        String contentPath = properties.getRecording().getDataDir() + File.separator + "jfr"
            + File.separator + recordingId + File.separator
            + JvmRecordEventType.THREAD_DUMP.name() + File.separator + "content";
        FileUtils.validatePath(contentPath);
        int[] index = readThreadDumpIndex(recordingId, startTime);
        int offset = index[0];
        int length = index[1];
        if (length > 0) {
            content = readContentByOffset(contentPath, length, offset);
        }
        return content;
    }

    /**
     * Returns text only when skip covers exactly offset bytes and one read fills all length bytes;
     * otherwise, or on IOException, it returns "". For example, offset 100 and length 50 decode
     * bytes 100 to 149 as UTF-8.
     */
    private String readContentByOffset(String contentPath, int length, int offset) {
        String content = "";
        File file = new File(contentPath);
        try (InputStream in = new FileInputStream(file)) {
            byte[] bytes = new byte[length];
            long skip = in.skip(offset);
            if (skip == offset) {
                int read = in.read(bytes, 0, length);
                if (read == length) {
                    return new String(bytes, StandardCharsets.UTF_8);
                }
            }
        } catch (IOException e) {
            log.error("unable to read threadDump content file. stack trace : ", e);
        }
        return content;
    }

    @Override
    public Result<StacktraceResponse> getStackTraceV2(RecordRestParam recordRestParam) {
        String dirPath = properties.getRecording().getDataDir() + File.separator + "jfr"
            + File.separator + recordRestParam.getRecordId() + File.separator + recordRestParam.getRecordType();
        FileUtils.validatePath(dirPath);
        ObjectPersistentUtil objectPersistentUtil = new ObjectPersistentUtil(dirPath, false, false, false);
        Map<String, Long> indexHashMap = objectPersistentUtil.readIndexObject();
        Long finishValue = indexHashMap.get("finish");
        // The index must hold "finish" equal to -1; a missing entry or any other value yields
        // failure code -1 with a localized message.
        if (finishValue == null || finishValue != -1) {
            log.error("get stackTrace error. index file not finished.");
            return Result.failure(-1, Translator.toLocale("recording.stacktrace.error"));
        }
        // The index parameter arrives URI-encoded, so "%7C" becomes "|" before the lookup.
        String indexDecode = StringUtils.uriDecode(recordRestParam.getIndex(), StandardCharsets.UTF_8);
        Long position = indexHashMap.get(indexDecode);
        if (position == null) {
            log.debug("get stackTrace error. {} not found", indexDecode);
            return Result.failure(-1, Translator.toLocale("recording.stacktrace.not.found"));
        }
        Map<String, int[]> stringHashMap = objectPersistentUtil.readContentObject(position);
        String count = "";
        // Keys read "label|count|level"; the root key "0||" has no count, so count stays "". For
        // "12|40|3", the label is "12" and the count is "40".
        if (!"0||".equals(recordRestParam.getKey())) {
            count = recordRestParam.getKey().split("\\|")[1];
        }
        StacktraceResponse tree = StacktraceResponse.builder()
            .label(recordRestParam.getKey().split("\\|")[0])
            .nodeId("")
            .count(count)
            .key(recordRestParam.getKey())
            .value(stringHashMap.get(recordRestParam.getKey()))
            .isExpanded(false)
            .hasChild(false)
            .parentCount("").build();
        StacktraceResponse res;
        // Only "next" expands a single level; any other expandType, including null, expands the
        // whole subtree.
        if ("next".equals(recordRestParam.getExpandType())) {
            res = findNextLevelNodeTree(stringHashMap,
                recordRestParam.getKey(), recordRestParam.getExpandType(), tree);
        } else {
            res = findAllNodeTree(stringHashMap,
                recordRestParam.getKey(), recordRestParam.getExpandType(), tree);
        }
        return Result.success(res);
    }

    /**
     * Requires parentKey to be present in contentMap. Children get the parent's level plus one, or
     * level 1 under the root. Example: parent "12|40|3" with value [7,25,1, 9,15,0] gives tree
     * level 3, child keys "7|25|4" and "9|15|4", and hasChild true because the first triple's flag
     * is 1.
     */
    private StacktraceResponse findNextLevelNodeTree(Map<String, int[]> contentMap, String parentKey,
        String expandType, StacktraceResponse tree) {
        int[] parentValue = contentMap.get(parentKey);
        int level;
        if (!"0||".equals(parentKey)) {
            level = Integer.parseInt(parentKey.split("\\|")[2]) + 1;
            tree.setCount(parentKey.split("\\|")[1]);
        } else {
            level = 1;
        }
        tree.setLevel(level - 1);
        List<String> childrenKeys = new ArrayList<>();
        // Walks the value in steps of three, so the array length is expected to be a multiple of
        // 3; the root counts as having children as soon as it has one triple.
        for (int i = 0; i < parentValue.length; i += 3) {
            if ("0||".equals(parentKey) || parentValue[i + 2] == 1) {
                tree.setHasChild(true);
            }
            childrenKeys.add(parentValue[i] + "|" + parentValue[i + 1] + "|" + level);
        }
        buildChild(contentMap, expandType, tree, childrenKeys, level);
        return tree;
    }

    /**
     * Does nothing when the tree has no children, so its children list is left unset.
     */
    private static void buildChild(Map<String, int[]> contentMap, String expandType,
        StacktraceResponse tree, List<String> childrenKeys, int level) {
        if (tree.isHasChild()) {
            buildChildDetail(contentMap, expandType, tree, childrenKeys, level);
            // Removes the expanded parent's entry from the shared map, so the map shrinks as the
            // walk goes on and that key can no longer be matched as a child later.
            contentMap.remove(tree.getKey());
            tree.setChildren(buildChildDetail(contentMap, expandType, tree, childrenKeys, level));
        }
    }

    /**
     * Scans every map entry and keeps those whose key is in childrenKeys, so children come out in
     * map iteration order rather than triple order. Each expansion costs the map size times the
     * list size.
     */
    private static List<StacktraceResponse> buildChildDetail(Map<String, int[]> contentMap, String expandType,
        StacktraceResponse tree, List<String> childrenKeys, int level) {
        List<StacktraceResponse> childrens = new ArrayList<>();
        contentMap.forEach((key, value) -> {
            if (childrenKeys.contains(key)) {
                String[] keyArr = key.split("\\|");
                StacktraceResponse child = StacktraceResponse.builder()
                    .level(level)
                    .label(keyArr[0])
                    .nodeId("")
                    .count(keyArr[1])
                    .parentCount(tree.getCount())
                    .key(key)
                    .value(value)
                    .isExpanded(false).build();
                // A child is marked as having children when any of its own triples has flag 1.
                for (int i = 0; i < value.length; i += 3) {
                    if ("0||".equals(key) || value[i + 2] == 1) {
                        child.setHasChild(true);
                    }
                }
                // With "all", the parent is marked expanded once at least one matching child is
                // found.
                if ("all".equals(expandType)) {
                    tree.setExpanded(true);
                }
                childrens.add(child);
            }
        });
        return childrens;
    }

    /**
     * Depth-first: each node is expanded one level and then each child is expanded the same way,
     * and the children list is replaced by the expanded results. The recursion stops where
     * getChildren() is null, which is where buildChild did nothing.
     */
    private StacktraceResponse findAllNodeTree(Map<String, int[]> contentMap, String parentKey,
        String expandType, StacktraceResponse parentTree) {
        StacktraceResponse tree = findNextLevelNodeTree(contentMap, parentKey, expandType, parentTree);
        if (Objects.nonNull(tree.getChildren())) {
            List<StacktraceResponse> childrenList = new ArrayList<>();
            for (int i = 0; i < tree.getChildren().size(); i++) {
                childrenList.add(findAllNodeTree(contentMap, tree.getChildren().get(i).getKey(), expandType, tree.getChildren().get(i)));
            }
            tree.setChildren(childrenList);
        }
        return tree;
    }

    /**
     * Drops the level from each key but keeps the trailing bar, so "7|25|4" becomes "7|25|". Keys
     * that differ only by level collide, and the one iterated last wins.
     */
    private Map<String, int[]> rebuildContentMap(Map<String, int[]> contentMap) {
        Map<String, int[]> result = new HashMap<>(contentMap.size());
        for (Map.Entry<String, int[]> entry : contentMap.entrySet()) {
            String key = entry.getKey();
            String substring = key.substring(0, key.lastIndexOf("|") + 1);
            result.put(substring, entry.getValue());
        }
        return result;
    }

    /**
     * Node 0 always maps to the root "0||". A negative level looks up the level-less key form
     * produced by rebuildContentMap.
     */
    private int[] getDescInfo(Map<String, int[]> contentMap, int nodeId, int count, int level) {
        if (nodeId == 0) {
            return contentMap.get("0||");
        }
        if (level >= 0) {
            String key = nodeId + "|" + count + "|" + level;
            return contentMap.get(key);
        }
        String key = nodeId + "|" + count + "|";
        return contentMap.get(key);
    }

    /**
     * Scans linearly and takes the first line that starts with startTime followed by a comma; the
     * comma keeps 100 from matching "1000,…". A line "1000,2048,512" yields {2048, 512}. The
     * result is {0, 0} when no line matches or the file can't be read. A non-numeric field throws
     * NumberFormatException.
     */
    private int[] readThreadDumpIndex(String recordingId, long startTime) {
        String indexPath = properties.getRecording().getDataDir() + File.separator + "jfr"
            + File.separator + recordingId + File.separator
            + JvmRecordEventType.THREAD_DUMP.name() + File.separator + "index";
        FileUtils.validatePath(indexPath);
        int offset = 0;
        int length = 0;
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(new File(indexPath)))) {
            String strLine = null;
            while((strLine = bufferedReader.readLine()) != null) {
                if (strLine.startsWith(startTime + ",")) {
                    offset = Integer.parseInt(strLine.split(",")[1]);
                    length = Integer.parseInt(strLine.split(",")[2]);
                    break;
                }
            }
        } catch (IOException e) {
            log.error("unable to read threadDump index file. stack trace :", e);
        }
        int[] index = new int[2];
        index[0] = offset;
        index[1] = length;
        return index;
    }
}
