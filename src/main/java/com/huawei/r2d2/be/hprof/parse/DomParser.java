/*
 * Computes the immediate dominator of every node with the Lengauer-Tarjan method, over nodes
 * numbered 1..num in depth-first order with node 1 as the root. The caller supplies the
 * depth-first tree parents and the two numbering maps; each node's neighbours are read through
 * OutBoundIndexReader from files in the given directory. parse first sets up the semidominator and
 * union-find arrays. It then walks nodes from the highest number down to find semidominators and
 * provisional dominators, and finally corrects the provisional dominators in increasing order.
 * clear then drops the arrays and closes the reader, so each instance serves one parse call; the
 * listener is polled between phases.
 */
package com.huawei.r2d2.be.hprof.parse;

import com.huawei.r2d2.be.hprof.listener.HprofParserListener;
import com.huawei.r2d2.be.hprof.persist.impl.OutBoundIndexReader;
import com.huawei.r2d2.be.hprof.structure.Int2ObjectMap;
import com.huawei.r2d2.be.hprof.structure.IntList;

import java.io.IOException;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

/**
 * 剖析支配树.
 *
 */
@Slf4j
public class DomParser {
    /**
     * 有向图总个数.
     */
    private int size;

    /**
     * 保存每个节点的父节点.
     */
    private int[] father;

    /**
     * 最终结果支配树.
     */
    private int[] iDom;

    /**
     * 每个节点的半支配点.
     */
    private int[] subDom;

    /**
     * 并查集中每个节点的上级节点.
     */
    private int[] findArray;

    /**
     * 并查集路径上半支配点最小的节点.
     */
    private int[] subDomPre;

    /**
     * 每个深度优先编号对应的对象编号.
     */
    private int[] dfn2Index;

    /**
     * 每个对象的深度优先编号.
     */
    private int[] index2Dfn;

    /**
     * 并查集查找时使用的栈.
     */
    private IntList findHomeParam;

    /**
     * 读取各个可达节点的数据.
     */
    private OutBoundIndexReader outBoundIndexReader;

    /**
     * 监听.
     */
    private HprofParserListener listener;

    /**
     * Index 0 is unused, so arrays get num + 1 slots for node numbers 1..num.
     */
    public DomParser(int num, int[] dfn2Index, int[] index2Dfn, String dirPath, HprofParserListener listener) {
        this.size = num + 1;
        this.iDom = new int[size];
        this.subDom = new int[size];
        this.findArray = new int[size];
        this.subDomPre = new int[size];
        this.dfn2Index = dfn2Index;
        this.index2Dfn = index2Dfn;
        this.outBoundIndexReader = new OutBoundIndexReader(32, dirPath);
        this.findHomeParam = new IntList(1024);
        this.listener = listener;
    }

    /**
     * Iterative find with path compression, using findHomeParam as an explicit stack instead of
     * recursion. It first pushes ancestors until it reaches a node that is its own set root. It
     * then pops them nearest-root first, points each at the root, and takes over its old parent's
     * subDomPre when that has a smaller semidominator. This way the minimum propagates down the
     * whole path.
     */
    private int findHomeByLoop(int index) {
        int result = -1;
        findHomeParam.add(index);
        while (findHomeParam.size() > 0) {
            int tmpIndex = findHomeParam.get(findHomeParam.size() - 1);
            if (result == -1) {
                if (findArray[tmpIndex] == tmpIndex) {
                    result = tmpIndex;
                    findHomeParam.removeLast();
                    continue;
                }
                findHomeParam.add(findArray[tmpIndex]);
            } else {
                // 已获得根节点，压缩路径并更新路径上的最小值
                int tmp = findArray[tmpIndex];
                findArray[tmpIndex] = result;
                if (subDom[subDomPre[tmp]] < subDom[subDomPre[tmpIndex]]) {
                    subDomPre[tmpIndex] = subDomPre[tmp];
                }
                findHomeParam.removeLast();
            }
        }
        findHomeParam.clear();
        return result;
    }

    /**
     * Returns the node with the smallest semidominator on the path from the given node up to its
     * set root, after compressing that path.
     */
    private int getHome(int from) {
        findHomeByLoop(from);
        return subDomPre[from];
    }

