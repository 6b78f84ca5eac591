package renvonix.controls;

/**
 * Told when the value of a KutttBar changes.
 */
public interface KutttBarListener {
  public void valueChanged(KutttBar kb);
}
