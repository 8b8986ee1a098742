/*
 * Makes a few calls among its own objects, then runs JDBC against an in-memory H2 database, giving
 * the recorder both object data and SQL to capture. main runs the work once; work can be called
 * again, since each call opens a fresh database.
 */
package example;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Example program to record: a few calls between its own objects, and JDBC on an in-memory H2 database
 */
public class SampleApp {

    /**
     * Does the work once and prints what it returns.
     */
    public static void main(String[] args) throws SQLException {
        System.out.println(new SampleApp().work());
    }

    /**
     * Greets a person, then writes a row to a fresh database and reads it back.
     *
     * @return the greeting and the text read back
     */
    public String work() throws SQLException {
        // With salutation "Hello", Ann and 2, the greeting is "Hello Ann!Hello Ann!".
        String greeting = new Greeter("Hello").greet(new Person("Ann"), 2);
        // An unnamed H2 in-memory URL opens a private database for this connection only, so the
        // table is created anew on each call without clashing.
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:")) {
            connection.createStatement().execute("create table greeting (id int, text varchar(10))");
            PreparedStatement insert = connection.prepareStatement("insert into greeting values (?, ?)");
            // Prepared statement parameters are filled by 1-based index, here id 5 and text "x".
            insert.setInt(1, 5);
            insert.setString(2, "x");
            insert.executeUpdate();
            PreparedStatement select = connection.prepareStatement("select text from greeting where id = ?");
            select.setInt(1, 5);
            ResultSet resultSet = select.executeQuery();
            // The cursor starts before the first row, so next must move it onto the one row with
            // id 5, making the result "Hello Ann!Hello Ann! x".
            resultSet.next();
            return greeting + " " + resultSet.getString(1);
        }
    }
}
