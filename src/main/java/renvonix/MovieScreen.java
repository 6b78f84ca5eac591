/*
 * The canvas shows the decoder's current picture with its overlays, always composed in an
 * offscreen image and then copied to the screen in one step. myPaint draws at once from any thread
 * through a kept Graphics, and resetGraphics, also called from removeNotify, drops that Graphics.
 * Before the first picture it shows progress text and a bar. setElement holds the calling thread
 * while paused and pauses the sound with it. The message and time lists are changed only under the
 * object's lock.
 */
package renvonix;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.util.Vector;

import renvonix.audio.player.Player;

/**
 * The video surface: the current picture, the messages, the progress before the first
 * picture, the volume strip and the extern mark, drawn through an offscreen image.
 */
public class MovieScreen extends Canvas {
  public volatile boolean playing=true;
  private Element element;
  private io_tool in;
  private Graphics g;
  private Image off;
  private boolean scaling,externing,volume_option,volume_slider;
  private double volume=1;
  private String progress_text;
  private int progress=-1;
  /**
   * Parallel lists: each message's time sits at the same index, both are added together and
   * removed together from the front, so messages expire in the order they were added.
   */
  private Vector messages=new Vector(),times=new Vector();

  public void init(io_tool in) {
    this.in=in;
  }

  private Player getPlayer() {
    return in==null ? null : in.getCutBuffer().getAudioPlayer();
  }

  /** shows e next; while paused it waits here, and the sound with it */
  public void setElement(Element e) {
    element=e;
    if (playing)
      return;
    // While paused, the thread handing in the picture loops here and redraws every 50 ms, and the
    // sound is stopped too so it cannot run ahead of the held picture.
    Player p=getPlayer();
    if (p!=null)
      p.setPause(true);
    try {
      while (!playing) {
        myPaint();
        Thread.sleep(50);
      }
    } catch (InterruptedException ie) {
      return;  // the decoder stops
    }
    if (p!=null)
      p.setPause(false);
  }

  public Element getElement() {
    return element;
  }

  /**
   * -1 until a first picture has been set.
   */
  public long getLastVPts() {
    return element==null ? -1 : element.getPts();
  }

  public long getLastAPts() {
    Player p=getPlayer();
    return p==null ? -1 : p.getPts();
  }

  public synchronized void addMessage(String msg) {
    messages.addElement(msg);
    times.addElement(new Long(System.currentTimeMillis()));
    myPaint();
  }

  public void setProgressText(String text) {
    progress_text=text;
    myPaint();
  }

  public void setProgressBar(int percent) {
    progress=percent;
    myPaint();
  }

  public void setScaling(boolean scaling) {
    this.scaling=scaling;
  }

  public void setExterning(boolean externing) {
    this.externing=externing;
  }

  public void setVolumeOption(boolean volume_option) {
    this.volume_option=volume_option;
    myPaint();
  }

  public void toggleVolumeSlider() {
    volume_slider=!volume_slider;
    myPaint();
  }

  public void setVolume(double volume) {
    this.volume=volume;
    myPaint();
  }

  /** the next myPaint takes a new Graphics */
  public synchronized void resetGraphics() {
    if (g!=null)
      g.dispose();
    g=null;
  }

  /** the kept Graphics dies with the peer */
  public void removeNotify() {
    resetGraphics();
    super.removeNotify();
  }

  public Dimension getPreferredSize() {
    return getSize();
  }

  /** draws at once, from any thread */
  public synchronized void myPaint() {
    // getGraphics can give null while there is no peer; then nothing is drawn, and the next call
    // tries again.
    if (g==null)
      g=getGraphics();
    if (g!=null)
      paint(g);
  }

  /**
   * No clearing first: paint covers the whole area from the offscreen image, so clearing would
   * only flicker.
   */
  public void update(Graphics gr) {
    paint(gr);
  }

  public synchronized void paint(Graphics gr) {
    int w=getSize().width,h=getSize().height;
    if (w<1 || h<1)
      return;
    // The offscreen image is remade whenever the size changes; createImage can give null without a
    // peer.
    if (off==null || off.getWidth(null)!=w || off.getHeight(null)!=h)
      off=createImage(w,h);
    if (off==null)
      return;
    Graphics o=off.getGraphics();
    o.setColor(Color.black);
    o.fillRect(0,0,w,h);
    if (element!=null) {
      if (scaling)
        o.drawImage(element.getImage(),0,0,w,h,null);
      else
        o.drawImage(element.getImage(),0,0,null);
    }
    o.setColor(Color.white);
    // With the volume option, text starts right of the 20 pixel volume strip.
    int x=volume_option ? 22 : 2,y=15;
    if (Err.Msg!=null) {
      o.drawString(Err.Msg,x,y);
      y+=15;
    }
    // messages stay about 5 seconds
    long now=System.currentTimeMillis();
    // Expiry happens only when paint runs: a message added at 1000 ms goes at the first paint
    // after 6000 ms.
    while (times.size()>0 && now-((Long)times.firstElement()).longValue()>5000) {
      times.removeElementAt(0);
      messages.removeElementAt(0);
    }
    for (int i=0; i<messages.size(); i++,y+=15)
      o.drawString((String)messages.elementAt(i),x,y);
    if (element==null) {
      if (progress_text!=null)
        o.drawString(progress_text,x,h/2-4);
      if (progress>=0) {
        o.drawRect(x,h/2,w-x-3,8);
        // Example: w=320, x=2 gives a 315 pixel bar; progress 50 fills 157 of it, and values over
        // 100 fill it all.
        o.fillRect(x,h/2,(w-x-3)*Math.min(progress,100)/100,8);
      }
    }
    if (volume_option) {
      if (volume_slider) {
        // the level maps as RenvoNix maps a click: gain 6 at y=15, 0 at y=h-25
        int l=h-25-(int)(volume*(h-40)/6);
        o.setColor(Color.darkGray);
        o.fillRect(0,0,20,h);
        o.setColor(Color.white);
        o.drawRect(7,15,6,h-40);
        o.fillRect(7,l,6,h-25-l);
        o.fillRect(3,l-2,14,4);
      }
      box(o,2,h-18);
      o.fillPolygon(new int[] {4,15,15},new int[] {h-5,h-5,h-16},3);
    }
    if (externing) {
      box(o,w-18,h-18);
      o.fillRect(w-18,h-18,15,4);
    }
    o.dispose();
    gr.drawImage(off,0,0,null);
  }

  /** a white framed black box, to be seen on any picture */
  private static void box(Graphics o,int x,int y) {
    o.setColor(Color.black);
    o.fillRect(x,y,15,15);
    o.setColor(Color.white);
    o.drawRect(x,y,15,15);
  }
}
