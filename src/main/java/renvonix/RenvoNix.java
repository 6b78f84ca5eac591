/*
 * Plays an MPEG stream either as an applet, configured from page parameters, or standalone from a
 * file named on the command line. start reads the parameters and wraps the input in a CutBuffer
 * over a StreamSwitch of named streams. It then launches a background thread that can test
 * connection speed, opens the stream with retries and builds the video and audio decoders. The
 * video decoder hands each decoded picture to set_Pixels, which stores it in a five-slot ring and
 * holds I/P pictures back one anchor so display order comes out right. Errors travel through the
 * shared Err.Msg, which paint and the movie screen draw, and mouse handlers on the screen drive
 * volume, control panels, bandwidth switching, a click link and a detached window.
 */
package renvonix;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.DirectColorModel;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import renvonix.audio.player.Player;
import renvonix.controls.KutttBar;
import renvonix.controls.KutttBarListener;
import renvonix.controls.KutttControls;
import renvonix.controls.KutttInfoPanel;
import renvonix.egg.four;

public class RenvoNix extends Applet implements
                                    ActionListener,
                                    KutttBarListener,
                                    Runnable,
                                    MouseListener,
                                    MouseMotionListener,
                                    WindowListener
{
  /**
   * w and h are the picture size given to each Element; o_w and o_h are the display size used for
   * layout.
   */
  private int h,w,o_h,o_w;
  public boolean inApplet=true;
  private static String filename;
  private Frame the_frame;
  private InputStream in_stream=null;
  /**
   * Added to the frame height in standalone mode, but only when the input is a CutBuffer.
   */
  private final int R=55; // menu hight
// ------ for  pictures ------------
  private int last_P_or_I=0;
  /**
   * 24-bit RGB layout with red in bits 16 to 23, green in bits 8 to 15 and blue in bits 0 to 7; it
   * is shared by every Element.
   */
  private DirectColorModel  cm=new DirectColorModel(24,0xff0000,0xff00,0xff);
  /**
   * Ring slot that the next decoded picture is written into; it wraps modulo MAXELEMENT.
   */
  private int Frame_nr=0; 
  private final int MAXELEMENT=5;
  /**
   * Slots stay null until set_dim fills them, so set_dim must run before the first set_Pixels.
   */
  private Element[] EL_ARR=new Element[MAXELEMENT];


  private KutttControls timeBar;
  private KutttInfoPanel infoPanel;
  /**
   * Read from CONTROLS, used by set_dim to pick the panel, and flipped between "info" and "none"
   * by shift-click.
   */
  private String player_controls = "none"; // 'none', 'full', 'info'
  private ConnectionTester _tester;
  /**
   * Turned on by any choice with a SPEED option; TESTSPEED=no clears it later in start.
   */
  private boolean check_speed = false;


 /**
  * When true, startAll leaves the video decoder idle and onEOF starts it once the CutBuffer
  * reaches end of file.
  */
 private boolean playAfterLoad = false;
  private boolean scaling,externing,volume_option,volume_slider;
  private String clickLink=null,clickTarget=null,_reloadPage=null;

  private MPEG_video video_decoder;
  private Player audio_decoder;
  private io_tool mpeg_stream;
  private MovieScreen movieScreen=new MovieScreen();
  private String f_name = null;


  // -------------- for extern frame ----------------
  private boolean _stopping=false;
  private boolean _audioPossible;
  private Frame externFrame=null;
  /**
   * True while movieScreen lives in externFrame instead of the applet.
   */
  private boolean extern=false;


  /** 
   * Constructor for standalone use.
   * in_stream is the stream to play,
   * the_frame is the Frame the movie is shown in
   */
  RenvoNix(final InputStream in_stream,final myFrame the_frame) {
    // A non-null stream here makes open_url return at once, and start never calls handleChoices
    // for it.
    this.in_stream=in_stream;
    this.the_frame=the_frame;
    inApplet=false;
  }

  public RenvoNix(){
  }

  /**
   * Builds a one-entry StreamSwitch named FILE from the FILENAME parameter, resolved against the
   * code base. It returns false and sets Err.Msg on failure. Outside an applet with no stream it
   * returns true without doing anything.
   */
  private boolean open_url()
  {
    if (in_stream!=null)
      return true;
    boolean open=true;
    if (inApplet) {
      try{
      // f_name is kept, so a later call reuses the first name read.
      if (f_name==null)
        f_name=getParameter("FILENAME");
      Stream stream = new Stream("FILE", getCodeBase(), f_name);
      StreamSwitch switcher = new StreamSwitch();
      switcher.addStream(stream);
      switcher.switchTo("FILE");
      in_stream=switcher;
      }catch(NullPointerException e){
        System.err.println("no parameter \"FILENAME\" "+e);
        Err.Msg="no parameter \"FILENAME\"";
        movieScreen.myPaint();
        open=false;
      }catch(Exception e){System.err.println("ERROR "+e);
        Err.Msg="ERROR "+e;
        movieScreen.myPaint();
        open=false;
      }

      // Catches a missing FILENAME even when building the Stream with a null name threw nothing.
      if (f_name==null){
        System.err.println("no parameter \"FILENAME\"");
        Err.Msg="no parameter \"FILENAME\"";
        movieScreen.myPaint();
        open=false;
      }
      // Repaints for any pending message, including one set before this method ran.
      if (Err.Msg!=null)
        movieScreen.myPaint();
    } // endif(inApplet)
    return open;
  }

  public void init()
  {
    System.out.println("RenvoNix::init()");
  }

  public boolean isStopped() {
      return _stopping;
  }

  /**
   * lock/unlock RenvoNix
   * called when nessesary that all threads stopping until everything has
   * initialized
   */
  public synchronized void lock() {
	  // Blocks the caller until unlock's notifyAll; the exception is swallowed, so an interrupt
	  // also ends the wait early.
	  try {
		  wait();
	  }
	  catch (Exception ex) {
		  // ignore...
	  }
  }

  /**
   * Wakes every thread parked in lock.
   */
  public synchronized void unlock() {
	  try {
		  notifyAll();
	  }
	  catch (Exception ex) {
		  // ignore...
	  }
  }
  
  public void addMessage(String msg)
  {
    // movieScreen is null after stop, so messages arriving afterwards are dropped.
    if (movieScreen!=null) {
     movieScreen.addMessage(msg);
    }
  }

  	 public void setProgressText(String msg) {
	  if (movieScreen!=null) {
		movieScreen.setProgressText(msg);
	  }
  }
  

  public MPEG_video getVideoDecoder() {
        return video_decoder;
    }

  /** Restarts the video decoder on a fresh video stream */
  public void resetVideo() {
    video_decoder.stop();
    // The new decoder's first anchor takes slot 0 and shows at once, not the held one.
    Frame_nr=last_P_or_I=0;
    // Casts in_stream, so this only works after start has wrapped the input in a CutBuffer.
    mpeg_stream = new io_tool((CutBuffer)in_stream, io_tool.TYPE_VIDEO);
    video_decoder = new MPEG_video(this, mpeg_stream);
    video_decoder.start();
  }

  /**
   * Open all choice streams
   */
  private void handleChoices() {
	  // Reads CHOICE1..n parameters until the first index lacking NAME or URL. For example,
	  // CHOICE1NAME=low and CHOICE2NAME=high with CHOICE2PREVIOUS=low and no NEXT make low.next
	  // point to high.
	  String choice1name = getParameter("CHOICE1NAME");
	  String choiceOpt = getParameter("CHOICE");
      // Any choice whose URL contains SUBSTREAM overrides CHOICE, and the last such choice wins.
      String substream = getParameter("SUBSTREAM");
	  if (choice1name==null)
		  return; // no choices to take care of
    
	  setLayout(new java.awt.BorderLayout());
	  
	  StreamSwitch streamSwitch = new StreamSwitch();
	  boolean allChoicesRead = false;
	  int choiceIndex = 1;
  while (!allChoicesRead) {
	  
	  String name = getParameter("CHOICE"+choiceIndex+"NAME");
      String urlStr = getParameter("CHOICE"+choiceIndex+"URL");
      String nextOpt = getParameter("CHOICE"+choiceIndex+"NEXT");
      String previousOpt = getParameter("CHOICE"+choiceIndex+"PREVIOUS");
      String speedOpt = getParameter("CHOICE"+choiceIndex+"SPEED");

      if (speedOpt!=null)
          check_speed = true;
      
      // The index advances before the gap test, so a missing CHOICE3 means CHOICE4 is never read.
      choiceIndex++;

      if (substream!=null && urlStr!=null && urlStr.indexOf(substream)>-1)
        choiceOpt = name;

	  if (name==null || urlStr==null)
		  allChoicesRead = true;
	  else {
		  Stream stream = new Stream(name, getCodeBase(), urlStr);
	      stream.setPrevious(previousOpt);
          // A non-numeric SPEED makes parseInt throw NumberFormatException, which leaves this
          // method and start.
          if (speedOpt!=null)
            stream.setSpeed(Integer.parseInt(speedOpt));
		  if (nextOpt != null)
			  stream.setNext(nextOpt);
          else if (previousOpt!=null)
              streamSwitch.getStream(previousOpt).next = name;
		  streamSwitch.addStream(stream);
	  }
  }
  // Setting in_stream here makes start skip open_url.
  in_stream = streamSwitch;
  // With neither CHOICE nor a SUBSTREAM match, the current stream is whatever StreamSwitch chooses
  // by itself.
  if (choiceOpt != null)
     streamSwitch.switchTo(choiceOpt);
  
}

  /**
   * checks if this JRE supports audio Java Sound (1.3) or Java Sound
   * (1.2/1.1)
   */
  private boolean checkAudio() {			
		// Probes for javax.sound first and falls back to sun.audio; loadClass throws
		// ClassNotFoundException, which both catch blocks handle.
		try {
			ClassLoader cl = getClass().getClassLoader();
			cl.loadClass("javax.sound.sampled.AudioInputStream");
			return true;
		} catch (Exception e) {
			try {
				ClassLoader cl = getClass().getClassLoader();
				cl.loadClass("sun.audio.AudioPlayer");
				return true;
			} catch (Exception e2) {
				return false;
			}		  
		}	
  }
  

  /**
   * Requires in_stream to be a CutBuffer. The video reader and the audio Player both read that
   * same buffer, the Player is registered with it, and the buffer is started only after the player
   * is attached.
   */
  private void startAll() {
	  if (in_stream != null) {		  	  
	      
		mpeg_stream=new io_tool((CutBuffer)in_stream, io_tool.TYPE_VIDEO);		
		video_decoder=new MPEG_video(this,mpeg_stream);
        audio_decoder=null; // default is none
        if (inApplet) {
		  // start audio if supported and asked for
          String audio_opt = getParameter("AUDIO");
          // Audio is on when AUDIO is absent or "yes"; any other value leaves audio_decoder null.
          if (audio_opt==null || audio_opt.equals("yes")) {
			  if (this.checkAudio()) {
				try {
					// If the Player constructor throws, audio_decoder stays null and null is what
					// the CutBuffer receives.
					audio_decoder=new Player(in_stream,this);
				}catch(Exception ie){System.out.println(ie);}
				((CutBuffer)in_stream).setAudioPlayer(audio_decoder);
			  } else
				  this.addMessage("Browser doesn't support audio");
			    
              String volume_opt = getParameter("VOLUME");
              if (volume_opt!=null) {
                double gain = 1;
                try {
                  // A non-numeric VOLUME leaves the gain at 1.
                  gain = Double.parseDouble(volume_opt);
                } catch(Exception e){}
                this.setVolume(gain);
              }
          }
        } else {
			// start audio if supported
			if (this.checkAudio()) {
				try{
				  audio_decoder=new Player(in_stream,this);
				}catch(Exception ie){System.out.println(ie);}
				((CutBuffer)in_stream).setAudioPlayer(audio_decoder);
			} else
				this.addMessage("Browser doesn't support audio");
		}
        ((CutBuffer)in_stream).start();
        movieScreen.init(mpeg_stream);
		// With playAfterLoad set, video start waits for onEOF.
		if (!playAfterLoad)
	        video_decoder.start();
    }
  }

	// called by CutBuffer when EOF has been reached 
	public void onEOF() {
		if (!_stopping && playAfterLoad)
			video_decoder.start();
	}
  

  /** The start()-method.
   * reads the applet parameters, opens the stream
   * and starts the internal loading thread
   */
  public void start()
  {
    System.out.println("RenvoNix::start()");
    System.out.println("This is a new version...");
    		
    // Clears the shared error state so each start begins fresh.
    Err.Msg=null;
    Err.reload=false;
    movieScreen.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
  	if (inApplet)
  		this.handleChoices(); // if necessary
	// Fails when handleChoices already set an error, or when no stream exists and open_url cannot
	// make one.
	if (Err.Msg!=null || (in_stream==null && !open_url())) {
		if (Err.Msg==null) {
			System.out.println("Failed to open URL");
			Err.Msg = "Failed to open URL "+f_name;
		}
		movieScreen.myPaint();
	}else {
	  if (inApplet) {
          boolean buffering_opt = false;
          String buffering = getParameter("BUFFERING");
          if (buffering!=null) {
            if (buffering.equals("yes"))
              buffering_opt=true;
          }
	  String cutting = getParameter("CUTTING");
	  // The second CutBuffer argument follows CUTTING and the third follows BUFFERING; each is
	  // true only for the exact value "yes".
	  if (cutting!=null && cutting.equals("yes")) // watch yes
		in_stream = new CutBuffer(in_stream, true, buffering_opt);
	  else
		in_stream = new CutBuffer(in_stream, false, buffering_opt);
          String looping = getParameter("LOOPING");
          if (looping!=null) {
            if (looping.equals("yes"))
              ((CutBuffer)in_stream).setReopen(true);
          } 
          clickLink = getParameter("CLICKLINK");
          clickTarget = getParameter("CLICKTARGET");
          if (clickTarget==null) clickTarget = "_blank";
          
          player_controls = getParameter("CONTROLS");
          if (player_controls==null) player_controls = "none";
          
          // Used by reloadPage when the retry loop in run sees Err.reload.
          _reloadPage = getParameter("PAGEURL");
          
          String testSpeed = getParameter("TESTSPEED");
          if (testSpeed!=null && testSpeed.equals("no"))
            check_speed = false;
          
          String scalingOpt = getParameter("SCALING");
          scaling=false;
          if (scalingOpt!=null && scalingOpt.equals("yes")) {
            movieScreen.setScaling(true);
            scaling=true;
          }
          String ext = getParameter("EXTERNING");
          externing=false;
          if (ext!=null && ext.equals("yes")) {
            movieScreen.setExterning(true);
            externing=true;
          }
          String play = getParameter("PLAYAFTERLOAD");
          if (play!=null && play.equals("yes"))
          	this.playAfterLoad = true;
	  } // endif inApplet
		((CutBuffer)in_stream).setApplet(this); 
	}
    movieScreen.addMouseListener(this);
    movieScreen.addMouseMotionListener(this);

    // Uses the applet size as both picture and display size, which also allocates the Element ring
    // before decoding begins.
    set_dim(getSize().width,getSize().height,getSize().width, getSize().height);

	// sign up for start when streaming is done (Internal) 
	if (in_stream instanceof CutBuffer && ((CutBuffer)in_stream).getStreamSwitch() != null)
		new Thread(this, "RenvoNix internal").start();
	else
		System.out.println("No StreamSwitch -> ERROR");
  }

  /**
   * Optionally tests the connection speed to choose a stream,
   * opens the stream (with retries) and waits for the first picture
   */
  public void run() {
     try {	    
	  // Sets up the stream by polling the speed test, opening with retries and then waiting for a
	  // first picture; any exception ends the thread with a printed message.
	  StreamSwitch streamSwitch = ((CutBuffer)in_stream).getStreamSwitch();

      if (check_speed) {
          System.out.println("Testing speed...");
          _tester = new ConnectionTester("http://"+getCodeBase().getHost()+"/connection_speed.php");
          // Polls every 100 ms until the tester reports a non-negative speed.
          while (_tester.getSpeed()<0) {
			movieScreen.setProgressBar(_tester.getProgress());
			Thread.sleep(100);
          }
          movieScreen.setProgressBar(_tester.getProgress());
          // The rate is scaled by 8 and then 1.3, so a reported speed of 100 requests stream speed
          // 1040.
          streamSwitch.switchToStreamSpeed((int)(_tester.getSpeed()*8*1.3));
          this.addMessage("Choosing connection "+streamSwitch.getCurrentStream().name);
      }

      if (streamSwitch.getCurrentStream() != null) {
        int tries = 1;
        boolean _open = false;
        // Up to ten attempts one second apart. Attempts 1 to 8 show a numbered message, and
        // attempts 9 and 10 show the unreachable message.
        while (!_open && tries <= 10) {
            try {
			  movieScreen.setProgressBar(2);
              streamSwitch.open();
              // _open is set before startAll, so if startAll throws, the loop still ends after one
              // pass instead of retrying.
              _open = true;
              startAll();
			  // go ahead and start if all is OK...
			  Err.Msg = null;
			  if (Err.reload) this.reloadPage();
            } catch (Exception e) {
                System.out.println(e);
                if (tries < 9) {
                  Err.Msg = "("+tries+") Couldn't load stream: "+streamSwitch.getCurrentStream().name;
                } else {
                  Err.Msg = "Server unreachable? If reloading doesn't help contact helpdesk...";
                }
                movieScreen.myPaint();
                ++tries;
                try {
                  Thread.sleep(1000);
                } catch (Exception iex) {}
            } // catch
        } // while
      } else {
        Err.Msg = "No stream selected in stream switch...";
        movieScreen.myPaint();
      }
	  // The bar starts at 3 and grows by one every 500 ms until a picture exists; after stop, the
	  // null movieScreen throws and ends this loop.
	  int loading = 3;
	  movieScreen.setProgressText("Waiting for first picture");
	  movieScreen.setProgressBar(loading);
	  // wait till we actually have a picture to show...
	  while (movieScreen.getElement() == null) {
		  Thread.sleep(500);
		  movieScreen.setProgressBar(++loading);
	  }	  
    } catch (Exception e) {System.out.println(e);}
  }

  /** The stop()-method.
   * stops all threads.
   * calls System.gc()
   */
  public synchronized void stop()
  {
    // Synchronized; stops the buffer and both decoders, then drops references so set_Pixels and
    // the message methods turn into no-ops.
    System.out.println("RenvoNix::stop()");
	_stopping = true;
    // -- threads --
    if (in_stream!=null && in_stream instanceof CutBuffer)
      ((CutBuffer)in_stream).stop();
    if (video_decoder!=null)
      video_decoder.stop();
    if (audio_decoder != null) {
      audio_decoder.stop();
    }    
    this.video_decoder=null;
    this.audio_decoder=null;
    this.movieScreen=null;
    timeBar=null;
    mpeg_stream=null;
    System.gc();
  }

  /** The destroy()-method.
   * Use to shutdown the connection,
   * also calls System.gc()
   */
  public void destroy()
  {
    System.out.println("RenvoNix::destroy()");
    System.out.flush();
    try{
      in_stream.close();
      in_stream=null;
    }catch(IOException ce){Err.Msg="error: close";}
    System.gc(); 
  }

  /**
   * Handles the control bar's play, pause and stop commands. Play restarts the decoder thread only
   * if it has died, and stop pauses and then seeks the buffer to time 0.
   */
  public void actionPerformed(ActionEvent e) {
    System.out.println(e.getActionCommand());
    String command = e.getActionCommand();
    if (command.equals("play"))
        {
            movieScreen.playing = true;
            if (!video_decoder.getThread().isAlive())
               video_decoder.start();
        }
        else if (command.equals("pause"))
        {
            movieScreen.playing = false;
        }
        else if (command.equals("stop") && in_stream instanceof CutBuffer)
        {
            movieScreen.playing = false;
            ((CutBuffer)in_stream).setPlayTime(0);
        }
  }

  public void valueChanged(KutttBar kb) {
    long value = kb.getValue();
    // Seeks only while the user drags, so value changes made elsewhere do not move playback.
    if (kb.isDragging() && in_stream instanceof CutBuffer)
     ((CutBuffer)in_stream).setPlayTime(value);
  }

  public KutttControls getControls() {
      return this.timeBar;
  }

  public long getLastVideoPts() {
       // Returns -1 once stop has cleared the screen.
       if (movieScreen!=null)
         return movieScreen.getLastVPts();
      else return -1;
  }

  public long getLastAudioPts() {
       if (movieScreen!=null)
         return movieScreen.getLastAPts();
      else return -1;
  }
  /** methode for max. picture size
   * <br><b>call ALWAYS if changed size</b> before start
   * w and h are the VideoSequence-Parameter
   * o_w and o_h are used for zooming (sometime called, gives it to paint())
   */
  public void set_dim(int w,int h,int o_w,int o_h){
    this.w=w;
    this.h=h;
    this.o_w=o_w;
    this.o_h=o_h;

    // Only the local o_h grows by 20 for the bar; the field keeps the earlier value, so Elements
    // get the picture-area height while the layout gets the taller one.
    if (player_controls.equals("full")) {
        timeBar = new KutttControls();
        timeBar.addListener(this);
        o_h = o_h + 20;
    } else if (player_controls.equals("info")) {
        // The info panel casts in_stream, so it needs a CutBuffer.
        infoPanel = new KutttInfoPanel(this, (CutBuffer)in_stream);
    }

    // Each call replaces all five slots, dropping held pictures; Frame_nr and last_P_or_I are
    // kept, and both stay below MAXELEMENT.
    for (int i=0; i<MAXELEMENT; i++) {
      EL_ARR[i]=new Element(this,cm,this.w,this.h,this.o_w,this.o_h);
    }

    if (inApplet){
      removeAll();
	  movieScreen.setSize(o_w, o_h);
      setLayout(new java.awt.BorderLayout());
      add(movieScreen, "Center");
      if (player_controls.equals("full")) {
          add(timeBar, "South");
      } else if (player_controls.equals("info")) {
          add(infoPanel, "East");
      }
      doLayout();
      if (player_controls.equals("full"))  {
          timeBar.doLayout();
      } else if (player_controls.equals("info")) {
          infoPanel.doLayout();
      }
      movieScreen.myPaint();
    }else{
      the_frame.removeAll();
      // Standalone CutBuffer input gets R extra pixels of frame height; other input gets exactly
      // o_w by o_h.
      if (in_stream instanceof CutBuffer) {
        the_frame.setSize(o_w, o_h+R);
        the_frame.setLayout(new java.awt.BorderLayout());
        the_frame.add(movieScreen, "Center");
          if (player_controls.equals("full")) {
            the_frame.add(timeBar, "South");
            timeBar.doLayout();
          } else if (player_controls.equals("info")) {
            the_frame.add(infoPanel, "East");
            infoPanel.doLayout();
          }
        the_frame.doLayout();
       }else{
        the_frame.setSize(o_w, o_h);
        the_frame.setLayout(new java.awt.BorderLayout());
        the_frame.add(movieScreen, "Center");
          if (player_controls.equals("full")) {
            the_frame.add(timeBar, "South");
            timeBar.doLayout();
          } else if (player_controls.equals("info")) {
            the_frame.add(infoPanel, "East");
            infoPanel.doLayout();
          }
      the_frame.doLayout();
      }
      the_frame.setTitle("RenvoNix");
      the_frame.show();
      movieScreen.myPaint();
    }
  }

  /**
   * Used to paint a new current picture on the screen.
   * only used by MPEG_Video
   * sets the current Image
   * calls the vector-end
   */
  public void set_Pixels(int[][] Pixels,int temporal_reference,int pictype,long pts,int picture_rate){
    if (movieScreen==null)
      return;
    // The new picture always overwrites slot Frame_nr before anything is shown.
    Element current_Element=EL_ARR[Frame_nr];
    current_Element.Make_Picture(Pixels);
    current_Element.setPts(pts);
    current_Element.setPicRate(picture_rate);

    if (pictype==3) {   // B-Picture
      movieScreen.setElement(EL_ARR[Frame_nr]);
    }else{              // I or P Picture
      movieScreen.setElement(EL_ARR[last_P_or_I]);
      last_P_or_I=Frame_nr;
    }
    // Standalone or detached screens refresh their graphics on every picture.
    if (!inApplet || extern)
      movieScreen.resetGraphics();
    movieScreen.myPaint();

    // The held anchor survives at most three B-pictures between anchors; a fourth brings Frame_nr
    // back to its slot before it is shown.
    Frame_nr=(Frame_nr+1)%MAXELEMENT;

    // The bar's range is the buffered time, and its position is the last audio PTS after the
    // first timestamp.
    if (in_stream instanceof CutBuffer && player_controls.equals("full")) {
      // For example, a first timestamp of 1000, buffer time 5000 and last audio PTS 3500 set the
      // bar range to 5000 and its position to 2500.
      CutBuffer buff = (CutBuffer)in_stream;
      long first = buff.getFirstTimeStamp();
      long buffLen = buff.getBufferTime();
      long pos = movieScreen.getLastAPts()-first;
      timeBar.getBar().setMaxValue(buffLen);
      timeBar.getBar().setValue(pos);
    }
    if (infoPanel!=null) {
        infoPanel.update();
    }
}

  /**
   * Used to paint the komplete screen 
   * and make the Image for posibility to paint out of run()
   * only used by MPEG_Video
   * prints the current Picture on the screen
   * calls the movieScreen-end
   */
  public void update(Graphics g2){
          // Skips AWT's default clear because paint covers the whole area itself.
          paint(g2);
  }

  public Player getAudioPlayer() {
    return this.audio_decoder;
  }

   /**
   * Used to paint the komplete screen 
   * and make the Image for posibility to paint out of run()
   * only used by MPEG_Video
   * prints the current Picture on the screen
   * calls the movieScreen-end
   */
  public void paint(Graphics g2){
    g2.setColor(Color.black); // get the Background-color
    // The fixed 10000 by 10000 fill covers any realistic applet size.
    g2.fillRect(0,0,10000,10000);
    /* ERROR-HANDLER */
    if (Err.Msg!=null) {
      g2.setColor(Color.white);
      g2.drawString(Err.Msg,1,15);
    }
  }

  // -------------------------------------
  // -  public void main(){ }            -
  // -------------------------------------

  public static void main(String[] args){
    // Needs a file path as the first argument and exits with status 10 if it is missing or cannot
    // be opened. The file becomes a single "FILE" stream in a non-cutting, non-buffering CutBuffer
    // handed to myFrame.
    FileInputStream stream=null;
    if(args.length<1){System.err.println("wrong argument count");System.exit(10);}
    try{
      filename=args[0];
      stream= new FileInputStream(filename);
    }catch(IOException io){
      System.out.println("can't open "+args[0]);
      System.exit(10);
    }

    StreamSwitch streamSwitch = new StreamSwitch();
    streamSwitch.addStream("FILE", stream);
    streamSwitch.switchTo("FILE");

    new myFrame(new CutBuffer(streamSwitch, false, false));
  }


  /********** interface MouseListener ****************/
  public void mouseClicked(MouseEvent evt){}
  public void mouseReleased(MouseEvent evt){}
  public void mouseEntered(MouseEvent evt){}
  public void mouseExited(MouseEvent evt){}
  /**
   * Regions are tested in order: the lower-right 20 by 20 corner, the lower-left volume toggle,
   * the rest of the left 20-pixel volume strip, and then the general click actions.
   */
  public void mousePressed(MouseEvent evt){
    boolean leftClick = (evt.getModifiers() & InputEvent.BUTTON1_MASK) != 0;
    
    int w = movieScreen.getSize().width;
    int h = movieScreen.getSize().height;
    int clickX = evt.getX();
    int clickY = evt.getY();
    // The corner acts only while detaching is enabled and the screen is still embedded.
    if (!extern && externing && clickX >= w-20 && clickY >= h-20) { // clicking on the lower right corner
      if (evt.isShiftDown() && evt.isAltDown() && evt.isControlDown()) {
        // Ctrl+Shift+Alt on the corner opens the "four" applet in its own frame; windowClosing
        // disposes that frame because it is not externFrame.
        Frame f = new Frame("EGG");
        f.addWindowListener(this);
        f.setLayout(new BorderLayout());
        four egg = new four();
        egg.init();
        egg.start();
        f.add(egg, BorderLayout.CENTER);
        f.setSize(370,350);
        f.setVisible(true);
      }
      else
        this.openExtern();      
    }
    else if (volume_option && clickX < 20 && clickY >= h-20) { // clicking on "Volume"
        movieScreen.toggleVolumeSlider();
    }
    else if (volume_option && clickX < 20) {
       if (clickY<h-25 && clickY>5)
         this.setVolume((h-25-clickY)*6/((double)(h-25-15)));
    }
    else if(!extern){
      if (evt.isShiftDown()) {
          // Shift toggles between info and none, so a full bar turns into the info panel; set_dim
          // then rebuilds the layout and the ring.
          if (player_controls.equals("info"))
            player_controls ="none";
          else
            player_controls ="info";
        this.set_dim(this.w,this.h,o_w,o_h);
      }
      // ctrl: switch bandwidth
      if (evt.isControlDown()) {
            ((CutBuffer)in_stream).switchBandwith(!leftClick);
	  }
      // only open the link when no modifier is held
      if (!evt.isAltDown() && !evt.isShiftDown() && !evt.isControlDown())
          if (clickLink!=null) {
              try {
                 getAppletContext().showDocument(new URL(clickLink), clickTarget);
              } catch (Exception e) {
                 System.out.println("Problem opening 'clickLink'");
                 clickLink = "";
              }
          }
    } // !extern
  }

  public void reloadPage() {
      try {
          // Does nothing without PAGEURL; failures are only printed.
          if (_reloadPage!=null)
            getAppletContext().showDocument(new URL(_reloadPage));
      } catch (Exception e) {System.out.println(e);}
  }

  /**
    "Externing" video window...
   */
  public void openExtern() {
      // Moves movieScreen into a new 500 by 400 frame at the origin. Scaling is forced on and the
      // detach corner is disabled there, and this object listens so closing the window calls
      // closeExtern.
      extern = true;
      externFrame = new Frame("Scalable MPEG LIVE STREAM!!!");
      movieScreen.setScaling(true);
      movieScreen.setExterning(false);
      this.remove(movieScreen);
      externFrame.setLayout(new BorderLayout());
      externFrame.add(movieScreen, BorderLayout.CENTER);
      externFrame.addWindowListener(this);
      externFrame.setSize(500,400);
      externFrame.setLocation(0, 0);
      movieScreen.doLayout();
      this.doLayout();
      externFrame.setVisible(true);
  }

  public void closeExtern() {
      extern = false;
      // Puts the screen back, restores the SCALING and EXTERNING settings from the parameters, and
      // refreshes its graphics after the move.
      externFrame.remove(movieScreen);
      this.add(movieScreen, java.awt.BorderLayout.CENTER);
      externFrame.dispose();
      movieScreen.setScaling(scaling);
      movieScreen.setExterning(externing);
      movieScreen.doLayout();
      this.doLayout();
      movieScreen.resetGraphics();      
  }

  public void setVolumeOption(boolean vol) {
     // Enables the left-strip volume handling in both mouse handlers.
     this.volume_option = vol;
     this.movieScreen.setVolumeOption(vol);
  }

  public void setVolume(double gain) {
      // the volume slider gives a gain from 0.0 to 6.0
      if (this.audio_decoder!=null)
        audio_decoder.setVolume(gain);
      // The screen's volume display is updated even when there is no audio player.
      this.movieScreen.setVolume(gain);
  }


  /********** interface MouseMotionListener ****************/
  public void mouseMoved(MouseEvent evt){
  }

  public void mouseDragged(MouseEvent evt){
      int clickX = evt.getX();
      int clickY = evt.getY();
      int h = movieScreen.getSize().height;
   // Uses the same height-to-gain mapping as mousePressed, so dragging along the strip adjusts
   // volume continuously.
   if (volume_option && clickX < 20) {
       if (clickY<h-25 && clickY>5)
         this.setVolume((h-25-clickY)*6/((double)(h-25-15)));
   }
  }



  /********* interface WindowsListener () *****************/
  public void windowOpened(WindowEvent evt){}
  public void windowIconified(WindowEvent evt){}
  public void windowClosed(WindowEvent evt){}
  public void windowDeactivated(WindowEvent evt){}
  public void windowActivated(WindowEvent evt){}
  public void windowDeiconified(WindowEvent evt){}
  public void windowClosing(WindowEvent evt){
      
      // The detached frame is re-embedded instead of destroyed; any other source is cast to Frame
      // and disposed.
      if (evt.getSource()==externFrame) {
            this.closeExtern();
      }
      else {
            Frame f = (Frame)evt.getSource();
            f.dispose();
      }
  }
}
