/*
 * Runs a complete ball-and-maze game on a 176x208 canvas. A dedicated thread shows a splash while
 * images and room data load, restores any saved round, plays an intro, then loops in the main
 * menu, from which rounds are played. Each round builds a 64x64 tile map from a randomly carved
 * 8x8 maze whose cells are filled with prebuilt rooms chosen by their open sides. It then steps a
 * ball with gravity, wall and corner reflection, fan pushes and pickups in 66 ms frames until the
 * ball escapes right, runs out of energy or the round is left. All drawing goes to an off-screen
 * image that paint copies only during refresh; key callbacks update a shared bitmask and queue
 * that the loops poll, and the seed plus every changed tile is saved so a round can be rebuilt by
 * reseeding and replaying them.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class TrappedBallsCanvas
  extends FullCanvas
  implements Runnable
{
  GameMidlet midlet;
  Thread gameThread;
  /**
   * Off-screen 176x208 image that all game drawing targets; paint copies it to the screen once
   * loading is over.
   */
  Image backBuffer;
  Graphics backGraphics;
  /**
   * True until loadAssets finishes; start only launches the game thread while it holds, and paint
   * shows the loading text instead of the back buffer.
   */
  boolean loading = true;
  /**
   * Shared by every random draw in the game; startLevel reseeds it, so one seed always rebuilds
   * the same maze and rooms.
   */
  static Random random = new Random();
  static RecordStore recordStore = null;
  /**
   * Name of the record store that holds the save record.
   */
  static String saveName = "TrappedBallsave";
  Image arrowLeft;
  Image arrowRight;
  Image ballImage;
  Image ballImageAlt;
  Image fontImage;
  // Byte offsets of the PNG tiles packed in /res/pack.bin
  int[] tileOffsets = { 0, 274, 528, 761, 993, 1229, 1484, 1731, 1988, 2227, 2474, 2713, 2961, 3203, 3445, 3698, 3937, 4043, 4159, 4274, 4402, 4516, 4641, 4749, 4867, 4974, 5093, 5349, 5610, 5867, 6125, 6361, 6610, 6779, 6948, 7117, 7286, 7455, 7624, 7793, 7962, 8125, 8288, 8451, 8614, 8788, 8965, 9139, 9307, 9554, 9780, 9974, 10210, 10455, 10681, 10872, 11104, 11353, 11578, 11766, 11983, 12228, 12451, 12642, 12860, 13128, 13391, 13655, 13923, 14120, 14305, 14482, 14655, 14931, 15198, 15461, 15732, 15981, 16233, 16479, 16728, 16981, 17246, 17507, 17775, 18036, 18298, 18559, 18825, 19082, 19343, 19595, 19844, 20059, 20283, 20514, 20746, 20938, 21107, 21324, 21556, 21801, 22026, 22283, 22540, 22618, 22696, 22774, 22852, 23065, 23290, 23526, 23716, 23827, 23958, 24099, 24222, 24340, 24569, 24784, 25005, 25223, 25301, 25379, 25457, 25535, 25613, 25691, 25769 };
  /**
   * Indexed by tile id minus one; loadTiles fills the first 128 entries.
   */
  Image[] tileImages = new Image[1024];
  /**
   * Index of the last tile decoded while loadTiles runs, or -1 when no load is in progress; paint
   * draws the progress bar only when it is not negative.
   */
  int tileLoadIndex = -1;
  Image itemsImage;
  /**
   * Size of one menu label in the items atlas, which loadAssets splits into 2 columns (plain and
   * selected) and 11 rows.
   */
  static int itemWidth;
  static int itemHeight;
  Image goImage;
  Image goImageAlt;
  Image logoImage;
  Image logoTopImage;
  Image logoBottomImage;
  Image mazeImage;
  Image backImage;
  /**
   * Raised only around serviceRepaints inside refresh; paint ignores any repaint that arrives
   * while it is false.
   */
  boolean drawing = false;
  /**
   * Tiles of all prebuilt rooms read from room.bin, 64 shorts (an 8x8 block) per room.
   */
  short[] roomData;
  /**
   * Bitmask of keys currently held, written by the key callbacks on the UI thread and read by the
   * game thread through getKeys.
   */
  byte keyState = 0;
  /**
   * Presses since the last clearActions, consumed by the menu loop; presses beyond 32 are dropped.
   */
  int[] actionQueue = new int[32];
  int actionCount = 0;
  boolean musicOn = true;
  /**
   * True while the splash is shown; the first key press only clears it and is not treated as
   * input.
   */
  boolean introPending = true;
  Image splashImage;
  /**
   * Once set, waitUntil, the key wait loops, the menu loop and the round loop all stop.
   */
  boolean stopRequested = false;
  /**
   * 256 samples spanning about plus or minus 255, read through sineAt for the sideways swing of
   * the menu logo.
   */
  static final short[] sineTable = { 0, 40, 80, 117, 152, 182, 208, 229, 244, 253, 255, 251, 
    241, 224, 202, 175, 143, 108, 69, 30, -10, -51, -90, -126, 
    -160, -190, -214, -234, -247, -254, -255, -249, -237, -219, -195, -167, 
    -134, -98, -59, -19, 21, 61, 100, 136, 168, 197, 220, 238, 
    250, 255, 254, 247, 233, 213, 188, 159, 125, 88, 49, 8, 
    -31, -71, -109, -145, -176, -203, -225, -242, -252, -255, -253, -244, 
    -228, -207, -181, -150, -115, -78, -38, 1, 42, 81, 119, 153, 
    184, 210, 230, 245, 253, 255, 251, 240, 223, 201, 173, 141, 
    106, 68, 28, -12, -52, -91, -128, -162, -191, -215, -235, -248, 
    -254, -255, -249, -236, -218, -194, -165, -132, -96, -57, -17, 23, 
    63, 101, 137, 170, 198, 221, 239, 250, 255, 254, 246, 232, 
    212, 187, 157, 123, 86, 47, 6, -33, -73, -111, -146, -177, 
    -204, -226, -242, -252, -255, -253, -243, -228, -206, -180, -149, -114, 
    -76, -36, 3, 44, 83, 120, 155, 185, 211, 231, 245, 254, 
    255, 251, 240, 223, 200, 172, 140, 104, 66, 26, -14, -54, 
    -93, -130, -163, -192, -216, -235, -248, -255, -255, -248, -236, -217, 
    -193, -164, -131, -94, -56, -15, 24, 65, 103, 139, 171, 199, 
    222, 239, 250, 255, 254, 246, 231, 211, 186, 156, 122, 84, 
    45, 5, -35, -75, -113, -148, -179, -205, -227, -243, -252, -255, 
    -252, -243, -227, -205, -178, -147, -112, -74, -35, 5, 46, 85, 
    122, 156, 186, 212, 232, 246, 254, 255, 250, 239, 222, 199, 
    171, 138, 103, 64 };
  /**
   * Room numbers grouped by exit-layout bucket 0..15, filled by buildBuckets; roomBucketCounts
   * says how many entries each bucket holds, each bucket having space for 16.
   */
  byte[][] roomBuckets = new byte[16][16];
  byte[] roomBucketCounts = new byte[16];
  /**
   * Makes pickRoom build the buckets once, on first use.
   */
  boolean bucketsDirty = true;
  /**
   * Behaviour bits per tile id: 0x40 solid, 0x20 drains energy, 0x10 stops the ball, 0x8 doubles
   * its speed, 0x4 halves it, 0x1 asks handleTile for per-id handling.
   */
  byte[] tileFlags = { 0, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 68, 80, 72, 64, 64, 32, 32, 32, 32, 32, 32, 32, 32, 1, 1, 1, 1, 72, 72, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 96, 96, 96, 96, 3, 3, 3, 3, 3, 3, 3, 3, 1, 1, 1, 1, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 64 };
  /**
   * Corner mask per tile id, read by computeWalls: 1 top-left, 2 top-right, 4 bottom-left, 8
   * bottom-right, so 15 is a full block and 3 a top face only.
   */
  static final byte[] tileTypes = { 0, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 0, 0, 0, 0, 0, 0, 0, 0, 10, 5, 12, 3, 15, 15, 3, 3, 3, 3, 12, 12, 12, 12, 5, 5, 5, 5, 10, 10, 10, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 15, 15, 15, 15, 3, 12, 5, 10, 3, 12, 5, 10, 0, 0, 0, 0, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
  static final byte tileTypeCount = (byte)tileTypes.length;
  
  public TrappedBallsCanvas(GameMidlet midlet)
  {
    this.midlet = midlet;
  }
  
  void stopGame()
  {
    // Ends the loops through stopRequested, lets the thread see it, then saves. Called on another
    // thread, it first waits for the game thread to end, so the save never meets it writing state.
    Thread thread = gameThread;
    gameThread = null;
    stopRequested = true;
    running = false;
    yieldFrame();
    try
    {
      // Joining its own thread would never return, so the wait is skipped when stopGame runs on
      // the game thread.
      if ((thread != null) && (thread != Thread.currentThread())) {
        thread.join();
      }
    }
    catch (InterruptedException ex) {}
    saveGame();
  }
  
  void exitLoop()
  {
    running = false;
  }
  
  /**
   * Hiding the canvas clears running, ending the round loop; playLevel then reports the round as
   * left if energy remains.
   */
  public void hideNotify()
  {
    exitLoop();
  }
  
  void createBuffer()
  {
    backBuffer = Image.createImage(176, 208);
    backGraphics = backBuffer.getGraphics();
  }
  
  public void start()
  {
    // Only starts a thread while loading is still true, so showing the canvas again after loading
    // launches no second one.
    if (!loading) {
      return;
    }
    createBuffer();
    gameThread = new Thread(this);
    gameThread.start();
  }
  
  public void run()
  {
    try
    {
      // The MIDlet quits once runFlow returns, whether through Exit in the menu or through an
      // exception.
      runFlow();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    midlet.quit();
  }
  
  int randomInt(int maxExclusive)
  {
    // Masking off the sign bit keeps the remainder in 0..maxExclusive-1; a bound of 0 or less
    // gives 0 instead of a division by zero. Example: nextInt -7 masks to 2147483641, and with
    // bound 10 gives 1.
    if (maxExclusive <= 0) {
      return 0;
    }
    return (random.nextInt() & 0x7fffffff) % maxExclusive;
  }
  
  int nextRandom()
  {
    return random.nextInt();
  }
  
  Image loadImage(String name)
  {
    try
    {
      // Resources live under /res with a .png suffix; any failure returns null instead of
      // throwing.
      return Image.createImage("/res/" + name + ".png");
    }
    catch (Exception ex) {}
    return null;
  }
  
  void drawSprite(Image img, int x, int y, int u, int v, int w, int h)
  {
    drawSpriteTo(backGraphics, img, x, y, u, v, w, h);
  }
  
  void drawSpriteTo(Graphics g, Image img, int x, int y, int u, int v, int w, int h)
  {
    // Sprites whose top-left lies past the right or bottom edge are skipped. The clip is set to
    // the destination rectangle and the whole atlas drawn shifted by (u, v), so only its w x h
    // region at (u, v) shows.
    if ((x >= 176) || (y >= 208)) {
      return;
    }
    g.setClip(x, y, w, h);
    g.drawImage(img, x - u, y - v, Graphics.TOP | Graphics.LEFT);
    // Restores the full-screen clip that later unclipped drawing relies on.
    g.setClip(0, 0, 176, 208);
  }
  
  void drawChar(char ch, int x, int y)
  {
    // The font atlas has 10 glyphs of 10x10 pixels per row; case is folded and characters outside
    // this set, space included, draw nothing. Example: '0' is index 30, taken from (0, 30).
    final String glyphs = "abcdefghijklmnopqrstuvwxyz,.?!0123456789";
    int index = glyphs.indexOf(Character.toLowerCase(ch));
    if (index < 0) {
      return;
    }
    int sx = index % 10 * 10;
    int sy = index / 10 * 10;
    drawSprite(fontImage, x, y, sx, sy, 10, 10);
  }
  
  void drawText(String text, int x, int y, int align)
  {
    if (text == null) {
      return;
    }
    int len = text.length();
    // Each glyph is 10 px wide. Align 0 centres on x, a positive align makes x the right edge and
    // a negative one leaves x as the left edge. Example: "123" centred at 88 starts at 88 - 15 =
    // 73.
    if (align == 0) {
      x -= len * 10 / 2;
    } else if (align > 0) {
      x -= len * 10;
    }
    for (int i = 0; i < len; i++)
    {
      drawChar(text.charAt(i), x, y);
      // The pen advances even for skipped characters, so spaces keep their width.
      x += 10;
    }
  }
  
  void openStore()
  {
    try
    {
      // Creates the store when it does not exist; a failure leaves recordStore null.
      recordStore = RecordStore.openRecordStore(saveName, true);
    }
    catch (RecordStoreException ex) {}
  }
  
  public int lastRecordId()
  {
    try
    {
      // Yields the id of the first record the enumeration returns, or -1 when the store is empty;
      // saveGame adds a record only on -1 and otherwise overwrites this one. Any exception, such
      // as a null store, gives 0.
      RecordEnumeration en = recordStore.enumerateRecords(null, null, false);
      en.reset();
      int id = -1;
      if (en.hasNextElement()) {
        id = en.nextRecordId();
      }
      en.destroy();
      return id;
    }
    catch (Exception ex) {}
    return 0;
  }
  
  /**
   * Reads length big-endian ints into dst from index start, in the same order writeInts writes
   * them.
   */
  void readInts(DataInputStream in, int[] dst, int start, int length)
    throws Exception
  {
    for (int i = 0; i < length; i++) {
      dst[(start + i)] = in.readInt();
    }
  }
  
  void writeInts(DataOutputStream out, int[] src, int start, int length)
    throws Exception
  {
    for (int i = 0; i < length; i++) {
      out.writeInt(src[(start + i)]);
    }
  }
  
  void readBytes(DataInputStream in, byte[] dst, int start, int length)
    throws Exception
  {
    for (int i = 0; i < length; i++) {
      dst[(start + i)] = in.readByte();
    }
  }
  
  void writeBytes(DataOutputStream out, byte[] src, int start, int length)
    throws Exception
  {
    for (int i = 0; i < length; i++) {
      out.writeByte(src[(start + i)]);
    }
  }
  
  boolean loadGame()
  {
    // Returns true only when a full round was saved, after which runFlow calls restoreState to
    // rebuild the map; without one only the music flag and the highscores are taken.
    if (recordStore == null) {
      openStore();
    }
    int recordId = lastRecordId();
    if (recordId < 0) {
      return false;
    }
    try
    {
      byte[] data = recordStore.getRecord(recordId);
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      
      // The first two booleans are always written, so the music setting survives even without a
      // saved round; the highscores then follow them.
      hasSave = in.readBoolean();
      musicOn = in.readBoolean();
      if (!hasSave) {
        readInts(in, levelScores, 0, 4);
        return false;
      }
      // Reads fields in the exact order writeState writes them.
      readState(in);
      return true;
    }
    catch (Exception ex)
    {
      // A short or unreadable record is treated as having no saved round.
      hasSave = false;
    }
    return false;
  }
  
  public void saveGame()
  {
    if (recordStore == null) {
      openStore();
    }
    int recordId = lastRecordId();
    try
    {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buf);
      
      // The layout matches loadGame: two flags, then either the whole round state, which includes
      // the highscores, or the highscores alone.
      out.writeBoolean(hasSave);
      out.writeBoolean(musicOn);
      if (hasSave) {
        writeState(out);
      } else {
        writeInts(out, levelScores, 0, 4);
      }
      byte[] data = buf.toByteArray();
      int len = data.length;
      // A new record is added only when none exists; otherwise the found record is overwritten.
      if (recordId < 0) {
        recordStore.addRecord(data, 0, len);
      } else {
        recordStore.setRecord(recordId, data, 0, len);
      }
    }
    catch (Exception ex) {}
  }
  
  void loadTiles()
  {
    try
    {
      // Reads 128 PNGs stored back to back in pack.bin. Tile i spans tileOffsets[i] up to
      // tileOffsets[i + 1], so the table needs one entry past the last tile, and each image has to
      // fit the 1024-byte buffer.
      tileLoadIndex = 0;
      InputStream in = getClass().getResourceAsStream("/res/pack.bin");
      byte[] buf = new byte[1024];
      for (int i = 0; i < 128; i++)
      {
        int total = tileOffsets[(i + 1)] - tileOffsets[i];
        
        int off = 0;
        while (off < total) {
          // InputStream.read may return fewer bytes than asked, so this loops until the whole tile
          // is in the buffer.
          off += in.read(buf, off, total - off);
        }
        tileImages[i] = Image.createImage(buf, 0, total);
        tileLoadIndex = i;
        // A repaint after every eighth tile (i = 7, 15, 23 and so on) lets the progress bar
        // advance.
        if ((i & 0x7) == 7) {
          refresh();
        }
      }
      // -1 hides the progress bar again.
      tileLoadIndex = -1;
      buf = null;
      in.close();
      in = null;
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      // On failure the exception text is shown on a form in place of the canvas.
      Form form = new Form("loadTiles");
      form.append(new StringItem("exception:", "" + ex));
      GameMidlet.instance.showScreen(form);
    }
  }
  
  void refresh()
  {
    repaint();
    // drawing is raised only for the synchronous serviceRepaints, so paint draws exactly this
    // requested frame and skips repaints the system asks for at other times.
    drawing = true;
    serviceRepaints();
    yieldFrame();
    drawing = false;
  }
  
  void loadRoom()
  {
    roomData = new short[4096];
    try
    {
      InputStream in = getClass().getResourceAsStream("/res/room.bin");
      for (int i = 0; i < roomData.length; i++)
      {
        // Values are little-endian 16-bit, low byte first. Example: bytes 0x05, 0x81 give 0x8105,
        // whose top two bits (2) drawWorld reads as a 4-frame animation and whose low byte 5 is
        // the tile id.
        int lo = in.read();
        int hi = in.read();
        int value = lo | hi << 8;
        roomData[i] = ((short)value);
      }
      in.close();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
  void loadAssets()
  {
    refresh();
    
    loadRoom();
    
    arrowLeft = loadImage("al");
    arrowRight = loadImage("ar");
    
    ballImage = loadImage("ball");
    ballImageAlt = loadImage("ball2");
    
    fontImage = loadImage("font");
    
    itemsImage = loadImage("items");
    // The items atlas holds 2 columns (plain, selected) of 11 labels: rows 0..5 for the main menu
    // and 6..10 for the difficulty menu.
    itemWidth = itemsImage.getWidth() / 2;
    itemHeight = itemsImage.getHeight() / 11;
    
    backImage = loadImage("back");
    
    goImage = loadImage("go0");
    goImageAlt = loadImage("go1");
    
    logoImage = loadImage("logo");
    logoTopImage = loadImage("logo0");
    logoBottomImage = loadImage("logo1");
    
    mazeImage = loadImage("maze");
    
    loadTiles();
    
    // Cleared before the last refresh so paint switches from the loading text to the back buffer.
    loading = false;
    
    refresh();
  }
  
  void drawLoading(Graphics g, String text)
  {
    g.setColor(0);
    g.fillRect(0, 0, 176, 208);
    
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
    g.setColor(0xFFFFFF);
    g.drawString(text, 88, 104, Graphics.HCENTER | Graphics.BOTTOM);
  }
  
  public void paint(Graphics g)
  {
    if (!drawing) {
      return;
    }
    // While the splash is pending it is drawn straight to the screen, bypassing the back buffer.
    if (introPending)
    {
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, 176, 208);
      if (splashImage != null) {
        g.drawImage(splashImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
      }
      g.setColor(0);
      g.drawString("(C) Example Studio", 176, 208, Graphics.RIGHT | Graphics.BOTTOM);
      return;
    }
    if (loading)
    {
      drawLoading(g, "Loading...");
    }
    else
    {
      // Guards against a paint before createBuffer has made the buffer.
      if (backGraphics == null) {
        return;
      }
      g.setClip(0, 0, 176, 208);
      g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    // Drawn while loadTiles runs, over what was painted above; the bar scales the tile index to
    // the screen width, e.g. tile 63 gives 63 * 176 / 128 = 86 px.
    if (tileLoadIndex >= 0)
    {
      final int w = 176;
      final int h = 208;
      final int barHeight = 8;
      
      int filled = tileLoadIndex * w / 128;
      drawLoading(g, "Loading...");
      g.setColor(0x00FF00);
      g.fillRect(0, h - barHeight, filled, barHeight);
    }
  }
  
  byte getKeys()
  {
    return keyState;
  }
  
  // Maps a key code to a bit: 1 up, 2 down, 4 left, 8 right, 16 fire
  int mapKey(int code)
  {
    switch (code)
    {
    case KEY_NUM2: 
      return 1;
    case KEY_NUM8: 
      return 2;
    case KEY_NUM4: 
      return 4;
    case KEY_NUM6: 
      return 8;
    case KEY_NUM5: 
      return 16;
    }
    // Codes outside the digit pad fall back to game actions; getGameAction can throw for unknown
    // codes, which then map to nothing.
    int ga = 0;
    try
    {
      // Key code -6, a soft key, also acts as FIRE.
      if (code == -6) {
        ga = FIRE;
      } else {
        ga = getGameAction(code);
      }
    }
    catch (Exception ex) {}
    switch (ga)
    {
    case UP: 
      return 1;
    case DOWN: 
      return 2;
    case LEFT: 
      return 4;
    case RIGHT: 
      return 8;
    case FIRE: 
      return 16;
    }
    return 0;
  }
  
  void clearActions()
  {
    actionCount = 0;
  }
  
  void queueAction(int state)
  {
    // A full queue drops the press, though keyState still records the key as held.
    if (actionCount >= actionQueue.length) {
      return;
    }
    actionQueue[(actionCount++)] = state;
  }
  
  public void keyPressed(int code)
  {
    // The press that dismisses the splash sets no key bit and queues nothing.
    if (introPending)
    {
      introPending = false;
      return;
    }
    int state = mapKey(code);
    if (state <= 0) {
      return;
    }
    // keyState serves polling of held keys while the queue keeps each press, so a quick tap
    // between two polls still reaches the menu.
    keyState |= state;
    queueAction(state);
  }
  
  public void keyReleased(int code)
  {
    if (introPending) {
      return;
    }
    int state = mapKey(code);
    if (state <= 0) {
      return;
    }
    // The complement clears only the released key's bit.
    keyState &= ~state;
  }
  
  void onEvent(int id) {}
  
  void showSplash()
  {
    // Asset loading runs while the splash is up; the splash then stays until 5 s after it first
    // appeared or until a key dismisses it.
    long start = System.currentTimeMillis();
    
    splashImage = loadImage("logo_developers");
    
    refresh();
    
    loadAssets();
    while (System.currentTimeMillis() < start + 5000L)
    {
      refresh();
      try
      {
        Thread.yield();
        Thread.sleep(1L);
      }
      catch (Exception ex) {}
      // A key press clears introPending, which ends the wait early.
      if (!introPending) {
        break;
      }
    }
    introPending = false;
    // Drops the splash image so it can be collected; paint no longer draws it once introPending is
    // false.
    splashImage = null;
    System.gc();
  }
  
  int runFlow()
  {
    // Assets must be loaded before loadGame, because restoreState rebuilds the map and draws with
    // the font and maze images; the menu then runs until Exit or a stop request.
    showSplash();
    if (loadGame()) {
      restoreState();
    }
    runIntro();
    runMainMenu();
    return 0;
  }
  
  short sineAt(int phase)
  {
    // The mask wraps the phase modulo 256, so a byte counter that has overflowed to a negative
    // value still indexes the table.
    return sineTable[(phase & 0xFF)];
  }
  
  void drawBackground()
  {
    // Ceiling division gives how many copies cover the screen; e.g. a 40 px wide image needs (176
    // + 39) / 40 = 5 columns.
    byte stampW = (byte)((176 + backImage.getWidth() - 1) / backImage.getWidth());
    
    byte stampH = (byte)((208 + backImage.getHeight() - 1) / backImage.getHeight());
    for (byte col = 0; col < stampW; col++) {
      for (byte row = 0; row < stampH; row++) {
        backGraphics.drawImage(backImage, col * backImage.getWidth(), row * backImage.getHeight(), Graphics.TOP | Graphics.LEFT);
      }
    }
  }
  
  boolean updateHighscore()
  {
    // One highscore per difficulty; only a strictly higher score replaces it.
    if (score > levelScores[difficulty])
    {
      levelScores[difficulty] = score;
      return true;
    }
    return false;
  }
  
  void waitUntil(long deadline)
  {
    try
    {
      // Sleeps in 1 ms steps until the deadline, returning early on a stop request; a deadline
      // already past returns at once.
      while (!stopRequested) {
        if (System.currentTimeMillis() >= deadline) {
          break;
        }
        Thread.yield();
        Thread.sleep(1L);
      }
    }
    catch (Exception ex) {}
  }
  
  void waitForKeyRelease()
  {
    // Three phases: wait for any held key to be released, then for a new press, then for that
    // press to be released, so a key still held from play cannot dismiss the screen and the
    // confirming press does not reach the menu.
    while ((!stopRequested) && (getKeys() != 0)) {
      waitAndClear();
    }
    while ((!stopRequested) && (getKeys() == 0)) {
      waitAndClear();
    }
    while ((!stopRequested) && (getKeys() != 0)) {
      waitAndClear();
    }
  }
  
  void buildBuckets()
  {
    // RoomTable holds two bytes per room, its level code then its bucket; each of the 64 rooms is
    // appended to the list of its bucket.
    for (byte i = 0; i < 16; i++) {
      roomBucketCounts[i] = 0;
    }
    for (byte i = 0; i < 64; i++)
    {
      byte bucket = RoomTable.table[(i * 2 + 1)];
      roomBuckets[bucket][(roomBucketCounts[bucket]++)] = i;
    }
  }
  
  byte roomCode(byte room)
  {
    // The even byte of the room's pair: the code pickRoom compares with difficulty and buildLevel
    // stores as the cell's score mark.
    return RoomTable.table[(room << 1)];
  }
  
  // Picks a random room of the given exit layout that fits the difficulty
  byte pickRoom(byte bucket)
  {
    // bucket is the cell's open-side mask from the maze (1 up, 2 down, 4 left, 8 right). Rooms are
    // drawn at random from that bucket until one passes the difficulty test, so the number of
    // random values used varies.
    if (bucketsDirty)
    {
      bucketsDirty = false;
      buildBuckets();
    }
    byte room;
    for (;;)
    {
      room = roomBuckets[bucket][randomInt(roomBucketCounts[bucket])];
      // RoomTable stores pairs per room, with index 2n as the level code and 2n+1 as the bucket. A
      // room fits when its code is at most difficulty + 1.
      if (RoomTable.table[room * 2] <= difficulty + 1) {
        break;
      }
    }
    return room;
  }
  
  boolean isWalkable(short tile)
  {
    // Only the low byte is the tile id; ids 0 and above 112 are empty, and otherwise the 0x40
    // solid flag decides. Example: 0x8105 is checked as id 5.
    int id = tile & 0xFF;
    if (isEmptyTile((short)id)) {
      return true;
    }
    if ((tileFlags[id] & 0x40) != 0) {
      return false;
    }
    return true;
  }
  
  void setVelocity(int vx, int vy)
  {
    // Setting blocked makes every later collision test in the same substep return at once, so each
    // substep changes the velocity at most once and stepPhysics keeps the old position.
    velX = vx;
    velY = vy;
    blocked = true;
  }
  
  boolean inRadius(short ax, short ay, short bx, short by)
  {
    // A squared distance of at most 9 means the point lies within the ball's 3 px radius; offsets
    // (2, 2) give 8 and count, offsets (3, 1) give 10 and do not.
    int dx = ax - bx;
    int dy = ay - by;
    if (dx * dx + dy * dy > 9) {
      return false;
    }
    return true;
  }
  
  boolean bounceOff(short ax, short ay, short bx, short by, byte dir)
  {
    // dir tells where the ball lies relative to the point, as built by bounceCheck: 8 right, 4
    // left, 2 below, 1 above, so 5 is above-left, 6 below-left, 9 above-right and 10 below-right.
    if (blocked) {
      return false;
    }
    if (inRadius(ax, ay, bx, by))
    {
      // away stays true when the velocity heads into the point, e.g. dir 5 with velX + velY > 0;
      // the velocity is then mirrored across the diagonal, so dir 5 with (100, 20) becomes (-20,
      // -100).
      boolean away = true;
      switch (dir)
      {
      case 5: 
        if (velX + velY <= 0) {
          away = false;
        }
        break;
      case 6: 
        if (velX - velY <= 0) {
          away = false;
        }
        break;
      case 9: 
        if (velX - velY >= 0) {
          away = false;
        }
        break;
      case 10: 
        if (velX + velY >= 0) {
          away = false;
        }
        break;
      }
      if (away) {
        switch (dir)
        {
        case 5: 
        case 10: 
          setVelocity(-velY, -velX);
          break;
        case 6: 
        case 9: 
          setVelocity(velY, velX);
        }
      } else {
        // Otherwise the ball only grazes the point: when horizontal speed dominates, the vertical
        // component may be flipped, else the horizontal one, depending on the side bits in dir and
        // the sign of velX.
        int absX = velX >= 0 ? velX : -velX;
        int absY = velY >= 0 ? velY : -velY;
        if (absX > absY)
        {
          if (((dir & 0x1) != 0) && (velX > 0)) {
            setVelocity(velX, -velY);
          } else if (((dir & 0x2) != 0) && (velX < 0)) {
            setVelocity(velX, -velY);
          }
        }
        else if (((dir & 0x4) != 0) && (velX > 0)) {
          setVelocity(-velX, velY);
        } else if (((dir & 0x8) != 0) && (velX < 0)) {
          setVelocity(-velX, velY);
        }
      }
    }
    return blocked;
  }
  
  boolean bounceCheck(short ax, short ay, short bx, short by)
  {
    if (blocked) {
      return false;
    }
    // Equal coordinates count as right of and below the point.
    byte dir = 0;
    if (ax >= bx) {
      dir |= 0x8;
    } else {
      dir |= 0x4;
    }
    if (ay >= by) {
      dir |= 0x2;
    } else {
      dir |= 0x1;
    }
    return bounceOff(ax, ay, bx, by, dir);
  }
  
  boolean applyDirBounce(short ax, short ay, short bx, short by, byte dir, byte mask)
  {
    if (blocked) {
      return false;
    }
    // dir names the face being hit: 1 top, 2 bottom, 4 left, 8 right. A velocity moving into the
    // face is negated; a zero component across the face is replaced by the size of the other
    // component, pointing out of the face.
    switch (dir)
    {
    case 1: 
      if (velY > 0)
      {
        // On a top face a downward speed under 16 is doubled before the flip: velY 10 leaves as
        // -20, while 40 leaves as -40.
        if (velY < 16) {
          velY <<= 1;
        }
        setVelocity(velX, -velY);
      }
      else if (velY == 0)
      {
        // A ball sliding along a top face with velY 0 is turned upward: (-30, 0) becomes (0, -30).
        int absX = velX >= 0 ? velX : -velX;
        
        setVelocity(0, -absX);
      }
      break;
    case 2: 
      if (velY < 0) {
        setVelocity(velX, -velY);
      } else if (velY == 0)
      {
        int absX = velX >= 0 ? velX : -velX;
        
        setVelocity(0, absX);
      }
      break;
    case 4: 
      if (velX > 0) {
        setVelocity(-velX, velY);
      } else if (velX == 0)
      {
        int absY = velY >= 0 ? velY : -velY;
        
        setVelocity(-absY, 0);
      }
      break;
    case 8: 
      if (velX < 0) {
        setVelocity(-velX, velY);
      } else if (velX == 0)
      {
        int absY = velY >= 0 ? velY : -velY;
        
        setVelocity(absY, 0);
      }
      break;
    }
    return blocked;
  }
  
  boolean collideLeftWall(short ax, short ay, short cx, short cy, short lx, short ly, byte cornerTop, byte cornerBottom)
  {
    if (blocked) {
      return false;
    }
    // lx is the tile's left edge; the ball centre must be left of it and within its 3 px radius.
    // The face is tested only along the tile's 8 rows, while the corner flags kept by computeWalls
    // allow diagonal bounces off its ends.
    if ((ax < lx) && (ax + 3 > lx))
    {
      if ((ay >= ly) && (ay < ly + 8)) {
        applyDirBounce(ax, ay, lx, ly, (byte)4, (byte)4);
      }
      if (cornerTop != 0) {
        bounceOff(ax, ay, lx, ly, (byte)5);
      }
      if (cornerBottom != 0) {
        bounceOff(ax, ay, lx, (short)(ly + 7), (byte)6);
      }
    }
    return blocked;
  }
  
  boolean collideRightWall(short ax, short ay, short cx, short cy, short rx, short ry, byte cornerTop, byte cornerBottom)
  {
    if (blocked) {
      return false;
    }
    // rx is the tile's rightmost column; the centre must lie right of it and within 3 px.
    if ((ax > rx) && (ax - 3 <= rx))
    {
      if ((ay >= ry) && (ay < ry + 8)) {
        applyDirBounce(ax, ay, rx, ry, (byte)8, (byte)8);
      }
      if (cornerTop != 0) {
        bounceOff(ax, ay, rx, ry, (byte)9);
      }
      if (cornerBottom != 0) {
        bounceOff(ax, ay, rx, (short)(ry + 7), (byte)10);
      }
    }
    return blocked;
  }
  
  boolean collideTopWall(short ax, short ay, short cx, short cy, short tx, short ty, byte cornerLeft, byte cornerRight)
  {
    if (blocked) {
      return false;
    }
    // ty is the tile's top row; the centre must lie above it and within 3 px, and the face spans
    // the tile's 8 columns.
    if ((ay < ty) && (ay + 3 > ty))
    {
      if ((ax >= tx) && (ax < tx + 8)) {
        applyDirBounce(ax, ay, tx, ty, (byte)1, (byte)1);
      }
      if (cornerLeft != 0) {
        bounceOff(ax, ay, tx, ty, (byte)5);
      }
      if (cornerRight != 0) {
        bounceOff(ax, ay, (short)(tx + 7), ty, (byte)9);
      }
    }
    return blocked;
  }
  
  boolean collideBottomWall(short ax, short ay, short cx, short cy, short bx, short by, byte cornerLeft, byte cornerRight)
  {
    if (blocked) {
      return false;
    }
    // by is the tile's bottom row; the centre must lie below it and within 3 px.
    if ((ay > by) && (ay - 3 <= by))
    {
      if ((ax >= bx) && (ax < bx + 8)) {
        applyDirBounce(ax, ay, bx, by, (byte)2, (byte)2);
      }
      if (cornerLeft != 0) {
        bounceOff(ax, ay, bx, by, (byte)6);
      }
      if (cornerRight != 0) {
        bounceOff(ax, ay, (short)(bx + 7), by, (byte)10);
      }
    }
    return blocked;
  }
  
  byte wallMaskAt(short cell)
  {
    // Low nibble of tileTypes for the id in the cell's low byte.
    int id = tileMap[cell] & 0xFF;
    return (byte)(tileTypes[id] & 0xF);
  }
  
  // Corner mask of a tile with corners shared by neighbours removed; cached with bit 0x80
  byte computeWalls(short cx, short cy)
  {
    // Cells left of the map report all four corners; any other outside cell reports none.
    if (outOfBounds(cx, cy))
    {
      if (cx < 0) {
        return 15;
      }
      return 0;
    }
    short idx = (short)((cy << 6) + cx);
    // Bit 0x80 marks a cached mask. A raw mask of 0 returns without caching, so such cells are
    // read again on each call.
    byte cached = tileCache[idx];
    if ((cached & 0x80) != 0) {
      return (byte)(cached & 0xF);
    }
    byte mask = wallMaskAt(idx);
    if (mask == 0) {
      return 0;
    }
    // neighborBits holds the raw corner masks of the cells above (0), below (1), left (2) and
    // right (3); neighbours beyond the map stay 0.
    for (byte i = 0; i < neighborBits.length; i++) {
      neighborBits[i] = 0;
    }
    if (cy > 0) {
      neighborBits[0] = wallMaskAt((short)(idx - 64));
    }
    if (cx > 0) {
      neighborBits[2] = wallMaskAt((short)(idx - 1));
    }
    if (cx < 63) {
      neighborBits[3] = wallMaskAt((short)(idx + 1));
    }
    if (cy < 63) {
      neighborBits[1] = wallMaskAt((short)(idx + 64));
    }
    // A corner is dropped when a neighbour has the touching corner, e.g. top-left goes when the
    // cell above has bottom-left (4) or the cell to the left has top-right (2). Dropped corners
    // lie inside a continuous wall, so the ball is not deflected at seams between tiles.
    if (mask == 15)
    {
      if (((neighborBits[0] & 0x4) != 0) || ((neighborBits[2] & 0x2) != 0)) {
        mask -= 1;
      }
      if (((neighborBits[0] & 0x8) != 0) || ((neighborBits[3] & 0x1) != 0)) {
        mask -= 2;
      }
      if (((neighborBits[1] & 0x1) != 0) || ((neighborBits[2] & 0x8) != 0)) {
        mask -= 4;
      }
      if (((neighborBits[1] & 0x2) != 0) || ((neighborBits[3] & 0x4) != 0)) {
        mask -= 8;
      }
    }
    else if (mask == 3)
    {
      if ((neighborBits[2] & 0x2) != 0) {
        mask -= 1;
      }
      if ((neighborBits[3] & 0x1) != 0) {
        mask -= 2;
      }
    }
    else if (mask == 12)
    {
      if ((neighborBits[2] & 0x8) != 0) {
        mask -= 4;
      }
      if ((neighborBits[3] & 0x4) != 0) {
        mask -= 8;
      }
    }
    else if (mask == 5)
    {
      if ((neighborBits[0] & 0x4) != 0) {
        mask -= 1;
      }
      if ((neighborBits[1] & 0x1) != 0) {
        mask -= 4;
      }
    }
    else if (mask == 10)
    {
      if ((neighborBits[0] & 0x8) != 0) {
        mask -= 2;
      }
      if ((neighborBits[1] & 0x2) != 0) {
        mask -= 8;
      }
    }
    else
    {
      // Any other mask drops each corner it has by the same neighbour rule as a full block.
      if (((mask & 0x1) != 0) && (((neighborBits[0] & 0x4) != 0) || ((neighborBits[2] & 0x2) != 0))) {
        mask -= 1;
      }
      if (((mask & 0x2) != 0) && (((neighborBits[0] & 0x8) != 0) || ((neighborBits[3] & 0x1) != 0))) {
        mask -= 2;
      }
      if (((mask & 0x4) != 0) && (((neighborBits[1] & 0x1) != 0) || ((neighborBits[2] & 0x8) != 0))) {
        mask -= 4;
      }
      if (((mask & 0x8) != 0) && (((neighborBits[1] & 0x2) != 0) || ((neighborBits[3] & 0x4) != 0))) {
        mask -= 8;
      }
    }
    // Stored with 0x80 so later calls return it directly; clearCellNeighbor resets entries around
    // a removed tile.
    tileCache[idx] = ((byte)(mask | 0x80));
    return mask;
  }
  
  byte[] neighborBits = { 0, 0, 0, 0 };
  
  /**
   * Tiles that toggle on and off, as parallel arrays of column, row and original value, grouped
   * per maze cell through blinkStart.
   */
  byte[] blinkCols = new byte[512];
  byte[] blinkRows = new byte[512];
  short[] blinkValues = new short[512];
  short blinkCount = 0;
  short[] blinkStart = new short[65];
  short blinkGroupCount = 0;
  /**
   * The 64x64 tile map indexed (y << 6) + x; the low byte is the tile id and the top two bits the
   * animation length.
   */
  short[] tileMap = new short[4096];
  /**
   * Packed fan strengths per map tile, built by spreadPush and read through pushAt.
   */
  short[] tilePush = new short[4096];
  
  // Collides the ball at (wx, wy) with map tile (cx, cy) and returns the tile's flag bits
  byte handleTile(short wx, short wy, short cx, short cy, short tile)
  {
    // Returns 0 when an earlier test in this substep already set blocked, the tile is empty, a
    // solid tile produced no bounce, or a non-solid tile's 8x8 box is more than 3 px from the
    // centre; otherwise returns tileFlags for the id, possibly with 0x20 added or 0x8 removed.
    int id = tile & 0xFF;
    if (blocked) {
      return 0;
    }
    if (isEmptyTile((short)id)) {
      return 0;
    }
    // Tile (cx, cy) starts at world pixel (cx * 8, cy * 8).
    short ox = (short)(cx << 3);
    short oy = (short)(cy << 3);
    byte bits = 0;
    byte flags = tileFlags[id];
    byte mask = computeWalls(cx, cy);
    // Solid tiles test all four faces, passing the corners computeWalls kept.
    if ((flags & 0x40) != 0)
    {
      collideLeftWall(wx, wy, cx, cy, ox, oy, (byte)(mask & 0x1), (byte)(mask & 0x4));
      collideRightWall(wx, wy, cx, cy, (short)(ox + 7), oy, (byte)(mask & 0x2), (byte)(mask & 0x8));
      collideTopWall(wx, wy, cx, cy, ox, oy, (byte)(mask & 0x1), (byte)(mask & 0x2));
      collideBottomWall(wx, wy, cx, cy, ox, (short)(oy + 7), (byte)(mask & 0x4), (byte)(mask & 0x8));
      if (!blocked) {
        return 0;
      }
    }
    else if ((wx + 3 < ox) || (wx - 3 >= ox + 8) || (wy + 3 < oy) || (wy - 3 >= oy + 8))
    {
      return 0;
    }
    bits = flags;
    if ((flags & 0x1) != 0)
    {
      // One-sided walls: 30 blocks only at its top face, 29 at its bottom, 27 at its right and 28
      // at its left; 77..80 bounce off a single corner point.
      switch (id)
      {
      case 30: 
        collideTopWall(wx, wy, cx, cy, ox, oy, (byte)(mask & 0x1), (byte)(mask & 0x2));
        break;
      case 29: 
        collideBottomWall(wx, wy, cx, cy, ox, (short)(oy + 7), (byte)(mask & 0x4), (byte)(mask & 0x8));
        break;
      case 27: 
        collideRightWall(wx, wy, cx, cy, (short)(ox + 7), oy, (byte)(mask & 0x2), (byte)(mask & 0x8));
        break;
      case 28: 
        collideLeftWall(wx, wy, cx, cy, ox, oy, (byte)(mask & 0x1), (byte)(mask & 0x4));
        break;
      case 79: 
        bounceCheck(wx, wy, ox, (short)(oy + 7));
        break;
      case 80: 
        bounceCheck(wx, wy, (short)(ox + 7), (short)(oy + 7));
        break;
      case 78: 
        bounceCheck(wx, wy, (short)(ox + 7), oy);
        break;
      case 77: 
        bounceCheck(wx, wy, ox, oy);
        break;
      // Ids 49, 53, 57 and 61 bounce off two points inside the tile, and a hit adds 0x20, which
      // makes stepPhysics drain energy.
      case 61: 
        if (bounceCheck(wx, wy, ox, (short)(oy + 3))) {
          bits |= 0x20;
        }
        if (bounceCheck(wx, wy, (short)(ox + 3), (short)(oy + 3))) {
          bits |= 0x20;
        }
        break;
      case 57: 
        if (bounceCheck(wx, wy, (short)(ox + 7), (short)(oy + 3))) {
          bits |= 0x20;
        }
        if (bounceCheck(wx, wy, (short)(ox + 3), (short)(oy + 3))) {
          bits |= 0x20;
        }
        break;
      case 53: 
        if (bounceCheck(wx, wy, (short)(ox + 3), (short)(oy + 7))) {
          bits |= 0x20;
        }
        if (bounceCheck(wx, wy, (short)(ox + 3), (short)(oy + 3))) {
          bits |= 0x20;
        }
        break;
      case 49: 
        if (bounceCheck(wx, wy, (short)(ox + 3), oy)) {
          bits |= 0x20;
        }
        if (bounceCheck(wx, wy, (short)(ox + 3), (short)(oy + 3))) {
          bits |= 0x20;
        }
        break;
      }
      // Ids 93..96 advance one step per touch; stepping past 96 stores -128, whose low byte 128 is
      // empty, and setTileCell then refreshes the corner caches around it.
      if ((id >= 93) && (id <= 96))
      {
        id++;
        if (id == 97) {
          id = -128;
        }
        setTileCell((byte)cx, (byte)cy, (short)id);
      }
      // Ids 97..111 are pickups: each except 103 is replaced by 112 on touch, then its effect
      // applies. Example: touching 110 stores 112 and adds 5 to the score.
      if ((id >= 97) && (id <= 111))
      {
        if (id != 103) {
          setTileCell((byte)cx, (byte)cy, (short)112);
        }
        switch (id)
        {
        case 105: 
          idleAction();
          break;
        case 111: 
          addScore((short)10);
          break;
        case 110: 
          addScore((short)5);
          break;
        case 109: 
          addScore((short)1);
          break;
        case 99: 
          randomPickup();
          break;
        case 103: 
          setFlashTimer();
          break;
        case 97: 
          addEnergy();
        }
      }
      // These ids test two opposite faces placed on one line of the tile, so the ball bounces from
      // either side of that line.
      if (((id >= 33) && (id <= 45)) || ((id >= 69) && (id <= 76)))
      {
        switch (id)
        {
        case 45: 
        case 72: 
        case 76: 
          collideLeftWall(wx, wy, cx, cy, (short)(ox + 7), oy, (byte)(mask & 0x1), (byte)(mask & 0x4));
          collideRightWall(wx, wy, cx, cy, (short)(ox + 7), oy, (byte)(mask & 0x2), (byte)(mask & 0x8));
          break;
        case 41: 
        case 71: 
        case 75: 
          collideLeftWall(wx, wy, cx, cy, ox, oy, (byte)(mask & 0x1), (byte)(mask & 0x4));
          collideRightWall(wx, wy, cx, cy, ox, oy, (byte)(mask & 0x1), (byte)(mask & 0x4));
          break;
        case 37: 
        case 70: 
        case 74: 
          collideTopWall(wx, wy, cx, cy, ox, (short)(oy + 7), (byte)(mask & 0x4), (byte)(mask & 0x8));
          collideBottomWall(wx, wy, cx, cy, ox, (short)(oy + 7), (byte)(mask & 0x4), (byte)(mask & 0x8));
          break;
        case 33: 
        case 69: 
        case 73: 
          collideTopWall(wx, wy, cx, cy, ox, oy, (byte)(mask & 0x1), (byte)(mask & 0x2));
          collideBottomWall(wx, wy, cx, cy, ox, oy, (byte)(mask & 0x1), (byte)(mask & 0x2));
        }
        // The 0x8 speed-up counts only while the ball centre is inside the tile.
        if ((wx < ox) || (wx >= ox + 8) || (wy < oy) || (wy >= oy + 8)) {
          bits &= ~0x8;
        }
      }
    }
    return bits;
  }
  
  void nudgeVelocity(short cx, short cy, short dirX, short dirY, byte strength)
  {
    // Zero strength adds nothing; dirX and dirY are -1, 0 or 1.
    if (strength == 0) {
      return;
    }
    // Each strength unit adds 24/256 px per step. The maximum strength of 4 (from spreadPush) adds
    // 96.
    velX += dirX * strength * 3 * 8;
    velY += dirY * strength * 3 * 8;
  }
  
  // Applies the four 3-bit push strengths stored for the tile
  void applyPush(short tx, short ty)
  {
    short push = pushAt(tx, ty);
    if (push == 0) {
      return;
    }
    // Strengths are packed as 3-bit fields: bits 9..11 up, 6..8 down, 3..5 left, 0..2 right. These
    // match the offsets used by scanFans.
    nudgeVelocity(tx, ty, (short)0, (short)-1, (byte)(push >> 9 & 0x7));
    nudgeVelocity(tx, ty, (short)0, (short)1, (byte)(push >> 6 & 0x7));
    nudgeVelocity(tx, ty, (short)-1, (short)0, (byte)(push >> 3 & 0x7));
    nudgeVelocity(tx, ty, (short)1, (short)0, (byte)(push & 0x7));
  }
  
  void clearBlinks()
  {
    // Empties the list and opens group 0 at entry 0.
    blinkCount = 0;
    blinkGroupCount = 0;
    blinkStart[0] = 0;
  }
  
  void addBlink(byte x, byte y, short value)
  {
    // Coordinates are tile columns and rows, 0..63, which fit a byte.
    blinkCols[blinkCount] = x;
    blinkRows[blinkCount] = y;
    blinkValues[blinkCount] = value;
    blinkCount += 1;
  }
  
  void collectBlinks(short tx, short ty)
  {
    // tx and ty are a maze cell; its 8x8 tiles start at tile (tx * 8, ty * 8).
    int ox = tx << 3;
    int oy = ty << 3;
    for (short x = 0; x < 8; x++)
    {
      short fx = (short)(ox + x);
      for (short y = 0; y < 8; y++)
      {
        short fy = (short)(oy + y);
        short code = mapAt(fx, fy);
        // Only ids 17..23 are recorded for toggling. Each call appends one group and closes it in
        // blinkStart, so at most 64 groups fit the 65-entry array.
        if (((code & 0xFF) >= 17) && ((code & 0xFF) <= 23)) {
          addBlink((byte)fx, (byte)fy, code);
        }
      }
    }
    // blinkStart[g]..blinkStart[g+1] bounds group g. 512 entries hold the worst case of 64 groups
    // of 8x8 tiles only when every tile matches.
    blinkStart[(++blinkGroupCount)] = blinkCount;
  }
  
  void applyBlinks(byte group, byte phase)
  {
    // Phase 0 writes back the original tile and phase 1 writes 128, which isEmptyTile treats as
    // empty. stepGame passes tick & 63 as group and (tick / 64) & 1 as phase, so one cell switches
    // per frame and each cell changes once per 64 frames; tick 70 clears group 6.
    short begin = blinkStart[group];
    // The group+1 entry must exist, so group must stay below blinkGroupCount. stepGame only passes
    // 0..63 after 64 groups have been built.
    short end = blinkStart[((short)(group + 1))];
    for (short i = begin; i < end; i++) {
      setMap((short)blinkCols[i], (short)blinkRows[i], phase == 0 ? blinkValues[i] : 128);
    }
  }
  
  byte getFlag(byte x, byte y)
  {
    // cellMarks holds one score value per maze cell, indexed (y << 3) + x.
    return cellMarks[((y << 3) + x)];
  }
  
  void clearFlag(byte x, byte y)
  {
    cellMarks[((y << 3) + x)] = 0;
  }
  
  void setFlag(byte x, byte y, byte value)
  {
    cellMarks[((y << 3) + x)] = value;
  }
  
  /**
   * Step per direction index: 0 up, 1 down, 2 left, 3 right; carveMaze uses 1 << dir as that
   * side's opening bit, and dir ^ 1 is the opposite side.
   */
  static final byte[] dirDx = { 0, 0, -1, 1 };
  static final byte[] dirDy = { -1, 1, 0, 0 };
  
  boolean outOfBounds(short x, short y)
  {
    if ((x < 0) || (x >= 64) || (y < 0) || (y >= 64)) {
      return true;
    }
    return false;
  }
  
  // Outside the map is solid, except the exit opening right of the top rows
  short tileAt(short x, short y)
  {
    // Returns id 1, which tileFlags marks solid, above, below or left of the map; right of it only
    // rows 0..7 are empty (0), leaving the exit of maze cell (7, 0) open.
    if ((x < 0) || (y < 0) || (y >= 64)) {
      return 1;
    }
    if (x >= 64)
    {
      if ((y >= 0) && (y < 8)) {
        return 0;
      }
      return 1;
    }
    return tileMap[((y << 6) + x)];
  }
  
  /**
   * Outside the map there is no push.
   */
  short pushAt(short x, short y)
  {
    if ((x < 0) || (x >= 64) || (y < 0) || (y >= 64)) {
      return 0;
    }
    return tilePush[((y << 6) + x)];
  }
  
  short mapAt(short x, short y)
  {
    // No bounds check: callers pass coordinates inside the map.
    return tileMap[((y << 6) + x)];
  }
  
  void setMap(short x, short y, short value)
  {
    tileMap[((y << 6) + x)] = value;
  }
  
  boolean isEmptyTile(short id)
  {
    // Ids above 112 include 128, the value written for removed and switched-off tiles.
    if ((id == 0) || (id > 112)) {
      return true;
    }
    return false;
  }
  
  int getCell(byte x, byte y)
  {
    // cellFlags holds each maze cell's open sides (1 up, 2 down, 4 left, 8 right); 0 means not yet
    // carved.
    return cellFlags[((y << 3) + x)];
  }
  
  void setCell(byte x, byte y, byte value)
  {
    cellFlags[((y << 3) + x)] = value;
  }
  
  void orCell(byte x, byte y, byte bits)
  {
    int i = (y << 3) + x;
    cellFlags[i] |= bits;
  }
  
  void drawCell(byte x, byte y, byte shade)
  {
    // The maze atlas has four 8x8 tiles per row: ids 0..15 for plain shapes and 16..31 when
    // shaded. Example: open sides 5 give id 5 at source (8, 8); shaded it becomes 21 at (8, 40).
    // The cells form a 64x64 map at (56, 143).
    int bg = shade == 0 ? 0 : 16;
    byte f = cellFlags[(y * 8 + x)];
    
    int id = bg + f;
    int sx = id % 4 * 8;
    int sy = id / 4 * 8;
    drawSprite(mazeImage, 56 + 8 * x, 143 + 8 * y, sx, sy, 8, 8);
  }
  
  void fillScreen(int color)
  {
    backGraphics.setColor(color);
    backGraphics.fillRect(0, 0, 176, 208);
  }
  
  void flushFrame()
  {
    refresh();
  }
  
  void drawMaze(byte overlay)
  {
    // With overlay 0 the screen is cleared first; otherwise the map is drawn over the game view
    // and the ball's cell, world pixel / 64, is shaded.
    if (overlay == 0) {
      fillScreen(0);
    }
    for (byte i = 0; i < 8; i++) {
      for (byte j = 0; j < 8; j++) {
        drawCell(i, j, (byte)0);
      }
    }
    if (overlay != 0) {
      drawCell((byte)(pixelX >> 6), (byte)(pixelY >> 6), (byte)1);
    }
  }
  
  void drawLoadingScreen()
  {
    drawMaze((byte)0);
    
    drawText("Loading...", 88, 0, 0);
    
    flushFrame();
  }
  
  byte countOpenNeighbors(byte cx, byte cy)
  {
    // Counts neighbours inside the grid that are still uncarved, with no side bits.
    byte count = 0;
    if ((cx > 0) && (getCell((byte)(cx - 1), cy) == 0)) {
      count++;
    }
    if ((cx < 7) && (getCell((byte)(cx + 1), cy) == 0)) {
      count++;
    }
    if ((cy > 0) && (getCell(cx, (byte)(cy - 1)) == 0)) {
      count++;
    }
    if ((cy < 7) && (getCell(cx, (byte)(cy + 1)) == 0)) {
      count++;
    }
    return count;
  }
  
  byte[] mazeCells = new byte[128];
  short mazeCellCount;
  short stepCounter;
  
  // Random walk from the cell until it has no unvisited neighbour left
  void carveMaze(byte cx, byte cy)
  {
    // Each step tries random directions until one reaches an uncarved cell, opens the shared wall
    // on both sides and records that cell. Carved cells get a nonzero mask, so each of the 64
    // cells is recorded once and mazeCells never holds more than 64 pairs.
    while (countOpenNeighbors(cx, cy) != 0)
    {
      byte dir;
      byte nx;
      byte ny;
      do
      {
        dir = (byte)(nextRandom() & 0x3);
        nx = (byte)(cx + dirDx[dir]);
        ny = (byte)(cy + dirDy[dir]);
      } while ((nx < 0) || (ny < 0) || (nx >= 8) || (ny >= 8) || (getCell(nx, ny) != 0));
      byte opp = (byte)(dir ^ 0x1);
      orCell(cx, cy, (byte)(1 << dir));
      orCell(nx, ny, (byte)(1 << opp));
      
      mazeCells[(mazeCellCount * 2 + 0)] = nx;
      mazeCells[(mazeCellCount * 2 + 1)] = ny;
      mazeCellCount++;
      
      cx = nx;
      cy = ny;
    }
  }
  
  void generateMaze()
  {
    // Starts at cell (0, 7) with its left side open, then resumes the walk from random carved
    // cells until all 64 are carved, and finally opens the right side of cell (7, 0). Each new
    // cell joins the maze by one opening, so the two outer openings are linked by exactly one
    // path.
    mazeCellCount = 0;
    mazeCells[0] = 0;
    mazeCells[1] = 7;
    setCell((byte)0, (byte)7, (byte)4);
    mazeCellCount++;
    while (mazeCellCount < 64)
    {
      stepCounter++;
      
      byte idx = (byte)randomInt(mazeCellCount);
      byte cx = mazeCells[(idx * 2 + 0)];
      byte cy = mazeCells[(idx * 2 + 1)];
      carveMaze(cx, cy);
    }
    orCell((byte)7, (byte)0, (byte)8);
  }
  
  void loadRoomTiles(byte tx, byte ty, byte room)
  {
    // Copies the room's 8x8 block into the map at tile (tx * 8, ty * 8); ty << 9 equals ty * 8
    // rows * 64 columns. Example: cell (2, 1) starts at index 512 + 16 = 528.
    short src = (short)(room * 64);
    short dst = (short)((ty << 9) + (tx << 3));
    for (byte row = 0; row < 8; row++)
    {
      for (byte col = 0; col < 8; col++) {
        tileMap[(dst + col)] = roomData[(src + col)];
      }
      src += 8;
      dst += 64;
    }
  }
  
  short scanIndex;
  
  void resetScan()
  {
    scanIndex = 0;
  }
  
  void spreadPush(short index, short delta, byte bitOffset, short strength)
  {
    // Marks up to four tiles beyond the fan with falling strengths 4, 3, 2, 1, stopping at the map
    // edge or a solid tile. Values are ORed into the field, so two fans reaching one tile combine
    // bitwise rather than add.
    while (strength > 0)
    {
      index += delta;
      if ((index < 0) || (index >= 4096)) {
        return;
      }
      short tile = (short)(tileMap[index] & 0xFF);
      if ((!isEmptyTile(tile)) && ((tileFlags[tile] & 0x40) != 0)) {
        return;
      }
      tilePush[index] |= strength << bitOffset;
      
      strength--;
    }
  }
  
  void scanFans(short cx, short cy)
  {
    // Each call continues at scanIndex and covers the next 64 map entries, so the 64 calls
    // buildLevel makes after resetScan visit all 4096 tiles once in index order. Ids 10, 12, 6 and
    // 7 push up, down, left and right.
    for (short i = 0; i < 64; i++)
    {
      short tile = (short)(tileMap[scanIndex] & 0xFF);
      if ((tile >= 6) && (tile <= 12))
      {
        if (tile == 10) {
          spreadPush(scanIndex, (short)-64, (byte)9, (short)4);
        }
        if (tile == 12) {
          spreadPush(scanIndex, (short)64, (byte)6, (short)4);
        }
        if (tile == 6) {
          spreadPush(scanIndex, (short)-1, (byte)3, (short)4);
        }
        if (tile == 7) {
          spreadPush(scanIndex, (short)1, (byte)0, (short)4);
        }
      }
      scanIndex++;
    }
  }
  
  void buildLevel(byte full, int seed)
  {
    // All rooms are placed before fans are scanned, because spreadPush reads tiles in neighbouring
    // rooms. With full 0 each cell also gets its score mark from the room code; a rebuild keeps
    // the loaded marks.
    clearBlinks();
    for (byte i = 0; i < 64; i++)
    {
      byte cx = mazeCells[(i * 2 + 0)];
      byte cy = mazeCells[(i * 2 + 1)];
      byte bucket = (byte)getCell(cx, cy);
      bucket = pickRoom(bucket);
      
      loadRoomTiles(cx, cy, bucket);
      if (full == 0) {
        setFlag(cx, cy, roomCode(bucket));
      }
    }
    long now = System.currentTimeMillis();
    resetScan();
    for (byte i = 0; i < 64; i++)
    {
      byte cx = mazeCells[(i * 2 + 0)];
      byte cy = mazeCells[(i * 2 + 1)];
      // Below difficulty 3 each cell's maze shape is drawn as it is processed; at 3 and above
      // every position gets atlas id 16 (source 0, 32) in processing order, so the layout is not
      // shown.
      if (difficulty < 3) {
        drawCell(cx, cy, (byte)0);
      } else {
        drawSprite(mazeImage, 56 + 8 * (byte)(i & 0x7), 143 + 8 * (byte)(i >> 3), 0, 32, 8, 8);
      }
      // A frame is pushed at most every 66 ms so the loading map fills in visibly.
      if (System.currentTimeMillis() > now + 66L)
      {
        flushFrame();
        now = System.currentTimeMillis();
      }
      scanFans(cx, cy);
      collectBlinks(cx, cy);
    }
  }
  
  void newLevel(byte full, int seed)
  {
    // Clears map, push strengths and corner cache; a fresh level (full 0) also clears the score
    // marks, while a rebuild keeps them.
    for (int i = 0; i < 4096; i++)
    {
      tileMap[i] = 0;
      tilePush[i] = 0;
      tileCache[i] = 0;
    }
    for (int i = 0; i < 64; i++)
    {
      cellFlags[i] = 0;
      if (full == 0) {
        cellMarks[i] = 0;
      }
    }
    drawLoadingScreen();
    // generateMaze and buildLevel draw from the shared generator that startLevel has just seeded,
    // which makes the level a function of the seed.
    generateMaze();
    buildLevel(full, seed);
  }
  
  short viewX = 0;
  short viewY = 0;
  
  void resetView()
  {
    viewY = viewX = 0;
  }
  
  void setView(short nx, short ny)
  {
    // The view is 88x104 world pixels, the screen at double scale, clamped inside the 512x512 map;
    // e.g. nx 450 becomes 424.
    if (nx < 0) {
      nx = 0;
    }
    if (ny < 0) {
      ny = 0;
    }
    if (nx + 88 > 512) {
      nx = (short)(512 - 88);
    }
    if (ny + 104 > 512) {
      ny = (short)(512 - 104);
    }
    viewX = nx;
    viewY = ny;
  }
  
  void followBall(short bx, short by)
  {
    int nx = viewX;
    int ny = viewY;
    // Scrolls only when the ball leaves the inner box 22..66 by 26..78 of the view, moving it just
    // enough to bring the ball back. Example: ball x 100 with viewX 20 sits at 80, so viewX
    // becomes 34.
    if (bx - viewX < 22) {
      nx = bx - 22;
    }
    if (bx - viewX > 66) {
      nx = bx - 66;
    }
    if (by - viewY < 26) {
      ny = by - 26;
    }
    if (by - viewY > 78) {
      ny = by - 78;
    }
    if ((nx != viewX) || (ny != viewY)) {
      setView((short)nx, (short)ny);
    }
  }
  
  /**
   * Frames until energy can drop again; while nonzero the alternate ball image is shown.
   */
  byte jumpCooldown;
  /**
   * Frames of flashing left; renderFrame draws white on odd values.
   */
  byte flashTimer;
  /**
   * Set to 32 by addScore and counted down each frame by stepGame.
   */
  byte pickupTimer;
  int score;
  
  void idleAction() {}
  
  void randomPickup()
  {
    // Draws 0..7: 0 and 1 call idleAction, 2 starts the flash, 3 adds energy, 4 to 6 add one point
    // and 7 matches no case.
    byte r = (byte)(nextRandom() & 0x7);
    switch (r)
    {
    case 0: 
    case 1: 
      idleAction();
      break;
    case 4: 
      addScore((short)1);
      break;
    case 5: 
      addScore((short)1);
      break;
    case 6: 
      addScore((short)1);
      break;
    case 3: 
      addEnergy();
      break;
    case 2: 
      setFlashTimer();
    }
  }
  
  void addScore(short amount)
  {
    score += amount;
    pickupTimer = 32;
  }
  
  short energy;
  
  void addEnergy()
  {
    // Adds 8, capped at 32: 20 becomes 28 and 28 becomes 32.
    energy = ((short)(32 >= energy + 8 ? energy + 8 : 32));
  }
  
  void setFlashTimer()
  {
    flashTimer = 32;
  }
  
  /**
   * Ball centre in whole world pixels, playerX and playerY divided by 256.
   */
  short pixelX;
  short pixelY;
  /**
   * Screen position of the ball image's top-left corner.
   */
  short ballX;
  short ballY;
  short ballFrame;
  
  // Position is in 1/256 pixel units
  void setPosition(int px, int py)
  {
    // Converts to whole pixels, scrolls the view, then places the ball image at double scale with
    // its centre on the ball. Example: pixel x 100 with viewX 34 draws at (100 - 34 - 3) * 2 =
    // 126.
    final int ballDrawSize = 2;
    playerX = px;
    playerY = py;
    pixelX = ((short)(playerX >> 8));
    pixelY = ((short)(playerY >> 8));
    followBall(pixelX, pixelY);
    int sx = pixelX - viewX;
    int sy = pixelY - viewY;
    sx -= 3;
    sy -= 3;
    ballX = ((short)(sx * ballDrawSize));
    ballY = ((short)(sy * ballDrawSize));
    ballFrame = ((short)(jumpCooldown == 0 ? 0 : 1));
  }
  
  /**
   * Ball centre in 1/256 pixel units; velX and velY are added once per physics substep in the same
   * units.
   */
  int playerX;
  int playerY;
  int velX;
  int velY;
  
  void spawnBall()
  {
    // Searches maze cell (0, 7) from tile column 0, row 56 downward, holding tile coordinates in
    // playerX and playerY meanwhile; past row 63 it goes back 8 rows in the next column. Example:
    // tile (0, 58) gives the pixel (3, 469).
    playerX = 0;
    playerY = 56;
    while (!isWalkable(tileAt((short)playerX, (short)playerY)))
    {
      playerY += 1;
      if (playerY >= 64)
      {
        playerY -= 8;
        playerX += 1;
      }
    }
    playerX = (3 + playerX * 8);
    playerY = (3 + playerY * 8 + 2);
    setPosition(playerX << 8, playerY << 8);
    velX = 0;
    velY = 0;
    energy = 32;
    jumpCooldown = 16;
    score = 0;
    flashTimer = 0;
    pickupTimer = 0;
  }
  
  /**
   * Set when a collision changed the velocity in the current substep; collideAt clears it before
   * each test.
   */
  boolean blocked = false;
  
  void endRound()
  {
    running = false;
  }
  
  void drainEnergy()
  {
    // Energy drops at most once per 16 frames, since the cooldown is set here and counted down
    // once per frame by stepGame; reaching 0 ends the round.
    if (jumpCooldown == 0)
    {
      jumpCooldown = 16;
      energy--;
      if (energy == 0) {
        endRound();
      }
    }
  }
  
  byte tileFlagsAt(short wx, short wy, short cx, short cy)
  {
    short tile = tileAt(cx, cy);
    return handleTile(wx, wy, cx, cy, tile);
  }
  
  byte collideAt(short wx, short wy)
  {
    // The ball covers wx - 3..wx + 3, at most two tiles per axis, so the 2x2 tiles from ((wx - 3)
    // / 8, (wy - 3) / 8) are tested and their bits ORed. Example: centre (20, 20) tests tiles (2,
    // 2) to (3, 3).
    byte cx0 = (byte)(wx - 3 >> 3);
    byte cy0 = (byte)(wy - 3 >> 3);
    blocked = false;
    byte bits = 0;
    bits |= tileFlagsAt(wx, wy, cx0, cy0);
    bits |= tileFlagsAt(wx, wy, (short)(cx0 + 1), cy0);
    bits |= tileFlagsAt(wx, wy, cx0, (short)(cy0 + 1));
    bits |= tileFlagsAt(wx, wy, (short)(cx0 + 1), (short)(cy0 + 1));
    
    return bits;
  }
  
  void stepPhysics()
  {
    // Tests the position one step ahead; a bounce leaves the ball where it was with its new
    // velocity, and only a free move applies gravity of 5 per substep and, below difficulty 3,
    // horizontal friction of 1 toward zero.
    int newX = playerX + velX;
    int newY = playerY + velY;
    byte bits = collideAt((short)(newX >> 8), (short)(newY >> 8));
    // A 0x10 tile stops the ball dead.
    if ((bits & 0x10) != 0)
    {
      velX = velY = 0;
    }
    if (!blocked) {
      setPosition(newX, newY);
    }
    if (blocked)
    {
      if ((bits & 0x20) == 0) {
        onEvent(1);
      }
    }
    else
    {
      velY += 5;
      if (difficulty < 3) {
        if (velX > 0) {
          velX = (velX - 1 >= 0 ? velX - 1 : 0);
        } else if (velX < 0) {
          velX = (velX + 1 <= 0 ? velX + 1 : 0);
        }
      }
    }
    if ((bits & 0x20) != 0)
    {
      drainEnergy();
      onEvent(2);
    }
    if ((bits & 0x4) != 0)
    {
      velX >>= 1;
      velY >>= 1;
    }
    // A 0x8 tile doubles the speed, but the doubling is undone when any component would exceed
    // 384; e.g. 250 becomes 500 and then 250 again.
    if ((bits & 0x8) != 0)
    {
      velX <<= 1;
      velY <<= 1;
      if ((velY < -384) || (velY > 384) || (velX < -384) || (velX > 384))
      {
        velX >>= 1;
        velY >>= 1;
      }
    }
    // Final clamp to 384, 1.5 px per substep, so a step never exceeds half the ball's 3 px radius.
    if (velX < -384) {
      velX = -384;
    } else if (velX > 384) {
      velX = 384;
    }
    if (velY < -384) {
      velY = -384;
    } else if (velY > 384) {
      velY = 384;
    }
  }
  
  void collectItem()
  {
    // The fan push comes from the tile under the ball centre and the score mark from its maze
    // cell, pixel / 64; the mark is cleared once taken, so each cell pays once per level.
    applyPush((short)(pixelX >> 3), (short)(pixelY >> 3));
    
    byte x = (byte)(pixelX >> 6);
    byte y = (byte)(pixelY >> 6);
    if ((x < 0) || (x >= 8) || (y < 0) || (y > 8)) {
      return;
    }
    byte value = getFlag(x, y);
    if (value != 0)
    {
      addScore((short)value);
      clearFlag(x, y);
    }
  }
  
  int tick;
  
  void stepGame()
  {
    // Three physics substeps per 66 ms frame, then the per-frame timers and one blink group.
    for (byte i = 0; i < 3; i++) {
      stepPhysics();
    }
    collectItem();
    if (jumpCooldown != 0) {
      jumpCooldown--;
    }
    if (pickupTimer != 0) {
      pickupTimer--;
    }
    if (flashTimer != 0) {
      flashTimer--;
    }
    // Passing x 512 means the ball has left through the right exit.
    if (pixelX > 512) {
      running = false;
    }
    applyBlinks((byte)(tick & 0x3F), (byte)(tick / 64 & 0x1));
    tick += 1;
  }
  
  int seed;
  
  void startLevel(byte full, int levelSeed)
  {
    // full 0 resets all round state before building; full 1 keeps position, score, timers and
    // marks, as used when a saved round is rebuilt.
    if (full == 0)
    {
      playerX = 0;
      playerY = 0;
      velX = velY = 0;
      score = 0;
      pixelX = pixelY = 0;
      energy = 0;
      jumpCooldown = pickupTimer = 0;
      flashTimer = 0;
      seed = 0;
      tick = 0;
    }
    showHint = false;
    
    int s = 0;
    // A levelSeed of 0 means a random seed; the seed is kept nonzero because restoreState reads a
    // nonzero seed as a level to rebuild.
    do
    {
      s = levelSeed != 0 ? levelSeed : nextRandom();
    } while (s == 0);
    seed = s;
    // Reseeding before newLevel makes the maze and rooms depend on the seed alone.
    random.setSeed(seed);
    newLevel(full, levelSeed);
    if (full == 0)
    {
      resetView();
      spawnBall();
      // A fresh level starts with no recorded tile changes.
      savedCount = 0;
    }
    phase = 1;
  }
  
  void finishRound()
  {
    phase = 0;
    newHighscore = updateHighscore();
  }
  
  byte[] cellFlags = new byte[64];
  
  int frameCounter = 0;
  
  void drawWorld()
  {
    // World tiles are 8 px but drawn from 16 px images, so the screen shows the world at twice its
    // size and view offsets are doubled. Tiles from the view's first one are drawn, 14 columns by
    // 16 rows, clamped to the map.
    frameCounter += 1;
    fillScreen(0);
    
    final int srcTileSize = 16;
    final int destTileSize = 8;
    
    short srcSX = ((short)(viewX * (srcTileSize / destTileSize)));
    short srcSY = ((short)(viewY * (srcTileSize / destTileSize)));
    
    short tileX = (short)(viewX / 8);
    short tileY = (short)(viewY / 8);
    final int viewW = 176 / srcTileSize + 1;
    final int viewH = 208 / srcTileSize + 1;
    short maxX = (short)(tileX + 2 + (viewW - 1));
    short maxY = (short)(tileY + 2 + (viewH - 1));
    if (maxX >= 64) {
      maxX = 63;
    }
    if (maxY >= 64) {
      maxY = 63;
    }
    for (short y = tileY; y <= maxY; y++)
    {
      short py = (short)(y * srcTileSize - srcSY);
      for (short x = tileX; x <= maxX; x++)
      {
        short px = (short)(x * srcTileSize - srcSX);
        
        short tile = tileAt(x, y);
        
        // The byte cast makes ids 128 and up negative, so the removed and switched-off value 128
        // is not drawn.
        byte id = (byte)tile;
        // The top two bits give the animation length as a power of two
        int anim = tile >> 14 & 0x3;
        if (id > 0)
        {
          // tileImages starts at id 1, hence the decrement, and the frame advances every second
          // frame. Example: anim 2 gives 4 frames; at frameCounter 6 the offset is 3 & 3 = 3, so
          // tileImages[id + 2] is drawn.
          byte shift = (byte)(id + (frameCounter >> 1 & (1 << anim) - 1));
          shift--;
          backGraphics.drawImage(tileImages[shift], px, py, Graphics.TOP | Graphics.LEFT);
        }
      }
    }
  }
  
  void drawHud()
  {
    drawWorld();
    
    // Ball first, then the energy bar at 2 px per unit (64 px when full) with the lost part
    // darker, the score right-aligned at the top edge, and the map overlay while UP is held.
    backGraphics.drawImage(ballFrame != 0 ? ballImageAlt : ballImage, ballX, ballY, Graphics.TOP | Graphics.LEFT);
    if (energy > 0)
    {
      int left = 2;
      int width = energy << 1;
      final int barHeight = 3;
      backGraphics.setColor(0x0000FF);
      backGraphics.fillRect(left, 0, width - 1, barHeight);
      if (width < 32 << 1)
      {
        int cutMin = left + width;
        int cutMax = left + (32 << 1);
        backGraphics.setColor(0x000040);
        backGraphics.fillRect(cutMin, 0, cutMax - 1 - cutMin, barHeight);
      }
    }
    drawText("" + score, 176, 0, 1);
    if (showHint) {
      drawMaze((byte)1);
    }
  }
  
  void clearWhite()
  {
    fillScreen(0xFFFFFF);
  }
  
  void renderFrame()
  {
    // Odd flash values draw a white frame, so the view alternates with white while the flash
    // lasts.
    if ((flashTimer & 0x1) != 0) {
      clearWhite();
    } else {
      drawHud();
    }
    flushFrame();
  }
  
  void readInput()
  {
    // Held keys change velocity by 16 per frame, 1/16 px per substep: left and right steer, down
    // pushes down. UP shows the map below difficulty 3, which playLevel treats as a pause, and
    // FIRE ends the round loop.
    byte keys = getKeys();
    clearActions();
    if ((keys & 0x4) != 0) {
      velX -= 16;
    }
    if ((keys & 0x8) != 0) {
      velX += 16;
    }
    if ((keys & 0x2) != 0) {
      velY += 16;
    }
    showHint = (((keys & 0x1) != 0) && (difficulty < 3));
    if ((keys & 0x10) != 0)
    {
      idleTicks = 0;
      running = false;
    }
  }
  
  Image goImageFor(byte variant)
  {
    if (variant == 0) {
      return goImage;
    }
    return goImageAlt;
  }
  
  void yieldFrame()
  {
    try
    {
      Thread.yield();
      Thread.sleep(1L);
    }
    catch (Exception ex) {}
  }
  
  void waitAndClear()
  {
    try
    {
      Thread.yield();
      Thread.sleep(1L);
      // Also discards queued presses, so keys pressed while waiting are not replayed by the menu.
      clearActions();
    }
    catch (Exception ex) {}
  }
  
  void showGameOver(byte variant)
  {
    // Variant 1 is the escape screen and 0 the out-of-energy one; the Highscore label goes to the
    // bottom edge for 0 and the top for 1.
    finishRound();
    
    fillScreen(0);
    backGraphics.drawImage(goImageFor(variant), 88, 104, Graphics.HCENTER | Graphics.VCENTER);
    if (newHighscore) {
      drawText("Highscore", 88, variant == 0 ? 198 : 0, 0);
    }
    flushFrame();
    
    waitForKeyRelease();
  }
  
  static byte resultCode = -1;
  static byte menuResult = 0;
  
  String[] mainMenuItems = { "Continue", "Restart", "New game", "Highscore", "Help", "Exit" };
  /**
   * Rebuilt by refreshScoreLabels from scorePrefixes and levelScores each time the highscore menu
   * opens.
   */
  String[] levelMenuItems = { "train 00000", "easy  00000", "norm  00000", "hard  00000" };
  String[] scorePrefixes = { "train ", "easy  ", "norm  ", "hard  " };
  String[] difficultyMenuItems = { "Training", "Easy", "Normal", "Hard", "Back" };
  String[] currentMenu;
  byte menuSize;
  /**
   * 0 main menu, 1 highscores, 2 difficulty choice.
   */
  byte menuType;
  byte menuSelection;
  /**
   * True when a round can be continued; playLevel's result sets it, and saveGame stores the whole
   * round only while it holds.
   */
  boolean hasSave = false;
  short idleTicks = 0;
  boolean newHighscore = false;
  byte[] cellMarks = new byte[64];
  byte difficulty = 0;
  short savedCount = 0;
  
  // Returns 1 when the round was left with energy remaining
  byte playLevel(byte full, int seed)
  {
    // full 1 continues the level in memory; full 0 builds a new one from seed, 0 meaning random.
    // Returns 1 when the loop ended with energy left and the ball not out, as after FIRE, hiding
    // the canvas or a stop; escaping or running out of energy shows a game-over screen and returns
    // 0.
    final long frameMs = 66L;
    
    resultCode = -1;
    menuResult = 0;
    
    running = true;
    if (full == 0) {
      startLevel(full, seed);
    }
    while ((!stopRequested) && (running))
    {
      long frameStart = System.currentTimeMillis();
      
      renderFrame();
      
      readInput();
      if (!showHint) {
        stepGame();
      }
      // Waits out the rest of the frame so frames keep a 66 ms pace.
      waitUntil(frameStart + frameMs);
    }
    if (pixelX >= 512)
    {
      showGameOver((byte)1);
    }
    else
    {
      if (energy > 0) {
        return 1;
      }
      showGameOver((byte)0);
    }
    return 0;
  }
  
  /**
   * Zeroes the cell's cache and writes the neighbours' raw masks without bit 0x80, so computeWalls
   * recomputes all five on their next use and corners exposed by the removal come back.
   */
  void clearCellNeighbor(byte cx, byte cy)
  {
    tileCache[((cy << 6) + cx)] = 0;
    if (cx > 0) {
      tileCache[((cy << 6) + cx - 1)] = wallMaskAt((short)((cy << 6) + cx - 1));
    }
    if (cx < 63) {
      tileCache[((cy << 6) + cx + 1)] = wallMaskAt((short)((cy << 6) + cx + 1));
    }
    if (cy > 0) {
      tileCache[((cy - 1 << 6) + cx)] = wallMaskAt((short)((cy - 1 << 6) + cx));
    }
    if (cy < 63) {
      tileCache[((cy + 1 << 6) + cx)] = wallMaskAt((short)((cy + 1 << 6) + cx));
    }
  }
  
  // Changes a map tile and records the change so it can be restored from a save
  void setTileCell(byte cx, byte cy, short tile)
  {
    // A cell already recorded has its entry overwritten, so each cell appears once however often
    // it changes. Only the low byte is stored; 128 is kept as -128, which has the same low byte.
    for (short i = 0; i < savedCount; i++) {
      if ((cx == savedCols[i]) && (cy == savedRows[i]))
      {
        savedTiles[i] = ((byte)tile);
        setMap((short)cx, (short)cy, tile);
        if ((tile & 0xFF) == 128) {
          clearCellNeighbor(cx, cy);
        }
        return;
      }
    }
    savedCols[savedCount] = cx;
    savedRows[savedCount] = cy;
    savedTiles[savedCount] = ((byte)tile);
    savedCount++;
    
    setMap((short)cx, (short)cy, tile);
    if ((tile & 0xFF) == 128) {
      clearCellNeighbor(cx, cy);
    }
  }
  
  void restoreState()
  {
    // Runs after readState: a nonzero seed rebuilds the saved maze with full 1, keeping the loaded
    // position, score and marks, then replays every recorded change on top.
    byte full = (byte)(seed != 0 ? 1 : 0);
    startLevel(full, seed);
    for (int i = 0; i < savedCount; i++)
    {
      byte cx = savedCols[i];
      byte cy = savedRows[i];
      byte tile = savedTiles[i];
      setMap((short)cx, (short)cy, tile);
      if ((tile & 0xFF) == 128) {
        clearCellNeighbor(cx, cy);
      }
    }
  }
  
  void refreshScoreLabels()
  {
    // Pads each score with leading zeros to at least 4 digits: 37 shows as "easy  0037".
    for (byte i = 0; i < 4; i++)
    {
      String score = "" + levelScores[i];
      while (score.length() < 4) {
        score = "0" + score;
      }
      levelMenuItems[i] = (scorePrefixes[i] + score);
    }
  }
  
  void setMenu(int type)
  {
    // The highscore and difficulty menus open with the current difficulty selected.
    menuType = ((byte)type);
    switch (type)
    {
    case 0: 
      currentMenu = mainMenuItems;
      menuSize = 6;
      menuType = 0;
      break;
    case 1: 
      refreshScoreLabels();
      currentMenu = levelMenuItems;
      menuSize = 4;
      menuSelection = difficulty;
      break;
    case 2: 
      currentMenu = difficultyMenuItems;
      menuSize = 5;
      menuSelection = difficulty;
    }
  }
  
  Form helpForm = null;
  
  void showHelp()
  {
    if (helpForm == null)
    {
      helpForm = new Form("Help");
      helpForm.append(new StringItem("", "Welcome to TrappedBall\n\nYour goal is to escape from the maze!\nPress LEFT and RIGHT to move, and press DOWN to adjust the bouncing.\nPressing UP will show the map.\nTo go to the menu, press FIRE.\n\nGood luck!"));
      
      helpForm.addCommand(new Command("OK", Command.OK, 1));
      helpForm.setCommandListener(new CommandListener()
      {
        public void commandAction(Command cmd, Displayable d)
        {
          // OK switches the display back to the game canvas.
          midlet.showScreen(midlet.gameCanvas);
        }
      });
    }
    midlet.showScreen(helpForm);
  }
  
  void drawMenuItems(int first, int count, int selected, int y)
  {
    // Spreads count atlas rows evenly from y down to the bottom edge, the gap being the free
    // height over count - 1. Example: y 100 and itemHeight 16 with 4 items give 92 / 3 = 30 px.
    // The selected row is taken from column 1 and flanked by arrows.
    int offY = y;
    y = 208 - y - itemHeight;
    
    int space = y / (count - 1);
    
    int x = (176 - itemWidth) / 2;
    y = offY;
    for (int item = 0; item < count; item++)
    {
      int sel = first + item;
      
      int u = sel == selected ? itemWidth : 0;
      drawSprite(itemsImage, x, y, u, sel * itemHeight, itemWidth, itemHeight);
      if (sel == selected)
      {
        backGraphics.drawImage(arrowLeft, x - arrowLeft.getWidth() - 8, y, Graphics.TOP | Graphics.LEFT);
        
        backGraphics.drawImage(arrowRight, x + itemWidth + 8, y, Graphics.TOP | Graphics.LEFT);
      }
      y += space;
    }
  }
  
  void runMainMenu()
  {
    // Loops in 66 ms frames until Exit returns or a stop is requested; rounds are played from
    // inside this loop and come back to it.
    setMenu(0);
    
    // logoX starts centred and swingTop doubles as the swing amplitude, raised to at least 4; an
    // amplitude of 40 at sine 128 shifts the logo by 20 px.
    short swingTop = (short)((176 - logoTopImage.getWidth()) / 2);
    short swingBottom = (short)((176 - logoBottomImage.getWidth()) / 2);
    short logoX = swingTop;
    short logoXBottom = swingBottom;
    byte phase = 0;
    int y = 2;
    short topY = (short)(y + logoTopImage.getHeight() + 2);
    short bottomY = (short)(topY + logoBottomImage.getHeight() + 2);
    
    idleTicks = 0;
    // Without a save the cursor starts on New game, index 2.
    menuSelection = ((byte)(!hasSave ? 2 : 0));
    if (swingTop < 4) {
      swingTop = 4;
    }
    long now = System.currentTimeMillis();
    while (!stopRequested)
    {
      // Both logo halves swing sideways in opposite directions
      short topX = (short)(logoX + (swingTop * sineAt(phase) >> 8));
      short bottomX = (short)(logoXBottom - (swingBottom * sineAt(phase) >> 8));
      
      drawBackground();
      backGraphics.drawImage(logoTopImage, topX, y, Graphics.TOP | Graphics.LEFT);
      
      backGraphics.drawImage(logoBottomImage, bottomX, topY, Graphics.TOP | Graphics.LEFT);
      
      phase++;
      
      // Without a saved game the main menu hides "Continue" and "Restart"
      byte first = (byte)((!hasSave) && (menuType == 0) ? 2 : 0);
      byte count = (byte)(menuSize - first);
      // The highscore menu is drawn as text, the other two from the items atlas.
      if (currentMenu == levelMenuItems)
      {
        short itemY = (short)(bottomY + 16);
        short space = (short)((208 - bottomY - 32) / count);
        short off = (short)((arrowLeft.getHeight() - 10) / 2);
        for (byte item = first; item < menuSize; item++)
        {
          int x = (176 - 10 * currentMenu[item].length()) / 2;
          int l = (176 + 10 * currentMenu[item].length()) / 2;
          drawText(currentMenu[item], x, itemY, -1);
          if (item == menuSelection)
          {
            backGraphics.drawImage(arrowLeft, x - arrowLeft.getWidth() - 8, itemY - off, Graphics.TOP | Graphics.LEFT);
            
            backGraphics.drawImage(arrowRight, l + 8, itemY - off, Graphics.TOP | Graphics.LEFT);
          }
          itemY += space;
        }
      }
      else if (currentMenu == mainMenuItems)
      {
        drawMenuItems(first, count, menuSelection, bottomY + 16);
      }
      else if (currentMenu == difficultyMenuItems)
      {
        drawMenuItems(6, count, 6 + menuSelection, bottomY + 16);
      }
      flushFrame();
      waitUntil(now + 66L);
      now = System.currentTimeMillis();
      
      // Handles each queued press: UP and DOWN move the cursor, FIRE acts on the selected entry.
      for (int i = 0; i < actionCount; i++)
      {
        int key = actionQueue[i];
        if (key == 1)
        {
          // Without a save the main menu cannot move above index 2, since Continue and Restart are
          // hidden.
          if (((hasSave) || (menuType != 0)) && (menuSelection > 0))
          {
            menuSelection--;
            onEvent(0);
          }
          else if ((!hasSave) && (menuType == 0) && (menuSelection > 2))
          {
            menuSelection--;
            onEvent(0);
          }
          idleTicks = 0;
        }
        else if (key == 2)
        {
          if (menuSelection < menuSize - 1)
          {
            menuSelection++;
            onEvent(0);
          }
          idleTicks = 0;
        }
        else if (key == 16)
        {
          onEvent(0);
          // Waits for FIRE to be released so it does not end a round that may start next.
          while ((!stopRequested) && (getKeys() != 0)) {
            waitAndClear();
          }
          idleTicks = 0;
          
          if (menuType == 0)
          {
            switch (menuSelection)
            {
            case 5: 
              return;
            case 0: 
              // Continue resumes the level in memory and Restart rebuilds the current seed from
              // scratch; a round that did not leave a save moves the cursor to New game.
              hasSave = playLevel((byte)1, 0) == 1;
              if (!hasSave) {
                menuSelection = 2;
              }
              break;
            case 1: 
              hasSave = playLevel((byte)0, seed) == 1;
              if (!hasSave) {
                menuSelection = 2;
              }
              break;
            case 3: 
              setMenu(1);
              menuSelection = difficulty;
              break;
            case 2: 
              setMenu(2);
              break;
            case 4: 
              showHelp();
              break;
            }
          }
          else if (menuType == 1)
          {
            setMenu(0);
            menuSelection = 3;
          }
          else if (menuType == 2)
          {
            if (menuSelection == menuSize - 1)
            {
              setMenu(0);
              menuSelection = 2;
            }
            else
            {
              // Starting over with a round pending first records that round's score for its
              // difficulty.
              if (hasSave) {
                finishRound();
              }
              difficulty = menuSelection;
              setMenu(0);
              hasSave = playLevel((byte)0, 0) == 1;
              menuSelection = ((byte)(!hasSave ? 2 : 0));
            }
          }
        }
      }
      clearActions();
    }
  }
  
  void runIntro()
  {
    fillScreen(0);
    // The top logo slides down one pixel per frame from above the screen to y 0 while the bottom
    // one rises until it rests on the bottom edge; any held key ends the intro, then the loop
    // waits for its release.
    short y = (short)(-logoTopImage.getHeight());
    short topY = 208;
    long now = System.currentTimeMillis();
    while (!stopRequested)
    {
      fillScreen(0);
      backGraphics.drawImage(logoImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
      
      backGraphics.drawImage(logoTopImage, 88, y, Graphics.HCENTER | Graphics.TOP);
      
      backGraphics.drawImage(logoBottomImage, 88, topY, Graphics.HCENTER | Graphics.TOP);
      
      flushFrame();
      waitUntil(now + 66L);
      now = System.currentTimeMillis();
      if (y < 0) {
        y++;
      }
      if (topY > 208 - logoBottomImage.getHeight()) {
        topY--;
      }
      clearActions();
      if (getKeys() != 0) {
        break;
      }
    }
    while ((!stopRequested) && (getKeys() != 0)) {
      waitAndClear();
    }
  }
  
  void readState(DataInputStream in)
    throws Exception
  {
    // Fields are read in exactly the order writeState writes them; a change to one must be made to
    // the other, or every later field is misread.
    playerX = in.readInt();
    playerY = in.readInt();
    velX = in.readInt();
    velY = in.readInt();
    score = in.readInt();
    
    pixelX = in.readShort();
    pixelY = in.readShort();
    energy = in.readShort();
    
    jumpCooldown = in.readByte();
    flashTimer = in.readByte();
    pickupTimer = in.readByte();
    
    seed = in.readInt();
    tick = in.readInt();
    
    readInts(in, levelScores, 0, 4);
    
    // All 256 slots are stored regardless of savedCount.
    readBytes(in, savedCols, 0, 256);
    readBytes(in, savedRows, 0, 256);
    readBytes(in, savedTiles, 0, 256);
    savedCount = in.readShort();
    
    readBytes(in, cellMarks, 0, 64);
    
    difficulty = in.readByte();
  }
  
  void writeState(DataOutputStream out)
    throws Exception
  {
    // Stores what restoreState needs: ball state, the seed that rebuilds the map, the tile changes
    // and the cell marks, with the highscores in between.
    out.writeInt(playerX);
    out.writeInt(playerY);
    out.writeInt(velX);
    out.writeInt(velY);
    out.writeInt(score);
    
    out.writeShort(pixelX);
    out.writeShort(pixelY);
    out.writeShort(energy);
    
    out.writeByte(jumpCooldown);
    out.writeByte(flashTimer);
    out.writeByte(pickupTimer);
    
    out.writeInt(seed);
    out.writeInt(tick);
    
    writeInts(out, levelScores, 0, 4);
    
    writeBytes(out, savedCols, 0, 256);
    writeBytes(out, savedRows, 0, 256);
    writeBytes(out, savedTiles, 0, 256);
    out.writeShort(savedCount);
    
    writeBytes(out, cellMarks, 0, 64);
    
    out.writeByte(difficulty);
  }
  
  /**
   * Best score per difficulty, indexed 0..3.
   */
  int[] levelScores = new int[4];
  
  /**
   * Tile changes made during play, by column, row and low byte; the first savedCount entries are
   * in use.
   */
  byte[] savedCols = new byte[256];
  byte[] savedRows = new byte[256];
  byte[] savedTiles = new byte[256];
  
  /**
   * Corner masks from computeWalls per map tile; bit 0x80 marks a valid entry.
   */
  byte[] tileCache = new byte[4096];
  
  byte phase = 0;
  /**
   * Cleared to end the current round loop; playLevel sets it before each round.
   */
  boolean running = true;
  /**
   * True while UP shows the map; the round is not stepped meanwhile.
   */
  boolean showHint = false;
}
