import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * MicroEmulator's device set up headless, as org.microemu.app.Headless does, with a memory record
 * store; it starts GameMidlet as the host does and presses keys through the host's display.
 */
class Phone
{
  /**
   * These are the keypad digit codes 2, 8, 4, 6 and 5, as in Canvas.KEY_NUM2 = 50.
   */
  static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53;
  static Common emulator;
  static GameMidlet midlet;
  static TrappedBallsCanvas canvas;

  interface Condition
  {
    boolean met() throws Exception;
  }

  /** Ends the running MIDlet, then starts GameMidlet afresh; a new phone has an empty record store. */
  static TrappedBallsCanvas launch(boolean sameStore) throws Exception
  {
    // Set before any AWT class loads, so no window system is needed.
    System.setProperty("java.awt.headless", "true");
    // The emulator is built once and reused by every launch in the JVM.
    if (emulator == null)
    {
      emulator = new Common(new EmulatorContext()
      {
        DisplayComponent displayComponent = new NoUiDisplayComponent();
        InputMethod inputMethod = new J2SEInputMethod();
        DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        FontManager fontManager = new J2SEFontManager();
        public DisplayComponent getDisplayComponent() { return displayComponent; }
        public InputMethod getDeviceInputMethod() { return inputMethod; }
        public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
        public FontManager getDeviceFontManager() { return fontManager; }
        public InputStream getResourceAsStream(String name)
        {
          // Resources are looked up on the running MIDlet's class, so the shipped resources come
          // from the classpath.
          return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }
        public boolean platformRequest(String url) { return false; }
      });
      // The system class loader makes GameMidlet and its static fields the same classes the tests
      // use.
      emulator.initParams(new ArrayList(Arrays.asList("--appclassloader", "system", "GameMidlet")),
        new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
        J2SEDevice.class);
    }
    // A MIDlet with a context is still running and has to be ended before the next launch.
    if (midlet != null && MIDletBridge.getMIDletContext(midlet) != null)
    {
      // destroyApp returns once the game thread has ended and the save is written.
      access().destroyApp(true);
    }
    if (!sameStore) {
      emulator.setRecordStoreManager(new MemoryRecordStoreManager());
    }
    // A new launch opens the record store again, as a new process would.
    TrappedBallsCanvas.recordStore = null;
    // Cleared first, so the read below cannot return the previous launch's MIDlet.
    GameMidlet.instance = null;
    emulator.initMIDlet(true);
    midlet = GameMidlet.instance;
    canvas = midlet.gameCanvas;
    return canvas;
  }

  static MIDletAccess access()
  {
    return MIDletBridge.getMIDletAccess(midlet);
  }

  static Displayable current()
  {
    return Display.getDisplay(midlet).getCurrent();
  }

  /** Presses and releases a key on the current screen, each held over a few game frames. */
  static void key(int code) throws Exception
  {
    hold(code);
    release(code);
  }

  static void hold(int code) throws Exception
  {
    access().getDisplayAccess().keyPressed(code);
    // The pause lets the game thread see the key over several frames before anything else happens.
    Thread.sleep(250);
  }

  static void release(int code) throws Exception
  {
    access().getDisplayAccess().keyReleased(code);
    Thread.sleep(250);
  }

  static void waitFor(String what, Condition condition) throws Exception
  {
    // The wait polls every 20 ms and gives up after 15 seconds.
    long end = System.currentTimeMillis() + 15000;
    while (!condition.met())
    {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      Thread.sleep(20);
    }
  }

  /** Launches and goes through the splash and the intro to the main menu. */
  static TrappedBallsCanvas toMenu(boolean sameStore) throws Exception
  {
    TrappedBallsCanvas c = launch(sameStore);
    waitFor("assets", () -> !c.loading);
    key(FIRE);
    waitFor("intro", () -> !c.introPending);
    Thread.sleep(200);
    key(FIRE);
    waitFor("main menu", () -> c.currentMenu == c.mainMenuItems);
    return c;
  }

  /** From the main menu, picks New game and the difficulty, and waits for the round. */
  static void newGame(TrappedBallsCanvas c, int difficulty) throws Exception
  {
    pick(c, 2);
    waitFor("difficulty menu", () -> c.currentMenu == c.difficultyMenuItems);
    pick(c, difficulty);
    waitFor("round", () -> c.running && c.phase == 1);
  }

  /** Moves the menu selection to the item with UP and DOWN, then presses FIRE. */
  static void pick(TrappedBallsCanvas c, int item) throws Exception
  {
    // At most 8 presses, so a menu that ignores the keys cannot loop forever. FIRE then picks
    // whatever is selected.
    for (int i = 0; i < 8 && c.menuSelection != item; i++) {
      key(c.menuSelection < item ? DOWN : UP);
    }
    key(FIRE);
  }
}
