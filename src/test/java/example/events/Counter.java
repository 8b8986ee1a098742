/*
 * Keeps a running total that add increases and returns.
 */
package example.events;

/**
 * Example class to record at the cascading event level
 */
public class Counter {
    private int count;

    /**
     * @return the count after adding by
     */
    public int add(int by) {
        // The compound assignment yields the updated total: starting at 0, add(2) returns 2.
        return count += by;
    }
}
