/*
 * Turns JFR old-object samples into compact seven-element rows and streams them to a consumer in
 * batches, storing stack frames and referrer chains as integer ids. send calls transformData,
 * which builds a row for each sample and passes every event to the suggestion creator, then calls
 * sendData. sendData emits the field index once and flushes the row cache and both pools every 100
 * rows. Each emitted batch is also kept in dataInFile, which saveToFile serializes and
 * readDataFromFile loads back, so flush can replay it instead of rebuilding. The text-to-id maps
 * outlive each flush while the pools are replaced, so a pool batch carries only ids first seen
 * since the previous flush.
 */
package com.huawei.r2d2.be.jfr;

import com.huawei.r2d2.be.hprof.io.SecureObjectInputStream;
import com.huawei.r2d2.be.jfr.dto.BasicDto;
import com.huawei.r2d2.be.jfr.dto.GarbageCollection;
import com.huawei.r2d2.be.jfr.dto.OldObjectInfo;
import com.huawei.r2d2.be.jfr.dto.UnsignedLongFlag;
import com.huawei.r2d2.be.jfr.io.MultiObjectOutputStream;
import com.huawei.r2d2.be.jfr.suggestion.MemoryLeakSuggestionCreator;
import com.huawei.r2d2.be.jfr.util.RecordParserUtils;
import com.huawei.r2d2.be.server.websocket.event.JvmRecordEventType;
import com.huawei.r2d2.be.server.websocket.event.JvmRecordTypeEvents;
import com.huawei.r2d2.be.server.websocket.event.RecordType;
import com.huawei.thor.guardian.enums.BaseConverterEnum;
import com.huawei.thor.guardian.util.BaseConverter;
import com.huawei.thor.guardian.util.SamplingMethodSignatureParse;
import com.huawei.thor.util.FileExtUtils;
import com.huawei.thor.util.RestrictedFileUtils;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import jdk.jfr.consumer.RecordedFrame;
import jdk.jfr.consumer.RecordedObject;
import jdk.jfr.consumer.RecordedStackTrace;

import lombok.extern.slf4j.Slf4j;

/**
 * JFR数据尚未释放对象信息数据类
 */
@Slf4j
public class TranslateOldObject extends AbstractTranslate {
    /**
     * Row width; it matches the seven keys getFieldIndex emits and the seven adds in
     * transformObjectInfo.
     */
    private static final int FIELD_INDEX_SIZE = 7;
    private static final int REFER_INFO_SIZE = 2;
    /**
     * Next ids handed out by handleReferrer and handleStackTrace; they start at 0 and are not
     * reset on flush, so ids stay unique across batches.
     */
    private int identRefer = 0;
    private int identFrame = 0;
    /**
     * Last group id given out; getGroup pre-increments, so the first group is 1.
     */
    private int group = 0;
    /**
     * Stays true until the first sendData call has emitted the field index batch.
     */
    private boolean isStartFlag = true;

    /**
     * Map each text to its id for the life of the instance, so a frame or chain seen in an earlier
     * batch reuses its id.
     */
    private HashMap<String, Integer> framesMark = new HashMap<>();
    private HashMap<String, Integer> refersMark = new HashMap<>();
    private HashMap<String, Integer> objectGroup = new HashMap<>();

    /**
     * Hold only the id-to-text entries added since the last flush, and are replaced after each
     * flush.
     */
    private HashMap<Integer, String> stackPool = new HashMap<>();
    private HashMap<Integer, String> referPool = new HashMap<>();
    private ArrayList<List<Object>> cachePool = new ArrayList<List<Object>>(100);

    /**
     * Every batch sent so far, in send order, or the list loaded by readDataFromFile.
     */
    private ArrayList<Object> dataInFile = new ArrayList<Object>();

    private MemoryLeakSuggestionCreator suggestionCreator;

    private String recordingId;

