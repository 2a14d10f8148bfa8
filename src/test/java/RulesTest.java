/*
 * Checks the game's rule methods one call at a time on the running MIDlet, setting the fields each
 * rule reads, calling the method by reflection and reading the fields it changes. Each helper
 * resets the inputs of its rule before the call, so a result does not rest on what an earlier test
 * left. Together the tests cover cell checks, scoring, ranking and save storage, text wrapping,
 * number parsing and RecordStoreHelper.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, called on the running game while it waits on the title menu, where its
 * loop touches none of the state they use.
 */
public class RulesTest {

    @BeforeClass
    public static void startMidlet() {
        Game.start();
        Game.waitForScreen(Game.MENU);
    }

    static int check(int cell, int height, boolean bonus) {
        // rhythmLevel is the jump height. hitFlag is cleared so each test sees only what this call
        // sets, and the result is checkCell's return value.
        Game.set("rhythmLevel", height);
        Game.set("bonusPhase", bonus);
        Game.set("hitFlag", false);
        return (Integer) Game.call("checkCell", cell);
    }

    static int score(int movement, int cell, boolean facingRight, boolean bonus) {
        // score is zeroed, so the value returned is what one addScore call added. addScore also
        // leaves that amount in lastScore, as the tests read.
        Game.set("score", 0);
        Game.set("bonusPhase", bonus);
        Game.call("addScore", movement, cell, facingRight);
        return Game.num("score");
    }

    static void ranking(int[] scores) {
        // Fills the five ranking slots with names A to E, the given scores and level 1 each, so a
        // later level shows which slot a save wrote.
        Game.set("rankNames", new String[] { "A", "B", "C", "D", "E" });
        Game.set("scores", scores);
        Game.set("levels", new int[] { 1, 1, 1, 1, 1 });
    }

    static void saveRanking(String player, int score) {
        Game.set("playerName", player);
        Game.set("score", score);
        // Stage 4 is what saveRanking stores as the level, so it shows up in levels after a save.
        Game.set("currentStage", 4);
        Game.call("saveRanking");
    }

    @Test
    public void checkCellOutsideBonusWallsGapsAndUnitsFour() {
        // Outside the bonus, cell 2 blocks at height 1 (0, hitFlag set) and passes at 2 (1,
        // hitFlag clear). Cell 6 passes at 1 and blocks at 2.
        assertEquals(1, check(0, 0, false));
        assertEquals(0, check(2, 1, false));
        assertTrue(Game.flag("hitFlag"));
        assertEquals(1, check(2, 2, false));
        assertFalse(Game.flag("hitFlag"));
        assertEquals(0, check(4, 3, false));
        assertEquals(1, check(6, 1, false));
        assertEquals(0, check(6, 2, false));
    }

    @Test
    public void checkCellSpecialCellsAndUnitsNine() {
        // Cells ending in 8 return -8 where they block and set hitFlag: 18 passes at 2 and 58 at
        // 1. Cells ending in 9 return 0 where they block.
        assertEquals(-8, check(18, 1, false));
        assertTrue(Game.flag("hitFlag"));
        assertEquals(1, check(18, 2, false));
        assertEquals(1, check(58, 1, false));
        assertEquals(-8, check(58, 0, false));
        assertEquals(-8, check(88, 3, false));
        assertEquals(0, check(19, 1, false));
        assertEquals(1, check(19, 2, false));
        assertEquals(1, check(59, 1, false));
        assertEquals(0, check(59, 0, false));
        assertEquals(0, check(89, 2, false));
    }

    @Test
    public void checkCellBonusSmashesAllButUnbreakableCells() {
        // In the bonus, most cells that would block return -1 (smashed), while the open heights
        // still return 1. Cells 161, 185 and 114 never return -1, and 161 and 114 block with 0.
        assertEquals(-1, check(2, 0, true));
        assertTrue(Game.flag("hitFlag"));
        assertEquals(1, check(2, 3, true));
        assertEquals(-1, check(4, 3, true));
        assertEquals(1, check(6, 1, true));
        assertEquals(-1, check(6, 2, true));
        assertEquals(1, check(18, 0, true));
        assertEquals(-1, check(18, 1, true));
        assertEquals(1, check(58, 1, true));
        assertEquals(-1, check(58, 2, true));
        assertEquals(1, check(161, 1, true));
        assertEquals(0, check(161, 0, true));
        assertEquals(1, check(185, 0, true));
        assertEquals(0, check(114, 3, true));
    }

    @Test
    public void addScorePaysMoreFacingLeft() {
        // The same cell pays more facing left: cell 2 gives 24 right and 34 left, and movement -1
        // on cell 93 gives 200 against 650.
        assertEquals(24, score(0, 2, true, false));
        assertEquals(24, Game.num("lastScore"));
        assertEquals(34, score(0, 2, false, false));
        assertEquals(1, score(0, 19, true, false));
        assertEquals(2, score(0, 19, false, false));
        assertEquals(200, score(-1, 93, true, false));
        assertEquals(650, score(-1, 93, false, false));
        assertEquals(10, score(-1, 18, true, false));
        assertEquals(220, score(-1, 18, false, false));
        assertEquals(1, score(-8, 18, true, false));
        assertEquals(2, score(-8, 18, false, false));
    }

    @Test
    public void addScoreAddsTheBonusExtraOnTop() {
        // The bonus adds an extra on top: cell 161 facing right gives 5, and 8 in the bonus, with
        // lastScore 3 there. Cell 181 facing left in the bonus gives 16, with lastScore 8.
        assertEquals(5, score(0, 161, true, false));
        assertEquals(8, score(0, 161, true, true));
        assertEquals(3, Game.num("lastScore"));
        assertEquals(16, score(0, 181, false, true));
        assertEquals(8, Game.num("lastScore"));
    }

