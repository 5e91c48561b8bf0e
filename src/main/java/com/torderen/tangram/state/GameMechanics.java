/*
 * Runs one tangram level in play. It turns touch events into selecting, dragging, rotating and
 * mirroring pieces, eases dragged pieces toward snap positions computed on a background thread,
 * decides when the shape is covered, and renders the board and a win animation onto a bitmap.
 * startLevel rebuilds every per-level structure and must come first. Each frame then goes through
 * handleTouches, update and drawFrame, and drawWinSequence replaces drawFrame once isSolved turns
 * true. Most state sits in arrays indexed by a piece's position in level.tiles, and a rank map
 * gives the drawing order. One-shot flags such as viewDirty and pendingToast are read and cleared
 * through the consume methods.
 */
package com.torderen.tangram.state;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.EmbossMaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;

import com.torderen.GRendererView;
import com.torderen.GameContext.Callback;
import com.torderen.particle.SparkParticle;
import com.torderen.particle.SpinningSpriteParticle;
import com.torderen.tangram.GActivity;
import com.torderen.tangram.GameResources;
import com.torderen.tool.AnimationQueue;
import com.torderen.tool.BackgroundExecutor;
import com.torderen.tool.BitmapTools;
import com.torderen.tool.CandidateInfo;
import com.torderen.tool.DrawingTools;
import com.torderen.tool.EventScheduler;
import com.torderen.tool.ScaledBitmapCache;
import com.torderen.tool.ScreenTools;
import com.torderen.tool.TPolygon;
import com.torderen.tool.Vector2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * The touch, update, level, skin and drawing entry points are synchronized on the instance. The
 * candidate builder runs on another thread and writes candidateCache, candidatesPending and
 * needsSnap without taking that lock.
 */
public class GameMechanics {

	/**
	 * getAutorotationState derives this value. ENABLED means candidates for other rotation
	 * variants are used. MANUAL means the feature is on but autoRotating was switched off by
	 * resetPieceState after a hand rotation. DISABLED means the feature is off.
	 */
	public static enum AutorotationState {
		ENABLED, MANUAL, DISABLED
	}

	// ==== Shared
	private Level level;
	/**
	 * In tutorial mode the drawn outline is the fixed copy, the shape follows the pieces' centroid
	 * in update, and same-rotation candidates come only from pieces that are already snapped.
	 */
	private boolean isTutorialMode;
	/**
	 * Created on the first drawFrame around the bitmap passed then, and never replaced afterwards.
	 */
	private Canvas boardCanvas;

	// ==== Model
	private TPolygon fixedOutline;
	/**
	 * Share of the shape's area the solver score must exceed before the level counts as solved.
	 */
	private double solveThreshold;
	/**
	 * Area-weighted centre of all pieces. update computes it only in tutorial mode, and drawFrame
	 * moves the shape there while paused.
	 */
	private double centroidX, centroidY;
	/**
	 * Seconds of play, summed in update until solved. The timer label is built from it.
	 */
	private double elapsedTime;
	/**
	 * Last whole second the timer text was built for. Starting at -1 makes the first frame build
	 * the text for second 0.
	 */
	private int lastSecond;
	private long startTimeMillis;
	private String timeText;
	private boolean showTimer;
	/**
	 * Volatile because the background candidate task reads it and gives up once the level is
	 * solved.
	 */
	private volatile boolean solved;
	/**
	 * False until drawWinSequence has done its one-time setup. update also sets it back to false
	 * at the moment the level is solved.
	 */
	private boolean winAnimating;
	/**
	 * Where the win particles burst from. drawSweep computes it lazily, and phase 1 setup clears
	 * it.
	 */
	private Vector2 sparkOrigin;

	// ==== Controller
	private EventScheduler animator;
	/**
	 * Advanced by drawFrame and drawWinSequence, whereas animator is advanced by update.
	 */
	private EventScheduler uiScheduler;
	/**
	 * Created only when the outline sweep of the win sequence ends.
	 */
	private AnimationQueue particles;
	/**
	 * Dead zone, in pixels, for moveTowardTarget. A remaining offset inside ±maxStep collapses to
	 * zero, and a larger one shrinks by maxStep.
	 */
	private int maxStep;
	/**
	 * Skin number from 0 to skinCount − 1, stored in app state under "SkinIndex".
	 */
	private int skinIndex;
	/**
	 * Snap radius in unscaled units. It is 15 in tutorial mode and 20 otherwise.
	 */
	private float snapDistance;
	/**
	 * Square of the scaled snap radius, compared against squared distances. For example, radius 20
	 * at baseScale 1.5 gives 30² = 900.
	 */
	private float snapDistanceSquared;
	/**
	 * Asks update to look up a snap candidate for the piece. It is set by drag moves and by a
	 * finished background build.
	 */
	private boolean[] needsSnap;
	/**
	 * Whether releasing the piece leaves it snapped. update sets it when a candidate was found,
	 * and a DOWN starts it from the current snapped state.
	 */
	private boolean[] snapOnRelease;
	/**
	 * Per piece, null until the background build finishes. Slot 0 maps positions for the current
	 * rotation, and slot 1 maps positions for other rotation variants. Slot 1 is built only with
	 * auto-rotation on and outside tutorial mode.
	 */
	private volatile HashMap<Vector2, CandidateInfo>[][] candidateCache;
	/**
	 * Keeps a second background build from being scheduled for a piece whose build has not yet
	 * started running.
	 */
	private volatile boolean[] candidatesPending;
	/**
	 * Only ever grows, so every new rank is larger than all earlier ones.
	 */
	private int rankCounter;
	/**
	 * Inverse of zOrderRank, sorted by rank, so iterating it visits pieces bottom to top. Every
	 * rank change removes the old key before putting the new one, which keeps the two in step.
	 */
	private TreeMap<Integer, Integer> rankToPiece;
	private int[] zOrderRank;
	/**
	 * Indexed by pointer id, so ids must be below 20. Each slot holds the piece that pointer is
	 * dragging, or null.
	 */
	private Integer[] touchTargets;
	/**
	 * Where the piece is drawn. It eases toward dragPos each update.
	 */
	private Vector2[] displayPos;
	/**
	 * Target position of a piece while it is dragged, possibly replaced by a snap candidate. It is
	 * cleared by update after the release is handled, and non-null means the piece counts as
	 * active.
	 */
	private Vector2[] dragPos;
	/**
	 * Raw finger position, used for the dashed ghost outline when the piece lags behind or has
	 * snapped elsewhere.
	 */
	private Vector2[] ghostPos;
	/**
	 * Set by releases, rotations and flips. It makes the next update rerun the solver.
	 */
	private boolean moved;
	/**
	 * rotationVariants[p][v] is piece p turned to variant v. variantAngles holds the matching
	 * angles in sixteenths of a turn, and the variant with angle 0 is the starting one.
	 */
	private TPolygon[][] rotationVariants;
	private double[][] variantAngles;
	/**
	 * currentVariant is the variant applied to level.tiles. targetVariant is the one a chosen snap
	 * candidate asks for; drawFrame animates toward it and the release applies it.
	 */
	private int[] currentVariant;
	private int[] targetVariant;
	/**
	 * Rotation, in sixteenths of a turn, currently drawn on top of the current variant while
	 * animating toward targetVariant.
	 */
	private double[] rotationOffset;
	/**
	 * Rotation of the handle icon in sixteenths. It is reset whenever a different piece gets
	 * selected.
	 */
	private double[] totalRotation;
	/**
	 * Like totalRotation but never reset. It turns the piece's texture shader so the texture
	 * follows the piece.
	 */
	private double[] accumulatedSpin;
	private boolean autoRotationEnabled;
	/**
	 * Whether closest-candidate lookups also search slot 1, the positions for other rotation
	 * variants.
	 */
	private boolean autoRotating;
	/**
	 * Pointer currently holding the rotation handle, or null when no hand rotation is in progress.
	 */
	private Integer rotatePointerId;
	private Integer selectedPiece;
	private Integer rotatingPiece;
	/**
	 * Both angles come from atan2(dx, dy), so they are measured from the +y axis, in radians.
	 */
	private double rotateStartAngle;
	private double rotateCurrentAngle;
	private boolean soundEnabled;
	private boolean showGhosts;
	/**
	 * Alpha from 0 to 255 of the rotation handle while it fades in.
	 */
	private int fadeAlpha;
	private boolean viewDirty; // model events
	private String pendingToast; // model events
	private boolean skinChanged; // model events
	/**
	 * Volatile so isPaused can read it without the lock. A DOWN while paused only unpauses.
	 */
	private volatile boolean paused;

	// ==== Resources
	private GameResources resources;

	/**
	 * Localized toast texts chosen by toggleAutoRotation.
	 */
	private String autoRotateOnText, autoRotateOffText;

	/**
	 * baseScale and boardOrigin place only the fixed tutorial outline.
	 */
	private final float baseScale = 0.4f;
	private final Vector2 boardOrigin = new Vector2(116f, 571f);

	/**
	 * Must match the cases of the skin switch in drawFrame, which are 0 to 5.
	 */
	private final int skinCount = 6;

	// ==== List
	private ArrayList<Integer> looseIndices = new ArrayList<Integer>();
	/**
	 * Set when a release changes what is snapped or where. update then rebuilds all candidate
	 * caches.
	 */
	private boolean layoutChanged = false;
	/**
	 * Piece released in the last touch batch. update finishes the release and clears it.
	 */
	private Integer releasedPiece = null;

	// ==== Layer
	private DrawingTools.BitmapClone backLayer = null;
	/**
	 * Snapshot of the board plus every piece below the first active one. drawFrame redraws only
	 * from the active piece upward.
	 */
	private DrawingTools.BitmapClone pieceLayer = null;

	// ==== Tiles
	/**
	 * Cache frame for every piece.
	 */
	private DrawingTools.BitmapFrames[] pieceCaches = null;

	// ==== Text
	private String bonusText;
	/**
	 * Multiplier on the 16-density-pixel HUD and timer text size.
	 */
	private float textScale = 1.0f;

	// ==== Paint
	private Paint hudPaint = null;
	private Paint timerPaint = null;
	private Paint boardPaint = null;
	private Paint fillPaint = null;
	private Paint shadePaint = null;
	private Paint outlinePaint = null;
	/**
	 * Skins 2, 3 and 5 draw an elevation shadow under the shape.
	 */
	private boolean drawsElevation = false;
	private Paint edgePaint = null;
	private Paint[] piecePaints = null;
	private Paint[] pieceShadowPaints = null;
	/**
	 * When true, loose pieces get a low shadow, and every UP lifts them above the snapped pieces
	 * (except in tutorial mode).
	 */
	private boolean liftsLoosePieces = false;
	/**
	 * Whether a dragged piece gets the higher EVEL8dp shadow.
	 */
	private boolean drawsDragShadow = false;
	private Paint gridPaint = null;
	private Paint dashPaint = null;
	private Paint lockedPaint = null;
	private Paint fadePaint = null;
	private Bitmap rotationHandleBitmap;
	/**
	 * Reused for every piece's shader transform to avoid allocating per frame.
	 */
	private Matrix shaderMatrix = new Matrix();

	// ==== Skin
	private int appliedSkin;

