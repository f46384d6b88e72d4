/*
 * Customizes Spring MVC by adding the storage interceptor to handler requests and by making bean
 * validation look up its messages in the application's MessageSource, so constraint messages can
 * be translated. Because of @EnableWebMvc, this class takes over MVC setup from Spring Boot's MVC
 * auto-configuration.
 */
package com.huawei.r2d2.be.server.config;

import com.huawei.r2d2.be.server.monitor.StorageInterceptor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Configuration;
import org.springframework.validation.Validator;
import org.springframework.validation.beanvalidation.LocalValidatorFactoryBean;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
@EnableWebMvc
public class CustomWebMvcConfig implements WebMvcConfigurer {
  @Autowired private StorageInterceptor storageInterceptor;

  @Autowired private MessageSource messageSource;

  @Override
  public void addInterceptors(InterceptorRegistry registry) {
    // No path patterns are given, so the interceptor runs for every mapped request.
    registry.addInterceptor(this.storageInterceptor);
  }

  @Override
  public Validator getValidator() {
    LocalValidatorFactoryBean validator = new LocalValidatorFactoryBean();
    // Message keys in constraint annotations are resolved from messageSource instead of the
    // validator's default bundle.
    validator.setValidationMessageSource(messageSource);
    return validator;
  }
}