    /**
     * 构造函数
     * 
     * @param recordingId 任务
     * @param consumer 回调处理函数
     */
    public TranslateOldObject(String recordingId, Consumer<Object> consumer) {
        super(recordingId, consumer);

        addTranslate("jdk.OldObjectSample", JvmRecordEventType.OLD_OBJECT_SAMPLE, OldObjectInfo::new);

        this.recordingId = recordingId;
        suggestionCreator = new MemoryLeakSuggestionCreator(recordingId);
        // Flag and GC events are registered only when the suggestion creator has no saved result,
        // because they reach it solely through appendData.
        if (!suggestionCreator.isSavedToFile()) {
            addTranslate("jdk.UnsignedLongFlag", JvmRecordEventType.OLD_OBJECT_SAMPLE, UnsignedLongFlag::new);
            addTranslate("jdk.GarbageCollection", JvmRecordEventType.OLD_OBJECT_SAMPLE, GarbageCollection::new);
        }
    }

    @Override
    public void send(JvmRecordEventType type, BasicDto dto) {
        // Transforming first means the sample that makes the 100th row triggers the flush in the
        // same call.
        transformData(dto);
        sendData();
    }

    /**
     * 将缓存中余下的数据反馈出去 <br>
     * 并且将当前翻译类标记为 已解析完成
     */
    @Override
    public void flush() {
        // Replay path: batches read from file go to the consumer unchanged, with no rows rebuilt.
        if (isExistParseFile) {
            for (Object obj : dataInFile) {
                consumer.accept(obj);
            }
            suggestionCreator.send();
        } else {
            // Sends the partial batch left below the 100-row threshold; sendDataPool skips any
            // part that is empty.
            sendDataPool(RecordType.OLD_OBJECT_SAMPLE, cachePool, cachePool.size());
            sendDataPool(RecordType.OLD_STACK_POOL, stackPool, stackPool.size());
            sendDataPool(RecordType.REFER_POOL, referPool, referPool.size());
            suggestionCreator.send();
            isFinishedFlag = true;
        }
    }

    @Override
    public boolean readDataFromFile() {
        // Nothing is read until storing for this recording has finished, and the caller then gets
        // false.
        boolean hasFinishedStoring = RecordParserUtils.hasFinishedStoring(recordingId, RecordType.OLD_OBJECT_SAMPLE);
        if (!hasFinishedStoring) {
            return false;
        }
        // The path is the JFR directory, the recording id, then OBJECT/OBJECT_translates;
        // saveToFile builds the same path.
        String filePath = RecordParserUtils.getJFRDirectory() + recordingId + File.separator + RecordType.OBJECT.name()
            + File.separator + RecordType.OBJECT.name() + "_translates";

        try (SecureObjectInputStream oos = SecureObjectInputStream.getInstance(filePath)) {
            Object object = oos.readObject();
            // Any other object type leaves dataInFile and isExistParseFile unchanged, and the
            // method returns false.
            if (object instanceof ArrayList) {
                dataInFile = (ArrayList<Object>) object;
                isExistParseFile = true;
                return true;
            }
        } catch (IOException | ClassNotFoundException e) {
            log.error("reading translate old object from file occur a error", e);
        }
        return false;
    }

    @Override
    public void saveToFile() {
        // Flushing first moves the remaining cache into dataInFile, so the write includes it.
        if (!isFinishedFlag) {
            flush();
        }
        String filePath = RecordParserUtils.getJFRDirectory() + recordingId + File.separator + RecordType.OBJECT.name()
            + File.separator + RecordType.OBJECT.name() + "_translates";
        FileExtUtils.createDirOrFile(filePath, false);
        try (ObjectOutputStream oos = MultiObjectOutputStream.getInstance(new File(filePath))) {
            oos.writeObject(dataInFile);
        } catch (IOException e) {
            log.error("store translate old object to file occur a error", e);
        }
        // The file is set read-only only after the write, and this happens even if writing failed.
        RestrictedFileUtils.restrictReadOnlyFileAccess(filePath);
        suggestionCreator.saveToFile();
    }

    private void sendData() {
        if (isStartFlag) {
            HashMap<String, Integer> fieldIndex = getFieldIndex();
            sendDataPool(RecordType.FIELD_INDEX, fieldIndex, fieldIndex.size());
            isStartFlag = false;
        }
        // The pools go out in the same step as the rows, so every new id in these rows has its
        // text in a batch sent no later.
        if (cachePool.size() >= 100) {
            // 缓存池刷新
            sendDataPool(RecordType.OLD_OBJECT_SAMPLE, cachePool, cachePool.size());
            sendDataPool(RecordType.OLD_STACK_POOL, stackPool, stackPool.size());
            sendDataPool(RecordType.REFER_POOL, referPool, referPool.size());
            // The text-to-id maps are kept, so later rows may reference ids whose text went out in
            // earlier batches.
            cachePool = new ArrayList<List<Object>>(100);
            stackPool = new HashMap<>(134);
            referPool = new HashMap<>(134);
        }
    }

