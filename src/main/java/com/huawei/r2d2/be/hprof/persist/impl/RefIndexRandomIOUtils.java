/*
 * Builds a forward reference index keyed by positions in index2Id, and at the same time builds a
 * reversed index through OutBoundIndexWriter. First, entries are written through either write
 * overload. Then closeWriter closes and rebuilds the outbound writer and turns the forward writer
 * into a reader. After that, readValue can be used, and closeReader releases the reader.
 * closeWriter drops index2Id, so write has to come before it, and readValue only works after
 * closeWriter has succeeded.
 */
package com.huawei.r2d2.be.hprof.persist.impl;

import com.huawei.r2d2.be.hprof.persist.IOClose;
import com.huawei.r2d2.be.hprof.structure.IntList;
import com.huawei.r2d2.be.hprof.structure.LongList;

import java.io.IOException;
import java.util.Objects;

import lombok.Getter;

/**
 * wrap the one-to-many index writer and one-to-many index reader
 */
public class RefIndexRandomIOUtils implements IOClose {
    /**
     * Holds one entry slot per position in index2Id. closeWriter turns it into indexReader.
     */
    private One2ManyWriter indexWriter;

    /**
     * Stays null until closeWriter succeeds, and is set back to null by closeReader.
     */
    private One2ManyReader indexReader;

    /**
     * Translates object ids into dense int positions through getIndex.
     */
    private LongList index2Id;

    /**
     * The Lombok getter exposes this writer; closeWriter closes and rebuilds the same instance.
     */
    @Getter
    private OutBoundIndexWriter outBoundIndexWriter;

    /**
     * Write Constructor Methods
     *
     * @param dirPath  The index file is saved in a directory on the disk
     * @param fileName index file name
     * @param index2Id index to objectId list
     * @throws IOException IOE
     */
    public RefIndexRandomIOUtils(String dirPath, String fileName, LongList index2Id) throws IOException {
        this.index2Id = index2Id;
        // The forward index has exactly one entry slot per id in index2Id.
        indexWriter = new One2ManyWriter(dirPath, fileName, index2Id.size());
        // Every edge written to the forward index is also recorded reversed here (target to
        // source).
        outBoundIndexWriter = new OutBoundIndexWriter(32, dirPath);
    }

    /**
     * write multi value index for id
     *
     * @param id        objectId
     * @param valueList objectId LongList
     * @throws IOException IOE
     */
    public void write(long id, LongList valueList) throws IOException {
        // Ids are stored by their position in index2Id, not as raw object ids.
        int index = index2Id.getIndex(id);
        // The list is sized for every value up front. Ids that get dropped simply leave spare
        // capacity.
        IntList saveValue = new IntList(valueList.size() + 1);
        for (int i = 0; i < valueList.size(); i++) {
            // Each referenced object id is translated into its position before it is stored.
            int saveIndex = index2Id.getIndex(valueList.get(i));
            // Referenced ids missing from index2Id (negative index) are dropped from both the
            // forward and the reversed index.
            if (saveIndex >= 0) {
                saveValue.add(saveIndex);
                // Reversed direction: the referenced entry points back to the writer of this edge.
                outBoundIndexWriter.write(saveIndex, index);
            }
        }
        // The forward entry is written once, after the loop, and holds only the kept positions.
        // For example, values [A, X, B] where X is unknown store [iA, iB] and add the reversed
        // edges iA→index and iB→index.
        indexWriter.write(index, saveValue);
    }

    /**
     * write multi value index for id
     *
     * @param id         objectId
     * @param valueArray index array
     * @throws IOException IOE
     */
    public void write(long id, int[] valueArray) throws IOException {
        int index = index2Id.getIndex(id);
        // Unlike the LongList variant, values are taken as indices already and are neither looked
        // up nor filtered.
        indexWriter.write(index, valueArray);
        // Every value gets its reversed edge, in array order.
        for (int i = 0; i < valueArray.length; i++) {
            outBoundIndexWriter.write(valueArray[i], index);
        }
    }

    /**
     * get Value from sorted index
     *
     * @param index IndexId
     * @return ParentId
     * @throws IOException IOE
     */
    public int[] readValue(int index) throws IOException {
        // indexReader is only created by closeWriter.
        return indexReader.getValue(index);
    }

    @Override
    public void closeWriter() throws IOException {
        // index2Id doubles as the "still writing" flag. It is cleared in finally, so a second call
        // does nothing even after a failure.
        if (Objects.isNull(index2Id)) {
            return;
        }
        try {
            // The outbound writer is closed and rebuilt before the forward reader is created. If
            // either step throws, indexReader stays null.
            outBoundIndexWriter.close();
            outBoundIndexWriter.reBuild();
            indexReader = indexWriter.closeWriter();
        } finally {
            index2Id = null;
        }
    }

    @Override
    public void closeReader() throws IOException {
        // A second call, or a call before closeWriter has made a reader, does nothing.
        if (Objects.isNull(indexReader)) {
            return;
        }
        try {
            indexReader.close();
        } finally {
            // The reference is cleared even when close throws, so the reader is never closed
            // twice.
            indexReader = null;
        }
    }
}
