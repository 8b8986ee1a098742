/*
 * Binds the abstract recording advice to concrete pointcuts. Each annotated method matches join
 * points outside the recorder's own package and passes them to the inherited advice. The weaver's
 * join point is wrapped as a closure, so proceeding runs the matched code itself.
 */
package com.evvelix.aspect;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

/**
 * The aspect that the load-time weaver runs to record J2SE executions at the cascading event level
 */
@Aspect
public class J2SEExecutionConcreteAspect extends J2SEExecutionAspect {

    // the recorder never records itself
    @Pointcut("!within(com.evvelix..*)")
    void traced() {
    }

    /**
     * Switches recording on, or starts the node agent, when main starts
     */
    @Around("execution(public static void main(String[])) && traced()")
    public Object main(ProceedingJoinPoint joinPoint) {
        // Only the closure is passed, so the inherited main advice receives no join point details.
        return ajc$around$com_evvelix_aspect_J2SEExecutionAspect$1$9f354afd(aroundClosure(joinPoint));
    }

    /**
     * Records each method and constructor execution
     */
    @Around("(execution(* *(..)) || execution(new(..))) && traced()")
    public Object execution(ProceedingJoinPoint joinPoint) {
        // Both the closure and the join point are passed, because the execution advice reads the
        // signature, arguments, kind and source location from the join point.
        return ajc$around$com_evvelix_aspect_SuperExecutionAspect$1$5c3a6b1e(aroundClosure(joinPoint), joinPoint);
    }
}
