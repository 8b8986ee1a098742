/*
 * Holds one call or return event of a recording: its signature, the source and target classes, the
 * source location, the thread, and its index. A call and its return share uniqueCallCode and point
 * at each other through matchingJoinPoint. The execution advice sets start and end times on the
 * call only, so the response time of a return stays 0. Source, target and self-call status can be
 * rewritten after recording; the other values are fixed when the join point is built.
 */
package com.evvelix.aspect;

/**
 * A recorded call or return, at the cascading event level
 * 
 */
public class StackJoinPoint implements ISequenceJoinPoint {
    /**
     * Taken from the counter before the join point is added. With concurrent threads, indexes can
     * therefore appear in the list out of order, and they need not equal list positions.
     */
    private final long index;
    private final boolean isReturnCall;
    private final CallSignature callSignature;
    /**
     * Not final, because resetSource and resetTarget rewrite these two fields.
     */
    private String thisClass;
    private String targetClass;
    private final String kind;
    private final int paramsHashCode;
    /**
     * For a call this is its own index, and its return copies it, which is what pairs the two.
     */
    private final long uniqueCallCode;
    private final int uniqueCallHashCode;
    private final String threadId;
    private final int lineNumber;
    private final String withinType;
    /**
     * Set only by changeToSelfCall and never cleared.
     */
    private boolean selfCall;
    /**
     * Both times are 0 until set. If only the start is set, getResponseTime gives a negative
     * value, for example 0 - 1000 = -1000.
     */
    private long startTime;
    private long endTime;
    private ISequenceJoinPoint matchingJoinPoint;

    /**
     * @param index index of the join point
     * @param isReturnCall true for the return of a call
     * @param callSignature signature of the call
     * @param thisClass the calling (source) class
     * @param targetClass the called class
     * @param kind join point kind
     * @param paramsHashCode hash code of the arguments
     * @param uniqueCallCode code shared by a call and its return
     * @param uniqueCallHashCode hash code of the join point's static part
     * @param threadId thread id and name
     * @param lineNumber source line
     * @param withinType type whose code holds the join point
     */
    public StackJoinPoint(long index, boolean isReturnCall, CallSignature callSignature, String thisClass,
            String targetClass, String kind, int paramsHashCode, long uniqueCallCode, int uniqueCallHashCode,
            String threadId, int lineNumber, String withinType) {
        this.index = index;
        this.isReturnCall = isReturnCall;
        this.callSignature = callSignature;
        this.thisClass = thisClass;
        this.targetClass = targetClass;
        this.kind = kind;
        this.paramsHashCode = paramsHashCode;
        this.uniqueCallCode = uniqueCallCode;
        this.uniqueCallHashCode = uniqueCallHashCode;
        this.threadId = threadId;
        this.lineNumber = lineNumber;
        this.withinType = withinType;
    }

    public long getUniqueCallCode() {
        return uniqueCallCode;
    }

    public String getThreadId() {
        return threadId;
    }

    public String getThisClass() {
        return thisClass;
    }

    public String getTargetClass() {
        return targetClass;
    }

    public boolean isSelfCall() {
        // thisClass must not be null here, or this throws NullPointerException. A call from Order
        // to Order counts as a self call even without the flag.
        return selfCall || thisClass.equals(targetClass);
    }

    public String getSourceLocation() {
        return withinType + ":" + lineNumber;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public String getWithinType() {
        return withinType;
    }

    public CallSignature getCallSignature() {
        return callSignature;
    }

    public boolean isReturnCall() {
        return isReturnCall;
    }

    public ISequenceJoinPoint getMatchingJoinPoint() {
        return matchingJoinPoint;
    }

    /**
     * @param matchingJoinPoint the return of this call, or the call of this return
     */
    public void setMatchingJoinPoint(ISequenceJoinPoint matchingJoinPoint) {
        this.matchingJoinPoint = matchingJoinPoint;
    }

    public long getIndex() {
        return index;
    }

    public long getResponseTime() {
        // In milliseconds when both times come from System.currentTimeMillis, as the execution
        // advice sets them.
        return endTime - startTime;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * @param startTime when the call started, in milliseconds
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * @param endTime when the call ended, in milliseconds
     */
    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void changeToSelfCall() {
        selfCall = true;
    }

    public void resetTarget(String newTargetClass) {
        // Changes only this join point; the matching join point keeps its own classes.
        targetClass = newTargetClass;
    }

    public void resetSource(String newSource) {
        thisClass = newSource;
    }

    public int getNumberOfTimesCalledInLoop() {
        // each join point stands for one call; nothing here folds loops
        return 1;
    }
}
