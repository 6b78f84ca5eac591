package renvonix;

/**
 * The error shown on the screen, and the reload flag a stream request can set.
 */
public class Err {
  /** painted on the screen while set */
  public static String Msg=null;
  /** set when the server answers "Location: reload" */
  public static boolean reload=false;
}
