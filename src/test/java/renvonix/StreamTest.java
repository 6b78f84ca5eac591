/*
 * Starts a server on a free port that accepts one connection, records its request line and answers
 * with a short header and the single byte M. A Stream is then opened with a base URL under
 * /movies/ and a path starting with "/". The test checks that the request asks for that path from
 * the server's root and that the byte after the header can be read.
 */
package renvonix;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Vector;

import org.junit.Test;

/** the HTTP exchange of a Stream, against a server that answers once */
public class StreamTest {

  @Test public void asksForAPathFromTheServersRoot() throws Exception {
    final ServerSocket server=new ServerSocket(0);
    final Vector asked=new Vector();
    new Thread() {
      public void run() {
        try {
          Socket s=server.accept();
          asked.addElement(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
          s.getOutputStream().write("HTTP/1.0 200 OK\r\nServer: test\r\n\r\nM".getBytes());
          s.close();
        } catch (Exception e) {}
      }
    }.start();
    String host="localhost:"+server.getLocalPort();
    Stream stream=new Stream("FILE",new URL("http://"+host+"/movies/"),"/sample.mpg");
    stream.open();
    // The request line holds the full URL; "/sample.mpg" replaces the /movies/ path of the base.
    assertEquals("[GHETTO http://"+host+"/sample.mpg HTTP/1.0]",asked.toString());
    assertEquals('M',stream.stream.read());
    server.close();
  }
}
