/*
 * Runs a tile-matching puzzle on a 17 by 8 board of 136 tiles. Commands start a game, restart it,
 * search for moves or exit, while the keypad moves a cursor and FIRE selects tiles. hit() removes
 * two equal tiles when check() and check2() find a path between them through empty or off-board
 * cells with at most two bends. All drawing goes to an off-screen image that paint() copies to the
 * screen, and a TCount timer task redraws the elapsed-time strip every second. The best clear time
 * is kept as decimal text in a record store.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class SCanvas extends Canvas implements CommandListener{
    
    /**
     * Last Graphics passed to paint(); only paint() draws with it.
     */
    public Graphics g = null;
    /**
     * Off-screen buffer the size of the canvas; init() creates it on the first paint, and every
     * draw method writes through graOff.
     */
    private Image imgOff = null;
    private Graphics graOff = null;
    // 時間表示
    public Image imgTime = null;
    /**
     * 100x20 strip holding the "elapsed/best" text; drawStatus() redraws it and ReflectStatus()
     * copies it into the buffer.
     */
    public Graphics graTime = null;
    
    // コマンドを定義
    Command cmdEnd = new Command("Exit", Command.SCREEN, 0);
    Command cmdStart = new Command("Start", Command.SCREEN, 1);
    Command cmdReStart = new Command("NewGame", Command.SCREEN, 2);
    Command cmdSearch = new Command("Search", Command.SCREEN, 3);

    /**
     * Flags read by chkStatus(): StartFg is set after the first Start, SearchFg only while
     * search() runs, and EndFg after a clear or a dead end. SearchedFg is set once Search is used
     * and stops a clear from saving a best time.
     */
    public boolean StartFg = false;
    public boolean SearchFg = false;
    public boolean EndFg = false;
    public boolean SearchedFg = false;
    
    // 未選択を表す値
    private final int nonS = 99;
    // 牌
    private final int allp[] = new int[136];
    // 牌の幅
    private final int psX = 14;
    // 牌の高さ
    private final int psY = 20;
    // 枠線の幅
    private final int bsS = 1;
    // 枠線の偏位Y
    private final int bsY = 30;
    
    /**
     * Index 0 is the blank image drawn for empty cells, 1..27 come from the nested loop and 28..34
     * from the trailing loop, so a board value doubles as an image index.
     */
    private Image[] imgP = new Image[35];
    /**
     * board[x][y] with x in 0..16 and y in 0..7; 0 marks an empty cell, and any other value is a
     * tile kind that can only be removed together with another tile of the same value.
     */
    private int[][] board = new int[17][8];
    
    /**
     * Cursor position, the selected tile (nonS when none) and Zan, the number of tiles still on
     * the board.
     */
    int curX,curY,SelectedX,SelectedY,Zan;
    
    /**
     * Scratch list of reachable cells as "x:y" strings; x = -1 or 17 and y = -1 or 8 name the ring
     * of cells just outside the board.
     */
    Vector tmVector = new Vector();
    /**
     * Flist holds the first tile's four neighbours and the cells it reaches with up to one bend;
     * Slist holds the second tile's straight runs plus the tile itself; check2() matches when the
     * two lists share a cell.
     */
    Vector Flist = new Vector();
    Vector Slist = new Vector();
    
    /**
     * One Timer serves the whole app; each game schedules a new TCount on it, and NewGame cancels
     * the old task first.
     */
    private Timer timer = new Timer();
    private TimerTask task;
    /**
     * Stime and Etime are wall-clock milliseconds at the start and finish of a game; Btime is the
     * best clear time in milliseconds, and BtimeDP is its formatted text.
     */
    public long Stime,Etime,Btime;
    private String BtimeDP;
    
    //Constructure
    public SCanvas(){
        super();
        
        int imgIndex = 0;
        int allIndex = 0;
        int i, j,k;
        
        curX = 8;
        curY = 7;
        SelectedX = nonS;
        SelectedY = nonS;
        
        // Falls back to 600000 ms (10:00) when no record can be read, so a clear must beat ten
        // minutes to be saved.
        Btime = readBestRecord();
        BtimeDP = LongToTimeString(Btime);
        
        // 牌画像の読み込み
        try{

            // Image 0 is the blank tile for empty cells and never enters allp.
            imgP[imgIndex] = Image.createImage("/res/mjp100.png");
            imgIndex++;
            for (i=1;i < 4;i++){
                for (j=1;j < 10;j++){
                    // Each kind gets four copies in allp; after these loops allIndex is 108 and
                    // imgIndex is 28.
                    imgP[imgIndex] = Image.createImage("/res/mjp1" + Integer.toString(i) + Integer.toString(j) + ".png");
                    for (k=0;k < 4;k++){
                        allp[allIndex] = imgIndex;
                        allIndex++;
                    }
                imgIndex++;
                }
            }
            // The outer loop has left i at 4, so these seven kinds load with 4 in place of i, and
            // they fill allp[108..135].
            for (j=1;j < 8;j++){
                imgP[imgIndex] = Image.createImage("/res/mjp1" + Integer.toString(i) + Integer.toString(j) + ".png");
                for (k=0;k < 4;k++){
                    allp[allIndex] = imgIndex;
                    allIndex++;
                }
            imgIndex++;
            }
            
            // コマンドを登録する
            this.addCommand(cmdEnd);
            this.addCommand(cmdStart);
            this.setCommandListener(this);
        }catch (Exception ex){
            // Command registration sits in the same try block, so any load failure also skips
            // adding the commands.
            System.out.println(ex.toString());
        }
    }
    
    // 描画関係ここから //
    protected void paint(Graphics gIn) {
        g = gIn;
        // The buffer is built on the first paint; init() also lays out allp in order, so a board
        // shows before Start.
        if(imgOff == null){
            init();
        }
        g.drawImage(imgOff, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    
    // コマンドイベント
    public void commandAction(Command c, Displayable s) {
        if (c == cmdStart){
            // Start is replaced by NewGame and Search, so it can fire only once; later games go
            // through cmdReStart.
            this.removeCommand(cmdStart);
            this.addCommand(cmdReStart);
            this.addCommand(cmdSearch);
            setStart();
        }
        if (c == cmdEnd){
            try {
                ShisenMIDP.top.destroyApp( false );
                ShisenMIDP.top.notifyDestroyed();
            }catch(Exception ex){
                System.out.print(ex.toString());
            }
        }
        if (c == cmdReStart){
            // Stops the running TCount before setStart() schedules a new one; task is already set,
            // because NewGame only appears after setStart() has run.
            task.cancel();
            setStart();
        }
        if (c == cmdSearch){
            search();
        }
    }
    
    //ゲームに関するイベント
    public void keyPressed(int KeyCode){
        // Key code 0 is ignored; at an edge each move returns early and skips the redraw.
        if (KeyCode == 0){return;}
        switch (this.getGameAction(KeyCode)) {
            case FIRE:
                // ステータス確認
                if (!chkStatus()){ return; }
                // hit() runs only while a game is live; otherwise chkStatus() may show an alert
                // instead.
                hit();
                break;
            case DOWN:
                if (curY == 7){return;}
                curY++;
                break;
            case UP:
                if (curY == 0){return;}
                curY--;
                break;
            case LEFT:
                if (curX == 0){return;}
                curX -- ;
                break;
            case RIGHT:
                if (curX == 16){return;}
                curX ++ ;
                break;
        }
        drawMain();
        repaint();
    }
    
    /**
     * Same cursor movement as keyPressed() for held keys; FIRE is not handled here, so holding it
     * selects only once.
     */
    public void keyRepeated(int KeyCode){
        if (KeyCode == 0){return;}
        switch (this.getGameAction(KeyCode)) {
            case DOWN:
                if (curY == 7){return;}
                curY++;
                break;
            case UP:
                if (curY == 0){return;}
                curY--;
                break;
            case LEFT:
                if (curX == 0){return;}
                curX -- ;
                break;
            case RIGHT:
                if (curX == 16){return;}
                curX ++ ;
                break;
        }
        drawMain();
        repaint();
    }
    
    /**
     * Returns true only when a game has started, no search is running and the game has not ended;
     * the not-started and ended cases also show an alert.
     */
    public boolean chkStatus(){
        // 未スタートの場合
        if (!StartFg){
            popAlert("info","ゲームを開始して下さい");
            return false;
        }
        // 探査中の場合は無効
        if (SearchFg){
            return false;
        }
        // ゲームが終了している場合
        if (EndFg){
            popAlert("info","新しいゲームを開始して下さい");
            return false;
        }
        
        return true;
    }
    
    // 初期設定
    private void init(){
        imgOff = Image.createImage(getWidth(),getHeight());
        graOff = imgOff.getGraphics();
        // 時間表示用オフスクリーンの生成
        imgTime = Image.createImage(100, 20);
        graTime = imgTime.getGraphics();
        
        // Board rows are filled from allp in order: row 0 takes allp[0..16], row 1 takes
        // allp[17..33], and so on.
        int c = 0;
        for (int by = 0;by < 8;by++){
            for (int bx = 0;bx < 17;bx++){
                board[bx][by] = allp[c];
                c++;
            }
        }
        
        // 時間表示の初期化
        drawStatus("00:00");
        drawMain();        
    }
    
    // ゲームの開始をセットする
    private void setStart(){
        curX = 8;
        curY = 7;
        
        // Pool of all 136 tile values as strings; each cell takes one at random and removes it, so
        // the board ends up as a permutation of allp.
        Vector sVector = new Vector(136);
        int bx,by,c,i;
        for (c=0;c < 136;c++){
            sVector.addElement(Integer.toString(allp[c]));
        }
        Random rSet = new Random();
        c = 136;
        for (by = 0;by < 8;by++){
            for (bx = 0;bx < 17;bx++){
                // abs of the remainder gives 0..c-1 as c drops from 136 to 1; for example,
                // nextInt() = -7 with c = 5 gives abs(-2) = 2.
                i = Math.abs(rSet.nextInt() % c);
                board[bx][by] = Integer.parseInt(sVector.elementAt(i).toString());
                sVector.removeElementAt(i);
                c--;
            }
        }
        StartFg=true;
        SearchFg = false;
        EndFg = false;
        SearchedFg = false;
        SelectedX = nonS;
        SelectedY = nonS;
        // Zan drops by two for each removed pair, and hit() ends the game when it reaches 0.
        Zan = 136;
        Etime = 0;
        
        Calendar  cal = Calendar.getInstance();
        Date sDate = cal.getTime();
        Stime = sDate.getTime();
        task = new TCount(this);
        // First tick comes after one second, then one every second; TCount reads Stime, EndFg and
        // Etime from this canvas.
        timer.schedule(task,1000,1000);
        
        drawStatus("00:00");
        drawMain();
        repaint();       
    }
    
    // 牌の選択処理
    private void hit(){
        
        // Empty cells cannot be selected.
        if (board[curX][curY] == 0){ return; }
        
        // Pressing the selected tile again clears the selection.
        if ((curX == SelectedX) && (curY == SelectedY)){
            SelectedX = nonS;
            SelectedY = nonS;
            return;
        }
        
        if (SelectedX == nonS){
            // 最初の牌の場合
            SelectedX = curX;
            SelectedY = curY;
            // fg 0 builds Flist from this tile and clears Slist.
            check(curX,curY,0);
        }else{
            // チェック対象OK?
            if (board[curX][curY] != board[SelectedX][SelectedY]){
                // チェック対象が違う場合は、再度チェックを初めからやる
                SelectedX = curX;
                SelectedY = curY;
                check(curX,curY,0);
            }else{    
                // fg 1 builds Slist from the cursor tile; check2() then tests it against the Flist
                // kept from the first selection.
                check(curX,curY,1);
                if ( check2() ){
                    // 牌をとれる場合
                    board[SelectedX][SelectedY] = 0;
                    board[curX][curY] = 0;
                    SelectedX = nonS;
                    SelectedY = nonS;
                    // Both cells become 0, which drawPai() shows as the blank image and check()
                    // treats as open path.
                    Zan -= 2;
                    //残り牌チェック
                    if ( Zan == 0 ){
                        Calendar  cal = Calendar.getInstance();
                        Date eDate = cal.getTime();
                        Etime = eDate.getTime();
                        EndFg = true;
                        // Btime greater than the elapsed time means a faster clear; for example,
                        // Stime 1000 and Etime 301000 give 300000 ms, which beats the 600000
                        // default.
                        if ( Btime > (Etime - Stime) ){
                            if (SearchedFg){
                                popAlert("GameClear","ゲームクリアー!!\n サーチを使用したのでベストタイムは更新されません");
                            }else{
                                Btime = Etime - Stime;
                                BtimeDP = LongToTimeString(Btime);
                                writeBestRecord(Btime);
                                popAlert("GameClear","ゲームクリアー!!\n ベストタイム更新!!!");
                            }
                        }else{
                            popAlert("GameClear","ゲームクリアー!!");
                        }
                    }
                }else{
                    // A pair with no path clears the selection entirely, whereas a tile of a
                    // different kind becomes the new selection.
                    SelectedX = nonS;
                    SelectedY = nonS;
                    popAlert("info","その牌は取れません");
                }
            }
        }
    }
    
    /**
     * Fills tmVector with the "x:y" cells reachable from (x,y), then copies it into Flist (fg 0)
     * or Slist (fg 1). Each direction scans empty cells until it meets a tile or the edge, and
     * reaching the edge adds the whole outside row or column so paths can run around the board.
     * With fg 0 it also adds the four neighbours, even occupied ones, and from each empty cell
     * adds the perpendicular run through checkS/checkV as a second segment.
     */
    private void check(int x,int y,int fg){
        tmVector.removeAllElements();
        
        int n;
        int i;
        
        // 上方向
        if (y == 0){
            for(n=0;n < 17;n++){
                tmVector.addElement(Integer.toString(n) + ":" + Integer.toString(-1));
            }
        }else{
            if (fg == 0){
                tmVector.addElement(Integer.toString(x) + ":" + Integer.toString(y-1));
            }
            for(i=y-1;i >= 0;i--){
                if ( board[x][i] == 0 ){
                    tmVector.addElement(Integer.toString(x) + ":" + Integer.toString(i));
                    if (fg == 0){ checkS(x,i); }
                }else{
                    break;
                }
            }
            // i is -1 only when the loop ran past row 0 without meeting a tile, so the column
            // above is open to the edge.
            if ( i == -1 ){
                for(i=0;i < 17;i++){
                    tmVector.addElement(Integer.toString(i) + ":" + Integer.toString(-1));
                }
            }
        }

        // 下方向
        if (y == 7){
            for(i=0;i < 17;i++){
                tmVector.addElement(Integer.toString(i) + ":" + Integer.toString(8));
            }
        }else{
            if (fg == 0){
                tmVector.addElement(Integer.toString(x) + ":" + Integer.toString(y+1));
            }
            for(i=y+1;i < 8;i++){
                if ( board[x][i] == 0 ){
                    tmVector.addElement(Integer.toString(x) + ":" + Integer.toString(i));
                    if (fg == 0){ checkS(x,i); }
                }else{
                    break;
                }
            }
            // i reaches 8 only through an all-empty run down to the bottom edge.
            if ( i == 8 ){
                for(i=0;i < 17;i++){
                    tmVector.addElement(Integer.toString(i) + ":" + Integer.toString(8));
                }
            }
        }

        // 左方向
        if (x == 0){
            for(i=0;i < 8;i++){
                tmVector.addElement(Integer.toString(-1) + ":" + Integer.toString(i));
            }
        }else{
            if (fg == 0){
                tmVector.addElement(Integer.toString(x-1) + ":" + Integer.toString(y));
            }
            for(i=x-1;i >= 0;i--){
                if ( board[i][y] == 0 ){
                    tmVector.addElement(Integer.toString(i) + ":" + Integer.toString(y));
                    if (fg == 0){ checkV(i,y); }
                }else{
                    break;
                }
            }
            if ( i == -1 ){
                for(i=0;i < 8;i++){
                    tmVector.addElement(Integer.toString(-1) + ":" + Integer.toString(i));
                }
            }
        }
        
        // 右方向
        if (x == 16){
            for(i=0;i < 8;i++){
                tmVector.addElement(Integer.toString(17) + ":" + Integer.toString(i));
            }
        }else{
            if (fg == 0){
                tmVector.addElement(Integer.toString(x+1) + ":" + Integer.toString(y));
            }
            for(i=x+1;i < 17;i++){
                if ( board[i][y] == 0 ){
                    tmVector.addElement(Integer.toString(i) + ":" + Integer.toString(y));
                    if (fg == 0){ checkV(i,y); }
                }else{
                    break;
                }
            }
            if ( i == 17 ){
                for(i=0;i < 8;i++){
                    tmVector.addElement(Integer.toString(17) + ":" + Integer.toString(i));
                }
            }
        }
        
        // FirstListの場合
        if (fg == 0){
                // Clearing Slist makes check2() fail until a second tile has been checked.
                Flist.removeAllElements();
                for(i=0;i < tmVector.size();i++){
                    Flist.addElement(tmVector.elementAt(i));
                }
                Slist.removeAllElements();
        }else{
            // SecondListの場合
            // 最後に一致項目用に自分自身を入れる
            Slist.removeAllElements();
            // Adding the second tile itself lets an adjacent pair match, since Flist lists the
            // first tile's four neighbours.
            tmVector.addElement(Integer.toString(x) + ":" + Integer.toString(y));
            for(i=0;i < tmVector.size();i++){
                Slist.addElement(tmVector.elementAt(i));
            }
        }
        
        return;
    }
    
    /**
     * Appends the empty cells above and below (x,y) in column x, stopping at the first tile;
     * unlike check(), it never adds cells outside the board.
     */
    public void checkV(int x,int y){
        int c;
           for (c=y-1;c >= 0;c--){
                if (board[x][c] != 0){
                    break;
                }else{
                    tmVector.addElement(Integer.toString(x) + ":" + Integer.toString(c ));
                }
            }
            for (c=y+1;c < 8;c++){
                if (board[x][c] != 0){
                    break;
                }else{
                    tmVector.addElement(Integer.toString(x) + ":" + Integer.toString(c ));
                }
            }
        return;   
    }
    
    /**
     * Row counterpart of checkV(): appends the empty cells left and right of (x,y) in row y.
     */
    public void checkS(int x,int y){
        int c;
            for (c=x-1;c >= 0;c--){
                if (board[c][y] != 0){
                    break;
                }else{
                    tmVector.addElement(Integer.toString(c) + ":" + Integer.toString(y ));
                }
            }
            for (c=x+1;c < 17;c++){
                if (board[c][y] != 0){
                    break;
                }else{
                    tmVector.addElement(Integer.toString(c) + ":" + Integer.toString(y ));
                }
            }
        return;
    }
    
    /**
     * True when any Flist cell also appears in Slist, compared as "x:y" strings; each lookup scans
     * Slist, so the cost grows with both list sizes.
     */
    public boolean check2(){
        int c;
        for ( c = 0;c < Flist.size();c++){
            if ( Slist.contains(Flist.elementAt(c)) ){
                return true;
            }
        }
        return false;
    }
    
    private void search(){
        // Set before the status check; setStart() resets it, and while it is set a clear does not
        // save a best time.
        SearchedFg = true;
        if (!chkStatus()){ return; }
        SearchFg = true;
        SelectedX = nonS;
        SelectedY = nonS;
        int by,bx;
        int Base;
        int cy,cx;
        boolean GameOver = true;
        
        // Redraws the board first, which erases highlights left by an earlier search.
        drawMain();
        
        for ( by=0;by < 8;by++ ){
            for ( bx=0;bx < 17;bx++ ){
                Base = board[bx][by];
                if ( Base != 0 ){
                    // とりあえずチェック
                    check(bx,by,0);
                    // Candidates start just right of the base in its own row; then fw = 0 makes
                    // later rows start at column 0, so each pair is tested once in row-major
                    // order.
                    int fw = bx+1;
                    for ( cy=by;cy < 8;cy++ ){
                        for ( cx=fw;cx < 17;cx++ ){
                            if ( board[cx][cy] == Base ){
                                check(cx,cy,1);
                                if( check2() ){
                                    // Blue frames go straight onto the buffer and stay there until
                                    // the next drawMain().
                                    drawSearched(bx,by);
                                    drawSearched(cx,cy);
                                    GameOver = false;
                                }
                            }
                        }
                        fw = 0;
                    }
                }
            }
        }
        // No removable pair is left, so the game ends as a dead end and TCount stops on its next
        // tick.
        if (GameOver){
            Calendar  cal = Calendar.getInstance();
            Date eDate = cal.getTime();
            Etime = eDate.getTime();
            EndFg = true;
            popAlert("GameOver","手詰まりです");
        }else{
            popAlert("info","青枠で囲まれていのが取れる牌です");
        }
        // repaint() after the loop shows all the frames at once.
        SearchFg = false;
        repaint();
    }
    
    // 画面の描画
    private void drawMain(){
        drawBackGround();
        ReflectStatus(0);
        drawPai();
        drawCur();
        drawSelected();
    }
    
    // バックグランド要素の描画
    private void drawBackGround(){
        // 背景の塗りつぶし
        graOff.setColor(250, 250, 220);
        graOff.fillRect(0, 0, getWidth(), getHeight());
        // テキスト描画
        graOff.setColor(0,0,0);
        Font tmFont = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_LARGE);
        graOff.setFont(tmFont);
        graOff.drawString("四川省", 3, 3, Graphics.TOP | Graphics.LEFT);
        // 枠の描画
        graOff.setColor(0, 255, 0);
        // Frames the tile area: 17*14 = 238 pixels wide from x=1 and 8*21 = 168 high from y=30, so
        // its right edge is at 239 and its bottom at 197.
        graOff.drawRect(0, 29, 239, 168);
    }
    
    // 時間表示
    public void drawStatus(String nTime){

        graTime.setColor(250,250,220);
        graTime.fillRect(0,0,100,20);
        
        graTime.setColor(0,0,0);
        // Shows elapsed and best time, for example "02:15/10:00", anchored at the strip's
        // bottom-right corner.
        String strStatus = nTime + "/" + BtimeDP;
        Font tmFont = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
        graTime.setFont(tmFont);
        graTime.drawString(strStatus, 100, 20, Graphics.BOTTOM | Graphics.RIGHT);
    }
    
    public void ReflectStatus(int fg){
        // 背景に対して時間領域を設置
        graOff.drawImage( imgTime,130,9,Graphics.TOP | Graphics.LEFT );
        if ( fg == 1 ){
            repaint();
        }
    }
    
    // ゲーム要素としての牌の描画
    private void drawPai(){
        int xp,yp;
        for (int by = 0;by < 8;by++){
            for (int bx = 0;bx < 17;bx++){
                xp = bx * psX;
                xp += bsS;
                // 行の間隔は牌の高さ + 1
                yp = by * 21;
                yp += bsY;
                // Empty cells draw imgP[0], the blank image; for example, bx 16 and by 7 land at
                // (225,177).
                graOff.drawImage(imgP[board[bx][by]],xp,yp,Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    
    // カーソルの描画
    private void drawCur(){
        graOff.setColor(0,0,0);
        int xp = bsS + curX * psX ;
        int yp = bsY + curY * 21 ;
        // Draws a psX by psY outline at the cell's top-left corner, the same geometry
        // drawSelected() and drawSearched() use in red and blue.
        graOff.drawRect(xp,yp,psX,psY);
    }
    
    // 選択中カーソルの描画
    private void drawSelected(){
        // Nothing is drawn while SelectedX holds nonS.
        if (SelectedX == nonS){ return; }
        graOff.setColor(255,0,0);
        int xp = bsS + SelectedX * psX ;
        int yp = bsY + SelectedY * 21 ;
        graOff.drawRect(xp,yp,psX,psY);
    }
    
    // サーチ結果の表示
    private void drawSearched(int x,int y){
        graOff.setColor(0,0,255);
        int xp = bsS + x * psX ;
        int yp = bsY + y * 21 ;
        graOff.drawRect(xp,yp,psX,psY);
    }
    
    // アラート
    public void popAlert(String title,String msg){
        Alert alt = new Alert(title, msg , null, null);
        // The alert stays up until dismissed; setCurrent with an Alert returns to the canvas
        // afterwards.
        alt.setTimeout(Alert.FOREVER);
        Display.getDisplay(ShisenMIDP.top).setCurrent(alt);
    }
    
    // Long -> TimeStringの変換
    public String LongToTimeString(long tmTime){
        // Formats milliseconds as mm:ss and adds hh: only when there is a full hour; for example,
        // 600000 gives "10:00" and 3725000 gives "01:02:05".
        String returnV = "";
        long  tmNum = tmTime;
        long  tmNum2;
        int hh,mm,ss;
        
        tmNum2 = 60 * 60 * 1000;
        hh = (int)Math.floor((tmNum / tmNum2));
        tmNum = tmNum % tmNum2;
        tmNum2 = 60 * 1000;
        mm = (int)Math.floor((tmNum / tmNum2));
        tmNum = tmNum % tmNum2;
        tmNum2 = 1000;
        ss = (int)Math.floor((tmNum / tmNum2));

        if (hh == 0){
            returnV = "";
        }else{
            if (hh < 10){
                returnV = "0" + Integer.toString(hh) + ":";
            }else{
                returnV = Integer.toString(hh) + ":";
            }
        }
        if (mm < 10){
            returnV = returnV + "0" + Integer.toString(mm) + ":";
        }else{
            returnV = returnV + Integer.toString(mm) + ":";
        }
        if (ss < 10){
            returnV = returnV + "0" + Integer.toString(ss);
        }else{
            returnV = returnV + Integer.toString(ss);
        }

        return returnV;
    }
    
    // ベストタイムの読み込み
    private long readBestRecord(){
        byte[] bdata = null;
        RecordStore rs = null;
        try {
            // With false a missing store throws, and the catch turns that into the 600000 ms
            // default, as it does for unparsable data.
            rs = RecordStore.openRecordStore("BestTime", false);
            // The best time is kept as decimal text in record 1.
            bdata = rs.getRecord(1);
            rs.closeRecordStore();
            String tmString = new String(bdata);
            long tmBtime = Long.parseLong(tmString);
            return tmBtime;
        }catch ( Exception e) {
            return 600000;
        }
    }
    
    // ベストタイムの書き出し
    private void writeBestRecord(long best){
        byte[] bdata = null;
        RecordStore rs = null;
        String tmString;
        tmString = Long.toString(best);
        bdata = tmString.getBytes();
        try {
            rs = RecordStore.openRecordStore("BestTime", true );
            // In a fresh store addRecord() gets ID 1, the ID that later reads and updates use.
            if ( rs.getNumRecords() == 0 ){
                // record == 0 -> insert
                rs.addRecord(bdata,0,bdata.length);
            }else{
                // record != 0 -> update
                rs.setRecord(1, bdata, 0, bdata.length);
            }
            rs.closeRecordStore();
        } catch(Exception e) {
            // A failed write is only logged; the new best still holds in Btime for this session.
            System.out.println( e.toString() );
        }
    }

}
