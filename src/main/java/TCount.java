/*
 * Timer task that updates an SCanvas's elapsed-time strip on each tick, measuring from the
 * canvas's Stime. Once the canvas reports that the game has ended, it shows the final time and
 * cancels itself.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.TimerTask;

public class TCount extends TimerTask{
    
    SCanvas canvas;
    private long num;

    //Constructure
    public TCount(SCanvas tmCanvas) {
        super();
        canvas = tmCanvas;
    }

    
    public void run() {
        
        // On the first tick after the game ends it uses Etime, so the strip freezes at the finish
        // time, then cancels further runs.
        if ( canvas.EndFg ){
            num = canvas.Etime;
            cancel();
        
        }else{
            Calendar  cal = Calendar.getInstance();
            Date nDate = cal.getTime();
            num = nDate.getTime();
        }
        // Draws into the canvas's strip and repaints from the Timer's thread.
        canvas.drawStatus(ctimeString(num));
        canvas.ReflectStatus(1);
      
    }
    
    private String ctimeString(long chkNum){
        String returnV = "";
        // Elapsed milliseconds since the game started, formatted like LongToTimeString(); for
        // example, 65000 ms gives "01:05".
        long  tmNum = chkNum - canvas.Stime;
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

}