    /**
     * Wraps the pool in a typed event; empty pools produce nothing. The event is recorded in
     * dataInFile even when consumer is null.
     */
    private <R> void sendDataPool(RecordType oldStackPool, R pool, int size) {
        if (size > 0) {
            JvmRecordTypeEvents<Object> instance = JvmRecordTypeEvents.instance(oldStackPool, pool);
            Optional.ofNullable(consumer).ifPresent(item -> {
                item.accept(instance);
            });
            dataInFile.add(instance);
        }
    }

    private void transformData(BasicDto dto) {
        if (dto instanceof OldObjectInfo) {
            OldObjectInfo objectInfo = (OldObjectInfo) dto;
            transformObjectInfo(objectInfo);
        }
        // Every event, not only samples, reaches the suggestion creator together with referPool,
        // which holds only the chains added since the last flush.
        suggestionCreator.appendData(referPool, dto);
    }

    private void transformObjectInfo(OldObjectInfo objectInfo) {
        RecordedObject object = objectInfo.getObject();
        RecordedObject referrer = objectInfo.getReferrer();
        String objectType = SamplingMethodSignatureParse.parseClassName(object.getClass("type").getName());
        List<List<Object>> referList = handleReferrer(referrer);
        int groupValue = getGroup(objectType, referList);
        // The sampled address arrives in decimal and is shown as 0x plus hex, so 4096 becomes
        // 0x1000.
        String address =
            "0x" + BaseConverter.convert(object.getValue("address").toString(), BaseConverterEnum.DECIMAL,
                BaseConverterEnum.HEX);

        // Add order fixes the index of each field and must follow getFieldIndex: time 0, object 1,
        // thread 2, heap 3, stack 4, referrer 5, group 6.
        List<Object> objectBasic = new ArrayList<Object>(FIELD_INDEX_SIZE);
        objectBasic.add(objectInfo.getAllocationTime());
        objectBasic.add(getObjectInfo(objectType, address, referrer, objectInfo.getSize()));
        objectBasic.add(objectInfo.getThread());
        objectBasic.add(objectInfo.getLastKnownHeapUsage());
        objectBasic.add(handleStackTrace(objectInfo.getStackTrace()));
        objectBasic.add(referList);
        objectBasic.add(groupValue);

        // Writes the derived values back to the dto so the appendData call that follows in
        // transformData can read them.
        objectInfo.setReferList(referList);
        objectInfo.setObjectName(objectType);
        objectInfo.setGroup(groupValue);
        cachePool.add(objectBasic);
    }

    /**
     * Each frame becomes "class method descriptor". The first occurrence gets the next id and a
     * stackPool entry, and later ones reuse it. A null trace yields an empty list.
     */
    private List<Integer> handleStackTrace(RecordedStackTrace stackTrace) {
        List<Integer> stackList = new LinkedList<>();
        if (stackTrace != null) {
            for (RecordedFrame recordedFrame : stackTrace.getFrames()) {
                String frame =
                    SamplingMethodSignatureParse.parseClassName(recordedFrame.getMethod().getType().getName()) + " "
                        + recordedFrame.getMethod().getName()
                        + SamplingMethodSignatureParse.parseFramesDescriptor(recordedFrame.getMethod().getDescriptor());
                if (framesMark.containsKey(frame)) {
                    stackList.add(framesMark.get(frame));
                } else {
                    framesMark.put(frame, identFrame);
                    stackPool.put(identFrame, frame);
                    stackList.add(identFrame);
                    identFrame++;
                }
            }
        }
        return stackList;
    }

