package renvonix;

import java.awt.Image;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;

/**
 * One picture: the YCbCr 4:2:0 planes of the decoder turned into an image of o_w x o_h.
 */
public class Element {
  private int w,h,o_w,o_h;
  private int[] pix;
  private MemoryImageSource source;
  private Image image;
  private long pts=-1;
  private int pic_rate;

  public Element(RenvoNix applet,DirectColorModel cm,int w,int h,int o_w,int o_h) {
    this.w=w;
    this.h=h;
    this.o_w=o_w;
    this.o_h=o_h;
    pix=new int[o_w*o_h];
    source=new MemoryImageSource(o_w,o_h,cm,pix,0,o_w);
    source.setAnimated(true);
    image=applet.createImage(source);
  }

  /** Pixels = {Y, Cb, Cr}; each output pixel takes the nearest source pixel */
  public void Make_Picture(int[][] Pixels) {
    int cs=(w+15)/16*8;  // chroma stride, luma has twice that
    int i=0;
    for (int oy=0; oy<o_h; oy++) {
      int y=oy*h/o_h;
      for (int ox=0; ox<o_w; ox++) {
        int x=ox*w/o_w;
        int c=(y>>1)*cs+(x>>1);
        // ITU-R BT.601, coefficients times 256
        int l=298*(Pixels[0][y*2*cs+x]-16);
        int u=Pixels[1][c]-128,v=Pixels[2][c]-128;
        pix[i++]=clip(l+409*v)<<16|clip(l-208*v-100*u)<<8|clip(l+516*u);
      }
    }
    source.newPixels();
  }

  private static int clip(int c) {
    c=(c+128)>>8;
    return c<0 ? 0 : c>255 ? 255 : c;
  }

  public Image getImage() {
    return image;
  }

  public void setPts(long pts) {
    this.pts=pts;
  }

  public long getPts() {
    return pts;
  }

  public void setPicRate(int pic_rate) {
    this.pic_rate=pic_rate;
  }
}
