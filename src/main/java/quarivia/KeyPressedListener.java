/*
 * Forwards each key-pressed event to Quarivia's jComboBox2_keyPressed handler; other key events
 * use KeyAdapter's empty defaults.
 */
package quarivia;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class KeyPressedListener extends KeyAdapter
{
   private Quarivia adaptee;
   KeyPressedListener(Quarivia adaptee)
   {
     this.adaptee = adaptee;
   }
   @Override
   public void keyPressed(KeyEvent e)
   {
     adaptee.jComboBox2_keyPressed(e);
   }
}
