/**
 * Holds ten-entry constant tables read with the level index 0..9: the player's and the enemy's
 * start cells (column, row), the four frame counts at which the enemy's phases begin, and the
 * score that clears the level.
 */
public final class LevelData {
    public static final int[][] playerStarts = {{1, 7}, {2, 7}, {6, 0}, {1, 7}, {2, 7}, {0, 7}, {1, 7}, {1, 7}, {4, 0}, {7, 0}};
    public static final int[][] enemyStarts = {{3, 4}, {5, 4}, {4, 7}, {4, 5}, {8, 7}, {7, 5}, {7, 7}, {7, 7}, {1, 2}, {2, 0}};
    public static final int[] stage1Times = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static final int[] stage2Times = {400, 400, 400, 400, 400, 0, 0, 0, 0, 0};
    public static final int[] stage3Times = {6000, 6000, 6000, 3000, 5000, 3600, 1200, 2400, 2000, 2000};
    public static final int[] stage4Times = {12000, 12000, 12000, 12000, 12000, 8000, 5000, 800, 400, 400};
    public static final int[] targetScores = {3000, 3500, 3800, 3700, 7000, 8500, 6000, 4000, 4500, 5500};
}
