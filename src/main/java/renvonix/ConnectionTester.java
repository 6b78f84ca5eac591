package renvonix;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/** Downloads a file in its own thread to measure the connection speed */
public class ConnectionTester implements Runnable {
  private String url;
  private volatile int len=-1,got=0;
  private volatile double speed=-1;

  public ConnectionTester(String url) {
    this.url=url;
    new Thread(this, "ConnectionTester").start();
  }

  public void run() {
    double kbs=0;
    try {
      long start=System.currentTimeMillis();
      URLConnection con=new URL(url).openConnection();
      InputStream in=con.getInputStream();
      len=con.getContentLength();
      byte[] buf=new byte[4096];
      int n;
      while ((n=in.read(buf))>0)
        got+=n;
      in.close();
      long ms=System.currentTimeMillis()-start;
      // bytes a millisecond -> kilobytes a second
      kbs=got/1.024/(ms<1 ? 1 : ms);
    } catch (Exception e) {
      System.out.println("Speed test failed: "+e);
    }
    speed=kbs;
  }

  /** 0..100, 100 when done or failed */
  public int getProgress() {
    if (speed>=0)
      return 100;
    if (len<=0)
      return 0;
    return (int)(got*100L/len);
  }

  /** kilobytes a second; -1 until done, 0 when it failed */
  public double getSpeed() {
    return speed;
  }
}
