/*
 * Aggregates jdk.NativeMethodSample events into two method stack trees: one built with merge and
 * one with calculateFireGraph. Each sample has weight 1, and both trees share one
 * FireGraphContext. Before the trees are returned or saved, calcRoot sets both roots to the sum of
 * the merged tree's top-level values. Saving serializes the two trees in a fixed order to one
 * file, and reading expects that same order.
 */
package com.huawei.r2d2.be.jfr;

import com.huawei.r2d2.be.hprof.io.SecureObjectInputStream;
import com.huawei.r2d2.be.jfr.dto.FireGraphContext;
import com.huawei.r2d2.be.jfr.dto.MethodSample;
import com.huawei.r2d2.be.jfr.dto.MethodStackTraceTreeNode;
import com.huawei.r2d2.be.jfr.dto.StackTrace;
import com.huawei.r2d2.be.jfr.io.MultiObjectOutputStream;
import com.huawei.r2d2.be.jfr.util.RecordParserUtils;
import com.huawei.r2d2.be.server.websocket.event.JvmRecordEventType;
import com.huawei.r2d2.be.server.websocket.event.RecordType;
import com.huawei.thor.util.FileExtUtils;
import com.huawei.thor.util.RestrictedFileUtils;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AggregateNativeMethod extends Aggregate<MethodStackTraceTreeNode> {
    /**
     * Root node with id "d-0" and value 0; its value is rewritten by calcRoot rather than by
     * merging.
     */
    private MethodStackTraceTreeNode stackTraceTreeNode =
            new MethodStackTraceTreeNode("d-0", new HashMap<>(), 0, true, new HashMap<>(), new LinkedList<>());
    private MethodStackTraceTreeNode fireTrace =
            new MethodStackTraceTreeNode("d-0", new HashMap<>(), 0, true, new HashMap<>(), new LinkedList<>());
    private FireGraphContext context = new FireGraphContext();

    public AggregateNativeMethod(String recordingId) {
        super(recordingId);
        addAggregate("jdk.NativeMethodSample", MethodSample::new, this::handleMethodRecord);
    }

    @Override
    public JvmRecordEventType type() {
        return JvmRecordEventType.NATIVE_METHOD_SAMPLE;
    }

    @Override
    public RecordType recordType() {
        return RecordType.NATIVE_METHOD_SAMPLING;
    }

    private void handleMethodRecord(MethodSample methodSample) {
        List<StackTrace.Frame> frames = methodSample.getStackTrace().getFrames();
        // Samples without frames are dropped, so they reach neither tree.
        if (frames == null) {
            return;
        }
        // Each sample is added with weight 1 to both trees, so node values are sample counts.
        MethodStackTraceTreeNode.calculateFireGraph(this.fireTrace, frames, 1L, this.context);
        MethodStackTraceTreeNode.merge(stackTraceTreeNode, frames, 1L, this.context);
    }

    @Override
    Collection<MethodStackTraceTreeNode> collection() {
        // Root values are recomputed on every call, and the list order is the merged tree first,
        // then the fire-graph tree.
        calcRoot();
        return Arrays.asList(this.stackTraceTreeNode, this.fireTrace);
    }

    @Override
    boolean readDataFromFile() {
        boolean hasFinishedStoring = RecordParserUtils.hasFinishedStoring(this.recordingId, this.recordType());
        if (!hasFinishedStoring) {
            return false;
        }
        String filePath = RecordParserUtils.getJFRDirectory()
            + this.recordingId
            + File.separator
            + this.recordType().name()
            + File.separator
            + this.type().name();
        // Reads two objects in the order saveToFile wrote them and counts how many are
        // MethodStackTraceTreeNode. The result is true only when both are, but a field whose
        // object matches is replaced even when the other does not.
        try (ObjectInputStream oos = SecureObjectInputStream.getInstance(filePath)) {
            Object object = oos.readObject();
            int readItem = 0;
            if (object instanceof MethodStackTraceTreeNode) {
                this.stackTraceTreeNode = (MethodStackTraceTreeNode) object;
                readItem++;
            }
            object = oos.readObject();
            if (object instanceof MethodStackTraceTreeNode) {
                this.fireTrace = (MethodStackTraceTreeNode) object;
                readItem++;
            }
            return Objects.equals(readItem, 2);
        } catch (IOException | ClassNotFoundException e) {
            log.error("read native method in disk occur a error", e);
            return false;
        }
    }

    @Override
    public void saveToFile() {
        calcRoot();
        String filePath = RecordParserUtils.getJFRDirectory() + this.recordingId
            + File.separator
            + this.recordType().name()
            + File.separator
            + this.type().name();
        // The file is created before the stream opens. The permission restriction below runs even
        // if writing fails.
        FileExtUtils.createDirOrFile(filePath, false);
        try (ObjectOutputStream oos = MultiObjectOutputStream.getInstance(new File(filePath))) {
            oos.writeObject(this.stackTraceTreeNode);
            oos.writeObject(this.fireTrace);
        } catch (IOException e) {
            log.error("store native method in disk occur a error", e);
        }
        RestrictedFileUtils.restrictReadOnlyFileAccess(filePath);
    }

    /**
     * The root value is the sum of its direct children's values, e.g. children 3 and 5 give 8. The
     * same total is assigned to fireTrace, so both roots report the merged tree's total.
     */
    private void calcRoot() {
        List<MethodStackTraceTreeNode> children = stackTraceTreeNode.getChildren();
        int total = 0;
        for (MethodStackTraceTreeNode treeNode : children) {
            total += treeNode.getValue();
        }
        this.stackTraceTreeNode.setValue(total);
        this.fireTrace.setValue(total);
    }
}
