/*
 * Drives one running MermaidMidlet through a chain of user jobs, from the splash to exit, by
 * pressing keys, reading and writing the game's fields and reading its record stores through the
 * Game helpers. NAME_ASCENDING makes the stepNN names the run order, and each step starts from the
 * screen and state the step before it left: step08 expects the character select that step07
 * reached, step09 expects the play that step08 started, and so on. A single step therefore cannot
 * be run alone or moved. The MIDlet is started once in startMidlet, and step21 destroys it, so it
 * must stay last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The jobs of shared/JOBS.md, walked in the order one game allows: the MIDlet starts once, the steps run by
 * name, and exit comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

    /**
     * The two record stores the game writes. SAVE keeps progress: record 1 follows the stage
     * reached ("1", then "3" after stage 2, "11" after the last stage) and record 3 the player
     * name. RANKING keeps the score list.
     */
    static final String SAVE = "Ocean1.0Var", RANKING = "Ocean1.0List";

    @BeforeClass
    public static void startMidlet() {
        // Game.start returns at once when the MIDlet already runs, so sharing the JVM with
        // RulesTest never starts a second emulator.
        Game.start();
    }

    static Displayable current() {
        // The Displayable now shown, read from the MIDlet's static display field; the steps
        // compare it with nameForm and with the game canvas to tell which one has the screen.
        return ((Display) Game.midletStatic("display")).getCurrent();
    }

    static void answerNameForm(String name, String command) {
        ((TextField) Game.get("nameField")).setString(name);
        // Puts the text in the form's field, then calls commandAction as the form's listener
        // would, with the Command object held in the named field and the current screen as the
        // source.
        Game.call("commandAction", Game.get(command), current());
    }

    static void title() {
        // Brings the game back to the title menu from wherever the previous step left it and waits
        // for a painted menu frame. The cursor is then forced to item 0, so every later cursorTo
        // counts down from the top.
        Game.call("showTitle");
        Game.waitForScreen(Game.MENU);
        Game.set("menuCursor", 0);
    }

    static Object music() {
        return Game.get("bgm");
    }

    static boolean plays(Object tune) {
        // Reads the private playing flag of the bgm Sound object. A null tune throws
        // NullPointerException from getClass, and that counts as silent, just as an object without
        // the field does.
        try {
            Field playing = tune.getClass().getDeclaredField("playing");
            playing.setAccessible(true);
            return playing.getBoolean(tune);
        } catch (ReflectiveOperationException | NullPointerException e) {
            return false;
        }
    }

    @Test
    public void step01SplashShowsThreeImagesThenTitleMenuWithClouds() {
        Set<Object> splash = new HashSet<>();
        // Busy-polls while the screen state is 100 and collects each non-null titleImage. Three
        // distinct objects must have shown before the menu appears.
        while (Game.screen() == 100) {
            Object image = Game.get("titleImage");
            if (image != null) {
                splash.add(image);
            }
        }
        assertEquals(3, splash.size());
        Game.waitForScreen(Game.MENU);
        assertNotNull(Game.get("bannerImage"));
        assertNotNull(Game.get("cloudImage"));
    }

    @Test
    public void step02TitleMenuCyclesSevenItemsAndOpensWithSoftLeftOrFive() {
        title();
        // Up from item 0 wraps to 6 and down wraps back to 0, so the menu has seven items.
        // Soft-left opens item 2 (help), soft-right goes back, and five opens item 3 (ranking).
        Game.key(Game.UP);
        assertEquals(6, Game.num("menuCursor"));
        Game.key(Game.DOWN);
        assertEquals(0, Game.num("menuCursor"));
        Game.cursorTo(2);
        Game.key(Game.SOFT_LEFT);
        assertEquals(Game.HELP, Game.screen());
        Game.key(Game.SOFT_RIGHT);
        assertEquals(Game.MENU, Game.screen());
        Game.cursorTo(3);
        Game.key(Game.FIVE);
        assertEquals(Game.RANK, Game.screen());
    }

    @Test
    public void step03HelpPagesScrollAndGoBackToTitle() {
        title();
        Game.cursorTo(2);
        Game.key(Game.SELECT);
        // Each row gives a key, then the helpPage and scrollOffset expected after it. Trace: DOWN
        // on page 1 scrolls to offset 9, DOWN on page 3 at offset 9 wraps to page 0 at offset 0,
        // and UP from there lands on page 3 at offset 9. Key 56 moves ahead a page and key 50 back
        // a page, each resetting the offset, and SOFT_LEFT and SELECT also move ahead.
        int[][] keysAndPages = { { Game.DOWN, 1, 0 }, { Game.DOWN, 1, 9 }, { 56, 2, 0 }, { 56, 3, 0 },
                { Game.DOWN, 3, 9 }, { Game.DOWN, 0, 0 }, { Game.UP, 3, 9 }, { 50, 3, 0 }, { 50, 2, 0 },
                { Game.UP, 1, 9 }, { Game.SOFT_LEFT, 2, 0 }, { Game.SELECT, 3, 0 }, { Game.SELECT, 0, 0 } };
        for (int[] step : keysAndPages) {
            Game.key(step[0]);
            assertEquals(step[1], Game.num("helpPage"));
            assertEquals(step[2], Game.num("scrollOffset"));
        }
        assertTrue(((String[]) Game.get("pageText")).length > 0);
        Game.key(Game.SOFT_RIGHT);
        assertEquals(Game.MENU, Game.screen());
    }

    @Test
    public void step04RankingShowsBuiltInFiveWithoutSaveAndGoesBack() {
        title();
        Game.cursorTo(3);
        Game.key(Game.SELECT);
        assertEquals(Game.RANK, Game.screen());
        // No ranking has been saved yet, so the built-in list shows: 20000 at the top and 1000 in
        // fifth place.
        assertEquals(20000, Game.at("scores", 0));
        assertEquals(1000, Game.at("scores", 4));
        Game.key(Game.SOFT_RIGHT);
        assertEquals(Game.MENU, Game.screen());
    }

    @Test
    public void step05SettingsToggleMusicAndGoBackToTitle() {
        title();
        Game.cursorTo(5);
        Game.key(Game.SELECT);
        assertEquals(Game.SETTINGS, Game.screen());
        // Each SELECT on the settings screen flips soundEnabled[0]. The pair ends on 1, so music
        // is on again for step12.
        Game.key(Game.SELECT);
        assertEquals(0, Game.at("soundEnabled", 0));
        Game.key(Game.SELECT);
        assertEquals(1, Game.at("soundEnabled", 0));
        Game.key(Game.SOFT_RIGHT);
        assertEquals(Game.MENU, Game.screen());
    }

    @Test
    public void step06LoadProgressAndPuzzleGalleryNeedASave() {
        title();
        Game.cursorTo(1);
        // Items 1 (load) and 4 (gallery) leave the screen on MENU because no save exists at this
        // point.
        Game.key(Game.SELECT);
        assertEquals(Game.MENU, Game.screen());
        Game.cursorTo(4);
        Game.key(Game.SELECT);
        assertEquals(Game.MENU, Game.screen());
    }

    @Test
    public void step07NewGameNameFormNeedsANameAndBackReturnsToTitle() {
        title();
        Game.key(Game.SELECT);
        Game.waitUntil(() -> current() == Game.get("nameForm"));
        // A name of blanks is refused and the form stays current. Back returns to MENU, and the
        // test waits for the canvas to be current again before pressing keys to it.
        answerNameForm("  ", "okCommand");
        assertSame(Game.get("nameForm"), current());
        answerNameForm("", "backCommand");
        assertEquals(Game.MENU, Game.screen());
        Game.waitUntil(() -> current() == Game.midletStatic("game"));

        Game.key(Game.SELECT);
        Game.waitUntil(() -> current() == Game.get("nameForm"));
        // A real name is stored in playerName and leads to character select, the screen step08
        // starts from.
        answerNameForm("Ann", "okCommand");
        assertEquals("Ann", Game.get("playerName"));
        Game.waitUntil(() -> current() == Game.midletStatic("game"));
        assertEquals(Game.SELECT_CHARACTER, Game.screen());
    }

    @Test
    public void step08CharacterSelectWrapsSkipsLockedAndSavesWhenLoading() {
        // On character select, up from 0 wraps to 3, and SELECT picks nothing (currentCharacter
        // stays -1). Two downs then go 3, 0, 1.
        Game.key(Game.UP);
        assertEquals(3, Game.num("menuCursor"));
        Game.key(Game.SELECT);
        assertEquals(Game.SELECT_CHARACTER, Game.screen());
        assertEquals(-1, Game.num("currentCharacter"));
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        assertEquals(1, Game.num("menuCursor"));
        // Five is pressed only once animTick has passed 21. Choosing goes through LOAD_GAME to
        // play and writes stage "1" and the name into SAVE.
        Game.waitUntil(() -> Game.num("animTick") > 21);
        Game.key(Game.FIVE);
        assertEquals(Game.LOAD_GAME, Game.screen());
        Game.waitForScreen(Game.PLAY_GAME);
        assertEquals("1", Game.record(SAVE, 1));
        assertEquals("Ann", Game.record(SAVE, 3));
    }

    @Test
    public void step09PlayBouncesScoresBothWaysAndPasses() {
        assertEquals(60, Game.num("timeLimit"));
        Set<Integer> lanes = new HashSet<>();
        // The set keeps only new lanes, so the condition holds on the poll that adds the fourth
        // distinct lane. This proves the marker bounces through all four lanes before the first
        // jump.
        Game.waitUntil(() -> lanes.add(Game.num("lane")) && lanes.size() == 4);
        // A jump at height 0 turns the player left, moves recordIndex to 5 and scores 24. The jump
        // at 3 turns right and scores 30 more (24 + 30 = 54). The jump at 1 passes a cell: the
        // index moves to 7 and the score stays at 54.
        Game.jumpAt(0);
        assertFalse(Game.flag("facingRight"));
        assertEquals(5, Game.num("recordIndex"));
        assertEquals(24, Game.num("score"));
        Game.jumpAt(3);
        assertTrue(Game.flag("facingRight"));
        assertEquals(30, Game.num("lastScore"));
        assertEquals(54, Game.num("score"));
        Game.jumpAt(1);
        assertEquals(7, Game.num("recordIndex"));
        assertEquals(54, Game.num("score"));
        assertTrue(Game.num("elapsedSeconds") > 0);
    }

    @Test
    public void step10ChargeBarDropsWhenLetGoAndFullStartsBonusThatSmashes() {
        // The bar is forced on. Holding five until the charge shows and letting go hides the bar
        // and empties the charge.
        Game.waitUntil(() -> Game.num("bonusStartSecond") == Game.num("timeLimit"));
        Game.set("rhythmBarShown", true);
        Game.call("keyPressed", Game.FIVE);
        Game.waitUntil(() -> Game.num("chargeWidth") > 0);
        Game.call("keyReleased", Game.FIVE);
        assertFalse(Game.flag("rhythmBarShown"));
        assertEquals(0, Game.num("chargeWidth"));

        Game.set("rhythmBarShown", true);
        // Holding until bonusPhase starts leaves bonusTimer in 81..96. Two jumps at 0 then smash
        // cells: recordData[9] becomes 0, the index moves 9 then 11, and the score gains 120 over
        // step09's 54.
        Game.call("keyPressed", Game.FIVE);
        Game.waitUntil(() -> Game.flag("bonusPhase"));
        Game.call("keyReleased", Game.FIVE);
        assertTrue(Game.num("bonusTimer") > 80 && Game.num("bonusTimer") <= 96);
        Game.jumpAt(0);
        assertEquals(9, Game.num("recordIndex"));
        Game.jumpAt(0);
        assertEquals(0, Game.at("recordData", 9));
        assertEquals(11, Game.num("recordIndex"));
        assertEquals(54 + 120, Game.num("score"));
        Game.waitUntil(() -> !Game.flag("bonusPhase"));
    }

    @Test
    public void step11PauseMenuContinuesOpensHelpAndSettingsAndGoesBack() {
        // Soft-right both opens pause and leaves it. SELECT on the first item resumes play, item 2
        // opens help and item 3 settings, and each of these returns to PAUSE with soft-right.
        Game.pauseWith(Game.SOFT_RIGHT);
        Game.key(Game.SOFT_RIGHT);
        assertEquals(Game.PLAY_GAME, Game.screen());
        Game.pauseWith(Game.SOFT_LEFT);
        Game.key(Game.SELECT);
        assertEquals(Game.PLAY_GAME, Game.screen());
        Game.pauseWith(Game.SOFT_LEFT);
        Game.cursorTo(2);
        Game.key(Game.SELECT);
        assertEquals(Game.HELP, Game.screen());
        Game.key(Game.SOFT_RIGHT);
        assertEquals(Game.PAUSE, Game.screen());
        Game.cursorTo(3);
        Game.key(Game.SELECT);
        assertEquals(Game.SETTINGS, Game.screen());
        Game.key(Game.SOFT_RIGHT);
        assertEquals(Game.PAUSE, Game.screen());
        Game.key(Game.SOFT_RIGHT);
        assertEquals(Game.PLAY_GAME, Game.screen());
    }

    @Test
    public void step12MusicPlaysOnlyInPlayWhileOnAndRestartsWhenItStops() {
        // Stopping the tune directly makes Sound tell its listener, and the game answers with a
        // new bgm object that plays.
        Game.waitUntil(() -> plays(music()));
        Object tune = music();
        Game.invoke(tune, "stop");
        Game.waitUntil(() -> music() != tune && plays(music()));
        // Pausing silences the music. Item 3 opens settings, where SELECT turns music off, and
        // play then resumes silent.
        Game.pauseWith(Game.SOFT_LEFT);
        Game.waitUntil(() -> !plays(music()));
        Game.cursorTo(3);
        Game.key(Game.SELECT);
        Game.key(Game.SELECT);
        Game.key(Game.SOFT_RIGHT);
        Game.key(Game.SELECT);
        assertEquals(Game.PLAY_GAME, Game.screen());
        assertFalse(plays(music()));
        // Settings again turns music on, and two soft-rights leave settings and then pause, so the
        // tune plays once play resumes.
        Game.pauseWith(Game.SOFT_LEFT);
        Game.cursorTo(3);
        Game.key(Game.SELECT);
        Game.key(Game.SELECT);
        Game.key(Game.SOFT_RIGHT);
        Game.key(Game.SOFT_RIGHT);
        assertTrue(plays(music()));
    }

    @Test
    public void step13HostPauseOpensPauseMenuAndDestroyStopsMusic() throws Exception {
        Object tune = music();
        // destroyApp(true), called by reflection, stops the tune that was playing, yet the game
        // loop goes on and a tune plays again.
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Method destroy = midlet.getClass().getDeclaredMethod("destroyApp", boolean.class);
        destroy.setAccessible(true);
        destroy.invoke(midlet, true);
        assertFalse(plays(tune));
        Game.waitUntil(() -> plays(music()));
        // A host pause through MIDletBridge moves the game to PAUSE and stops the music.
        // Soft-right resumes play for step14.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(Game.PAUSE, Game.screen());
        Game.waitUntil(() -> !plays(music()));
        Game.key(Game.SOFT_RIGHT);
    }

    @Test
    public void step14StageOneClearsAndReturnsToCharacterSelect() {
        // Clearing stage 1 and pressing five shows NEXT_LEVEL for stage 2 with ending text.
        // Another five returns to character select, and unlockFlags[2] is still 0.
        Game.playToClear();
        Game.key(Game.FIVE);
        assertEquals(Game.NEXT_LEVEL, Game.screen());
        assertEquals(2, Game.num("currentStage"));
        assertTrue(((String[]) Game.get("endingLines")).length > 0);
        Game.key(Game.FIVE);
        assertEquals(Game.SELECT_CHARACTER, Game.screen());
        assertEquals(0, Game.at("unlockFlags", 2));
    }

    @Test
    public void step15StageTwoUnlocksAPieceAndSaves() {
        // Clearing stage 2 sets unlockFlags[2] to 1 and leads to GET_PUZZLE with piece 0. Leaving
        // it saves stage "3", record 6 as "1" and a ranking record 15.
        Game.pick(0);
        Game.playToClear();
        Game.key(Game.FIVE);
        assertEquals(1, Game.at("unlockFlags", 2));
        Game.key(Game.FIVE);
        assertEquals(Game.GET_PUZZLE, Game.screen());
        assertNotNull(((Object[]) Game.get("puzzlePieces"))[0]);
        Game.key(Game.FIVE);
        Game.waitForScreen(Game.SELECT_CHARACTER);
        assertEquals("3", Game.record(SAVE, 1));
        assertEquals("1", Game.record(SAVE, 6));
        assertNotNull(Game.record(RANKING, 15));
    }

    @Test
    public void step16LoadProgressAndGalleryFromTheSave() {
        Game.pick(0);
        // Pause item 1 quits to the title. Stage and name are then spoiled in memory, so the
        // gallery and load can only show the saved stage 3 and "Ann" by reading SAVE.
        Game.pauseWith(Game.SOFT_RIGHT);
        Game.cursorTo(1);
        Game.key(Game.SELECT);
        assertEquals(Game.MENU, Game.screen());
        Game.set("currentStage", 1);
        Game.set("playerName", "nobody");
        Game.cursorTo(4);
        Game.key(Game.SELECT);
        assertEquals(Game.PUZZLE, Game.screen());
        assertEquals(3, Game.num("currentStage"));
        Game.key(Game.SOFT_RIGHT);
        assertEquals(Game.MENU, Game.screen());
        Game.cursorTo(1);
        Game.key(Game.SELECT);
        assertEquals(Game.SELECT_CHARACTER, Game.screen());
        assertEquals("Ann", Game.get("playerName"));
        assertEquals(1, Game.at("unlockFlags", 2));
        assertEquals(0, Game.at("unlockFlags", 3));
    }

    @Test
    public void step17MovingObstacleHitLosesTheCharacter() {
        // Stage 4 is set before the pick, and hardMode is on. Once the obstacle has moved left of
        // x 150, the test places it at half the screen width and 50 above the bottom, and the hit
        // follows.
        Game.set("currentStage", 4);
        Game.pick(2);
        assertTrue(Game.flag("hardMode"));
        Object obstacle = Game.get("obstacleSprite");
        Game.waitUntil(() -> ((Number) Game.invoke(obstacle, "getX")).intValue() < 150);
        Game.invoke(obstacle, "setPosition", Game.num("screenWidth") / 2, Game.num("screenHeight") - 50);
        Game.waitForScreen(Game.HIT);
        // The hit marks character 2 lost (-1). Picking it again leaves the screen on character
        // select.
        assertEquals(-1, Game.at("unlockFlags", 2));
        Game.key(Game.FIVE);
        assertEquals(Game.SELECT_CHARACTER, Game.screen());
        Game.cursorTo(2);
        Game.key(Game.FIVE);
        assertEquals(Game.SELECT_CHARACTER, Game.screen());
    }

    @Test
    public void step18TimeUpLosesTheCharacter() {
        Game.pick(0);
        // Pushes the frame count past the limit: 12 * (60 + 1) = 732 when timeLimit is 60. The
        // time-up that follows marks character 0 lost.
        Game.set("elapsedFrames", 12 * (Game.num("timeLimit") + 1));
        Game.waitForScreen(Game.TIME_UP);
        assertEquals(-1, Game.at("unlockFlags", 0));
        Game.key(Game.FIVE);
        assertEquals(Game.SELECT_CHARACTER, Game.screen());
    }

    @Test
    public void step19GameOverSavesRankingAndShowsTitle() {
        Game.pick(1);
        // With character 1 timed out, the run ends in GAME_OVER. Five saves the score of 30000
        // under "Ann" as ranking record 1. The in-memory scores are then zeroed, so the 30000 on
        // the ranking screen must come from the store.
        Game.set("score", 30000);
        Game.set("elapsedFrames", 12 * (Game.num("timeLimit") + 1));
        Game.waitForScreen(Game.GAME_OVER);
        Game.key(Game.FIVE);
        assertEquals(Game.MENU, Game.screen());
        assertEquals("Ann", Game.record(RANKING, 1));
        Game.set("scores", new int[5]);
        Game.cursorTo(3);
        Game.key(Game.SELECT);
        assertEquals(30000, Game.at("scores", 0));
    }

    @Test
    public void step20LastStageLeadsToWinSaveAndTitleAndCannotBeContinued() {
        title();
        Game.cursorTo(1);
        Game.key(Game.SELECT);
        // Load opens character select from the save. All characters are then forced unlocked and
        // stage 10 is set, and recordIndex at maxLevelIndex ends the stage after one jump.
        Game.set("unlockFlags", new int[] { 1, 1, 1, 1 });
        Game.set("currentStage", 10);
        Game.pick(3);
        Game.set("recordIndex", Game.num("maxLevelIndex"));
        Game.jumpAt(0);
        Game.waitForScreen(Game.STAGE_CLEAR);
        Game.key(Game.FIVE);
        Game.key(Game.FIVE);
        assertEquals(Game.GET_PUZZLE, Game.screen());
        Game.key(Game.FIVE);
        Game.waitForScreen(Game.MENU);
        // After the last stage the save holds "11", and load from the title stays on MENU.
        assertEquals("11", Game.record(SAVE, 1));
        Game.cursorTo(1);
        Game.key(Game.SELECT);
        assertEquals(Game.MENU, Game.screen());
    }

    @Test
    public void step21ExitFromTitleDestroysTheMidlet() {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Game.cursorTo(6);
        // The press runs on a separate daemon thread, so the test thread keeps polling and that
        // thread cannot hold the JVM open. The step ends when MIDletBridge reports a different
        // current MIDlet.
        Thread press = new Thread(() -> Game.key(Game.SELECT));
        press.setDaemon(true);
        press.start();
        Game.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertEquals(Game.EXIT, Game.screen());
        assertFalse(plays(music()));
    }
}