    public int[] parse(int[] father) throws IOException {
        try {
            this.father = father;
            // Each node starts as its own semidominator, its own set and its own path minimum.
            // iDom starts at 0, which remains the root's value because node 1 is never processed.
            for (int i = 1; i < size; i++) {
                subDom[i] = i;
                iDom[i] = 0;
                findArray[i] = subDomPre[i] = i;
            }
            HprofParserListener.isCanceled(listener);
            getIDom();
            // The returned array survives clear in finally, because the return value is taken
            // before clear nulls the field.
            return iDom;
        } finally {
            clear();
        }
    }

    /**
     * 获得支配树相关信息.
     *
     * @throws IOException 异常信息
     */
    private void getIDom() throws IOException {
        // Buckets keyed by semidominator. Each bucket is decided and removed when the walk links a
        // child of that key.
        Int2ObjectMap<IntList> subDomCollectMap = new Int2ObjectMap<>(IntList.class);
        // 按深度优先编号从后往前处理
        for (int i = size - 1; i >= 2; i--) {
            int tmp = i;
            eachCheckMin(tmp);
            // 检测是否存在对应的子树集合
            IntList subDomCollect = subDomCollectMap.get(subDom[tmp]);
            if (Objects.isNull(subDomCollect)) {
                subDomCollect = new IntList();
                subDomCollectMap.put(subDom[tmp], subDomCollect);
            }
            subDomCollect.add(tmp);
            // 倒推
            findArray[tmp] = father[tmp];
            tmp = father[tmp];

            // 检测以前是否存在对应的子树集合
            IntList tagSubDomCollect = subDomCollectMap.get(tmp);
            if (!Objects.isNull(tagSubDomCollect)) {
                for (int j = 0; j < tagSubDomCollect.size(); j++) {
                    // 路径上半支配点最小的节点的半支配点为父节点时，父节点即为支配点；否则先暂记，后续修正
                    int minSemiDomNode = getHome(tagSubDomCollect.get(j));
                    if (subDom[minSemiDomNode] == tmp) {
                        // 当前支配点为共同父节点
                        iDom[tagSubDomCollect.get(j)] = tmp;
                    } else {
                        // 暂记为路径上半支配点最小的节点
                        iDom[tagSubDomCollect.get(j)] = minSemiDomNode;
                    }
                }
                // Removing the bucket stops its nodes from being decided again when another child
                // of the same parent is processed.
                subDomCollectMap.remove(tmp);
            }
        }
        HprofParserListener.isCanceled(listener);
        // 修正暂记的支配点
        // 解决算法中如果存在半支配点的半支配点为其子节点时出错的情况。
        log.info("iDom resolve step 1");
        // Ascending order ensures iDom[iDom[i]] is already final, since a provisional dominator is
        // a tree ancestor with a smaller number. For example, if node 7 was provisionally given
        // node 5 and node 5's final dominator is 3, node 7 gets 3.
        for (int i = 2; i < size; i++) {
            if (subDom[i] != iDom[i]) {
                iDom[i] = iDom[iDom[i]];
            }
        }
        HprofParserListener.isCanceled(listener);
    }

    /**
     * Lowers the node's semidominator to the smallest semidominator on each listed neighbour's
     * forest path. Neighbours with depth-first number -1 were never reached and are skipped, and a
     * null entry leaves the node's own number in place.
     */
    private void eachCheckMin(int tmp) throws IOException {
        int[] read = outBoundIndexReader.read(dfn2Index[tmp]);
        if (read == null) {
            return;
        }
        for (int index : read) {
            if (index2Dfn[index] != -1) {
                subDom[tmp] = Math.min(subDom[tmp], subDom[getHome(index2Dfn[index])]);
            }
        }
    }

    /**
     * 支配树解析完成后，清理资源.
     */
    public void clear() throws IOException {
        // Only the working arrays are dropped; dfn2Index and index2Dfn, which were passed in, are
        // left as they are.
        father = null;
        findHomeParam = null;
        iDom = null;
        subDom = null;
        findArray = null;
        subDomPre = null;
        outBoundIndexReader.close();
    }
}
