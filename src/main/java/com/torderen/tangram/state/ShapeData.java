/*
 * Supplies fixed geometry and layout tables for two puzzle sets, named euro and china, as static
 * data and factory methods. For each set, one factory builds seven tile polygons, each passed
 * through rotate in the euro set. A second factory builds forty-two outline polygons, or only the
 * one asked for. Public tables give rows of seven positions and seven integers, plus forty-two
 * Level.LevelParams entries per set. Map positions, index-pair links and y offsets are built on
 * the first getter call and cached in private static fields. Later calls return those same arrays,
 * while every factory call allocates new TPolygon objects.
 */
package com.torderen.tangram.state;

import com.torderen.tool.CandidateInfo;
import com.torderen.tool.TPolygon;
import com.torderen.tool.Vector2;

public class ShapeData
{
	/**
	 * Seventeen rows, each holding exactly seven Vector2 values, one for each polygon that
	 * createEuroTiles returns. Most rows use whole numbers, while the last row passes float
	 * literals with fractional parts. The final modifier fixes only the outer reference: any
	 * caller can overwrite a row or an entry, and every other reader would see the change.
	 */
	public static final Vector2 [] [] euroPositions = new Vector2 [] [] {
		new Vector2 [] { new Vector2( 52, 255 ),
						 new Vector2( 113, 111 ),
						 new Vector2( 210, 81 ),
						 new Vector2( 58, 173 ),
						 new Vector2( 310, 182 ),
						 new Vector2( 358, 66 ),
						 new Vector2( 426, 134 )
		},
		new Vector2 [] { new Vector2( 66, 264 ),
						 new Vector2( 128, 111 ),
						 new Vector2( 230, 81 ),
						 new Vector2( 72, 177 ),
						 new Vector2( 359, 118 ),
						 new Vector2( 308, 237 ),
						 new Vector2( 410, 237 )
		},
		new Vector2 [] { new Vector2( 64, 264 ),
						 new Vector2( 125, 111 ),
						 new Vector2( 227, 81 ),
						 new Vector2( 69, 177 ),
						 new Vector2( 361, 121 ),
						 new Vector2( 406, 245 ),
						 new Vector2( 406, 388 )
		},
		new Vector2 [] { new Vector2( 55, 212 ),
						 new Vector2( 91, 111 ),
						 new Vector2( 193, 81 ),
						 new Vector2( 88, 302 ),
						 new Vector2( 363, 121 ),
						 new Vector2( 408, 245 ),
						 new Vector2( 408, 388 )
		},
		new Vector2 [] { new Vector2( 65, 233 ),
						 new Vector2( 52, 392 ),
						 new Vector2( 115, 139 ),
						 new Vector2( 102, 320 ),
						 new Vector2( 368, 101 ),
						 new Vector2( 413, 225 ),
						 new Vector2( 413, 368 )
		},
		new Vector2 [] { new Vector2( 65, 243 ),
						 new Vector2( 65, 340 ),
						 new Vector2( 115, 149 ),
						 new Vector2( 273, 53 ),
						 new Vector2( 362, 118 ),
						 new Vector2( 413, 238 ),
						 new Vector2( 413, 382 )
		},
		new Vector2 [] { new Vector2( 88, 210 ),
						 new Vector2( 50, 309 ),
						 new Vector2( 81, 81 ),
						 new Vector2( 274, 53 ),
						 new Vector2( 362, 118 ),
						 new Vector2( 413, 238 ),
						 new Vector2( 413, 382 )
		},
		new Vector2 [] { new Vector2( 88, 253 ),
						 new Vector2( 128, 406 ),
						 new Vector2( 98, 145 ),
						 new Vector2( 156, 321 ),
						 new Vector2( 311, 104 ),
						 new Vector2( 363, 389 ),
						 new Vector2( 401, 206 )
		},
		new Vector2 [] { new Vector2( 177, 333 ),
						 new Vector2( 124, 248 ),
						 new Vector2( 318, 293 ),
						 new Vector2( 376, 136 ),
						 new Vector2( 268, 162 ),
						 new Vector2( 132, 156 ),
						 new Vector2( 179, 66 )
		},
		new Vector2 [] { new Vector2( 83, 296 ),
						 new Vector2( 318, 248 ),
						 new Vector2( 82, 411 ),
						 new Vector2( 334, 157 ),
						 new Vector2( 149, 193 ),
						 new Vector2( 381, 361 ),
						 new Vector2( 239, 97 )
		},
		new Vector2 [] { new Vector2( 72, 269 ),
						 new Vector2( 148, 99 ),
						 new Vector2( 261, 93 ),
						 new Vector2( 78, 168 ),
						 new Vector2( 365, 157 ),
						 new Vector2( 72, 550 ),
						 new Vector2( 407, 552 )
		},
		new Vector2 [] { new Vector2( 79, 342 ),
						 new Vector2( 115, 430 ),
						 new Vector2( 84, 236 ),
						 new Vector2( 240, 588 ),
						 new Vector2( 387, 398 ),
						 new Vector2( 238, 78 ),
						 new Vector2( 386, 268 )
		},
		new Vector2 [] { new Vector2( 127, 72 ),
						 new Vector2( 221, 110 ),
						 new Vector2( 138, 185 ),
						 new Vector2( 366, 211 ),
						 new Vector2( 338, 102 ),
						 new Vector2( 52, 309 ),
						 new Vector2( 111, 450 )
		},
		new Vector2 [] { new Vector2( 386, 171 ),
						 new Vector2( 386, 281 ),
						 new Vector2( 376, 568 ),
						 new Vector2( 196, 145 ),
						 new Vector2( 95, 203 ),
						 new Vector2( 316, 100 ),
						 new Vector2( 162, 630 )
		},
		new Vector2 [] { new Vector2( 60, 307 ),
						 new Vector2( 110, 134 ),
						 new Vector2( 209, 108 ),
						 new Vector2( 65, 210 ),
						 new Vector2( 332, 120 ),
						 new Vector2( 240, 659 ),
						 new Vector2( 411, 246 )
		},
		new Vector2 [] { new Vector2( 91, 422 ),
						 new Vector2( 391, 421 ),
						 new Vector2( 127, 92 ),
						 new Vector2( 217, 173 ),
						 new Vector2( 116, 231 ),
						 new Vector2( 365, 269 ),
						 new Vector2( 323, 169 )
		},
		new Vector2 [] { new Vector2( 422.22223f, 96.66667f ),
						 new Vector2( 356.6667f, 127.77778f ),
						 new Vector2( 337.7778f, 244.44446f ),
						 new Vector2( 278.8889f, 88.88889f ),
						 new Vector2( 106.66667f, 136.66667f ),
						 new Vector2( 201.11111f, 230.0f ),
						 new Vector2( 103.333336f, 268.8889f )
		}
	};

	/**
	 * Seventeen rows of seven ints, the same dimensions as euroPositions. Values run from 0 to 7,
	 * and five rows hold only zeros. The trailing comma after the last row is legal Java and adds
	 * no extra row.
	 */
	public static final int [] [] euroTileOrder = new int [] [] {
		new int [] { 0, 0, 0, 0, 1, 0, 0 },
		new int [] { 0, 0, 0, 0, 0, 2, 0 },
		new int [] { 0, 0, 0, 0, 0, 0, 0 },
		new int [] { 5, 0, 0, 2, 0, 0, 0 },
		new int [] { 0, 0, 0, 0, 0, 0, 0 },
		new int [] { 0, 7, 1, 1, 0, 0, 0 },
		new int [] { 0, 4, 0, 1, 0, 0, 0 },
		new int [] { 0, 0, 1, 0, 0, 0, 0 },
		new int [] { 0, 0, 0, 0, 0, 0, 2 },
		new int [] { 0, 4, 0, 0, 0, 0, 0 },
		new int [] { 0, 0, 0, 0, 0, 0, 0 },
		new int [] { 2, 0, 0, 0, 0, 0, 0 },
		new int [] { 0, 0, 0, 1, 0, 0, 0 },
		new int [] { 0, 0, 4, 0, 0, 0, 0 },
		new int [] { 0, 0, 0, 0, 0, 0, 0 },
		new int [] { 0, 0, 0, 0, 0, 3, 0 },
		new int [] { 0, 0, 0, 0, 0, 0, 0 },
	};

	/**
	 * Ten rows of seven points, the same width as the seven tiles from createChinaTiles. Rows five
	 * to nine reuse most points of rows zero to four. For example, row five equals row zero except
	 * for its third and fourth points, which read (134,55) and (44,121) where row zero has
	 * (55,134) and (121,44). As with the other public tables, entries can be overwritten by any
	 * caller.
	 */
	public static final Vector2 [] [] chinaPositions = new Vector2 [] [] {
		new Vector2 [] { 
						 new Vector2( 265, 149 ),
						 new Vector2( 373, 42 ),
						 new Vector2( 55, 134 ),
						 new Vector2( 121, 44 ),
						 new Vector2( 280, 57 ),
						 new Vector2( 155, 160 ),
						 new Vector2( 73, 300 )
		},
		new Vector2 [] {
						 new Vector2( 50, 84 ),
						 new Vector2( 243, 184 ),
						 new Vector2( 406, 55 ),
						 new Vector2( 357, 196 ),
						 new Vector2( 102, 158 ),
						 new Vector2( 169, 55 ),
						 new Vector2( 310, 107 )
		},
		new Vector2 [] { 
						 new Vector2( 210, 42 ),
						 new Vector2( 105, 178 ),
						 new Vector2( 63, 112 ),
						 new Vector2( 133, 58 ),
						 new Vector2( 194, 162 ),
						 new Vector2( 315, 73 ),
						 new Vector2( 384, 147 )
		},
		new Vector2 [] { 
						 new Vector2( 32, 378 ),
						 new Vector2( 62, 304 ),
						 new Vector2( 55, 207 ),
						 new Vector2( 191, 196 ),
						 new Vector2( 366, 152 ),
						 new Vector2( 151, 107 ),
						 new Vector2( 292, 55 )
		},
		new Vector2 [] { 
						 new Vector2( 98, 188 ),
						 new Vector2( 176, 157 ),
						 new Vector2( 239, 79 ),
						 new Vector2( 348, 173 ),
						 new Vector2( 82, 281 ),
						 new Vector2( 98, 73 ),
						 new Vector2( 380, 73 )
		},
		new Vector2 [] { 
						 new Vector2( 265, 149 ),
						 new Vector2( 373, 42 ),
						 new Vector2( 134, 55 ),
						 new Vector2( 44, 121 ),
						 new Vector2( 280, 57 ),
						 new Vector2( 155, 160 ),
						 new Vector2( 73, 300 )
		},
		new Vector2 [] {
						 new Vector2( 50, 84 ),
						 new Vector2( 388, 184 ),
						 new Vector2( 406, 55 ),
						 new Vector2( 276, 196 ),
						 new Vector2( 102, 158 ),
						 new Vector2( 169, 55 ),
						 new Vector2( 310, 107 )
		},
		new Vector2 [] { 
						 new Vector2( 106, 42 ),
						 new Vector2( 209, 178 ),
						 new Vector2( 63, 107 ),
						 new Vector2( 132, 162 ),
						 new Vector2( 195, 57 ),
						 new Vector2( 315, 73 ),
						 new Vector2( 384, 147 )
		},
		new Vector2 [] { 
						 new Vector2( 32, 378 ),
						 new Vector2( 62, 304 ),
						 new Vector2( 55, 207 ),
						 new Vector2( 261, 196 ),
						 new Vector2( 367, 153 ),
						 new Vector2( 151, 107 ),
						 new Vector2( 292, 55 )
		},
		new Vector2 [] { 
						 new Vector2( 304, 156 ),
						 new Vector2( 381, 192 ),
						 new Vector2( 239, 79 ),
						 new Vector2( 131, 172 ),
						 new Vector2( 82, 281 ),
						 new Vector2( 98, 73 ),
						 new Vector2( 380, 73 )
		}
	};

	/**
	 * Ten rows of seven ints, matching the dimensions of chinaPositions. Values run from 0 to 7,
	 * and one row is all zeros. The trailing comma before the closing brace adds no element.
	 */
	public static final int [] [] chinaTileOrder = new int [] [] {
		new int [] { 0, 6, 6, 0, 0, 2, 6 },
		new int [] { 0, 1, 0, 0, 1, 1, 5 },
		new int [] { 0, 2, 3, 3, 0, 0, 2 },
		new int [] { 0, 7, 6, 0, 1, 0, 1 },
		new int [] { 0, 6, 0, 0, 0, 6, 0 },
		new int [] { 6, 0, 0, 0, 0, 0, 0 },
		new int [] { 0, 0, 0, 0, 0, 0, 5 },
		new int [] { 0, 2, 0, 0, 0, 0, 0 },
		new int [] { 0, 0, 0, 0, 0, 0, 0 },
		new int [] { 0, 0, 5, 0, 0, 0, 0 },
	};

