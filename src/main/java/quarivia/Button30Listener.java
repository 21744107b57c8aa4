package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Passes each action event unchanged to Quarivia's jButton30 handler.
 */
class Button30Listener implements ActionListener
{
    private Quarivia adaptee;

    Button30Listener(Quarivia adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.jButton30_actionPerformed(e);
    }
}
