/*
 * Loads, once per process, a shared set of fonts, bitmaps, shader-backed paints, shadow paints
 * with their pixel offsets, and sound players, all sized from the screen metrics and the two scale
 * values the activity reports. initialize builds the single instance on its first call,
 * getInstance hands it out or throws before that, and isInitialized lets callers test which case
 * holds. The constructor works in a fixed order: screen measures first, because nearly every later
 * size multiplies by baseScale or densityScale. Next comes a screen-set branch that decides which
 * images are loaded and which stay null, then the paints built on loaded bitmaps. The shadow
 * paints are created and then filled by initShadowPaints. Sounds go into one SoundPool. Two scroll
 * backgrounds are stitched from top, middle and bottom pieces by the helper methods at the end.
 */
package com.torderen.tangram;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Environment;

import com.torderen.AbGActivity;
import com.torderen.tangram2.R;
import com.torderen.tool.BitmapTools;
import com.torderen.tool.ScreenTools;

import java.io.File;
import java.io.IOException;

/**
 * Singleton resource loader
 */
public class GameResources {
    /**
     * Asset manager of the activity, read for the font files and the sound files loaded in the
     * constructor.
     */
    private final AssetManager assets;
    /**
     * Absolute external storage path with File.separator already appended, so a file name can be
     * concatenated to it directly.
     */
    private final String externalStoragePath;
    public final float baseScale;
    public final float densityScale;
    /**
     * True only when height divided by width lies strictly between 1.28 and 1.77917; the
     * constructor shows worked ratios.
     */
    public final boolean isMidAspect;
    public final boolean isTablet;
    public final boolean isLargeScreen;
    public final boolean isXLargeScreen;
    public final float adsShownScale;
    public final float adsNeverShownScale;
    /**
     * Screen height in pixels divided by 800, e.g. 1.6 on a screen 1280 pixels high; passed as the
     * last scale factor of the map icons.
     */
    public final float heightScale;
    
    /**
     * Held as squared lengths (35 and 70 times baseScale, then squared), so they compare against
     * squared distances, not plain ones.
     */
    public final float handleInnerRadiusSq;
    public final float handleOuterRadiusSq;

    public final Typeface bodyFont;
    public final Typeface animatedFont;
    public final Typeface agentFont;
    public final Typeface sansSerifFont;
    public final Typeface scriptFont;

    public final Paint brownTextPaint;

    public final Bitmap rotationIcon;
    public final Bitmap rotationIconDark;
    public final Bitmap starBorderedIcon;
    public final Bitmap starShineIcon;
    public final Bitmap shineIcon;
    public final Bitmap shineYellowIcon;
    public final Bitmap euroIcon;
    public final Bitmap chinaIcon;

    public final Bitmap artIcon1;
    public final Bitmap artIcon2;
    public final Bitmap artIcon3;
    public final Bitmap artIcon4;
    public final Bitmap artIcon5;
    public final Bitmap artIcon6;
    public final Bitmap artIcon7;
    public final Bitmap artIcon8;
    public final Bitmap artIcon9;
    /**
     * Holds the same nine bitmaps as artIcon1 to artIcon9 in that order, so artIcons[0] is
     * artIcon1 and artIcons[8] is artIcon9.
     */
    public final Bitmap [] artIcons;

    public final Bitmap masterSealRotated;
    public final Bitmap facebookSign;
    public final Bitmap newGameBadge;

    public final Bitmap hexPromoImage;

    public final Bitmap mainMenuBackground;

    /**
     * This group, and the achievement, scroll background and Google Games images below, is null
     * when the screen set is FIRST_SET; hexPromoImage is null in every other set.
     */
    public final Bitmap levelLockIcon;
    public final Bitmap coinIcon;
    public final Bitmap starSmallIcon;

    public final Bitmap playerRibbonWide;
    public final Bitmap playerRibbon;
    public final Bitmap playerIconFrame;

    public final Bitmap woodButtonPressed;
    public final Bitmap woodButton;

    public final Bitmap appIcon;
    public final Bitmap starScoreScreenIcon;

    public final Bitmap trophyMediumIcon;
    public final Bitmap trophyLargeIcon;
    public final Bitmap trophyIcon;

    /**
     * Both arrays have 21 slots; in FIRST_SET they are one shared array whose slots all stay null.
     */
    public final Bitmap[] achievementIconsLarge;
    public final Bitmap[] achievementIconsSmall;
    public final int achievementSmallSize;
    public final int achievementLargeSize;

    public final Bitmap scrollBackgroundWithAds;
    public final Bitmap scrollBackground;

    public final Bitmap googleGamesAchievementsIcon;
    public final Bitmap googleGamesIcon;

    public final Bitmap mapBackground;
    public final Bitmap scrollIcon;
    public final Bitmap scrollDisabledIcon;
    public final Bitmap checkWithEdgeSmall;
    public final Bitmap checkWithEdgeLarge;
    public final Bitmap checkGoldenIcon;
    public final Bitmap masterSealMap;
    public final Bitmap finishLineIcon;

    public final Bitmap arrowClickHereIcon;
    public final Bitmap compassHandIcon;
    public final Bitmap ribbonRemoveAds;
    public final Bitmap ribbonRemoveAdsOld;

    public final Paint mainMenuPaint;
    public final Paint whitePaint;
    public final Paint blackPaint;
    public final Paint shadowPaint;

    public final Paint polkaDotPaint;
    public final Paint woodDarkPaint;
    public final Paint woodDarkDisabledPaint;
    public final Paint woodDarkDisabledGrayPaint;
    public final Paint woodDarkDisabledGrayishPaint;
    
    public final Paint woodLightPaint;
    public final Paint woodLightArtPaint;
    public final Paint woodLightArtDisabledPaint;
    public final Paint woodLightArtDisabledGrayPaint;
    public final Paint woodCherryPaint;
    public final Paint woodLightDisabledPaint;
    public final Paint woodLightDisabledGrayPaint;
    public final Paint whitePatternPaint;
    public final Paint geometricPaperPaint;
    public final Paint darkBluePaint;
    public final Paint paperPatternPaint;
    public final Paint lightLevelBgPaint;
    /**
     * Kept as a plain bitmap, unlike the textures above it, which are reachable only through their
     * paints.
     */
    public final Bitmap artLevelBg;


