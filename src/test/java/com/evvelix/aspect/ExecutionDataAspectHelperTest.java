/*
 * Checks how ExecutionDataAspectHelper rebuilds the SQL of a prepared statement. With nothing
 * registered, it falls back to the first argument, or null when there are none. Once JoinPointMap
 * holds the statement's SQL and parameter values, it fills in only the current thread's values by
 * position and leaves the other placeholders as "?".
 */
package com.evvelix.aspect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.Test;

public class ExecutionDataAspectHelperTest {

    @Test
    public void statementSqlFillsThisThreadsValuesInOrder() throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:")) {
            PreparedStatement statement = connection.prepareStatement("select ?, ?, ?");
            assertNull(ExecutionDataAspectHelper.getStatementSql(statement, new Object[0]));
            // No SQL is registered for this statement yet, so the first argument is returned as
            // the SQL.
            assertEquals("select 1", ExecutionDataAspectHelper.getStatementSql(statement, new Object[] {"select 1"}));

            JoinPointMap.setStatementSQLPair(statement, "select ?, ?, ?");
            String threadId = JoinPointMap.getCurrentThreadId();
            // Index 3 is stored before index 1 to show that values are placed by position, not by
            // arrival; a null parameter becomes the literal null.
            JoinPointMap.setPreparedStatementParamsPair(statement, threadId, 3,
                ExecutionDataAspectHelper.stringifyParamObject(null));
            JoinPointMap.setPreparedStatementParamsPair(statement, threadId, 1,
                ExecutionDataAspectHelper.stringifyParamObject("a"));
            // This value sits under another thread's id, so placeholder 2 stays "?" below.
            JoinPointMap.setPreparedStatementParamsPair(statement, "other", 2, "'b'");
            assertEquals("select 'a', ?, null", ExecutionDataAspectHelper.getStatementSql(statement, new Object[0]));

            // Only the parameter values are dropped; the registered SQL text stays and comes back
            // unfilled.
            ExecutionDataAspectHelper.removePreparedStatementParams(statement);
            assertEquals("select ?, ?, ?", ExecutionDataAspectHelper.getStatementSql(statement, new Object[0]));
        }
    }
}
