/*
 * Tests how CutBuffer splits an MPEG stream into timed video and audio elements. After start, the
 * buffer reads on its own thread while the test pulls elements with next. A Recorder subclass of
 * RenvoNix counts the callbacks the buffer makes. The cases cover order and time stamps, seeking
 * with and without buffering, looping through a StreamSwitch, and private messages in the stream.
 */
package renvonix;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import org.junit.Test;

public class CutBufferTest {

  /** records what the CutBuffer tells its applet */
  static class Recorder extends RenvoNix {
    Vector messages=new Vector();
    int resets,eofs;
    public void addMessage(String msg) { messages.addElement(msg); }
    public void resetVideo() { resets++; }
    public synchronized void onEOF() { eofs++; notifyAll(); }
    /**
     * The loop checks eofs again after each wakeup or 5 s timeout, so it returns only once onEOF
     * has run, however late that is.
     */
    synchronized void waitEOF() throws Exception { while (eofs==0) wait(5000); }
  }

  static CutBuffer open(String file,boolean buffering,Recorder r) throws Exception {
    CutBuffer buf=new CutBuffer(new FileInputStream(file),false,buffering);
    buf.setApplet(r);
    buf.start();
    return buf;
  }

  @Test public void cutsVideoAndAudioInOrderWithTheirTimes() throws Exception {
    Recorder r=new Recorder();
    CutBuffer buf=open("stubs/www/sample.mpg",true,r);
    ByteArrayOutputStream video=new ByteArrayOutputStream();
    CutElement e;
    while ((e=buf.next(io_tool.TYPE_VIDEO))!=null)
      video.write(e.data);
    long last=-1;
    int frames=0;
    while ((e=buf.next(io_tool.TYPE_AUDIO))!=null) {
      // A pts of -1 marks an element without a time stamp; the other time stamps must rise
      // strictly.
      assertTrue(e.pts==-1 || e.pts>last);
      last=Math.max(last,e.pts);
      // 0xFF followed by 0xFC or 0xFD (the mask ignores the protection bit) is the MPEG-1 Layer II
      // frame sync.
      for (int i=0; i+1<e.data.length; i++)   // MP2 frame syncs
        if ((e.data[i]&0xff)==0xff && (e.data[i+1]&0xfe)==0xfc) frames++;
    }
    byte[] v=video.toByteArray();
    assertEquals(0xb3,v[3]&0xff);
    assertEquals(540,buf.getFirstTimeStamp());
    assertTrue(frames>=110 && frames<=120);   // 3 s of 1152 samples at 44.1 kHz
    r.waitEOF();
    Thread.sleep(100);
    assertEquals(1,r.eofs);
  }

  @Test public void seeksToTheTimeAskedAndDropsWhatIsPassed() throws Exception {
    Recorder r=new Recorder();
    CutBuffer buf=open("stubs/www/sample.mpg",true,r);
    r.waitEOF();
    long first=buf.getFirstTimeStamp();
    // Times are relative to the first time stamp: the video must begin after first+1000 and at or
    // before first+1500, and the audio between first+1500 and 100 later.
    buf.setPlayTime(1500);
    assertEquals(1,r.resets);
    CutElement v=buf.next(io_tool.TYPE_VIDEO),a=buf.next(io_tool.TYPE_AUDIO);
    assertTrue(new String(v.data,"ISO-8859-1").indexOf("\0\0\1\u00b3")>=0);  // a sequence header
    assertTrue(v.pts>first+1000 && v.pts<=first+1500);
    assertTrue(a.pts>=first+1500 && a.pts<first+1600);
    assertEquals(first,buf.getFirstTimeStamp());         // buffering keeps all

    // Without buffering, elements already read are dropped, so after 20 video elements the first
    // time stamp lies more than 500 past the file's.
    buf=open("stubs/www/sample.mpg",false,new Recorder());
    for (int i=0; i<20; i++)
      buf.next(io_tool.TYPE_VIDEO);
    assertTrue(buf.getFirstTimeStamp()>first+500);
  }

  @Test public void loopsFromTheStart() throws Exception {
    StreamSwitch s=new StreamSwitch();
    s.addStream(new Stream("FILE","stubs/www/small.mpg"));
    s.switchTo("FILE");
    s.open();
    Recorder r=new Recorder();
    CutBuffer buf=new CutBuffer(s,false,false);
    buf.setApplet(r);
    // With reopen on, the end of the stream starts it again from the beginning instead of
    // reporting EOF, so eofs stays 0.
    buf.setReopen(true);
    buf.start();
    long first=buf.next(io_tool.TYPE_VIDEO).pts,last=first;
    int loops=0;
    while (loops<2) {
      long pts=buf.next(io_tool.TYPE_VIDEO).pts;
      if (pts>=0 && pts<last) {
        assertEquals(first,pts);
        loops++;
      }
      last=pts<0 ? last : pts;
    }
    buf.stop();
    assertNull(buf.next(io_tool.TYPE_VIDEO));
    assertEquals(0,r.eofs);
  }

  @Test public void tokensShowOnlyWhenCutting() throws Exception {
    // A pack header, then a private_stream_2 packet (code BF) of length 5 holding "hello", put in
    // front of the file.
    byte[] token={0,0,1,(byte)0xba,0x21,0,1,0,1,(byte)0x80,0,1,
                  0,0,1,(byte)0xbf,0,5,'h','e','l','l','o'};
    ByteArrayOutputStream data=new ByteArrayOutputStream();
    data.write(token);
    data.write(Files.readAllBytes(Paths.get("stubs/www/small.mpg")));
    for (int cutting=0; cutting<2; cutting++) {
      Recorder r=new Recorder();
      CutBuffer buf=new CutBuffer(new ByteArrayInputStream(data.toByteArray()),cutting==1,false);
      buf.setApplet(r);
      buf.start();
      r.waitEOF();
      assertEquals(cutting==1 ? "[hello]" : "[]",r.messages.toString());
    }
  }
}
