/*
 * Drives the four game by mouse presses at column*40+20 and reads its private board by reflection:
 * 9 columns by 7 rows, row 6 at the bottom, 1 red and 2 yellow. It checks the static counters G
 * and GW, the mouse listeners and the board across game ends.
 */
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
    int[][] board=(int[][])field(egg,"board");
    board[0][6]=board[1][6]=board[2][6]=1;
    board[0][5]=board[1][5]=2;
    int games=four.G,red=four.GW;
    // Red already holds columns 0 to 2 of the bottom row, so the piece landing at [3][6] makes
    // four.
    click(egg,3);                                    // four red in the bottom row
    click(egg,4);                                    // at once a new game
    assertEquals(games+1,four.G);
    assertEquals(red+1,four.GW);
    // Starting the new game must not add a second mouse listener.
    assertEquals(1,egg.getMouseListeners().length);
    assertEquals(0,yellowPieces(egg));
    click(egg,4);
    Thread.sleep(1500);
    assertEquals(1,yellowPieces(egg));              // the computer answers once
    assertEquals(games+1,four.G);
  }

  @Test public void aFullBoardIsADrawAndANewGameFollows() throws Exception {
    four egg=new four();
    egg.init();
    int[][] board=(int[][])field(egg,"board");
    for (int x=0; x<9; x++)
      for (int y=0; y<7; y++)
        board[x][y]=(x/2+y)%2+1;                     // no four anywhere
    board[0][0]=0;
    int games=four.G;
    click(egg,0);                                    // the last piece
    Thread.sleep(1000);
    assertEquals(games,four.G);                      // nobody won
    click(egg,0);
    // A click on the finished game only starts a new one; no piece is dropped, so the bottom of
    // column 0 stays empty.
    assertEquals(0,((int[][])field(egg,"board"))[0][6]);
  }
}
