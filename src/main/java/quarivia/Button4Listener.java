package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Passes each action event unchanged to Quarivia's button4 handler.
 */
class Button4Listener implements ActionListener
{
    private Quarivia adaptee;

    Button4Listener(Quarivia adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.button4_actionPerformed(e);
    }

}
