/*
 * Converts exceptions thrown by any controller into JSON ErrorBody responses with an HTTP status,
 * which is 400 in most cases. ThorException keeps its own status and error code, and
 * GuardianException gets a code made from its prefix plus its enum name in camel case. Validation,
 * credential, parsing, type-mismatch, access and multipart errors each map to a fixed code and a
 * message localized through Translator. Data-access and transaction errors, and any remaining
 * runtime exceptions, are logged and answered with a generic 400. Spring picks the handler whose
 * declared exception type is the closest match, so the RuntimeException catch-all only gets what
 * no more specific handler claims.
 */
package com.huawei.r2d2.be.server.rest;

import com.huawei.r2d2.be.server.dto.ErrorBody;
import com.huawei.r2d2.be.server.exception.ErrorCode;
import com.huawei.r2d2.be.server.exception.ResourceGuardianIdNotFoundException;
import com.huawei.r2d2.be.server.exception.ResourceNotFoundException;
import com.huawei.r2d2.be.server.exception.ThorException;
import com.huawei.r2d2.be.server.util.Translator;
import com.huawei.r2d2.be.server.websocket.event.AlarmLevelType;
import com.huawei.thor.guardian.exception.GuardianException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.ConstraintViolationException;

import java.util.Locale;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.dao.DataAccessException;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.transaction.TransactionException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.method.annotation.MethodArgumentTypeMismatchException;
import org.springframework.web.multipart.MultipartException;

@Slf4j
@ControllerAdvice
public class ResponseExceptionHandler {
    /**
     * thorExceptionHandler handle thorResourceException. ThorResourceException will have ErrorBody at return result.
     *  when front end get errorBody, it will analyse the messageArgs and find the specific message, then it will show
     * the front end message as a toast tips.
     *
     * @param httpServletRequest request context
     * @param thorHttpRequestException exception.
     * @return error body
     */
    @ExceptionHandler(ThorException.class)
    private ResponseEntity<Object> thorExceptionHandler(ThorException thorHttpRequestException,
            HttpServletRequest httpServletRequest) {
        // Defaults to ALERT for all ThorExceptions except the two not-found types below.
        AlarmLevelType alarmLevel = AlarmLevelType.ALERT;
        // Only these two not-found types, and their subclasses, are raised to STOP.
        if (thorHttpRequestException instanceof ResourceNotFoundException
                || thorHttpRequestException instanceof ResourceGuardianIdNotFoundException) {
            alarmLevel = AlarmLevelType.STOP;
        }
        // messageArgs holds the text after the first colon of the message, so "Not found:abc"
        // gives "abc". With no colon, indexOf returns -1, plus 1 is 0, and the whole message is
        // used.
        ErrorBody errorBody = ErrorBody.builder().code(thorHttpRequestException.getErrorCode().getFormatCodeStr())
                .message(thorHttpRequestException.getErrorMessage()).alarmLevel(alarmLevel).messageArgs(
                        new String[]{thorHttpRequestException.getErrorMessage().substring(
                                thorHttpRequestException.getErrorMessage().indexOf(":") + 1)}).build();
        // The status comes from the exception itself, unlike every other handler here, which all
        // use a fixed status.
        return ResponseEntity.status(thorHttpRequestException.getStatusCode())
                .contentType(MediaType.APPLICATION_JSON).body(errorBody);
    }

