import java.util.HashSet;

/**
 * Plays a round with the keys: finds, by a breadth-first search over short key presses on the
 * canvas's own physics, how to reach the next maze cell on the way to the exit, then presses them.
 */
class Bot
{
  /**
   * These are key bits as press maps them (1 up, 2 down, 4 left, 8 right). Up is never tried,
   * because simulate gives bit 1 no effect.
   */
  static final int[] KEYS = { 0, 4, 8, 2, 6, 10 };
  /**
   * simulate treats a tick as a 16 nudge per held key plus three physics steps, and press holds
   * each planned key for this same count.
   */
  static final int TICKS = 3;
  /** A waypoint of an up move: a strong bounce on the room's ledge. */
  static final int LEDGE = 16;
  /**
   * At this limit the search arrays take about 31 MB: 6,000,000 ints of state, 1,500,000 parents
   * and 1,500,000 key bytes.
   */
  static final int LIMIT = 1500000;
  static String moves = "";

  /** Steers the ball out through the exit; returns the ticks played, or -1 when a move is not found. */
  static int escape(TrappedBallsCanvas c)
  {
    int ticks = 0;
    moves = "";
    // The maze is 8 cells of 64 pixels, so passing x 512 means the ball has left through the exit
    // on the right.
    while (c.pixelX <= 512)
    {
      // The clamp keeps cx at 7 while the ball crosses the exit at pixel 512, where 512 >> 6 gives
      // 8.
      int cx = Math.min(c.pixelX >> 6, 7), cy = c.pixelY >> 6;
      int dir = nextMove(c, cx, cy);
      moves += "?UD?L???R".charAt(dir);
      // An up move first bounces on the ledge (step 0) and then makes the climb. Other moves make
      // only step 1.
      for (int step = dir == 1 ? 0 : 1; step < 2; step++)
      {
        int[] plan = plan(c, cx, cy, step == 0 ? LEDGE : dir);
        if (plan == null) {
          return -1;
        }
        for (int i = 0; i < plan.length; i++) {
          ticks += press(c, plan[i], TICKS);
        }
      }
    }
    return ticks;
  }

  /** Holds the keys (bits of mapKey) for the ticks as playLevel runs them. */
  static int press(TrappedBallsCanvas c, int keys, int ticks)
  {
    int[] codes = { Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT };
    for (int b = 0; b < 4; b++) {
      if ((keys & 1 << b) != 0) c.keyPressed(codes[b]); else c.keyReleased(codes[b]);
    }
    for (int t = 0; t < ticks; t++)
    {
      c.readInput();
      c.stepGame();
    }
    return ticks;
  }

  /** The key presses that make the move from the ball's state, found without changing the round. */
  static int[] plan(TrappedBallsCanvas c, int cx, int cy, int dir)
  {
    // simulate overwrites the canvas's fields, so everything a search can touch is kept here and
    // restored below.
    int[] start = { c.playerX, c.playerY, c.velX, c.velY };
    int energy = c.energy, score = c.score;
    byte cooldown = c.jumpCooldown, flash = c.flashTimer, pickup = c.pickupTimer;
    short saved = c.savedCount;
    short[] map = c.tileMap.clone();
    int[] states = new int[LIMIT * 4];
    int[] parent = new int[LIMIT];
    byte[] key = new byte[LIMIT];
    HashSet<Long> seen = new HashSet<Long>();
    System.arraycopy(start, 0, states, 0, 4);
    parent[0] = -1;
    int head = 0, tail = 1, found = -1;
    int[] n = new int[4];
    // The limit leaves room for one whole expansion of six children.
    while (head < tail && found < 0 && tail < LIMIT - KEYS.length)
    {
      for (int k = 0; k < KEYS.length && found < 0; k++)
      {
        System.arraycopy(states, head * 4, n, 0, 4);
        int goal = simulate(c, n, KEYS[k], cx, cy, dir);
        // States fall into buckets of 2 pixels and 32 of velocity. The +64 keeps velocities from
        // -2048 up to 2047 in 7 bits, so they don't run into velX's field. Only unfinished states
        // are deduplicated.
        if (goal < 0 || goal == 0 && !seen.add(((long)(n[0] >> 9) << 40) ^ ((long)(n[1] >> 9) << 20) ^ ((n[2] >> 5) + 64 << 8) ^ (n[3] >> 5) + 64)) {
          continue;
        }
        System.arraycopy(n, 0, states, tail * 4, 4);
        parent[tail] = head;
        key[tail] = (byte)KEYS[k];
        if (goal > 0) {
          found = tail;
        }
        tail++;
      }
      head++;
    }
    c.playerX = start[0]; c.playerY = start[1]; c.velX = start[2]; c.velY = start[3];
    c.setPosition(c.playerX, c.playerY);
    c.energy = (short)energy;
    c.score = score;
    c.jumpCooldown = cooldown;
    c.flashTimer = flash;
    c.pickupTimer = pickup;
    c.savedCount = saved;
    System.arraycopy(map, 0, c.tileMap, 0, map.length);
    if (found < 0) {
      return null;
    }
    int length = 0;
    // The path is walked back to the root (parent -1), then filled from its end so the first press
    // comes first.
    for (int i = found; parent[i] >= 0; i = parent[i]) length++;
    int[] plan = new int[length];
    for (int i = found; parent[i] >= 0; i = parent[i]) plan[--length] = key[i];
    return plan;
  }

