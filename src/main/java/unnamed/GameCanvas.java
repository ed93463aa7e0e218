/*
 * Runs the game's whole screen flow on one full-screen MIDP canvas: each paint call dispatches on
 * the static gameState to one handler, which draws its screen and also reads at most one queued
 * key, so input is handled inside painting. Key presses are mapped to action bit masks and queued
 * in a small static ring buffer that the handlers drain with pollKey; during play they are also
 * forwarded to the player entity. Screens hand over to each other by writing gameState, along a
 * route such as splash, sound prompt, title, main menu, story text, chapter card, dialogue,
 * loading and play, then chapter result back to the next card. The camera follows the player in
 * fixed-point units clamped to the map. Several public static fields (chapterIndex, the dialogue
 * fields, menuLabels and the transition target) can be read and set from outside the class.
 */
package unnamed;

import com.sinaflying.engine.GameMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All layout assumes a 240 by 320 screen: clip rectangles, centring arithmetic and the camera
 * clamp use those numbers directly instead of getWidth or getHeight.
 */
public final class GameCanvas extends Canvas {
	/**
	 * Camera position in world units with 10 fractional bits (1024 per pixel); updateScroll moves
	 * it and clampCamera cuts it back to whole pixels inside the map.
	 */
	public int scrollX;
	public int scrollY;
	/**
	 * Screen size in the same fixed point, 240 << 10 and 320 << 10 as set by the constructor;
	 * passed to the player's toCameraX and toCameraY to work out where the camera should sit.
	 */
	public int worldStartX;
	public int worldStartY;
	/**
	 * Per-update camera step, rebuilt on each chase update: zero, or plus or minus 10240 across
	 * and 25600 down or up, which is 10 and 25 pixels.
	 */
	private int velocityX;
	private int velocityY;
	/**
	 * Point the chase aims at; rewritten from the player on each update unless scrolling is set.
	 */
	private int targetX;
	private int targetY;
	/**
	 * True while the point from setTarget overrides following the player; cleared by stopScroll
	 * and snapCameraToPlayer.
	 */
	public boolean scrolling;
	/**
	 * Splash step: 0 loads, 1 to 3 each show one logo for just over a second, 4 hands over to the
	 * sound prompt.
	 */
	private int logoStage;
	/**
	 * Mask of the key currently held, 0 after release or after the clearing methods; kept apart
	 * from the queued presses.
	 */
	public int keyCode;
	public int frameCounter;
	/**
	 * Set only while drawState runs inside paint.
	 */
	private boolean painting;
	public GameMIDlet midlet;
	public EntityList scene;
	private long currentTime;
	private long stageStartTime;
	/**
	 * Four splash images loaded together at stage 0 and dropped as their stages end, so they do
	 * not stay referenced after the splash.
	 */
	private static Image[] logoImages = new Image[4];
	/**
	 * Queue storage, static and so shared by all instances; keyHead is the next slot to write and
	 * keyTail the next to read, and the two are equal when the queue is empty.
	 */
	private static int[] keyBuffer = new int[3];
	private static int keyHead = 0;
	private static int keyTail = 0;
	/**
	 * Shake state set by startScroll: while active, updateScroll jiggles the camera instead of
	 * chasing the target, and scrollSteps counts down the jiggles left.
	 */
	private boolean scrollActive;
	private int scrollSteps;
	public boolean scrollHorizontal;
	public boolean scrollVertical;
	/**
	 * The array is final but its entries are not. leaveScene and startChapter write the in-game
	 * layout, with row 0 blank and every label one row down. drawGameEnd and drawWarningEnd write
	 * this layout back. drawMainMenu reads the row index together with hasSave to tell which
	 * layout is showing. Row 8 is never drawn by the menu loop.
	 */
	public static final String[] menuLabels = new String[] { "返回游戏", "新游戏",
			"载入游戏", "声音设置", "返回游戏", "帮助", "关于", "退出", "声音 关" };
	/**
	 * Zero-based chapter. The cards show it plus one, a finished chapter saves chapterIndex + 1 to
	 * record 0, and loading a save copies record 0 back here.
	 */
	public static int chapterIndex;
	private boolean levelReady;
	/**
	 * Tells loadScene whether a scene exists to restart or dispose; resetToStart clears it, so the
	 * next load calls EntityList.load with no restart or dispose.
	 */
	private boolean levelLoaded;
	/**
	 * Selected menu row; menuFirst is the lowest row the menu draws or can select. resetToStart
	 * sets both to 1, after which row 0 of menuLabels is out of reach in both layouts.
	 */
	private int menuSelection;
	private int menuFirst;
	/**
	 * Counts down from 6 to 1 across frames of the loading screen and picks how many dots to show;
	 * the screens that enter loading reset it to 6.
	 */
	private int loadingDots;
	/**
	 * Multi-page text for the story, help, about and text-panel screens, filled by
	 * GameUtil.loadText and set to null when those screens are left.
	 */
	public static String dialogText;
	/**
	 * Offset of the first shown line into dialogText; grows by playerStats[1] per page and goes
	 * back to 0 after the last page.
	 */
	private int textScroll;
	/**
	 * Zeroed on a new game, raised by one on each frame of drawStoryScreen, and read by
	 * drawChapterResult to choose the rating line.
	 */
	private int storyRank;
	/**
	 * True once a chapter has started or play was left for the menu; drawMainMenu reads it to know
	 * which label layout menuLabels holds.
	 */
	private boolean hasSave;
	private int textOffset;
	/**
	 * Total score when the previous chapter result was confirmed; the result screen subtracts it
	 * to show the points of the chapter just played.
	 */
	private int lastScore;
	/**
	 * Set by showSoundPrompt; while set, the sound prompt and the loading screen leave out their
	 * framing and logo. drawMainMenu clears it.
	 */
	public static boolean skipIntro;
	/**
	 * Marks that the sound prompt was opened from the menu, so answering it goes back there
	 * instead of starting sound 0 and the title screen.
	 */
	private boolean returnAfterSound;
	public static boolean soundEnabled;
	/**
	 * Counters for the respawn wipe: fadeInStep grows while the bars close, then is parked at -1
	 * while fadeStep counts the bars open again.
	 */
	private static int fadeInStep;
	private static int fadeStep;
	/**
	 * Spot and facing the player is given once the wipe has closed; written by startTransition.
	 */
	private static int respawnX;
	private static int respawnY;
	private static int respawnFacing;
	/**
	 * Selects the screen drawState runs each frame; screens change by writing this field.
	 */
	public static int gameState;
	/**
	 * Raised by startTransition and lowered by the first frame of drawTransition.
	 */
	public static boolean transitionPending;
	/**
	 * dialogueList holds a chapter's dialogue block and currentDialogueLine the entry at
	 * dialogueIndex; speakerName, portraitId and dialogueBody are parsed from that entry by
	 * GameUtil, and the four strings are set to null together when a dialogue ends.
	 */
	public static String dialogueList; // 对话拼装
	public static String currentDialogueLine; // 对话拼装
	public static String speakerName; // 对话拼装
	public static int portraitId; // 对话拼装
	public static int dialogueIndex; // 对话拼装
	public static String dialogueBody; // 对话拼装
	/**
	 * Scroll offset into dialogueBody; each confirm adds 2 until drawScrollText reports the body
	 * fully shown, then it returns to 0 for the next line.
	 */
	private int dialogueScroll; // 对话拼装
	/**
	 * Offset of the sliding menu ornaments, bouncing between 0 and 80 by menuSlideStep; each
	 * return to the menu resets it to 0 with a step of 4.
	 */
	private int menuSlide;
	private int menuSlideStep;
	/**
	 * When set, the next chapter-card frame calls nextChapter before drawing, moving chapterIndex
	 * on by one.
	 */
	public static boolean advancePending;
	/**
	 * Five ints filled by GameUtil.loadText together with dialogText and read as page metrics:
	 * entry 1 is the page step added to textScroll, entries 1 to 4 go to drawPage, and entry 0
	 * above entry 1 turns on the paging key hint.
	 */
	public static int[] playerStats;
	/**
	 * Highlight animation state of the selected menu row; the cycle is worked through in
	 * drawMainMenu.
	 */
	private int blinkCounter;
	private int blinkColor = 7536772;
	private int blinkPhase;
	/**
	 * Entries 0, 1 and 2 of /res/img.bin. Screens set background and logoImage to null and the
	 * drawing code loads them again when it next finds them null.
	 */
	private Image background;
	private Image subtitleImage;
	private Image logoImage;
	/**
	 * Resource the chapter card reads a chapter's dialogue block from.
	 */
	public static String dialogueFile;
	/**
	 * Picks the drawControlsHint text: the machine-and-door hint for chapters 0 and 2 when set,
	 * the charge-attack hint when clear.
	 */
	public static boolean useArrowKeys;

	/**
	 * Points the camera chase at a fixed spot, in the same fixed point as scrollX. Because
	 * scrolling stays true, updateScroll stops re-aiming at the player until stopScroll or
	 * snapCameraToPlayer.
	 */
	public final void setTarget(int x, int y) {
		targetX = x;
		targetY = y;
		scrolling = true;
	}

	public final void stopScroll() {
		scrolling = false;
	}

	/**
	 * Sets the small system font (face 0, style 0, size 8 in MIDP's Font constants) on every
	 * frame, then lets drawState both draw and handle input for the current state.
	 */
	public final void paint(Graphics graphics) {
		frameCounter++;
		graphics.setFont(Font.getFont(0, 0, 8));
		painting = true;
		drawState(graphics);
		painting = false;
	}

