/*
 * Static helpers used by the SQL-recording advice. They cover whether recording is on, a
 * reflective lookup of public methods, how a parameter value is printed, and how the text of an
 * executed statement is rebuilt. That text comes either from the call's own String argument or
 * from the SQL and per-thread parameter values that JoinPointMap keeps for each statement.
 */
package com.evvelix.aspect;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Map;

/**
 * Helpers of the advice in ExecutionDataAspect
 * 
 */
public class ExecutionDataAspectHelper {

    static boolean isTracingOn() {
        // Reads the volatile flag of the single JVM-wide JoinPointList.
        return JoinPointMap.getJoinPointList().isAddJoinPoint();
    }

    static boolean checkIfMethodExists(Class clazz, String methodName, Class[] parameterTypes) {
        try {
            // getMethod finds public methods only, inherited ones included, so a method that
            // exists but is not public reports false.
            clazz.getMethod(methodName, parameterTypes);
            return true;
        } catch (NoSuchMethodException exception) {
            return false;
        }
    }

    static String stringifyParamObject(Object paramObject) {
        if (paramObject instanceof String) {
            // Quotes strings so they read as SQL literals once substituted. For example, abc
            // becomes 'abc', while 5 stays 5 and null becomes null.
            return "'" + paramObject + "'";
        }
        return String.valueOf(paramObject);
    }

    static String getTargetClass(Statement statement) {
        // Reports the JDBC interface and not the driver's own class, so every driver's statements
        // are recorded under the same two names.
        return (statement instanceof PreparedStatement ? PreparedStatement.class : Statement.class).getName();
    }

    /**
     * A String first argument is the SQL. Otherwise it is the statement's prepared SQL with each ?
     * replaced in order by this thread's value for its index, or null when no SQL is paired.
     */
    static String getStatementSql(Statement statement, Object[] args) {
        if (args.length > 0 && args[0] instanceof String) {
            return (String)args[0];
        }
        String sql = JoinPointMap.getStatementSQL(statement);
        if (sql == null) {
            return null;
        }
        Map<Integer, String> params
            = JoinPointMap.getPreparedStatementParams(statement, JoinPointMap.getCurrentThreadId());
        StringBuilder filledSql = new StringBuilder();
        int index = 0;
        // Each ? takes the next 1-based index, matching JDBC parameter numbering. For example,
        // where a=? and b=? with values {1: 'x'} gives where a='x' and b=?. When params is null,
        // the index never moves and the text is copied unchanged.
        for (char c : sql.toCharArray()) {
            // a ? with no value stays
            String value = (c == '?' && params != null) ? params.get(++index) : null;
            filledSql.append(value == null ? String.valueOf(c) : value);
        }
        return filledSql.toString();
    }

    static void removePreparedStatementParams(Statement statement) {
        // Clears only this thread's values, so other threads using the same statement keep theirs.
        JoinPointMap.removePreparedStatementParams(statement, JoinPointMap.getCurrentThreadId());
    }
}
