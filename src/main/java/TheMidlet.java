/*
 * Program entry point: builds the single GameScreen and starts its thread when the MIDlet is
 * constructed, shows it, and releases it on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏程序入口
 */
public class TheMidlet extends MIDlet {
    //主界面
    private GameScreen canvas=new GameScreen(this);
    public TheMidlet()
    {
        canvas.startThread();
    }
    protected void pauseApp() {
    }
    protected void startApp() {
        // On resume it keeps whatever screen was last shown; only the first start switches to the
        // game canvas.
        Displayable nextDisplay=Display.getDisplay(this).getCurrent();
        if(nextDisplay==null){
            Display.getDisplay(this).setCurrent(canvas);
        }else{
            Display.getDisplay(this).setCurrent(nextDisplay);
        }
    }
    protected void destroyApp(boolean arg0) {
        if(canvas!=null){
            canvas.release();
        }
        canvas=null;
    }
    public void exit()
    {
        destroyApp(false);
        this.notifyDestroyed();
    }
}