  /** Runs one key press on the state; 1 when the move is made, -1 when the ball fell below or strayed too far. */
  static int simulate(TrappedBallsCanvas c, int[] s, int keys, int cx, int cy, int dir)
  {
    c.playerX = s[0]; c.playerY = s[1]; c.velX = s[2]; c.velY = s[3];
    c.setPosition(c.playerX, c.playerY);
    int result = 0;
    for (int t = 0; t < TICKS && result == 0; t++)
    {
      if ((keys & 4) != 0) c.velX -= 16;
      if ((keys & 8) != 0) c.velX += 16;
      if ((keys & 2) != 0) c.velY += 16;
      for (int i = 0; i < 3; i++)
      {
        int vy = c.velY;
        c.stepPhysics();
        int x = c.pixelX - cx * 64, y = c.pixelY - cy * 64;
        // A move counts when the ball passes 8 pixels beyond that side of the cell. Up also needs
        // a floor bounce (falling, then rising) outside the ledge's columns.
        if (dir == 8 && x >= 72 || dir == 4 && x < -8 || dir == 2 && y >= 72) result = 1;
        else if (dir == 1 && y < -8 && (x < 20 || x > 44) && vy > 0 && c.velY < 0) result = 1;
        else if (dir == LEDGE && y < 32 && y > 20 && x < 27 && vy > 300 && c.velY < 0) result = 1;
        else if (y >= 68 && dir != 2 || y < -64 || x < -64 || x >= 128) result = -1;
      }
    }
    s[0] = c.playerX; s[1] = c.playerY; s[2] = c.velX; s[3] = c.velY;
    return result;
  }

  /** The passage bit (1 up, 2 down, 4 left, 8 right) that leads from the cell towards the exit. */
  static int nextMove(TrappedBallsCanvas c, int cx, int cy)
  {
    int[] toward = new int[64];
    int[] queue = new int[64];
    int head = 0, tail = 0;
    // The search floods back from the exit cell, x 7, y 0, whose way out is right.
    queue[tail++] = 7;
    toward[7] = 8;
    while (head < tail)
    {
      int cell = queue[head++];
      for (int d = 0; d < 4; d++)
      {
        int nx = (cell & 7) + TrappedBallsCanvas.dirDx[d], ny = (cell >> 3) + TrappedBallsCanvas.dirDy[d];
        if ((c.cellFlags[cell] & 1 << d) == 0 || nx < 0 || ny < 0 || nx > 7 || ny > 7 || toward[ny * 8 + nx] != 0) continue;
        // d ^ 1 swaps up with down and left with right, giving the neighbour's passage back into
        // this cell. A non-zero entry also marks the cell as visited.
        toward[ny * 8 + nx] = 1 << (d ^ 1);
        queue[tail++] = ny * 8 + nx;
      }
    }
    return toward[cy * 8 + cx];
  }
}