    /**
     * Guardian errors always answer 400. The code and message come from the exception's code enum
     * rather than from its own message.
     */
    @ExceptionHandler(GuardianException.class)
    private ResponseEntity<Object> guardianExceptionHandler(GuardianException guardianException,
            HttpServletRequest httpServletRequest) {
        // The code is the exception's prefix followed by toUpperCamel of the enum name; for
        // example, a name NODE_NOT_READY adds NodeNotReady. messageArgs applies the same
        // after-first-colon rule to the localized text.
        ErrorBody errorBody = ErrorBody.builder()
                .code(guardianException.getErrorBodyCode().concat(toUpperCamel(guardianException.getCode().name())))
                .message(Translator.toLocale(guardianException.getCode().getId()))
                .messageArgs(new String[]{Translator.toLocale(guardianException.getCode().getId())
                        .substring(Translator.toLocale(guardianException.getCode().getId()).indexOf(":") + 1)})
                .build();
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).contentType(MediaType.APPLICATION_JSON).body(errorBody);
    }

    /**
     * methodArgumentNotValidExceptionHandler handle methodArgumentNotValidException. notice: when @Validated
     * exception(when method arguments are class-format, errorCode property is default value)
     *
     * @param methodArgumentNotValidException validation exception in body.
     * @return ErrorBody error body context
     */
    @ExceptionHandler(MethodArgumentNotValidException.class)
    private ResponseEntity<Object> methodArgumentNotValidBodyExceptionHandler(
            MethodArgumentNotValidException methodArgumentNotValidException, HttpServletRequest httpServletRequest) {
        // The message takes the form fieldName:defaultMessage, using the first field error's name
        // and the text of the first error in the binding result; messageArgs is empty.
        ErrorBody errorBody = ErrorBody.builder().code("JavaPerf.Common.ArgumentCheck.ArgumentCheckFailed")
                .message(methodArgumentNotValidException.getBindingResult().getFieldError().getField()
                        .concat(":").concat(methodArgumentNotValidException.getBindingResult().getAllErrors()
                                .get(0).getDefaultMessage()))
                .messageArgs(new String[0]).build();
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).contentType(MediaType.APPLICATION_JSON).body(errorBody);
    }

    /**
     * methodArgumentNotValidExceptionHandler handle methodArgumentNotValidException. notice: when @Valid exception
     * (when method arguments are primary-format, errorCode property is default value)
     *
     * @param constraintViolationException validation exception in parameters.
     * @return ErrorBody error body context
     */
    @ExceptionHandler(ConstraintViolationException.class)
    private ResponseEntity<Object> methodArgumentNotValidExceptionHandler(
            ConstraintViolationException constraintViolationException) {
        // Only the first non-null violation is reported. If the set is empty, the message is null.
        ErrorBody errorBody = ErrorBody.builder().code("JavaPerf.Common.ArgumentCheck.ArgumentCheckFailed")
                .message(constraintViolationException.getConstraintViolations().stream().filter(Objects::nonNull)
                        .findFirst().map(cv -> {
                            // The property path is prefixed with the method and parameter names,
                            // such as method.arg.
                            String path = cv.getPropertyPath().toString();
                            // Keeps only the part after the last dot, so a path method.arg.field
                            // gives field:message. A path with no dot is kept whole, because -1 +
                            // 1 = 0.
                            return path.substring(path.lastIndexOf(".") + 1)
                                    .concat(":").concat(cv.getMessage());
                        }).orElse(null))
                .messageArgs(new String[0]).build();

        return ResponseEntity.status(HttpStatus.BAD_REQUEST).contentType(MediaType.APPLICATION_JSON).body(errorBody);
    }

    /**
     * AuthException.
     *
     * @param badex exception
     * @param httpServletRequest httpServletRequest
     * @return ResponseEntity
     */
    @ExceptionHandler(BadCredentialsException.class)
    private ResponseEntity<Object> authException(BadCredentialsException badex,
            HttpServletRequest httpServletRequest) {
        // Credential failures answer 400 with a fixed code and localized text, and nothing from
        // the exception is exposed.
        ErrorBody errorBody = ErrorBody.builder().code(ErrorCode.BAD_CREDENTIALS_EXCEPTION.getFormatCodeStr())
                .message(Translator.toLocale(ErrorCode.BAD_CREDENTIALS_EXCEPTION.getId())).messageArgs(new String[0])
                .build();

        return ResponseEntity.status(HttpStatus.BAD_REQUEST).contentType(MediaType.APPLICATION_JSON).body(errorBody);
    }

    /**
     * messageNotReadableExceptionHandler.
     *
     * @param exception           HttpMessageNotReadableException
     * @param httpServletRequest  httpServletRequest
     * @return ResponseEntity
     */
    @ExceptionHandler(HttpMessageNotReadableException.class)
    private ResponseEntity<Object> messageNotReadableExceptionHandler(
            HttpMessageNotReadableException exception,
            HttpServletRequest httpServletRequest) {
        // An unreadable or malformed request body maps to a fixed code with a 400 status.
        ErrorBody errorBody = ErrorBody.builder().code(ErrorCode.HTTP_MESSAGE_NOT_READABLE.getFormatCodeStr())
                .message(Translator.toLocale(ErrorCode.HTTP_MESSAGE_NOT_READABLE.getId())).messageArgs(new String[0])
                .build();

        return ResponseEntity.status(HttpStatus.BAD_REQUEST).contentType(MediaType.APPLICATION_JSON).body(errorBody);
    }

    /**
     * methodArgumentTypeMismatchException.
     *
     * @param exception           MethodArgumentTypeMismatchException
     * @param httpServletRequest  httpServletRequest
     * @return ResponseEntity
     */
    @ExceptionHandler(MethodArgumentTypeMismatchException.class)
    private ResponseEntity<Object> methodArgumentTypeMismatchException(
            MethodArgumentTypeMismatchException exception,
            HttpServletRequest httpServletRequest) {
        // Type-conversion failures on bound arguments, such as a non-numeric long path id, map to
        // a fixed 400 code.
        ErrorBody errorBody = ErrorBody.builder().code(ErrorCode.METHOD_ARGUMENT_TYPE_MISMATCH.getFormatCodeStr())
                .message(Translator.toLocale(ErrorCode.METHOD_ARGUMENT_TYPE_MISMATCH.getId()))
                .messageArgs(new String[0]).build();

        return ResponseEntity.status(HttpStatus.BAD_REQUEST).contentType(MediaType.APPLICATION_JSON).body(errorBody);
    }

    /**
     * accessDeniedExceptionHandler.
     *
     * @param exception           AccessDeniedException
     * @param httpServletRequest  httpServletRequest
     * @return ResponseEntity
     */
    @ExceptionHandler(AccessDeniedException.class)
    private ResponseEntity<Object> accessDeniedExceptionHandler(AccessDeniedException exception,
            HttpServletRequest httpServletRequest) {
        // This is the only handler here that answers 403.
        ErrorBody errorBody = ErrorBody.builder().code(ErrorCode.FORBIDDEN.getFormatCodeStr())
                .message(Translator.toLocale(ErrorCode.FORBIDDEN.getId())).messageArgs(new String[0]).build();

        return ResponseEntity.status(HttpStatus.FORBIDDEN).contentType(MediaType.APPLICATION_JSON).body(errorBody);
    }

    /**
     * multipartExceptionHandler.
     *
     * @param exception           MultipartException
     * @param request  httpServletRequest
     * @return ResponseEntity
     */
    @ExceptionHandler(MultipartException.class)
    private ResponseEntity<Object> multipartExceptionHandler(MultipartException exception,
            HttpServletRequest request) {
        // Every MultipartException maps to the WORKING_SPACE_INSUFFICIENT code, whatever its
        // cause.
        ErrorBody errorBody = ErrorBody.builder().code(ErrorCode.WORKING_SPACE_INSUFFICIENT.getFormatCodeStr())
                .message(Translator.toLocale(ErrorCode.WORKING_SPACE_INSUFFICIENT.getId())).messageArgs(new String[0])
                .build();

        return ResponseEntity.status(HttpStatus.BAD_REQUEST).contentType(MediaType.APPLICATION_JSON).body(errorBody);
    }

    /**
     * unhandExceptionHandlerSql will capture the unhand sql exception and report to frontend, but will not break off.
     *
     * @param ex the param of DataAccessException
     * @param request HttpServletRequest
     * @return ResponseEntity
     */
    @ExceptionHandler({DataAccessException.class, TransactionException.class})
    private ResponseEntity<Object> unhandExceptionHandlerSql(RuntimeException ex,
            HttpServletRequest request) {
        // Logs the request object and the full stack trace, then returns only a localized generic
        // message to the client.
        log.error("[Critical] unhand exception. request : {}. stack trace :", request, ex);
        // The code is the literal text BAD_REQUEST, and messageArgs is left unset.
        ErrorBody errorBody = ErrorBody.builder().code(HttpStatus.BAD_REQUEST.name())
                .message(Translator.toLocale(ErrorCode.EXCEPTION_SQL_CRITICAL_ERROR.getId())).build();
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).contentType(MediaType.APPLICATION_JSON).body(errorBody);
    }

    /**
     * unhandExceptionHandler will capture the unhand exception and report to frontend, but will not break off.
     *
     * @param ex the param of unhand runtime exception
     * @param request HttpServletRequest
     * @return ResponseEntity
     */
    @ExceptionHandler(RuntimeException.class)
    private ResponseEntity<Object> unhandExceptionHandler(RuntimeException ex,
            HttpServletRequest request) {
        // Exceptions listed in hasHandler are rethrown rather than turned into a 400 body here, so
        // they are left to other handling.
        if (hasHandler(ex)) {
            throw ex;
        }
        // Anything reaching here is logged with its stack trace. This includes the
        // NullPointerException and NumberFormatException thrown by RecordRestApi's parameter
        // parsing.
        log.error("unhand exception. request : {}. stack trace :", request, ex);
        // Both code and message are the literal BAD_REQUEST, so no exception detail reaches the
        // client.
        ErrorBody errorBody = ErrorBody.builder().code(HttpStatus.BAD_REQUEST.name()).message(
                HttpStatus.BAD_REQUEST.name()).build();
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).contentType(MediaType.APPLICATION_JSON).body(errorBody);
    }

    /**
     * Returns true for the exception families this advice does not convert in the catch-all. Most
     * of them also have their own handlers above, which Spring prefers as the closer match.
     */
    private <R extends RuntimeException> boolean hasHandler(R ex) {
        return ex instanceof AuthenticationException || ex instanceof HttpMessageNotReadableException
                || ex instanceof AccessDeniedException
                || ex instanceof MultipartException;
    }

    /**
     * Converts an underscore-separated name to upper camel case; for example, NODE__NOT_READY
     * gives NodeNotReady, because empty pieces from a double underscore are skipped. An empty name
     * gives an empty string.
     */
    private String toUpperCamel(String name) {
        StringBuilder stringBuilder = new StringBuilder();
        String[] strings = name.split("_");
        for (String str : strings) {
            if (!str.isEmpty()) {
                // Locale.ENGLISH makes the case mapping independent of the server's default
                // locale; under Turkish, for example, "i" would otherwise uppercase to a dotted
                // "İ".
                stringBuilder.append(str.substring(0, 1).toUpperCase(Locale.ENGLISH));
                stringBuilder.append(str.substring(1).toLowerCase(Locale.ENGLISH));
            }
        }
        return stringBuilder.toString();
    }
}
