/*
 * Rewrites one configured class with Javassist as it is loaded, so that its selected methods and
 * constructors create, fill and commit a MethodTraceEvent. transform checks the class name and
 * class loader, loads the incoming bytes into a ClassPool and passes the CtClass to instrument,
 * which runs instrumentMethods and then instrumentConstructors. The injected code is built as
 * source strings: buildProfilerEnvInfo writes the shared setup calls, the start and commit
 * builders wrap them, and inflateAttributes/handleAttribute add attribute calls. Every snippet
 * reads the profiling point, event type, threshold and stack depth fields set at construction.
 */
package com.huawei.thor.profiler.agent;

import com.huawei.thor.profiler.message.Attribute;
import com.huawei.thor.profiler.message.ProfileType;
import com.huawei.thor.profiler.message.ProfiledConstructor;
import com.huawei.thor.profiler.message.ProfiledMethod;
import com.huawei.thor.profiler.message.ProfilingPoint;
import com.huawei.thor.profiler.util.InstrumentHelper;
import com.huawei.thor.profiler.util.LogUtil;
import com.huawei.thor.profiler.util.Strings;

import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javassist.ByteArrayClassPath;
import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtMethod;
import javassist.LoaderClassPath;
import javassist.NotFoundException;
import javassist.bytecode.Descriptor;
import javassist.bytecode.MethodInfo;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Lombok generates a constructor taking the six instance fields in declaration order, plus getters
 * and setters; the static fields are not part of it.
 */
@AllArgsConstructor
@Data
public class ProfilingPointTransform implements ClassFileTransformer {
    private static final Logger log = Logger.getLogger(ProfilingPointTransform.class.getName());

    /**
     * Used both to look up the event class in the ClassPool and as the type name written into the
     * generated source.
     */
    private static final String EVENT_CLASS_CANONICAL_NAME = MethodTraceEvent.class.getCanonicalName();

    private static final String EVENT_TYPE_CLASS_CANONICAL_NAME = TraceEventType.class.getCanonicalName();

    /**
     * Separates the generated statements; it does not change how Javassist compiles them.
     */
    private static final String LINE_SEPARATOR = System.lineSeparator();

    private ProfilingPoint profilingPoint;

    /**
     * May be null, in which case no setType call is generated.
     */
    private TraceEventType eventType;

    /**
     * A null value selects classes defined by the bootstrap loader, which the JVM reports as a
     * null loader.
     */
    private ClassLoader targetClassLoader;

    /**
     * Written into the generated code as a long literal, for example 500 becomes
     * setThreshold(500L).
     */
    private long threshold;

    private ProfileType profileType;

    private long stackDepthNum;

    static {
        LogUtil.resetLogger(log, ProfilingPointTransform.class);
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
        ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        byte[] byteCode = classfileBuffer;
        // replace profiling point class name
        String finalTargetClassName = this.profilingPoint.getClassName().replaceAll("\\.", "/");
        if (!className.equals(finalTargetClassName)) {
            return classfileBuffer;
        }
        // Instrumentation happens only when both loaders are null or the loader equals the target;
        // otherwise byteCode still holds the original buffer and is returned as is.
        if ((loader == null && targetClassLoader == null) || (loader != null && loader.equals(targetClassLoader))) {
            try {
                ClassPool cp = ClassPool.getDefault();
                if (loader != null) {
                    // Lets Javassist resolve the event class and other referenced types through
                    // the loader that is defining the class.
                    cp.appendClassPath(new LoaderClassPath(loader));
                }
                // Puts the bytes being loaded at the front of the search path, so cp.get returns
                // this definition rather than another copy of the class on the path.
                cp.insertClassPath(new ByteArrayClassPath(this.profilingPoint.getClassName(), classfileBuffer));
                CtClass cc = cp.get(this.profilingPoint.getClassName());
                CtClass eventClass = cp.get(EVENT_CLASS_CANONICAL_NAME);
                instrument(eventClass, cc);
                byteCode = cc.toBytecode();
                // Detaching removes the class from the shared pool, so a later transform of the
                // same name builds it again from its new bytes.
                cc.detach();
            } catch (NotFoundException | CannotCompileException | IOException e) {
                log.warning("failed to transform profiling point. e.getMessage : " + e.getMessage());
                log.fine("failed to transform profiling point. stack trace : " + e);
                return classfileBuffer;
            }
        }
        return byteCode;
    }

