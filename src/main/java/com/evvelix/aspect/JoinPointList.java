/*
 * Keeps the recorded join points in insertion order behind an on/off switch that add checks, so
 * join points offered while recording is off are dropped and not stored. It is Serializable
 * because the whole list is written out when recording stops.
 */
package com.evvelix.aspect;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The recording: the join points in the order they were added
 * 
 */
public class JoinPointList implements Serializable {
    /**
     * Synchronized so that several traced threads can append at once.
     */
    private final List<ISequenceJoinPoint> joinPoints
        = Collections.synchronizedList(new ArrayList<ISequenceJoinPoint>());
    /**
     * Volatile so that a switch made on one thread, such as the node agent's, is seen by traced
     * threads without locking.
     */
    private volatile boolean addJoinPoint;

    /**
     * Stores the join point only while recording is on.
     */
    public void add(ISequenceJoinPoint joinPoint) {
        if (addJoinPoint) {
            joinPoints.add(joinPoint);
        }
    }

    /**
     * @return the join point at the index
     */
    public ISequenceJoinPoint get(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to getSize() - 1.
        return joinPoints.get(index);
    }

    /**
     * @return the number of join points
     */
    public int getSize() {
        return joinPoints.size();
    }

    /**
     * @param addJoinPoint true turns recording on
     */
    public void setAddJoinPoint(boolean addJoinPoint) {
        this.addJoinPoint = addJoinPoint;
    }

    /**
     * @return true while recording is on
     */
    public boolean isAddJoinPoint() {
        return addJoinPoint;
    }
}
