import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashLeadsToTitleMenuAndSelectOpensNameForm() {
        Game.start();
        Game.waitForScreen(Game.MENU);
        assertNotNull(Game.get("bannerImage"));
        Game.key(Game.SELECT);
        Game.waitUntil(() -> Game.get("nameForm") != null && Game.screen() == Game.SELECT_LEVEL);
        assertEquals(Game.SELECT_LEVEL, Game.screen());
    }
}
