/*
 * Wraps each method annotated with AuditLog so that every call, whether it returns or throws,
 * leaves one audit entry through AuditLogService. Before the method runs, log fills the ${...}
 * placeholders of the annotation's expression from the call's arguments. After the method runs,
 * placeholders starting with @return are filled from the result. parse scans the template for both
 * passes, and getFieldRecursively with getField walks the dotted paths by reflection. A finally
 * block then takes the client IP and token either from WebSocketConfig or from the current HTTP
 * request, depending on the annotation's type.
 */
package com.huawei.r2d2.be.server.auth.annotation;

import com.huawei.r2d2.be.server.config.WebSocketConfig;
import com.huawei.r2d2.be.server.service.AuditLogService;
import com.huawei.r2d2.be.server.websocket.event.ResponseEvent;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.util.StringUtil;

import lombok.extern.slf4j.Slf4j;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

/**
 * Aspect that writes an audit log entry for methods annotated with AuditLog
 */
@Aspect
@Component
@Slf4j
public class AuditLogAspect {
    /**
     * Default value for unknown audit information
     */
    private static final String UNKNOWN = "Unknown";
    /**
     * Returned instead of a field value when the operation is ADD_LIMITATION or UPDATE_LIMITATION
     * and the path cannot be resolved; every other operation gets UNKNOWN.
     */
    private static final String NO_CHANGE = "No change";
    /**
     * Group 1 is the text between ${ and the first }, so "${user.id}" yields "user.id"; braces
     * cannot nest, and "${}" yields an empty expression.
     */
    private static final Pattern FORMAT_STR = Pattern.compile("\\$\\{([^}]*)\\}");
    /**
     * Spring injects a proxy that resolves to the request bound to the current thread, so this
     * singleton aspect reads the request being served.
     */
    private HttpServletRequest request;
    private AuditLogService auditLogService;
    private WebSocketConfig webSocketConfig;

    public AuditLogAspect(HttpServletRequest request, AuditLogService auditLogService, WebSocketConfig webSocketConfig) {
        this.request = request;
        this.auditLogService = auditLogService;
        this.webSocketConfig = webSocketConfig;
    }

    /**
     * log
     *
     * @param joinPoint joinPoint
     * @return Object
     * @throws Throwable Throwable
     */
    @Around(value = "@annotation(AuditLog)")
    public Object log(ProceedingJoinPoint joinPoint) throws Throwable {
        // Only method join points are handled; anything else reaches the IllegalArgumentException
        // at the end.
        if (joinPoint.getSignature() instanceof MethodSignature) {
            MethodSignature signature = (MethodSignature) joinPoint.getSignature();
            AuditLog annotation = signature.getMethod().getAnnotation(AuditLog.class);
            // Argument placeholders are resolved before proceed, so the entry shows fields as
            // passed in, not as the method may leave them; @return placeholders stay in the text
            // for the second pass.
            String resource = parseParameter(annotation.value(), annotation.expression(), joinPoint);
            boolean isSucceed = false;
            try {
                Object result = joinPoint.proceed();
                // A call counts as successful for a 2xx ResponseEntity, a ResponseEvent in state
                // SUCCESS, or any other value including null; a thrown exception always counts as
                // failure.
                if (result instanceof ResponseEntity<?>) {
                    isSucceed = ((ResponseEntity<?>) result).getStatusCode().is2xxSuccessful();
                } else if (result instanceof ResponseEvent) {
                    isSucceed = ((ResponseEvent) result).getState() == ResponseEvent.State.SUCCESS;
                } else {
                    isSucceed = true;
                }
                // Fills the remaining @return placeholders; with a null result they become UNKNOWN
                // or NO_CHANGE.
                resource = parseReturn(resource, result, annotation.value());
                return result;
            } catch (Exception e) {
                isSucceed = false;
                // With no result, every @return placeholder becomes UNKNOWN or NO_CHANGE. A
                // Throwable that is not an Exception skips this block, so its entry is written as
                // failed with the @return placeholders left as written.
                resource = parseReturn(resource, null, annotation.value());
                throw e;
            } finally {
                // Runs on success and failure alike, so the entry is written before the result is
                // returned or the exception rethrown; "ws" matches in any letter case.
                if (StringUtil.equalsIgnoreCaseAndEmpty(annotation.type(), "ws")) {
                    auditLogService.createLog(webSocketConfig.getClientIp(),
                            annotation.value().name(),
                            resource,
                            isSucceed,
                            webSocketConfig.getWsToken());
                } else {
                    String contentType = request.getContentType();
                    log.info("rest operation log save start! the param is {}", resource);
                    String tk = "";
                    // The comparison is exact, so a form post whose content type carries a charset
                    // suffix takes the token from the Authorization header instead of the jwt
                    // parameter.
                    if ("application/x-www-form-urlencoded".equals(contentType)) {
                        tk = request.getParameter("jwt");
                    } else {
                        tk = request.getHeader("Authorization");
                    }
                    auditLogService.createLog(auditLogService.getIpAddress(request), annotation.value()
                        .name(), resource, isSucceed, tk);
                }
            }
        }
        throw new IllegalArgumentException("annotation used in wrong place. only support method");
    }

    private boolean isInput(String expression) {
        return !isOutput(expression);
    }

