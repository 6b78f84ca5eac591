/*
 * Runs the applet inside a Frame with a hand-made AppletStub whose parameters come from name/value
 * pairs, and a Proxy AppletContext that records showDocument calls. Helpers poll getLastVideoPts
 * to wait for pictures, send mouse presses and button commands, and list the player's threads. The
 * tests cover play and sound sync, missing parameters, a late file, play after load, the control
 * bar, the info panel, choosing a stream by speed, links, the extern window, the game and the
 * standalone program.
 */
package renvonix;

import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import renvonix.controls.KutttBar;
import renvonix.controls.KutttInfoPanel;

/** the applet in a page served by the stand-in web server, and the standalone program */
public class RenvoNixTest {
  /**
   * A test may replace this before start, to override applet callbacks.
   */
  private RenvoNix applet=new RenvoNix();
  private Frame frame=new Frame();
  private Vector documents=new Vector();   // what showDocument was asked

  private void start(final String base,String[] p) throws Exception {
    final Hashtable params=new Hashtable();
    for (int i=0; i<p.length; i+=2)
      params.put(p[i],p[i+1]);
    // Each call returns null; showDocument is recorded as "url target", with the target taken from
    // the last argument.
    final AppletContext context=(AppletContext)Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class[] {AppletContext.class},new InvocationHandler() {
      public Object invoke(Object proxy,Method m,Object[] args) {
        if (m.getName().equals("showDocument"))
          documents.addElement(args[0]+" "+args[args.length-1]);
        return null;
      }
    });
    applet.setStub(new AppletStub() {
      public boolean isActive() { return true; }
      public URL getDocumentBase() { return getCodeBase(); }
      public URL getCodeBase() {
        try { return new URL(base); } catch (Exception e) { return null; }
      }
      public String getParameter(String name) { return (String)params.get(name); }
      public AppletContext getAppletContext() { return context; }
      public void appletResize(int w,int h) {}
    });
    frame.add(applet);
    frame.setSize(300,260);
    frame.setVisible(true);
    applet.init();
    applet.start();
  }

  private void start(String[] p) throws Exception {
    start("http://localhost/",p);
  }

  /**
   * Runs after each test and is also called directly; dispose hides the frame, so a second call,
   * or a test that never showed the frame, does nothing.
   */
  @After public void close() {
    if (!frame.isVisible())
      return;
    applet.stop();
    applet.destroy();
    frame.dispose();
  }

  /** the pts of the first picture shown after the time given, waiting up to 10 s */
  private long picture(long after) throws Exception {
    // At most 100 polls of 100 ms, so 10 s.
    for (int i=0; i<100 && applet.getLastVideoPts()<=after; i++)
      Thread.sleep(100);
    assertTrue(applet.getLastVideoPts()>after);
    return applet.getLastVideoPts();
  }

  private MovieScreen screen() {
    return (MovieScreen)applet.getComponent(0);
  }

  private void press(Component c,int x,int y,int modifiers) {
    c.dispatchEvent(new MouseEvent(c,MouseEvent.MOUSE_PRESSED,0,modifiers,x,y,1,false));
  }

  private void command(String command) {
    applet.actionPerformed(new ActionEvent(applet,0,command));
  }

  /** the player's threads now alive */
  private static Vector players() {
    Vector v=new Vector();
    // A thread counts when its whole name occurs inside this string.
    Object[] t=Thread.getAllStackTraces().keySet().toArray();
    for (int i=0; i<t.length; i++)
      if ("CutBuffer MPEG_video Player RenvoNix internal".indexOf(((Thread)t[i]).getName())>=0)
        v.addElement(t[i]);
    return v;
  }

  @Test public void playsTheStreamInStepWithItsSoundAndStopsWithThePage() throws Exception {
    Vector before=players();
    start(new String[] {"FILENAME","sample.mpg"});
    long first=picture(-1);
    Thread.sleep(1000);
    long video=applet.getLastVideoPts();
    assertTrue(first+" "+video,video>first+500);
    // Video and audio time must lie within 250 of each other.
    assertTrue(video+" "+applet.getLastAudioPts(),Math.abs(video-applet.getLastAudioPts())<250);
    assertNull(Err.Msg);
    close();
    Thread.sleep(500);
    Vector after=players();
    after.removeAll(before);
    assertEquals("[]",after.toString());
  }

  @Test public void saysWhatIsMissing() throws Exception {
    start(new String[0]);
    assertEquals("no parameter \"FILENAME\"",Err.Msg);
  }

  @Test public void playsWhenTheStreamComesLater() throws Exception {
    File dir=Files.createTempDirectory("renvonix").toFile();
    start(dir.toURI().toString(),new String[] {"FILENAME","late.mpg","AUDIO","no"});
    Thread.sleep(1500);
    // The error message must contain the text after its first character; the applet must then keep
    // retrying, since the picture is awaited once the file appears.
    assertTrue(Err.Msg.indexOf("Couldn't load stream")>0);
    Files.copy(new File("stubs/www/sample.mpg").toPath(),new File(dir,"late.mpg").toPath());
    picture(-1);
  }

  @Test public void playAfterLoadWaitsForTheWholeFile() throws Exception {
    final Vector started=new Vector();
    applet=new RenvoNix() {
      public void onEOF() {
        // Records the decoder's thread at end of file; "[null]" means playing had not yet begun
        // when the whole file was in.
        started.addElement(getVideoDecoder().getThread());
        super.onEOF();
      }
    };
    start(new String[] {"FILENAME","sample.mpg","PLAYAFTERLOAD","yes","AUDIO","no"});
    picture(-1);
    assertEquals("[null]",started.toString());
  }

  @Test public void controlsPauseStopAndSeek() throws Exception {
    start(new String[] {"FILENAME","sample.mpg","CONTROLS","full","BUFFERING","yes"});
    picture(1000);
    KutttBar bar=applet.getControls().getBar();
    // The bar shows the audio time minus the first time stamp, 540.
    assertTrue(Math.abs(bar.getValue()-(applet.getLastAudioPts()-540))<100);
    command("pause");
    Thread.sleep(300);
    long video=applet.getLastVideoPts(),audio=applet.getLastAudioPts();
    Thread.sleep(700);
    assertEquals(video,applet.getLastVideoPts());
    // During pause the picture stays fixed and the audio time moves less than 50.
    assertTrue(audio+" "+applet.getLastAudioPts(),Math.abs(audio-applet.getLastAudioPts())<50);
    command("play");
    picture(video);
    command("stop");
    Thread.sleep(800);
    // Stop goes back to the first picture, pts 540, and stays there.
    assertEquals(540,applet.getLastVideoPts());
    Thread.sleep(500);
    assertEquals(540,applet.getLastVideoPts());
    command("play");
    picture(540);
    Thread.sleep(500);
    // dragging the knob to the middle of the 2.9 s loaded
    bar.dispatchEvent(new MouseEvent(bar,MouseEvent.MOUSE_DRAGGED,0,0,bar.getSize().width/2,5,0,false));
    bar.dispatchEvent(new MouseEvent(bar,MouseEvent.MOUSE_RELEASED,0,0,bar.getSize().width/2,5,1,false));
    Thread.sleep(300);
    video=applet.getLastVideoPts();
    assertTrue(""+video,video>=1500 && video<=2300);
    picture(video);
  }

  @Test public void shiftClickTogglesTheInfoPanel() throws Exception {
    start(new String[] {"FILENAME","sample.mpg","AUDIO","no"});
    picture(-1);
    for (int i=0; i<2; i++) {
      // The first shift press adds the info panel as the applet's last component; the second
      // removes it.
      press(screen(),50,50,InputEvent.SHIFT_MASK);
      Component[] c=applet.getComponents();
      assertEquals(i==0,c[c.length-1] instanceof KutttInfoPanel);
    }
  }

  @Test public void choosesTheStreamBySpeedAndSwitches() throws Exception {
    start(new String[] {"CHOICE1NAME","small","CHOICE1URL","small.mpg","CHOICE1SPEED","0",
                        "CHOICE2NAME","big","CHOICE2URL","sample.mpg","CHOICE2SPEED","100",
                        "CHOICE2PREVIOUS","small","AUDIO","no"});
    picture(-1);
    // With these speeds "big" (sample.mpg, 160 wide) is picked first; the ctrl press then goes to
    // its previous choice, "small", 96 wide.
    assertEquals(160,screen().getElement().getImage().getWidth(null));
    press(screen(),50,50,InputEvent.CTRL_MASK|InputEvent.BUTTON1_MASK);   // previous
    Thread.sleep(1000);
    assertEquals(96,screen().getElement().getImage().getWidth(null));
  }

  @Test public void linksExternAndTheGame() throws Exception {
    start(new String[] {"FILENAME","sample.mpg","AUDIO","no","EXTERNING","yes",
                        "CLICKLINK","http://localhost/next.html"});
    picture(-1);
    MovieScreen screen=screen();
    int w=screen.getSize().width,h=screen.getSize().height;
    // A plain press opens CLICKLINK in a new window through showDocument.
    press(screen,50,50,InputEvent.BUTTON1_MASK);
    assertEquals("[http://localhost/next.html _blank]",documents.toString());
    // Shift+alt+ctrl near the bottom right corner opens the game in a frame titled EGG.
    press(screen,w-5,h-5,InputEvent.SHIFT_MASK|InputEvent.ALT_MASK|InputEvent.CTRL_MASK);
    Frame[] frames=Frame.getFrames();
    assertEquals("EGG",frames[frames.length-1].getTitle());
    // A press without modifiers there moves the screen into its own frame; closing that frame puts
    // it back in the applet at its old width.
    press(screen,w-5,h-5,0);
    Frame extern=(Frame)screen.getParent();
    assertEquals("Scalable MPEG LIVE STREAM!!!",extern.getTitle());
    extern.dispatchEvent(new WindowEvent(extern,WindowEvent.WINDOW_CLOSING));
    assertSame(applet,screen.getParent());
    assertTrue(screen.isShowing() && screen.getSize().width==w);
  }

  @Test public void standalonePlaysAFile() throws Exception {
    RenvoNix.main(new String[] {"stubs/www/sample.mpg"});
    Frame[] frames=Frame.getFrames();
    Frame f=frames[frames.length-1];
    assertTrue(f instanceof myFrame);
    MovieScreen s=(MovieScreen)f.getComponent(0);
    // Waits up to 5 s for pts 1000 in the window main opened.
    for (int i=0; i<50 && s.getLastVPts()<1000; i++)
      Thread.sleep(100);
    assertTrue(s.getLastVPts()>=1000);
    f.dispose();
  }

  @Test public void standaloneChecksItsArgument() throws Exception {
    String[][] runs={{},{"no.mpg"}};
    String[] said={"wrong argument count","can't open no.mpg"};
    for (int i=0; i<2; i++) {
      Vector cmd=new Vector();
      cmd.addElement(System.getProperty("java.home")+"/bin/java");
      cmd.addElement("-cp");
      cmd.addElement(System.getProperty("java.class.path"));
      cmd.addElement("renvonix.RenvoNix");
      for (int j=0; j<runs[i].length; j++)
        cmd.addElement(runs[i][j]);
      // A new JVM with this test's class path; error output is merged, so the message is the first
      // line read, and both runs must exit with 10.
      Process p=new ProcessBuilder(cmd).redirectErrorStream(true).start();
      assertEquals(said[i],new BufferedReader(new InputStreamReader(p.getInputStream())).readLine());
      assertEquals(10,p.waitFor());
    }
  }
}
