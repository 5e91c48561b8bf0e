package com.torderen.tangram.state;

import com.torderen.tangram.GActivity;
import com.torderen.tangram.state.Level.LevelGroup;
import com.torderen.tangram.state.Level.LevelParams;
import com.torderen.tangram.state.Level.LevelState;
import com.torderen.tool.AnalyticsTools;
import com.torderen.tool.TPolygon;
import com.torderen.tool.Vector2;

import org.json.JSONException;

public class LevelLoader {

    /**
     * Returns one level per polygon of the group; force wipes saved progress first, and
     * useSimpleLevels seeds art levels' state from their open flags.
     */
    public static Level[] loadLevels(Level.LevelGroup group, boolean force, boolean masterMode, boolean useSimpleLevels) {
        TPolygon[] polygons;
        LevelParams[] params;

        if(group == Level.LevelGroup.EURO) {
            polygons = ShapeData.createEuroShapes(masterMode, false, -1);
            params  = ShapeData.euroLevelParams;
            // Master-mode params store centers relative to the default center, so params are rebuilt
            // rather than used as stored.
            if(masterMode) {
                params = recenterShapes(params);
            }
        }else if(group == Level.LevelGroup.CHINA) {
            polygons = ShapeData.createChinaShapes(masterMode, false, -1);
            params = ShapeData.chinaLevelParams;
            if(masterMode) {
                params = recenterShapes(params);
            }
        }else if(group.isArt()) {
            polygons = ArtLevelData.loadPolygons(group, masterMode);
            params = ArtLevelData.loadLevelParams(group);
            if(masterMode) {
                params = recenterShapes(params);
            }
        }else {
            throw new IllegalStateException();
        }

        Level[] levels = new Level[polygons.length];

        // openFlags must be at least as long as the polygon array, since it is indexed by level.
        boolean[] openFlags = (group.isArt() && useSimpleLevels) ? ArtLevelData.loadOpenFlags(group) : null;
        AppState s = AppState.requireInstance();
        for(int k=0; k < levels.length; k++) {
            String levelId = levelId(k, group, masterMode);
            if(force) {
                s.resetLevel(levelId);
            }
            String json = s.loadLevelJson(levelId);
            if(json != null) {
                try {
                    // params[k] assumes the params array is at least as long as polygons.
                    levels[k] = Level.fromJson(json, levelId, k, group, params[k]);
                }catch (JSONException e) {
                    // a fresh level is created below
                }
            }

		    // An open flag maps to UNSOLVED, otherwise UNREACHABLE; with no flags the state is
		    // left null.
		    Level.LevelState state = (openFlags != null) ? (openFlags[k] ? LevelState.UNSOLVED : LevelState.UNREACHABLE) : null;
			if(levels[k] == null) {
                levels[k] = new Level(levelId, k, group, polygons[k], group.createTiles(masterMode), true, params[k], state, false);
            }
		}

        return levels;
    }

    /**
     * Shifts each center by the default center, e.g. a center of (10, 5) with default (4, 2)
     * becomes (6, 3); the last three arguments are reset to 0, 0 and zero.
     */
    private static LevelParams[] recenterShapes(LevelParams[] params) {
        LevelParams[] newParams = new LevelParams[params.length];
        final Vector2 ZERO = new Vector2(0,0);
        for(int i=0; i < params.length; i++) {
            LevelParams oldParam = params[i];
            newParams[i] = new LevelParams(oldParam.layoutIndex, oldParam.filledSlots,
                    new Vector2(oldParam.center.x - LevelParams.defaultCenter.x, oldParam.center.y - LevelParams.defaultCenter.y),
                    oldParam.goal, oldParam.progress, oldParam.getScale(), 0, 0, ZERO);
        }
        return newParams;
    }


    public static Level rescaleLevel(Level oldLevel, boolean masterMode) {
        LevelGroup group = oldLevel.group;
        int levelIndex = oldLevel.getLevelIndex();
        String levelId = levelId(levelIndex, group, masterMode);

        TPolygon shapePolygon;

        if(group.isArt()) {
            shapePolygon = ArtLevelData.loadPolygon(group, levelIndex, masterMode);
        }else if(group == LevelGroup.EURO) {
            // The true flag with levelIndex yields a single polygon for that level at index 0.
            shapePolygon = ShapeData.createEuroShapes(masterMode, true, levelIndex)[0];
        }else if(group == LevelGroup.CHINA) {
            shapePolygon = ShapeData.createChinaShapes(masterMode, true, levelIndex)[0];
        }else {
            throw new IllegalStateException();
        }

        Level newLevel = new Level(levelId, levelIndex, group, shapePolygon, group.createTiles(masterMode), true, oldLevel.getParams(), oldLevel.getState(), oldLevel.isHintUsed());
        double tilesArea = 0.0;
        for(int i=0; i<newLevel.tiles.length; i++) {
            tilesArea += newLevel.tiles[i].getArea();
        }
        double shapeArea = newLevel.shape.getArea();
        // Tile area off by more than 1% from the shape area is reported non-fatally; the level is
        // still saved.
        if(tilesArea < shapeArea*0.99 || tilesArea > shapeArea*1.01) {
            AnalyticsTools.sendException(GActivity.getInstance(), new IllegalStateException("SCALED SHAPE PROBLEM: (" + group.name() + " TilesArea=" + tilesArea+", ShapeArea="+shapeArea), true);
        }

        newLevel.save();
        return newLevel;
    }


    private static String levelId(int index, LevelGroup group, boolean masterMode) {
        if(group == LevelGroup.EURO || group == LevelGroup.CHINA) {
            // Euro and China ids use "true" or "false" in place of a group name, e.g.
            // LevelId_3_true_MM for Euro level 3 in master mode.
            return "LevelId_"+index+"_"+(group == LevelGroup.EURO)  + (masterMode ? "_MM" : "");
        }else {
            return "LevelId_"+index+"_"+group.name() + (masterMode ? "_MM" : "");
        }
    }

}