    @Test
    public void specialCellFiresOnceTurnsAndScoresBothWaysAndAJumpAtTheLeftEndStillRuns() {
        // Facing right, the cell read is recordData[recordIndex], here 18 at index 5. The jump
        // turns it into 19, turns the player left and scores 2.
        Game.set("recordData", new int[] { 114, 114, 114, 114, 114, 18, 0, 0, 0, 0, 0 });
        Game.set("recordIndex", 5);
        Game.set("facingRight", true);
        Game.set("lane", 1);
        Game.set("bonusPhase", false);
        Game.set("score", 0);
        Game.call("handleGameKey", Game.FIVE);
        assertEquals(19, Game.at("recordData", 5));
        assertFalse(Game.flag("facingRight"));
        assertEquals(2, Game.num("score"));

        Game.set("recordData", new int[] { 114, 114, 114, 114, 114, 18, 0, 0, 0, 0, 0 });
        // Facing left, the cell read is two back (index 7 reads index 5, as in Game.playToClear).
        // It fires again: the player turns right, recordIndex stays 7 and the score goes from 2 to
        // 6.
        Game.set("recordIndex", 7);
        Game.call("handleGameKey", Game.FIVE);
        assertEquals(19, Game.at("recordData", 5));
        assertTrue(Game.flag("facingRight"));
        assertEquals(7, Game.num("recordIndex"));
        assertEquals(6, Game.num("score"));

        // Near the left end (index 1, facing left) a jump still starts. Afterwards jumping and
        // inputLocked are cleared so the title-menu loop sees them as before.
        Game.set("jumping", false);
        Game.set("facingRight", false);
        Game.set("recordIndex", 1);
        Game.call("handleGameKey", Game.FIVE);
        assertTrue(Game.flag("jumping"));
        Game.set("jumping", false);
        Game.set("inputLocked", false);
    }

    @Test
    public void saveRankingUpdatesAListedPlayerAndLoadListReadsItBack() {
        // C, listed at 300, saves 450 and moves above B. Zeroing the scores and calling loadList
        // proves the order comes back from the store, with C's level 4.
        ranking(new int[] { 500, 400, 300, 200, 100 });
        saveRanking("C", 450);
        ranking(new int[5]);
        assertTrue((Boolean) Game.call("loadList"));
        assertArrayEquals(new String[] { "A", "C", "B", "D", "E" }, (String[]) Game.get("rankNames"));
        assertArrayEquals(new int[] { 500, 450, 400, 200, 100 }, (int[]) Game.get("scores"));
        assertEquals(4, Game.at("levels", 1));
    }

    @Test
    public void saveRankingNewScoreTakesLastSlotTieGoesAboveLowScoreStaysOut() {
        // F's 300 ties C and goes above it, and E drops off. G's 50 is below the lowest 200, so
        // nothing changes.
        ranking(new int[] { 500, 400, 300, 200, 100 });
        saveRanking("F", 300);
        assertArrayEquals(new String[] { "A", "B", "F", "C", "D" }, (String[]) Game.get("rankNames"));
        saveRanking("G", 50);
        assertArrayEquals(new int[] { 500, 400, 300, 300, 200 }, (int[]) Game.get("scores"));
    }

    @Test
    public void saveVarsAndLoadVarsRoundTripAndNoSaveLoadsNothing() {
        // A false loadVars comes first. Then stage, score, name and flags, including a -1, are
        // saved, spoiled in memory and read back unchanged.
        assertFalse((Boolean) Game.call("loadVars"));
        Game.set("currentStage", 7);
        Game.set("score", 1234);
        Game.set("playerName", "Bo");
        Game.set("unlockFlags", new int[] { 1, -1, 1, 0 });
        Game.call("saveVars");
        Game.set("currentStage", 1);
        Game.set("score", 0);
        Game.set("playerName", "x");
        Game.set("unlockFlags", new int[4]);
        assertTrue((Boolean) Game.call("loadVars"));
        assertEquals(7, Game.num("currentStage"));
        assertEquals(1234, Game.num("score"));
        assertEquals("Bo", Game.get("playerName"));
        assertArrayEquals(new int[] { 1, -1, 1, 0 }, (int[]) Game.get("unlockFlags"));
    }

    @Test
    public void wrapTextBreaksAtWidthAndDropsNewlines() {
        // A newline splits lines and is not kept. Width 30 breaks the alphabet into more than two
        // lines that join back to the full text, and an empty string gives no lines.
        assertArrayEquals(new String[] { "ab", "cd" }, (String[]) Game.call("wrapText", "ab\ncd", 150));
        String text = "abcdefghijklmnopqrstuvwxyz";
        String[] lines = (String[]) Game.call("wrapText", text, 30);
        assertTrue(lines.length > 2);
        assertEquals(text, String.join("", lines));
        assertEquals(0, ((String[]) Game.call("wrapText", "", 150)).length);
    }

    @Test
    public void parseIntReadsBlankAsZero() {
        assertEquals(0, Game.call("parseInt", "  "));
        assertEquals(42, Game.call("parseInt", "42"));
    }

    @Test
    public void recordStoreHelperAnswersZeroOrNullWhenNotOpen() {
        Object helper = Game.create("RecordStoreHelper");
        assertEquals(0, Game.invoke(helper, "getRecordCount"));
        assertNull(Game.invoke(helper, "readRecord", 1));
        assertEquals(0, Game.invoke(helper, "addRecord", "x"));
    }
}
