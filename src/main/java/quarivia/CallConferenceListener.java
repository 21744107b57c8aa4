package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the conference item's action to the Quarivia it was built with.
 */
class CallConferenceListener implements ActionListener
{
    private Quarivia adaptee;
    CallConferenceListener(Quarivia adaptee)
    {
        this.adaptee = adaptee;
    }
    /**
     * Every event is passed on unchanged; this class keeps no state.
     */
    public void actionPerformed(ActionEvent e)
    {
        adaptee.popupmenu_call_conference_actionPerformed(e);
    }
}