	/**
	 * Forty-two entries, the same count as the slots filled by createEuroShapes and the length of
	 * getEuroMapYOffsets. Blank lines split them into five groups of eight and a final group of
	 * two. The first argument stays within 0 to 15, below the seventeen rows of euroPositions. The
	 * second argument is null in every entry, and the third is either null or a small Vector2 such
	 * as (0, 40). The last argument is a Vector2 given to one decimal place.
	 */
	public static final Level.LevelParams [] euroLevelParams = new Level.LevelParams [] {
		new Level.LevelParams( 2, null, new Vector2( 0, 40 ), 3, 0, 2.2, 4, 1, new Vector2(-26.6, -46.6 ) ),
		new Level.LevelParams( 1, null, new Vector2( 0, 60 ), 3, 0, 2.6, 6, 2, new Vector2(-45.5, -4.4 ) ),
		new Level.LevelParams( 2, null, new Vector2( 0, -5 ), 3, 0, 2.4, 4, 0, new Vector2(0, -45.5) ),
		new Level.LevelParams( 1, null, new Vector2( 0, 18 ), 5, 9, 3.6, 3, 1, new Vector2(-79.5, 97.3) ),
		new Level.LevelParams( 6, null, null, 4, 6, 2.9, 3, 2, new Vector2(-58.1, -3.6) ),
		new Level.LevelParams( 7, null, null, 3, 0, 2.3, 2, 7, new Vector2(9.6, -51.2) ),
		new Level.LevelParams( 8, null, new Vector2( 0, 30 ), 3, 5, 2.4, 6, 2, new Vector2(118.9, 0.0) ),
		new Level.LevelParams( 3, null, null, 4, 6, 2.8, 3, 5, new Vector2(58.1, -119.5) ),
		
		new Level.LevelParams( 2, null, null, 4, 6, 2.7, 3, 4, new Vector2(15.1, -121.4) ),
		new Level.LevelParams( 5, null, null, 4, 7, 2.6, 6, 0, new Vector2(-45.4, 27.8 ) ),
		new Level.LevelParams( 9, null, new Vector2( 0, 30 ), 5, 8, 3.0, 1, 1, new Vector2(95.7, 39.0) ),
		new Level.LevelParams( 6, null, new Vector2( 0, 10 ), 5, 8, 3.1, 3, 5, new Vector2(-58.1, 67.7) ),
		new Level.LevelParams( 2, null, null, 5, 8, 3.0, 0, 1, new Vector2(116.7, 119.3) ),
		new Level.LevelParams( 3, null, null, 5, 9, 3.2, 1, 0, new Vector2(60.7, -128.8 ) ),
		new Level.LevelParams( 0, null, null, 6, 10, 3.1, 0, 5, new Vector2(-60.7, 26.6) ),
		new Level.LevelParams( 10, null, null, 5, 12, 3.2, 6, 0, new Vector2(118.9, -59.4 ) ),
		
		new Level.LevelParams( 5, null, null, 8, 17, 4.0, 3, 2, new Vector2(-122.5, 15.1 ) ),
		new Level.LevelParams( 6, null, new Vector2( -16, 3 ), 8, 17, 4.2, 1, 5, new Vector2(45.5, 52.5) ),
		new Level.LevelParams( 0, null, null, 6, 12, 2.8, 4, 0, new Vector2(0.0, -123.2 ) ),
		new Level.LevelParams( 6, null, new Vector2( 0, -15 ), 7, 16, 3.3, 3, 6, new Vector2(59.4, -34.5 ) ),
		new Level.LevelParams( 3, null, null, 6, 14, 2.9, 0, 2, new Vector2(0.0, 156.2) ),
		new Level.LevelParams( 11, null, new Vector2( 0, -150 ), 8, 18, 3.3, 0, 0, new Vector2(-95.7, -167.8 ) ),
		new Level.LevelParams( 0, null, new Vector2( 0, 20 ), 8, 18, 3.1, 0, 1, new Vector2(60.7, -109.9 ) ),
		new Level.LevelParams( 1, null, new Vector2( 0, 20 ), 8, 19, 3.6, 0, 4, new Vector2(-134.0, -15.1) ),
		
		new Level.LevelParams( 2, null, new Vector2( 0, -62 ), 9, 19, 3.9, 2, 4, new Vector2(30.3, -189.5) ),
		new Level.LevelParams( 1, null, new Vector2( 0, 24 ), 9, 21, 4.0, 4, 1, new Vector2(-40.5, 121.9) ),
		new Level.LevelParams( 0, null, null, 9, 21, 3.7, 2, 4, new Vector2(89.5, 68.9) ),
		new Level.LevelParams( 1, null, null, 10, 23, 3.9, 5, 3, new Vector2(-91.6, -102.3) ),
		new Level.LevelParams( 1, null, new Vector2( 0, 35 ), 10, 23, 4.1, 4, 0, new Vector2(91.0, 13.6) ),
		new Level.LevelParams( 3, null, new Vector2( -14, 0 ), 10, 24, 4.0, 0, 3, new Vector2(-88.4, 74.0) ),
		new Level.LevelParams( 6, null, null, 11, 24, 3.8, 2, 5, new Vector2(69.6, -95.5) ),
		new Level.LevelParams( 12, null, null, 11, 26, 4.4, 3, 6, new Vector2(25.2, -179.9) ),
		
		new Level.LevelParams( 13, null, new Vector2( 0, -35 ), 11, 27, 4.2, 2, 7, new Vector2(-64.3, -9.6) ),
		new Level.LevelParams( 5, null, null, 12, 28, 4.4, 4, 0, new Vector2(18.8, 109.9) ),
		new Level.LevelParams( 14, null, null, 10, 25, 3.6, 0, 6, new Vector2(95.7, 143.6) ),
		new Level.LevelParams( 5, null, null, 12, 32, 4.6, 1, 3, new Vector2(-18.8, 178.0) ),
		new Level.LevelParams( 3, null, new Vector2( -12, -38 ), 13, 33, 4.8, 0, 3, new Vector2(-53.1, 202.3) ),
		new Level.LevelParams( 5, null, null, 13, 35, 4.7, 2, 3, new Vector2(8.1, -140.2) ),
		new Level.LevelParams( 1, null, new Vector2( 0, 25 ), 14, 36, 5.3, 0, 7, new Vector2(91.6, 87.1) ),
		new Level.LevelParams( 2, null, null, 14, 38, 5.0, 0, 1, new Vector2(74.7, -15.1) ),
		
		new Level.LevelParams( 15, null, new Vector2( 0, 30 ), 12, 39, 3.8, 5, 3, new Vector2(153.8, 59.4 ) ),
		new Level.LevelParams( 0, null, null, 20, 45, 5.4, 0, 5, new Vector2(-98.4, -64.3 ) )
	};

	/**
	 * Forty-two entries, matching the slot count of createChinaShapes and the length of
	 * getChinaMapYOffsets. The first argument stays within 0 to 9, below the ten rows of
	 * chinaPositions. The second argument is null except in five entries that pass a one-element
	 * array holding 3. The third argument is null or a small offset such as (0, 15) or (15, -30).
	 */
	public static final Level.LevelParams [] chinaLevelParams = new Level.LevelParams [] {
		new Level.LevelParams( 1, null, new Vector2( 0, 15 ), 3, 0, 3.4, 3, 1, new Vector2(102.9, 65.3 ) ),
		new Level.LevelParams( 0, null, new Vector2( 0, 25 ), 3, 0, 2.3, 6, 2, new Vector2(-31.6, -15.8 ) ),
		new Level.LevelParams( 2, null, new Vector2( 0, 20 ), 4, 0, 2.8, 2, 1, new Vector2(89.5, -72.7 ) ),
		new Level.LevelParams( 3, null, null, 3, 5, 2.1, 6, 7, new Vector2(63.3, 24.9) ),

		new Level.LevelParams( 0, null, null, 3, 6, 2.3, 6, 7, new Vector2(-22.3, 100.7 ) ),
		new Level.LevelParams( 0, null, new Vector2( 0, -10 ), 4, 6, 2.9, 5, 5, new Vector2(-44.7, -67.1 ) ),
		new Level.LevelParams( 4, null, new Vector2( 0, -15 ), 3, 5, 2.4, 4, 0, new Vector2(47.5, 95.0) ),
		new Level.LevelParams( 3, null, null, 4, 6, 2.7, 2, 0, new Vector2(-102.0, 51.7) ),
		
		new Level.LevelParams( 1, null, new Vector2( 0, 20 ), 3, 0, 2.2, 4, 1, new Vector2(47.5, 47.5 ) ),
		new Level.LevelParams( 7, new int [] { 3 }, new Vector2( 0, 25 ), 4, 7, 3.0, 1, 4, new Vector2(-63.3, 80.5 ) ),
		new Level.LevelParams( 3, null, null, 5, 8, 2.7, 3, 2, new Vector2(-52.5, -78.6 ) ),
		new Level.LevelParams( 2, null, null, 5, 8, 2.8, 4, 1, new Vector2(-67.1, 27.9 ) ),
		new Level.LevelParams( 9, new int [] { 3 }, new Vector2( 0, -15 ), 5, 8, 3.2, 2, 0, new Vector2(-1.9, -174.1 ) ),
		new Level.LevelParams( 1, null, null, 5, 10, 3.3, 1, 5, new Vector2(126.6, 31.6) ),
		
		new Level.LevelParams( 0, null, null, 8, 12, 3.3, 1, 6, new Vector2(-130.6, 43.5 ) ),
		new Level.LevelParams( 0, null, null, 6, 12, 2.9, 2, 2, new Vector2(-63.3, 134.3 ) ),
		new Level.LevelParams( 1, null, new Vector2( 0, 10 ), 6, 12, 3.3, 4, 0, new Vector2(-33.5, -167.9 ) ),
		new Level.LevelParams( 3, null, new Vector2( 0, 5 ), 6, 12, 2.4, 6, 6, new Vector2(89.5, 67.1 ) ),
		new Level.LevelParams( 2, null, null, 7, 14, 3.6, 4, 1, new Vector2(0.0, 117.5) ),
		new Level.LevelParams( 2, null, null, 7, 14, 3.0, 2, 0, new Vector2(-116.7, -61.3) ),
		new Level.LevelParams( 6, new int [] { 3 }, new Vector2( 0, -5 ), 7, 15, 3.1, 6, 2, new Vector2(22.3, 134.3) ),
		new Level.LevelParams( 3, null, new Vector2( 0, 20 ), 6, 14, 2.7, 6, 3, new Vector2(19.7, 75.2 ) ),
		
		new Level.LevelParams( 0, null, new Vector2( 15, -30 ), 9, 18, 3.6, 3, 2, new Vector2(82.2, 188.0 ) ),
		new Level.LevelParams( 0, null, null, 12, 25, 4.8, 4, 1, new Vector2(134.3, 15.6) ),
		new Level.LevelParams( 2, null, null, 10, 26, 3.7, 2, 1, new Vector2(89.5, -89.5 ) ),
		new Level.LevelParams( 3, null, new Vector2( 10, 0 ), 9, 18, 2.8, 1, 6, new Vector2(-40.5, 146.9 ) ),
		new Level.LevelParams( 0, null, new Vector2( 0, 15 ), 8, 18, 2.4, 4, 0, new Vector2(47.5, -47.5) ),
		new Level.LevelParams( 0, null, new Vector2( 0, 20 ), 10, 22, 4.0, 4, 1, new Vector2(67.1, 44.7) ),
		new Level.LevelParams( 4, null, null, 12, 24, 3.9, 5, 5, new Vector2(86.7, 83.9) ),
		
		new Level.LevelParams( 1, null, null, 10, 22, 3.4, 4, 0, new Vector2(0.0, -89.5) ),
		new Level.LevelParams( 4, null, new Vector2( 0, -20 ), 12, 25, 3.7, 4, 1, new Vector2(82.5, 0.0) ),
		new Level.LevelParams( 5, new int [] { 3 }, new Vector2( 25, 5 ), 11, 23, 3.3, 0, 6, new Vector2(39.5, -3.9) ),
		new Level.LevelParams( 2, null, new Vector2( 0, 15 ), 11, 20, 4.3, 3, 2, new Vector2(47.5, -142.5) ),
		new Level.LevelParams( 3, null, null, 12, 25, 4.4, 4, 1, new Vector2(51.4, -150.4) ),
		new Level.LevelParams( 1, null, new Vector2( 0, 20 ), 14, 26, 4.6, 1, 1, new Vector2(-126.6, -47.5) ),
		new Level.LevelParams( 0, null, null, 12, 25, 4.2, 1, 2, new Vector2(47.5, -146.4) ),
		
		new Level.LevelParams( 1, null, null, 15, 31, 4.6, 3, 0, new Vector2(-33.5, 176.3) ),
		new Level.LevelParams( 2, null, new Vector2( -10, -20 ), 14, 30, 4.8, 6, 4, new Vector2(-39.5, 158.3) ),
		new Level.LevelParams( 1, null, null, 16, 33, 5.0, 5, 0, new Vector2(0.0, -131.5) ),
		new Level.LevelParams( 2, null, new Vector2( 0, 30 ), 15, 35, 4.7, 1, 0, new Vector2(-61.3, -182.0) ),
		new Level.LevelParams( 4, null, new Vector2( 17, 15 ), 15, 37, 4.3, 1, 0, new Vector2(-26.8, -239.9) ),
		new Level.LevelParams( 9, new int [] { 3 }, new Vector2( -7, 0 ), 20, 45, 5.4, 1, 5, new Vector2(-67.1, 215.5 ) )
	};

