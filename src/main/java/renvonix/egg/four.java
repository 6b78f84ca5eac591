package renvonix.egg;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

public class four extends Applet implements MouseListener,Runnable{

    private int currentPlayer = 1;//1 red 2 yellow
    private int winner = 0;// 0 none ,1 red,2 yellow,3 draw
    private int score = 0;
    private int depth;
    private int winStartX, winStartY, winEndX, winEndY;
    /**
     * -2 draws the last-move highlight off the visible board until a piece is placed.
     */
    private int lastX = -2, lastY = -2;
    private int bestMove;
    private boolean ready = true;// indicates if computer is done thinking
    private Thread game;// the computer's thread of the current game
    public static int G = 0, GW=0;// games played, red wins
        

    private int[][]board;
    public void init(){

        depth = 5;//lookahead depth ; make higher for better play but may be worse if insufficient time
        try{
            String param = getParameter("depth");
            // If the depth parameter is missing or unparsable, the default of 5 is kept.
            if(param != null)
                depth = Integer.parseInt(param);
        }catch(Exception e){
        }
        try{
            if(game != null)
                game.join();// the last game's thread counts it and ends first
        }catch(InterruptedException e){
        }
        board = new int[9][7];
        winner = 0;// a new game starts clean
        currentPlayer = 1;
        lastX = lastY = -2;
        removeMouseListener(this);// one listener for all games
        addMouseListener(this);
        (game = new Thread(this)).start();
    }
    public void start(){
    }
    public void update(Graphics g){
        paint(g);
    }
    public void run(){
        try{
            //this thread runs the computer play when its your computers turn
            while(winner==0){//while no winner continue to play
                // Polls every half second until the human's move hands the turn over.
                while(currentPlayer == 1)// while your play loop.
                    Thread.sleep(500);
                if(winner==0){// when its your computers play and no winner
                    ready = false;//to indicate being busy
                    // Yellow is the minimizing side: check() scores red lines positive and yellow
                    // lines negative. A cutoff at prevMin = -100000 only fires once a branch
                    // reaches a yellow win.
                    min(depth,-100000);//searches the possible games up to the lookahead depth
                    // puts best move in variable bestMove;
                    int go;
                    // go stops at the first occupied row, or at 7 for an empty column. After the
                    // decrement it is the lowest free row.
                    for(go = 0; go < 7;go++)//put it in lowest possible row.
                        if(board[bestMove][go]!=0)
                            break;
                    go--;
                    board[bestMove][go]=currentPlayer;//place this piece
                    // 3-p toggles between 1 and 2.
                    currentPlayer = 3-currentPlayer;// switch players
                    lastX = bestMove;
                    lastY = go;
                    repaint();
                    winner = check();// see if computer won and puts winstart...end for line to be drawn
                    ready = true;//not busy anymore.
                }
            }
            //theres a winner
        }catch(Exception e){
            System.out.println(e);
        }
        // G and GW are static, so the tally survives the init() call that starts a new game.
        if(winner==1){
            G++;
            GW++;
        }else if(winner==2)
        {
                G++;
        }
        repaint();
    }
    public void paint(Graphics g){
        g.setColor(Color.blue);
        g.fillRect(0,0,360,300);//painting the board blue
        for(int y=0;y<7;y++)
            for(int x = 0; x < 9; x++){
                Color col = Color.black;
                if(board[x][y]==1)
                    col = Color.red;//this is your red piece
                if(board[x][y]==2)
                    col = Color.yellow;//this is the computer's piece
                g.setColor(col);
                g.fillOval(5+40*x, 15+40*y, 30, 30);//painting the slot
            }
        // check() also overwrites score and the win-line fields.
        if(ready)// not while the computer tries pieces on the board
            winner = check();//see if someone wins;puts winstartx..., for line to be drawn
        g.setColor(Color.red);
        g.drawString(""+GW,300,10);
        g.setColor(Color.yellow);
        g.drawString(""+(G - GW),330,10);
        g.setColor(Color.white);
        g.drawString("-",315,10);
        g.drawRect(lastX*40+3, lastY*40+13, 36, 36);
        if(winner==1 || winner==2)
            g.drawLine(20+winStartX*40 ,30+winStartY*40 , 20+winEndX*40 ,30+winEndY*40 );
        if(winner==1){
            g.drawString("RED WINS !!",10,10);
        }
        else if(winner==2)
            g.drawString("YELLOW WINS !!",10,10);
        
    }
    public void mouseReleased(MouseEvent t){}
    public void mouseClicked(MouseEvent t){

    }
    public void mousePressed(MouseEvent t){
        int go = t.getX()/40;
        // go<9 bounds clicks past the 360-pixel board. An empty top row means the column has room,
        // so the row scan below can start at 1.
        if(ready && winner==0 && currentPlayer==1 && go<9 && board[go][0]==0)
        {
            int y;
            for(y = 1; y < 7;y++)
                if(board[go][y]!=0)
                    break;
            y--;// y is the row calculated above
            board[go][y]=currentPlayer;// place piece
            winner = check();// see if you won or filled the board, before the computer moves
            currentPlayer = 3-currentPlayer;// switch player
            lastX = go;
            lastY = y;
            repaint();//repaint to show piece.
        }else
        if(winner!=0){//If someone won then newgame
            
            init();
            start();
            repaint();
        }
    }
      
