/*
 * Models one tangram puzzle: its target shape, its movable tiles, its solve state, whether a hint
 * was used and which tiles are snapped in place, plus a LevelParams with its layout and goal data.
 * The LevelGroup enum maps each puzzle family to its tile factory, start positions and tile
 * rotations, which applyLayout combines to place tiles that still sit at the origin. A level
 * persists as a JSON string under its levelName in AppState through save, and fromJson rebuilds it
 * through the same constructor, so the constructor's tutorial and default-state rules apply on
 * load too.
 */
package com.torderen.tangram.state;

import com.torderen.tangram.GameResources;
import com.torderen.tool.TPolygon;
import com.torderen.tool.Vector2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Level {

	
	/**
	 * ART0 to ART9 share one tile set and position table and differ only in their art index; EURO
	 * and CHINA each have their own data.
	 */
	public enum LevelGroup {
		EURO, CHINA, ART0, ART1, ART2, ART3, ART4, ART5, ART6, ART7, ART8, ART9;

		@Deprecated
		public String getTotalStarsKey(boolean masterMode) {
			if (masterMode) {
				return this == EURO ? "TotalMasterEuroStars"
						: this == CHINA ? "TotalMasterChinaStars" : "TotalMasterArtStars";
			}
			return this == EURO ? "TotalEuroStars" : this == CHINA ? "TotalChinaStars" : "TotalArtStars";
		}

		@Deprecated
		public int getLevelCount() {
			return this != EURO && this != CHINA ? 25 : 10;
		}

		/**
		 * True for CHINA and the ten art groups, false only for EURO; hasHintBonus uses the
		 * identical test.
		 */
		public boolean hasStarScore() {
			return this == CHINA || isArt();
		}

		public boolean hasHintBonus() {
			return this == CHINA || isArt();
		}

		public boolean isArt() {
			switch (this) {
				case ART0:
				case ART1:
				case ART2:
				case ART3:
				case ART4:
				case ART5:
				case ART6:
				case ART7:
				case ART8:
				case ART9:
					return true;
				default:
					return false;
			}
		}

		/**
		 * Inverse of fromArtIndex; EURO and CHINA have no art index and throw
		 * IllegalStateException.
		 */
		public int getArtIndex() {
			switch (this) {
				case ART0:
					return 0;
				case ART1:
					return 1;
				case ART2:
					return 2;
				case ART3:
					return 3;
				case ART4:
					return 4;
				case ART5:
					return 5;
				case ART6:
					return 6;
				case ART7:
					return 7;
				case ART8:
					return 8;
				case ART9:
					return 9;
				default:
					throw new IllegalStateException();
			}
		}

		public TPolygon[] createTiles(boolean variant) {
			switch (this) {
				case ART0:
				case ART1:
				case ART2:
				case ART3:
				case ART4:
				case ART5:
				case ART6:
				case ART7:
				case ART8:
				case ART9:
					return ArtLevelData.createTiles(variant);
				case EURO:
					return ShapeData.createEuroTiles(variant);
				case CHINA:
					return ShapeData.createChinaTiles(variant);
				default:
					throw new IllegalStateException();
			}
		}

		/**
		 * The result is indexed first by layout index and then by tile index, as applyLayout and
		 * getPosition use it.
		 */
		public Vector2[][] getPositions() {
			switch (this) {
				case ART0:
				case ART1:
				case ART2:
				case ART3:
				case ART4:
				case ART5:
				case ART6:
				case ART7:
				case ART8:
				case ART9:
					return ArtLevelData.positions;
				case EURO:
					return ShapeData.euroPositions;
				case CHINA:
					return ShapeData.chinaPositions;
				default:
					throw new IllegalStateException();
			}
		}

		/**
		 * Indexed like getPositions; each entry selects which of a tile's rotation angles
		 * applyLayout applies.
		 */
		public int[][] getTileOrder() {
			switch (this) {
				case ART0:
				case ART1:
				case ART2:
				case ART3:
				case ART4:
				case ART5:
				case ART6:
				case ART7:
				case ART8:
				case ART9:
					return ArtLevelData.tileOrder;
				case EURO:
					return ShapeData.euroTileOrder;
				case CHINA:
					return ShapeData.chinaTileOrder;
				default:
					throw new IllegalStateException();
			}
		}

		/**
		 * Builds a new array on each call, so callers may modify it freely.
		 */
		public static LevelGroup[] artGroups() {
			return new LevelGroup[]{ART0, ART1, ART2, ART3, ART4, ART5, ART6, ART7, ART8, ART9};
		}

		public static LevelGroup fromArtIndex(int artIndex) {
			switch (artIndex) {
				case 0:
					return ART0;
				case 1:
					return ART1;
				case 2:
					return ART2;
				case 3:
					return ART3;
				case 4:
					return ART4;
				case 5:
					return ART5;
				case 6:
					return ART6;
				case 7:
					return ART7;
				case 8:
					return ART8;
				case 9:
					return ART9;
				default:
					throw new IllegalStateException();
			}
		}
	}
	
	// state pieces can be: not solved (and not already opened), solved, opened but not solved 
	public enum LevelState { UNREACHABLE, UNSOLVED, SOLVED }
	
	private final AppState appState;
	
	public final LevelGroup group;
	
	/** layout, goal and progress parameters of the level */
	private LevelParams params;
	
	/** unique level info (shape + tiles) */
	public final TPolygon shape;
	public final TPolygon[] tiles;
	
	/** is the level locked, unlocked or solved */
	private LevelState state;
	
	/** set to true once a hint was used */
	private boolean hintUsed;

	private final int levelIndex;
	public final String levelName;
	
	/** which tiles are snapped in place */
	private boolean[] snapped;

	public final boolean hasStars;
	public final boolean hasBonus;
	
	public Level(String levelName, int levelIndex, LevelGroup group, TPolygon shape, TPolygon[] tiles, boolean alignTiles,
			LevelParams inParams, LevelState inState, boolean hintUsed) {
		this.appState = AppState.requireInstance();
		
		this.levelName = levelName;
		this.levelIndex = levelIndex;
		this.group = group;
		this.hasStars = group.hasStarScore();
		this.hasBonus = group.hasHintBonus();
		this.shape = shape;
		this.tiles = tiles;
		this.params = inParams;
		this.hintUsed = hintUsed;
		
		// fromJson passes false here because stored tiles already carry their rotation, so
		// rotating again would turn them twice.
		if (alignTiles && shape.getRotation() != 0) {
			for (int i = 0; i < tiles.length; i++) {
				tiles[i].rotate(shape.getRotation());
			}
		}
		
		if (inState != null) {
			state = inState;
		} else {
			// With no stored state, tutorial levels and every art level start playable, while
			// other EURO and CHINA levels start as UNREACHABLE.
			state = isTutorialLevel() || group.isArt() ? LevelState.UNSOLVED : LevelState.UNREACHABLE;
		}
		
		if (isTutorialLevel()) {
			// Mutates the caller's LevelParams object, zeroing its progress; tutorial levels also
			// count as hint-used even when loaded from JSON with wasHintUsed false.
			inParams.reset();
			this.hintUsed = true;
		}
		
		// Starts all false; fromJson then copies the stored flags over it.
		snapped = new boolean[tiles.length];
	}

	public LevelState getState() {
		return state;
	}
	
	public boolean isSolved() {
		return state == LevelState.SOLVED;
	}

	/**
	 * Persists only when the state actually changes; the two-argument overload saves whenever
	 * asked, even for an unchanged state.
	 */
	public void setState(LevelState state) {
		if (this.state != state) {
			this.state = state;
			save();
		}
	}
	
	public void setState(LevelState state, boolean save) {
		if (this.state != state) {
			this.state = state;
		}
		if (save) {
			save();
		}
	}

	@Deprecated
	public int getGoalCount() {
		return params.goal;
	}
	
	@Deprecated
	public int getProgress() {
		return params.progress;
	}

	public LevelParams getParams() {
		return params;
	}

	public void centerShape() {
		shape.setLocation(params.center.x, params.center.y, true);
	}
	
	/**
	 * Only tiles still at the zero location are placed, so tiles the player already moved keep
	 * their position. With needFill set, a EURO level with layout index 7 or above uses layout 16
	 * instead, and positions shrink to 90 percent with an x shift of 24.000006 when usesOffset
	 * holds.
	 */
	public void applyLayout(boolean apply, boolean needFill) {
		centerShape();
		
		int layoutIndex = params.layoutIndex;
		if (needFill && group == LevelGroup.EURO && layoutIndex >= 7) {
			// usesOffset(16) is false for EURO, so remapped layouts never get the x shift.
			layoutIndex = 16;
		}

		final Vector2[] positions = group.getPositions()[layoutIndex];
		
		float offset = 0;
		float scale = 1;
		if (needFill) {
			scale = 0.9f;
			if (usesOffset(layoutIndex)) {
				offset = 24.000006f;
			}
		}
		
		// Slots listed in filledSlots are mirrored before rotation; an index outside the tile
		// count throws ArrayIndexOutOfBoundsException.
		boolean[] filled = new boolean[tiles.length];
		
		for (int i = 0; i < params.filledSlots.length; i++) {
			filled[params.filledSlots[i]] = true;
		}
		
		for (int i = 0; i < tiles.length; i++) {
			if (tiles[i].getLocation().isZero()) {
				if (filled[i]) {
					tiles[i].mirror(true);
				}
				tiles[i].rotate(tiles[i].getRotationAngles()[group.getTileOrder()[layoutIndex][i]]);
				// Example: with needFill and an offset layout, a stored position (100, 200)
				// becomes (114.000006, 180).
				tiles[i].setLocation(positions[i].x*scale + offset, positions[i].y*scale, true);
			}
		}
		
		if (apply) {
			snapToTarget();
		}
	}
	
	/**
	 * Same remapping and scaling as applyLayout, but without needFill it returns the stored
	 * Vector2 from the group's shared table itself, so callers must not modify it.
	 */
	public Vector2 getPosition(int i, boolean needFill) {
		int layoutIndex = params.layoutIndex;
		if (needFill && group == LevelGroup.EURO && layoutIndex >= 7) {
			layoutIndex = 16;
		}
		
		Vector2 pos = group.getPositions()[layoutIndex][i];
		
		if (needFill) {
			float offset = usesOffset(layoutIndex) ? 24.000006f : 0;
			pos = new Vector2(offset + pos.x*0.9f, pos.y*0.9f);
		}
		
		return pos;
	}

	/**
	 * True for EURO layouts 0 to 6 and for CHINA layouts other than 0 and 3; never true for art
	 * groups.
	 */
	private boolean usesOffset(int layoutIndex) {
		return group == LevelGroup.EURO && layoutIndex <= 6
				|| group == LevelGroup.CHINA && layoutIndex != 0 && layoutIndex != 3;
	}
	
	/**
	 * Places the hint tile at the shape location plus targetOffset scaled by adsShownScale, and
	 * marks it snapped.
	 */
	private void snapToTarget() {
		final Vector2 loc = shape.getLocation();
		
		// Every target offset, including the fixed per-level ones below, is multiplied by this
		// scale before being added to the shape location.
		float offset = GameResources.getInstance().adsShownScale;
		
		tiles[params.targetTile].rotate(tiles[params.targetTile].getRotationAngles()[params.targetRotation]);
		tiles[params.targetTile].setLocation(loc.x + params.targetOffset.x * offset,
				loc.y + params.targetOffset.y * offset, false);
		snapped[params.targetTile] = true;
		
		// CHINA levels 2, 0 and 8 also snap one or two extra tiles at fixed offsets and rotation
		// indices as part of the hint.
		if (group == LevelGroup.CHINA) {

			if (levelIndex == 2) {
				tiles[6].rotate(tiles[6].getRotationAngles()[7]);
				tiles[6].setLocation(loc.x + -67.1 * offset, loc.y + offset * -5.5, false);
				snapped[6] = true;
			} else if (levelIndex == 0) {
				tiles[6].rotate(tiles[6].getRotationAngles()[3]);
				tiles[6].setLocation(loc.x + -71.2 * offset, loc.y + offset * 1.9, false);
				snapped[6] = true;
			} else if (levelIndex == 8) {
				tiles[3].rotate(tiles[3].getRotationAngles()[1]);
				tiles[3].setLocation(loc.x + -47.5 * offset, loc.y + 95.0 * offset, false);
				snapped[3] = true;
				tiles[5].rotate(tiles[5].getRotationAngles()[7]);
				tiles[5].setLocation(loc.x + -126.6 * offset, loc.y + offset * -63.3, false);
				snapped[5] = true;
			}
		}
	}
	
	/**
	 * position in the level group
	 */
	public int getLevelIndex() {
		return levelIndex;
	}
	
	public boolean isFinalLevel() {
		return group == LevelGroup.EURO && levelIndex == 5
				|| group == LevelGroup.CHINA && levelIndex == 8;
	}
	
	public boolean isTutorialLevel() {
		// EURO levels 0, 1, 2 and 5 and CHINA levels 0, 1, 2 and 8 are tutorials; art levels never
		// are.
		return (group == LevelGroup.EURO || group == LevelGroup.CHINA) &&
				(levelIndex < 3 || isFinalLevel());
	}
	
	public boolean isBonus() {
		return hasBonus;
	}
	
	/**
	 * Only single-star art levels in fill mode get the lower value 0.955; every other case uses
	 * 0.992.
	 */
	public double getSnapThreshold(boolean needFill) {
		return needFill && group.isArt()
				&& ArtLevelData.starCounts[group.getArtIndex()][levelIndex] == 1 ? 0.955 : 0.992;
	}

	public void save() {
		saveJson(true);
	}

	public void saveJson(boolean apply) {
		try {
			// The level's name is the preference key, so two levels sharing a name overwrite each
			// other's saved data.
			appState.putString(levelName, toJson().toString(), apply);
		} catch (JSONException e) {
			e.printStackTrace();
			// A serialization error is turned into an unchecked exception, so callers of save
			// never handle JSONException.
			throw new RuntimeException("toJson() failed! - fix it!");
		}
	}

	public AppState getAppState() {
		return appState;
	}
	
	public boolean isHintUsed() {
		return hintUsed;
	}

	public void setHintUsed(boolean hintUsed) {
		this.hintUsed = hintUsed;
	}
	
	private boolean showAllTiles = false;

	public void setShowAllTiles(boolean showAllTiles) {
		this.showAllTiles = showAllTiles;
	}

	public boolean isSnapped(int tile) {
		// While showAllTiles is set, every tile reports snapped, whatever its own flag holds.
		return showAllTiles ? true : snapped[tile];
	}
	
	public void setSnapped(int tile, boolean value) {
		snapped[tile] = value;
	}

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		
		json.put("levelState", state.name());
		json.put("wasHintUsed", hintUsed);
		json.put("shape", shape.toJSON());
		

		JSONArray tileArr = new JSONArray();
		for (int i = 0; i < tiles.length; i++) {
			tileArr.put(tiles[i].toJSON());
		}
		json.put("arrayTiles", tileArr);
		
		JSONArray snapArr = new JSONArray();
		for (int i = 0; i < snapped.length; i++) {
			snapArr.put(snapped[i]);
		}
		json.put("isSnapped", snapArr);
		
		return json;
	}
	
	/**
	 * The string must parse to a JSON object; a top-level array or scalar makes this cast throw
	 * ClassCastException.
	 */
	public static Level fromJson(String json, String levelName, int levelIndex, LevelGroup group, LevelParams params) throws JSONException {
		return fromJson((JSONObject) new JSONTokener(json).nextValue(), levelName, levelIndex, group, params);
	}
	
	public static Level fromJson(JSONObject json, String levelName, int levelIndex, LevelGroup group, LevelParams params) throws JSONException {

		TPolygon shape = TPolygon.fromJSON(json.getJSONObject("shape"));

		JSONArray tileArr = json.getJSONArray("arrayTiles");
		TPolygon[] tiles = new TPolygon[tileArr.length()];
		for (int i = 0; i < tileArr.length(); i++) {
			tiles[i] = TPolygon.fromJSON(tileArr.getJSONObject(i));
		}
		
		LevelState state = LevelState.valueOf(json.getString("levelState"));
		// Only the hint flag is optional; a missing shape, tile array, state or snap array throws
		// JSONException.
		boolean hintUsed = json.optBoolean("wasHintUsed", false);
		
		JSONArray snapArr = json.getJSONArray("isSnapped");
		boolean[] snaps = new boolean[snapArr.length()];
		for (int i = 0; i < snapArr.length(); i++) {
			snaps[i] = snapArr.getBoolean(i);
		}
		
		Level level = new Level(levelName, levelIndex, group, shape, tiles, false, params, state, hintUsed);
		// The stored snap array must not hold more entries than there are tiles, or setSnapped
		// throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < snaps.length; i++) {
			level.setSnapped(i, snaps[i]);
		}
		
		return level;
	}
	
	public JSONObject toSummaryJson() throws JSONException {
		JSONObject json = new JSONObject();
		
		json.put("g", group.name());
		// Short keys keep the summary small; "m" is true when the level name ends with "_MM".
		json.put("m", levelName.endsWith("_MM"));
		json.put("i", levelIndex);
		json.put("s", state.name());
		json.put("h", hintUsed);
		
		return json;
	}

	public static class LevelParams {
		public static final Vector2 defaultCenter = new Vector2(240, 450);
		
		public int layoutIndex;
		public final int[] filledSlots;
		
		public final int goal;
		public int progress;
		
		public final Vector2 center;
		private final double scale;
		private final int baseSize;
		private int currentSize;
		public final int targetTile;
		public int targetRotation;
		public final Vector2 targetOffset;

		public LevelParams(int layoutIndex, int[] filledSlots, Vector2 centerOffset, int goal, int progress, double scale, int targetTile, int targetRotation, Vector2 targetOffset) {
			// Rejects a non-positive goal, negative progress, target tile or rotation, and a null
			// target offset; the next check then also rejects any negative layout index, so only
			// values from 0 up pass.
			if (goal <= 0 || progress < 0 || targetTile < 0 || targetRotation < 0 || targetOffset == null
					|| layoutIndex < -1) {
				throw new IllegalArgumentException();
			}
			
			if (layoutIndex < 0) {
				throw new IllegalArgumentException();
			}
			
			this.goal = goal;
			this.progress = progress;
			
			this.scale = scale;
			// Example with scale 1.5: (int) 15.0 is 15, giving a base size of 75.
			this.baseSize = (int) (10 * scale) * 5;
			// Example with progress equal to goal and scale 1.5: 75 * 1 * 1.5 / 5.0 is 22.5,
			// truncated to 22, so the current size is 110.
			this.currentSize = (int) (baseSize * (progress / goal) * 1.5 / 5.0) * 5;
			
			if (centerOffset == null) {
				// Without an offset, every such params object shares the single defaultCenter
				// instance.
				this.center = defaultCenter;
			} else {
				this.center = new Vector2(defaultCenter.x + centerOffset.x, defaultCenter.y + centerOffset.y);
			}
			
			this.layoutIndex = layoutIndex;
			if (filledSlots != null) {
				this.filledSlots = filledSlots;
			} else {
				this.filledSlots = new int[0];
			}
			
			this.targetTile = targetTile;
			this.targetRotation = targetRotation;
			this.targetOffset = targetOffset;
		}
		
		public double getScale() {
			return this.scale;
		}
		
		/**
		 * Clears progress and size but keeps goal, layout and target data, so the level restarts
		 * its progress without changing its layout.
		 */
		public void reset() {
			this.progress = 0;
			this.currentSize = 0;
		}
	}
}
