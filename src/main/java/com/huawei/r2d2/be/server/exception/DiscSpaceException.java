/*
 * Reports insufficient disc space as HTTP 507 and builds its user-facing text only when
 * getErrorMessage is called, from a DiscUsage snapshot. The alarm bit flags from DiscMonitor are
 * tested in a fixed order: a working-directory alarm takes precedence over a partition alarm. With
 * neither bit set, the text falls back to an HTTP reason phrase.
 */
package com.huawei.r2d2.be.server.exception;

import com.huawei.r2d2.be.server.entity.DiscUsage;
import com.huawei.r2d2.be.server.monitor.DiscMonitor;
import com.huawei.r2d2.be.server.util.Translator;

import java.util.Arrays;
import java.util.Locale;

import org.springframework.http.HttpStatus;

public class DiscSpaceException extends ThorException {

    private static final long serialVersionUID = -5793203370539359034L;

    /**
     * Must be non-null by the time getErrorMessage runs, since it is dereferenced without a check.
     */
    private DiscUsage usage;

    public DiscSpaceException(DiscUsage usage) {
        super(HttpStatus.INSUFFICIENT_STORAGE, ErrorCode.DISC_SPACE_INSUFFICIENT_ERROR, null);
        this.usage = usage;
    }

    @Override
    public String getErrorMessage() {
        if ((usage.getAlarmStatus() & DiscMonitor.ALARM_FLAG_WORKING_DIR) != 0) {
            // Converts soft usage from megabytes to gigabytes with one decimal place. Locale.ROOT
            // keeps the decimal point a dot, so 2560 MB gives "2.5".
            String used = String.format(Locale.ROOT,
                "%.1f", usage.getSoftUsedInMegabyte() / 1024.0);
            return Translator.toLocale(
                ErrorCode.WORKING_SPACE_INSUFFICIENT_ERROR.getId(), Arrays.asList(used));
        } else if ((usage.getAlarmStatus() & DiscMonitor.ALARM_FLAG_PARTITION) != 0) {
            // Free partition space is total minus used, in megabytes; for example, 10240 total and
            // 9216 used leave 1024.
            String left = String.valueOf(
                usage.getPartitionTotalInMegabyte() - usage.getPartitionUsedInMegabyte());
            return Translator.toLocale(
                ErrorCode.DISC_SPACE_INSUFFICIENT_ERROR.getId(), Arrays.asList(left));
        } else {
            // Uses the status's own reason phrase when one is set, and otherwise the 500 reason
            // phrase.
            if (getStatusCode() != null) {
                return getStatusCode().getReasonPhrase();
            }
            return HttpStatus.INTERNAL_SERVER_ERROR.getReasonPhrase();
        }
    }
}
