package renvonix.controls;

import java.awt.Button;
import java.awt.Dimension;
import java.awt.Panel;

import renvonix.RenvoNix;

/**
 * The control bar: play, pause and stop buttons on the left, the time bar in the rest.
 */
public class KutttControls extends Panel {
  private static final int B=25;  // button width
  private KutttBar bar=new KutttBar();

  public KutttControls() {
    super(null);
    // label and action command of each button
    String[] b={">","play","||","pause","[]","stop"};
    for (int i=0; i<b.length; i+=2) {
      Button button=new Button(b[i]);
      button.setActionCommand(b[i+1]);
      add(button);
    }
    add(bar);
  }

  /** RenvoNix calls this itself, so no layout manager */
  public void doLayout() {
    int h=getSize().height;
    for (int i=0; i<3; i++)
      getComponent(i).setBounds(i*B,0,B,h);
    bar.setBounds(3*B,0,getSize().width-3*B,h);
  }

  /** the 20 pixels RenvoNix adds for the bar */
  public Dimension getPreferredSize() {
    return new Dimension(4*B,20);
  }

  public void addListener(RenvoNix r) {
    for (int i=0; i<3; i++)
      ((Button)getComponent(i)).addActionListener(r);
    bar.addListener(r);
  }

  public KutttBar getBar() {
    return bar;
  }
}