    /**
     * Selects whether the constructor-specific ignore-filter rule in buildProfilerEnvInfo applies.
     */
    private enum MethodType {
        CONSTRUCTOR, MEMBER
    }

    /**
     * Produces the setup code followed by begin(); for example with "thor_event" it yields
     * thor_event = new ...MethodTraceEvent(); then the setters, then thor_event.begin();. When
     * hasLocalVariable is true the type name is prefixed so the snippet declares its own variable.
     */
    private String createStartEventStatements(CtMethod method, ProfiledMethod profiledMethod, String eventVariableName,
        boolean hasLocalVariable) {
        Objects.requireNonNull(eventVariableName, "event variable name must not be empty.");
        StringBuilder buffer = new StringBuilder();
        // If the current section has local variable definition, that will cause un-compilable errors.
        if (hasLocalVariable) {
            buffer.append(EVENT_CLASS_CANONICAL_NAME).append(" ");
        }
        buildProfilerEnvInfo(method, profiledMethod, eventVariableName, buffer, MethodType.MEMBER);
        buffer.append(eventVariableName);
        buffer.append(".begin();").append(LINE_SEPARATOR);
        return buffer.toString();
    }

    /**
     * Configure the analytics environment information of the CTClass
     */
    private <T> void buildProfilerEnvInfo(CtBehavior behavior, T profiledBehavior, String eventVariableName,
        StringBuilder buffer, MethodType methodType) {
        // event = new com.huawei.thor.profiler.agent.MethodTraceEvent();
        InstrumentHelper.methodInvoke(buffer, eventVariableName, " = " + "new ", EVENT_CLASS_CANONICAL_NAME, "();");

        // event.setClazz("com.huawei.test.JavaSQLDriverTest");
        InstrumentHelper.methodInvoke(buffer, eventVariableName, ".setClazz(\"", profilingPoint.getClassName(), "\");");

        // event.setMethod("test(java.lang.Object,java.util.Map)");
        InstrumentHelper.methodInvoke(buffer, eventVariableName, ".setMethod(\"",
                behavior.getName() + Descriptor.toString(behavior.getSignature()), "\");");

        // event.setThreshold(0L);
        InstrumentHelper.methodInvoke(buffer, eventVariableName, ".setThreshold(", String.valueOf(threshold), "L);");

        // event.setStackDepthNum(0);
        InstrumentHelper.methodInvoke(buffer, eventVariableName, ".setStackDepthNum(", String.valueOf(stackDepthNum),
                ");");

        // Constructors get setIgnoreFilter(true) unless their descriptor is one of the socket
        // forms; methods take the value from their configuration further down.
        if (methodType == MethodType.CONSTRUCTOR && !isSocketMethod(behavior.getSignature())) {
            // Constructors skip filter evaluation, except socket constructors
            InstrumentHelper.methodInvoke(buffer, eventVariableName, ".setIgnoreFilter(", String.valueOf(true), ");");
        }

        // event.setType(1);
        if (eventType != null) {
            // "eventType" may be null
            InstrumentHelper.methodInvoke(buffer, eventVariableName, ".setType(", String.valueOf(eventType.getValue()),
                    ");");
        }
        // Stays empty unless the profiled behavior is a ProfiledConstructor or ProfiledMethod that
        // carries an attribute list.
        List<Attribute> attributes = Collections.emptyList();
        boolean isAfterNeed = false;
        if (profiledBehavior instanceof ProfiledConstructor) {
            ProfiledConstructor profiledConstructor = (ProfiledConstructor)profiledBehavior;
            attributes = profiledConstructor.getAttributesList();
        }

        if (profiledBehavior instanceof ProfiledMethod) {
            ProfiledMethod profiledMethod = (ProfiledMethod)profiledBehavior;
            isAfterNeed = profiledMethod.getAfterNeed();
            attributes = profiledMethod.getAttributesList();
            // event.setIgnoreFilter(true);
            InstrumentHelper.methodInvoke(buffer, eventVariableName, ".setIgnoreFilter(",
                    String.valueOf(profiledMethod.getIgnoreFilter()), ");");
            if (Strings.isNotEmpty(profiledMethod.getExtKey())) {
                InstrumentHelper.methodInvoke(buffer, eventVariableName, ".setExtKey(\"", profiledMethod.getExtKey(),
                        "\");");
            }
        }
        // With afterNeed set, attributes are skipped here and emitted by
        // createCommitEventStatements instead, so their expressions are evaluated at method exit.
        if (!isAfterNeed) {
            inflateAttributes(eventVariableName, buffer, attributes);
        }

        // Adds a call that records stack traces on the event when the profiling point enables it.
        if (profilingPoint.getStackTraceSwitch()) {
            InstrumentHelper.methodInvoke(buffer, eventVariableName, ".addStackTraces();", "", "");
        }
    }

