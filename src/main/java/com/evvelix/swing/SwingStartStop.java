/*
 * Shows a two-button window that controls recording, either in this JVM through JoinPointMap or
 * remotely by sending START or STOP lines to a node agent. Start needs no answer. Stop asks for a
 * file and saves the serialized recording there, whether it is written locally or copied byte for
 * byte from the agent's socket. I/O failures from either button are shown in an error dialog and
 * not thrown.
 */
package com.evvelix.swing;

import com.evvelix.aspect.JoinPointMap;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Small window that starts and stops the recording, of this JVM or of a node agent
 * 
 */
public class SwingStartStop {
    /**
     * Null selects this JVM; port is used only when host is set.
     */
    private final String host;
    private final int port;

    /**
     * @param host host of the node agent, or null for this JVM
     * @param port port of the node agent
     */
    public SwingStartStop(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Opens the window on the event thread, so the caller goes on.
     * 
     * @param args none for this JVM, or the node agent's host and port
     */
    public static void main(String[] args) {
        // Fewer than two arguments means this JVM, and arguments beyond the second are ignored. A
        // port that is not a number throws NumberFormatException before any window opens.
        final SwingStartStop control = args.length < 2 ? new SwingStartStop(null, -1)
            : new SwingStartStop(args[0], Integer.parseInt(args[1]));
        // Swing components are created on the event dispatch thread, as Swing requires.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                control.show();
            }
        });
    }

    private void show() {
        final JFrame frame = new JFrame(host == null ? "EvveLix" : "EvveLix " + host + ":" + port);
        final JButton startButton = new JButton("Start");
        final JButton stopButton = new JButton("Stop");
        final JFileChooser chooser = new JFileChooser();
        ActionListener listener = new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // The listener runs on the event thread, so a slow agent or file write freezes the
                // window until it finishes.
                try {
                    // One listener serves both buttons, and any source other than Start is treated
                    // as Stop.
                    if (event.getSource() == startButton) {
                        start();
                    } else if (chooser.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION) {
                        // Cancelling the save dialog leaves recording running, because stop is
                        // never called.
                        stop(chooser.getSelectedFile());
                    }
                } catch (IOException exception) {
                    JOptionPane.showMessageDialog(frame, exception.toString(), frame.getTitle(),
                        JOptionPane.ERROR_MESSAGE);
                }
            }
        };
        startButton.addActionListener(listener);
        stopButton.addActionListener(listener);
        frame.setLayout(new FlowLayout());
        frame.add(startButton);
        frame.add(stopButton);
        // DISPOSE_ON_CLOSE closes only the window, so the JVM keeps running, along with any
        // in-process recording.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.pack();
        frame.setVisible(true);
    }

    /**
     * Turns recording on.
     */
    public void start() throws IOException {
        if (host == null) {
            JoinPointMap.setAddJoinPoint(true);
        } else {
            // The agent answers START with nothing, so the answer goes into a throwaway buffer;
            // reading it just waits until the agent closes.
            send("START", new ByteArrayOutputStream());
        }
    }

    /**
     * Turns recording off and saves the recording, a JoinPointList written with an
     * ObjectOutputStream, to the file.
     */
    public void stop(File file) throws IOException {
        // The file is created, or emptied if it exists, before the agent is contacted, so a failed
        // connection leaves an empty file.
        OutputStream out = new FileOutputStream(file);
        try {
            if (host == null) {
                JoinPointMap.stopRecording(out);
            } else {
                send("STOP", out);
            }
        } finally {
            out.close();
        }
    }

    // sends the command to the node agent and copies its answer to out until the agent closes
    private void send(String command, OutputStream out) throws IOException {
        Socket socket = new Socket(host, port);
        try {
            // The trailing newline ends the line that the agent's readLine waits for.
            socket.getOutputStream().write((command + "\n").getBytes("UTF-8"));
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 only once the agent closes its side, so the copy ends exactly when
            // the agent has written everything.
            for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                out.write(buffer, 0, count);
            }
        } finally {
            socket.close();
        }
    }
}
