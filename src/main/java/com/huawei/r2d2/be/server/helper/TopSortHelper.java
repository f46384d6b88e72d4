/*
 * Keeps the top records from a stream of id-to-LongList pairs, ranked by the value at position
 * index, for cursor-style paging. put buckets records by that value and then by id in nested
 * TreeMaps, holds at most maxSize of them and evicts from one end when a better record arrives.
 * getResult drains up to subLength records from that same end. A cursor of sortValBefore and
 * sortIdBefore limits put to records that come after the previous page. Instances are set up
 * through the Builder before use.
 */
package com.huawei.r2d2.be.server.helper;

import com.huawei.r2d2.be.hprof.structure.LongList;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class TopSortHelper {
    /**
     * Position in each LongList whose value ranks the record.
     */
    private int index;

    private int maxSize;

    private int subLength;

    private boolean isAsc;

    /**
     * Maps each sort value to its bucket of records keyed by id, so records with equal values are
     * ordered by id.
     */
    private TreeMap<Long, TreeMap<Integer, LongList>> result;

    /**
     * Count of stored records. It grows only below capacity; replace adds one record and removes
     * one, which keeps the count in step.
     */
    private int size;

    /**
     * Cursor from the previous page. Filtering is active unless one of the two cursor fields is
     * -1, and the no-arg constructor leaves both at 0.
     */
    private long sortValBefore;

    private int sortIdBefore;

    /**
     * Leaves index, sizes and cursor at 0 and isAsc at false until the Builder sets them.
     */
    public TopSortHelper() {
        result = new TreeMap<>();
        size = 0;
    }

    public void put(int id, LongList elements) {
        long compareVal = elements.get(index);

        // The cursor filter applies only when both cursor fields differ from -1.
        if (sortValBefore != -1 && sortIdBefore != -1) {
            if (!filterAddVal(id, compareVal)) {
                return;
            }
        }
        // Below capacity, every record that passed the filter is stored.
        if (maxSize > size) {
            add(id, elements);
            size++;
            return;
        }
        // At capacity, ascending mode keeps the smallest values: with kept keys {3, 7} and a new
        // value 5, one record under key 7 is dropped and the new one is kept. Descending mode
        // mirrors this at the lowest key.
        if (isAsc) {
            Long floor = result.lastKey();
            if (floor >= elements.get(index)) {
                replace(floor, id, elements);
            }
        } else {
            Long floor = result.firstKey();
            if (floor <= elements.get(index)) {
                replace(floor, id, elements);
            }
        }
    }

    // accepts only elements that come after the previous cursor (sortValBefore, sortIdBefore)
    private boolean filterAddVal(int id, long compareVal) {
        if (sortValBefore > compareVal && isAsc) {
            return false;
        }
        if (sortValBefore < compareVal && !isAsc) {
            return false;
        }
        // On an equal value only larger ids pass: with the ascending cursor (50, 12), value 50
        // passes for id 13 but not for id 12, and any value above 50 passes.
        return sortValBefore != compareVal || id > sortIdBefore;
    }

    public Map<Integer, LongList> getResult() {
        Map<Integer, LongList> resultMap = new HashMap<>();
        // Each pass takes one record and decrements subLength, stopping early once the map is
        // empty; both subLength and the map are used up, so a second call returns fewer records or
        // none.
        while (subLength-- > 0 && result.size() != 0) {
            if (isAsc) {
                // From a bucket with several ids, the highest id is taken in both modes.
                if (result.get(result.lastKey()).size() > 1) {
                    TreeMap<Integer, LongList> info = result.get(result.lastKey());
                    Integer key = info.lastKey();
                    LongList removeValue = info.remove(key);
                    resultMap.put(key, removeValue);
                } else {
                    TreeMap<Integer, LongList> remove = result.remove(result.lastKey());
                    Integer key = remove.lastKey();
                    resultMap.put(key, remove.get(key));
                }
            } else {
                if (result.get(result.firstKey()).size() > 1) {
                    TreeMap<Integer, LongList> info = result.get(result.firstKey());
                    Integer key = info.lastKey();
                    LongList removeValue = info.remove(key);
                    resultMap.put(key, removeValue);
                } else {
                    TreeMap<Integer, LongList> remove = result.remove(result.firstKey());
                    // A single-entry bucket has equal first and last keys, so this matches the
                    // ascending branch.
                    Integer key = remove.firstKey();
                    resultMap.put(key, remove.get(key));
                }
            }
        }
        // The returned HashMap does not keep the ranking order.
        return resultMap;
    }

    /**
     * The newcomer is added before the old bucket is read, so when both share a value the bucket
     * already holds the newcomer and its highest id is removed, which may be the newcomer itself.
     */
    private void replace(long key, int id, LongList elements) {
        add(id, elements);
        TreeMap<Integer, LongList> value = result.get(key);
        if (value.size() == 1) {
            result.remove(key);
        } else {
            value.remove(value.lastKey());
        }
    }

    private void add(int id, LongList elements) {
        // compute creates the bucket on first use, and an id already present under the same value
        // has its record overwritten.
        result.compute(elements.get(index), (key, value) -> {
            if (Objects.isNull(value)) {
                TreeMap<Integer, LongList> treeMap = new TreeMap<>();
                treeMap.put(id, elements);
                return treeMap;
            }
            value.put(id, elements);
            return value;
        });
    }

    public static class Builder {
        private final TopSortHelper build = new TopSortHelper();

        public Builder index(int index) {
            build.index = index;
            return this;
        }

        public Builder isAsc(boolean isAsc) {
            build.isAsc = isAsc;
            return this;
        }

        public Builder sortIdBefore(int sortIdBefore) {
            build.sortIdBefore = sortIdBefore;
            return this;
        }

        /**
         * With a cursor (sortValBefore not -1) capacity equals subLength; without one (-1) the
         * given maxSize is used. E.g. (100, 20, -1) keeps 100 records and returns 20, while (100,
         * 20, 57) keeps 20.
         */
        public Builder initSortAndLength(int maxSize, int subLength, long sortValBefore) {
            build.subLength = subLength;
            build.maxSize = subLength;
            build.sortValBefore = sortValBefore;
            if (sortValBefore == -1) {
                build.maxSize = maxSize;
            }
            return this;
        }

        public TopSortHelper build() {
            return build;
        }
    }

}
