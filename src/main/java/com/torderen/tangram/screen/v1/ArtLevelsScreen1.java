/*
 * Lays out the levels of the selected art group as hexagonal nodes on a wide, horizontally
 * scrolling board bitmap, and turns taps on those nodes into level starts. onEnter either calls
 * show at once or waits for an interstitial ad while pendingLoad is set. show inflates the
 * overlay, calls refreshFromState, then wires the star counter, the rating prompt, the background
 * and the touch listener. refreshFromState copies level states from the selected slot, unlocks
 * levels linked to solved ones and recomputes node positions when a rebuild is due. draw then
 * paints the fixed background and title onto the game canvas, renders the board bitmap when
 * needsRebuild is set, and hands that bitmap to the ImageView on the UI thread.
 */
package com.torderen.tangram.screen.v1;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ComposePathEffect;
import android.graphics.DashPathEffect;
import android.graphics.DiscretePathEffect;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.torderen.BaseScreen;
import com.torderen.GameContext;
import com.torderen.tangram.GameResources;
import com.torderen.tangram.ScreenFactory;
import com.torderen.tangram.ScreenFactory.ScreenName;
import com.torderen.tangram.state.Level;
import com.torderen.tangram.state.Level.LevelGroup;
import com.torderen.tangram.state.Level.LevelState;
import com.torderen.tangram.state.LevelGroupInfo;
import com.torderen.tangram2.R;
import com.torderen.tool.AnalyticsTools;
import com.torderen.tool.BitmapTools;
import com.torderen.tool.DrawingTools;
import com.torderen.tool.RatingTools;
import com.torderen.tool.ScreenTools;
import com.torderen.tool.TPolygon;
import com.torderen.tool.Vector2;

/**
 * Screen which shows the art levels in an isometric grid.
 **/
public class ArtLevelsScreen1 extends BaseScreen{
	//Possible states
	private boolean masterMode;
	/**
	 * Last slot object seen by refreshFromState; a different object, compared by identity, forces
	 * a rebuild.
	 */
	private LevelGroupInfo board;
	
	//Keep track of which level this is
	private volatile int groupId; //which art level is this?
	private String title;
	private Canvas canvas;
	Bitmap backgroundBitmap;
	private Bitmap boardBitmap;

	//Tweakable properties
	private final int cellWidth = 94, cellHeight = 106;
	/**
	 * Fractions used by drawLink to trim each link to a middle segment between two node centres.
	 */
	private final float ratioA = 0.39216244f, ratioB = 0.38272846f;
	private final float strokeScale = 1.34f;
	private final int colorDark = 0xff642b0a, colorGray = 0xff867266;/// /!\ opaque
	
	//Varying properties
	private volatile Level[] levels = new Level[0];
	/**
	 * Unrotated on-screen node centres, used for hit tests, checks, badges and icons.
	 */
	private volatile Vector2[] nodePositions = new Vector2[0];
	/**
	 * Centres rotated by -30 degrees, for drawing under canvas.rotate(30, 0, 0), which maps them
	 * back onto nodePositions.
	 */
	private volatile Vector2[] isoPositions = new Vector2[0];
	private volatile boolean[] levelSolved = new boolean[0];
	private volatile int[][] links = null; //node index pairs
	private volatile int currentIndex = -1; //which level still needs to be solved?
	/**
	 * Icon offsets per level in unscaled units; draw multiplies them by scale.
	 */
	private volatile Vector2[] offsets; //to shift level icon for provided offset
	/**
	 * Pixel width of the board bitmap; refreshFromState keeps it at least the screen width.
	 */
	private volatile int boardWidth = 0;
	private boolean hintShown = false;

	/**
	 * True while an interstitial ad is pending; update and draw do nothing, and onExit skips
	 * hideUi.
	 */
	private volatile boolean pendingLoad = false;
	
	//Do we need to redraw the screen or rebuild artwork and links?
	private volatile boolean needsDraw;
	/**
	 * Set when node positions or the board bitmap must be regenerated; draw clears it only after
	 * the whole board is repainted.
	 */
	private boolean needsRebuild;
	
	private final GameContext host;
	private final GameResources assets;
	
	//Constants
	//The scale at which to draw text and graphics
	private final float scale;
	private final Vector2 titlePos, masterSealPos;
	int lastSolvedCount;
	private final float nodeRadius, masterSealRadiusSq, nodeRadiusSq;
	private final float checkOffset;
	
