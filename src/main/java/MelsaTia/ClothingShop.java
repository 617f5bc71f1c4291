/*
 * Runs a dress-up shopping mini-game on a J2ME screen. An intro CodeDisplay reveals the budget,
 * and a scrolling tile map shows shelves of tops, bottoms, bags and hats. A fitting room draws the
 * chosen outfit with tiled patterns, then a result screen scores it before a final CodeDisplay.
 * The host calls reset once, then update and paint each frame, and passes keys through
 * setPendingKey; update runs one queued key through handleKey after its scene logic. While the
 * MessageBox is visible it takes the keys, and handleAction acts on a chosen option according to
 * the dialogId passed to show. scene selects intro, shop or end; within the shop, currentSlot
 * selects shelf 0 to 3, fitting room 4, menu 5 or result 6.
 */
package MelsaTia;

import com.nokia.mid.sound.Sound;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps all shop state in fields shared by update, handleKey, handleAction and paint. reset must
 * run before the first update or paint because it creates dialog and screen and fills the price
 * and pattern tables.
 */
public class ClothingShop {
	/**
	 * Frame counter for the blink icon. update flips blinkOn each time the counter passes 3, so
	 * the icon changes every fourth frame.
	 */
	int blinkTimer;
    /**
     * 0 shows the budget CodeDisplay, 1 the shop and 2 the final score CodeDisplay. update only
     * ever moves it forward.
     */
    private int scene = 0;
    
    /**
     * Key code waiting for the next update, or -1 for none. A second setPendingKey before that
     * update replaces the first.
     */
    int pendingKey;
    
    /**
     * Columns in the menu grid. drawShopMenu lays names out in this many columns, and keys 0 and 1
     * move listIndex by this amount.
     */
    int columnCount = 2;
    
    //每类物品: {x, y, 图块[, 默认花色]}
    public byte[][][] itemData = new byte[][][] {
    		{{55, 59, 19, 7}, {50, 60, 20, 7}, {53, 58, 21, 1}, {53, 59, 22, 0}, {46, 59, 23, 6}, {51, 58, 24, 5}, {53, 59, 25, 2}},
    		{{52, 85, 5, 6}, {51, 83, 6, 7}, {54, 86, 7, 4}, {54, 87, 8, 1}, {49, 88, 9, 3}, {50, 88, 10, 7}, {51, 84, 11, 4}},
    		{{35, 87, 56}, {35, 86, 57}, {36, 85, 58}, {36, 86, 59}, {33, 86, 60}},
    		{{45, 23, 52}, {45, 24, 53}, {45, 25, 54}, {46, 24, 55}}};
    /**
     * Pattern index 0..7 (a tileSizes row and a picker cell) for the top and the bottom. Writes to
     * it happen only for slots 0 and 1, the only ones with a pattern.
     */
    public byte[] chosenColors = new byte[2];
    
    /**
     * Item index bought in each slot, -1 when none. The fitting room shows these instead of
     * selectedItems when activeSlot is 5, and an unbought try-on falls back to them.
     */
    byte[] savedSelected = new byte[4];
    /**
     * Patterns of the bought top and bottom, copied back into chosenColors when a try-on is
     * undone.
     */
    byte[] savedColors = new byte[2];
    
    /**
     * Map x in pixels that the camera centres on for slots 0 to 5. enterSlot skips it for slot 6,
     * so the camera stays where it was.
     */
    private int[] slotX;
    
    /**
     * Screen inside the shop: 0..3 shelves, 4 fitting room, 5 menu, 6 result.
     */
    private int currentSlot;
    
    /**
     * Sprite index drawn large in the middle of each shelf, one per item. The row length is how
     * far itemIndex can go before it wraps.
     */
    private byte[][] itemIds = new byte[][] {{26, 27, 28, 29, 30, 31, 32}, {12, 13, 14, 15, 16, 17, 18}, {56, 57, 58, 59, 60}, {52, 53, 54, 55}};
    /**
     * Set after a purchase so that update calls handleAction once the message box closes, rather
     * than while it is still shown.
     */
    boolean needsUpdate;
    /**
     * Slot whose item is being tried on, or 5 when the fitting room was opened from the menu's
     * last entry to check out bought items.
     */
    byte activeSlot;
    /**
     * Frame counter reused by the result screen (26 frames) and the end screen (11 done frames).
     */
    int stateTimer;
    /**
     * Selected menu entry, 0..categoryNames.length-1. Entries 0 to 3 open shelves and entry 4
     * opens checkout.
     */
    private int listIndex;
    Image moreMarker;
    String message = "";
    public static String lastNickname = "";
    /**
     * Money available, taken from the intro CodeDisplay's code. Payment compares the total against
     * it without deducting anything.
     */
    private int budget;
    /**
     * Item shown on the current shelf. enterSlot resets it to 0, and left/right wrap it around its
     * itemIds row.
     */
    private int itemIndex;
    private String[] categoryNames;
    private int score = 0;
    /**
     * True while the pattern picker is open in the fitting room. The fire key then applies
     * colorIndex instead of opening a dialog.
     */
    boolean pickingColor;
    /**
     * Pattern under the picker cursor, wrapped to 0..7. Only reset clears it, so the picker
     * reopens on the last pattern viewed.
     */
    int colorIndex;
    /**
     * Tone data handed to the Sound constructor in FORMAT_TONE; playSound replays it.
     */
    byte[] soundData = new byte[] {2, 74, 58, 64, 4, 0, 103, 26, -126, 108, 52, -61, -116, 73, 114, 23, 98, 9, -80, -45, 14, 49, 37, 72, 85, -120, 38, -61, 76, 56, -60, -104, 33, -122, 32, -101, 13, 48, -29, 18, 92, -123, -40, -126, 108, 52, -61, -116, 73, 82, 21, 97, -122, 32, -29, 18, 77, -123, -48, 77, -123, 88, -125, 108, 38, -61, 76, 73, 36, -109, 64, 0};
    /**
     * For shelves 0 and 1, the entry of the rack's sprite set that the assistant stands by for
     * each itemIndex. paint passes it as pose to findSpritePos.
     */
    byte[][] frameOrder = new byte[][] {{15, 11, 12, 13, 14, 9, 10}, {10, 9, 15, 14, 13, 12, 11}};
    
    /**
     * Resources indexed by the image field of spriteDefs. Entries 0 and 1 are loaded once when the
     * shop opens and survive loadSlotImages; the rest are loaded per slot.
     */
    private String[] imagePaths = new String[] {"/maps.png", "/mobjs.png", "/c3.png", "/c1.png", "/c2.png", "/c0.png", "/b0.png", "/b1.png", "/b2.png", "/b3.PNG", "/b4.png", "/s.png", "/t0.png", "/t1.png", "/t2.png", "/t3.png", "/t4.png", "/t5.png", "/t6.png", "/w0.png", "/w1.png", "/w2.png", "/w3.png", "/w4.png", "/w5.png", "/w6.png", "/bk3.png", "/f0.png", "/arrow.png", "/bk5.png", "/tou.png", "/nu1.png"};
    /**
     * Loaded images, with null where an image is not loaded or failed to load. Most draw paths
     * skip a null entry.
     */
    Image[] images = new Image[imagePaths.length];
    /**
     * Image indices to load for each slot 0..6. Row 4, the fitting room, starts with placeholders.
     * handleAction rewrites its first four entries with the image of the item worn in each slot,
     * so enterSlot(4) loads exactly those.
     */
    private byte[][] imageIndices = new byte[][] {{11,19,20,21,22,23,24,25},{11,12,13,14,15,16,17,18},{11,6,7,8,9,10},{11,2,3,4,5},{28,28,28,28,11,27,28},{11,26},{29,30}};
    
    /**
     * Item index currently chosen or tried on in each slot, -1 for none. paint and calculateScore
     * read it, and payment sums its prices.
     */
    public byte[] selectedItems = new byte[4];
    