	// ==== Win sequence
	private float animTime;
	/**
	 * Measure the two outline paths that run around the shape in opposite directions from one
	 * random vertex.
	 */
	private PathMeasure forwardPathMeasure;
	private PathMeasure backwardPathMeasure;
	/**
	 * 0 darkens the board, 1 sweeps light along the outline, and 2 shows the text, badge and
	 * particles.
	 */
	private int winPhase = 0;
	private Paint flashPaint;
	private Paint titlePaint;
	private Paint scorePaint;
	private Bitmap badgeBitmap;
	/**
	 * Makes confetti start only once, the first frame the badge shows.
	 */
	private boolean badgeShown;
	private ScaledBitmapCache starSizes;
	private Bitmap starBitmap;
	private ScaledBitmapCache dustSizes;
	private Bitmap dustBitmap;
	private Paint[] glowPaints;
	/**
	 * Length of the sweep in animTime units. Since animTime accelerates, the real duration is
	 * shorter.
	 */
	private float sweepDuration = 4.0f;
	private boolean sweepStarted = false;
	private float sweepLength = 1000000.0f;

	public Level getLevel() {
		return level;
	}

	/**
	 * Throws IllegalArgumentException for a null level. Every other entry point dereferences the
	 * arrays built here, so this must run first.
	 */
	public synchronized void startLevel(Level level, boolean loadGame,
			boolean tutorial) {
		if (level == null) {
			throw new IllegalArgumentException();
		}
		this.level = level;
		isTutorialMode = tutorial;
		this.paused = false;
		this.solved = false;
		this.winAnimating = false;
		// Process-wide resources. Later code reads sounds, scales and paints from them.
		this.resources = GameResources.getInstance();
		this.autoRotateOnText = GActivity.getInstance().getActivity()
				.getString(com.torderen.tangram2.R.string.g_autorotation_is_enabled);
		this.autoRotateOffText = GActivity.getInstance().getActivity()
				.getString(com.torderen.tangram2.R.string.g_autorotation_is_disabled);
		// The tutorial outline is a scaled copy fixed at boardOrigin, so it stays put while the
		// real shape follows the pieces.
		if (tutorial) {
			fixedOutline = level.shape.copy().scale(baseScale)
					.setLocation(boardOrigin.x, boardOrigin.y, true);
		}

		level.setShowAllTiles(tutorial);

		this.animator = new EventScheduler();
		this.uiScheduler = new EventScheduler();
		this.elapsedTime = 0;
		this.startTimeMillis = System.currentTimeMillis();
		this.lastSecond = -1;
		this.showTimer = level.getAppState().isTimerEnabled();
		// Initial ranks follow the tile order 0 to n − 1, and rankCounter ends at n.
		this.zOrderRank = new int[level.tiles.length];
		this.rankToPiece = new TreeMap<Integer, Integer>();
		this.rankCounter = 0;
		for (int i = 0; i < level.tiles.length; ++i) {
			zOrderRank[i] = rankCounter++;
			rankToPiece.put(zOrderRank[i], i);
		}

		// Snapshot of tile locations taken before applyLayout runs.
		displayPos = new Vector2[level.tiles.length];
		for (int i = 0; i < level.tiles.length; i++) {
			displayPos[i] = level.tiles[i].getLocation();
		}

		level.applyLayout(loadGame, tutorial);

		dragPos = new Vector2[level.tiles.length];
		ghostPos = new Vector2[level.tiles.length];
		moved = false;
		solveThreshold = level.getSnapThreshold(tutorial);
		// For example, adsShownScale 2 gives a dead zone of 6 pixels.
		maxStep = (int) (3f * resources.adsShownScale);
		touchTargets = new Integer[20];
		if (tutorial) {
			snapDistance = 15.0f;
		} else {
			snapDistance = 20.0f;
		}
		// Scaled by resources.baseScale and squared once here, so the lookups need no square
		// roots.
		snapDistanceSquared = (snapDistance * resources.baseScale)
				* (snapDistance * resources.baseScale);
		needsSnap = new boolean[level.tiles.length];
		snapOnRelease = new boolean[level.tiles.length];
		selectedPiece = null;
		TPolygon[][] polygons = new TPolygon[level.tiles.length][];
		variantAngles = new double[level.tiles.length][];
		// The loop over angles leaves currentVariant at the last index whose angle is 0. With no
		// such angle it stays 0.
		for (int i = 0; i < level.tiles.length; i++) {
			polygons[i] = level.tiles[i].getRotatedPolygons();
		}
		rotationVariants = polygons;
		currentVariant = new int[level.tiles.length];
		for (int i = 0; i < level.tiles.length; i++) {
			int[] angles = level.tiles[i].getRotationAngles();
			variantAngles[i] = new double[angles.length];
			for (int j = 0; j < angles.length; j++) {
				variantAngles[i][j] = angles[j];
				if (angles[j] == 0) {
					currentVariant[i] = j;
				}
			}
		}
		targetVariant = new int[level.tiles.length];
		for (int i = 0; i < level.tiles.length; i++) {
			targetVariant[i] = currentVariant[i];
		}
		rotationOffset = new double[level.tiles.length];
		totalRotation = new double[level.tiles.length];
		accumulatedSpin = new double[level.tiles.length];
		// Auto-rotation needs the stored preference, the app-state switch and a non-tutorial
		// level.
		boolean enabled = level.getAppState().getBoolean("AutoRotationEnabled",
				Defaults.AUTO_ROTATION_ENABLED)
				&& level.getAppState().isAutorotateEnabled() && !tutorial;
		autoRotationEnabled = enabled;
		autoRotating = enabled;
		rotatePointerId = null;
		rotateStartAngle = 0.0;
		rotateCurrentAngle = 0.0;
		rotatingPiece = null;
		skinIndex = level.getAppState().getInt("SkinIndex", 0);
		// An impossible skin number, so the first drawFrame builds the paints.
		appliedSkin = -1;
		viewDirty = true;
		pendingToast = null;
		skinChanged = false;

		/* Clear the drawing caches */
		if (backLayer != null) {
			backLayer.resetCloned();
		} else {
			backLayer = new DrawingTools.BitmapClone();
		}
		if (pieceLayer != null) {
			pieceLayer.resetCloned();
		} else {
			pieceLayer = new DrawingTools.BitmapClone();
		}

		// Caches are sized from the first level's tiles and then only cleared. The frame side is
		// (radius + 39) × 2, for example 278 px for radius 100, which leaves room for the shadow.
		if (pieceCaches != null) {
			for (int i = 0; i < level.tiles.length; i++) {
				if (pieceCaches[i] != null) {
					pieceCaches[i].clear();
				}
			}
		} else {
			pieceCaches = new DrawingTools.BitmapFrames[level.tiles.length];
			for (int i = 0; i < level.tiles.length; i++) {
				int side = (int) ((level.tiles[i].getRadius() + 24.0 + 15.0) * 2.0);
				Bitmap frame = Bitmap.createBitmap(side, side,
						Bitmap.Config.ARGB_8888);
				pieceCaches[i] = new DrawingTools.BitmapFrames(new Bitmap[] { frame });
				pieceCaches[i].setValid(false);
			}
		}

		// resetCandidates needs the fresh arrays, and it schedules a background build for every
		// piece.
		this.candidatesPending = new boolean[level.tiles.length];
		@SuppressWarnings("unchecked")
		HashMap<Vector2, CandidateInfo>[][] emptyCache = (HashMap<Vector2, CandidateInfo>[][]) new HashMap[level.tiles.length][];
		this.candidateCache = emptyCache;
		resetCandidates();
		soundEnabled = level.getAppState().isSoundEnabled();
		showGhosts = level.getAppState().isTileOutlineShown();
		centroidY = 0;
		centroidX = 0;
	}

	public boolean isSolved() {
		return solved;
	}

