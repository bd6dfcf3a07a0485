/*
 * Checks the rules the jobs rest on by calling the canvas's level, physics, collision and save
 * methods directly, with no game thread stepping it. A second TrappedBallsCanvas is built once
 * over the launched MIDlet and shared by every test. Each test therefore first sets difficulty and
 * calls startLevel, or emptyMap, before it reads any state. hitFromBelow reproduces one upward
 * collision, and Bot plays a whole level through the same physics.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, run on a canvas of the launched MIDlet with the shipped resources. */
public class RulesTest
{
  /**
   * Shared by all tests: state left by one test carries into the next, so each test sets up what
   * it reads.
   */
  static TrappedBallsCanvas c;

  @BeforeClass
  public static void loadCanvas() throws Exception
  {
    Phone.launch(false);
    // A canvas of its own, beside the MIDlet's, so stepping it cannot disturb the MIDlet's game
    // thread.
    c = new TrappedBallsCanvas(Phone.midlet);
    c.createBuffer();
    c.loadAssets();
  }

  static int exits(int room)
  {
    // RoomTable holds two entries per room: the one at room * 2 is the level compared with the
    // difficulty and cellMarks, and the one at room * 2 + 1 holds the exit bits.
    return RoomTable.table[room * 2 + 1];
  }

  /** An empty map, with the ball at rest at the pixel. */
  static void emptyMap(int x, int y)
  {
    c.startLevel((byte)0, 1);
    // 4096 tiles are the 64 by 64 tiles of 8 pixels that cover the 512-pixel maze.
    for (int i = 0; i < 4096; i++)
    {
      c.tileMap[i] = 0;
      c.tileCache[i] = 0;
      c.tilePush[i] = 0;
    }
    c.clearBlinks();
    java.util.Arrays.fill(c.cellMarks, (byte)0);
    c.setPosition(x << 8, y << 8);
    c.velX = c.velY = 0;
  }

  @Test
  public void theMazeReachesAllCellsWithPassagesThatAgreeAndItsSeedRebuildsIt()
  {
    c.difficulty = 0;
    c.startLevel((byte)0, 4242);
    int passages = 0;
    for (int y = 0; y < 8; y++) {
      for (int x = 0; x < 8; x++) {
        for (int d = 0; d < 4; d++)
        {
          if ((c.getCell((byte)x, (byte)y) & 1 << d) == 0) {
            continue;
          }
          passages++;
          int nx = x + TrappedBallsCanvas.dirDx[d], ny = y + TrappedBallsCanvas.dirDy[d];
          // The only passages leaving the grid are the left side (d 2) of bottom-left cell 0,7 and
          // the right side (d 3) of top-right cell 7,0.
          if (nx < 0 || ny < 0 || nx > 7 || ny > 7) {
            assertTrue("opening out at " + x + "," + y, x == 0 && y == 7 && d == 2 || x == 7 && y == 0 && d == 3);
          } else {
            // d ^ 1 swaps up with down and left with right, so the neighbour must open back
            // towards this cell.
            assertNotEquals("passage back", 0, c.getCell((byte)nx, (byte)ny) & 1 << (d ^ 1));
          }
        }
      }
    }
    // A tree over 64 cells has 63 passages, each seen from both sides, plus the entrance and exit.
    assertEquals(63 * 2 + 2, passages);
    byte[] cells = c.cellFlags.clone();
    short[] map = c.tileMap.clone();
    // The same seed must give the same cells and tiles.
    c.startLevel((byte)0, 4242);
    assertArrayEquals(cells, c.cellFlags);
    assertArrayEquals(map, c.tileMap);
  }

