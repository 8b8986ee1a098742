/*
 * Runs the example program under the weaver and checks what gets recorded. It covers a remote
 * start and stop through the socket agent, a local start and stop in this JVM, an agent that
 * ignores unknown lines, and the cascading level that records calls without data. Recordings are
 * read back from a file as a serialized JoinPointList. Tracing state is held statically in
 * JoinPointMap and shared by all tests, so each test leaves tracing off.
 */
package com.evvelix.aspect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evvelix.swing.SwingStartStop;

import example.SampleApp;
import example.events.Counter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Recording, run through the load-time weaver on the example program
 */
public class RecordingTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void agentRecordsTheSampleForTheRemoteController() throws Exception {
        int port = freePort();
        // The property is set only around the first woven run, when the agent starts on that port,
        // and is cleared afterwards so other tests don't pick it up.
        System.setProperty("com.evvelix.agent.port", String.valueOf(port));
        try {
            SampleApp.main(new String[0]);
        } finally {
            System.clearProperty("com.evvelix.agent.port");
        }
        awaitAgent(port);
        // With a host and port the controller works through the agent; stop writes the recording
        // to the file and turns tracing off.
        SwingStartStop remote = new SwingStartStop("localhost", port);
        remote.start();
        // Only this second run falls between start and stop.
        new SampleApp().work();
        File file = folder.newFile();
        remote.stop(file);
        assertFalse(ExecutionDataAspectHelper.isTracingOn());
        JoinPointList recording = read(file);

        // The call records caller and target classes. The Person argument becomes a SerializedMap
        // of its class name and fields, and the int 2 becomes the string "2".
        SequenceDataJoinPoint greet = (SequenceDataJoinPoint)find(recording, "greet(example.Person,int)");
        assertEquals("example.SampleApp", greet.getThisClass());
        assertEquals("example.Greeter", greet.getTargetClass());
        Object[] arguments = ((CallData)greet.getCallSignature()).arguments;
        assertEquals("example.Person", ((SerializedMap)arguments[0]).get(AspectUtil.CLASS_NAME));
        assertEquals("Ann", ((SerializedMap)arguments[0]).get("name"));
        assertEquals("2", arguments[1]);
        assertEquals("Hello", ((SerializedMap)greet.thisObject).get("salutation"));
        // Call and return point to each other; the return's targetObject holds the returned text,
        // "Hello Ann!" twice since times is 2.
        SequenceDataJoinPoint greetReturn = (SequenceDataJoinPoint)greet.getMatchingJoinPoint();
        assertTrue(greetReturn.isReturnCall());
        assertSame(greet, greetReturn.getMatchingJoinPoint());
        assertEquals("Hello Ann!Hello Ann!", greetReturn.targetObject);

        // The plain statement records its text as passed, while the prepared ones come back with 5
        // and the quoted 'x' filled in.
        assertEquals("create table greeting (id int, text varchar(10))", sql(recording, "execute"));
        assertEquals("insert into greeting values (5, 'x')", sql(recording, "executeUpdate"));
        assertEquals("select text from greeting where id = 5", sql(recording, "executeQuery"));
    }

    @Test
    public void agentIgnoresOtherLines() throws Exception {
        int port = freePort();
        AspectUtil.startNodeAgent(port);
        awaitAgent(port);
        // An unknown line is sent once with tracing on and once with it off; the agent closes
        // without replying, so read gives -1, and the tracing state is left as it was.
        for (boolean on : new boolean[] {true, false}) {
            JoinPointMap.setAddJoinPoint(on);
            try (Socket socket = new Socket("localhost", port)) {
                socket.getOutputStream().write("HELLO\n".getBytes("UTF-8"));
                assertEquals(-1, socket.getInputStream().read());
            }
            assertEquals(on, ExecutionDataAspectHelper.isTracingOn());
        }
    }

    @Test
    public void localStopSavesThisJvmsRecording() throws Exception {
        // A null host and port -1 make the controller act on this JVM's own recording instead of
        // an agent.
        SwingStartStop local = new SwingStartStop(null, -1);
        // The saved list also holds join points recorded by earlier tests, so the count is taken
        // relative to this starting size.
        int before = JoinPointMap.getJoinPointList().getSize();
        local.start();
        new Counter().add(1);
        File file = folder.newFile();
        local.stop(file);
        assertFalse(ExecutionDataAspectHelper.isTracingOn());
        // the constructor's and add's call and return
        assertEquals(before + 4, read(file).getSize());
    }

    @Test
    public void cascadingLevelRecordsNoData() {
        // Tracing is switched on directly, and the finally block turns it off even if add throws.
        JoinPointMap.setAddJoinPoint(true);
        try {
            new Counter().add(2);
        } finally {
            JoinPointMap.setAddJoinPoint(false);
        }
        ISequenceJoinPoint add = find(JoinPointMap.getJoinPointList(), "add(int)");
        // Counter is recorded at the cascading level, so its join point is a StackJoinPoint with a
        // plain CallSignature, carrying no objects or arguments.
        assertEquals(StackJoinPoint.class, add.getClass());
        assertEquals(CallSignature.class, add.getCallSignature().getClass());
        assertTrue(add.getMatchingJoinPoint().isReturnCall());
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system pick a free port, which is read and then released for the agent
        // to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    // the agent starts on its own thread; a connection that sends no line changes nothing
    private static void awaitAgent(int port) throws InterruptedException {
        // Up to 100 tries 50 ms apart, about five seconds, before the test fails.
        for (int attempt = 0; attempt < 100; attempt++) {
            try (Socket socket = new Socket("localhost", port)) {
                return;
            } catch (IOException exception) {
                Thread.sleep(50);
            }
        }
        fail("no agent on port " + port);
    }

    private static JoinPointList read(File file) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (JoinPointList)in.readObject();
        }
    }

    // the newest call with the medium name
    private static ISequenceJoinPoint find(JoinPointList recording, String mediumName) {
        // The scan runs backwards and skips returns, because the shared list may hold the same
        // call from earlier runs; the AssertionError is thrown when none matches.
        for (int i = recording.getSize() - 1; i >= 0; i--) {
            ISequenceJoinPoint joinPoint = recording.get(i);
            if (!joinPoint.isReturnCall() && joinPoint.getCallSignature().getMediumName().equals(mediumName)) {
                return joinPoint;
            }
        }
        throw new AssertionError("no call of " + mediumName);
    }

    // the SQL recorded for the newest statement method of that name
    private static Object sql(JoinPointList recording, String methodName) {
        // The medium name is the method name with parameter types, such as
        // "execute(java.lang.String)", and the single argument holds the recorded SQL.
        return ((CallData)find(recording, methodName + "(java.lang.String)").getCallSignature()).arguments[0];
    }
}
