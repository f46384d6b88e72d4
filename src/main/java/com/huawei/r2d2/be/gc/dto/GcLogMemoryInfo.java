/*
 * Holds the memory figures of one GC event, taken from fragments of a GC log line and stored in
 * bytes. Each save method takes one fragment shaped like used(commit) or before->after(commit),
 * splits it on "->" and "(", and converts each size token with parseMemory2B. saveHeap,
 * saveSimpleHeap and saveDetailHeapE all write the same heap fields, so whichever runs last wins.
 * The other methods each fill their own field group. Lombok @Data supplies the accessors, equals,
 * hashCode and toString.
 */
package com.huawei.r2d2.be.gc.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.huawei.r2d2.be.gc.entity.base.BaseEntity;
import com.huawei.thor.profiler.util.Strings;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class GcLogMemoryInfo implements BaseEntity {
    private static final long serialVersionUID = 1789353042316323679L;

    private double uptime;

    // 以下字段都是byte
    private long heapBeforeGcUsed;
    private long heapAfterGcUsed;
    private long heapCommit;

    private long edenBeforeGcUsed;
    private long edenCommit;

    private long survivorBeforeGcUsed;
    private long survivorAfterGcUsed;

    /**
     * From here on the fields are boxed Long and stay null until their save method runs, so
     * callers can tell an unparsed section (null) from a zero reading.
     */
    private Long youngBeforeGcUsed;
    private Long youngAfterGcUsed;
    private Long youngCommit;

    private Long oldBeforeGcUsed;
    private Long oldAfterGcUsed;
    private Long oldCommit;

    private Long metaspaceReserved;
    private Long metaspaceCommit;
    private Long metaspaceBeforeGcUsed;
    private Long metaspaceAfterGcUsed;

    /**
     * Jackson leaves this out of JSON output.
     */
    @JsonIgnore
    private boolean isHeapOnly;

    /**
     * 将使用数据的memory转为字节单位
     *
     * @param memory memory
     * @return memory in byte
     */
    public long parseMemory2B(String memory) {
        // A null or empty token yields 0 instead of throwing.
        if (Strings.isNullOrEmpty(memory)) {
            return 0;
        }
        // The last character is always treated as the unit and removed, and the rest is parsed as
        // a double, so fractions are accepted and non-numeric text throws NumberFormatException.
        char unit = memory.charAt(memory.length() - 1);
        // longValue truncates the product, so "1.5K" gives 1536 and "0.3K" gives 307.2, which
        // becomes 307.
        BigDecimal parseMemory = BigDecimal.valueOf(Double.parseDouble(memory.substring(0, memory.length() - 1)));
        long result;
        switch (unit) {
            case 'G':
                // The multiplier 1073741824 still fits in an int, so it does not overflow, and
                // "2G" gives 2147483648.
                result = parseMemory.multiply(BigDecimal.valueOf(1024 * 1024 * 1024)).longValue();
                break;
            case 'M':
                result = parseMemory.multiply(BigDecimal.valueOf(1024 * 1024)).longValue();
                break;
            case 'K':
                result = parseMemory.multiply(BigDecimal.valueOf(1024)).longValue();
                break;
            // Any other unit letter is dropped and the number is kept as it is, so "512B" gives
            // 512.
            default:
                result = parseMemory.longValue();
                break;
        }
        return result;
    }

    /**
     * eg: [PSYoungGen: 4248K->508K(4608K)]
     * oldgen 、 heap 、 metaspace
     *
     * @param memoryInfoStr memoryInfoStr
     */
    public void saveHeap(String memoryInfoStr) {
        // 8971K->8037K(33792K)
        String[] split = memoryInfoStr.split("->");
        // 8037K(33792K)
        String[] afterAndHeap = split[1].split("\\(");

        // Trace of "8971K->8037K(33792K)": before is 9186304, after is 8229888 and commit is
        // 34603008 bytes. The input must contain "->", "(" and ")", or an index-out-of-bounds
        // exception is thrown.
        this.heapBeforeGcUsed = parseMemory2B(split[0]);
        this.heapAfterGcUsed = parseMemory2B(afterAndHeap[0]);
        // Cutting at the first ")" drops the bracket and anything after it, so "33792K)]" becomes
        // "33792K".
        this.heapCommit = parseMemory2B(afterAndHeap[1].substring(0, afterAndHeap[1].indexOf(")")));
    }

    /**
     * [PSYoungGen: 4248K(4608K)]
     * 简单的Gc 不给before和after，before和after都使用同一个used数据
     *
     * @param memoryInfoStr memoryInfoStr
     */
    public void saveSimpleHeap(String memoryInfoStr) {
        // 4248K(4608K)
        String[] afterAndHeap = memoryInfoStr.split("\\(");
        // 4248K
        this.heapBeforeGcUsed = parseMemory2B(afterAndHeap[0]);
        // The simple form has no before/after pair, so the one used value goes into both fields.
        this.heapAfterGcUsed = parseMemory2B(afterAndHeap[0]);
        this.heapCommit = parseMemory2B(afterAndHeap[1].substring(0, afterAndHeap[1].indexOf(")")));
    }

    /**
     * 简单的Gc olderGen
     *
     * @param memoryInfoStr memoryInfoStr
     */
    public void saveSimpleOld(String memoryInfoStr) {
        // 4248K(4608K)
        String[] afterAndHeap = memoryInfoStr.split("\\(");
        // 4248K
        this.oldBeforeGcUsed = parseMemory2B(afterAndHeap[0]);
        // The before value is copied into the after field, as the simple form gives only one
        // value.
        this.oldAfterGcUsed = oldBeforeGcUsed;
        this.oldCommit = parseMemory2B(afterAndHeap[1].substring(0, afterAndHeap[1].indexOf(")")));
    }

    /**
     * 51508K->51150K(1095680K)
     *
     * @param metaspaceMemoryStr metaspaceMemoryStr
     */
    public void saveMetaspaceMemoryStr(String metaspaceMemoryStr) {
        // 51508K->51150K(1095680K)
        String[] split = metaspaceMemoryStr.split("->");
        // 51150K(1095680K)
        String[] afterAndCommit = split[1].split("\\(");

        // metaspaceReserved is not set here and stays null.
        this.metaspaceBeforeGcUsed = parseMemory2B(split[0]);
        this.metaspaceAfterGcUsed = parseMemory2B(afterAndCommit[0]);
        // 1095680K)
        this.metaspaceCommit = parseMemory2B(afterAndCommit[1].substring(0, afterAndCommit[1].indexOf(")")));
    }

    /**
     * 5940K(9216K)->4248K(33792K)
     *
     * @param heapMemoryStr heapMemoryStr
     */
    public void saveDetailHeapE(String heapMemoryStr) {
        // 5940K(9216K)->4248K(33792K)
        String[] split = heapMemoryStr.split("->");
        // 5940K(9216K)
        String[] beforeAndCommit = split[0].split("\\(");
        // 4248K(33792K)
        String[] afterAndCommit = split[1].split("\\(");

        // The commit inside the before part (9216K in the example) is discarded, and only the
        // commit after GC is stored.
        this.heapBeforeGcUsed = parseMemory2B(beforeAndCommit[0]);
        this.heapAfterGcUsed = parseMemory2B(afterAndCommit[0]);
        this.heapCommit = parseMemory2B(afterAndCommit[1].substring(0, afterAndCommit[1].indexOf(")")));
    }

    /**
     * 5940K(9216K)->0K(8704K)
     *
     * @param edenMemoryStr edenMemoryStr
     */
    public void saveEdenE(String edenMemoryStr) {
        // 5940K(9216K)->0K(8704K)
        String[] split = edenMemoryStr.split("->");
        // 5940K(9216K)
        String[] beforeAndCommit = split[0].split("\\(");
        // 0K(8704K)
        String[] afterAndCommit = split[1].split("\\(");

        // The after-GC eden value (0K) is split out but not stored, so only before-used and the
        // after-side commit are set.
        this.edenBeforeGcUsed = parseMemory2B(beforeAndCommit[0]);
        // 8704K)
        this.edenCommit = parseMemory2B(afterAndCommit[1].substring(0, afterAndCommit[1].indexOf(")")));
    }

    /**
     * 232K->456K
     *
     * @param survivorsMemoryStr survivorsMemoryStr
     */
    public void saveSurvivorsE(String survivorsMemoryStr) {
        // 232K->456K
        String[] split = survivorsMemoryStr.split("->");
        // The survivor fragment has no parentheses, so no commit is read. "232K->456K" gives
        // 237568 and 466944 bytes.
        this.survivorBeforeGcUsed = parseMemory2B(split[0]);
        this.survivorAfterGcUsed = parseMemory2B(split[1]);
    }

    /**
     * 8971K->8037K(33792K)
     *
     * @param youngStr youngStr
     */
    public void saveYoung(String youngStr) {
        // 8971K->8037K(33792K)
        String[] split = youngStr.split("->");
        // 8037K(33792K)
        String[] youngAfterAndHeap = split[1].split("\\(");

        // Only the young fields are written, and the heap fields keep whatever they held before.
        this.youngBeforeGcUsed = parseMemory2B(split[0]);
        this.youngAfterGcUsed = parseMemory2B(youngAfterAndHeap[0]);
        this.youngCommit = parseMemory2B(youngAfterAndHeap[1].substring(0, youngAfterAndHeap[1].indexOf(")")));
    }
}
