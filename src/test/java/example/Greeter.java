/*
 * Builds a greeting by repeating a fixed salutation and the person's name a given number of times.
 */
package example;

/**
 * Greets people
 */
public class Greeter {
    final String salutation;

    /**
     * @param salutation the word to greet with
     */
    public Greeter(String salutation) {
        this.salutation = salutation;
    }

    /**
     * @return the greeting, times over
     */
    public String greet(Person person, int times) {
        StringBuilder greeting = new StringBuilder();
        // Zero or negative times give an empty string; "Hello", Ann and 2 give "Hello Ann!Hello
        // Ann!".
        for (int i = 0; i < times; i++) {
            greeting.append(salutation).append(' ').append(person.name).append('!');
        }
        return greeting.toString();
    }
}
