/*
 * Runs the game's full-screen canvas: a splash countdown, an intro screen with a pop-up menu,
 * gameplay delegated to a ClothingShop object, a key-binding settings screen, a ranking table, and
 * help and score forms. A background thread in run() paces frames and calls updateScreen only
 * while loopState is 1 and the menu is closed. paint and updateScreen both branch on screenId, and
 * keyPressed routes keys by screenId to the settings screen, the ranking screen or the menu. Keys
 * the menu does not consume are turned into keyBindings indices for the game. Key bindings, the
 * sound flag, the nickname and a top-10 table are written to a record store by saveRecords and
 * read back by loadRecords in the same field order.
 */
package MelsaTia;

import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * The canvas is its own Runnable, so run() executes on gameThread while paint and key callbacks
 * arrive on the UI thread. Both sides share fields such as screenId, menuOpen and splashTimer
 * without locking.
 */
public class DressUpCanvas extends FullCanvas implements Runnable, CommandListener {
    public static final byte STATE_EXIT = 5;
    /**
     * The ACTION_ values equal the menu index plus one, as toggleMenuOpen returns when the menu
     * closes: index 0 gives ACTION_START 1, and index 4, the fifth entry, gives ACTION_EXIT 5.
     */
    public static final int ACTION_SETTINGS = 2;
    public static final int ACTION_HELP = 3;
    static final int ACTION_RANKING = 4;
    /**
     * screenId also uses 1, a one-frame step that resets the game before gameplay; SCREEN_RANKING
     * (4) and the private ids below are the other screens.
     */
    static final int SCREEN_SETTINGS = 2;
    static final int SCREEN_OPTIONS = 3;
    static final int STATE_INIT = 0;
    /**
     * STATE_READY and STATE_LOADED share the value 1, the only loopState in which run() calls
     * updateScreen. setStateReady moves 0 to 1, advanceToLoaded moves 1 to 2, and setStateRunning
     * moves 2 back to 1.
     */
    static final int STATE_READY = 1;
    public static final int ACTION_START = 1;
    public static final byte ACTION_CONTINUE = 2;
    public static final int ACTION_EXIT = 5;
    public static final byte STATE_RUNNING = 4;
    public static final byte STATE_LOADED = 1;
    public static final byte STATE_PAUSED = 3;
    public static final byte STATE_BOOT = 0;
    public static final int SCREEN_RANKING = 4;
    private static final int SCREEN_INTRO = 21;
    private static final int SCREEN_GAME = 22;
    private static final int SCREEN_SPLASH = 23;
    /**
     * Set while the canvas is not visible or a form is shown; run() then only sleeps in 10 ms
     * steps, so no updates or repaints happen.
     */
    private boolean hidden;
    private boolean hintShown;
    private boolean rebindMode;
    private boolean menuOpen;
    public static boolean soundEnabled = true;
    /**
     * Set by each menu toggle; repaintDirty consumes it to repaint the whole screen once, after
     * which open-menu frames repaint only the menu rectangle.
     */
    private boolean needsFullRedraw;
    private Image tileImage;
    /**
     * Defaults replaced in the constructor by the real canvas size; static so static helpers such
     * as clipToScreen can use them.
     */
    public static int screenHeight = 208;
    public static int screenWidth = 176;
    private Font font;
    private ClothingShop game;
    /**
     * Parallel with playerScores: 10 entries sorted by descending score, where an empty name marks
     * the first unused row.
     */
    private String[] playerNames;
    private int[] playerScores;
    private CatMID midlet;
    /**
     * Labels for the five bindable actions, indexed like keyBindings.
     */
    private String[] keyNames;
    private Image splashImage;
    private Image iconImage;
    private int rowHeight;
    /**
     * One cycle of marker offsets, 0 down to -4 and back, stepped once per frame while the menu is
     * open.
     */
    private int[] bounceOffsets;
    private int iconSize;
    /**
     * Stays 0 until layoutMenu runs in loadAssets; handleMenuKey and run() treat 0 as no menu yet.
     */
    private int menuHeight;
    /**
     * First visible row, shared by the settings and ranking screens; entering either one resets it
     * to 0.
     */
    private short scrollOffset;
    /**
     * Screen to go back to when leaving settings or ranking.
     */
    private int previousScreen;
    private int menuX;
    private int menuY;
    private int screenId;
    private int score;
    /**
     * Settings row, from 0 to keyBindings.length inclusive; the extra last row is the sound
     * toggle.
     */
    private short selectedIndex;
    /**
     * Device key codes; the index of the matching entry is what the game receives, so the order
     * decides which action each key triggers.
     */
    private int[] keyBindings;
    private int menuSelection;
    private int splashTimer;
    private byte loopState;
    private int bounceIndex;
    private int frameDelay;
    private int rankCount;
    private int menuWidth;
    private int pendingKey;
    public static boolean shelfHintShown;
    private Command okCommand;
    private String[] buttonLabels;
    private String settingsTitle;
    private String[] menuItems = new String[]{
            "新游戏", "设置", "帮助", "排行榜", "退出"
    };
    private String recordStoreName;
    private String[] rankHeaders;
    private TextField nameField;
    private Thread gameThread;

