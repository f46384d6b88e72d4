/*
 * Replaces Spring Boot's default error attributes with a map holding only "code", "message" and
 * "messageArgs". getErrorAttributes fills a fresh map in a fixed order: first the code from the
 * servlet error status, then the message pair. That pair comes from the unwrapped exception, from
 * validation results or from the request's error message attribute. The options argument is not
 * consulted, so default fields such as timestamp or path never appear. Being @Primary, this bean
 * is the one injected where several ErrorAttributes beans exist.
 */
package com.huawei.r2d2.be.server.auth.http;

import com.huawei.thor.profiler.util.Strings;

import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.boot.web.error.ErrorAttributeOptions;
import org.springframework.boot.webmvc.error.DefaultErrorAttributes;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;
import org.springframework.validation.BindingResult;
import org.springframework.validation.ObjectError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.WebRequest;

/**
 * default error attributes
 */
@Component
@Primary
public class ThorErrorAttributes extends DefaultErrorAttributes
{

    private static final String MESSAGE = "message";

    private static final String MESSAGE_ARGS = "messageArgs";

    @Override
    public Map<String, Object> getErrorAttributes(WebRequest webRequest, ErrorAttributeOptions options)
    {
        // LinkedHashMap keeps code ahead of message and messageArgs in the response body.
        Map<String, Object> errorAttributes = new LinkedHashMap<>();

        addCode(errorAttributes, webRequest);
        addMessageAndArgs(errorAttributes, webRequest);

        return errorAttributes;
    }

    private void addCode(Map<String, Object> errorAttributes, RequestAttributes requestAttributes)
    {
        // A missing or non-Integer status yields the fixed "JavaPerf.Common.None" code; an Integer
        // that HttpStatusEnum cannot resolve, e.g. 418, yields "JavaPerf.Common.HttpStatus 418".
        Object status = requestAttributes.getAttribute(RequestDispatcher.ERROR_STATUS_CODE, RequestAttributes.SCOPE_REQUEST);
        if (status instanceof Integer)
        {
            HttpStatusEnum.resolve((Integer)status)
                .ifPresentOrElse(httpStatus -> errorAttributes.put("code", httpStatus.getMsg()),
                    () -> errorAttributes.put("code", "JavaPerf.Common.HttpStatus " + status));
        }
        else
        {
            errorAttributes.put("code", "JavaPerf.Common.None");
        }
    }

    private void addMessageAndArgs(Map<String, Object> errorAttributes, WebRequest webRequest)
    {
        Throwable error = getError(webRequest);
        if (error != null)
        {
            // Peels ServletException wrappers so the message comes from the first non-servlet
            // cause; a ServletException without a cause is kept as is.
            while (error instanceof ServletException && error.getCause() != null)
            {
                error = error.getCause();
            }
            addErrorMsg(errorAttributes, error);
        }

        Object message = webRequest.getAttribute(RequestDispatcher.ERROR_MESSAGE, RequestAttributes.SCOPE_REQUEST);
        // The request's message wins unless it is empty and a message was already set, or the
        // error is itself a BindingResult. If error.getMessage() returned null, the map holds
        // null, so the request message or "No message available" is used instead.
        if (Strings.isEmpty(message) && errorAttributes.get(MESSAGE) != null || error instanceof BindingResult)
        {
            // Keep the message already taken from the error
            return;
        }
        message = Strings.isEmpty(message) ? "No message available" : message;
        errorAttributes.put(MESSAGE, message);
        errorAttributes.put(MESSAGE_ARGS, new Object[] {message});
    }

    private void addErrorMsg(Map<String, Object> errorAttributes, Throwable error)
    {
        obtainBindingResult(error).ifPresentOrElse(result -> {
            if (result.hasErrors())
            {
                List<ObjectError> allErrors = result.getAllErrors();
                List<Object> msgList = new ArrayList<>(allErrors.size());

                // Each validation error adds its default message, or a placeholder when that is
                // empty, so messageArgs has one entry per error while message gives only the
                // object name and the count.
                allErrors.forEach(
                    item -> msgList.add(Strings.isEmpty(item.getDefaultMessage()) ? "default Message is null" : item.getDefaultMessage()));
                errorAttributes.put(MESSAGE,
                    "Validation failed for object='" + result.getObjectName() + "'. Error count: " + result.getErrorCount());
                errorAttributes.put(MESSAGE_ARGS, msgList);
            }
            else
            {
                errorAttributes.put(MESSAGE, "No errors");
                errorAttributes.put(MESSAGE_ARGS, new String[] {"No errors"});
            }
        }, () -> {
            errorAttributes.put(MESSAGE, error.getMessage());
            errorAttributes.put(MESSAGE_ARGS, new String[] {error.getMessage()});
        });
    }

    private Optional<BindingResult> obtainBindingResult(Throwable error)
    {
        if (error instanceof BindingResult)
        {
            return Optional.of((BindingResult)error);
        }

        if (error instanceof MethodArgumentNotValidException)
        {
            return Optional.of(((MethodArgumentNotValidException)error).getBindingResult());
        }

        return Optional.empty();
    }
}
