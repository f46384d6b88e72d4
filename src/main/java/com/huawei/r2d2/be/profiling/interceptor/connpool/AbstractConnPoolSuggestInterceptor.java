package com.huawei.r2d2.be.profiling.interceptor.connpool;

import com.huawei.r2d2.be.profiling.interceptor.Interceptor;
import com.huawei.r2d2.be.profiling.pool.ConnectionPoolEnum;
import com.huawei.r2d2.be.profiling.pool.PoolConfigs;
import com.huawei.r2d2.be.profiling.suggest.SuggestionDetail;
import com.huawei.r2d2.be.profiling.suggest.SuggestionQueue;
import com.huawei.r2d2.be.server.util.LocaleUtil;
import com.huawei.r2d2.be.server.util.Translator;
import com.huawei.thor.profiler.message.ProfileEvent;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

/**
 * Chain of responsibility to handle pool configuration items suggestion
 **/
@Slf4j
public abstract class AbstractConnPoolSuggestInterceptor implements Interceptor<ProfileEvent> {
    /**
     * sample statistics interval list size
     */
    protected static final int SAMPLE_SIZE = 50;
    /**
     * expected histogram count
     */
    protected static final int REGION_SIZE = 10;
    /**
     * mapping for different type of pool and configuration
     */
    private static final Map<ConnectionPoolEnum, HashMap<PoolConfigs, String>> CONFIGS = new HashMap<>();
    private final DecimalFormat doubleFormat = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
    /**
     * Keys are the exact lower-case names reported in the poolType attribute; any other spelling
     * maps to null.
     */
    private final HashMap<String, ConnectionPoolEnum> nameMap = new HashMap<String, ConnectionPoolEnum>() {
        {
            this.put("hikari", ConnectionPoolEnum.HIKARI);
            this.put("c3p0", ConnectionPoolEnum.C3P0);
            this.put("dbcp", ConnectionPoolEnum.DBCP);
            this.put("druid", ConnectionPoolEnum.DRUID);
        }
    };

    static {
        CONFIGS.put(ConnectionPoolEnum.HIKARI, new HashMap<PoolConfigs, String>() {
            {
                this.put(PoolConfigs.MINIMUM_IDLE, "minimumIdle");
                this.put(PoolConfigs.IDLE_TIMEOUT, "idleTimeout");
            }
        });
        CONFIGS.put(ConnectionPoolEnum.DBCP, new HashMap<PoolConfigs, String>() {
            {
                this.put(PoolConfigs.MINIMUM_IDLE, "minIdle");
                this.put(PoolConfigs.IDLE_TIMEOUT, "minEvictableIdleTimeMillis");
            }
        });
        CONFIGS.put(ConnectionPoolEnum.DRUID, new HashMap<PoolConfigs, String>() {
            {
                this.put(PoolConfigs.MINIMUM_IDLE, "minIdle");
                this.put(PoolConfigs.IDLE_TIMEOUT, "minEvictableIdleTimeMillis");
            }
        });
        CONFIGS.put(ConnectionPoolEnum.C3P0, new HashMap<PoolConfigs, String>() {
            {
                this.put(PoolConfigs.MINIMUM_IDLE, "minPoolSize");
                this.put(PoolConfigs.IDLE_TIMEOUT, "maxIdleTime");
            }
        });
    }

    /**
     * convert pool name, pool information reported with char sequence, need to convert
     *
     * @param name original name get from message
     * @return pool type
     */
    protected ConnectionPoolEnum convertName(String name) {
        return this.nameMap.get(name);
    }

    /**
     * send suggest item to suggestion queue
     *
     * @param uuid jvm id
     * @param suggestionDetail suggestion item
     */
    public void sendSuggest(String uuid, SuggestionDetail suggestionDetail) {
        SuggestionQueue.getInstance().addSuggest(uuid, suggestionDetail);
    }

    /**
     * get configuration item name
     *
     * @return configuration item name
     */
    protected abstract PoolConfigs configItemName();

    /**
     * get {@link com.huawei.r2d2.be.profiling.pool.PoolConfigs} value
     *
     * @param type connection pool type
     * @return {@link com.huawei.r2d2.be.profiling.pool.PoolConfigs} value
     */
    protected String getConfigKey(ConnectionPoolEnum type) {
        // Type must be one of the pools registered in CONFIGS; any other, including null, has no
        // entry and this line throws NullPointerException.
        return CONFIGS.get(type).get(this.configItemName());
    }