  @Test
  public void eachRoomOpensOnItsExitsAndIsPlacedOnAMatchingCellOfTheDifficulty()
  {
    for (int room = 0; room < 64; room++)
    {
      // The middle tile of each side of an 8 by 8 room, in top, bottom, left and right order to
      // match the exit bits; it is tile 0 exactly when that side has an exit.
      int[][] openings = { { 3, 0 }, { 3, 7 }, { 0, 3 }, { 7, 3 } };
      for (int d = 0; d < 4; d++)
      {
        int id = c.roomData[room * 64 + openings[d][1] * 8 + openings[d][0]] & 0xFF;
        assertEquals("room " + room + " side " + d, (exits(room) & 1 << d) != 0, id == 0);
      }
    }
    for (int difficulty = 0; difficulty < 4; difficulty += 3)
    {
      c.difficulty = (byte)difficulty;
      c.startLevel((byte)0, 99);
      for (int cell = 0; cell < 64; cell++)
      {
        boolean placed = false;
        for (int room = 0; room < 64 && !placed; room++)
        {
          // A room fits when its exits equal the cell's, its level is at most difficulty + 1 and
          // equals the cell's mark, and its 64 tiles were copied in.
          placed = exits(room) == c.cellFlags[cell] && RoomTable.table[room * 2] <= difficulty + 1
            && RoomTable.table[room * 2] == c.cellMarks[cell];
          for (int i = 0; i < 64 && placed; i++) {
            // A cell spans 8 tile rows of 64 tiles, so cell 9 (column 1, row 1) with room tile 10
            // (row 1, column 2) is at 512 + 8 + 64 + 2 = 586.
            placed = c.tileMap[(cell >> 3) * 512 + (cell & 7) * 8 + (i >> 3) * 64 + (i & 7)] == c.roomData[room * 64 + i];
          }
        }
        assertTrue("cell " + cell + " on difficulty " + difficulty, placed);
      }
    }
  }

  @Test
  public void roomsArePlayedThroughWithTheKeysOnTrainingAndHard()
  {
    for (int difficulty = 0; difficulty < 4; difficulty += 3)
    {
      c.difficulty = (byte)difficulty;
      c.startLevel((byte)0, 3 * 7919);
      // Bot returns -1 when it finds no move, so a positive tick count means the level was left
      // through the exit.
      assertTrue(Bot.escape(c) > 0);
      assertTrue("climbed, dropped and crossed: " + Bot.moves,
        Bot.moves.contains("U") && Bot.moves.contains("D") && Bot.moves.contains("R"));
      assertTrue(c.energy > 0);
    }
  }

  @Test
  public void aBounceNeverLetsTheBallIntoAWall()
  {
    // A fixed seed makes the 40 runs repeat exactly.
    Random random = new Random(5);
    c.difficulty = 0;
    c.startLevel((byte)0, 4242);
    for (int run = 0; run < 40; run++)
    {
      c.setPosition((random.nextInt(480) + 16) << 8, (random.nextInt(480) + 16) << 8);
      // Starts that land in a wall are skipped; velocities range from -384 to 384.
      if (!c.isWalkable(c.tileAt((short)(c.pixelX >> 3), (short)(c.pixelY >> 3)))) {
        continue;
      }
      c.velX = random.nextInt(769) - 384;
      c.velY = random.nextInt(769) - 384;
      for (int step = 0; step < 2000; step++)
      {
        c.stepPhysics();
        assertTrue("in a wall at " + c.pixelX + "," + c.pixelY, c.isWalkable(c.tileAt((short)(c.pixelX >> 3), (short)(c.pixelY >> 3))));
      }
    }
  }

  /** Bounces the ball up into the block above it, as a step of the round does. */
  static void hitFromBelow(int id)
  {
    // Tile 10,10 covers pixels 80 to 87; a collision at 84,89 is just below it, with the ball
    // moving up.
    c.setMap((short)10, (short)10, (short)id);
    c.velX = 0;
    c.velY = -100;
    c.collideAt((short)84, (short)89);
    assertTrue(c.velY > 0);
  }

  @Test
  public void pickupBlocksScoreGiveEnergyOrFlashAndAreUsedUp()
  {
    // Each row holds the block id, the score it gives and the energy it gives.
    int[][] blocks = { { 109, 1, 0 }, { 110, 5, 0 }, { 111, 10, 0 }, { 97, 0, 8 } };
    for (int[] block : blocks)
    {
      emptyMap(84, 89);
      c.score = 0;
      c.energy = 10;
      hitFromBelow(block[0]);
      assertEquals(block[1], c.score);
      assertEquals(10 + block[2], c.energy);
      assertEquals(112, c.mapAt((short)10, (short)10));
    }
    // 28 + 8 would make 36, so the rise stops at the cap of 32.
    c.energy = 28;
    hitFromBelow(97);
    assertEquals("energy is capped", 32, c.energy);
    emptyMap(84, 89);
    hitFromBelow(103);
    assertEquals(32, c.flashTimer);
    assertEquals("the flash block stays", 103, c.mapAt((short)10, (short)10));
    emptyMap(84, 89);
    hitFromBelow(99);
    assertEquals(112, c.mapAt((short)10, (short)10));
    assertEquals(1, c.savedCount);
  }

