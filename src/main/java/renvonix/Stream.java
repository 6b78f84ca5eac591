/*
 * Wraps one named input source, either an InputStream given at once or a location opened later,
 * and links it by name to a next and a previous source, with a speed threshold used to pick among
 * sources. open() first sends a hand-built HTTP/1.0 request over a socket and follows Location
 * headers; if no 200 comes back, it retries once with GET. If anything in that exchange fails, it
 * falls back to the location as a URL, then relative to path, then as a file. When the result is
 * not a reload, it is wrapped in a BufferedInputStream. The public fields are read directly by
 * StreamSwitch.
 */
package renvonix;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URL;

public class Stream {

  /**
   * The stream is ready to read at once; location stays null, so open() only prints a message and
   * keeps this stream.
   */
  public Stream(String name, InputStream inStream) {
    this.name = name;
    stream = inStream;
  }

  public Stream(String name, String fileLocation) {
    this.name = name;
    location = fileLocation;
  }
  
  public Stream(String name, URL basePath, String fileLocation) {
    this.name = name;
    path = basePath;
    location = fileLocation;
  }

  public void setNext(String name) {
    next = name;
  }

  public void setPrevious(String name) {
    previous = name;
  }

  public void setSpeed(int sp) {
    speed = sp;
  }

  public void open() throws IOException {
    if (location == null) { 
	    System.out.println("Can't open a null-pointer");
    } else {

	    try {
				boolean ok;
				boolean reEnter = false;

				// trgLoc changes as redirects are followed, while location keeps the original text
				// for the fallbacks in the catch block.
				String trgLoc = location;

				String host;
				String requestType = "GHETTO";

				do {
					reEnter = false;
					int port = 80;
					ok = false;
					int slash = trgLoc.indexOf("//");

					if (slash > -1) {
						 host = trgLoc.substring(slash+2);
					} else {
						host = "http://localhost/";

						if (path != null) {
							String sURL = path.toExternalForm();

							slash = sURL.indexOf("//");
							host = sURL.substring(slash+2);
							int cut = host.indexOf("/");

							if (cut > -1) {
								host = host.substring(0, cut);
							}

							// A relative name is appended to the full base URL, while one starting
							// with "/" is joined to the base host only.
							if (! trgLoc.startsWith("/")) {
							    trgLoc = sURL + trgLoc;
							} else {
							    trgLoc = "http://" + host + trgLoc;
							}
						}

					}

					int cut = host.indexOf("/");

					if (cut > -1) {
						host = host.substring(0, cut);
					}

					int colon = host.indexOf(":");

					if (colon > -1) {
						port = Integer.parseInt(host.substring(colon+1));
						host = host.substring(0, colon);
					}

					Socket sock = new Socket(host, port);
					stream = sock.getInputStream();
					PrintWriter outStream = new PrintWriter(sock.getOutputStream(), true);
					outStream.print(requestType + " " + trgLoc + " HTTP/1.0\r\n");
					outStream.print("Host: " + host + "\r\n");
					outStream.print("\r\n");
					outStream.flush();

					System.out.print("Send: " + requestType + " " + trgLoc + " HTTP/1.0\r\n");
					System.out.print("Send: Host: " + host + "\r\n");

					System.out.flush();

					String raw = "";
					// The status line is read, then one byte of the next line is read ahead so the
					// loop can tell a header from the blank line that ends the headers.
					String codeStr = readLine(stream);
					int ich = stream.read();

					System.out.println("Line: " + codeStr);

					if (codeStr.indexOf("200") > -1) {
						// yep, we're ok!
						ok = true;
					}

					// A peeked byte below 32 (the CR of the blank line) ends the headers. Each
					// pass rebuilds a full line from the peeked byte plus the rest, then peeks
					// again.
					while (ich >= 32 && reEnter == false) {
						if (codeStr.startsWith("Location:")) {
							trgLoc = codeStr.substring(9).trim();
							reEnter = true;
						}

						raw = readLine(stream);
						codeStr = (char)ich + raw;
						ich = stream.read();

						// After the CR of the blank line its LF is consumed, so the stream is left
						// at the first body byte.
						if (ich == 13) {
							stream.read();
						}

						System.out.println("Line: " + codeStr);


					}

					// The last line read inside the loop is not checked there, so a Location on it
					// is caught here.
					if (codeStr.startsWith("Location:")) {
						trgLoc = codeStr.substring(9).trim();
						reEnter = true;
					}

					// A redirect to "reload" ends the loop and sets Err.reload, which suppresses
					// the IOException below and the buffering at the end.
					if (trgLoc.equals("reload")) {
						reEnter = false;
						Err.reload = true;
					}

					// no success with the first request type: retry once with a plain GET
					if (! ok && requestType.equals("GHETTO") && !reEnter) {
						reEnter = true;
						requestType = "GET";
					}

					// Each abandoned response's stream is closed before the next request, so only
					// the final response stays open.
					if (reEnter) {
					   stream.close();
					}

				} while (reEnter);

				// neither request type got a 200 and no reload was asked for
				if (! ok && ! Err.reload) {
					// This IOException is caught by the handler below and starts the URL and file
					// fallbacks.
					throw new IOException();
				}

	    } catch (Exception httpError) {
          // If anything in the HTTP exchange throws, closes its socket and tries the plain URL, then
          // the URL relative to path, then a local file; IOException is thrown only if all fail.
          if (stream != null) {
            stream.close();
          }
          try {
		    stream = new URL(location).openStream();
          } catch (Exception urlError) {
		    try {
	           stream = new URL(path, location).openStream();
		    } catch (Exception relativeUrlError) {
		      try {
	                stream = new FileInputStream(location);
		      } catch (Exception fileError) {
		        System.out.println("Unable to open stream/file " + location);
		        System.out.println(httpError);
		        System.out.println(urlError);
		        System.out.println(relativeUrlError);
		        System.out.println(fileError);
		        throw new IOException();
		      }
		    }
	      }
		}
		
		// Buffering applies to whichever source succeeded, HTTP or fallback.
		if (stream != null && Err.reload == false) {
		  stream = new BufferedInputStream(stream);
		}
    }

  }

  public void close() throws IOException {
    if (stream != null) {
      stream.close();
    } else {
	    System.out.println("Can't close a null-pointer");
    }
  }

    /**
     * Reads bytes up to LF, dropping CR. At end of input it returns what was gathered, possibly
     * "". It returns null if the read throws.
     */
    private String readLine(InputStream is) {
		try {
			String ret = "";
			int ch = 0;

			do {
				ch = is.read();

				if (ch != 10 && ch != -1) {
					if (ch != 13) {
						ret += (char)ch;
					}
				}
			} while (ch != 10 && ch != -1);

			return ret;
		} catch (Exception e) {
			return null;
		}

    }

  public String name;
  /**
   * The target as given: absolute, relative to path, or a file name.
   */
  public String location;

  // null-pointer to InputStream...
  // (Used when stream is not opened yet)
  public InputStream stream;

  // pointer to next stream
  public String next;

  // pointer to previous stream
  public String previous;

  // from what speed (max) should we switch to this stream
  public int speed = 0;

  /**
   * Base URL for relative locations; it is null unless the three-argument constructor is used.
   */
  public URL path;
  

}