	/**
	 * A null value means the position array has not been built yet. The matching getter fills it
	 * on its first call, and nothing shown here ever sets it back to null.
	 */
	private static Vector2 [] cachedEuroMapPositions = null;
	private static Vector2 [] cachedChinaMapPositions = null;

	/**
	 * Lazily filled by getEuroMapLinks and getChinaMapLinks. Once set, each field keeps the same
	 * array for the rest of the run.
	 */
	private static CandidateInfo [] cachedEuroMapLinks = null;
	private static CandidateInfo [] cachedChinaMapLinks = null;

	/**
	 * Lazily filled by the y-offset getters with zero-filled arrays of length 42. These fields are
	 * never reset.
	 */
	private static int [] cachedEuroMapYOffsets = null;
	private static int [] cachedChinaMapYOffsets = null;

	/**
	 * Each call returns a new array of seven TPolygons. Each polygon is built from scale, two true
	 * flags, an int list, a symmetry and vertices, and the array holds the value that rotate
	 * returns. Side lengths are built on 92 units, with 65 and 130 close to 92/√2 ≈ 65.05 and
	 * 92·√2 ≈ 130.1. This keeps diagonal edges close to axis edges: (0,0) to (65,65) is about 91.9
	 * long. Before scaling, the seven areas are 4232, 4232, 8450, 3503, 8464, 5980 and 5980, which
	 * sum to 40841.
	 */
	public static final TPolygon [] createEuroTiles( boolean zoomedOut )
	{
		// The zoomed-out scale is 1.4 × 0.9, about 1.26 in float arithmetic, so each tile shrinks
		// by a tenth. createEuroShapes applies the same two factors to its outlines.
		float scale = 1.4f;
		if ( zoomedOut )
		{
			scale *= 0.9f;
		}

		// The int list shortens as the symmetry rises: eight values (0 to 14) go with ONE, four
		// with TWO, and two with FOUR. The first two tiles share vertices and differ only in their
		// rotate argument, 12 against 14. The last two do the same with 0 against 2. rotate must
		// return a TPolygon for these array elements to type-check. The third vertex of the fourth
		// tile, 92 - 54, evaluates to (92, 38).
		return new TPolygon [] {
		new TPolygon( scale, true, true,
			new int [] { 0, 2, 4, 6, 8, 10, 12, 14 },
			TPolygon.Symmetry.ONE,
			new Vector2 [] {
			new Vector2( 0, 0 ),
			new Vector2( 0, 92 ),
			new Vector2( 92, 0 ) } ).rotate( 12 ),
		new TPolygon( scale, true, true,
			new int [] { 0, 2, 4, 6, 8, 10, 12, 14 },
			TPolygon.Symmetry.ONE,
			new Vector2 [] {
			new Vector2( 0, 0 ),
			new Vector2( 0, 92 ),
			new Vector2( 92, 0 ) } ).rotate( 14 ),
		new TPolygon( scale, true, true,
			new int [] { 0, 2, 4, 6, 8, 10, 12, 14 },
			TPolygon.Symmetry.ONE,
			new Vector2 [] {
			new Vector2( 0, 0 ),
			new Vector2( 0, 130 ),
			new Vector2( 130, 0 ) } ).rotate( 12 ),
		new TPolygon( scale, true, true,
			new int [] { 0, 2, 4, 6, 8, 10, 12, 14 },
			TPolygon.Symmetry.ONE,
			new Vector2 [] {
			new Vector2( 0, 0 ),
			new Vector2( 65, 65 ),
			new Vector2( 92, 92 - 54 ),
			new Vector2( 92, 0 ) } ).rotate( 6 ),
		new TPolygon( scale, true, true,
			new int [] { 0, 2 },
			TPolygon.Symmetry.FOUR,
			new Vector2 [] {
			new Vector2( 0, 0 ),
			new Vector2( 0, 92 ),
			new Vector2( 92, 92 ),
			new Vector2( 92, 0 ) } ).rotate( 2 ),
		new TPolygon( scale, true, true,
			new int [] { 0, 2, 4, 6 },
			TPolygon.Symmetry.TWO,
			new Vector2 [] {
			new Vector2( 0, 0 ),
			new Vector2( 65, 65 ),
			new Vector2( 157, 65 ),
			new Vector2( 92, 0 ) } ).rotate( 0 ),
		new TPolygon( scale, true, true,
			new int [] { 0, 2, 4, 6 },
			TPolygon.Symmetry.TWO,
			new Vector2 [] {
			new Vector2( 0, 0 ),
			new Vector2( 65, 65 ),
			new Vector2( 157, 65 ),
			new Vector2( 92, 0 ) } ).rotate( 2 )
		};
	}

	/**
	 * Returns seven new TPolygons, built with the second flag false and without any rotate call.
	 * The pieces are two right triangles with legs 10 (area 50 each) and one with legs 2a ≈ 14.14
	 * (area 100, hypotenuse 20). There is also a parallelogram with base 2a and height a (area 2a²
	 * = 100), a 10-unit square (area 100), and two right triangles with legs 20 (area 200 each).
	 * The total area is 800, which equals (4a)², the area of a square with side 4a ≈ 28.28.
	 */
	public static final TPolygon [] createChinaTiles( boolean zoomedOut )
	{
		// The zoomed-out scale is 9.5 × 0.9, about 8.55. createChinaShapes uses the same pair of
		// values.
		float scale = 9.5f;
		if ( zoomedOut )
		{
			scale *= 0.9f;
		}

		// a = 10·√2 / 2 ≈ 7.0711, so a² = 50, and 2a is the diagonal of a 10-unit square. The
		// value is computed in double and then cast to float, so vertices built from sums of
		// a-multiples carry float rounding.
		final float a = ( float )( 10.0 * Math.sqrt( 2 ) ) / 2;

		return new TPolygon [] {
		new TPolygon( scale, false, true,
			new int [] { 0, 2, 4, 6, 8, 10, 12, 14 },
			TPolygon.Symmetry.ONE,
			new Vector2 [] {
			new Vector2( 0, 0 ),
			new Vector2( 0, 10 ),
			new Vector2( 10, 0 ) } ),
		new TPolygon( scale, false, true,
			new int [] { 0, 2, 4, 6, 8, 10, 12, 14 },
			TPolygon.Symmetry.ONE,
			new Vector2 [] {
			new Vector2( 0, 0 ),
			new Vector2( 0, 10 ),
			new Vector2( 10, 0 ) } ),
		new TPolygon( scale, false, true,
			new int [] { 0, 2, 4, 6, 8, 10, 12, 14 },
			TPolygon.Symmetry.ONE,
			new Vector2 [] {
			new Vector2( 0, 0 ),
			new Vector2( 0, 2 * a ),
			new Vector2( 2 * a, 0 ) } ),
		new TPolygon( scale, false, true,
			new int [] { 0, 2, 4, 6 },
			TPolygon.Symmetry.TWO,
			new Vector2 [] {
			new Vector2( 0, 0 ),
			new Vector2( 2 * a, 0 ),
			new Vector2( 3 * a, a ),
			new Vector2( a, a ) } ),
		new TPolygon( scale, false, true,
			new int [] { 0, 2 },
			TPolygon.Symmetry.FOUR,
			new Vector2 [] {
			new Vector2( 0, 0 ),
			new Vector2( 0, 10 ),
			new Vector2( 10, 10 ),
			new Vector2( 10, 0 ) } ),
		new TPolygon( scale, false, true,
			new int [] { 0, 2, 4, 6, 8, 10, 12, 14 },
			TPolygon.Symmetry.ONE,
			new Vector2 [] {
			new Vector2( 0, 0 ),
			new Vector2( 0, 20 ),
			new Vector2( 20, 0 ) } ),
		new TPolygon( scale, false, true,
			new int [] { 0, 2, 4, 6, 8, 10, 12, 14 },
			TPolygon.Symmetry.ONE,
			new Vector2 [] {
			new Vector2( 0, 0 ),
			new Vector2( 0, 20 ),
			new Vector2( 20, 0 ) } ),
		};
	}

