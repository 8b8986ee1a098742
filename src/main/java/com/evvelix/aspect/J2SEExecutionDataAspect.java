package com.evvelix.aspect;

import com.evvelix.swing.SwingStartStop;

import org.aspectj.runtime.internal.AroundClosure;

/**
 * It captures the J2SE execution
 */
public abstract class J2SEExecutionDataAspect extends ExecutionDataAspect {
    
    /**
     * Let the execution proceed & start up the UI
     * 
     * @param arc AroundClosure
     *
     * @return Java object
     */
    public Object ajc$around$com_evvelix_aspect_J2SEExecutionDataAspect$1$9e2639f(AroundClosure arc) {

        Object obj = null;    
        try {
            // With no port property, recording is switched on and the Swing UI starts in this JVM.
            // With a port, only the node agent is started and setAddJoinPoint is not called.
            // startNodeAgent reads the property again itself.
            if (AspectUtil.getNodeAgentPort() == -1) {
                JoinPointMap.setAddJoinPoint(true);
                
                //
                // start the swing ui
                //
                SwingStartStop.main(new String[0]);
            }
            else {
                // start the agent
                AspectUtil.startNodeAgent();
            }
            
            //
            // proceed
            //
            obj = ajc$around$com_evvelix_aspect_J2SEExecutionDataAspect$1$9e2639fproceed(arc);
        } catch (Throwable t) {
            // Checked exceptions from the advised code pass through unchanged.
            throw rethrow(t);
        }
        
        return obj;
    }
      
    static Object ajc$around$com_evvelix_aspect_J2SEExecutionDataAspect$1$9e2639fproceed(AroundClosure arc)
            throws Throwable {

        // The advised code proceeds with no arguments.
        return arc.run(new Object[] {});
    }

    // accessors for advice inlined into woven classes
    public static void ajc$inlineAccessMethod$com_evvelix_aspect_J2SEExecutionDataAspect$com_evvelix_aspect_AspectUtil$startNodeAgent() {
        AspectUtil.startNodeAgent();
    }

    public static int ajc$inlineAccessMethod$com_evvelix_aspect_J2SEExecutionDataAspect$com_evvelix_aspect_AspectUtil$getNodeAgentPort() {
        return AspectUtil.getNodeAgentPort();
    }

    // rethrows the given throwable unchanged, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