    public void mouseEntered(MouseEvent t){}
    public void mouseExited(MouseEvent t){}
    

    

public int check()
    {// scores the board; on a win stores the line from winstartx,y to winendx,y
  score = 0;
    for(int y=0;y<7;y++)// check horizontals
        for(int x=0;x<6;x++){
        //x,y;(x+1),y;(x+2),y;(x+3),y;

            int sum = (board[x][y]==1?1:(board[x][y]==2?10:0))
                    + (board[x+1][y]==1?1:(board[x+1][y]==2?10:0))
                    + (board[x+2][y]==1?1:(board[x+2][y]==2?10:0))
                    + (board[x+3][y]==1?1:(board[x+3][y]==2?10:0));
            // Larger y is nearer the bottom, so lower lines earn more. For example, a red pair in
            // row 6 adds 10+6+3 = 19.
            if(sum==2) score += 10+y+3;
            if(sum==3) score += 100+y*10+30;
            if(sum==4){
                // A win overwrites the running score with exactly ±100000, which min() and max()
                // compare against. The scan stops at the first four found.
                score = 100000;
                winStartX = x;
                winStartY = y;
                winEndX = x+3;
                winEndY = y;
                return 1;
            }

            if(sum==20) score -= 10;
            if(sum==30) score -= 100;
            if(sum==40){
                score = -100000;
                winStartX = x;
                winStartY = y;
                winEndX = x+3;
                winEndY = y;
                return 2;
            }
        }

    for(int y=0;y<4;y++)// check verticl
        for(int x=0;x<9;x++){
        //x,y;x,(y+1);x,(y+2);x,(y+3)

            int sum = (board[x][y]==1?1:(board[x][y]==2?10:0))
                    + (board[x][y+1]==1?1:(board[x][y+1]==2?10:0))
                    + (board[x][y+2]==1?1:(board[x][y+2]==2?10:0))
                    + (board[x][y+3]==1?1:(board[x][y+3]==2?10:0));
            if(sum==2) score+=10+y;
            if(sum==3) score+=100+y*10;
            if(sum==4){
                score = 100000;
                winStartX = x;
                winStartY = y;
                winEndX = x;
                winEndY = y+3;
                return 1;
            }

            if(sum==20) score -=10;
            if(sum==30) score -= 100;
            if(sum==40){
                score = -100000;
                winStartX = x;
                winStartY = y;
                winEndX = x;
                winEndY = y+3;
                return 2;

            }
        }

    for(int y=0;y<4;y++)// check diagonal going down to the right
        for(int x=0;x<6;x++){
        //x,y;(x+1),(y+1);(x+2),(y+2);(x+3),(y+3)

            int sum = (board[x][y]==1?1:(board[x][y]==2?10:0))
                    + (board[x+1][y+1]==1?1:(board[x+1][y+1]==2?10:0))
                    + (board[x+2][y+2]==1?1:(board[x+2][y+2]==2?10:0))
                    + (board[x+3][y+3]==1?1:(board[x+3][y+3]==2?10:0));
            if(sum==2) score+=10+y+3;
            if(sum==3) score+=100+y*10+30 ;
            if(sum==4){
                score = 100000;
                winStartX = x;
                winStartY = y;
                winEndX = x+3;
                winEndY = y+3;
                return 1;

            }

            if(sum==20) score-=10;
            if(sum==30) score-=100;
            if(sum==40){
                score = -100000;
                winStartX = x;
                winStartY = y;
                winEndX = x+3;
                winEndY = y+3;
                return 2;

            }
        }

    // Starts at row 3 because the window climbs to y-3.
    for(int y=3;y<7;y++)// check diagonal going up to the right
        for(int x=0;x<6;x++){
        //x,y;(x+1),(y-1);(x+2),(y-2);(x+3),(y-3)

            int sum = (board[x][y]==1?1:(board[x][y]==2?10:0))
                    + (board[x+1][y-1]==1?1:(board[x+1][y-1]==2?10:0))
                    + (board[x+2][y-2]==1?1:(board[x+2][y-2]==2?10:0))
                    + (board[x+3][y-3]==1?1:(board[x+3][y-3]==2?10:0));
            if(sum==2) score+=10+y-1;
            if(sum==3) score+=100+y*10-10;
            if(sum==4){
                score = 100000;
                winStartX = x;
                winStartY = y;
                winEndX = x+3;
                winEndY = y-3;
                return 1;

            }

            if(sum==20)
                score -= 10;
            if(sum==30)
                score -= 100;
            if(sum==40){
                score = -100000;
                winStartX = x;
                winStartY = y;
                winEndX = x+3;
                winEndY = y-3;
                return 2;

            }
        }

    for(int x=0;x<9;x++)// a free top slot: play goes on
        if(board[x][0]==0)
            return 0;
    return 3;// a full board without four is a draw
    }
public int  min(int depth,int prevMin){
    // score is the field set by the last check(), which ran right after the most recent simulated
    // piece. So a leaf returns the evaluation of that position.
    if(depth==0)
            return score;
            // Starts above any score check() can produce, so the first legal column always
            // replaces it.
            int min = 200000;
            int minMove = -1;
            for(int x = 0; x < 9; x++){
                int y;
                for(y = 0; y<7; y++)
                    if(board[x][y]!=0)
                        break;
                y--;
                if(y>-1){
                    // The board and currentPlayer are changed in place and restored on every path
                    // out of the loop body. Otherwise the search would leave pieces on the real
                    // board.
                    board[x][y]=currentPlayer;// place piece
                    currentPlayer = 3-currentPlayer;// switch player
                    check();
                    if(score == -100000){
                        currentPlayer = 3-currentPlayer;// switch player
                        board[x][y]=0;
                        bestMove = x;// best move is x to make this happen
                        return score;
                    }
                    else{
                        // Nested min/max calls also write bestMove. Only this level's later
                        // assignment before returning decides the move that run() reads.
                        int a = max(depth-1,min);//recursively compute the maximum 
                        if(a<min){
                            min = a;
                            minMove = x;
                        }
                        currentPlayer = 3-currentPlayer;// switch player
                        board[x][y]=0;
                        // prevMin is the caller's best max so far. Once this node is at or below
                        // it, the caller will not pick this branch, so the remaining columns are
                        // skipped.
                        if(min<=prevMin){//if new min is smaller than parent's max then stop
                            bestMove = x;// best move is x to make this happen
                            return min;// we want to minimize
                        }
                    }
                }
            }
            bestMove = minMove;
            return min;
        }
    public int max(int depth,int prevMax){
            if(depth==0)
                return score;
            int max = -200000;
            int maxMove = -1;
            for(int x = 0; x < 9; x++){
                int y;
                for(y = 0; y<7; y++)
                    if(board[x][y]!=0)
                        break;
                y--;
                if(y>-1){
                board[x][y]=currentPlayer;// place piece
                currentPlayer = 3-currentPlayer;// switch player
                check();
                if(score == 100000){
                        currentPlayer = 3-currentPlayer;// switch player
                        board[x][y]=0;
                        bestMove = x;
                        return score;
                }else{
                int a = min(depth-1,max);
                if(a>max){
                    max = a;
                    maxMove = x;
                    }
                currentPlayer = 3-currentPlayer;// switch player
                board[x][y]=0;
                if(max>=prevMax){
                    bestMove = x;
                        return max;// we want to maximize score
                            }
                        }
                    }
              }
                bestMove = maxMove;
                return max;
        }
}
