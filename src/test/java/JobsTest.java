/*
 * Drives the whole game as a player would, on GameMidlet launched under the headless emulator that
 * Phone sets up. Each test launches, with a fresh record store unless it passes true. It presses
 * keys through the host display, each followed by a 250 ms pause, and polls canvas fields with
 * Phone.waitFor, which fails after 15 s, before it asserts. Phone keeps the MIDlet and canvas in
 * static fields, and each launch ends the MIDlet still running. leftRound gives several tests a
 * kept round to continue, restart or save.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The jobs of ../shared/JOBS.md, played on GameMidlet as MicroEmulator runs it. */
public class JobsTest
{
  @Test
  public void launchShowsTheSplashWhileTheAssetsLoadAndAKeySkipsIt() throws Exception
  {
    // A fresh memory record store means no save or highscore from earlier tests can show up.
    TrappedBallsCanvas c = Phone.launch(false);
    // The host shows a screen set with setCurrent on its event thread.
    Phone.waitFor("canvas", () -> Phone.current() == c);
    // Assets are checked only once loading has gone false, since they load while the splash is up.
    Phone.waitFor("assets", () -> !c.loading);
    assertTrue("splash still up", c.introPending);
    assertNotNull(c.splashImage);
    for (int i = 0; i < 128; i++) {
      assertNotNull("tile " + i, c.tileImages[i]);
    }
    assertNotNull(c.goImageAlt);
    assertEquals(1, c.roomData[0] & 0xFF);
    // FIRE while the splash shows drops splashImage.
    Phone.key(Phone.FIRE);
    Phone.waitFor("splash end", () -> c.splashImage == null);
  }

  @Test
  public void introWaitsForAKeyThenShowsTheMainMenu() throws Exception
  {
    TrappedBallsCanvas c = Phone.launch(false);
    Phone.waitFor("assets", () -> !c.loading);
    // The first FIRE only ends the splash; after a second with no key the menu is still null, so
    // the intro waits for a key rather than for time.
    Phone.key(Phone.FIRE);
    Thread.sleep(1000);
    assertNull("intro still running", c.currentMenu);
    Phone.key(Phone.FIRE);
    Phone.waitFor("main menu", () -> c.currentMenu == c.mainMenuItems);
  }

  @Test
  public void mainMenuMovesBetweenItemsAndHidesContinueAndRestartWithoutASave() throws Exception
  {
    TrappedBallsCanvas c = Phone.toMenu(false);
    assertFalse(c.hasSave);
    // With no save the selection starts on item 2, and UP cannot go above it because items 0 and 1
    // are hidden.
    assertEquals(2, c.menuSelection);
    Phone.key(Phone.UP);
    assertEquals(2, c.menuSelection);
    // Five DOWN presses from item 2 stop on item 5, so the selection is clamped at the last item.
    for (int i = 0; i < 5; i++) {
      Phone.key(Phone.DOWN);
    }
    assertEquals(5, c.menuSelection);
    Phone.key(Phone.UP);
    assertEquals(4, c.menuSelection);
  }

  @Test
  public void newGameOffersTheDifficultiesAndStartsARoundOnAFreshMaze() throws Exception
  {
    TrappedBallsCanvas c = Phone.toMenu(false);
    Phone.pick(c, 2);
    assertSame(c.difficultyMenuItems, c.currentMenu);
    // Item 4 of the difficulty list leads back to the main menu with New game selected again.
    Phone.pick(c, 4);
    assertSame(c.mainMenuItems, c.currentMenu);
    assertEquals(2, c.menuSelection);
    Phone.newGame(c, 1);
    assertEquals(1, c.difficulty);
    assertNotEquals(0, c.seed);
    for (int i = 0; i < 64; i++) {
      assertNotEquals("cell " + i, 0, c.cellFlags[i]);
    }
    // Cells are 64 pixels wide, so x below 64 is column 0 and y from 448 (7 * 64) up is row 7.
    assertTrue("spawned bottom left", c.pixelX < 64 && c.pixelY >= 448);
  }

  @Test
  public void playingSteersTheBallScoresTheCellAndShowsTheMap() throws Exception
  {
    TrappedBallsCanvas c = Phone.toMenu(false);
    Phone.newGame(c, 0);
    int x = c.pixelX;
    Phone.hold(Phone.RIGHT);
    Phone.waitFor("ball moves right", () -> c.pixelX > x + 10);
    Phone.release(Phone.RIGHT);
    // Moving out of the spawn cell has already scored it and cleared its flag, and energy stays at
    // the full 32.
    assertTrue("start cell scored", c.score > 0);
    assertEquals(0, c.getFlag((byte)0, (byte)7));
    assertEquals(32, c.energy);
    Phone.hold(Phone.UP);
    assertTrue(c.showHint);
    // While UP is held the hint shows and the ball's position does not change over 300 ms.
    int frozen = c.playerX;
    Thread.sleep(300);
    assertEquals(frozen, c.playerX);
    Phone.release(Phone.UP);
    assertFalse(c.showHint);
  }