	/**
	 * Builds the forty-two euro outline polygons, or a single one when createSingleMatchesOnly is
	 * true. Each of the forty-two guarded blocks constructs one polygon and stores it either at
	 * its own index or at index 0 in single mode. Each outline encloses close to the 40841
	 * unscaled units that the euro tiles cover. For instance, shape 13 is a 130 × 314 rectangle of
	 * 40820, and shape 41 is 184 × 222 = 40848.
	 */
	public static final TPolygon [] createEuroShapes( boolean zoomedOut, boolean createSingleMatchesOnly, int singleIndex )
	{
		float scale = 1.4f;
		if ( zoomedOut )
		{
			scale *= 0.9f;
		}

		// Forcing -1 makes every slot ternary pick its own index. Without this step, a call such
		// as (false, false, 3) would write shape 3 into slot 0, overwriting shape 0 and leaving
		// slot 3 null.
		if ( !createSingleMatchesOnly )
		{
			singleIndex = -1;
		}

		// Single mode allocates one slot. If singleIndex is outside 0 to 41 in that mode, no block
		// runs, and the caller gets an array holding one null.
		TPolygon [] results = new TPolygon [ createSingleMatchesOnly ? 1 : 42 ];

		// Shape 0 goes to slot 0 in both modes, so it needs no ternary. createChinaShapes follows
		// the same pattern.
		if ( !createSingleMatchesOnly || ( singleIndex == 0 ) )
		{
			results[ 0 ] = new TPolygon( scale, true, true,
			// 0
			new Vector2 [] {
			new Vector2( 157, 0 ),
			new Vector2( 92, 65 ),
			new Vector2( 92, 157 ),
			new Vector2( 0, 249 ),
			new Vector2( 92, 249 ),
			new Vector2( 157, 314 ),
			new Vector2( 222, 249 ),
			new Vector2( 314, 249 ),
			new Vector2( 222, 157 ),
			new Vector2( 222, 65 )
		} );
		}

		if ( !createSingleMatchesOnly || ( singleIndex == 1 ) )
		{
			// The outline is a 222-unit square with two 92-leg triangles cut from its top corners.
			// That gives 49284 − 2 × 4232 = 40820 units.
			results[ ( singleIndex == 1 ) ? 0 : 1 ] = new TPolygon( scale, true, true,
			// 1
			new Vector2 [] {
			new Vector2( 0, 0 ),
			new Vector2( 0, 130 ),
			new Vector2( 92, 222 ),
			new Vector2( 130, 222 ),
			new Vector2( 222, 130 ),
			new Vector2( 222, 0 )
		} );
		}

		if ( !createSingleMatchesOnly || ( singleIndex == 2 ) )
		{
			// This is a 130 × 314 rectangle, 40820 units, with a 4225-unit triangle added on top
			// and an equal notch taken from the bottom. The area therefore stays at 40820.
			results[ ( singleIndex == 2 ) ? 0 : 2 ] = new TPolygon( scale, true, true,
			// 2
			new Vector2 [] {
			new Vector2( 0, 0 ),
			new Vector2( 0, 314 ),
			new Vector2( 65, 379 ),
			new Vector2( 130, 314 ),
			new Vector2( 130, 0 ),
			new Vector2( 65, 65 )
		} );
		}

		if ( !createSingleMatchesOnly || ( singleIndex == 3 ) )
		{
			results[ ( singleIndex == 3 ) ? 0 : 3 ] = new TPolygon( scale, true, true,
			// 3
			new Vector2 [] {
			new Vector2( 92, 0 ),
			new Vector2( 0, 92 ),
			new Vector2( 157, 249 ),
			new Vector2( 314, 92 ),
			new Vector2( 222, 0 ),
			new Vector2( 157, 65 )
		} );
		}

		if ( !createSingleMatchesOnly || ( singleIndex == 4 ) )
		{
			results[ ( singleIndex == 4 ) ? 0 : 4 ] = new TPolygon( scale, true, true,
			// 4
			new Vector2 [] {
			new Vector2( 65, 0 ),
			new Vector2( 65, 130 ),
			new Vector2( 0, 195 ),
			new Vector2( 0, 287 ),
			new Vector2( 65, 222 ),
			new Vector2( 130, 287 ),
			new Vector2( 195, 222 ),
			new Vector2( 260, 287 ),
			new Vector2( 260, 195 ),
			new Vector2( 195, 130 ),
			new Vector2( 195, 0 ),
			new Vector2( 130, 65 ),
		} );
		}

		if ( !createSingleMatchesOnly || ( singleIndex == 5 ) )
		{
			// This is one of nine euro outlines stored as the value rotate(1) returns: shapes 5,
			// 6, 10, 15, 21, 31, 32, 34 and 40. Every other shape is stored exactly as
			// constructed.
			results[ ( singleIndex == 5 ) ? 0 : 5 ] = new TPolygon( scale, true, true,
			// 5
			new Vector2 [] {
			new Vector2( 222, 0 ),
			new Vector2( 157, 65 ),
			new Vector2( 157, 157 ),
			new Vector2( 92, 92 ),
			new Vector2( 0, 92 ),
			new Vector2( 157, 249 ),
			new Vector2( 157, 379 ),
			new Vector2( 249, 379 ),
			new Vector2( 314, 314 ),
			new Vector2( 222, 222 ),
		} ).rotate( 1 );
		}

		if ( !createSingleMatchesOnly || ( singleIndex == 6 ) )
		{
			results[ ( singleIndex == 6 ) ? 0 : 6 ] = new TPolygon( scale, true, true,
			// 6
			new Vector2 [] {
			new Vector2( 65, 0 ),
			new Vector2( 0, 65 ),
			new Vector2( 0, 287 ),
			new Vector2( 65, 222 ),
			new Vector2( 65, 130 ),
			new Vector2( 157, 222 ),
			new Vector2( 157, 92 ),
			new Vector2( 222, 157 ),
			new Vector2( 314, 157 ),
			new Vector2( 157, 0 ),
		} ).rotate( 1 );
		}

		if ( !createSingleMatchesOnly || ( singleIndex == 7 ) )
		{
			// Tracing the shoelace formula over these ten vertices gives an area of 40820, within
			// 21 units of the tile total.
			results[ ( singleIndex == 7 ) ? 0 : 7 ] = new TPolygon( scale, true, true,
			// 7
			new Vector2 [] {
			new Vector2( 65, 0 ),
			new Vector2( 0, 65 ),
			new Vector2( 0, 157 ),
			new Vector2( 65, 92 ),
			new Vector2( 65, 222 ),
			new Vector2( 195, 222 ),
			new Vector2( 195, 92 ),
			new Vector2( 260, 157 ),
			new Vector2( 260, 65 ),
			new Vector2( 195, 0 ),
		} );
		}

		if ( !createSingleMatchesOnly || ( singleIndex == 8 ) )
		{
			results[ ( singleIndex == 8 ) ? 0 : 8 ] = new TPolygon( scale, true, true,
			// 8
			new Vector2 [] {
			new Vector2( 65, 0 ),
			new Vector2( 0, 65 ),
			new Vector2( 65, 130 ),
			new Vector2( 65, 260 ),
			new Vector2( 19, 260 ),
			new Vector2( 111, 352 ),
			new Vector2( 203, 260 ),
			new Vector2( 157, 260 ),
			new Vector2( 157, 130 ),
			new Vector2( 222, 65 ),
			new Vector2( 157, 0 ),
		} );
		}

		if ( !createSingleMatchesOnly || ( singleIndex == 9 ) )
		{
			// A triangle with base 314 and height 157 (24649) sits on a 130 × 92 block (11960).
			// The block is capped by a triangle with base 130 and height 65 (4225), for 40834 in
			// all.
			results[ ( singleIndex == 9 ) ? 0 : 9 ] = new TPolygon( scale, true, true,
			// 9
			new Vector2 [] {
			new Vector2( 157, 0 ),
			new Vector2( 92, 65 ),
			new Vector2( 92, 157 ),
			new Vector2( 0, 157 ),
			new Vector2( 157, 314 ),
			new Vector2( 314, 157 ),
			new Vector2( 222, 157 ),
			new Vector2( 222, 65 ),
		} );
		}

		if ( !createSingleMatchesOnly || ( singleIndex == 10 ) )
		{
			// The offset expressions evaluate to y values of 184 for 157 + 27 and 119 for 157 + 27
			// - 65. The polygon then passes through rotate(1) before it is stored.
			results[ ( singleIndex == 10 ) ? 0 : 10 ] = new TPolygon( scale, true, true,
			// 10
			new Vector2 [] {
			new Vector2( 287, 0 ),
			new Vector2( 222, 65 ),
			new Vector2( 222, 157 ),
			new Vector2( 195, 157 + 27 ),
			new Vector2( 157, 157 + 27 ),
			new Vector2( 92, 157 + 27 - 65 ),
			new Vector2( 0, 157 + 27 - 65 ),
			new Vector2( 287, 406 ),
		} ).rotate( 1 );
		}

		if ( !createSingleMatchesOnly || ( singleIndex == 11 ) )
		{
			results[ ( singleIndex == 11 ) ? 0 : 11 ] = new TPolygon( scale, true, true,
			// 11
			new Vector2 [] {
			new Vector2( 0, 0 ),
			new Vector2( 0, 92 ),
			new Vector2( 65, 157 ),
			new Vector2( 65, 287 ),
			new Vector2( 130, 352 ),
			new Vector2( 195, 287 ),
			new Vector2( 195, 157 ),
			new Vector2( 260, 92 ),
			new Vector2( 260, 0 ),
			new Vector2( 130, 130 ),
		} );
		}

		if ( !createSingleMatchesOnly || ( singleIndex == 12 ) )
		{
			results[ ( singleIndex == 12 ) ? 0 : 12 ] = new TPolygon( scale, true, true,
			// 12
			new Vector2 [] {
			new Vector2( 157, 0 ),
			new Vector2( 157, 38 ),
			new Vector2( 0, 195 ),
			new Vector2( 92, 287 ),
			new Vector2( 184, 287 ),
			new Vector2( 184, 195 ),
			new Vector2( 249, 130 ),
			new Vector2( 249, 0 ),
		} );
		}

		if ( !createSingleMatchesOnly || ( singleIndex == 13 ) )
		{
			// A plain 130 × 314 rectangle with area 40820. This is the simplest outline, useful
			// for checking scale handling.
			results[ ( singleIndex == 13 ) ? 0 : 13 ] = new TPolygon( scale, true, true,
			// 13
			new Vector2 [] {
			new Vector2( 0, 0 ),
			new Vector2( 0, 314 ),
			new Vector2( 130, 314 ),
			new Vector2( 130, 0 ),
		} );
		}

		if ( !createSingleMatchesOnly || ( singleIndex == 14 ) )
		{
			results[ ( singleIndex == 14 ) ? 0 : 14 ] = new TPolygon( scale, true, true,
			// 14
			new Vector2 [] {
			new Vector2( 92, 0 ),
			new Vector2( 92, 222 ),
			new Vector2( 0, 222 ),
			new Vector2( 65, 287 ),
			new Vector2( 249, 287 ),
			new Vector2( 314, 222 ),
			new Vector2( 222, 222 ),
			new Vector2( 222, 0 ),
			new Vector2( 157, 65 ),
		} );
		}

		if ( !createSingleMatchesOnly || ( singleIndex == 15 ) )
		{
			results[ ( singleIndex == 15 ) ? 0 : 15 ] = new TPolygon( scale, true, true,
			// 15
			new Vector2 [] {
			new Vector2( 65, 0 ),
			new Vector2( 65, 92 ),
			new Vector2( 0, 27 ),
			new Vector2( 0, 249 ),
			new Vector2( 65, 314 ),
			new Vector2( 65, 222 ),
			new Vector2( 157, 314 ),
			new Vector2( 157, 184 ),
			new Vector2( 222, 249 ),
			new Vector2( 222, 157 ),
		} ).rotate( 1 );
		}

		if ( !createSingleMatchesOnly || ( singleIndex == 16 ) )
		{
			// An octagon made from a 222-unit square with four 65-leg corners removed. That gives
			// 49284 − 4 × 2112.5 = 40834. The final vertex repeats the first.
			results[ ( singleIndex == 16 ) ? 0 : 16 ] = new TPolygon( scale, true, true,
			// 16
			new Vector2 [] {
			new Vector2( 65, 0 ),
			new Vector2( 0, 65 ),
			new Vector2( 0, 157 ),
			new Vector2( 65, 222 ),
			new Vector2( 157, 222 ),
			new Vector2( 222, 157 ),
			new Vector2( 222, 65 ),
			new Vector2( 157, 0 ),
			new Vector2( 65, 0 ),
		} );
		}

		if ( !createSingleMatchesOnly || ( singleIndex == 17 ) )
		{
			results[ ( singleIndex == 17 ) ? 0 : 17 ] = new TPolygon( scale, true, true,
			// 17
			new Vector2 [] {
			new Vector2( 65, 0 ),
			new Vector2( 65, 92 ),
			new Vector2( 0, 157 ),
			new Vector2( 130, 287 ),
			new Vector2( 222, 195 ),
			new Vector2( 222, 65 ),
			new Vector2( 157, 0 ),
		} );
		}

		if ( !createSingleMatchesOnly || ( singleIndex == 18 ) )
		{
			results[ ( singleIndex == 18 ) ? 0 : 18 ] = new TPolygon( scale, true, true,
			// 18
			new Vector2 [] {
			new Vector2( 65, 0 ),
			new Vector2( 65, 222 ),
			new Vector2( 0, 157 ),
			new Vector2( 0, 249 ),
			new Vector2( 65, 314 ),
			new Vector2( 157, 314 ),
			new Vector2( 222, 249 ),
			new Vector2( 222, 157 ),
			new Vector2( 157, 222 ),
			new Vector2( 157, 0 ),
		} );
		}

		if ( !createSingleMatchesOnly || ( singleIndex == 19 ) )
		{
			results[ ( singleIndex == 19 ) ? 0 : 19 ] = new TPolygon( scale, true, true,
			// 19
			new Vector2 [] {
			new Vector2( 65, 0 ),
			new Vector2( 0, 65 ),
			new Vector2( 0, 379 ),
			new Vector2( 38, 341 ),
			new Vector2( 65 + 65, 341 ),
			new Vector2( 65 + 65, 65 ),
		} );
		}

		if ( !createSingleMatchesOnly || ( singleIndex == 20 ) )
		{
			results[ ( singleIndex == 20 ) ? 0 : 20 ] = new TPolygon( scale, true, true,
			// 20
			new Vector2 [] {
			new Vector2( 92, 0 ),
			new Vector2( 92, 92 ),
			new Vector2( 0, 184 ),
			new Vector2( 92 + 19, 184 ),
			new Vector2( 92 + 19, 276 ),
			new Vector2( 203, 276 ),
			new Vector2( 203, 184 ),
			new Vector2( 314, 184 ),
			new Vector2( 222, 92 ),
			new Vector2( 222, 0 ),
		} );
		}

		if ( !createSingleMatchesOnly || ( singleIndex == 21 ) )
		{
			results[ ( singleIndex == 21 ) ? 0 : 21 ] = new TPolygon( scale, true, true,
			// 21
			new Vector2 [] {
			new Vector2( 65, 0 ),
			new Vector2( 65, 92 ),
			new Vector2( 0, 27 ),
			new Vector2( 0, 119 ),
			new Vector2( 65, 184 ),
			new Vector2( 65, 406 ),
			new Vector2( 157, 314 ),
			new Vector2( 287, 314 ),
			new Vector2( 65 + 65, 222 - 65 ),
			new Vector2( 65 + 65, 65 ),
		} ).rotate( 1 );
		}

		if ( !createSingleMatchesOnly || ( singleIndex == 22 ) )
		{
			results[ ( singleIndex == 22 ) ? 0 : 22 ] = new TPolygon( scale, true, true,
			// 22
			new Vector2 [] {
			new Vector2( 65 + 65, 0 ),
			new Vector2( 0, 65 + 65 ),
			new Vector2( 0, 222 ),
			new Vector2( 65, 157 ),
			new Vector2( 65, 287 ),
			new Vector2( 130, 222 ),
			new Vector2( 195, 287 ),
			new Vector2( 195, 157 ),
			new Vector2( 260, 222 ),
			new Vector2( 260, 65 + 65 ),
		} );
		}

		if ( !createSingleMatchesOnly || ( singleIndex == 23 ) )
		{
			// By the shoelace formula these five vertices enclose 40834 units.
			results[ ( singleIndex == 23 ) ? 0 : 23 ] = new TPolygon( scale, true, true,
			// 23
			new Vector2 [] {
			new Vector2( 65, 0 ),
			new Vector2( 0, 65 ),
			new Vector2( 157, 222 ),
			new Vector2( 314, 65 ),
			new Vector2( 249, 0 ),
		} );
		}

		if ( !createSingleMatchesOnly || ( singleIndex == 24 ) )
		{
			// A parallelogram with vertical sides of 314 and a horizontal width of 130, giving 314
			// × 130 = 40820. It is written as 65 + 65 sums, which evaluate to 130 and 444.
			results[ ( singleIndex == 24 ) ? 0 : 24 ] = new TPolygon( scale, true, true,
			// 24
			new Vector2 [] {
			new Vector2( 0, 0 ),
			new Vector2( 0, 314 ),
			new Vector2( 65 + 65, 314 + 65 + 65 ),
			new Vector2( 65 + 65, 65 + 65 ),
		} );
		}

		if ( !createSingleMatchesOnly || ( singleIndex == 25 ) )
		{
			results[ ( singleIndex == 25 ) ? 0 : 25 ] = new TPolygon( scale, true, true,
			// 25
			new Vector2 [] {
			new Vector2( 0, 0 ),
			new Vector2( 0, 276 ),
			new Vector2( 92, 276 ),
			new Vector2( 157, 211 ),
			new Vector2( 157, 27 ),
			new Vector2( 130, 0 ),
		} );
		}

		if ( !createSingleMatchesOnly || ( singleIndex == 26 ) )
		{
			results[ ( singleIndex == 26 ) ? 0 : 26 ] = new TPolygon( scale, true, true,
			// 26
			new Vector2 [] {
			new Vector2( 0, 0 ),
			new Vector2( 0, 130 ),
			new Vector2( 65, 195 ),
			new Vector2( 65 + 65 + 65, 195 ),
			new Vector2( 65 + 65 + 65 + 27, 168 ),
			new Vector2( 65 + 65 + 65 + 27, 0 ),
		} );
		}

		if ( !createSingleMatchesOnly || ( singleIndex == 27 ) )
		{
			results[ ( singleIndex == 27 ) ? 0 : 27 ] = new TPolygon( scale, true, true,
			// 27
			new Vector2 [] {
			new Vector2( 0, 0 ),
			new Vector2( 0, 184 ),
			new Vector2( 65, 249 ),
			new Vector2( 65 + 65 + 92, 249 - 157 ),
			new Vector2( 65 + 65 + 92, 0 ),
		} );
		}

		if ( !createSingleMatchesOnly || ( singleIndex == 28 ) )
		{
			results[ ( singleIndex == 28 ) ? 0 : 28 ] = new TPolygon( scale, true, true,
			// 28
			new Vector2 [] {
			new Vector2( 38, 0 ),
			new Vector2( 65, 27 ),
			new Vector2( 0, 92 ),
			new Vector2( 0, 184 ),
			new Vector2( 260, 184 ),
			new Vector2( 260, 92 ),
			new Vector2( 195, 27 ),
			new Vector2( 222, 0 ),
		} );
		}

		if ( !createSingleMatchesOnly || ( singleIndex == 29 ) )
		{
			results[ ( singleIndex == 29 ) ? 0 : 29 ] = new TPolygon( scale, true, true,
			// 29
			new Vector2 [] {
			new Vector2( 0, 0 ),
			new Vector2( 0, 130 ),
			new Vector2( 27, 157 ),
			new Vector2( 27, 249 ),
			new Vector2( 119, 249 ),
			new Vector2( 184, 184 ),
			new Vector2( 184, 0 ),
		} );
		}

		if ( !createSingleMatchesOnly || ( singleIndex == 30 ) )
		{
			results[ ( singleIndex == 30 ) ? 0 : 30 ] = new TPolygon( scale, true, true,
			// 30
			new Vector2 [] {
			new Vector2( 0, 0 ),
			new Vector2( 65, 65 ),
			new Vector2( 65, 157 ),
			new Vector2( 0, 222 ),
			new Vector2( 92, 314 ),
			new Vector2( 130, 314 ),
			new Vector2( 222, 222 ),
			new Vector2( 157, 157 ),
			new Vector2( 157, 65 ),
			new Vector2( 222, 0 ),
		} );
		}

		if ( !createSingleMatchesOnly || ( singleIndex == 31 ) )
		{
			results[ ( singleIndex == 31 ) ? 0 : 31 ] = new TPolygon( scale, true, true,
			// 31
			new Vector2 [] {
			new Vector2( 92, 0 ),
			new Vector2( 0, 92 ),
			new Vector2( 92, 184 ),
			new Vector2( 92, 314 ),
			new Vector2( 222, 314 ),
			new Vector2( 222, 130 ),
		} ).rotate( 1 );
		}

		if ( !createSingleMatchesOnly || ( singleIndex == 32 ) )
		{
			results[ ( singleIndex == 32 ) ? 0 : 32 ] = new TPolygon( scale, true, true,
			// 32
			new Vector2 [] {
			new Vector2( 65, 0 ),
			new Vector2( 65, 92 ),
			new Vector2( 0, 157 ),
			new Vector2( 92, 157 ),
			new Vector2( 0, 249 ),
			new Vector2( 130, 249 ),
			new Vector2( 65, 314 ),
			new Vector2( 157, 314 ),
			new Vector2( 222, 379 ),
			new Vector2( 222, 157 ),
		} ).rotate( 1 );
		}

		if ( !createSingleMatchesOnly || ( singleIndex == 33 ) )
		{
			results[ ( singleIndex == 33 ) ? 0 : 33 ] = new TPolygon( scale, true, true,
			// 33
			new Vector2 [] {
			new Vector2( 0, 0 ),
			new Vector2( 0, 222 ),
			new Vector2( 65, 287 ),
			new Vector2( 157, 287 ),
			new Vector2( 157, 65 ),
			new Vector2( 92, 0 ),
		} );
		}

		if ( !createSingleMatchesOnly || ( singleIndex == 34 ) )
		{
			results[ ( singleIndex == 34 ) ? 0 : 34 ] = new TPolygon( scale, true, true,
			// 34
			new Vector2 [] {
			new Vector2( 222, 0 ),
			new Vector2( 130, 92 ),
			new Vector2( 0, 92 ),
			new Vector2( 157, 249 ),
			new Vector2( 65, 249 ),
			new Vector2( 130, 314 ),
			new Vector2( 222, 314 ),
			new Vector2( 287, 249 ),
			new Vector2( 287, 157 ),
			new Vector2( 222, 222 ),
		} ).rotate( 1 );
		}

		if ( !createSingleMatchesOnly || ( singleIndex == 35 ) )
		{
			results[ ( singleIndex == 35 ) ? 0 : 35 ] = new TPolygon( scale, true, true,
			// 35
			new Vector2 [] {
			new Vector2( 65, 0 ),
			new Vector2( 0, 65 ),
			new Vector2( 0, 249 ),
			new Vector2( 92, 341 ),
			new Vector2( 157, 276 ),
			new Vector2( 157, 92 ),
		} );
		}

		if ( !createSingleMatchesOnly || ( singleIndex == 36 ) )
		{
			results[ ( singleIndex == 36 ) ? 0 : 36 ] = new TPolygon( scale, true, true,
			// 36
			new Vector2 [] {
			new Vector2( 0, 0 ),
			new Vector2( 0, 314 ),
			new Vector2( 65, 379 ),
			new Vector2( 157, 287 ),
			new Vector2( 157, 157 ),
		} );
		}

		if ( !createSingleMatchesOnly || ( singleIndex == 37 ) )
		{
			results[ ( singleIndex == 37 ) ? 0 : 37 ] = new TPolygon( scale, true, true,
			// 37
			new Vector2 [] {
			new Vector2( 0, 0 ),
			new Vector2( 0, 130 ),
			new Vector2( 157, 287 ),
			new Vector2( 157, 157 ),
			new Vector2( 222, 92 ),
			new Vector2( 222, 0 ),
		} );
		}

		if ( !createSingleMatchesOnly || ( singleIndex == 38 ) )
		{
			results[ ( singleIndex == 38 ) ? 0 : 38 ] = new TPolygon( scale, true, true,
			// 38
			new Vector2 [] {
			new Vector2( 65, 0 ),
			new Vector2( 0, 65 ),
			new Vector2( 157, 222 ),
			new Vector2( 287, 92 ),
			new Vector2( 287, 0 ),
		} );
		}

		if ( !createSingleMatchesOnly || ( singleIndex == 39 ) )
		{
			results[ ( singleIndex == 39 ) ? 0 : 39 ] = new TPolygon( scale, true, true,
			// 39
			new Vector2 [] {
			new Vector2( 0, 0 ),
			new Vector2( 0, 222 ),
			new Vector2( 65, 287 ),
			new Vector2( 157, 195 ),
			new Vector2( 157, 65 ),
			new Vector2( 222, 0 ),
		} );
		}

		if ( !createSingleMatchesOnly || ( singleIndex == 40 ) )
		{
			results[ ( singleIndex == 40 ) ? 0 : 40 ] = new TPolygon( scale, true, true,
			// 40
			new Vector2 [] {
			new Vector2( 314, 0 ),
			new Vector2( 249, 65 ),
			new Vector2( 157, 65 ),
			new Vector2( 92, 130 ),
			new Vector2( 0, 130 ),
			new Vector2( 65, 195 ),
			new Vector2( 157, 195 ),
			new Vector2( 157, 287 ),
			new Vector2( 249, 287 ),
			new Vector2( 314, 222 ),
			new Vector2( 249, 157 ),
			new Vector2( 314, 92 ),
		} ).rotate( 1 );
		}

		if ( !createSingleMatchesOnly || ( singleIndex == 41 ) )
		{
			// A 184 × 222 rectangle, 40848 units, the closest of the rectangles to the 40841 tile
			// total.
			results[ ( singleIndex == 41 ) ? 0 : 41 ] = new TPolygon( scale, true, true,
			// 41
			new Vector2 [] {
			new Vector2( 0, 0 ),
			new Vector2( 0, 222 ),
			new Vector2( 184, 222 ),
			new Vector2( 184, 0 ),
		} );
		}

		// In full mode all forty-two blocks run, so no slot stays null. In single mode only slot 0
		// is set, and only when singleIndex matches a block.
		return results;
	}