    // Shadow parameters
    private static final float[] shadowAlphas = { 0.12f, 0.16f, 0.19f, 0.25f, 0.3f };
    /**
     * Each of the six parameter arrays has five entries, indexed 0 to 4 in step with the
     * Layer0..4, innerShadow0..4 and offset fields; every Mid12 value averages entries 1 and 2,
     * every Mid23 value entries 2 and 3.
     */
    private static final int[] shadowOffsets =  {    1,    3,    10,   14,   19};
    private static final float[] shadowBlurRadii = { 1.5f, 3f, 10f, 14f, 19f };
    private static final float[] innerShadowAlphas= { 0.24f, 0.23f, 0.23f, 0.22f, 0.22f };
    private static final int[] insetOffsets =    {    1,    3,    6,   10,   15};
    private static final float[] innerShadowBlurRadii = { 1f, 3f, 3f, 5f, 6f };
    /**
     * Created with anti-aliasing in the constructor and only afterwards given colour and blur by
     * initShadowPaints; all fourteen are black with differing alpha.
     */
    public final Paint shadowLayer0;
    public final Paint shadowLayer1;
    public final Paint shadowLayerMid12;
    public final Paint shadowLayer2;
    public final Paint shadowLayerMid23;
    public final Paint shadowLayer3;
    public final Paint shadowLayer4;
    public final Paint innerShadow0;
    public final Paint innerShadow1;
    public final Paint innerShadowMid12;
    public final Paint innerShadow2;
    public final Paint innerShadowMid23;
    public final Paint innerShadow3;
    public final Paint innerShadow4;
    /**
     * Pixel offsets made from the arrays above times baseScale, rounded half up in the
     * constructor.
     */
    public final int shadowOffset0;
    public final int shadowOffset1;
    public final int shadowOffsetMid12;
    public final int shadowOffset2;
    public final int shadowOffsetMid23;
    public final int shadowOffset3;
    public final int shadowOffset4;
    public final int insetOffset0;
    public final int insetOffset1;
    public final int insetOffsetMid12;
    public final int insetOffset2;
    public final int insetOffsetMid23;
    public final int insetOffset3;
    public final int insetOffset4;

    /**
     * All players except soundWallpaper share the one SoundPool made in the constructor.
     */
    public final BitmapTools.SoundPlayer soundBup;
    public final BitmapTools.SoundPlayer soundBupLow;
    public final BitmapTools.SoundPlayer soundBup5;
    public final BitmapTools.SoundPlayer soundWin;
    public final BitmapTools.SoundPlayer soundError;
    public final BitmapTools.SoundPlayer soundWallpaper;

    /**
     * Set once by initialize; stays null if the constructor throws, because the assignment then
     * never happens.
     */
    private static GameResources instance = null;

    /**
     * Touches all fourteen shadow paints, so it must run after they are constructed and after
     * baseScale is set; called earlier, the first setARGB would hit a null field. Alpha is the
     * fraction times 255 rounded half up, e.g. 0.12 gives 30.6 + 0.5 = 31.1, truncated to 31.
     */
    private void initShadowPaints() {
        shadowLayer0.setARGB( (int)(shadowAlphas[0] * 255f + 0.5), 0, 0, 0 );
        shadowLayer1.setARGB( (int)(shadowAlphas[1] * 255f + 0.5), 0, 0, 0 );
        shadowLayer2.setARGB( (int)(shadowAlphas[2] * 255f + 0.5), 0, 0, 0 );
        shadowLayer3.setARGB( (int)(shadowAlphas[3] * 255f + 0.5), 0, 0, 0 );
        shadowLayer4.setARGB( (int)(shadowAlphas[4] * 255f + 0.5), 0, 0, 0 );
        // (0.16 + 0.19) / 2 = 0.175; times 255 is 44.625, plus 0.5 truncates to 45. The Mid23
        // level works out the same way from 0.19 and 0.25.
        shadowLayerMid12.setARGB( (int)((shadowAlphas[1] + shadowAlphas[2]) / 2.0 * 255f + 0.5f), 0, 0, 0 );
        shadowLayerMid23.setARGB( (int)((shadowAlphas[2] + shadowAlphas[3]) / 2.0 * 255f + 0.5f), 0, 0, 0 );

        // 0.24 gives 61.2 + 0.5 = 61.7, truncated to 61; innerMid12 averages 0.23 and 0.23 to 59,
        // innerMid23 averages 0.23 and 0.22 to 57.
        innerShadow0.setARGB( (int) (innerShadowAlphas[0] * 255f + 0.5), 0, 0, 0 );
        innerShadow1.setARGB( (int) (innerShadowAlphas[1] * 255f + 0.5), 0, 0, 0 );
        innerShadow2.setARGB( (int) (innerShadowAlphas[2] * 255f + 0.5), 0, 0, 0 );
        innerShadow3.setARGB( (int) (innerShadowAlphas[3] * 255f + 0.5), 0, 0, 0 );
        innerShadow4.setARGB( (int) (innerShadowAlphas[4] * 255f + 0.5), 0, 0, 0 );
        innerShadowMid12.setARGB( (int) ((innerShadowAlphas[1] + innerShadowAlphas[2]) / 2.0f * 255f + 0.5), 0, 0, 0 );
        innerShadowMid23.setARGB( (int) ((innerShadowAlphas[2] + innerShadowAlphas[3]) / 2.0f * 255f + 0.5), 0, 0, 0 );

        // Blur radii grow linearly with baseScale, e.g. layer 2 blurs over 20 pixels at baseScale
        // 2; NORMAL blurs both inside and outside the edge of the drawn shape.
        shadowLayer0.setMaskFilter( new BlurMaskFilter(shadowBlurRadii[0] * baseScale, BlurMaskFilter.Blur.NORMAL) );
        shadowLayer1.setMaskFilter( new BlurMaskFilter(shadowBlurRadii[1] * baseScale, BlurMaskFilter.Blur.NORMAL) );
        shadowLayer2.setMaskFilter( new BlurMaskFilter(shadowBlurRadii[2] * baseScale, BlurMaskFilter.Blur.NORMAL) );
        shadowLayer3.setMaskFilter( new BlurMaskFilter(shadowBlurRadii[3] * baseScale, BlurMaskFilter.Blur.NORMAL) );
        shadowLayer4.setMaskFilter( new BlurMaskFilter(shadowBlurRadii[4] * baseScale, BlurMaskFilter.Blur.NORMAL) );
        // (3 + 10) / 2 = 6.5 before scaling, so 13 at baseScale 2; Mid23 is (10 + 14) / 2 = 12
        // before scaling.
        shadowLayerMid12.setMaskFilter( new BlurMaskFilter((shadowBlurRadii[1] + shadowBlurRadii[2]) / 2.0f * baseScale, BlurMaskFilter.Blur.NORMAL) );
        shadowLayerMid23.setMaskFilter( new BlurMaskFilter((shadowBlurRadii[2] + shadowBlurRadii[3]) / 2.0f * baseScale, BlurMaskFilter.Blur.NORMAL) );

        innerShadow0.setMaskFilter( new BlurMaskFilter(innerShadowBlurRadii[0] * baseScale, BlurMaskFilter.Blur.NORMAL) );
        innerShadow1.setMaskFilter( new BlurMaskFilter(innerShadowBlurRadii[1] * baseScale, BlurMaskFilter.Blur.NORMAL) );
        innerShadow2.setMaskFilter( new BlurMaskFilter(innerShadowBlurRadii[2] * baseScale, BlurMaskFilter.Blur.NORMAL) );
        innerShadow3.setMaskFilter( new BlurMaskFilter(innerShadowBlurRadii[3] * baseScale, BlurMaskFilter.Blur.NORMAL) );
        innerShadow4.setMaskFilter( new BlurMaskFilter(innerShadowBlurRadii[4] * baseScale, BlurMaskFilter.Blur.NORMAL) );
        // The inner mid radii are (3 + 3) / 2 = 3 and (3 + 5) / 2 = 4 before scaling.
        innerShadowMid12.setMaskFilter( new BlurMaskFilter((innerShadowBlurRadii[1] + innerShadowBlurRadii[2]) / 2.0f * baseScale, BlurMaskFilter.Blur.NORMAL) );
        innerShadowMid23.setMaskFilter( new BlurMaskFilter((innerShadowBlurRadii[2] + innerShadowBlurRadii[3]) / 2.0f * baseScale, BlurMaskFilter.Blur.NORMAL) );
    }