  /** Starts a round, steers the ball right a little and leaves it with FIRE. */
  static TrappedBallsCanvas leftRound(int difficulty) throws Exception
  {
    TrappedBallsCanvas c = Phone.toMenu(false);
    Phone.newGame(c, difficulty);
    Phone.hold(Phone.RIGHT);
    // Moving past x 30 lets later tests tell a resumed round from one back at the spawn, which is
    // below x 20.
    Phone.waitFor("ball moves right", () -> c.pixelX > 30);
    Phone.release(Phone.RIGHT);
    Phone.key(Phone.FIRE);
    Phone.waitFor("menu", () -> !c.running);
    return c;
  }

  @Test
  public void fireLeavesTheRoundKeptAndContinueAndRestartAppear() throws Exception
  {
    TrappedBallsCanvas c = leftRound(0);
    assertTrue(c.hasSave);
    // With a save kept, the selection starts on Continue, and DOWN reaching item 1 shows Restart
    // is listed.
    assertEquals(0, c.menuSelection);
    Phone.key(Phone.DOWN);
    assertEquals(1, c.menuSelection);
  }

  @Test
  public void continueResumesTheKeptRound() throws Exception
  {
    TrappedBallsCanvas c = leftRound(0);
    int seed = c.seed, score = c.score, x = c.pixelX;
    Phone.pick(c, 0);
    Phone.waitFor("round", () -> c.running);
    assertEquals(seed, c.seed);
    // A small drift is allowed, since a few frames may run before the check.
    assertTrue("resumed where left", Math.abs(c.pixelX - x) < 20 && c.score >= score);
  }

  @Test
  public void restartPlaysTheKeptMazeAgainFromTheSpawn() throws Exception
  {
    TrappedBallsCanvas c = leftRound(0);
    // The cells are copied before Restart so the maze can be compared afterwards.
    byte[] cells = c.cellFlags.clone();
    int seed = c.seed;
    Phone.pick(c, 1);
    Phone.waitFor("round", () -> c.running);
    assertEquals(seed, c.seed);
    assertArrayEquals(cells, c.cellFlags);
    assertTrue("back at the spawn", c.pixelX < 20);
  }

  @Test
  public void leavingThroughTheExitShowsTheEscapeScreenWithHighscore() throws Exception
  {
    TrappedBallsCanvas c = leftRound(0);
    // The ball is carried to the top-right room, by its right opening.
    c.setPosition(500 << 8, 50 << 8);
    c.velX = c.velY = 0;
    Phone.pick(c, 0);
    Phone.hold(Phone.RIGHT);
    // Both end screens stop the round with phase 0, so x at or beyond 512 is what marks this as
    // the escape rather than game over.
    Phone.waitFor("escape screen", () -> !c.running && c.phase == 0);
    Phone.release(Phone.RIGHT);
    assertTrue(c.pixelX >= 512);
    assertTrue(c.newHighscore);
    assertEquals(c.score, c.levelScores[0]);
    Phone.key(Phone.FIRE);
    // Leaving the end screen returns to New game with no round kept.
    Phone.waitFor("menu", () -> c.menuSelection == 2);
    assertFalse(c.hasSave);
    // With no round kept, the highscore still outlives Exit and the next launch.
    int best = c.score;
    Phone.pick(c, 5);
    Phone.waitFor("exit", () -> c.stopRequested);
    // Relaunching with the same store shows the training highscore was written before Exit ended
    // the MIDlet.
    assertEquals(best, Phone.toMenu(true).levelScores[0]);
  }

  @Test
  public void energyRunDownOnHazardsEndsTheRoundOnTheGameOverScreen() throws Exception
  {
    TrappedBallsCanvas c = leftRound(0);
    c.energy = 1;
    // setMap takes tile coordinates (pixel >> 3), so this puts tile 24, a hazard, under the ball,
    // which has only 1 energy left.
    c.setMap((short)(c.pixelX >> 3), (short)(c.pixelY >> 3), (short)24);
    Phone.pick(c, 0);
    Phone.waitFor("game over", () -> !c.running && c.phase == 0);
    assertEquals(0, c.energy);
    assertTrue(c.pixelX < 512);
    Phone.key(Phone.FIRE);
    Phone.waitFor("menu", () -> c.menuSelection == 2);
    assertFalse(c.hasSave);
  }

