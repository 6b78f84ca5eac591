package renvonix.controls;

import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;

import renvonix.CutBuffer;
import renvonix.RenvoNix;
import renvonix.Stream;
import renvonix.StreamSwitch;

/**
 * The info panel: the stream's name, the buffered seconds, and the video and audio time.
 */
public class KutttInfoPanel extends Panel {
  private RenvoNix applet;
  private CutBuffer buffer;
  private Label[] values=new Label[4];

  public KutttInfoPanel(RenvoNix applet,CutBuffer buffer) {
    super(new GridLayout(4,2));
    this.applet=applet;
    this.buffer=buffer;
    String[] names={"name","buffer","video","audio"};
    for (int i=0; i<4; i++) {
      add(new Label(names[i]));
      add(values[i]=new Label("-"));
    }
  }

  /** refreshes the values */
  public void update() {
    StreamSwitch s=buffer.getStreamSwitch();
    Stream stream=s==null ? null : s.getCurrentStream();
    values[0].setText(stream==null ? "-" : stream.name);
    values[1].setText(buffer.getBufferTime()/1000+" s");
    values[2].setText(seconds(applet.getLastVideoPts()));
    values[3].setText(seconds(applet.getLastAudioPts()));
  }

  /** the stream's time in seconds, "-" when unknown */
  private static String seconds(long pts) {
    return pts<0 ? "-" : pts/100/10.0+" s";
  }
}
