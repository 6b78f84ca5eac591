// Stand-in for a browser: shows the first applet of a web page in a window.
// java -cp CLASSPATH stubs/AppletViewer.java http://localhost/index.html
import java.applet.*;
import java.awt.*;
import java.awt.event.*;
import java.io.InputStream;
import java.net.URL;
import java.util.*;
import java.util.regex.*;

@SuppressWarnings("removal")
public class AppletViewer implements AppletStub, AppletContext {
  URL page;
  Frame frame;
  boolean active;
  Map<String, String> params = new HashMap<>();

  // the name=value pairs of a tag, names in lower case
  static Map<String, String> attrs(String tag) {
    Map<String, String> m = new HashMap<>();
    Matcher a = Pattern.compile("([\\w-]+)\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)").matcher(tag);
    while (a.find())
      m.put(a.group(1).toLowerCase(), a.group(2).replaceAll("(?s)^([\"'])(.*)\\1$", "$2"));
    return m;
  }

  public static void main(String[] args) throws Exception {
    AppletViewer v = new AppletViewer();
    v.page = new URL(args[0]);
    String html;
    try (InputStream in = v.page.openStream()) {
      html = new String(in.readAllBytes(), "ISO-8859-1");
    }
    String low = html.toLowerCase();
    int s = low.indexOf("<applet"), e = low.indexOf("</applet", s);
    if (s < 0)
      throw new Exception("no <applet> in " + args[0]);
    Map<String, String> tag = attrs(html.substring(s, low.indexOf('>', s) + 1));
    Matcher p = Pattern.compile("(?i)<param\\b[^>]*>").matcher(html.substring(s, e < 0 ? html.length() : e));
    while (p.find()) {
      Map<String, String> m = attrs(p.group());
      if (m.get("name") != null)
        v.params.put(m.get("name").toLowerCase(), m.get("value"));
    }

    Applet a = (Applet) Class.forName(tag.get("code").replaceAll("\\.class$", ""))
        .getDeclaredConstructor().newInstance();
    a.setStub(v);
    v.frame = new Frame(args[0]);
    v.frame.add(a);
    v.frame.addNotify();
    v.appletResize(Integer.parseInt(tag.get("width")), Integer.parseInt(tag.get("height")));
    v.frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent ev) {
        v.active = false;
        a.stop();
        a.destroy();
        v.frame.dispose();
        System.exit(0);
      }
    });
    v.frame.setVisible(true);
    a.init();
    v.active = true;
    a.start();
    v.frame.validate();
  }

  // AppletStub
  public boolean isActive() { return active; }
  public URL getDocumentBase() { return page; }
  /**
   * The code base is always the page's folder, ignoring any codebase attribute, unlike a browser,
   * which uses that attribute.
   */
  public URL getCodeBase() {
    try { return new URL(page, "."); } catch (Exception e) { return page; }
  }
  public String getParameter(String name) { return params.get(name.toLowerCase()); }
  public AppletContext getAppletContext() { return this; }
  public void appletResize(int w, int h) {
    Insets i = frame.getInsets();
    frame.setSize(w + i.left + i.right, h + i.top + i.bottom);
  }

  // AppletContext: only showDocument does something
  public void showDocument(URL url) { showDocument(url, "_self"); }
  /**
   * Only prints the link, where a browser would open the page in the named target.
   */
  public void showDocument(URL url, String target) {
    System.out.println("showDocument " + url + " " + target);
  }
  public AudioClip getAudioClip(URL url) { return null; }
  public Image getImage(URL url) { return null; }
  public Applet getApplet(String name) { return null; }
  public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
  public void showStatus(String status) {}
  public void setStream(String key, InputStream stream) {}
  public InputStream getStream(String key) { return null; }
  public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
