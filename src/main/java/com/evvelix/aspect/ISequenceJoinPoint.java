/*
 * Describes one entry of a recorded call sequence: thread, calling and target class, signature,
 * index, timing and the matching call or return entry. Three mutators let later processing mark
 * self calls or rewrite source and target. Extends Serializable so entries can be serialized.
 */
package com.evvelix.aspect;

import java.io.Serializable;

/**
 * Sequence Join Point Info
 * 
 */

public interface ISequenceJoinPoint extends Serializable  {    
    public int hashCode();
    
    public long getUniqueCallCode();
    
    public String getThreadId();
    
    public String getThisClass();
    
    public String getTargetClass();
    
    public boolean isSelfCall();
    
    public String getSourceLocation();
   
    public int getLineNumber();
    
    public String getWithinType();
    
    public CallSignature getCallSignature();
    
    public boolean isReturnCall();
    
    public ISequenceJoinPoint getMatchingJoinPoint();
    
    public long getIndex();
    
    public long getResponseTime();
    
    public long getStartTime();
    
    public long getEndTime();
    
    public void changeToSelfCall();
    
    public void resetTarget(String newTargetClass);
    
    public void resetSource(String newSource);
    
    public int getNumberOfTimesCalledInLoop();
  
}
