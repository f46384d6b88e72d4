/*
 * Runs on the executor thread before each inbound STOMP message is handled. The message first goes
 * to the injected WebSocketExecutorChannelHandle; then, when the destination header is a string,
 * the thread's locale is set from the Accept-Language native header and saved per JVM or record id
 * for some commands. Finally a DiscCheckInterceptor, fed with DiscMonitor usage and the listed
 * start commands, decides whether to refuse the command; a refused message returns null and is not
 * handled.
 */
package com.huawei.r2d2.be.server.config;

import com.huawei.r2d2.be.server.entity.DiscUsage;
import com.huawei.r2d2.be.server.monitor.DiscCheckInterceptor;
import com.huawei.r2d2.be.server.monitor.DiscMonitor;
import com.huawei.r2d2.be.server.util.LocaleUtil;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContext;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.i18n.SimpleLocaleContext;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.support.ExecutorChannelInterceptor;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class WebSocketExecutorChannelInterceptor implements ExecutorChannelInterceptor {
    /**
     * Commands refused when disk space is short, supplied to the check through rejectedRequests().
     */
    private static final String[] CMD_EXCEPT_QUERY_AND_REMOVE = {"start-profile", "start-instrument"};
    private static final Message<?> NULL_MESSAGE = null;

    @Autowired
    private DiscMonitor discMonitor;

    @Autowired
    private WebSocketExecutorChannelHandle webSocketExecutorChannelHandle;

    private final DiscCheckInterceptor discCheckInterceptor = new DiscCheckInterceptor() {
        @Override
        public String[] rejectedRequests() {
            return CMD_EXCEPT_QUERY_AND_REMOVE;
        }

        @Override
        public DiscUsage currentDiscUsage() {
            return discMonitor.getUsage();
        }
    };

    @Override
    public Message<?> beforeHandle(Message<?> message, MessageChannel channel, MessageHandler handler) {
        webSocketExecutorChannelHandle.beforeHandle(message);
        final Object simpDestinationObj = message.getHeaders().get(SimpMessageHeaderAccessor.DESTINATION_HEADER);
        if (simpDestinationObj instanceof String) {
            String cmd = (String) simpDestinationObj;
            putCurrentLocalToMap(message, cmd);
            if (discCheckInterceptor.onIntercept(cmd, null)) {
                final DiscUsage usage = discMonitor.getUsage();
                // Example: a 10240 MB partition with 10000 MB used is logged as 240 MB left.
                String spaceLeft = String.valueOf(
                        usage.getPartitionTotalInMegabyte() - usage.getPartitionUsedInMegabyte());
                log.error("failed to transact msg: {}, because of insufficient space(only {}MB left)",
                        message.getHeaders(), spaceLeft);
                return NULL_MESSAGE;
            }
        }
        return message;
    }

    private void putCurrentLocalToMap(Message<?> message, String cmd) {
        // requireNonNull throws if the message carries no nativeHeaders map.
        Object acceptLanguage = Objects.requireNonNull(message.getHeaders().get("nativeHeaders", Map.class))
                .get("Accept-Language");
        Locale locale = LocaleContextHolder.getLocale();
        if (acceptLanguage instanceof List) {
            String languageType = ((List<?>) acceptLanguage).get(0).toString();
            // Only the first Accept-Language value counts: anything containing "zh" selects
            // Locale.CHINA and any other value Locale.US, while a message without the header keeps
            // the current locale.
            locale = languageType.contains("zh") ? Locale.CHINA : Locale.US;
        }
        LocaleContext localeContext = new SimpleLocaleContext(locale);
        // false keeps the locale on this thread only, so child threads don't inherit it.
        LocaleContextHolder.setLocaleContext(localeContext, false);

        if (cmd.contains("connect-pool-suggest")) {
            // Example: "/cmd/jvms/42/connect-pool-suggest" yields the JVM id "42".
            String jvm = cmd.split("jvms/")[1].split("/")[0];
            LocaleUtil.addProfilingLocale(jvm, locale);
        }

        if (cmd.contains("/suggestion") && cmd.contains("records/")) {
            // Example: "/cmd/records/9/suggestion" yields the record id "9".
            String recordId = cmd.split("records/")[1].split("/")[0];
            LocaleUtil.addSamplingLocale(recordId, locale);
        }
    }
}
