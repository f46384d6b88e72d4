/*
 * Runs forever as a profiling target. Each pass calls outer, which runs inner's sqrt and sin loop
 * over 20000 values and then leaf's cbrt loop twice: once from inner with 20000 and once from
 * outer with 10000. It then runs mix's integer hash loop over 2000000 values and sleeps 5 ms.
 */
package com.huawei.r2d2.be.profiling;

/**
 * The target JVM of {@link HotspotJobsIT}: it keeps one thread busy in a known call chain
 * (outer, inner, leaf) and in a loop of its own code (mix), with short sleeps in between.
 */
public final class HotspotJobsTarget {
    /**
     * Every pass adds its results to this volatile field, so the loops' results are always used.
     */
    private static volatile double sink;

    private HotspotJobsTarget() {
    }

    public static void main(String[] args) throws InterruptedException {
        while (true) {
            // The double sum of outer is added to mix's long. The long is widened to double, so
            // precision loss is irrelevant; only the work matters.
            sink += outer(20000) + mix(2000000);
            Thread.sleep(5);
        }
    }

    static double outer(int count) {
        return inner(count) + leaf(count / 2);
    }

    static double inner(int count) {
        double sum = 0;
        for (int i = 0; i < count; i++) {
            sum += Math.sqrt(i) * Math.sin(i);
        }
        return sum + leaf(count);
    }

    static long mix(int count) {
        long hash = 17;
        for (int i = 0; i < count; i++) {
            hash = hash * 31 + i;
        }
        return hash;
    }

    static double leaf(int count) {
        double sum = 0;
        for (int i = 0; i < count; i++) {
            sum += Math.cbrt(i);
        }
        return sum;
    }
}
