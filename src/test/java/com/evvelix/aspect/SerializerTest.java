/*
 * Checks Serializer's two entry points: serializeAny's handling of null, simple values, arrays,
 * collections and other objects, and serialize's field map for an object whose superclass chain
 * reaches a library class.
 */
package com.evvelix.aspect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import org.junit.Test;

public class SerializerTest {
    /**
     * Base extends Date so the chain reaches a JDK class; only Base's own field is expected, not
     * Date's.
     */
    static class Base extends Date {
        int inherited = 7;
    }

    static class Node extends Base {
        /**
         * Static fields are left out of the map.
         */
        static int ignored = 1;
        String label = "a";
        Node next;
        int[] values = {1, 2};
    }

    @Test
    public void serializeAnyTakesTheArgumentChecksInOrder() {
        assertNull(Serializer.serializeAny(null));
        assertEquals("5", Serializer.serializeAny(5));
        // Arrays are converted element by element: 1L becomes "1" and null stays null.
        assertArrayEquals(new Object[] {"1", null}, (Object[])Serializer.serializeAny(new Object[] {1L, null}));
        // A collection is reduced to its class name.
        assertEquals("java.util.ArrayList", Serializer.serializeAny(new ArrayList<Object>()));
        assertEquals(Node.class.getName(), ((SerializedMap)Serializer.serializeAny(new Node())).get(AspectUtil.CLASS_NAME));
    }

    @Test
    public void serializeKeepsInstanceFieldsUpToTheApiClassAndNamesNestedObjects() {
        Node node = new Node();
        // The node refers to itself; a nested object is written as its class name and not
        // serialized again, so the cycle ends.
        node.next = node;
        SerializedMap map = Serializer.serialize(node);
        assertEquals(new HashSet<String>(Arrays.asList(AspectUtil.CLASS_NAME, "inherited", "label", "next", "values")),
            map.keySet());
        assertEquals("7", map.get("inherited"));
        assertEquals("a", map.get("label"));
        assertEquals(Node.class.getName(), map.get("next"));
        // An int array becomes an array of strings.
        assertArrayEquals(new Object[] {"1", "2"}, (Object[])map.get("values"));
        assertNull(Serializer.serialize(null));
    }
}
