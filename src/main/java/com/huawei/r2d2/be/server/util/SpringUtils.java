/*
 * Gives code outside Spring injection access to beans: Spring hands the context to
 * setApplicationContext when it creates this component, and the static getBean looks beans up by
 * type through it. Calling getBean before that throws a NullPointerException.
 */
package com.huawei.r2d2.be.server.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class SpringUtils implements ApplicationContextAware {
       private static ApplicationContext applicationContextCache;

       @Override
       public void setApplicationContext(ApplicationContext applicationContext) {
              applicationContextCache = applicationContext;
       }

       public static <T> T getBean(Class<? extends T> clazz) {
              return applicationContextCache.getBean(clazz);
       }
}
