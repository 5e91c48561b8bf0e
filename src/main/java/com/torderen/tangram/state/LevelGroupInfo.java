/*
 * Builds and holds the descriptors for ten level groups: a factory sets each group's display name,
 * its layout point on a three-column grid, a shared label offset measured from the script font,
 * its level array, ArtLevelData icon offsets and hex counts. Each constructor checks the icon
 * level index against the levels and checks that the hex counts cover every level. It then
 * converts the layout point to a screen point and reads the group's link table and current level
 * index from ArtLevelData by group index.
 */
package com.torderen.tangram.state;

import android.graphics.Paint;

import com.torderen.GameContext;
import com.torderen.tangram.GameResources;
import com.torderen.tangram.state.Level.LevelGroup;
import com.torderen.tangram2.R;
import com.torderen.tool.BitmapTools;
import com.torderen.tool.ScreenTools;
import com.torderen.tool.Vector2;

public class LevelGroupInfo {
	public final int index;
	/**
	 * The only non-final field; it holds a screen point, while position keeps the layout point it
	 * came from.
	 */
	public Vector2 iconPosition;
	public final String name;
	public final Level[] levels;
	public final Vector2[] iconOffsets;
	/**
	 * Index into levels; the constructor throws unless 0 <= iconLevel < levels.length.
	 */
	public final int iconLevel;
	/**
	 * Their sum must be at least the number of levels, or the constructor throws.
	 */
	public final int[] hexCounts;
    public final int[][] links;
	private final Vector2 position;
	private final int iconOffset;
    public final int currentLevelIndex;

	/**
	 * Builds the ten group descriptors in a fixed order; levels must hold at least ten arrays, and
	 * groups[i] always uses levels[i], ART<i> icon offsets and name slot i.
	 */
	public static LevelGroupInfo[] createGroups(GameContext context, Level[][] levels) {
		context.getGameState();
		final LevelGroupInfo[] groups = new LevelGroupInfo[10];
		// Horizontal and vertical spacing of the grid in layout units, around the center point
		// (240, 360).
		Vector2 dist = new Vector2(73f, 88f);
		float s = GameResources.getInstance().baseScale;
		float textOffset = 2*s;
        // This paint is used here only to measure the font ascent for the offset below.
        Paint p = BitmapTools.createScaledPaint(15f, s, Paint.Align.CENTER, 0xff795548, GameResources.getInstance().scriptFont);

		// icon offset derived from the label height
        int iconOffset = -((int)(-p.ascent()+textOffset) + (int)(-5*s))/2;

        // Slot i labels groups[i], so the suffix numbers do not follow index order: slot 2 is "3"
        // while slot 5 is "2".
        String[] names = { context.getResources().getString(R.string.g_cats_and_dogs),
                context.getResources().getString(R.string.g_animals) + " 1",
                context.getResources().getString(R.string.g_animals) + " 3",
                context.getResources().getString(R.string.g_people) + " 1",
                context.getResources().getString(R.string.g_people) + " 3",

                context.getResources().getString(R.string.g_animals) + " 2",
                context.getResources().getString(R.string.g_alphabet),
                context.getResources().getString(R.string.g_people) + " 2",
                context.getResources().getString(R.string.g_stuff) + " 1",
                context.getResources().getString(R.string.g_stuff) + " 2",
        };

        // When the stored first installed version is below 42, fixed English names replace the
        // localized ones.
        if(context.getGameState().getFirstInstalledVersion() < 42) {
            names = new String[]{
                    "Cats & Dogs",
					"Animals 1",
					"Animals 3",
					"People 1",
					"People 3",
					"Animals 2",
					"Alphabet",
					"People 2",
					"Stuff 1",
					"Stuff 2"
					};
		}

		// Left column at x = 240-146 = 94 with y at 184, 360 and 536; the middle column at x = 240
		// uses odd multiples of dist.y (96, 272, 448, 624); the right column mirrors the left at x
		// = 386.
		groups[0] = new LevelGroupInfo(0, names[0], new Vector2(240-2*dist.x, 360-2*dist.y), iconOffset, levels[0], ArtLevelData.getIcons(LevelGroup.ART0), 0, new int[]{4, 5, 6, 5, 6, 5, 6, 5, 4, 5});
        groups[1] = new LevelGroupInfo(1, names[1], new Vector2(240-2*dist.x, 360), iconOffset, levels[1], ArtLevelData.getIcons(LevelGroup.ART1), 0, new int[]{4, 5, 6, 5, 4, 5, 4, 5});
        groups[2] = new LevelGroupInfo(2, names[2], new Vector2(240-2*dist.x, 360+2*dist.y), iconOffset, levels[2], ArtLevelData.getIcons(LevelGroup.ART2), 0, new int[]{4, 5, 6, 5, 6, 5, 2, 5});
		groups[3] = new LevelGroupInfo(3, names[3], new Vector2(240, 360-3*dist.y), iconOffset, levels[3], ArtLevelData.getIcons(LevelGroup.ART3), 0, new int[]{4, 5, 6, 5, 6, 5, 6});
        groups[4] = new LevelGroupInfo(4, names[4], new Vector2(240, 360-1*dist.y), iconOffset, levels[4], ArtLevelData.getIcons(LevelGroup.ART4), 0, new int[]{4, 5, 6, 5, 6, 5, 4, 5});
        groups[5] = new LevelGroupInfo(5, names[5], new Vector2(240, 360+1*dist.y), iconOffset, levels[5], ArtLevelData.getIcons(LevelGroup.ART5), 0, new int[]{4, 5, 6, 5, 6, 5, 4, 5});
        // An icon level of 19 needs levels[6] to hold at least 20 levels, otherwise the
        // constructor throws.
        groups[6] = new LevelGroupInfo(6, names[6], new Vector2(240, 360+3*dist.y), iconOffset, levels[6], ArtLevelData.getIcons(LevelGroup.ART6), 19, new int[]{4, 5, 4, 5, 4, 5, 4, 5, 6});
        groups[7] = new LevelGroupInfo(7, names[7], new Vector2(240+2*dist.x, 360-2*dist.y), iconOffset, levels[7], ArtLevelData.getIcons(LevelGroup.ART7), 0, new int[]{4, 5, 6, 5, 4, 5, 4, 3, 6});
        groups[8] = new LevelGroupInfo(8, names[8], new Vector2(240+2*dist.x, 360), iconOffset, levels[8], ArtLevelData.getIcons(LevelGroup.ART8), 0, new int[]{4, 5, 4, 5, 4, 5, 4, 3, 6});
        groups[9] = new LevelGroupInfo(9, names[9], new Vector2(240+2*dist.x, 360+2*dist.y), iconOffset, levels[9], ArtLevelData.getIcons(LevelGroup.ART9), 0, new int[]{3, 4, 5, 6, 5, 4, 3, 6});

		return groups;
	}

