/*
 * Supplies the cascading-event level of recording to the shared execution advice: a signature
 * without arguments, no serialized objects and plain StackJoinPoints. With it, a recording shows
 * only who called what and when.
 */
package com.evvelix.aspect;

import org.aspectj.lang.JoinPoint;

/**
 * It captures cascading events when a class member method is executed, with no data.
 */
public abstract class ExecutionAspect extends SuperExecutionAspect {

    /**
     * Returns the signature of a call, without its arguments
     * 
     * @param joinpoint
     *            join point object of the dynamic call made at runtime.
     */
    public CallSignature getCallSignature(JoinPoint joinpoint) {
        // Builds the signature from the static part only, so the runtime arguments are never read.
        return AspectUtil.getCallSignature(joinpoint.getStaticPart());
    }

    public Object serializeObject(Object object) {
        // Returning null means the join points at this level carry no this-object or target-object
        // data.
        return null;
    }

    public Object serializeReturnObject(Object object) {
        // Likewise, no returned value is kept at this level.
        return null;
    }

    public StackJoinPoint createJoinPoint(long jpIndex, boolean isReturnCall,
            CallSignature callSignature, String sourceClass, String targetClass,
            String jpkind, int paramsHashCode, long uniqueCallCode, int uniqueCallHashcode, String threadId,
            int lineNumber, String withinType, Object thisObj, Object targetObj) {
        // thisObj and targetObj are dropped here because StackJoinPoint has no field to hold them.
        return new StackJoinPoint(jpIndex, isReturnCall, callSignature, sourceClass, targetClass,
                jpkind, paramsHashCode, uniqueCallCode, uniqueCallHashcode, threadId, lineNumber, withinType);
    }
}
