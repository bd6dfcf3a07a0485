/*
 * Hosts one TrappedBallsCanvas: startApp shows and starts it, pauseApp calls its exitLoop, and
 * destroyApp or quit stops it before ending the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet{
  TrappedBallsCanvas gameCanvas = new TrappedBallsCanvas(this);   
  static GameMidlet instance = null;
// Construct MIDlet
  public GameMidlet() {
    // Static field keeps the most recently constructed MIDlet.
    instance = this;
  }
// MIDlet state callbacks
  public void pauseApp() {
        gameCanvas.exitLoop();
  }
// MIDLet Controls
  public void showScreen(Displayable screen) {
    Display.getDisplay(this).setCurrent(screen);
  }
  public void startApp() {
    // The canvas is made current before start runs.
    showScreen(gameCanvas);
    gameCanvas.start();
  }
  public void destroyApp(boolean unconditional) {
    gameCanvas.stopGame();
    // Tells the platform the MIDlet is destroyed; quit reaches here too.
    notifyDestroyed();
  }
  public void quit() {
    destroyApp(false);
  }
}
