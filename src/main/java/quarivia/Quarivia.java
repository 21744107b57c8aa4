/*
 * Swing front end for QuariviaClient. main turns key=value arguments into params and builds the
 * window on the event thread. It then starts a QuariviaMainThread, waits for it and exits the JVM.
 * ThreadRun starts the stack, applies params, registers when a server address is set, then polls
 * notification text until the window closes. Each notification line becomes status text. The
 * buttons, Enter key, typed keys and the popup item call into the same client. Every status change
 * goes through setStatus, which hands the label and button update to the event thread.
 */
package quarivia;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.*;
import java.util.*;
import javax.swing.*;

/**
 * The phone's main window: number field, call/hang-up and accept buttons, a status line and a
 * popup menu with "Conference". Command-line key=value arguments become stack parameters.
 */
public class Quarivia {
    /**
     * Static, and replaced by each new Quarivia, so it refers to the most recently built window.
     */
    static QuariviaHolder holder;
    final Map<String, String> params = new HashMap<>();
    final QuariviaClient client = new QuariviaClient();
    JFrame frame;
    JComboBox<String> jComboBox2;
    JButton button4;
    JButton jButton30;
    JLabel label7;
    JPopupMenu popupmenu;
    /**
     * Volatile because windowClosed sets it on the event thread while the polling loop in
     * ThreadRun reads it on another thread.
     */
    volatile boolean closed;

    public Quarivia(String[] args) {
        for (String a : args) {
            // Only arguments with '=' after at least one character count, so "x" and "=x" are
            // skipped. A repeated key keeps its last value. "a = b" gives key "a" and value "b".
            int eq = a.indexOf('=');
            if (eq > 0) params.put(a.substring(0, eq).trim(), a.substring(eq + 1).trim());
        }
        holder = new QuariviaHolder(this);
    }

    public static void main(String[] args) throws Exception {
        Quarivia q = new Quarivia(args);
        // invokeAndWait makes sure label7 and button4 exist before the other thread's first
        // setStatus touches them.
        SwingUtilities.invokeAndWait(q::open);
        QuariviaMainThread t = new QuariviaMainThread(q);
        t.start();
        // Waits for the worker thread to end, then calls System.exit so the JVM ends even if other
        // non-daemon threads are still alive.
        t.join();
        System.exit(0);
    }

