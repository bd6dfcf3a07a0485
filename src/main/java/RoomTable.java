/** Per room, its level code and its exit mask, two entries per room.
 */

public class RoomTable {             // one byte per entry
  /**
   * RulesTest reads entry room*2 as the level code and entry room*2+1 as the exit mask (1 up, 2
   * down, 4 left, 8 right).
   */
  static final byte[] table = {
    2,12,1, 4,3,8, 4,1,2, 2,2,6, 3,7,2, 14,2,13,
    3,15,3, 5,4,9, 2,3,3, 11,3,10, 2,12,2, 12,3,3,         
    1,1,1, 2,1,3, 1,4,1, 8,1,12, 1,5,1, 6,1,7, 
    1,9,1, 10,1,11, 1,13,1, 14,1,15,1, 12,3,2,
    1,13,2, 12,2,12, 2,3,2, 10,3,13, 2,14,2, 13,2,5,
    3,9,2, 12,2,6, 2,10,2, 5,2,9, 2,3,2, 15,2,13,
    2,9,2, 5,2,11, 2,1,3, 3,4,3, 3,12,3, 13,3,14,
    3,5,3, 7,1,4                                  
  };
  /**
   * Integer division drops an odd trailing entry, and the byte cast wraps negative once the table
   * passes 255 entries.
   */
  static final byte pairCount = (byte)(table.length/2);
}