	/**
	 * Same selection scheme as createEuroShapes, but with the china scale, the second flag false
	 * and no rotate calls. Vertices are written in units of 10 and of a = 5·√2. Each outline
	 * checked encloses 800 units, the total area of the china tiles. For example, shape 24 is a 4a
	 * square of 16a² = 800. Vertices may be negative, as in shape 1, which reaches y = -10.
	 */
	public static final TPolygon [] createChinaShapes( boolean zoomedOut, boolean createSingleMatchesOnly, int singleIndex )
	{
		float scale = 9.5f;
		if ( zoomedOut )
		{
			scale *= 0.9f;
		}

		// The same a as in createChinaTiles, recomputed here. Outlines and tiles only fit together
		// if both methods use equal values.
		final float a = ( float )( 10.0 * Math.sqrt( 2 ) ) / 2;

		// Forcing -1 keeps each block writing to its own index when all shapes are built.
		// Otherwise a matching singleIndex would overwrite slot 0 and leave its own slot null.
		if ( !createSingleMatchesOnly )
		{
			singleIndex = -1;
		}

		// Forty-two slots in full mode and one in single mode. A single-mode index outside 0 to 41
		// returns an array holding one null.
		TPolygon [] results = new TPolygon [ createSingleMatchesOnly ? 1 : 42 ];

		if ( ( !createSingleMatchesOnly || ( singleIndex == 0 ) ) )
		{
			results[ 0 ] = new TPolygon( scale, false, true,
				new Vector2 [] {
					new Vector2( 0, 10 ),
					new Vector2( 0, 30 ),
					new Vector2( 10, 30 ),
					new Vector2( 10, 40 ),
					new Vector2( 30, 20 ),
					new Vector2( 30, 10 ),
					new Vector2( 20, 0 ),
					new Vector2( 10, 0 ),
				} );
		}

		if ( ( !createSingleMatchesOnly || ( singleIndex == 1 ) ) )
		{
			// This is a 20 × 30 rectangle (600) with 100-unit triangles added above and below.
			// That gives 800.
			results[ ( singleIndex == 1 ) ? 0 : 1 ] = new TPolygon( scale, false, true,
				new Vector2 [] {
					new Vector2( 0, 0 ),
					new Vector2( 0, 30 ),
					new Vector2( 10, 40 ),
					new Vector2( 20, 30 ),
					new Vector2( 20, 0 ),
					new Vector2( 10, -10 ),
				} );
		}

		if ( ( !createSingleMatchesOnly || ( singleIndex == 2 ) ) )
		{
			// In a-units the vertices are (0,0), (1,1), (-1,3), (0,4), (4,4), (5,3), (3,1) and
			// (4,0). The shoelace sum is 32, so the area is 16a² = 800.
			results[ ( singleIndex == 2 ) ? 0 : 2 ] = new TPolygon( scale, false, true,
				new Vector2 [] {
					new Vector2( 0, 0 ),
					new Vector2( a, a ),
					new Vector2( -a, a * 3 ),
					new Vector2( 0, a * 4 ),
					new Vector2( 4 * a, a * 4 ),
					new Vector2( 5 * a, a * 3 ),
					new Vector2( a * 3, a ),
					new Vector2( a * 4, 0 ),
				} );
		}

		if ( ( !createSingleMatchesOnly || ( singleIndex == 3 ) ) )
		{
			results[ ( singleIndex == 3 ) ? 0 : 3 ] = new TPolygon( scale, false, true,
				new Vector2 [] {
					new Vector2( 0, 0 ),
					new Vector2( 20 - a, 20 - a ),
					new Vector2( 20 - 2 * a, 20 ),
					new Vector2( 20 - a, 20 + a ),
					new Vector2( 20 + a, 20 + a ),
					new Vector2( 20 + 2 * a, 20 ),
					new Vector2( 20 + a, 20 - a ),
					new Vector2( 40, 0 ),
					new Vector2( 20 + 2 * a, 0 ),
					new Vector2( 20 + a, -a ),
					new Vector2( 20 - a, -a ),
					new Vector2( 20 - 2 * a, 0 ),
				} );
		}

		if ( ( !createSingleMatchesOnly || ( singleIndex == 4 ) ) )
		{
			// A trapezoid with vertical sides 2a and 6a, a width of 4a apart. Its area is (2a +
			// 6a) / 2 × 4a = 16a² = 800.
			results[ ( singleIndex == 4 ) ? 0 : 4 ] = new TPolygon( scale, false, true,
				new Vector2 [] {
					new Vector2( 0, 0 ),
					new Vector2( 0, a * 2 ),
					new Vector2( 4 * a, a * 6 ),
					new Vector2( 4 * a, 0 ),
				} );
		}
        
		if ( ( !createSingleMatchesOnly || ( singleIndex == 5 ) ) )
		{
			results[ ( singleIndex == 5 ) ? 0 : 5 ] = new TPolygon( scale, false, true,
				new Vector2 [] {
					new Vector2( 0, 0 ),
					new Vector2( 0, 2 * a ),
					new Vector2( -1 * a, a * 3 ),
					new Vector2( 0, a * 4 ),
					new Vector2( -1 * a, a * 5 ),
					new Vector2( 2 * a, a * 8 ),
					new Vector2( 2 * a, a * 6 ),
					new Vector2( 3 * a, a * 5 ),
					new Vector2( 2 * a, a * 4 ),
					new Vector2( 3 * a, a * 3 ),
				} );
		}

		if ( ( !createSingleMatchesOnly || ( singleIndex == 6 ) ) )
		{
			// A 20 × 40 rectangle (800) with a 100-unit triangle added on top and an equal notch
			// cut from the bottom. The area stays at 800.
			results[ ( singleIndex == 6 ) ? 0 : 6 ] = new TPolygon( scale, false, true,
				new Vector2 [] {
					new Vector2( 0, 0 ),
					new Vector2( 0, 40 ),
					new Vector2( 10, 50 ),
					new Vector2( 20, 40 ),
					new Vector2( 20, 0 ),
					new Vector2( 10, 10 ),
				} );
		}
        
		if ( ( !createSingleMatchesOnly || ( singleIndex == 7 ) ) )
		{
			results[ ( singleIndex == 7 ) ? 0 : 7 ] = new TPolygon( scale, false, true,
				new Vector2 [] {
					new Vector2( 0, 0 ),
					new Vector2( 0, 2 * a ),
					new Vector2( 1 * a, a * 3 ),
					new Vector2( 1 * a, a * 5 ),
					new Vector2( 2 * a, a * 4 ),
					new Vector2( 3 * a, a * 5 ),
					new Vector2( 4 * a, a * 4 ),
					new Vector2( 4 * a, 0 ),
				} );
		}

		if ( ( !createSingleMatchesOnly || ( singleIndex == 8 ) ) )
		{
			results[ ( singleIndex == 8 ) ? 0 : 8 ] = new TPolygon( scale, false, true,
				new Vector2 [] {
					new Vector2( 0, 0 ),
					new Vector2( 0, 20 ),
					new Vector2( 20, 0 ),
					new Vector2( 40, 20 ),
					new Vector2( 40, 0 ),
					new Vector2( 30, -10 ),
					new Vector2( 30, -20 ),
					new Vector2( 20, -10 ),
					new Vector2( 10, -20 ),
					new Vector2( 10, -10 ),
				} );
		}

		if ( ( !createSingleMatchesOnly || ( singleIndex == 9 ) ) )
		{
			results[ ( singleIndex == 9 ) ? 0 : 9 ] = new TPolygon( scale, false, true,
				new Vector2 [] {
					new Vector2( 0, 0 ),
					new Vector2( 0, 40 ),
					new Vector2( 10, 30 ),
					new Vector2( 20, 40 ),
					new Vector2( 20, 0 ),
					new Vector2( 10 + 2 * a, 10 - 2 * a ),
					new Vector2( 10 - 2 * a, 10 - 2 * a ),
				} );
		}
        
		if ( ( !createSingleMatchesOnly || ( singleIndex == 10 ) ) )
		{
			results[ ( singleIndex == 10 ) ? 0 : 10 ] = new TPolygon( scale, false, true,
				new Vector2 [] {
					new Vector2( 0, 0 ),
					new Vector2( 0, a * 2 ),
					new Vector2( a * 2, a * 2 ),
					new Vector2( a * 3, a * 1 ),
					new Vector2( a * 3, a * -3 ),
					new Vector2( a * 3 - 20, a * -3 ),
					new Vector2( a * 3 - 30, a * -3 + 10 ),
					new Vector2( a * 3 - 20, a * -3 + 20 ),
				} );
		}

		if ( ( !createSingleMatchesOnly || ( singleIndex == 11 ) ) )
		{
			results[ ( singleIndex == 11 ) ? 0 : 11 ] = new TPolygon( scale, false, true,
				new Vector2 [] {
					new Vector2( 0, 0 ),
					new Vector2( a, a ),
					new Vector2( 0, 2 * a ),
					new Vector2( 0, 4 * a ),
					new Vector2( a, 5 * a ),
					new Vector2( 2 * a, 4 * a ),
					new Vector2( 3 * a, 5 * a ),
					new Vector2( 4 * a, 4 * a ),
					new Vector2( 4 * a, 2 * a ),
					new Vector2( 3 * a, a ),
					new Vector2( 4 * a, 0 ),
				} );
		}

		if ( ( !createSingleMatchesOnly || ( singleIndex == 12 ) ) )
		{
			results[ ( singleIndex == 12 ) ? 0 : 12 ] = new TPolygon( scale, false, true,
				new Vector2 [] {
					new Vector2( 0, 0 ),
					new Vector2( 0, 20 ),
					new Vector2( 10, 30 ),
					new Vector2( 20, 20 ),
					new Vector2( 20, -20 ),
					new Vector2( 10, -10 ),
					new Vector2( 10, -20 ),
					new Vector2( 0, -10 ),
				} );
		}

		if ( ( !createSingleMatchesOnly || ( singleIndex == 13 ) ) )
		{
			// The shoelace sum over these six vertices is −1600, so the area is 800.
			results[ ( singleIndex == 13 ) ? 0 : 13 ] = new TPolygon( scale, false, true,
				new Vector2 [] {
					new Vector2( 0, 0 ),
					new Vector2( 0, 20 ),
					new Vector2( 20, 0 ),
					new Vector2( 40, 20 ),
					new Vector2( 40, 0 ),
					new Vector2( 20, -20 ),
				} );
		}

		if ( ( !createSingleMatchesOnly || ( singleIndex == 14 ) ) )
		{
			results[ ( singleIndex == 14 ) ? 0 : 14 ] = new TPolygon( scale, false, true,
				new Vector2 [] {
					new Vector2( 0, 0 ),
					new Vector2( 10, 0 ),
					new Vector2( 10, 10 ),
					new Vector2( 30, 30 ),
					new Vector2( 30, -20 ),
					new Vector2( 20, -20 ),
				} );
		}

		if ( ( !createSingleMatchesOnly || ( singleIndex == 15 ) ) )
		{
			results[ ( singleIndex == 15 ) ? 0 : 15 ] = new TPolygon( scale, false, true,
				new Vector2 [] {
					new Vector2( 0, 0 ),
					new Vector2( 0, a * 4 ),
					new Vector2( 0 + 20, a * 4 + 20 ),
					new Vector2( 0 + 20, a * 4 -20 ),
					new Vector2( a * 4, 0 ),
				} );
		}

		if ( ( !createSingleMatchesOnly || ( singleIndex == 16 ) ) )
		{
			results[ ( singleIndex == 16 ) ? 0 : 16 ] = new TPolygon( scale, false, true,
				new Vector2 [] {
					new Vector2( 0, 0 ),
					new Vector2( 0, a * 4 ),
					new Vector2( a * 1, a * 5 ),
					new Vector2( a * 3, a * 3 ),
					new Vector2( a * 3, a * -1 ),
					new Vector2( a * 2, a * -2 ),
				} );
		}

		if ( ( !createSingleMatchesOnly || ( singleIndex == 17 ) ) )
		{
			// A 4a × 6a rectangle (1200) with two notches, each of base 4a and height 2a, cut from
			// its top and bottom. Each notch is 200, which leaves 800.
			results[ ( singleIndex == 17 ) ? 0 : 17 ] = new TPolygon( scale, false, true,
				new Vector2 [] {
					new Vector2( 0, 0 ),
					new Vector2( 0, a * 6 ),
					new Vector2( a * 2, a * 4 ),
					new Vector2( a * 4, a * 6 ),
					new Vector2( a * 4, 0 ),
					new Vector2( a * 2, a * 2 ),
				} );
		}

		if ( ( !createSingleMatchesOnly || ( singleIndex == 18 ) ) )
		{
			results[ ( singleIndex == 18 ) ? 0 : 18 ] = new TPolygon( scale, false, true,
				new Vector2 [] {
					new Vector2( 0, 0 ),
					new Vector2( a * 2, a * 2 ),
					new Vector2( a * 3, a * 1 ),
					new Vector2( a * 4, a * 2 ),
					new Vector2( a * 6, a * 0 ),
					new Vector2( a * 3, -a * 3 ),
				} );
		}

		if ( ( !createSingleMatchesOnly || ( singleIndex == 19 ) ) )
		{
			// A 30 × 30 square (900) with a 100-unit triangular notch cut from its top edge,
			// leaving 800.
			results[ ( singleIndex == 19 ) ? 0 : 19 ] = new TPolygon( scale, false, true,
				new Vector2 [] {
					new Vector2( 0, 0 ),
					new Vector2( 0, 30 ),
					new Vector2( 10, 20 ),
					new Vector2( 20, 30 ),
					new Vector2( 30, 30 ),
					new Vector2( 30, 0 ),
				} );
		}

		if ( ( !createSingleMatchesOnly || ( singleIndex == 20 ) ) )
		{
			results[ ( singleIndex == 20 ) ? 0 : 20 ] = new TPolygon( scale, false, true,
				new Vector2 [] {
					new Vector2( 0, 0 ),
					new Vector2( a * 2, a * 0 ),
					new Vector2( a * 2, a * 4 ),
					new Vector2( a * 6, a * 0 ),
					new Vector2( a * 4, a * 0 ),
					new Vector2( a * 4, -a * 4 ),
				} );
		}

		if ( ( !createSingleMatchesOnly || ( singleIndex == 21 ) ) )
		{
			// A 20 × 30 block (600) with a 10 × 20 column (200) on top, 800 in total.
			results[ ( singleIndex == 21 ) ? 0 : 21 ] = new TPolygon( scale, false, true,
				new Vector2 [] {
					new Vector2( 0, 0 ),
					new Vector2( 0, 30 ),
					new Vector2( 10, 30 ),
					new Vector2( 10, 50 ),
					new Vector2( 20, 50 ),
					new Vector2( 20, 0 ),
				} );
		}

		if ( ( !createSingleMatchesOnly || ( singleIndex == 22 ) ) )
		{
			results[ ( singleIndex == 22 ) ? 0 : 22 ] = new TPolygon( scale, false, true,
				new Vector2 [] {
					new Vector2( 0, 0 ),
					new Vector2( a * 4, a * 4 ),
					new Vector2( a * 4, a * 0 ),
					new Vector2( a * 2 + 10, -a * 2 + 10  ),
					new Vector2( a * 2 + 10, -a * 2 - 10 + a * 2 ),
					new Vector2( a * 2 + 10 + a, -a * 2 - 10 + a ),
					new Vector2( a * 2 + 10 + a, -a * 2 - 10 - a ),
				} );
		}

		if ( ( !createSingleMatchesOnly || ( singleIndex == 23 ) ) )
		{
			results[ ( singleIndex == 23 ) ? 0 : 23 ] = new TPolygon( scale, false, true,
				new Vector2 [] {
					new Vector2( 0, 0 ),
					new Vector2( a * 3, a * 3 ),
					new Vector2( a * 6, a * 0 ),
					new Vector2( a * 5, -a * 1 ),
					new Vector2( a * 3 + 10, -a * 1 ),
					new Vector2( a * 3, -a * 1 - 10 ),
					new Vector2( a * 3 - 10, -a * 1 ),
					new Vector2( a * 1, -a * 1 ),
				} );
		}

		if ( ( !createSingleMatchesOnly || ( singleIndex == 24 ) ) )
		{
			// A square with side 4a ≈ 28.28, whose area 16a² equals the 800 of the seven china
			// tiles.
			results[ ( singleIndex == 24 ) ? 0 : 24 ] = new TPolygon( scale, false, true,
				new Vector2 [] {
					new Vector2( 0, 0 ),
					new Vector2( 0, a * 4 ),
					new Vector2( a * 4, a * 4 ),
					new Vector2( a * 4, a * 0 ),
				} );
		}

		if ( ( !createSingleMatchesOnly || ( singleIndex == 25 ) ) )
		{
			results[ ( singleIndex == 25 ) ? 0 : 25 ] = new TPolygon( scale, false, true,
				new Vector2 [] {
					new Vector2( 0, 0 ),
					new Vector2( 0, a * 4 ),
					new Vector2( a * 2, a * 6 ),
					new Vector2( a * 3, a * 5 ),
					new Vector2( a * 3, -a * 1 ),
					new Vector2( a * 2, a * 0 ),
				} );
		}

		if ( ( !createSingleMatchesOnly || ( singleIndex == 26 ) ) )
		{
			results[ ( singleIndex == 26 ) ? 0 : 26 ] = new TPolygon( scale, false, true,
				new Vector2 [] {
					new Vector2( 0, 0 ),
					new Vector2( 0, 20 ),
					new Vector2( 10 - 2 * a, 20 ),
					new Vector2( 10, 20 + 2 * a ),
					new Vector2( 10 + 2 * a, 20 ),
					new Vector2( 20, 20 ),
					new Vector2( 20, 0 ),
					new Vector2( 10 + 2 * a, 0 ),
					new Vector2( 10, 0 - 2 * a ),
					new Vector2( 10 - 2 * a, 0 ),
				} );
		}

		if ( ( !createSingleMatchesOnly || ( singleIndex == 27 ) ) )
		{
			results[ ( singleIndex == 27 ) ? 0 : 27 ] = new TPolygon( scale, false, true,
				new Vector2 [] {
					new Vector2( 0, 0 ),
					new Vector2( a * 1, a * 1 ),
					new Vector2( a * 0, a * 2 ),
					new Vector2( a * 1, a * 3 ),
					new Vector2( a * 0, a * 4 ),
					new Vector2( a * 2, a * 6 ),
					new Vector2( a * 4, a * 4 ),
					new Vector2( a * 3, a * 3 ),
					new Vector2( a * 4, a * 2 ),
					new Vector2( a * 3, a * 1 ),
					new Vector2( a * 4, a * 0 ),
				} );
		}

		if ( ( !createSingleMatchesOnly || ( singleIndex == 28 ) ) )
		{
			results[ ( singleIndex == 28 ) ? 0 : 28 ] = new TPolygon( scale, false, true,
				new Vector2 [] {
					new Vector2( 0, 0 ),
					new Vector2( a * 1, a * 1 ),
					new Vector2( a * 1, a * 3 ),
					new Vector2( a * 2, a * 4 ),
					new Vector2( a * 3, a * 3 ),
					new Vector2( a * 3, a * 1 ),
					new Vector2( a * 5, -a * 1 ),
					new Vector2( a * 3, -a * 3 ),
				} );
		}

		if ( ( !createSingleMatchesOnly || ( singleIndex == 29 ) ) )
		{
			results[ ( singleIndex == 29 ) ? 0 : 29 ] = new TPolygon( scale, false, true,
				new Vector2 [] {
					new Vector2( 0, 0 ),
					new Vector2( a * 1, a * 1 ),
					new Vector2( a * 1, a * 3 ),
					new Vector2( a * 2, a * 2 ),
					new Vector2( a * 3, a * 3 ),
					new Vector2( a * 4, a * 2 ),
					new Vector2( a * 5, a * 3 ),
					new Vector2( a * 5, a * 1 ),
					new Vector2( a * 6, a * 0 ),
					new Vector2( a * 5, -a * 1 ),
					new Vector2( a * 1, -a * 1 ),
				} );
		}

		if ( ( !createSingleMatchesOnly || ( singleIndex == 30 ) ) )
		{
			results[ ( singleIndex == 30 ) ? 0 : 30 ] = new TPolygon( scale, false, true,
				new Vector2 [] {
					new Vector2( 0, 0 ),
					new Vector2( 0, 60 ),
					new Vector2( 20, 40 ),
					new Vector2( 10 + a * 1, 30 + a * 1 ),
					new Vector2( 10 + a * 2, 30 ),
					new Vector2( 10 + a * 1, 30 - a * 1 ),
					new Vector2( 20, 20 )
				} );
		}

		if ( ( !createSingleMatchesOnly || ( singleIndex == 31 ) ) )
		{
			results[ ( singleIndex == 31 ) ? 0 : 31 ] = new TPolygon( scale, false, true,
				new Vector2 [] {
					new Vector2( 0, 0 ),
					new Vector2( 10, 10 ),
					new Vector2( 0, 10 ),
					new Vector2( 10, 20 ),
					new Vector2( 0, 20 ),
					new Vector2( 10, 30 ),
					new Vector2( 0, 30 ),
					new Vector2( 10, 40 ),
					new Vector2( 0, 40 ),
					new Vector2( 20, 60 ),
					new Vector2( 20, 0 ) } );
		}

		if ( ( !createSingleMatchesOnly || ( singleIndex == 32 ) ) )
		{
			// A 20 × 50 rectangle (1000) with 100-unit notches cut from both ends, leaving 800.
			results[ ( singleIndex == 32 ) ? 0 : 32 ] = new TPolygon( scale, false, true,
				new Vector2 [] {
					new Vector2( 0, 0 ),
					new Vector2( 0, 50 ),
					new Vector2( 10, 40 ),
					new Vector2( 20, 50 ),
					new Vector2( 20, 0 ),
					new Vector2( 10, 10 )
					} );
		}

		if ( ( !createSingleMatchesOnly || ( singleIndex == 33 ) ) )
		{
			results[ ( singleIndex == 33 ) ? 0 : 33 ] = new TPolygon( scale, false, true,
				new Vector2 [] {
					new Vector2( 0, 0 ),
					new Vector2( 20, 20 ),
					new Vector2( 30, 20 ),
					new Vector2( 30, -20 ),
					new Vector2( 10, -20 ),
					new Vector2( 10, 0 )
					} );
		}

		if ( ( !createSingleMatchesOnly || ( singleIndex == 34 ) ) )
		{
			results[ ( singleIndex == 34 ) ? 0 : 34 ] = new TPolygon( scale, false, true,
				new Vector2 [] {
					new Vector2( 0, 0 ),
					new Vector2( -10, 0 ),
					new Vector2( 10, 20 ),
					new Vector2( 30, 0 ),
					new Vector2( 20, 0 ),
					new Vector2( 20, -20 ),
					new Vector2( 0, -20 ) } );
		}

		if ( ( !createSingleMatchesOnly || ( singleIndex == 35 ) ) )
		{
			results[ ( singleIndex == 35 ) ? 0 : 35 ] = new TPolygon( scale, false, true,
				new Vector2 [] {
					new Vector2( 0, 0 ),
					new Vector2( 0, 10 ),
					new Vector2( -10, 20 ),
					new Vector2( 10, 40 ),
					new Vector2( 20, 30 ),
					new Vector2( 20, 0 )
					} );
		}

		if ( ( !createSingleMatchesOnly || ( singleIndex == 36 ) ) )
		{
			results[ ( singleIndex == 36 ) ? 0 : 36 ] = new TPolygon( scale, false, true,
				new Vector2 [] {
					new Vector2( 0, 0 ),
					new Vector2( a * 1, a * 1 ),
					new Vector2( a * 1, a * 3 ),
					new Vector2( a * 0, a * 4 ),
					new Vector2( a * 1, a * 5 ),
					new Vector2( a * 0, a * 6 ),
					new Vector2( a * 4, a * 6 ),
					new Vector2( a * 3, a * 5 ),
					new Vector2( a * 4, a * 4 ),
					new Vector2( a * 3, a * 3 ),
					new Vector2( a * 3, a * 1 ),
					new Vector2( a * 4, a * 0 ),
				} );
		}

		if ( ( !createSingleMatchesOnly || ( singleIndex == 37 ) ) )
		{
			results[ ( singleIndex == 37 ) ? 0 : 37 ] = new TPolygon( scale, false, true,
				new Vector2 [] {
					new Vector2( 0, 0 ),
					new Vector2( 0, 20 ),
					new Vector2( 10, 30 ),
					new Vector2( 0, 40 ),
					new Vector2( 0, 60 ),
					new Vector2( 30, 30 ),
				} );
		}

		if ( ( !createSingleMatchesOnly || ( singleIndex == 38 ) ) )
		{
			results[ ( singleIndex == 38 ) ? 0 : 38 ] = new TPolygon( scale, false, true,
				new Vector2 [] {
					new Vector2( 0, 0 ),
					new Vector2( a * 2, a * 2 ),
					new Vector2( a * 1, a * 3 ),
					new Vector2( a * 2, a * 4 ),
					new Vector2( a * 1, a * 5 ),
					new Vector2( a * 5, a * 5 ),
					new Vector2( a * 4, a * 4 ),
					new Vector2( a * 5, a * 3 ),
					new Vector2( a * 4, a * 2 ),
					new Vector2( a * 6, a * 0 ),
					new Vector2( a * 4, a * 0 ),
					new Vector2( a * 3, a * 1 ),
					new Vector2( a * 2, a * 0 ),
				} );
		}

		if ( ( !createSingleMatchesOnly || ( singleIndex == 39 ) ) )
		{
			results[ ( singleIndex == 39 ) ? 0 : 39 ] = new TPolygon( scale, false, true,
				new Vector2 [] {
					new Vector2( 0, 0 ),
					new Vector2( 0, 30 ),
					new Vector2( 10, 40 ),
					new Vector2( 10, 30 ),
					new Vector2( 20, 20 ),
					new Vector2( 30, 20 ),
					new Vector2( 30, 0 )
				} );
		}

		if ( ( !createSingleMatchesOnly || ( singleIndex == 40 ) ) )
		{
			results[ ( singleIndex == 40 ) ? 0 : 40 ] = new TPolygon( scale, false, true,
				new Vector2 [] {
					new Vector2( 0, 0 ),
					new Vector2( 3 * a - 10, 3 * a - 10 ),
					new Vector2( 3 * a - 10, 3 * a + 10 ),
					new Vector2( 3 * a, 3 * a + 10 ),
					new Vector2( 3 * a, a ),
					new Vector2( 5 * a, a * -1 ),
					new Vector2( 3 * a, a * -3 )
				} );
		}

		if ( ( !createSingleMatchesOnly || ( singleIndex == 41 ) ) )
		{
			results[ ( singleIndex == 41 ) ? 0 : 41 ] = new TPolygon( scale, false, true,
				new Vector2 [] {
					new Vector2( 0, 0 ),
					new Vector2( a * 1, a * 1 ),
					new Vector2( a * 1, a * 7 ),
					new Vector2( a * 2, a * 8 ),
					new Vector2( a * 3, a * 7 ),
					new Vector2( a * 3, a * 1 ),
					new Vector2( a * 4, a * 0 ),
				} );
		}

		// Full mode fills all forty-two slots, and single mode fills only slot 0.
		return results;
	}

