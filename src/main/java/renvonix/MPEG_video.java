package renvonix;

import java.util.Arrays;

/**
 * The MPEG-1 video decoder (ISO/IEC 11172-2). Reads the video stream from an io_tool, decodes
 * I, P and B pictures and hands each one to the applet, in decode order, when it is due.
 */
public class MPEG_video implements Runnable {
  int width,height;                  // picture size, as the applet has it

  private RenvoNix applet;
  private io_tool in;
  private Thread thread;
  private volatile boolean stopped;

  // ------ VLC tables: (code length, value) in code order, '/' for codes not used ------
  private static final int[] MBA=vlc("8/;S;/:/:/;/;R8/;Q;P;O;N;M;L;K;J;I;H;G;F:E:D:C:B:A:@8?8>8="
      +"8<8;8:797857564544333211",11,1);
  // macroblock types: 16 quant, 8 forward, 4 backward, 2 pattern, 1 intra
  private static final int[][] MBT={null,vlc("2/2A11",6,1),vlc("6/6A5B5J5138221:",6,1),
      vlc("6/6A6F6J5N51484:34362<2>",6,1)};
  private static final int[] CBP=vlc("8/9W9K9k9g9_9O8j8f8^8N8i8e8]8M8V8J8U8I8[8G8c8?8Z8F8b8>8Y8E"
      +"8a8=8S8C8;877R7B7:767Q7A79756o636T6H5n525m515h5d5\\5L5X5D5`5<4P4@48443l",9,1);
  private static final int[] MV=vlc("7/8/;P;0;O;1;N;2;M;3;L;4;K;5:J:6:I:7:H:88G898F8:8E8;7D7<5C5="
      +"4B4>3A3?1@",11,1);          // motion code + 16
  private static final int[] DCL=vlc("2122303334455667787/",7,1);
  private static final int[] DCC=vlc("2021223344556677888/",8,1);
  // run<<8 | level; 0 end of block, 256 escape
  private static final int[] DCT=vlc("</0@1B@1A@1@@1?@63@@2@?2@>2@=2@<2@;2@O1@N1@M1@L1@K1?0X?0W?0V"
      +"?0U?0T?0S?0R?0Q?0P?1>?1=?1<?1;?1:?19?18>0O>0N>0M>0L>0K>0J>0I>0H>0G>0F>0E>0D>0C>0B>0A>0@"
      +"=:2=92=53=34=25=17=16=0?=0>=0==0<=J1=I1=H1=G1=F1<0;<82<43<0:<24<72<E1<D1<09<C1<B1<15<33"
      +"<08<62<A1:@1:52:07:23:14:?1:>1:426107227917047816716616126518=18068<18;1832813805"
      +"8:1503541531402421311200201",16,2);
  private static final String DEF_INTRA="(036:;=B0068;=BE36:;=BBF66:;=BEH6:;=@CHP:;=@CHPZ:;=BFNX"
      +"e;=CFNXes";                  // default intra matrix, natural order, +32
  private static final double[] RATES={23.976,24,25,29.97,30,50,59.94,60};
  private static final int[] ZZ=new int[64];        // zigzag scan -> natural order
  private static final float[] COS=new float[64];   // IDCT basis [u*8+x]

  static {
    for (int i=0,x=0,y=0; i<64; i++) {
      ZZ[i]=y*8+x;
      if ((x+y&1)==0) {
        if (x==7) y++; else if (y==0) x++; else { x++; y--; }
      } else if (y==7) x++; else if (x==0) y++; else { x--; y++; }
    }
    for (int i=0; i<64; i++)
      COS[i]=(float)((i<8 ? Math.sqrt(0.125) : 0.5)*Math.cos((2*(i&7)+1)*(i>>3)*Math.PI/16));
  }