    /**
     * Reads the activity's assets, resources, scale values, screen factory and game state; later
     * steps read fields set by earlier ones, so statements can't be freely reordered.
     */
    private GameResources(AbGActivity parent) {

        // Only a request to the runtime to collect garbage before the large bitmap loads; the same
        // request is made again at the end.
        System.gc();

        assets = parent.getAssets();
        externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;

        Resources res = parent.getResources();

        // Both come from AbGActivity.getScale, with true and false. baseScale feeds nearly every
        // size below. densityScale feeds the tablet test, the map height, the paper pattern size
        // and the scratch bitmaps.
        baseScale = parent.getScale(true);
        densityScale = parent.getScale(false);
        // Examples in portrait: 1280x800 gives 1.6 (true), 1920x1080 gives 1.7778 (true, just
        // under the bound), 2160x1080 gives 2.0 (false); a landscape size gives a ratio below 1
        // and so false.
        isMidAspect = (double)ScreenTools.screenHeight / ScreenTools.screenWidth > 1.28
                && (double)ScreenTools.screenHeight / ScreenTools.screenWidth < 1.77917;

        // E.g. 1200 pixels wide with densityScale 2 gives exactly 600, which counts as a tablet.
        isTablet = (ScreenTools.screenWidth / densityScale) >= 600f;
        // Compares pixel counts: 1280x800 is 1,024,000 (neither), 1920x1080 is 2,073,600 (large
        // only), 2560x1600 is 4,096,000 (both).
        isLargeScreen = (ScreenTools.screenWidth * ScreenTools.screenHeight) > 1200000;
        isXLargeScreen = (ScreenTools.screenWidth * ScreenTools.screenHeight) > 2500000;
        // Both come from ScreenTools for the two ad situations; of the two, only
        // adsNeverShownScale is read again in this class.
        adsShownScale = ScreenTools.getScreenScale(ScreenTools.ScreenType.ADS_SHOWN);
        adsNeverShownScale = ScreenTools.getScreenScale(ScreenTools.ScreenType.ADS_NEVER_SHOWN);

        heightScale = ((float)ScreenTools.screenHeight) / 800;

        // Both scale with the square of baseScale, e.g. 35 * 35 * 2 * 2 = 4900 at baseScale 2.
        handleInnerRadiusSq = 35f * baseScale * 35f * baseScale;
        handleOuterRadiusSq = 70f * baseScale * 70f * baseScale;

        // Used only for brownTextPaint below.
        int darkBrownTextColor = Color.rgb( 102, 51, 0 );
        bodyFont = Typeface.createFromAsset(assets, "KOMTXT__.ttf" );
        animatedFont = Typeface.createFromAsset(assets, "Animated.ttf" );
        agentFont = Typeface.createFromAsset(assets, "ACMESecretAgentBB_Reg.ttf" );
        sansSerifFont = Typeface.create( "sans-serif", Typeface.NORMAL );
        // When AbGActivity.isRussian is set, the script font file is not loaded at all and
        // scriptFont is the very same Typeface object as sansSerifFont.
        scriptFont = AbGActivity.isRussian ? sansSerifFont : Typeface.createFromAsset(assets, "KaushanScript-Regular.otf" );

        // Built by BitmapTools from text size 20, baseScale, left alignment, the dark brown colour
        // and bodyFont.
        brownTextPaint = BitmapTools.createScaledPaint(20, baseScale, Paint.Align.LEFT, darkBrownTextColor, bodyFont );

        // These icons are loaded in every screen set; each call passes baseScale and a per-image
        // number, and how those become a size is decided inside BitmapTools.loadBitmap.
        rotationIcon = BitmapTools.loadBitmap( res, R.drawable.rotation, baseScale, 140, true );
        rotationIconDark = BitmapTools.loadBitmap( res, R.drawable.rotation_on_dark, baseScale, 140, true );
        starBorderedIcon = BitmapTools.loadBitmap( res, R.drawable.star_bordered, baseScale, 50, true );
        starShineIcon = BitmapTools.loadBitmap( res, R.drawable.star_with_shine, baseScale, 120, true );
        shineIcon = BitmapTools.loadBitmap( res, R.drawable.shine, baseScale, 200, true );
        shineYellowIcon = BitmapTools.loadBitmap( res, R.drawable.shine_yellow, baseScale, 200, true );
        euroIcon = BitmapTools.loadBitmap( res, R.drawable.config_euro, baseScale, 40, true );
        chinaIcon = BitmapTools.loadBitmap( res, R.drawable.config_china, baseScale, 40, true );
        artIcon1 = BitmapTools.loadBitmap( res, R.drawable.config_art_1, baseScale, 50, true );
        artIcon2 = BitmapTools.loadBitmap( res, R.drawable.config_art_2, baseScale, 50, true );
        artIcon3 = BitmapTools.loadBitmap( res, R.drawable.config_art_3, baseScale, 50, true );
        artIcon4 = BitmapTools.loadBitmap( res, R.drawable.config_art_4, baseScale, 50, true );
        artIcon5 = BitmapTools.loadBitmap( res, R.drawable.config_art_5, baseScale, 50, true );
        artIcon6 = BitmapTools.loadBitmap( res, R.drawable.config_art_6, baseScale, 50, true );
        artIcon7 = BitmapTools.loadBitmap( res, R.drawable.config_art_7, baseScale, 50, true );
        artIcon8 = BitmapTools.loadBitmap( res, R.drawable.config_art_8, baseScale, 50, true );
        artIcon9 = BitmapTools.loadBitmap( res, R.drawable.config_art_9, baseScale, 50, true );
        artIcons = new Bitmap[] { artIcon1, artIcon2, artIcon3, artIcon4, artIcon5, artIcon6, artIcon7, artIcon8, artIcon9 };
        masterSealRotated = BitmapTools.loadBitmap( res, R.drawable.master_mode_seal_rotated, baseScale, 60, true );
        facebookSign = BitmapTools.loadBitmap(res, R.drawable.facebook_sign, baseScale, 39, true);
        newGameBadge = BitmapTools.loadBitmap(res, R.drawable.new_game_badge, baseScale, 90, true);

        // The screen set decides which images exist. FIRST_SET loads only the promo and main menu
        // images. Every other set loads the level, player, trophy, achievement, Google Games and
        // scroll images and leaves hexPromoImage null. Code that draws any of these has to match
        // the set that was active when resources were first built.
        if (((ScreenFactory)parent.getScreenFactory()).getScreenSet()
                == ScreenFactory.ScreenSet.FIRST_SET)
        {
            hexPromoImage = BitmapTools.loadFullscreenBitmap(res, R.drawable.hex_promo_image);
            // Installs first made before version 42 get the older main menu background.
            if (parent.getGameState().getFirstInstalledVersion() < 42) {
                mainMenuBackground = BitmapTools.loadFullscreenBitmap(res, R.drawable.main_menu_background_old);
            } else {
                mainMenuBackground = BitmapTools.loadFullscreenBitmap(res, R.drawable.main_menu_background);
            }
            // Assigned null explicitly because every final field must be set on every path through
            // the constructor.
            levelLockIcon = null;
            coinIcon = null;
            starSmallIcon = null;
            playerRibbonWide = null;
            playerRibbon = null;
            playerIconFrame = null;
            woodButtonPressed = null;
            woodButton = null;
            appIcon = null;
            starScoreScreenIcon = null;
            trophyMediumIcon = null;
            trophyLargeIcon = null;
            trophyIcon = null;

            // Both sizes share one empty array in this screen set
            achievementIconsSmall = achievementIconsLarge = new Bitmap[21];
            // The two sizes are the same in both branches, so callers can read them whatever the
            // screen set.
            achievementSmallSize = 60;
            achievementLargeSize = 150;

            scrollBackgroundWithAds = null;
            scrollBackground = null;

            googleGamesAchievementsIcon = null;
            googleGamesIcon = null;
        } else {
            hexPromoImage = null;
            // This set always uses the current main menu image, with no check of the first
            // installed version.
            mainMenuBackground = BitmapTools.loadFullscreenBitmap(res, R.drawable.main_menu_background);
            levelLockIcon = BitmapTools.loadBitmap( res, R.drawable.level_lock, baseScale, 10, true );

            playerIconFrame = BitmapTools.loadBitmap( res, R.drawable.player_icon_frame, baseScale, 70, true );
            playerRibbon = BitmapTools.loadBitmap( res, R.drawable.player_ribbon, baseScale, 90, true );
            playerRibbonWide = BitmapTools.loadBitmap( res, R.drawable.player_ribbon_wide, baseScale, 120, true );
            starSmallIcon = BitmapTools.loadBitmap( res, R.drawable.star, baseScale, 15, false );
            coinIcon = BitmapTools.loadBitmap( res, R.drawable.coin, baseScale, 15, false );
            trophyIcon = BitmapTools.loadBitmap( res, R.drawable.trophy_icon, baseScale, 60, false );
            // The same trophy drawable is decoded twice, giving two separate bitmaps, one loaded
            // with 130 and one with 90.
            trophyLargeIcon = BitmapTools.loadBitmap( res, R.drawable.trophy, baseScale, 130, false );
            trophyMediumIcon =  BitmapTools.loadBitmap( res, R.drawable.trophy, baseScale, 90, false );
            starScoreScreenIcon = BitmapTools.loadBitmap( res, R.drawable.star_score_screen, baseScale, 80, false );
            // Its size comes from 8 percent of the screen width rather than a fixed number, e.g.
            // 1080 pixels wide gives 86.4, truncated to 86.
            appIcon = BitmapTools.loadBitmapScaled( res, R.mipmap.ic_launcher, baseScale, (int)(0.08f * ScreenTools.screenWidth), true, false, 1.0f );

            woodButton = BitmapTools.loadBitmap( res, R.drawable.wood_button, baseScale, 90, true);
            woodButtonPressed = BitmapTools.loadBitmap( res, R.drawable.wood_button_pressed, baseScale, 90, true );

            // The loop below takes its bound from achievementIconsSmall.length. achIcons and
            // achievementIconsLarge must therefore stay at 21 entries too. A shorter achIcons
            // throws ArrayIndexOutOfBoundsException, and a longer one leaves its extra icons
            // unloaded.
            achievementIconsSmall = new Bitmap[21];
            achievementSmallSize = 60;
            achievementIconsLarge = new Bitmap[21];
            achievementLargeSize = 150;
            int[] achIcons = new int[] {
                    R.drawable.ach0, R.drawable.ach1, R.drawable.ach2, R.drawable.ach3, R.drawable.ach4,
                    R.drawable.ach5, R.drawable.ach6, R.drawable.ach7, R.drawable.ach8, R.drawable.ach9,
                    R.drawable.ach10, R.drawable.ach11, R.drawable.ach12, R.drawable.ach13, R.drawable.ach14,
                    R.drawable.ach15, R.drawable.ach16, R.drawable.ach17, R.drawable.ach18, R.drawable.ach19,
                    R.drawable.ach20
            };
            for (int i = 0; i < achievementIconsSmall.length; i++) {
                // Each achievement drawable is decoded twice, with achievementSmallSize and with
                // achievementLargeSize, into the matching slot of each array.
                achievementIconsSmall[i] = BitmapTools.loadBitmap( res, achIcons[i], baseScale, achievementSmallSize, true);
                achievementIconsLarge[i] = BitmapTools.loadBitmap( res, achIcons[i], baseScale, achievementLargeSize, true);
            }
            googleGamesIcon = BitmapTools.loadBitmapScaled(res, R.drawable.google_games_icon, baseScale, 60, true, true, 1.0f);
            googleGamesAchievementsIcon = BitmapTools.loadBitmapScaled(res, R.drawable.google_games_icon_achievements, baseScale, 65, true, true, 1.0f);


            // The four scroll pieces are loaded at scale 1.0 and full screen width and exist only
            // to build the two stitched backgrounds below.
            Bitmap scrollTop = BitmapTools.loadBitmapScaled(res, R.drawable.scroll_bg_top, 1.0f, ScreenTools.screenWidth, true, false, 1.0f);
            Bitmap scrollMiddle = BitmapTools.loadBitmapScaled(res, R.drawable.scroll_bg_middle, 1.0f, ScreenTools.screenWidth, true, false, 1.0f);
            Bitmap scrollBottom = BitmapTools.loadBitmapScaled(res, R.drawable.scroll_bg_bottom, 1.0f, ScreenTools.screenWidth, true, false, 1.0f);
            Bitmap scrollBottomAdsAddon = BitmapTools.loadBitmapScaled(res, R.drawable.scroll_bg_bottom_ads_addon, 1.0f, ScreenTools.screenWidth, true, false, 1.0f);
            // scrollMiddle is handed to both stitch calls; each helper recycles only its own
            // scaled copy, never the piece passed in, so the second call still gets a usable
            // bitmap.
            scrollBackground = stitchScrollBackground(res, scrollTop, scrollMiddle, scrollBottom);
            scrollBackgroundWithAds = stitchScrollBackgroundWithAds(res, ScreenTools.getAdHeight(), scrollTop, scrollMiddle, scrollBottom, scrollBottomAdsAddon);
            // Recycling has to wait until both stitches are done; the stitched results are new
            // bitmaps drawn from these pieces and no longer need them.
            scrollTop.recycle();
            scrollMiddle.recycle();
            scrollBottom.recycle();
            scrollBottomAdsAddon.recycle();
        }

        // Screen height divided by densityScale, but never by less than 1: 1920 at densityScale 3
        // gives 640, while densityScale 0.75 leaves the full 1920.
        final int mapBitmapHeight = (int)(ScreenTools.screenHeight / ( densityScale >= 1.0f ? densityScale : 1.0f ));
        Bitmap loadedMapBackground = null;
        // A NullPointerException from loading bg_map is answered by loading bg_map_small with the
        // same arguments; any other exception propagates out of the constructor.
        try
        {
            loadedMapBackground = BitmapTools.loadBitmapScaled( res, R.drawable.bg_map, baseScale, mapBitmapHeight, false, false, 1.0f );
        } catch ( NullPointerException err ) {
            loadedMapBackground = BitmapTools.loadBitmapScaled( res, R.drawable.bg_map_small, baseScale, mapBitmapHeight, false, false, 1.0f );
        }
        mapBackground = loadedMapBackground;

        scrollIcon = BitmapTools.loadBitmapScaled( res, R.drawable.scroll, baseScale, 42, false, false, heightScale );
        scrollDisabledIcon = BitmapTools.loadBitmapScaled( res, R.drawable.scroll_disabled, baseScale, 42, false, false, heightScale );
        checkWithEdgeSmall = BitmapTools.loadBitmapScaled( res, R.drawable.check_with_edge, baseScale, 30, false, false, heightScale  );
        // The same check drawable is decoded twice, into a small bitmap with 30 and a large one
        // with 40.
        checkWithEdgeLarge = BitmapTools.loadBitmapScaled( res, R.drawable.check_with_edge, baseScale, 40, false, false, heightScale  );
        checkGoldenIcon = BitmapTools.loadBitmapScaled( res, R.drawable.check_with_edge_golden, baseScale, 48, false, false, heightScale  );
        masterSealMap = BitmapTools.loadBitmapScaled( res, R.drawable.master_mode_seal_map, baseScale, 105, false, false, heightScale );
        finishLineIcon = BitmapTools.loadBitmapScaled( res, R.drawable.finish_line, baseScale, 53, false, false, heightScale );
        arrowClickHereIcon = BitmapTools.loadBitmapScaled( res, R.drawable.arrow_click_here, baseScale, 200, false, false, heightScale );
        // These three images pass adsNeverShownScale as the final scale factor, where the map
        // icons above pass heightScale.
        compassHandIcon = BitmapTools.loadBitmapScaled( res, R.drawable.compas_hand, baseScale, 75, true, false, adsNeverShownScale );
        ribbonRemoveAds = BitmapTools.loadBitmapScaled( res, R.drawable.ribbon_remove_ads, baseScale, 140, true, false, adsNeverShownScale  );
        ribbonRemoveAdsOld = BitmapTools.loadBitmapScaled( res, R.drawable.ribbon_remove_ads_old, baseScale, 140, true, false, adsNeverShownScale  );

        // Must follow the screen-set branch, which assigns mainMenuBackground on every path.
        // MIRROR tiling repeats the image with every other copy flipped, on both axes.
        mainMenuPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mainMenuPaint.setShader( new BitmapShader(mainMenuBackground, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR) );

        whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        whitePaint.setStyle(Paint.Style.FILL);
        whitePaint.setColor(Color.WHITE);

        blackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        blackPaint.setStyle(Paint.Style.FILL);
        blackPaint.setColor(Color.BLACK);

        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // 0x88 << 24 is 0x88000000: black with alpha 0x88, that is 136 of 255.
        shadowPaint.setColor( 0x88 << 24 );

        // REPEAT tiling, unlike the MIRROR wood paints, lays unflipped copies side by side; the
        // loaded bitmap stays reachable only through the shader.
        Bitmap polkaDotPattern = BitmapTools.loadBitmap( res, R.drawable.polka_dot_purple, baseScale, 30, true );
        polkaDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        polkaDotPaint.setShader( new BitmapShader( polkaDotPattern, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT ) );

        // Each wood texture is a local bitmap wrapped in its own BitmapShader. The dark, dark
        // disabled, gray and grayish variants are loaded with the same arguments, so they tile
        // alike.
        Bitmap woodDarkBitmap = BitmapTools.loadBitmap( res, R.drawable.wood_dark, baseScale, 150, true );
        woodDarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        woodDarkPaint.setShader( new BitmapShader( woodDarkBitmap, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR ) );
        Bitmap woodDarkDisabledBitmap = BitmapTools.loadBitmap( res, R.drawable.wood_dark_disabled, baseScale, 150, true );
        woodDarkDisabledPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        woodDarkDisabledPaint.setShader( new BitmapShader( woodDarkDisabledBitmap, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR ) );
        Bitmap woodDarkDisabledGrayBitmap = BitmapTools.loadBitmap( res, R.drawable.wood_dark_disabled_gray, baseScale, 150, true );
        woodDarkDisabledGrayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        woodDarkDisabledGrayPaint.setShader(new BitmapShader(woodDarkDisabledGrayBitmap, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR));
        Bitmap woodDarkDisabledGrayishBitmap = BitmapTools.loadBitmap( res, R.drawable.wood_dark_disabled_grayish, baseScale, 150, true );
        woodDarkDisabledGrayishPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        woodDarkDisabledGrayishPaint.setShader(new BitmapShader(woodDarkDisabledGrayishBitmap, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR));
        Bitmap woodLightBitmap = BitmapTools.loadBitmap( res, R.drawable.wood_light, baseScale, 150, true );
        woodLightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        woodLightPaint.setShader( new BitmapShader( woodLightBitmap, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR ) );

        // One matrix rotated 10 degrees about the origin is set as the local matrix of all three
        // art-level shaders, so their textures are drawn turned by 10 degrees.
        Matrix tilt = new Matrix(); tilt.setRotate(10.0f);
        Bitmap woodLightArtBitmap = BitmapTools.loadBitmap( res, R.drawable.wood_light_artlevels, baseScale, 150, true );
        Bitmap woodLightArtDisabledBitmap = BitmapTools.loadBitmap( res, R.drawable.wood_light_artlevels_disabled, baseScale, 150, true );
        Bitmap woodLightArtDisabledGrayBitmap = BitmapTools.loadBitmap( res, R.drawable.wood_light_artlevels_disabled_gray, baseScale, 150, true );
        woodLightArtPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        woodLightArtPaint.setShader( new BitmapShader( woodLightArtBitmap, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR ) );
        woodLightArtPaint.getShader().setLocalMatrix(tilt);
        woodLightArtDisabledPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        woodLightArtDisabledPaint.setShader( new BitmapShader( woodLightArtDisabledBitmap, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR ) );
        woodLightArtDisabledPaint.getShader().setLocalMatrix(tilt);
        woodLightArtDisabledGrayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        woodLightArtDisabledGrayPaint.setShader( new BitmapShader( woodLightArtDisabledGrayBitmap, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR ) );
        woodLightArtDisabledGrayPaint.getShader().setLocalMatrix(tilt);

        // Loaded with 400, the largest number among the wood textures, which otherwise use 150.
        Bitmap woodCherry = BitmapTools.loadBitmap( res, R.drawable.wood_cherry, baseScale, 400, true );
        woodCherryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        woodCherryPaint.setShader( new BitmapShader( woodCherry, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR ) );

        Bitmap woodLightDisabledBitmap = BitmapTools.loadBitmap( res, R.drawable.wood_light_disabled, baseScale, 150, true );
        woodLightDisabledPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        woodLightDisabledPaint.setShader( new BitmapShader( woodLightDisabledBitmap, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR ) );
        Bitmap woodLightDisabledGrayBitmap = BitmapTools.loadBitmap( res, R.drawable.wood_light_disabled_gray, baseScale, 150, true );
        woodLightDisabledGrayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        woodLightDisabledGrayPaint.setShader(new BitmapShader(woodLightDisabledGrayBitmap, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR));

        Bitmap whitePatternBitmap = BitmapTools.loadBitmap( res, R.drawable.bg_white_pattern, baseScale, 70, true );
        whitePatternPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        whitePatternPaint.setShader( new BitmapShader( whitePatternBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT ) );

        Bitmap geometricPaperBitmap = BitmapTools.loadBitmap( res, R.drawable.paper_geometric, baseScale, 140, true );
        geometricPaperPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        geometricPaperPaint.setShader( new BitmapShader( geometricPaperBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT ) );

        Bitmap darkBlueFabricBitmap = BitmapTools.loadBitmap( res, R.drawable.dark_blue_fabric, baseScale, 150, true );
        darkBluePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        darkBluePaint.setShader( new BitmapShader( darkBlueFabricBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT ) );

        // Sized from densityScale rather than a fixed number, e.g. densityScale 2.5 gives
        // (int)125.0 = 125, and loaded through loadBitmapScaled with a final factor of 1.0.
        Bitmap paperPatternBitmap = BitmapTools.loadBitmapScaled(res, R.drawable.paper_pattern, baseScale, (int)(50 * densityScale), true, false, 1.0f);
        paperPatternPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paperPatternPaint.setShader( new BitmapShader( paperPatternBitmap, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR) );

        // Loaded at full screen height, like artLevelBg just below.
        Bitmap lightLevelBgBitmap = BitmapTools.loadBitmapScaled(res, R.drawable.wood_light_level_bg, baseScale, ScreenTools.screenHeight, false, false, 1.0f);
        lightLevelBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        lightLevelBgPaint.setShader(new BitmapShader(lightLevelBgBitmap, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR) );

        artLevelBg = BitmapTools.loadBitmapScaled(res, R.drawable.art_level_bg, baseScale, ScreenTools.screenHeight, false, false, 1.0f);

        // All fourteen shadow paints must exist before initShadowPaints runs right after.
        shadowLayer0 = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowLayer1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowLayerMid12 = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowLayer2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowLayerMid23 = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowLayer3 = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowLayer4 = new Paint(Paint.ANTI_ALIAS_FLAG);
        innerShadow0 = new Paint(Paint.ANTI_ALIAS_FLAG);
        innerShadow1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        innerShadowMid12 = new Paint(Paint.ANTI_ALIAS_FLAG);
        innerShadow2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        innerShadowMid23 = new Paint(Paint.ANTI_ALIAS_FLAG);
        innerShadow3 = new Paint(Paint.ANTI_ALIAS_FLAG);
        innerShadow4 = new Paint(Paint.ANTI_ALIAS_FLAG);

        initShadowPaints();

        // Rounded half up: shadowOffsets[2] = 10 at baseScale 1.5 gives 15 + 0.5, truncated to 15;
        // at baseScale 1.55 it gives 15.5 + 0.5 = 16.
        shadowOffset0 = (int)(shadowOffsets[0] * baseScale + 0.5);
        shadowOffset1 = (int)(shadowOffsets[1] * baseScale + 0.5);
        shadowOffset2 = (int)(shadowOffsets[2] * baseScale + 0.5);
        shadowOffset3 = (int)(shadowOffsets[3] * baseScale + 0.5);
        shadowOffset4 = (int)(shadowOffsets[4] * baseScale + 0.5);
        // Dividing by 2.0 keeps the half: (3 + 10) / 2.0 = 6.5, times 1.5 is 9.75, plus 0.5
        // truncates to 10; integer division by 2 would give 6 instead.
        shadowOffsetMid12 = (int)((shadowOffsets[1] + shadowOffsets[2]) / 2.0 * baseScale + 0.5f);
        shadowOffsetMid23 = (int)((shadowOffsets[2] + shadowOffsets[3]) / 2.0 * baseScale + 0.5f);

        insetOffset0 = (int)(insetOffsets[0] * baseScale + 0.5);
        insetOffset1 = (int)(insetOffsets[1] * baseScale + 0.5);
        insetOffset2 = (int)(insetOffsets[2] * baseScale + 0.5);
        insetOffset3 = (int)(insetOffsets[3] * baseScale + 0.5);
        insetOffset4 = (int)(insetOffsets[4] * baseScale + 0.5);
        // The inset mid values are (3 + 6) / 2.0 = 4.5 and (6 + 10) / 2.0 = 8 before scaling.
        insetOffsetMid12 = (int)((insetOffsets[1] + insetOffsets[2]) / 2.0 * baseScale + 0.5f);
        insetOffsetMid23 = (int)((insetOffsets[2] + insetOffsets[3]) / 2.0 * baseScale + 0.5f);

        // Makes the hardware volume keys adjust STREAM_MUSIC while this activity is in front, the
        // same stream the SoundPool plays on.
        parent.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Allows at most 20 streams to play at once, all on STREAM_MUSIC.
        SoundPool soundPool = new SoundPool(20, AudioManager.STREAM_MUSIC, 0);
        try {
            // Each player's level is this base volume times its own factor, e.g. 0.4 for bup3 and
            // 0.15 for the error sound.
            float volume = 1.0f;
            soundBup = new BitmapTools.SoundPlayer(assets, "bup3.ogg", soundPool, volume*0.4f);
            soundBupLow = new BitmapTools.SoundPlayer(assets, "bup3low.ogg", soundPool, volume*0.35f);
            soundBup5 = new BitmapTools.SoundPlayer(assets, "bup5.ogg", soundPool, volume*0.3f);
            soundWin = new BitmapTools.SoundPlayer(assets, "youwin.mp3", soundPool, volume*0.2f);
            soundError = new BitmapTools.SoundPlayer(assets, "error2.ogg", soundPool, volume*0.15f);
            // Built through a different SoundPlayer constructor that takes no SoundPool, so it
            // does not share the pool above.
            soundWallpaper = new BitmapTools.SoundPlayer(assets, "wallpaper.ogg", volume*0.7f);
        } catch ( Exception err ) {
            // Any failure becomes an unchecked RuntimeException; construction stops, and
            // initialize leaves instance null.
            throw new RuntimeException("Couldn't load sound files");
        }

        // Allocate and free screen-sized scratch bitmaps
        Bitmap bitmapScratchSpace1 = null;
        // Three ARGB_8888 bitmaps, each sized to screen width and height times densityScale; at 4
        // bytes per pixel, 1080x1920 with densityScale 1 is 8,294,400 bytes each.
        Bitmap bitmapScratchSpace2 = null;
        Bitmap bitmapScratchSpace3 = null;
        // Catching Error rather than Exception is what lets an OutOfMemoryError from createBitmap
        // be absorbed here instead of ending construction.
        try {
            bitmapScratchSpace1 = Bitmap.createBitmap( (int)(ScreenTools.screenWidth * densityScale * 1.0f), (int)(ScreenTools.screenHeight * densityScale * 1.0f), Bitmap.Config.ARGB_8888 );
            bitmapScratchSpace2 = Bitmap.createBitmap( (int)(ScreenTools.screenWidth * densityScale * 1.0f), (int)(ScreenTools.screenHeight * densityScale * 1.0f), Bitmap.Config.ARGB_8888 );
            bitmapScratchSpace3 = Bitmap.createBitmap( (int)(ScreenTools.screenWidth * densityScale * 1.0f), (int)(ScreenTools.screenHeight * densityScale * 1.0f), Bitmap.Config.ARGB_8888 );
        } catch ( Error err ) {
            // Allocation failure is tolerated; whatever was allocated is freed below
        } finally {
            if ( bitmapScratchSpace1 != null )
                bitmapScratchSpace1.recycle();
            if ( bitmapScratchSpace2 != null )
                bitmapScratchSpace2.recycle();
            if ( bitmapScratchSpace3 != null )
                bitmapScratchSpace3.recycle();
        }
        // A second collection request, after the scratch bitmaps and the scroll pieces have been
        // recycled.
        System.gc();
    }

