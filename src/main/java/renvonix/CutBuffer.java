package renvonix;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import renvonix.audio.player.Player;

/**
 * Reads an MPEG-1 system stream (ISO 11172-1) in its own thread and cuts it into CutElements,
 * one a packet. The readers of each type (io_tool) take them in order.
 */
public class CutBuffer extends InputStream implements Runnable {

  private InputStream in;
  private boolean cutting,buffering;
  private boolean reopen=false,loaded=false,stopped=false;
  private Vector elements=new Vector();
  private int[] cursor=new int[2];   // next element of each reader type
  private RenvoNix applet;
  private Player audio_player;
  private TokenListener listener;
  private Thread thread;
  private long last_pts=-1,passed=-1;

  public CutBuffer(InputStream in,boolean cutting,boolean buffering) {
    this.in=in;
    this.cutting=cutting;
    this.buffering=buffering;
  }

  public void start() {
    loaded=false;
    thread=new Thread(this,"CutBuffer");
    thread.start();
  }

  /** ends the loading and releases the readers that wait */
  public synchronized void stop() {
    stopped=true;
    notifyAll();
  }

  public void close() throws IOException {
    stop();
    in.close();
  }

  public int read() throws IOException {
    return in.read();
  }

  private void readFully(byte[] b) throws IOException {
    for (int n=0; n<b.length; ) {
      int r=in.read(b,n,b.length-n);
      if (r<0)
        throw new IOException("stream ends in a packet");
      n+=r;
    }
  }

  public void run() {
    try {
      int code=-1;
      while (!stopped) {
        int b=read();
        if (b<0) {
          if (!reopen || getStreamSwitch()==null)
            break;
          // LOOPING: from the start again, once the picture has caught up
          synchronized(this) {
            while (!stopped && cursor[io_tool.TYPE_VIDEO]<elements.size())
              wait(100);
          }
          getStreamSwitch().reopen();
          code=-1;
          continue;
        }
        code=(code<<8)|b;
        if ((code&0xffffff00)!=0x100)
          continue;
        int id=code&0xff;
        code=-1;
        if (id==0xBA) {                 // pack header: SCR and mux rate
          readFully(new byte[8]);
        } else if (id>=0xBB) {          // system header and packets
          byte[] data=new byte[(read()<<8)|read()];
          readFully(data);
          packet(id,data);
        }
      }
    } catch (Exception e) {
      System.out.println("CutBuffer: "+e);
    }
    synchronized(this) {
      loaded=true;
      notifyAll();
    }
    if (!stopped && applet!=null)
      applet.onEOF();
  }

  /** one packet: its header taken off, kept for its reader, or a token */
  private void packet(int id,byte[] data) {
    if (id==0xBF) {                     // private_stream_2: a command
      if (cutting && listener!=null)
        listener.tokenReceived(new CutElement(id,-1,data),data);
      return;
    }
    if (id<0xC0 || id>0xEF)
      return;
    int i=0;
    long pts=-1;
    while ((data[i]&0xff)==0xff)       // stuffing
      i++;
    if ((data[i]&0xc0)==0x40)          // STD buffer size
      i+=2;
    if ((data[i]&0xe0)==0x20) {        // PTS, or PTS and DTS
      pts=(((long)(data[i]&0x0e)<<29)|((data[i+1]&0xff)<<22)|((data[i+2]&0xfe)<<14)
           |((data[i+3]&0xff)<<7)|((data[i+4]&0xff)>>1))/90;
      i+=(data[i]&0x10)!=0 ? 10 : 5;
    } else
      i++;
    byte[] payload=new byte[data.length-i];
    System.arraycopy(data,i,payload,0,payload.length);
    synchronized(this) {
      elements.addElement(new CutElement(id,pts,payload));
      last_pts=Math.max(last_pts,pts);
      notifyAll();
    }
  }

  private static int typeOf(CutElement e) {
    return e.id>=0xE0 ? io_tool.TYPE_VIDEO : io_tool.TYPE_AUDIO;
  }

