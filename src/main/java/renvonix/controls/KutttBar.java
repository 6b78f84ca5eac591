package renvonix.controls;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

/**
 * The time bar: a track with a knob. A press or a drag sets the value from x and tells the
 * listeners; while the mouse drags it, setValue leaves the knob where the user holds it.
 */
public class KutttBar extends Canvas implements MouseListener,MouseMotionListener {
  private long max=0,value=0;
  private boolean dragging=false;
  private Vector listeners=new Vector();

  public KutttBar() {
    addMouseListener(this);
    addMouseMotionListener(this);
  }

  public void addListener(KutttBarListener l) {
    listeners.addElement(l);
  }

  public void setMaxValue(long max) {
    this.max=max;
  }

  public void setValue(long value) {
    if (!dragging) {
      this.value=value;
      repaint();
    }
  }

  public long getValue() {
    return value;
  }

  public boolean isDragging() {
    return dragging;
  }

  private void setFromX(int x) {
    value=Math.max(0,Math.min(max,x*max/Math.max(1,getSize().width)));
    repaint();
    for (int i=0; i<listeners.size(); i++)
      ((KutttBarListener)listeners.elementAt(i)).valueChanged(this);
  }

  public void paint(Graphics g) {
    int w=getSize().width,h=getSize().height;
    int x=max>0 ? (int)(value*w/max) : 0;
    g.setColor(Color.gray);
    g.fillRect(2,h/2-2,w-4,4);
    g.setColor(Color.black);
    g.fillRect(x-3,2,7,h-4);
  }

  /********** interface MouseListener ****************/
  public void mousePressed(MouseEvent evt){
    setFromX(evt.getX());
  }
  public void mouseReleased(MouseEvent evt){
    dragging=false;
  }
  public void mouseClicked(MouseEvent evt){}
  public void mouseEntered(MouseEvent evt){}
  public void mouseExited(MouseEvent evt){}

  /********** interface MouseMotionListener ****************/
  public void mouseDragged(MouseEvent evt){
    dragging=true;
    setFromX(evt.getX());
  }
  public void mouseMoved(MouseEvent evt){}
}