    /** Builds and shows the window; run on the event thread. */
    void open() {
        frame = new JFrame("Phone");
        jComboBox2 = new JComboBox<>();
        jComboBox2.setEditable(true);
        // The listener goes on the editor component because typing in an editable combo box goes
        // to that component, not to the combo box.
        jComboBox2.getEditor().getEditorComponent().addKeyListener(new KeyPressedListener(this));
        button4 = new JButton("Call");
        button4.addActionListener(new Button4Listener(this));
        jButton30 = new JButton("Accept");
        jButton30.addActionListener(new Button30Listener(this));
        label7 = new JLabel("Starting");
        // The label takes focus so typed keys reach Label7KeyListener for DTMF; the mouse listener
        // below gives it focus on a click.
        label7.setFocusable(true);
        label7.addKeyListener(new Label7KeyListener(this));
        popupmenu = new JPopupMenu();
        JMenuItem conference = new JMenuItem("Conference");
        conference.addActionListener(new CallConferenceListener(this));
        popupmenu.add(conference);
        JPanel buttons = new JPanel(new FlowLayout());
        buttons.add(button4);
        buttons.add(jButton30);
        JPanel panel = new JPanel(new BorderLayout(4, 4));
        panel.setComponentPopupMenu(popupmenu);
        panel.add(jComboBox2, BorderLayout.NORTH);
        panel.add(buttons, BorderLayout.CENTER);
        panel.add(label7, BorderLayout.SOUTH);
        panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        label7.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) { label7.requestFocusInWindow(); }
        });
        frame.setContentPane(panel);
        // DISPOSE_ON_CLOSE lets windowClosed fire, which sets closed and ends the polling loop in
        // ThreadRun.
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override public void windowClosed(WindowEvent e) { closed = true; }
        });
        frame.setSize(320, 160);
        frame.setVisible(true);
    }

    /** Starts the stack with the parameters, registers and follows its notifications until the window closes. */
    public void ThreadRun() {
        try {
            client.initStack();
            // The window is made the common state's field provider before the parameters are set
            // and before the stack starts.
            client.getCommonState().fieldProvider = this;
            // Parameters go in after initStack and before startStack, so the stack starts with
            // them.
            for (Map.Entry<String, String> p : params.entrySet()) client.setParameter(p.getKey(), p.getValue());
            // A server address makes the window register right away; without one the stack is just
            // marked Ready.
            if (!client.startStack()) setStatus("Start failed");
            else if (GetFieldServer().length() > 0) setStatus(client.registerDefault() ? "Registering" : "Register failed");
            else setStatus("Ready");
            while (!closed) {
                String events = client.poll();
                // An empty poll sleeps 100 ms before the closed flag is checked again.
                if (events.isEmpty()) { Thread.sleep(100); continue; }
                // One poll can hold several notifications, split on LF or CRLF.
                for (String event : events.split("\r?\n")) showEvent(event);
            }
        } catch (Throwable t) {
            // Any Throwable is logged here so stopAndWait below still runs.
            PhoneCore.logStaticError("window", t);
        }
        client.stopAndWait(false, false, 1);
    }

    /** Call (STATUS,line,state,peer,callid,reason) and registration (REGISTER,aor,state,code,reason) notifications go to the status line. */
    void showEvent(String event) {
        // The appended commas give at least six fields, so f[5] exists even for a bare "STATUS".
        // The -1 limit keeps empty trailing fields.
        String[] f = (event + ",,,,,").split(",", -1);
        if (f[0].equals("STATUS")) setStatus((f[1].startsWith("-") ? "" : "Line " + f[1] + ": ") + f[2] + " " + f[3] + (f[2].equals("Finished") && !f[5].isEmpty() ? " (" + f[5] + ")" : ""));
        else if (f[0].equals("REGISTER")) setStatus(f[2] + " " + f[1] + (f[2].equals("Failed") ? " (" + f[3] + " " + f[4] + ")" : ""));
    }

    void setStatus(String text) {
        // Runs on the event thread. The call button's label is recomputed from the client on every
        // status change.
        SwingUtilities.invokeLater(() -> {
            label7.setText(text);
            button4.setText(client.hasCallInProgress() ? "Hang up" : "Call");
        });
    }

    String number() {
        // The editor's item is read so text that was typed but not yet committed as a selection
        // counts as the number.
        Object item = jComboBox2.getEditor().getItem();
        return item == null ? "" : item.toString().trim();
    }

    void call() {
        String number = number();
        // An empty number field does nothing.
        if (number.isEmpty()) return;
        if (!client.call(-1, number)) setStatus("Call failed " + number);
    }

    /**
     * The licence key prompt: once the stored key is checked, if the stack may take a key, the answer
     * goes to TASK_USER_LICENSE_KEY_INPUT (cancel or an empty answer is the user abort: demo mode).
     */
    public void askLicenseKey(Thread check) {
        try {
            check.join();
            // Waits for the stored-key check to finish first; a value below 1 means no prompt.
            if (client.canShowLicKeyInput() < 1) return;
            String key = JOptionPane.showInputDialog(frame, "Please enter your " + PhoneCore.licenseKeyTitle, PhoneCore.licenseTitle, JOptionPane.QUESTION_MESSAGE);
            // A cancelled dialog passes null as the key. join holds this thread until the task is
            // done.
            new AsyncTask(client.getCommonState(), AsyncTask.TASK_USER_LICENSE_KEY_INPUT, key).join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    public String GetFieldAuthusername() { return client.getParameter("authUsername"); }
    public String GetFieldServer() { return client.getParameter("serverAddress"); }
    public String GetFieldUsername() { return client.getParameter("username"); }

    public void button4_actionPerformed(ActionEvent e) {
        // One button serves both actions, chosen by whether a call is in progress at the moment of
        // the click.
        if (client.hasCallInProgress()) client.hangup();
        else call();
    }

    public void jButton30_actionPerformed(ActionEvent e) {
        client.acceptCall(-1);
    }

    public void jComboBox2_keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) call();
    }

    public void label7_keyTyped(KeyEvent e) {
        char c = Character.toUpperCase(e.getKeyChar());
        // The key is upper-cased so a-d also send A-D. Only digits, *, #, A-D are sent, and only
        // while a call is in progress.
        if ("0123456789*#ABCD".indexOf(c) >= 0 && client.hasCallInProgress()) client.sendDtmf(-1, String.valueOf(c));
    }

    public void popupmenu_call_conference_actionPerformed(ActionEvent e) {
        String number = number();
        // The conference target comes from the same number field; an empty field is ignored.
        if (!number.isEmpty()) client.conferenceWithFlag(-1, number, true);
    }
}