	/**
	 * Handles one batch of touch events. A DOWN may grab the rotation handle, select the topmost
	 * piece or clear the selection, a MOVE drags or turns, and an UP commits a rotation or a drop.
	 * update and drawFrame finish the work later.
	 */
	public synchronized void handleTouches(double deltaTime,
			ArrayList<GRendererView.EventsHandler.TouchEvent> touchEventsCache) {
		// Both per-batch results are reset only when the batch has events, so an empty batch
		// leaves the previous release for update.
		if (!touchEventsCache.isEmpty()) {
			layoutChanged = false;
			releasedPiece = null;
			for (GRendererView.EventsHandler.TouchEvent event : touchEventsCache) {
				if (event.type == GRendererView.EventsHandler.TouchType.DOWN) {
					// The first DOWN while paused only unpauses, and the rest of the batch is
					// dropped.
					if (paused) {
						setPaused(false);
						return;
					}

					// The set of static pieces may change, so the piece snapshot must be retaken.
					pieceLayer.resetCloned();
					if (selectedPiece != null) {
						// Determine if 2nd touch is on rotation handle
						double touchDistSq = Vector2.distanceSquared(event.getPosition(),
								displayPos[selectedPiece]);
						// A second touch counts as grabbing the rotation handle only when it lands
						// in a ring around the selected piece's centre. It must be farther than
						// the inner radius and nearer than the outer one, and both are compared as
						// squared distances.
						if (touchDistSq < resources.handleOuterRadiusSq
								&& touchDistSq > resources.handleInnerRadiusSq) {
							// Only the selected piece can be rotated, and the angle is tracked in
							// radians relative to its centre.
							rotatePointerId = event.pointerId;
							Vector2 touchPoint = event.getPosition();
							rotatingPiece = selectedPiece;
							rotateStartAngle = Math
									.atan2(touchPoint.x
											- displayPos[rotatingPiece].x,
											touchPoint.y
													- displayPos[rotatingPiece].y);
							rotateCurrentAngle = rotateStartAngle;

							// Disable snapping status of piece
							resetPieceState(rotatingPiece);

							// Cache invalid because the piece will be drawn rotated or unsnapped.
							pieceCaches[selectedPiece].clear();
							continue;
						}
					}

					// Select the topmost piece under the touch
					int maxRank = -1, selection = -1;
					// The piece with the highest rank containing the point wins. If ranks 2 and 9
					// both contain it, piece 9 is taken.
					for (int i = 0; i < level.tiles.length; i++) {
						if (zOrderRank[i] > maxRank
								&& level.tiles[i].contains(event.x, event.y)) {
							maxRank = zOrderRank[i];
							selection = i;
						}
					}
					if (selection >= 0) {
						// Touching the already-selected piece keeps its handle rotation and snap
						// flag. Only a new selection plays the sound and resets them.
						if (selectedPiece == null || selection != selectedPiece) {
							if (autoRotationEnabled) {
								autoRotating = true;
								// With getClosest false, this only schedules the candidate build
								// if the cache is missing.
								findSnapCandidate(selection, false);
								onPieceSelected(selection);
							}
							viewDirty = true;
							// A tap without a move then keeps the piece's snapped state on
							// release.
							snapOnRelease[selection] = level.isSnapped(selection);
							selectedPiece = selection;
							resources.soundBup.play(soundEnabled);
							totalRotation[selection] = 0.0;
						}
						touchTargets[event.pointerId] = selection;
						// All three positions start equal, so the piece does not jump or show a
						// ghost.
						Vector2 pos = level.tiles[selection].getLocation();
						displayPos[selection] = pos;
						dragPos[selection] = pos;
						ghostPos[selection] = pos;
						targetVariant[selection] = currentVariant[selection];
						// Moves the touched piece to the top: drop its old rank key, then give it
						// ++rankCounter.
						rankToPiece.remove(zOrderRank[selection]);
						zOrderRank[selection] = ++rankCounter;
						rankToPiece.put(zOrderRank[selection], selection);
						pieceCaches[selection].clear();
						continue;
					}
					// A touch on empty board clears the selection, and makes a sound only if
					// something was selected.
					touchTargets[event.pointerId] = null;
					if (selectedPiece != null) {
						resources.soundBup5.play(soundEnabled);
					}
					selectedPiece = null;
					viewDirty = true;
				} else if (event.type == GRendererView.EventsHandler.TouchType.MOVE) {
					// Only the angle changes here; drawFrame draws the live rotation from it.
					if (rotatePointerId != null && rotatePointerId == event.pointerId) {
						Vector2 touchPoint = event.getPosition();
						rotateCurrentAngle = Math
								.atan2(touchPoint.x
										- displayPos[rotatingPiece].x,
										touchPoint.y
												- displayPos[rotatingPiece].y);
					} else {
						if (touchTargets[event.pointerId] != null) {
							Integer selection = touchTargets[event.pointerId];
							if (selection != null) {
								// dragPos follows the finger until update swaps it for a snap
								// candidate, while ghostPos stays at the finger.
								dragPos[selection] = new Vector2(event.x, event.y);
								ghostPos[selection] = dragPos[selection];
								needsSnap[selection] = true;
							}
						}
					}
				} else if (event.type == GRendererView.EventsHandler.TouchType.UP) {
					if (rotatePointerId != null && rotatePointerId == event.pointerId) {
						// Adding 4π keeps the value positive before the modulo. Converted to
						// slices, a quarter turn, π/2, becomes 4.
						double angle = (rotateCurrentAngle - rotateStartAngle + 4 * Math.PI)
								% (2 * Math.PI);
						angle = angle * 8.0 / Math.PI; // 16 slices
						int step, nearestVariant = 0;
						// Each variant's angle relative to the current one is compared with the
						// dragged angle modulo the symmetry order and folded into [−order/2,
						// order/2). For order 16, current angle 0 and angle 3.7, variant 4 gives
						// 0.3 and variant 2 gives −1.7, so variant 4 is chosen.
						int order = level.tiles[rotatingPiece].symmetry
								.getOrder();
						double delta, minDelta = 16.0;
						for (int i = 0; i < variantAngles[rotatingPiece].length; i++) {
							delta = ((variantAngles[rotatingPiece][i] - variantAngles[rotatingPiece][currentVariant[rotatingPiece]] + 32.0) % 16.0 - angle + 32.0)
									% order;
							if (delta >= order / 2) {
								delta -= order;
							}
							if (Math.abs(delta) < minDelta) {
								minDelta = Math.abs(delta);
								nearestVariant = i;
							}
						}
						rotateToVariant(rotatingPiece, nearestVariant);
						if (selectedPiece != null) {
							// Rounds to whole steps of 2 slices, so 3.7 gives step 2 and adds 4
							// slices to the handle and texture spin.
							step = (int) (angle / 2.0 + 0.5);
							totalRotation[selectedPiece] = totalRotation[selectedPiece]
									+ step * 2;
							accumulatedSpin[selectedPiece] = accumulatedSpin[selectedPiece]
									+ step * 2;
						}
						pieceCaches[rotatingPiece].clear();
						rotatePointerId = null;
						rotatingPiece = null;
					} else if (touchTargets[event.pointerId] != null) {
						Integer selection = touchTargets[event.pointerId];
						if (selection != null) {
							moved = true;
							// State before this release, compared below to decide whether the
							// layout changed.
							boolean wasPreSnapped = level
									.isSnapped(selection);
							// Whether the piece ends up snapped depends on `snapOnRelease`, which
							// `update` sets when a snap candidate was chosen during the drag.
							if (snapOnRelease[selection]) {
								level.setSnapped(selection, true);
								// The != compares Vector2 references, not coordinates.
								if (dragPos[selection] != level.tiles[selection]
										.getLocation()) {
									resources.soundBupLow.play(soundEnabled);
								}
								// A snap candidate for another variant is applied only now, at the
								// drag position.
								if (targetVariant[selection] != currentVariant[selection]) {
									/*
									 * Switched angles, but the variant
									 * still needs to be set
									 */
									currentVariant[selection] = targetVariant[selection];
									level.tiles[selection] = rotationVariants[selection][currentVariant[selection]];
									level.tiles[selection].setLocation(
											dragPos[selection].x,
											dragPos[selection].y, false);
								}
							} else {
								level.setSnapped(selection, false);
							}
							// The layout counts as changed if the snapped state flipped, or if a
							// snapped piece is reported at another location.
							if (wasPreSnapped != level
									.isSnapped(selection)
									|| (level.isSnapped(selection) && dragPos[selection] != level.tiles[selection]
											.getLocation())) {
								layoutChanged = true;
							}
							// update finishes the release: it snaps exactly, applies the variant
							// and clears dragPos.
							releasedPiece = selection;
							rotationOffset[selection] = 0;
							pieceCaches[selection].clear();
						}
						touchTargets[event.pointerId] = null;
					}

					// Bring loose pieces above snapped ones
					if (liftsLoosePieces
							&& !isTutorialMode) {
						// Loose pieces are collected in rank order and then re-ranked in that
						// order, which keeps their relative stacking while moving them above every
						// snapped piece.
						looseIndices.clear();
						for (Map.Entry<Integer, Integer> zr : rankToPiece
								.entrySet()) {
							int piece = zr.getValue();
							if (!level.isSnapped(piece)) {
								looseIndices.add(piece);
							}
						}
						for (int piece : looseIndices) {
							rankToPiece.remove(zOrderRank[piece]);
							zOrderRank[piece] = ++rankCounter;
							rankToPiece.put(zOrderRank[piece], piece);
						}
					}
					// After any UP the static set may have changed, so the snapshot is retaken.
					pieceLayer.resetCloned();
				}
			}
			return;
		}
	}

	/* Move the piece to snap position over time. */
	private void moveTowardTarget(double deltaTime, int piece) {
		// dx and dy are how far the drawn position still is from the target.
		double dx = dragPos[piece].x - displayPos[piece].x, dy = dragPos[piece].y
				- displayPos[piece].y, remainX = 0.0, remainY = 0.0;
		// Move toward target
		if (dx != 0.0 || dy != 0.0) {
			// What remains after the eased move is (1 − 10·dt) of the distance. When dt is 0.1 s or
			// more it stays 0, so the piece jumps straight to its target.
			if (deltaTime < 0.1) {
				remainX = (dx - dx * 10.0 * deltaTime);
				remainY = (dy - dy * 10.0 * deltaTime);
			}
			// For example, with dx 100, dt 0.016 s and maxStep 3, the remainder becomes 84 and
			// then 81, so the piece moves 19 px this frame.
			if (remainX > maxStep) {
				remainX -= maxStep;
			} else if (remainX < -maxStep) {
				remainX += maxStep;
			} else {
				remainX = 0.0;
			}
			if (remainY > maxStep) {
				remainY -= maxStep;
			} else if (remainY < -maxStep) {
				remainY += maxStep;
			} else {
				remainY = 0.0;
			}
			displayPos[piece] = new Vector2(dragPos[piece].x - remainX,
					dragPos[piece].y - remainY);
		}
	}

	/**
	 * Does nothing once solved. It advances time and the animator, looks up snaps and eases each
	 * dragged piece, finishes a pending release, reruns the solver after a move and rebuilds
	 * candidates after a layout change, in that order.
	 */
	public synchronized void update(double deltaTime) {
		if (!solved) {
			elapsedTime += deltaTime;
			animator.advance(deltaTime);
			for (int piece = 0; piece < level.tiles.length; piece++) {
				if (dragPos[piece] != null) {
					// The flag is cleared first, so if no candidate is found the piece will be
					// released unsnapped.
					if (needsSnap[piece]) {
						snapOnRelease[piece] = false;
						Map.Entry<Vector2, CandidateInfo> pos = findSnapCandidate(
								piece, true);
						if (pos != null) {
							// The drag target jumps to the candidate. A null candidate variant
							// means the same-rotation list, so the current variant is kept.
							dragPos[piece] = pos.getKey();
							Integer cv = pos.getValue().variant;
							targetVariant[piece] = cv != null ? cv
									: currentVariant[piece];
							snapOnRelease[piece] = true;
						} else {
							targetVariant[piece] = currentVariant[piece];
						}
						needsSnap[piece] = false;
					}
					Vector2 preMove = displayPos[piece];
					moveTowardTarget(deltaTime, piece);
					// The tile is moved only when the drawn position changed noticeably. Otherwise
					// the old vector is restored.
					if (!Vector2.isNear(preMove, displayPos[piece])) {
						level.tiles[piece].setLocation(displayPos[piece].x,
								displayPos[piece].y, false);
					} else {
						displayPos[piece] = preMove;
					}
				}

				// Finishing the release puts a snapping piece exactly on its candidate with the
				// chosen variant. Clearing dragPos makes drawFrame treat the piece as static
				// again.
				if (releasedPiece != null && releasedPiece == piece) {
					if (snapOnRelease[piece] && dragPos[piece] != null) {
						currentVariant[piece] = targetVariant[piece];
						level.tiles[piece] = rotationVariants[piece][currentVariant[piece]];
						displayPos[piece] = dragPos[piece];
						level.tiles[piece].setLocation(displayPos[piece].x,
								displayPos[piece].y, false);
						layoutChanged = true;
					}
					dragPos[piece] = null;
					ghostPos[piece] = null;
					releasedPiece = null;
				}
			}

			// Model solver update
			if (moved) {
				double shapeArea = level.shape.getArea();
				// The tutorial shape follows the area-weighted centre of the pieces. Areas 1 at x
				// = 0 and 3 at x = 4 give x = 3.
				if (isTutorialMode) {
					double sumX = 0.0, sumY = 0.0, sumWeight = 0.0;
					for (int i = 0; i < level.tiles.length; i++) {
						Vector2 pos = level.tiles[i].getLocation();
						double area = level.tiles[i].getArea();
						sumX += pos.x * area;
						sumY += pos.y * area;
						sumWeight += area;
					}
					centroidX = sumX / sumWeight;
					centroidY = sumY / sumWeight;
					level.shape.setLocation(centroidX, centroidY, false);
				}

				// The score is each piece's overlap with the shape minus twice every pairwise
				// overlap. Each pair is visited from both sides, so a pair overlap costs four
				// times its area.
				double partArea = 0.0d;
				for (int i = 0; i < level.tiles.length; i++) {
					TPolygon overlappingRegion = level.shape
							.intersect(level.tiles[i]);
					// A piece with no intersection ends the loop, and the score keeps only the
					// pieces before it.
					if (overlappingRegion == null) {
						break;
					}
					double overlapArea = overlappingRegion.getArea();
					// Failed - won't pass threshold
					if (!level.hasStars && i == 3
							&& overlapArea / shapeArea < 0.0842) {
						partArea = 0;
						break;
					}
					partArea += overlapArea;
					for (int j = 0; j < level.tiles.length; j++) {
						if (i != j) {
							overlappingRegion = level.tiles[i]
									.intersect(level.tiles[j]);
							if (overlappingRegion != null) {
								partArea -= 2.0 * overlappingRegion.getArea();
							}
						}
					}
				}
				// For example, with threshold 0.98 and shape area 1000, a score above 980 solves
				// the level.
				if (partArea / shapeArea > solveThreshold) {
					solved = true;
					winAnimating = false;
				}
				moved = false;
			}
			// Snapped pieces add snap positions for the others, so every cache is rebuilt after
			// the layout changes.
			if (layoutChanged) {
				resetCandidates();
				layoutChanged = false;
			}
		}
	}

