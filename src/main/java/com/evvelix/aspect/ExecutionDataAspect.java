/*
 * Records JDBC statement executions as join points in a per-thread call sequence. The first around
 * advice maps each PreparedStatement returned by a Connection to the SQL passed in, and the before
 * advice stores each parameter value set on a prepared statement. The third around advice turns an
 * execution into a CallData, runs it unrecorded when the same call between the same classes is
 * already logged under the current caller, and otherwise appends a timed join point whose index
 * stays on UnReturnedCallStack until the call ends. State is shared through JoinPointMap,
 * JoinPointList and UnReturnedCallStack.
 */
package com.evvelix.aspect;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.reflect.CodeSignature;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * It captures cascading events when a class member method is executed.
 */
public abstract class ExecutionDataAspect extends SuperExecutionAspect {

    /**
     * Returns the signature of a call
     * 
     * @param joinpoint
     *            join point object of the dynamic call made at runtime.
     */
    public CallSignature getCallSignature(JoinPoint joinpoint) {
        // AspectUtil returns a CallData, which also carries the arguments converted to strings or
        // serialized forms; it returns null for static initializers.
        return AspectUtil.getCallSignature(joinpoint);
    }

    public Object serializeObject(Object object) {
        return Serializer.serialize(object);
    }
    
    public Object serializeReturnObject(Object object) {
        return Serializer.serializeAny(object);
    }
    
    /**
     * Every join point created here is a SequenceDataJoinPoint, so recorded entries carry the
     * data-capturing variant.
     */
    public StackJoinPoint createJoinPoint(long jpIndex, boolean isReturnCall,
            CallSignature callSignature, String sourceClass, String targetClass,
            String jpkind, int paramsHashCode, long uniqueCallCode, int uniqueCallHashcode, String threadId, 
            int lineNumber, String withinType, Object thisObj, Object targetObj) {
        return new SequenceDataJoinPoint(jpIndex, isReturnCall, callSignature, sourceClass, targetClass,
                jpkind, paramsHashCode, uniqueCallCode, uniqueCallHashcode, threadId, lineNumber, withinType, 
                thisObj, targetObj);
    }
    
    /**
     * Compared against ExecutionDataAspectHelper.getTargetClass to pick the prepared-statement
     * handling in the execute advice.
     */
    private static final String PREPAREDSTATEMENT_CLASS_NAME = "java.sql.PreparedStatement";

    // ===================================================================
    // Advice
    // ===================================================================
    
    public Object ajc$around$com_evvelix_aspect_ExecutionDataAspect$1$7d7905cd(Connection connection,
            String prepareSql, AroundClosure arc) {
        //
        // proceed
        //
        Object obj = null;
        try {
            // Runs the original prepareStatement call; any throwable, checked or not, leaves this
            // advice unchanged through rethrow.
            obj = ajc$around$com_evvelix_aspect_ExecutionDataAspect$1$7d7905cdproceed(connection, prepareSql, arc);
        } catch(Throwable t) {
            throw rethrow(t);
        }
        
        // The cast assumes the proceeded call returned a PreparedStatement; the SQL is stored in
        // JoinPointMap against this statement object.
        PreparedStatement curStatement = (PreparedStatement)obj;
        JoinPointMap.setStatementSQLPair(curStatement, prepareSql);
        
        return curStatement;
    }
    
    static Object ajc$around$com_evvelix_aspect_ExecutionDataAspect$1$7d7905cdproceed(Connection connection,
            String prepareSql, AroundClosure arc) throws Throwable {    
        // Arguments are passed back in the order of the intercepted call: connection first, then
        // the SQL text.
        return arc.run(new Object[] {connection, prepareSql});
    }
    
    public void ajc$before$com_evvelix_aspect_ExecutionDataAspect$2$652b60a2(PreparedStatement preparedStatement,
            int index, JoinPoint joinPoint) {
        //
        // For performance reasons, check if tracing is on
        //
        if (!ExecutionDataAspectHelper.isTracingOn())
            return;

        //
        // check if the method is from a newer JDK
        //
        final CodeSignature capturedCodeSignature = (CodeSignature)joinPoint.getSignature();
        // Only setter methods that PreparedStatement itself declares with these parameter types
        // are recorded; others return without storing anything.
        final String methodName = capturedCodeSignature.getName();
        if (!ExecutionDataAspectHelper.checkIfMethodExists(PreparedStatement.class, methodName,
                capturedCodeSignature.getParameterTypes()))
            return;

        //
        // record the param information
        //
        Object paramValue = joinPoint.getArgs()[1];
        // The value is the second argument, after the parameter index, so the intercepted method
        // must take at least two arguments.
        String paramValueString = ExecutionDataAspectHelper.stringifyParamObject(paramValue);

        // The stored pair is keyed by the statement, the current thread id and the parameter
        // index.
        JoinPointMap.setPreparedStatementParamsPair(preparedStatement, JoinPointMap.getCurrentThreadId(), index,
                paramValueString);
    }
    
