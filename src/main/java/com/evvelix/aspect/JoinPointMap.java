/*
 * Static, JVM-wide state shared by the advice and the controllers: the single recording, a counter
 * that numbers join points, and the SQL and parameter values of JDBC statements. The statement
 * maps have weak keys and are used only inside methods synchronized on the class, since
 * WeakHashMap does no locking of its own. Recording starts through setAddJoinPoint and ends with
 * stopRecording; both the node agent and the Swing window use these two methods.
 */
package com.evvelix.aspect;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Holds the recording of this JVM and the SQL of its statements
 * 
 */
public class JoinPointMap {
    /**
     * Final, so the JVM has one list for its whole lifetime. stopRecording writes the list but
     * never clears it, so a later recording is appended after the earlier one.
     */
    private static final JoinPointList joinPointList = new JoinPointList();
    /**
     * Starts at 0, and getAndIncrement gives each caller a distinct value even across threads.
     */
    private static final AtomicLong jpIndex = new AtomicLong();
    // weak keys, so closed statements can go
    private static final Map<Statement, String> statementSQL = new WeakHashMap<Statement, String>();
    // statement -> thread id -> parameter index -> value
    private static final Map<Statement, Map<String, Map<Integer, String>>> statementParams
        = new WeakHashMap<Statement, Map<String, Map<Integer, String>>>();

    /**
     * @return the recording of this JVM
     */
    public static JoinPointList getJoinPointList() {
        return joinPointList;
    }

    /**
     * @param addJoinPoint true turns recording on
     */
    public static void setAddJoinPoint(boolean addJoinPoint) {
        joinPointList.setAddJoinPoint(addJoinPoint);
    }

    /**
     * Turns recording off and writes the recording to the stream.
     */
    public static void stopRecording(OutputStream out) throws IOException {
        // Recording is turned off before writing, so no new join points are accepted while the
        // list is being serialized.
        setAddJoinPoint(false);
        // A fresh ObjectOutputStream writes its own stream header on each call. The stream is
        // flushed and not closed, so the caller still owns out and must close it.
        ObjectOutputStream objectOut = new ObjectOutputStream(out);
        objectOut.writeObject(joinPointList);
        objectOut.flush();
    }

    static long getJPIndex() {
        return jpIndex.getAndIncrement();
    }

    static String getCurrentThreadId() {
        // Thread ids are unique among live threads but can be reused after a thread ends.
        return String.valueOf(Thread.currentThread().getId());
    }

    static String getCurrentThreadIdName() {
        // For example, thread 1 named main gives 1:main.
        return getCurrentThreadId() + ":" + Thread.currentThread().getName();
    }

    static synchronized void setStatementSQLPair(Statement statement, String sql) {
        // A statement prepared again replaces its earlier SQL.
        statementSQL.put(statement, sql);
    }

    static synchronized String getStatementSQL(Statement statement) {
        return statementSQL.get(statement);
    }

    static synchronized void setPreparedStatementParamsPair(Statement statement, String threadId, int index,
            String value) {
        Map<String, Map<Integer, String>> byThread = statementParams.get(statement);
        // Inner maps are created on the first value set for a statement, and then on the first
        // value set for a thread.
        if (byThread == null) {
            byThread = new HashMap<String, Map<Integer, String>>();
            statementParams.put(statement, byThread);
        }
        Map<Integer, String> values = byThread.get(threadId);
        if (values == null) {
            values = new HashMap<Integer, String>();
            byThread.put(threadId, values);
        }
        // Setting the same index again overwrites the earlier value.
        values.put(index, value);
    }

    static synchronized Map<Integer, String> getPreparedStatementParams(Statement statement, String threadId) {
        Map<String, Map<Integer, String>> byThread = statementParams.get(statement);
        // Returns null when the statement, or this thread, has no values yet.
        return byThread == null ? null : byThread.get(threadId);
    }

    static synchronized void removePreparedStatementParams(Statement statement, String threadId) {
        Map<String, Map<Integer, String>> byThread = statementParams.get(statement);
        if (byThread != null) {
            // Only this thread's entry is removed. The statement's outer map stays, even when
            // empty, until the statement itself is collected.
            byThread.remove(threadId);
        }
    }
}
