import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class TitleTest {
    static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        screen = Harness.start();
    }

    @Test
    public void startGoesThroughIntroToNewGame() {
        assertNotNull(screen.titleMenu);
        Harness.press(-5);
        assertEquals("开场", screen.panel.state);
        Harness.press(-7);
        assertNotNull(screen.player);
        assertEquals(16, screen.gameMap.mapIndex);
    }
}