    /**
     * Later calls do nothing, even with another activity; the first parent's scales, screen set
     * and game state stay in effect for the life of the instance.
     */
    public static void initialize( AbGActivity parent ) {
        if ( instance == null )
            instance = new GameResources( parent );
    }

    /**
     * Throws IllegalStateException until initialize has completed once; never returns null.
     */
    public static GameResources getInstance() {
        if ( instance == null )
            throw new IllegalStateException("Singleton instance of resources wasn't initiated.");
        return instance;
    }

    /**
     * Lets callers check for the instance without provoking the exception from getInstance.
     */
    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * Builds a screen-high bitmap as wide as bgTop: bgTop at y 0, bgMiddle stretched to fill the
     * gap, and bgBottom flush with the bottom edge. The caller's three bitmaps are left untouched,
     * and it keeps ownership of them.
     */
    public static Bitmap stitchScrollBackground(Resources res, Bitmap bgTop, Bitmap bgMiddle, Bitmap bgBottom) {
        // Passes only when screenHeight minus both piece heights is at least 2, e.g. 300 + 200 + 1
        // against 1280 passes, 640 + 640 + 1 fails.
        if ( bgTop.getHeight() + bgBottom.getHeight() + 1 >= ScreenTools.screenHeight ) {
            throw new IllegalArgumentException();
        }
        final Bitmap scaledBgMiddle;
        // With screenHeight 1280, top 300 and bottom 200, the middle is stretched to 780 pixels,
        // keeping its own width.
        scaledBgMiddle = Bitmap.createScaledBitmap(bgMiddle,
                bgMiddle.getWidth(),
                ScreenTools.screenHeight - bgTop.getHeight() - bgBottom.getHeight(), true);
        Bitmap stitched = Bitmap.createBitmap(bgTop.getWidth(), ScreenTools.screenHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(stitched);
        canvas.drawBitmap(bgTop, 0, 0, null);
        canvas.drawBitmap(scaledBgMiddle, 0, bgTop.getHeight(), null);
        // The bottom lands at 1280 - 200 = 1080, which is exactly where the 300-pixel top plus the
        // 780-pixel middle end.
        canvas.drawBitmap(bgBottom, 0, stitched.getHeight() - bgBottom.getHeight(), null);

        // createScaledBitmap can hand back the source itself when no scaling is needed; this check
        // keeps the caller's bgMiddle from being recycled.
        if ( bgMiddle != scaledBgMiddle )
            scaledBgMiddle.recycle();
        return stitched;
    }
    /**
     * Same layout as stitchScrollBackground, but the last bottomAdHeight pixels are filled by
     * bgBottomAdAddon stretched to that height, so the middle shrinks by the same amount.
     */
    private Bitmap stitchScrollBackgroundWithAds(Resources res, int bottomAdHeight, Bitmap bgTop, Bitmap bgMiddle, Bitmap bgBottom, Bitmap bgBottomAdAddon) {
        // The ad height joins the sum, e.g. 300 + 200 + 100 + 1 against 1280 passes and leaves a
        // middle of 680.
        if ( bgTop.getHeight() + bgBottom.getHeight() + bottomAdHeight + 1 >= ScreenTools.screenHeight ) {
            throw new IllegalArgumentException();
        }
        final Bitmap scaledBgMiddle;
        scaledBgMiddle = Bitmap.createScaledBitmap(bgMiddle,
                bgMiddle.getWidth(),
                ScreenTools.screenHeight - bgTop.getHeight() - bgBottom.getHeight() - bottomAdHeight, true);
        final Bitmap scaledBgBottomAdAddon;
        // bottomAdHeight must be above zero, since createScaledBitmap rejects a height of zero
        // with IllegalArgumentException.
        scaledBgBottomAdAddon = Bitmap.createScaledBitmap(bgBottomAdAddon,
                bgBottomAdAddon.getWidth(),
                bottomAdHeight, true);

        Bitmap stitched = Bitmap.createBitmap(bgTop.getWidth(), ScreenTools.screenHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(stitched);
        canvas.drawBitmap(bgTop, 0, 0, null);
        canvas.drawBitmap(scaledBgMiddle, 0, bgTop.getHeight(), null);
        // Pieces are placed by running sum: the bottom at 300 + 680 = 980, the addon at 980 + 200
        // = 1180, ending exactly at 1280.
        canvas.drawBitmap(bgBottom, 0, bgTop.getHeight() + scaledBgMiddle.getHeight(), null);
        canvas.drawBitmap(scaledBgBottomAdAddon, 0, bgTop.getHeight() + scaledBgMiddle.getHeight() + bgBottom.getHeight(), null);

        if ( bgMiddle != scaledBgMiddle )
            scaledBgMiddle.recycle();
        // The same identity check as for the middle piece keeps the caller's addon bitmap alive.
        if ( bgBottomAdAddon != scaledBgBottomAdAddon )
            scaledBgBottomAdAddon.recycle();
        return stitched;
    }
}