    public DressUpCanvas(CatMID midlet) {
        this.keyBindings = new int[]{-1, -2, -3, -4, KEY_NUM5};
        this.keyNames = new String[]{"\u5411\u4e0a", "\u5411\u4e0b", "\u5411\u5de6",
                "\u5411\u53f3", "\u786e\u5b9a"};
        this.pendingKey = 0;
        this.recordStoreName = "stb";
        // Both tables have 10 entries to match the loops in insertScore, loadRecords and
        // saveRecords, which hard-code 10.
        this.playerScores = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        this.playerNames = new String[]{"", "", "", "", "", "", "", "",
                "", ""};
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.screenId = SCREEN_SPLASH;
        this.selectedIndex = 0;
        this.scrollOffset = 0;
        this.rebindMode = false;
        this.rankCount = 0;
        this.score = 0;
        this.rankHeaders = new String[]{"\u6635\u79f0", "\u79ef\u5206", "\u6392\u540d"};
        this.buttonLabels = new String[]{"\u597d\u5566", "\u4fee\u6539",
                "\u5b8c\u6210"};
        this.settingsTitle = "\u952e\u76d8\u914d\u7f6e";
        this.splashImage = null;
        // 60 frames at the 60 ms frameDelay set below gives about 3.6 seconds of countdown.
        this.splashTimer = 60;
        this.gameThread = null;
        this.loopState = STATE_BOOT;
        this.frameDelay = 0;
        this.hidden = false;
        this.menuHeight = 0;
        this.menuSelection = 0;
        this.bounceOffsets = new int[]{0, -1, -2, -3, -4, -3, -2, -1, 0};
        this.bounceIndex = 0;
        this.menuOpen = false;
        this.hintShown = true;
        this.needsFullRedraw = true;
        // Any exception skips the remaining steps without notice. loadRecords runs first, so saved
        // bindings and scores replace the defaults above. The thread starts while loopState is
        // still 0, so run() idles in its sleep branch until setStateReady moves it to 1 right
        // after.
        try {
            screenWidth = this.getWidth();
            screenHeight = this.getHeight();
            this.loadRecords();
            this.frameDelay = 60;
            this.splashImage = Image.createImage("/mt.png");
            // Must be set before the thread starts, since showScreen looks up the Display through
            // midlet.
            this.midlet = midlet;
            this.gameThread = new Thread(this);
            this.gameThread.start();
            this.setStateReady();
        } catch (Exception ex) {
        }
    }