	/**
	 * The position is the layout point of the group; it is converted to screen coordinates
	 * once here, so later screen changes do not move iconPosition.
	 */
	public LevelGroupInfo(int index, String name, Vector2 position, int iconOffset, Level[] levels, Vector2[] iconOffsets, int iconLevel, int[] hexCounts) {
		this.index = index;
		this.name = name;
		this.position = position;
		Vector2 screenPosition = ScreenTools.toScreenPoint(position);
		this.iconPosition = new Vector2(screenPosition.x, screenPosition.y + iconOffset);
		this.iconOffset = iconOffset;
		this.levels = levels;
		this.iconOffsets = iconOffsets;
		// Checked before any ArtLevelData lookup, so a bad group fails with its id in the message.
		if(iconLevel < 0 || iconLevel >= levels.length) {
			throw new IllegalArgumentException("Incorrect icon level index for group with id="+index);
		}
		this.iconLevel = iconLevel;
		this.hexCounts = hexCounts;
		// For group 0 the counts sum to 51, so that group may hold at most 51 levels.
		int sum = 0;
		for(int k=0; k < hexCounts.length; k++) {
			sum += hexCounts[k];
		}
		if(sum < levels.length) {
			throw new IllegalArgumentException("hex array for group "+index+" not long enought to contain all levels");
		}

		// Index must be below the length of ArtLevelData.levelLinks and currentLevelIndices, or this
		// throws.
		this.links = ArtLevelData.levelLinks[index];
        this.currentLevelIndex = ArtLevelData.currentLevelIndices[index];
	}


	
}