    MessageBox dialog;
    /**
     * Hint queued on the first shelf entered. The empty entries for slots 4 to 6 mean no hint is
     * shown there.
     */
    String[] introTexts = new String[]{"您好,这里都是最新款式的上衣,请按左右方向键挑选,选中衣服按数字5可以叫我过来,按方向键下可以回大厅.",
    		"您好,这里都是最新款式的裤子和裙子,请按左右方向键挑选,选中衣服按数字5可以叫我过来,按方向键下可以回大厅.",
    		"您好,这里都是最新款式的皮包,请按左右方向键挑选,选中衣服按数字5可以叫我过来,按方向键下可以回大厅.",
    		"您好,这里都是最新款式的帽子,请按左右方向键挑选,选中衣服按数字5可以叫我过来,按方向键下可以回大厅.",
    		"","",""};
    /**
     * The picker and menu sprite shows one of four 20-pixel-wide frames of images[11]. The frame
     * is chosen at random and held for shakeLimit frames, which is 5 to 24.
     */
    byte shakeOffset;
    byte shakeTimer;
    byte shakeLimit;
    /**
     * Tile map of 5 rows by 25 columns. Each cell packs a floor type in bits 0..7 and an object
     * type in bits 8..15, read with the shifts layout[1]/layout[2] and the masks
     * bitMasks[0]/bitMasks[1]. For 2305: 2305 & 255 = 1 is floor 1, and 2305 >> 8 = 9 is object 9,
     * drawn from spriteFrames[8].
     */
    int[][] mapData = new int[][] 
       {
    		{2305,257,1,1,1,1,1,1,1,1,2305,1,1,1,1,2305,1,1,1,1,3,3,3,3,3},
            {1,1,513,1,1,2817,1,513,1,1,1,1,513,1,1,1,1,513,1,1,3,2563,3,3,3},
            {1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,3,3,3,3,3},
            {2,2,770,2,2,2,2,770,2,2,2,2,770,2,2,2,2,770,2,2,4,4,1028,4,4},
            {258,2,1282,2,2,3074,2,3330,2,2,2,2,1794,2,2,2,2,1538,2,2050,260,4,3588,4,4}
       };
	/**
	 * Grid geometry, read by index. [0] is a row-stagger mode; only 5 staggers, so with 0 it never
	 * applies. [1] and [2] are the floor and object shifts, [6]/[7] the x/y step per column,
	 * [8]/[9] the y/x step per row, and [10]/[11] the cell width and height. With these values a
	 * cell is 26×26, and cell (c, r) centres at (26c+13, 26r+13).
	 */
	byte[] layout = new byte[] {0,0,8,16,24,32,26,0,26,0,26,26};
	int[] bitMasks = new int[] {255, 255, 255, 255,0};
    
    /**
     * Floor sprite lookup. drawBackground doubles floor type t and draws tileIds[2t-2], so floor 1
     * gives sprite 1, 2 gives 2, 3 gives 0 and 4 gives 3. The odd positions are never read.
     */
    short[] tileIds = new short[] {1, 0, 2, 0, 0, 0, 3, 0};
    //{图片, 源x, 源y, 宽, 高}
    short[][] spriteDefs = new short[][] {
    		{0,52,0,26,26},{0,0,0,26,26},{0,26,0,26,26},{0,78,0,26,26},
    		{11,0,0,20,32},{12,0,0,26,28},{13,0,0,29,45},{14,0,0,23,38},
    		{15,0,0,23,26},{16,0,0,33,30},{17,0,0,30,22},{18,0,0,29,28},
    		{12,26,0,26,28},{13,29,0,29,45},{14,23,0,23,38},{15,23,0,23,26},
    		{16,33,0,33,30},{17,30,0,30,22},{18,29,0,29,28},
    		{19,0,0,20,29},{20,0,0,30,28},{21,0,0,24,31},
    		{22,0,0,27,30},{23,0,0,39,28},{24,0,0,27,36},{25,0,0,24,28},
    		{19,20,0,20,29},{20,30,0,30,28},{21,24,0,24,31},
    		{22,27,0,27,30},{23,39,0,39,28},{24,27,0,27,36},{25,24,0,24,28},
    		{1,55,48,13,40},{1,233,0,13,35},{1,0,0,19,49},{1,19,0,67,38},{1,98,0,10,10},{1,19,38,26,7},{1,0,88,26,7},{1,78,44,26,7},{1,108,0,43,106},{1,69,73,11,15},{1,93,0,5,44},{1,86,0,5,44},
    		{1,45,38,12,4},{1,44,49,11,38},{1,11,49,11,38},{1,0,49,11,38},{1,22,49,11,38},{1,33,49,11,38},{1,57,38,12,4},
    		{2,0,0,33,17},{5,0,0,39,21},{4,0,0,37,25},{3,0,0,33,19},{6,0,0,21,31},{7,0,0,20,24},{8,0,0,20,22},{9,0,0,18,19},{10,0,0,22,30},
    		{1,151,0,25,55},{1,68,51,18,22},{1,86,51,21,29},{1,151,55,11,33},{1,222,0,11,33},{1,222,33,12,33},{1,222,66,11,33},{1,162,55,14,33},{1,176,3,46,103},
    		{30,0,0,11,13},{30,11,0,13,13},{30,24,0,11,13},{30,35,0,13,13},
    		{1,0,91,15,15},
        };
    /**
     * Map extent in pixels: 25 columns and 5 rows of 26. updateCamera keeps the view's right and
     * bottom edges within them.
     */
    protected short maxScrollX = 650;
    protected short maxScrollY = 130;
    /**
     * Each entry is {text parts, option labels}. Entries 0 to 3 are price templates that
     * showSlotDialog splices with the unit and price. Entries 4 to 8 are the fitting room,
     * payment, style/pattern, shortfall and returns prompts; their numbers match the dialogId that
     * handleAction switches on, except the returns prompt, which is shown with id 99.
     */
    public String[][][] dialogTexts = new String[][][] {
    	{{"看上这","了?真有眼光,这是最新款,只要","元\n"},{"试穿","我再看看"}},
    	{{"这","今年很流行噢，只卖","元,要不要试试\n"},{"试穿","我再看看"}},
    	{{"这","很便宜的,只要","元,喜欢可以试试\n"},{"试穿","我再看看"}},
    	{{"这","是本季的主推款式,","元,要不要试试?\n"},{"试穿","我再看看"}},
    	{{"您觉得这个怎么样?","还有其它颜色可以选"},{"买","换其他的","不买"}},
    	{{"确认去付款吗？"},{"是","再挑一下"}},
    	{{"您是换其他的款式还是换花色?"},{"换款式","换花色"}},
    	{{"    对不起,您带的钱不够,请重新挑选您的衣服"}},
    	{{"您有什么需要帮忙的吗？"},{"退","换","没事"}}};
    /**
     * Visible cell range set by updateCamera, with start inclusive and end exclusive. The draw
     * loops and findSpritePos walk it.
     */
    protected short colStart, rowStart, colEnd, rowEnd;
    /**
     * Object sprite sets, indexed by object type minus one. Each holds one array of triples
     * {sprite index, dx, dy}, placed relative to the cell centre.
     */
    short[][][] spriteFrames = new short[][][] {
    		{{35, 0, -45}},
    		{{36, 1, -4, 37, 32, -31, 37, -29, -31, 37, 0, -31}},
    		{{38, 52, -10, 38, 0, -10, 38, -26, -10, 38, -52, -10, 38, 26, -10}},
    		{{39, -52, -10, 40, 26, -10, 40, -52, -10, 40, 0, -10, 40, -26, -10, 41, 42, -25, 42, 24, -88, 42, -40, -88}},
    		{{43, -40, -30, 44, 49, -30, 45, 41, -50, 45, -31, -50, 45, -19, -50, 45, -7, -50, 45, 5, -50, 45, 17, -50, 45, 29, -50, 46, 29, -32, 47, 41, -32, 48, -19, -32, 47, -7, -32, 49, 5, -32, 50, 17, -32, 48, -31, -32}},
    		{{51, 53, -44, 51, 41, -44, 51, -18, -44, 51, -54, -44, 51, 5, -44, 51, -7, -44, 51, 29, -44, 51, 17, -44, 51, -30, -44, 51, -42, -44, 52, -48, -50, 53, -13, -50, 54, 15, -46, 55, 47, -47}},
    		{{51, 53, -55, 51, 41, -55, 51, -18, -55, 51, -54, -55, 51, 5, -55, 51, -7, -55, 51, 29, -55, 51, 17, -55, 51, -30, -55, 51, -42, -55, 56, -46, -41, 57, -22, -43, 58, -1, -44, 59, 22, -46, 60, 44, -41}},
    		{{61, -3, -9}}, {{62, 0, 9}}, {{63, -11, -12, 62, 0, 5}}, {{63, -4, -12}}, {{61, -3, -36}},
    		{{43, -40, -30, 44, 49, -30, 45, 41, -50, 45, -31, -50, 45, -19, -50, 45, -7, -50, 45, 5, -50, 45, 17, -50, 45, 29, -50, 64, -20, -33, 65, -32, -33, 66, 41, -33, 67, 28, -33, 66, 17, -33, 65, 4, -33, 68, -6, -33}},
    		{{69, 0, -39}}};
    /**
     * mapColumns must match the row length of mapData. drawObjects clamps to it, and
     * computeCellCenter uses it in the y term.
     */
    protected short marginX = 5, mapColumns = 25;
    /**
     * Price of each item per category, filled by reset. Rows have room for 7 items, more than the
     * bag and hat shelves use.
     */
    int[][] prices;
    /**
     * {min, max} per category. reset draws each price from min up to max-1.
     */
    int[][] priceRange;
    /**
     * Scratch output of computeCellCenter, overwritten by every caller.
     */
    protected short[] cellCenter = new short[] {0, 0};
    /**
     * Offset added to map pixel coordinates to get screen coordinates. updateCamera keeps it at or
     * below the viewport's left/top, so the map never slides past its origin.
     */
    protected short cameraX = -1, cameraY = -1;
    /**
     * Bounds of the view in screen pixels: {left, top, right, bottom}.
     */
    short[] viewport = new short[] {0, 0, (short) DressUpCanvas.screenWidth, (short) DressUpCanvas.screenHeight};
    private Sound sound;
    public Font font;
    /**
     * Assumed width per character for the menu underline. The underline uses this value and does
     * not measure the font.
     */
    public static final int charWidth = 12;
    /**
     * Current CodeDisplay for the intro or the end screen; null while in the shop.
     */
    private CodeDisplay screen;
    boolean blinkOn;
    /**
     * update advances the blink only while this is true; reset sets it.
     */
    boolean active;