    /**
     * need to give a suggestion
     *
     * @param expected statistics expected
     * @param stored actual value
     * @return {@code true} if need suggestion, otherwise return {@code false}
     */
    protected boolean needSuggest(double expected, String stored) {
        long actualVal;
        try {
            // A stored value that isn't a plain integer, such as "20.0" or null, ends with no
            // suggestion.
            actualVal = Long.parseLong(stored);
        } catch (NumberFormatException e) {
            return false;
        }
        // Divides the smaller value by the larger and suggests when the ratio is at most 0.5. For
        // example, expected 40 with stored "100" gives 0.4 and a suggestion; expected 60 gives 0.6
        // and none.
        if (expected < actualVal) {
            if (actualVal == 0) {
                throw new IllegalStateException("actualVal mustn't be equal to 0");
            }
            return expected / actualVal <= 0.5;
        } else {
            if (Math.abs(expected) < 1e-10) {
                throw new IllegalStateException("expected mustn't be equal to 0");
            }
            return actualVal / expected <= 0.5;
        }
    }

    /**
     * do statistics and send suggestion
     *
     * @param intervalList sample list
     * @param uuid jvm id
     * @param type connection pool type
     * @param stored stored value
     */
    protected void doStatisticsAndSuggest(List<Long> intervalList, String uuid, String type, String stored) {
        // intervalList must not be empty, or Collections.min and max throw NoSuchElementException.
        final long min = Collections.min(intervalList);
        final long max = Collections.max(intervalList);
        final Map<Scope, Counter> statistics = this.statistics(intervalList, min, max);
        final double expected = this.calcExpected(statistics);
        if (this.needSuggest(expected, stored)) {
            // Title and description fall back to empty text when no profiling locale is known for
            // the jvm.
            this.sendSuggest(uuid,
                    SuggestionDetail.builder()
                            .label(SuggestionDetail.LABEL_CONNECTION_POOL)
                            .uiType(SuggestionDetail.UI_TYPE_CHART)
                            .title(this.obtainTitle(uuid).orElse(""))
                            .subLabel(type)
                            .potentialStuff(Collections.singletonList(this.obtainSuggestDesc(uuid).orElse("")))
                            .suggestion(this.suggestDetail(statistics, min)).build());
        }
    }

    /**
     * obtain localized suggestion title
     *
     * @param jvmId jvm id
     * @return suggestion title
     */
    private Optional<String> obtainTitle(String jvmId) {
        return Optional.ofNullable(LocaleUtil.getProfilingLocale(jvmId)).map(
                language -> Translator.toLocale("suggestion.title.connection.pool.config", Collections.emptyList(),
                        language));
    }

    /**
     * get description for different suggest item
     *
     * @param jvmId jvm id
     * @return description Optional
     */
    private Optional<String> obtainSuggestDesc(String jvmId) {
        final PoolConfigs item = this.configItemName();
        String descDetailId = "";
        switch (item) {
            case IDLE_TIMEOUT:
                descDetailId = "profiling.suggest.connection.pool.idleTime";
                break;
            case MINIMUM_IDLE:
                descDetailId = "profiling.suggest.connection.pool.minIdle";
                break;
            default:
                break;
        }
        String finalDescDetailId = descDetailId;
        return Optional.ofNullable(LocaleUtil.getProfilingLocale(jvmId))
                .map(language -> Translator.toLocale("profiling.suggest.common",
                        Collections.singletonList(
                                Translator.toLocale(finalDescDetailId, Collections.emptyList(), language)),
                        language));
    }

    /**
     * make suggestion contents
     *
     * @param statistics histogram with sample interval
     * @param min minimum value of sample interval
     * @return suggestion contents
     */
    private String suggestDetail(Map<Scope, Counter> statistics, long min) {
        // Renders each hit bucket as "(begin, end]:probability;", with entries in HashMap order
        // rather than by range.
        final BigDecimal decimalMin = new BigDecimal(min);
        final StringBuilder suggest = new StringBuilder();
        final Counter beginHitCounter = new Counter();
        // Several buckets can start at min when the range is under ten units, because bucket
        // bounds are rounded to whole numbers.
        statistics.keySet().forEach(scope -> {
            if (BigDecimal.valueOf(scope.getBegin()).compareTo(decimalMin) == 0) {
                beginHitCounter.increase();
            }
        });
        for (Map.Entry<Scope, Counter> entry : statistics.entrySet()) {
            log.info("key: {}, value: {}", entry.getKey(), entry.getValue());
            final double begin = entry.getKey().getBegin();
            final BigDecimal decimalBegin = new BigDecimal(String.valueOf(begin));
            boolean hasClose = false;
            if (decimalBegin.compareTo(decimalMin) == 0) {
                // A bucket starting at min must include min. It is closed when it is the only one
                // starting there, or when it is the [min, min] bucket among several.
                hasClose = beginHitCounter.getCount() <= 1
                        || decimalBegin.compareTo(BigDecimal.valueOf(entry.getKey().getEnd())) == 0;
            }
            String region = entry.getKey().toString(hasClose);
            suggest.append(region).append(":").append(entry.getValue().getProbability()).append(";");
        }
        return suggest.toString();
    }