	/**
	 * Has two jobs. It starts a background build when the piece has no cache, and with getClosest
	 * it returns the nearest cached candidate inside the snap radius. It returns null while the
	 * cache is missing, which covers a build that is still running.
	 */
	private Map.Entry<Vector2, CandidateInfo> findSnapCandidate(final int piece,
			boolean getClosest) {

		Map.Entry<Vector2, CandidateInfo> fixPointLocation = null;
		if (candidateCache[piece] == null) {
			if (candidatesPending[piece]) {
				return null;
			}
			candidatesPending[piece] = true;
			// The build runs off the lock on BackgroundExecutor and reads the tiles as they are at
			// that moment.
			BackgroundExecutor.get().execute(new Runnable() {
				@Override
				public void run() {
					if (solved) {
						return;
					}
					// Cleared when the build starts, so a reset during the build can schedule
					// another.
					candidatesPending[piece] = false;
					@SuppressWarnings("unchecked")
					HashMap<Vector2, CandidateInfo>[] newCache = (HashMap<Vector2, CandidateInfo>[]) new HashMap[2];

					// Outside tutorial mode, positions come first from the shape itself. The
					// tutorial has no fixed target, so it starts empty.
					if (!isTutorialMode) {
						newCache[0] = level.shape.computeOverlaps(
								level.tiles[piece], 0, true, false, null);
					} else {
						newCache[0] = new HashMap<Vector2, CandidateInfo>();
					}
					// A movable copy of the piece. It is placed at each candidate position to
					// measure overlaps without moving the real tile.
					TPolygon probe = level.tiles[piece].copy();
					// Every other snapped piece offers positions next to it. Positions where the
					// probe would cover more than 1% of that piece are dropped.
					for (int i = 0; i < level.tiles.length; i++) {
						if (i != piece && level.isSnapped(i)) {
							HashMap<Vector2, CandidateInfo> contribution = level.tiles[i]
									.computeOverlaps(level.tiles[piece], 0,
											false, isTutorialMode, null);
							// Remove positions occupied by other piece
							for (Iterator<Map.Entry<Vector2, CandidateInfo>> it = contribution
									.entrySet().iterator(); it.hasNext();) {
								Map.Entry<Vector2, CandidateInfo> pos = it.next();
								if (level.tiles[i]
										.getOverlapRatio(probe.setLocation(
												pos.getKey().x,
												pos.getKey().y, false)) > 0.01) {
									it.remove();
								}
							}
							mergeCandidates(newCache[0], contribution);
						}
					}
					if (!isTutorialMode) {
						// Keep only strong candidates or those lying mostly inside the shape
						for (Iterator<Map.Entry<Vector2, CandidateInfo>> it = newCache[0]
								.entrySet().iterator(); it.hasNext();) {
							Map.Entry<Vector2, CandidateInfo> o = it.next();
							// && binds tighter than ||. A position is kept if its score exceeds
							// 800, or if it lies in the shape with at least 95% of the probe
							// overlapping the shape.
							if ((o != null)
									&& (o.getValue() != null)
									&& (o.getValue().score != null)
									&& o.getValue().score > 800
									|| level.shape.contains(
											o.getKey().x,
											o.getKey().y)
									&& !(level.shape
											.getOverlapRatio(probe
													.setLocation(
															o.getKey().x,
															o.getKey().y,
															false)) < 0.95)) {
								continue;
							}
							it.remove();
						}

					}
					// Compute alternate snap locations based on rotation
					if (autoRotationEnabled && !isTutorialMode) {
						newCache[1] = new HashMap<Vector2, CandidateInfo>();
						// Each other variant is searched with range 200 against the shape and the
						// snapped pieces, and its positions are tagged with the variant index.
						for (int s = 0; s < rotationVariants[piece].length; s++) {
							if (s != currentVariant[piece]) {
								TPolygon rVert = rotationVariants[piece][s];
								// Extended search range for rotations
								HashMap<Vector2, CandidateInfo> contribution = level.shape
										.computeOverlaps(rVert, 200, true,
												false, s);
								for (int i = 0; i < level.tiles.length; i++) {
									if (i != piece && level.isSnapped(i)) {
										HashMap<Vector2, CandidateInfo> contribution2 = level.tiles[i]
												.computeOverlaps(rVert, 200,
														false, false, s);
										mergeCandidates(contribution,
												contribution2);
									}
								}
								// Keep only positions lying almost entirely inside the shape
								probe = rVert.copy();
								// This test is stricter than the one for slot 0: at least 99%
								// overlap.
								for (Iterator<Map.Entry<Vector2, CandidateInfo>> it = contribution
										.entrySet().iterator(); it.hasNext();) {
									Map.Entry<Vector2, CandidateInfo> o = it.next();
									if (level.shape.contains(o.getKey().x,
											o.getKey().y)
											&& !(level.shape
													.getOverlapRatio(probe
															.setLocation(
																	o.getKey().x,
																	o.getKey().y,
																	false)) < 0.99)) {
										continue;
									}
									it.remove();
								}
								mergeCandidates(newCache[1], contribution);
							}
						}
						// Remove weak positions
						for (Iterator<Map.Entry<Vector2, CandidateInfo>> it = newCache[1]
								.entrySet().iterator(); it.hasNext();) {
							Map.Entry<Vector2, CandidateInfo> o = it.next();
							// Rotated positions must score at least 450 to stay.
							if (o.getValue().score < 450) {
								it.remove();
							}
						}
					}
					// The cache is assigned only after both maps are built, so a lookup sees
					// either nothing or a full set.
					candidateCache[piece] = newCache;
					// A piece still dragged without a chosen snap gets another lookup, so the new
					// candidates take effect mid-drag.
					if (dragPos[piece] != null
							&& dragPos[piece] != level.tiles[piece]
									.getLocation() && !snapOnRelease[piece]) {
						needsSnap[piece] = true;
					}
				}
			});
		}

		// Slot 0 is scanned first, then slot 1 only while autoRotating. A candidate must be within
		// snapDistanceSquared and closer than earlier ones, and the starting minimum of 10000 also
		// caps the squared distance.
		if (getClosest) {
			HashMap<Vector2, CandidateInfo>[] cs = candidateCache[piece];
			if (cs != null && dragPos[piece] != null) {
				double minDist = 10000.0, d;
				for (Map.Entry<Vector2, CandidateInfo> position : cs[0]
						.entrySet()) {
					d = Vector2.distanceSquared(
							position.getKey(),
							dragPos[piece]);
					if (d < snapDistanceSquared && d < minDist) {
						fixPointLocation = position;
						minDist = d;
					}
				}
				if (autoRotating && cs[1] != null) {
					for (Map.Entry<Vector2, CandidateInfo> position : cs[1]
							.entrySet()) {
						d = Vector2.distanceSquared(
								position.getKey(),
								dragPos[piece]);
						if (d < snapDistanceSquared && d < minDist) {
							fixPointLocation = position;
							minDist = d;
						}
					}
				}
			}
		}
		return fixPointLocation;
	}

	/**
	 * Merges add into into, in place. A position within isNear of an existing key merges with it:
	 * with the same variant the scores add minus 100, so 500 and 400 give 800. With another
	 * variant the stronger candidate replaces score and variant. Unmatched positions are inserted.
	 */
	private void mergeCandidates(HashMap<Vector2, CandidateInfo> into,
			HashMap<Vector2, CandidateInfo> add) {
		for (Map.Entry<Vector2, CandidateInfo> entry : add.entrySet()) {
			Vector2 pos = entry.getKey();
			boolean preExists = false;
			for (Map.Entry<Vector2, CandidateInfo> ref : into.entrySet()) {
				if (Vector2.isNear(pos, ref.getKey())) {
					if (ref.getValue().variant == entry.getValue().variant) {
						ref.getValue().score += entry.getValue().score - 100;
					} else {
						if (ref.getValue().score < entry.getValue().score) {
							// Strongest candidate wins
							ref.getValue().score = entry.getValue().score;
							ref.getValue().variant = entry.getValue().variant;
						}
					}
					preExists = true;
					break;
				}
			}
			if (!preExists) {
				into.put(pos, entry.getValue());
			}
		}
	}

	/**
	 * Drops every cache and schedules a fresh build per piece. A piece whose build has not yet
	 * started is not scheduled twice.
	 */
	private void resetCandidates() {
		for (int i = 0; i < level.tiles.length; i++) {
			candidateCache[i] = null;
			findSnapCandidate(i, false);
		}
	}

	/**
	 * Turning a snapped piece to another variant unsnaps it and rebuilds all caches, because the
	 * other pieces' candidates depended on it. The location is kept, and moved makes the solver
	 * rerun.
	 */
	private void rotateToVariant(int piece, int variant) {
		if (currentVariant[piece] != variant && level.isSnapped(piece)) {
			level.setSnapped(piece, false);
			resetCandidates();
		}
		currentVariant[piece] = variant;
		Vector2 pos = level.tiles[piece].getLocation();
		level.tiles[piece] = rotationVariants[piece][currentVariant[piece]];
		level.tiles[piece].setLocation(pos.x, pos.y, false);
		moved = true;
		resetPieceState(piece);
	}

	/**
	 * After a hand rotation, autoRotating is switched off, which gives the MANUAL state. The
	 * animation target and offset are dropped, and this piece's cache is dropped. A new build is
	 * scheduled for the selected piece, which is the same piece when the call comes from
	 * handleTouches.
	 */
	private void resetPieceState(int targetPiece) {
		autoRotating = false;
		viewDirty = true;
		targetVariant[targetPiece] = currentVariant[targetPiece];
		rotationOffset[targetPiece] = 0.0;
		candidateCache[targetPiece] = null;
		if (selectedPiece != null) {
			findSnapCandidate(selectedPiece, false);
		}
	}

	/**
	 * Does nothing without a selection. The mirrored piece returns to its zero-angle variant, and
	 * its variant polygons are rebuilt from the mirrored tile so later rotations keep the flip.
	 */
	public synchronized void flipSelectedPiece() {
		if (selectedPiece != null) {
			Vector2 pos = level.tiles[selectedPiece].getLocation();
			// Mirror the selected piece in place
			level.tiles[selectedPiece].mirror(true);
			level.tiles[selectedPiece].setLocation(pos.x, pos.y, false);
			pieceCaches[selectedPiece].clear();
			resources.soundBup.play(soundEnabled);
			boolean variantChanged = false;
			// Looks up the angle-0 variant index while the old variant table is still in place.
			for (int i = 0; i < variantAngles[selectedPiece].length; i++) {
				if (variantAngles[selectedPiece][i] == 0) {
					if (currentVariant[selectedPiece] != i) {
						variantChanged = true;
					}
					currentVariant[selectedPiece] = i;
					break;
				}
			}
			rotationVariants[selectedPiece] = level.tiles[selectedPiece]
					.getRotatedPolygons();
			moved = true;

			// A snapped piece whose variant changed is unsnapped and every cache is rebuilt.
			// Otherwise only this piece's cache is rebuilt.
			if (variantChanged && level.isSnapped(selectedPiece)) {
				level.setSnapped(selectedPiece, false);
				resetCandidates();
			} else {
				candidateCache[selectedPiece] = null;
				findSnapCandidate(selectedPiece, false);
			}
			targetVariant[selectedPiece] = currentVariant[selectedPiece];
			rotationOffset[selectedPiece] = 0.0;
		}
	}

