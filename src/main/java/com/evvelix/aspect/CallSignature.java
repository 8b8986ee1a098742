/*
 * Describes a recorded method or constructor using only strings, string arrays and Modifier flags,
 * so it can be serialized along with a recording without holding reflection objects. getMediumName
 * builds the readable name that shows the parameter types.
 */
package com.evvelix.aspect;

import java.io.Serializable;

/**
 * Signature of a recorded call
 * 
 */
public class CallSignature implements Serializable {
    final String name;
    final String declaringTypeName;
    final int modifiers;
    final String returnTypeName;
    final String[] parameterTypeNames;
    final String[] parameterNames;
    final String[] exceptionTypeNames;

    /**
     * @param name method name
     * @param declaringTypeName name of the declaring class
     * @param modifiers java.lang.reflect.Modifier flags
     * @param returnTypeName name of the return type, empty when there is none
     * @param parameterTypeNames names of the parameter types
     * @param parameterNames names of the parameters
     * @param exceptionTypeNames names of the declared exception types
     */
    public CallSignature(String name, String declaringTypeName, int modifiers, String returnTypeName,
            String[] parameterTypeNames, String[] parameterNames, String[] exceptionTypeNames) {
        // The arrays are stored by reference and not copied, so a caller that changes them
        // afterwards also changes this signature.
        this.name = name;
        this.declaringTypeName = declaringTypeName;
        this.modifiers = modifiers;
        this.returnTypeName = returnTypeName;
        this.parameterTypeNames = parameterTypeNames;
        this.parameterNames = parameterNames;
        this.exceptionTypeNames = exceptionTypeNames;
    }

    /**
     * @return the name with the parameter type names, e.g. execute(java.lang.String)
     */
    public String getMediumName() {
        StringBuilder mediumName = new StringBuilder(name).append('(');
        // A null parameterTypeNames throws NullPointerException here. An empty array skips the
        // loop and gives, for example, execute().
        for (int i = 0; i < parameterTypeNames.length; i++) {
            // The comma goes before every element except the first, so there is never a trailing
            // comma. For example, name execute with types java.lang.String and int gives
            // execute(java.lang.String,int).
            mediumName.append(i == 0 ? "" : ",").append(parameterTypeNames[i]);
        }
        return mediumName.append(')').toString();
    }
}