  // ------ sequence ------
  private int mbw,mbh;               // size in macroblocks
  private double rate=25,period=40;  // pictures per second, ms per picture
  private int[] iq=new int[64],nq=new int[64];   // quantiser matrices, natural order
  private int[][] past,last,bpic,cur;  // older and newer reference, B store, picture decoded
  private int refs;                  // reference pictures decoded since the start

  // ------ time ------
  private double base;               // pts of temporal reference 0 in this GOP
  private int max_tr=-1;
  private long anchor_pts,clock_pts,clock_wall;

  // ------ picture, slice, macroblock ------
  private int type,q,mode;           // mode: directions of the last B macroblock
  private int[] full=new int[2],fcode=new int[2];
  private int[] pmv=new int[4];      // vector predictors: forward x y, backward x y
  private int[] dc=new int[3];       // DC predictors Y, Cb, Cr
  private int[] blk=new int[64];
  private float[] tmp=new float[64];

  public MPEG_video(RenvoNix applet,io_tool in) {
    this.applet=applet;
    this.in=in;
    MPEG_video old=applet.getVideoDecoder();
    if (old!=null) {
      width=old.width;
      height=old.height;
    }
  }

  public void start() {
    stopped=false;
    thread=new Thread(this,"MPEG_video");
    thread.start();
  }

  public void stop() {
    stopped=true;
    if (thread!=null)
      thread.interrupt();
  }

  public Thread getThread() {
    return thread;
  }

  public void run() {
    try {
      while (!stopped && in.next_start_code()) {
        int code=in.getBits(32)&0xff;
        if (code==0xB3)
          sequence();
        else if (code==0xB8) {         // group of pictures: the time base moves on
          base+=(max_tr+1)*period;
          max_tr=-1;
        } else if (code==0)
          picture();
      }
    } catch (InterruptedException e) {
    } catch (Exception e) {
      System.out.println("MPEG_video: "+e);
    }
  }

  /** a lookup of n bits from (length, value) chars: value<<5 | length, negative if not used */
  private static int[] vlc(String s,int n,int k) {
    int[] t=new int[1<<n];
    for (int i=0,p=0; i<s.length(); i+=k+1) {
      int l=s.charAt(i)-48,v=s.charAt(i+1)-48;
      if (k>1)
        v=v<<8|s.charAt(i+2)-48;
      for (int e=p+(1<<n-l); p<e; p++)
        t[p]=v<<5|l;
    }
    return t;
  }

  private int get(int[] t,int n) {
    int e=t[in.nextBits(n)];
    if (e<0)
      throw new RuntimeException("bad code");
    in.getBits(e&31);
    return e>>5;
  }

  private void sequence() {
    int w=in.getBits(12),h=in.getBits(12),r=in.getBits(8)&15;  // aspect ratio, picture rate
    if (r>0 && r<9) {
      rate=RATES[r-1];
      period=1000/rate;
    }
    in.getBits(30);                    // bit rate, marker, vbv buffer size, constrained
    for (int k=0; k<2; k++) {
      boolean load=in.getBits(1)==1;
      for (int i=0; i<64; i++)
        (k==0 ? iq : nq)[ZZ[i]]=load ? in.getBits(8) : k==0 ? DEF_INTRA.charAt(ZZ[i])-32 : 16;
    }
    if (w!=width || h!=height) {
      width=w;
      height=h;
      applet.set_dim(w,h,w,h);
    }
    if (past==null || mbw!=(w+15)/16 || mbh!=(h+15)/16) {
      mbw=(w+15)/16;
      mbh=(h+15)/16;
      past=frame();
      last=frame();
      bpic=frame();
      refs=0;
    }
  }

  private int[][] frame() {
    int n=mbw*mbh*64;
    return new int[][]{new int[n*4],new int[n],new int[n]};
  }

