/*
 * Plays one game task per test on the shared running MIDlet, pressing keys through GameDriver and
 * reading the private state of the canvas, shop and message box by reflection. The @Before method
 * reuses the emulator that start() launched once. Tests that need a cold canvas call restart(),
 * which keeps the record store. Static flags such as shelfHintShown and soundEnabled, and the
 * keyBindings array, outlive each test, so tests that change them either restore them in finally
 * blocks or set them before use. Waits with timeouts pace the keys, because the game takes keys
 * and advances frames between the test's calls.
 */
package MelsaTia;

import static MelsaTia.GameDriver.*;
import static org.junit.Assert.*;

import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

/**
 * One test a job of ../shared/JOBS.md, each played on the running MIDlet through the canvas's
 * keys. Exit and the records it keeps are in RecordsTest.
 */
public class JobsTest {

    /**
     * On the first test, start() launches the host. On later tests it only skips the splash if one
     * is showing, so each test begins wherever the previous one left the canvas's screen.
     */
    @Before
    public void startGame() {
        start();
        // Shelf hints only where a test asks for them.
        DressUpCanvas.shelfHintShown = true;
    }

    /**
     * The head node of the dialog's queue holds the text the box is showing now; RulesTest checks
     * this order when it queues two messages.
     */
    private static String message(ClothingShop shop) {
        return ((MessageBox.Node) get(shop.dialog, "head")).text;
    }

    private static int scene() {
        return (Integer) get(shop(), "scene");
    }

    /**
     * restart() leaves a new canvas on the splash, screen 23. The test first waits for splashTimer
     * to drop, which proves the countdown runs. A key press, RIGHT here, then cuts the timer to 1.
     * The menu wraps both ways: UP from NEW_GAME (0) lands on EXIT (4), and DOWN goes back to 0.
     */
    @Test
    public void startShowsCountdownSplashThenIntroMenu() {
        DressUpCanvas game = restart();
        assertEquals(23, screen());
        int timer = (Integer) get(game, "splashTimer");
        waitFor(() -> (Integer) get(game, "splashTimer") < timer, 2000);
        key(RIGHT);
        assertEquals(1, get(game, "splashTimer"));
        waitFor(() -> screen() == SCREEN_INTRO && (Boolean) get(game, "menuOpen"), 5000);
        assertEquals(NEW_GAME, get(game, "menuSelection"));
        key(UP);
        assertEquals(EXIT, get(game, "menuSelection"));
        key(DOWN);
        assertEquals(NEW_GAME, get(game, "menuSelection"));
    }

    /**
     * The intro text has more lines than the box shows, so DOWN can scroll it by exactly one line.
     * The first 5 closes the box and the second starts the budget roll. The check on the budget
     * accepts a value such as 4072 but rejects 4070 (last digit zero) and 3000 (not above 3000).
     */
    @Test
    public void newGameScrollsIntroThenRollsBudgetIntoShopMenu() {
        choose(NEW_GAME);
        waitFor(() -> screen() == SCREEN_GAME && scene() == 0 && shop().dialog.visible, 5000);
        MessageBox box = shop().dialog;
        assertTrue((Integer) get(box, "lineCount") > box.maxLines);
        int top = (Integer) get(box, "scrollTop");
        key(DOWN);
        assertEquals(top + 1, get(box, "scrollTop"));
        key(FIVE);
        assertFalse(box.visible);
        key(FIVE);
        // The loop sets the scene before it opens the shop menu.
        waitFor(() -> scene() == 1 && slot() == 5, 15000);
        int budget = (Integer) get(shop(), "budget");
        assertTrue("budget " + budget, budget > 3000 && budget <= 9999 && budget % 10 > 0);
    }

    /**
     * Clearing the flag makes the shelf open its hint, introTexts[1], and closing the hint sets
     * the flag for good. The item list wraps: LEFT from item 0 gives 6, then two RIGHTs give 0 and
     * then 1. Picking the second answer to the pitch closes it with nothing selected. The later
     * enter(0) opens no dialog, because the hint is already marked shown.
     */
    @Test
    public void shelfShowsHintOnceAndClerkPitchesRolledPrice() {
        ClothingShop shop = newGame();
        DressUpCanvas.shelfHintShown = false;
        enter(1);
        assertEquals(1, slot());
        assertEquals(shop.introTexts[1], message(shop));
        key(FIVE);
        assertTrue(DressUpCanvas.shelfHintShown);
        key(LEFT);
        assertEquals(6, get(shop, "itemIndex"));
        keys(RIGHT, 2);
        assertEquals(1, get(shop, "itemIndex"));
        key(FIVE);
        assertTrue(message(shop).contains(shop.prices[1][1] + "元"));
        key(RIGHT);
        key(FIVE);
        assertFalse(shop.dialog.visible);
        assertEquals(-1, shop.selectedItems[1]);
        key(DOWN);
        assertEquals(5, slot());
        enter(0);
        assertEquals(0, slot());
        assertFalse(shop.dialog.visible);
    }

