/*
 * An InputStream that forwards every read to whichever registered Stream is current. Streams sit
 * in a Hashtable keyed by name. switchTo, the next/previous links and speed-based selection change
 * the current Stream and copy its stream field into _currentIS at that moment. A named stream
 * opened later is therefore not seen by reads until a switch or the no-argument open() copies it
 * again. With no current input, reads return -1 and available returns 0.
 */
package renvonix;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class StreamSwitch extends InputStream {

  public StreamSwitch() {
    _streams = new Hashtable();
  }

  /**
   * A second stream with the same name replaces the first.
   */
  public void addStream(Stream stream) {
    if (stream.name != null) {
      _streams.put(stream.name, stream);
    } else {
      System.out.println("Trying to add stream with no name");      
    }
  }

  public void addStream(String name, String fileLocation) {
    if (name != null && fileLocation != null) {
      _streams.put(name, new Stream(name, null, fileLocation));
    } else {
	    System.out.println("Trying to add stream without correct info");      
    }
  }

  public void addStream(String name, InputStream inputStream) {
    if (name != null && inputStream != null) {
      _streams.put(name, new Stream(name, inputStream));
    } else {
	    System.out.println("Trying to add stream without correct info");
    }
  }

  public void switchTo(String name) {
    Stream stream = (Stream)_streams.get(name);

    if (stream != null) {
      _currentStream = stream;
      // This is a snapshot: if the Stream is opened later, its new stream reaches reads only
      // through another switch or open().
      _currentIS = stream.stream;
	    System.out.println("Switched to stream " + name);
    } else {
      System.out.println("No stream with name " + name);
    }
  }

  public void switchToNext() {
    if (_currentStream.next != null) {
      switchTo(_currentStream.next);
    } else {
	    System.out.println("Unable to switch to next stream");    
    }
  }

  public void switchToPrevious() {

    if (_currentStream.previous != null) {
      switchTo(_currentStream.previous);
    } else {
	    System.out.println("Unable to switch to previous stream");    
    }
  }


  /**
   * Only the named Stream is opened; _currentIS is not updated here, even when that Stream is
   * current.
   */
  public void open(String name) throws IOException {
    Stream s = (Stream)_streams.get(name);

    if (s != null) {
      s.open();
    } else {
      System.out.println("No stream with name " + name);
    }

  }
  
  public void reopen(String name) throws IOException {
    Stream s = (Stream)_streams.get(name);
	
    if (s != null) {
	    try {
	    	s.close();
	    } catch (Exception e) {
	    	System.out.println("Can't close the stream... already closed?");
	    }
	    
      s.open();
    } else {
	    System.out.println("No stream with name " + name);
    }
	
  }

  public void close(String name) throws IOException {
    Stream s = (Stream)_streams.get(name);

    if (s != null) {
      s.close();
    } else {
	    System.out.println("No stream with name " + name);
    }

  }

  public Stream getStream(String name) {
    return (Stream)_streams.get(name);
  }

  public void open() throws IOException {
    if (_currentStream != null) {
       _currentStream.open();
       _currentIS = _currentStream.stream;
    }
  }

  
  public void reopen() throws IOException {
	    if (_currentStream != null) {
	    	try {
	    		// close() clears _currentIS, and open() then sets it to the newly opened stream.
	    		this.close();
	    	} catch (Exception e) {
	    		System.out.println("Can't close the stream... already closed?");
	    	}
	       
	       this.open();
	    }
  }
  
  public void close() throws IOException {
    if (_currentStream != null) {
      _currentStream.close();
      _currentIS = null;
    }
  }

  public int read() throws IOException {
    if (_currentIS != null) {
      return _currentIS.read();
    } else {
	    System.out.println("!!!!! reading from closed stream!!!");
    }

    return -1;
  }

  public int read(byte[] b) throws IOException {
    if (_currentIS != null) {
      return _currentIS.read(b);
    } else {
      return -1;
    }
  }

  public int read(byte[] b, int off, int len) throws IOException {
    if (_currentIS != null) {
      return _currentIS.read(b, off, len);
    } else {
      return -1;
    }
  }

  public int available() throws IOException {
    if (_currentIS != null) {
      return _currentIS.available();
    } else {
      return 0;
    }
  }

  public Stream getCurrentStream() {
    return _currentStream;
  }

  /**
   * Picks the stream with the highest speed not above sp. With speeds 0, 300 and 800 and sp 500,
   * it picks 300. Among equal speeds, the first one enumerated is kept. Returns null if every
   * speed exceeds sp.
   */
  public Stream getStreamWithSpeed(final int sp) {
    Stream trg = null;
    Stream temp;
    Enumeration e = _streams.elements();

    while (e.hasMoreElements()) {
      temp = (Stream)e.nextElement();

      if (temp.speed <= sp && (trg == null || trg.speed < temp.speed)) {
        trg = temp;
      }
	  
      // As a side effect, _switchSpeed is seeded from the first stream seen while it is -1, then
      // only lowered by a positive speed below it. For speeds 300 then 800 it becomes 300.
      if ( _switchSpeed == -1 || (temp.speed > 0 && temp.speed < _switchSpeed) ) {
        _switchSpeed = temp.speed;
      }

    }

    return trg;
  }

  public void switchToStreamSpeed(final int sp) {
    Stream trg = getStreamWithSpeed(sp);

    // When nothing matches, the current stream is left unchanged.
    if (trg != null) {
      System.out.println("Stream: " + trg.name);
      _currentStream = trg;
      _currentIS = trg.stream;
    }
  }
  
  /**
   * This value stays -1 until getStreamWithSpeed has run over at least one stream.
   */
  public int getSwitchSpeed(){
	  return _switchSpeed;
  }

  private int _switchSpeed = -1;
  private Hashtable _streams;
  private Stream _currentStream;
  /**
   * The stream that reads are forwarded to; it is null after close() or before any switch.
   */
  private InputStream _currentIS;

}