	/**
	 * Jumps the camera straight to the player's view with no easing and drops any setTarget
	 * override; velocities are zeroed so the next chase starts from rest. An exception is printed
	 * and ignored.
	 */
	public final void snapCameraToPlayer() {
		try {
			Entity current = scene.player;
			scrolling = false;
			scrollX = current.toCameraX(worldStartX);
			scrollY = current.toCameraY(worldStartY);
			velocityY = 0;
			velocityX = 0;
			clampCamera();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Moves the camera once per call. With a shake active it only jiggles; otherwise it chases the
	 * target, moving at most 10 px across and 25 px down or up per call and snapping once closer
	 * than that. For example scrollX 0 and a target 25 px away give 10, 20, then a snap to 25. The
	 * result is clamped either way.
	 */
	public final void updateScroll() {
		Entity current = scene.player;
		int xDiff = 0;
		int yDiff = 0;
		if (!scrolling) {
			targetX = current.toCameraX(worldStartX);
			targetY = current.toCameraY(worldStartY);
		}
		// Shake: the sign follows the parity of scrollSteps, even moving -4 px and odd +4 px, so
		// one axis with 4 steps goes -4, +4, -4, +4 and ends where it began. Both axes draw on the
		// one counter, so with both flags set each call uses two steps.
		if (scrollActive) {
			if (scrollVertical) {
				int step = -4096;
				if (scrollSteps % 2 > 0) {
					step = 4096;
				}
				scrollY += step;
				if (--scrollSteps < 1) {
					scrollVertical = false;
					if (!scrollHorizontal) {
						scrollActive = false;
					}
				}
			}
			if (scrollHorizontal) {
				int step = -4096;
				if (scrollSteps % 2 > 0) {
					step = 4096;
				}
				scrollX += step;
				if (--scrollSteps < 1) {
					scrollHorizontal = false;
					if (!scrollVertical) {
						scrollActive = false;
					}
				}
			}
		} else {
			// Velocities start from zero on each call, so the chase carries no speed over from one
			// update to the next.
			velocityY = 0;
			velocityX = 0;
			if (scrollX < targetX) {
				if (targetX - scrollX > 10240) {
					velocityX = 10240;
				} else {
					scrollX = targetX;
				}
			} else if (scrollX > targetX) {
				if (scrollX - targetX > 10240) {
					velocityX = -10240;
				} else {
					scrollX = targetX;
				}
			}
			if (scrollY < targetY) {
				if (targetY - scrollY > 25600) {
					velocityY = 25600;
				} else {
					scrollY = targetY;
				}
			} else if (scrollY > targetY) {
				if (scrollY - targetY > 25600) {
					velocityY = -25600;
				} else {
					scrollY = targetY;
				}
			}
			scrollX += velocityX;
			scrollY += velocityY;
		}
		clampCamera();
	}

	/**
	 * Starts a four-step shake on the chosen axes; until it ends, updateScroll does not chase the
	 * target.
	 */
	public final void startScroll(boolean horizontal, boolean vertical) {
		scrollHorizontal = horizontal;
		scrollVertical = vertical;
		scrollActive = true;
		scrollSteps = 4;
	}

	// Camera positions are fixed point with 10 fractional bits.
	private final void clampCamera() {
		// Whole pixels; the fraction is dropped here and not restored by the shift back below.
		int rawX = scrollX >> 10;
		int rawY = scrollY >> 10;
		// The upper bound keeps the 240 by 320 view inside the map, less one pixel; on a 1000 px
		// wide map x stops at 759. On a map smaller than the screen the bound is negative and the
		// max with 0 pins the camera at 0.
		int minX = Math.min(rawX, scene.mapWidth() - 240 - 1);
		int tileX = Math.max(minX, 0);
		int minY = Math.min(rawY, scene.mapHeight() - 320 - 1);
		int tileY = Math.max(minY, 0);

		scrollX = tileX << 10;
		scrollY = tileY << 10;
	}

	/**
	 * Compares in whole pixels against the target clamped the same way as the camera, so a target
	 * beyond the map edge counts as reached once the camera rests against that edge.
	 */
	public final boolean atTarget() {
		int rawX = scrollX >> 10;
		int rawY = scrollY >> 10;
		int targetRawX = targetX >> 10;
		int targetRawY = targetY >> 10;

		int minX = Math.min(targetRawX, scene.mapWidth() - 240 - 1);
		int clampedTargetX = Math.max(minX, 0);

		int minY = Math.min(targetRawY, scene.mapHeight() - 320 - 1);
		int clampedTargetY = Math.max(minY, 0);

		if (rawX == clampedTargetX && rawY == clampedTargetY) {
			return true;
		}
		return false;
	}

	/**
	 * Runs once per frame in state 0. Stage 0 draws nothing and does the slow work of loading
	 * audio, records and the four logo images; each later stage times itself from stageStartTime
	 * and moves on after more than 1000 ms.
	 */
	public final void drawSplash(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);

		if (logoStage == 0) {
			loadAudio();

			for (int i = 0; i < 4; i++) {
				// All four images come from one resource file by index; the later stages draw them
				// without a null check.
				logoImages[i] = GameUtil.loadImage("/res/logo.bin", i);
			}
			logoStage++;
			stageStartTime = System.currentTimeMillis();
		} else if (logoStage == 1) {
			// Anchor 20 is TOP | LEFT, so the image is centred by computing its top-left corner
			// from the 240 by 320 screen.
			graphics.drawImage(logoImages[0], 
					(240 - logoImages[0].getWidth()) / 2, 
					(320 - logoImages[0].getHeight()) / 2, 20);
			currentTime = System.currentTimeMillis();

			if (currentTime - stageStartTime > 1000L) {
				logoStage++;
				stageStartTime = System.currentTimeMillis();
				// The image is released as its stage ends; the stage check keeps it from being
				// drawn again.
				logoImages[0] = null;
			}
		} else if (logoStage == 2) {
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, 240, 320);
			
			graphics.drawImage(logoImages[2],
					(240 - logoImages[2].getWidth()) / 2,
					(320 - logoImages[2].getHeight()) / 2, 20);
			
			graphics.setColor(155, 166, 173);
			graphics.drawImage(logoImages[1], 35, 
					65, 20);
			// Anchor 17 is TOP | HCENTER, centring the text on x = 120 below the logo.
			graphics.drawString("示例移动代理发行", 120, 
					(320 - logoImages[2].getHeight()) / 2 + 105, 17);
			currentTime = System.currentTimeMillis();

			if (currentTime - stageStartTime > 1000L) {
				logoStage++;
				stageStartTime = System.currentTimeMillis();
				logoImages[1] = null;
				logoImages[2] = null;
			}
		} else if (logoStage == 3) {
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, 240, 320);
			
			graphics.drawImage(logoImages[3], (240 - logoImages[3].getWidth()) / 2, 
					(320 - logoImages[3].getHeight()) / 2, 20);
			currentTime = System.currentTimeMillis();

			if (currentTime - stageStartTime > 1000L) {
				logoStage++;
				// No new stageStartTime is taken because stage 4 is not timed.
				logoImages[3] = null;
			}
		} else if (logoStage == 4) {
			// logoStage stays at 4; showSoundPrompt moves gameState to 23, and drawState calls
			// drawSplash only in state 0.
			showSoundPrompt();
		}
	}

	// Maps device key codes to the game's action bit masks.
	private int mapKeyCode(int code) {
		// Each listed code maps to one mask and anything unlisted gives 0, which the queue readers
		// treat like no key. Codes 48 to 57 are the MIDP digit keys 0 to 9, 35 is # and 42 is *;
		// for example 53, key 5, gives 16, the confirm action, while 50 and 56 (keys 2 and 8) give
		// 4 and 8, which the menu uses to move up and down. The negative and small positive codes
		// share masks with the digit keys they are grouped with.
		int mask = 0;
		switch (code) {
		// These codes give 262144 and 524288, the two masks the text screens use to page on or
		// confirm and to go back; 262144 also leaves play through keyPressed.
		case -21:
		case 21:
			mask = 262144;
			break;
			
		case -1:
		case 1:
		case 50:
			mask = 4;
			break;
			
		case -22:
		case 22:
			mask = 524288;
			break;
			
		case -2:
		case 6:
		case 56:
			mask = 8;
			break;
			
		case 35:
			mask = 32768;
			break;
			
		case 42:
			mask = 16384;
			break;
			
		case -5:
		case -20:
		case 20:
		case 53:
			mask = 16;
			break;
			
		case -4:
		case 5:
		case 54:
			mask = 2;
			break;
			
		case 57:
			mask = 8192;
			break;
			
		case 48:
			mask = 32;
			break;
			
		case 55:
			mask = 2048;
			break;
			
		case -3:
		case 2:
		case 52:
			mask = 1;
			break;
			
		case 51:
			mask = 256;
			break;
			
		case 49:
			mask = 64;
		}

		return mask;
	}

	/**
	 * leaveScene runs before pushKey. When 262144 leaves play, the queue has just been cleared,
	 * the key is then queued, it is not forwarded to the player because the state is no longer 4,
	 * and the menu reads it on its next frame, where 262144 also confirms the selected row.
	 */
	public final void keyPressed(int code) {
		keyCode = mapKeyCode(code);
		if (keyCode == 262144) {
			leaveScene();
		}
		// An unmapped key is queued as 0.
		pushKey(keyCode);
	}

	/**
	 * Only the held-key mask is cleared; queued presses stay until polled or cleared.
	 */
	public final void keyReleased(int code) {
		keyCode = 0;
	}

	/**
	 * Empties the queue by making head equal tail; old slot contents stay in the array but are no
	 * longer read.
	 */
	public final void clearKeys() {
		keyCode = 0;
		keyTail = 0;
		keyHead = 0;
	}

	// Three-slot ring buffer; the oldest key is dropped when it is full.
	public final void pushKey(int key) {
		// At most two keys wait at once, since one slot stays free to tell full from empty. From
		// empty, pushing A, B and C leaves head at 0 and moves tail to 1, so the next polls return
		// B, C and then 0.
		keyBuffer[keyHead] = key;
		keyHead++;
		
		if (keyHead >= 3) {
			keyHead = 0;
		}
		
		if (keyHead == keyTail) {
			keyTail++;
			if (keyTail >= 3) {
				keyTail = 0;
			}
		}

		Entity current;
		// During play each press, including 0 from an unmapped key, is also handed to the player,
		// which must be a Player2 for the cast to succeed.
		if (gameState == 4 && (
				(current = scene.player) != null)) {
			Player2 player = (Player2) current;
			player.pushAction(key);
		}
	}

	/**
	 * Returns the oldest queued mask, or 0 when nothing is waiting. The screen handlers call it
	 * once per frame, so they take at most one key per frame.
	 */
	public final int pollKey() {
		if(keyHead == keyTail) {
			return 0;
		} else {
			int key = keyBuffer[keyTail];
			if(++keyTail == 3) {
				keyTail = 0;
			}
		    return key;
		}
	}

	public final void resetKeyCode() {
		keyCode = 0;
	}

	/**
	 * When the platform hides the canvas during play, pauseToMenu drops to the menu; in other
	 * states it does nothing.
	 */
	public final void hideNotify() {
		pauseToMenu();
	}

	public final void showNotify() {
	}

	/**
	 * Sets full-screen mode before anything is drawn, fixes the screen size in fixed point, loads
	 * the three menu images and starts in state 0, the splash.
	 */
	public GameCanvas(GameMIDlet midlet) {
		setFullScreenMode(true);
		this.midlet = midlet;
		painting = false;
		new ScreenMetrics(240, 320);
		worldStartX = 245760;
		worldStartY = 327680;
		// The three entries of /res/img.bin loaded here are the ones other screens reload by the
		// same indexes after releasing them.
		background = GameUtil.loadImage("/res/img.bin", 0);
		subtitleImage = GameUtil.loadImage("/res/img.bin", 1);
		logoImage = GameUtil.loadImage("/res/img.bin", 2);
		dialogueFile = "/res/dialoge.bin";
		playerStats = new int[5];
		gameState = 0;
	}

	/**
	 * State 2. Draws the menu with an animated highlight and sliding ornaments, then handles one
	 * queued key: 4 and 8 move the selection between menuFirst and 7, 16 or 262144 act on it. What
	 * a row does depends on hasSave, because menuLabels is shifted down one row once a game has
	 * been played; each case below tests hasSave to choose between the two actions that row can
	 * stand for.
	 */
	private void drawMainMenu(Graphics graphics) {
		// Reaching the menu ends the shortened intro, so later sound prompts and loading screens
		// draw in full.
		if (skipIntro) {
			skipIntro = false;
		}

		// Images released by other screens are loaded again on demand; a failed load is only
		// printed.
		if (background == null) {
			try {
				background = GameUtil.loadImage("/res/img.bin", 0);
			} catch (Exception ex) {
				System.out.println("找不到文件");
			}
		}
		
		graphics.drawImage(background, 0, 0, 0);
		
		if (logoImage == null) {
			try {
				logoImage = GameUtil.loadImage("/res/img.bin", 2);
			} catch (Exception ex) {
				System.out.println("找不到文件");
			}
		}
		
		graphics.drawImage(logoImage, 120, 66, 17);
		// drawBackdrop fills the whole screen, so the clip set here decides which part is painted.
		graphics.setClip(81, 172, 83, 134);
		drawBackdrop(graphics, 320, 0x110022, 1);
		graphics.setClip(0, 0, 240, 320);

		// Rows are laid out 16 px apart from y = 166, starting at menuFirst.
		for (int row = menuFirst; row < 8; row++) {
			if (row == menuSelection) {
				// cycles the highlight colour of the selected row
				switch (blinkColor) {
				// Four colours are walked up and back down: each step holds two frames, the top
				// colour four, and the parity of blinkPhase picks the direction. After a short
				// first swing between the first two colours the order settles into 1, 2, 3, 4, 3,
				// 2, 1, repeating. Only the selected row runs this, so it advances once per frame.
				case 7536772:
					blinkCounter++;
					
					if (blinkCounter % 2 == 0) {
						blinkCounter = 0;
						blinkColor = 9896073;
						blinkPhase++;
					}
					break;
					
				case 9896073:
					if (blinkPhase % 2 != 0) {
						blinkCounter++;
						if (blinkCounter % 2 == 0) {
							blinkCounter = 0;
							blinkColor = 7536772;
						}
					} else {
						blinkCounter++;
						if (blinkCounter % 2 == 0) {
							blinkCounter = 0;
							blinkColor = 12321470;
						}
					}
					break;
					
				case 12321470:
					if (blinkPhase % 2 != 0) {
						blinkCounter++;
						if (blinkCounter % 2 == 0) {
							blinkCounter = 0;
							blinkColor = 9896073;
						}
					} else {
						blinkCounter++;
						
						if (blinkCounter % 2 == 0) {
							blinkCounter = 0;
							blinkColor = 14690755;
						}
					}
					break;
					
				case 14690755:
					blinkCounter++;
					
					if (blinkCounter % 4 == 0) {
						blinkCounter = 0;
						blinkColor = 12321470;
						blinkPhase++;
					}
				}

				graphics.setColor(blinkColor);
				graphics.fillRect(79, 166 + row * 16, 83, 16);
				GameUtil.drawText(graphics, menuLabels[row], 120, 166 + row * 16, 17, 
						15360, 16580429);
			} else {
				GameUtil.drawText(graphics, menuLabels[row], 120, 166 + row * 16, 17, 
						2294093, 43520);
			}
		}
		
		// Bevel strips above and below the list: the same four colours run top-down at the top and
		// bottom-up at the bottom, so the shading mirrors. The vertical strips beside the list do
		// the same with two colours.
		graphics.setClip(96, 170, 50, 4);
		graphics.setColor(18432);
		graphics.fillRect(96, 170, 50, 1);
		graphics.setColor(7460390);
		graphics.fillRect(96, 171, 50, 1);
		graphics.setColor(36864);
		graphics.fillRect(96, 172, 50, 1);
		graphics.setColor(3211336);
		graphics.fillRect(96, 173, 50, 1);
		graphics.setClip(96, 302, 50, 4);
		graphics.setColor(18432);
		graphics.fillRect(96, 305, 50, 1);
		graphics.setColor(7460390);
		graphics.fillRect(96, 304, 50, 1);
		graphics.setColor(36864);
		graphics.fillRect(96, 303, 50, 1);
		graphics.setColor(3211336);
		graphics.fillRect(96, 302, 50, 1);
		
		graphics.setClip(79, 194, 3, 114);
		graphics.setColor(36095);
		graphics.fillRect(79, 194, 1, 114);
		graphics.setColor(16777215);
		graphics.fillRect(80, 194, 1, 114);
		graphics.setColor(36095);
		graphics.fillRect(81, 194, 1, 114);
		graphics.setClip(160, 194, 3, 114);
		graphics.setColor(36095);
		graphics.fillRect(160, 194, 1, 114);
		graphics.setColor(16777215);
		graphics.fillRect(161, 194, 1, 114);
		graphics.setColor(36095);
		graphics.fillRect(162, 194, 1, 114);

		// Ornaments are drawn only while menuSlide starts the frame within 0 to 79; a frame that
		// finds it past either end turns the step around and draws none. With step 4 from 0 the
		// offsets run 4, 8 up to 80, a blank frame while 80 turns back to 76, then 72 down to 0
		// and -4, another blank frame back to 0, and up again.
		if (menuSlide < 80 && menuSlide >= 0) {
			menuSlide += menuSlideStep;
			
			EntityList.frameSprites.drawFrame(graphics, 75, 187 + menuSlide, 28);
			EntityList.frameSprites.drawFrame(graphics, 78, 199 + menuSlide, 29);
			EntityList.frameSprites.drawFrame(graphics, 156, 267 - menuSlide, 28);
			EntityList.frameSprites.drawFrame(graphics, 159, 279 - menuSlide, 29);
		} else if (menuSlide >= 80) {
			menuSlideStep = -4;
			menuSlide += menuSlideStep;
		} else if (menuSlide < 0) {
			menuSlideStep = 4;
			menuSlide += menuSlideStep;
		}

		EntityList.frameSprites.drawFrame(graphics, 77, 168, 32769);
		EntityList.frameSprites.drawFrame(graphics, 77, 288, 49153);
		EntityList.frameSprites.drawFrame(graphics, 146, 168, 1);
		EntityList.frameSprites.drawFrame(graphics, 146, 288, 16385);
		EntityList.frameSprites.drawFrame(graphics, 78, 187, 18);
		EntityList.frameSprites.drawFrame(graphics, 159, 187, 18);
		EntityList.frameSprites.drawFrame(graphics, 78, 281, 16402);
		EntityList.frameSprites.drawFrame(graphics, 159, 281, 16402);
		int action;
		// A move key also sets the ornament speed to 8 in its current direction. Moving past
		// either end is clamped and returns early.
		if ((action = pollKey()) == 4) {
			if (menuSlideStep < 0) {
				menuSlideStep = -8;
			} else {
				menuSlideStep = 8;
			}
			menuSelection--;
			if (menuSelection < menuFirst) {
				menuSelection = menuFirst;
				return;
			}
		} else if (action == 8) {
			if (menuSlideStep < 0) {
				menuSlideStep = -8;
			} else {
				menuSlideStep = 8;
			}
			menuSelection++;
			if (menuSelection >= 8) {
				menuSelection = 7;
				return;
			}
		} else if (action == 16 || action == 262144) {
			// The queue is cleared first so no key pressed before the confirm reaches the next
			// screen.
			clearKeys();
			switch (menuSelection) {
			// Row 0 is only reachable while menuFirst is 0; it resumes play.
			case 0:
				gameState = 4;
				return;
				
			// Row 1 resumes play when a game is under way. Otherwise it starts a new game, asking
			// first to overwrite when record 6, where drawChapterResult keeps the saved total
			// score, is positive. A new game resets score and player flags, zeroes storyRank and
			// opens the story text of string entry 4 at chapter 0.
			case 1:
				if (hasSave) {
					gameState = 4;
					return;
				}
				
				if (GameUtil.getRecord(6) > 0) {
					gameState = 29;
					return;
				}
				Entity.score = 0;
				Player2.burning = false;
				Player2.stunned = false;
				
				Stamina.value = 0;
				storyRank = 0;
				gameState = 18;
				dialogText = GameUtil.loadText("/res/string.bin", 4, playerStats);
				textScroll = 0;
				background = null;
				chapterIndex = 0;
				return;
				
			// Row 2 is the new-game entry in the in-game layout, which also zeroes the scene
			// counters and drops the camera override, and the load entry in the start layout.
			case 2:
				if (hasSave) {
					if (GameUtil.getRecord(6) > 0) {
						gameState = 29;
						return;
					}

					Stamina.value = 0;
					scene.timer = 0;
					
					Entity.score = 0;
					Player2.burning = false;
					Player2.stunned = false;
					
					storyRank = 0;
					gameState = 18;
					dialogText = GameUtil.loadText("/res/string.bin", 4, playerStats);
					textScroll = 0;
					background = null;
					chapterIndex = 0;
					stopScroll();
					return;
				}
				
				// Load: records are read again and a positive record 6 counts as a save. The
				// chapter comes from record 0, which drawChapterResult writes as the finished
				// chapter plus one; finishing index 2 stores 3, so loading opens the card for
				// chapter 4. Without a save the no-save notice, state 26, is shown.
				EntityList.loadProgress = 0;
				background = null;
				GameUtil.loadRecords();
				if (GameUtil.getRecord(6) > 0) {
					Stamina.value = 0;
					if (scene != null) {
						scene.timer = 0;
						scene.hitCount = 0;
						scene.comboCount = 0;
						scene.itemCount = 0;
						scene.cardCount = 0;
						scene.bonusCount = 0;
					}
					stopScroll();
					chapterIndex = GameUtil.getRecord(0);
					Entity.score = GameUtil.getRecord(6);
					gameState = 15;
					return;
				}
				
				gameState = 26;
				return;
				
			// Row 3 loads in the in-game layout and opens the sound prompt in the start layout;
			// returnAfterSound brings the prompt back to the menu.
			case 3:
				if (hasSave) {
					EntityList.loadProgress = 0;
					background = null;
					GameUtil.loadRecords();
					
					if (GameUtil.getRecord(6) > 0) {
						Stamina.value = 0;
						if (scene != null) {
							scene.timer = 0; 
							scene.hitCount = 0; 
							scene.comboCount = 0; 
							scene.itemCount = 0; 
							scene.cardCount = 0; 
							scene.bonusCount = 0;
						}
						
						stopScroll();
						chapterIndex = GameUtil.getRecord(0);
						Entity.score = GameUtil.getRecord(6);
						gameState = 15;
						return;
					}
					
					gameState = 26;
					return;
				}
				returnAfterSound = true;
				gameState = 23;
				return;
				
			// Row 4 opens the sound prompt in the in-game layout; in the start layout it runs the
			// same new-game steps as row 1.
			case 4:
				if (hasSave) {
					returnAfterSound = true;
					gameState = 23;
					return;
				}
				
				if (GameUtil.getRecord(6) > 0) {
					gameState = 29;
					return;
				}
				
				Entity.score = 0;
				Player2.burning = false;
				Player2.stunned = false;
				Stamina.value = 0;
				storyRank = 0;
				gameState = 18;
				dialogText = GameUtil.loadText("/res/string.bin", 4, playerStats);
				textScroll = 0;
				background = null;
				chapterIndex = 0;
				return;
				
			// Help and about: string entries 0 and 1 fill dialogText and playerStats, and both
			// states are drawn by drawStatsScreen.
			case 5:
				dialogText = GameUtil.loadText("/res/string.bin", 0, playerStats);
				background = null;
				textScroll = 0;
				gameState = 9;
				return;
				
			case 6:
				dialogText = GameUtil.loadText("/res/string.bin", 1, playerStats);
				background = null;
				textScroll = 0;
				gameState = 10;
				return;
				
			// Exit: notifyDestroyed tells the platform the MIDlet has ended; nothing is saved
			// here.
			case 7:
				background = null;
				midlet.notifyDestroyed();
			}
		}

	}

	/**
	 * Used after the title screen: clears hasSave so drawMainMenu reads menuLabels as the start
	 * layout, then resets to the menu. menuLabels itself is left as it is.
	 */
	private void openStartMenu() {
		hasSave = false;
		resetToStart();
	}

	/**
	 * Clears stamina, the scene's counters and the camera override; when the scene has a player,
	 * its static health goes back to 68 and its burning and stunned flags are cleared.
	 */
	private void resetPlayerState() {
		Stamina.value = 0;
		if (scene != null) {
			scene.timer = 0;
			 scene.hitCount = 0;
			 scene.comboCount = 0;
			 scene.itemCount = 0;
			 scene.cardCount = 0;
			 scene.bonusCount = 0;
		}
		stopScroll();
		
		if (scene.player != null) {
			Object placeholder = null;
			Object placeholder1 = null;
			Player2.health = 68;
			Player2.burning = false;
			Player2.stunned = false;
		}
	}

	/**
	 * Last step before play: releases the menu images, clears per-chapter player flags, switches
	 * menuLabels to the in-game layout with hasSave, zeroes records 2 and 4, which drawWarningEnd
	 * reads as the respawn point, and loads the chapter's scene, which sets state 4 when it
	 * succeeds. Callers set state 17 first so a failed load leaves the loading screen showing.
	 */
	private void startChapter() {
		background = null;
		logoImage = null;
		subtitleImage = null;
		
		Player2.hasKey = false;
		Player2.stunned = false;
		Player2.burning = false;
		Stamina.value = 0;
		
		hasSave = true;
		menuLabels[0] = "";
		menuLabels[1] = "返回游戏";
		menuLabels[2] = "新游戏";
		menuLabels[3] = "载入游戏";
		menuLabels[4] = "声音设置";
		menuLabels[5] = "帮助";
		menuLabels[6] = "关于";
		menuLabels[7] = "退出";
		menuLabels[8] = "声音 关";
		Player3.clonesOut = false;
		stopScroll();
		
		GameUtil.setRecord(2, 0);
		GameUtil.setRecord(4, 0);
		
		loadScene(chapterIndex);
	}

	/**
	 * States 9 and 10: one page of dialogText per frame inside a framed panel. 262144 turns the
	 * page, wrapping to the first once drawPage reports the last page, and 524288 returns to the
	 * menu with the slide reset.
	 */
	private void drawStatsScreen(Graphics graphics) {
		if (background == null) {
			try {
				background = GameUtil.loadImage("/res/img.bin", 0);
			} catch (Exception ex) {
				System.out.println("找不到文件");
			}
		}
		
		graphics.drawImage(background, 0, 0, 0);
		GameUtil.drawPageKeys(graphics, 240, 320, 
				playerStats[0] > playerStats[1], true);
		graphics.setClip(12, 13, 215, 280);
		drawBackdrop(graphics, 320, 0x35174a, 1);
		
		graphics.setClip(27, 12, 186, 4);
		graphics.setColor(18432);
		graphics.fillRect(27, 13, 186, 1);
		graphics.setColor(7460390);
		graphics.fillRect(27, 13, 186, 1);
		graphics.setColor(36864);
		graphics.fillRect(27, 14, 186, 1);
		graphics.setColor(3211336);
		graphics.fillRect(27, 15, 186, 1);
		
		graphics.setClip(10, 30, 4, 260);
		graphics.setColor(18432);
		graphics.fillRect(10, 30, 1, 260);
		graphics.setColor(7460390);
		graphics.fillRect(11, 30, 1, 260);
		graphics.setColor(36864);
		graphics.fillRect(12, 30, 1, 260);
		graphics.setColor(3211336);
		graphics.fillRect(13, 30, 1, 260);
		
		graphics.setClip(27, 291, 186, 4);
		graphics.setColor(3211336);
		graphics.fillRect(27, 291, 186, 1);
		graphics.setColor(36864);
		graphics.fillRect(27, 292, 186, 1);
		graphics.setColor(7460390);
		graphics.fillRect(27, 293, 186, 1);
		graphics.setColor(18432);
		graphics.fillRect(27, 294, 186, 1);
		
		graphics.setClip(226, 30, 4, 260);
		graphics.setColor(18432);
		graphics.fillRect(229, 30, 1, 260);
		graphics.setColor(7460390);
		graphics.fillRect(228, 30, 1, 260);
		graphics.setColor(36864);
		graphics.fillRect(227, 30, 1, 260);
		graphics.setColor(3211336);
		graphics.fillRect(226, 30, 1, 260);
		EntityList.frameSprites.drawFrame(graphics, 8, 10, 32769);
		EntityList.frameSprites.drawFrame(graphics, 213, 10, 1);
		EntityList.frameSprites.drawFrame(graphics, 8, 277, 49153);
		EntityList.frameSprites.drawFrame(graphics, 213, 277, 16385);
		graphics.setColor(135, 112, 83);
		graphics.setClip(0, 0, 240, 320);
		// drawPage returns true when the page shown is the last, which decides whether 262144
		// wraps to the start or moves on by one page step.
		boolean done = GameUtil.drawPage(graphics, dialogText, textScroll, 
				playerStats[1], playerStats[2], 
				playerStats[3], playerStats[4], 20);
		
		int action;
		if ((action = pollKey()) == 262144) {
			if (done) {
				textScroll = 0;
			} else {
				textScroll += playerStats[1];
			}

			clearKeys();
		} else if (action == 524288) {
			textScroll = 0;
			gameState = 2;
			menuSlide = 0;
			menuSlideStep = 4;
			dialogText = null;
			clearKeys();
		}
		
	}

	/**
	 * State 14, the chapter dialogue the card starts for chapters 0, 3 and 4. Each frame draws the
	 * speaker and a scrolled window of the body, plus a portrait when the speaker matches a fixed
	 * name for that chapter. Confirm scrolls the body two steps at a time until drawScrollText
	 * reports it fully shown, then loads the next line; when the lines run out, or after three
	 * lines in chapter 4, the level is started.
	 */
	private void drawLevelBriefing(Graphics graphics) {
		boolean z1 = false;
		if (background == null) {
			try {
				background = GameUtil.loadImage("/res/img.bin", 0);
			} catch (Exception ex) {
				System.out.println("找不到文件");
			}
		}
		
		graphics.drawImage(background, 0, 0, 0);
		graphics.setClip(20, 161, 202, 81);
		drawBackdrop(graphics, 320, 0x35174a, 1);
		graphics.setColor(7536822);
		graphics.fillRect(39, 168, 66, 16);
		graphics.setColor(0);
		graphics.fillRect(39, 168, 1, 1);
		graphics.fillRect(104, 168, 1, 1);
		graphics.fillRect(39, 183, 1, 1);
		graphics.fillRect(104, 183, 1, 1);
		graphics.setClip(35, 160, 172, 4);
		graphics.setColor(18432);
		graphics.fillRect(35, 160, 172, 1);
		graphics.setColor(7460390);
		graphics.fillRect(35, 161, 172, 1);
		graphics.setColor(36864);
		graphics.fillRect(35, 162, 172, 1);
		graphics.setColor(3211336);
		graphics.fillRect(35, 163, 172, 1);
		graphics.setClip(18, 175, 4, 52);
		graphics.setColor(18432);
		graphics.fillRect(18, 175, 1, 52);
		graphics.setColor(7460390);
		graphics.fillRect(19, 175, 1, 52);
		graphics.setColor(36864);
		graphics.fillRect(20, 175, 1, 52);
		graphics.setColor(3211336);
		graphics.fillRect(21, 175, 1, 52);
		graphics.setClip(35, 238, 172, 4);
		graphics.setColor(3211336);
		graphics.fillRect(35, 238, 172, 1);
		graphics.setColor(36864);
		graphics.fillRect(35, 239, 172, 1);
		graphics.setColor(7460390);
		graphics.fillRect(35, 240, 172, 1);
		graphics.setColor(18432);
		graphics.fillRect(35, 241, 172, 1);
		graphics.setClip(220, 175, 4, 52);
		graphics.setColor(18432);
		graphics.fillRect(223, 175, 1, 52);
		graphics.setColor(7460390);
		graphics.fillRect(222, 175, 1, 52);
		graphics.setColor(36864);
		graphics.fillRect(221, 175, 1, 52);
		graphics.setColor(3211336);
		graphics.fillRect(220, 175, 1, 52);
		EntityList.frameSprites.drawFrame(graphics, 16, 158, 32769);
		EntityList.frameSprites.drawFrame(graphics, 207, 158, 1);
		EntityList.frameSprites.drawFrame(graphics, 16, 224, 49153);
		EntityList.frameSprites.drawFrame(graphics, 207, 224, 16385);
		EntityList.frameSprites.drawFrame(graphics, 189, 221, 17);
		// Only chapters 0, 3 and 4 have a case; for any other index no text is drawn, z1 stays
		// false and confirm only advances dialogueScroll.
		switch (chapterIndex) {
		case 0:
		
			graphics.setClip(20, 161, 202, 75);
			int offsetX = 0;
			int offsetY = 0;
			int offsetLine = 0;
			int lineHeight = graphics.getFont().getHeight() + 2;
			GameUtil.drawText(graphics, speakerName, 31, 167, 20, 
					15360, 16580429);
			z1 = GameUtil.drawScrollText(graphics, dialogueBody, dialogueScroll, 2, 25,
					167 + lineHeight, 150, lineHeight, true, 
					15360, 16580429);
			// compareTo returns 0 for equal strings, so the portrait is drawn only for that exact
			// speaker name; the frame is prepared just before it is fetched.
			if (speakerName.compareTo("多纳泰罗") == 0) {
				Game.prepare(33, 0);
				Game game;
				(game = Game.get(33)).draw(graphics, 60, 
						160, portraitId, 0, 0);
				EntityList.frameSprites.drawFrame(graphics, 74, 153, 13);
			}
			break;
			
		case 3:
			graphics.setClip(20, 161, 202, 75);
			int offsetX2 = 0;
			int offsetY2 = 0;
			int offsetLine2 = 0;	
			int lineHeight2 = graphics.getFont().getHeight() + 2;
			GameUtil.drawText(graphics, speakerName, 31, 167, 20, 
					15360, 16580429);
			z1 = GameUtil.drawScrollText(graphics, dialogueBody, dialogueScroll, 2, 25, 
					167 + lineHeight2, 
					150, lineHeight2, true, 15360, 16580429);
			if (speakerName.compareTo("多纳泰罗") == 0) {
				Game.prepare(33, 0);
				Game game;
				(game = Game.get(33)).draw(graphics, 60, 160, 
						portraitId, 0, 0);
				EntityList.frameSprites.drawFrame(graphics, 74, 153, 13);
			}
			// The second speaker of chapter 3 is drawn on the right, at x = 180, with bit 31 added
			// to portraitId.
			if (speakerName.compareTo("来昂那多") == 0) {
				Game.prepare(34, 0);
				Game game;
				(game = Game.get(34)).draw(graphics, 180, 160, 
						portraitId | 0x80000000, 0, 0);
				EntityList.frameSprites.drawFrame(graphics, 166, 153, 32781);
			}
			break;
		case 4:
			graphics.setClip(20, 161, 202, 75);
			int offsetX4 = 0;
			int offsetY4 = 0;
			int offsetLine4 = 0;
			int lineHeight4 = graphics.getFont().getHeight() + 2;
			GameUtil.drawText(graphics, speakerName, 31, 167, 
					20, 15360, 16580429);
			z1 = GameUtil.drawScrollText(graphics, dialogueBody, dialogueScroll, 
					2, 25, 167 + lineHeight4, 
					150, lineHeight4, true, 15360, 16580429);
			if (speakerName.compareTo("多纳泰罗") == 0) {
				Game.prepare(33, 0);
				Game game;
				(game = Game.get(33)).draw(graphics, 60, 160, 
						portraitId, 0, 0);
				EntityList.frameSprites.drawFrame(graphics, 74, 153, 13);
			}
			if (speakerName.compareTo("斯普林特") == 0) {
				EntityList.mentorSprite.drawFrame(graphics, 143, 97, 32768);
				EntityList.frameSprites.drawFrame(graphics, 166, 153, 32781);
			}
			break;
		}

		int action;
		// Both 16 and 524288 advance the dialogue.
		if ((action = pollKey()) == 16 || 
				action == 524288) {
			if (z1) {
				dialogueScroll = 0;
				dialogueIndex++;
				currentDialogueLine = GameUtil.getLine(dialogueList, 
						dialogueIndex);
				if (chapterIndex != 4) {
					if (currentDialogueLine != null) {
						speakerName = GameUtil.getSpeaker(currentDialogueLine);
						portraitId = GameUtil.getPortrait(currentDialogueLine);
						dialogueBody = GameUtil.getBody(currentDialogueLine);
						return;
					}
				} else if (dialogueIndex < 3 && currentDialogueLine != null) {
					speakerName = GameUtil.getSpeaker(currentDialogueLine);
					portraitId = GameUtil.getPortrait(currentDialogueLine);
					dialogueBody = GameUtil.getBody(currentDialogueLine);
					return;
				}
				
				// Dialogue done: the dialogue fields are dropped, state 17 is set and startChapter
				// loads the chapter, which normally reaches state 4 within the same call. Chapter
				// 4 sets Mission.mode 1 before the load.
				dialogueList = null;
				currentDialogueLine = null;
				speakerName = null;
				dialogueBody = null;
				if (chapterIndex == 4) {
					Player3.stage = 1;
				}
				loadingDots = 6;
				EntityList.loadProgress = 0;
				gameState = 17;
				startChapter();
			} else {
				dialogueScroll += 2;
			}
		}
		// The continue arrow sits one pixel lower on ticks where ticks % 5 is 1, giving a small
		// bounce.
		if (GameMIDlet.ticks % 5 == 1) {
			EntityList.frameSprites.drawFrame(graphics, 222, 302 + GameMIDlet.ticks % 5, 2);
		} else {
			EntityList.frameSprites.drawFrame(graphics, 222, 302, 2);
		}
		graphics.setClip(0, 0, 240, 320);
		// The prompt shows on three ticks out of five, so it blinks.
		if (GameMIDlet.ticks % 5 == 0 ||
				GameMIDlet.ticks % 5 == 1 ||
				GameMIDlet.ticks % 5 == 2) {
			GameUtil.drawText(graphics, "按5键继续", 120, 318, 33, 
					15360, 16580429);
		}
	}

	/**
	 * State 15, the chapter card shown between chapters and after loading a save. A pending
	 * advance is applied before drawing, so the card already shows the new number. Confirm sends
	 * chapters 0, 3 and 4 to their dialogue, state 14, and the others to their story text, state
	 * 18; both routes end in startChapter.
	 */
	private void drawChapterCard(Graphics graphics) {
		if (advancePending) {
			nextChapter();
		}
		
		if (background == null) {
			try {
				background = GameUtil.loadImage("/res/img.bin", 0);
			} catch (Exception ex) {
				System.out.println("找不到文件");
			}
		}
		
		graphics.drawImage(background, 0, 0, 0);
		graphics.setClip(12, 89, 215, 30);
		drawBackdrop(graphics, 320, 0x35174a, 1);
		
		graphics.setClip(27, 88, 186, 4);
		graphics.setColor(18432);
		graphics.fillRect(27, 88, 186, 1);
		graphics.setColor(7460390);
		graphics.fillRect(27, 89, 186, 1);
		graphics.setColor(36864);
		graphics.fillRect(27, 90, 186, 1);
		graphics.setColor(3211336);
		graphics.fillRect(27, 91, 186, 1);
		
		graphics.setClip(27, 118, 186, 4);
		graphics.setColor(3211336);
		graphics.fillRect(27, 118, 186, 1);
		graphics.setColor(36864);
		graphics.fillRect(27, 119, 186, 1);
		graphics.setColor(7460390);
		graphics.fillRect(27, 120, 186, 1);
		graphics.setColor(18432);
		graphics.fillRect(27, 121, 186, 1);
		EntityList.frameSprites.drawFrame(graphics, 8, 86, 32769);
		EntityList.frameSprites.drawFrame(graphics, 8, 104, 49153);
		EntityList.frameSprites.drawFrame(graphics, 213, 86, 1);
		EntityList.frameSprites.drawFrame(graphics, 213, 104, 16385);
		graphics.setClip(0, 0, 240, 320);
		// The number shown is chapterIndex + 1, so index 0 reads as chapter 1.
		GameUtil.drawText(graphics, new StringBuffer("第 ").
				append(chapterIndex + 1).append(" 章").toString(), 120, 98, 
					17, 15360, 16580429);
		if (GameMIDlet.ticks % 5 == 0 ||
				GameMIDlet.ticks % 5 == 1 ||
				GameMIDlet.ticks % 5 == 2) {
			GameUtil.drawText(graphics, "按5键继续", 120, 318, 33, 
					15360, 16580429);
		}

		int action;
		if ((action = pollKey()) == 16 || 
				action == 524288) {
			if (chapterIndex == 0 || chapterIndex == 3 
					|| chapterIndex == 4) {
				// The dialogue starts at entry 0 of the chapter's block, and its first line is
				// parsed here so state 14 can draw it on its first frame.
				dialogueIndex = 0;
				dialogueList = GameUtil.loadDialogue(dialogueFile, 
						chapterIndex);
				currentDialogueLine = GameUtil.getLine(dialogueList, 
						dialogueIndex);
				speakerName = GameUtil.getSpeaker(currentDialogueLine);
				portraitId = GameUtil.getPortrait(currentDialogueLine);
				dialogueBody = GameUtil.getBody(currentDialogueLine);
				gameState = 14;
			} else {
				// Chapter 7 sets Player3.stage to 2 before its story text.
				if (chapterIndex == 7) {
					Player3.stage = 2;
				}
				
				EntityList.loadProgress = 0;
				gameState = 18;
				// Each chapter has its own string entry: 1 gives 3, 2 gives 5, 5 gives 6, 6 gives
				// 7 and 7 gives 8. An index without a case leaves dialogText as it was.
				switch (chapterIndex) {
				case 1:
					dialogText = GameUtil.loadText("/res/string.bin", 3, playerStats);
					textScroll = 0;
					break;
					
				case 2:
					dialogText = GameUtil.loadText("/res/string.bin", 5, playerStats);
					textScroll = 0;
					break;
					
				case 5:
					dialogText = GameUtil.loadText("/res/string.bin", 6, playerStats);
					textScroll = 0;
					break;
					
				case 6:
					dialogText = GameUtil.loadText("/res/string.bin", 7, playerStats);
					textScroll = 0;
					break;
					
				case 7:
					dialogText = GameUtil.loadText("/res/string.bin", 8, playerStats);
					textScroll = 0;
				}
			} 
		}

	}

	/**
	 * State 23 asks whether to enable sound. 262144 turns it on and 524288 off; other keys are
	 * ignored. Opened from the menu it returns there; opened from the splash it starts sound 0
	 * when sound is on and moves to the title screen, state 24.
	 */
	private void drawSoundPrompt(Graphics graphics) {
		GameUtil.fillScreen(graphics, 0, 0, 240, 400, 0);
		GameUtil.drawChoiceKeys(graphics, 240, 320, true, true);
		graphics.setColor(16580429);
		
		// The framed panel is drawn only when skipIntro is clear, so the first prompt after the
		// splash shows the question without it.
		if (!skipIntro) {
			graphics.setClip(12, 89, 215, 30);
			drawBackdrop(graphics, 320, 0x35174a, 1);
			graphics.setClip(27, 88, 186, 4);
			graphics.setColor(18432);
			graphics.fillRect(27, 88, 186, 1);
			graphics.setColor(7460390);
			graphics.fillRect(27, 89, 186, 1);
			graphics.setColor(36864);
			graphics.fillRect(27, 90, 186, 1);
			graphics.setColor(3211336);
			graphics.fillRect(27, 91, 186, 1);
			
			graphics.setClip(27, 118, 186, 4);
			graphics.setColor(3211336);
			graphics.fillRect(27, 118, 186, 1);
			graphics.setColor(36864);
			graphics.fillRect(27, 119, 186, 1);
			graphics.setColor(7460390);
			graphics.fillRect(27, 120, 186, 1);
			graphics.setColor(18432);
			graphics.fillRect(27, 121, 186, 1);
			EntityList.frameSprites.drawFrame(graphics, 8, 86, 32769);
			EntityList.frameSprites.drawFrame(graphics, 8, 104, 49153);
			EntityList.frameSprites.drawFrame(graphics, 213, 86, 1);
			EntityList.frameSprites.drawFrame(graphics, 213, 104, 16385);
		}
		graphics.setClip(0, 0, 240, 320);
		GameUtil.drawText(graphics, "是否开启音效", 120, 98, 17, 15360, 16580429);
		int action = pollKey();
		int flag = 0;
		
		switch (action) {
		case 262144:
			soundEnabled = true;
			flag = 1;
			break;
			
		case 524288:
			soundEnabled = false;
			flag = 1;
		}
		
		if (flag != 0) {
			if (returnAfterSound) {
				returnAfterSound = false;
				gameState = 2;
				menuSlide = 0;
				menuSlideStep = 4;
			} else {
				if (soundEnabled) {
					GameUtil.playSound(0, -1);
				}
				gameState = 24;
			}
			clearKeys();
		}

	}

	/**
	 * State 7: over the scene, which is drawn but not updated, shows the villainSprite frame and a
	 * two-line taunt. storyRank grows by one on each frame this screen is drawn, which
	 * drawChapterResult later turns into the rating. Confirm leads to the revive prompt, state 25.
	 */
	private void drawStoryScreen(Graphics graphics) {
		storyRank++;
		scene.draw(graphics);
		if (GameMIDlet.ticks % 5 == 1) {
			EntityList.frameSprites.drawFrame(graphics, 222, 302 + GameMIDlet.ticks % 5, 2);
		} else {
			EntityList.frameSprites.drawFrame(graphics, 222, 302, 2);
		}
		EntityList.villainSprite.drawFrame(graphics, 81, 84, 0);
		graphics.setClip(20, 161, 202, 75);
		drawBackdrop(graphics, 320, 0x35174a, 1);
		graphics.setClip(35, 160, 172, 4);
		graphics.setColor(18432);
		graphics.fillRect(35, 160, 172, 1);
		graphics.setColor(7460390);
		graphics.fillRect(35, 161, 172, 1);
		graphics.setColor(36864);
		graphics.fillRect(35, 162, 172, 1);
		graphics.setColor(3211336);
		graphics.fillRect(35, 163, 172, 1);
		graphics.setClip(18, 175, 4, 52);
		graphics.setColor(18432);
		graphics.fillRect(18, 175, 1, 52);
		graphics.setColor(7460390);
		graphics.fillRect(19, 175, 1, 52);
		graphics.setColor(36864);
		graphics.fillRect(20, 175, 1, 52);
		graphics.setColor(3211336);
		graphics.fillRect(21, 175, 1, 52);
		graphics.setClip(35, 232, 172, 4);
		graphics.setColor(3211336);
		graphics.fillRect(35, 232, 172, 1);
		graphics.setColor(36864);
		graphics.fillRect(35, 233, 172, 1);
		graphics.setColor(7460390);
		graphics.fillRect(35, 234, 172, 1);
		graphics.setColor(18432);
		graphics.fillRect(35, 235, 172, 1);
		graphics.setClip(220, 175, 4, 52);
		graphics.setColor(18432);
		graphics.fillRect(223, 175, 1, 52);
		graphics.setColor(7460390);
		graphics.fillRect(222, 175, 1, 52);
		graphics.setColor(36864);
		graphics.fillRect(221, 175, 1, 52);
		graphics.setColor(3211336);
		graphics.fillRect(220, 175, 1, 52);

		EntityList.frameSprites.drawFrame(graphics, 16, 158, 32769);
		EntityList.frameSprites.drawFrame(graphics, 207, 158, 1);
		EntityList.frameSprites.drawFrame(graphics, 16, 218, 49153);
		EntityList.frameSprites.drawFrame(graphics, 207, 218, 16385);
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(16580429);
		graphics.setClip(20, 161, 202, 75);
		GameUtil.drawText(graphics, "哈哈哈，还够胆来挑战我", 36, 167 - textOffset, 
				0, 15360, 16580429);
		GameUtil.drawText(graphics, "么？你差得太远了！", 36, 183 - textOffset, 
				0, 15360, 16580429);
		
		int action;
		if ((action = pollKey()) == 16 || action == 524288) {
			gameState = 25;
		}

	}

	/**
	 * Fills the full screen with one fixed colour; the arguments do not change the result, and
	 * callers set a clip first so only their panel area is painted.
	 */
	public final void drawBackdrop(Graphics graphics, int x, int y, int width) {
		graphics.setColor(3342406);
		graphics.fillRect(0, 0, 240, 320);
	}

	/**
	 * Returns to a fresh main menu: clears the key queue, resets EntityList's static state and the
	 * camera override, goes back to chapter 0 and clears levelLoaded. Selection starts on row 1,
	 * the first row the loop draws.
	 */
	private void resetToStart() {
		clearKeys();
		EntityList.reset();
		stopScroll();
		chapterIndex = 0;
		levelLoaded = false;
		menuFirst = 1;
		menuSelection = 1;
		
		gameState = 2;
		menuSlide = 0;
		menuSlideStep = 4;
	}

	/**
	 * Builds or reuses the scene for the given chapter. Reloading the chapter already held just
	 * restarts it; another chapter suspends Game and Collisions around disposing the old scene and
	 * loading the new one, then resumes them. A failure in scene.start is printed and play begins
	 * anyway; an earlier failure is printed and leaves gameState and levelLoaded as they were.
	 */
	private void loadScene(int index) {
		levelReady = false;
		try {
			if (levelLoaded) {
				if (EntityList.currentLevel == index) {
					scene.restart();
				} else {
					
					Game.suspendAll();
					Collisions.suspend();
					
					scene.dispose();
					scene = EntityList.load(this, index);
					Game.resumeAll();
					Collisions.resume();
				}
			} else {
				scene = EntityList.load(this, index);
			}
			
			try {
				scene.start();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			levelLoaded = true;
			levelReady = true;
			if (levelReady) {
				gameState = 4;
				// The held-key mask from the screen before is dropped so play does not start with
				// a key marked down.
				resetKeyCode();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Called for 262144 during play: switches menuLabels to the in-game layout, where row 1
	 * resumes, and opens the menu with the slide reset. menuSelection keeps its last value.
	 * Outside play it does nothing.
	 */
	public final void leaveScene() {
		if (gameState == 4) {
			
			hasSave = true;
			
			menuLabels[0] = "";
			menuLabels[1] = "返回游戏";
			menuLabels[2] = "新游戏";
			menuLabels[3] = "载入游戏";
			menuLabels[4] = "声音设置";
			menuLabels[5] = "帮助";
			menuLabels[6] = "关于";
			menuLabels[7] = "退出";
			menuLabels[8] = "声音 关";
			
			gameState = 2;
			menuSlide = 0;
			menuSlideStep = 4;
			
			clearKeys();
		}
	}

	/**
	 * Entry from the splash: skipIntro makes the prompt and the loading screen draw without their
	 * decorations until the menu is reached.
	 */
	public final void showSoundPrompt() {
		gameState = 23;
		skipIntro = true;
	}

	/**
	 * Called from splash stage 0: loads the sounds from /res/sound.bin, sets volume 12 and reads
	 * the saved records, so record 6 is in memory before the menu checks it.
	 */
	public final void loadAudio() {
		GameUtil.loadSounds(3, "/res/sound.bin");
		GameUtil.setVolume(12);
		GameUtil.loadRecords();
	}

	/**
	 * Dispatch on gameState; a value without a case draws nothing for that frame. State 4 is the
	 * only case that updates the scene; the overlay states 7, 16, 19, 20, 22 and 28 only draw it,
	 * so play is frozen while they show. An exception from a handler is printed with the state,
	 * and the frame ends there.
	 */
	public final void drawState(Graphics graphics) {
		try {
			switch (gameState) {
			default:
				break;
				
			case 0:
				drawSplash(graphics);
				break;
				
			case 2:
				drawMainMenu(graphics);
				break;
				
			case 4:
				scene.update();
				scene.draw(graphics);
				break;
				
			case 7:
				drawStoryScreen(graphics);
				break;
				
			case 9:
			case 10:
				drawStatsScreen(graphics);
				break;
				
			case 13:
				drawGameEnd(graphics);
				break;
				
			case 14:
				drawLevelBriefing(graphics);
				break;
				
			case 15:
				drawChapterCard(graphics);
				break;
				
			case 16:
				drawTransition(graphics);
				break;
				
			case 17:
				drawLoadingScreen(graphics);
				break;
				
			case 18:
				drawStoryText(graphics);
				break;
				
			case 19:
				drawCardRequired(graphics);
				break;
				
			case 20:
				drawMissionBriefing(graphics);
				break;
				
			case 21:
				drawChapterResult(graphics);
				break;
				
			case 22:
				drawControlsHint(graphics);
				break;
				
			case 23:
				drawSoundPrompt(graphics);
				break;
				
			case 24:
				drawTitleScreen(graphics);
				break;
				
			case 25:
				drawWarningEnd(graphics);
				break;
				
			case 26:
				drawNoSaveScreen(graphics);
				break;
				
			case 28:
				drawWarning(graphics);
				break;
				
			case 29:
				drawOverwritePrompt(graphics);
				break;
				
			case 30:
				drawTextPanel(graphics);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println(new StringBuffer(
					"Exception: painting err: _state = ").
					append(gameState).append("  info = ").append(ex).toString());
		}
	}

	/**
	 * State 30: a paged text panel drawn like drawStatsScreen, but 524288 leads to the chapter
	 * result, state 21, instead of the menu.
	 */
	private void drawTextPanel(Graphics graphics) {
		if (background == null) {
			try {
				background = GameUtil.loadImage("/res/img.bin", 0);
			} catch (Exception ex) {
				System.out.println("找不到文件");
			}
		}
		
		graphics.drawImage(background, 0, 0, 0);
		GameUtil.drawPageKeys(graphics, 240, 320, 
				playerStats[0] > playerStats[1], true);
		graphics.setClip(12, 13, 215, 285);
		drawBackdrop(graphics, 320, 0x35174a, 1);
		graphics.setClip(27, 12, 186, 4);
		graphics.setColor(18432);
		graphics.fillRect(27, 13, 186, 1);
		graphics.setColor(7460390);
		graphics.fillRect(27, 13, 186, 1);
		graphics.setColor(36864);
		graphics.fillRect(27, 14, 186, 1);
		graphics.setColor(3211336);
		graphics.fillRect(27, 15, 186, 1);
		graphics.setClip(10, 30, 4, 260);
		graphics.setColor(18432);
		graphics.fillRect(10, 30, 1, 260);
		graphics.setColor(7460390);
		graphics.fillRect(11, 30, 1, 260);
		graphics.setColor(36864);
		graphics.fillRect(12, 30, 1, 260);
		graphics.setColor(3211336);
		graphics.fillRect(13, 30, 1, 260);
		graphics.setClip(27, 296, 186, 4);
		graphics.setColor(3211336);
		graphics.fillRect(27, 296, 186, 1);
		graphics.setColor(36864);
		graphics.fillRect(27, 297, 186, 1);
		graphics.setColor(7460390);
		graphics.fillRect(27, 298, 186, 1);
		graphics.setColor(18432);
		graphics.fillRect(27, 299, 186, 1);
		graphics.setClip(226, 30, 4, 260);
		graphics.setColor(18432);
		graphics.fillRect(229, 30, 1, 260);
		graphics.setColor(7460390);
		graphics.fillRect(228, 30, 1, 260);
		graphics.setColor(36864);
		graphics.fillRect(227, 30, 1, 260);
		graphics.setColor(3211336);
		graphics.fillRect(226, 30, 1, 260);
		EntityList.frameSprites.drawFrame(graphics, 8, 10, 32769);
		EntityList.frameSprites.drawFrame(graphics, 213, 10, 1);
		EntityList.frameSprites.drawFrame(graphics, 8, 282, 49153);
		EntityList.frameSprites.drawFrame(graphics, 213, 282, 16385);
		graphics.setColor(135, 112, 83);
		graphics.setClip(0, 0, 240, 320);
		boolean done = GameUtil.drawPage(graphics, dialogText, textScroll, 
				playerStats[1], playerStats[2], playerStats[3], 
				playerStats[4], 20);
		int action;
		if ((action = pollKey()) == 262144) {
			if (done) {
				textScroll = 0;
			} else {
				textScroll += playerStats[1];
			}

			clearKeys();
		} else if (action == 524288) {
			dialogText = null;
			gameState = 21;
			clearKeys();
		}

	}

	/**
	 * State 29, asked before a new game when record 6 shows a save. 262144 starts a new game at
	 * the opening story text with scores, flags and scene counters reset; 524288 goes back to the
	 * menu with the slide reset.
	 */
	private void drawOverwritePrompt(Graphics graphics) {
		if (background == null) {
			try {
				background = GameUtil.loadImage("/res/img.bin", 0);
			} catch (Exception ex) {
				System.out.println("找不到文件");
			}
		}
		
		graphics.drawImage(background, 0, 0, 0);
		GameUtil.drawChoiceKeys(graphics, 240, 320, true, true);
		graphics.setClip(12, 89, 215, 30);
		drawBackdrop(graphics, 320, 0x35174a, 1);
		graphics.setClip(27, 88, 186, 4);
		graphics.setColor(18432);
		graphics.fillRect(27, 88, 186, 1);
		graphics.setColor(7460390);
		graphics.fillRect(27, 89, 186, 1);
		graphics.setColor(36864);
		graphics.fillRect(27, 90, 186, 1);
		graphics.setColor(3211336);
		graphics.fillRect(27, 91, 186, 1);
		
		graphics.setClip(27, 118, 186, 4);
		graphics.setColor(3211336);
		graphics.fillRect(27, 118, 186, 1);
		graphics.setColor(36864);
		graphics.fillRect(27, 119, 186, 1);
		graphics.setColor(7460390);
		graphics.fillRect(27, 120, 186, 1);
		graphics.setColor(18432);
		graphics.fillRect(27, 121, 186, 1);
		EntityList.frameSprites.drawFrame(graphics, 8, 86, 32769);
		EntityList.frameSprites.drawFrame(graphics, 8, 104, 49153);
		EntityList.frameSprites.drawFrame(graphics, 213, 86, 1);
		EntityList.frameSprites.drawFrame(graphics, 213, 104, 16385);
		graphics.setClip(0, 0, 240, 320);
		GameUtil.drawText(graphics, "是否覆盖存档", 120, 98, 17, 15360, 16580429);

		int action;
		switch (action = pollKey()) {
		case 262144:
			Entity.score = 0;
			storyRank = 0;
			gameState = 18;
			dialogText = GameUtil.loadText("/res/string.bin", 4, playerStats);
			textScroll = 0;
			background = null;
			chapterIndex = 0;
			Player2.burning = false;
			Player2.stunned = false;
			Stamina.value = 0;
			if (scene != null) {
				scene.timer = 0;
				scene.hitCount = 0;
				scene.comboCount = 0;
				scene.itemCount = 0;
				scene.cardCount = 0;
				scene.bonusCount = 0;
			}
			stopScroll();
			return;
			
		case 524288:
			gameState = 2;
			menuSlide = 0;
			menuSlideStep = 4;
			break;
		default:
			break;
		}
		
		
	}

	/**
	 * State 16, a wipe around a respawn set up by startTransition. Bars close in from all four
	 * edges, 16 px vertically and 12 px horizontally per frame, and cover the 240 by 320 screen
	 * from frame 10. On frame 11 the player is put in state 35 and moved to the stored spot, then
	 * the bars open again over the next eleven frames, the last of which resumes play.
	 */
	private void drawTransition(Graphics graphics) {
		transitionPending = false;
		scene.draw(graphics);
		graphics.setClip(0, 0, 240, 320);
		
		Entity current;
		// The scene's player must be a Player2 for this cast.
		Player2 player = (Player2) (current = scene.player);
		int xDiff = 0;
		int yDiff = 0;
		if (fadeInStep >= 0) {
			fadeInStep++;
			graphics.fillRect(0, 0, 240, fadeInStep * 16);
			graphics.fillRect(0, 0, fadeInStep * 12, 320);
			graphics.fillRect(0, 320 - fadeInStep * 16, 240, fadeInStep * 16);
			graphics.fillRect(240 - fadeInStep * 12, 0, fadeInStep * 12, 320);
			if (fadeInStep > 10) {
				fadeInStep = -1;
				fadeStep = 11;
				player.setState(35);
				player.respawnAt(respawnX, respawnY, respawnFacing);
				return;
			}
		} else {
			fadeStep--;
			graphics.fillRect(0, 0, 240, fadeStep * 16);
			graphics.fillRect(0, 0, fadeStep * 12, 320);
			graphics.fillRect(0, 320 - fadeStep * 16, 240, fadeStep * 16);
			graphics.fillRect(240-fadeStep * 12, 0, fadeStep * 12, 320);
			
			if (fadeStep < 1) {
				fadeStep = 0;
				gameState = 4;
			}
		}
		
	}

	/**
	 * State 28: an ambush warning panel over the frozen scene; 16 or 524288 resumes play.
	 */
	private void drawWarning(Graphics graphics) {
		scene.draw(graphics);
		graphics.setClip(20, 161, 202, 75);
		drawBackdrop(graphics, 320, 0x35174a, 1);
		graphics.setClip(35, 160, 172, 4);
		graphics.setColor(18432);
		graphics.fillRect(35, 160, 172, 1);
		graphics.setColor(7460390);
		graphics.fillRect(35, 161, 172, 1);
		graphics.setColor(36864);
		graphics.fillRect(35, 162, 172, 1);
		graphics.setColor(3211336);
		graphics.fillRect(35, 163, 172, 1);
		graphics.setClip(18, 175, 4, 52);
		graphics.setColor(18432);
		graphics.fillRect(18, 175, 1, 52);
		graphics.setColor(7460390);
		graphics.fillRect(19, 175, 1, 52);
		graphics.setColor(36864);
		graphics.fillRect(20, 175, 1, 52);
		graphics.setColor(3211336);
		graphics.fillRect(21, 175, 1, 52);
		graphics.setClip(35, 232, 172, 4);
		graphics.setColor(3211336);
		graphics.fillRect(35, 232, 172, 1);
		graphics.setColor(36864);
		graphics.fillRect(35, 233, 172, 1);
		graphics.setColor(7460390);
		graphics.fillRect(35, 234, 172, 1);
		graphics.setColor(18432);
		graphics.fillRect(35, 235, 172, 1);
		graphics.setClip(220, 175, 4, 52);
		graphics.setColor(18432);
		graphics.fillRect(223, 175, 1, 52);
		graphics.setColor(7460390);
		graphics.fillRect(222, 175, 1, 52);
		graphics.setColor(36864);
		graphics.fillRect(221, 175, 1, 52);
		graphics.setColor(3211336);
		graphics.fillRect(220, 175, 1, 52);
		EntityList.frameSprites.drawFrame(graphics, 16, 158, 32769);
		EntityList.frameSprites.drawFrame(graphics, 207, 158, 1);
		EntityList.frameSprites.drawFrame(graphics, 16, 218, 49153);
		EntityList.frameSprites.drawFrame(graphics, 207, 218, 16385);
		Game.prepare(33, 0);
		Game game;
		(game = Game.get(33)).draw(graphics, 120, 
				160, 0, 0, 0);
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(16580429);
		GameUtil.drawText(graphics, "注意，有埋伏", 120, 191, 17, 15360, 16580429);
		
		int action;
		if ((action = pollKey()) == 16 || action == 524288) {
			gameState = 4;
		}
	}

	/**
	 * State 13, reached from the chapter result when Player3.stage is 4. Confirm clears hasSave
	 * and rewrites menuLabels to the start layout, so the menu offers a new game again.
	 */
	private void drawGameEnd(Graphics graphics) {
		if (background == null) {
			try {
				background = GameUtil.loadImage("/res/img.bin", 0);
			} catch (Exception ex) {
				System.out.println("找不到文件");
			}
		}
		
		graphics.drawImage(background, 0, 0, 0);
		graphics.setClip(12, 61, 215, 45);
		drawBackdrop(graphics, 320, 0x35174a, 1);
		graphics.setClip(27, 60, 186, 4);
		graphics.setColor(18432);
		graphics.fillRect(27, 60, 186, 1);
		graphics.setColor(7460390);
		graphics.fillRect(27, 61, 186, 1);
		graphics.setColor(36864);
		graphics.fillRect(27, 62, 186, 1);
		graphics.setColor(3211336);
		graphics.fillRect(27, 63, 186, 1);
		
		graphics.setClip(10, 78, 4, 15);
		graphics.setColor(18432);
		graphics.fillRect(10, 78, 1, 15);
		graphics.setColor(7460390);
		graphics.fillRect(11, 78, 1, 15);
		graphics.setColor(36864);
		graphics.fillRect(12, 78, 1, 15);
		graphics.setColor(3211336);
		graphics.fillRect(13, 78, 1, 15);
		
		graphics.setClip(27, 104, 186, 4);
		graphics.setColor(3211336);
		graphics.fillRect(27, 104, 186, 1);
		graphics.setColor(36864);
		graphics.fillRect(27, 105, 186, 1);
		graphics.setColor(7460390);
		graphics.fillRect(27, 106, 186, 1);
		graphics.setColor(18432);
		graphics.fillRect(27, 107, 186, 1);
		
		graphics.setClip(226, 78, 4, 15);
		graphics.setColor(18432);
		graphics.fillRect(229, 78, 1, 15);
		graphics.setColor(7460390);
		graphics.fillRect(228, 78, 1, 15);
		graphics.setColor(36864);
		graphics.fillRect(227, 78, 1, 15);
		graphics.setColor(3211336);
		graphics.fillRect(226, 78, 1, 15);
		EntityList.frameSprites.drawFrame(graphics, 8, 58, 32769);
		EntityList.frameSprites.drawFrame(graphics, 8, 90, 49153);
		EntityList.frameSprites.drawFrame(graphics, 213, 58, 1);
		EntityList.frameSprites.drawFrame(graphics, 213, 90, 16385);
		graphics.setClip(0, 0, 240, 320);
		GameUtil.drawText(graphics, "祝您愉快", 120, 86, 17, 15360, 16580429);
		GameUtil.drawText(graphics, "游戏结束", 120, 70, 17, 15360, 16580429);
		GameUtil.drawText(graphics, "按5键返回", 120, 318, 33, 15360, 16580429);
		
		int action;
		if ((action = pollKey()) == 16 || action == 524288) {
			hasSave = false;
			menuLabels[0] = "返回游戏";
			menuLabels[1] = "新游戏";
			menuLabels[2] = "载入游戏";
			menuLabels[3] = "声音设置";
			menuLabels[4] = "返回游戏";
			menuLabels[5] = "帮助";
			menuLabels[6] = "关于";
			menuLabels[7] = "退出";
			menuLabels[8] = "声音 关";
			
			gameState = 2;
			menuSlide = 0;
			menuSlideStep = 4;
		}
	}

	/**
	 * State 26, shown when loading finds no save; only 524288 returns to the menu.
	 */
	private void drawNoSaveScreen(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		GameUtil.drawPageKeys(graphics, 240, 320, false, true);
		graphics.setClip(12, 61, 215, 45);
		drawBackdrop(graphics, 320, 0x35174a, 1);
		graphics.setClip(27, 60, 186, 4);
		graphics.setColor(18432);
		graphics.fillRect(27, 60, 186, 1);
		graphics.setColor(7460390);
		graphics.fillRect(27, 61, 186, 1);
		graphics.setColor(36864);
		graphics.fillRect(27, 62, 186, 1);
		graphics.setColor(3211336);
		graphics.fillRect(27, 63, 186, 1);
		
		graphics.setClip(10, 78, 4, 15);
		graphics.setColor(18432);
		graphics.fillRect(10, 78, 1, 15);
		graphics.setColor(7460390);
		graphics.fillRect(11, 78, 1, 15);
		graphics.setColor(36864);
		graphics.fillRect(12, 78, 1, 15);
		graphics.setColor(3211336);
		graphics.fillRect(13, 78, 1, 15);
		
		graphics.setClip(27, 104, 186, 4);
		graphics.setColor(3211336);
		graphics.fillRect(27, 104, 186, 1);
		graphics.setColor(36864);
		graphics.fillRect(27, 105, 186, 1);
		graphics.setColor(7460390);
		graphics.fillRect(27, 106, 186, 1);
		graphics.setColor(18432);
		graphics.fillRect(27, 107, 186, 1);
		
		graphics.setClip(226, 78, 4, 15);
		graphics.setColor(18432);
		graphics.fillRect(229, 78, 1, 15);
		graphics.setColor(7460390);
		graphics.fillRect(228, 78, 1, 15);
		graphics.setColor(36864);
		graphics.fillRect(227, 78, 1, 15);
		graphics.setColor(3211336);
		graphics.fillRect(226, 78, 1, 15);
		EntityList.frameSprites.drawFrame(graphics, 8, 58, 32769);
		EntityList.frameSprites.drawFrame(graphics, 8, 90, 49153);
		EntityList.frameSprites.drawFrame(graphics, 213, 58, 1);
		EntityList.frameSprites.drawFrame(graphics, 213, 90, 16385);
		graphics.setClip(0, 0, 240, 320);
		GameUtil.drawText(graphics, "请返回", 120, 86, 17, 15360, 16580429);
		GameUtil.drawText(graphics, "你还没有存档，", 120, 70, 17, 15360, 16580429);
		
		int action;
		if ((action = pollKey()) == 524288) {
			gameState = 2;
			menuSlide = 0;
			menuSlideStep = 4;
			return;
		}
	}

	/**
	 * State 25, the revive prompt after the taunt screen. 16 revives: when record 2 or 4 is set, a
	 * new player is spawned at those values times 16 (12 and 5 give 192 and 80) and play resumes;
	 * when both are zero, entity 0 is revived and the chapter starts again from its card. 524288
	 * gives up and returns to a start-layout menu.
	 */
	private void drawWarningEnd(Graphics graphics) {
		// Stamina is zeroed on each frame this screen shows.
		Stamina.value = 0;
		
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		
		if (GameMIDlet.ticks % 5 == 1) {
			EntityList.frameSprites.drawFrame(graphics, 222, 302 + GameMIDlet.ticks % 5, 2);
		} else {
			EntityList.frameSprites.drawFrame(graphics, 222, 302, 2);
		}
		
		graphics.setClip(12, 89, 215, 30);
		drawBackdrop(graphics, 320, 0x35174a, 1);
		graphics.setClip(27, 88, 186, 4);
		graphics.setColor(18432);
		graphics.fillRect(27, 88, 186, 1);
		graphics.setColor(7460390);
		graphics.fillRect(27, 89, 186, 1);
		graphics.setColor(36864);
		graphics.fillRect(27, 90, 186, 1);
		graphics.setColor(3211336);
		graphics.fillRect(27, 91, 186, 1);
		
		graphics.setClip(27, 118, 186, 4);
		graphics.setColor(3211336);
		graphics.fillRect(27, 118, 186, 1);
		graphics.setColor(36864);
		graphics.fillRect(27, 119, 186, 1);
		graphics.setColor(7460390);
		graphics.fillRect(27, 120, 186, 1);
		graphics.setColor(18432);
		graphics.fillRect(27, 121, 186, 1);
		EntityList.frameSprites.drawFrame(graphics, 8, 86, 32769);
		EntityList.frameSprites.drawFrame(graphics, 8, 104, 49153);
		EntityList.frameSprites.drawFrame(graphics, 213, 86, 1);
		EntityList.frameSprites.drawFrame(graphics, 213, 104, 16385);
		graphics.setClip(0, 0, 240, 320);
		GameUtil.drawText(graphics, "按5键复活", 120, 98, 17, 15360, 16580429);
		
		int action;
		if ((action = pollKey()) == 16) {
			if (GameUtil.getRecord(2) != 0 || GameUtil.getRecord(4) != 0) {
				Entity current;
				(current = scene.player).remove();
				Entity next = scene.spawnPlayer(-1, 0);
				scene.player = next;
				Player2 player = (Player2) next;
				resetPlayerState();
				
				for (int i = 0; i < EntityList.switchFlags.length; i++) {
					EntityList.switchFlags[i] = false;
				}
				
				player.respawnAt(GameUtil.getRecord(2) * 16, GameUtil.getRecord(4) * 16, 0);
				// Chapter 7 also removes each of the three clone entities still recorded, by its
				// index into EntityList.entities, and zeroes the index so the next revive skips
				// it.
				if (chapterIndex == 7) {
					Player3.stage = 2;
					if (Player3.cloneLeft != 0) {
						EntityList.entities[Player3.cloneLeft].remove();
						Player3.cloneLeft = 0;
					}
					
					if (Player3.cloneMid != 0) {
						EntityList.entities[Player3.cloneMid].remove();
						Player3.cloneMid = 0;
					}
					
					if (Player3.cloneRight != 0) {
						EntityList.entities[Player3.cloneRight].remove();
						Player3.cloneRight = 0;
					}
				}
				if (chapterIndex == 4) {
					Player3.stage = 1;
				}
				gameState = 4;
				return;
			}

			if (!EntityList.entities[0].alive) {
				EntityList.entities[0].alive = true;
			}
			
			resetPlayerState();
			for (int i = 0; i < EntityList.switchFlags.length; i++) {
				EntityList.switchFlags[i] = false;
			}
			if (chapterIndex == 4) {
				Player3.stage = 1;
			}
			// Without a respawn point the chapter card is shown again at the same index, since
			// advancePending is not set here.
			gameState = 15;
			return;
		} else if (action == 524288) {
			hasSave = false;
			menuLabels[0] = "返回游戏";
			menuLabels[1] = "新游戏";
			menuLabels[2] = "载入游戏";
			menuLabels[3] = "声音设置";
			menuLabels[4] = "返回游戏";
			menuLabels[5] = "帮助";
			menuLabels[6] = "关于";
			menuLabels[7] = "退出";
			menuLabels[8] = "声音 关";
			
			gameState = 2;
			scene.timer = 0;
			resetPlayerState();
			menuSlide = 0;
			menuSlideStep = 4;
			return;
		}
	}

	/**
	 * Title screen. On confirm, openStartMenu ends in state 2, so this leads to the main menu; the
	 * 17 set just above does not last past this call.
	 */
	private void drawTitleScreen(Graphics graphics) {
		if (background == null) {
			try {
				background = GameUtil.loadImage("/res/img.bin", 0);
			} catch (Exception ex) {
				System.out.println("找不到文件");
			}
		}
		
		if (logoImage == null) {
			try {
				logoImage = GameUtil.loadImage("/res/img.bin", 2);
			} catch (Exception ex) {
				System.out.println("找不到文件");
			}
		}
		
		graphics.drawImage(background, 0, 0, 0);
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(16776960);
		graphics.fillRect(0, 149, 240, 3);
		graphics.fillRect(0, 205, 240, 3);
		graphics.setColor(13559758);
		graphics.fillRect(0, 152, 240, 3);
		graphics.setColor(12544);
		graphics.fillRect(0, 202, 240, 3);
		graphics.setClip(0, 155, 240, 47);
		graphics.setColor(65382);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(logoImage, 120, 83, 17);
		graphics.drawImage(subtitleImage, 120, 187, 17);
		
		if (GameMIDlet.ticks % 5 == 0 ||
				GameMIDlet.ticks % 5 == 1 ||
				GameMIDlet.ticks % 5 == 2) {
			GameUtil.drawText(graphics, "[DemoUser分享]按5键开始", 
					120, 315, 33, 15360, 16580429);
		}
		
		int action;
		if ((action = pollKey()) == 16 || action == 524288) {
			// Confirm stops the sound started by the sound prompt and releases the subtitle image.
			GameUtil.stopSound();
			subtitleImage = null;
			loadingDots = 6;
			EntityList.loadProgress = 0;
			gameState = 17;
			openStartMenu();
		}
	}

	/**
	 * State 22: a hint panel over the frozen scene with one of two texts chosen by useArrowKeys;
	 * with useArrowKeys set, only chapters 0 and 2 have text. 16 or 524288 resumes play.
	 */
	private void drawControlsHint(Graphics graphics) {
		scene.draw(graphics);
		
		graphics.setClip(20, 161, 202, 75);
		drawBackdrop(graphics, 320, 0x35174a, 1);
		
		graphics.setClip(35, 160, 172, 4);
		graphics.setColor(18432);
		graphics.fillRect(35, 160, 172, 1);
		graphics.setColor(7460390);
		graphics.fillRect(35, 161, 172, 1);
		graphics.setColor(36864);
		graphics.fillRect(35, 162, 172, 1);
		graphics.setColor(3211336);
		graphics.fillRect(35, 163, 172, 1);
		
		graphics.setClip(18, 175, 4, 52);
		graphics.setColor(18432);
		graphics.fillRect(18, 175, 1, 52);
		graphics.setColor(7460390);
		graphics.fillRect(19, 175, 1, 52);
		graphics.setColor(36864);
		graphics.fillRect(20, 175, 1, 52);
		graphics.setColor(3211336);
		graphics.fillRect(21, 175, 1, 52);
		
		graphics.setClip(35, 232, 172, 4);
		graphics.setColor(3211336);
		graphics.fillRect(35, 232, 172, 1);
		graphics.setColor(36864);
		graphics.fillRect(35, 233, 172, 1);
		graphics.setColor(7460390);
		graphics.fillRect(35, 234, 172, 1);
		graphics.setColor(18432);
		graphics.fillRect(35, 235, 172, 1);
		
		graphics.setClip(220, 175, 4, 52);
		graphics.setColor(18432);
		graphics.fillRect(223, 175, 1, 52);
		graphics.setColor(7460390);
		graphics.fillRect(222, 175, 1, 52);
		graphics.setColor(36864);
		graphics.fillRect(221, 175, 1, 52);
		graphics.setColor(3211336);
		graphics.fillRect(220, 175, 1, 52);
		
		EntityList.frameSprites.drawFrame(graphics, 16, 158, 32769);
		EntityList.frameSprites.drawFrame(graphics, 207, 158, 1);
		EntityList.frameSprites.drawFrame(graphics, 16, 218, 49153);
		EntityList.frameSprites.drawFrame(graphics, 207, 218, 16385);
		Game.prepare(33, 0);
		Game game;
		(game = Game.get(33)).draw(graphics, 
				120, 160, 0, 0, 0);
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(16580429);
		
		if (useArrowKeys) {
			if (chapterIndex == 0) {
				graphics.setClip(20, 161, 202, 75);
				GameUtil.drawText(graphics, "按方向键上键操作机器,", 36, 167 - textOffset, 
						0, 15360, 16580429);
				GameUtil.drawText(graphics, "将打开下方的门，从下方", 36, 
						183 - textOffset, 0, 15360, 16580429);
				GameUtil.drawText(graphics, "打开的门过关！！", 36, 
						199 - textOffset, 0, 15360, 16580429);
				GameUtil.drawText(graphics, "", 36, 
						217 - textOffset, 0, 15360, 16580429);
		    } else if (chapterIndex == 2) {
		    	graphics.setClip(20, 161, 202, 75);
				GameUtil.drawText(graphics, "按方向键上键操作机器,", 36, 167 - textOffset, 
						0, 15360, 16580429);
				GameUtil.drawText(graphics, "将打开旁边的门，从旁边", 36, 
						183 - textOffset, 0, 15360, 16580429);
				GameUtil.drawText(graphics, "打开的门传送！！", 36, 
						199 - textOffset, 0, 15360, 16580429);
				GameUtil.drawText(graphics, "", 36, 
						217 - textOffset, 0, 15360, 16580429);
		    }
		} else {
			graphics.setClip(20, 161, 202, 75);
		    GameUtil.drawText(graphics, "按住“0”号键蓄力攻击,", 36, 167 - textOffset, 
			    0, 15360, 16580429);
		    GameUtil.drawText(graphics, "攻击力将加强", 36, 
			    183 - textOffset, 0, 15360, 16580429);

		}

		int action;
		if ((action = pollKey()) == 16 || action == 524288) {
			gameState = 4;
		}
	}

	/**
	 * State 21: shows the points of the chapter just played, the running total and a rating chosen
	 * by storyRank (0 to 3 each have a line, higher values the last one), plus a preview of the
	 * player. Confirm records the total as lastScore and then either saves progress and shows the
	 * next card, or ends the game when Player3.stage is 4.
	 */
	private void drawChapterResult(Graphics graphics) {
		if (background == null) {
			try {
				background = GameUtil.loadImage("/res/img.bin", 0);
			} catch (Exception ex) {
				System.out.println("找不到文件");
			}
		}
		
		graphics.drawImage(background, 0, 0, 0);
		if (logoImage == null) {
			try {
				logoImage = GameUtil.loadImage("/res/img.bin", 2);
			} catch (Exception ex) {
				System.out.println("找不到文件");
			}
		}
		
		graphics.setClip(12, 13, 215, 280);
		drawBackdrop(graphics, 320, 0x35174a, 1);
		
		graphics.setClip(27, 12, 186, 4);
		graphics.setColor(18432);
		graphics.fillRect(27, 13, 186, 1);
		graphics.setColor(7460390);
		graphics.fillRect(27, 13, 186, 1);
		graphics.setColor(36864);
		graphics.fillRect(27, 14, 186, 1);
		graphics.setColor(3211336);
		graphics.fillRect(27, 15, 186, 1);
		
		graphics.setClip(10, 30, 4, 260);
		graphics.setColor(18432);
		graphics.fillRect(10, 30, 1, 260);
		graphics.setColor(7460390);
		graphics.fillRect(11, 30, 1, 260);
		graphics.setColor(36864);
		graphics.fillRect(12, 30, 1, 260);
		graphics.setColor(3211336);
		graphics.fillRect(13, 30, 1, 260);
		
		graphics.setClip(27, 291, 186, 4);
		graphics.setColor(3211336);
		graphics.fillRect(27, 291, 186, 1);
		graphics.setColor(36864);
		graphics.fillRect(27, 292, 186, 1);
		graphics.setColor(7460390);
		graphics.fillRect(27, 293, 186, 1);
		graphics.setColor(18432);
		graphics.fillRect(27, 294, 186, 1);
		
		graphics.setClip(226, 30, 4, 260);
		graphics.setColor(18432);
		graphics.fillRect(229, 30, 1, 260);
		graphics.setColor(7460390);
		graphics.fillRect(228, 30, 1, 260);
		graphics.setColor(36864);
		graphics.fillRect(227, 30, 1, 260);
		graphics.setColor(3211336);
		graphics.fillRect(226, 30, 1, 260);
		EntityList.frameSprites.drawFrame(graphics, 8, 10, 32769);
		EntityList.frameSprites.drawFrame(graphics, 213, 10, 1);
		EntityList.frameSprites.drawFrame(graphics, 8, 277, 49153);
		EntityList.frameSprites.drawFrame(graphics, 213, 277, 16385);
		graphics.setClip(0, 0, 240, 320);
		GameUtil.drawText(graphics, new StringBuffer("第 ").append(
				chapterIndex + 1).append(" 章").toString(), 
				120, 30, 17, 15360, 16580429);
		GameUtil.drawText(graphics, "累积得分", 60, 92, 17, 15360, 16580429);
		// Anchor 24 is TOP | RIGHT, so the score ends near x = 180; the length / 2 term moves it
		// left one pixel per two digits, so 1234 ends at 178.
		GameUtil.drawText(graphics, String.valueOf(Entity.score), 
				180 - String.valueOf(Entity.score).length() / 2, 92, 24, 15360, 16580429);
		GameUtil.drawText(graphics, "过关评价", 60, 118, 17, 15360, 16580429);
		
		if (storyRank == 0) {
			GameUtil.drawText(graphics, "资深的忍术大师", 120, 144, 17, 15360, 16580429);
		} else if (storyRank == 1) {
			GameUtil.drawText(graphics, "冷静的武者", 120, 144, 17, 15360, 16580429);
		} else if (storyRank == 2) {
			GameUtil.drawText(graphics, "果断的忍者", 120, 144, 17, 15360, 16580429);
		} else if (storyRank == 3) {
			GameUtil.drawText(graphics, "轻率的冒险者", 120, 144, 17, 15360, 16580429);
		} else {
			GameUtil.drawText(graphics, "无畏的小白", 120, 144, 17, 15360, 16580429);
		}
		
		GameUtil.drawText(graphics, "本关分数", 60, 66, 17, 15360, 16580429);
		// The chapter's points are the total minus the total at the previous confirm; the x
		// position uses the length of the total, not of this value.
		GameUtil.drawText(graphics, String.valueOf(Entity.score - lastScore), 
				180 - String.valueOf(Entity.score).length() / 2, 66, 24, 
				15360, 16580429);
		
		Entity current;
		Entity entity;
		(entity = (Player2) (current = scene.player)).beginPreview();
		entity.drawAt(graphics, 0, 0);
		entity.endPreview();
		GameUtil.drawText(graphics, "按5键返回", 120, 318, 33, 15360, 16580429);
		
		int action;
		if ((action = pollKey()) == 16 || action == 524288) {
			lastScore = Entity.score;
			// Each case from 0 to 6 stores chapterIndex + 1 in record 0 and the total in record 6,
			// saves, then zeroes records 2 and 4. Chapter 7 has no case, so it moves to the card
			// with no record written.
			if (Player3.stage != 4) {
				gameState = 15;
				switch (chapterIndex) {
				case 0:
					GameUtil.setRecord(0, 1);
					GameUtil.setRecord(6, Entity.score);
					GameUtil.saveRecords();
					GameUtil.setRecord(2, 0);
					GameUtil.setRecord(4, 0);
					break;
					
				case 1:
					GameUtil.setRecord(0, 2);
					GameUtil.setRecord(6, Entity.score);
					GameUtil.saveRecords();
					GameUtil.setRecord(2, 0);
					GameUtil.setRecord(4, 0);
					break;
					
				case 2:
					GameUtil.setRecord(0, 3);
					GameUtil.setRecord(6, Entity.score);
					GameUtil.saveRecords();
					GameUtil.setRecord(2, 0);
					GameUtil.setRecord(4, 0);
					break;
					
				case 3:
					GameUtil.setRecord(0, 4);
					GameUtil.setRecord(6, Entity.score);
					GameUtil.saveRecords();
					GameUtil.setRecord(2, 0);
					GameUtil.setRecord(4, 0);
					break;
					
				case 4:
					GameUtil.setRecord(0, 5);
					GameUtil.setRecord(6, Entity.score);
					GameUtil.saveRecords();
					GameUtil.setRecord(2, 0);
					GameUtil.setRecord(4, 0);
					break;
					
				case 5:
					GameUtil.setRecord(0, 6);
					GameUtil.setRecord(6, Entity.score);
					GameUtil.saveRecords();
					GameUtil.setRecord(2, 0);
					GameUtil.setRecord(4, 0);
					break;
					
				case 6:
					GameUtil.setRecord(0, 7);
					GameUtil.setRecord(6, Entity.score);
					GameUtil.saveRecords();
					GameUtil.setRecord(2, 0);
					GameUtil.setRecord(4, 0);
				}
			} else {
				Player3.stage = 0;
				gameState = 13;
			}
		}

	}

	/**
	 * State 20: dialogue over the frozen scene, drawn when Player3.stage is 1 or 2, or 6 once
	 * Player3.health is 0 or less; in any other case only the scene is drawn and confirm just
	 * scrolls. Confirm advances lines as in drawLevelBriefing, and in chapter 4 the dialogue ends
	 * once dialogueIndex reaches 5.
	 */
	private void drawMissionBriefing(Graphics graphics) {
		scene.draw(graphics);
		boolean z1 = false;
		if(Player3.stage == 6 && Player3.health <= 0) {
			graphics.setClip(20, 161, 202, 81);
			drawBackdrop(graphics, 320, 0x35174a, 1);
			graphics.setColor(7536822);
			graphics.fillRect(39, 166, 66, 16);
			graphics.setColor(0);
			graphics.fillRect(39, 166, 1, 1);
			graphics.fillRect(104, 166, 1, 1);
			graphics.fillRect(39, 181, 1, 1);
			graphics.fillRect(104, 181, 1, 1);
			graphics.setClip(35, 160, 172, 4);
			graphics.setColor(18432);
			graphics.fillRect(35, 160, 172, 1);
			graphics.setColor(7460390);
			graphics.fillRect(35, 161, 172, 1);
			graphics.setColor(36864);
			graphics.fillRect(35, 162, 172, 1);
			graphics.setColor(3211336);
			graphics.fillRect(35, 163, 172, 1);
			graphics.setClip(18, 175, 4, 52);
			graphics.setColor(18432);
			graphics.fillRect(18, 175, 1, 52);
			graphics.setColor(7460390);
			graphics.fillRect(19, 175, 1, 52);
			graphics.setColor(36864);
			graphics.fillRect(20, 175, 1, 52);
			graphics.setColor(3211336);
			graphics.fillRect(21, 175, 1, 52);
			graphics.setClip(35, 238, 172, 4);
			graphics.setColor(3211336);
			graphics.fillRect(35, 238, 172, 1);
			graphics.setColor(36864);
			graphics.fillRect(35, 239, 172, 1);
			graphics.setColor(7460390);
			graphics.fillRect(35, 240, 172, 1);
			graphics.setColor(18432);
			graphics.fillRect(35, 241, 172, 1);
			graphics.setClip(220, 175, 4, 52);
			graphics.setColor(18432);
			graphics.fillRect(223, 175, 1, 52);
			graphics.setColor(7460390);
			graphics.fillRect(222, 175, 1, 52);
			graphics.setColor(36864);
			graphics.fillRect(221, 175, 1, 52);
			graphics.setColor(3211336);
			graphics.fillRect(220, 175, 1, 52);
			EntityList.frameSprites.drawFrame(graphics, 16, 158, 32769);
			EntityList.frameSprites.drawFrame(graphics, 207, 158, 1);
			EntityList.frameSprites.drawFrame(graphics, 16, 224, 49153);
			EntityList.frameSprites.drawFrame(graphics, 207, 224, 16385);
			EntityList.frameSprites.drawFrame(graphics, 189, 221, 17);
			graphics.setClip(0, 0, 240, 320);
			if (GameMIDlet.ticks % 5 == 0 ||
					GameMIDlet.ticks % 5 == 1 || 
					GameMIDlet.ticks % 5 == 2) {
				GameUtil.drawText(graphics, "按5键继续", 120, 318, 33, 
						15360, 16580429);
			}
			graphics.setClip(20, 161, 202, 75);
			int offsetX = 0;
			int offsetY = 0;
			int offsetLine = 0;
			int lineHeight = graphics.getFont().getHeight() + 2;
			GameUtil.drawText(graphics, speakerName, 31, 167, 20, 15360, 16580429);
			z1 = GameUtil.drawScrollText(graphics, dialogueBody, dialogueScroll, 2, 25, 
					167 + lineHeight, 150, lineHeight, true, 
					15360, 16580429);
			if (speakerName.compareTo("多纳泰罗") == 0) {
				Game.prepare(33, 0);
				Game game;
				(game = Game.get(33)).draw(graphics, 60, 160, 
						portraitId, 0, 0);
				EntityList.frameSprites.drawFrame(graphics, 74, 153, 13);
			}
			if (speakerName.compareTo("斯雷德") == 0) {
				EntityList.villainSprite.drawFrame(graphics, 132, 83, 0);
				EntityList.frameSprites.drawFrame(graphics, 166, 153, 32781);
			}
		}
		if (Player3.stage == 1) {
			graphics.setClip(20, 161, 202, 81);
			drawBackdrop(graphics, 320, 0x35174a, 1);
			graphics.setColor(7536822);
			graphics.fillRect(39, 166, 66, 16);
			graphics.setColor(0);
			graphics.fillRect(39, 166, 1, 1);
			graphics.fillRect(104, 166, 1, 1);
			graphics.fillRect(39, 181, 1, 1);
			graphics.fillRect(104, 181, 1, 1);
			graphics.setClip(35, 160, 172, 4);
			graphics.setColor(18432);
			graphics.fillRect(35, 160, 172, 1);
			graphics.setColor(7460390);
			graphics.fillRect(35, 161, 172, 1);
			graphics.setColor(36864);
			graphics.fillRect(35, 162, 172, 1);
			graphics.setColor(3211336);
			graphics.fillRect(35, 163, 172, 1);
			graphics.setClip(18, 175, 4, 52);
			graphics.setColor(18432);
			graphics.fillRect(18, 175, 1, 52);
			graphics.setColor(7460390);
			graphics.fillRect(19, 175, 1, 52);
			graphics.setColor(36864);
			graphics.fillRect(20, 175, 1, 52);
			graphics.setColor(3211336);
			graphics.fillRect(21, 175, 1, 52);
			graphics.setClip(35, 238, 172, 4);
			graphics.setColor(3211336);
			graphics.fillRect(35, 238, 172, 1);
			graphics.setColor(36864);
			graphics.fillRect(35, 239, 172, 1);
			graphics.setColor(7460390);
			graphics.fillRect(35, 240, 172, 1);
			graphics.setColor(18432);
			graphics.fillRect(35, 241, 172, 1);
			graphics.setClip(220, 175, 4, 52);
			graphics.setColor(18432);
			graphics.fillRect(223, 175, 1, 52);
			graphics.setColor(7460390);
			graphics.fillRect(222, 175, 1, 52);
			graphics.setColor(36864);
			graphics.fillRect(221, 175, 1, 52);
			graphics.setColor(3211336);
			graphics.fillRect(220, 175, 1, 52);
			EntityList.frameSprites.drawFrame(graphics, 16, 158, 32769);
			EntityList.frameSprites.drawFrame(graphics, 207, 158, 1);
			EntityList.frameSprites.drawFrame(graphics, 16, 224, 49153);
			EntityList.frameSprites.drawFrame(graphics, 207, 224, 16385);
			EntityList.frameSprites.drawFrame(graphics, 189, 221, 17);
			graphics.setClip(0, 0, 240, 320);
			if (GameMIDlet.ticks % 5 == 0 ||
					GameMIDlet.ticks % 5 == 1 || 
					GameMIDlet.ticks % 5 == 2) {
				GameUtil.drawText(graphics, "按5键继续", 120, 318, 33, 
						15360, 16580429);
			}
			graphics.setClip(20, 161, 202, 75);
			int lineHeight = graphics.getFont().getHeight() + 2;
			GameUtil.drawText(graphics, speakerName, 31, 167, 20, 15360, 16580429);
			z1 = GameUtil.drawScrollText(graphics, dialogueBody, dialogueScroll, 2, 25, 
					167 + lineHeight, 150, lineHeight, true, 
					15360, 16580429);
			if (speakerName.compareTo("多纳泰罗") == 0) {
				Game.prepare(33, 0);
				Game game;
				(game = Game.get(33)).draw(graphics, 60, 160, 
						portraitId, 0, 0);
				EntityList.frameSprites.drawFrame(graphics, 74, 153, 13);
			}
			if (speakerName.compareTo("斯雷德") == 0) {
				EntityList.villainSprite.drawFrame(graphics, 132, 83, 0);
				EntityList.frameSprites.drawFrame(graphics, 166, 153, 32781);
			}
		}
		if (Player3.stage == 2) {
			graphics.setClip(20, 161, 202, 81);
			drawBackdrop(graphics, 320, 0x35174a, 1);
			graphics.setColor(7536822);
			graphics.fillRect(39, 166, 66, 16);
			graphics.setColor(0);
			graphics.fillRect(39, 166, 1, 1);
			graphics.fillRect(104, 166, 1, 1);
			graphics.fillRect(39, 181, 1, 1);
			graphics.fillRect(104, 181, 1, 1);
			graphics.setClip(35, 160, 172, 4);
			graphics.setColor(18432);
			graphics.fillRect(35, 160, 172, 1);
			graphics.setColor(7460390);
			graphics.fillRect(35, 161, 172, 1);
			graphics.setColor(36864);
			graphics.fillRect(35, 162, 172, 1);
			graphics.setColor(3211336);
			graphics.fillRect(35, 163, 172, 1);
			graphics.setClip(18, 175, 4, 52);
			graphics.setColor(18432);
			graphics.fillRect(18, 175, 1, 52);
			graphics.setColor(7460390);
			graphics.fillRect(19, 175, 1, 52);
			graphics.setColor(36864);
			graphics.fillRect(20, 175, 1, 52);
			graphics.setColor(3211336);
			graphics.fillRect(21, 175, 1, 52);
			graphics.setClip(35, 238, 172, 4);
			graphics.setColor(3211336);
			graphics.fillRect(35, 238, 172, 1);
			graphics.setColor(36864);
			graphics.fillRect(35, 239, 172, 1);
			graphics.setColor(7460390);
			graphics.fillRect(35, 240, 172, 1);
			graphics.setColor(18432);
			graphics.fillRect(35, 241, 172, 1);
			graphics.setClip(220, 175, 4, 52);
			graphics.setColor(18432);
			graphics.fillRect(223, 175, 1, 52);
			graphics.setColor(7460390);
			graphics.fillRect(222, 175, 1, 52);
			graphics.setColor(36864);
			graphics.fillRect(221, 175, 1, 52);
			graphics.setColor(3211336);
			graphics.fillRect(220, 175, 1, 52);
			EntityList.frameSprites.drawFrame(graphics, 16, 158, 32769);
			EntityList.frameSprites.drawFrame(graphics, 207, 158, 1);
			EntityList.frameSprites.drawFrame(graphics, 16, 224, 49153);
			EntityList.frameSprites.drawFrame(graphics, 207, 224, 16385);
			EntityList.frameSprites.drawFrame(graphics, 189, 221, 17);
			graphics.setClip(0, 0, 240, 320);
			if (GameMIDlet.ticks % 5 == 0 ||
					GameMIDlet.ticks % 5 == 1 || 
					GameMIDlet.ticks % 5 == 2) {
				GameUtil.drawText(graphics, "按5键继续", 120, 318, 33, 
						15360, 16580429);
			}
			graphics.setClip(20, 161, 202, 75);
			int lineHeight = graphics.getFont().getHeight() + 2;
			GameUtil.drawText(graphics, speakerName, 31, 167, 20, 15360, 16580429);
			z1 = GameUtil.drawScrollText(graphics, dialogueBody, dialogueScroll, 
					2, 25, 167 + lineHeight, 150, lineHeight, true, 
					15360, 16580429);
			if (speakerName.compareTo("多纳泰罗") == 0) {
				Game.prepare(33, 0);
				Game game;
				(game = Game.get(33)).draw(graphics, 60, 160, 
						portraitId, 0, 0);
				EntityList.frameSprites.drawFrame(graphics, 74, 153, 13);
			}
			if (speakerName.compareTo("斯雷德") == 0) {
				EntityList.villainSprite.drawFrame(graphics, 132, 83, 0);
				EntityList.frameSprites.drawFrame(graphics, 166, 153, 32781);
			}
		}
		int action;
		if ((action = pollKey()) == 16 || action == 524288) {
			if (z1) {
				dialogueScroll = 0;
				dialogueIndex++;
				currentDialogueLine = GameUtil.getLine(dialogueList, 
						dialogueIndex);
				if (chapterIndex != 4) {
					if(currentDialogueLine != null) {
						speakerName = GameUtil.getSpeaker(currentDialogueLine);
						portraitId = GameUtil.getPortrait(currentDialogueLine);
						dialogueBody = GameUtil.getBody(currentDialogueLine);
						return;
					}
				} else if(dialogueIndex < 5 && currentDialogueLine != null) {
					speakerName = GameUtil.getSpeaker(currentDialogueLine);
					portraitId = GameUtil.getPortrait(currentDialogueLine);
					dialogueBody = GameUtil.getBody(currentDialogueLine);
					return;
				}
				
				// After the last line play resumes and Player3.stage moves on. The checks run in
				// the order 6, 1, 2, so 1 becomes 6 without also becoming 3 on the same pass, 6
				// becomes 3 and 2 becomes 4.
				dialogueList = null;
				currentDialogueLine = null;
				speakerName = null;
				dialogueBody = null;
				EntityList.loadProgress = 0;
				gameState = 4;
				if (Player3.stage == 6) {
					Player3.stage = 3;
				}
				if (Player3.stage == 1) {
					Player3.stage = 6;
				}
				if (Player3.stage == 2) {
					Player3.stage = 4;
					return;
				}
			} else {
				dialogueScroll += 2;
			}
		}
	}

	/**
	 * State 19: a notice that a card is needed, over the frozen scene; 16 or 524288 resumes play.
	 */
	private void drawCardRequired(Graphics graphics) {
		scene.draw(graphics);
		graphics.setClip(20, 161, 202, 75);
		drawBackdrop(graphics, 320, 0x35174a, 1);
		graphics.setClip(35, 160, 172, 4);
		graphics.setColor(18432);
		graphics.fillRect(35, 160, 172, 1);
		graphics.setColor(7460390);
		graphics.fillRect(35, 161, 172, 1);
		graphics.setColor(36864);
		graphics.fillRect(35, 162, 172, 1);
		graphics.setColor(3211336);
		graphics.fillRect(35, 163, 172, 1);
		graphics.setClip(18, 175, 4, 52);
		graphics.setColor(18432);
		graphics.fillRect(18, 175, 1, 52);
		graphics.setColor(7460390);
		graphics.fillRect(19, 175, 1, 52);
		graphics.setColor(36864);
		graphics.fillRect(20, 175, 1, 52);
		graphics.setColor(3211336);
		graphics.fillRect(21, 175, 1, 52);
		graphics.setClip(35, 232, 172, 4);
		graphics.setColor(3211336);
		graphics.fillRect(35, 232, 172, 1);
		graphics.setColor(36864);
		graphics.fillRect(35, 233, 172, 1);
		graphics.setColor(7460390);
		graphics.fillRect(35, 234, 172, 1);
		graphics.setColor(18432);
		graphics.fillRect(35, 235, 172, 1);
		graphics.setClip(220, 175, 4, 52);
		graphics.setColor(18432);
		graphics.fillRect(223, 175, 1, 52);
		graphics.setColor(7460390);
		graphics.fillRect(222, 175, 1, 52);
		graphics.setColor(36864);
		graphics.fillRect(221, 175, 1, 52);
		graphics.setColor(3211336);
		graphics.fillRect(220, 175, 1, 52);
		EntityList.frameSprites.drawFrame(graphics, 16, 158, 32769);
		EntityList.frameSprites.drawFrame(graphics, 207, 158, 1);
		EntityList.frameSprites.drawFrame(graphics, 16, 218, 49153);
		EntityList.frameSprites.drawFrame(graphics, 207, 218, 16385);
		Game.prepare(33, 0);
		Game game;
		(game = Game.get(33)).draw(graphics, 
				120, 160, 0, 0, 0);
		graphics.setClip(0, 0, 240, 320);
		GameUtil.drawText(graphics, "需要卡片", 120, 191, 17, 15360, 16580429);
		
		int action;
		if ((action = pollKey()) == 16 || action == 524288) {
			gameState = 4;
		}
	}

	/**
	 * Story text before a chapter. 262144 pages as in drawStatsScreen. On 524288, chapter 0 goes
	 * to its title card (state 15), which leads to its dialogue. Other chapters load the level
	 * straight away through startChapter.
	 */
	private void drawStoryText(Graphics graphics) {
		if (background == null) {
			try {
				background = GameUtil.loadImage("/res/img.bin", 0);
			} catch (Exception ex) {
				System.out.println("找不到文件");
			}
		}
		
		graphics.drawImage(background, 0, 0, 0);
		
		graphics.setClip(12, 13, 215, 280);
		drawBackdrop(graphics, 320, 0x35174a, 1);
		
		graphics.setClip(27, 12, 186, 4);
		graphics.setColor(18432);
		graphics.fillRect(27, 13, 186, 1);
		graphics.setColor(7460390);
		graphics.fillRect(27, 13, 186, 1);
		graphics.setColor(36864);
		graphics.fillRect(27, 14, 186, 1);
		graphics.setColor(3211336);
		graphics.fillRect(27, 15, 186, 1);
		
		graphics.setClip(10, 30, 4, 260);
		graphics.setColor(18432);
		graphics.fillRect(10, 30, 1, 260);
		graphics.setColor(7460390);
		graphics.fillRect(11, 30, 1, 260);
		graphics.setColor(36864);
		graphics.fillRect(12, 30, 1, 260);
		graphics.setColor(3211336);
		graphics.fillRect(13, 30, 1, 260);
		
		graphics.setClip(27, 291, 186, 4);
		graphics.setColor(3211336);
		graphics.fillRect(27, 291, 186, 1);
		graphics.setColor(36864);
		graphics.fillRect(27, 292, 186, 1);
		graphics.setColor(7460390);
		graphics.fillRect(27, 293, 186, 1);
		graphics.setColor(18432);
		graphics.fillRect(27, 294, 186, 1);
		
		graphics.setClip(226, 30, 4, 260);
		graphics.setColor(18432);
		graphics.fillRect(229, 30, 1, 260);
		graphics.setColor(7460390);
		graphics.fillRect(228, 30, 1, 260);
		graphics.setColor(36864);
		graphics.fillRect(227, 30, 1, 260);
		graphics.setColor(3211336);
		graphics.fillRect(226, 30, 1, 260);
		EntityList.frameSprites.drawFrame(graphics, 8, 10, 32769);
		EntityList.frameSprites.drawFrame(graphics, 213, 10, 1);
		EntityList.frameSprites.drawFrame(graphics, 8, 277, 49153);
		EntityList.frameSprites.drawFrame(graphics, 213, 277, 16385);
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(16580429);
		boolean done = GameUtil.drawPage(graphics, dialogText, textScroll, 
				playerStats[1], playerStats[2], playerStats[3], 
				playerStats[4], 20);
		int action = pollKey();
		
		switch (chapterIndex) {
		case 0:
			// Both branches draw the same key hint and page the text the same way; they differ
			// only in where 524288 leads.
			GameUtil.drawStoryKeys(graphics, 240, 320, playerStats[0] > playerStats[1], true);
			if (action == 262144) {
				if (done) {
					textScroll = 0;
				} else {
					textScroll += playerStats[1];
				}

				clearKeys();
				return;
			} else if (action == 524288) {
				EntityList.loadProgress = 0;
				textScroll = 0;
				gameState = 15;
				dialogText = null;
				clearKeys();
				return;
			}
			break;
		default:
			GameUtil.drawStoryKeys(graphics, 240, 320, playerStats[0] > playerStats[1], true);
			if (action == 262144) {
				if (done) {
					textScroll = 0;
				} else {
					textScroll += playerStats[1];
				}

				clearKeys();
				return;
			} else if (action == 524288) {
				// gameState is set to 17 before startChapter, so the loading screen stays up if
				// the load fails; on success loadScene replaces it with 4 during the same call.
				loadingDots = 6;
				dialogText = null;
				EntityList.loadProgress = 0;
				gameState = 17;
				startChapter();
			}
			break;
		}

	}

	/**
	 * State 17: a black screen with the logo and a portrait unless skipIntro is set, a loading
	 * message with dots cycling from one to six, and a progress bar.
	 */
	private void drawLoadingScreen(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 400);
		
		if (!skipIntro) {
			if (logoImage == null) {
				try {
					logoImage = GameUtil.loadImage("/res/img.bin", 2);
				} catch (Exception ex) {
					System.out.println("找不到文件");
				}
			}
			
			Game.prepare(33, 0);
			Game game;
			(game = Game.get(33)).draw(graphics, 120, 249, 3, 0, 0);
			graphics.setClip(0, 0, 240, 320);
			graphics.drawImage(logoImage, 120, 50, 17);
		}
		
		GameUtil.drawText(graphics, "载入中，请等待", 40, 241, 0, 15360, 16580429);
		
		// Dots grow by one per frame: 6 shows one dot, 5 two, down to 1, which shows six and
		// resets to 6.
		switch (loadingDots) {
		case 1:
			loadingDots = 6;
			GameUtil.drawText(graphics, "......", 164, 241, 0, 15360, 16580429);
			break;
			
		case 2:
			loadingDots--;
			GameUtil.drawText(graphics, ".....", 164, 241, 0, 15360, 16580429);
			break;
			
		case 3:
			loadingDots--;
			GameUtil.drawText(graphics, "....", 164, 241, 0, 15360, 16580429);
			break;
			
		case 4:
			loadingDots--;
			GameUtil.drawText(graphics, "...", 164, 241, 0, 15360, 16580429);
			break;
			
		case 5:
			loadingDots--;
			GameUtil.drawText(graphics, "..", 164, 241, 0, 15360, 16580429);
			break;
			
		case 6:
			loadingDots--;
			GameUtil.drawText(graphics, ".", 164, 241, 0, 15360, 16580429);
		}
		
		graphics.setColor(2702848);
		graphics.setClip(10, 226, 220, 5);
		graphics.fillRect(10, 226, 220, 5);
		graphics.setColor(7460390);
		// The bar width scales loadProgress over loadSteps to 220 px, so 3 of 12 steps gives 55
		// px; a zero from loadSteps would throw ArithmeticException.
		graphics.fillRect(10, 226, 
				(EntityList.loadProgress * 220) / EntityList.loadSteps(), 5);
		Player2.burning = false;
	}

	/**
	 * From play only: opens the menu on row 1, which startChapter set to the resume entry, and
	 * stops sound when it is on.
	 */
	public final void pauseToMenu() {
		if (gameState == 4) {
			menuSelection = 1;
			gameState = 2;
			menuSlide = 0;
			menuSlideStep = 4;
			
			clearKeys();
			if (soundEnabled) {
				GameUtil.stopSound();
			}
		}
	}

	/**
	 * Stores the respawn spot, resets both wipe counters to 0 and switches to state 16; fadeInStep
	 * at 0 is what makes drawTransition run its closing half first.
	 */
	public static final void startTransition(int x, int y, int facing) {
		transitionPending = true;
		respawnX = x;
		respawnY = y;
		respawnFacing = facing;
		fadeStep = fadeInStep = 0;
		gameState = 16;
	}

	/**
	 * Moves to the next chapter and clears the flag, so drawChapterCard applies one advance per
	 * request.
	 */
	public static final void nextChapter() {
		chapterIndex++;
		advancePending = false;
	}
}