    /**
     * The try-on moves to slot 4 and takes its starting pattern from the item's data. In the
     * pattern picker, two LEFTs land on pattern 6. Paying copies the selection and pattern into
     * savedSelected and savedColors. The later 不买 on top 2 restores both from those copies, not
     * just the item.
     */
    @Test
    public void tryOnBuysChangesPatternOrDeclines() {
        ClothingShop shop = newGame();
        // Top 1: the clerk, then 试穿.
        enter(0);
        key(RIGHT);
        keys(FIVE, 2);
        assertEquals(4, slot());
        assertEquals(1, shop.selectedItems[0]);
        assertEquals(shop.itemData[0][1][3], shop.chosenColors[0]);
        // 买 / 换其他的 / 不买, then 换款式 / 换花色.
        key(FIVE);
        key(RIGHT);
        key(FIVE);
        key(RIGHT);
        key(FIVE);
        assertTrue(shop.pickingColor);
        keys(LEFT, 2);
        key(FIVE);
        assertFalse(shop.pickingColor);
        assertEquals(6, shop.chosenColors[0]);
        // 买.
        keys(FIVE, 2);
        assertEquals("您的物品已经帮您包好了,请拿好", message(shop));
        key(FIVE);
        assertEquals(5, slot());
        assertEquals(1, shop.savedSelected[0]);
        assertEquals(6, shop.savedColors[0]);

        // 换其他的, 换款式: back to the shelf.
        enter(1);
        keys(FIVE, 3);
        key(RIGHT);
        keys(FIVE, 2);
        assertEquals(1, slot());
        assertEquals(-1, shop.selectedItems[1]);

        // 不买 on another top: back to what was bought, pattern included.
        key(DOWN);
        enter(0);
        key(RIGHT);
        key(FIVE);
        keys(RIGHT, 2);
        keys(FIVE, 3);
        assertEquals(2, shop.selectedItems[0]);
        keys(RIGHT, 2);
        key(FIVE);
        assertEquals(5, slot());
        assertEquals(1, shop.selectedItems[0]);
        assertEquals(6, shop.chosenColors[0]);

        // 换其他的 on a bag: back to its shelf.
        enter(2);
        keys(FIVE, 3);
        key(RIGHT);
        key(FIVE);
        assertEquals(2, slot());
        assertFalse(shop.dialog.visible);
        assertEquals(-1, shop.selectedItems[2]);
    }

    /**
     * A shelf whose item is bought asks with the options of dialogTexts[8][1]. After 没事 returns to
     * the menu, a single 5 reopens that shelf's question, since it leads on to slot 3. That tells
     * us the menu cursor stayed on entry 3. 退 then clears both the bought and the current choice
     * for bags.
     */
    @Test
    public void boughtShelfAsksReturnExchangeOrNothing() {
        ClothingShop shop = newGame();
        buy(3, 2);
        enter(3);
        assertArrayEquals(shop.dialogTexts[8][1], (String[]) get(shop.dialog, "options"));
        // 没事, then 换, then 退.
        keys(RIGHT, 2);
        key(FIVE);
        assertEquals(5, slot());
        key(FIVE);
        key(RIGHT);
        key(FIVE);
        assertEquals(3, slot());
        assertFalse(shop.dialog.visible);
        key(DOWN);
        key(FIVE);
        key(FIVE);
        assertEquals("您的物品已经退掉了,请继续选购", message(shop));
        assertEquals(-1, shop.savedSelected[3]);
        assertEquals(-1, shop.selectedItems[3]);
    }

