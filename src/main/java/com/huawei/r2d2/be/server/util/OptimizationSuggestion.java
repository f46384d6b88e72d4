package com.huawei.r2d2.be.server.util;

import java.util.Locale;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * optimization suggestion
 */
public class OptimizationSuggestion {
    private Locale locale;

    public OptimizationSuggestion(Locale locale) {
        // A null locale falls back to the current thread's LocaleContextHolder locale at
        // construction time.
        this.locale = locale == null ? LocaleContextHolder.getLocale() : locale;
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * get message
     *
     * @param code code
     * @return message
     */
    public String getValue(String code) {
        return Translator.toLocale(code, locale);
    }

    /**
     * get message
     *
     * @param code code
     * @param args parameters
     * @return message
     */
    public String getValue(String code, Object... args) {
        // Formatting uses Locale.ENGLISH regardless of the message locale, so %,d renders 1234 as
        // "1,234".
        return String.format(Locale.ENGLISH, Translator.toLocale(code, locale), args);
    }
}
