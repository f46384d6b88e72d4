/*
 * Builds two call trees from jdk.ExecutionSample events: handleMethodRecord feeds each sample's
 * frames into stackTraceTreeNode through merge and into fireTrace through calculateFireGraph, both
 * sharing one FireGraphContext. Both roots start as nodes named "d-0" and get their value from
 * calcRoot before the trees are returned by collection or written by saveToFile. saveToFile writes
 * stackTraceTreeNode and then fireTrace into one file, and readDataFromFile reads them back in
 * that same order.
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

/**
 * jfr aggregate jvm method info
 */
@Slf4j
public class AggregateJavaMethod extends Aggregate<MethodStackTraceTreeNode> {
    private MethodStackTraceTreeNode stackTraceTreeNode = new MethodStackTraceTreeNode("d-0", new HashMap<>(), 0,
            true,
            new HashMap<>(), new LinkedList<>());

    private MethodStackTraceTreeNode fireTrace = new MethodStackTraceTreeNode("d-0", new HashMap<>(), 0, true,
            new HashMap<>(), new LinkedList<>());

    private FireGraphContext context = new FireGraphContext();

    public AggregateJavaMethod(String recordingId) {
        super(recordingId);
        addAggregate("jdk.ExecutionSample", MethodSample::new, this::handleMethodRecord);
    }

    @Override
    public JvmRecordEventType type() {
        return JvmRecordEventType.JAVA_METHOD_SAMPLE;
    }

    @Override
    public RecordType recordType() {
        return RecordType.METHOD_SAMPLING;
    }

    private void handleMethodRecord(MethodSample methodSample) {
        List<StackTrace.Frame> frames = methodSample.getStackTrace().getFrames();
        // Samples without frames are dropped and change neither tree.
        if (frames == null) {
            return;
        }

        // Each sample adds a weight of 1 to both trees, so node values count samples.
        MethodStackTraceTreeNode.calculateFireGraph(fireTrace, frames, 1L, context);
        MethodStackTraceTreeNode.merge(stackTraceTreeNode, frames, 1L, context);

    }

    @Override
    Collection<MethodStackTraceTreeNode> collection() {
        calcRoot();
        return Arrays.asList(stackTraceTreeNode, fireTrace);
    }

    @Override
    boolean readDataFromFile() {
        boolean hasFinishedStoring = RecordParserUtils.hasFinishedStoring(recordingId, recordType());
        if (!hasFinishedStoring) {
            return false;
        }

        String filePath = RecordParserUtils.getJFRDirectory() + recordingId + File.separator + recordType().name() +
                File.separator + type().name();

        // The two readObject calls must follow the order saveToFile writes in: call tree first,
        // then fire graph.
        try (ObjectInputStream ois = SecureObjectInputStream.getInstance(filePath)) {
            Object object = ois.readObject();
            int readItem = 0;
            if (object instanceof MethodStackTraceTreeNode) {
                this.stackTraceTreeNode = (MethodStackTraceTreeNode) object;
                readItem++;
            }

            object = ois.readObject();
            if (object instanceof MethodStackTraceTreeNode) {
                this.fireTrace = (MethodStackTraceTreeNode) object;
                readItem++;
            }
            // True only when both objects were tree nodes; if only the first was,
            // stackTraceTreeNode is already replaced but false is returned.
            return Objects.equals(readItem, 2);
        } catch (IOException | ClassNotFoundException e) {
            log.error("reading java method info from file occur a error", e);
        }
        return false;
    }

    @Override
    public void saveToFile() {
        calcRoot();
        String filePath = RecordParserUtils.getJFRDirectory() + recordingId + File.separator + recordType().name() +
                File.separator + type().name();
        // The file is created before the output stream is opened on it.
        FileExtUtils.createDirOrFile(filePath, false);
        try (ObjectOutputStream oos = MultiObjectOutputStream.getInstance(new File(filePath))) {
            oos.writeObject(stackTraceTreeNode);
            oos.writeObject(fireTrace);
        } catch (IOException e) {
            log.error("store java method info to file occur a error", e);
        }

        // Access is restricted even when writing failed and was only logged.
        RestrictedFileUtils.restrictReadOnlyFileAccess(filePath);
    }

    /**
     * Both roots take the sum of stackTraceTreeNode's children, so fireTrace's own children are
     * not summed; children valued 3 and 5 give both roots 8.
     */
    private void calcRoot() {
        // set the root node value to the sum of its children's values
        List<MethodStackTraceTreeNode> children = stackTraceTreeNode.getChildren();
        int total = 0;
        for (MethodStackTraceTreeNode treeNode : children) {
            total += treeNode.getValue();
        }

        stackTraceTreeNode.setValue(total);
        fireTrace.setValue(total);
    }
}
