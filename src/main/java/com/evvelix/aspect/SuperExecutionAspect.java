/*
 * Holds the execution advice shared by the concrete aspects, and leaves subclasses four choices:
 * how a signature is built, how objects and returned values are serialized, and which join point
 * type is created. For each traced execution, it finds the caller from the thread's stack of
 * unreturned calls, adds a call join point and pushes its position. It then proceeds and pops.
 * After a normal return, it adds a return join point linked to the call. The push and pop must
 * stay paired around the proceed, or later executions on that thread would take the wrong source
 * class.
 */
package com.evvelix.aspect;

import java.util.Arrays;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.SourceLocation;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * It records each method execution as a call join point and, after a normal return, a return
 * join point.
 */
public abstract class SuperExecutionAspect {

    /**
     * @return the signature of the call, or null for a static initializer
     */
    public abstract CallSignature getCallSignature(JoinPoint joinPoint);

    /**
     * @return the recorded form of the this-object or target-object
     */
    public abstract Object serializeObject(Object object);

    /**
     * @return the recorded form of a returned value
     */
    public abstract Object serializeReturnObject(Object object);

    /**
     * @return a new join point of the level that this aspect records
     */
    public abstract StackJoinPoint createJoinPoint(long jpIndex, boolean isReturnCall,
            CallSignature callSignature, String sourceClass, String targetClass,
            String jpkind, int paramsHashCode, long uniqueCallCode, int uniqueCallHashcode, String threadId,
            int lineNumber, String withinType, Object thisObj, Object targetObj);

    /**
     * Wraps the weaver's join point as the closure that the advice proceeds with.
     */
    public static AroundClosure aroundClosure(final ProceedingJoinPoint joinPoint) {
        // The args handed to run are ignored, so the advised code always proceeds with its own
        // original arguments.
        return new AroundClosure() {
            public Object run(Object[] args) throws Throwable {
                return joinPoint.proceed();
            }
        };
    }

    // ===================================================================
    // Advice
    // ===================================================================

    /**
     * Records the execution, lets it proceed and records its return
     * 
     * @param arc AroundClosure
     * @param thisJoinPoint the method or constructor execution
     *
     * @return Java object
     */
    public Object ajc$around$com_evvelix_aspect_SuperExecutionAspect$1$5c3a6b1e(AroundClosure arc,
            JoinPoint thisJoinPoint) {
        // isTracingOn is checked first, so with recording off no signature is built and the
        // execution only proceeds.
        final CallSignature callSignature
            = ExecutionDataAspectHelper.isTracingOn() ? getCallSignature(thisJoinPoint) : null;
        // With tracing off, or for a static initializer, just proceed.
        if (callSignature == null) {
            try {
                return ajc$around$com_evvelix_aspect_SuperExecutionAspect$1$5c3a6b1eproceed(arc);
            } catch (Throwable t) {
                // rethrow passes checked exceptions through unchanged, even though this method
                // declares none.
                throw rethrow(t);
            }
        }
        final JoinPointList jpList = JoinPointMap.getJoinPointList();
        String className = thisJoinPoint.getSignature().getDeclaringTypeName();
        String threadIdName = JoinPointMap.getCurrentThreadIdName();

        // the source is the target of the last call that hasn't returned yet
        int callerIndex = UnReturnedCallStack.peek(threadIdName);
        // For example, a method of Order run while a call into Cart is on the stack gets source
        // Cart and target Order. With an empty stack, source and target are both Order.
        String sourceClassName = callerIndex == -1 ? className : jpList.get(callerIndex).getTargetClass();

        String kind = thisJoinPoint.getKind();
        // Arrays.hashCode combines each argument's own hashCode, so equal argument values give
        // equal codes. No arguments give 1.
        int paramsHashCode = Arrays.hashCode(thisJoinPoint.getArgs());
        // The static part stands for one join point location, so every execution at that location
        // shares this value.
        int uniqueCallHashcode = thisJoinPoint.getStaticPart().hashCode();
        SourceLocation location = thisJoinPoint.getSourceLocation();
        String withinType = location.getWithinType().getName();
        // The call's own index doubles as its uniqueCallCode, which the return copies.
        long jpIdx = JoinPointMap.getJPIndex();
        StackJoinPoint currJP = createJoinPoint(jpIdx, false, callSignature, sourceClassName, className, kind,
            paramsHashCode, jpIdx, uniqueCallHashcode, threadIdName, location.getLine(), withinType,
            serializeObject(thisJoinPoint.getThis()), serializeObject(thisJoinPoint.getTarget()));

        currJP.setStartTime(System.currentTimeMillis());
        jpList.add(currJP);
        // Pushes this call's list position; nested executions on this thread peek it to find their
        // source class.
        UnReturnedCallStack.push(threadIdName, jpList.getSize() - 1);

        Object retObj = null;
        // The pop and the end time sit in finally, so a throwing execution still leaves the
        // thread's stack balanced. In that case no return join point is added, because the rethrow
        // skips the code below.
        try {
            retObj = ajc$around$com_evvelix_aspect_SuperExecutionAspect$1$5c3a6b1eproceed(arc);
        } catch (Throwable t) {
            throw rethrow(t);
        } finally {
            UnReturnedCallStack.pop(threadIdName);
            currJP.setEndTime(System.currentTimeMillis());
        }

        // the return goes back from the target to the source
        StackJoinPoint returnJP = createJoinPoint(JoinPointMap.getJPIndex(), true, callSignature, className,
            sourceClassName, kind, paramsHashCode, jpIdx, uniqueCallHashcode, threadIdName, location.getLine(),
            withinType, null, serializeReturnObject(retObj));
        // Linking both ways lets either side find the other. The return reuses jpIdx as its
        // uniqueCallCode but takes a fresh index from the counter.
        returnJP.setMatchingJoinPoint(currJP);
        currJP.setMatchingJoinPoint(returnJP);
        // Added only after a normal return. If recording was switched off in the meantime, add
        // drops it and the call stays in the list without its return.
        jpList.add(returnJP);
        return retObj;
    }

    /**
     * The closure receives an empty array; the arguments it actually uses are described on the
     * closure.
     */
    static Object ajc$around$com_evvelix_aspect_SuperExecutionAspect$1$5c3a6b1eproceed(AroundClosure arc)
            throws Throwable {
        // The advised code proceeds with no arguments.
        return arc.run(new Object[] {});
    }

    // rethrows the given throwable unchanged, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the throwable is thrown as it is. The
        // RuntimeException return type only lets callers write throw rethrow(t).
        throw (T) thrown;
    }
}