  private void picture() throws InterruptedException {
    long pts=in.getPts();
    int tr=in.getBits(10);
    type=in.getBits(3);
    in.getBits(16);                    // vbv delay
    if (pts>=0)
      base=pts-tr*period;
    else
      pts=(long)(base+tr*period);
    max_tr=Math.max(max_tr,tr);
    if (past==null || type<1 || type>3 || type==3 && refs<2)
      return;                          // no sequence, D picture, or B without both references
    for (int d=0; d<type-1; d++) {
      full[d]=in.getBits(1);
      fcode[d]=in.getBits(3);
    }
    // extra information and extensions are passed over by next_start_code
    if (type==3)
      cur=bpic;
    else {
      cur=past;
      past=last;
      last=cur;
      refs++;
    }
    while (in.next_start_code()) {
      int c=in.nextBits(32);
      if (c<0x101 || c>0x1AF)
        break;
      in.getBits(32);
      try {
        slice(c&0xff);
      } catch (RuntimeException e) {   // damaged: on to the next start code
      }
    }
    if (type==3)
      pace(pts);
    else {
      if (refs>1)
        pace(anchor_pts);
      anchor_pts=pts;
    }
    if (!stopped)
      applet.set_Pixels(cur,tr,type,pts,(int)Math.round(rate));
  }

  /** waits until pts is due: by the sound heard, else by the wall clock */
  private void pace(long pts) throws InterruptedException {
    long now=applet.getLastAudioPts(),t=System.currentTimeMillis();
    if (now<0 || Math.abs(now-pts)>2000) {
      if (clock_wall==0 || Math.abs(clock_pts+t-clock_wall-pts)>2000) {
        clock_pts=pts;
        clock_wall=t;
      }
      now=clock_pts+t-clock_wall;
    }
    if (pts>now)
      Thread.sleep(pts-now);
  }

  private void slice(int vpos) {
    q=in.getBits(5);
    while (in.getBits(1)==1)           // extra information
      in.getBits(8);
    int start=(vpos-1)*mbw-1,addr=start;
    dc[0]=dc[1]=dc[2]=128;
    pmv[0]=pmv[1]=pmv[2]=pmv[3]=0;
    do {
      int inc=0,v;
      while ((v=get(MBA,11))>33)       // 34 stuffing, 35 escape
        if (v==35)
          inc+=33;
      for (inc+=v; inc>1 && addr>start; inc--)
        skipped(++addr);
      addr+=inc;
      macroblock(addr);
    } while (in.nextBits(23)!=0);
  }

  private void skipped(int addr) {
    dc[0]=dc[1]=dc[2]=128;
    if (type<3)
      pmv[0]=pmv[1]=0;
    predict(addr,type<3 ? 8 : mode);
  }

  private void macroblock(int addr) {
    int t=get(MBT[type],6);
    if ((t&16)!=0)
      q=in.getBits(5);
    for (int d=0; d<2; d++)
      if ((t&8>>d)!=0)
        motion(d);
    boolean intra=(t&1)!=0;
    if (intra)
      pmv[0]=pmv[1]=pmv[2]=pmv[3]=0;
    else {
      dc[0]=dc[1]=dc[2]=128;
      if (type==2 && (t&8)==0)
        pmv[0]=pmv[1]=0;
      mode=t&12;
      predict(addr,type==2 ? 8 : mode);
    }
    int cbp=intra ? 63 : (t&2)!=0 ? get(CBP,9) : 0;
    for (int b=0; b<6; b++)
      if ((cbp&32>>b)!=0)
        block(addr,b,intra);
  }

  /** a vector: code and residual added to the predictor, kept in range */
  private void motion(int d) {
    int r=fcode[d]-1;
    for (int k=d*2; k<d*2+2; k++) {
      int m=get(MV,11)-16,a=Math.abs(m);
      if (a>0 && r>0)
        a=(a-1<<r)+in.getBits(r)+1;
      int v=pmv[k]+(m<0 ? -a : a);
      pmv[k]=v<-16<<r ? v+(32<<r) : v>=16<<r ? v-(32<<r) : v;
    }
  }