	/**
	 * Builds the 44 euro map points on the first call and returns the cached array from then on.
	 * The caller receives the cached field itself, so writing into it changes what every later
	 * call returns. There are two more points than the forty-two entries of euroLevelParams. Index
	 * 42, at (907,404), and index 43, at (1747,560), are reached only by the links (16,42) and
	 * (41,43).
	 */
	public static final Vector2 [] getEuroMapPositions()
	{
		if ( cachedEuroMapPositions != null )
		{
			return cachedEuroMapPositions;
		}

		cachedEuroMapPositions = new Vector2 [] {
			new Vector2( 183, 222 ),
			new Vector2( 183, 346 ),
			new Vector2( 173, 595 ),
			new Vector2( 325, 265 ),
			new Vector2( 285, 474 ),
			new Vector2( 287, 675 ),
			new Vector2( 375, 124 ),
			new Vector2( 474, 261 ),
			new Vector2( 416, 373 ),
			new Vector2( 411, 562 ),
			new Vector2( 637, 201 ),
			new Vector2( 574, 400 ),
			new Vector2( 547, 533 ),
			new Vector2( 515, 700 ),
			new Vector2( 756, 124 ),
			new Vector2( 748, 303 ),
			new Vector2( 743, 432 ),
			new Vector2( 715, 557 ),
			new Vector2( 675, 667 ),
			new Vector2( 983, 148 ),
			new Vector2( 970, 274 ),
			new Vector2( 856, 512 ),
			new Vector2( 850, 661 ),
			new Vector2( 1132, 215 ),
			new Vector2( 1126, 371 ),
			new Vector2( 1015, 502 ),
			new Vector2( 979, 629 ),
			new Vector2( 1109, 679 ),
			new Vector2( 1194, 518 ),
			new Vector2( 1346, 151 ),
			new Vector2( 1300, 269 ),
			new Vector2( 1307, 450 ),
			new Vector2( 1292, 612 ),
			new Vector2( 1477, 151 ),
			new Vector2( 1529, 308 ),
			new Vector2( 1426, 381 ),
			new Vector2( 1516, 524 ),
			new Vector2( 1452, 698 ),
			new Vector2( 1709, 229 ),
			new Vector2( 1641, 382 ),
			new Vector2( 1598, 672 ),
			new Vector2( 1770, 434 ),
			new Vector2( 907, 404 ),
			new Vector2( 1747, 560 ),
		};

		return cachedEuroMapPositions;
	}