    private boolean isOutput(String expression) {
        return expression.startsWith("@return");
    }

    /**
     * Binds the join point into the resolver that parse calls once for each argument placeholder.
     */
    private String parseParameter(AuditOperations value, String formatStr, ProceedingJoinPoint joinPoint) {
        return parse(formatStr, this::isInput, (expression) -> {
            try {
                return parseParameter(joinPoint, value, expression);
            } catch (IllegalAccessException e) {
                log.error("wrong expression when save log info. expression: {}", expression);
                return formatStr;
            }
        });
    }

    private <T> String parseReturn(String formatStr, T object, AuditOperations value) {
        return parse(formatStr, this::isOutput, (expression) -> {
            try {
                String[] path = expression.split("\\.");
                return getFieldRecursively(object, path, value);
            } catch (IllegalAccessException e) {
                log.error("wrong expression when save log info. expression : {}. stack trace : ", expression, e);
                return formatStr;
            }
        });
    }

    private String parse(String formatStr, Predicate<String> predicate, UnaryOperator<String> function) {
        Matcher matcher = FORMAT_STR.matcher(formatStr);
        StringBuilder builder = new StringBuilder();
        int preEnd = 0;
        while (matcher.find()) {
            // Appends the literal text between the previous match and this one before the
            // placeholder's replacement.
            builder.append(formatStr, preEnd, matcher.start());
            preEnd = matcher.end();
            if (predicate.test(matcher.group(1))) {
                builder.append(function.apply(matcher.group(1)));
            } else {
                builder.append(matcher.group());
            }
        }
        // Adds any text after the last placeholder; a template with no placeholders comes back
        // unchanged, and an empty one yields "".
        if (preEnd < formatStr.length()) {
            builder.append(formatStr, preEnd, formatStr.length());
        }
        return builder.toString();
    }

    /**
     * Picks the argument whose parameter name equals the first path element, then walks the rest
     * of the path on it; for "order.id" on parameters (String name, Order order), it takes
     * argument index 1 and reads its id field.
     */
    private String parseParameter(ProceedingJoinPoint joinPoint, AuditOperations value, String expression)
            throws IllegalAccessException {
        MethodSignature signature = null;
        if (joinPoint.getSignature() instanceof MethodSignature) {
            signature = (MethodSignature) joinPoint.getSignature();
        }
        // An empty expression, such as one from "${}", contributes an empty string to the entry.
        if (signature == null || expression == null || expression.length() == 0) {
            return expression;
        }
        String[] parameterNames = signature.getParameterNames();
        // Without parameter names, the bare expression text (without ${}) becomes the logged text.
        if (parameterNames == null) {
            return expression;
        }
        int position = -1;
        String[] path = expression.split("\\.");
        for (int idx = 0; idx < parameterNames.length; idx++) {
            if (parameterNames[idx].equals(path[0])) {
                position = idx;
            }
        }
        // An unknown parameter name also leaves the bare expression text in the entry.
        if (position == -1) {
            log.error("wrong expression when save log info. expression: " + " {}", expression);
            return expression;
        }
        List<?> args = Arrays.asList(joinPoint.getArgs());
        return getFieldRecursively(args.get(position), path, value);
    }

    private <T> String getFieldRecursively(T target, String[] path, AuditOperations value)
            throws IllegalAccessException {
        if (target == null) {
            if (AuditOperations.ADD_LIMITATION.equals(value) || AuditOperations.UPDATE_LIMITATION.equals(value)) {
                return NO_CHANGE;
            } else {
                return UNKNOWN;
            }
        }
        Optional<Object> object = Optional.ofNullable(target);
        for (int i = 1; i < path.length; i++) {
            object = getField(object, path[i]);
            if (object.isEmpty()) {
                if (AuditOperations.ADD_LIMITATION.equals(value) || AuditOperations.UPDATE_LIMITATION.equals(value)) {
                    return NO_CHANGE;
                } else {
                    return UNKNOWN;
                }
            }
        }
        // A Long[] is joined with commas, e.g. {3, 7} gives "3,7" and an empty array gives ""; any
        // other value uses its toString.
        if (object.get() instanceof Long[]) {
            Long[] temp = (Long[]) object.get();
            StringBuilder returnStr = new StringBuilder();
            for (int i = 0; i < temp.length; i++) {
                returnStr.append(temp[i]).append(",");
            }
            return returnStr.length() == 0 ? "" : returnStr.substring(0, returnStr.length() - 1);
        } else {
            return object.get().toString();
        }
    }

    /**
     * Searches the runtime class, then each superclass up to but not including Object, for a
     * declared field of that name, and lifts access checks on it; a missing field and a field
     * holding null both give an empty Optional.
     */
    private Optional<Object> getField(Optional<Object> object, String fieldName) throws IllegalAccessException {
        if (object.isPresent()) {
            Object temp = object.get();
            Class<?> clazz = temp.getClass();
            while (!clazz.equals(Object.class)) {
                try {
                    Field field = clazz.getDeclaredField(fieldName);
                    field.setAccessible(true);
                    return Optional.ofNullable(field.get(temp));
                } catch (NoSuchFieldException e) {
                    clazz = clazz.getSuperclass();
                }
            }
        }
        return Optional.empty();
    }
}