	//Path effects and paints
	private final DiscretePathEffect fillHexEffect, ringHexEffect;
	private final Paint shadowPaint, titlePaint;
	private final Paint reachableFillPaint, lockedFillPaint;
	private final Paint reachableRingPaint, selectionPaint, lockedRingPaint;
	private final Paint reachableLinkPaint, reachableLinkEdgePaint, lockedLinkPaint, lockedLinkEdgePaint;
	private final Paint shadowLayerPaint, insetPaint;
	
	public ArtLevelsScreen1(GameContext activity){
		this.host = activity;
		assets = GameResources.getInstance();
		needsDraw = true;
		needsRebuild = true;
		scale = assets.heightScale;
		titlePos = new Vector2(ScreenTools.screenWidth / 2, 75 * scale);
		nodeRadius = 48 * scale;
		masterSealPos = new Vector2(75 * scale, 75 * scale);
		// Uses the bitmap's half-width in pixels with integer division, so a width of 101 gives 50
		// * 50 = 2500.
		masterSealRadiusSq = (assets.masterSealMap.getWidth() / 2) * (assets.masterSealMap.getWidth() / 2);
		nodeRadiusSq = nodeRadius * nodeRadius;
		// Offset of the check mark from the node centre, 0.7 of the radius; with a radius of 48
		// this is 33.6.
		checkOffset = (float)(nodeRadius * 0.7);
		
		//Segment length of a sixth of the circumference
		float tirePathLength = (float) (nodeRadius * 2 * Math.PI / 6);

		// DiscretePathEffect with zero deviation cuts a path into straight chords of the given
		// length, so a circle of this radius is drawn as six chords, a hexagon.
		fillHexEffect = new DiscretePathEffect(tirePathLength, 0);
		float ringRadius = (nodeRadius + 1 * scale) ;
		// The ring is one scaled pixel wider, so its own segment length is recomputed to keep six
		// chords.
		tirePathLength = (float) (ringRadius * 2 * Math.PI / 6);
		
		ringHexEffect = new DiscretePathEffect(tirePathLength, 0);

		shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		shadowPaint.setColor(0x88222222);
		shadowPaint.setMaskFilter(new BlurMaskFilter(2 * assets.baseScale, BlurMaskFilter.Blur.NORMAL));
		shadowPaint.setPathEffect(fillHexEffect); //for drawing circles
		
		// The font colour is set first, but the shader taken from woodDarkPaint then supplies the
		// fill.
		titlePaint = BitmapTools.createScaledPaint(18f, assets.baseScale, Paint.Align.CENTER, 0xff795548, assets.scriptFont);// /!\ opaque
		titlePaint.setShader(assets.woodDarkPaint.getShader());
		
		reachableFillPaint = new Paint(assets.woodLightArtPaint);
		reachableFillPaint.setPathEffect(fillHexEffect); //for drawing circles

		lockedFillPaint = new Paint(assets.woodLightArtDisabledPaint);
		lockedFillPaint.setPathEffect(fillHexEffect); //for drawing circles
		
		reachableRingPaint = new Paint(assets.woodDarkPaint);
		reachableRingPaint.setStrokeWidth(strokeScale * assets.baseScale);
		reachableRingPaint.setStyle(Paint.Style.STROKE);
		reachableRingPaint.setPathEffect(ringHexEffect);
		
		selectionPaint = new Paint(reachableRingPaint);
		selectionPaint.setStrokeWidth(0.67f * assets.baseScale);
		
		DashPathEffect dash2 = new DashPathEffect(new float[] { 1 * scale, 2 * scale }, 0);
		// ComposePathEffect applies the inner ring effect first, then dashes the resulting
		// hexagon: 1 scaled pixel on, 2 off.
		ComposePathEffect selectionTirePathEffect = new ComposePathEffect(dash2, ringHexEffect);
		selectionPaint.setPathEffect(selectionTirePathEffect);
		
		lockedRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		lockedRingPaint.setColor(colorGray); //a bit tone down for disabled button
		lockedRingPaint.setStrokeWidth(strokeScale * assets.baseScale);
		lockedRingPaint.setStyle(Paint.Style.STROKE);
		lockedRingPaint.setPathEffect(ringHexEffect);
		
		reachableLinkPaint = new Paint(assets.woodLightArtPaint);
		reachableLinkPaint.setStyle(Paint.Style.STROKE);
		reachableLinkPaint.setStrokeWidth(nodeRadius * 0.42f);
		reachableLinkEdgePaint =  new Paint(Paint.ANTI_ALIAS_FLAG);
		reachableLinkEdgePaint.setStyle(Paint.Style.STROKE);
		// The edge stroke is 2.68 * baseScale wider than the inner line, so about 1.34 * baseScale
		// of dark border shows on each side.
		reachableLinkEdgePaint.setStrokeWidth(reachableLinkPaint.getStrokeWidth() + 2.68f * assets.baseScale);
		reachableLinkEdgePaint.setColor(colorDark);

		lockedLinkPaint = new Paint(assets.woodLightArtDisabledPaint);
		lockedLinkPaint.setStyle(Paint.Style.STROKE);
		lockedLinkPaint.setStrokeWidth(nodeRadius * 0.42f);
		lockedLinkEdgePaint =  new Paint(Paint.ANTI_ALIAS_FLAG);
		lockedLinkEdgePaint.setStyle(Paint.Style.STROKE);
		lockedLinkEdgePaint.setStrokeWidth(lockedLinkPaint.getStrokeWidth() + 2.68f * assets.baseScale);
		lockedLinkEdgePaint.setColor(colorGray);

		shadowLayerPaint = new Paint(assets.shadowLayer1);
		shadowLayerPaint.setPathEffect(fillHexEffect); //for drawing circles
		insetPaint = new Paint(assets.innerShadow1);
		insetPaint.setPathEffect(fillHexEffect); //for drawing circles
	}
	/**
	 * Syncs the cached arrays with the selected slot. A rebuild is requested when the board object
	 * changes, the level count changes, a link unlocks a level, or any solved flag flips.
	 */
	private void refreshFromState(){
		LevelGroupInfo board = this.host.getGameState().getSelectedSlot();
		if(this.board != board){
			this.board = board;
			needsRebuild = true;
		}
		groupId = board.index;
		Level[] levels = board.levels;
		// Fresh arrays start as all false and null, so reallocating them always requires a rebuild
		// to fill them.
		if(needsRebuild || levels.length != this.levels.length){
			levelSolved = new boolean[levels.length];
			nodePositions = new Vector2[levels.length];
			isoPositions = new Vector2[levels.length];
			needsRebuild = true;
		}
		this.levels = levels;
		offsets = board.iconOffsets;
		// In all-unlocked mode links is null and currentIndex is -1, so no unlocking happens and
		// no links, selection rings or badge are drawn.
		if(!this.host.getGameState().isAllUnlocked()){
			//Update links and current selection.
			links = board.links;
			// Links work both ways. For a pair {2, 5} with level 5 solved, an unreachable level 2
			// becomes UNSOLVED. Unlocked levels become UNSOLVED, not SOLVED, so a single pass
			// never needs to cascade.
			for (int i = 0; i < links.length; i++) {
		    	Level level = this.levels[links[i][0]];
		    	Level level2 = this.levels[links[i][1]];
				//if this level is unreachable but the linked level is solved, then unlock it.
		    	if(level.getState() == LevelState.UNREACHABLE && level2.getState() == LevelState.SOLVED){
		    		level.setState(LevelState.UNSOLVED);
		    		needsRebuild = true;
		    	}
		    	if(level2.getState() == LevelState.UNREACHABLE && level.getState() == LevelState.SOLVED){
		    		level2.setState(LevelState.UNSOLVED);
		    		needsRebuild = true;
		    	}
			}
			currentIndex = board.currentLevelIndex;
		}
		else{
			links = null;
			currentIndex = -1;
		}
		for (int i = 0; i < this.levels.length; i++) {
			//Rebuild when the solved state of a level changed.
			if(this.levels[i].isSolved() != levelSolved[i]){
				levelSolved[i] = this.levels[i].isSolved();
				needsRebuild = true;
			}
		}
		//Update level positions on screen, column by column
		if(needsRebuild){
			int[] counts = board.hexCounts;
			
			int column = 0, countIndex = 0;
			for (int i = 0; i < this.levels.length; i++) {
				// Columns hold at most six cells. A shorter column is shifted down by half a cell
				// for each missing level, using integer math. Example at scale 1 for column 1 with
				// 5 levels and countIndex 0: x = 94 + 69 = 163, and the y term is 1 * 106 / 2 + 53
				// = 106.
				nodePositions[i] = new Vector2((column * cellWidth + 69) * scale, titlePos.y + nodeRadius * 1.4 + ((6 - counts[column]) * cellHeight / 2 + 53 + countIndex * cellHeight) * scale);
				isoPositions[i] = toIsometric(nodePositions[i]);
				countIndex++;
				
				// The values in hexCounts must add up to at least the level count; otherwise
				// counts[column] is read past its end.
				if(countIndex == counts[column]){
					countIndex = 0;
					column++;
				}
			}
			
			// After the loop, column is the index of the last started column; adding one and
			// dropping it again when countIndex is 0 gives the number of filled columns. Example:
			// counts {6,6}, 12 levels, loop ends at column 2 with countIndex 0, so 2 columns give
			// (2*94+44)*scale.
			column++;
			boardWidth = (int) (((column - (countIndex == 0 ? 1 : 0)) * cellWidth + 44) * scale);
			
			//Board is at least as wide as the screen
			if(boardWidth < ScreenTools.screenWidth){
				boardWidth = ScreenTools.screenWidth;
			}
		}
		this.title = board.name;
	}
	@Override
	public void update(double seconds) {
		// Notifications and purchases are not polled while an ad is pending.
		if(pendingLoad){
			return;
		}
		
		host.getServices().updateNotifications();
		
		host.getServices().updatePurchases();
	}
	
