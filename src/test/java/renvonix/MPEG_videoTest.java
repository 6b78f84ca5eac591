/*
 * Runs MPEG_video on sample.mpg, fed from a buffering CutBuffer through io_tool, with an applet
 * that records each size it is given and a copy of each picture. Type 3 (B) pictures are stored at
 * once and the others are held back one step, which turns decoding order into display order for
 * the checks on count, timing, pts steps and closeness to the reference.
 */
package renvonix;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import org.junit.Test;

/** decodes sample.mpg and compares it with the reference decoding of its first 7 pictures */
public class MPEG_videoTest {
  private Vector pics=new Vector();  // {Y, Cb, Cr, {pts}} in display order
  private int[][] held;
  private String dims="";

  @Test
  public void decodesSample() throws Exception {
    RenvoNix applet=new RenvoNix() {
      public void set_dim(int w,int h,int o_w,int o_h) {
        dims+=w+"x"+h+" ";
      }
      public void set_Pixels(int[][] p,int tr,int type,long pts,int rate) {
        int[][] c={(int[])p[0].clone(),(int[])p[1].clone(),(int[])p[2].clone(),{(int)pts}};
        if (type==3)
          pics.addElement(c);
        else {
          if (held!=null)
            pics.addElement(held);
          held=c;
        }
      }
      public long getLastAudioPts() {
        return -1;
      }
    };
    CutBuffer buf=new CutBuffer(new FileInputStream("stubs/www/sample.mpg"),false,true);
    MPEG_video d=new MPEG_video(applet,new io_tool(buf,io_tool.TYPE_VIDEO));
    long t0=System.currentTimeMillis();
    buf.start();
    d.start();
    d.getThread().join(20000);
    assertEquals("160x120 ",dims);
    assertEquals(74,pics.size());
    // paced by the wall clock: the pictures shown span 2.9 s
    assertTrue(System.currentTimeMillis()-t0>2500);
    // 28800 bytes = 19200 luma + 2 × 4800 chroma, one 160×120 picture in 4:2:0.
    byte[] ref=new byte[7*28800];
    new DataInputStream(new GZIPInputStream(getClass().getResourceAsStream("/sample_ref.yuv.gz"))).readFully(ref);
    for (int i=0; i<7; i++) {
      int[][] p=(int[][])pics.elementAt(i);
      assertEquals(40*i,p[3][0]-((int[][])pics.elementAt(0))[3][0]);
      for (int c=0; c<3; c++) {
        // Cb starts at 14400+4800=19200 in each picture and Cr at 14400+9600=24000.
        int n=c==0 ? 19200 : 4800,o=i*28800+(c==0 ? 0 : 14400+c*4800);
        // se starts at 1, so identical planes still give a finite PSNR.
        double se=1;
        for (int k=0; k<n; k++)
          se+=(p[c][k]-(ref[o+k]&255))*(p[c][k]-(ref[o+k]&255));
        // 65025 is 255², so this is 10·log10(255²·n/se), and 30 dB is the lowest accepted.
        double psnr=10*Math.log10(65025.0*n/se);
        assertTrue("picture "+i+" plane "+c+": "+psnr,psnr>=30);
      }
    }
  }
}
