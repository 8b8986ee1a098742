/*
 * Tracks, for each thread, a stack of list positions of calls that are still running. The
 * execution advice pushes before proceeding and pops afterwards, so the top is the caller of the
 * next execution on that thread.
 */
package com.evvelix.aspect;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per thread, the list indexes of the calls that have not returned yet
 * 
 */
public class UnReturnedCallStack {
    /**
     * Keyed by thread id and name. In the shown callers each deque is used only by its own thread,
     * so ArrayDeque needs no locking.
     */
    private static final Map<String, Deque<Integer>> stacks = new ConcurrentHashMap<String, Deque<Integer>>();

    static void push(String threadId, int index) {
        Deque<Integer> stack = stacks.get(threadId);
        if (stack == null) {
            stack = new ArrayDeque<Integer>();
            stacks.put(threadId, stack);
        }
        stack.push(index);
    }

    static void pop(String threadId) {
        Deque<Integer> stack = stacks.get(threadId);
        if (stack != null) {
            // poll on an empty stack returns null instead of throwing, so a pop with nothing to
            // remove does nothing.
            stack.poll();
        }
    }

    // -1 when the thread has no unreturned call
    static int peek(String threadId) {
        Deque<Integer> stack = stacks.get(threadId);
        Integer index = stack == null ? null : stack.peek();
        // ArrayDeque never holds null, so a null peek always means the stack is empty.
        return index == null ? -1 : index;
    }
}
