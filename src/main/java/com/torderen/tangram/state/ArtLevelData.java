package com.torderen.tangram.state;

import com.torderen.tangram.state.Level.LevelGroup;
import com.torderen.tangram.state.Level.LevelParams;
import com.torderen.tool.TPolygon;
import com.torderen.tool.Vector2;

/**
 * The art level groups. The files hold no art shapes, so each of the ten groups plays 35 shapes of
 * the classic Chinese set (its pieces, layouts, shapes and level params), group g starting at
 * Chinese level 4 * g and wrapping round; a group's levels are linked one after the other. 35 is
 * what the smallest group's hexCounts hold; with it every board is wider than a 480 px screen.
 */
public class ArtLevelData {
  static final int LEVELS_PER_GROUP = 35;
  /**
   * Group g starts at Chinese level 4 * g; with 35 levels a group, group 2's art level 3 plays
   * Chinese level 2 * 4 + 3 = 11.
   */
  private static final int GROUP_STEP = 4;

  public static final Vector2[][] positions = ShapeData.chinaPositions;
  public static final int[][] tileOrder = ShapeData.chinaTileOrder;
  /** Per group and level; a count of 1 loosens the solve threshold, which the exact Chinese shapes do not need. */
  public static final int[][] starCounts = new int[10][LEVELS_PER_GROUP];
  /** Per group: the level marked as the one to play next. */
  public static final int[] currentLevelIndices = new int[10];
  /** Per group: the pairs of linked level indexes. */
  public static final int[][][] levelLinks = new int[10][LEVELS_PER_GROUP - 1][];

  static {
    // Each group gets 34 pairs, {0, 1} up to {33, 34}: a plain chain with no branches.
    for(int g = 0; g < levelLinks.length; g++)
      for(int k = 0; k < LEVELS_PER_GROUP - 1; k++)
        levelLinks[g][k] = new int[] { k, k + 1 };
  }

  public static TPolygon[] createTiles(boolean variant) {
    return ShapeData.createChinaTiles(variant);
  }

  /** The Chinese level that art level index of the group plays. */
  private static int chineseIndex(LevelGroup group, int index) {
    // The modulo wraps past the last Chinese level, so late groups replay the first Chinese
    // levels.
    return (group.getArtIndex() * GROUP_STEP + index) % ShapeData.chinaLevelParams.length;
  }

  public static TPolygon loadPolygon(LevelGroup group, int index, boolean masterMode) {
    // Only the first shape built for that Chinese level is used.
    return ShapeData.createChinaShapes(masterMode, true, chineseIndex(group, index))[0];
  }

  public static TPolygon[] loadPolygons(LevelGroup group, boolean masterMode) {
    // The size is LEVELS_PER_GROUP, so it must match the sum of the group's hexCounts for every
    // node to get a shape.
    TPolygon[] polygons = new TPolygon[LEVELS_PER_GROUP];
    for(int k = 0; k < polygons.length; k++)
      polygons[k] = loadPolygon(group, k, masterMode);
    return polygons;
  }

  public static LevelParams[] loadLevelParams(LevelGroup group) {
    LevelParams[] params = new LevelParams[LEVELS_PER_GROUP];
    for(int k = 0; k < params.length; k++)
      params[k] = ShapeData.chinaLevelParams[chineseIndex(group, k)];
    return params;
  }

  /** Only the first level of a group starts open. */
  public static boolean[] loadOpenFlags(LevelGroup group) {
    boolean[] flags = new boolean[LEVELS_PER_GROUP];
    // Java leaves all other flags false.
    flags[0] = true;
    return flags;
  }

  /** The offsets of the level icons on the board: none. */
  public static Vector2[] getIcons(LevelGroup group) {
    Vector2[] icons = new Vector2[LEVELS_PER_GROUP];
    for(int k = 0; k < icons.length; k++)
      icons[k] = new Vector2(0, 0);
    return icons;
  }
}
