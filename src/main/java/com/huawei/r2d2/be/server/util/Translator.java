package com.huawei.r2d2.be.server.util;

import java.util.List;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;

/**
 * Translator工具调用国际化消息
 *
 */
@Component
public class Translator {
    /**
     * Spring sets this static field when it builds the bean. Before that, every static toLocale
     * call throws NullPointerException.
     */
    private static MessageSource messageSource;

    @Autowired
    Translator(MessageSource messageSource) {
        Translator.messageSource = messageSource;
    }

    /**
     * 根据消息键值获取消息，主要用于系统提示
     * 使用LocaleContextHolder.getLocale()获取locale
     *
     * @param code 消息键值
     * @return 获取国际化翻译值
     */
    public static String toLocale(String code) {
        // MessageSource throws NoSuchMessageException for an unknown code, since no default
        // message is given.
        return messageSource.getMessage(code, null, LocaleContextHolder.getLocale());
    }

    /**
     * 根据消息键值和参数 获取消息主要用于系统提示
     * 使用LocaleContextHolder.getLocale()获取locale
     *
     * @param code 消息键值
     * @param args 参数数组
     * @return 获取国际化翻译值
     */
    public static String toLocale(String code, List<?> args) {
        // Arguments are not passed to MessageSource. They are applied with String.format, so the
        // message needs %s-style placeholders, not {0}. Numbers are formatted in English style
        // whatever the message locale.
        String result = messageSource.getMessage(code, null, LocaleContextHolder.getLocale());

        // With null or empty args the raw text is returned and % sequences stay as written.
        if (args != null && !args.isEmpty()) {
            return String.format(Locale.ENGLISH, result, args.toArray());
        }

        return result;
    }

    /**
     * 取得本地化消息
     *
     * @param code   消息键值
     * @param locale 本地化敏感信息
     * @return 获取国际化翻译值
     */
    public static String toLocale(String code, Locale locale) {
        return messageSource.getMessage(code, null, locale);
    }

    /**
     * 根据消息键值和参数 获取消息主要用于系统提示
     *
     * @param code         消息键值
     * @param args         参数数组
     * @param languageType 本地化语言
     * @return 获取国际化翻译值
     */
    public static String toLocale(String code, List<?> args, Locale languageType) {
        // Same rules as the two-argument variant: String.format placeholders and English number
        // formatting.
        String result = messageSource.getMessage(code, null, languageType);

        if (args != null && !args.isEmpty()) {
            return String.format(Locale.ENGLISH, result, args.toArray());
        }

        return result;
    }

}
