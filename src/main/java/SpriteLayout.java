/**
 * Constant tables: rectangles as x, y, width and height, and three twelve-entry index tables, each
 * holding -1 at position 3.
 */
public interface SpriteLayout {
    int[][] blockRects        = { {0,0,18,18}, {18,0,18,18}, {36,0,18,18}, {54,0,18,18}, {0,18,18,18}, {18,18,18,18}, {36,18,18,18}, {54,18,18,18}, {0,36,18,18}, {18,36,18,18}, {36,36,18,18}, };
    int[]   blockIndex        = { 0,1,2,-1,7,5,3,9,4,6,10,8, };
    int[][] buttonLayout      = { {0,0,20,16}, {20,0,20,16}, {60,0,20,16}, {40,0,20,16} };
    int[]   blockIndexAlt     = { 6,5,3,-1,8,2,16,10,4,7,11,9, };
    int[]   blockIndexAltTwo  = { 5,4,2,-1,7,1,15,9,3,6,10,8, };

}