  @Test
  public void breakableBlocksCrackOnEachHitAndOpenOnTheFourthWithTheWallBesideRounded()
  {
    emptyMap(84, 89);
    // A wall tile beside the block lets computeWalls show the neighbour's corners changing once
    // the block opens.
    c.setMap((short)11, (short)10, (short)1);
    hitFromBelow(93);
    assertEquals(94, c.mapAt((short)10, (short)10));
    assertEquals("corners shared with the block", 10, c.computeWalls((short)11, (short)10));
    // Three more hits take the block from 94 through 96 and open it on the fourth hit overall.
    for (int id = 94; id <= 96; id++) {
      hitFromBelow(c.mapAt((short)10, (short)10));
    }
    assertEquals(128, c.mapAt((short)10, (short)10) & 0xFF);
    assertTrue(c.isEmptyTile((short)(c.mapAt((short)10, (short)10) & 0xFF)));
    assertEquals("corners beside the opening", 15, c.computeWalls((short)11, (short)10));
  }

  @Test
  public void hazardsDrainAPointPerCooldownAndEndTheRoundAtZero()
  {
    // Ball at 84,92 sits in tile 10,11, the hazard, on a floor of tiles at row 12.
    emptyMap(84, 92);
    for (short x = 8; x < 13; x++) {
      c.setMap(x, (short)12, (short)1);
    }
    c.setMap((short)10, (short)11, (short)24);
    c.energy = 2;
    c.jumpCooldown = 0;
    c.running = true;
    c.stepGame();
    assertEquals(1, c.energy);
    // After the first drain the next 14 steps take nothing, so the cooldown must pass before the
    // next point goes.
    for (int tick = 0; tick < 14; tick++) {
      c.stepGame();
    }
    assertEquals(1, c.energy);
    assertTrue(c.running);
    c.stepGame();
    c.stepGame();
    // Reaching zero energy stops the round.
    assertEquals(0, c.energy);
    assertFalse(c.running);
  }

  @Test
  public void fansPushTheBallAwayFromThem()
  {
    int[][] fans = { { 6, -1, 0 }, { 7, 1, 0 }, { 10, 0, -1 }, { 12, 0, 1 } };
    for (int[] fan : fans)
    {
      // The ball rests at a tile centre two tiles (16 pixels) from the fan at 20,20, on the side
      // given by the row's direction.
      emptyMap(20 * 8 + 4 + 16 * fan[1], 20 * 8 + 4 + 16 * fan[2]);
      c.setMap((short)20, (short)20, (short)fan[0]);
      c.resetScan();
      // After resetScan, 64 scanFans calls let the scan reach the fan before collectItem applies
      // its push.
      for (int i = 0; i < 64; i++) {
        c.scanFans((short)0, (short)0);
      }
      c.collectItem();
      // Two tiles from the fan the push has strength 3.
      assertEquals("fan " + fan[0], 72 * fan[1], c.velX);
      assertEquals("fan " + fan[0], 72 * fan[2], c.velY);
    }
  }

  @Test
  public void aSaveLoadsBackTheRoundAndTheMusicFlagTheRoundOnlyWhenKept()
  {
    c.difficulty = 1;
    c.startLevel((byte)0, 777);
    c.setPosition(200 << 8, 300 << 8);
    c.score = 42;
    c.levelScores[1] = 9;
    c.cellMarks[5] = 0;
    c.setTileCell((byte)3, (byte)60, (short)112);
    // A negative short checks that tiles outside 0 to 127 survive the save.
    c.setTileCell((byte)4, (byte)60, (short)-128);
    short[] map = c.tileMap.clone();
    byte[] marks = c.cellMarks.clone();
    c.hasSave = true;
    c.musicOn = false;
    c.saveGame();

    c.difficulty = 0;
    c.startLevel((byte)0, 1);
    c.levelScores[1] = 0;
    c.musicOn = true;
    // The save holds a kept round, so loading returns true and restoreState brings back seed,
    // difficulty, score, position, marks and map.
    assertTrue(c.loadGame());
    c.restoreState();
    assertEquals(777, c.seed);
    assertEquals(1, c.difficulty);
    assertEquals(42, c.score);
    assertEquals(200, c.pixelX);
    assertEquals(9, c.levelScores[1]);
    assertArrayEquals(marks, c.cellMarks);
    assertArrayEquals(map, c.tileMap);
    assertFalse(c.musicOn);

    c.hasSave = false;
    c.musicOn = true;
    c.saveGame();
    c.musicOn = false;
    c.score = 0;
    // With no round kept, loading returns false and leaves the score as it is, yet the music flag
    // still comes back.
    assertFalse(c.loadGame());
    assertTrue(c.musicOn);
    assertEquals(0, c.score);
  }
}
