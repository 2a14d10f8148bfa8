/*
 * A full-screen jumping game runs on this canvas: a background thread started by the constructor
 * loops at a fixed frame delay, advancing whatever screenState selects and then forcing a repaint,
 * while keyPressed dispatches keys through the same screenState and paint draws it. A stage is a
 * row of obstacle cells loaded from a numbered .pak resource into recordData, of which ten cells
 * around recordIndex are copied into visibleRecords for drawing. A jump compares the cell ahead
 * against the jump height with checkCell, scores the outcome with addScore, then moves, turns or
 * breaks. Shared static fields such as screenState, score, currentStage and unlockFlags carry
 * state between the game thread and the key callbacks. Progress and the five-entry ranking are
 * written to and read from record stores named after gameName and version.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Runnable supplies the game loop, CommandListener receives the name-entry form's OK and Back, and
 * SoundListener lets a stopped background tune be restarted during play.
 */
public final class MermaidGame extends FullCanvas implements Runnable, CommandListener,
		SoundListener {

	// ---------屏幕状态-------------------------------
	static final int SCREEN_EXIT = 1;
	/**
	 * screenState is a byte, so each screen code must stay within byte range; the codes only need
	 * to differ from each other and are compared in keyPressed, run and paint.
	 */
	static final int SCREEN_SELECT_CHARACTER = 38;
	/* 时间到 */
	static final int SCREEN_TIME_UP = 44;
	/* 被障碍物撞到 */
	static final int SCREEN_HIT = 45;
	/**
	 * Stage-end screens run in order: NEXT_LEVEL shows the stage text, GET_PUZZLE shows a won
	 * piece on stages 3 to 11, then SAVE_GAME writes progress, or GAME_WIN comes first after stage
	 * 11.
	 */
	static final int SCREEN_NEXT_LEVEL = 55;
	static final int SCREEN_GET_PUZZLE = 56;
	static final int SCREEN_VIEW_PUZZLE = 57;
	static final int SCREEN_SAVE_GAME = 59;
	static final int SCREEN_SHOW_RANK = 88;
	static final int SCREEN_SETTINGS = 89;
	static final int SCREEN_GAME_WIN = 99;
	/* 启动时的 logo 画面 */
	static final int SCREEN_LOGO = 100;
	static final int SCREEN_RANK_INTRO = 101;
	static final int SCREEN_HELP = 102;
	static final int SCREEN_NEWGAME = 103;
	static final int SCREEN_MENU = 104;
	static final int SCREEN_PLAY_GAME = 105;
	static final int SCREEN_PAUSE_MENU = 106;
	static final int SCREEN_STAGE_CLEAR = 107;
	static final int SCREEN_GAME_OVER = 110;
	static final int SCREEN_LOAD_GAME = 111;

	/**
	 * Both suffixes are appended to gameName plus version to name record stores; saveVars deletes
	 * both stores but writes only the one ending in gameNameSuffix.
	 */
	public static final String gameNameSuffix = "Var";
	public static final String playerNameSuffix = "Role";

	/**
	 * Set by loadPak to recordCount minus 2; when a jump ends with recordIndex at or past it, the
	 * stage is cleared.
	 */
	public static int maxLevelIndex;
	public String message = "";
	/**
	 * Obstacle row 0 to 3 rolled on each hard-mode spawn; it fixes the sprite's height and,
	 * through calcY, which jump height can collide with it.
	 */
	int badHeight;
	/**
	 * True from stage 4 on, which enables the moving obstacle and its collision check in the run
	 * loop.
	 */
	boolean hardMode;
	/**
	 * Set when the charge bar fills; it switches checkCell to its bonus rules, where low cells
	 * break instead of bouncing, and draws the bubble timer.
	 */
	boolean bonusPhase;
	/**
	 * Direction of travel: facing right, the jump tests recordData[recordIndex] and moves
	 * recordIndex up by 2; facing left, it tests recordIndex - 2 and moves down by 2.
	 */
	boolean facingRight;
	/**
	 * Raised by checkCell whenever a cell does not simply let the jump through; drawPlayer uses it
	 * to show the score pop-up, and the run loop clears it when the jump ends.
	 */
	boolean hitFlag;
	/**
	 * Indexed by menuCursor; its seven entries match the count of 7 that keyPressed passes to
	 * runAction and cases 0 to 6 of selectMainItem.
	 */
	String[] mainMenuItems = { "\u65b0\u7684\u6e38\u620f", "\u8bfb\u53d6\u8fdb\u5ea6",
			"\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u6392\u884c", "\u67e5\u770b\u62fc\u56fe",
			"\u6e38\u620f\u8bbe\u7f6e", "\u9000\u51fa\u6e38\u620f" };
	/**
	 * Indexed directly by a soundEnabled value, so those values must stay 0 or 1.
	 */
	String[] onOffNames = { "\u5173", "\u5f00" };
	/**
	 * Five entries, matching the count of 5 given to runAction for the pause menu and cases 0 to 4
	 * of selectPauseItem.
	 */
	String[] pauseItems = { "\u7ee7\u7eed\u6e38\u620f", "\u56de\u4e3b\u754c\u9762",
			"\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u8bbe\u7f6e", "\u9000\u51fa\u6e38\u620f" };
	/**
	 * Bonus length in seconds, overwritten by the chosen character; the run loop turns it into
	 * bonusTimer frames at 12 per second.
	 */
	int bonusSeconds = 20;
	/**
	 * Jump height 0 to 3, copied from lane when the jump key is pressed; the run loop sets it to
	 * -1 whenever no jump is in progress.
	 */
	public static int rhythmLevel;
	/**
	 * Per character: 1 selectable, 0 locked and shown as "???", -1 already used up in this run and
	 * shown in white; a loss marks the current character -1 and ends the game when none is left at
	 * 1.
	 */
	public static int[] unlockFlags = new int[4];
	/**
	 * -1 means no character chosen; it is used as an index into unlockFlags on a loss, so it must
	 * be 0 to 3 during play.
	 */
	public static int currentCharacter = -1;
	public static int currentStage = 1;
	String[] musicLabels = { "\u97f3\u4e50\uff1a" };
	/**
	 * Stage time in seconds, taken from the second header byte of the .pak; paint shows timeLimit
	 * minus elapsedSeconds as the countdown.
	 */
	public static int timeLimit;
	static String gameName = "Ocean";
	static String version = "1.0";
	static Image playerImage;
	/**
	 * Step of the jump animation; handleGameKey starts it at 1, the run loop advances it, and
	 * drawPlayer picks the pose and height from it.
	 */
	int phase;
	/**
	 * Raised by 2 on each jump frame and reset to 0 when the jump ends.
	 */
	int tick;
	Command backCommand;
	private ScrollingSprite obstacleSprite;
	Image laneMarker;
	static Image background;
	static final Font largeFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_LARGE);
	Image indicatorImage;
	Image closeImage;
	Image coinImage;
	/**
	 * Height above the floor of the score pop-up, set by drawPlayer to the peak of the current
	 * jump: 22, 42, 62 or 82 for heights 0 to 3.
	 */
	int bannerHeight = 0;
	/**
	 * Points from the latest addScore call, drawn by drawBonus; in the bonus-phase cases it holds
	 * only the extra part.
	 */
	int lastScore = 0;
	/**
	 * Vertical position used for the obstacle collision test: screenHeight - 50 when standing, and
	 * calcY's result during jumps of height 1 to 3.
	 */
	int collisionY;
	/* 背景乐的音调数据 */
	byte[] dataBytes = { 2, 74, 58, 64, 4, 0, -67, 22, -125, 117, 73,
			42, -106, -87, -70, -96, -35, 82, 74, -91, -86, 110, -88, 55, 84,
			-110, -87, 106, -101, -86, 13, -43, 36, -86, 90, -90, -22, -125,
			117, 45, 84, -110, -86, 13, -43, 37, -86, 74, -90, -22, 90, -86,
			37, 82, 53, 73, -70, -106, -87, 42, -111, -86, 13, -44, -75, 76,
			-43, 36, 106, 82, -90, 106, -125, 53, 73, 26, -108, -87, -102, -96,
			-51, 82, 70, -91, 42, 102, -88, 51, 84, -111, -87, 74, -103, -86,
			12, -44, -91, 82, 70, -88, 51, 84, -108, -87, 26, -103, -87, 74,
			-88, -115, 82, 110, -90, 106, 82, -92, -86, 70, -88, 51, 82, -43, 0 };
	/**
	 * Animated suffix for the loading and saving messages, picked by animTick modulo 4.
	 */
	String[] loadingDots = { "", ".", "..", "..." };
	/**
	 * scores, levels and rankNames are parallel arrays holding the five ranking rows; loadList
	 * replaces the defaults and saveRanking keeps the scores in descending order.
	 */
	static int[] scores = { 20000, 10000, 5000, 2000, 1000 };
	static int[] levels = { 6, 6, 5, 4, 4 };
	static final Font smallFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	private Form nameForm;
	Image laneBarImage;
	public static int screenHeight;
	/**
	 * Counts only frames after paint has run; elapsedSeconds is this divided by 12.
	 */
	int elapsedFrames;
	public static int screenWidth;
	/**
	 * True while the charge bar is offered; pressing the jump key then starts charging instead of
	 * jumping.
	 */
	boolean rhythmBarShown;
	/**
	 * Blocks a new hard-mode spawn roll while an obstacle is still in flight.
	 */
	boolean obstacleSpawned;
	/**
	 * Four help pages, wrapped to 150 pixels when shown; pages 1 and 3 are read in two halves
	 * through scrollOffset 0 and 9.
	 */
	String[] introTexts = {
			"           \u3010\u6e38\u620f\u7b80\u4ecb\u3011\n\u5929\u5450\uff01\u7f8e\u4eba\u9c7c\u7684\u6bd4\u57fa\u5c3c\u88ab\u6709\u604b\u7269\u7656\u7684\u9ca8\u9c7c\u62a2\u8d70\u4e86\uff0c\u73b0\u5728\u8863\u4e0d\u853d\u4f53\uff01......\u9760\u4f60\u4e86\uff01\u7b49\u4f60\u53bb\u6d77\u5e95\u628a\u6bd4\u57fa\u5c3c\u593a\u56de\u6765\u3002\u4f60\u9700\u8981\u51b2\u7834\u91cd\u91cd\u969c\u788d\u624d\u80fd\u8ffd\u5230\u8fd9\u53ea\u53ef\u6076\u7684\u8272\u9ca8\u9c7c\u3002",
			"           \u3010\u6e38\u620f\u89c4\u5219\u3011\n\u6309\u7167\u8282\u594f\u6761\u63a7\u5236\u89d2\u8272\u7684\u8df3\u8dc3\u9ad8\u5ea6\u3002\u78b0\u5230\u969c\u788d\u7269\u4f1a\u83b7\u5f97\u5206\u6570\u5e76\u53cd\u5411\uff0c\u89d2\u8272\u5728\u9650\u5b9a\u65f6\u95f4\u5185\u8df3\u8fc7\u6240\u6709\u969c\u788d\u7269\u5373\u53ef\u8fc7\u5173\u3002\u84c4\u529b\u72b6\u6001\u4e2d\u53ef\u4ee5\u901a\u8fc7\u78b0\u649e\u7834\u574f\u90e8\u5206\u969c\u788d\u7269\u3002\u7279\u522b\u63d0\u793a\uff1a\u4e0d\u540c\u7684\u4e3b\u89d2\u84c4\u529b\u901f\u5ea6\u662f\u4e0d\u4e00\u6837\u7684\uff01\u9009\u62e9\u5408\u9002\u7684\u4e3b\u89d2\u53ef\u4ee5\u5e2e\u52a9\u901a\u8fc7\u5173\u5361\uff0c\u6216\u8005\u83b7\u5f97\u66f4\u9ad8\u7684\u5206\u6570\u3002",
			"           \u3010\u64cd\u4f5c\u65b9\u6cd5\u3011\n5\u952e\u53ca\u786e\u8ba4\u952e\u4e3a\u8df3\u8dc3\u952e\u548c\u786e\u5b9a\uff0c\u8fdb\u5165\u84c4\u529b\u72b6\u6001\u65f6\u6309\u4f4f5\u952e\u6216\u786e\u8ba4\u952e\u4e0d\u653e\u84c4\u529b\u5c06\u6301\u7eed\u81f3\u5b8c\u6bd5\uff0c\u5de6\u8f6f\u952e\u548c\u53f3\u8f6f\u952e\u8c03\u51fa\u83dc\u5355\u3002",
			"           \u3010\u5173\u4e8e\u53d1\u884c\u3011\n\u793a\u4f8b\u53d1\u884c\u5546\uff1a\n     \u4e2d\u56fd\u624b\u673a\u5a31\u4e50\u5148\u950b\u95e8\u6237\n     \u4e2d\u56fd\u5730\u533a\u72ec\u5bb6\u53d1\u884c\nwww.publisher.example \n\u5ba2\u670d\u7535\u8bdd\uff1a010\uff0d00000000\nservice@publisher.example\n\u5185\u5bb9\u63d0\u4f9b\uff1a\n\u793a\u4f8b\u5de5\u4f5c\u5ba4(DemoStudio)\n\u6b22\u8fce\u8bbf\u95eewww.studio.example" };
	/**
	 * Filled by loadSelectImages from h0 to h3 for the character-select rows; each image is a
	 * 6-frame strip.
	 */
	static Image[] characterImages = new Image[4];
	static String[] characterNames = { "\u6b27\u8482\u7c73", "\u56e0\u8d5b\u4e1d",
			"\u8d5b\u5c3c\u5c14", "\u5b89\u742a\u62c9" };
	/**
	 * Minimum length of one game-loop pass in milliseconds; the loop yields until it has passed.
	 */
	public static int frameDelay;
	/* 面板以及背景 */
	static Image[] menuBackground;
	/**
	 * charging is true while the jump key is held on the rhythm bar; keyReleased clears it, as
	 * does a full bar.
	 */
	boolean charging;
	/**
	 * True from the jump key until the run loop finishes the jump animation.
	 */
	boolean jumping;
	/**
	 * Blocks keyPressed entirely; set during a jump and while saving or loading, and cleared when
	 * the jump's last phase is reached.
	 */
	boolean inputLocked;
	/**
	 * Shared frame counter: the logo timing, the win delay, the cloud animation and the clear
	 * animation all read it, and several screens reset it.
	 */
	int frameCounter;
	/**
	 * Holds whichever full-screen image the current screen needs: logo frames, then se.png for
	 * character select; initGame tests it for null to know whether the select images are still
	 * held.
	 */
	static Image titleImage;
	/**
	 * clearImage is an animation strip loaded on stage clear and drawn 3 frames wide.
	 */
	Image clearImage;
	TextField nameField;
	/**
	 * Default ranking names, replaced by loadList; drawRanking shows at most the first three
	 * characters.
	 */
	static String[] rankNames = { "\u5c0f\u5e05", "\u5c0f\u82a1", "\u6ce2\u6ce2",
			"\u866b\u866b", "\u83f2\u83f2" };
	Image digitImage;
	Command okCommand;
	/* 从帮助或设置界面返回时的屏幕 */
	public static byte returnScreen;
	/**
	 * Slot 0 gates background music in playMusic; settings only reaches slot 0 because its menu
	 * count is 1.
	 */
	byte[] soundEnabled = { 1, 1 };
	/**
	 * Remaining bonus frames, counted down once per loop pass; drawGameScene draws one bubble per
	 * 10 frames.
	 */
	int bonusTimer;
	/**
	 * Pixels added to chargeWidth per frame while charging; the bar fills at 70, so speed 1 takes
	 * 70 frames, 2 takes 35 and 3 takes 24.
	 */
	int chargeSpeed = 1;
	/**
	 * Current help page 0 to 3; selectPauseItem reuses whatever page was last shown.
	 */
	int helpPage;
	/**
	 * Set at the end of paint and cleared after each play frame, so the stage clock and the music
	 * restart only advance on frames that were actually drawn.
	 */
	boolean drawn = false;
	boolean musicRestart = false;
	/**
	 * The rhythm bar appears when randomInt(spawnRange) equals 1, a 1-in-spawnRange chance per
	 * frame; with 300 that is one appearance per 300 frames on average.
	 */
	int spawnRange = 250;
	/**
	 * A hard-mode obstacle spawns when randomInt(spawnChance) is at most currentStage squared; at
	 * stage 4 that is 17 values out of 250.
	 */
	int spawnChance = 250;
	Image powerImage;
	public static String playerName;
	/**
	 * Nine puzzle pieces cut 58 by 73 from plmm.png; piece n is won on stage n + 3.
	 */
	static Image[] puzzlePieces = new Image[9];
	/**
	 * pieceX and pieceY lay the nine pieces out as a 3 by 3 grid, 58 pixels apart across and 73
	 * down, matching the cut size.
	 */
	int[] pieceX = { 1, 59, 117, 1, 59, 117, 1, 59, 117 };
	int[] pieceY = { 1, 1, 1, 74, 74, 74, 147, 147, 147 };
	static Image cloudImage;
	/**
	 * Cloud animation state: cloudFrame picks one of 3 frames, cloud1X and cloud2X are rerolled
	 * every 90 frames, and cloudOffset sways the clouds side to side.
	 */
	int cloudFrame;
	int cloud1X;
	int cloud2X;
	int cloudOffset;
	/**
	 * Position in recordData; loadPak starts it at 5 and each pass over a cell moves it by 2.
	 */
	public static int recordIndex;
	Image menuIcon;
	Image bubbleImage;
	int chargeWidth = 0;
	static Random random;
	int animFrame;
	/**
	 * Jump height offered to the player, animFrame / 6, so it steps 0 to 3 every 6 frames; the
	 * lane marker is drawn at its slot.
	 */
	public static int lane;
	public static int score;
	static Image selectorImage;
	Image selectorArrow;
	/**
	 * 当前选中菜单位置
	 */
	static int menuCursor;
	boolean showBonus = false;
	/**
	 * Lines of the current help page, rebuilt by wrapText on every page change.
	 */
	String[] pageText = new String[0];
	/**
	 * Wrapped stage text shown on NEXT_LEVEL, built from endingTexts when a stage is cleared.
	 */
	String[] endingLines = new String[0];
	int animTick;
	static final Font tinyFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	Image spriteImage;
	private static Sound bgm;
	/**
	 * One value 0 to 255 per cell; its hundreds, tens and units digits are read separately by
	 * checkCell, addScore and drawLaneObstacles, and 0 is an empty or broken cell.
	 */
	public static int[] recordData = new int[0];
	public static int recordCount;
	/**
	 * Second on the stage clock at which the current bonus began; between bonuses it is set to
	 * timeLimit.
	 */
	int bonusStartSecond;
	/**
	 * First line shown on the help screen; only 0 and 9 are used, each a nine-line half.
	 */
	int scrollOffset;
	public static byte screenState;
	/**
	 * Indexed by currentStage - 1 when a stage is cleared, so the ten entries cover stages 1 to
	 * 10.
	 */
	String[] endingTexts = {
			"\u7f8e\u4eba\u9c7c\uff1a\u8fd9\u4e16\u754c\u4e0a\u6700\u7f8e\u4e3d\u5973\u4eba\u7684\u753b\u50cf\u6d41\u843d\u5230\u4e86\u6d77\u5e95\u5bab\u6bbf\uff0c\u6d77\u738b\u4e3a\u4e86\u4fdd\u5b58\u753b\u50cf\u628a\u5b83\u5206\u6210\u4e869\u4efd\u7ed9\u4e86\u6211\u7684\u4e5d\u4e2a\u59d0\u59d0\u4eec\uff0c\u6211\u592a\u5c0f\u6ca1\u80fd\u62ff\u5230\u3002\u5e0c\u671b\u4f60\u80fd\u53bb\u66f4\u8fdc\u7684\u5730\u65b9\u627e\u5230\u6211\u59d0\u59d0\u4eec\uff0c\u83b7\u5f97\u6240\u6709\u7684\u62fc\u56fe\u3002",
			"\u7f8e\u4eba\u9c7c\uff1a\u4e0d\u9519\u554a,\u80fd\u8d70\u5230\u6211\u8fd9\u91cc\uff01\u6ca1\u95ee\u9898\uff0c\u6211\u7684\u62fc\u56fe\u7ed9\u4f60\uff01",
			"\u7f8e\u4eba\u9c7c\uff1a\u5e74\u8f7b\u7684\u82f1\u96c4\uff0c\u524d\u9762\u8981\u5c0f\u5fc3\u4e86\uff01\u542c\u6211\u7684\u8001\u7956\u6bcd\u66fe\u7ecf\u8bf4\u8fc7\uff0c\u5728\u7b2c\u56db\u5c42\u6d77\u5e95\u6709\u5947\u602a\u7684\u751f\u7269\u51fa\u73b0\u3002\u8bf7\u6536\u4e0b\u6211\u7684\u62fc\u56fe\uff01",
			"\u6d77\u8c5a\uff1a\u6211\u662f\u6d77\u7cbe\u7075\uff01\u7b2c\u56db\u5c42\u6d77\u5e95\u7684\u7f8e\u4eba\u9c7c\u662f\u6211\u5973\u670b\u53cb\uff01\u5979\u53bb\u5065\u8eab\u623f\u51cf\u80a5\u4e86\uff0c\u6211\u8fd8\u5f97\u5728\u8fd9\u7b49\u4f60\uff0c\u4f60\u8d70\u5f97\u592a\u6162\u4e86\uff0c\u5feb\u70b9\u5440\uff01\u7ed9\u4f60\u7b2c\u4e09\u5757\u62fc\u56fe\uff01",
			"\u7f8e\u4eba\u9c7c\uff1a\u7b2c\u516b\u5c42\u7684\u59d0\u59d0\u662f\u6211\u4eec\u4e2d\u6700\u7f8e\u4e3d\u7684\uff0c\u5979\u559c\u6b22\u88f8\u7761\uff0c\u4f60\u5230\u7684\u65f6\u5019\u8981\u5927\u58f0\u8bf4\u8bdd\u8ba9\u5979\u77e5\u9053\u4f60\u6765\u4e86\u624d\u884c\u3002",
			"\u7f8e\u4eba\u9c7c\uff1a\u4f60\u600e\u4e48\u624d\u5230\u5440\uff0c\u6709\u604b\u7269\u7656\u7684\u9ca8\u9c7c\u521a\u521a\u4ece\u8fd9\u91cc\u8fc7\u53bb\uff0c\u6211\u4eec\u51e0\u4e2a\u59d0\u59b9\u7684\u6bd4\u57fa\u5c3c\u90fd\u5728\u5b83\u624b\u91cc\uff0c\u4f60\u8981\u8d76\u5feb\u60f3\u529e\u6cd5\uff01",
			"\u6d77\u9f9f\uff1a\u524d\u9762\u8981\u5c0f\u5fc3\uff0c\u6211\u5e74\u8f7b\u7684\u65f6\u5019\uff0c\u6709\u4e2a\u53eb\u201c\u6cf0\u5766\u5c3c\u514b\u201d\u7684\u5de8\u5927\u7684\u6d77\u8239\u6c89\u4e86\u4e0b\u6765\uff0c\u5f62\u6210\u4e86\u4e00\u4e2a\u5de8\u5927\u7684\u6d77\u5e95\u6d1e\u7a74\uff0c\u7ecf\u8fc7\u7684\u65f6\u5019\u4e0d\u8981\u88ab\u5377\u8fdb\u53bb\u4e86",
			"\u7f8e\u4eba\u9c7c\uff1a\u4f60\u771f\u662f\u592a\u5389\u5bb3\u4e86\uff0c\u4f60\u662f\u4e16\u754c\u4e0a\u7b2c\u4e00\u4e2a\u89c1\u8fc7\u6211\u7684\u4eba\u7c7b\uff01",
			"\u7f8e\u4eba\u9c7c\uff1a\u90a3\u53ea\u53ef\u6076\u7684\u9ca8\u9c7c\u5c31\u5728\u6211\u7684\u5bab\u6bbf\u540e\u9762\uff0c\u4f60\u51fa\u53bb\u5c31\u80fd\u7acb\u523b\u89c1\u5230\u5b83\uff0c\u8bb0\u5f97\u628a\u59d0\u59b9\u4eec\u7684\u6bd4\u57fa\u5c3c\u62ff\u56de\u6765\uff01",
			"      \u7ec8\u4e8e\u88ab\u6211\u6293\u5230\u4e86\u8fd9\u53ea\u8272\u772f\u772f\u7684\u9ca8\u9c7c\uff0c\u5341\u4e2a\u6bd4\u57fa\u5c3c\u4e5f\u53d6\u56de\u6765\u4e86\uff0c\u7f8e\u4eba\u9c7c\u4e3a\u4e86\u7b54\u8c22\u6211\uff0c\u8ba9\u6211\u6536\u96c6\u5b8c\u6210\u4e86\u4e5d\u5f20\u62fc\u56fe\uff0c\u800c\u73b0\u5728\u6211\u5c31\u8981\u89c1\u5230\u4e16\u754c\u4e0a\u6700\u7f8e\u4e3d\u7684\u5973\u4eba\uff01" };
	private Thread gameThread;
	/**
	 * Stage seconds elapsed, derived from elapsedFrames each play frame and reset on every stage
	 * end.
	 */
	public static int elapsedSeconds;
	static Image bannerImage;
	/**
	 * 称号显示 tm.png
	 */
	Image tmImage;
	/**
	 * Frames the rhythm bar has been shown without charging; at 40 the bar is withdrawn.
	 */
	int chargeTicks = 0;
	/**
	 * Ten cells drawn as columns: slot i holds recordData[recordIndex + 5 - i], so the cell a
	 * rightward jump tests is in slot 5.
	 */
	public int[] visibleRecords = new int[10];

	/**
	 * Starting the thread here makes the loop begin on the logo screen with mv.png already loaded;
	 * the loop swaps in further logo images by frame count.
	 */
	public MermaidGame() {
		okCommand = new Command("\u786e\u5b9a", Command.OK, 0);
		backCommand = new Command("\u8fd4\u56de", Command.BACK, 0);
		screenWidth = getWidth();
		screenHeight = getHeight();
		System.out.print(screenWidth + "*" + screenHeight);
		random = new Random();
		titleImage = loadImage("/mv.png");
		screenState = SCREEN_LOGO;
		frameDelay = 60;
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * 判断当前格子能否跳过：1 可通过，0 撞到并反向，-1 撞碎，-8 特殊格子
	 */
	public final int checkCell(int position) {
		// The cell value is split into decimal digits: 186 gives pp 1, qq 8 and rr 6.
		int pp = position / 100;
		int qq = (position % 100) / 10;
		int rr = position % 10;

		// A zero cell is empty, including cells that were broken, so any jump passes it.
		if (position == 0) {
			return 1;
		}
		// Normal rules on the units digit: 0 to 3 is a wall that height rhythmLevel clears when at
		// least rr, so 23 passes at height 3 and bounces at 2; 5 to 7 pass only at exactly rr - 5;
		// 4 matches no branch and so always bounces.
		if (!bonusPhase) {
			if (rr <= 3) {
				if (rhythmLevel >= rr) {
					return 1;
				}
			} else if ((rr >= 5) && (rr <= 7)) {
				if ((rr - 5) == rhythmLevel) {
					return 1;
				}
			} else {
				// Units 8 with tens 0 to 3 returns -8 when the height equals the tens digit; tens
				// 4 to 7 returns -8 unless the height is tens minus 4; tens 8 always returns -8;
				// tens 9 passes. For 38 at height 3 the result is -8.
				if (rr == 8) {
					if (qq <= 3) {
						if (rhythmLevel == qq) {
							hitFlag = true;
							return -8;
						}
					} else if ((qq >= 4) && (qq <= 7)) {
						if ((qq - 4) != rhythmLevel) {
							hitFlag = true;
							return -8;
						}
					} else if (qq == 8) {
						hitFlag = true;
						return -8;
					}
					return 1;
				}
				// Units 9: tens 0 to 3 pass at any height except the tens digit, tens 4 to 7 pass
				// only at tens minus 4, and tens 8 or 9 always bounce.
				if (rr == 9) {
					if (qq <= 3) {
						if (rhythmLevel != qq) {
							return 1;
						}
					} else if ((qq >= 4) && (qq <= 7) && ((qq - 4) == rhythmLevel)) {
						return 1;
					}
					hitFlag = true;
					return 0;
				}
			}
		} else {
			// In the bonus phase a nonzero hundreds digit makes the cell unbreakable: only tens 6
			// or 8 can be passed, with the same height rules, and everything else bounces.
			if (pp != 0) {
				if ((qq == 6) || (qq == 8)) {
					if (rr <= 3) {
						if (rhythmLevel >= rr) {
							return 1;
						}
					} else if ((rr >= 5) && (rr <= 7) && ((rr - 5) == rhythmLevel)) {
						return 1;
					}
				}
				hitFlag = true;
				return 0;
			}
			// With hundreds 0 in the bonus phase, units 0 to 4 pass when high enough and break
			// otherwise, so 24 at height 2 returns -1; units 5 to 7 pass only at exactly rr - 5.
			if (rr <= 4) {
				if (rhythmLevel >= rr) {
					return 1;
				}
				if ((pp == 0) && (rhythmLevel < rr)) {
					hitFlag = true;
					return -1;
				}
			} else if ((rr >= 5) && (rr <= 7)) {
				if ((rr - 5) == rhythmLevel) {
					return 1;
				}
				if ((pp == 0) && (rhythmLevel != rr)) {
					hitFlag = true;
					return -1;
				}
			} else if ((rr == 8) || (rr == 9)) {
				// Units 8 and 9 in the bonus phase use the units-9 height rule from the normal
				// phase, but a miss breaks the cell instead of bouncing.
				if (qq <= 3) {
					if (rhythmLevel != qq) {
						return 1;
					}
				} else if ((qq >= 4) && (qq <= 7) && ((qq - 4) == rhythmLevel)) {
					return 1;
				}
				hitFlag = true;
				return -1;
			}
		}

		hitFlag = true;
		return 0;
	}

	/**
	 * Any failure to load yields null, so callers that draw an optional image test for null first.
	 */
	public final Image loadImage(String name) {
		try {
			return Image.createImage(name);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * An interrupted sleep is ignored and the pause just ends early.
	 */
	public final void pause(int time) {
		try {
			Thread.sleep(time);
		} catch (Exception e) {
		}
	}

	/**
	 * Here pp is the tens digit and qq the units digit, unlike checkCell; the hundreds digit does
	 * not affect points. movementType is checkCell's result: 0 bounce, -1 break, -8 special.
	 */
	public final int addScore(int movementType, int position, boolean dir) {
		int pp = (position % 100) / 10;
		int qq = (position % 100) % 10;
		// dir is facingRight, and leftward outcomes pay more: a bounce off tens 1 gives 20 facing
		// right and 30 facing left, while breaking tens 9 gives 200 right and 650 left.
		if (dir) {
			if (movementType == 0) {
				// A units-9 cell pays a flat amount before the tens digit is looked at: 1 for a
				// rightward bounce, 2 leftward, 10 or 220 when broken.
				if (qq == 9) {
					score++;
					lastScore = 1;
					return 0;
				}
				switch (pp) {
				case 0:
					score += 24;
					lastScore = 24;
					break;
				case 1:
					score += 20;
					lastScore = 20;
					break;
				case 3:
					score += 5;
					lastScore = 5;
					break;
				case 6:
					score += 5;
					lastScore = 5;
					if (bonusPhase) {
						score += 3;
						lastScore = 3;
					}
					break;
				case 7:
					score += 13;
					lastScore = 13;
					break;
				case 8:
					score += 5;
					lastScore = 5;
					if (bonusPhase) {
						score += 7;
						lastScore = 7;
					}
					break;
				case 9:
					score += 36;
					lastScore = 36;
					break;
				default:
					break;
				}
			} else if (movementType == -1) {
				if ((qq == 9) || (qq == 8)) {
					score += 10;
					lastScore = 10;
					return 0;
				}
				switch (pp) {
				case 0:
					lastScore = 120;
					score += 120;
					break;
				case 1:
					lastScore = 100;
					score += 100;
					break;
				case 3:
					lastScore = 26;
					score += 26;
					break;
				case 7:
					lastScore = 20;
					score += 20;
					break;
				case 9:
					lastScore = 200;
					score += 200;
					break;
				default:
					break;
				}
			} else if (movementType == -8) {
				score++;
				lastScore = 1;
			}
		} else if (movementType == 0) {
			if (qq == 9) {
				lastScore = 2;
				score += 2;
				return 0;
			}
			switch (pp) {
			case 0:
				lastScore = 34;
				score += 34;
				break;
			case 1:
				lastScore = 30;
				score += 30;
				break;
			case 3:
				lastScore = 8;
				score += 8;
				break;
			case 6:
				lastScore = 7;
				score += 7;
				if (bonusPhase) {
					score += 3;
					lastScore = 3;
				}
				break;
			case 7:
				lastScore = 23;
				score += 23;
				break;
			case 8:
				score += 8;
				lastScore = 8;
				if (bonusPhase) {
					lastScore = 8;
					score += 8;
				}
				break;
			case 9:
				score += 56;
				lastScore = 56;
				break;
			default:
				break;
			}
		} else if (movementType == -1) {
			if ((qq == 9) || (qq == 8)) {
				lastScore = 220;
				score += 220;
				return 0;
			}
			switch (pp) {
			case 0:
				lastScore = 220;
				score += 220;
				break;
			case 1:
				lastScore = 200;
				score += 200;
				break;
			case 3:
				lastScore = 200;
				score += 200;
				break;
			case 6:
				lastScore = 10;
				score += 10;
				break;
			case 7:
				lastScore = 180;
				score += 180;
				break;
			case 9:
				lastScore = 650;
				score += 650;
				break;
			default:
				break;
			}
		} else if (movementType == -8) {
			score += 2;
			lastScore = 2;
		}
		return 0;
	}

	/**
	 * Maps a signed byte to 0 to 255: -1 becomes 255 and 100 stays 100.
	 */
	public final int unsignedByte(byte b) {
		if (b < 0) {
			return 0x100 + b;
		}
		return b;
	}

	/**
	 * Rebuilds the whole ten-cell window for the current recordIndex; at recordIndex 5 it copies
	 * recordData[10] down to recordData[1]. Slots whose index would pass the end keep their old
	 * value.
	 */
	public final void loadWindow() {
		for (int i = 0; i < 10; i++) {
			if (recordIndex + 5 - i < recordData.length) {
				visibleRecords[i] = recordData[recordIndex + 5 - i];
			}
		}
	}

	/**
	 * Fills the window for recordIndex plus or minus 2 before the caller changes recordIndex, so
	 * it must be called first; moving right from 5, slot 0 gets recordData[12] and slot 9 gets
	 * recordData[3].
	 */
	public final void shiftWindow(boolean dir) {
		for (int i = 0; i < 10; i++) {
			if (dir && (recordIndex + 5 - i + 2 < recordData.length)) {
				visibleRecords[i] = recordData[recordIndex + 5 - i + 2];
			} else if (!dir && (recordIndex + 5 - i - 2 > 0)) {
				visibleRecords[i] = recordData[recordIndex + 5 - i - 2];
			}
		}
	}

	/**
	 * After OK with a non-blank name, the canvas is shown again; the run loop already switched to
	 * character select when it showed the form, so play continues there.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if ((command == okCommand) && (nameField.getString().trim().length() > 0)) {
			playerName = nameField.getString();
			loadList();
			currentCharacter = -1;
			MermaidMidlet.display.setCurrent(this);
			return;
		}
		// A blank name leaves the form on screen until something is typed.
		if ((command == okCommand) && (nameField.getString().trim().length() <= 0)) {
			return;
		}
		// Back abandons the new game: showTitle frees images and returns to the main menu.
		if (command == backCommand) {
			showTitle();
			MermaidMidlet.display.setCurrent(this);
		}
	}

	public final void handleGameKey(int k) {
		try {
			/* 节奏条出现时按键进入蓄力 */
			if (rhythmBarShown && !bonusPhase && !charging) {
				// -5 and -6 are FullCanvas soft-key codes. Any other key is ignored while the rhythm
				// bar waits for a charge.
				if ((k != KEY_NUM5) && (k != -5) && (k != -6)) {
					// The key is consumed either way, so no jump starts while the charge bar
					// waits.
					return;
				}
				// Charging continues each frame in the run loop until keyReleased or a full bar at
				// 70 pixels.
				charging = true;
				return;
			}
			// The soft keys -7 and -6 open the pause menu with the cursor at its first item.
			switch (k) {
			case -7:
			case -6:
				menuCursor = 0;
				screenState = SCREEN_PAUSE_MENU;
				break;
			case -5:
			case KEY_NUM5:
				// inputLocked stays set until the run loop reaches the jump's last phase, so keys
				// are ignored mid-jump; rhythmLevel freezes the lane shown at the moment of the
				// press.
				phase = 1;
				inputLocked = true;
				rhythmLevel = lane;
				// On -8 the cell value goes up by one, so 38 becomes 39 and later follows the
				// units-9 rule; the player turns and the window is rebuilt in place. On -1 the
				// cell is zeroed and passed, on 0 the player only turns, and on 1 the player moves
				// on.
				if (facingRight) {
					try {
						switch (checkCell(recordData[recordIndex])) {
						case -8:
							addScore(-8, recordData[recordIndex], facingRight);
							// The extra point is on top of addScore, so a rightward -8 yields 2
							// points in all; the leftward branch adds 2 more for 4.
							score++;
							recordData[recordIndex]++;
							facingRight = false;
							loadWindow();
							break;
						case -1:
							addScore(-1, recordData[recordIndex], facingRight);
							recordData[recordIndex] = 0;
							shiftWindow(facingRight);
							recordIndex += 2;
							break;
						case 0:
							addScore(0, recordData[recordIndex], facingRight);
							facingRight = false;
							break;
						case 1:
							shiftWindow(facingRight);
							recordIndex += 2;
							break;
						default:
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					try {
						switch (checkCell(recordData[recordIndex - 2])) {
						case -8:
							addScore(-8, recordData[recordIndex - 2], facingRight);
							score += 2;
							recordData[recordIndex - 2]++;
							facingRight = true;
							loadWindow();
							break;
						case -1:
							addScore(-1, recordData[recordIndex - 2], facingRight);
							recordData[recordIndex - 2] = 0;
							shiftWindow(facingRight);
							recordIndex -= 2;
							break;
						case 0:
							addScore(0, recordData[recordIndex - 2], facingRight);
							facingRight = true;
							break;
						case 1:
							shiftWindow(facingRight);
							recordIndex -= 2;
							break;
						default:
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				jumping = true;
				break;
			default:
				break;
			}
		} catch (Exception e) {
			System.out.println("keyPressed error!");
			e.printStackTrace();
		}
	}

	/**
	 * Pages 1 and 3 hold two nine-line halves. Up moves from a second half to its first, otherwise
	 * to the previous page, landing on the second half of page 1, or of page 3 when wrapping up
	 * from page 0. Down does the mirror image and wraps from page 3 back to page 0.
	 */
	public final void handleHelpKey(int k) {
		try {
			if ((k == -1) || (k == KEY_NUM2)) {
				if (((helpPage != 3) || (scrollOffset != 9))
						&& ((helpPage != 1) || (scrollOffset != 9))) {
					helpPage--;
					if (helpPage == 1) {
						scrollOffset = 9;
					}
					if (helpPage == -1) {
						helpPage = 3;
						scrollOffset = 9;
					}
					pageText = wrapText(introTexts[helpPage], 150);
				} else {
					scrollOffset = 0;
				}
			} else if ((k == -2) || (k == KEY_NUM8)) {
				if (((helpPage != 3) || (scrollOffset != 0))
						&& ((helpPage != 1) || (scrollOffset != 0))) {
					scrollOffset = 0;
					helpPage++;
					if (helpPage == 4) {
						helpPage = 0;
						scrollOffset = 0;
					}
					pageText = wrapText(introTexts[helpPage], 150);
				} else {
					scrollOffset = 9;
				}
			} else if ((k == -6) || (k == -5)) {
				scrollOffset = 0;
				helpPage++;
				if (helpPage == 4) {
					helpPage = 0;
				}
				pageText = wrapText(introTexts[helpPage], 150);
			} else if (k == -7) {
				screenState = returnScreen;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shared handler for list menus: currentScreen 0 is the main menu, 1 the pause menu and 3
	 * settings, and count is the number of items used for cursor wrap-around.
	 */
	private void runAction(int ks, int count, int currentScreen) {
		switch (ks) {
		case -7:
			if (currentScreen == 3) {
				screenState = returnScreen;
				menuCursor = 0;
			}
			if (currentScreen == 1) {
				screenState = SCREEN_PLAY_GAME;
				playMusic("bgm.mid");
			}
			break;
		case -6:
		case -5:
		case KEY_NUM5:
			if (currentScreen == 0) {
				selectMainItem();
			} else if (currentScreen == 1) {
				selectPauseItem();
			} else if (currentScreen == 3) {
				toggleSound();
			}
			break;
		// Down at the last item wraps to 0 and up at 0 wraps to count - 1; with count 7, down from
		// 6 gives 0.
		case -2:
			menuCursor++;
			if (menuCursor == count) {
				menuCursor = 0;
			}
			break;
		case -1:
			menuCursor--;
			if (menuCursor == -1) {
				menuCursor = count - 1;
			}
			break;
		default:
			break;
		}
	}

	private void handleCharacterKey(int k) {
		switch (k) {
		case -6:
		case -5:
		case KEY_NUM5:
			switch (menuCursor) {
			case 0:
				// A character whose flag is not 1 cannot be picked; currentCharacter then stays
				// -1 and the screen does not change. spawnRange sets how rarely the rhythm bar
				// appears, bonusSeconds the bonus length in seconds, and chargeSpeed how fast the
				// charge bar fills.
				if (unlockFlags[0] == 1) {
					// Each character sets its own image and tuning: character 3 has the rarest
					// rhythm bar at 1 in 350 but the fastest charge at 3 pixels a frame.
					playerImage = loadImage("/h0.png");
					spawnRange = 300;
					bonusSeconds = 12;
					chargeSpeed = 1;
					currentCharacter = 0;
				}
				break;
			case 1:
				if (unlockFlags[1] == 1) {
					playerImage = loadImage("/h1.png");
					spawnRange = 220;
					bonusSeconds = 8;
					chargeSpeed = 2;
					currentCharacter = 1;
				}
				break;
			case 2:
				if (unlockFlags[2] == 1) {
					playerImage = loadImage("/h2.png");
					spawnRange = 250;
					bonusSeconds = 20;
					chargeSpeed = 1;
					currentCharacter = 2;
				}
				break;
			case 3:
				if (unlockFlags[3] == 1) {
					playerImage = loadImage("/h3.png");
					spawnRange = 350;
					bonusSeconds = 12;
					chargeSpeed = 3;
					currentCharacter = 3;
				}
				break;
			default:
				break;
			}
			// Stages alternate between bg0 and bg1 by parity; the load screen then waits 20 passes
			// before initGame.
			if (currentCharacter != -1) {
				background = loadImage("/bg" + (currentStage % 2) + ".png");
				animTick = 0;
				screenState = SCREEN_LOAD_GAME;
			}
			break;
		case -2:
			menuCursor++;
			if (menuCursor == 4) {
				menuCursor = 0;
			}
			break;
		case -1:
			menuCursor--;
			if (menuCursor == -1) {
				menuCursor = 3;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 主菜单选择操作
	 */
	public final void selectMainItem() {
		switch (menuCursor) {
		case 0:
			// A new game unlocks characters 0 and 1 and locks 2 and 3; keyPressed unlocks the
			// others on reaching stages 3 and 6.
			for (int i = 0; i < 2; i++) {
				unlockFlags[i] = 1;
				unlockFlags[i + 2] = 0;
			}
			score = 0;
			loadSelectImages();
			currentStage = 1;
			menuCursor = 0;
			// The name form is only built here; the run loop's NEWGAME case attaches the field and
			// commands and shows it.
			nameForm = new Form("\u8f93\u5165\u540d\u5b57\uff08\u4e0d\u8d85\u8fc73\u4e2a\u6c49\u5b57\uff09\uff1a");
			nameField = new TextField("\u8f93\u5165\u540d\u5b57\uff08\u4e0d\u8d85\u8fc73\u4e2a\u6c49\u5b57\uff09\uff1a",
					"", 10, TextField.ANY);
			screenState = SCREEN_NEWGAME;
			animTick = 0;
			bannerImage = null;
			System.gc();
			lane = 0;
			tick = 0;
			frameCounter = 0;
			return;
		case 1:
			// loadVars restores stage, score, name and character flags; a saved stage of 11 or
			// more is a finished game, and the menu stays as it was.
			if (loadVars()) {
				if (currentStage >= 11) {
					return;
				}
				System.out.println("pn=" + playerName);
				loadSelectImages();
				menuCursor = 0;
				currentCharacter = -1;
				bannerImage = null;
				System.gc();
				screenState = SCREEN_SELECT_CHARACTER;
				return;
			}
			break;
		case 2:
			scrollOffset = 0;
			helpPage = 0;
			pageText = wrapText(introTexts[helpPage], 150);
			returnScreen = SCREEN_MENU;
			// drawFrame reads tiles 0 to 8 of this array, so k.png must cut into at least nine
			// 10-pixel tiles.
			menuBackground = splitImage(loadImage("/k.png"), 10, 10, -1);
			screenState = SCREEN_HELP;
			return;
		case 3:
			loadList();
			menuBackground = splitImage(loadImage("/k.png"), 10, 10, -1);
			screenState = SCREEN_SHOW_RANK;
			System.out.println("111");
			return;
		case 4:
			try {
				if (loadVars()) {
					// Viewing the puzzle needs a saved game, since currentStage decides how many
					// pieces drawPuzzle shows.
					puzzlePieces = splitImage(loadImage("/plmm.png"), 58, 73, -1);
					screenState = SCREEN_VIEW_PUZZLE;
				}
			} catch (Exception e) {
			}
			return;
		case 5:
			returnScreen = SCREEN_MENU;
			menuCursor = 0;
			screenState = SCREEN_SETTINGS;
			return;
		case 6:
			// Exiting drops the play images and calls MermaidMidlet.exitApp after a short pause to
			// let collection run.
			screenState = SCREEN_EXIT;
			background = null;
			obstacleSprite = null;
			releaseResources();
			System.gc();
			pause(100);
			MermaidMidlet.exitApp();
			break;
		default:
			break;
		}
	}

	/**
	 * 暂停菜单选择操作
	 */
	public final void selectPauseItem() {
		switch (menuCursor) {
		case 0:
			// Resuming restarts the background tune, which the run loop stops on every screen
			// other than play.
			screenState = SCREEN_PLAY_GAME;
			playMusic("bgm.mid");
			return;
		case 1:
			// Leaving to the menu clears the bonus and the frame clocks; currentStage and score
			// stay as they are.
			pause(100);
			showTitle();
			bonusPhase = false;
			elapsedFrames = 0;
			animTick = 0;
			frameCounter = 0;
			return;
		case 2:
			returnScreen = SCREEN_PAUSE_MENU;
			// returnScreen is set so that the right soft key in help and settings leads back to the
			// pause menu rather than the main menu.
			pageText = wrapText(introTexts[helpPage], 150);
			menuBackground = splitImage(loadImage("/k.png"), 10, 10, -1);
			screenState = SCREEN_HELP;
			return;
		case 3:
			returnScreen = SCREEN_PAUSE_MENU;
			menuCursor = 0;
			screenState = SCREEN_SETTINGS;
			return;
		case 4:
			screenState = SCREEN_EXIT;
			background = null;
			obstacleSprite = null;
			releaseResources();
			System.gc();
			pause(100);
			MermaidMidlet.exitApp();
			break;
		default:
			break;
		}
	}

	/**
	 * Flips the selected slot between 1 and 0; with slot 0 at 0, playMusic returns without
	 * playing.
	 */
	public final void toggleSound() {
		switch (menuCursor) {
		case 0:
			if (soundEnabled[0] == 1) {
				soundEnabled[0] = 0;
				return;
			}
			soundEnabled[0] = 1;
			return;
		case 1:
			if (soundEnabled[1] == 1) {
				soundEnabled[1] = 0;
				return;
			}
			soundEnabled[1] = 1;
			break;
		default:
			break;
		}
	}

	/**
	 * 画一列障碍物，记录值按百位、十位、个位拆分
	 */
	public final void drawLaneObstacles(Graphics g, int direction, int kind, int y,
			int height, int sum, int laneX) {
		// A units digit of 0 is an empty cell and draws nothing, not even the floor tile.
		if (y == 0) {
			return;
		}
		// Every path past the early return reaches the matching translate at the end, so the
		// 5-pixel lift never leaks to the caller.
		g.translate(0, -5);
		// Column x is (height - sum) * 20 + laneX, where height is the slot index and sum the
		// strip frame from drawRecordBar; slot 3 with sum 0 and laneX -12 is at x 48.
		drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX, screenHeight - 8, 8, 11, 36, -1);
		// Units 3 cells get a marker from b.png: frame 0 for hundreds 1 with tens 8, frame 1 for
		// tens 9.
		if ((direction == 1) && (kind == 8) && (y == 3)) {
			drawSpriteFrame(g, indicatorImage, (height - sum) * 20 + laneX, screenHeight - 20, 0, 2, 36, 0);
		}
		if ((kind == 9) && (y == 3)) {
			drawSpriteFrame(g, indicatorImage, (height - sum) * 20 + laneX, screenHeight - 20, 1, 2, 36, 0);
		} else if (((kind == 0) || (kind == 6) || (kind == 7)) && (y != 8) && (y != 9)) {
			switch (y) {
			case 1:
			case 2:
			case 3:
			case 4:
				for (int j = 0; j < y; j++) {
					drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX,
							screenHeight - 20 - j * 20, kind, 11, 36, -1);
				}
				break;
			case 5:
				for (int j = 0; j < 3; j++) {
					drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX,
							screenHeight - 36 - j * 20, kind, 11, 36, -1);
				}
				break;
			case 6:
				drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX, screenHeight - 20, kind, 11, 36, -1);
				drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX, screenHeight - 20 - 40, kind, 11, 36, -1);
				drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX, screenHeight - 20 - 60, kind, 11, 36, -1);
				break;
			case 7:
				drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX, screenHeight - 20, kind, 11, 36, -1);
				drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX, screenHeight - 20 - 20, kind, 11, 36, -1);
				drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX, screenHeight - 20 - 60, kind, 11, 36, -1);
				break;
			default:
				break;
			}
		} else if (((kind == 1) || (kind == 3)) && (y != 8) && (y != 9)) {
			if (kind == 1) {
				switch (y) {
				case 1:
					drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX, screenHeight - 20, 2, 11, 36, -1);
					break;
				case 2:
					drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX, screenHeight - 20, 1, 11, 36, -1);
					drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX, screenHeight - 20 - 20, 2, 11, 36, -1);
					break;
				case 3:
					drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX, screenHeight - 20, 1, 11, 36, -1);
					drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX, screenHeight - 20 - 20, 1, 11, 36, -1);
					drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX, screenHeight - 20 - 40, 2, 11, 36, -1);
					break;
				case 4:
					for (int j = 0; j < 3; j++) {
						drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX,
								screenHeight - 20 - j * 20, 1, 11, 36, -1);
					}
					drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX, screenHeight - 20 - 60, 2, 11, 36, -1);
					break;
				case 5:
					drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX, screenHeight - 20 - 20, 1, 11, 36, -1);
					drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX, screenHeight - 20 - 40, 1, 11, 36, -1);
					drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX, screenHeight - 20 - 60, 2, 11, 36, -1);
					break;
				case 6:
					drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX, screenHeight - 20, 1, 11, 36, -1);
					drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX, screenHeight - 20 - 40, 1, 11, 36, -1);
					drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX, screenHeight - 20 - 60, 2, 11, 36, -1);
					break;
				case 7:
					drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX, screenHeight - 20, 1, 11, 36, -1);
					drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX, screenHeight - 20 - 20, 1, 11, 36, -1);
					drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX, screenHeight - 20 - 60, 2, 11, 36, -1);
					break;
				default:
					break;
				}
			} else if (kind == 3) {
				switch (y) {
				case 1:
					drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX, screenHeight - 20, 5, 11, 36, -1);
					break;
				case 2:
					drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX, screenHeight - 20, 3, 11, 36, -1);
					drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX, screenHeight - 20 - 20, 5, 11, 36, -1);
					break;
				case 3:
					drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX, screenHeight - 20, 3, 11, 36, -1);
					drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX, screenHeight - 20 - 20, 4, 11, 36, -1);
					drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX, screenHeight - 20 - 40, 5, 11, 36, -1);
					break;
				case 4:
					for (int j = 0; j < 2; j++) {
						drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX,
								screenHeight - 20 - j * 20, 3, 11, 36, -1);
					}
					drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX, screenHeight - 20 - 40, 4, 11, 36, -1);
					drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX, screenHeight - 20 - 60, 5, 11, 36, -1);
					break;
				case 5:
					drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX, screenHeight - 20 - 20, 3, 11, 36, -1);
					drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX, screenHeight - 20 - 40, 3, 11, 36, -1);
					drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX, screenHeight - 20 - 60, 5, 11, 36, -1);
					break;
				case 6:
					drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX, screenHeight - 20, 3, 11, 36, -1);
					drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX, screenHeight - 20 - 40, 4, 11, 36, -1);
					drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX, screenHeight - 20 - 60, 5, 11, 36, -1);
					break;
				case 7:
					drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX, screenHeight - 20, 3, 11, 36, -1);
					drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX, screenHeight - 20 - 20, 4, 11, 36, -1);
					drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX, screenHeight - 20 - 60, 5, 11, 36, -1);
					break;
				default:
					break;
				}
			}
		} else if (y == 9) {
			switch (kind) {
			case 0:
			case 1:
			case 2:
			case 3:
				drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX,
						screenHeight - 20 - kind * 20, 10, 11, 36, -1);
				break;
			case 4:
				for (int j = 0; j < 3; j++) {
					drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX,
							screenHeight - 20 - (j + 1) * 20, 10, 11, 36, -1);
				}
				break;
			case 5:
				drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX, screenHeight - 20, 10, 11, 36, -1);
				drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX, screenHeight - 20 - 40, 10, 11, 36, -1);
				drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX, screenHeight - 20 - 60, 10, 11, 36, -1);
				break;
			case 6:
				drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX, screenHeight - 20, 10, 11, 36, -1);
				drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX, screenHeight - 20 - 20, 10, 11, 36, -1);
				drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX, screenHeight - 20 - 60, 10, 11, 36, -1);
				break;
			case 7:
				drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX, screenHeight - 20, 10, 11, 36, -1);
				drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX, screenHeight - 20 - 20, 10, 11, 36, -1);
				drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX, screenHeight - 20 - 40, 10, 11, 36, -1);
				break;
			case 8:
				drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX, screenHeight - 20, 10, 11, 36, -1);
				drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX, screenHeight - 20 - 20, 10, 11, 36, -1);
				drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX, screenHeight - 20 - 40, 10, 11, 36, -1);
				drawSpriteFrame(g, spriteImage, (height - sum) * 20 + laneX, screenHeight - 20 - 60, 10, 11, 36, -1);
				break;
			default:
				break;
			}
		}
		g.translate(0, 5);
	}

	/**
	 * With a zero offset the strip sits one column (20 px) left. While jumping, offset is animTick
	 * times 3. Facing right, the strip starts two columns left and moves 3 px right per tick;
	 * facing left, it starts at zero and moves 3 px left per tick. Facing left at animTick 4, slot
	 * 3 is drawn at x = 48.
	 */
	public final void drawRecordBar(Graphics g, int offset) {
		int frame = 0;
		if (facingRight) {
			frame = 2;
			switch (rhythmLevel) {
			case 0:
				offset = 3 * offset;
				break;
			case 1:
				offset = 3 * offset;
				break;
			case 2:
			case 3:
				offset = 3 * offset;
				break;
			default:
				break;
			}
		} else if (!facingRight) {
			frame = 0;
			offset = -offset;
			switch (rhythmLevel) {
			case 0:
				offset = 3 * offset;
				break;
			case 1:
				offset = 3 * offset;
				break;
			case 2:
			case 3:
				offset = 3 * offset;
				break;
			default:
				break;
			}
		}
		if (offset == 0) {
			frame = 1;
		}
		// Each slot's value is split into hundreds, tens and units for drawLaneObstacles, with the
		// slot index and the shared frame and offset.
		for (int i = 0; i < 10; i++) {
			drawLaneObstacles(g, visibleRecords[i] / 100,
					(visibleRecords[i] % 100) / 10,
					visibleRecords[i] % 10, i, frame, offset);
		}
	}

	/**
	 * The pop-up bobs 0 to 8 pixels with animTick % 5 and the coin cycles through 3 frames; it is
	 * drawn only while drawPlayer has set showBonus and the jump has run at least one tick.
	 */
	public final void drawBonus(Graphics g) {
		if (showBonus && (animTick > 0)) {
			g.setFont(smallFont);
			drawOutlinedText(g, "" + lastScore, screenWidth / 2 + 35,
					screenHeight - bannerHeight - 40 - (animTick % 5) * 2,
					0xFFFFFF, 0xFFFF00);
			drawSpriteFrame(g, coinImage, screenWidth / 2 + 30,
					screenHeight - bannerHeight - 22 - (animTick % 5) * 2,
					animTick % 3, 3, 40, 0);
		}
	}

	/**
	 * Draws up to nine lines from scrollOffset on, 20 pixels apart, inside the tiled frame.
	 */
	public final void drawTextPage(Graphics g, String[] textLines) {
		g.setColor(0x0000FF);
		g.fillRect(0, 0, screenWidth, screenHeight);
		drawFrame(g, 0, 0, screenWidth, screenHeight, menuBackground);
		g.setFont(tinyFont);
		for (int i = 0; (i + scrollOffset < textLines.length) && (i < 9); i++) {
			drawOutlinedText(g, textLines[i + scrollOffset], 8, 10 + i * 20, 0, 0xFFFF00);
		}
	}

	/**
	 * 用九宫格图片画边框面板
	 */
	public static final void drawFrame(Graphics g, int x, int y, int pw, int ph, Image[] color) {
		// The nine tiles are read row by row: 4 fills the middle, 1 and 7 run along the top and
		// bottom, 3 and 5 down the sides, and 0, 2, 6 and 8 go in the corners last so they cover
		// the edge runs.
		for (int i = 0; i < pw / color[4].getWidth(); i++) {
			for (int j = 0; j < ph / color[4].getHeight(); j++) {
				g.drawImage(color[4], x + color[4].getWidth() * i + 4, y
						+ color[4].getHeight() * j, Graphics.TOP | Graphics.LEFT);
			}
		}
		for (int i = 0; i < pw / color[1].getWidth() + 1; i++) {
			g.drawImage(color[1], x + color[1].getWidth() * i + 4, y,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(color[7], x + color[7].getWidth() * i + 4, y + ph
					- color[7].getHeight(), Graphics.TOP | Graphics.LEFT);
		}
		for (int i = 0; i < ph / color[3].getHeight() + 1; i++) {
			g.drawImage(color[3], x, y + color[3].getHeight() * i,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(color[5], x + pw - color[5].getWidth(), y
					+ color[5].getHeight() * i, Graphics.TOP | Graphics.LEFT);
		}
		g.drawImage(color[0], x, y, Graphics.TOP | Graphics.LEFT);
		g.drawImage(color[2], x + pw - color[2].getWidth(), y,
				Graphics.TOP | Graphics.LEFT);
		g.drawImage(color[6], x, y + ph - color[6].getHeight(),
				Graphics.TOP | Graphics.LEFT);
		g.drawImage(color[8], x + pw - color[8].getWidth(), y + ph
				- color[8].getHeight(), Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * 画横向排列的帧图中的一帧，transform 为翻转标志
	 */
	public static final void drawSpriteFrame(Graphics g, Image image, int x, int y,
			int frame, int frameCount, int anchor, int transform) {
		// All frames share one width across the strip; with 11 frames in a 220-pixel image each is
		// 20 wide.
		int frameWidth = image.getWidth() / frameCount;
		int height = image.getHeight();
		// The clip is cut to one frame and the whole strip is drawn shifted so that frame lands in
		// it: frame 8 at anchor 36 draws the strip at x - 160. Anchors 3, 20, 36 and 40 are the
		// Graphics combinations centre, top-left, bottom-left and bottom-right.
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		switch (anchor) {
		case 3:
			g.setClip(x - frameWidth / 2, y - height / 2, frameWidth, height);
			// A mirrored strip has its frames in reverse order, so frame f sits at position
			// frameCount - 1 - f; any transform other than FLIP_HORIZONTAL, such as 0 or -1, draws
			// unflipped.
			if (transform == DirectGraphics.FLIP_HORIZONTAL) {
				dg.drawImage(image, x + image.getWidth() / 2 - (frameCount - 1 - frame) * frameWidth, y, anchor, transform);
				break;
			}
			dg.drawImage(image, x + image.getWidth() / 2 - frameWidth / 2 - frame * frameWidth, y, anchor, 0);
			break;
		case 20:
			g.setClip(x, y, frameWidth, height);
			if (transform == DirectGraphics.FLIP_HORIZONTAL) {
				dg.drawImage(image, x - (frameCount - 1 - frame) * frameWidth, y, anchor, transform);
				break;
			}
			dg.drawImage(image, x - frame * frameWidth, y, anchor, 0);
			break;
		case 36:
			g.setClip(x, y - height, frameWidth, height);
			if (transform == DirectGraphics.FLIP_HORIZONTAL) {
				dg.drawImage(image, x - (frameCount - 1 - frame) * frameWidth, y, anchor, transform);
				break;
			}
			dg.drawImage(image, x - frame * frameWidth, y, anchor, 0);
			break;
		case 40:
			g.setClip(x - frameWidth, y - height, frameWidth, height);
			if (transform == DirectGraphics.FLIP_HORIZONTAL) {
				dg.drawImage(image, x + frame * frameWidth, y, anchor, transform);
				break;
			}
			dg.drawImage(image, x + (frameCount - 1 - frame) * frameWidth, y, anchor, 0);
			break;
		default:
			break;
		}
		// The clip is reset to the full screen, 16 pixels taller, so any clip the caller set is
		// lost.
		g.setClip(0, 0, screenWidth, screenHeight + 16);
	}

	/**
	 * The floor under the player uses frame 9 of s.png while jumping and frame 8 otherwise; player
	 * poses come from a 6-frame strip and are mirrored when facing left.
	 */
	public final void drawPlayer(Graphics g) {
		g.translate(0, -5);
		int dir;
		if (!facingRight) {
			dir = DirectGraphics.FLIP_HORIZONTAL;
		} else {
			dir = 0;
		}
		if (jumping) {
			drawSpriteFrame(g, spriteImage, screenWidth / 2 + 30, screenHeight - 8, 9, 11, 40, -1);
		} else {
			drawSpriteFrame(g, spriteImage, screenWidth / 2 + 30, screenHeight - 8, 8, 11, 40, -1);
		}
		if (screenState == SCREEN_STAGE_CLEAR) {
			drawSpriteFrame(g, playerImage, screenWidth / 2 + 30, screenHeight - 20, 1, 6, 40, -1);
			g.translate(0, 5);
			return;
		}
		// Each height has its own per-phase y curve, peaking at 22, 42, 62 or 82 pixels above the
		// floor; height 2 at phase 2 is drawn at screenHeight - 62. A hit near the peak shows the
		// pop-up at that same height.
		if (jumping) {
			switch (rhythmLevel) {
			case 0:
				if (hitFlag && (phase == 1)) {
					showBonus = true;
					bannerHeight = 22;
				}
				if (phase == 0) {
					drawSpriteFrame(g, playerImage, screenWidth / 2 + 30, screenHeight - 20, 0, 6, 40, dir);
				} else if (phase == 1) {
					drawSpriteFrame(g, playerImage, screenWidth / 2 + 30, screenHeight - 22, 2, 6, 40, dir);
				} else if (phase == 2) {
					drawSpriteFrame(g, playerImage, screenWidth / 2 + 30, screenHeight - 20, 0, 6, 40, dir);
				}
				break;
			case 1:
				if (hitFlag && ((phase == 3) || (phase == 2))) {
					showBonus = true;
					bannerHeight = 42;
				}
				if (phase == 0) {
					drawSpriteFrame(g, playerImage, screenWidth / 2 + 30, screenHeight - 25, 0, 6, 40, dir);
				} else if (phase == 1) {
					drawSpriteFrame(g, playerImage, screenWidth / 2 + 30, screenHeight - 38, 2, 6, 40, dir);
				} else if (phase == 2) {
					drawSpriteFrame(g, playerImage, screenWidth / 2 + 30, screenHeight - 42, 2, 6, 40, dir);
				} else if (phase == 3) {
					drawSpriteFrame(g, playerImage, screenWidth / 2 + 30, screenHeight - 32, 2, 6, 40, dir);
				} else if (phase == 4) {
					drawSpriteFrame(g, playerImage, screenWidth / 2 + 30, screenHeight - 20, 0, 6, 40, dir);
				}
				break;
			case 2:
				if (hitFlag && ((phase == 2) || (phase == 3))) {
					showBonus = true;
					bannerHeight = 62;
				}
				if (phase == 0) {
					drawSpriteFrame(g, playerImage, screenWidth / 2 + 30, screenHeight - 40, 2, 6, 40, dir);
				} else if (phase == 1) {
					drawSpriteFrame(g, playerImage, screenWidth / 2 + 30, screenHeight - 55, 2, 6, 40, dir);
				} else if (phase == 2) {
					drawSpriteFrame(g, playerImage, screenWidth / 2 + 30, screenHeight - 62, 2, 6, 40, dir);
				} else if (phase == 3) {
					drawSpriteFrame(g, playerImage, screenWidth / 2 + 30, screenHeight - 40, 2, 6, 40, dir);
				} else if (phase == 4) {
					drawSpriteFrame(g, playerImage, screenWidth / 2 + 30, screenHeight - 23, 2, 6, 40, dir);
				}
				break;
			case 3:
				if (hitFlag && ((phase == 2) || (phase == 3))) {
					showBonus = true;
					bannerHeight = 82;
				}
				if (phase == 0) {
					drawSpriteFrame(g, playerImage, screenWidth / 2 + 30, screenHeight - 40, 2, 6, 40, dir);
				} else if (phase == 1) {
					drawSpriteFrame(g, playerImage, screenWidth / 2 + 30, screenHeight - 65, 2, 6, 40, dir);
				} else if (phase == 2) {
					drawSpriteFrame(g, playerImage, screenWidth / 2 + 30, screenHeight - 82, 2, 6, 40, dir);
				} else if (phase == 3) {
					drawSpriteFrame(g, playerImage, screenWidth / 2 + 30, screenHeight - 55, 2, 6, 40, dir);
				} else if (phase == 4) {
					drawSpriteFrame(g, playerImage, screenWidth / 2 + 30, screenHeight - 25, 2, 6, 40, dir);
				}
				break;
			default:
				break;
			}
			drawBonus(g);
		} else if (screenState == SCREEN_HIT) {
			drawSpriteFrame(g, playerImage, screenWidth / 2 + 30, screenHeight - 20, 5, 6, 40, dir);
		} else if (animFrame / 6 % 2 == 1) {
			drawSpriteFrame(g, playerImage, screenWidth / 2 + 30, screenHeight - 20, 1, 6, 40, dir);
		} else {
			drawSpriteFrame(g, playerImage, screenWidth / 2 + 30, screenHeight - 20, 0, 6, 40, dir);
		}
		g.translate(0, 5);
	}

	public final void drawRanking(Graphics g) {
		drawFrame(g, 0, 0, screenWidth, screenHeight, menuBackground);
		g.setFont(largeFont);
		drawOutlinedText(g, "\u6392\u884c\u699c", screenWidth / 2 - 20, 10, 0xFF00FF, 0xFFFFFF);
		g.setFont(tinyFont);
		drawOutlinedText(g, "\u540d\u5b57", 24, 35, 0xFF00FF, 0xFFFFFF);
		drawOutlinedText(g, "\u9ad8\u5206", 77, 35, 0xFF00FF, 0xFFFFFF);
		drawOutlinedText(g, "\u5173\u5361", 120, 35, 0xFF00FF, 0xFFFFFF);
		for (int i = 0; i < 5; i++) {
			// Names of three or more characters are cut to three and start 10 pixels further left;
			// rows are 30 pixels apart from y 55.
			if (rankNames[i].length() >= 3) {
				drawOutlinedText(g, rankNames[i].substring(0, 3), 14,
						55 + 30 * i, 0xFF00FF, 0xFFFFFF);
			} else {
				drawOutlinedText(g, rankNames[i], 24, 55 + 30 * i, 0xFF00FF, 0xFFFFFF);
			}
			drawOutlinedText(g, "" + scores[i], 70, 55 + 30 * i, 0xFF00FF, 0xFFFFFF);
			drawOutlinedText(g, "" + levels[i], 135, 55 + 30 * i, 0xFF00FF, 0xFFFFFF);
		}
	}

	/**
	 * 渲染游戏中的场景
	 */
	public final void drawGameScene(Graphics g) {
		// The +16 offsets here balance the -16 translate that paint applies around this call.
		g.drawImage(background, screenWidth / 2 + 16, screenHeight / 2,
				Graphics.VCENTER | Graphics.HCENTER);
		// Clouds rise as frameCounter runs from 0 to 89 and are redrawn low when it wraps.
		drawSpriteFrame(g, cloudImage, cloud1X + cloudOffset, screenHeight
				- frameCounter % 90, 2 - cloudFrame, 3, 20, -1);
		drawSpriteFrame(g, cloudImage, cloud2X + cloudOffset, screenHeight - 20
				- frameCounter % 90, 2 - cloudFrame, 3, 20, -1);
		if (bonusPhase) {
			g.setColor(0xFF00FF);
			// One bubble is drawn per 10 bonus frames left: bonusSeconds 12 gives 144 frames, so 14
			// bubbles at the start.
			for (int i = 0; i < bonusTimer / 10; i++) {
				g.drawImage(bubbleImage, 20, 25 + i * 10, Graphics.TOP | Graphics.LEFT);
			}
		}
		drawScore(g, score, 20, 2);
		// Player and cells are drawn 6 pixels higher, and the translate is undone before the
		// obstacle and bars.
		g.translate(0, -6);
		drawPlayer(g);
		if (jumping) {
			// While jumping, animTick drives the strip's scroll; standing, offset 0 selects the
			// resting frame.
			drawRecordBar(g, animTick);
		} else {
			drawRecordBar(g, 0);
		}
		g.translate(0, 6);
		drawObstacle(g);
		// While the rhythm bar waits, the charge bar replaces the lane marker and the method
		// returns early; chargeWidth grows from 0 to 70 pixels.
		if (rhythmBarShown && !bonusPhase) {
			g.setColor(0xFFFF00);
			g.fillRect(screenWidth / 2 - 19, screenHeight - 13, chargeWidth, 5);
			g.drawImage(powerImage, screenWidth / 2 + 16, screenHeight - 8,
					Graphics.VCENTER | Graphics.HCENTER);
			drawSpriteFrame(g, menuIcon, screenWidth / 2 + 10,
					screenHeight / 2 - 15, (animFrame % 6) / 3, 2, 3, 0);
			return;
		}
		if (screenState != SCREEN_STAGE_CLEAR) {
			g.drawImage(laneBarImage, screenWidth / 2 + 16,
					screenHeight - 13, Graphics.VCENTER | Graphics.HCENTER);
			// The lane marker moves 19 pixels per lane, so lane 3 is 57 pixels right of lane 0.
			g.drawImage(laneMarker, screenWidth / 2 - 10 + lane * 19,
					screenHeight - 13, Graphics.VCENTER | Graphics.HCENTER);
		}
	}

	/**
	 * A stage of 3 or more shows the piece won there, stage - 3; -1 shows every piece up to
	 * currentStage - 3, so stage 5 shows pieces 0 to 2, and at most nine.
	 */
	public final void drawPuzzle(Graphics g, int stage) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (stage != -1) {
			if (puzzlePieces[stage - 3] != null) {
				g.drawImage(puzzlePieces[stage - 3], screenWidth / 2,
						screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
				drawOutlinedText(g, "\u4f60\u83b7\u5f97\u4e86\u4e00\u5757\u62fc\u56fe\uff01", 35,
						screenHeight - 30, 0xFFFFFF, 0);
			}
			return;
		}
		if (currentStage > 2) {
			for (int i = 0; i <= currentStage - 3; i++) {
				if (i >= 9) {
					return;
				}
				g.drawImage(puzzlePieces[i], pieceX[i], pieceY[i],
						Graphics.TOP | Graphics.LEFT);
			}
		} else {
			drawOutlinedText(g, "\u6ca1\u6709\u62fc\u56fe", screenWidth / 2 - 20,
					screenHeight / 2 - 8, 0xFFFFFF, 0);
		}
	}

	/**
	 * 画带一像素描边的文字
	 */
	public static final void drawOutlinedText(Graphics g, String txt, int x, int y, int clr0,
			int clr1) {
		// The text is drawn four times in clr0, one pixel off in each direction, then once in clr1
		// on top as a one-pixel outline.
		g.setColor(clr0);
		g.drawString(txt, x - 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(txt, x + 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(txt, x, y - 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(txt, x, y + 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(clr1);
		g.drawString(txt, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void drawScore(Graphics g, int value, int x, int y) {
		// The score is split into five digits, 12345 giving 1, 2, 3, 4, 5; from 100000 on the
		// display stays at 99999.
		int[] numbers = new int[5];
		numbers[0] = value / 10000;
		numbers[1] = (value % 10000) / 1000;
		numbers[2] = ((value % 10000) % 1000) / 100;
		numbers[3] = (((value % 10000) % 1000) % 100) / 10;
		numbers[4] = (((value % 10000) % 1000) % 100) % 10;
		if (numbers[0] >= 10) {
			numbers[4] = 9;
			numbers[3] = 9;
			numbers[2] = 9;
			numbers[1] = 9;
			numbers[0] = 9;
		}
		for (int i = 0; i < 5; i++) {
			drawSpriteFrame(g, digitImage, x + i * 10, y, numbers[i], 10, 20, 0);
		}
	}

	/**
	 * Rows are 43 pixels apart; locked or used characters use frame 4 of their strip, and the name
	 * colour shows the flag: red for 1, white for -1, and "???" for 0.
	 */
	public final void drawSelectScreen(Graphics g) {
		g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		drawSpriteFrame(g, selectorArrow, 25, 25 + menuCursor * 43,
				(animTick % 6) / 3, 2, 3, 0);
		for (int i = 0; i < 4; i++) {
			g.drawImage(selectorImage, screenWidth / 2 - 8, 25 + i * 43,
					Graphics.VCENTER | Graphics.HCENTER);
			if (unlockFlags[i] == 1) {
				drawSpriteFrame(g, characterImages[i], screenWidth / 2 - 8, 25 + i
						* 43, 0, 6, 3, 0);
			} else {
				drawSpriteFrame(g, characterImages[i], screenWidth / 2 - 8, 25 + i
						* 43, 4, 6, 3, 0);
			}
			if (unlockFlags[i] == 1) {
				drawOutlinedText(g, characterNames[i], screenWidth - 54, 15 + i
						* 43, 0, 0xFF0000);
			} else if (unlockFlags[i] == -1) {
				drawOutlinedText(g, characterNames[i], screenWidth - 54, 15 + i
						* 43, 0, 0xFFFFFF);
			} else if (unlockFlags[i] == 0) {
				drawOutlinedText(g, "???", screenWidth - 44, 15 + i * 43, 0, 0xFFFFFF);
			}
		}
		drawOutlinedText(g, "\u9009\u62e9\u4f7f\u7528\u7684\u89d2\u8272", 40,
				screenHeight - 20, 0, 0xFF00FF);
	}

	/**
	 * Drops the menu and play images; clearArray empties the arrays in place, so static fields
	 * still pointing at them see the empty slots.
	 */
	public final void releaseResources() {
		titleImage = null;
		selectorImage = null;
		clearArray(puzzlePieces);
		clearImage = null;
		clearArray(menuBackground);
		closeImage = null;
		menuIcon = null;
		laneBarImage = null;
		powerImage = null;
		laneMarker = null;
		bubbleImage = null;
		tmImage = null;
		System.gc();
		pause(100);
	}

	/**
	 * A null array, such as menuBackground before any tile image has been loaded, raises
	 * NullPointerException, which is caught and printed.
	 */
	public final void clearArray(Image[] images) {
		try {
			for (int i = 0; i < images.length; i++) {
				images[i] = null;
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	public final void releaseSelectImages() {
		titleImage = null;
		selectorImage = null;
		selectorArrow = null;
		clearArray(characterImages);
		System.gc();
	}

	/**
	 * Shifting right by one before the modulo keeps the result at 0 or above, so randomInt(4)
	 * gives 0 to 3; a zero range gives 0.
	 */
	public static final int randomInt(int range) {
		if (range != 0) {
			return (random.nextInt() >>> 1) % range;
		}
		return 0;
	}

	/**
	 * 按像素宽度和换行符把文字拆成多行
	 */
	public static final String[] wrapText(String str, int pWidth) {
		// Widths are summed with a small bold font; a line ends when the sum reaches pWidth or at
		// a newline, which is dropped. For "ab\ncd" the lines are "ab" and "cd"; an empty string
		// gives an empty array.
		int sPos = 0;
		int idx = 0;
		int width = 0;
		Vector vector = new Vector();
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_SMALL);
		for (int i = 0; i < str.length(); i++) {
			width += font.charWidth(str.charAt(i));
			if ((width >= pWidth) || (str.charAt(i) == '\n')) {
				idx = i;
				vector.addElement(str.substring(sPos, idx));
				sPos = i;
				if (str.charAt(i) == '\n') {
					sPos++;
				}
				width = 0;
			}
		}
		if (idx < str.length()) {
			if (str.charAt(idx) == '\n') {
				idx++;
			}
			vector.addElement(str.substring(idx, str.length()));
		}
		String[] ret = new String[vector.size()];
		for (int j = 0; j < vector.size(); j++) {
			ret[j] = (String) vector.elementAt(j);
		}
		return ret;
	}

	/**
	 * Releases game images first, then loads the title and cloud images the menu screen draws.
	 */
	public final void showTitle() {
		releaseResources();
		cloudImage = loadImage("/po.png");
		bannerImage = loadImage("/title.png");
		screenState = SCREEN_MENU;
	}

	public static final String intToString(int a) {
		return String.valueOf(a);
	}

	/**
	 * While inputLocked is set, every key is dropped before any screen sees it.
	 */
	public final void keyPressed(int k) {
		if (inputLocked) {
			return;
		}
		switch (screenState) {
		case SCREEN_SELECT_CHARACTER:
			handleCharacterKey(k);
			break;
		case SCREEN_TIME_UP:
			// Any key after a loss goes back to character select, where a character still flagged
			// 1 can be chosen.
			releaseResources();
			loadSelectImages();
			screenState = SCREEN_SELECT_CHARACTER;
			break;
		case SCREEN_HIT:
			releaseResources();
			loadSelectImages();
			screenState = SCREEN_SELECT_CHARACTER;
			break;
		case SCREEN_NEXT_LEVEL:
			// currentStage has already been advanced here, so stages 3 to 11 show a puzzle piece
			// before saving.
			if ((currentStage > 2) && (currentStage <= 11)) {
				screenState = SCREEN_GET_PUZZLE;
				puzzlePieces = splitImage(loadImage("/plmm.png"), 58, 73, -1);
				break;
			}
			releaseResources();
			loadSelectImages();
			screenState = SCREEN_SELECT_CHARACTER;
			break;
		case SCREEN_GET_PUZZLE:
			if (currentStage == 11) {
				screenState = SCREEN_GAME_WIN;
				break;
			}
			screenState = SCREEN_SAVE_GAME;
			break;
		case SCREEN_VIEW_PUZZLE:
			if (k == -7) {
				screenState = SCREEN_MENU;
				clearArray(puzzlePieces);
			}
			break;
		case SCREEN_SHOW_RANK:
			if (k == -7) {
				showTitle();
			}
			break;
		case SCREEN_SETTINGS:
			runAction(k, 1, 3);
			break;
		case SCREEN_RANK_INTRO:
			screenState = SCREEN_MENU;
			menuCursor = 0;
			break;
		case SCREEN_HELP:
			handleHelpKey(k);
			break;
		case SCREEN_MENU:
			runAction(k, 7, 0);
			break;
		case SCREEN_PLAY_GAME:
			handleGameKey(k);
			break;
		case SCREEN_PAUSE_MENU:
			runAction(k, 5, 1);
			break;
		case SCREEN_STAGE_CLEAR:
			try {
				// Reaching stage 3 or 6 unlocks character 2 or 3 only if it is still 0, so a
				// character used up in this run stays used up.
				currentStage++;
				if ((currentStage >= 3) && (unlockFlags[2] == 0)) {
					unlockFlags[2] = 1;
				}
				if ((currentStage >= 6) && (unlockFlags[3] == 0)) {
					unlockFlags[3] = 1;
				}
				currentCharacter = -1;
				releaseResources();
				menuBackground = splitImage(loadImage("/k.png"), 10, 10, -1);
				tmImage = loadImage("/tm.png");
				screenState = SCREEN_NEXT_LEVEL;
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		// Game over records the score in the ranking, then returns to the title.
		case SCREEN_GAME_OVER:
			saveRanking();
			showTitle();
			break;
		default:
			break;
		}
		// The redraw is forced after every key so the new screen appears at once.
		repaintAll();
	}

	public final void keyReleased(int k) {
		if (rhythmBarShown && !bonusPhase && charging) {
			/* 放开蓄力 */
			inputLocked = false;
			// Releasing before the bar is full ends the charge with no bonus; the bar only starts
			// a bonus when it reaches 70 in the run loop.
			charging = false;
			rhythmBarShown = false;
			chargeWidth = 0;
		}
	}

	/**
	 * Reads records 1 to 7 in the order saveVars writes them: stage, score, player name, then the
	 * four character flags. An empty store returns false and leaves all fields as they were.
	 */
	public static final boolean loadVars() {
		String name = gameName + version;
		RecordStoreHelper recordStore = new RecordStoreHelper();
		recordStore.openStore(name + gameNameSuffix);
		if (recordStore.getRecordCount() <= 0) {
			recordStore.closeStore();
			return false;
		}
		currentStage = parseInt(recordStore.readRecord(1));
		score = parseInt(recordStore.readRecord(2));
		playerName = recordStore.readRecord(3);
		for (int i = 0; i < 4; i++) {
			unlockFlags[i] = parseInt(recordStore.readRecord(i + 4));
		}
		recordStore.closeStore();
		return true;
	}

	/**
	 * Reads 15 records as five triples of name, level and score, the order saveRanking writes; an
	 * empty store keeps the defaults and returns false.
	 */
	public final boolean loadList() {
		String name = gameName + version;
		RecordStoreHelper rs = new RecordStoreHelper();
		rs.openStore(name + "List");
		if (rs.getRecordCount() <= 0) {
			rs.closeStore();
			return false;
		}
		for (int i = 0; i < 5; i++) {
			rankNames[i] = rs.readRecord(1 + i * 3);
			levels[i] = parseInt(rs.readRecord(2 + i * 3));
			scores[i] = parseInt(rs.readRecord(3 + i * 3));
		}
		rs.closeStore();
		return true;
	}

	/**
	 * 读取当前关卡的障碍数据
	 */
	public final void loadPak() {
		try {
			// Stage 11 and above has no stage data and goes straight to the win screen.
			if (currentStage >= 4) {
				hardMode = true;
			} else {
				hardMode = false;
			}
			if (currentStage >= 11) {
				screenState = SCREEN_GAME_WIN;
				score = 0;
				frameCounter = 0;
				return;
			}
			InputStream is = "o".getClass().getResourceAsStream(
					"/" + currentStage + ".pak");
			// Header byte 0 is the cell count and byte 1 the time limit in seconds, both read as
			// unsigned; a count of 60 gives maxLevelIndex 58.
			byte[] header = new byte[4];
			is.read(header);
			recordCount = unsignedByte(header[0]);
			maxLevelIndex = recordCount - 2;
			timeLimit = unsignedByte(header[1]);
			recordData = new int[recordCount];
			byte[] buf = new byte[recordCount];
			is.read(buf);
			for (int i = 0; i < recordCount; i++) {
				recordData[i] = unsignedByte(buf[i]);
			}
			is.close();
			// The first window copies recordData[10] down to [1], so a stage needs at least 11
			// cells.
			for (int i = 0; i < 10; i++) {
				visibleRecords[i] = recordData[10 - i];
			}
			facingRight = true;
			recordIndex = 5;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 把一张图切成若干帧，index 不小于 0 时只返回该帧
	 */
	public static final Image[] splitImage(Image source, int frameW, int frameH, int index) {
		// Each frame is made by drawing the source at a negative offset into a blank frame-sized
		// image; Java's truncating / and % make the offsets run row by row. With a 174-wide source
		// and 58-wide frames, i = 3 gives offset -174, so x 0 and y -73, the first frame of the
		// second row.
		int offset = 0;
		int numX = source.getWidth() / frameW;
		int numY = source.getHeight() / frameH;
		Image[] images = new Image[numX * numY];
		int i = 0;
		while (i < numX * numY) {
			images[i] = DirectUtils.createImage(frameW, frameH, 0);
			int x = offset % source.getWidth();
			int y = offset / source.getWidth() * frameH;
			// With an index of 0 or more, only that frame is returned, in a one-element array.
			if ((index >= 0) && (index == i)) {
				Image[] single = new Image[1];
				single[0] = DirectUtils.createImage(frameW, frameH, 0);
				single[0].getGraphics().drawImage(source, x, y, Graphics.TOP | Graphics.LEFT);
				return single;
			}
			images[i].getGraphics().drawImage(source, x, y, Graphics.TOP | Graphics.LEFT);
			i++;
			offset -= frameW;
		}
		return images;
	}

	/**
	 * Character images are reloaded here because releaseSelectImages clears them when play starts.
	 */
	private void loadSelectImages() {
		titleImage = loadImage("/se.png");
		selectorImage = loadImage("/sek.png");
		selectorArrow = loadImage("/sel.png");
		try {
			for (int i = 0; i < 4; i++) {
				characterImages[i] = loadImage("/h" + i + ".png");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void initGame() {
		try {
			// Stage data and play images are loaded only while the selection images are held;
			// releaseSelectImages then drops those images.
			if (titleImage != null) {
				releaseSelectImages();
				laneBarImage = loadImage("/r.png");
				powerImage = loadImage("/power.png");
				laneMarker = loadImage("/p.png");
				bubbleImage = loadImage("/pp.png");
				loadPak();
				loadList();
			}
			// These play images are reloaded on every call; the obstacle stays hidden until the
			// run loop spawns it in hard mode.
			spriteImage = loadImage("/s.png");
			indicatorImage = loadImage("/b.png");
			digitImage = loadImage("/num.png");
			closeImage = loadImage("/cl.png");
			menuIcon = loadImage("/mm.png");
			coinImage = loadImage("/coin.png");
			loadImage("/mm0.png");
			obstacleSprite = new ScrollingSprite(loadImage("/f.png"), 20, 20, 200, 200);
			obstacleSprite.setVisible(false);
			animTick = 0;
			screenState = SCREEN_PLAY_GAME;
			playMusic("bgm.mid");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The screen is cleared white first, and message is drawn over every screen; setting drawn
	 * tells the run loop this frame was shown.
	 */
	public final void paint(Graphics g) {
		try {
			g.setFont(tinyFont);
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, screenWidth, screenHeight);
			switch (screenState) {
			case SCREEN_SELECT_CHARACTER:
				drawSelectScreen(g);
				break;
			case SCREEN_TIME_UP:
			case SCREEN_HIT:
				g.translate(-16, 0);
				drawGameScene(g);
				g.translate(16, 0);
				if (screenState == SCREEN_HIT) {
					drawOutlinedText(g, "\u4f60\u6302\u4e86\uff01", screenWidth / 2 - 20,
							screenHeight / 2 - 10, 0xFF00FF, 0xFFFFFF);
					break;
				}
				drawOutlinedText(g, "\u65f6\u95f4\u5230\uff01", screenWidth / 2 - 20,
						screenHeight / 2 - 10, 0xFF00FF, 0xFFFFFF);
				break;
			case SCREEN_NEXT_LEVEL:
				// The stage text is drawn over the tiled frame, with the tm image once at the
				// bottom left and once mirrored at the bottom right.
				drawFrame(g, 0, 0, screenWidth, screenHeight, menuBackground);
				g.drawImage(tmImage, 3, screenHeight - tmImage.getHeight(),
						Graphics.TOP | Graphics.LEFT);
				drawSpriteFrame(g, tmImage, screenWidth, screenHeight, 0, 1, 40, DirectGraphics.FLIP_HORIZONTAL);
				for (int i = 0; i < endingLines.length; i++) {
					drawOutlinedText(g, endingLines[i], 8, 8 + i * 20, 0xFF00FF, 0xFFFFFF);
				}
				break;
			case SCREEN_GET_PUZZLE:
				drawPuzzle(g, currentStage);
				break;
			case SCREEN_VIEW_PUZZLE:
				drawPuzzle(g, -1);
				break;
			case SCREEN_SAVE_GAME:
				if (background != null) {
					g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
				}
				g.setFont(smallFont);
				drawOutlinedText(g, "\u5b58\u50a8\u4e2d" + loadingDots[animTick % 4],
						screenWidth / 2 - 20, screenHeight / 2, 0xFFFFFF, 0xFF00FF);
				break;
			case SCREEN_SHOW_RANK:
				drawRanking(g);
				break;
			case SCREEN_SETTINGS:
				// Settings opened from the main menu draws over the title image; opened from the
				// pause menu, it draws over the frozen game scene.
				if (returnScreen != SCREEN_PAUSE_MENU) {
					g.drawImage(bannerImage, screenWidth / 2, screenHeight / 2,
							Graphics.VCENTER | Graphics.HCENTER);
					drawOutlinedText(g, musicLabels[menuCursor]
							+ onOffNames[soundEnabled[menuCursor]],
							screenWidth / 2 - 25, screenHeight - 30, 0xFF00FF, 0);
					break;
				}
				g.translate(-16, 0);
				drawGameScene(g);
				g.translate(16, 0);
				g.setFont(tinyFont);
				drawOutlinedText(g, musicLabels[menuCursor]
						+ onOffNames[soundEnabled[menuCursor]],
						screenWidth / 2 - 25, screenHeight / 2 - 10, 0xFF00FF, 0xFFFFFF);
				break;
			case SCREEN_GAME_WIN:
				g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
				drawOutlinedText(g, "\u606d\u559c\uff01\u4f60\u901a\u5173\u4e86\u3002",
						screenWidth / 2 - 45, screenHeight / 2 - 10, 0xFF00FF, 0xFFFFFF);
				break;
			case SCREEN_LOGO:
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, screenWidth, screenHeight);
				if (titleImage != null) {
					g.drawImage(titleImage, screenWidth / 2, screenHeight / 2,
							Graphics.VCENTER | Graphics.HCENTER);
				}
				break;
			case SCREEN_RANK_INTRO:
			case SCREEN_MENU:
				if (bannerImage != null) {
					g.drawImage(bannerImage, screenWidth / 2, screenHeight / 2,
							Graphics.VCENTER | Graphics.HCENTER);
					drawSpriteFrame(g, cloudImage, 85 + cloudOffset,
							screenHeight - frameCounter % 90, 2 - cloudFrame, 3, 20, -1);
					drawSpriteFrame(g, cloudImage, 35 + cloudOffset,
							screenHeight - frameCounter % 90, 2 - cloudFrame, 3, 20, -1);
					drawSpriteFrame(g, cloudImage, 135 + cloudOffset,
							screenHeight - frameCounter % 90, 2 - cloudFrame, 3, 20, -1);
				}
				if (screenState == SCREEN_MENU) {
					drawOutlinedText(g, mainMenuItems[menuCursor],
							screenWidth / 2 - 25, screenHeight - 30, 0xFF00FF, 0);
				}
				break;
			case SCREEN_HELP:
				drawTextPage(g, pageText);
				break;
			case SCREEN_PLAY_GAME:
				g.translate(-16, 0);
				drawGameScene(g);
				g.translate(16, 0);
				g.drawImage(closeImage, screenWidth / 2 - 26, 21, Graphics.TOP
						| Graphics.LEFT);
				g.setFont(largeFont);
				drawOutlinedText(g, "" + (timeLimit - elapsedSeconds),
						screenWidth / 2 - 8, 20, 0xFFFFFF, 0xFF00FF);
				break;
			case SCREEN_PAUSE_MENU:
				g.translate(-16, 0);
				drawGameScene(g);
				g.translate(16, 0);
				drawOutlinedText(g, pauseItems[menuCursor], screenWidth / 2 - 20,
						screenHeight / 2 - 10, 0xFF00FF, 0xFFFFFF);
				break;
			case SCREEN_STAGE_CLEAR:
				g.setFont(smallFont);
				g.translate(-16, 0);
				drawGameScene(g);
				g.translate(16, 0);
				if (clearImage != null) {
					drawSpriteFrame(g, clearImage, screenWidth / 2, screenHeight / 2 + 20,
							frameCounter % 6 / 2, 3, 3, 0);
				}
				drawOutlinedText(g, "\u8fc7\u5173\u4e86\uff01", screenWidth / 2 - 20,
						screenHeight / 2 - 20, 0xFFFFFF, 0xFF00FF);
				break;
			case SCREEN_GAME_OVER:
				g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.setFont(smallFont);
				drawOutlinedText(g, "\u6e38\u620f\u7ed3\u675f", screenWidth / 2 - 25,
						screenHeight / 2, 0xFFFFFF, 0xFF00FF);
				break;
			case SCREEN_LOAD_GAME:
				if (background != null) {
					g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
				}
				g.setFont(smallFont);
				drawOutlinedText(g, "\u52a0\u8f7d\u4e2d" + loadingDots[animTick % 4],
						screenWidth / 2 - 20, screenHeight / 2, 0xFFFFFF, 0xFF00FF);
				break;
			default:
				break;
			}
			drawOutlinedText(g, message, 5, 20, 0xFFFFFF, 0);
			drawn = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void playMusic(String midi) {
		// When music is off, nothing is stopped or started here.
		if (soundEnabled[0] == 0) {
			return;
		}
		soundEnabled[0] = 0;
		// Any previous sound is stopped before a new one is built from dataBytes; registering the
		// listener lets soundStateChanged see when it stops.
		if (bgm != null) {
			bgm.stop();
		}
		bgm = null;
		System.gc();
		bgm = new Sound(dataBytes, 1);
		bgm.setSoundListener(this);
		soundEnabled[0] = 1;
		try {
			bgm.play(0);
		} catch (Exception e) {
		}
	}

	public final void drawObstacle(Graphics g) {
		obstacleSprite.paint(g);
		obstacleSprite.nextFrame();
	}

	/**
	 * Each pass advances one frame for the current screen, then yields until frameDelay
	 * milliseconds have passed since the pass began.
	 */
	public final void run() {
		while (true) {
			long startTime = System.currentTimeMillis();
			frameCounter++;
			// The background tune only plays on the play screen and is stopped on every pass
			// elsewhere.
			if (screenState != SCREEN_PLAY_GAME) {
				stopMusic();
			}
			switch (screenState) {
			case SCREEN_SELECT_CHARACTER:
				repaintRegion(10, 10 + menuCursor * 43, 40, 40);
				animTick++;
				break;
			case SCREEN_SAVE_GAME:
				// Input is locked while progress and ranking are written, then either character
				// select or, after stage 11, the title follows.
				inputLocked = true;
				animTick++;
				saveVars();
				saveRanking();
				releaseResources();
				loadSelectImages();
				if (currentStage < 11) {
					screenState = SCREEN_SELECT_CHARACTER;
				} else {
					showTitle();
				}
				repaintAll();
				inputLocked = false;
				break;
			case SCREEN_GAME_WIN:
				// frameCounter rises twice per pass on this screen, so the save starts after about
				// 16 passes.
				frameCounter++;
				if (frameCounter > 30) {
					screenState = SCREEN_SAVE_GAME;
				}
				break;
			case SCREEN_LOGO:
				// At the 60-millisecond frame delay, the logo images change after about 1.2 and
				// 2.7 seconds and the title follows after about 4.
				if (frameCounter == 20) {
					titleImage = loadImage("/kz.png");
				} else if (frameCounter == 45) {
					titleImage = loadImage("/nv.png");
				} else if (frameCounter > 65) {
					showTitle();
				}
				repaintAll();
				break;
			case SCREEN_RANK_INTRO:
			case SCREEN_MENU:
				repaintAll();
				cloudFrame = frameCounter % 90 / 30;
				// The clouds move right for five frames and left for five, so the sway nets to
				// zero every 10 frames.
				if (frameCounter % 10 < 5) {
					cloudOffset++;
				} else {
					cloudOffset--;
				}
				break;
			case SCREEN_NEWGAME:
				// The form is shown once, and the state moves on at once so the canvas is at
				// character select when the form returns.
				if (nameForm != null) {
					nameForm.append(nameField);
					nameForm.addCommand(okCommand);
					nameForm.addCommand(backCommand);
					nameForm.setCommandListener(this);
					MermaidMidlet.display.setCurrent(nameForm);
				}
				screenState = SCREEN_SELECT_CHARACTER;
				break;
			case SCREEN_PLAY_GAME:
				// A restart waits for a drawn frame after the stop event.
				if (musicRestart && drawn) {
					playMusic("bgm.mid");
					musicRestart = false;
				}
				animFrame++;
				if (hardMode) {
					// After a spawn, obstacleSpawned stays true until the sprite passes
					// screenWidth + 20 or hits the player, so a new roll happens only on the frame
					// after it is cleared.
					if ((randomInt(spawnChance) <= (currentStage * currentStage))
							&& !obstacleSpawned) {
						obstacleSpawned = true;
						badHeight = randomInt(4);
						System.out.println("H=" + badHeight);
						collisionY = screenHeight - 50 - badHeight * 20;
						obstacleSprite.setPosition(-10, screenHeight - 50
								- badHeight * 20);
						System.out.println("badH=" + obstacleSprite.getY()
								+ "  collitionY=" + collisionY);
						obstacleSprite.setVisible(true);
					}
					obstacleSpawned = true;
					// advance is called with 1 each frame, plus 8 while jumping right or -2 while
					// jumping left.
					obstacleSprite.advance(1);
					if (jumping) {
						if (facingRight) {
							obstacleSprite.advance(8);
						} else {
							obstacleSprite.advance(-2);
						}
					}
					try {
						if (obstacleSprite.collidesWith(playerImage, screenWidth
								/ 2 + 5, collisionY, true)) {
							// A hit uses up the current character; if no flag is still 1 the game
							// is over, otherwise the clocks and bonus are reset and the HIT screen
							// leads back to character select.
							unlockFlags[currentCharacter] = -1;
							obstacleSprite.setVisible(false);
							if (unlockFlags[0] != 1 && unlockFlags[1] != 1
									&& unlockFlags[2] != 1
									&& unlockFlags[3] != 1) {
								screenState = SCREEN_GAME_OVER;
							} else {
								elapsedSeconds = 0;
								elapsedFrames = 0;
								lane = 0;
								animFrame = 0;
								bonusPhase = false;
								inputLocked = false;
								obstacleSpawned = false;
								currentCharacter = -1;
								bonusStartSecond = timeLimit;
								rhythmBarShown = false;
								screenState = SCREEN_HIT;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (obstacleSprite.getX() > screenWidth + 20) {
						obstacleSpawned = false;
					}
				}
				// Every 90 frames the counter wraps and both clouds get new random x positions.
				if (frameCounter > 90) {
					frameCounter = 0;
					cloud1X = randomInt(screenWidth);
					cloud2X = randomInt(screenWidth);
				}
				cloudFrame = frameCounter % 90 / 30;
				if (frameCounter % 10 < 5) {
					cloudOffset++;
				} else {
					cloudOffset--;
				}
				if (!rhythmBarShown && !charging && (randomInt(spawnRange) == 1)) {
					rhythmBarShown = true;
				}
				// animFrame runs 0 to 23, so lane steps through 0 to 3 every 6 frames.
				if (animFrame >= 24) {
					animFrame = 0;
				}
				lane = animFrame / 6;
				// An unused bar is withdrawn after 40 frames; charging resets the count to 0.
				if (rhythmBarShown && (chargeTicks >= 40)) {
					rhythmBarShown = false;
					chargeTicks = 0;
				}
				if (!jumping) {
					rhythmLevel = -1;
					collisionY = screenHeight - 50;
				}
				if (rhythmBarShown && !charging) {
					chargeTicks++;
				}
				if (rhythmBarShown && charging) {
					chargeTicks = 0;
					if (!bonusPhase) {
						chargeWidth += chargeSpeed;
					}
					// A full bar starts the bonus phase for bonusSeconds seconds, and bonusStartSecond
					// records when it began.
					if (chargeWidth >= 70) {
						charging = false;
						chargeWidth = 0;
						bonusPhase = true;
						// Twelve frames count as one second, so 12 seconds give 144 bonus frames.
						bonusTimer = bonusSeconds * 12;
						bonusStartSecond = elapsedSeconds;
					}
				}
				if (bonusPhase && (bonusTimer >= 0)) {
					bonusTimer--;
				}
				if (drawn) {
					elapsedFrames++;
				}
				// Stage seconds are counted frames divided by 12, so 30 drawn frames give second
				// 2.
				elapsedSeconds = elapsedFrames / 12;
				// While no bonus runs, bonusStartSecond is timeLimit, so this test stays false until
				// the stage clock has already run out.
				if (elapsedSeconds >= (bonusStartSecond + bonusSeconds)) {
					bonusPhase = false;
					rhythmBarShown = false;
					bonusStartSecond = timeLimit;
				}
				// Running past timeLimit uses up the character, like a hit, but leads to the
				// TIME_UP screen.
				if (elapsedSeconds > timeLimit) {
					unlockFlags[currentCharacter] = -1;
					if (unlockFlags[0] != 1 && unlockFlags[1] != 1
							&& unlockFlags[2] != 1 && unlockFlags[3] != 1) {
						screenState = SCREEN_GAME_OVER;
					} else {
						elapsedSeconds = 0;
						elapsedFrames = 0;
						lane = 0;
						animFrame = 0;
						bonusPhase = false;
						inputLocked = false;
						bonusStartSecond = timeLimit;
						currentCharacter = -1;
						rhythmBarShown = false;
						obstacleSprite.setVisible(false);
						screenState = SCREEN_TIME_UP;
					}
				}
				if (jumping) {
					if (facingRight) {
						cloud1X += 4;
						cloud2X += 4;
					} else {
						cloud1X -= 4;
						cloud2X -= 4;
					}
					animTick++;
					// Height 0 advances phase every 4 ticks and ends at phase 2, four ticks after
					// the press; heights 1 to 3 advance every 2 ticks and end at phase 4 after
					// six. calcY puts the collision height at the obstacle's row only when it
					// matches the jump height.
					switch (rhythmLevel) {
					case 0:
						tick += 2;
						if ((animTick % 4) == 0) {
							phase++;
						}
						if (phase >= 2) {
							inputLocked = false;
						}
						break;
					case 1:
						collisionY = calcY(badHeight, rhythmLevel);
						tick += 2;
						if ((animTick % 2) == 0) {
							phase++;
						}
						if (phase >= 4) {
							inputLocked = false;
						}
						break;
					case 2:
						collisionY = calcY(badHeight, rhythmLevel);
						tick += 2;
						if ((animTick % 2) == 0) {
							phase++;
						}
						if (phase >= 4) {
							inputLocked = false;
						}
						break;
					case 3:
						collisionY = calcY(badHeight, rhythmLevel);
						tick += 2;
						if ((animTick % 2) == 0) {
							phase++;
						}
						if (phase >= 4) {
							inputLocked = false;
						}
						break;
					default:
						break;
					}
					if (!inputLocked) {
						showBonus = false;
						phase = 0;
						tick = 0;
						animTick = 0;
						jumping = false;
						hitFlag = false;
						// A jump that ends at or past maxLevelIndex clears the stage and prepares
						// the text for currentStage before keyPressed advances it.
						if (recordIndex >= maxLevelIndex) {
							clearImage = loadImage("/m0.png");
							screenState = SCREEN_STAGE_CLEAR;
							menuCursor = 0;
							endingLines = wrapText(endingTexts[currentStage - 1], 150);
						}
					}
				}
				// A frame without a jump keeps the animation counters at rest.
				if (rhythmLevel == -1) {
					phase = 0;
					animTick = 0;
				}
				// drawn is cleared before repainting so the next pass knows whether paint ran.
				drawn = false;
				repaintAll();
				break;
			case SCREEN_STAGE_CLEAR:
				// While the clear screen shows, clocks and bonus are reset each pass so the next
				// stage starts fresh.
				inputLocked = false;
				frameCounter++;
				elapsedSeconds = 0;
				elapsedFrames = 0;
				lane = 0;
				animFrame = 0;
				bonusPhase = false;
				rhythmBarShown = false;
				bonusStartSecond = timeLimit;
				repaintAll();
				break;
			case SCREEN_GAME_OVER:
				elapsedSeconds = 0;
				elapsedFrames = 0;
				lane = 0;
				animFrame = 0;
				bonusPhase = false;
				inputLocked = false;
				bonusStartSecond = timeLimit;
				repaintAll();
				break;
			case SCREEN_LOAD_GAME:
				// The first pass saves progress, and initGame runs once animTick passes 20.
				inputLocked = true;
				animTick++;
				repaintRegion(0, 40, 150, 60);
				if (animTick < 2) {
					saveVars();
				}
				if (animTick > 20) {
					initGame();
				}
				inputLocked = false;
				break;
			default:
				break;
			}
			while ((System.currentTimeMillis() - startTime) < frameDelay) {
				Thread.yield();
			}
		}
	}

	/**
	 * Both stores are deleted and the game store is rewritten with seven records: stage, score,
	 * name and four flags, the order loadVars reads.
	 */
	public static final void saveVars() {
		String storeName = gameName + version;
		RecordStoreHelper.deleteStore(storeName + gameNameSuffix);
		RecordStoreHelper.deleteStore(storeName + playerNameSuffix);
		RecordStoreHelper recordStore = new RecordStoreHelper();
		recordStore.openStore(storeName + gameNameSuffix);
		recordStore.addRecord(intToString(currentStage));
		recordStore.addRecord(intToString(score));
		recordStore.addRecord(playerName);
		for (int i = 0; i < 4; i++) {
			recordStore.addRecord(intToString(unlockFlags[i]));
		}
		recordStore.closeStore();
	}

	public static final void saveRanking() {
		String storeName = gameName + version;
		RecordStoreHelper.deleteStore(storeName + "List");
		RecordStoreHelper recordStore = new RecordStoreHelper();

		boolean listed = false;// 玩家是否已在排行榜中
		for (int i = 0; i < 5; i++) {
			// A listed player with at least their old score updates their row in place; setting i
			// to 5 ends the loop.
			if (playerName.equals(rankNames[i]) && (score >= scores[i])) {
				scores[i] = score;
				levels[i] = currentStage;
				i = 5;
				listed = true;
			}
		}
		if (!listed) {
			// An unlisted player whose score beats any row replaces the last row.
			for (int i = 0; i < 5; i++) {
				if (scores[i] < score) {
					scores[4] = score;
					levels[4] = currentStage;
					rankNames[4] = playerName;
				}
			}
		}
		// One backward pass moves the changed row up past every lower score: 6000 put last into
		// 20000, 10000, 5000, 2000, 1000 gives 20000, 10000, 6000, 5000, 2000.
		for (int i = 4; i > 0; i--) {
			if (scores[i] >= scores[i - 1]) {
				int temp1 = scores[i];
				int temp2 = levels[i];
				String temp3 = rankNames[i];
				scores[i] = scores[i - 1];
				levels[i] = levels[i - 1];
				rankNames[i] = rankNames[i - 1];
				scores[i - 1] = temp1;
				levels[i - 1] = temp2;
				rankNames[i - 1] = temp3;
			}
		}
		recordStore.openStore(storeName + "List");
		for (int i = 0; i < 5; i++) {
			recordStore.addRecord(rankNames[i]);
			recordStore.addRecord(intToString(levels[i]));
			recordStore.addRecord(intToString(scores[i]));
		}
		recordStore.closeStore();
	}

	/**
	 * serviceRepaints waits until paint has run, so each loop pass and its repaint alternate
	 * instead of overlapping.
	 */
	public final void repaintRegion(int x, int y, int width, int height) {
		repaint(x, y, width, height);
		serviceRepaints();
	}

	public final void repaintAll() {
		repaint();
		serviceRepaints();
	}

	/**
	 * Only a jump of the obstacle's own row can collide with it; any other height returns
	 * screenHeight, below reach. badH 2 with height 2 gives screenHeight - 90, the row the
	 * obstacle was spawned at.
	 */
	public final int calcY(int badH, int rhyth) {
		if (rhyth != badH) {
			return screenHeight;
		}
		return screenHeight - 50 - badH * 20;
	}

	public final void soundStateChanged(Sound sound, int event) {
		// The restart itself happens in the run loop.
		if ((event == Sound.SOUND_STOPPED) && (screenState == SCREEN_PLAY_GAME)) {
			musicRestart = true;
		}
	}

	public static final void stopMusic() {
		if (bgm != null) {
			bgm.stop();
		}
	}

	/**
	 * A blank or all-space string reads as 0; other non-numeric text makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public static final int parseInt(String str) {
		if (str.trim().length() == 0) {
			return 0;
		}
		return Integer.parseInt(str);
	}
}
