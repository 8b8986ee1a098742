/*
 * Extends a call signature with the call's arguments in their serialized form, so that one object
 * carries both what was called and what it was called with.
 */
package com.evvelix.aspect;

/**
 * Signature of a recorded call with its serialized arguments
 * 
 */
public class CallData extends CallSignature {
    final Object[] arguments;

    /**
     * The same as CallSignature's constructor, plus the arguments.
     * 
     * @param arguments the serialized arguments
     */
    public CallData(String name, String declaringTypeName, int modifiers, String returnTypeName,
            String[] parameterTypeNames, String[] parameterNames, String[] exceptionTypeNames,
            Object[] arguments) {
        super(name, declaringTypeName, modifiers, returnTypeName, parameterTypeNames, parameterNames,
                exceptionTypeNames);
        // The array is stored as given and is not copied, and nothing checks its length against
        // parameterTypeNames.
        this.arguments = arguments;
    }
}