    /**
     * Key -7 toggles sound on the sound row and toggles rebind mode on any other row; -6 returns
     * to previousScreen. These two codes are checked first, so they can never be stored as a
     * binding.
     */
    protected void onSettingsKey(final int i) {
        switch (i) {
            case -7: {
                if (this.selectedIndex == this.keyNames.length) {
                    soundEnabled = !soundEnabled;
                    this.repaint();
                    return;
                }
                this.rebindMode = !this.rebindMode;
                this.repaint();
                return;
            }
            case -6: {
                this.screenId = this.previousScreen;
                this.repaint();
                return;
            }
            default: {
                // In rebind mode every other key, including -1 and -2, is stored for the selected
                // row, so the selection cannot move until rebind mode is toggled off. Rebind mode
                // is only entered on rows below keyNames.length, which keeps the index in range.
                if (this.rebindMode) {
                    this.keyBindings[this.selectedIndex] = i;
                } else if (i == -1) {
                    --this.selectedIndex;
                    // Rows include one past the last binding for sound, so moving up from row 0
                    // wraps to the sound row, and moving down from it wraps to 0.
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = (short) this.keyBindings.length;
                    }
                } else if (i == -2) {
                    ++this.selectedIndex;
                    if (this.selectedIndex > this.keyBindings.length) {
                        this.selectedIndex = 0;
                    }
                }
                // Keeps the selection visible. n is the row step (font height plus one), and
                // (height − 2n)/n rows fit. With height 208 and n = 13, 14 rows fit, so the six
                // rows never scroll; on a shorter screen the offset puts the selection on the last
                // visible row.
                if (this.scrollOffset > this.selectedIndex) {
                    this.scrollOffset = this.selectedIndex;
                } else {
                    final int n = this.font.getHeight() + 1;
                    if (this.scrollOffset + (this.getHeight() - n * 2) / n - 1 < this.selectedIndex) {
                        this.scrollOffset = (short) (this.selectedIndex - (this.getHeight() - n * 2) / n + 1);
                    }
                }
                this.repaint();
                return;
            }
        }
    }

    /**
     * Key -2 scrolls down only while rows remain below the window, -1 scrolls up, and any other
     * key leaves the ranking screen.
     */
    protected void scrollRanking(final int n) {
        switch (n) {
            case -2: {
                final int n2 = this.font.getHeight() + 1;
                // Visible rows are (screenHeight − n2 − 3)/n2. With a 12 px font, n2 = 13 and (208
                // − 16)/13 = 14, so 10 entries give a negative limit and no scrolling.
                if (this.scrollOffset < this.rankCount - (screenHeight - n2 - 3) / n2) {
                    ++this.scrollOffset;
                    this.repaint();
                }
                break;
            }
            case -1: {
                if (this.scrollOffset > 0) {
                    --this.scrollOffset;
                }
                this.repaint();
                break;
            }
            default: {
                this.screenId = this.previousScreen;
                this.repaint();
                break;
            }
        }
    }

    /**
     * Reports whether loopState may move to the given value: 0 from 1 or 2, 3 from 0, 4 from 2, 2
     * from 1. Any other target is allowed.
     */
    private boolean isStateAllowed(final byte b) {
        switch (b) {
            case 0: {
                if (this.loopState != STATE_LOADED && this.loopState != 2) {
                    return false;
                }
                break;
            }
            case 3: {
                if (this.loopState != STATE_BOOT) {
                    return false;
                }
                break;
            }
            case 4: {
                if (this.loopState != 2) {
                    return false;
                }
                break;
            }
            case 2: {
                if (this.loopState != STATE_LOADED) {
                    return false;
                }
                break;
            }
        }
        return true;
    }

    /**
     * Drawing helpers narrow the clip to cut single frames out of image strips, then reset it to
     * the full screen like this.
     */
    public static void clipToScreen(final Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Handles commands from both the score form and the help form. Only the score form's OK stores
     * the nickname and records the score, which also switches screenId to ranking; cancel and the
     * help command just return. Each command ends by making the canvas current again, whose
     * showNotify clears hidden and resumes the frame loop.
     */
    public void commandAction(final Command command, final Displayable displayable) {
        if (command == this.okCommand) {
            ClothingShop.lastNickname = this.nameField.getString();
            // Clearing the reference keeps a later command from another form from matching this
            // OK.
            this.okCommand = null;
            this.nameField = null;
            this.submitScore(ClothingShop.lastNickname, this.score);
        }
        this.showScreen(this);
    }

    /**
     * Remembers the calling screen and starts with rebind mode off at the top row. An open menu is
     * closed and the toggle result is discarded, so the selected entry does not fire.
     */
    private void showSettings() {
        this.previousScreen = this.screenId;
        this.screenId = SCREEN_SETTINGS;
        this.rebindMode = false;
        this.selectedIndex = 0;
        this.scrollOffset = 0;
        if (this.menuOpen) {
            this.toggleMenuOpen();
        }
        this.repaint();
    }

    /**
     * pauseRendering comes first so the frame loop stops drawing the canvas while the form is
     * shown; the form's only command comes back through commandAction.
     */
    private void showHelp() {
        this.pauseRendering();
        final Form form = new Form("\u5e2e\u52a9");
        form.append(new StringItem("", "【描述】\n皮皮约糖糖共进晚餐，糖糖满心欢喜的答应了，并决定用猫猫钱包挑套最合适的衣服去。\n【规则】\n糖糖需用规定的钱买好衣服赶去约会，但一定要注意颜色及款式的搭配，这样才能给皮皮留下美好的印象。操作完毕后按5键系统会给出得分。\n【操作】\n左功能键弹出游戏菜单，右功能键取消。数字5键确定，左右方向键选择。玩家可以通过”设置”菜单去更改键位操作\n【提示】\n获取游戏攻略，查找更多信息请用手机访问：http://wap.studio.example\n【客服】\n示例在线 互联网在线集团 明日在线 今日再现 www.publisher.example 客服电话：010-00000000，E-mail：service@publisher.example\n内容提供：示例工作室"));
        form.setCommandListener(this);
        form.addCommand(new Command("了解", Command.CANCEL, 1));
        this.showScreen(form);
    }

    /**
     * Returns 0 when the menu did not consume the key (no menu laid out yet, or menu closed and
     * the key does not open it). Returns -1 when the menu consumed it, or menu index plus one when
     * -6 or -10 closes the menu on a selection. Example: menu open at index 2, key -6 returns 3,
     * ACTION_HELP. Key -7 closes without choosing.
     */
    private int handleMenuKey(final int n) {
        if (this.menuHeight <= 0) {
            return 0;
        }
        switch (n) {
            // With the menu closed this opens it and returns -1; with it open it closes and
            // returns the action.
            case -6: {
                return this.toggleMenuOpen();
            }
            case -2: {
                if (this.menuOpen) {
                    this.nextMenuItem();
                    return -1;
                }
                break;
            }
            case -7: {
                if (!this.menuOpen) {
                    break;
                }
                this.toggleMenuOpen();
                return -1;
            }
            case -1: {
                if (this.menuOpen) {
                    this.prevMenuItem();
                    return -1;
                }
                break;
            }
            case -10: {
                if (this.menuOpen) {
                    return this.toggleMenuOpen();
                }
                break;
            }
        }
        // Any other key is swallowed while the menu is open and passed on while it is closed.
        return this.menuOpen ? -1 : 0;
    }

    /**
     * Advances one frame according to screenId; run() calls it only while loopState is 1 and the
     * menu is closed. Exceptions are printed and the loop goes on.
     */
    protected void updateScreen() {
        try {
            switch (this.screenId) {
                case SCREEN_INTRO: {
                    // A closed menu on the intro screen is reopened on the next frame, for example
                    // after coming back from the help form.
                    if (!this.menuOpen) {
                        this.handleMenuKey(-6);
                    }
                    break;
                }
                // Entered through ACTION_START: drops the intro image, resets the game and moves
                // straight to gameplay.
                case 1: {
                    this.splashImage = null;
                    this.game.reset();
                    this.repaint();
                    this.screenId = SCREEN_GAME;
                    break;
                }
                case SCREEN_SPLASH: {
                    this.updateSplash();
                    break;
                }
                case SCREEN_GAME: {
                    // A true result ends the round. The intro image is reloaded, the score form is
                    // shown, and screenId falls back to intro, whose menu reopens once the canvas
                    // returns. A failed image load leaves splashImage null, and intro then paints
                    // only its background colour.
                    if (this.game.update(this)) {
                        try {
                            this.splashImage = Image.createImage("/st.png");
                        } catch (IOException ex) {
                        }
                        this.showScoreForm();
                        this.screenId = SCREEN_INTRO;
                    }
                    break;
                }
            }
        } catch (Exception ex2) {
            ex2.printStackTrace();
        }
    }

    /**
     * A null name means only showing the table (the ranking menu entry). An empty name gets a
     * default nickname. The table is saved either way. rankCount counts the leading non-empty
     * names. The canvas is not set current here: from the menu it is current already, and after
     * the score form commandAction shows it.
     */
    public void submitScore(String name, final int score) {
        if (name != null) {
            if (name.length() == 0) {
                name = "玩家";
            }
            this.insertScore(score, name);
        }
        this.saveRecords();
        this.rankCount = 0;
        while (this.rankCount < this.playerNames.length && this.playerNames[this.rankCount].length() > 0) {
            ++this.rankCount;
        }
        // Saved so that scrollRanking can return to the calling screen on any key other than -1
        // and -2.
        this.previousScreen = this.screenId;
        this.screenId = SCREEN_RANKING;
        this.scrollOffset = 0;
        if (this.menuOpen) {
            this.toggleMenuOpen();
        }
    }

    /**
     * Stores the final score in this.score so commandAction can submit it after the nickname is
     * edited. The field is prefilled with the last nickname and limited to 8 characters.
     */
    private void showScoreForm() {
        this.pauseRendering();
        final Form form = new Form("积分");
        this.score = this.game.getScore();
        form.append(new StringItem("", "您的得分:" + this.score + "分"));
        this.nameField = new TextField("您的昵称:", ClothingShop.lastNickname, 8, 0);
        form.append(this.nameField);
        form.setCommandListener(this);
        this.okCommand = new Command("确定", Command.STOP, 1);
        form.addCommand(this.okCommand);
        form.addCommand(new Command("取消", Command.CANCEL, 1));
        this.showScreen(form);
        this.repaint();
    }

    /**
     * Wraps from the last entry back to 0; prevMenuItem wraps the other way.
     */
    private void nextMenuItem() {
        ++this.menuSelection;
        if (this.menuSelection >= this.menuItems.length) {
            this.menuSelection = 0;
        }
    }

    /**
     * Paints a black background, two bottom buttons (the right label depends on rebindMode), a
     * title with an underline, then rows from scrollOffset through the sound row. Rows are font
     * height plus 2 tall; the selected row gets a highlight and a 9×9 marker cut from iconImage by
     * clipping.
     */
    private void paintSettings(final Graphics graphics) {
        final int width = screenWidth;
        final int height = screenHeight;
        final int n = this.font.getHeight() + 2;
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
        final int n2 = 4;
        final int n3 = height - n - 4;
        this.drawButton(n2, n3, this.font.stringWidth(this.buttonLabels[0]) + 6, n + 2, graphics, this.buttonLabels[0], 0, false);
        final String s = this.rebindMode ? this.buttonLabels[2] : this.buttonLabels[1];
        final int stringWidth = this.font.stringWidth(s);
        this.drawButton(screenWidth - stringWidth - 10, n3, stringWidth + 6, n + 2, graphics, s, 0, false);
        final int n4 = 2;
        graphics.setColor(16777135);
        graphics.drawString(this.settingsTitle, 4, n4, Graphics.TOP | Graphics.LEFT);
        int rowY = n4 + n;
        graphics.drawLine(0, rowY, width, rowY);
        ++rowY;
        for (int i = this.scrollOffset; i <= this.keyNames.length; ++i) {
            if (i == this.selectedIndex) {
                graphics.setColor(5197663);
                graphics.fillRect(0, rowY, width, n);
                graphics.setClip(2, rowY + (n >> 1) - 5, 9, 9);
                // The clip window starts at x 2, and drawing the strip at x −34 places strip
                // column 36 at that window's left edge.
                graphics.drawImage(this.iconImage, -34, rowY + (n >> 1) - 5, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(16760767);
            } else {
                graphics.setColor(16777215);
            }
            if (i < this.keyNames.length) {
                // A binding row shows the action label and the device's key name trimmed to its
                // first word.
                graphics.drawString(this.keyNames[i] + "[" + this.firstWord(this.getKeyName(this.keyBindings[i])) + "]", 12, rowY + 1, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawString("音效[" + (soundEnabled ? "\u5f00" : "\u5173") + "]", 12, rowY + 1, Graphics.TOP | Graphics.LEFT);
            }
            rowY += n;
        }
    }

    /**
     * The white copy goes first, 1 px down and right, so the coloured text sits on top of it.
     */
    static void drawShadowText(final String text, final int x, final int y, final Graphics graphics, final int color) {
        graphics.setColor(16777215);
        graphics.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(color);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The button is tiled with the image, leaving a 1 px gap between tiles, and the clip is reset
     * to the full screen afterwards. When pressed is false, light top and left edges and dark
     * bottom and right edges make it look raised.
     */
    void drawButton(final int x, final int y, final int width, final int height, final Graphics graphics, final String label, final int textColor, final boolean pressed) {
        graphics.setColor(218, 172, 154);
        graphics.fillRect(x, y, width, height);
        graphics.setClip(x, y, width, height);
        // The step is the tile size plus one, which leaves the 1 px gap; the clip set above trims
        // the last partial tile at each edge.
        final int stepX = this.tileImage.getWidth() + 1;
        final int stepY = this.tileImage.getHeight() + 1;
        for (int i = y; i < y + height; i += stepY) {
            for (int j = x; j < x + width; j += stepX) {
                graphics.drawImage(this.tileImage, j, i, Graphics.TOP | Graphics.LEFT);
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        // The outline lies one pixel outside the button on every side.
        graphics.drawRect(x - 1, y - 1, width + 1, height + 1);
        drawWrappedText(graphics, label, x, y, width, height, textColor);
        if (!pressed) {
            graphics.setColor(255, 230, 230);
            graphics.drawLine(x, y + 1, x, y + height - 2);
            graphics.drawLine(x + 1, y, x + width - 2, y);
            graphics.setColor(120, 90, 90);
            graphics.drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);
            graphics.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 2);
        }
    }

    /**
     * Draws one menu row. The selected row is drawn pressed, with no bevel, in colour 16711680,
     * plus two markers taken from the fifth iconSize-wide frame of iconImage (offset 4 ×
     * iconSize).
     */
    private void drawSelectableItem(final int x, final int y, final int n, final int height, final Graphics graphics, final boolean b, final String s) {
        this.drawButton(x, y, n, height, graphics, s, b ? 16711680 : 0, b);
        if (b) {
            final int stringWidth = this.font.stringWidth(s);
            // The left marker sits iconSize + 2 px left of the centred text and shifts by the
            // bounce offset. The right marker sits 2 px after the text and shifts by the negated
            // offset, so at offset −4 each moves 4 px outward.
            int n2 = x + (n - stringWidth >> 1) - this.iconSize - 2 + this.bounceOffsets[this.bounceIndex];
            int n3 = y + (height >> 1) - (this.iconSize >> 1);
            graphics.setClip(n2, n3, this.iconSize, this.iconSize);
            graphics.drawImage(this.iconImage, n2 - 4 * this.iconSize, n3, Graphics.TOP | Graphics.LEFT);
            n2 = x + (n - stringWidth >> 1) + stringWidth + 2 - this.bounceOffsets[this.bounceIndex];
            n3 = y + (height >> 1) - (this.iconSize >> 1);
            graphics.setClip(n2, n3, this.iconSize, this.iconSize);
            graphics.drawImage(this.iconImage, n2 - 4 * this.iconSize, n3, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Draws corner icons at the bottom and, when the menu is open, the menu panel. Icons are
     * square frames of the horizontal strip iconImage, chosen by clipping to one cell and drawing
     * the strip shifted left by frame × iconSize. n is 0 from the intro screen or loopState from
     * gameplay.
     */
    private void drawMenuChrome(final Graphics graphics, final int n) {
        final int iconSize = this.iconSize;
        final int width = screenWidth - iconSize;
        final int n2 = screenHeight - iconSize;
        if (!this.menuOpen) {
            // Menu closed: frame 2 at the bottom left, and frame 0 at the bottom right only when n
            // is 0 or 2.
            graphics.setClip(1, n2, iconSize, iconSize);
            graphics.drawImage(this.iconImage, 1 - 2 * this.iconSize, n2, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(width, n2, iconSize, iconSize);
            switch (n) {
                case STATE_BOOT:
                case ACTION_CONTINUE:
                    graphics.drawImage(this.iconImage, width - 0 * iconSize, n2, Graphics.TOP | Graphics.LEFT);
                    break;
                case STATE_LOADED:
                    if (!this.hintShown) {
                        break;
                    }
                    break;
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            return;
        }
        // Menu open: frame 0 at the bottom left, and frame 1 at the bottom right unless n is 0.
        graphics.setClip(1, n2, iconSize, iconSize);
        graphics.drawImage(this.iconImage, 1 - 0 * iconSize, n2, Graphics.TOP | Graphics.LEFT);
        if (n != 0) {
            graphics.setClip(width, n2, iconSize, iconSize);
            graphics.drawImage(this.iconImage, width - 1 * iconSize, n2, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(4144959);
        // The fill is offset 2 px right and down from the outline drawn next.
        graphics.fillRect(this.menuX + 2, this.menuY + 2, this.menuWidth - 2, this.menuHeight - 2);
        graphics.setColor(0);
        graphics.drawRect(this.menuX, this.menuY, this.menuWidth - 3, this.menuHeight - 3);
        final int n3 = this.menuX + 1;
        int n4 = this.menuY + 1;
        graphics.setFont(this.font);
        // Rows are stacked rowHeight apart, starting 1 px inside the panel, each menuWidth − 4
        // wide.
        for (int i = 0; i < this.menuItems.length; ++i) {
            this.drawSelectableItem(n3, n4, this.menuWidth - 4, this.rowHeight, graphics, i == this.menuSelection, this.menuItems[i]);
            n4 += this.rowHeight;
        }
    }

    /**
     * Centres text in a box and breaks it greedily by characters into at most the estimated number
     * of lines, estimated as total width over (width − 4), plus one. Text 100 px wide in a 60 px
     * box gives 100/56 + 1 = 2 lines. The block is centred vertically but kept at least 2 px below
     * y. Text left over once the estimate runs out is not drawn.
     */
    static void drawWrappedText(final Graphics graphics, String text, final int x, final int y, final int width, final int height, final int color) {
        if (text == null) {
            return;
        }
        final Font font = graphics.getFont();
        if (text != null && text.length() > 0) {
            int lines = font.stringWidth(text) / (width - 4) + 1;
            int lineY = y + (height - (font.getHeight() + 1) * lines >> 1);
            if (lineY < y + 2) {
                lineY = y + 2;
            }
            for (; lines > 0 && text.length() > 0; --lines) {
                int lineWidth = font.stringWidth(text);
                String line;
                // A line that does not fit with 4 px padding is filled until the next character
                // would pass width − 4, and the rest carries to the next line. A line that fits is
                // drawn whole and ends the loop by zeroing lines.
                if (lineWidth + 4 > width) {
                    // take as many characters as fit into the button width
                    lineWidth = 0;
                    line = "";
                    int count;
                    for (count = 0; lineWidth < width && count < text.length(); ++count) {
                        final int charWidth = font.charWidth(text.charAt(count));
                        if (lineWidth + charWidth + 4 > width) {
                            break;
                        }
                        line += text.charAt(count);
                        lineWidth += charWidth;
                    }
                    text = text.substring(count);
                } else {
                    line = text;
                    lines = 0;
                }
                // Each line is centred on its own measured width.
                drawShadowText(line, x + (width - lineWidth >> 1), lineY, graphics, color);
                lineY += font.getHeight() + 1;
            }
        }
    }

    /**
     * The name column starts at the left, the score column at width × 2/5, and the rank column
     * halfway through the rest plus 10. With width 176 these are 70 and 70 + 53 + 10 = 133. A null
     * label makes the header a plain tiled button.
     */
    protected void paintRanking(final Graphics graphics) {
        final int width = screenWidth;
        final int height = screenHeight;
        final int n = width * 2 / 5;
        final int n2 = n + (width - n) / 2 + 10;
        final int n3 = 0;
        final int n4 = this.font.getHeight() + 1;
        final int[] array = {15724543, 16777199};
        this.drawButton(0, n3, width, n4 + 3, graphics, null, 0, false);
        drawShadowText(this.rankHeaders[0], 2, n3 + 1, graphics, 0);
        drawShadowText(this.rankHeaders[1], n, n3 + 1, graphics, 0);
        drawShadowText(this.rankHeaders[2], n2, n3 + 1, graphics, 0);
        int i = n3 + (n4 + 3);
        // Row colours follow the absolute index parity, so a row keeps its colour while scrolling.
        for (int j = this.scrollOffset; j < this.rankCount; ++j) {
            graphics.setColor(array[j % 2]);
            graphics.fillRect(0, i, width, n4);
            graphics.setColor(0);
            graphics.drawString(this.playerNames[j], 4, i + 1, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(array[j % 2]);
            // Refilling from n − 2 paints over any name long enough to reach the score column
            // before the score and rank are drawn.
            graphics.fillRect(n - 2, i, width - n + 2, n4);
            graphics.setColor(0);
            graphics.drawString("" + this.playerScores[j], n, i + 1, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("" + (j + 1), n2, i + 1, Graphics.TOP | Graphics.LEFT);
            i += n4;
            // Stops once the next row would start at or below the bottom; the remainder is then
            // cleared to white.
            if (i >= height) {
                break;
            }
        }
        if (i < height) {
            graphics.setColor(16777215);
            graphics.fillRect(0, i, width, height);
        }
    }

    /**
     * Draws only once splashImage is loaded. During the countdown the image sits on white with
     * splashTimer/6 shown, so 60 shows 10 and 5 shows 0. At 0 the background switches to the intro
     * colour with a loading message, while updateSplash loads assets on the next frame.
     */
    private void paintSplash(final Graphics graphics) {
        final int width = screenWidth;
        final int height = screenHeight;
        if (this.splashImage != null) {
            if (this.splashTimer <= 0) {
                graphics.setColor(179, 168, 202);
            } else {
                graphics.setColor(16777215);
            }
            graphics.fillRect(0, 0, width, height);
            graphics.drawImage(this.splashImage, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            final int n = this.font.getHeight() + 5;
            if (this.splashTimer <= 0) {
                drawShadowText("载入中，请等待....", 4, height - n, graphics, 0);
            } else {
                drawShadowText("按键继续(" + this.splashTimer / 6 + ")", 4, height - n, graphics, 0);
            }
            if (this.splashTimer > 40) {
                // The fade-in uses a black fill whose alpha sits in the top byte. At timer 60 the
                // alpha is 255, at timer 50 it is 10*255/20 = 127, which is half-covered, and it
                // falls to zero at timer 40.
                DirectUtils.getDirectGraphics(graphics).fillPolygon(new int[]{0, width, width, 0}, 0, new int[]{0, 0, height, height}, 0, 4, (this.splashTimer - 40) * 255 / 20 << 24);
            }
        }
    }

    /**
     * run() then sleeps in 10 ms steps until showNotify clears the flag.
     */
    protected void hideNotify() {
        this.hidden = true;
    }

    /**
     * The table keeps the top 10 sorted by descending score, and the first empty name marks the
     * end of the used rows. A new score goes into the first empty row or ahead of the first score
     * it equals or beats. For example, scores 50,30 with score 30 land at index 1, giving 50,30,30.
     * The 10th entry is dropped on shift. Returns -1 when all 10 rows are filled with higher
     * scores.
     */
    private byte insertScore(final int score, final String name) {
        byte b;
        for (b = 0; b < 10; ++b) {
            if (this.playerNames[b].length() == 0) {
                break;
            }
            if (score < this.playerScores[b]) {
                continue;
            }
            for (int i = 9; i > b; --i) {
                this.playerScores[i] = this.playerScores[i - 1];
                this.playerNames[i] = this.playerNames[i - 1];
            }
            break;
        }
        if (b >= 10) {
            return -1;
        }
        this.playerScores[b] = score;
        this.playerNames[b] = name;
        return b;
    }

    /**
     * True when the clip origin equals the menu origin, as it does for the menu-only repaint
     * issued by repaintDirty; a painter can use this to tell that partial repaint from a full one.
     */
    boolean isClipAtMenu(final Graphics graphics) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        return clipX == this.menuX && clipY == this.menuY;
    }

    /**
     * Sets the same flag as hideNotify before a form is displayed, so the loop stops before the
     * canvas is covered; showNotify clears it when commandAction shows the canvas again.
     */
    private void pauseRendering() {
        this.hidden = true;
    }

    protected void keyPressed(final int n) {
        switch (this.screenId) {
            case SCREEN_RANKING: {
                this.scrollRanking(n);
                break;
            }
            case SCREEN_SETTINGS: {
                this.onSettingsKey(n);
                break;
            }
            case SCREEN_INTRO: {
                // On the intro screen -7 is ignored, so the menu cannot be closed there without
                // choosing an entry.
                if (n == -7) {
                    return;
                }
                // falls through to the default handling
            }
            default: {
                final int handleMenuKey = this.handleMenuKey(n);
                switch (handleMenuKey) {
                    case ACTION_SETTINGS: {
                        this.showSettings();
                        break;
                    }
                    case ACTION_HELP: {
                        this.showHelp();
                        break;
                    }
                    case ACTION_RANKING: {
                        // A null name shows the saved table without inserting anything.
                        this.submitScore(null, 0);
                        break;
                    }
                    case ACTION_EXIT: {
                        // Saves first, then stops the frame loop before quitting through the
                        // midlet.
                        this.saveRecords();
                        this.requestExit();
                        CatMID.quit();
                        break;
                    }
                    case ACTION_START: {
                        // Screen 1 is turned into a game reset plus gameplay by the next
                        // updateScreen. setStateRunning only changes loopState when it is 2.
                        this.screenId = 1;
                        this.setStateRunning();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Keys the menu consumed or acted on do not reach the game.
                if (handleMenuKey != 0) {
                    return;
                }
                switch (n) {
                    default: {
                        // The first binding equal to the key code gives the action index for the
                        // game; unmatched keys are ignored.
                        for (int i = 0; i < this.keyBindings.length; ++i) {
                            if (this.keyBindings[i] == n) {
                                this.game.setPendingKey(i);
                                break;
                            }
                        }
                    }
                }
                break;
            }
            case SCREEN_SPLASH: {
                // Cuts the countdown to 1, so the next update reaches 0 and starts loading.
                if (this.splashTimer > 1) {
                    this.splashTimer = 1;
                }
                break;
            }
        }
    }

    /**
     * Releases are forwarded only during gameplay.
     */
    protected void keyReleased(final int n) {
        if (this.screenId == SCREEN_GAME) {
            this.game.noOp();
        }
    }

    /**
     * The font is set before dispatch so text measured by the helpers matches what they draw.
     */
    protected void paint(final Graphics graphics) {
        graphics.setFont(this.font);
        switch (this.screenId) {
            case SCREEN_RANKING: {
                this.paintRanking(graphics);
                break;
            }
            case SCREEN_SPLASH: {
                this.paintSplash(graphics);
                break;
            }
            case SCREEN_SETTINGS: {
                this.paintSettings(graphics);
                break;
            }
            case SCREEN_INTRO: {
                graphics.setColor(179, 168, 202);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if (this.splashImage != null) {
                    graphics.drawImage(this.splashImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
                this.drawMenuChrome(graphics, DressUpCanvas.STATE_BOOT);
                break;
            }
            case SCREEN_GAME: {
                this.game.paint(graphics);
                this.drawMenuChrome(graphics, this.loopState);
                break;
            }
        }
    }

    /**
     * Moves loopState from 1 to 2 only, and reports whether it did.
     */
    private boolean advanceToLoaded() {
        if (this.loopState != STATE_READY) {
            return false;
        }
        this.loopState = 2;
        return true;
    }

    /**
     * Only the first non-empty record is read. Its layout must match saveRecords exactly: 5
     * binding ints, the sound flag, shelfHintShown, the last nickname, then 10 pairs of name and
     * score. A short or corrupt record stops reading midway, and the fields not yet read keep their
     * prior values.
     */
    void loadRecords() {
        DataInputStream dataInputStream = null;
        try {
            final RecordStore openRecordStore = RecordStore.openRecordStore(this.recordStoreName, true);
            // Record IDs start at 1; the scan stops at the next free ID and uses the first record
            // that holds data.
            for (int i = 1; i < openRecordStore.getNextRecordID(); ++i) {
                if (openRecordStore.getRecordSize(i) > 0) {
                    final byte[] record = openRecordStore.getRecord(i);
                    if (record != null) {
                        dataInputStream = new DataInputStream(new ByteArrayInputStream(record, 0, record.length));
                        try {
                            for (int j = 0; j < this.keyBindings.length; ++j) {
                                this.keyBindings[j] = dataInputStream.readInt();
                            }
                            soundEnabled = dataInputStream.readBoolean();
                            // Reset before the read, so a record too short to hold this flag
                            // leaves it false.
                            shelfHintShown = false;
                            shelfHintShown = dataInputStream.readBoolean();
                            ClothingShop.lastNickname = dataInputStream.readUTF();
                            for (int k = 0; k < 10; ++k) {
                                this.playerNames[k] = dataInputStream.readUTF();
                                this.playerScores[k] = dataInputStream.readInt();
                            }
                        } catch (Exception ex) {
                        }
                        dataInputStream.close();
                        break;
                    }
                }
            }
            openRecordStore.closeRecordStore();
        } catch (Exception ex2) {
        }
    }

    /**
     * Right after a menu toggle the whole screen is repainted once; later frames repaint just the
     * menu rectangle so the bouncing markers animate without redrawing the game.
     */
    void repaintDirty() {
        if (this.needsFullRedraw) {
            this.repaint(0, 0, screenWidth, screenHeight);
            this.needsFullRedraw = false;
        } else {
            this.repaint(this.menuX, this.menuY, this.menuWidth, this.menuHeight);
        }
    }

    /**
     * Moves loopState from 2 back to 1 only, and reports whether it did.
     */
    private boolean setStateRunning() {
        if (this.loopState != 2) {
            return false;
        }
        this.loopState = STATE_LOADED;
        return true;
    }

    /**
     * Loops until loopState becomes 5; requestExit sets that from another thread, and the loop
     * itself sets it when frameDelay is 0.
     */
    public void run() {
        long n = System.currentTimeMillis();
        while (this.loopState != DressUpCanvas.STATE_EXIT) {
            try {
                if (this.hidden) {
                    Thread.sleep(10L);
                } else {
                    // While the menu is open only the markers advance and the menu area is
                    // repainted; updateScreen is skipped, so gameplay holds still under the menu.
                    if (this.menuHeight > 0) {
                        if (this.menuOpen) {
                            this.advanceBounce();
                            this.repaintDirty();
                        } else if (this.needsFullRedraw) {
                            this.repaintDirty();
                        }
                    }
                    if (this.menuHeight <= 0 || !this.menuOpen) {
                        // In any loopState other than 1 nothing is updated; the thread sleeps
                        // frameDelay, or 50 ms when that is 0, and checks again.
                        if (this.loopState != STATE_LOADED) {
                            if (this.frameDelay > 0) {
                                Thread.sleep(this.frameDelay);
                                continue;
                            } else {
                                Thread.sleep(50L);
                                continue;
                            }
                        }
                        this.updateScreen();
                    }

                    // Sleeps the rest of the frame since the last timestamp: with frameDelay 60
                    // and 15 ms spent, it sleeps 45 ms. A frame that took longer does not sleep.
                    if (this.frameDelay > 0) {
                        final long currentTimeMillis = System.currentTimeMillis();
                        if (currentTimeMillis - n < this.frameDelay) {
                            Thread.sleep(this.frameDelay - (currentTimeMillis - n));
                        }
                        n = System.currentTimeMillis();
                    } else {
                        this.loopState = DressUpCanvas.STATE_EXIT;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        this.gameThread = null;
    }

    /**
     * Steps through the nine offsets and wraps from index 8 back to 0.
     */
    private void advanceBounce() {
        if (!this.menuOpen) {
            return;
        }
        if (this.bounceIndex + 1 < this.bounceOffsets.length) {
            ++this.bounceIndex;
        } else {
            this.bounceIndex = 0;
        }
    }

    /**
     * Each frame counts down by one. On reaching 0 it loads the intro image, and the next frame at
     * 0 calls loadAssets, which switches to the intro screen. If loadAssets fails, screenId stays
     * on the splash and loading is retried every frame.
     */
    private void updateSplash() {
        if (this.splashTimer > 0) {
            try {
                --this.splashTimer;
                if (this.splashTimer == 0) {
                    this.splashImage = Image.createImage("/st.png");
                }
                this.repaint();
            } catch (Exception ex) {
            }
        } else {
            this.loadAssets();
        }
    }

    /**
     * The loop in run() checks loopState at the top of each pass, so it ends after the current
     * iteration.
     */
    void requestExit() {
        this.loopState = DressUpCanvas.STATE_EXIT;
        this.gameThread = null;
    }

    void showScreen(final Displayable displayable) {
        final Display display = Display.getDisplay(this.midlet);
        display.setCurrent(displayable);
    }

    /**
     * Width is the widest entry plus room for a marker and 8 px on each side, plus 2: a 48 px
     * entry with 9 px icons gives 48 + 34 + 2 = 84. Rows are font height plus 6, and the panel is
     * centred on the screen.
     */
    private void layoutMenu() {
        this.iconSize = this.iconImage.getHeight();
        int n = 0;
        for (int i = 0; i < this.menuItems.length; ++i) {
            final int n2 = (this.menuItems[i].length() > 0) ? this.font.stringWidth(this.menuItems[i]) : 0;
            if (n < n2) {
                n = n2;
            }
        }
        this.menuWidth = n + (this.iconSize + 4 * 2) * 2 + 2;
        this.rowHeight = this.font.getHeight() + 3 * 2;
        this.menuHeight = this.rowHeight * this.menuItems.length + 4;
        this.menuX = screenWidth - this.menuWidth >> 1;
        this.menuY = screenHeight - this.menuHeight >> 1;
    }

    /**
     * Returns -1 when opening, or the selection plus one when closing. menuSelection is kept, so
     * reopening starts on the last entry chosen.
     */
    private int toggleMenuOpen() {
        this.needsFullRedraw = true;
        if (this.menuOpen) {
            this.menuOpen = false;
            return this.menuSelection + 1;
        }
        this.menuOpen = true;
        return -1;
    }

    protected void showNotify() {
        this.hidden = false;
    }

    /**
     * Moves loopState from 0 to 1 only, which lets run() begin calling updateScreen.
     */
    private boolean setStateReady() {
        if (this.loopState != STATE_BOOT) {
            return false;
        }
        this.loopState = STATE_READY;
        return true;
    }

    /**
     * tileImage and iconImage must load before layoutMenu, which reads iconSize from the icon
     * height, and before any button is drawn. screenId moves to intro only if every step succeeds.
     */
    private void loadAssets() {
        try {
            this.tileImage = Image.createImage("/mbk.png");
            this.iconImage = Image.createImage("/mmm.png");
            this.layoutMenu();
            this.game = new ClothingShop(this.font);
            this.screenId = SCREEN_INTRO;
        } catch (Exception ex) {
        }
    }

    /**
     * Moves any loopState other than 0 back to 0, and reports whether it changed.
     */
    private boolean resetState() {
        if (this.loopState == STATE_BOOT) {
            return false;
        }
        this.loopState = STATE_BOOT;
        return true;
    }

    /**
     * Returns the text before the first space, or the whole string when there is none: "A B" gives
     * "A".
     */
    private String firstWord(final String s) {
        for (int i = 0; i < s.length(); ++i) {
            if (s.charAt(i) == ' ') {
                return s.substring(0, i);
            }
        }
        return s;
    }

    private void prevMenuItem() {
        --this.menuSelection;
        if (this.menuSelection < 0) {
            this.menuSelection = this.menuItems.length - 1;
        }
    }

    /**
     * serviceRepaints waits until the queued full-screen paint has run.
     */
    void flushDisplay() {
        this.repaint(0, 0, screenWidth, screenHeight);
        this.serviceRepaints();
    }

    /**
     * The whole store is deleted and recreated holding a single record, so loadRecords finds the
     * data in the first non-empty record. shelfHintShown is always written as true.
     */
    void saveRecords() {
        DataOutputStream dataOutputStream = null;
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            try {
                for (int i = 0; i < this.keyBindings.length; ++i) {
                    dataOutputStream.writeInt(this.keyBindings[i]);
                }
                dataOutputStream.writeBoolean(soundEnabled);
                // The flag read back as shelfHintShown.
                dataOutputStream.writeBoolean(true);
                dataOutputStream.writeUTF(ClothingShop.lastNickname);
                for (int j = 0; j < 10; ++j) {
                    dataOutputStream.writeUTF(this.playerNames[j]);
                    dataOutputStream.writeInt(this.playerScores[j]);
                }
                // Deleting sits inside the inner try, so a failure such as a missing store is
                // ignored and the write below still happens.
                RecordStore.deleteRecordStore(this.recordStoreName);
            } catch (Exception ex) {
            }
            // Closing flushes the stream before toByteArray takes the bytes.
            dataOutputStream.close();
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            final RecordStore openRecordStore = RecordStore.openRecordStore(this.recordStoreName, true);
            openRecordStore.addRecord(byteArray, 0, byteArray.length);
            openRecordStore.closeRecordStore();
        } catch (Exception ex2) {
        }
    }
}
