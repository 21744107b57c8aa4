package quarivia;

import java.util.*;
import java.io.*;
import java.net.*;
import javax.net.ssl.*;
import java.awt.event.*;

public class Quarivia {
    public String GetFieldAuthusername() { return null; }
    public String GetFieldServer() { return null; }
    public String GetFieldUsername() { return null; }
    public void ThreadRun() {}
    public void button4_actionPerformed(ActionEvent a0) {}
    public void jButton30_actionPerformed(ActionEvent a0) {}
    public void jComboBox2_keyPressed(KeyEvent a0) {}
    public void label7_keyTyped(KeyEvent a0) {}
    public void popupmenu_call_conference_actionPerformed(ActionEvent a0) {}
}