    /**
     * The prices are writable, so the test fixes the total: top = budget − bottom + 1. For
     * example, a budget of 5000 and a bottom of 1200 give a top of 3801 and a total of 5001, which
     * is one over. Lowering the top by one makes the total equal the budget, and that total is
     * paid, so the limit is inclusive.
     */
    @Test
    public void checkoutRefusesOverBudgetAndPaysWithin() {
        ClothingShop shop = newGame();
        buy(0, 0);
        buy(1, 0);
        int budget = (Integer) get(shop, "budget");
        // The rolled prices, set one over the budget, then to the budget itself.
        shop.prices[0][0] = budget - shop.prices[1][0] + 1;
        enter(4);
        assertEquals(4, slot());
        assertEquals(5, shop.activeSlot);
        key(FIVE);
        assertEquals(shop.dialogTexts[5][0][0], message(shop));
        key(FIVE);
        assertEquals(shop.dialogTexts[7][0][0], message(shop));
        key(FIVE);
        assertEquals(4, slot());

        shop.prices[0][0]--;
        keys(FIVE, 2);
        assertEquals(6, slot());
        waitFor(() -> current() instanceof Form, 15000);
        Form form = (Form) current();
        int score = shop.getScore();
        assertEquals("您的得分:" + score + "分", ((StringItem) form.get(0)).getText());
        // Top 0 with bottom 0 gives 500, their patterns 7 and 6 another 50.
        assertEquals(550, score);
        CatMID.game.commandAction(command(form, "取消"), form);
        waitFor(() -> current() == CatMID.game && screen() == SCREEN_INTRO, 2000);
    }

    /**
     * The name field is filled in from lastNickname and holds at most 8 characters. Once emptied,
     * the name is entered as 玩家. The test blanks that row in memory and calls loadRecords. Getting
     * 玩家 back shows the ranking was written to the store when the score was entered.
     */
    @Test
    public void scoreEntryInsertsNicknameIntoRanking() {
        ClothingShop shop = newGame();
        ClothingShop.lastNickname = "mia";
        // A first run: no shelf hint yet, and straight to the checkout with nothing bought.
        DressUpCanvas.shelfHintShown = false;
        enter(4);
        keys(FIVE, 2);
        waitFor(() -> current() instanceof Form, 15000);
        Form form = (Form) current();
        TextField name = (TextField) form.get(1);
        assertEquals("mia", name.getString());
        assertEquals(8, name.getMaxSize());
        name.setString("");
        CatMID.game.commandAction(command(form, "确定"), form);
        waitFor(() -> current() == CatMID.game && screen() == SCREEN_RANKING, 2000);
        String[] names = (String[]) get(CatMID.game, "playerNames");
        int[] scores = (int[]) get(CatMID.game, "playerScores");
        int row = java.util.Arrays.asList(names).indexOf("玩家");
        assertEquals(shop.getScore(), scores[row]);
        names[row] = "";
        CatMID.game.loadRecords();
        assertEquals("玩家", names[row]);

        key(FIVE);
        waitFor(() -> screen() == SCREEN_INTRO && (Boolean) get(CatMID.game, "menuOpen"), 2000);
    }

    /**
     * Ten scores fill the ranking. Ten DOWNs push scrollOffset to its limit: 10 minus the rows
     * that fit in 128 pixels less one row and 3. With a font height of 12, a row is 13, the
     * visible rows are (128−13−3)/13 = 8, and the offset stops at 2. Ten UPs stop at 0.
     */
    @Test
    public void rankingFromMenuScrollsAndGoesBack() {
        DressUpCanvas game = restart();
        skipSplash();
        for (int i = 0; i < 10; i++) {
            call(game, "insertScore", new Class<?>[] {int.class, String.class}, i, "p" + i);
        }
        choose(RANKING);
        assertEquals(SCREEN_RANKING, screen());
        assertEquals(10, get(game, "rankCount"));
        int row = ((Font) get(game, "font")).getHeight() + 1;
        keys(DOWN, 10);
        assertEquals((short) (10 - (128 - row - 3) / row), get(game, "scrollOffset"));
        keys(UP, 10);
        assertEquals((short) 0, get(game, "scrollOffset"));
        key(FIVE);
        assertEquals(SCREEN_INTRO, screen());
        waitFor(() -> (Boolean) get(game, "menuOpen"), 2000);
        choose(NEW_GAME);
        waitFor(() -> screen() == SCREEN_GAME, 2000);
    }

