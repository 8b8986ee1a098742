/*
 * Binds the data-level recording advice to concrete pointcuts. Besides main and every execution,
 * it hooks three JDBC steps made by traced code: a connection preparing a statement, a prepared
 * statement setting a parameter, and a statement executing. Each method forwards the values its
 * pointcut binds to the inherited advice. The weaver's join point is wrapped as a closure wherever
 * the advice must proceed.
 */
package com.evvelix.aspect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

/**
 * The aspect that the load-time weaver runs to record J2SE executions with their data and SQL
 */
@Aspect
public class J2SEExecutionDataConcreteAspect extends J2SEExecutionDataAspect {

    // the recorder never records itself
    @Pointcut("!within(com.evvelix..*)")
    void traced() {
    }

    /**
     * Switches recording on, or starts the node agent, when main starts
     */
    @Around("execution(public static void main(String[])) && traced()")
    public Object main(ProceedingJoinPoint joinPoint) {
        // Main is matched by its exact public static void signature with a String array, so other
        // overloads are not advised.
        return ajc$around$com_evvelix_aspect_J2SEExecutionDataAspect$1$9e2639f(aroundClosure(joinPoint));
    }

    /**
     * Records each method and constructor execution
     */
    @Around("(execution(* *(..)) || execution(new(..))) && traced()")
    public Object execution(ProceedingJoinPoint joinPoint) {
        return ajc$around$com_evvelix_aspect_SuperExecutionAspect$1$5c3a6b1e(aroundClosure(joinPoint), joinPoint);
    }

    /**
     * Pairs each prepared statement with its SQL
     */
    @Around("call(* java.sql.Connection+.prepare*(String, ..)) && target(connection) && args(prepareSql, ..)"
        + " && traced()")
    public Object prepare(ProceedingJoinPoint joinPoint, Connection connection, String prepareSql) {
        // Connection+ matches every driver's implementation, and args binds the leading String.
        // This means prepareStatement and prepareCall both reach this advice, together with their
        // SQL.
        return ajc$around$com_evvelix_aspect_ExecutionDataAspect$1$7d7905cd(connection, prepareSql,
            aroundClosure(joinPoint));
    }

    /**
     * Keeps the value of each prepared statement parameter
     */
    @Before("call(void java.sql.PreparedStatement+.set*(int, ..)) && target(preparedStatement) && args(index, ..)"
        + " && traced()")
    public void setParameter(JoinPoint joinPoint, PreparedStatement preparedStatement, int index) {
        // As before-advice it runs ahead of the setter and never proceeds, so no closure is built.
        // index is the 1-based JDBC parameter number from the setter's first argument.
        ajc$before$com_evvelix_aspect_ExecutionDataAspect$2$652b60a2(preparedStatement, index, joinPoint);
    }

    /**
     * Records each statement execution with its SQL
     */
    @Around("call(* java.sql.Statement+.execute*(..)) && target(statement) && traced()")
    public Object execute(ProceedingJoinPoint joinPoint, Statement statement) {
        // execute* covers execute, executeQuery, executeUpdate and executeBatch. Statement+ also
        // matches calls made on PreparedStatement and CallableStatement objects.
        return ajc$around$com_evvelix_aspect_ExecutionDataAspect$3$44998822(statement, aroundClosure(joinPoint),
            joinPoint);
    }
}