	/**
	 * Built once and then cached. Each CandidateInfo takes two indices into the 44 points of
	 * getEuroMapPositions, and every index from 0 to 43 appears in at least one pair. Pairs are
	 * written in either order, as in (8,7) followed by (7,6). For example, (0,1) joins (183,222)
	 * to (183,346).
	 */
	public static final CandidateInfo [] getEuroMapLinks()
	{
		if ( cachedEuroMapLinks != null )
		{
			return cachedEuroMapLinks;
		}
		
		cachedEuroMapLinks = new CandidateInfo [] {
			new CandidateInfo( 0, 1 ),
			new CandidateInfo( 1, 3 ),
			new CandidateInfo( 1, 4 ),
			new CandidateInfo( 2, 4 ),
			new CandidateInfo( 2, 5 ),
			new CandidateInfo( 5, 9 ),
			new CandidateInfo( 4, 8 ),
			new CandidateInfo( 9, 12 ),
			new CandidateInfo( 12, 13 ),
			new CandidateInfo( 8, 7 ),
			new CandidateInfo( 7, 6 ),
			new CandidateInfo( 7, 11 ),
			new CandidateInfo( 7, 10 ),
			new CandidateInfo( 13, 18 ),
			new CandidateInfo( 10, 14 ),
			new CandidateInfo( 11, 16 ),
			new CandidateInfo( 16, 15 ),
			new CandidateInfo( 16, 17 ),
			new CandidateInfo( 17, 18 ),
			new CandidateInfo( 16, 21 ),
			new CandidateInfo( 14, 19 ),
			new CandidateInfo( 18, 22 ),
			new CandidateInfo( 22, 26 ),
			new CandidateInfo( 19, 20 ),
			new CandidateInfo( 20, 23 ),
			new CandidateInfo( 20, 24 ),
			new CandidateInfo( 23, 30 ),
			new CandidateInfo( 24, 25 ),
			new CandidateInfo( 25, 26 ),
			new CandidateInfo( 26, 27 ),
			new CandidateInfo( 25, 28 ),
			new CandidateInfo( 28, 32 ),
			new CandidateInfo( 27, 32 ),
			new CandidateInfo( 32, 37 ),
			new CandidateInfo( 28, 31 ),
			new CandidateInfo( 30, 29 ),
			new CandidateInfo( 29, 33 ),
			new CandidateInfo( 31, 35 ),
			new CandidateInfo( 33, 34 ),
			new CandidateInfo( 35, 34 ),
			new CandidateInfo( 35, 36 ),
			new CandidateInfo( 36, 37 ),
			new CandidateInfo( 36, 40 ),
			new CandidateInfo( 34, 39 ),
			new CandidateInfo( 39, 38 ),
			new CandidateInfo( 39, 41 ),
			new CandidateInfo( 16, 42 ),
			new CandidateInfo( 41, 43 ),
		};

		return cachedEuroMapLinks;
	}