    /**
     * Walks from the sample's referrer toward the root through each object's own referrer field.
     * Each entry is [chainId, detail], where the chain is the class name without [] plus ".field"
     * if present. For an array holder at index 3 of size 10, detail is "[3/10]"; otherwise it is
     * "".
     */
    private List<List<Object>> handleReferrer(RecordedObject referrer) {
        List<List<Object>> referList = new LinkedList<List<Object>>();
        while (referrer != null) {
            RecordedObject object = (RecordedObject) referrer.getValue("object");
            RecordedObject field = (RecordedObject) referrer.getValue("field");
            RecordedObject array = (RecordedObject) referrer.getValue("array");

            String detail = "";
            String className = getClassName(object);
            StringBuilder sb = new StringBuilder(className.replace("[]", ""));
            if (field != null) {
                sb.append(".");
                sb.append(field.getString("name"));
            }
            if (array != null) {
                detail = "[" + array.getInt("index") + "/" + array.getInt("size") + "]";
            }
            String referChain = sb.toString();

            List<Object> referInfo = new ArrayList<>(REFER_INFO_SIZE);
            if (refersMark.containsKey(referChain)) {
                referInfo.add(refersMark.get(referChain));
                referInfo.add(detail);
            } else {
                refersMark.put(referChain, identRefer);
                referPool.put(identRefer, referChain);
                // After the put this returns the id just assigned, identRefer.
                referInfo.add(refersMark.get(referChain));
                referInfo.add(detail);
                identRefer++;
            }
            referList.add(referInfo);
            referrer = (RecordedObject) object.getValue("referrer");
        }
        return referList;
    }

    private String getClassName(RecordedObject object) {
        String className = SamplingMethodSignatureParse.parseClassName(object.getClass("type").getName());
        // For Class objects the name is taken from the description. The text after "Class Name: "
        // replaces java.lang.Class, so "Class Name: Foo" gives "Foo". A description without that
        // marker leaves the parsed name.
        if (className.contains("java.lang.Class")) {
            String description = object.getString("description");
            if (description != null && description.contains("Class Name:")) {
                String[] descriptionArr = description.split("Class Name: ");
                if (descriptionArr.length > 1) {
                    return className.replace("java.lang.Class", descriptionArr[1]);
                }
            }
        }
        return className;
    }

    /**
     * The key is the type followed by the referrer ids, each preceded by a comma. Samples with the same
     * key share a group id.
     */
    private int getGroup(String type, List<List<Object>> refers) {
        // For type Foo with referrer ids 2 and 5 the key is "Foo,2,5"; a sample with no referrers
        // keys on "Foo" alone.
        StringBuilder sb = new StringBuilder();
        sb.append(type);
        refers.forEach(refer -> {
            sb.append(',').append(refer.get(0));
        });

        String key = sb.toString();
        if (objectGroup.containsKey(key)) {
            return objectGroup.get(key);
        } else {
            objectGroup.put(key, ++group);
            return group;
        }
    }

    private String getObjectInfo(String type, String address, RecordedObject refer, long size) {
        StringBuilder sb = new StringBuilder(type);
        if (size > 0) {
            // The size goes before the first "]", so byte[] with size 16 becomes byte[16]. A
            // positive size therefore requires a "]" in type, because inserting at index -1
            // throws.
            sb.insert(type.indexOf("]"), size);
        }
        // Only the direct referrer's field name is appended, giving, for example,
        // byte[16].buf@0x1000.
        if (refer != null) {
            RecordedObject field = (RecordedObject) refer.getValue("field");
            if (field != null) {
                sb.append(".");
                sb.append(field.getString("name"));
            }
        }
        sb.append("@"); // 添加间隔符
        sb.append(address);
        return sb.toString();
    }

    private HashMap<String, Integer> getFieldIndex() {
        int index = 0;
        // The LinkedHashMap keeps insertion order, so consumers receive the names in index order 0
        // to 6.
        HashMap<String, Integer> fieldIndex = new LinkedHashMap<>();
        fieldIndex.put("allocationTime", index);
        index++;
        fieldIndex.put("object", index);
        index++;
        fieldIndex.put("threadName", index);
        index++;
        fieldIndex.put("lastKnownHeapUsage", index);
        index++;
        fieldIndex.put("objectStackList", index);
        index++;
        fieldIndex.put("referrer", index);
        index++;
        fieldIndex.put("group", index);
        return fieldIndex;
    }
}