    /**
     * The digit 2 sends key code 50. Five DOWNs from row 0 reach row 5, where RIGHT_SOFT turns
     * sound off. Back in the shop menu, UP no longer moves listIndex from 2, while 50 moves it to
     * 0. The finally block puts the bindings and sound back for the other tests.
     */
    @Test
    public void settingsRebindKeysAndToggleSound() {
        int[] bindings = (int[]) get(CatMID.game, "keyBindings");
        try {
            choose(SETTINGS);
            assertEquals(SCREEN_SETTINGS, screen());
            // 向上 becomes the digit 2.
            key(RIGHT_SOFT);
            key(50);
            key(RIGHT_SOFT);
            assertEquals(50, bindings[0]);
            keys(DOWN, 5);
            key(RIGHT_SOFT);
            assertFalse(DressUpCanvas.soundEnabled);
            key(LEFT_SOFT);
            assertNotEquals(SCREEN_SETTINGS, screen());

            ClothingShop shop = newGame();
            keys(RIGHT, 2);
            key(UP);
            assertEquals(2, get(shop, "listIndex"));
            key(50);
            assertEquals(0, get(shop, "listIndex"));
        } finally {
            bindings[0] = UP;
            DressUpCanvas.soundEnabled = true;
        }
    }

    /**
     * While the help form is current, the canvas's hidden flag stays true. Its 了解 command brings
     * the canvas back and clears the flag.
     */
    @Test
    public void helpShowsTextAndReturnsToCanvas() {
        choose(HELP);
        waitFor(() -> current() instanceof Form, 2000);
        Form help = (Form) current();
        assertEquals("帮助", help.getTitle());
        assertTrue((Boolean) get(CatMID.game, "hidden"));
        CatMID.game.commandAction(command(help, "了解"), help);
        waitFor(() -> current() == CatMID.game && !(Boolean) get(CatMID.game, "hidden"), 2000);
    }

    /**
     * The 600 ms sleep lets the budget roll get going before the menu opens. While the menu is
     * open, the roll's delay does not change, and a 5 is not handed to the shop, since pendingKey
     * stays −1. Closing the menu with RIGHT_SOFT lets the delay count down again.
     */
    @Test
    public void inGameMenuHoldsTheGameUntilClosed() {
        choose(NEW_GAME);
        waitFor(() -> screen() == SCREEN_GAME && scene() == 0 && shop().dialog.visible, 5000);
        // The budget rolls, then the menu opens over it.
        keys(FIVE, 2);
        sleep(600);
        key(LEFT_SOFT);
        assertTrue((Boolean) get(CatMID.game, "menuOpen"));
        CodeDisplay roll = (CodeDisplay) get(shop(), "screen");
        int delay = roll.delay;
        sleep(500);
        assertEquals(delay, roll.delay);
        key(FIVE);
        assertEquals(-1, shop().pendingKey);
        key(RIGHT_SOFT);
        assertFalse((Boolean) get(CatMID.game, "menuOpen"));
        assertEquals(SCREEN_GAME, screen());
        waitFor(() -> roll.delay < delay, 2000);
    }

    /**
     * The new shop after restart() holds a stopped Sound, and a new game sets it playing.
     */
    @Test
    public void tunePlaysDuringTheGameWhileSoundIsOn() {
        restart();
        skipSplash();
        Sound sound = (Sound) get(shop(), "sound");
        assertEquals(Sound.SOUND_STOPPED, sound.getState());
        choose(NEW_GAME);
        waitFor(() -> sound.getState() == Sound.SOUND_PLAYING, 2000);
    }

    /**
     * UP at the top leaves scrollTop unchanged, while bobOffset keeps moving by itself. As many
     * DOWNs as lineCount bring scrollTop to lineCount. Among the pitch's two choices, the cursor
     * stops at both ends and does not wrap: LEFT stays on 0, and two RIGHTs stop on 1.
     */
    @Test
    public void messageBoxScrollsLongTextAndMovesChoices() {
        choose(NEW_GAME);
        waitFor(() -> screen() == SCREEN_GAME && scene() == 0 && shop().dialog.visible, 5000);
        MessageBox box = shop().dialog;
        int top = (Integer) get(box, "scrollTop");
        key(UP);
        assertEquals(top, get(box, "scrollTop"));
        int bob = box.bobOffset;
        waitFor(() -> box.bobOffset != bob, 2000);
        int lines = (Integer) get(box, "lineCount");
        keys(DOWN, lines);
        assertEquals(lines, get(box, "scrollTop"));
        keys(FIVE, 2);
        waitFor(() -> scene() == 1, 15000);

        enter(0);
        key(FIVE);
        key(LEFT);
        assertEquals(0, box.selectedIndex);
        keys(RIGHT, 2);
        assertEquals(1, box.selectedIndex);
        key(FIVE);
        assertFalse(box.visible);
        assertEquals(0, slot());
    }
}