    public Object ajc$around$com_evvelix_aspect_ExecutionDataAspect$3$44998822(Statement statement, 
            AroundClosure arc, JoinPoint thisJoinPoint) {
        Object obj = null;
        // The join point list is fetched before the tracing check, but only used when tracing is
        // on.
        final JoinPointList jpList = JoinPointMap.getJoinPointList();
        //
        // For performance & right-choice of override, check if tracing is on. if not proceed.
        //
        if (!ExecutionDataAspectHelper.isTracingOn()) {
            // Every exit path of this advice calls removePreparedStatementParams before
            // proceeding, so stored parameters never outlive one execution.
            ExecutionDataAspectHelper.removePreparedStatementParams(statement);
            try {
                obj = ajc$around$com_evvelix_aspect_ExecutionDataAspect$3$44998822proceed(statement, arc);
            } catch (Throwable t) {
                throw rethrow(t);
            }
            return obj;
        }
        
        //
        // get sql query string, if it's empty for a prepared statement, proceed.
        //
        String sql = ExecutionDataAspectHelper.getStatementSql(statement, thisJoinPoint.getArgs());
        String className = ExecutionDataAspectHelper.getTargetClass(statement);
        // A prepared statement with no SQL text is executed without being recorded.
        if (PREPAREDSTATEMENT_CLASS_NAME.equals(className) && (sql == null || sql.length() == 0)) {
            ExecutionDataAspectHelper.removePreparedStatementParams(statement);
            try {
                obj = ajc$around$com_evvelix_aspect_ExecutionDataAspect$3$44998822proceed(statement, arc);
            } catch (Throwable t) {
                throw rethrow(t);
            }
            return obj;
        }
        // 
        // check if the method is from a newer JDK
        //
        final CodeSignature capturedCodeSignature = (CodeSignature)thisJoinPoint.getSignature();
        final String methodName = capturedCodeSignature.getName();
        // A prepared statement's method has to exist in both PreparedStatement and CallableStatement.
        Class[] classes = new Class[] {Statement.class};
        // For prepared statements the method must exist in both PreparedStatement and
        // CallableStatement; plain statements are checked against Statement only.
        if (PREPAREDSTATEMENT_CLASS_NAME.equals(className)) {
            classes = new Class[] {PreparedStatement.class, CallableStatement.class};
        }
        // If any listed class lacks the method, the statement runs untraced and the loop returns
        // early.
        for(int i = 0;  i < classes.length; i++) {
            if (!ExecutionDataAspectHelper.checkIfMethodExists(classes[i], methodName,
                capturedCodeSignature.getParameterTypes())) {
                ExecutionDataAspectHelper.removePreparedStatementParams(statement);
                try {
                    obj = ajc$around$com_evvelix_aspect_ExecutionDataAspect$3$44998822proceed(statement, arc);
                } catch (Throwable t) {
                    throw rethrow(t);
                }
                return obj;
            }
            
        }
        //
        // If this is an intra call, discard it
        //
        String sourceClassName = className;                                        
        // find out what thread is making this call and get the name
        String threadIdName = JoinPointMap.getCurrentThreadIdName();

        // get the last join point that hasn't returned yet
        int callerIndex = UnReturnedCallStack.peek(threadIdName);
        // A caller index of -1 means no unreturned call on this thread, so the statement's own
        // class stays the source.
        if (callerIndex != -1) {
            // The caller's target class becomes the source, since that class is the one issuing
            // the statement.
            sourceClassName = jpList.get(callerIndex).getTargetClass();  
        }
        
        final CallSignature jpSignature = AspectUtil.getCallSignature(className, methodName, sql);
        // Scanning runs backwards over entries added after the caller; for caller 4 and size 9 it
        // checks indexes 8, 7, 6 and 5.
        int currentIndex = jpList.getSize() - 1;
        while (callerIndex >= 0 && currentIndex > callerIndex) {
            ISequenceJoinPoint recorded = jpList.get(currentIndex);

            // Return entries are skipped; a call entry with the same source, target and medium
            // name counts as a repeat.
            if (!recorded.isReturnCall()) {
                if (sourceClassName.equals(recorded.getThisClass()) 
                        &&  className.equals(recorded.getTargetClass())) {
                    final CallSignature recordedSignature = recorded.getCallSignature();
                    if (!jpSignature.getMediumName().equals(recordedSignature
                            .getMediumName())) {
                        currentIndex--;
                        continue;
                    }
                    // do not add this join point. Just execute the method
                    Object retObj = null;
                    try {
                        // Switching off join point adding keeps calls made during this repeated
                        // execution out of the list; the finally block turns it back on even when
                        // the statement throws.
                        jpList.setAddJoinPoint(false);
                        ExecutionDataAspectHelper.removePreparedStatementParams(statement);
                        retObj = ajc$around$com_evvelix_aspect_ExecutionDataAspect$3$44998822proceed(statement, arc);    
                    } catch (Throwable t) {
                        throw rethrow(t);
                    } finally {
                        jpList.setAddJoinPoint(true);
                    }
                    return retObj;
                }
            }
            currentIndex--;
        } 
        
        // The same index is used as both the join point index and its unique call code; hash codes
        // and line number are 0 and the within type is the source class.
        long jpIdx = JoinPointMap.getJPIndex();
        StackJoinPoint currJP = createJoinPoint(jpIdx, false, jpSignature, sourceClassName, className,
            thisJoinPoint.getKind(), 0, jpIdx, 0, threadIdName, 0,
            sourceClassName, null, null);
        
        // stamp the call
        currJP.setStartTime(System.currentTimeMillis());
        // push it on the stack
        jpList.add(currJP);
        // record the index on the stack, so we can access it directly when the method returns
        UnReturnedCallStack.push(threadIdName, jpList.getSize() - 1);
        
        // The index pushed above is popped and the end time stamped in finally, so the stack stays
        // balanced when the statement throws.
        Object retObj = null;
        try {
            ExecutionDataAspectHelper.removePreparedStatementParams(statement);
            retObj = ajc$around$com_evvelix_aspect_ExecutionDataAspect$3$44998822proceed(statement, arc);
        } catch (Throwable t) {
            throw rethrow(t);
        } finally {
            UnReturnedCallStack.pop(threadIdName);
            currJP.setEndTime(System.currentTimeMillis());
        }
        return retObj;
    }
    
