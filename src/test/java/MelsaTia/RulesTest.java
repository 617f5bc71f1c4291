/*
 * Checks the rules the played tasks depend on by calling the game's classes directly inside the
 * running host, instead of playing through menus. It covers outfit scoring, the clerk's pitch
 * text, ranking insertion, key rebinding, MessageBox wrapping and queueing, the CodeDisplay roll,
 * and muting. The host starts once for the class, so CatMID.game exists for the tests that use the
 * shared canvas. Each test gets its own ClothingShop, built with a Font and reset.
 */
package MelsaTia;

import static MelsaTia.GameDriver.*;
import static org.junit.Assert.*;

import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, on the game's own classes inside the running host. */
public class RulesTest {
    private ClothingShop shop;

    @BeforeClass
    public static void startHost() {
        start();
    }

    @Before
    public void newShop() throws Exception {
        shop = new ClothingShop(Font.getFont(0, 0, 8));
        shop.reset();
    }

    /**
     * Writes the four categories as top, bottom, bag and hat, with −1 meaning none, plus the two
     * patterns, then scores them.
     */
    private int score(int top, int bottom, int bag, int hat, int topPattern, int bottomPattern) {
        shop.selectedItems = new byte[] {(byte) top, (byte) bottom, (byte) bag, (byte) hat};
        shop.chosenColors = new byte[] {(byte) topPattern, (byte) bottomPattern};
        return shop.calculateScore();
    }

    private String message() {
        return ((MessageBox.Node) get(shop.dialog, "head")).text;
    }

    /**
     * Without a top or a bottom, the score is exactly 1, whatever the bag, hat and patterns are.
     */
    @Test
    public void outfitScoreNeedsTopAndBottom() {
        assertEquals(1, score(-1, 0, 0, 0, 1, 1));
        assertEquals(1, score(0, -1, 0, 0, 1, 1));
    }

    @Test
    public void outfitScoreAddsStyleBonuses() {
        // Patterns 0 and 5 add nothing, so these are the style alone.
        assertEquals(500, score(3, 1, -1, -1, 0, 5));
        // With bag 2 and hat 3, top 4 over bottom 0 reaches 700, more than any other pairing
        // checked here.
        assertEquals(700, score(4, 0, 2, 3, 0, 5));
        assertEquals(100, score(0, 1, -1, -1, 0, 5));
        assertEquals(200, score(1, 0, -1, 0, 0, 5));
        assertEquals(100, score(2, 4, -1, -1, 0, 5));
        assertEquals(400, score(5, 0, -1, -1, 0, 5));
        assertEquals(500, score(0, 0, -1, -1, 0, 5));
        assertEquals(100, score(6, 2, -1, -1, 0, 5));
    }

    @Test
    public void outfitScoreAddsPatternPairing() {
        // Top 1 over bottom 0 with no hat has no style bonus.
        assertEquals(200, score(1, 0, -1, -1, 1, 1));
        // Pattern pairs alone give 0, 50, 100 or 200, for example 1 with 1 gives 200 and 3 with 3
        // gives 50.
        assertEquals(50, score(1, 0, -1, -1, 3, 3));
        assertEquals(0, score(1, 0, -1, -1, 2, 2));
        assertEquals(0, score(1, 0, -1, -1, 4, 5));
        assertEquals(100, score(1, 0, -1, -1, 7, 4));
        assertEquals(200, score(1, 0, -1, -1, 1, 7));
        assertEquals(50, score(1, 0, -1, -1, 2, 3));
    }

    @Test
    public void everyOutfitScoreHasOneOfTheFourFaces() {
        // This covers all 8 tops × 8 bottoms × 6 bags × 5 hats × 64 pattern pairs, which is 122
        // 880 outfits. score/250 ≤ 3 keeps each score below 1000, so it falls in one of four bands
        // of 250.
        for (int top = -1; top < 7; top++)
            for (int bottom = -1; bottom < 7; bottom++)
                for (int bag = -1; bag < 5; bag++)
                    for (int hat = -1; hat < 4; hat++)
                        for (int colors = 0; colors < 64; colors++) {
                            int score = score(top, bottom, bag, hat, colors / 8, colors % 8);
                            assertTrue("score " + score, score >= 0 && score / 250 <= 3);
                        }
    }

    @Test
    public void clerkPitchIsOneWholeTemplate() {
        set(shop, "currentSlot", 0);
        shop.dialog.hide();
        // The pitch is shown eight times, and each one must match a single template of the four,
        // with 件 and the price joined between its three parts, never pieces of two templates.
        for (int n = 0; n < 8; n++) {
            shop.showSlotDialog();
            boolean whole = false;
            for (int t = 0; t < 4; t++) {
                String[] parts = shop.dialogTexts[t][0];
                whole |= message().equals(parts[0] + "件" + parts[1] + shop.prices[0][0] + parts[2]);
            }
            assertTrue(message(), whole);
            shop.dialog.hide();
        }
    }

    @Test
    public void fittingRoomMenuAndResultShowNoHint() {
        DressUpCanvas.shelfHintShown = false;
        shop.dialog.hide();
        // Slots 4, 5 and 6 open no dialog on entry, even with the hint unshown, and they leave the
        // flag false.
        for (int slot = 4; slot <= 6; slot++) {
            shop.enterSlot(slot);
            assertFalse(shop.dialog.visible);
        }
        assertFalse(DressUpCanvas.shelfHintShown);
    }

