package com.evvelix.aspect;

import com.evvelix.aspect.multinodes.EvveLixNodeAgent;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.reflect.CodeSignature;
import org.aspectj.lang.reflect.MethodSignature;

/**
 * Class used to deal with CallSignature
 * 
 */
public class AspectUtil {
    /**
     * The key under which a SerializedMap holds the serialized object's class name.
     */
    public static final String CLASS_NAME = "com.evvelix.aspect." + "mnjSerializedClazzNameMnJ";
    
    /**
     * Returns the signature of a join point's static part
     * 
     * @param staticPart the static part of the join point
     */
    static CallSignature getCallSignature(JoinPoint.StaticPart staticPart) {
        CallSignature methodSign = null;
        Class returnType = null;
        CodeSignature signature = (CodeSignature)staticPart.getSignature();
        // Static initializers are skipped and produce null, so callers must accept a null
        // signature.
        if (!"<clinit>".equals(signature.getName())) {
            // return type only applicable for method call or execution
            if ("method-call".equals(staticPart.getKind()) || 
                "method-execution".equals(staticPart.getKind())) {
                // The cast is valid only for method call or execution; constructors and other
                // kinds record an empty return type name instead.
                returnType = ((MethodSignature)signature).getReturnType();
            }
            methodSign = new CallSignature(
                signature.getName(), 
                signature.getDeclaringType().getName(),
                signature.getModifiers(), 
                (returnType == null ? "" : returnType.getName()), 
                getTypeNames(signature.getParameterTypes()), 
                signature.getParameterNames(),
                getTypeNames(signature.getExceptionTypes())
            );
        }
        
        // Still null here when the join point is a static initializer.
        return methodSign;
    }
        
    /**
     * Returns the signature of a call
     * 
     * @param joinPoint joinPoint object of the dynamic call made at runtime.
     */
    static CallData getCallSignature(JoinPoint joinPoint) {
        CallData callData = null;
        Class returnType = null;
        CodeSignature signature = (CodeSignature)joinPoint.getSignature();
        
        if (!"<clinit>".equals(signature.getName())) {
            //return type only applicable for method call or execution
            JoinPoint.StaticPart staticPart = joinPoint.getStaticPart();
            if ("method-call".equals(staticPart.getKind()) 
                 || "method-execution".equals(staticPart.getKind())) {
                returnType = ((MethodSignature)signature).getReturnType();
            }
            
            // Each non-null element of the array returned by getArgs is overwritten in place with
            // its serialized form. Null arguments stay null.
            Object[] arguments = joinPoint.getArgs();
            if (arguments != null) {
                for (int i = 0; i < arguments.length; i++) {
                    // replace the argument by its serialized form
                    if (arguments[i] != null) {
                        Class argClass = arguments[i].getClass();
                        // The order of the checks matters. Primitive wrappers become their
                        // toString text and arrays go through serializeArray. Classes under java.
                        // or javax. are recorded only by class name, and anything else becomes a
                        // SerializedMap.
                        if (Serializer.isSuperPrimitive(argClass)) {
                            arguments[i] = arguments[i].toString();
                        } 
                        else if (argClass.isArray()) { 
                            arguments[i] = Serializer.serializeArray(arguments[i]);
                        } 
                        else if (AspectUtil.isAPIClass(argClass.getName())) { 
                            arguments[i] = argClass.getName();
                        } 
                        else {
                            arguments[i] = Serializer.serialize(arguments[i]);
                        }
                    }
                } // close for (int i = 0 ...
            }
            
            callData = new CallData(
                    signature.getName(), 
                    signature.getDeclaringType().getName(),
                    signature.getModifiers(), 
                    (returnType == null ? "" : returnType.getName()), 
                    getTypeNames(signature.getParameterTypes()), 
                    signature.getParameterNames(),
                    getTypeNames(signature.getExceptionTypes()), 
                    arguments
            );
        } // close if (!"<clinit>".equals(signature.getName())) ...
        
        return callData;
    }
    
    /**
     * This builds a public void call with a single String parameter named "sqlStatment", whose
     * argument is the SQL text. It lets a statement execution be recorded like a method call.
     */
    static CallData getCallSignature(String clazzName, String methodName, String sqlString) {
        return new CallData(methodName, // NO i18n
            clazzName,
            java.lang.reflect.Modifier.PUBLIC, 
            "void",  // NO i18n
            new String[] {java.lang.String.class.getName()},
            new String[] { "sqlStatment" },
            new String[] {},
            new Object[] { sqlString });   
    }
    
    /**
     * @param className class name to check
     * 
     * @return true only if the class is an api class
     */
    public static boolean isAPIClass(String className) {
        // This is a plain prefix test. For example, "java.util.List" matches but
        // "javafx.scene.Node" does not.
        if (className.startsWith("java.") || className.startsWith("javax.")) {
            return true;
        }
        
        return false;
    }
    
    /**
     * @param types the list of class types for which names are required
     * @return a String array of class names
     */
    public static String[] getTypeNames(Class[] types) {
        // A null input yields an empty array, never null.
        if (types == null) {
            return new String[0];
        }
        String[] typeNames = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            typeNames[i] = types[i].getName();
        }
        return typeNames;
    }

    /**
     * Get the node agent port from the system property
     *
     */
    static int getNodeAgentPort() {
        // -1 means no node agent. A missing, empty or non-numeric property value all return -1,
        // and parse failures are silently dropped.
        int agentPort = -1;
        String nodeAgentPort = System.getProperty("com.evvelix.agent.port"); 
        if (nodeAgentPort != null && nodeAgentPort.length() > 0) {
            try {
                agentPort = Integer.parseInt(nodeAgentPort);
            } catch (Exception exception) {
            }
        }
        return agentPort;
    }
    
    /**
     * Start the node agent by reading the port number.
     */
    static void startNodeAgent() {
        startNodeAgent(getNodeAgentPort());
    }

    /**
     * Start the node agent on the given port.
     *
     * @param agentPort port on which the agent should be started
     */
    public static void startNodeAgent(final int agentPort) {
        // Only -1 is treated as "no agent"; any other value, including 0 or a negative number, is
        // passed to the agent.
        if (agentPort == -1) {
            return;
        }
        
        Runnable nodeAgentRunnable = new Runnable() {
            public void run() {
                try {
                    new EvveLixNodeAgent(agentPort);
                } catch(Exception exception) {
                    System.err.println("Starting node agent on port " + agentPort + " failed");
                    exception.printStackTrace();
                }
            }
        };
        // The agent is constructed on its own thread so the caller is not blocked. A failure there
        // is printed to stderr and never reaches the caller.
        new Thread(nodeAgentRunnable).start();
    }
    
    public static void main(String[] args) {
        System.out.println(java.lang.String.class.getName());
    }
}