    /**
     * Emits setProfilingStartTime, then after-attributes if requested, then one commit form, and
     * finally a rethrow when building the catch handler.
     */
    private String createCommitEventStatements(ProfiledMethod profiledMethod, String eventVariableName,
        boolean isRethrowException) {
        Objects.requireNonNull(eventVariableName, "event variable name must not be empty.");
        StringBuilder buffer = new StringBuilder(LINE_SEPARATOR);
        buffer.append(eventVariableName).append(".setProfilingStartTime();").append(LINE_SEPARATOR);
        if (profiledMethod.getAfterNeed()) {
            inflateAttributes(eventVariableName, buffer, profiledMethod.getAttributesList());
        }
        // Customized content replaces the commit call entirely, in both the normal and the catch
        // path, but only when it is enabled and non-empty.
        if (profiledMethod.getCustomizeCommit() && Strings.isNotEmpty(profiledMethod.getCustomizedCommitContent())) {
            buffer.append(profiledMethod.getCustomizedCommitContent()).append(LINE_SEPARATOR);
        } else if (isRethrowException) {
            // A catch handler has no return value ($_), so its event is committed without one.
            buffer.append(eventVariableName).append(".commit();").append(LINE_SEPARATOR);
        } else {
            // The ($w) cast makes Javassist box a primitive return value, so commit always
            // receives an Object.
            buffer.append("Object res = ($w)$_;").append(LINE_SEPARATOR);
            buffer.append(eventVariableName).append(".commit(res);").append(LINE_SEPARATOR);
        }
        // Rethrowing the caught Throwable keeps the method's exceptional behavior; it is emitted
        // even after customized commit content.
        if (isRethrowException) {
            buffer.append("throw $e;").append(LINE_SEPARATOR);
        }
        return buffer.toString();
    }

    /**
     * A null or empty list emits nothing.
     */
    private void inflateAttributes(String eventVariableName, StringBuilder buffer, List<Attribute> attributes) {
        if (attributes == null || attributes.isEmpty()) {
            return;
        }
        // event.addAttribute(varParam)
        // event.addExtAttribute(varParam)
        // varParam -> "attrName", attrValue
        // event.addParameter("mapKey", "paramKey", paramValue);
        attributes.forEach(attribute -> {
            handleAttribute(eventVariableName, buffer, attribute);
            // Each nested entry becomes addParameter with the two keys quoted and the value
            // inserted raw as source, e.g. key "h", paramKey "id", value "$1" gives
            // event.addParameter("h", "id", $1);.
            attribute.getMapMap().forEach((key, map) -> {
                map.getValMap().forEach((paramKey, paramValue) -> {
                    String strKey = "\"" + key + "\"";
                    String strParamKey = "\"" + paramKey + "\"";
                    InstrumentHelper.multiParamsMethodInvoke(buffer, eventVariableName, ".addParameter(", ");",
                        Arrays.asList(strKey, strParamKey, paramValue));
                });
            });
        });
    }

