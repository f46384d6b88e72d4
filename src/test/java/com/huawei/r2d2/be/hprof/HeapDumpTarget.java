/*
 * Runs as a standalone program that builds a known object graph in static fields and writes two
 * HotSpot heap dumps through HotSpotDiagnosticMXBean, changing the graph between them. The static
 * fields are the roots. LIST keeps the numbered nodes, head keeps the two-node chain, LATER keeps
 * the Extra instances, and the three reference fields hold the only paths to their referents. main
 * needs two file paths and writes them in argument order. The fixed counts and payload sizes let
 * whoever reads the dumps check exactly what each one holds.
 */
package com.huawei.r2d2.be.hprof;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.lang.management.ManagementFactory;
import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Program run in a child JVM by {@link HeapDumpJobTest}: it builds known objects and writes two
 * heap dumps, args[0] and then args[1].
 * <p>
 * First dump: {@value #NODES} nodes in a list, a head node whose next field holds a tail node, and
 * one node each held only through a soft, a weak and a phantom reference (payload sizes 10 000 to
 * 70 000 bytes tell them apart). Second dump: {@value #MORE_NODES} more nodes in the list, the
 * chain dropped, the weak and phantom referents collected, and {@value #EXTRAS} instances of a
 * class that the first dump does not have.
 */
public final class HeapDumpTarget {
    /**
     * Number of n-named nodes in the first dump; the second dump adds MORE_NODES, so the list then
     * holds 1500.
     */
    static final int NODES = 1000;

    static final int MORE_NODES = 500;

    static final int EXTRAS = 3;

    /**
     * Static root that keeps every numbered node reachable in both dumps.
     */
    static final List<Node> LIST = new ArrayList<>();

    static final ReferenceQueue<Node> QUEUE = new ReferenceQueue<>();

    /**
     * Holds the Extra instances, which are created only after the first dump.
     */
    static final List<Object> LATER = new ArrayList<>();

    /**
     * A Latin-1 string with a character beyond ASCII.
     */
    static final String LABEL = String.valueOf(new char[] {'c', 'a', 'f', '\u00e9'});

    /**
     * Only root of the head-to-tail chain; clearing it makes both nodes collectable.
     */
    static Node head;

    static SoftReference<Node> soft;

    static WeakReference<Node> weak;

    static PhantomReference<Node> phantom;

    private HeapDumpTarget() {
    }

    /**
     * Node of the test heap: three reference fields.
     */
    static final class Node {
        Node next;

        byte[] payload;

        String name;

        Node(String name, int size) {
            this.name = name;
            this.payload = new byte[size];
        }
    }

    /**
     * Class first loaded after the first dump.
     */
    static final class Extra {
        long value;
    }

    public static void main(String[] args) throws Exception {
        HotSpotDiagnosticMXBean bean = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
        for (int i = 0; i < NODES; i++) {
            LIST.add(new Node("n" + i, 100));
        }
        head = new Node("head", 10_000);
        head.next = new Node("tail", 20_000);
        soft = new SoftReference<>(new Node("softOnly", 50_000));
        System.gc();
        // Made after the collection and dumped without one, so both referents are still in the heap.
        weak = new WeakReference<>(new Node("weakOnly", 60_000));
        phantom = new PhantomReference<>(new Node("phantomOnly", 70_000), QUEUE);
        // Passing false dumps every object still in the heap, not only reachable ones, so the weak
        // and phantom referents appear even though nothing strong holds them.
        bean.dumpHeap(args[0], false);

        for (int i = 0; i < MORE_NODES; i++) {
            LIST.add(new Node("m" + i, 100));
        }
        for (int i = 0; i < EXTRAS; i++) {
            LATER.add(new Extra());
        }
        // Dropping head leaves the head and tail nodes unreachable, and the collection that
        // follows runs before the second dump is written.
        head = null;
        System.gc();
        bean.dumpHeap(args[1], false);
        // Reached only after both dumpHeap calls have returned without throwing.
        System.out.println("dumped");
    }
}
