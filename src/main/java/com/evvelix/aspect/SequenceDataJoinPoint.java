/*
 * Extends the cascading-event join point with the serialized this-object and target-object, which
 * the data-level recording keeps alongside each call and return.
 */
package com.evvelix.aspect;

/**
 * A recorded call or return with its data: the serialized this-object and target-object
 * 
 */
public class SequenceDataJoinPoint extends StackJoinPoint {
    final Object thisObject;
    final Object targetObject;

    /**
     * The same as StackJoinPoint's constructor, plus the objects.
     * 
     * @param thisObject the serialized this-object
     * @param targetObject the serialized target-object, or for a return the returned value
     */
    public SequenceDataJoinPoint(long index, boolean isReturnCall, CallSignature callSignature,
            String thisClass, String targetClass, String kind, int paramsHashCode, long uniqueCallCode,
            int uniqueCallHashCode, String threadId, int lineNumber, String withinType, Object thisObject,
            Object targetObject) {
        // All the other values go to StackJoinPoint unchanged. The two objects are kept here,
        // final and as given.
        super(index, isReturnCall, callSignature, thisClass, targetClass, kind, paramsHashCode, uniqueCallCode,
                uniqueCallHashCode, threadId, lineNumber, withinType);
        this.thisObject = thisObject;
        this.targetObject = targetObject;
    }
}
