package renvonix.audio.player;

import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.SourceDataLine;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import renvonix.CutBuffer;
import renvonix.RenvoNix;
import renvonix.io_tool;

/**
 * Plays the sound of a CutBuffer: JLayer decodes it, a SourceDataLine opened at the first frame
 * plays it.
 */
public class Player {
  private InputStream in;
  private RenvoNix applet;
  private SourceDataLine line;
  private FloatControl control;
  private double gain=1;
  private double pts=-1;   // pts at the end of the sound written
  private double start;    // pts heard at the time at, when the sound (re)started
  private long at;
  private int bps;         // bytes a second
  private boolean pause,stopped;

  public Player(InputStream in,RenvoNix applet) {
    this.in=in;
    this.applet=applet;
    new Thread("Player") {
      public void run() {
        play();
      }
    }.start();
  }

  private void play() {
    SourceDataLine l=null;
    try {
      io_tool io=new io_tool((CutBuffer)in,io_tool.TYPE_AUDIO);
      Bitstream bits=new Bitstream(io);
      Decoder decoder=new Decoder();
      byte[] b=new byte[0];
      Header h;
      while (!stopped) {
        if ((h=bits.readFrame())==null) {
          // the end: plays out the rest and closes, then waits for a seek back
          if (l!=null && l.available()>=l.getBufferSize()) {
            line=null;
            l.close();
            l=null;
            pts=-1;
          }
          Thread.sleep(100);
          continue;
        }
        double p=io.getPts();
        SampleBuffer s=null;
        try {
          s=(SampleBuffer)decoder.decodeFrame(h,bits);
        } catch (Exception e) {}   // a garbled frame is skipped
        bits.closeFrame();
        if (s==null)
          continue;
        if (l==null) {
          AudioFormat f=new AudioFormat(s.getSampleFrequency(),16,s.getChannelCount(),true,false);
          l=AudioSystem.getSourceDataLine(f);
          l.open(f);
          line=l;
          bps=s.getSampleFrequency()*s.getChannelCount()*2;
          FloatControl.Type t=FloatControl.Type.MASTER_GAIN;
          if (!l.isControlSupported(t))
            t=FloatControl.Type.VOLUME;
          if (l.isControlSupported(t)) {
            control=(FloatControl)l.getControl(t);
            applet.setVolumeOption(true);
          }
          setVolume(gain);
          if (!pause)
            l.start();
        }
        int n=2*s.getBufferLength();
        short[] pcm=s.getBuffer();
        if (b.length<n)
          b=new byte[n];
        for (int i=0; i<n; i+=2) {
          b[i]=(byte)pcm[i/2];
          b[i+1]=(byte)(pcm[i/2]>>8);
        }
        if (p<0)
          p=pts;
        else if (pts<0 || Math.abs(p-pts)>2000) {
          l.flush();   // the first frame or a jump: the old sound goes
          start=p;
          at=System.currentTimeMillis();
        }
        // a stopped line takes only what fits, so wait while paused
        for (int o=0; o<n && !stopped; o+=l.write(b,o,n-o))
          if (pause)
            Thread.sleep(50);
        pts=p+n*1000.0/bps;
      }
    } catch (Throwable e) {
      System.out.println("Player: "+e);
      if (l==null) {
        applet.addMessage("No sound: "+e.getMessage());
        ((CutBuffer)in).setAudioPlayer(null);   // nothing waits for the sound
      }
    }
    stop();
  }

  /** pts of the sound now heard, -1 without */
  public long getPts() {
    SourceDataLine l=line;
    if (l==null || pts<0)
      return -1;
    if (pause)
      return (long)start;
    // after a start the line counts sound as played too soon: no faster than the clock
    return (long)Math.min(pts-(l.getBufferSize()-l.available())*1000.0/bps,
                          start+System.currentTimeMillis()-at);
  }

  /** gain 0..6, 1 unchanged */
  public void setVolume(double gain) {
    this.gain=gain;
    FloatControl c=control;
    if (c!=null) {
      double v=gain*c.getMaximum();   // VOLUME
      if (c.getType()==FloatControl.Type.MASTER_GAIN)
        v=20*Math.log10(gain);
      c.setValue((float)Math.min(c.getMaximum(),v>c.getMinimum() ? v : c.getMinimum()));
    }
  }

  public void setPause(boolean pause) {
    SourceDataLine l=line;
    if (pause==this.pause)
      return;
    if (l!=null) {
      start=getPts();   // held while paused, then the clock starts from it
      at=System.currentTimeMillis();
      if (pause)
        l.stop();
      else
        l.start();
    }
    this.pause=pause;
  }

  public void stop() {
    stopped=true;
    SourceDataLine l=line;
    line=null;
    if (l!=null)
      l.close();
  }
}
