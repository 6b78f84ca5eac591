package renvonix.egg;

import static org.junit.Assert.*;

import java.awt.event.MouseEvent;
import java.lang.reflect.Field;

import org.junit.Test;

public class fourTest {

  static void click(four egg,int column) {
    egg.dispatchEvent(new MouseEvent(egg,MouseEvent.MOUSE_PRESSED,0,0,column*40+20,100,1,false));
  }

  static Object field(four egg,String name) throws Exception {
    Field f=four.class.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(egg);
  }

  static int yellowPieces(four egg) throws Exception {
    int n=0;
    int[][] board=(int[][])field(egg,"board");
    for (int x=0; x<9; x++)
      for (int y=0; y<7; y++)
        if (board[x][y]==2) n++;
    return n;
  }

  @Test public void aNewGameStartsCleanCountsOnceAndIsPlayed() throws Exception {
    four egg=new four();
    egg.init();
    int games=four.G;
    for (int i=0; field(egg,"winner").equals(new Integer(0)) && i<2000; i++) {
      click(egg,i%9);                                // plays until someone wins
      Thread.sleep(50);
    }
    Thread.sleep(1000);
    assertEquals(games+1,four.G);
    click(egg,4);                                    // a new game
    Thread.sleep(1000);
    assertEquals(games+1,four.G);
    assertEquals(1,egg.getMouseListeners().length);
    assertEquals(0,yellowPieces(egg));
    click(egg,4);
    for (int i=0; yellowPieces(egg)==0 && i<100; i++)
      Thread.sleep(100);
    assertEquals(1,yellowPieces(egg));              // the computer answers
  }
}
