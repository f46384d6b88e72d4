/*
 * Checks the parser's primitive collections and index files by round trips. Values written through
 * the index writers are read back by position. The hash maps and sets run side by side with
 * java.util collections on seeded Random sequences. The maps are serialized and then read back
 * through SecureObjectInputStream. The tests share only the temporary directory JUnit injects, and
 * the fixed seeds make every run use the same keys and values.
 */
package com.huawei.r2d2.be.hprof;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.huawei.r2d2.be.hprof.io.BufferedRandomAccessFile;
import com.huawei.r2d2.be.hprof.io.SecureObjectInputStream;
import com.huawei.r2d2.be.hprof.persist.impl.IntIndexReader;
import com.huawei.r2d2.be.hprof.persist.impl.IntIndexWriter;
import com.huawei.r2d2.be.hprof.persist.impl.LongIndexReader;
import com.huawei.r2d2.be.hprof.persist.impl.LongIndexWriter;
import com.huawei.r2d2.be.hprof.structure.Int2ObjectMap;
import com.huawei.r2d2.be.hprof.structure.IntSet;
import com.huawei.r2d2.be.hprof.structure.Long2IntMap;
import com.huawei.r2d2.be.hprof.structure.Long2LongMap;
import com.huawei.r2d2.be.hprof.structure.Long2ObjectMap;
import com.huawei.r2d2.be.hprof.structure.LongList;
import com.huawei.r2d2.be.hprof.structure.LongSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The primitive structures the heap dump parser keeps its indexes in.
 */
class HeapStructureTest {
    /**
     * Small page size, so a few hundred values already span several pages, including a partial
     * last one.
     */
    private static final int PAGE = 64;

    @TempDir
    Path tmp;

