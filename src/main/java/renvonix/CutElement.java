package renvonix;

/**
 * One packet of the system stream: its stream id, its pts in ms (-1 where the packet has none)
 * and its payload.
 */
public class CutElement {
  public int id;
  public long pts;
  public byte[] data;

  public CutElement(int id,long pts,byte[] data) {
    this.id=id;
    this.pts=pts;
    this.data=data;
  }
}