	/**
	 * Java zero-fills new int arrays, and nothing is written here, so the first call creates
	 * forty-two zeros and every call returns that same array. Any value a caller stores in it is
	 * seen by later callers.
	 */
	public static final int [] getEuroMapYOffsets()
	{
		if ( cachedEuroMapYOffsets != null )
		{
			return cachedEuroMapYOffsets;
		}

		cachedEuroMapYOffsets = new int [ 42 ];

		return cachedEuroMapYOffsets;
	}

	/**
	 * Lazily builds the 44 china map points and caches them for later calls. As with the euro set,
	 * the array returned is the cached field itself. Index 42 at (1137,505) and index 43 at
	 * (1764,378) are the two points beyond the forty-two level entries.
	 */
	public static final Vector2 [] getChinaMapPositions()
	{
		if ( cachedChinaMapPositions != null )
		{
			return cachedChinaMapPositions;
		}

		cachedChinaMapPositions = new Vector2 [] {
			new Vector2( 181, 211 ),
			new Vector2( 178, 520 ),
			new Vector2( 178, 642 ),
			new Vector2( 249, 364 ),
			new Vector2( 338, 139 ),
			new Vector2( 443, 218 ),
			new Vector2( 416, 380 ),
			new Vector2( 343, 520 ),
			new Vector2( 298, 684 ),
			new Vector2( 609, 162 ),
			new Vector2( 542, 354 ),
			new Vector2( 461, 636 ),
			new Vector2( 778, 158 ),
			new Vector2( 698, 305 ),
			new Vector2( 655, 478 ),
			new Vector2( 622, 636 ),
			new Vector2( 995, 170 ),
			new Vector2( 852, 263 ),
			new Vector2( 819, 427 ),
			new Vector2( 737, 579 ),
			new Vector2( 852, 698 ),
			new Vector2( 1218, 118 ),
			new Vector2( 1200, 240 ),
			new Vector2( 1051, 323 ),
			new Vector2( 986, 431 ),
			new Vector2( 974, 591 ),
			new Vector2( 1133, 647 ),
			new Vector2( 1383, 155 ),
			new Vector2( 1363, 313 ),
			new Vector2( 1221, 405 ),
			new Vector2( 1303, 553 ),
			new Vector2( 1246, 703 ),
			new Vector2( 1550, 130 ),
			new Vector2( 1527, 254 ),
			new Vector2( 1446, 403 ),
			new Vector2( 1427, 562 ),
			new Vector2( 1679, 237 ),
			new Vector2( 1618, 400 ),
			new Vector2( 1652, 562 ),
			new Vector2( 1542, 683 ),
			new Vector2( 1700, 672 ),
			new Vector2( 1764, 498 ),
			new Vector2( 1137, 505 ),
			new Vector2( 1764, 378 )
		};

		return cachedChinaMapPositions;
	}

	/**
	 * Built once and cached. Each pair indexes the 44 points of getChinaMapPositions, and every
	 * index from 0 to 43 occurs in some pair. Index 42 is reached only through (24,42), and index
	 * 43 only through (41,43).
	 */
	public static final CandidateInfo [] getChinaMapLinks()
	{
		if ( cachedChinaMapLinks != null )
		{
			return cachedChinaMapLinks;
		}
		
		cachedChinaMapLinks = new CandidateInfo [] {
			new CandidateInfo( 0, 3 ),
			new CandidateInfo( 3, 1 ),
			new CandidateInfo( 1, 2 ),
			new CandidateInfo( 2, 8 ),
			new CandidateInfo( 0, 4 ),
			new CandidateInfo( 3, 6 ),
			new CandidateInfo( 1, 7 ),
			new CandidateInfo( 7, 11 ),
			new CandidateInfo( 4, 5 ),
			new CandidateInfo( 5, 6 ),
			new CandidateInfo( 6, 10 ),
			new CandidateInfo( 10, 14 ),
			new CandidateInfo( 5, 9 ),
			new CandidateInfo( 11, 15 ),
			new CandidateInfo( 9, 12 ),
			new CandidateInfo( 12, 13 ),
			new CandidateInfo( 12, 17 ),
			new CandidateInfo( 13, 18 ),
			new CandidateInfo( 17, 18 ),
			new CandidateInfo( 17, 16 ),
			new CandidateInfo( 16, 22 ),
			new CandidateInfo( 14, 18 ),
			new CandidateInfo( 18, 24 ),
			new CandidateInfo( 24, 23 ),
			new CandidateInfo( 24, 42 ),
			new CandidateInfo( 24, 25 ),
			new CandidateInfo( 15, 19 ),
			new CandidateInfo( 19, 20 ),
			new CandidateInfo( 20, 25 ),
			new CandidateInfo( 25, 26 ),
			new CandidateInfo( 26, 31 ),
			new CandidateInfo( 31, 30 ),
			new CandidateInfo( 21, 22 ),
			new CandidateInfo( 22, 28 ),
			new CandidateInfo( 28, 29 ),
			new CandidateInfo( 29, 30 ),
			new CandidateInfo( 27, 28 ),
			new CandidateInfo( 27, 32 ),
			new CandidateInfo( 28, 34 ),
			new CandidateInfo( 34, 35 ),
			new CandidateInfo( 30, 35 ),
			new CandidateInfo( 35, 39 ),
			new CandidateInfo( 39, 38 ),
			new CandidateInfo( 38, 40 ),
			new CandidateInfo( 34, 37 ),
			new CandidateInfo( 37, 38 ),
			new CandidateInfo( 38, 41 ),
			new CandidateInfo( 41, 43 ),
			new CandidateInfo( 32, 33 ),
			new CandidateInfo( 32, 36 ),
			new CandidateInfo( 33, 37 ),
		};
		return cachedChinaMapLinks;
	}

	/**
	 * Returns a shared array of forty-two zeros, created on the first call. Writes made by one
	 * caller stay visible to all later calls.
	 */
	public static final int [] getChinaMapYOffsets()
	{
		if ( cachedChinaMapYOffsets != null )
		{
			return cachedChinaMapYOffsets;
		}

		cachedChinaMapYOffsets = new int [ 42 ];

		return cachedChinaMapYOffsets;
	}
}
