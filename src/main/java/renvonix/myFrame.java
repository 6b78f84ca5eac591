package renvonix;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * The window of the standalone player: shows a RenvoNix on the given stream,
 * closing it stops the player and exits.
 */
public class myFrame extends Frame {

  public myFrame(CutBuffer in) {
    super("RenvoNix");
    final RenvoNix player=new RenvoNix(in,this);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        player.stop();
        dispose();
        System.exit(0);
      }
    });
    player.init();
    player.start();
  }
}
