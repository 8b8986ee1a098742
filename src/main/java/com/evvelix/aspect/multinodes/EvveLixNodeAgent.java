/*
 * Runs a blocking command server on the thread that creates it and drives the JVM-wide recording
 * through JoinPointMap. It handles one connection at a time, in arrival order.
 */
package com.evvelix.aspect.multinodes;

import com.evvelix.aspect.JoinPointMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Node agent: lets a remote controller start and stop the recording of this JVM
 * 
 */
public class EvveLixNodeAgent {

    /**
     * Serves the port until the process ends. Each connection sends one line: START turns
     * recording on; STOP turns it off and gets back the JoinPointList, written with an
     * ObjectOutputStream; any other line changes nothing. Then the connection closes.
     * 
     * @param port port to listen on
     */
    public EvveLixNodeAgent(int port) throws IOException {
        // The constructor never returns normally and leaves only by an exception, such as a failed
        // bind or accept, so it occupies whichever thread creates it.
        ServerSocket serverSocket = new ServerSocket(port);
        while (true) {
            Socket socket = serverSocket.accept();
            try {
                // readLine returns null when the client closes without sending a line; null
                // matches neither command.
                String command
                    = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine();
                if ("START".equals(command)) {
                    JoinPointMap.setAddJoinPoint(true);
                } else if ("STOP".equals(command)) {
                    // The recording is written straight to the socket, and the client reads it
                    // until this side closes the connection.
                    JoinPointMap.stopRecording(socket.getOutputStream());
                }
            } catch (IOException exception) {
                // a failed connection leaves the agent serving
                exception.printStackTrace();
            } finally {
                // Closing the socket also ends the client's read loop, which is how the client
                // knows the whole recording has arrived.
                socket.close();
            }
        }
    }
}