  /** the prediction of a macroblock from the directions in dirs (8 forward, 4 backward) */
  private void predict(int addr,int dirs) {
    int x=addr%mbw,y=addr/mbw;
    for (int d=0; d<2; d++)
      if ((dirs&8>>d)!=0) {
        int[][] s=d==0 ? past : last;
        int vx=pmv[2*d]<<full[d],vy=pmv[2*d+1]<<full[d];
        boolean avg=d==1 && (dirs&8)!=0;
        mc(s[0],cur[0],mbw*16,x*16,y*16,16,vx,vy,avg);
        for (int c=1; c<3; c++)
          mc(s[c],cur[c],mbw*8,x*8,y*8,8,vx/2,vy/2,avg);
      }
  }

  /** an n x n block at (x,y) from s moved by (vx,vy) half pels, or averaged with o */
  private static void mc(int[] s,int[] o,int st,int x,int y,int n,int vx,int vy,boolean avg) {
    int d=y*st+x,p=d+(vy>>1)*st+(vx>>1),h=vx&1,v=(vy&1)*st;
    for (int j=0; j<n; j++,d+=st-n,p+=st-n)
      for (int i=0; i<n; i++,d++,p++) {
        int e=s[p]+s[p+h]+s[p+v]+s[p+h+v]+2>>2;
        o[d]=avg ? o[d]+e+1>>1 : e;
      }
  }

  /** one 8x8 block: coefficients, dequantisation, IDCT, into the picture */
  private void block(int addr,int b,boolean intra) {
    int c=b<4 ? 0 : b-3,i=-1;
    if (intra) {
      int s=get(c==0 ? DCL : DCC,c==0 ? 7 : 8),v=0;
      if (s>0) {
        v=in.getBits(s);
        if (v<1<<s-1)
          v-=(1<<s)-1;
      }
      blk[0]=(dc[c]+=v)*8;
      i=0;
    }
    for (;;) {
      int v;
      if (i<0 && in.nextBits(1)==1) {  // first of a non-intra block: "1s" is run 0, level 1
        in.getBits(1);
        v=1;
      } else
        v=get(DCT,16);
      if (v==0)
        break;
      int l=v&255;
      if (v==256) {                    // escape: 6 bit run, 8 or 16 bit level
        v=in.getBits(6)<<8;
        l=in.getBits(8);
        if (l==0)
          l=in.getBits(8);
        else if (l==128)
          l=in.getBits(8)-256;
        else if (l>128)
          l-=256;
      } else if (in.getBits(1)==1)
        l=-l;
      i+=(v>>8)+1;
      int p=ZZ[i],a=Math.abs(l);
      a=intra ? 2*a*q*iq[p]>>4 : (2*a+1)*q*nq[p]>>4;
      if (a>0)
        a=a-1|1;                       // mismatch control: odd, toward zero
      blk[p]=l<0 ? -Math.min(a,2048) : Math.min(a,2047);
    }
    // IDCT: the rows from the coefficients, then the columns straight into the picture
    float[] t=tmp;
    Arrays.fill(t,0);
    for (int k=0; k<64; k++)
      if (blk[k]!=0) {
        for (int j=0,r=k&56,u=(k&7)*8; j<8; j++)
          t[r+j]+=blk[k]*COS[u+j];
        blk[k]=0;
      }
    int[] o=cur[c];
    int st=c==0 ? mbw*16 : mbw*8,x=addr%mbw,y=addr/mbw;
    int d=c==0 ? (y*16+(b&2)*4)*st+x*16+(b&1)*8 : y*8*st+x*8;
    for (int k=0; k<8; k++,d+=st-8)
      for (int j=0; j<8; j++,d++) {
        float s=0;
        for (int v=0; v<8; v++)
          s+=t[v*8+j]*COS[v*8+k];
        int e=Math.round(s)+(intra ? 0 : o[d]);
        o[d]=e<0 ? 0 : e>255 ? 255 : e;
      }
  }
}
