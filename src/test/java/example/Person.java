/*
 * Holds a name that Greeter reads directly through package access.
 */
package example;

/**
 * A person to greet
 */
public class Person {
    final String name;

    /**
     * @param name the person's name
     */
    public Person(String name) {
        this.name = name;
    }
}