    /**
     * event.addAttribute(varParam)
     * event.addExtAttribute(varParam)
     * varParam -> "attrName", attrValue
     */
    private void handleAttribute(String eventVariableName, StringBuilder buffer, Attribute attribute) {
        // The value is a source expression; if it is empty the attribute name itself is used as
        // the expression. For name "sql" and value "$1" this emits event.addAttribute("sql", $1);.
        String express = attribute.getValue();
        String attrValue = Strings.isNotEmpty(express) ? express : attribute.getName();
        String param = "\"" + attribute.getName() + "\", " + attrValue;
        // A null value emits nothing, whereas an empty value still emits a call using the name as
        // the expression.
        if (express != null) {
            if (attribute.getIsExtAttribute()) {
                InstrumentHelper.methodInvoke(buffer, eventVariableName, ".addExtAttribute(", param, ");");
            } else {
                InstrumentHelper.methodInvoke(buffer, eventVariableName, ".addAttribute(", param, ");");
            }
        }
    }

    /**
     * Instrument the profiled constructors
     * @param constructors       List of constructors for the current CTClass
     * @param eventClass    Event main class for analytics
     */
    private void instrumentConstructors(List<CtConstructor> constructors, CtClass eventClass) {
        // A null constructor list in the configuration leaves every constructor untouched.
        List<ProfiledConstructor> profiledConstructors = this.profilingPoint.getProfiledConstructorsList();
        if (Objects.isNull(profiledConstructors)) {
            return;
        }
        // Keys are JVM descriptors such as "(Ljava/lang/String;)V"; the declared constructors of
        // one class have distinct descriptors, so the keys are unique.
        Map<String, CtConstructor> constructorMap =
            constructors.stream().collect(Collectors.toMap(CtBehavior::getSignature, ct -> ct));
        String eventVar = "event";
        for (ProfiledConstructor profiledConstructor : profiledConstructors) {
            // Configured signatures must match the descriptor exactly; unmatched entries are
            // skipped.
            CtConstructor constructor = constructorMap.get(profiledConstructor.getSignature());
            if (constructor == null) {
                continue;
            }
            try {
                // Declare the event local variable
                constructor.addLocalVariable(eventVar, eventClass);
                StringBuilder buffer = new StringBuilder();
                buildProfilerEnvInfo(constructor, profiledConstructor, eventVar, buffer, MethodType.CONSTRUCTOR);
                buffer.append(eventVar).append(".begin();");
                buffer.append(eventVar).append(".commit();");
                // begin and commit run back to back at constructor exit, so the event marks a
                // completed construction rather than timing the body.
                constructor.insertAfter(buffer.toString());
            } catch (CannotCompileException e) {
                // A compile failure affects only this constructor; the loop continues with the
                // rest.
                e.printStackTrace();
            }
        }
    }

    /**
     * Build a method for analysis
     * @param eventClass    Event main class for analytics
     * @param ctClass       Current class
     * @throws CannotCompileException
     */
    private void instrument(CtClass eventClass, CtClass ctClass) throws CannotCompileException {
        if (eventClass == null || ctClass == null) {
            return;
        }
        // Only methods and constructors declared by this class are considered, not inherited ones.
        if (ctClass.getDeclaredMethods() != null) {
            instrumentMethods(Arrays.asList(ctClass.getDeclaredMethods()), eventClass);
        }
        if (ctClass.getDeclaredConstructors() != null) {
            instrumentConstructors(Arrays.asList(ctClass.getDeclaredConstructors()), eventClass);
        }
    }

    private void instrumentMethods(List<CtMethod> methods, CtClass eventClass) throws CannotCompileException {
        List<ProfiledMethod> profiledMethods = this.profilingPoint.getProfiledMethodsList();
        if (Objects.isNull(profiledMethods)) {
            return;
        }
        // Names are gathered first so the class's methods can be filtered in a single pass.
        Set<String> methodNames =
            profiledMethods.stream().map(ProfiledMethod::getMethodName).collect(Collectors.toSet());

        Map<String, List<CtMethod>> methodsMap = getMethodMap(methods, methodNames);
        if (methodsMap.isEmpty()) {
            return;
        }
        for (ProfiledMethod profiledMethod : profiledMethods) {
            List<CtMethod> ctMethodList = methodsMap.get(profiledMethod.getMethodName());
            if (Objects.isNull(ctMethodList) || ctMethodList.isEmpty()) {
                continue;
            }
            // The main event uses "thor_event" and the exception handler uses its own
            // "thor_event_in_catch", so the two snippets never declare the same name.
            instrumentMethod(profiledMethod, ctMethodList, eventClass, "thor_event", "thor_event_in_catch");
        }
    }