    /**
     * Index files store pages as compressed arrays: offsets from the page minimum, packed in the
     * bits the widest offset needs.
     */
    @Test
    void indexPagesKeepEveryValue() throws Exception {
        // Five full pages plus 7 values: 327 entries, and the sixth page stays partly filled.
        int[] ints = new int[PAGE * 5 + 7];
        long[] longs = new long[ints.length];
        Random random = new Random(7);
        for (int i = 0; i < ints.length; i++) {
            // The page number picks the value pattern, so each page tests one packing case; pages
            // 3 to 5 all use the default branch.
            switch (i / PAGE) {
                case 0:
                    // a constant page needs no bits per value
                    ints[i] = -3;
                    longs[i] = 1L << 40;
                    break;
                case 1:
                    // the full range needs all 32 / 64 bits
                    ints[i] = i % 2 == 0 ? Integer.MIN_VALUE : Integer.MAX_VALUE;
                    longs[i] = i % 2 == 0 ? Long.MIN_VALUE : Long.MAX_VALUE;
                    break;
                case 2:
                    ints[i] = random.nextInt();
                    longs[i] = random.nextLong();
                    break;
                default:
                    // object ids and small offsets around them
                    ints[i] = random.nextInt(1000) - 500;
                    // The offsets above the base are multiples of 8 below 2^23, so a page of ids
                    // needs at most 23 bits per value.
                    longs[i] = 0x7_f000_0000L + random.nextInt(1 << 20) * 8L;
            }
        }
        File intFile = tmp.resolve("int.index").toFile();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(intFile))) {
            IntIndexWriter writer = new IntIndexWriter();
            writer.openStream(out, 0, PAGE);
            // The first value goes through add and the remaining 326 through the ranged addAll, so
            // both entry paths fill the same pages.
            writer.add(ints[0]);
            writer.addAll(ints, 1, ints.length - 1);
            writer.closeStream();
        }
        IntIndexReader intReader = new IntIndexReader(intFile);
        try {
            assertThat(intReader.getAll()).containsExactly(ints);
            // Reads 68 values starting at index 62, up to index 130 exclusive: the end of page 0,
            // all of page 1 and the start of page 2.
            assertThat(intReader.getMany(PAGE - 2, PAGE + 4)).containsExactly(Arrays.copyOfRange(ints, PAGE - 2,
                PAGE * 2 + 2));
            // The last index lies in the partial page, so reading it checks that a short final
            // page is stored and located.
            assertThat(intReader.get(ints.length - 1)).isEqualTo(ints[ints.length - 1]);
        } finally {
            intReader.close();
        }

        File longFile = tmp.resolve("long.index").toFile();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(longFile))) {
            LongIndexWriter writer = new LongIndexWriter();
            writer.openStream(out, 0, PAGE);
            writer.addAll(longs);
            writer.closeStream();
        }
        // The reader covers the file from offset 0 through its full length, read through a
        // buffered random-access wrapper.
        LongIndexReader longReader = new LongIndexReader(
            new BufferedRandomAccessFile(new RandomAccessFile(longFile, "r")), 0, longFile.length());
        try {
            for (int i = 0; i < longs.length; i++) {
                assertThat(longReader.getValue(i)).as("index %d", i).isEqualTo(longs[i]);
            }
        } finally {
            longReader.close();
        }

        // An index with no entries reads back empty.
        File empty = tmp.resolve("empty.index").toFile();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(empty))) {
            IntIndexWriter writer = new IntIndexWriter();
            writer.openStream(out, 0, PAGE);
            writer.closeStream();
        }
        IntIndexReader emptyReader = new IntIndexReader(empty);
        try {
            assertThat(emptyReader.getAll()).isEmpty();
        } finally {
            emptyReader.close();
        }
    }

    /**
     * The parser's maps against java.util maps under random puts and removes, starting from the
     * smallest table so that it grows, with negative keys and keys that collide in the low bits.
     */
    @Test
    void mapsAndSetsBehaveLikeJavaUtil() {
        Random random = new Random(11);
        // A starting capacity of 1 forces the table to grow repeatedly during the 50 000
        // operations.
        Int2ObjectMap<int[]> ints = new Int2ObjectMap<>(int[].class, 1);
        Long2ObjectMap<String> longs = new Long2ObjectMap<>(String.class, 1);
        Map<Integer, int[]> intsExpected = new HashMap<>();
        Map<Long, String> longsExpected = new HashMap<>();
        for (int i = 0; i < 50_000; i++) {
            // Keys from -2000 to 1999, so about 4000 distinct keys repeat often, and puts
            // overwrite while removes hit existing entries.
            int intKey = random.nextInt(4000) - 2000;
            // Every long key is the base plus a multiple of 1024, so the low 10 bits are always
            // zero and keys collide in any hash that uses only those bits.
            long longKey = 0x7_f000_0000L + random.nextInt(4000) * 1024L;
            // Two calls in three are puts and one in three is a remove.
            if (random.nextInt(3) < 2) {
                int[] value = {i};
                // put returns the previous value or null; isSameAs checks it is the very array
                // stored before, not just an equal one.
                assertThat(ints.put(intKey, value)).isSameAs(intsExpected.put(intKey, value));
                assertThat(longs.put(longKey, "v" + i)).isEqualTo(longsExpected.put(longKey, "v" + i));
            } else {
                assertThat(ints.remove(intKey)).isSameAs(intsExpected.remove(intKey));
                assertThat(longs.remove(longKey)).isEqualTo(longsExpected.remove(longKey));
            }
        }
        assertThat(ints.size()).isEqualTo(intsExpected.size());
        assertThat(Arrays.stream(ints.getAllKeys()).boxed()).containsExactlyInAnyOrderElementsOf(intsExpected.keySet());
        Map<Integer, int[]> intsSeen = new HashMap<>();
        ints.forEach(intsSeen::put);
        assertThat(intsSeen).isEqualTo(intsExpected);
        Map<Long, String> longsSeen = new HashMap<>();
        longs.forEach(longsSeen::put);
        assertThat(longsSeen).isEqualTo(longsExpected);
        // Gets a key that was never stored, which must return null rather than a default value.
        assertThat(longs.get(-1)).isNull();

        // id -> position maps, and the reverse lookup from position to id
        Long2LongMap idToPosition = new Long2LongMap(1);
        Long2IntMap idToIndex = new Long2IntMap(1);
        for (long i = 0; i < 1000; i++) {
            idToPosition.put(0x7_f000_0000L + i * 16, i * 100 + 1);
            idToIndex.put(0x7_f000_0000L + i * 16, (int) i);
        }
        // Overwrites the first id with a negative value, checking that replacement works and that
        // negative ints are stored as values.
        idToIndex.put(0x7_f000_0000L, -5);
        // reverse swaps keys and values, so positions i*100+1 map back to their ids.
        Long2LongMap positionToId = idToPosition.reverse();
        assertThat(positionToId.size()).isEqualTo(1000);
        // Position 50 001 is 500*100+1, so it maps back to the id of i = 500, which is the base
        // plus 8000.
        assertThat(positionToId.get(50_001)).isEqualTo(0x7_f000_0000L + 500 * 16);
        assertThat(positionToId.get(50_000)).isNull();
        assertThat(idToIndex.get(0x7_f000_0000L)).isEqualTo(-5);
        assertThat(idToIndex.get(0x7_f000_0000L + 999 * 16)).isEqualTo(999);
        // This id lies between stored ids spaced 16 apart, so the lookup misses and returns null.
        assertThat(idToIndex.get(0x7_f000_0008L)).isNull();

        IntSet set = new IntSet(1);
        // Multiples of 3 from -3000 to 2997, which gives 2000 values.
        for (int i = -3000; i < 3000; i += 3) {
            set.add(i);
        }
        IntSet merged = new IntSet();
        assertThat(merged.add(1)).isTrue();
        assertThat(merged.add(1)).isFalse();
        merged.addAll(set);
        // 1 is not a multiple of 3, so the merge adds it to the 2000 copied values for a total of
        // 2001.
        assertThat(merged.size()).isEqualTo(2001);
        assertThat(merged.contains(-3000)).isTrue();
        assertThat(merged.contains(-2999)).isFalse();
        assertThat(merged.values()).hasSize(2001).contains(1, 2997);
        LongSet ids = new LongSet();
        // The duplicate 2L is stored once, and 1L << 35 checks a key beyond the int range.
        ids.addAll(List.of(1L << 35, 2L, 2L));
        assertThat(ids.contains(1L << 35)).isTrue();
        assertThat(ids.contains(3L)).isFalse();
    }

    /**
     * Sorted id lists turn object ids into dense indexes; rows of per-instance values are built by
     * inserting columns.
     */
    @Test
    void longListFindsSortedIdsAndInsertsColumns() {
        Random random = new Random(3);
        // Capacity 0, so the first add already has to grow the backing array.
        LongList ids = new LongList(0);
        for (int i = 0; i < 5000; i++) {
            // Ids are multiples of 8 above the base and may repeat, so getIndex can return any
            // position holding an equal value; the check compares values, not positions.
            ids.add(0x7_f000_0000L + random.nextInt(1 << 24) * 8L);
        }
        // Long.MIN_VALUE must sort to the front, which catches a comparison done by subtraction
        // that overflows.
        ids.add(Long.MIN_VALUE);
        ids.sort();
        long[] sorted = ids.getValues();
        assertThat(sorted).hasSize(5001).isSorted();
        for (int i = 0; i < sorted.length; i++) {
            assertThat(sorted[ids.getIndex(sorted[i])]).isEqualTo(sorted[i]);
        }
        // Not a multiple of 8 above the base, so it is absent, and getIndex reports a miss with a
        // negative result.
        assertThat(ids.getIndex(0x7_f000_0001L)).isNegative();
        assertThat(ids.getIndex(Long.MAX_VALUE)).isNegative();

        // Capacity 5 is filled exactly by 10 to 50, so the inserts that follow must grow the
        // array.
        LongList row = new LongList(5);
        for (long value = 10; value <= 50; value += 10) {
            row.add(value);
        }
        // Inserting at index 5, which equals the size, appends at the end.
        row.add(5, 60);
        row.add(6, 70);
        // Inserting at 0 shifts all eight values one place to the right.
        row.add(0, 1);
        assertThat(row.getValues()).containsExactly(1, 10, 20, 30, 40, 50, 60, 70);
        // replace returns the value it overwrote.
        assertThat(row.replace(2, 25)).isEqualTo(20);
        assertThat(row.get(2)).isEqualTo(25);
        // The size is 8, so index 8 is out of range for get.
        assertThatThrownBy(() -> row.get(8)).isInstanceOf(IndexOutOfBoundsException.class);
        // An insert index may equal the size, but 10 is past it and must throw.
        assertThatThrownBy(() -> row.add(10, 1)).isInstanceOf(IndexOutOfBoundsException.class);
    }

    /**
     * Index maps are stored with Java serialization and read back through the allow-list stream.
     */
    @Test
    @SuppressWarnings("unchecked")
    void structuresSurviveSerializationThroughSecureStream() throws Exception {
        // The element class given here is what the map uses to build its value array; the other
        // constructor calls also pass a capacity.
        Long2ObjectMap<LongList> histogram = new Long2ObjectMap<>(LongList.class);
        LongList row = new LongList();
        row.add(1005);
        row.add(24_120);
        histogram.put(12_811, row);
        Int2ObjectMap<IntSet> relations = new Int2ObjectMap<>(IntSet.class);
        IntSet referents = new IntSet();
        referents.add(-7);
        relations.put(42, referents);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(histogram);
            out.writeObject(relations);
        }

        // Both maps are read in the order they were written.
        try (ObjectInputStream in = new SecureObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            Long2ObjectMap<LongList> histogramRead = (Long2ObjectMap<LongList>) in.readObject();
            Int2ObjectMap<IntSet> relationsRead = (Int2ObjectMap<IntSet>) in.readObject();
            assertThat(histogramRead.get(12_811).getValues()).containsExactly(1005, 24_120);
            assertThat(relationsRead.get(42).contains(-7)).isTrue();
            // still usable: the read map grows past its table
            for (int i = 0; i < 100; i++) {
                relationsRead.put(i + 1000, new IntSet());
            }
            // The one deserialized entry plus the 100 new ones gives 101.
            assertThat(relationsRead.size()).isEqualTo(101);
            assertThat(relationsRead.get(42).contains(-7)).isTrue();
        }

        ByteArrayOutputStream other = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(other)) {
            // URI is serializable but is not one of the classes this stream accepts.
            out.writeObject(URI.create("file:/tmp"));
        }
        try (ObjectInputStream in = new SecureObjectInputStream(new ByteArrayInputStream(other.toByteArray()))) {
            // The rejected class surfaces as ClassNotFoundException when the object is read.
            assertThatThrownBy(in::readObject).isInstanceOf(ClassNotFoundException.class);
        }
    }
}
