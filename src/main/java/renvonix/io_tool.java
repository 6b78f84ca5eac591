package renvonix;

import java.io.InputStream;

/**
 * An InputStream over the payloads of one type of a CutBuffer, with the bit reading that the
 * video decoder needs and the pts of the element that holds the last start code.
 */
public class io_tool extends InputStream {
  public static final int TYPE_VIDEO=0;
  public static final int TYPE_AUDIO=1;

  private CutBuffer buffer;
  private int type;
  private byte[] data=new byte[0];
  private int pos=0;
  private long count=0;            // bytes read from the elements
  private long[] el_pts={-1,-1};   // pts of the previous and the current element
  private long[] el_start={0,0};   // where they start, in bytes read
  private boolean eof=false;
  // ------ bit reading ------
  private long bitbuf=0;
  private int bits=0;
  private long consumed=0;         // bits taken by the decoder
  private long start_code_at=-1;   // byte of the last start code found

  public io_tool(CutBuffer buffer,int type) {
    this.buffer=buffer;
    this.type=type;
  }

  public CutBuffer getCutBuffer() {
    return buffer;
  }

  public int read() {
    while (pos>=data.length) {
      CutElement e=buffer.next(type);
      if (e==null) {
        eof=true;
        return -1;
      }
      data=e.data;
      pos=0;
      el_pts[0]=el_pts[1];
      el_start[0]=el_start[1];
      el_pts[1]=e.pts;
      el_start[1]=count;
    }
    count++;
    return data[pos++]&0xff;
  }

  public int read(byte[] b,int off,int len) {
    if (len==0)
      return 0;
    int c=read();
    if (c<0)
      return -1;
    b[off]=(byte)c;
    int n=Math.min(len-1,data.length-pos);
    System.arraycopy(data,pos,b,off+1,n);
    pos+=n;
    count+=n;
    return n+1;
  }

  /** the next n bits (n<=32), not taken */
  public int nextBits(int n) {
    if (n==0)
      return 0;
    while (bits<n) {
      int c=read();
      bitbuf|=((long)(c<0 ? 0 : c))<<(56-bits);
      bits+=8;
    }
    return (int)(bitbuf>>>(64-n));
  }

  /** takes the next n bits (n<=32) */
  public int getBits(int n) {
    int v=nextBits(n);
    bitbuf<<=n;
    bits-=n;
    consumed+=n;
    return v;
  }

  /** true when every byte of the stream has been taken */
  public boolean atEnd() {
    return eof && consumed>=count*8;
  }

  /** goes to the next byte aligned start code (0x000001xx); false at the end */
  public boolean next_start_code() {
    getBits((int)((8-consumed%8)%8));
    while (nextBits(24)!=1) {
      if (atEnd())
        return false;
      getBits(8);
    }
    start_code_at=consumed/8;
    return true;
  }

  /**
   * pts of the element that holds the last start code (for audio: the element now read),
   * -1 where it has none or gave it already
   */
  public long getPts() {
    int i=(start_code_at>=0 && start_code_at<el_start[1]) ? 0 : 1;
    long pts=el_pts[i];
    el_pts[i]=-1;
    return pts;
  }
}