    /**
     * Centralize the methods of the current class and its name
     */
    private Map<String, List<CtMethod>> getMethodMap(List<CtMethod> methods, Set<String> methodNames) {
        // Keeps methods whose name is configured and that are real methods rather than
        // constructors or initializers, then groups the overloads by name.
        List<CtMethod> filteredMethods =
            methods
                .stream().filter(method -> methodNames.contains(method.getName()) && isMethodAccessible(method))
                .collect(Collectors.toList());
        if (filteredMethods.isEmpty()) {
            return Collections.emptyMap();
        }
        return filteredMethods.stream().collect(Collectors.groupingBy(CtMethod::getName));
    }

    private void instrumentMethod(ProfiledMethod profiledMethod, List<CtMethod> ctMethodList, CtClass eventClass,
        String eventVariableName, String eventVariableNameInCatch) throws CannotCompileException {
        for (CtMethod method : ctMethodList) {
            // An empty configured signature matches every overload with this name; otherwise only
            // the exact descriptor matches.
            String signature = profiledMethod.getSignature();
            if (Strings.isNotEmpty(signature) && !signature.equals(method.getSignature())) {
                continue;
            }
            // Declare the event local variable, then build the begin, catch and commit code
            method.addLocalVariable(eventVariableName, eventClass);
            StringBuilder beforeStatement = new StringBuilder();
            beforeStatement.append("{").append(LINE_SEPARATOR);
            beforeStatement.append(createStartEventStatements(method, profiledMethod, eventVariableName, false));
            beforeStatement.append("}").append(LINE_SEPARATOR);
            // The handler builds, begins and commits its own event, then rethrows the caught
            // exception.
            StringBuilder exceptionHandler = new StringBuilder().append("{").append(LINE_SEPARATOR)
                .append(createStartEventStatements(method, profiledMethod, eventVariableNameInCatch, true))
                .append(createCommitEventStatements(profiledMethod, eventVariableNameInCatch, true)).append("}")
                .append(LINE_SEPARATOR);
            String afterStatement = "{" + createCommitEventStatements(profiledMethod, eventVariableName, false) + "}";
            try {
                // insertAfter is called without the finally option, so its commit runs on normal
                // return only; exceptions are committed by the catch handler. If a step fails, the
                // steps already applied remain in the method.
                method.insertBefore(beforeStatement.toString());
                tryCommitBeforeAnyException(method, exceptionHandler.toString());
                method.insertAfter(afterStatement);
            } catch (CannotCompileException ex) {
                log.severe("failed to instrument method: " + this.profilingPoint.getClassName() + "#" + method.getName()
                    + ", signature: " + method.getSignature() + ", ex.getMessage() : " + ex.getLocalizedMessage());
                log.fine("failed to instrument method. stack trace : " + ex);
            }
        }

    }

    private void tryCommitBeforeAnyException(CtMethod method, String handler) {
        if (handler == null || method == null) {
            return;
        }
        try {
            // Catching Throwable makes the handler run for every exception and error; inside it
            // Javassist binds $e to the caught value.
            CtClass exceptionType = ClassPool.getDefault().get(Throwable.class.getCanonicalName());
            method.addCatch(handler, exceptionType);
        } catch (NotFoundException | CannotCompileException e) {
            log.severe("failed to instrument method. stack trace : " + e);
        }
    }

    /**
     * Returns false for constructors and static initializers, since MethodInfo.isMethod rejects
     * those names.
     */
    private boolean isMethodAccessible(CtMethod method) {
        MethodInfo methodInfo = method.getMethodInfo2();
        if (methodInfo != null) {
            return methodInfo.isMethod();
        }
        return false;
    }

    private boolean isSocketMethod(String signature) {
        // signatures taking a SelectorProvider or an AbstractPlainSocketImpl
        if (!signature.contains("(Ljava/nio/channels/spi/SelectorProvider;")
            && !signature.contains("(Ljava/net/AbstractPlainSocketImpl;)V")) {
            // For example "(Ljava/nio/channels/spi/SelectorProvider;)V" returns true, so that
            // constructor does not receive setIgnoreFilter(true).
            return false;
        }
        return true;
    }
}
