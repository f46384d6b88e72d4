package com.huawei.r2d2.be.server.config;

import com.huawei.r2d2.be.server.auth.http.AuthenticationFilter;
import com.huawei.r2d2.be.server.auth.http.AuthenticationProvider;
import com.huawei.r2d2.be.server.auth.http.CustomerAuthenticationFailureHandler;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityCustomizer;
import org.springframework.security.config.annotation.web.configurers.CsrfConfigurer;
import org.springframework.security.config.annotation.web.configurers.HttpBasicConfigurer;
import org.springframework.security.config.annotation.web.configurers.LogoutConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.AnonymousAuthenticationFilter;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;
import org.springframework.security.web.util.matcher.OrRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.web.filter.UrlHandlerFilter;

@Configuration
@EnableWebSecurity
@EnableMethodSecurity(prePostEnabled = true, securedEnabled = true)
public class SecurityConfig {
    /**
     * Used by both the authorization rule and the filter's constructor, so adding a path here
     * changes both together; urlHandlerFilter repeats the same list and must be kept in step.
     */
    private static final RequestMatcher PROTECTED_URLS =
            new OrRequestMatcher(
                    PathPatternRequestMatcher.withDefaults().matcher("/api/**"),
                    PathPatternRequestMatcher.withDefaults().matcher("/logout"),
                    PathPatternRequestMatcher.withDefaults().matcher("/ws/**"),
                    PathPatternRequestMatcher.withDefaults().matcher("/usermanager/**"));

    private final AuthenticationProvider provider;

    public SecurityConfig(final AuthenticationProvider authenticationProvider) {
        this.provider = authenticationProvider;
    }

    @Bean
    public UrlHandlerFilter urlHandlerFilter() {
        // With wrapRequest the slash is removed inside the request seen by later filters rather
        // than by a redirect, so /api/jobs/ matches like /api/jobs.
        return UrlHandlerFilter.trailingSlashHandler("/api/**", "/logout", "/ws/**", "/usermanager/**")
                .wrapRequest()
                .build();
    }

    @Bean
    public SecurityFilterChain filterChain(HttpSecurity http) throws Exception {
        // STATELESS means no HTTP session holds the login, so every protected request is
        // authenticated afresh by the filter.
        http.sessionManagement(session -> session.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
                .exceptionHandling(exception -> {
                })
                .authenticationProvider(this.provider)
                .addFilterBefore(urlHandlerFilter(), AnonymousAuthenticationFilter.class)
                .addFilterBefore(authenticationFilter(), AnonymousAuthenticationFilter.class)
                .authorizeHttpRequests(auth -> auth.requestMatchers(PROTECTED_URLS)
                        .authenticated()
                        .anyRequest()
                        .permitAll())
                .csrf(CsrfConfigurer::disable)
                .formLogin(form -> form.failureHandler(customAuthenticationFailureHandler())
                        .disable())
                .httpBasic(HttpBasicConfigurer::disable)
                .logout(LogoutConfigurer::disable);
        return http.build();
    }

    @Bean
    public WebSecurityCustomizer webSecurityCustomizer() {
        // Ignored paths bypass the whole security filter chain, including the slash handler and
        // authentication filter.
        return web -> web.ignoring().requestMatchers("/token/**");
    }

    @Bean
    public AuthenticationFilter authenticationFilter() throws Exception {
        // Passing the same matcher restricts the filter to the protected paths, so public requests
        // never reach the provider.
        final AuthenticationFilter filter = new AuthenticationFilter(PROTECTED_URLS);
        filter.setAuthenticationManager(authenticationManager());
        filter.setAuthenticationFailureHandler(customAuthenticationFailureHandler());
        return filter;
    }

    @Bean
    public FilterRegistrationBean<AuthenticationFilter> authenticationFilterRegistration(AuthenticationFilter filter) {
        // The filter runs inside the security chain only; registered in the servlet container too,
        // it would check every token a second time.
        FilterRegistrationBean<AuthenticationFilter> registration = new FilterRegistrationBean<>(filter);
        registration.setEnabled(false);
        return registration;
    }

    @Bean
    public AuthenticationManager authenticationManager() {
        // With only one provider, any authentication type it does not support fails with
        // ProviderNotFoundException.
        return new ProviderManager(this.provider);
    }

    @Bean
    public AuthenticationFailureHandler customAuthenticationFailureHandler() {
        return new CustomerAuthenticationFailureHandler();
    }
}
