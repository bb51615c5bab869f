/*
 * Loads one stage at a time into static state, keeps its tile layers and collision grid, and draws
 * the map through a scrolling tile buffer for a camera that follows a target. It also answers
 * line-of-sight and on-screen queries, and runs the stage-select menu, whose cursor and unlock
 * level are saved to record slot 1. Callers run loadTips first, then enterStage via enterSelected,
 * then call advanceLoad once per frame until isLoading turns false. Only after that can paintMap
 * draw, because it needs the loaded images, tiles and atlas widths.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StageMap implements RandomSource {
	
	//region 常量与资源表
	public static final int getMusicTrack() {
		return 2;
	}
	
	/**
	 * One atlas path list per stage index, in the same order as stageFileNames. Index 19 has an
	 * empty list, so that stage loads no images and paintMap draws only black for it.
	 */
	private static final String[][] levelImagePaths = {
		{"/stage1_lv0.png"},
		{"/stage1_lv0.png"},
		{"/stage1_lv0.png"},
		{"/stage1_lv0.png"},
		{"/stage2_lv0.png"},
		{"/stage2_lv0.png"},
		{"/stage2_lv0.png"},
		{"/stage2_4_lv0.png"},
		{"/stage3_lv0_0.png"},
		{"/stage3_lv0_0.png"},
		{"/stage3_lv0_1.png"},
		{"/stage3_lv0_0.png"},
		{"/stage4_lv0_0.png"},
		{"/stage4_lv0_0.png"},
		{"/stage4_lv0_0.png"},
		{"/stage1_lv0.png"},
		{"/stage1_lv0.png"},
		{"/stage1_lv0.png"},
		{"/stage1_lv0.png"},
		{}
	};
	private static final String[][] levelImagePathsCopy = {
		{"/stage1_lv0.png", "/stage1_lv1.png"},
		{"/stage1_lv0.png", "/stage1_lv1.png"},
		{"/stage1_lv0.png", "/stage1_lv1.png"},
		{"/stage1_lv0.png", "/stage1_lv1.png"},
		{"/stage2_lv0.png", "/stage2_b.png"},
		{"/stage2_lv0.png", "/stage2_d.png"},
		{"/stage2_lv0.png", "/stage2_f.png"},
		{"/stage2_4_lv0.png", "/stage2_4_lv1.png"},
		{"/stage3_lv0_0.png", "/stage3_lv1.png"},
		{"/stage3_lv0_0.png", "/stage3_lv1.png"},
		{"/stage3_lv0_1.png", "/stage3_lv1.png"},
		{"/stage3_lv0_0.png", "/stage3_lv1.png"},
		{"/stage4_lv0_0.png", "/stage4_lv1.png"},
		{"/stage4_lv0_1.png", "/stage4_lv1.png"},
		{"/stage4_lv0_0.png", "/stage4_lv1.png"},
		{"/stage1_lv0.png", "/stage1_lv1.png"},
		{"/stage1_lv0.png", "/stage1_lv1.png"},
		{"/stage1_lv0.png", "/stage1_lv1.png"},
		{"/stage1_lv0.png", "/stage1_lv1.png"},
		{}
	};
	//endregion
	
    private static final int viewHeight = Constants.screenHeight - 20;
	/**
	 * viewHeight is screenHeight - 20, so this pad evaluates to 0. Code that adds or subtracts it
	 * stays balanced, because camera.y has the pad removed in clampCamera and added back when
	 * drawing.
	 */
	private static final int viewPadY = (Constants.screenHeight - 20 - viewHeight) >> 1;
	
	/**
	 * Cell codes in collisionMap: BLOCK and EXIT cells stop line of sight, and NONE cells are the
	 * only ones isPassable rejects.
	 */
	private static final byte BLOCK = 1;
	private static final byte EXIT  = 2;
	private static final byte NONE  = -1;
			
			
	/**
	 * Base resource names per stage index. advanceLoad prefixes "/s" and adds a suffix for each
	 * data file (.mmap, .col, .wpp, .obj2, .pzl).
	 */
	public static final String[] stageFileNames = 
		{"/stage1_1",
		 "/stage1_2",
		 "/stage1_3",
		 "/stage1_4",
		 "/stage2_1",
		 "/stage2_2",
		 "/stage2_3",
		 "/stage2_4",
		 "/stage3_1",
		 "/stage3_2",
		 "/stage3_3",
		 "/stage3_4",
		 "/stage4_1",
		 "/stage4_2",
		 "/stage4_3",
		 "/nightmare",
		 "/ending_bad",
		 "/ending_good",
		 "/ending_normal",
		 "/wakeup"
		};
	
	public static final byte[][] tileSets = {
		{0,1,2,3},
		{4,5,6,7},
		{8,9,10,11},
		{12,13,14}
	};
	
	public static final byte[][] wallTileSets = {
		{0,1,2,3},
		{12,14}
	};
	
	public static final byte[][] tileSetC = {
		{0,1,12,14}
	};
	
	public static final byte[][] tileSetD = {
		{0,12,14}
	};
	
	/**
	 * The menu's grid of stage indices, one row per menu row. With tileSetC there is a single row
	 * {0,1,12,14}, so row labels are never drawn and DOWN moves through four entries.
	 */
	private static byte[][] currentTileSet = tileSetC;
	
	/**
	 * Maps the low nibble of a tile's flags to the transform passed to drawRegion, unchanged for
	 * 0..7. A nibble above 7 would index past this table.
	 */
	private static final int[] transformTable = {0, 1, 2, 3, 4, 5, 6, 7};
	
	
	private static Image[] stageImages = null;
	public static int     stageIndex  = -1;
	
    private static short   tileIds[][][];
    private static byte[][][]  tileFlags;
	private static byte[][]    collisionMap;

	//===flag===
	private static byte[][] flagGrid;
	private static byte flagMask;
	//===========
	
	public static int mapLayers;
	public static int mapRows;
	public static int mapCols;
	
	/**
	 * Tiles per atlas row for each stage image, from its unscaled width / 24. A 240 px wide atlas
	 * gives 10.
	 */
	private static int tilesPerRow[];
	
	public static Camera camera = new Camera();
	private static boolean cameraLocked = false;
	/**
	 * Per-axis camera mode: 0 snaps the view centre onto the target each frame, 1 eases toward it
	 * until it arrives or overshoots.
	 */
	private static int cameraModeX = 0;
	private static int cameraModeY = 0;
	private static Target followTarget;
	
	//region 加载与关卡切换
	private static boolean loading   = false;
	private static byte loadStep     = 0;
	private static String[] tips;
	private static String[] tipLines;
	public static boolean isLoading() { return loading; }
	
	/**
	 * Must run before enterStage, which picks a random entry from tips and fails if tips is null
	 * or empty.
	 */
	public static void loadTips() {
		tips = Gfx.readTextLines("/tips");
	}	
	private static final String[] stageLabels = {
		"读取图片","读取背景","读取地图",
		"读取碰撞","读取路经","读取光照",
		"读取物体","读取触发","读取“层”",
		"读取文字","初始化参数","物品初始化",
		"读取完成"
	};
	
	/**
	 * Runs one loading step per call, so loading spreads over frames. Steps 1, 8 and 9 do nothing,
	 * and steps 5 and 6 repeat while their call returns false. The step stops at 12, so calls
	 * after loading finishes only clear the flag and print again.
	 */
	public static void advanceLoad() {
		boolean loaded = true;
		switch (loadStep) {
			case 0: {
				stageImages = null;		
				try {
					stageImages = new Image[levelImagePaths[stageIndex].length];
					tilesPerRow = new int[levelImagePaths[stageIndex].length];
					for (int i = 0; i < levelImagePaths[stageIndex].length; i++) {
						// If an image fails with IOException, the remaining entries stay null, but
						// the step still advances.
						stageImages[i] = Image.createImage("/s"+levelImagePaths[stageIndex][i]);
						tilesPerRow[i] = Gfx.unscale(stageImages[i].getWidth()) / 24;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			break;
			
			case 2: loadMapData("/s"+stageFileNames[stageIndex]+".mmap");
					break;
					
			case 3: loadCollision("/s"+stageFileNames[stageIndex]+".col");
					break;
					
			case 4:	Difficulty.load("/s"+stageFileNames[stageIndex]+".wpp");
					break;
			
			case 5: followTarget = null;
					// followTarget is cleared here and stays null until a later setFollowTarget,
					// so clampCamera leaves the camera alone in the meantime.
					loaded = Compass.initCenter(0, 235, viewHeight + (viewPadY << 1));
					break;
			
			case 6: loaded = GameObject.loadObjects("/s"+stageFileNames[stageIndex]+".obj2");
					break;
						
			case 7: GameObject.loadPuzzle("/s"+stageFileNames[stageIndex]+".pzl");
					break;
			
			case 10: finished = false;
					 needsRedraw = true;
					 break;
					
			case 11: GameObject.beginStage();
					 break;
			case 12: loading = false;
					 System.out.println("load over");
					 break;
		}
		
		// loaded is only set false by steps 5 and 6; the same step then runs again on the next
		// call.
		if (loaded) loadStep++;
		if (loadStep > 12) loadStep = 12;
	}
	
	/**
	 * Needs tipLines, which enterStage sets. The dot count cycles 0, 1, 2 on each call.
	 */
	public static void drawLoading(Graphics g) {
		g.setColor(0x000000);
		Gfx.fillRect(g, 0, 0, 235, Constants.screenHeight);
		g.setColor(0xffffff);
		
		Gfx.drawString(g,"读取中",117,loadingTextY,Graphics.TOP | Graphics.HCENTER);
		
		loadingDots++;
		loadingDots %= 3;
		String s = "";
		for (int i=0; i<loadingDots; i++) {
			s += ".";
		}
		// (235 + text width) >> 1 is the right edge of the centred "读取中", so the dots start right
		// after it.
		Gfx.drawString(g,s,(235+Gfx.unscale(Constants.font.stringWidth("读取中")))>>1,loadingTextY,Graphics.TOP | Graphics.LEFT);
		Gfx.drawString(g,"小提示:",117,Constants.screenHeight - Constants.lineHeight*3,Graphics.TOP | Graphics.HCENTER);
		
		for (int i=0; i<tipLines.length; i++) {
			Gfx.drawString(g,tipLines[i],117,Constants.screenHeight - Constants.lineHeight*2 + Constants.lineHeight*i,Graphics.TOP | Graphics.HCENTER);
		}
	}
	
	public static void setCurrentTile(int index) {
		selection = (byte)index;
	}
	
	public static boolean isStage14() {
		return stageIndex == 14;
	}
	
	public static boolean isEndingStage() {
		return stageIndex == 16 ||
			   stageIndex == 17 ||
			   stageIndex == 18 ;
	}

	public static boolean isStage15() {
		return stageIndex == 15;
	}
	
	public static boolean isStage19() {
		return stageIndex == 19;
	}
	
	/**
	 * With selRow and selCol cleared, saveProgress reads selection 0, which does not exceed 15. So
	 * 15 is what gets stored, and every tileSetC entry becomes selectable.
	 */
	public static void saveStageClear() {
		maxUnlocked = 15;
		selRow = -1;
		selCol = -1;
		System.out.print("stage clear record save");
		saveProgress();
	}
	//endregion

	
	
	//region 关卡与地图数据加载
	public static void enterSelected() {
		enterStage(selection);
	}
	
	/**
	 * Entering the stage that is already loaded does nothing. After unloadStage, stageIndex is -1,
	 * so any index reloads.
	 */
	private static void enterStage(int index) {
		if (stageIndex == index) return;
		unloadStage();
		stageIndex = index;
		loading = true;
		loadStep = 0;
		
		// The chosen tip is wrapped to 225 px lines for drawLoading.
		String floating = tips[RandomSource.random.nextInt(tips.length)];
		
		tipLines = Gfx.wrapText(floating, 225);
	}
	
	/**
	 * Drops every per-stage resource and sets stageIndex to -1. GameObject, Difficulty and
	 * QuickTimeGame state are cleared here too, so reloading starts from nothing.
	 */
	public static void unloadStage() {
		if (stageImages != null) {
			for (int i=0; i<stageImages.length; i++) {
				stageImages[i] = null;
			}
			stageImages = null;
		}
		tilesPerRow = null;
		clearMapData();
		clearCollision();
		Difficulty.clear();
		followTarget = null;
		GameObject.clearAll();
		stageIndex = -1;
		QuickTimeGame.stop();
		System.gc();
	}
	
	/**
	 * Reads one layer count byte, two ints, then four bytes per tile: an atlas byte, a short tile
	 * id and a transform byte. Any exception is swallowed, leaving the arrays partly filled. For
	 * example, atlas 1 with transform 3 packs to 0x13, which redrawTiles splits back into atlas 1
	 * and transform 3.
	 */
	private static void loadMapData(String filename) {
		InputStream is = StageMap.class.getResourceAsStream(filename);
		DataInputStream dis = new DataInputStream(is);
		try {
			mapLayers = dis.readByte();
			mapRows = dis.readInt();
			mapCols = dis.readInt();
			// The second index (mapRows) is the horizontal axis: the camera compares mapRows * 24
			// with the 235 px width, and redrawTiles uses it for x.
			tileIds = new short[mapLayers][mapRows][mapCols];
			tileFlags = new byte[mapLayers][mapRows][mapCols];
			for (int k=0; k<mapLayers; k++) {
				for (int i=0; i<mapRows; i++) {
					for (int j=0; j<mapCols; j++) {
						byte imageBits = dis.readByte();
						tileIds[k][i][j] = dis.readShort();
						byte transformBits = dis.readByte();
						// 高4位为图集索引，低4位为变换
						tileFlags[k][i][j] = (byte)(((imageBits<<4) & 0xf0) | (transformBits & 0x0f));
					}
				}
			} 
		}catch(Exception e) {
		}finally {
			try {
				dis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
		
	private static void clearMapData() {
		tileIds = null;
		tileFlags = null;
	}
		
	/**
	 * Reads row and column counts, then one code byte per cell. The grid is indexed [x][y] like
	 * the tile layers, and read errors are swallowed.
	 */
	private static void loadCollision(String filename) {
		InputStream is = StageMap.class.getResourceAsStream(filename);
		DataInputStream dis = new DataInputStream(is);
		try {
			int cmapRows = dis.readInt();
			int cmapCols = dis.readInt();
			collisionMap = new byte[cmapRows][cmapCols];
			for (int i=0; i<cmapRows; i++) {
				for (int j=0; j<cmapCols; j++) {
					collisionMap[i][j] = dis.readByte();
				}
			}
		}catch(Exception e) {
		}finally {
			try {
				dis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
		
	private static void clearCollision() {
		collisionMap = null;
	}
	//endregion
	
	
	
	//region 相机与视角控制
	public static void setFollowTarget(Target target) {
		if (target == null) return;
		// A new target switches both axes to easing mode so the view pans there. Setting the same
		// target again keeps the current mode. A null target is ignored.
		if (followTarget != target) {
			cameraModeX = 1;
			cameraModeY = 1;
		}
		followTarget = target;
		setCameraLocked(false);
	}
	
	/**
	 * Snaps straight to the target and clamps at once, instead of waiting for the next paint.
	 */
	public static void resetCamera() {
		if (followTarget != null) {
			cameraModeX = 0;
			cameraModeY = 0;
			clampCamera();
		}
	}
	
	private static void setCameraLocked(boolean lock) {
		cameraLocked = lock;
	}
	
	/**
	 * Runs on every paintMap. Along each axis the camera either centres a map smaller than the
	 * view or follows the target and is clamped to [0, map size - view]. Hitting an edge ends
	 * easing. Nothing moves while there is no target or the camera is locked.
	 */
	private static void clampCamera() {
		if (followTarget != null && !cameraLocked) {
			// A narrower map gets a negative offset so it sits centred. For example, 8 columns
			// give (192 - 235) / 2 = -21.
			if (mapRows * 24 < 235) {
				camera.x = (mapRows*24-235)/2;
			} else {
				updateCameraX();
				if (camera.x < 0) {
					camera.x = 0;
					cameraModeX = 0;
				} else if (camera.x > mapRows * 24 - 235) {
					camera.x = mapRows * 24 - 235;
					cameraModeX = 0;
				}
			}
			
			if (mapCols * 24 < viewHeight) {
				camera.y = (mapCols*24-viewHeight)/2;
			} else {
				updateCameraY();
				if (camera.y < 0) {
					camera.y = 0;
					cameraModeY = 0;
				} else if (camera.y > mapCols * 24 - viewHeight) {
					camera.y = mapCols * 24 - viewHeight;
					cameraModeY = 0;
				}
			}
			
			camera.x -= 0;
			// Drawing and visibility tests add viewPadY back, so camera.y here is the view top
			// without the pad.
			camera.y -= viewPadY;
			
			if (shakeFrames > 0) {
				// Shake offset lies in -12..4 because nextInt() % 9 keeps the sign of a negative
				// value.
				camera.x += random.nextInt() % 9 - 4;
				camera.y += random.nextInt() % 9 - 4;
				shakeFrames--;
			}
		}
	}
	
	/**
	 * In mode 1 each call moves dif / 5 plus 2 toward the target. For dif 50, speed is 1000 and
	 * the step is 12. For dif 3, the step is 0 + 2.
	 */
	private static void updateCameraX() {
		switch (cameraModeX) {
			case 0: camera.x = followTarget.getX() - (235>>1);
					break;
			
			// The target is kept at or above 0 here; the upper bound is applied afterwards by
			// clampCamera.
			case 1: int targetX = followTarget.getX() - (235>>1) < 0 ? 0 : followTarget.getX() - (235>>1);
					int dif = targetX - camera.x;
					int scrollSpeedX = dif * 100 / 5;
					
					camera.x += scrollSpeedX/100 + (scrollSpeedX==0?0:(scrollSpeedX>0?2:-2));
										
					// The product is at or below zero once the camera reaches or passes the
					// target, which switches to snapping mode.
					if (scrollSpeedX * (100*targetX - 100*camera.x) <= 0) {
						cameraModeX = 0;
					}
					break;
		}		
	}
	
	private static void updateCameraY() {
		switch (cameraModeY) {
		case 0: camera.y = followTarget.getY() - (viewHeight>>1);
				break;
		
		case 1: int targetY = followTarget.getY() - (viewHeight>>1) < 0 ? 0 : followTarget.getY() - (viewHeight>>1);
				int dif = targetY - camera.y;
				int scrollSpeedY = dif * 100 / 5;
				camera.y += scrollSpeedY/100 + (scrollSpeedY==0?0:(scrollSpeedY>0?2:-2));
				
				if (scrollSpeedY * (100*targetY - 100*camera.y) <= 0) {
					cameraModeY = 0;
				}
				break;
		}
	}
	
	public static Camera getCamera() {
		return camera;
	}
	//endregion
	
	
	
	//region 地图绘制
    public static void paintMap(Graphics g) {
    	// Each paint also uses up one shake frame through clampCamera. animFrame cycles 0..11.
    	clampCamera();
    	animFrame++;
    	animFrame %= 12;
    	g.setColor(0x000000);
        Gfx.fillRect(g, 0, 0, 235, Constants.screenHeight);
        
		if (finished) return; //有隐患
		// Stages with no atlas (index 19) stop after the black fill.
		if (stageImages.length == 0) return;
        updateMapWindow();
        
        // The buffer starts at the camera's tile boundary, so it is drawn shifted by the sub-tile
        // remainder. Camera x 50 gives 48 - 50 = -2. Division truncates toward zero, so camera x
        // -21 gives 0 - (-21) = +21, which shifts a centred small map right.
        int startX = Gfx.scale((camera.x+0)/24*24) - Gfx.scale(camera.x);
		int startY = Gfx.scale((camera.y+viewPadY)/24*24) - Gfx.scale(camera.y);
        Gfx.drawImage(g, mapBuffer, startX, startY, Graphics.LEFT | Graphics.TOP);
		Difficulty.paint(g);
    }
	
	public static void paintBorders(Graphics g) {
		//顶部挖空区
		g.setColor(0x000000);
		Gfx.fillRect(g, 0, 0, 235, viewPadY);
		//底部操作区
        Gfx.fillRect(g, 0, viewHeight+viewPadY, 235, viewPadY);
        //两侧挖空区
        Gfx.fillRect(g, 0, 0, 0, Constants.screenHeight);
        Gfx.fillRect(g, 235, 0, 0, Constants.screenHeight);
	}
	
	/**
	 * Flashes white on odd counts and counts down once per call. A count of 4 shows white on the
	 * calls that see 3 and 1.
	 */
	public static void paintFlash(Graphics g) {
		if (flashFrames > 0) {
			if (flashFrames % 2 == 1) {
				g.setColor(0xffffff);
				Gfx.fillRect(g, 0, 0, 235, Constants.screenHeight);
			}
			flashFrames--;
		}
	}
	
	//endregion
	
	
	
	//region 碰撞
	public static boolean isPassable(int x, int y) {
		// Missing grid or coordinates outside it count as passable, and only NONE cells block.
		if (collisionMap == null || x<0 || x>=collisionMap.length ||
			y<0 || y>=collisionMap[0].length)
			return true;
		if (collisionMap[x][y] != NONE) return true;
		return false;
	}
	
	/**
	 * Outside the grid nothing is solid, so line-of-sight checks that leave the map still pass.
	 */
	private static boolean isSolid(int x, int y) {
		if (collisionMap == null || x<0 || x>=collisionMap.length ||
				y<0 || y>=collisionMap[0].length)
				return false;
		return collisionMap[x][y] == BLOCK || collisionMap[x][y] == EXIT;
	}
	public static boolean isExit(int x, int y) {
		if (collisionMap == null || x<0 || x>=collisionMap.length ||
				y<0 || y>=collisionMap[0].length)
				return false;
		if (collisionMap[x][y] == EXIT) return true;
		return false;
	}
	
	/**
	 * Takes pixel coordinates and converts them to tiles by /24. It walks the line one tile at a
	 * time along its longer axis, or along whichever axis LinearEquation reports as flat. Each
	 * sampled tile is tested with isSolid, and the higher end tile is excluded by the loop bound.
	 */
	private static boolean isLineClear(int startX, int startY, int endX, int endY) {
		int sx = startX / 24;
		int sy = startY / 24;
		int ex = endX / 24;
		int ey = endY / 24;
		LinearEquation line = new LinearEquation(sx, sy, ex, ey);
		if (line.isValid()) {
			// The x walk covers mostly horizontal lines, and the y walk below covers mostly
			// vertical ones.
			if (line.isAZero() || Math.abs(sx - ex) >= Math.abs(sy - ey)) {
				int start = sx <= ex ? sx : ex;
				int end   = sx > ex ? sx : ex;
				for (int i = start; i < end; i++) {
					int dy = line.yAt(i);
					if (isSolid(i, dy)) {
						return false;
					}
				}
			}
			if (line.isBZero() || Math.abs(sx - ex) < Math.abs(sy - ey)) {
				int start = sy <= ey ? sy : ey;
				int end   = sy > ey ? sy : ey;
				for (int i = start; i < end; i++) {
					int dx = line.xAt(i);
					if (isSolid(dx, i)) {
						return false;
					}
				}
			}
		} else {
			// When LinearEquation reports the line as not valid, only the start tile is tested.
			if (isSolid(sx, sy)) return false;
		}
		
		return true;
	}
	
	//a can move to b
	public static boolean canMove(GameObject a, GameObject b) {
		// An object that passes walls can always move. Otherwise the check falls to canReach from
		// a's position.
		if (a.passesWalls()) return true;
		return canReach(a.posX, a.posY, b);
	}
	
	public static boolean canReach(int ax, int ay, GameObject b) {
		// A blocked target is unreachable, even for callers whose target passes walls.
		if (b.isBlocked()) return false;
		if (b.passesWalls()) return true;
		// Positions are shifted right by 6 (divided by 64) to get pixels. posX 3200 becomes 50 px,
		// which isLineClear puts in tile 2.
		return isLineClear(ax>>6, ay>>6, b.posX>>6, b.posY>>6);
	}
	//endregion
	
	
	
	//region 画面与镜头/屏幕判断
	public static boolean isOnScreen(int x, int y, int offScreenDistance) {
		// Tests a point against the view rectangle grown by offScreenDistance on every side, with
		// the pad added back to camera.y.
		return x >= (camera.x+0)-offScreenDistance && x <= (camera.x+0)+235+offScreenDistance
			&& y >= (camera.y+viewPadY)-offScreenDistance && y <= (camera.y+viewPadY)+viewHeight+offScreenDistance;
	}
	
	/**
	 * Treats x, y as the sprite centre and grows the test by half the width and height, so a
	 * partly visible sprite counts.
	 */
	public static boolean isSpriteOnScreen(int x, int y, int width, int height,
			int offScreenDistance) {
		return x+(width>>1) >= (camera.x+0)-offScreenDistance && x-(width>>1) <= (camera.x+0)+235+offScreenDistance
			&& y+(height>>1) >= (camera.y+viewPadY)-offScreenDistance && y-(height>>1) <= (camera.y+viewPadY)+viewHeight+offScreenDistance;
	}
	//endregion
	
	
	
	//region 地图缓冲区与动画镜头重绘
	//地图绘制缓冲区（当前视口 + 预加载缓冲行列）
	//像素尺寸 = 264 × ((viewHeight + 23) / 24 + 1) × 24
	private static final int tileCanvasSize = (viewHeight + 23) / 24 * 24 + 24;
	private static Image mapBuffer;
	private static Graphics mapBufferGraphics;
	private static Image scrollBuffer;
	private static Graphics scrollBufferGraphics;
	
	private static int lastTileX = -1;
	private static int lastTileY = -1;
	private static int tileX;
	private static int tileY;
	private static boolean needsRedraw;
	private static final int canvasTileRows;

	static {
		// Both buffers are 264 px (11 tiles) wide and forced to at least 1 px, since createImage
		// rejects non-positive sizes. scrollBuffer exists because an image cannot be copied onto
		// itself while shifting.
		mapBuffer = Image.createImage(Gfx.scale(264) > 0 ? Gfx.scale(264) : 1, Gfx.scale(tileCanvasSize) > 0 ? Gfx.scale(tileCanvasSize) : 1);
		mapBufferGraphics = mapBuffer.getGraphics();
		scrollBuffer = Image.createImage(Gfx.scale(264) > 0 ? Gfx.scale(264) : 1, Gfx.scale(tileCanvasSize) > 0 ? Gfx.scale(tileCanvasSize) : 1);
		scrollBufferGraphics = scrollBuffer.getGraphics();
		canvasTileRows = tileCanvasSize / 24;
	}

	//本帧需要重绘的图块范围
	private static int redrawStartX;	
	private static int redrawEndX;		
	private static int redrawStartY;	
	private static int redrawEndY;		
	
	private static int animFrame = 0;
	
	public static int loadingDots = 0;
	public static final int loadingTextY = ((Constants.screenHeight>>1) + 40) > (Constants.screenHeight - Constants.lineHeight*4) ? (Constants.screenHeight - Constants.lineHeight*4) : ((Constants.screenHeight>>1) + 40);
	
	private static int shakeFrames = 0;
	private static int flashFrames = 0;
	
	//当前关卡选择位置（历史值）
	public static byte selection = 0;
	//历史选择行列
	private static byte selRow = -1;
	private static byte selCol = -1;
	
	//当前最大解锁关卡（已通关）
	private static byte maxUnlocked = 0;
	
	//当前菜单行列光标位置
	private static byte menuRow = 0;
	private static byte menuCol = 0;
	
	private static boolean finished = false;
	//快照像素
	private static int[] snapshotPixels = null;
	
	/**
	 * Keeps mapBuffer holding the tiles from the camera's top-left tile onward. A full redraw
	 * happens only after loading sets needsRedraw. Otherwise, when the camera crosses a tile
	 * boundary, the old contents are shifted and only the newly exposed strips are drawn.
	 */
	private static void updateMapWindow() {
		tileX = (camera.x+0)/24;
		tileY = (camera.y+viewPadY)/24;

		// Also draws one column and row past the buffer's tile span.
		if (needsRedraw) {
			mapBufferGraphics.setColor(0x000000);
			Gfx.fillRect(mapBufferGraphics, 0, 0, 264, tileCanvasSize);
			redrawStartX = tileX;
			redrawEndX   = tileX + 11 + 1;
			redrawStartY = tileY;
			redrawEndY   = tileY + canvasTileRows + 1;
			redrawTiles();
			needsRedraw = false;
		} else if (tileX != lastTileX || tileY != lastTileY) {
			// The shift is old minus new, so moving right one tile (5 to 6) gives -1 and the old
			// picture moves 24 px left.
			int shiftTilesX = lastTileX - tileX;
			int shiftTilesY = lastTileY - tileY;
			Gfx.drawImageDirect(scrollBufferGraphics, mapBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
			mapBufferGraphics.setColor(0x000000);
			Gfx.fillRect(mapBufferGraphics, 0, 0, 264, tileCanvasSize);
			Gfx.drawImageDirect(mapBufferGraphics, scrollBuffer, shiftTilesX*24, shiftTilesY*24, Graphics.LEFT | Graphics.TOP);
			
			if (shiftTilesX != 0) {
				redrawStartY = tileY;					
				redrawEndY   = tileY + canvasTileRows;
				if (shiftTilesX < 0) {
					// For that shift of -1 at tileX 6, the redrawn column runs from 16 up to 17
					// exclusive, at the right edge.
					redrawStartX = tileX + 11 + shiftTilesX;
					redrawEndX   = tileX + 11;
				} else {
					redrawStartX = tileX;
					redrawEndX   = tileX + shiftTilesX;
				}
				redrawTiles();
			}
			
			if (shiftTilesY != 0) {
				// The row strip skips columns the column pass already drew, so no tile is drawn
				// twice in one update.
				redrawStartX = tileX + (shiftTilesX > 0 ? shiftTilesX : 0);
				redrawEndX   = tileX + 11 + (shiftTilesX < 0 ? shiftTilesX : 0);
				if (shiftTilesY < 0) {
					redrawStartY = tileY + canvasTileRows + shiftTilesY;
					redrawEndY   = tileY + canvasTileRows;
				} else {
					redrawStartY = tileY;
					redrawEndY   = tileY + shiftTilesY;
				}
				redrawTiles();
			}
		}
		
		lastTileX = tileX;
		lastTileY = tileY;
	}

	/**
	 * Clamps the requested range to the map, then draws layers in order so later layers cover
	 * earlier ones. Tile id 0 is left empty, and positions are relative to the current top-left
	 * tile.
	 */
	private static void redrawTiles() {
		if (redrawStartX < 0) redrawStartX = 0;
		if (redrawEndX > mapRows) redrawEndX = mapRows;
		if (redrawStartY < 0) redrawStartY = 0;
		if (redrawEndY > mapCols) redrawEndY = mapCols;
		
		for (int layerIndex = 0; layerIndex < mapLayers; layerIndex++) {
			for (int j = redrawStartX; j < redrawEndX; j++) {
				for (int k = redrawStartY; k < redrawEndY; k++) {
					
					int tileID = tileIds[layerIndex][j][k];
					byte flags = tileFlags[layerIndex][j][k];
					if ( tileID > 0) {
						int setIndex = flags >> 4 & 0xf;
						// The source cell comes from the id and the atlas width. With 10 tiles per
						// row, id 23 reads from (72, 48).
						Gfx.drawRegion(mapBufferGraphics, stageImages[setIndex], 
						tileID % tilesPerRow[setIndex] * 24, tileID / tilesPerRow[setIndex] * 24, 24, 24, 
						transformTable[flags & 0xf], (j - tileX) * 24, (k - tileY) * 24, Graphics.LEFT | Graphics.TOP);
					}
				}
			}
		}
		
	}
	//endregion

	
	
	//region 动画效果、震动/闪烁、选择/菜单UI、进度存读
	public static int getNoneValue() {
		return NONE;
	}
	
	/**
	 * x and y must lie inside flagGrid, since there is no bounds check. The result is true when
	 * the cell is nonzero and shares no bits with flagMask.
	 */
	public static boolean collectFlag(int x, int y) {
		if (flagGrid == null) return false;
		if (flagGrid[x][y] == 0) return false;
		flagGrid[x][y] &= 0xff;
		flagMask &= 0xff;
		if ((flagMask & flagGrid[x][y]) == 0) return true;
		return false;
	}
	
	public static boolean isFinished() {
		return finished;
	}
	
	/**
	 * Copies a full-screen ARGB array with a scan length of 235, with alpha applied.
	 */
	public static void paintSnapshot(Graphics g) {
		if (snapshotPixels == null) return;
		g.drawRGB(snapshotPixels, 0, 235, 0, 0, 235, Constants.screenHeight, true);
	}
	
	/**
	 * Shake lasts six clampCamera calls, which means six paintMap frames.
	 */
	public static void triggerShake() {
		shakeFrames = 6;
	}
	
	public static void refreshSelection() {
		selection = currentTileValue();
	}
	
	public static void resetCursor() {
		menuRow = 0;
		menuCol = 0;
	}
	
	public static void resetSelection() {
		selRow = -1;
		selCol = -1;
		selection = 0;
		Player.resetScoreCounters();
	}
	
	/**
	 * The record layout must match saveProgress: selRow, selCol, Player menu data, then
	 * maxUnlocked. A missing record, a failed read or an out-of-range cursor clears the cursor.
	 * maxUnlocked is kept if it was read before the cursor check failed.
	 */
	public static void loadProgress() {
		ByteArrayInputStream byteInputStream = RecordStorage.load((byte)1);
		if (byteInputStream == null) {
			selRow = -1;
			selCol = -1;
			selection = 0;
		} else {
			try {
				DataInputStream dataInputStream = new DataInputStream(byteInputStream);
				selRow = dataInputStream.readByte();
				selCol = dataInputStream.readByte();
				Player.loadMenu(dataInputStream);
				maxUnlocked = dataInputStream.readByte();
				// This return skips setting selection, which the preceding lines have already set
				// to 0.
				if (selRow < 0 || selRow >= currentTileSet.length ||
					selCol < 0 || selCol >= currentTileSet[selRow].length) {
					selRow = -1;
					selCol = -1;
					selection = 0;
					System.out.println("omg");
					return;
				} else {
					selection = currentTileValue();
				}
			} catch(Exception e) {
				selRow = -1;
				selCol = -1;
				selection = 0;
			}
		}
	}
	
	/**
	 * DOWN moves to the next entry, wrapping to the next row and stopping at the last entry. The
	 * move is undone if the new stage index is not below maxUnlocked. UP moves back and stops at
	 * the first entry. The method returns true only when fire is pressed on an unlocked entry.
	 */
	public static boolean updateMenuInput() {
		selection = tileAt(menuRow, menuCol);
		byte tempCol = menuCol;
		byte tempRow = menuRow;
		
		if (Keys.isPressed(Keys.DOWN)) {
			menuCol++;
			if (menuCol >= currentTileSet[menuRow].length) {
				menuRow++;
				if (menuRow >= currentTileSet.length) {
					menuRow = (byte)(currentTileSet.length-1);
					menuCol = (byte)(currentTileSet[menuRow].length-1);
				} else {
					menuCol = 0;
				}
			}
			
			selection = tileAt(menuRow, menuCol);
			// With maxUnlocked 12, entries 0 and 1 are reachable and stage 12 is refused.
			if (selection >= maxUnlocked) {
				menuRow = tempRow;
				menuCol = tempCol;
			}
			selection = tileAt(menuRow, menuCol);
			GameScreen.setArrowState((byte)1);
		}
		
		if (Keys.isPressed(Keys.UP)) {
			menuCol--;
			if (menuCol < 0) {
				menuRow--;
				if (menuRow < 0) {
					menuRow = 0;
					menuCol = 0;
				} else {
					menuCol = (byte)(currentTileSet[menuRow].length-1);
				}
			}
			selection = tileAt(menuRow, menuCol);
			GameScreen.setArrowState((byte)0);
		}

		if (Keys.isPressed(Keys.FIRE | 0x20000) && (selection < maxUnlocked)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Needs a saved cursor, because selRow of -1 would index out of range here.
	 */
	public static void paintMenu(Graphics g) {
		selection = currentTileValue();
		
		//Title
		GameScreen.drawLabel(g,10,117,36);
		
		//Stage info below
		int startX = 132;
        // Keeps four entry spacings below 252.
        if (startX > 252 - Constants.LINE_HEIGHT * 4) {
			startX = 252 - Constants.LINE_HEIGHT * 4;
        }
        for (int i = 0; i < currentTileSet[selRow].length; i++) {
            paintLevelEntry(g, selRow, i, startX + Constants.LINE_HEIGHT * i - 40, selCol);
        }
        
		Player.drawHighScores(g);
	}
	
	/**
	 * Locked entries draw label -21 instead of the stage entry, and the arrows go above and below
	 * the four-entry list.
	 */
	public static void paintStageMenu(Graphics g) {
		selection = tileAt(menuRow,menuCol);
		
		//Title
		GameScreen.drawLabel(g,11,117,36);
		
        int startX = 132;
        if (startX > 252 - Constants.LINE_HEIGHT * 4) {
			startX = 252 - Constants.LINE_HEIGHT * 4;
        }
        for (int i = 0; i < currentTileSet[menuRow].length; i++) {
			byte entry = tileAt(menuRow,i);
			if (entry >= maxUnlocked) {
				GameScreen.drawLabel(g,-21,117, startX + Constants.LINE_HEIGHT * i - 40);
			} else {
				paintLevelEntry(g, menuRow, i, startX + Constants.LINE_HEIGHT * i - 40, menuCol);
			}
        }
		
		GameScreen.drawArrow(g,(byte)0,117,startX - (Constants.LINE_HEIGHT>>1) - 40);
		GameScreen.drawArrow(g,(byte)1,117,startX - (Constants.LINE_HEIGHT>>1) + Constants.LINE_HEIGHT * 4 - 40);
		
		Player.drawRankRow(g,selection);
	}
	
	/**
	 * Passing menuCol as both column and selected index always draws the entry as selected.
	 */
	public static void paintStageDetail(Graphics g) {
		//Title
		GameScreen.drawLabel(g,11,117,36);
		
        paintLevelEntry(g,menuRow,menuCol,92,menuCol);
		Player.drawPanelRow(g,selection);
	}
	
	/**
	 * A backward call only saves. A forward call starts at (0,0) when the cursor is empty,
	 * otherwise it steps to the next column. Past the last row's end it wraps to column 0 of the
	 * last row: with tileSetC, column 3 goes back to column 0.
	 */
	public static void updateSelection(boolean forward) {
		if (!forward) {
			saveProgress();
			return;
		}

		if (isSelectionEmpty()) {
			selCol = 0;
			selRow = 0;
		} else {
			selCol++;
			if (selCol >= currentTileSet[selRow].length) {
				selCol = 0;
				selRow++;
				if (selRow >= currentTileSet.length) {
					selRow = (byte)(currentTileSet.length - 1);
				}
			}
		}
		saveProgress();
		selection = currentTileValue();
	}
	
	public static boolean isSelectionEmpty() {
		if (selRow < 0 || selCol < 0)
			return true;
		return false;
	}
	// 绘制一个关卡选项，未选中时使用取负的标签编号
	private static void paintLevelEntry(Graphics g, int row, int col, int x, int selIndex) {
		// The argument named x is passed in the position where the title calls pass 36, so entries
		// stack along that axis, LINE_HEIGHT apart. A selected column 2 uses label 203, and an
		// unselected one uses -203.
		if (selIndex == col) {
			GameScreen.drawLabel(g,20,97,x);
				
			if (currentTileSet.length > 1) {
				GameScreen.drawLabel(g,200+row+1,125,x);
				GameScreen.drawLabel(g,400,135,x);
			}
			
			GameScreen.drawLabel(g,200+col+1,145,x);
				
			return;
		} else {
			GameScreen.drawLabel(g,-20,97,x);
            
            if (currentTileSet.length > 1) {
                GameScreen.drawLabel(g,-row-201,125,x);
                GameScreen.drawLabel(g,-400,135,x);
            }
            GameScreen.drawLabel(g,-col-201,145,x);
		}
	}
	
	/**
	 * Returns stage 0 for an empty or out-of-range cursor, so stage 0 stands for "nothing
	 * selected" too.
	 */
	private static byte currentTileValue() {
		if (selRow < 0 || selRow >= currentTileSet.length ||
			selCol < 0 || selCol >= currentTileSet[selRow].length) {
			return 0;
		} else return currentTileSet[selRow][selCol];
	}
	
	private static byte tileAt(int row, int col) {
		return currentTileSet[row][col];
	}
	
	/**
	 * Writes the same field order that loadProgress reads. It also refreshes selection and raises
	 * maxUnlocked before writing, so saving can unlock entries.
	 */
	private static void saveProgress() {
		ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
		try {
			dataOutputStream.writeByte(selRow);
			dataOutputStream.writeByte(selCol);
			Player.saveMenu(dataOutputStream);
			selection = currentTileValue();
			// Only raises the level: a cursor on stage 12 with maxUnlocked 1 stores 12, making
			// entries below 12 selectable.
			if (selection > maxUnlocked) {
				maxUnlocked = selection;
			}
			dataOutputStream.writeByte(maxUnlocked);
			RecordStorage.save((byte)1, byteOutputStream);
		}catch(Exception e) {			
			e.printStackTrace();
		}finally {
			try {
				byteOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	//endregion
}