    @Test
    public void rankingKeepsTopTenInDescendingOrder() {
        DressUpCanvas game = CatMID.game;
        String[] names = (String[]) get(game, "playerNames");
        java.util.Arrays.fill(names, "");
        Class<?>[] types = {int.class, String.class};
        call(game, "insertScore", types, 50, "a");
        call(game, "insertScore", types, 30, "b");
        // insertScore returns the row it filled, or −1. The tied 30 of c goes in above the older
        // 30 of b.
        assertEquals((byte) 1, call(game, "insertScore", types, 30, "c"));
        for (int i = 0; i < 7; i++) {
            call(game, "insertScore", types, 20 - i, "r" + i);
        }
        // Ten rows are full and the lowest is 14, so 13 is refused. The 60 then takes row 0 and
        // pushes r6 out.
        assertEquals((byte) -1, call(game, "insertScore", types, 13, "z"));
        assertEquals((byte) 0, call(game, "insertScore", types, 60, "top"));
        assertArrayEquals(new String[] {"top", "a", "c", "b", "r0", "r1", "r2", "r3", "r4", "r5"}, names);
        assertArrayEquals(new int[] {60, 50, 30, 30, 20, 19, 18, 17, 16, 15}, (int[]) get(game, "playerScores"));
    }

    @Test
    public void rebindModeTakesEveryKeyAndTheFirstBindingWins() {
        DressUpCanvas game = CatMID.game;
        int[] bindings = (int[]) get(game, "keyBindings");
        try {
            choose(SETTINGS);
            key(UP);
            // The settings list has six rows, and UP from row 0 wraps to row 5.
            assertEquals((short) 5, get(game, "selectedIndex"));
            key(DOWN);
            key(RIGHT_SOFT);
            key(DOWN);
            // In rebind mode, DOWN is stored as the new binding instead of moving the cursor, so
            // selectedIndex stays 0.
            assertEquals((short) 0, get(game, "selectedIndex"));
            assertEquals(DOWN, bindings[0]);
            key(RIGHT_SOFT);
            key(LEFT_SOFT);

            choose(NEW_GAME);
            waitFor(() -> screen() == SCREEN_GAME && shop().dialog.visible, 5000);
            int top = (Integer) get(shop().dialog, "scrollTop");
            // DOWN is now bound both to up, in slot 0, and to down. The earlier binding wins, so
            // DOWN acts as up, and at the top of the text scrollTop stays where it was.
            key(DOWN);
            assertEquals(top, get(shop().dialog, "scrollTop"));
        } finally {
            bindings[0] = UP;
        }
    }

    @Test
    public void messageBoxWrapsToItsWidthAndFitsShortMessages() {
        MessageBox box = shop.dialog;
        box.hide();
        // Each line must fit within 90 pixels of the shop font, and \n starts a new line.
        box.queueMessage("短\n" + shop.introTexts[0]);
        String[] lines = (String[]) get(box, "lines");
        assertEquals("短", lines[0]);
        assertTrue(lines.length > box.maxLines);
        for (String line : lines) {
            assertTrue(line, shop.font.stringWidth(line) <= 90);
        }
        box.hide();
        box.queueMessage("短");
        // One line gives a box height of 32, two choices add 24 to make 56, and a long text stops
        // at 91.
        assertEquals(18 + 10 + 10 - 6, box.boxHeight);
        box.hide();
        box.show("短", new String[] {"是", "否"}, 5);
        assertEquals(18 + 10 + 10 - 6 + 24, box.boxHeight);
        box.hide();
        box.queueMessage(shop.introTexts[0]);
        assertEquals(91, box.boxHeight);
        box.hide();
        box.queueMessage("一\n\n二");
        // Consecutive \n characters keep an empty line between the two texts.
        assertArrayEquals(new String[] {"一", "", "二"}, (String[]) get(box, "lines"));
    }

    @Test
    public void messageBoxShowsQueuedMessagesInTurnEachWithItsChoices() {
        MessageBox box = shop.dialog;
        String[] choices = {"是", "否"};
        box.queueMessage("二");
        // show() waits behind the message already queued, and its options appear only when its own
        // turn comes.
        box.show("三", choices, 5);
        assertNull(get(box, "options"));
        // Key 4 does not move the queue on. Each 5 moves to the next message, and the last one
        // closes the box.
        box.handleKey(4);
        assertTrue(box.visible);
        assertEquals("二", message());
        assertArrayEquals(new String[] {"二"}, (String[]) get(box, "lines"));
        assertNull(get(box, "options"));
        box.handleKey(5);
        assertEquals("三", message());
        assertSame(choices, get(box, "options"));
        box.handleKey(5);
        assertFalse(box.visible);
    }

    @Test
    public void scoreRollSettlesOnTheSetCodeZeroIncluded() {
        for (int score : new int[] {4072, 0}) {
            CodeDisplay roll = new CodeDisplay();
            roll.setCode(score);
            roll.start();
            // Each update advances the roll by one frame and returns true once it has settled, so
            // the roll must reach both 4072 and 0 within 500 frames.
            for (int frames = 0; !roll.update(); frames++) {
                assertTrue(frames < 500);
            }
            assertEquals(score, roll.code);
        }
    }

    @Test
    public void tuneStaysSilentWhileSoundIsOff() {
        Sound sound = (Sound) get(shop, "sound");
        DressUpCanvas.soundEnabled = false;
        try {
            // With sound off, playSound leaves the player stopped, and the finally block turns
            // sound back on for later tests.
            shop.playSound();
            assertEquals(Sound.SOUND_STOPPED, sound.getState());
        } finally {
            DressUpCanvas.soundEnabled = true;
        }
    }
}