	/**
	 * touchPos is taken from the scrolling ImageView, so it is already in board coordinates.
	 */
	protected void handleTap(Vector2 touchPos, int scrollX) {
		//Disable user inputs until level layout is refreshed.
		if(needsDraw){
			return;
		}
		
		//Check whether we tapped the master seal, which does not scroll
		if(host.getGameState().isMasterMode()){
			// The master seal is drawn on the fixed canvas, not the scrolling board, so its hit test
			// removes the scroll offset from the touch x.
			if(Vector2.distanceSquaredXY(touchPos.x - scrollX, touchPos.y, masterSealPos.x, masterSealPos.y) < masterSealRadiusSq){
				MainMenuScreen1.showMasterModeNotice(host);
			}
		}
		
		for (int i = 0; i < nodePositions.length; i++) {
			// Compares squared distances, so no square root is needed. nodePositions is used
			// because the rotated circles end up centred there.
			if(Vector2.distanceSquared(touchPos, nodePositions[i]) < nodeRadiusSq){
				assets.soundBup5.play(host.getGameState().getPrefs().isSoundEnabled());
				
				if(levels[i].getState() == LevelState.UNREACHABLE){
					// The hint arrow is drawn at most once until show resets hintShown.
					ScreenTools.showToast(host.getActivity(), "Level locked.\nUnlock it by solving other levels.");
					ScreenTools.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							if(!hintShown){
								ImageView imageView = (ImageView) host.getActivity().findViewById(R.id.artlevels_image);
								if(imageView != null){
									View scrollView = host.getActivity().findViewById(R.id.artlevels_scroll_view);
									
									// Picks the UNSOLVED node with the largest y, the lowest one
									// on screen. If no level is UNSOLVED, no arrow is drawn.
									Vector2 nextLevelOnBoard = null;
									for (int i= 0; i < nodePositions.length; i++) {
										if(levels[i].getState() == LevelState.UNSOLVED){
											//lowest on screen, highest y
											if(nextLevelOnBoard == null || nextLevelOnBoard.y < nodePositions[i].y){
												nextLevelOnBoard = nodePositions[i];
											}
										}
									}
									//Point an arrow at a level that can be solved
									if(nextLevelOnBoard != null){
										BitmapDrawable bmpDrawable = (BitmapDrawable)imageView.getDrawable();
										Bitmap bmp = bmpDrawable.getBitmap();
										Canvas levelsImageCanvas = new Canvas(bmp);
										// Paints directly into the bitmap the ImageView is
										// showing. The offsets 0.5 and 0.866 place the arrow tip
										// toward the node's upper right, at 0.7 of the radius.
										levelsImageCanvas.drawBitmap(assets.arrowClickHereIcon, nextLevelOnBoard.x + 0.7f * (nodeRadius * 0.5f) - assets.arrowClickHereIcon.getWidth() * 0.23f, nextLevelOnBoard.y - 0.7f * (0.866f * nodeRadius) - assets.arrowClickHereIcon.getHeight() * 0.9f, null);
										hintShown = true;
										if(scrollView != null){
											scrollView.invalidate();
										}
									}
								}
							}
						}
					});
					return;
				}
				else{
					selectedLevel = i;
					//Let state know that we're starting this level.
					host.getGameState().getMechanics().startLevel(levels[i], false, masterMode);
					host.switchScreen(ScreenFactory.ScreenName.PLAY);
					if(host.isTrackingEnabled()){
						AnalyticsTools.getInstance().getTracker(AnalyticsTools.Target.APP).send(new HitBuilders.EventBuilder()
								.setCategory("Gameplay")
								.setAction("Start level")
								.setLabel("art-" + groupId + "-" + i)
								.setValue(1)
								.build());
					}
				}
			}
		}
	}
	
	private volatile int selectedLevel;
	
	@Override
	public boolean draw(double seconds, Bitmap canvasBmp) {
		if(pendingLoad){
			return false;
		}
		//Init canvas to draw graphics on
		canvas = (canvas == null) ? new Canvas(canvasBmp) : canvas;
		
		// Returns true only for a frame that actually repainted, which happens once per show
		// unless needsDraw is set again.
		if(needsDraw){
			DrawingTools.drawBitmapCentered(canvas, assets.artLevelBg, ScreenTools.screenWidth/2, ScreenTools.screenHeight/2);
			
			if(host.getGameState().isMasterMode()){
				DrawingTools.drawBitmapCentered(canvas, assets.masterSealMap, masterSealPos);
			}
			canvas.drawText("- " + title + " -", titlePos.x, titlePos.y, titlePaint);
			
			//Regenerate levels bitmap if levels or screen were updated
			if(needsRebuild || boardBitmap == null){
				if(boardBitmap != null && !boardBitmap.isRecycled()){
					boardBitmap.recycle();
				}
				// The board bitmap is as wide as the board and as tall as the game canvas.
				boardBitmap = Bitmap.createBitmap(boardWidth, canvas.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas boardCanvas = new Canvas(boardBitmap);

				//Draw locked links below the level nodes
				float levelScale = masterMode ? 1.1111112f : 1f;
				// Locked links are drawn before the nodes so the nodes cover their ends; links
				// with both ends reachable are drawn after the nodes, on top.
				if(links != null){
					drawLinks(boardCanvas, false);
				}
				
				//Draw node levels
				for (int i = 0; i < levels.length; i++) {
					float xPos, yPos;
					xPos = nodePositions[i].x;
					yPos = nodePositions[i].y;
					// The level shape is copied before scaling and moving so the Level's own shape
					// is left unchanged; master mode draws icons 1.11 times bigger.
					TPolygon nodePoly = levels[i].shape.copy()
							.scale((scale * levelScale * 0.14f)/assets.adsShownScale)
							.setLocation(xPos + offsets[i].x * scale, yPos + offsets[i].y * scale, false);
					// The circles get the rotated position, while the icon polygon is placed at
					// the plain node position because drawLevelNode draws it after undoing the
					// rotation.
					drawLevelNode(isoPositions[i], 
							nodePoly, 
							levels[i].getState(), boardCanvas);

				}
				if(links != null){
					drawLinks(boardCanvas, true);
				}
				//Draw selection rings and checks for solved levels.
				for (int i = 0; i < levels.length; i++) {
					Level.LevelState levelState = levels[i].getState();
					// Selection rings only appear when links exist, on every level that is not
					// UNREACHABLE.
					if(links != null && levelState != LevelState.UNREACHABLE){
						drawSelectionRing(isoPositions[i], boardCanvas);
					}
					if(levelState == LevelState.SOLVED){
						drawCheck(nodePositions[i], boardCanvas);
					}
				}
				if(currentIndex != -1){
					// drawBadge applies no rotation, so it is given the plain node position.
					drawBadge(nodePositions[currentIndex], boardCanvas);
				}
				needsRebuild = false;
			}
			
			// Keeps the aspect ratio with integer math. A 6000 x 1080 board with a 4096 limit
			// becomes 4096 x 737.
			if(boardBitmap.getWidth() > ScreenTools.maxTextureSize){
				boardBitmap = Bitmap.createScaledBitmap(boardBitmap, ScreenTools.maxTextureSize, (boardBitmap.getHeight() * ScreenTools.maxTextureSize) / boardBitmap.getWidth(), true);
			}
			//Set view
			final BitmapDrawable pendingDrawable = new BitmapDrawable(host.getActivity().getResources(), boardBitmap);
			// Views are only touched inside the runnable handed to runOnUiThread; the drawable is
			// built here on the drawing thread.
			ScreenTools.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					//Set view
					ImageView imageView = (ImageView) host.getActivity().findViewById(R.id.artlevels_image);
					if(imageView != null){
						imageView.setImageDrawable(pendingDrawable);
						imageView.requestLayout();
						Handler handler = new Handler(Looper.getMainLooper());
						handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									System.gc();
								}
						}, 500);
					}
				}
			});
			// Clearing the flag also re-enables taps in handleTap.
			needsDraw = false;
			return true;
		}
		return false;
	}
	
	/**
	 * Draws the shadow, inset, ring and fill hexagons under rotation, then the icon and its
	 * outline without rotation.
	 */
	private void drawLevelNode(Vector2 pos, TPolygon polyPath, LevelState requestedState, Canvas canvas){
		//Generate circle
		canvas.save();
		canvas.rotate(30, 0, 0);
		int shadowOffset = (assets.shadowOffset1);
		int insetOffset = (assets.insetOffset1);
			// The net rotation here is -30 degrees, 60 degrees away from the ring's +30, so the
			// hexagon outlines still line up. The translate pushes the shadow down and to the
			// right, 30 degrees from vertical.
			canvas.rotate(-60, pos.x, pos.y);
			canvas.translate(0, shadowOffset);
			
			//Draw shadow
			canvas.drawCircle(pos.x, pos.y, nodeRadius, shadowLayerPaint);
			
			// Removes the shadow offset and applies the inset offset in the same rotated frame.
			canvas.translate(0, -shadowOffset + insetOffset);
			canvas.drawCircle(pos.x, pos.y, nodeRadius, insetPaint);
			
			//Draw ring
			canvas.translate(0, -insetOffset);
			canvas.rotate(60, pos.x, pos.y);
			canvas.drawCircle(pos.x, pos.y, nodeRadius + 1 * scale, 
					requestedState == LevelState.UNREACHABLE ? lockedRingPaint : reachableRingPaint);
			
			//Draw main fill
			canvas.drawCircle(pos.x, pos.y, nodeRadius, 
					requestedState == LevelState.UNREACHABLE ? lockedFillPaint : reachableFillPaint);
		//Draw icon on top of circle
		canvas.restore();
		// The canvas has been restored here, so the icon path uses plain screen coordinates.
		canvas.drawPath(polyPath.getPath(), 
				requestedState == LevelState.UNREACHABLE ? assets.woodDarkDisabledPaint :  assets.woodDarkPaint); 
		DrawingTools.drawStrokedPath(canvas, polyPath.getPath(), 0x55000000);
	}
	
	/**
	 * At scale 1 with a radius of 48, the check is centred at (x + 36.6, y + 23.6).
	 */
	private void drawCheck(Vector2 nodePos, Canvas canvas){
		//Check on bottom right corner
		DrawingTools.drawBitmapCentered(canvas, assets.checkWithEdgeSmall,
				new Vector2(nodePos.x + checkOffset + 3 * scale, nodePos.y + checkOffset - 10 * scale));
	}
	
	/**
	 * Uses the same rotation and radius as the ring in drawLevelNode, so the dashed hexagon traces
	 * over the ring.
	 */
	private void drawSelectionRing(Vector2 isoPos, Canvas canvas) {
		canvas.save();
		canvas.rotate(30, 0, 0);
		canvas.drawCircle(isoPos.x, isoPos.y, nodeRadius + 1 * scale, selectionPaint);
		canvas.restore();
	}
	
	private void drawLinks(Canvas canvas, boolean reachable){
		if(links == null){
			return;
		}
		for (int i = 0; i < links.length; i++) {
			
			int prev = links[i][0];
			int next = links[i][1];
			boolean locked = false;
	    	// A link counts as locked when either end is UNREACHABLE.
	    	locked |= (levels[prev].getState() == LevelState.UNREACHABLE);
	    	locked |= (levels[next].getState() == LevelState.UNREACHABLE); 

			// Draws only locked links when reachable is false and only links with both ends
			// reachable when it is true, so each link is drawn once.
			if(reachable && !locked || !reachable && locked){
				drawLink(isoPositions[prev], isoPositions[next], canvas, locked);
			}
		}
	}
	
	/**
	 * Each line covers only the middle of the centre-to-centre span. For centres 200 apart, the
	 * edge runs from 78.4 to 121.6 and the inner line from 76.5 to 123.5.
	 */
	private void drawLink(Vector2 start, Vector2 end, Canvas canvas, boolean locked) {
		
		//Link edge starts and ends adjusted
		float startX = (start.x * ratioA) + (end.x * (1 - ratioA));
		float startY = (start.y * ratioA) + (end.y * (1 - ratioA));
		float endX = (end.x * ratioA) + (start.x * (1 - ratioA));
		float endY = (end.y * ratioA) + (start.y * (1 - ratioA));
		
		canvas.save();
		// The rotation maps the rotated endpoints back onto the visible node centres.
		canvas.rotate(30, 0, 0);
		canvas.drawLine(startX, startY, endX, endY, locked ? lockedLinkEdgePaint : reachableLinkEdgePaint);
		//Inner line is slightly longer than its edge
		startX = (start.x * ratioB) + (end.x * (1 - ratioB));
		startY = (start.y * ratioB) + (end.y * (1 - ratioB));
		endX = (end.x * ratioB) + (start.x * (1 - ratioB));
		endY = (end.y * ratioB) + (start.y * (1 - ratioB));
		canvas.drawLine(startX, startY, endX, endY, locked ? lockedLinkPaint : reachableLinkPaint);
		canvas.restore();
	}
	
	/**
	 * The icon is positioned using fractions of its own size plus fractions of the node radius,
	 * placing it near the node's upper right.
	 */
	private void drawBadge(Vector2 isoPos, Canvas canvas) {
		canvas.drawBitmap(assets.finishLineIcon, 
				isoPos.x - (assets.finishLineIcon.getWidth() * 0.25f) + nodeRadius * 0.57f, 
				isoPos.y - (assets.finishLineIcon.getHeight() * 0.81f) + nodeRadius * 0.33f, 
				DrawingTools.defaultPaint);
	}
	//Rotates the vector by -30 degrees
	private Vector2 toIsometric(Vector2 vec)
    {
        // The inverse of canvas.rotate(30); for example, (100, 0) becomes (86.6, -50).
        double r = 0.8660254;
        return new Vector2((r * vec.x) + (0.5 * vec.y), -0.5 * vec.x + (r * vec.y));
    }
	
	@Override
	public void onEnter() {
		// An interstitial is only tried when returning from the play screen and isPremiumUser is
		// true; pendingLoad takes the result of showInterstitialAd.
		if(host.getCurrentScreenName() == ScreenFactory.ScreenName.PLAY){
			if(host.getGameState().isPremiumUser()){
				pendingLoad = host.showInterstitialAd(null);
			}
		}

		if(!pendingLoad){
			show();
		}
		else{
			// After 1000 ms the screen is shown, unless onExit has already cleared pendingLoad.
			ScreenTools.runDelayed(new Runnable() {
				@Override
				public void run() {
					if(pendingLoad){
						show();
						pendingLoad = false;
					}
				}
			}, 1000, true, host);
		}
	}

	/**
	 * The overlay must be inflated first, because the findViewById calls below depend on it.
	 * needsDraw blocks taps until the next draw.
	 */
	public void show(){
		ScreenTools.showOverlay(host.getActivity(), R.layout.artlevels);
		
		needsDraw = true;
		
		//Clear hint drawn into the levels image
		if(hintShown){
			// The hint arrow was painted into the board bitmap, so a rebuild is the only way to
			// erase it.
			needsRebuild = true;
			hintShown = false;
		}
		refreshFromState();
		
		// Read after refreshFromState but before the next draw, which uses it to scale icons
		// during a rebuild.
		masterMode = host.getGameState().isMasterMode();
		
		//Check whether to issue rating prompt.
		int totalSolvedLevels = host.getGameState().getPrefs().getInt("prefTotalNumSolvedLevels", 0);

		if(host.getGameState().shouldShowStandardAds()){
			int solvedCount = 0;
			for (int i = 0; i < levels.length; i++) {
				if(levels[i].isSolved()){
					solvedCount++;
				}
			}
			// Prompts when this group moves from 11 to 12, 12 to 13 or 13 to 14 solved levels, or
			// on any increase while the overall total is between 14 and 16. lastSolvedCount starts
			// at 0 and is shared across groups.
			if(((solvedCount > lastSolvedCount && totalSolvedLevels >= 14 && totalSolvedLevels <= 16)
					|| (solvedCount == 12 && lastSolvedCount == 11)
					|| (solvedCount == 13 && lastSolvedCount == 12)
					|| (solvedCount == 14 && lastSolvedCount == 13))
				&& !(host.getGameState().isPremiumUser() && host.canShowAd(30))){

				ScreenTools.runDelayed(new Runnable() {
					@Override
					public void run() {
						RatingTools.askUserToRate(host);
					}
				}, 800, false, host);
			}
			// Only updated while standard ads apply, so the comparison spans the shows where ads
			// were on.
			lastSolvedCount = solvedCount;
		}
		
		//Show how many stars the player has for this group
		LevelGroup group = LevelGroup.fromArtIndex(host.getGameState().getSelectedSlot().index);
		// Falls back to the group's level count when no total has been stored yet.
		final int numStars = host.getGameState().getPrefs().getInt(group.getTotalStarsKey(masterMode), group.getLevelCount());
		TextView textViewNumStars = (TextView) host.getActivity().findViewById(R.id.artlevels_text_number_stars);
		if(textViewNumStars != null){
			textViewNumStars.setText("" + numStars);
		}
		//Explain what stars can be used for
		host.getActivity().findViewById(R.id.artlevels_top_right_corner).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				String message = "You have " + numStars + " star" + RatingTools.pluralSuffix(numStars);
				ScreenTools.showDialog(host, message,
						"You'll get more stars as you solve more levels. Stars can be used for a hint when you need help.",
						false, null);
			}
		});
		
		ImageView imageView = (ImageView) host.getActivity().findViewById(R.id.artlevels_image);
		if(imageView != null){
			if(backgroundBitmap != null && !backgroundBitmap.isRecycled()){
				backgroundBitmap.recycle();
			}
			// A transparent bitmap the size of the board, set as the background so the image view
			// takes the board's width and the scroll view can scroll.
			backgroundBitmap = Bitmap.createBitmap(boardWidth, ScreenTools.screenHeight, Bitmap.Config.ARGB_8888);
			if(backgroundBitmap.getWidth() > ScreenTools.maxTextureSize){
				backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap, ScreenTools.maxTextureSize, (backgroundBitmap.getHeight() * ScreenTools.maxTextureSize) / backgroundBitmap.getWidth(), true);
			}
			BitmapDrawable artLevelDrawable = new BitmapDrawable(host.getActivity().getResources(), backgroundBitmap);
			
			imageView.setBackgroundDrawable(artLevelDrawable);
			imageView.setMinimumWidth(boardWidth);
			imageView.setMinimumHeight(ScreenTools.screenHeight);
		}
		// Consumes every touch event but acts only on ACTION_UP, passing the scroll offset needed
		// for the master seal hit test.
		imageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch(event.getActionMasked()) {
					case MotionEvent.ACTION_UP:
						 HorizontalScrollView scrollView = ((HorizontalScrollView) host.getActivity().findViewById(R.id.artlevels_scroll_view));
						int scrollX = 0;
						if(scrollView != null){
							scrollX = scrollView.getScrollX();
						}
						handleTap(new Vector2(event.getX(),  event.getY()), scrollX);
						break;
				}
				return true;
			}
		});
	}

	@Override
	public void onExit(boolean closing) {
		// If the ad was still pending, the overlay was never shown, so there is nothing to remove.
		if(!pendingLoad){
			hideUi();
		}

		// Clearing the flag stops the delayed show in onEnter from running after exit.
		pendingLoad = false;
	}
	public void hideUi(){
		ScreenTools.removeViewById(host.getActivity(), R.id.artlevels_root);
	}
	@Override
	public ScreenName getScreenName() {
		return ScreenName.ART_LEVELS;
	}
}