    /**
     * make statistics with samples and return histogram
     *
     * @param samples sample values
     * @param min minimum value of samples
     * @param max maximum value of samples
     * @return histogram with sample intervals
     */
    private Map<Scope, Counter> statistics(List<Long> samples, long min, long max) {
        log.info("intervalList: {}", samples);
        // Ten equal-width buckets with bounds rounded to whole numbers; the last ends exactly at
        // max, so every sample lands in one. For example, min 3 and max 58 give width 5.5 and
        // bounds 3, 9, 14, 20, ..., 53, 58.
        double len = ((max - min) / ((double) REGION_SIZE));
        final Scope[] scopes = new Scope[REGION_SIZE];
        for (int i = 0; i < scopes.length; i++) {
            if (i == (REGION_SIZE - 1)) {
                scopes[i] = new Scope(this.formatDoubleWithRound(min + i * len), max);
                continue;
            }
            scopes[i] = new Scope(this.formatDoubleWithRound(min + i * len),
                    this.formatDoubleWithRound(min + (i + 1) * len));
        }
        // only buckets hit by at least one sample are added
        final Map<Scope, Counter> map = new HashMap<>(REGION_SIZE);
        // Each sample counts in the first bucket whose end is at least the sample. Buckets with
        // equal bounds are equal keys and share one counter.
        for (Long aLong : samples) {
            for (Scope scope : scopes) {
                if (aLong <= scope.getEnd()) {
                    final Counter counter = map.computeIfAbsent(scope, key -> new Counter());
                    counter.increase();
                    break;
                }
            }
        }
        for (Map.Entry<Scope, Counter> entry : map.entrySet()) {
            entry.getValue().calcProb(samples.size());
        }
        return map;
    }

    /**
     * calculate statistics expected
     *
     * @param map histogram with sample intervals
     * @return expected value
     */
    private double calcExpected(Map<Scope, Counter> map) {
        // Weights each bucket's upper end by its probability. For example, end 10 at 0.6 and end
        // 20 at 0.4 give 14.0.
        final List<Double> expectedPer = map.keySet()
                .stream()
                .map(key -> key.getEnd() * map.get(key).getProbability())
                .collect(Collectors.toList());
        double expected = 0;
        for (Double aDouble : expectedPer) {
            expected += aDouble;
        }
        return this.formatDouble(expected);
    }

    /**
     * limits double with 2 digits decimal
     *
     * @param source original value
     * @return formatted value
     */
    private double formatDouble(double source) {
        try {
            // Keeps two decimals using DecimalFormat's default HALF_EVEN rounding; 0 is returned
            // when the text can't be parsed back.
            return Double.parseDouble(doubleFormat.format(source));
        } catch (NumberFormatException e) {
            log.warn("format double failed, source: {}", source);
        }
        return 0D;
    }

    /**
     * limits double with 2 digits decimal then round
     *
     * @param source original value
     * @return formatted value
     */
    private double formatDoubleWithRound(double source) {
        try {
            double res = Double.parseDouble(doubleFormat.format(source));
            // Rounds to a whole number after the two-decimal step; Math.round sends .5 up, so 8.5
            // becomes 9.
            return Math.round(res);
        } catch (NumberFormatException e) {
            log.warn("format double failed, source: {}", source);
        }
        return 0D;
    }

    /**
     * Scope key of statistics histogram
     */
    private class Scope {
        private final double begin;
        private final double end;

        Scope(double begin, double end) {
            this.begin = begin;
            this.end = end;
        }

        public double getEnd() {
            return this.end;
        }

        public double getBegin() {
            return this.begin;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            Scope scope = (Scope) obj;
            return Double.compare(scope.begin, begin) == 0 && Double.compare(scope.end, end) == 0;
        }

        @Override
        public int hashCode() {
            return Objects.hash(begin, end);
        }

        public String toString(boolean hasClose) {
            if (hasClose) {
                return "[" + this.begin + ", " + end + "]";
            }
            return "(" + this.begin + ", " + end + "]";
        }
    }

    /**
     * Counter value of statistics histogram
     */
    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    private class Counter {
        /**
         * sample count of each sample interval
         */
        private int count;
        /**
         * probability of a sample locates in sample interval
         */
        private double probability;

        /**
         * increase count
         */
        public void increase() {
            this.count++;
        }

        /**
         * calculates the probability of sample count
         *
         * @param total sample count
         */
        public void calcProb(double total) {
            // Total must be positive. Probability is count over total at two decimals, so 7 of 50
            // gives 0.14.
            if (total <= 0) {
                throw new IllegalArgumentException("total can't be less than zero");
            }
            this.probability = AbstractConnPoolSuggestInterceptor.this.formatDouble(this.count / total);
        }
    }
}
