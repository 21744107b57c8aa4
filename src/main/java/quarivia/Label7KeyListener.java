/*
 * Forwards each key-typed event to the owner's label7_keyTyped handler; key presses and releases
 * use KeyAdapter's empty defaults.
 */
package quarivia;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class Label7KeyListener extends KeyAdapter
{
    private Quarivia owner;

    Label7KeyListener(Quarivia owner)
    {
        this.owner = owner;
    }

    @Override
    public void keyTyped(KeyEvent e)
    {
        this.owner.label7_keyTyped(e);
    }

}