  /** the next element of a type; waits while none is loaded, null at the end or after stop() */
  public synchronized CutElement next(int type) {
    while (!stopped) {
      for (int i=cursor[type]; i<elements.size(); i++) {
        CutElement e=(CutElement)elements.elementAt(i);
        if (typeOf(e)==type) {
          cursor[type]=i+1;
          if (!buffering)
            drop();
          return e;
        }
      }
      cursor[type]=elements.size();
      if (loaded)
        return null;
      try {
        wait();
      } catch (InterruptedException ie) {
        return null;
      }
    }
    return null;
  }

  /** drops what all readers have passed */
  private void drop() {
    int n=cursor[io_tool.TYPE_VIDEO];
    if (audio_player!=null)
      n=Math.min(n,cursor[io_tool.TYPE_AUDIO]);
    for (int i=0; i<n; i++) {
      long pts=((CutElement)elements.elementAt(0)).pts;
      if (pts>=0)
        passed=pts;
      elements.removeElementAt(0);
    }
    cursor[io_tool.TYPE_VIDEO]-=n;
    cursor[io_tool.TYPE_AUDIO]-=n;
  }

  /** pts of the first element held, else of the last one dropped, -1 before any */
  public synchronized long getFirstTimeStamp() {
    for (int i=0; i<elements.size(); i++) {
      long pts=((CutElement)elements.elementAt(i)).pts;
      if (pts>=0)
        return pts;
    }
    return passed;
  }

  /** the time held: last pts less the first */
  public synchronized long getBufferTime() {
    long first=getFirstTimeStamp();
    return first<0 ? 0 : last_pts-first;
  }

  /** moves the readers to the time t after the first timestamp */
  public void setPlayTime(long t) {
    synchronized(this) {
      long at=getFirstTimeStamp()+t;
      cursor[io_tool.TYPE_AUDIO]=find(io_tool.TYPE_AUDIO,at);
      // the picture starts at the sequence header before that time
      int v=find(io_tool.TYPE_VIDEO,at);
      for (int i=Math.min(v,elements.size()-1); i>=0; i--) {
        CutElement e=(CutElement)elements.elementAt(i);
        if (typeOf(e)==io_tool.TYPE_VIDEO && hasSequenceHeader(e.data)) {
          v=i;
          break;
        }
      }
      cursor[io_tool.TYPE_VIDEO]=v;
      notifyAll();
    }
    applet.resetVideo();
  }

  /** first element of a type with a pts at or after t */
  private int find(int type,long t) {
    for (int i=0; i<elements.size(); i++) {
      CutElement e=(CutElement)elements.elementAt(i);
      if (typeOf(e)==type && e.pts>=t)
        return i;
    }
    return elements.size();
  }

  private static boolean hasSequenceHeader(byte[] d) {
    for (int i=0; i+3<d.length; i++)
      if (d[i]==0 && d[i+1]==0 && d[i+2]==1 && (d[i+3]&0xff)==0xB3)
        return true;
    return false;
  }

  /** switches to the next (up) or previous stream of the StreamSwitch and plays on from it */
  public void switchBandwith(boolean up) {
    StreamSwitch s=getStreamSwitch();
    if (s==null)
      return;
    Stream old=s.getCurrentStream();
    if (up)
      s.switchToNext();
    else
      s.switchToPrevious();
    if (s.getCurrentStream()==old)
      return;
    try {
      s.open();
    } catch (IOException e) {
      System.out.println(e);
      return;
    }
    synchronized(this) {
      cursor[io_tool.TYPE_VIDEO]=cursor[io_tool.TYPE_AUDIO]=elements.size();
      notifyAll();
    }
    if (!thread.isAlive())
      start();
    applet.resetVideo();
  }

  public void setReopen(boolean reopen) {
    this.reopen=reopen;
  }

  public StreamSwitch getStreamSwitch() {
    return in instanceof StreamSwitch ? (StreamSwitch)in : null;
  }

  public void setApplet(RenvoNix applet) {
    this.applet=applet;
    listener=new ShowTokenListener();
    listener.init(applet);
  }

  public void setAudioPlayer(Player player) {
    audio_player=player;
  }

  public Player getAudioPlayer() {
    return audio_player;
  }
}