    /**
     * Builds the tables that reset later refills. dialog and screen exist only after reset.
     */
    public ClothingShop(Font font) throws Exception {
        // Camera target used by reset. Only x is set, to half a screen width; y stays 0.
        cursor = new int[2];
        random = new Random();
        // Price bands per category; for example, tops cost 1000 to 2999 and hats 400 to 599.
        priceRange = new int[][] {{1000, 3000}, {500, 1000}, {1000, 3000}, {400, 600}};
        prices = new int[4][7];
        categoryNames = new String[] {"上衣", "裤裙", "皮包", "帽子", "去约会"};
        // These x values sit near the centres of map columns 2, 7 and so on. For example, column 2
        // centres at 26·2+13 = 65.
        slotX = new int[] {64,192,325,454,586,720};
        unitNames = new String[] {"件","件","个","顶"};
        this.font = font;
        // Created once here; playSound reuses it every frame.
        sound = new Sound(soundData, Sound.FORMAT_TONE);

    }

	void setPendingKey(int key) {
		pendingKey = key;
	}

	/**
	 * Scores the finished outfit. It returns 1 when no top or no
	 * bottom is chosen. Otherwise the style combinations add at most 700 and the top/bottom
	 * pattern pairing adds 50 to 200, so the result is at most 900. Paint divides it by 250 to
	 * pick one of four faces, so any new bonus must keep the total below 1000.
	 */
	int calculateScore() {
		int total = 0;
		// A missing top or bottom scores 1, which still maps to the first face in paint.
		for(int i = 0; i < 2; i++) {
			if(selectedItems[i] == -1) {
				return 1;
			}
		}
		// Two style tables. The first applies when bottom 1 or bag 2 is chosen, the second
		// otherwise, and each adds at most 700. Example: bottom 1 with top 3 and hat 1 gives 500 +
		// 200 = 700.
		if(selectedItems[1] == 1 || selectedItems[2] == 2) {
			if(selectedItems[0] == 3 || selectedItems[0] == 4)
				total += 500;
			else
				total += 100;
			if(selectedItems[3] == 1 || selectedItems[3] == 3)
				total += 200;
		}
		else {
			if(selectedItems[3] == 0 || selectedItems[3] == 2)
				total += 200;
			if(selectedItems[0] == 2 || selectedItems[0] == 5) {
				if(selectedItems[1] == 4)
					total += 100;
				else
					total += 400;
			}
			if(selectedItems[0] == 0 || selectedItems[0] == 6) {
				if(selectedItems[1] == 0 || selectedItems[2] == 6)
					total += 500;
				else
					total += 100;
			}
		}
		// Pattern pairing. A matching pattern adds 200 for pattern 1, 50 for 3, 4, 6 or 7, and
		// nothing for the others. Different patterns add 0, 100 or 200 for the listed pairs and 50
		// for any other; for example, top 4 with bottom 7 adds 100.
		if(chosenColors[0] == chosenColors[1]) {
			if(chosenColors[0] == 3 || chosenColors[0] == 4 || chosenColors[0] == 6 || chosenColors[0] == 7)
				total+=50;
			else if(chosenColors[0] == 1)
				total+=200;
		}
		else {
			if((chosenColors[0] == 4 && chosenColors[1] == 5) || (chosenColors[0] == 5 && chosenColors[1] == 4) || (chosenColors[0] == 0 && chosenColors[1] == 5) || (chosenColors[0] == 5 && chosenColors[1] == 0)) {
				//这几种搭配不加分
			}
			else if((chosenColors[0] == 4 && chosenColors[1] == 7) || (chosenColors[0] == 7 && chosenColors[1] == 4))
				total+=100;
			else if((chosenColors[0] == 1 && chosenColors[1] == 7) || (chosenColors[0] == 7 && chosenColors[1] == 1))
				total+=200;
			else
				total+=50;
		}
		
		return total;
	}
	/**
	 * Switches to a slot: reloads that slot's images, scrolls the camera to its shelf, resets
	 * itemIndex and queues the one-time shelf hint. Re-entering a shelf where an item is already
	 * bought opens the returns prompt with id 99.
	 */
	void enterSlot(int slot) {
		currentSlot = slot;
		loadSlotImages();
		if(slot != 6)
			updateCamera(slotX[slot], 0, false, false);
		itemIndex = 0;
		//写入槽位对话
		if(!DressUpCanvas.shelfHintShown && introTexts[currentSlot].length() > 0) {
			dialog.queueMessage(introTexts[currentSlot]);
			DressUpCanvas.shelfHintShown = true;
		}
		
		//已买过的物品询问是否退换
		if(currentSlot < 4 && savedSelected[currentSlot] > -1) {
			dialog.show(dialogTexts[8][0][0], dialogTexts[8][1], 99);
		}
			
	}
    