  @Test
  public void highscoreListsTheBestScoreOfEachDifficulty() throws Exception
  {
    TrappedBallsCanvas c = Phone.toMenu(false);
    // Scores are set directly; each row is the difficulty name padded to six characters and the
    // score zero-padded to four digits.
    c.levelScores[0] = 5;
    c.levelScores[2] = 123;
    Phone.pick(c, 3);
    assertSame(c.levelMenuItems, c.currentMenu);
    assertEquals("train 0005", c.levelMenuItems[0]);
    assertEquals("easy  0000", c.levelMenuItems[1]);
    assertEquals("norm  0123", c.levelMenuItems[2]);
    Phone.key(Phone.FIRE);
    assertSame(c.mainMenuItems, c.currentMenu);
    // FIRE leaves the list with Highscore, item 3, still selected.
    assertEquals(3, c.menuSelection);
  }

  @Test
  public void helpShowsItsTextAndOkReturnsToTheCanvas() throws Exception
  {
    TrappedBallsCanvas c = Phone.toMenu(false);
    Phone.pick(c, 4);
    Phone.waitFor("help", () -> Phone.current() instanceof Form);
    Form help = (Form)Phone.current();
    assertEquals("Help", help.getTitle());
    assertTrue(((StringItem)help.get(0)).getText().contains("escape from the maze"));
    // The help screen's commands are read through reflection, and the first one must be OK.
    java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
    commands.setAccessible(true);
    Command ok = (Command)((java.util.Vector)commands.invoke(help)).elementAt(0);
    assertEquals("OK", ok.getLabel());
    // Choosing OK through the display access acts as the user picking the command.
    Phone.access().getDisplayAccess().commandAction(ok, help);
    Phone.waitFor("canvas", () -> Phone.current() == c);
  }

  @Test
  public void exitSavesAndEndsTheMidlet() throws Exception
  {
    TrappedBallsCanvas c = Phone.toMenu(false);
    // The thread is taken before Exit so the test can wait for it to end.
    Thread thread = c.gameThread;
    Phone.pick(c, 5);
    thread.join(5000);
    assertFalse(thread.isAlive());
    assertTrue(c.stopRequested);
    // Opening without create fails if Exit wrote no store.
    RecordStore store = RecordStore.openRecordStore(TrappedBallsCanvas.saveName, false);
    assertEquals(1, store.getNumRecords());
  }

  @Test
  public void theSavedRoundIsRebuiltOnTheNextLaunchAndContinues() throws Exception
  {
    TrappedBallsCanvas c = leftRound(2);
    // A changed tile and a highscore on difficulty 3 must survive the save, so the map cannot just
    // be rebuilt from the seed.
    c.setTileCell((byte)5, (byte)60, (short)112);
    short[] map = c.tileMap.clone();
    c.levelScores[3] = 77;
    int x = c.pixelX, seed = c.seed;
    Phone.pick(c, 5);
    Phone.waitFor("exit", () -> c.stopRequested);

    // true keeps the memory store, as a new process on the same phone would.
    TrappedBallsCanvas d = Phone.toMenu(true);
    assertNotSame(c, d);
    assertTrue(d.hasSave);
    assertEquals(seed, d.seed);
    assertEquals(2, d.difficulty);
    assertEquals(77, d.levelScores[3]);
    assertArrayEquals(map, d.tileMap);
    assertEquals(0, d.menuSelection);
    Phone.key(Phone.FIRE);
    Phone.waitFor("round", () -> d.running);
    assertTrue("resumed where left", Math.abs(d.pixelX - x) < 20);
  }

  @Test
  public void pauseOrAnotherScreenEndsTheRoundLoopAndStartAppShowsTheCanvas() throws Exception
  {
    TrappedBallsCanvas c = Phone.toMenu(false);
    Phone.newGame(c, 0);
    // Pausing ends the round loop but keeps the round, and startApp brings the canvas back.
    Phone.access().pauseApp();
    Phone.waitFor("menu", () -> !c.running && c.hasSave);
    Phone.access().startApp();
    Phone.waitFor("canvas", () -> Phone.current() == c);
    Phone.pick(c, 0);
    Phone.waitFor("round", () -> c.running);
    // Showing any other screen ends the round in the same way.
    c.midlet.showScreen(new Form("other"));
    Phone.waitFor("menu", () -> !c.running && c.hasSave);
    Phone.access().startApp();
    Phone.waitFor("canvas", () -> Phone.current() == c);
  }
}