    static Object ajc$around$com_evvelix_aspect_ExecutionDataAspect$3$44998822proceed(
        Statement statement, AroundClosure arc)
        throws Throwable {
        // The statement is the only argument handed back to the closure.
        return arc.run(new Object[] { statement });
    }

    // ===================================================================
    // Accessors for advice inlined into woven classes
    // ===================================================================

    public static boolean ajc$inlineAccessMethod$com_evvelix_aspect_ExecutionDataAspect$com_evvelix_aspect_ExecutionDataAspectHelper$isTracingOn() {
        // These static accessors let advice inlined into woven classes reach helpers and fields of
        // this aspect.
        return ExecutionDataAspectHelper.isTracingOn();
    }

    public static CallData ajc$inlineAccessMethod$com_evvelix_aspect_ExecutionDataAspect$com_evvelix_aspect_AspectUtil$getCallSignature(String clazzName,
            String methodName, String sqlString) {
        return AspectUtil.getCallSignature(clazzName, methodName, sqlString);
    }

    public static boolean ajc$inlineAccessMethod$com_evvelix_aspect_ExecutionDataAspect$com_evvelix_aspect_ExecutionDataAspectHelper$checkIfMethodExists(Class clazz,
            String methodName, Class[] parameterTypes) {
        return ExecutionDataAspectHelper.checkIfMethodExists(clazz, methodName, parameterTypes);
    }

    public static String ajc$inlineAccessMethod$com_evvelix_aspect_ExecutionDataAspect$com_evvelix_aspect_ExecutionDataAspectHelper$getTargetClass(Statement statement) {
        return ExecutionDataAspectHelper.getTargetClass(statement);
    }

    public static void ajc$inlineAccessMethod$com_evvelix_aspect_ExecutionDataAspect$com_evvelix_aspect_ExecutionDataAspectHelper$removePreparedStatementParams(Statement statement) {
        ExecutionDataAspectHelper.removePreparedStatementParams(statement);
    }

    public static String ajc$inlineAccessMethod$com_evvelix_aspect_ExecutionDataAspect$com_evvelix_aspect_ExecutionDataAspectHelper$getStatementSql(Statement statement,
            Object[] args) {
        return ExecutionDataAspectHelper.getStatementSql(statement, args);
    }

    public static String ajc$inlineAccessFieldGet$com_evvelix_aspect_ExecutionDataAspect$com_evvelix_aspect_ExecutionDataAspect$PREPAREDSTATEMENT_CLASS_NAME() {
        return PREPAREDSTATEMENT_CLASS_NAME;
    }

    public static String ajc$inlineAccessMethod$com_evvelix_aspect_ExecutionDataAspect$com_evvelix_aspect_JoinPointMap$getCurrentThreadIdName() {
        return JoinPointMap.getCurrentThreadIdName();
    }

    public static JoinPointList ajc$inlineAccessMethod$com_evvelix_aspect_ExecutionDataAspect$com_evvelix_aspect_JoinPointMap$getJoinPointList() {
        return JoinPointMap.getJoinPointList();
    }

    // rethrows the given throwable unchanged, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the type variable is erased, so checked throwables escape undeclared; the
        // RuntimeException return type lets callers write throw rethrow(t).
        throw (T) thrown;
    }
}