	/**
	 * Applies option choice (0-based, -1 for none) of the dialog identified by dialog.dialogId.
	 * selectedIndex is cleared first so that a stale value is not reused when update next passes
	 * it in.
	 */
	void handleAction(int choice) {
		dialog.selectedIndex = -1;
		//按对话框选中的选项处理
        action: switch(choice) {
        // No option chosen. Only id 7, set after a purchase, acts here by returning to the menu.
        case -1:
        	  switch(dialog.dialogId) {
        		case 7:
        			enterSlot(5);
        			break;
        	  }
        	break;
        // First option. Ids 0 to 3 fall through to the try-on code after the inner switch; every
        // other id leaves the outer switch with break action.
        case 0:
        	  switch(dialog.dialogId) {
        	  case 0:
        	  case 1:
        		  // Tops and bottoms start with the item's default pattern from the fourth field
        		  // of itemData; bags and hats have no pattern.
        		  chosenColors[currentSlot] = itemData[currentSlot][itemIndex][3];
        		  break;
        	  case 2:
        	  case 3:
        		  break;
        	  case 4:
        		  dialog.queueMessage("您的物品已经帮您包好了,请拿好");
        		  savedSelected[activeSlot] = selectedItems[activeSlot];
        		  if(activeSlot < 2)
        			  savedColors[activeSlot] = chosenColors[activeSlot];
        		  // Buying leaves a plain message open. Once it closes, update calls handleAction
        		  // again; with choice -1 and id 7 that returns to the menu.
        		  needsUpdate = true;
        		  dialog.dialogId = 7;
        		  break action;
        	  case 5://确认付款
        		// Sums the price of every chosen slot; for example, a top at 1500 plus a hat at
        		// 450 gives 1950. Over budget, the shortfall message is queued and the screen
        		// stays; otherwise the result screen (slot 6) opens.
        		int totalPrice = 0;
      		  	for(int i = 0; i < selectedItems.length; i++) {
	      		  if(selectedItems[i] >= 0) {
	      			  totalPrice += prices[i][selectedItems[i]];
	      		  }
      		  	}
      		  	if(totalPrice > budget) {
      		  		dialog.queueMessage(dialogTexts[7][0][0]);
      		  		break action;
      		  	}
      		  	enterSlot(6);
      		  	break action;
        	  case 6:
        		  // Another style: the item tried on goes back, as when not buying.
        		  selectedItems[activeSlot] = savedSelected[activeSlot];
        		  chosenColors[activeSlot] = savedColors[activeSlot];
        		  // Only an earlier purchase has an image to restore into the fitting-room load
        		  // list.
        		  if(savedSelected[activeSlot] > -1)
        			  imageIndices[4][activeSlot] = (byte) spriteDefs[itemData[activeSlot][savedSelected[activeSlot]][2]][0];
        		  enterSlot(activeSlot);
        		  dialog.hide();
        		  break action;
        	  // Returns prompt, first option. Both the chosen and the bought entries are cleared,
        	  // so paint, payment and scoring treat the slot as empty.
        	  case 99:
        		  savedSelected[currentSlot] = -1;
        		  selectedItems[currentSlot] = -1;
        		  dialog.queueMessage("您的物品已经退掉了,请继续选购");
        		  break action;
        	  default:
        		  break action;
        	  }
        	  //试穿:记下选中的物品并进入试衣间
        	  activeSlot = (byte) currentSlot;
        	  selectedItems[currentSlot] = (byte) itemIndex;
        	  // The worn item's image index replaces this slot's placeholder in the fitting-room
        	  // list, so enterSlot(4) loads it.
        	  imageIndices[4][currentSlot] = (byte) spriteDefs[itemData[currentSlot][itemIndex][2]][0];
        	  enterSlot(4);
        	break;
        // Second option. In the fitting room, tops and bottoms ask about style or pattern next,
        // while other slots undo the try-on and return to the shelf. At checkout it goes back to
        // the menu, and for id 6 it opens the pattern picker.
        case 1:
        	  switch(dialog.dialogId) {
        	  case 4:
        		  if(activeSlot < 2) {
        			  dialog.show(dialogTexts[6][0][0], dialogTexts[6][1], 6);
        		  }
        		  else {
        			  selectedItems[activeSlot] = savedSelected[activeSlot];
        			  if(savedSelected[activeSlot] > -1)
        				  imageIndices[4][activeSlot] = (byte) spriteDefs[itemData[activeSlot][savedSelected[activeSlot]][2]][0];
        			  enterSlot(activeSlot);
            		  dialog.hide();
        		  }
        		  break;
        	  case 5:
        		  enterSlot(5);
        		  break;
        	  case 6:
        		  pickingColor = true;
        		  break;
        	  }
        	break;
        // Third option. Undoing a try-on restores the bought item and its pattern and returns to
        // the menu; the returns prompt's third option simply returns too.
        case 2:
        	  switch(dialog.dialogId) {
        	  case 4:
        		  selectedItems[activeSlot] = savedSelected[activeSlot];
        		  if(activeSlot < 2)
        			  chosenColors[activeSlot] = savedColors[activeSlot];
        		  if(savedSelected[activeSlot] > -1)
        			  imageIndices[4][activeSlot] = (byte) spriteDefs[itemData[activeSlot][savedSelected[activeSlot]][2]][0];
        		  enterSlot(5);
        		  break;
        	  case 99:
        		  enterSlot(5);
        		  break;
        	  }
        	break;
        }
    }

    /**
     * Acts on the fire key. On a shelf it shows one of four random price texts, while the options
     * and dialogId follow the slot. In the fitting room it asks to pay at checkout, or offers
     * buy/change/leave otherwise. On the menu it enters the selected entry.
     */
    void showSlotDialog()
    {
    	switch (currentSlot)
        {
            case 0:
            case 1:
            case 2:
            case 3:
            		// tail is 0..3 from a non-negative random value; for example, 9 % 4 = 1 picks
            		// the second template.
            		int tail = Math.abs(random.nextInt()) % 4;
            		dialog.show(dialogTexts[tail][0][0] + unitNames[currentSlot] + dialogTexts[tail][0][1] + prices[currentSlot][itemIndex] + dialogTexts[tail][0][2], dialogTexts[currentSlot][1], currentSlot);
            break;
            case 4:
            	if(activeSlot == 5) {
            		dialog.show(dialogTexts[5][0][0], dialogTexts[5][1], 5);
            	}
            	else {
            		if(activeSlot < 2) {
            			// Only tops and bottoms mention other patterns, since only they can change
            			// one.
            			dialog.show(dialogTexts[currentSlot][0][0] + dialogTexts[currentSlot][0][1], dialogTexts[currentSlot][1], currentSlot);
            		}
            		else
            			dialog.show(dialogTexts[currentSlot][0][0], dialogTexts[currentSlot][1], currentSlot);
            	}
            break;
            case 5:
            	if(listIndex < 4)
            		enterSlot(listIndex);
            	else {
            		// Entry 4 opens the fitting room in checkout mode. activeSlot is set after
            		// enterSlot, which does not read it.
            		enterSlot(4);
            		activeSlot = 5;
            	}
            break;
        }
    }

    /**
     * Keys as used here: 0 and 1 move a menu row by columnCount, and 1 also leaves a shelf for the
     * menu. 2 and 3 step through items, menu entries or patterns, and 4 confirms. Scene 2 ignores
     * keys.
     */
    void handleKey(int key) {
    	if(dialog.visible) {
    		dialog.handleKey(key);
    		return;
    	}
    	switch(scene) {
    	case 0:
    		// Any key starts the intro CodeDisplay.
    		screen.start();
    		break;
    	case 1:
    		switch(key) {
    		case 0:
    			if(currentSlot == 5) {
    				listIndex -= columnCount;
    				if(listIndex < 0)
    					listIndex = 0;
    			}
    			break;
    		case 1:
    			if(currentSlot == 5) {
    				listIndex += columnCount;
    				// Clamps at the last entry rather than wrapping; for example, 3 plus 2 gives
    				// 5, clamped to 4.
    				if(listIndex > categoryNames.length - 1)
    					listIndex = categoryNames.length - 1;
    			}
    			else if (currentSlot < 4)
    				enterSlot(5);
    			break;
    		case 2:
    			if(currentSlot < 4) {
    				// Wraps at both ends; for example, on the 7-item top shelf, going left from 0
    				// gives 6.
    				itemIndex--;
    				if(itemIndex < 0)
    					itemIndex = itemIds[currentSlot].length - 1;
    			}
    			else if(currentSlot == 5) {
    				listIndex--;
    				if(listIndex < 0)
    					listIndex = 0;
    			}
    			else {
    				// In the fitting room and on the result screen, left/right cycle the pattern
    				// cursor through 8 patterns even while the picker is closed.
    				colorIndex--;
    				if(colorIndex < 0)
    					colorIndex = 7;
    			}
    			break;
    		case 3:
    			if(currentSlot < 4) {
    				itemIndex++;
    				if(itemIndex > itemIds[currentSlot].length - 1)
    					itemIndex = 0;
    			}
    			else if(currentSlot == 5) {
    				listIndex++;
    				if(listIndex > categoryNames.length - 1)
    					listIndex = categoryNames.length - 1;
    			}
    			else {
    				colorIndex++;
    				if(colorIndex > 7)
    					colorIndex = 0;
    			}
    			break;
    		case 4:
    				if(pickingColor) {
    					// activeSlot is 0 or 1 here, because the picker only opens from the
    					// style/pattern prompt, which is shown for those slots alone.
    					chosenColors[activeSlot] = (byte) colorIndex;
    					pickingColor = false;
    				}
    				else
    					showSlotDialog();
    			break;
    		}
    		break;
    	}
    }

