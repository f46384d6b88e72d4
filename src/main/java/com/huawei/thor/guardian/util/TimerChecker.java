package com.huawei.thor.guardian.util;

/**
 * One round of a timed check run by {@link TimesUpTask}.
 *
 * @param <T> result of a round
 */
@FunctionalInterface
public interface TimerChecker<T> {
    /**
     * run one check.
     *
     * @param checks number of checks of this round
     * @param limit  remaining rounds
     * @return check result
     */
    T check(long checks, long limit);
}