	private synchronized void onPieceSelected(int piece) {
	}

	/**
	 * Returns true at most once per raised signal, because reading it clears it.
	 */
	public boolean consumeSkinChanged() {
		if (skinChanged) { // consume signal
			skinChanged = false;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Cycles the skin, so 5 wraps to 0, and stores it. drawFrame rebuilds the paints when
	 * appliedSkin differs, and the cleared layers and caches force a full redraw.
	 */
	public synchronized void nextSkin() {
		skinIndex = (skinIndex + 1) % skinCount;
		level.getAppState().put("SkinIndex", skinIndex);
		backLayer.resetCloned();
		pieceLayer.resetCloned();
		for (int i = 0; i < level.tiles.length; i++) {
			pieceCaches[i].clear();
		}
	}

	/**
	 * Flips and stores the preference and queues a toast. All caches are rebuilt, because slot 1
	 * is only built while the feature is on.
	 */
	public synchronized void toggleAutoRotation() {
		if (autoRotationEnabled) {
			autoRotationEnabled = false;
			autoRotating = false;
			level.getAppState().put("AutoRotationEnabled", autoRotationEnabled);
			pendingToast = autoRotateOffText;
		} else {
			autoRotating = true;
			if (!autoRotationEnabled) {
				autoRotationEnabled = true;
				level.getAppState().put("AutoRotationEnabled", autoRotationEnabled);
				pendingToast = autoRotateOnText;
			}
		}
		viewDirty = true;
		resetCandidates();
	}

	public AutorotationState getAutorotationState() {
		return !autoRotationEnabled ? AutorotationState.DISABLED
				: !autoRotating ? AutorotationState.MANUAL
						: AutorotationState.ENABLED;
	}

	/**
	 * Returns true once per raised signal, because reading it clears it.
	 */
	public boolean consumeViewDirty() { // Controller events
		if (viewDirty) {
			viewDirty = false;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the pending toast text, or null, and clears it.
	 */
	public String consumeToast() { // Controller events
		String ret = pendingToast;
		pendingToast = null;
		return ret;
	}

	public boolean hasSelection() {
		return selectedPiece != null;
	}

	/**
	 * Paints that already exist are resized now, and later ones pick up textScale when drawFrame
	 * builds them. For example, density 2 and scale 1.5 give 48.
	 */
	public void setTextScale(float textScale) {
		this.textScale = textScale;
		if (hudPaint != null) {
			hudPaint.setTextSize(resources.densityScale * 16.0f * this.textScale);
		}
		if (timerPaint != null) {
			timerPaint.setTextSize(resources.densityScale * 16.0f * this.textScale);
		}
	}

	/**
	 * Snapshots are invalidated only when leaving pause, so the next frame redraws everything.
	 */
	public synchronized void setPaused(boolean paused) {
		if (this.paused && !paused) {
			backLayer.resetCloned();
			pieceLayer.resetCloned();
		}
		this.paused = paused;
	}

	public boolean isPaused() {
		return paused;
	}

	/**
	 * Draws one frame onto the bitmap. It rebuilds the paints when the skin changed, then draws or
	 * reuses the background snapshot, then the pieces bottom to top, reusing the snapshot of the
	 * static pieces below the first active one. The outline, rotation handle and timer come last.
	 */
	public synchronized void drawFrame(double deltaTime, Bitmap screen) {
		if (boardCanvas == null) {
			boardCanvas = new Canvas(screen);
		}

		// All paints are rebuilt from scratch for the new skin, and the switch below fills in the
		// colours and effects.
		if (appliedSkin != skinIndex) {
			// Initialize paints
			appliedSkin = skinIndex;
			hudPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			hudPaint.setColor(0x8A000000);
			hudPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			hudPaint.setTextSize(16.0f * resources.densityScale * textScale);
			timerPaint = new Paint(hudPaint);
			timerPaint.setTextAlign(Paint.Align.RIGHT);
			fadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			fadeAlpha = 0;
			rotationHandleBitmap = resources.rotationIcon;
			if (shaderMatrix == null) {
				shaderMatrix = new Matrix();
			}
			drawsElevation = false;
			fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			shadePaint = null;
			edgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			edgePaint.setAlpha(0);
			edgePaint.setStyle(Paint.Style.STROKE);
			outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			outlinePaint.setStyle(Paint.Style.STROKE);
			outlinePaint.setStrokeWidth(0.7f * resources.baseScale);
			outlinePaint.setAlpha(0);
			liftsLoosePieces = false;
			drawsDragShadow = false;
			gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			gridPaint.setStyle(Paint.Style.STROKE);
			gridPaint.setStrokeWidth(0.7f * resources.baseScale);
			gridPaint.setColor(0);
			dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			dashPaint.setStyle(Paint.Style.STROKE);
			dashPaint.setStrokeWidth(0.7f * resources.baseScale);
			dashPaint.setPathEffect(new DashPathEffect(new float[] {
					5.0f * resources.baseScale, 8.0f * resources.baseScale }, 0));
			dashPaint.setColor(0x77000000);

			lockedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			lockedPaint.setStyle(Paint.Style.STROKE);
			lockedPaint.setStrokeWidth(0.7f * resources.baseScale);
			lockedPaint.setColor(0);

			// Piece paints are allocated once and reset on every rebuild, so shaders and filters
			// from the previous skin do not carry over.
			if (piecePaints == null) {
				piecePaints = new Paint[level.tiles.length];
				for (int i = 0; i < level.tiles.length; i++) {
					piecePaints[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
				}
			}
			for (int i = 0; i < level.tiles.length; i++) {
				piecePaints[i].reset();
				piecePaints[i].setFlags(Paint.ANTI_ALIAS_FLAG);
			}

			if (pieceShadowPaints == null) {
				pieceShadowPaints = new Paint[level.tiles.length];
				for (int i = 0; i < level.tiles.length; i++) {
					pieceShadowPaints[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
				}
			}
			for (int i = 0; i < level.tiles.length; i++) {
				pieceShadowPaints[i].reset();
				pieceShadowPaints[i].setFlags(Paint.ANTI_ALIAS_FLAG);
			}

			// The cases set paints 0 to 6 directly, so a level must have at least seven tiles.
			switch (skinIndex) {
			case 0:
				boardPaint = resources.lightLevelBgPaint;
				fillPaint.setColor(0x885D4037);
				shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				shadePaint.setShader(resources.lightLevelBgPaint.getShader());
				shadePaint.setAlpha(127);
				shadePaint
						.setMaskFilter(new BlurMaskFilter(5.0f * resources.baseScale,
								BlurMaskFilter.Blur.INNER));
				edgePaint.setColor(0x555D4037);
				edgePaint.setStrokeWidth(1.0f * resources.baseScale);
				outlinePaint.setColor(0x555D4037);

				// Levels with hasStars use a permuted assignment of the same colours to piece
				// indexes.
				if (getLevel().hasStars) {
					piecePaints[5].setColor(0xFFFFB74D);
					piecePaints[0].setColor(0xFFAB47BC);
					piecePaints[6].setColor(0xFF64B5F6);
					piecePaints[1].setColor(0xFFEF5350);
					piecePaints[4].setColor(0xFF66BB6A);
					piecePaints[2].setColor(0xFFF06292);
					piecePaints[3].setColor(0xFFFFF176);

					pieceShadowPaints[5].setColor(0xFFFF9800);
					pieceShadowPaints[0].setColor(0xFF8E24AA);
					pieceShadowPaints[6].setColor(0xFF2196F3);
					pieceShadowPaints[1].setColor(0xFFE53935);
					pieceShadowPaints[4].setColor(0xFF43A047);
					pieceShadowPaints[2].setColor(0xFFEC407A);
					pieceShadowPaints[3].setColor(0xFFFFEB3B);
				} else {
					piecePaints[0].setColor(0xFFFFB74D);
					piecePaints[1].setColor(0xFFAB47BC);
					piecePaints[2].setColor(0xFF64B5F6);
					piecePaints[3].setColor(0xFFEF5350);
					piecePaints[4].setColor(0xFF66BB6A);
					piecePaints[5].setColor(0xFFF06292);
					piecePaints[6].setColor(0xFFFFF176);

					pieceShadowPaints[0].setColor(0xFFFF9800);
					pieceShadowPaints[1].setColor(0xFF8E24AA);
					pieceShadowPaints[2].setColor(0xFF2196F3);
					pieceShadowPaints[3].setColor(0xFFE53935);
					pieceShadowPaints[4].setColor(0xFF43A047);
					pieceShadowPaints[5].setColor(0xFFEC407A);
					pieceShadowPaints[6].setColor(0xFFFFEB3B);
				}

				liftsLoosePieces = true;
				drawsDragShadow = true;
				gridPaint.setColor(0x44000000);
				lockedPaint.setColor(0x77000000);
				timerPaint.setColor(0xFF5D4037);
				break;
			case 1:
				boardPaint = resources.darkBluePaint;
				fillPaint.setColor(0x00FFFFFF);
				if (isTutorialMode) {
					edgePaint.setPathEffect(new DashPathEffect(new float[] {
							4.0f * resources.baseScale, 4.0f * resources.baseScale }, 0));
					edgePaint.setStrokeWidth(1.5f * resources.baseScale);

					outlinePaint.setPathEffect(new DashPathEffect(new float[] {
							4.0f * resources.baseScale, 4.0f * resources.baseScale }, 0));
				} else {
					edgePaint.setPathEffect(new DashPathEffect(new float[] {
							10.0f * resources.baseScale, 10.0f * resources.baseScale }, 0));
					edgePaint.setStrokeWidth(3.0f * resources.baseScale);

					outlinePaint
							.setPathEffect(new DashPathEffect(new float[] {
									10.0f * resources.baseScale,
									10.0f * resources.baseScale }, 0));
				}
				edgePaint.setColor(0xFFE0E0E0);
				outlinePaint.setColor(0xFFE0E0E0);

				for (int i = 0; i < level.tiles.length; i++) {
					// Every piece shares the wood shader. Emboss is applied only when the screen
					// is not large.
					piecePaints[i].setShader(resources.woodCherryPaint.getShader());
					if (!resources.isLargeScreen) {
						piecePaints[i]
								.setMaskFilter(new EmbossMaskFilter(
										new float[] { 1f, 5f, 4f }, 0.8f,
										2.5f * resources.baseScale, 2.5f
												* resources.baseScale));
					}
					pieceShadowPaints[i].setShader(piecePaints[i].getShader());
					pieceShadowPaints[i].setMaskFilter(piecePaints[i]
							.getMaskFilter());
				}
				gridPaint.setColor(0x55000000);
				dashPaint.setColor(0x77FFFFFF);
				liftsLoosePieces = true;
				drawsDragShadow = !resources.isXLargeScreen;
				rotationHandleBitmap = resources.rotationIconDark;
				timerPaint.setColor(0xFFE0E0E0);
				break;
			case 2:
				boardPaint = resources.whitePatternPaint;
				fillPaint.setColor(0xFFFFFFFF);
				drawsElevation = true;
				outlinePaint.setColor(0x22000000);

				if (getLevel().hasStars) {
					piecePaints[5].setColor(0xFFFFB74D);
					piecePaints[0].setColor(0xFFAB47BC);
					piecePaints[6].setColor(0xFF64B5F6);
					piecePaints[1].setColor(0xFFEF5350);
					piecePaints[4].setColor(0xFF66BB6A);
					piecePaints[2].setColor(0xFFF06292);
					piecePaints[3].setColor(0xFFFFF176);
				} else {
					piecePaints[0].setColor(0xFFFFB74D);
					piecePaints[1].setColor(0xFFAB47BC);
					piecePaints[2].setColor(0xFF64B5F6);
					piecePaints[3].setColor(0xFFEF5350);
					piecePaints[4].setColor(0xFF66BB6A);
					piecePaints[5].setColor(0xFFF06292);
					piecePaints[6].setColor(0xFFFFF176);
				}

				for (int i = 0; i < level.tiles.length; i++) {
					pieceShadowPaints[i].setColor(piecePaints[i].getColor());
					if (!resources.isLargeScreen) {
						piecePaints[i].setMaskFilter(new EmbossMaskFilter(
								new float[] { 1.0f, 5.0f, 5.0f }, 0.6f,
								4.0f * resources.baseScale, 2.0f * resources.baseScale));
					}
					pieceShadowPaints[i].setMaskFilter(piecePaints[i]
							.getMaskFilter());
				}

				dashPaint.setColor(0x55000000);
				gridPaint.setColor(0x88AAAAAA);
				liftsLoosePieces = false;
				drawsDragShadow = false;
				break;
			case 3:
				boardPaint = resources.polkaDotPaint;
				fillPaint.setColor(0xFFFFFFFF);
				edgePaint.setColor(0xAA9E9E9E);
				drawsElevation = true;
				outlinePaint.setColor(0x30FFFFFF);
				piecePaints[0].setColor(0xFF8E24AA);
				piecePaints[1].setColor(0xFF8E24AA);
				piecePaints[2].setColor(0xFFAB47BC);
				piecePaints[3].setColor(0xFF6A1B9A);
				piecePaints[4].setColor(0xFF7B1FA2);
				piecePaints[5].setColor(0xFF9C27B0);
				piecePaints[6].setColor(0xFF9C27B0);
				for (int i = 0; i < level.tiles.length; i++) {
					pieceShadowPaints[i].setColor(piecePaints[i].getColor());
				}
				dashPaint.setColor(0x55000000);
				gridPaint.setColor(0x44FFFFFF);
				liftsLoosePieces = true;
				drawsDragShadow = !resources.isXLargeScreen;
				timerPaint.setColor(0xFF6A1B9A);
				break;
			case 4:
				boardPaint = resources.geometricPaperPaint;
				fillPaint.setColor(0x00FFFFFF);
				edgePaint.setColor(0xFF7986CB);
				if (isTutorialMode) {
					edgePaint.setPathEffect(new DashPathEffect(new float[] {
							4.0F * resources.baseScale, 4.0F * resources.baseScale }, 0.0F));

					edgePaint.setStrokeWidth(1.8F * resources.baseScale);

					outlinePaint.setPathEffect(new DashPathEffect(
							new float[] { 4.0F * resources.baseScale,
									4.0F * resources.baseScale }, 0.0F));
				} else {
					edgePaint.setPathEffect(new DashPathEffect(new float[] {
							10.0f * resources.baseScale, 10.0f * resources.baseScale }, 0));
					edgePaint.setStrokeWidth(4.0f * resources.baseScale);

					outlinePaint
							.setPathEffect(new DashPathEffect(new float[] {
									10.0f * resources.baseScale,
									10.0f * resources.baseScale }, 0));
				}

				outlinePaint.setColor(0xFF7986CB);
				outlinePaint.setStrokeWidth(1.0f * resources.baseScale);
				for (int i = 0; i < level.tiles.length; i++) {
					piecePaints[i].setShader(resources.woodLightPaint.getShader());
					if (!resources.isLargeScreen) {
						piecePaints[i]
								.setMaskFilter(new EmbossMaskFilter(
										new float[] { 1f, 5f, 5f }, 0.7f,
										3.0f * resources.baseScale, 2.5f
												* resources.baseScale));
					}
					pieceShadowPaints[i].setShader(piecePaints[i].getShader());
					pieceShadowPaints[i].setMaskFilter(piecePaints[i]
							.getMaskFilter());
				}
				gridPaint.setColor(0x55000000);
				liftsLoosePieces = true;
				drawsDragShadow = !resources.isXLargeScreen;
				timerPaint.setColor(0xFF7986CB);
				break;
			case 5:
				boardPaint = resources.paperPatternPaint;
				fillPaint.setColor(0xFFB2DFDB);
				drawsElevation = true;

				piecePaints[0].setColor(0xFF00897B);
				piecePaints[1].setColor(0xFF00897B);
				piecePaints[2].setColor(0xFF26A69A);
				piecePaints[3].setColor(0xFF00695C);
				piecePaints[4].setColor(0xFF00796B);
				piecePaints[5].setColor(0xFF009688);
				piecePaints[6].setColor(0xFF009688);

				for (int i = 0; i < level.tiles.length; i++) {
					pieceShadowPaints[i].setColor(piecePaints[i].getColor());
				}
				gridPaint.setColor(0x55FFFFFF);
				liftsLoosePieces = true;
				drawsDragShadow = true;
				timerPaint.setColor(0xFF00695C);
				break;
			default:
				break;
			}
		}

		// The tutorial draws the fixed outline, and other levels draw the shape where it currently
		// is.
		Path shapePath = !isTutorialMode ? level.shape.getPath() : fixedOutline
				.getPath();

		if (paused) {
			// While paused, the shape is placed at the centroid. If it does not contain the point
			// (screenWidth, screenHeight), centerShape is called. Both snapshots are invalidated
			// on every paused frame.
			level.shape.setLocation(
					centroidX, centroidY, false);
			if (!level.shape.contains(ScreenTools.screenWidth,
					ScreenTools.screenHeight)) {
				level.centerShape();
			}
			shapePath = level.shape.getPath();
			backLayer.resetCloned();
			pieceLayer.resetCloned();
		}

		/* Draw background layer */
		if (!backLayer.isCloned()) {
			// Clear background with paint
			DrawingTools.fillCanvas(boardCanvas, boardPaint);

			// Draw elevation shadow
			if (drawsElevation) {
				DrawingTools.drawShadow(boardCanvas, shapePath, DrawingTools.Elevation.EVEL2dp, true);
			}

			// Draw shape fill
			if (fillPaint.getAlpha() != 0) {
				boardCanvas.drawPath(shapePath, fillPaint);
			}

			// Draw shape rim shading
			if (shadePaint != null) {
				boardCanvas.drawPath(shapePath, shadePaint);
			}

			// Draw shape edge
			if (edgePaint.getAlpha() != 0) {
				boardCanvas.drawPath(shapePath, edgePaint);
			}

			// Snapshot of the finished background, reused by later frames.
			backLayer.cloneFrom(screen);
		} else if (!pieceLayer.isCloned()) {
			// The background is copied in only when the piece snapshot must be rebuilt, because a
			// valid piece snapshot already contains it.
			backLayer.drawClone(boardCanvas);
		}

		// Live rotation of the handle, in slices, for drawing while the pointer is down.
		double dynamicAngle = 0.0;
		if (rotatePointerId != null) {
			dynamicAngle = rotateCurrentAngle - rotateStartAngle + 4 * Math.PI;
			dynamicAngle = dynamicAngle % (2 * Math.PI);
			dynamicAngle = dynamicAngle * 8.0 / Math.PI; // 16 slices
		}

		// With a valid piece snapshot, pieces are skipped until the first active one is reached.
		boolean skipped = pieceLayer.isCloned();

		int z = 0;
		for (Map.Entry<Integer, Integer> zr : rankToPiece.entrySet()) {

			int piece = zr.getValue();
			TPolygon polygon = level.tiles[piece];

			// The first dragged, rotating or selected piece in rank order marks the split. Without
			// a snapshot, the screen drawn so far is saved; with one, the snapshot is drawn and
			// drawing resumes. Later frames then skip the static pieces A and B under the selected
			// piece C and redraw from C up.
			if (z == 0
					&& (dragPos[piece] != null
							|| (rotatePointerId != null && rotatingPiece == piece) || (selectedPiece != null && selectedPiece == piece))) {
				if (!pieceLayer.isCloned()) {
					pieceLayer.cloneFrom(screen);
				} else {
					pieceLayer.drawClone(boardCanvas);
					skipped = false;
				}
				z = 1;
			}
			// Skip drawing cached static pieces
			if (skipped) {
				continue;
			}
			// The shadow cache is redrawn by moving the polygon temporarily to the frame centre,
			// then back. currentIndex stores a vertical inset offset, and dirty marks a frame that
			// actually has a shadow.
			if (!pieceCaches[piece].isValid()) {
				Canvas subCanvas = pieceCaches[piece].getCanvas(0);
				Vector2 pos = polygon.getLocation();
				polygon.setLocation(
						pieceCaches[piece].getFrameWidth(0) / 2.0f,
						pieceCaches[piece].getFrameHeight(0) / 2.0f, false);
				pieceCaches[piece].setDirty(false);
				if (dragPos[piece] != null) {
					if (drawsDragShadow) {
						DrawingTools.drawShadow(subCanvas, polygon.getPath(),
								DrawingTools.Elevation.EVEL8dp, false);
						pieceCaches[piece]
								.setCurrentIndex(resources.insetOffset2);
						pieceCaches[piece].setDirty(true);
					}
				} else if (!level.isSnapped(piece) && liftsLoosePieces) {
					DrawingTools.drawShadow(subCanvas, polygon.getPath(), DrawingTools.Elevation.EVEL2dp,
							false);
					pieceCaches[piece].setCurrentIndex(resources.insetOffset0);
					pieceCaches[piece].setDirty(true);
				}
				polygon.setLocation(pos.x, pos.y, false);
				pieceCaches[piece].setValid(true);
			}

			Double rotation;

			// Apply dynamic rotation
			if (rotatePointerId != null && rotatingPiece == piece) {
				// Rotation is drawn on a copy, so the tile itself stays at its variant.
				polygon = level.tiles[piece]
						.copy()
						.rotate(dynamicAngle)
						.setLocation(displayPos[piece].x,
								displayPos[piece].y, false);
				rotation = dynamicAngle;
			} else if (targetVariant[piece] == currentVariant[piece] && rotationOffset[piece] == 0.0) {
				rotation = null;
			}
			// Animated rotation toward the target variant
			else {
				// snapRotation is called twice with the same inputs: once for this frame's
				// increment, added to the spin totals, and once for the new absolute offset.
				double targetOffset = variantAngles[piece][targetVariant[piece]]
						- variantAngles[piece][currentVariant[piece]];
				double step = snapRotation(targetOffset,
						rotationOffset[piece], deltaTime,
						level.tiles[piece].symmetry, true);
				totalRotation[piece] = totalRotation[piece] + step;
				accumulatedSpin[piece] = accumulatedSpin[piece] + step;
				rotationOffset[piece] = snapRotation(targetOffset,
						rotationOffset[piece], deltaTime,
						level.tiles[piece].symmetry, false);
				polygon = level.tiles[piece]
						.copy()
						.rotate(rotationOffset[piece])
						.setLocation(displayPos[piece].x,
								displayPos[piece].y, false);
				rotation = rotationOffset[piece];
			}

			// Translate shader origin
			if (piecePaints[piece].getShader() != null) {
				Vector2 pos = polygon.getLocation();
				Vector2 centroid = level.getPosition(piece, isTutorialMode);
				double rotDelta = rotatingPiece != null
						&& rotatingPiece == piece ? dynamicAngle : 0;
				rotDelta += accumulatedSpin[piece];
				shaderMatrix.reset();
				shaderMatrix.preTranslate(centroid.x - pos.x, centroid.y - pos.y);
				shaderMatrix.setRotate((float) (-rotDelta * 22.5),
						centroid.x, centroid.y);
				shaderMatrix.postTranslate(pos.x - centroid.x, pos.y - centroid.y);
				piecePaints[piece].getShader().setLocalMatrix(shaderMatrix);
			}

			// Draw cached piece shadow
			if (pieceCaches[piece].isDirty()) {
				if (rotation == null) {
					pieceCaches[piece].drawFrameCentered(0, boardCanvas,
							polygon.getLocation().x,
							polygon.getLocation().y
									+ pieceCaches[piece].getCurrentIndex());
				} else {
					DrawingTools.drawBitmapRotatedAt(boardCanvas,
							pieceCaches[piece].getBitmap(0),
							polygon.getLocation().x,
							polygon.getLocation().y
									+ pieceCaches[piece].getCurrentIndex(),
							Math.toRadians(-rotation * 22.5), null);
				}
			}

			// A dragged piece is filled with its shadow paint, which some skins colour darker.
			if (dragPos[piece] != null) {
				if (pieceShadowPaints != null) {
					boardCanvas.drawPath(polygon.getPath(),
							pieceShadowPaints[piece]);
				} else {
					boardCanvas.drawPath(polygon.getPath(), piecePaints[piece]);
				}
			} else {
				boardCanvas.drawPath(polygon.getPath(), piecePaints[piece]);
			}

			// A snapped piece gets the locked stroke when the skin colours it. Otherwise the grid
			// stroke is used when present.
			if (level.isSnapped(piece) && lockedPaint.getColor() != 0) {
				boardCanvas.drawPath(polygon.getPath(), lockedPaint);
			} else if (gridPaint.getColor() != 0) {
				boardCanvas.drawPath(polygon.getPath(), gridPaint);
			}

			// The dashed ghost shows at the finger while the drawn piece lags or has snapped
			// elsewhere. The polygon is moved there and back, and it is drawn only when the skin
			// has a grid colour.
			if (dragPos[piece] != null && showGhosts
					&& !Vector2.isNear(ghostPos[piece], displayPos[piece])) {
				polygon.setLocation(ghostPos[piece].x,
						ghostPos[piece].y, false);
				if (gridPaint.getColor() != 0) {
					boardCanvas.drawPath(polygon.getPath(), dashPaint);
				}
				polygon.setLocation(displayPos[piece].x,
						displayPos[piece].y, false);
			}
		}
		// Still true means no active piece was found, so the whole static scene comes from the
		// snapshot.
		if (skipped) {
			pieceLayer.drawClone(boardCanvas);
		}
		// With no active piece this saves the whole scene, so the next frame can skip every piece.
		if (!pieceLayer.isCloned()) {
			pieceLayer.cloneFrom(screen);
		}

		// Drawn over the pieces and never cached.
		if (outlinePaint.getAlpha() != 0) {
			boardCanvas.drawPath(shapePath, outlinePaint);
		}

		if (selectedPiece != null) {
			// While the handle is turned it follows the live angle. While the piece is idle the
			// handle fades in at 1020 alpha per second, reaching full alpha in 0.25 s. While the
			// piece is dragged it is hidden and the fade restarts.
			if (rotatingPiece != null && rotatingPiece == selectedPiece) {
				DrawingTools.drawBitmapRotated(boardCanvas,
						rotationHandleBitmap,
						displayPos[selectedPiece],
						-(totalRotation[selectedPiece] + dynamicAngle));
			} else if (dragPos[selectedPiece] == null) {
				// Fade in the rotation handle
				fadeAlpha = (int) (fadeAlpha + 1020.0 * deltaTime);
				if (fadeAlpha > 255) {
					fadeAlpha = 255;
				}
				fadePaint.setAlpha(fadeAlpha);
				DrawingTools.drawBitmapRotated(boardCanvas,
						rotationHandleBitmap,
						displayPos[selectedPiece], -totalRotation[selectedPiece],
						fadePaint);
			} else {
				fadeAlpha = 0;
			}
		}

		// Update scheduled UI tasks
		uiScheduler.advance(deltaTime);

		// Draw timer
		if (showTimer) {
			// The label is rebuilt only when the whole second changes. From 60 minutes on the
			// hours are prepended, so 3725 s shows "1:02:05".
			if ((int) elapsedTime > lastSecond) {
				lastSecond = (int) elapsedTime;
				timeText = String.format("%02d:%02d", (lastSecond / 60) % 60,
						lastSecond % 60);
				if ((lastSecond / 60) >= 60) {
					timeText = (lastSecond / 3600) + ":" + timeText;
				}
			}
			// Right-aligned 6 scaled px from the right edge, with its baseline one text height
			// below the top margin.
			boardCanvas.drawText(timeText, ScreenTools.screenWidth - 6.0f
					* resources.baseScale, 10.0f * resources.baseScale + timerPaint.getTextSize(),
					timerPaint);
		}
	}

	/**
	 * Eases value toward target, modulo the symmetry period. The difference is wrapped into
	 * [−period/2, period/2) and shrunk toward zero by (4·|diff| + 4)·dt, stopping at zero.
	 */
	private synchronized double snapRotation(double target, double value,
			double deltaTime, TPolygon.Symmetry symmetry, boolean incrementOnly) {
		double ret, diff = target - value;
		int period;
		// `period` is the rotation period in slices. It is 8 (180°) for two-fold symmetry, 4 (90°)
		// for four-fold, and a full 16 slices otherwise.
		if (symmetry == TPolygon.Symmetry.TWO) {
			period = 8;
		} else if (symmetry == TPolygon.Symmetry.FOUR) {
			period = 4;
		} else {
			period = 16;
		}
		// For example, period 16, target 4, value 0 and dt 0.1 give diff 4, then 4 − 2.0 = 2, so
		// the offset becomes 2 and the increment is 2.
		diff = (diff + 32) % period;
		if (diff >= period / 2) {
			diff = diff - period;
			// Here diff is negative, and the positive term moves it up toward zero without
			// crossing it.
			diff = diff + (-4.0 * diff + 4.0) * deltaTime;
			if (diff > 0.0) {
				diff = 0.0;
			}
		} else {
			diff = diff - (4.0 * diff + 4.0) * deltaTime;
			if (diff < 0.0) {
				diff = 0.0;
			}
		}
		// With `incrementOnly` false this returns the new absolute offset. With it true it returns only
		// this frame's increment, wrapped into [-period/2, period/2), which callers add to the spin
		// totals.
		if (!incrementOnly) {
			ret = target - diff;
		} else {
			ret = target - diff - value;
			if (ret < period / 2) {
				ret += period;
			}
			if (ret >= period / 2) {
				ret -= period;
			}
		}
		return ret;
	}

	/**
	 * The first call after solving freezes the board and prepares paths, paints and particle
	 * images. Every later call draws one frame of the darken, sweep or result phase onto the saved
	 * snapshot.
	 */
	public synchronized void drawWinSequence(double deltaTime, Bitmap screen,
			int currentScore) {
		if (!winAnimating) {
			// Interaction state is cleared, so the final still frame shows every piece static.
			selectedPiece = null;
			rotatePointerId = null;
			rotatingPiece = null;
			for (int i = 0; i < level.tiles.length; i++) {
				dragPos[i] = null;
				ghostPos[i] = null;
			}
			drawFrame(deltaTime, screen);
			winAnimating = true;
			pieceLayer.cloneFrom(screen);

			Vector2[] vert = level.shape.getPoints();

			// Sweep paths from a random vertex in both directions
			Path forwardPath = new Path(), backwardPath = new Path();
			// Both paths start at one random vertex and visit all vertices in opposite directions,
			// ending back at the start.
			int rand = (int) (Math.random() * vert.length);
			forwardPath.moveTo(vert[rand].x, vert[rand].y);
			backwardPath.moveTo(vert[rand].x, vert[rand].y);
			for (int i = 0; i < vert.length; i++) {
				// Adding 2n keeps the backward index non-negative. With n = 5 and rand = 0, step 0
				// goes to vertex 4.
				forwardPath.lineTo(vert[(rand + i + 1) % vert.length].x, vert[(rand + i + 1) % vert.length].y);
				backwardPath.lineTo(vert[(rand - i - 1 + vert.length * 2) % vert.length].x, vert[(rand - i - 1 + vert.length * 2) % vert.length].y);
			}
			forwardPathMeasure = new PathMeasure(forwardPath, false);
			backwardPathMeasure = new PathMeasure(backwardPath, false);

			// Initialize defaults
			animTime = 0;
			winPhase = 0;
			flashPaint = null;
			glowPaints = null;

			// Initialize text paints
			titlePaint = BitmapTools.createScaledPaint(28f, resources.baseScale,
					Paint.Align.CENTER, 0xFFFFFFEB, resources.agentFont);
			titlePaint.setFakeBoldText(true);
			scorePaint = new Paint(titlePaint);
			scorePaint.setTextAlign(Paint.Align.RIGHT);

			// Initialize star particle images
			if (starSizes != null) {
				starSizes.recycleAll();
			}
			if (starBitmap == null) {
				starBitmap = DrawingTools.scaleBitmap(resources.starShineIcon,
						(int) (80.0f * resources.baseScale));
			}
			starSizes = new ScaledBitmapCache(starBitmap, 40);
			starSizes.precomputeAll();

			// Initialize confetti particle images
			if (dustSizes != null) {
				dustSizes.recycleAll();
			}
			if (dustBitmap == null) {
				dustBitmap = DrawingTools.scaleBitmap(resources.shineIcon,
						(int) (100.0f * resources.baseScale));
			}
			dustSizes = new ScaledBitmapCache(dustBitmap, 25);
			dustSizes.precomputeAll();

			if (badgeBitmap == null) {
				badgeBitmap = DrawingTools.scaleBitmap(resources.starShineIcon,
						(int) (100.0f * resources.baseScale));
			}
			badgeShown = false;
			bonusText = "+ " + currentScore + " ";
			System.gc();
			// The win sound and music are delayed through uiScheduler, which this method advances
			// each frame.
			uiScheduler.schedule(new EventScheduler.ScheduledTask() {
				@Override
				public void run() {
					if (soundEnabled) {
						GameResources.getInstance().soundWallpaper.updateMusic(true, level.getAppState().isBackgroundMusicEnabled(), 0.3f);
						resources.soundWin.play(soundEnabled);
					}
				}
			}, 2500L);
		} else {
			// Every animated frame starts from the saved snapshot, which each phase change
			// updates.
			pieceLayer.drawClone(boardCanvas);
			uiScheduler.advance(deltaTime);
			if (winPhase == 0) {
				// Darken the board
				animTime = (float) (animTime + deltaTime);
				if (flashPaint == null) {
					flashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				}
				if (animTime < 0.5f) {
					flashPaint.setColor((int) (153.0f * animTime / 0.5f) * 0x01000000);
					DrawingTools.fillCanvas(boardCanvas, flashPaint);
				} else {
					flashPaint.setColor(0x99000000);
					DrawingTools.fillCanvas(boardCanvas, flashPaint);
					pieceLayer.cloneFrom(screen);
					winPhase = 1;
					animTime = 0;
					sparkOrigin = null;
				}
			} else if (winPhase == 1) {
				// Sweep along the outline, accelerating
				float progress = animTime / sweepDuration;
				animTime = (float) ((progress + 1.0f) * (1.0f + progress) * deltaTime + animTime);
				// Once the outline is complete, it is saved into the snapshot and particles burst
				// from sparkOrigin: 25 sparks plus one spinning sprite.
				if (drawSweep()) {
					pieceLayer.cloneFrom(screen);
					animTime = 0;
					winPhase = 2;
					particles = new AnimationQueue();
					for (int i = 0; i < 25; i++) {
						if (resources.isLargeScreen) {
							particles.add(new SparkParticle(resources.baseScale, sparkOrigin, starSizes, true));
						} else {
							particles.add(new SparkParticle(resources.baseScale, sparkOrigin, starSizes, false));
						}
					}
					particles.add(new SpinningSpriteParticle(resources.baseScale, sparkOrigin, 30.0f, 45.0f,
							5700.0f, 0.4f, 2.3561945f, null,
							GameResources.getInstance().shineYellowIcon, null));
				}
			} else if (winPhase == 2) {
				// Show the result text and bonus badge
				animTime = (float) (animTime + deltaTime);
				if (animTime > 0.5) {
					if (animTime <= 0.8) {
						titlePaint.setAlpha((int) (animTime / 0.8 * 255.9));
					}
					boardCanvas.drawText("LEVEL CLEARED!", ScreenTools.screenWidth / 2,
							ScreenTools.screenHeight / 3.5f, titlePaint);
					if (currentScore > 0 && animTime > 0.8) {
						boardCanvas.drawText(bonusText, ScreenTools.screenWidth / 2,
								ScreenTools.screenHeight / 2, scorePaint);
						float badgeX = ScreenTools.screenWidth / 2 - badgeBitmap.getWidth() / 6;
						float badgeY = ScreenTools.screenHeight / 2 - badgeBitmap.getHeight() / 2
								+ scorePaint.ascent() / 2.0f;
						boardCanvas.drawBitmap(badgeBitmap, badgeX, badgeY, null);
						if (!badgeShown) {
							badgeShown = true;
							spawnConfetti(badgeX, badgeY);
						}
					}
				}
				particles.update((float) deltaTime, boardCanvas);
			}
		}
	}

	/**
	 * Returns true once animTime passes sweepDuration, after drawing the whole outline. Before
	 * that it draws two growing strokes from the start vertex, each reaching progress × half the
	 * length, so they meet halfway.
	 */
	private synchronized boolean drawSweep() {
		boolean finished = true;

		// Initialize paint
		if (flashPaint == null) {
			flashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		}
		flashPaint.setStyle(Paint.Style.STROKE);
		flashPaint.setStrokeJoin(Paint.Join.ROUND);
		flashPaint.setStrokeCap(Paint.Cap.ROUND);
		// Built once per win sequence, because setup sets them to null. The six paints go from a
		// faint wide halo to a bright narrow core.
		if (glowPaints == null) {
			glowPaints = new Paint[6];
			glowPaints[0] = new Paint(flashPaint);
			glowPaints[1] = new Paint(flashPaint);
			glowPaints[2] = new Paint(flashPaint);
			glowPaints[3] = new Paint(flashPaint);
			glowPaints[4] = new Paint(flashPaint);
			glowPaints[5] = new Paint(flashPaint);
			glowPaints[0].setColor(0xAAFFFFC0);
			glowPaints[1].setColor(0xAAFFFFC0);
			glowPaints[2].setColor(0xCCFFEB3B);
			glowPaints[3].setColor(0xFFFFEB3B);
			glowPaints[4].setColor(0xFFFFFFFF);
			glowPaints[5].setColor(0xFFFFFFFF);

			float overscale = resources.densityScale;

			glowPaints[0].setStrokeWidth(3 * overscale);
			glowPaints[0].setMaskFilter(new BlurMaskFilter(2 * overscale,
					BlurMaskFilter.Blur.NORMAL));
			glowPaints[1].setStrokeWidth(2 * overscale);
			glowPaints[1].setMaskFilter(new BlurMaskFilter(3 * overscale,
					BlurMaskFilter.Blur.NORMAL));
			glowPaints[2].setStrokeWidth(4 * overscale);
			glowPaints[2].setMaskFilter(new BlurMaskFilter(6 * overscale,
					BlurMaskFilter.Blur.NORMAL));
			glowPaints[3].setStrokeWidth(9 * overscale);
			glowPaints[3].setMaskFilter(new BlurMaskFilter(9 * overscale,
					BlurMaskFilter.Blur.NORMAL));
			glowPaints[4].setStrokeWidth(3 * overscale);
			glowPaints[4].setMaskFilter(new BlurMaskFilter(4 * overscale,
					BlurMaskFilter.Blur.NORMAL));
			glowPaints[5].setStrokeWidth(12 * overscale);
			glowPaints[5].setMaskFilter(new BlurMaskFilter(overscale * 5,
					BlurMaskFilter.Blur.NORMAL));
		}

		// Particles burst from the halfway point of the forward path, where the two sweeps meet.
		if (sparkOrigin == null) {
			float[] sp = new float[2];
			forwardPathMeasure.getPosTan(forwardPathMeasure.getLength() / 2, sp,
					null);
			sparkOrigin = new Vector2(sp[0], sp[1]);
		}

		// Lags in animTime for the three brighter segments. At animTime 2, with duration 4 and
		// half length 500, the tip is at 250 and the segments start at 225, 235 and 245.
		float[] widths = { 0.0f, 0.05f * sweepDuration, 0.03f * sweepDuration,
				0.01f * sweepDuration };
		float halfLength = forwardPathMeasure.getLength() / 2;
		if (animTime > sweepDuration) {
			Path path = new Path();
			forwardPathMeasure.getSegment(0, forwardPathMeasure.getLength(), path,
					true);
			path.rLineTo(0, 0);
			boardCanvas.drawPath(path, glowPaints[0]);
		} else {
			// Trailing effect
			float trailing = animTime / sweepDuration * halfLength;
			if (trailing > halfLength) {
				trailing = halfLength;
			}

			float[] distances = { 0, (animTime - widths[1]) / sweepDuration * halfLength,
					(animTime - widths[2]) / sweepDuration * halfLength,
					halfLength * ((animTime - widths[3]) / sweepDuration) };
			if (distances[1] < 0) {
				distances[1] = 0;
			}
			if (distances[2] < 0) {
				distances[2] = 0;
			}
			if (distances[3] < 0) {
				distances[3] = 0;
			}
			Path[] forwardSegments = { new Path(), new Path(), new Path(), new Path() };
			forwardPathMeasure.getSegment(0, trailing, forwardSegments[0], true);
			forwardSegments[0].rLineTo(0, 0);
			forwardPathMeasure.getSegment(distances[1], trailing, forwardSegments[1], true);
			forwardSegments[1].rLineTo(0, 0);
			forwardPathMeasure.getSegment(distances[2], trailing, forwardSegments[2], true);
			forwardSegments[2].rLineTo(0, 0);
			forwardPathMeasure.getSegment(distances[3], trailing, forwardSegments[3], true);
			forwardSegments[3].rLineTo(0, 0);

			Path[] backwardSegments = { new Path(), new Path(), new Path(), new Path() };
			backwardPathMeasure.getSegment(0, trailing, backwardSegments[0], true);
			backwardSegments[0].rLineTo(0, 0);
			backwardPathMeasure.getSegment(distances[1], trailing, backwardSegments[1], true);
			backwardSegments[1].rLineTo(0, 0);
			backwardPathMeasure.getSegment(distances[2], trailing, backwardSegments[2], true);
			backwardSegments[2].rLineTo(0, 0);
			backwardPathMeasure.getSegment(distances[3], trailing, backwardSegments[3], true);
			backwardSegments[3].rLineTo(0, 0);

			// The two faint full-length strokes are joined so one draw covers both directions.
			forwardSegments[0].addPath(backwardSegments[0]);
			boardCanvas.drawPath(forwardSegments[0], glowPaints[0]);
			boardCanvas.drawPath(forwardSegments[1], glowPaints[1]);
			boardCanvas.drawPath(backwardSegments[1], glowPaints[1]);
			boardCanvas.drawPath(forwardSegments[2], glowPaints[2]);
			boardCanvas.drawPath(backwardSegments[2], glowPaints[2]);
			boardCanvas.drawPath(forwardSegments[3], glowPaints[3]);
			boardCanvas.drawPath(backwardSegments[3], glowPaints[3]);
			// Segments 2 and 3 are drawn again with white paints, giving the tip a bright core.
			boardCanvas.drawPath(forwardSegments[2], glowPaints[4]);
			boardCanvas.drawPath(backwardSegments[2], glowPaints[4]);
			boardCanvas.drawPath(forwardSegments[3], glowPaints[5]);
			boardCanvas.drawPath(backwardSegments[3], glowPaints[5]);

			finished = false;
		}

		return finished;
	}

	/* Spawns confetti around the badge; each particle spawns the next when done. */
	private synchronized void spawnConfetti(final float badgeX, final float badgeY) {
		// Each piece of confetti appears after a random delay of 200 to 999 at a random angle
		// around the badge centre, within 0.16 badge widths. 1 − r1·r2 biases the radius outward.
		// The callback handed to each particle schedules the next piece when the particle invokes
		// it.
		uiScheduler.schedule(new EventScheduler.ScheduledTask() {
			@Override
			public void run() {
				double angle = Math.random() * Math.PI * 2.0;
				double radius = (1.0 - Math.random() * Math.random()) * 0.16
						* badgeBitmap.getWidth();
				double x = badgeX + badgeBitmap.getWidth() / 2 + Math.cos(angle) * radius;
				double y = badgeY + badgeBitmap.getHeight() / 2 + Math.sin(angle)
						* radius;
				particles.add(new SpinningSpriteParticle(resources.baseScale,
						new Vector2(x, y), 15.0f, 40.0f, 2700.0f, 0.5f,
						1.0995574f, dustSizes,
						GameResources.getInstance().shineYellowIcon,
						new Callback() {
							@Override
							public void run() {
								spawnConfetti(badgeX, badgeY);
							}
						}));
			}
		}, (int) (Math.random() * 800.0 + 200.0));
	}

	/** Saves the level in play, so its pieces keep their places. */
	public void save() {
		// Safe to call before any level was started.
		if (level != null) {
			level.save();
		}
	}

	/**
	 * Frees the native memory of the layer snapshots, the per-piece shadow caches and the
	 * win-sequence images. The fields keep their references afterwards.
	 */
	public void release() {
		if (backLayer != null) {
			backLayer.release();
		}
		if (pieceLayer != null) {
			pieceLayer.release();
		}
		if (pieceCaches != null) {
			for (int i = 0; i < level.tiles.length; i++) {
				if (pieceCaches[i] != null) {
					pieceCaches[i].recycle();
				}
			}
		}
		if (starSizes != null) {
			starSizes.recycleAll();
		}
		if (starBitmap != null) {
			starBitmap.recycle();
		}
		if (badgeBitmap != null) {
			badgeBitmap.recycle();
		}
		if (dustSizes != null) {
			dustSizes.recycleAll();
		}
		if (dustBitmap != null) {
			dustBitmap.recycle();
		}
	}
}