    /**
     * Sprite 74 is placed so that its right and bottom edges touch the screen corner. It shows
     * only on shelves and in the fitting room, when no picker or dialog covers it.
     */
    void drawBlinkIcon(Graphics g) {
        if(blinkOn && currentSlot != 5 && currentSlot != 6 && !pickingColor && !dialog.visible)
            drawSprite(g, 74, DressUpCanvas.screenWidth - (spriteDefs[74][3] >> 1), DressUpCanvas.screenHeight - (spriteDefs[74][4] >> 1), null);
    }

    /**
     * Draws the centred 60×80 pattern picker: a five-layer frame, the animated sprite at its
     * top-left corner, a 20×27 window onto pattern colorIndex of images[27], and an arrow on each
     * side.
     */
    void drawColorPicker(Graphics g) {
    	g.setClip(0, 0, DressUpCanvas.screenWidth, DressUpCanvas.screenHeight);
		int w = 60;
		int h = 80;
		int x = (DressUpCanvas.screenWidth - w) >> 1;
		int y = (DressUpCanvas.screenHeight - h) >> 1;
        int[] colorBorders = {0x00EE5011, 0x00FFEF66, 0x00EE5011, 0x00FFC299, 0x00FFFACC};
        int[] colorBorders2 = {0, 1, 1, 1, 2};
        int w2 = w;
        int h2 = h;
        // The layers are inset by 0, 1, 1, 1 and 2, so the innermost fill sits 5 px inside the
        // box: 50×70 for a 60×80 box.
        for (int i = 0; i < colorBorders.length; i++) {
            g.setColor(colorBorders[i]);
            x += colorBorders2[i];
            y += colorBorders2[i];
            w2 -= (colorBorders2[i] << 1);
            h2 -= (colorBorders2[i] << 1);
            g.fillRect(x, y, w2, h2);
        }
		
		// Clips to one 20×32 frame (the size of spriteDefs[4]) and shifts images[11] left by
		// shakeOffset frames, so only that frame shows.
		g.setClip(((DressUpCanvas.screenWidth - w) >> 1) + 2 - (spriteDefs[4][3] >> 1), y - (spriteDefs[4][4] >> 1), spriteDefs[4][3], spriteDefs[4][4]);
		if(images[11] != null) {
			g.drawImage(images[11], ((DressUpCanvas.screenWidth - w) >> 1) + 2 - (spriteDefs[4][3] >> 1) - spriteDefs[4][3] * shakeOffset, y, Graphics.LEFT | Graphics.VCENTER);
			shakeTimer++;
            if (shakeTimer > shakeLimit) {
                shakeOffset = (byte) (Math.abs(random.nextInt()) % 4);
                shakeTimer = 0;
                shakeLimit = (byte) (Math.abs(random.nextInt()) % 20 + 5);
            }
		}
		g.setClip(0, 0, DressUpCanvas.screenWidth, DressUpCanvas.screenHeight);
		
		// The window's x offset of colorIndex·20 into the strip matches tileSizes; for example,
		// pattern 3 shows pixels 60..79.
		g.setClip((DressUpCanvas.screenWidth >> 1) - 10, (DressUpCanvas.screenHeight >> 1) - 13, 20, 27);
		g.drawImage(images[27], (DressUpCanvas.screenWidth >> 1) - 10 - colorIndex * 20,DressUpCanvas.screenHeight >> 1, Graphics.LEFT | Graphics.VCENTER);
		g.setClip((DressUpCanvas.screenWidth >> 1) - 18, (DressUpCanvas.screenHeight >> 1) - 4, 6, 9);
		g.drawImage(images[28], (DressUpCanvas.screenWidth >> 1) - 18,DressUpCanvas.screenHeight >> 1, Graphics.LEFT | Graphics.VCENTER);
		g.setClip((DressUpCanvas.screenWidth >> 1) + 12, (DressUpCanvas.screenHeight >> 1) - 4, 6, 9);
		g.drawImage(images[28], (DressUpCanvas.screenWidth >> 1) + 12 - 6,DressUpCanvas.screenHeight >> 1, Graphics.LEFT | Graphics.VCENTER);
    }

