/*
 * Builds one profiling point per servlet API, javax and then jakarta, each aimed at the
 * HttpServlet.service overload that takes an HTTP request and response and returns void. Each
 * point records the request URI, the request method and the response status as string attributes.
 */
package com.huawei.thor.profiler.profiling.strategy.helper;

import com.huawei.thor.profiler.message.ProfileCommand;
import com.huawei.thor.profiler.message.ProfilingPoint;
import com.huawei.thor.profiler.profiling.ProfiledMethodInfo;
import com.huawei.thor.profiler.profiling.strategy.ProfilingPointsStrategy;

import java.util.ArrayList;
import java.util.List;

/**
 * Servlet profiling points: HttpServlet.service of the javax and of the jakarta servlet API. The
 * request's URI and method and the response status are read after the body has run.
 */
public class ProfilingPointsServletHelper extends ProfilingPointsStrategy {
    private static final String[] SERVLET_PACKAGES = {"javax.servlet", "jakarta.servlet"};

    @Override
    public List<ProfilingPoint> getProfilingPointsList(ProfileCommand profileCommand) {
        List<ProfilingPoint> points = new ArrayList<>();
        for (String servletPackage : SERVLET_PACKAGES) {
            // Turns the package into its slash form for the method descriptor, e.g. javax.servlet
            // becomes javax/servlet/http/, so both descriptors differ only in that prefix.
            String http = servletPackage.replace('.', '/') + "/http/";
            ProfiledMethodInfo service = new ProfiledMethodInfo("service",
                "(L" + http + "HttpServletRequest;L" + http + "HttpServletResponse;)V");
            ProfilingPoint.Builder point = newClassPoint(servletPackage + ".http.HttpServlet", profileCommand);
            // The attribute expressions use $1 and $2 for the request and the response, in the
            // order the descriptor lists them.
            point.addProfiledMethods(newMethod(service).setAfterNeed(true)
                .addAttributes(attribute("url", "String.valueOf($1.getRequestURI())"))
                .addAttributes(attribute("method", "String.valueOf($1.getMethod())"))
                .addAttributes(attribute("status", "String.valueOf($2.getStatus())")));
            points.add(point.build());
        }
        return points;
    }
}