	/**
	 * Draws triples from one array of a sprite set: all of them when id < 0, otherwise only triple
	 * id. set wraps modulo the number of arrays.
	 */
	void drawSpriteSet(Graphics g, short[][] spriteSet, int x, int y, int set, int id, short[] clip) {
        short[] sprites = spriteSet[set % spriteSet.length];
        if (id < 0) {
            for (int i = 0; i < sprites.length; i += 3) {
                drawSprite(g, sprites[i], x + sprites[i + 1], y + sprites[i + 2], clip);
            }
        } else {
            id *= 3;
            drawSprite(g, sprites[id], x + sprites[id + 1], y + sprites[id + 2], clip);
        }
    }
    /**
     * Clears to black, then draws the current scene. The message box and blink icon are drawn last
     * so they lie on top.
     */
    void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, DressUpCanvas.screenWidth, DressUpCanvas.screenHeight);
        g.setColor(16777215);
        switch(scene) {
        case 0:
        	screen.paint(g);
        	break;
        case 1:
        	switch (currentSlot)
            {
            	case 6: {
            		g.setClip(0, 0, DressUpCanvas.screenWidth, DressUpCanvas.screenHeight);
            		g.setColor(0);
            		g.fillRect(0, 0, DressUpCanvas.screenWidth, DressUpCanvas.screenHeight);
            		if(images[29] != null)
            		g.drawImage(images[29], DressUpCanvas.screenWidth >> 1, DressUpCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);//背景图
            		int[] faceP = new int[] {74, 49};
            		// score is recomputed every frame. It ranges from 0 to 900, so index is 0..3;
            		// for example, 700 / 250 = 2.
            		score = calculateScore();
            		//每250一个表情分档
            		int index = score / 250;
            		drawSprite(g, 70 + index, faceP[0], faceP[1], null);
            		int[] captionPos = new int[] {86, 51};
            		g.setClip(0, 0, DressUpCanvas.screenWidth, DressUpCanvas.screenHeight);
        			g.setColor(0);
            		g.drawString(new String[] {"-_-b", "..........", "^_^", "@#$%"}[index], captionPos[0], captionPos[1], Graphics.LEFT | Graphics.TOP);
            		break;
            	}
            	case 5:
            		//商店首页
            		g.setClip(0, 0, DressUpCanvas.screenWidth, DressUpCanvas.screenHeight);
            		g.drawImage(images[26], 0, 0, Graphics.LEFT | Graphics.TOP);
            		
            		drawShopMenu(g);
            		break;
                case 0:
                case 1: {
                	drawBackground(g);
                	drawObjects(g);
            		short[] npcPos = new short[2];
            		int[] frameToDraw = new int[] {4,12};
            		// The assistant stands by the rack entry of the item shown. If the rack object
            		// is out of view, findSpritePos leaves npcPos at (0, 0).
            		findSpritePos(frameToDraw[currentSlot], frameOrder[currentSlot][itemIndex], npcPos);
                    drawSprite(g, 33 + currentSlot, npcPos[0], npcPos[1], null);//npc
                    drawSprite(g, itemIds[currentSlot][itemIndex], DressUpCanvas.screenWidth >> 1, (DressUpCanvas.screenHeight >> 1) - 20, null);
                    break;
                }
                case 2:
                case 3:
                	drawBackground(g);
                    drawObjects(g);
                    drawSprite(g, itemIds[currentSlot][itemIndex], DressUpCanvas.screenWidth >> 1, (DressUpCanvas.screenHeight >> 1) - 20, null);
                	break;
                case 4: {
                	drawBackground(g);
                    drawObjects(g);
                    byte[] toBuySlots;
                    byte[] toBuyColors;
                    // Checkout mode shows what was bought rather than what is being tried on.
                    if(this.activeSlot == 5) {
                    	toBuySlots = savedSelected;
                    	toBuyColors = savedColors;
                    }
                    else {
	                    toBuyColors = chosenColors;
	                    toBuySlots = selectedItems;
                    }
	                //绘制q版人物衣服
                    int x2 = -2;
                    int y2 = 1;
                    g.translate(x2, y2);
                    // Slots are drawn hat, bag, bottom, top, so later ones cover earlier ones. In
                    // each slot the pattern tiles are filled first inside the item's rectangle,
                    // and the item image is drawn over them.
                    for(int j = toBuySlots.length - 1; j >= 0; j--) {
                    	if(toBuySlots[j] < 0)
                    		continue;
	                    byte type = itemData[j][toBuySlots[j]][2];
	                    byte xx = itemData[j][toBuySlots[j]][0];
	                    short ww = spriteDefs[type][3];
	                    byte yy = itemData[j][toBuySlots[j]][1];
	                    short hh = spriteDefs[type][4];
	                    if(images[spriteDefs[type][0]] != null) {
		                    // toBuyColors has two entries, so only the top and bottom get a
		                    // pattern.
		                    if(j < toBuyColors.length)
		                    	drawTiledImage(toBuyColors[j], xx, yy, ww, hh, g);
	                    	g.setClip(xx, yy, ww, hh);
	                    	g.drawImage(images[spriteDefs[type][0]], xx - spriteDefs[type][1], yy - spriteDefs[type][2], Graphics.LEFT | Graphics.TOP);
	                    }
	                }
                    //包在最前绘制
                    for(int j = 2; j < 3; j++) {
                    	if(toBuySlots[j] < 0)
                    		continue;
	                    byte type = itemData[j][toBuySlots[j]][2];
	                    byte xx = itemData[j][toBuySlots[j]][0];
	                    short ww = spriteDefs[type][3];
	                    byte yy = itemData[j][toBuySlots[j]][1];
	                    short hh = spriteDefs[type][4];
	                    if(images[spriteDefs[type][0]] != null) {
	                    	if(j < toBuyColors.length)
	                    		drawTiledImage(toBuyColors[j], xx, yy, ww, hh, g);
	                    	g.setClip(xx, yy, ww, hh);
	                    	g.drawImage(images[spriteDefs[type][0]], xx - spriteDefs[type][1], yy - spriteDefs[type][2], Graphics.LEFT | Graphics.TOP);
	                	}
                    }
                    g.translate(-1 * x2, -1 * y2);
                    if(pickingColor) {
    				    drawColorPicker(g);
    			    }
                    break;
                }
            }
        	// The result screen omits the budget box.
        	if(currentSlot != 6)
        		drawBudget(g);
        	break;
        case 2:
        	screen.paint(g);
        	break;
        }
        
        if(dialog.visible) {
        	dialog.paint(g);
        }
        drawBlinkIcon(g);
    }

    /**
     * Draws spriteDefs[idx] centred on (x, y). The clip is set to the sprite's rectangle, narrowed
     * by clipR given as {left, top, right, bottom}, and the whole sheet is drawn offset by the
     * source x/y so only the wanted region shows. For example, sprite 4 (20×32) at (64, 80) clips
     * to (54, 64, 20, 32). A bad index or unloaded image draws nothing, and the clip is reset to
     * the full screen afterwards.
     */
    void drawSprite(Graphics g, int idx, int x, int y, short[] clipR) {
    	Image img = null;
        if (idx < 0 || idx >= this.spriteDefs.length) {
            return;
        }
        short[] sprite = this.spriteDefs[idx];
		img = images[sprite[0]];
		if (img == null) {
			return;
		}
		x -= sprite[3] >> 1;
        y -= sprite[4] >> 1;
        int x2 = x;
		int y2 = y;
        int x3 = sprite[3] + x2;
        int y3 = sprite[4] + y2;
      //绘制切割区域
        if(clipR != null) {
	  		if (x2 < clipR[0]) {
	  			x2 = clipR[0];
	  		}
	  		if (y2 < clipR[1]) {
	  			y2 = clipR[1];
	  		}
	  		if (x3 > clipR[2]) {
	  			x3 = clipR[2];
	  		}
	  		if (y3 > clipR[3]) {
	  			y3 = clipR[3];
	  		}
        }
        g.setClip(x2, y2, x3 - x2, y3 - y2);
        g.drawImage(img, x - sprite[1], y - sprite[2], Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, DressUpCanvas.screenWidth, DressUpCanvas.screenHeight);
    }

    /**
     * Objects can extend beyond their cell, so three extra columns are walked on each side. Each
     * row is walked right to left, so cells further left are drawn over their right neighbours.
     */
    private void drawObjects(Graphics g) {
        //左右各多画3列
        short colLast = (short) (colEnd + 3);
        if (colLast >= mapColumns) {
            colLast = (short) (mapColumns - 1);
        }
        short colFirst = (short) (colStart - 3);
        if (colFirst < 0) {
            colFirst = 0;
        }
        // Starts at the centre of column colLast-1 in rowStart, stepping left by layout[6] per
        // column and down by layout[8] per row.
        computeCellCenter(colLast - 1, rowStart, cellCenter);
        int x2 = cellCenter[0] + cameraX;
        int y2 = cellCenter[1] + cameraY;
        for (short row = rowStart; row < rowEnd; row++) {
            int x3 = x2;
            int y3 = y2;
            if (layout[0] == 5 && row % 2 == 0) {
                x3 += layout[10] >> 1;
            }
            for (int col = colLast - 1; col >= colFirst; col--) {
                int type;
                // The object type sits in bits 8..15; 0 means no object.
                type = (mapData[row][col] >> layout[2] & bitMasks[1]);
                if (type > 0 && type <= spriteFrames.length) {
                    drawSpriteSet(g, this.spriteFrames[type - 1], x3, y3, 0, -1, null);
                }
                x3 -= layout[6];
                y3 += layout[7];
            }
            x2 += layout[9];
            y2 += layout[8];
        }
    }
    /**
     * Floor pass over exactly the visible cells, using the same walk as drawObjects.
     */
    private void drawBackground(Graphics g) {
        g.setColor(0);
        computeCellCenter(colEnd - 1, rowStart, cellCenter);
        int x2 = cellCenter[0] + cameraX;
        int y2 = cellCenter[1] + cameraY;
        for (short row = rowStart; row < rowEnd; row++) {
            int x3 = x2;
            int y3 = y2;
            if (layout[0] == 5 && row % 2 == 0) {
                x3 += layout[10] >> 1;
            }
            for (int col = colEnd - 1; col >= colStart; col--) {
                int type;
                type = (mapData[row][col] >> layout[1] & bitMasks[0]);
                // The doubled type indexes tileIds; types 1..4 draw a tile and the rest are
                // skipped.
                type *= 2;
                if (type > 0 && type <= tileIds.length) {
                    drawSprite(g, tileIds[type - 2], x3, y3, null);
                }
                x3 -= layout[6];
                y3 += layout[7];
            }
            x2 += layout[9];
            y2 += layout[8];
        }
    }
    
    /**
     * Centres the view on (x, y) in map pixels, or on the centre of cell (x, y) when relative is
     * true, clamped so the view stays within the map. Returns false and keeps the old cell range
     * when the camera did not move and forceLow is false; otherwise it recomputes the range.
     */
    boolean updateCamera(int x, int y, boolean relative, boolean forceLow) {
        if (relative) {
            computeCellCenter(x, y, cellCenter);
            x = cellCenter[0];
            y = cellCenter[1];
        }
        short ocx = cameraX;
        short ocy = cameraY;
        // For a 128 px wide view and x = 192: 64 - 192 = -128, and the right edge 128 + 128 = 256
        // is within 650, so the value is kept. With x = 600 the result is -536; since 128 + 536
        // exceeds 650, it clamps to -522.
        cameraX = (short) ((viewport[2] - viewport[0] >> 1) - x);
        if (cameraX > viewport[0]) {
            cameraX = viewport[0];
        }
        if (viewport[2] - cameraX > maxScrollX) {
            cameraX = (short) (viewport[2] - maxScrollX);
        }
        cameraY = (short) ((viewport[3] - viewport[1] >> 1) - y);
        if (cameraY > viewport[1]) {
            cameraY = viewport[1];
        }
        if (viewport[3] - cameraY > maxScrollY) {
            cameraY = (short) (viewport[3] - maxScrollY);
        }

        if (!forceLow && ocx == cameraX && ocy == cameraY) {
            return false;
        }

        // The first visible cell rounds down and the end rounds up. For example, cameraX = -128
        // with 26 px cells gives columns 4 up to 10, since (256 + 25) / 26 = 10.
        colStart = (short) ((viewport[0] - cameraX) / layout[10]);
        colEnd = (short) ((viewport[2] - cameraX + layout[10] - 1) / layout[10]);
        rowStart = (short) ((viewport[1] - cameraY) / layout[11]);
        rowEnd = (short) ((viewport[3] - cameraY + layout[11] - 1) / layout[11]);

        // Keeps the range inside the map, because a view taller or wider than the map would
        // otherwise index past it.
        if (rowEnd > mapData.length) {
            rowEnd = (short) mapData.length;
        }
        if (colEnd > mapData[rowStart].length) {
            colEnd = (short) mapData[rowStart].length;
        }

        return true;
    }

    /**
     * Shared by the price rolls, the template choice and the sprite shake.
     */
    Random random;
    private int[] cursor;

    void noOp() {
    }

    /**
     * Draws the 90×85 menu box 20 px from the top with the same five-layer frame as the picker. It
     * adds the animated corner sprite (hidden while a dialog is up), a shadowed title, and the
     * names in a grid columnCount wide.
     */
    void drawShopMenu(Graphics g) {
		//背景框
		int w = 90;
		int h = 85;
		int x = (DressUpCanvas.screenWidth - w) >> 1;
		int w2 = w;
		int h2 = h;
		int y = 20;
        int[] colorBorders = {0x00EE5011, 0x00FFEF66, 0x00EE5011, 0x00FFC299, 0x00FFFACC};
        int[] colorBorders2 = {0, 1, 1, 1, 2};
        for (int i = 0; i < colorBorders.length; i++) {
            g.setColor(colorBorders[i]);
            x += colorBorders2[i];
            y += colorBorders2[i];
            w2 -= (colorBorders2[i] << 1);
            h2 -= (colorBorders2[i] << 1);
            g.fillRect(x, y, w2, h2);
        }
		
		g.setClip(((DressUpCanvas.screenWidth - w) >> 1) + 2 - (spriteDefs[4][3] >> 1), y - (spriteDefs[4][4] >> 1), spriteDefs[4][3], spriteDefs[4][4]);
		if(images[11] != null && !dialog.visible) {
			g.drawImage(images[11], ((DressUpCanvas.screenWidth - w) >> 1) + 2 - (spriteDefs[4][3] >> 1) - spriteDefs[4][3] * shakeOffset, y, Graphics.LEFT | Graphics.VCENTER);
			shakeTimer++;
            if (shakeTimer > shakeLimit) {
                shakeOffset = (byte) (Math.abs(random.nextInt()) % 4);
                shakeTimer = 0;
                shakeLimit = (byte) (Math.abs(random.nextInt()) % 20 + 5);
            }
		}
		g.setClip(0, 0, DressUpCanvas.screenWidth, DressUpCanvas.screenHeight);
		int gapY2 = 5;
		y += gapY2;
		g.setColor(0x00ffffff);
		g.drawString("选择购物区", (DressUpCanvas.screenWidth >> 1) + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
		g.setColor(0);
		g.drawString("选择购物区", DressUpCanvas.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
		int gapY = 10;
		y += 18;
		// Rows: 5 / 2 + 1 = 3, with the index guard skipping the empty sixth cell.
		for(int i = 0; i < categoryNames.length / 2 + 1; i++) {
			for(int k = 0; k < columnCount; k++) {
				if(i * columnCount + k < categoryNames.length)
					//短名称按列左右排开
					if(categoryNames[i * columnCount + k].length() < 3) {
						int widthParam = -1;
						if(k > 0)
							widthParam = 1;
						g.translate(widthParam * ((gapY >> 1) + 12), 0);
						g.setColor(0x00ffffff);
						g.drawString(categoryNames[i * columnCount + k], (DressUpCanvas.screenWidth >> 1) + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
						// The selected name is underlined at charWidth per character and drawn
						// in red. Others are drawn in black over a 1 px white shadow.
						if(i * columnCount + k == listIndex) {
							g.setColor(0x00ff0000);
							g.fillRect(DressUpCanvas.screenWidth / 2 - categoryNames[i * columnCount + k].length() * charWidth / 2, 
									y + 12 + 2, categoryNames[i * columnCount + k].length() * charWidth, 1);
						}
						else
							g.setColor(0);
						g.drawString(categoryNames[i * columnCount + k], DressUpCanvas.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
						// Undoes the shift so the next name starts from the unshifted origin.
						g.translate(widthParam * -1 * ((gapY >> 1) + 12), 0);
					}
					else {
						g.setColor(0x00ffffff);
						g.drawString(categoryNames[i * columnCount + k], (DressUpCanvas.screenWidth >> 1) + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
						if(i * columnCount + k == listIndex) {
							g.setColor(0x00ff0000);
							g.fillRect(DressUpCanvas.screenWidth / 2 - categoryNames[i * columnCount + k].length() * charWidth / 2, 
									y + 12 + 2, categoryNames[i * columnCount + k].length() * charWidth, 1);
						}
						else
							g.setColor(0);
						g.drawString(categoryNames[i * columnCount + k], DressUpCanvas.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
					}
			}
			y += 18;
		}
    }
    //信息对话框
    void drawMessage(String s, Graphics g) {
        int xp = 2;
        int yp = 1;
        // The box fits the string plus 2 px of padding at the sides and 1 px at top and bottom.
        // Since - binds before >>, x is (screenWidth - w) / 2, which centres the box.
        int w = font.stringWidth(s) + (xp << 1);
        int h = font.getHeight() + (yp << 1);
        int x = DressUpCanvas.screenWidth - w >> 1;
        int y = DressUpCanvas.screenHeight - h >> 1;
        g.setColor(0);
        g.fillRect(x, y, w, h);
        g.setColor(0x00ff0000);
        g.drawRect(x, y, w, h);
        g.setColor(0x00ffffef);
        g.drawString(s, x + xp, y + yp, Graphics.TOP | Graphics.LEFT);
    }
    //商店余额
    void drawBudget(Graphics g) {
    	//金额框
    	g.setClip(0, 0, DressUpCanvas.screenWidth, DressUpCanvas.screenHeight);
		int x = 4;
		// The box sits 20 px above the bottom edge. The text starts at the corner of the innermost
		// fill, 5 px in.
		int y = DressUpCanvas.screenHeight - 12 - 8;
		int w = 48;
		int h = 20;
		
        int[] colorBorders = {0x00EE5011, 0x00FFEF66, 0x00EE5011, 0x00FFC299, 0x00FFFACC};
        int[] colorBorders2 = {0, 1, 1, 1, 2};
        int w2 = w;
        int h2 = h;
        for (int i = 0; i < colorBorders.length; i++) {
            g.setColor(colorBorders[i]);
            x += colorBorders2[i];
            y += colorBorders2[i];
            w2 -= (colorBorders2[i] << 1);
            h2 -= (colorBorders2[i] << 1);
            g.fillRect(x, y, w2, h2);
        }
        //黑字数字
        g.setColor(0);
		g.drawString("￥" + budget, x, y, Graphics.LEFT | Graphics.TOP);
    }
    String[] unitNames;
    
    /**
     * Fills a w×h rectangle at (x, y) with pattern colorId by repeating its tileSizes cell from
     * images[27], clipping the last column and row to what remains. For example, w = 29 with 20 px
     * tiles gives 29/20+1 = 2 columns, the second 9 px wide. When w is an exact multiple such as
     * 20, the extra column has zero width and draws nothing. tileSizes must be filled by reset
     * first.
     */
    void drawTiledImage(int colorId, int x, int y, int w, int h, Graphics g) {
        int x3 = w / tileSizes[colorId][2] + 1;
        int y3 = h / tileSizes[colorId][3] + 1;
        for (int x2 = 0; x2 < x3; x2++) {
            for (int y2 = 0; y2 < y3; y2++) {
            	int clipW = tileSizes[colorId][2];
                if (clipW + x2 * tileSizes[colorId][2] > w) {
                	clipW = w - x2 * tileSizes[colorId][2];
                }
                int clipH = tileSizes[colorId][3];
                if (clipH + y2 * tileSizes[colorId][3] > h) {
                	clipH = h - y2 * tileSizes[colorId][3];
                }
                g.setClip(x + x2 * tileSizes[colorId][2], y + y2 * tileSizes[colorId][3], clipW, clipH);
                g.drawImage(images[27], 
                x + x2 * tileSizes[colorId][2] - tileSizes[colorId][0], 
                y + y2 * tileSizes[colorId][3] - tileSizes[colorId][1], Graphics.LEFT | Graphics.TOP);
            }
	    }
    }

    /**
     * Scans the visible cells in draw order for the first one with object type type+1. It writes
     * that cell's screen centre plus the offset of triple pose in the object's set; if none is
     * visible, pos is left unchanged.
     */
    void findSpritePos(int type, int pose, short[] pos) {
    	int x2 = 0;
        int y2 = 0;
        computeCellCenter(colEnd - 1, rowStart, cellCenter);
        int x3 = cellCenter[0];
        int y3 = cellCenter[1];
        for (int i = rowStart; i < rowEnd; i++) {
            x2 = x3 + cameraX;
            y2 = y3 + cameraY;
            if (layout[0] == 5 && i % 2 == 0) {
                x2 += layout[10] >> 1;
            }
            //npc位置右方向遍历
            for (int j = colEnd - 1; j >= colStart; j--) {
                int type2 = (mapData[i][j] >> layout[2] & bitMasks[1]) - 1;
                if(type2 == type) {
                	pos[0] = (short) (x2 + spriteFrames[type][0][pose * 3 + 1]);
                	pos[1] = (short) (y2 + spriteFrames[type][0][pose * 3 + 2]);
                	return;
                }
                x2 -= layout[6];
                y2 += layout[7];
            }
            x3 += layout[9];
            y3 += layout[8];
        }
    }

    int getScore() {
        return score;
    }

    /**
     * Gives the map-pixel centre of cell (x column, y row): x·layout[6] + y·layout[9], and
     * y·layout[8] + layout[7]·(mapColumns−x−1), each plus half a cell. With these values, cell (2,
     * 4) gives (65, 117).
     */
    void computeCellCenter(int x, int y, short[] outPos) {
        outPos[0] = (short) (layout[6] * x + layout[9] * y);
        outPos[1] = (short) (layout[8] * y + layout[7] * (mapColumns - x - 1));
        if (layout[0] == 5) {
            if (y % 2 == 0) {
            }
            outPos[0] += layout[10] >> 1;
        }
        outPos[0] += layout[10] >> 1;
        outPos[1] += layout[11] >> 1;
    }

    /**
     * Drops images 2 and up while keeping the map sheets 0 and 1, then loads the current slot's
     * list. A failed load is printed and left null.
     */
    void loadSlotImages() {
        for (int i = 2; i < images.length; i++) {
            images[i] = null;
        }
        for (int i = 0; i < imageIndices[currentSlot].length; i++) {
            try {
                images[imageIndices[currentSlot][i]] = Image.createImage(imagePaths[imageIndices[currentSlot][i]]);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called every frame. When sound is enabled and the tune is not playing, it starts it once, so
     * the tune restarts on the frame after it ends.
     */
    void playSound() {
    	if(!DressUpCanvas.soundEnabled)
    		return;
        if (sound.getState() == Sound.SOUND_PLAYING) {
            return;
        }
        sound.setGain(240);
        sound.play(1);
    }

    /**
     * Starts a new round. It clears images and timers and creates a new intro CodeDisplay and a
     * MessageBox with the opening message. It also rolls prices, empties the selections, sets the
     * pattern cells and forces a camera update so the cell range is valid before the first paint.
     */
    void reset() {
    	pendingKey = -1;
    	blinkTimer = 0;
    	blinkOn = false;
    	active = true;
    	stateTimer = 0;
    	try
        {
    		// A failed load is ignored and leaves moreMarker as it was.
    		moreMarker = Image.createImage("/m.png");
        }
        catch(IOException ioexception)
        {
        }
    	for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
    	
    	// Frees the previous round's display before replacing it.
    	if(screen != null)
    		screen.releaseImages();
    	screen = null;
    	screen = new CodeDisplay();
    	
    	needsUpdate = false;
    	pickingColor = false;
    	colorIndex = 0;
    	for (int i = 0; i < prices.length; i++) {
            for (int j = 0; j < prices[0].length; j++) {
                // Price in [min, max). For tops (1000, 3000), a random value of 12345 gives 12345
                // % 2000 + 1000 = 1345.
                prices[i][j] = Math.abs(random.nextInt()) % (priceRange[i][1] - priceRange[i][0]) + priceRange[i][0];
            }
        }
    	listIndex = 0;
    	itemIndex = 0;
    	dialog = new MessageBox(this);
    	dialog.queueMessage("帅哥皮皮约了糖糖共进晚餐,糖糖欣喜万分,决定挑套最好的衣服去赴约.可是包里的钞票有限,如何用最少的钱,买套最合身的衣服给自己呢?先按数字5来看看有多少钱吧");
    	scene = 0;
       
        score = 0;
        cursor[0] = DressUpCanvas.screenWidth >> 1;
        
        // -1 means nothing chosen or bought; calculateScore and paint rely on it.
        for (int i = 0; i < selectedItems.length; i++) {
            selectedItems[i] = -1;
            savedSelected[i] = -1;
        }
      // Eight patterns lie side by side in images[27], each 20×27 and starting at x = 20·i.
      // drawTiledImage and the picker window rely on this layout.
      for (int i = 0; i < 8; i++) {
          tileSizes[i][0] = (short) (i * 20);
          tileSizes[i][1] = 0;
          tileSizes[i][2] = 20;
          tileSizes[i][3] = 27;
      }
      // forceLow makes the cell range get computed even if the camera lands where it already was.
      updateCamera(cursor[0], cursor[1], false, true);
    }
    //图像坐标
    private short[][] tileSizes = new short[8][4];
    
    /**
     * Advances one frame and returns true only when the end screen has finished, so the host keeps
     * calling it until then. Scene logic runs before the pending key, and flushDisplay ends each
     * frame.
     */
    boolean update(DressUpCanvas parent) {
        playSound();
        if(active) {
        	blinkTimer++;
            if(blinkTimer > 3) {
            	blinkTimer = 0;
            	blinkOn = !blinkOn;
            }
        }
        switch (scene) {
	        case 0://进入游戏界面，进入加载
	        	// When the intro display reports done, its code becomes the budget, map sheets 0
	        	// and 1 are loaded (load errors are ignored) and the menu opens.
	        	if(screen.update()) {
	        		budget = screen.code;
	        		screen.releaseImages(); 
	        		screen = null;
	        		scene = 1;
	        		try
		            {
		        		images[0] = Image.createImage(imagePaths[0]);
		        		images[1] = Image.createImage(imagePaths[1]);
		            }
		            catch(Exception ioexception)
		            {
		            }
		            
	        		enterSlot(5);
	        		loadSlotImages();
	        	}
	        	break;
	        case 1: 
	        	// Deferred purchase step. It waits until the message box has closed, then hands
	        	// its selectedIndex back to handleAction, where id 7 returns to the menu.
	        	if(needsUpdate && !dialog.visible) {
	        		needsUpdate = false;
	        		handleAction(dialog.selectedIndex);
	        	}
	        	// The result screen holds for 26 frames, then frees all images and shows the score
	        	// in a new CodeDisplay.
	        	if(currentSlot == 6) {
	        		stateTimer++;
	        		if(stateTimer > 25) {
	        			stateTimer = 0;
	        			for (int i = 0; i < images.length; i++) {
	        	            images[i] = null;
	        	        }
	        			screen = new CodeDisplay();
	                	screen.setCode(calculateScore());
	        			screen.start();
	                	scene = 2;
	        		}
	            }
	        	break;
	        case 2://游戏结束
	        	if(screen.update()) {
	        		stateTimer++;
	        		// Returns true after the screen has reported done on 11 frames, with the final
	        		// score kept in score.
	        		if(stateTimer > 10) {
	        			score = screen.code;
	        			return true;
	        		}
	        	}
	        	break;
        }
        // One queued key per frame. It is handled after any scene change, so it applies to the new
        // scene.
        if(pendingKey > -1) {
        	handleKey(pendingKey);
        	pendingKey = -1;
        }
        parent.flushDisplay();
        return false;
    }

}
