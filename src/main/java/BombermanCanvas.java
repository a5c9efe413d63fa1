/*
 * Drives the menus of a mobile game as a screen state machine. update() sends input to a handleX
 * method and paint() sends drawing to a drawX method, both chosen by the integer screen.
 * changeScreen is the only place that assigns screen, and it runs the matching initX, so each
 * screen's handle and draw methods read the shared fields (menuTitle, menuItems, lines, menuIds
 * and the list state used by setupList, moveSelection and drawList) that its init filled. init and
 * loadResources must run before the first paint, because every layout reads the fonts, screen size
 * and images they store. Settings, records and a generated seed are kept as one RecordStore
 * record, written by saveRecords and read by loadRecords in the same order. Localised text, the
 * language list, URLs and a Bluetooth host/join flow through BtManager are handled here as well.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.bluetooth.DiscoveryListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * Implements GameConstants, so menu id tables, buttonLayout sprite rectangles, levelLabelIndex,
 * unlimitedText and the other constant tables are used without qualification.
 */
public final class BombermanCanvas implements GameConstants
{
	/** Font used for scrolling texts and hints. */
	private StringUtil mainTextFont		= null;
	
	/** Font used for titles, menus and dialogs. */
	private StringUtil titleFont		= null;
	
	/** Game sound. */
	private GameListener sound				= null;
	
	/** BT manager. */
	public BtManager client 			= null;
	
	/** BT supported. */
	private boolean bluetoothEnabled = true;
	
	/** Start time sent to the other player. */
	public long lastPlayTime			= 0l;
	
	/** Exit request flag. */
	public boolean exitRequested		= false;
	
	/** Game start request flag. */
	public boolean startRequested		= false;
	
	/** Exit flag. */
	public boolean exitFlag			  = false;
	
	/** Current screen index. */
	private int screen			          = 0;
	
	/** Screen width. */
	private int width				      = 0;
	
	/** Screen height. */
	private int height			          = 0;
	
	/** Record store name. */
	private String storeName = "BombermanV2";
	
	/** Menu images. */
	public Image spriteA[]               = null;
	
	/**
	 * Selected row of the main menu and of the language list. handleLanguages resets it to 0 after
	 * a language is chosen, so the main menu then starts on its first row.
	 */
	private int cursor             = 0;
	
	/**
	 * Selected row of the play submenu. It indexes menuIds there, not the strings directly.
	 */
	private int subMenuCursor          = 0;
			
	/**
	 * Highlighted row on the options screen. It does not use the shared list scroller; drawOptions
	 * places the highlight from it directly.
	 */
	private int optionsCursor               = 0;
	
	/**
	 * Selected help topic. Its entry in helpOffsets gives the line that the help text jumps to.
	 */
	private int helpTopicCursor           = 0;
	
	/**
	 * Row on the setup screens (0 player, 1 level, 2 time, 3 speed). On the device list it is the
	 * device index that is passed to connectService.
	 */
	private int setupCursor     = 0;
	
	/** Ids of the menu entries currently shown. */
	private int menuIds[]               = null;
	
	/**
	 * Title drawn by drawRow for the current screen. Each init method sets it.
	 */
	private String menuTitle                    			  = null;
	
	/**
	 * Lines of the current screen. Depending on the screen these are menu labels, wrapped text or
	 * Bluetooth device names.
	 */
	private String menuItems[]               			  = null;
	
	/**
	 * Wrapped prompt for the choice screens and the paged menu panel. stepPage sets it to null for
	 * a last page that holds only the two options.
	 */
	private String lines[]                       = null;
	
	/**
	 * The two option labels that drawMenuPanel draws under lines. The option pair is drawn only
	 * when both entries are non-null.
	 */
	private String extraLines[]                  = new String[2];
	
	/**
	 * Hint shown in the band at the foot of the hosting and joining screens.
	 */
	private String hintText         = null;
	
	/**
	 * Horizontal offset of hintText. It starts at the screen width and drops by 4 pixels on each
	 * update.
	 */
	private int hintX = 0;
		
	/**
	 * Number of completed passes of the hint across the band. After the first pass a random hint
	 * replaces the opening one.
	 */
	private int hintCount                        = 0;
	
	/**
	 * Which of the two options on a two-choice screen is selected; true means the first (upper)
	 * one.
	 */
	private boolean firstChoice     = false;
	
	/** Selected entry on the mode choice screen. */
	private int modeChoice           = 0;
		
	/**
	 * When set, the mode choice screen shows the scrollable help text in menuItems instead of its
	 * three options.
	 */
	private boolean showingModeHelp                    = false;
	
	/** Scroll position used on info screens. */
	private int scrollPos                     = 0;
	
	/** Whether Play still asks for the mode first. */
	private boolean showModeChoice				      = true;
	
	/** Number of lines visible in the scroll list. */
	private int visibleLines                     = 0;
	
	/**
	 * Countdown ticks. The countdown screen shows timer / 10 and ends once it reaches 0.
	 */
	private int timer                     	  = 0;
	
	/**
	 * Player image index in 0..3 chosen on the setup screens. It is sent to the peer in a message
	 * of type 10.
	 */
	public int selectedIndex                    = 0;
	
	/**
	 * initTwoPhones sets it to -1. A type 10 message with a value in 0..3 then sets it, and the
	 * countdown only ends once it is not negative.
	 */
	public int portalState          = 0;
	
	/**
	 * Level choice, kept in 0..5 by wrap-around. It is also the index into levelLabelIndex for the
	 * level label.
	 */
	public int levelIndex                     = 0;
	
	/**
	 * Time setting, changed in steps of 10 within 10..1000. A value of 1000 or more is drawn as
	 * unlimitedText.
	 */
	public int timeLeft                 = 0;
	
	/**
	 * Speed setting, kept within 1..99 by the setup screens and by the checks on received
	 * messages.
	 */
	public int speed            = 0;
	
	/**
	 * When set, the help screen shows the topic list instead of the scrolling help text.
	 */
	private boolean showingTopics           = false;
	
	/** First text line of each help topic. */
	private int[] helpOffsets;

	/**
	 * Help topic titles. Entry 4 is removed when Bluetooth is off, the same entry initHelp leaves
	 * out, so topic i matches helpOffsets[i].
	 */
	private String helpItems[]                = null;
	
	/** Chosen game mode. */
	public int musicIndex           = 0;
	
	/**
	 * Set by pauseGame. While it is set, update runs no screen logic and only waits for a key or
	 * for waitingNet to resume.
	 */
	private boolean paused         = false;
	
	/**
	 * Set when a Bluetooth server starts or a device connects. While paused it also lets update
	 * resume without a key press.
	 */
	private boolean waitingNet             = false;
	
	/**
	 * Set when a finished search found no devices. The joining screen then shows errorText until
	 * the user continues.
	 */
	private boolean noDevicesFound               = false;
	
	/** Connection failed flag. */
	private boolean netError                = false;
	
	/**
	 * Wrapped error message that drawHosting and drawJoining show centred while netError or
	 * noDevicesFound is set.
	 */
	private String errorText[]          = null;
	
	/**
	 * Clock time at which the device search started. It tells an empty search that ran its course
	 * apart from an early failure.
	 */
	private long searchStart     = 0l;
	
	/** Player images. */
	public Image playerImages[]           = null;
	
	/** Maximal score. */
	public int maxScore;
	
	/**
	 * Saved with the other progress counters; resetProgress sets it back to 0.
	 */
	public long playTime;
	
	/**
	 * Saved progress counter; resetProgress clears it together with playTime, lives and bombs.
	 */
	public int playCounter;
	
	/**
	 * Saved progress counter, cleared by resetProgress.
	 */
	public int lives;
	
	/**
	 * Besides being saved, it chooses the submenu table: initSubMenu uses the ...Bombs tables when
	 * it is 1 or more.
	 */
	public int bombs;
	
	/** Best records. */
	public long recordTimes[]             = new long[3];
	
	/**
	 * Parallel to recordTimes, recordLevels and recordBombs. Index 0 is the best record, and
	 * addRecord keeps the order.
	 */
	public int recordScores[]            = new int[3];
	
	/**
	 * Level of each record. addRecord ranks records by it first.
	 */
	public int recordLevels[]	  = new int[3];
	
	/**
	 * Second ranking key in addRecord, used when two levels are equal.
	 */
	public int recordBombs[]   = new int[3];
	
	/**
	 * Toggled on the options screen and fixed by the mode choice. It is saved with the settings.
	 */
	public boolean fastMode                 = false;
	
	/** Difficulty level. */
	public int difficulty		  = 1;
	
	/**
	 * Twelve saved ints, written and read in array order. Changing the length changes the layout
	 * of the stored record.
	 */
	public int stageScores[]            = new int[12];
	
	/**
	 * Six saved ints. Like stageScores, the length is part of the stored record layout.
	 */
	public int stageTimes[]             = new int[6];
	
	/** Titles are not drawn. */
	public boolean noText               = false;
	
	/** Scroll variables. */
	private int firstVisible                      = 0;
	/**
	 * Row of the highlight inside the visible window (0 is the top visible row), not an item
	 * index.
	 */
	private int scrollFirst                  = 0;
	/**
	 * Item index of the highlight in currentItems. moveSelection returns it to the caller's cursor
	 * field.
	 */
	private int selectedLine         = 0;
	/**
	 * listX, listY, listW and listH hold the list panel rectangle that setupList received;
	 * moveSelection and drawList read it back.
	 */
	private int listX                    = 0;
	private int listY                   = 0;
	private int listW                    = 0;
	private int listH                   = 0;
	/**
	 * Items the list helpers work on. setupList sets them, and moveSelection and drawList share
	 * them until the next setupList.
	 */
	private String[] currentItems               = null;
	
	/** Localized strings. */
	public static String[][] strings;
	
	/** Game language array index. <code>1</code> is the first language, <code>0</code> is not set. */
	public static int languageIndex        = 0;
	
	/**
	 * Number of languages whose text resource could be opened, set by readLanguages. It is the
	 * upper bound of languageIndex.
	 */
	public static int languageCount;
	
	/**
	 * Language codes, indexed by languageIndex - 1. Only the first languageCount entries are
	 * meaningful.
	 */
	public static String langCodes[]          = null;
	/**
	 * Display names in the same order as langCodes, rebuilt by readLanguages to exactly
	 * languageCount entries.
	 */
	public static String langNames[]          = null;
	
	/**
	 * Set when several languages exist and none was saved, so initLanguage shows the language list
	 * first.
	 */
	private static boolean langPending  = false;
	
	/**
	 * Set when more than one language is available. It selects the options table that contains the
	 * language row.
	 */
	private static boolean multiLanguage         = false;
	
	/** If demo mode is enabled, some features are not visible. */
	public static boolean demoMode					  = false;
	
	/**
	 * One shared slot for the clip that saveClip stores and restoreClip reapplies. A save inside
	 * another save would overwrite the outer clip.
	 */
	private static int clipX, clipY, clipW, clipH;
	
	/**
	 * Sound on or off. The options and sound question screens keep it in step with volume: volume
	 * 0 means off.
	 */
	public boolean soundOn             = true;
	/**
	 * Volume step in 0..5. The sound listener always receives volume * 20, so 3 becomes 60.
	 */
	public int volume 				 = 3;
	/**
	 * Music on or off. The music sprite shows frame 1 when it is on.
	 */
	public boolean musicOn           = true;
	
	/** Page number used by pagination functions. */
	private int pageIndex              = 0;
	/**
	 * Number of pages of the current paged text. stepPage keeps pageIndex within 0..pageCount - 1.
	 */
	public int pageCount             = 0;
	
	/** Screens' graphics resources. */
	public TextWrapper spriteSheets[]              	  = null;
	/**
	 * Two copies of sprite sheet 0 made by assignSprites. Index 0 shows the volume setting and
	 * index 1 the music setting.
	 */
	public TextWrapper buttons[]            	  = null;
	/**
	 * All images from the pak file in file order. assignSprites hands them to the sheets frame by
	 * frame.
	 */
	private Image spriteImages[]            = null;
	/**
	 * Image count read from the pak header by openPak. It is reset to 0 before each read.
	 */
	private int spriteCount             = 0;
	
	/**
	 * Set by setProgress for values of 0 or more. drawLoading draws nothing while it is false.
	 */
	public boolean showProgress         = false;
	/**
	 * Loading progress in 0..1000, clamped by setProgress.
	 */
	private int progress                = 0;
	
	/** Demo mode URL. */
	public static String demoUrl                = null;
	
	/**
	 * Set when the demo message for the current language is non-empty. It suppresses communityUrl
	 * and prefixes help entry 8.
	 */
	public static boolean demoFlag                  = false;

	/** Demo mode message. */
	public static String demoMessage            = null;

	/** Game portal URL. */
	public static String portalUrl            = null;
	
	/** Properties Resource. */
	public static TextResource propsResource   	  = null;
	
	/** Key mixed into the score checksum. */
	private static int xorValue       	  = 1086498103;
	
	/** URL of the partner community. */
	public static String communityUrl     	  = null;
	
	/** 128 bits seed. */
	public static long seed                 = 0;
	/**
	 * seedPart1 and seedPart2 follow seed in buildSeed as 8 hex digits each, after its 16.
	 */
	public static int seedPart1                  = 0;		
	public static int seedPart2                  = 0;

	/**
	 * rngState, rngAddend and rngMultiplier are the generator that scramble uses. seedRandom sets
	 * all three before each use.
	 */
	private static int rngState;
	private static int rngAddend;
	private static int rngMultiplier;

	static
	{
		rngState = 0;
		rngAddend = 0;
		rngMultiplier = 0;
	}


	/**
	 * Screen 0 and any screen without a case draw only the soft-key overlay. The overlay is drawn
	 * last so it lies on top of every screen.
	 */
	public final void paint(Graphics graphics)
	{
	switch (this.screen)
	{ 
	case 1:
		drawLanguages(graphics);
		break;
	case 2:
		drawSoundQuestion(graphics);
		break;
	case 3:
		drawMainMenu(graphics);
		break;
	case 4:
		drawSubMenu(graphics);
		break;
	case 5:
		drawScores(graphics);
		break;
	case 6:
		drawOptions(graphics);
		break;
	case 7:
		drawHelp(graphics);
		break;
	case 8:
		drawCredits(graphics);
		break;
	case 9:
		drawHighScore(graphics);
		break;
	case 10:
		drawRecords(graphics);
		break;
	case 11:
		drawCustomGame(graphics);
		break;
	case 12:
		drawTwoPhones(graphics);
		break;
	case 13:
		drawQuickGame(graphics);
		break;
	case 14:
		drawHostSetup(graphics);
		break;
	case 15:
		drawJoinSetup(graphics);
		break;
	case 16:
		drawHosting(graphics);
		break;
	case 17:
		drawJoining(graphics);
		break;
	case 18:
		drawDeviceList(graphics);
		break;
	case 19:
		drawCountdown(graphics);
		break;
	case 24:
		drawHostConnected(graphics);
		break;
	case 25:
		drawJoinConnected(graphics);
		break;
	case 26:
		drawModeChoice(graphics);
		break;
	default:
		break;
	} 
	drawOverlay(graphics);
	}

	/**
	 * While paused, no screen logic runs. Resuming reapplies the sound settings because pauseGame
	 * stopped all sound.
	 */
	public final void update()
	{
	if (this.paused)
	{
		// A pending network wait resumes as well as a key press, and both flags are cleared
		// together.
		if (keyPressed(-1) || this.waitingNet)
		{
		this.waitingNet = false;
		this.paused = false;

		this.sound.applySettings();
		}
	}
	else
	{
		switch (this.screen)
		{
		// Screen 0 is the start state. initLanguage loads the settings and leaves it through
		// changeScreen, so it runs only once.
		case 0:
		initLanguage();
		break;
		case 1:
		handleLanguages();
		break;
		case 2:
		handleSoundQuestion();
		break;
		case 3:
		handleMainMenu();
		break;
		case 4:
		handleSubMenu();
		break;
		case 5:
		handleScores();
		break;
		case 6:
		handleOptions();
		break;
		case 7:
		handleHelp();
		break;
		case 8:
		handleCredits();
		break;
		case 9:
		handleHighScore();
		break;
		case 10:
		handleRecords();
		break;
		case 11:
		handleCustomGame();
		break;
		case 12:
		handleTwoPhones();
		break;
		case 13:
		handleQuickGame();
		break;
		case 14:
		handleHostSetup();
		break;
		case 15:
		handleJoinSetup();
		break;
		case 16:
		handleHosting();
		break;
		case 17:
		handleJoining();
		break;
		case 18:
		handleDeviceList();
		break;
		case 19:
		handleCountdown();
		break;
		case 24:
		handleHostConnected();
		break;
		case 25:
		handleJoinConnected();
		break;
		case 26:
		handleModeChoice();
		break;
		default:
		break;
		}
	}
	}

	/**
	 * Reads seven images from one resource in order. In this class they serve as background tile
	 * (0), panel tile (1), corner mark (2), sprite strip cut by buttonLayout (3) and record icons
	 * (4..6). A read failure leaves the later entries null, and loadGraphics runs anyway.
	 */
	public final void loadResources()
	{
	DataInputStream dataInputStream = null;
	try
	{
		this.spriteA = new Image[7]; 
		dataInputStream = GameIO.openResource("/menu.bin"); 
		for (int i = 0; i < this.spriteA.length; i++)
		{
		this.spriteA[i] = GameIO.readImage(dataInputStream); 
		}
	}
	catch (Exception exception) { exception.printStackTrace();
	} finally { try { GameIO.closeResource(dataInputStream); } catch (Exception ex) {}
	}
	
	loadGraphics();
	}

	/**
	 * Must run before any drawing, since every layout uses the fonts and screen size stored here.
	 * noText false turns title rows on.
	 */
	public final void init(StringUtil titleFont, StringUtil font, GameListener gameListener, int w, int h)
	{
	this.titleFont = titleFont;
	
	this.mainTextFont = font;
	
	this.sound = gameListener;
	
	this.width = w;
	
	this.height = h;

	this.noText = false; 
	}

	private static boolean keyDown(int key)
	{
		return GameIO.isDown(key);
	}

	private static boolean keyPressed(int key)
	{
		return GameIO.wasPressed(key);
	}

	/**
	 * Order matters: checkDemo may rename the store before loadRecords opens it, and loadRecords
	 * restores languageIndex before loadState checks it.
	 */
	private void initLanguage()
	{
		checkDemo();
		
		checkBluetooth();
		
		this.startRequested = false; 
		
		langPending = false;
		
		multiLanguage = false;
		
		loadRecords(); 
		
		// loadState returns false when several languages exist and none was saved. The index it
		// picked from the locale is still used to load the strings for the language screen.
		if (!loadState())
		{
			langPending = true;
			
			if (languageIndex == 0) {
				languageIndex = 1;
			}
			loadStrings();
		}
		else
		{
			loadStrings();
		}

		if (1 < languageCount) { multiLanguage = true; }

		// The language list is shown only when there is a choice and none was saved. Otherwise the
		// next screen is the sound question.
		changeScreen((1 < languageCount) && langPending ? 1 : 2);
	}
	/**
	 * Draws frame 2 of sprite sheet 2 near the top centre. advance steps its animation once per
	 * draw.
	 */
	public final void drawGameIcon(Graphics g)
	{
		this.spriteSheets[2].drawFrame(g, 2, this.width / 2 - 5, 8);
		this.spriteSheets[2].advance();
	}
	public final void drawBackground(Graphics g)
	{
		// Once exit is requested, a plain colour fill replaces the tiled image.
		if (this.exitRequested)
		{
		g.setColor(15, 30, 102);
		g.fillRect(0, 0, this.width, this.height);
		}
		else
		{
		int img0W = this.spriteA[0].getWidth();
		
		int img0H = this.spriteA[0].getHeight();
		
		// Tiles spriteA[0] from the top-left corner. The last column and row may extend past the
		// screen edge.
		for (int x = 0; x < this.width; x += img0W)
		{
			for (int y = 0; y < this.height; y += img0H)
			{
			g.drawImage(this.spriteA[0], x, y, Graphics.LEFT | Graphics.TOP);
			}
		}
		}
	}
	private void drawTopIcon(Graphics g)
	{
		this.spriteSheets[2].drawFrame(g, 0, this.width / 2 - 5, 8);
		this.spriteSheets[2].advance();
	}

	/**
	 * Copies the names because setupList shortens the items it is given in place to fit 148
	 * pixels.
	 */
	private void initLanguages()
	{
		this.menuItems = new String[langNames.length]; 
		for (int i = 0; i < langNames.length; i++)
		{
		this.menuItems[i] = langNames[i];
		}

		// The list starts at y 85 and stops 21 pixels above the bottom, the band kept free for the
		// soft-key overlay on every screen.
		int listH = this.height - 85 - 21;
		setupList(this.menuItems, this.cursor, 0, 85, this.width, listH);
	}

	private void drawLanguages(Graphics g)
	{
		drawBackground(g);
		
		drawTopIcon(g); 
		
		drawNav(g);
	}

	private void handleLanguages()
	{
		if (keyPressed(270368))
		{
			// cursor is zero-based and languageIndex one-based. saveRecords stores the choice at
			// once, so it survives even if the sound question is never answered.
			languageIndex = (1 + this.cursor);
			loadStrings();
			this.cursor = 0;
			saveRecords();
			changeScreen(2);
			return;
		}
		// The two later key checks move the highlight back or forward through the shared list
		// helpers.
		if (keyPressed(1028))
		{
			this.cursor = moveSelection(false);
		}
		else if (keyPressed(65552))
		{
			this.cursor = moveSelection(true);
		}
	}

	/**
	 * Only the first page of the wrapped question is used. soundOn starts true, so the first
	 * option is preselected.
	 */
	private void initSoundQuestion()
	{
		this.menuTitle = strings[4][0];

		String[][] lines = this.titleFont.wrapText(strings[7][0], this.width - 20, 0);

		this.menuItems = lines[0];

		this.soundOn = true;
	}

	private void drawSoundQuestion(Graphics g)
	{
	int offset = 0;

	drawBackground(g);
	drawTopIcon(g);

	offset = 77;

	offset += headerOffset();
		offset += 8;

		// The title row is drawn only if the question box, placed below it, still ends above the
		// 21-pixel band. Otherwise the box moves up to y 77 in place of the title. Example with
		// lineH 14 and 3 lines: offset 109, box 82, end 191, which fits on a screen 240 high.
		boolean flag = offset + listHeight(this.menuItems) < this.height - 21;
		
		if (flag) { drawRow(g, this.menuTitle, 0, 77); }
		
		drawChoiceList(g, this.menuItems, strings[3][23], strings[3][24], this.soundOn, 0, flag ? offset : 77, this.width);
	}

	private void handleSoundQuestion()
	{
		
		// Applies the answer and moves on to the main menu. The sound listener gets the on/off
		// state first, then the volume.
		if (keyPressed(270368))
		{
			changeScreen(3);
			
			this.sound.setSoundOn(this.soundOn);
			
			// Turning sound on restores volume 3 if it was 0, and turning it off forces volume 0,
			// so soundOn and volume never disagree.
			if (this.soundOn) {
				if (this.volume <= 0) { this.volume = 3; }
			}
			else { this.volume = 0; }
			
			this.sound.setVolume(this.volume * 20);
			
			this.sound.setMusic(0x0);
		}
		else if (keyPressed(66580))
		{
			this.soundOn = (!this.soundOn);
		}
	}

	/**
	 * Chooses one of five id tables by demo mode and by which of the two URLs exist.
	 * handleMainMenu switches on the ids, not on row numbers, so rows can be left out without
	 * breaking it.
	 */
	private void initMainMenu()
	{
		this.menuTitle = strings[4][0];
		
		if (demoMode) { this.menuIds = menuDemo; }
		else if ((null == portalUrl) && (null == communityUrl)) { this.menuIds = menuNoLinks; }
		else if (null == portalUrl) { this.menuIds = menuNoPortal; }
		else if (null == communityUrl) { this.menuIds = menuNoCommunity; }
		else { this.menuIds = menuAllLinks; }

		this.menuItems = new String[this.menuIds.length];

		for (int i = 0; i < this.menuItems.length; i++) {
			this.menuItems[i] = strings[1][this.menuIds[i]];
		}
		// The list starts under the title: 77, plus the title row height, plus an 8-pixel gap. It
		// ends at the 21-pixel soft-key band.
		int offset = 77;
		offset += headerOffset();
		offset += 8;
		int listH = this.height - offset - 21;
		setupList(this.menuItems, this.cursor, 0, offset, this.width, listH);
	}

	private void drawMainMenu(Graphics g)
		{
		drawBackground(g);
		
		drawRow(g, this.menuTitle, 0, 77);
		
		drawTopIcon(g);
		
		drawNav(g);
	}
	private void handleMainMenu()
	{
	if (keyPressed(270368))
	{
		int newScreen = 0;
		
		// Id 0 opens the mode choice only while showModeChoice is set, otherwise the submenu. Id 1
		// raises both exit flags and keeps the screen. Unknown ids do nothing.
		switch (this.menuIds[this.cursor])
		{
		case 0:
			newScreen = this.showModeChoice ? 26 : 4;
			break;
		case 1:
			this.exitFlag = true;
			this.exitRequested = true;
			return;
		case 2:
			newScreen = 9;
			break;
		case 3:
			newScreen = 5;
			break;
		case 4:
			newScreen = 6;
			break;
		case 5:
			newScreen = 7;
			break;
		default:
			return;
		}

		changeScreen(newScreen);
	}
	else
	{
		// This key opens the quick game prompt (screen 13) instead of leaving.
		if (keyPressed(524288))
		{
			changeScreen(13);
			return;
		}
		if (keyPressed(1028))
		{
			this.cursor = moveSelection(false);
		}
		else if (keyPressed(65552))
		{
			this.cursor = moveSelection(true);
		}
	}
	}

	/**
	 * Height of the title row (10 plus one line), or 0 when noText hides titles. Layouts add it to
	 * y 77 to start below the title.
	 */
	private int headerOffset()
	{
	int off = 0;

	if (!this.noText)
	{
		off += 10;
		off += this.titleFont.lineHeight();
	}

	return off;
	}

	public final int drawRow(Graphics g, String text, int x, int y)
	{
		return drawRow(g, text, x, y, this.noText);
	}
	/**
	 * Returns the height it used so callers can add it to their y. It returns 0 and draws nothing
	 * when hidden.
	 */
	public final int drawRow(Graphics g, String text, int x, int y, boolean hidden)
	{
	if (hidden) { return 0; }

	int height = 10 + this.titleFont.lineHeight();

	drawPanel(g, x, y, this.width, height);

	// Centres the text horizontally and places it half a line plus 6 pixels below y, inside the
	// 10-pixel padding of the row.
	this.titleFont.drawText(g, text, this.width / 2, y + this.titleFont.lineHeight() / 2 + 6, Graphics.HCENTER | Graphics.VCENTER);

	return height;
	}
	private void drawNav(Graphics g)
	{
		drawList(g, true);
	}

	/**
	 * Stores the list state for moveSelection and drawList. The window starts at the top and
	 * scrolls only if the selection would fall below it. Example: h 120 and lineH 14 give 7
	 * visible rows; with 10 items and selection 8, firstVisible becomes 2 and scrollFirst 6, so
	 * items 2..8 show with the highlight on the last row.
	 */
	private void setupList(String[] items, int selectedIndex, int x, int y, int w, int h)
	{
	this.currentItems = items;
	this.firstVisible = 0;
	this.scrollFirst = selectedIndex;
	this.selectedLine = selectedIndex;
	this.listX = x;
	this.listY = y;
	this.listW = w;
	this.listH = h;

	for (int i = 0; i < items.length; i++)
	{
		// Shortens each item in place to 148 pixels, which changes the caller's array.
		items[i] = this.titleFont.fitText(items[i], 148);
	}

	int numItems = items.length;

	int lineH = this.titleFont.lineHeight();

	// The panel holds (h - 10) / lineH rows, at most numItems.
	int maxVisible = Math.min((h - 10) / lineH, numItems);

	if ((h - 10) / lineH < numItems)
	{
		if (numItems < maxVisible)
		{
		this.scrollFirst = selectedIndex - this.firstVisible;
		}
		else
		{
		// When the selection is already inside the first window, firstVisible stays 0 and
		// scrollFirst stays equal to the index.
		if (this.firstVisible + (maxVisible - 1) > this.scrollFirst) {
			return;
		}
		this.firstVisible = (this.scrollFirst - (maxVisible - 1));
		this.scrollFirst = (maxVisible - 1);
		}
	}
	}

	/**
	 * Moves the highlight by one with wrap-around, scrolling the window when the highlight would
	 * leave it, and returns the new item index. Example with 10 items and 7 visible rows: moving
	 * forward from item 6 at the bottom row shifts firstVisible to 1 and selects item 7. Moving
	 * forward from item 9 resets everything to 0.
	 */
	private int moveSelection(boolean down)
	{
	String[] items = this.currentItems;
	int h = this.listH;

	int numItems = items.length;

	int lineH = this.titleFont.lineHeight();

	int maxVisible = 0;

	maxVisible = Math.min((h - 10) / lineH, numItems);

	if (down)
	{
		// The first else pairs with the inner window test and the second with the overflow test.
		// When all items fit, only scrollFirst moves.
		if ((h - 10) / lineH < numItems)
		if (this.firstVisible + (maxVisible - 1) <= this.selectedLine)
		{
			this.firstVisible += 1;
			this.scrollFirst = (maxVisible - 1);
		}
		else
		{
			this.scrollFirst += 1;
		}
		else {
		this.scrollFirst += 1;
		}
		this.selectedLine += 1;
		if (items.length <= this.selectedLine)
		{
		this.selectedLine = 0;
		this.scrollFirst = 0;
		this.firstVisible = 0;
		}
	}
	else
	{
		// In a scrolling list with the highlight on the top row, the window moves up one row and
		// the highlight stays on row 0.
		if ((h - 10) / lineH < numItems) {
		if (this.scrollFirst <= 0)
		{
			this.firstVisible -= 1;
			this.scrollFirst = 0;
		}
		else
		{
			this.scrollFirst -= 1;
		}
		}
		else {
		this.scrollFirst -= 1;
		}
		this.selectedLine -= 1;
		// Moving back from item 0 wraps to the last item with the window at the end. With 10 items
		// and 7 visible rows, firstVisible becomes 3 and scrollFirst 6.
		if (this.selectedLine < 0)
		{
		this.selectedLine = (items.length - 1);
		this.firstVisible = (numItems - maxVisible);
		this.scrollFirst = (maxVisible - 1);
		}
	}

	return this.selectedLine;
	}

	/**
	 * Draws maxVisible items starting at firstVisible and the highlight on row scrollFirst.
	 * Passing false for drawCursor omits the top corner marks (outline type 1). Both page arrows
	 * show together whenever the list scrolls.
	 */
	private void drawList(Graphics g, boolean drawCursor)
	{
	String[] items = this.currentItems;
	int newX = this.listX;
	int newY = this.listY;
	int w = this.listW;
	int h = this.listH;

	int numItems = items.length;

	int lineH = this.titleFont.lineHeight();

	int offY = newY + 2;

	int maxVisible = Math.min((h - 10) / lineH, numItems);

	int i = this.firstVisible;

	int j = this.scrollFirst;

	boolean scrolls = (h - 10) / lineH < numItems;

	if (drawCursor)
	{
		drawPanelFrame(g, newX, newY, w, lineH * maxVisible + 10, 0);
	}
	else {
		drawPanelFrame(g, newX, newY, w, lineH * maxVisible + 10, 1);
	}
	for (int x = 0; x < maxVisible; x++) {
		this.titleFont.drawText(g, items[(x + i)], newX + 36, offY, Graphics.LEFT | Graphics.TOP);
		offY += lineH;
	}

	// Text rows start 2 pixels below the panel top. The sprite is placed 7 down so it lines up
	// with the row text.
	int bgPanely = newY + 7 + j * lineH;
	drawSprite(g, this.spriteA[3], 14, bgPanely, buttonLayout[1][0], buttonLayout[1][1], buttonLayout[1][2], buttonLayout[1][3]);

	drawPageArrows(g, scrolls, scrolls);
	}

	/**
	 * Height of a drawChoiceList box, minus 5: the lines, 10 pixels of padding and two and a half
	 * lines for the options. Example: lineH 14 and 3 items give 42 + 10 + 35 - 5 = 82.
	 */
	private int listHeight(String[] items)
	{
	int numItems = items.length;

	int lineH = this.titleFont.lineHeight();

	int height = lineH * numItems + 10 + 5 * lineH / 2;

	height -= 5;

	return height;
	}

	/**
	 * Draws the centred text and two options below it. Markers from buttonLayout rows 1 and 0
	 * frame the selected option on each side, spaced by its measured width plus 20.
	 */
	private void drawChoiceList(Graphics g, String[] items, String optionA, String optionB, boolean flag, int newX, int newY, int w)
	{
		int numItems = items.length;

		int lineH = this.titleFont.lineHeight();

		int offY = newY + 2;

		int height = lineH * numItems + 10 + 5 * lineH / 2;

		drawPanel(g, newX, newY, w, height);

		for (int x = 0; x < numItems; x++)
		{
		this.titleFont.drawText(g, items[x], newX + w / 2, offY, Graphics.HCENTER | Graphics.TOP);

		offY += lineH;
		}

		offY += lineH / 2;

		this.titleFont.drawText(g, optionA, newX + w / 2, offY, Graphics.HCENTER | Graphics.TOP);
		
		this.titleFont.drawText(g, optionB, newX + w / 2, offY + lineH, Graphics.HCENTER | Graphics.TOP);

		int selStringW = this.titleFont.textWidth(flag ? optionA : optionB);

		selStringW += 20;

		// The first option lies numItems lines below the text start and the second one line
		// further. The +7 and the half-line gap match where the options are drawn.
		int selStringY = newY + 7 + (flag ? numItems : numItems + 1) * lineH + lineH / 2;

		drawSprite(g, this.spriteA[3], newX + w / 2 - selStringW / 2 - buttonLayout[1][2], selStringY, buttonLayout[1][0], buttonLayout[1][1], buttonLayout[1][2], buttonLayout[1][3]);
		
		drawSprite(g, this.spriteA[3], newX + w / 2 + selStringW / 2, selStringY, buttonLayout[0][0], buttonLayout[0][1], buttonLayout[0][2], buttonLayout[0][3]);
	}

	/**
	 * A negative index clears that soft key; otherwise the label comes from the softkeys group of
	 * strings.
	 */
	public static void setMenuItems(int left, int right)
	{
	GameIO.setSoftKeys(left < 0 ? null : strings[0][left], right < 0 ? null : strings[0][right]);
	}

	public final void drawOverlay(Graphics g)
	{
	// Both soft-key boxes use the width of the wider label so they match. A box is drawn only when
	// its label is non-empty.
	int maxW = Math.max(this.titleFont.textWidth(GameIO.softKey(-6)), this.titleFont.textWidth(GameIO.softKey(-7)));

	int offY = 0;
	if (0 < GameIO.softKey(-6).length())
	{
		// The left box starts at x -6, so its left 6 pixels lie off screen. The text sits on the
		// bottom edge of the screen.
		drawPanel(g, -6, offY + this.height - this.titleFont.lineHeight(), 12 + maxW + 3, this.titleFont.lineHeight() + 6);
		this.titleFont.drawText(g, GameIO.softKey(-6), (12 + maxW + 3) / 2 - 5, offY + this.height, Graphics.HCENTER | Graphics.BOTTOM);
	}
	if (0 < GameIO.softKey(-7).length())
	{
		drawPanel(g, this.width - maxW - 7 - 3, offY + this.height - this.titleFont.lineHeight(), 13 + maxW + 3, this.titleFont.lineHeight() + 6);
		this.titleFont.drawText(g, GameIO.softKey(-7), this.width - maxW - 7 - 3 + (13 + maxW + 3) / 2, offY + this.height, Graphics.HCENTER | Graphics.BOTTOM);
	}
	}
	/**
	 * Chooses among four tables by Bluetooth support and by whether bombs is at least 1, with a
	 * separate table for demo mode. The layout matches initMainMenu.
	 */
	private void initSubMenu()
	{
		this.menuTitle = strings[4][1]; 
		
		if (demoMode) { this.menuIds = subMenuDemo; }
		else if (1 <= this.bombs) {
		if (this.bluetoothEnabled) { this.menuIds = subMenuBtOnBombs; }
		else { this.menuIds = subMenuBtOffBombs; }
		} else {
		if (this.bluetoothEnabled) { this.menuIds = subMenuBtOnNoBombs; }
		else { this.menuIds = subMenuBtOffNoBombs; }
		}

		this.menuItems = new String[this.menuIds.length]; 
		for (int i = 0; i < this.menuItems.length; i++)
		{
		this.menuItems[i] = strings[1][this.menuIds[i]];
		}

		int offY = 77;

		offY += headerOffset();
		offY += 8;

		int listH = this.height - offY - 21;
		setupList(this.menuItems, this.subMenuCursor, 0, offY, this.width, listH);
	}
	public final void drawMidIcon(Graphics g)
	{
		this.spriteSheets[2].drawFrame(g, 1, this.width / 2 - 5, 8);
		this.spriteSheets[2].advance();
	}

	private void drawSubMenu(Graphics g)
	{
		drawBackground(g);
		
		drawRow(g, this.menuTitle, 0, 77);
		
		drawMidIcon(g);
		
		drawNav(g);
	}
	private void handleSubMenu()
	{
	if (keyPressed(270368))
	{
		int newScreen = 0;
		
		// Ids 6 and 7 set musicIndex to 0 or 1 and request exit to start play directly. Id 8 sets
		// 2 and goes to the two-phone screen, id 9 sets 3 and goes to custom setup. Ids 10 and 11
		// open credits and records.
		switch (this.menuIds[this.subMenuCursor])
		{
		case 6:
			this.musicIndex = 0; 
			this.exitRequested = true;
			return;
		case 7:
			this.musicIndex = 1; 
			this.exitRequested = true;
			return;
		case 8:
			this.musicIndex = 2; 
			newScreen = 12;
			break;
		case 9:
			this.musicIndex = 3; 
			newScreen = 11;
			break;
		case 10:
			newScreen = 8;
			break;
		case 11:
			newScreen = 10;
			break;
		default: 
			return;
		}
		changeScreen(newScreen);
	}
	else
	{
		// This key returns to the main menu.
		if (keyPressed(524288))
		{
			changeScreen(3);
			return;
		}
		if (keyPressed(1028))
		{
			this.subMenuCursor = moveSelection(false);
		}
		else if (keyPressed(65552))
		{
			this.subMenuCursor = moveSelection(true);
		}
	}
	}

	/**
	 * Needs languageIndex of 1 or more, since it reads langCodes[languageIndex - 1]. Any failure
	 * is caught silently and leaves the later groups unset, and readFeatures still runs.
	 */
	private static void loadStrings()
	{
	try
	{
		TextResource stringsResource;
		
		TextResource portalResource;
		
		String langCode = langCodes[(languageIndex - 1)];
		try
		{
		// A new array on each call, so switching language replaces every group at once. Group 5
		// comes from a second portal file.
		strings = new String[13][];

		stringsResource = new TextResource("/text__" + langCode + ".txt");

		strings[0] = stringsResource.getStrings("softkeys");
		
		strings[1] = stringsResource.getStrings("menu");
		
		strings[4] = stringsResource.getStrings("titles");
		
		strings[7] = stringsResource.getStrings("messages");
		
		strings[2] = stringsResource.getStrings("options");
		
		strings[6] = stringsResource.getStrings("helpabout");
		
		strings[3] = stringsResource.getStrings("labels");
		
		strings[8] = stringsResource.getStrings("helptitle");
		
		strings[9] = stringsResource.getStrings("history");
		
		strings[10] = stringsResource.getStrings("items");
		
		strings[11] = stringsResource.getStrings("bthints");
		
		strings[12] = stringsResource.getStrings("bterrors");

		portalResource = new TextResource("/portal__" + langCode + ".txt");
		
		strings[5] = portalResource.getStrings("portal");
		}
		catch (Exception e)
		{
		}

		// Reloads the demo settings and URLs for the same language, with a zero-based index.
		readFeatures(languageIndex - 1);
	}
	catch (Exception e) {
	}
	}

	/**
	 * Returns true when languageIndex can be used as it is. With one language or none it forces 1.
	 * With several languages and none saved it picks one from the locale and returns false, so the
	 * list is shown.
	 */
	private boolean loadState()
	{
	readLanguages();
	
	if (languageCount <= 1) { languageIndex = 1; }
	else {
		if (languageIndex == 0)
		{
		pickLocale();

		return false;
		}
	}
	return true;
	}

	/**
	 * A demo key in lang.txt turns on demo mode and appends _demo to the store name, so demo
	 * settings go to a separate record store.
	 */
	private void checkDemo()
	{
	demoMode = false;
	try {
		TextResource langResource = new TextResource("lang.txt");
		
		if (langResource.hasKey("demo")) {
		demoMode = true;
		this.storeName = (this.storeName + "_demo");
		}

		langResource.close();
	}
	catch (Exception e) {
	}
	}

	/**
	 * Bluetooth is off only when a urls entry starting bluetooth= has exactly the value in the
	 * comparison. A missing file or entry, or any error, leaves it on.
	 */
	private void checkBluetooth()
	{
	try
	{
		this.bluetoothEnabled = true;
		
		TextResource resource = new TextResource("lang.txt");
	
		String[] properties = resource.getStrings("urls");
		
		if (properties != null)
		{
		for (int i = 0; i < properties.length; i++)
		{
			if (properties[i].indexOf("bluetooth=") == 0)
			{
			
			String url = properties[i].substring(properties[i].indexOf("=") + 1, properties[i].length());
			
			this.bluetoothEnabled = (0 != url.compareTo("http://no-bluetooth"));
			}
		}
		}

		resource.close();
	}
	catch (Exception e)
	{
		this.bluetoothEnabled = true; 
	}
	}

	/**
	 * Each lang entry is code,name. An entry whose text__code.txt can not be opened is skipped
	 * without advancing orderIndex, so the next good entry overwrites its slot. Codes and names
	 * stay aligned. Example: entries en, xx (missing), fr give codes en, fr and a count of 2.
	 */
	private static void readLanguages()
	{
	TextResource langFilesResource = null;
	try {
		try {
		langFilesResource = new TextResource("lang.txt");
		} catch (Exception exception) {
		}
		
		String[] entries = langFilesResource.getStrings("lang");

		langCodes = new String[entries.length]; 
		langNames = new String[entries.length]; 

		int orderIndex = 0;

		Vector list = new Vector();

		for (int i = 0; i < entries.length; i++)
		{
		int separatorPos = entries[i].indexOf(",");

		// Everything before the first comma is the code and everything after it is the name.
		langCodes[orderIndex] = entries[i].substring(0, separatorPos);
		
		langNames[orderIndex] = entries[i].substring(separatorPos + 1, entries[i].length());

		try
		{
			// getResourceAsStream returns null for a missing file. Closing the wrapper around null
			// then throws, and the catch turns that into a skip.
			DataInputStream resourceStream = new DataInputStream(GMIDlet.midlet.getClass().getResourceAsStream(new StringBuffer().append("/text__").append(langCodes[orderIndex]).append(".txt").toString()));

			resourceStream.close();
		}
		catch (Exception ex) {
			continue;
		}

		list.addElement(langNames[orderIndex]);

		orderIndex++;
		}

		languageCount = orderIndex;

		// Rebuilt at the final count, so its length equals languageCount and its order matches
		// langCodes.
		langNames = new String[languageCount];

		orderIndex = 0; for (Enumeration en = list.elements(); en.hasMoreElements(); ) {
		langNames[(orderIndex++)] = ((String)en.nextElement());
		}
	}
	catch (Exception ex)
	{
	}
	}

	private static void pickLocale()
	{
	String localeCode = System.getProperty("microedition.locale");

	if (localeCode == null) {
		languageIndex = 1;
	} else {
		// Stops at the first code that is a prefix of the platform locale, for example code en for
		// locale en-US. Running past the last code falls back to the first language.
		for (languageIndex = 1; (languageIndex <= languageCount) && 
			(!localeCode.startsWith(langCodes[(languageIndex - 1)])); languageIndex += 1)
		{
		}
		if (languageIndex >= languageCount + 1)
		languageIndex = 1;
	}
	}

	private static void saveClip(Graphics g)
	{
	clipX = g.getClipX();
	clipY = g.getClipY();
	clipW = g.getClipWidth();
	clipH = g.getClipHeight();
	}

	private static void restoreClip(Graphics g)
	{
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/** Intersects the given rectangle with the saved clip and applies it. */
	private static boolean clipTo(Graphics g, int x, int y, int width, int height) {
	int minX = Math.max(x, clipX);
	
	int minY = Math.max(y, clipY);
	
	int maxX = Math.min(x + width, clipX + clipW);
	
	int maxY = Math.min(y + height, clipY + clipH);

	int w = maxX - minX;
	int h = maxY - minY;

	// Returns false and keeps the current clip when the rectangles do not overlap. Callers still
	// call restoreClip afterwards.
	if ((w < 0) || (h < 0)) {
		return false;
	}
	g.setClip(minX, minY, w, h);
	return true;
	}

	/**
	 * The only method that assigns screen. It sets the soft keys and runs the screen's init, so
	 * draw and handle find their fields ready. An index without a case is still stored but gets no
	 * init.
	 */
	private void changeScreen(int index)
	{
	this.screen = index;

	switch (index)
	{
	case 1:
		initLanguages(); 
		setMenuItems(0, -1);
		break;
	case 2:
		initSoundQuestion(); 
		setMenuItems(0, -1);
		break;
	case 3:
		setMenuItems(0, 2);
		initMainMenu();
		break;
	case 4:
		setMenuItems(0, 1); 
		// Entering the submenu clears exitFlag, which the main menu's exit entry had set.
		this.exitFlag = false; 
		initSubMenu();
		break;
	case 5:
		setMenuItems(0, 1); 
		initScores();
		break;
	case 6:
		setMenuItems(7, 1); 
		initOptions();
		break;
	case 7:
		setMenuItems(8, 1);
		initHelp();
		break;
	case 8:
		setMenuItems(-1, 1); 
		initCredits();
		break;
	case 9:
		setMenuItems(0, 1); 
		initHighScore();
		break;
	case 10:
		setMenuItems(-1, 1); 
		initRecords();
		break;
	case 11:
		setMenuItems(0, 1);
		initCustomGame();
		break;
	case 12:
		setMenuItems(0, 1);
		initTwoPhones();
		break;
	case 13: 
		setMenuItems(0, 1);
		initQuickGame();
		break;
	case 14:
		setMenuItems(0, 1); 
		initHostSetup();
		break;
	case 15:
		setMenuItems(0, 1);
		initJoinSetup();
		break;
	case 16:
		setMenuItems(-1, 10); 
		initHosting();
		break;
	case 17:
		setMenuItems(-1, 10); 
		initJoining();
		break;
	case 18:
		setMenuItems(0, 10); 
		initDeviceList();
		break;
	case 19:
		setMenuItems(-1, 10); 
		initCountdown();
		break;
	case 24:
		setMenuItems(0, 10); 
		initHostConnected();
		break;
	case 25:
		setMenuItems(-1, 10); 
		initJoinConnected();
		break;
	case 26:
		initModeChoice();
		setMenuItems(0, 1);
		break;
	default:
		return;
	}
	}

	/**
	 * Same defaults as initCustomGame: player 0, level 0, time 120, speed 4. The preview sprite
	 * shows the chosen player image on frame 5.
	 */
	private void initHostSetup()
	{
		this.menuTitle = strings[4][19];

		this.selectedIndex = 0;

		this.levelIndex = 0;

		this.timeLeft = 120;

		this.speed = 4;

		this.setupCursor = 0;
		this.spriteSheets[1].setImage(0, this.playerImages[this.selectedIndex]);
		this.spriteSheets[1].setFrame(5, true);
	}

	/**
	 * Writes every setting and record into record 1 in a fixed order, and loadRecords reads them
	 * back in the same order. Adding or reordering a field means changing both methods.
	 */
	public final void saveRecords()
	{
	RecordStore store;
	try
	{
		store = RecordStore.openRecordStore(this.storeName, true); 
		
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		
		DataOutputStream dataStream = new DataOutputStream(byteStream);

		byte bytes[] = null;
		try {
		dataStream.writeInt(languageIndex);
		
		dataStream.writeLong(seed);
		dataStream.writeInt(seedPart1);
		dataStream.writeInt(seedPart2);
		
		dataStream.writeBoolean(this.soundOn);
		
		dataStream.writeBoolean(this.musicOn);
		dataStream.writeInt(this.volume);
		dataStream.writeInt(this.difficulty);
		dataStream.writeBoolean(this.fastMode);
		dataStream.writeBoolean(this.showModeChoice);
		dataStream.writeInt(this.maxScore);
		dataStream.writeLong(this.playTime);
		dataStream.writeInt(this.playCounter);
		dataStream.writeInt(this.lives);
		dataStream.writeInt(this.bombs);
		
		for (int i = 0; i < this.stageScores.length; i++)
		{
			dataStream.writeInt(this.stageScores[i]);
		}
		for (int i = 0; i < this.stageTimes.length; i++)
		{
			dataStream.writeInt(this.stageTimes[i]);
		}
		
		for (int i = 0; i < 3; i++)
		{
			dataStream.writeLong(this.recordTimes[i]);
			dataStream.writeInt(this.recordScores[i]);
			dataStream.writeInt(this.recordLevels[i]);
			dataStream.writeInt(this.recordBombs[i]);
		}
		dataStream.flush();

		bytes = byteStream.toByteArray();
		
		// setRecord throws InvalidRecordIDException while record 1 does not exist yet, and the
		// catch adds it. The first record added to a new store gets id 1.
		store.setRecord(1, bytes, 0, bytes.length);
		}
		catch (InvalidRecordIDException ex)
		{
			store.addRecord(bytes, 0, bytes.length);
		}
		finally
		{
			// The store is closed even when both writes fail. The outer catch then only prints the
			// exception.
			store.closeRecordStore();
		}

		dataStream.close();
		
		byteStream.close();

		System.gc();
	}
	catch (Exception ex) { ex.printStackTrace();
	}
	}

	/**
	 * A missing or empty record 1 marks a new user. A zeroed 1024-byte buffer is read instead, so
	 * languageIndex reads 0 (not set) and the defaults below apply.
	 */
	private void loadRecords()
	{
	try
	{
		RecordStore store;
	
		boolean newUser = false;
		byte bytes[] = null;
		try {
		store = RecordStore.openRecordStore(this.storeName, true);

		try {
			bytes = store.getRecord(1);
			if ((bytes == null) || (bytes.length == 0)) {
			throw new IllegalStateException();
			}
		}
		catch (Exception ex) {
			bytes = new byte[1024];
			newUser = true;
		}
		
		store.closeRecordStore();

		System.gc();
		} catch (Exception exception) {
		}
		DataInputStream dataStream = null;
		try
		{
		dataStream = new DataInputStream(new ByteArrayInputStream(bytes));

		languageIndex = dataStream.readInt();

		// Defaults for a new user. The remaining fields keep their initial values and are stored
		// on the first saveRecords.
		if (newUser)
		{
			this.soundOn = true; 
			this.musicOn = true;
			this.volume = 3;
			this.fastMode = false; 
			this.difficulty = 1;
			this.showModeChoice = true;
			
			// Three starting records given from best to worst, so addRecord puts each one below
			// the one before. The arguments are level, score and bombs.
			addRecord(2500, 1900, 11);
			addRecord(1000, 950, 6);
			addRecord(600, 570, 3);

			// The seed is made only once per run while it is 0, from the clock and a Random. Later
			// runs read it from the store, so it stays stable per installation.
			if (seed == 0) { 
			seed = System.currentTimeMillis();
			
			Random rand = new Random(System.currentTimeMillis());
			seedPart2 = rand.nextInt();
			
			seedPart1 = (int)System.currentTimeMillis() + Math.abs(rand.nextInt() % 10000) + 12345;
			}

		}
		else
		{
			// Reads in exactly the order saveRecords writes. A short record throws, which skips
			// the rest and keeps the values read so far.
			seed = dataStream.readLong();
			seedPart1 = dataStream.readInt();
			seedPart2 = dataStream.readInt();
			this.soundOn = dataStream.readBoolean();
			this.musicOn = dataStream.readBoolean();
			this.volume = dataStream.readInt();
			this.difficulty = dataStream.readInt();
			this.fastMode = dataStream.readBoolean();
			this.showModeChoice = dataStream.readBoolean();
			this.maxScore = dataStream.readInt();
			this.playTime = dataStream.readLong();
			this.playCounter = dataStream.readInt();
			this.lives = dataStream.readInt();
			this.bombs = dataStream.readInt();
			for (int i = 0; i < this.stageScores.length; i++)
			{
			this.stageScores[i] = dataStream.readInt();
			}
			for (int i = 0; i < this.stageTimes.length; i++)
			{
			this.stageTimes[i] = dataStream.readInt();
			}
			for (int i = 0; i < 3; i++) {
			this.recordTimes[i] = dataStream.readLong();
			this.recordScores[i] = dataStream.readInt();
			this.recordLevels[i] = dataStream.readInt();
			this.recordBombs[i] = dataStream.readInt();
			}
		}

		dataStream.close();

		System.gc();
		}
		catch (Exception e) { e.printStackTrace(); return; }
	}
	catch (Exception ex) { ex.printStackTrace();
	}
	}

	/**
	 * Runs after play. With true only the main menu soft keys return. With false the submenu is
	 * shown again, and after two-phone play (musicIndex 2) the Bluetooth link is closed.
	 */
	public final void resumeFromPlay(boolean nextLevel)
	{
	if (nextLevel)
	{
		setMenuItems(0, 2);
	}
	else
	{
		setMenuItems(0, 1); 
		changeScreen(4); 
		if (2 == this.musicIndex)
		{
		try
		{
			if (null != this.client) { this.client.disconnect(); }
		}
		catch (Exception e) { e.printStackTrace();
		}
		}
	}
	this.sound.setMusic(0);
	
	// Clears exitRequested so drawBackground returns to the tiled image.
	this.exitRequested = false;
	}

	/**
	 * A 5 by 5 outlined corner mark with spriteA[2] inside it. drawPanelFrame places up to four of
	 * them.
	 */
	public final void drawCursor(Graphics g, int nx, int ny)
	{
	g.setColor(16760324);
	g.drawRect(nx, ny, 5, 5);
	g.drawImage(this.spriteA[2], nx + 1, ny + 1, Graphics.LEFT | Graphics.TOP);
	}

	public final void drawPanel(Graphics g, int nx, int ny, int nwidth, int nheight)
	{
	drawPanelFrame(g, nx, ny, nwidth, nheight, 0);
	}

	/**
	 * Tiles spriteA[1] inside a clip of the rectangle and outlines it. The corner marks depend on
	 * outlineType: 0 all four, 1 only the bottom ones, 2 only the top ones, 3 none.
	 */
	public final void drawPanelFrame(Graphics g, int nx, int ny, int nwidth, int nheight, int outlineType)
		{
		try {
		saveClip(g);

		clipTo(g, nx, ny, nwidth, nheight);

		int imgW = this.spriteA[1].getWidth();
		int imgH = this.spriteA[1].getHeight();

		for (int tx = 0; tx < nwidth; tx += imgW) {
			for (int ty = 0; ty < nheight; ty += imgH) {
			g.drawImage(this.spriteA[1], nx + tx, ny + ty, Graphics.LEFT | Graphics.TOP);
			}
		}
		// drawRect covers width + 1 by height + 1 pixels, so the size is reduced by one to keep
		// the outline inside the rectangle.
		nwidth--;
		nheight--;
		g.setColor(16760324);
		g.drawRect(nx, ny, nwidth, nheight);
		if (3 != outlineType) {
			if (1 != outlineType) {
			drawCursor(g, nx, ny);
			drawCursor(g, nx + nwidth - 5, ny);
			}
			if (2 != outlineType) {
			drawCursor(g, nx, ny + nheight - 5);
			drawCursor(g, nx + nwidth - 5, ny + nheight - 5);
			}
		}
		restoreClip(g);
		} catch (Exception ex) {
		ex.printStackTrace();
		}
	}

	public static void drawSprite(Graphics g, Image img, int x, int y, int imgX, int imgY, int w, int h)
	{
		GameIO.drawImageRegion(g, img, x, y, imgX, imgY, w, h, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * firstChoice starts false, so applying without toggling returns to the main menu.
	 */
	private void initQuickGame()
	{
		this.menuTitle = strings[4][13];

		String[][] wrapped = this.titleFont.wrapText(strings[7][1], this.width - 20, 0);

		this.lines = wrapped[0];

		this.firstChoice = false;
	}
	private void drawQuickGame(Graphics g)
	{
	int offY = 0;

	drawBackground(g);
	drawTopIcon(g);

	offY = 77;

	offY += headerOffset();
	offY += 8;

	boolean titleFits = offY + listHeight(this.lines) < this.height - 21;

	if (titleFits) { drawRow(g, this.menuTitle, 0, 77); }

	drawChoiceList(g, this.lines, strings[3][23], strings[3][24], this.firstChoice, 0, titleFits ? offY : 77, this.width);
	}

	private void handleQuickGame()
	{
	if (keyPressed(270368))
	{
		// Choosing the first option tells the sound listener to start and sets startRequested for
		// the caller to begin a game.
		if (this.firstChoice)
		{
		this.sound.startGame();
		this.startRequested = true;
		}
		else
		{
		changeScreen(3);
		}
	}
	else
	{
		if (keyPressed(524288))
		{
		changeScreen(3);
		}
		else
		{
		if (keyPressed(66580))
		{
			this.firstChoice = (!this.firstChoice);
		}
		}
	}
	}
	/**
	 * Moves scrollPos by one line and clamps it to 0..menuItems.length - visibleLines.
	 * visibleLines comes from the last drawScrollList, so the clamp uses the size of the previous
	 * frame. Example: 30 lines with 10 visible allow 0..20.
	 */
	private void scrollBy(boolean up, boolean down)
	{
	if (up) { this.scrollPos -= 1; }
	else if (down) { this.scrollPos += 1;
	}

	if (this.scrollPos < 0) { this.scrollPos = 0; }

	int numItems = this.menuItems.length;

	// At the end, scrollPos is pulled back so the last visible row shows the last line.
	if (numItems - this.scrollPos < this.visibleLines) { this.scrollPos = (numItems - this.visibleLines);
	}
	}
	/**
	 * Draws up to maxVisible lines from firstVisible in a panel sized to those lines plus 20. It
	 * stores maxVisible for scrollBy.
	 */
	private void drawScrollList(Graphics g, String[] list, int firstVisible, int nx, int ny, int nwidth, int nheight)
	{
	int numItems = list.length;

	int lineH = this.mainTextFont.lineHeight();

	int offY = ny + 2;

	int maxVisible = Math.min((nheight - 20) / lineH, numItems);
	this.visibleLines = maxVisible;

	drawPanel(g, nx, ny, nwidth, lineH * maxVisible + 20);

	for (int i = firstVisible; (i < firstVisible + maxVisible) && (numItems > i); i++)
	{
		this.mainTextFont.drawText(g, list[i], nx + 10, offY, Graphics.LEFT | Graphics.TOP);

		offY += lineH;
	}

	// The back arrow shows once the view has scrolled; the forward arrow shows while lines remain
	// below the window.
	boolean leftArrow = firstVisible > 0;
	
	boolean rightArrow = numItems - maxVisible > firstVisible;

	drawPageArrows(g, leftArrow, rightArrow);
	}
	/**
	 * A box at the bottom centre, sized from buttonLayout rows 2 and 3, holds the two arrows. The
	 * box is drawn only when at least one arrow is.
	 */
	private void drawPageArrows(Graphics g, boolean paintPrev, boolean paintNext)
	{
		int x = this.width / 2 - buttonLayout[2][2] - 5;

		int y = this.height - buttonLayout[2][3] - 10;

		int w = buttonLayout[2][2] + buttonLayout[3][2] + 10;

		int h = buttonLayout[2][3] + 10;

		if ((paintPrev) || (paintNext)) {
		drawOutline(g, x, y, w, h);
		}

		if (paintPrev)
		{
		drawSprite(g, this.spriteA[3], x + 5, y + 5, buttonLayout[2][0], buttonLayout[2][1], buttonLayout[2][2], buttonLayout[2][3]);
		}

		if (paintNext)
		{
		drawSprite(g, this.spriteA[3], x + buttonLayout[3][2] + 5, y + 5, buttonLayout[3][0], buttonLayout[3][1], buttonLayout[3][2], buttonLayout[3][3]);
		}
	}
	/**
	 * Like drawPanelFrame, but the border is four lines that leave the corner pixels open, and
	 * there are no corner marks.
	 */
	private void drawOutline(Graphics g, int nx, int ny, int w, int h)
		{
		try {
		saveClip(g);
		clipTo(g, nx, ny, w, h);
		int imgW = this.spriteA[1].getWidth();
		int imgH = this.spriteA[1].getHeight();
		for (int tx = 0; tx < w; tx += imgW) {
			for (int ty = 0; ty < h; ty += imgH) {
			g.drawImage(this.spriteA[1], nx + tx, ny + ty, Graphics.LEFT | Graphics.TOP);
			}
		}
		g.setColor(16760324);
		g.drawLine(nx + 1, ny, nx + w - 2, ny);
		g.drawLine(nx + 1, ny + h - 1, nx + w - 2, ny + h - 1);
		g.drawLine(nx, ny + 1, nx, ny + h - 2);
		g.drawLine(nx + w - 1, ny + 1, nx + w - 1, ny + h - 2);
		restoreClip(g);
		} catch (Exception ex) {
		ex.printStackTrace();
		}
	}

	/**
	 * Wraps the portal text into lines for drawScrollList and starts at the top.
	 */
	private void initScores()
	{
		this.menuTitle = strings[4][4];

		String[][] l = this.mainTextFont.wrapText(strings[5][0], this.width - 20, 0);

		this.menuItems = l[0];

		this.scrollPos = 0;
	}

	private void handleScores()
	{
		// This key opens portalUrl through openUrl, which pauses first; the screen stays the same.
		if (keyPressed(262144)) {
			openUrl(portalUrl);
		}
		if (keyPressed(524288))
		{
			changeScreen(3);return;
		}
		boolean up = false;
		
		boolean down = false;
		// Scrolling tests keyDown, so holding a key scrolls one line on every update.
		if (keyDown(1028)) {
			up = true;
		}
		else if (keyDown(65552))
		{
		down = true;
		}
		else return;

		scrollBy(up, down);
	}
	private void drawScores(Graphics g)
	{
		drawBackground(g);
		
		int offY = 77;
		
		offY += drawRow(g, this.menuTitle, 0, 77);
		
		drawTopIcon(g);
		
		offY += 8;
		
		int nheight = this.height - offY - 21;
		drawScrollList(g, this.menuItems, this.scrollPos, 0, offY, this.width, nheight);
	}

	private void initHighScore()
	{
		this.menuTitle = strings[4][3];

		String[][] l = this.mainTextFont.wrapText(strings[7][15], this.width - 20, 0);

		this.menuItems = l[0];

		this.scrollPos = 0;
	}

	private void handleHighScore()
	{
		// Sends the best level, recordLevels[0], through buildRequest as the score.
		if (keyPressed(262144)) {
			openUrl(buildRequest(this.recordLevels[0]));
			return;
		}
		if (keyPressed(524288))
		{
			changeScreen(3);return;
		}
		boolean up = false;
		boolean down = false;
		if (keyDown(1028)) {
			up = true;
		}
		else if (keyDown(65552))
		{
		down = true;
		}
		else return;

		scrollBy(up, down);
	}

	private void drawHighScore(Graphics g)
	{
	drawBackground(g);
	
	int offY = 77;
	
	offY += drawRow(g, this.menuTitle, 0, 77);
	
	drawTopIcon(g);
	
	offY += 8;

	int paintH = this.height - offY - 21;
	
	drawScrollList(g, this.menuItems, this.scrollPos, 0, offY, this.width, paintH);
	}

	/**
	 * Joins all help entries with || and wraps them once into menuItems. helpOffsets records each
	 * entry's first wrapped line so a topic can jump to it. Entry 4 is left out when Bluetooth is
	 * off, which is why helpOffsets then has one slot fewer.
	 */
	private void initHelp()
		{
		this.menuTitle = strings[4][6];

		StringBuffer text = new StringBuffer();

		int count = strings[6].length;
		this.helpOffsets = new int[this.bluetoothEnabled ? count : count - 1];

		this.helpOffsets[0] = 0;
		
		String version = GMIDlet.midlet.getAppProperty("MIDlet-Version");

		int newItems = 0;

		for (int i = 0; i < count; i++)
		{
		if ((this.bluetoothEnabled) || (4 != i))
		{
			String trimmed = StringUtil.fillTemplate(version, strings[6][i]);
			// In demo mode, entry 8 gets the prefix Demo when it contains the searched literal.
			if (((8 == i) && (-1 != trimmed.indexOf("Bomberman"))) && 
				(demoFlag)) { trimmed = new StringBuffer().append("Demo ").append(trimmed).toString();
			}
			String[] helpLines = this.mainTextFont.wrapText(trimmed, this.width - 20, 0)[0];
			// The last entry writes no successor, so newItems + 1 stays inside the array even when
			// entry 4 is left out.
			if (i + 1 < count)
			{
			// The next entry starts after this entry's lines plus one, the empty line from the ||
			// separator. Example: an entry at 0 that wraps to 5 lines puts the next one at 6.
			this.helpOffsets[(newItems + 1)] = (this.helpOffsets[newItems] + helpLines.length + 1);
			}
			text.append(trimmed);
			text.append("||");
			newItems++;
		}
		}

		// Wraps the joined text again as a whole. The offsets hold only if each entry wraps the
		// same way on its own as inside the joined text.
		this.menuItems = this.mainTextFont.wrapText(text.toString(), this.width - 20, 0)[0];

		this.scrollPos = 0;
		this.showingTopics = false;

		buildHelpList();
	}

	private void handleHelp()
	{
	if (this.showingTopics)
	{
		handleHelpList();
	}
	else
	{
		if (keyPressed(524288))
		{
		changeScreen(3);return;
		}
		// This key switches to the topic list and leaves only the first soft key.
		if (keyPressed(262144))
		{
		this.showingTopics = true;

		setMenuItems(0, -1);
		return;
		}
		boolean up = false;
		boolean down = false;
		if (keyDown(1028)) {
		up = true;
		}
		else if (keyDown(65552))
		{
		down = true;
		}
		else return;

		scrollBy(up, down);
	}
	}
	private void drawHelp(Graphics g)
	{
	drawBackground(g);
	
	int offY = 77;
	
	offY += drawRow(g, this.menuTitle, 0, 77);
	
	drawTopIcon(g);
	
	offY += 8;

	int paintH = this.height - offY - 21;

	if (this.showingTopics)
	{
		drawNavOnly(g);
	}
	else
	{
		drawScrollList(g, this.menuItems, this.scrollPos, 0, offY, this.width, paintH);
	}
	}

	/**
	 * Removes entry 4 when Bluetooth is off, as initHelp does, so topic i matches helpOffsets[i].
	 * The list layout matches the menus.
	 */
	private void buildHelpList()
	{
	if (this.bluetoothEnabled) {
		this.helpItems = strings[8];
	}
	else
	{
		this.helpItems = new String[strings[8].length - 1];
		int newItems = 0;
		for (int i = 0; i < strings[8].length; i++)
		{
		if (4 != i)
		{
			this.helpItems[newItems] = strings[8][i];

			newItems++;
		}
		}
	}

	int offY = 77;

	offY += headerOffset() + 8;

	int listH = this.height - offY - 21;
	
	setupList(this.helpItems, this.helpTopicCursor, 0, offY, this.width, listH);
	}

	private void handleHelpList()
	{
	if (keyPressed(270368))
	{
		this.showingTopics = false;
		
		// Jumps the help text to the chosen topic's first line and restores the help soft keys.
		this.scrollPos = this.helpOffsets[this.helpTopicCursor];
		
		setMenuItems(8, 1);
		return;
	}
	if (keyPressed(1028))
	{
		this.helpTopicCursor = moveSelection(false);
	}
	else if (keyPressed(65552))
	{
		this.helpTopicCursor = moveSelection(true);
	}
	}

	private void drawNavOnly(Graphics g)
	{
		drawNav(g);
	}

	private void initCredits()
	{
		this.menuTitle = strings[4][11];

		String[][] l = this.mainTextFont.wrapText(strings[9][0], this.width - 20, 0);

		this.menuItems = l[0];

		this.scrollPos = 0;
	}

	/**
	 * Credits are opened from the submenu, so this key returns there (screen 4).
	 */
	private void handleCredits()
	{
		if (keyPressed(524288))
		{
			changeScreen(4);return;
		}
		boolean up = false;
		boolean down = false;
		if (keyDown(1028)) {
			up = true;
		}
		else if (keyDown(65552))
		{
		down = true;
		}
		else return;

		scrollBy(up, down);
	}
	private void drawCredits(Graphics g)
	{
		drawBackground(g);
		
		int offY = 77;
		
		offY += drawRow(g, this.menuTitle, 0, 77);
		
		drawTopIcon(g);
		
		offY += 8;
		
		int nheight = this.height - offY - 21;
		
		drawScrollList(g, this.menuItems, this.scrollPos, 0, offY, this.width, nheight);
	}

	/**
	 * Reloads the strings for the new languageIndex and rebuilds the option labels and soft keys.
	 * Unlike initOptions it does not restart the button animations.
	 */
	private void reloadOptions()
	{
		loadStrings();
		
		this.menuTitle = strings[4][5];
		
		// The language row exists only in the table used when several languages are available.
		this.menuIds = (multiLanguage ? langMenuMulti : langMenuSingle);

		this.menuItems = new String[this.menuIds.length];

		for (int i = 0; i < this.menuItems.length; i++) {
		this.menuItems[i] = strings[2][this.menuIds[i]];
		}

		setMenuItems(7, 1);
	}

	private void initOptions()
	{
		this.menuTitle = strings[4][5];

		this.menuIds = (multiLanguage ? langMenuMulti : langMenuSingle);

		this.menuItems = new String[this.menuIds.length];

		for (int i = 0; i < this.menuItems.length; i++) {
		this.menuItems[i] = strings[2][this.menuIds[i]];
		}

		// The volume sprite frame is the sound listener's position / 20 * 2 + 3; position 60 gives
		// frame 9. The music sprite uses frame 1 when music is on.
		int frameIndex = this.sound.position / 20;
		frameIndex = frameIndex * 2 + 3;
		this.buttons[0].setFrame(frameIndex, false);
		this.buttons[0].play(); 

		this.buttons[1].setFrame(this.musicOn ? 1 : 0, false);
		this.buttons[1].play();
	}

	/**
	 * optionsCursor is wrapped after every key so it always indexes menuIds.
	 */
	private void handleOptions()
	{
		if (keyPressed(524288))
		{
			// Leaving the options saves every setting first.
			saveRecords(); changeScreen(3);
		}
		else if (keyPressed(1028)) { this.optionsCursor -= 1;
		}
		else if (keyPressed(65552)) { this.optionsCursor += 1;
		} 
		else if (keyPressed(4098))
		{
		// This key steps a value down. Two-state rows toggle, volume falls one step, and the
		// language moves to the previous one, wrapping to the last.
		switch (this.menuIds[this.optionsCursor])
		{
		case 0: 
			this.fastMode = (!this.fastMode);
			break;
		case 1: 
			this.buttons[1].setFrame(this.musicOn ? 0 : 1, false);
			this.musicOn = (!this.musicOn);
			GameIO.toggleMusic();
			break;
		case 2: 
			if (0 < this.volume) {
				// The frame is chosen from the volume before it drops; from volume 3 it is 5 - 3 +
				// 14 = 16.
				int frameIndex = 5 - this.volume + 14;
			this.buttons[0].setFrame(frameIndex, false);
			}
			this.volume = Math.max(0, this.volume - 1);
			
			this.sound.setVolume(this.volume * 20);
			// Falling to 0 turns sound off as well, keeping soundOn and volume in step.
			if (this.volume <= 0)
			{
			this.soundOn = false;
			this.sound.setSoundOn(this.soundOn);  }
			break;
		case 3: 
			this.difficulty = ( 1 == this.difficulty ? 2 : 1 );
			break;
		case 4: 
			languageIndex -= 1;
			if (languageIndex <= 0) { languageIndex = languageCount; }
			reloadOptions();
			break;
		default:
			break;
		}
		}
		else if (keyPressed(16392))
			{
		// This key steps a value up. Volume rises one step up to 5, and the language moves to the
		// next one, wrapping to the first.
		switch (this.menuIds[this.optionsCursor])
		{
		case 0: 
			this.fastMode = (!this.fastMode);
			break;
		case 1: 
			this.buttons[1].setFrame(this.musicOn ? 0 : 1, false);
			this.musicOn = (!this.musicOn);
			GameIO.toggleMusic();
			break;
		case 2: 
			// The frame uses the volume before it rises; volume 2 gives 2 * 2 + 4 = 8. Any raise
			// turns sound on again.
			if (this.volume < 5) {
				int frameIndex = this.volume * 2 + 4;
			this.buttons[0].setFrame(frameIndex, false);
			}
			this.volume = Math.min(5, this.volume + 1);
			this.sound.setVolume(this.volume * 20);
			
			this.soundOn = true;
			this.sound.setSoundOn(this.soundOn);
			this.sound.applySettings();
			break;
		case 3: 
			this.difficulty = ( 1 == this.difficulty ? 2 : 1 );
			break;
		case 4: 
			languageIndex += 1;
			if (languageCount < languageIndex) {
			languageIndex = 1;
			}
			reloadOptions();
			break;
		default:
			break;
		}
		} else if (keyPressed(270368))
		{
		// Applying a row toggles it like the step keys. Volume cycles instead: from 5 it wraps to
		// 0 with sound off, otherwise it rises one step.
		switch (this.menuIds[this.optionsCursor])
		{
		case 0: 
			this.fastMode = (!this.fastMode);
			break;
		case 1: 
			this.buttons[1].setFrame(this.musicOn ? 0 : 1, false);
			this.musicOn = (!this.musicOn);
			GameIO.toggleMusic();
			break;
		case 2: 
			if (5 <= this.volume)
			{
			if (0 < this.volume) {
			this.buttons[0].setFrame(20, false);
			}
			this.volume = 0;
			}
			else {
				if (this.volume < 5) {
					int frameIndex = this.volume * 2 + 4;
					this.buttons[0].setFrame(frameIndex, false);
				}
			this.volume = Math.min(5, this.volume + 1);
			}
			this.sound.setVolume(this.volume * 20);
			if (this.volume <= 0)
			{
			this.soundOn = false;
			this.sound.setSoundOn(this.soundOn);
			}
			else
			{
			this.soundOn = true;
			this.sound.setSoundOn(this.soundOn);
			this.sound.applySettings();
			}
			break;
		case 3: 
			this.difficulty = ( 1 == this.difficulty ? 2 : 1 );
			break;
		case 4: 
			languageIndex += 1;
			if (languageCount < languageIndex) {
				languageIndex = 1;
			}
			reloadOptions();
			break;
		default:
			break;
		}
		}
		if (this.optionsCursor < 0) {
		this.optionsCursor = (this.menuIds.length - 1);
		}
		if (this.menuIds.length <= this.optionsCursor) {
		this.optionsCursor = 0;
		}
	}
	private void drawOptions(Graphics g)
	{
	drawBackground(g);
	
	int offY = 77;
	
	offY += drawRow(g, this.menuTitle, 0, 77);
	
	drawTopIcon(g);
	
	offY += 8;

	int nwidth = this.width;
	int numItems = this.menuItems.length;
	int lineH = this.titleFont.lineHeight();
	int nheight = lineH * numItems + 10;
	// If the rows would reach the 21-pixel soft-key band, the panel moves up to end just above it,
	// and may cover the title.
	if (this.height <= nheight + offY + 21) {
		offY = this.height - (nheight + 21);
	}
	int lineY = offY + 2;
	drawPanel(g, 0, offY, nwidth, nheight);
	for (int i = 0; i < numItems; i++) {
		this.titleFont.drawText(g, this.menuItems[i], 30, lineY, Graphics.LEFT | Graphics.TOP);
		lineY += lineH;
	}
	int rowY = offY + 7;
	for (int i = 0; i < numItems; i++)
	{
		switch (this.menuIds[i])
		{
		case 0: 
			// Values start at x 144 and are shortened to the space left before a 10-pixel right
			// margin.
			this.titleFont.drawText(g, this.titleFont.fitText(this.fastMode ? strings[3][3] : strings[3][2], this.width - 144 - 10), 144, rowY - 5, Graphics.LEFT | Graphics.TOP);
			break;
		case 1: 
			this.buttons[1].draw(g, 144, rowY - 1);
			this.buttons[1].advance();
			break;
		case 2: 
			this.buttons[0].draw(g, 144, rowY - 3);
			this.buttons[0].advance();
			break;
		case 3: 				
			{
			String choice = "";
			// Difficulty 0 has its own label, although the options screen only toggles between 1
			// and 2.
			switch (this.difficulty)
			{
			case 0: 
			choice = strings[3][27];
			break;
			case 1: 
			choice = strings[3][25];
			break;
			case 2: 
			choice = strings[3][26];
			break;
			default:
			break;
			}
			this.titleFont.drawText(g, choice, 144, rowY - 5, Graphics.LEFT | Graphics.TOP);
			break;
			}
		case 4: 
			this.titleFont.drawText(g, this.titleFont.fitText(langNames[(languageIndex - 1)], this.width - 144 - 10), 144, rowY - 5, Graphics.LEFT | Graphics.TOP);
			break;
		default:
			break;
		}
		rowY += lineH;
	}
	// The highlight marker sits on row optionsCursor, 7 pixels below the panel top, like the list
	// rows.
	drawSprite(g, this.spriteA[3], 8, offY + 7 + this.optionsCursor * lineH, buttonLayout[1][0], buttonLayout[1][1], buttonLayout[1][2], buttonLayout[1][3]);
	}
	
	/**
	 * Each stored record becomes two lines, so drawRecords can put one icon per record. The month
	 * is 0-based, hence + 1.
	 */
	private void initRecords()
	{
	this.menuTitle = strings[4][12]; 
	
	StringBuffer text = new StringBuffer();

	for (int j = 0; j < 3; j++)
	{
		// A slot with time 0 adds no text, while the separator between slots is always added.
		if (this.recordTimes[j] > 0l)
		{
		Calendar cal = Calendar.getInstance();
		
		cal.setTime(new Date(this.recordTimes[j]));
		
		text.append(strings[3][29]);
		text.append(" ");
		text.append(this.recordLevels[j]);
		text.append(" - ");
		text.append(strings[3][30]);
		text.append(" ");
		text.append(this.recordBombs[j]);
		text.append("|");
		text.append(strings[3][28]);
		text.append(" ");
		text.append(cal.get(Calendar.DAY_OF_MONTH));
		text.append(".");
		text.append(cal.get(Calendar.MONTH) + 1);
		text.append(".");
		text.append(cal.get(Calendar.YEAR));
		text.append(" - ");
		text.append(StringUtil.padNumber(cal.get(Calendar.HOUR_OF_DAY), 2));
		text.append(":");
		text.append(StringUtil.padNumber(cal.get(Calendar.MINUTE), 2));
		}

		// A single | ends the record's last line. The last slot gets no trailing separator.
		if (j != 2) { text.append("|");
		}
	}

	this.menuItems = this.mainTextFont.wrapText(text.toString(), this.width - 20, 0)[0];
	}

	private void handleRecords()
	{
		if (keyPressed(524288))
		{
			changeScreen(4);
		}
	}
	/**
	 * Moves the panel up when the lines would reach the soft-key band, and then leaves out the
	 * title. The panel grows with the number of wrapped lines.
	 */
	private void drawRecords(Graphics g)
	{
	int offY = 0;
	
	drawBackground(g);
	
	int numItems = this.menuItems.length;

	int lineH = this.mainTextFont.lineHeight();

	int offH = headerOffset();

	offY = 77;
	offY += offH;
	offY += 8;

	if (offY + (lineH * numItems + 20) < this.height - 21) {
		drawRow(g, this.menuTitle, 0, 77);
	}
	else {
		offY = this.height - (lineH * numItems + 20 + 21);
	}

	int lineY = 5 + offY + 2;

	drawPanelFrame(g, 0, offY + 1, this.width, lineH * numItems + 20, 0);

	for (int i = 0; i < numItems; i++)
	{
		// Even lines start a record: icon spriteA[4 + i / 2] on the left and text indented to 36.
		// Odd lines hold the date at 10.
		if (0 == i % 2) {
		g.drawImage(this.spriteA[(4 + i / 2)], 10, lineY + 2, Graphics.LEFT | Graphics.TOP);
		this.mainTextFont.drawText(g, this.menuItems[i], 36, lineY, Graphics.LEFT | Graphics.TOP);
		}
		else
		{
		this.mainTextFont.drawText(g, this.menuItems[i], 10, lineY, Graphics.LEFT | Graphics.TOP);
		}
		lineY += lineH;
	}

	// Screens at least 128 high also get an icon: the top icon when titles are hidden, otherwise
	// the middle one.
	if (128 <= this.height) {
		if (this.noText) { drawTopIcon(g); return; }
		drawMidIcon(g);
	}
	}
	
	/**
	 * Same defaults as initHostSetup. The result is read later by the game once exit is requested.
	 */
	private void initCustomGame()
	{
	this.menuTitle = strings[4][19]; 

	this.selectedIndex = 0; 
	
	this.levelIndex = 0;  
	
	this.timeLeft = 120;
	
	this.speed = 4;
	
	this.setupCursor = 0;
	this.spriteSheets[1].setImage(0, this.playerImages[this.selectedIndex]); 	
	this.spriteSheets[1].setFrame(5, true); 
	}

	private void handleCustomGame()
	{
	boolean cursorMoved = false;
	// This key returns to the submenu, the next one requests exit to start the custom game, and
	// the next two move the row.
	if (keyPressed(524288))
	{
		changeScreen(4);
	}
	else if (keyPressed(270368))
	{
		this.exitRequested = true;
	}
	else if (keyPressed(1028))
	{
		this.setupCursor -= 1;
		cursorMoved = true;
	}
	else if (keyPressed(65552))
	{
		this.setupCursor += 1;
		cursorMoved = true;
	}
	else if (keyDown(4098))
	{
		switch (this.setupCursor)
		{
		case 0: 
			GameIO.flushInput();
			this.selectedIndex -= 1;
			if (this.selectedIndex < 0) {
			this.selectedIndex = 3;
			}
			this.spriteSheets[1].setImage(0, this.playerImages[this.selectedIndex]);
			break;
		case 1: 
			GameIO.flushInput();
			this.levelIndex -= 1;
			break;
		case 2:
			// Time falls by 10 but never below 10; from 20 it reaches 10 and stays there.
			if (10 < this.timeLeft) {
			this.timeLeft -= 10;
			}
			break;
		case 3:
			if (1 < this.speed) {
			this.speed -= 1;
			}
			break;
		default:
			break;
		}
	}
	else if (keyDown(16392))
	{
		switch (this.setupCursor)
		{
		case 0: 
			GameIO.flushInput();
			this.selectedIndex += 1;
			if (4 <= this.selectedIndex) {
			this.selectedIndex = 0;
			}
			this.spriteSheets[1].setImage(0, this.playerImages[this.selectedIndex]);
			break;
		case 1: 
			GameIO.flushInput();
			this.levelIndex += 1;
			break;
		case 2:
			// Time rises by 10 up to 1000; 990 becomes 1000, which drawCustomGame shows as
			// unlimitedText.
			if (this.timeLeft < 1000) {
			this.timeLeft += 10;
			}
			break;
		case 3:
			if (this.speed < 99) {
			this.speed += 1;
			}
			break;
		default:
			break;
		}
	}
	// Level wraps in 0..5 and the row in 0..3 after any key, so both always index valid entries.
	if (this.levelIndex < 0) { this.levelIndex = 5;
	}
	if (5 < this.levelIndex) {
	this.levelIndex = 0;
	}

	if (this.setupCursor < 0) { this.setupCursor = 3;
	}
	if (3 < this.setupCursor) {
	this.setupCursor = 0;
	}

	// Only a row change touches the preview: it animates on the player row and stops elsewhere.
	if (cursorMoved)
	{
	if (0 == this.setupCursor)
	{
		this.spriteSheets[1].setFrame(5, true); 
	}
	else {
		this.spriteSheets[1].stop(); 
	}
	}
	}
	private void drawCustomGame(Graphics g)
	{
	int offY = 0;
	drawBackground(g);

	offY = 77;
	offY += drawRow(g, this.menuTitle, 0, 77);
	offY += 8;

	// The setup panel is fixed at 132 pixels. If it would reach the soft-key band it moves to
	// height - 153 (132 + 21), and the middle icon is left out.
	boolean panelFits = offY + 132 + 21 < this.height;
	
	if (panelFits) { drawMidIcon(g); }
	
	if (!panelFits) {
		offY = this.height - 153;
	}
	drawPanel(g, 0, offY, this.width, 132);

	int textY = offY + 16;

	int lineH = this.titleFont.lineHeight();
	this.titleFont.drawText(g, strings[2][7], 12, textY, Graphics.LEFT | Graphics.TOP);
	
	this.spriteSheets[1].draw(g, 188, 5 + offY);
	this.spriteSheets[1].advance();
	if (0 == this.setupCursor) {
		drawArrowPairCursor(g, 200, textY + 5 - 2, 32);
	}
	this.titleFont.drawText(g, strings[2][8], 12, textY + lineH, Graphics.LEFT | Graphics.TOP);
	
	// The level label is centred at x 128 on its own line below its caption. The other values are
	// centred at 200.
	this.titleFont.drawText(g, strings[3][levelLabelIndex[this.levelIndex]], 128, textY + lineH * 2, Graphics.HCENTER | Graphics.TOP);
	if (1 == this.setupCursor) {
		drawArrowPairCursor(g, 128, textY + lineH * 2 + 5 - 2, 20 + this.titleFont.textWidth(strings[3][levelLabelIndex[this.levelIndex]]));
	}
	this.titleFont.drawText(g, strings[2][9], 12, textY + lineH * 3, Graphics.LEFT | Graphics.TOP);
	
	// From 1000 up the time shows unlimitedText. The markers fit its width plus 20.
	if (1000 <= this.timeLeft)
	{
		this.titleFont.drawText(g, unlimitedText, 200, textY + lineH * 3, Graphics.HCENTER | Graphics.TOP);
		if (2 == this.setupCursor)
		{
		drawArrowPairCursor(g, 200, textY + lineH * 3 + 5 - 2, 20 + this.titleFont.textWidth(unlimitedText));
		}
	}
	else
	{
		this.titleFont.drawText(g, String.valueOf(this.timeLeft), 200, textY + lineH * 3, Graphics.HCENTER | Graphics.TOP);
		if (2 == this.setupCursor)
		{
		drawArrowPairCursor(g, 200, textY + lineH * 3 + 5 - 2, 20 + this.titleFont.textWidth(String.valueOf(this.timeLeft)));
		}
	}
	this.titleFont.drawText(g, strings[2][10], 12, textY + lineH * 4, Graphics.LEFT | Graphics.TOP);
	
	this.titleFont.drawText(g, String.valueOf(this.speed), 200, textY + lineH * 4, Graphics.HCENTER | Graphics.TOP);
	if (3 == this.setupCursor) {
		drawArrowPairCursor(g, 200, textY + lineH * 4 + 5 - 2, 20 + this.titleFont.textWidth(String.valueOf(this.speed)));
	}
	}

	/**
	 * Passes false, so drawArrowPair draws both markers around the value.
	 */
	private void drawArrowPairCursor(Graphics g, int nx, int ny, int twidth)
	{
		drawArrowPair(g, false, nx, ny, twidth);
	}

	/**
	 * Resets the setup values, preselects hosting, and sets portalState to -1 so the countdown
	 * waits for a type 10 value.
	 */
	private void initTwoPhones()
	{
		this.selectedIndex = 0; 
		
		this.levelIndex = 0;  
		
		this.timeLeft = 120;
		
		this.speed = 4;
		
		this.setupCursor = 0;

		this.menuTitle = strings[4][20];

		String[][] lines = this.titleFont.wrapText(strings[7][5], this.width - 20, 0);

		this.menuItems = lines[0];

		this.firstChoice = true;

		this.spriteSheets[0].setFrame(2, true);

		this.portalState = -1;
		
		this.spriteSheets[1].setImage(0, this.playerImages[this.selectedIndex]);
		this.spriteSheets[1].setFrame(5, true);
	}
	private void handleTwoPhones()
	{
		if (keyPressed(524288))
		{
		changeScreen(4);return;
		}
		// The first option leads to host setup (14), the second to join setup (15).
		if (keyPressed(270368))
		{
		if (this.firstChoice)
		{
			changeScreen(14);

			return;
		}

		changeScreen(15);
		}
		else if (keyPressed(66580))
		{
		this.firstChoice = (!this.firstChoice);
		}
	}

	private void drawTwoPhones(Graphics g)
	{
	int offY = 0;
	drawBackground(g);

	offY = 77;
	offY += headerOffset();
	offY += 8;

	boolean titleFits = offY + listHeight(this.menuItems) < this.height - 21;

	if (titleFits) { drawRow(g, this.menuTitle, 0, 77); }
	drawChoiceList(g, this.menuItems, strings[3][0], strings[3][1], this.firstChoice, 0, titleFits ? offY : 77, this.width);

	drawMidIcon(g);
	}

	/**
	 * Only the player can be chosen here. Level, time and speed keep the values from initTwoPhones
	 * until the host sends its own.
	 */
	private void initJoinSetup()
	{
		this.menuTitle = strings[4][19];

		this.setupCursor = 0;

		this.selectedIndex = 0; 	
		
		this.spriteSheets[1].setFrame(5, true); 
	}

	private void handleHostSetup()
	{
	boolean cursorMoved = false;
	// Returns to the two-phone screen. The next key starts hosting (16); the rest work as on the
	// custom setup screen.
	if (keyPressed(524288))
	{
		changeScreen(12);
	}
	else if (keyPressed(270368))
	{
		changeScreen(16);
	}
	else if (keyPressed(1028))
	{
		this.setupCursor -= 1;
		cursorMoved = true;
	}
	else if (keyPressed(65552))
	{
		this.setupCursor += 1;
		cursorMoved = true;
	}
	else if (keyDown(4098))
	{
		switch (this.setupCursor)
		{
		case 0: 
			GameIO.flushInput();
			this.selectedIndex -= 1;
			if (this.selectedIndex < 0) {
			this.selectedIndex = 3;
			}
			this.spriteSheets[1].setImage(0, this.playerImages[this.selectedIndex]);
			break;
		case 1: 
			GameIO.flushInput();
			this.levelIndex -= 1;
			break;
		case 2:
			if (10 < this.timeLeft) {
			this.timeLeft -= 10;
			}
			break;
		case 3:
			if (1 < this.speed) {
			this.speed -= 1;
			}
			break;
		default:
			break;
		}
	}
	else if (keyDown(16392))
	{
		switch (this.setupCursor)
		{
		case 0: 
			GameIO.flushInput();
			this.selectedIndex += 1;
			if (4 <= this.selectedIndex) {
			this.selectedIndex = 0;
			}
			this.spriteSheets[1].setImage(0, this.playerImages[this.selectedIndex]);
			break;
		case 1: 
			GameIO.flushInput();
			this.levelIndex += 1;
			break;
		case 2:
			if (this.timeLeft < 1000) {
			this.timeLeft += 10;
			}
			break;
		case 3:
			if (this.speed < 99) {
			this.speed += 1;
			}
			break;
		default:
			break;
		}
	}
	if (this.levelIndex < 0) { this.levelIndex = 5;
	}
	if (5 < this.levelIndex) {
	this.levelIndex = 0;
	}

	if (this.setupCursor < 0) { this.setupCursor = 3;
	}
	if (3 < this.setupCursor) {
	this.setupCursor = 0;
	}

	if (cursorMoved)
	{
	if (0 == this.setupCursor)
	{
		this.spriteSheets[1].setFrame(5, true); 
	}
	else {
		this.spriteSheets[1].stop(); 
	}
	}
	}

	private void drawHostSetup(Graphics g)
	{
	int offY = 0;
	drawBackground(g);

	offY = 77;
	offY += drawRow(g, this.menuTitle, 0, 77);
	offY += 8;

	boolean panelFits = offY + 132 + 21 < this.height;
	if (panelFits) { drawMidIcon(g); }
	if (!panelFits) { offY = this.height - 153; }
	drawPanel(g, 0, offY, this.width, 132);

	int textY = offY + 16;

	int lineH = this.titleFont.lineHeight();
	this.titleFont.drawText(g, strings[2][7], 12, textY, Graphics.LEFT | Graphics.TOP);
	
	this.spriteSheets[1].draw(g, 188, 5 + offY);
	this.spriteSheets[1].advance();
	if (0 == this.setupCursor) {
		drawArrowPairCursor(g, 200, textY + 5 - 2, 32);
	}
	this.titleFont.drawText(g, strings[2][8], 12, textY + lineH, Graphics.LEFT | Graphics.TOP);
	
	this.titleFont.drawText(g, strings[3][levelLabelIndex[this.levelIndex]], 128, textY + lineH * 2, Graphics.HCENTER | Graphics.TOP);
	if (1 == this.setupCursor) {
		drawArrowPairCursor(g, 128, textY + lineH * 2 + 5 - 2, 20 + this.titleFont.textWidth(strings[3][levelLabelIndex[this.levelIndex]]));
	}
	this.titleFont.drawText(g, strings[2][9], 12, textY + lineH * 3, Graphics.LEFT | Graphics.TOP);
	
	if (1000 <= this.timeLeft)
	{
		this.titleFont.drawText(g, unlimitedText, 200, textY + lineH * 3, Graphics.HCENTER | Graphics.TOP);
		if (2 == this.setupCursor)
		{
		drawArrowPairCursor(g, 200, textY + lineH * 3 + 5 - 2, 20 + this.titleFont.textWidth(unlimitedText));
		}
	}
	else
	{
		this.titleFont.drawText(g, String.valueOf(this.timeLeft), 200, textY + lineH * 3, Graphics.HCENTER | Graphics.TOP);
		if (2 == this.setupCursor)
		{
		drawArrowPairCursor(g, 200, textY + lineH * 3 + 5 - 2, 20 + this.titleFont.textWidth(String.valueOf(this.timeLeft)));
		}
	}
	this.titleFont.drawText(g, strings[2][10], 12, textY + lineH * 4, Graphics.LEFT | Graphics.TOP);
	
	this.titleFont.drawText(g, String.valueOf(this.speed), 200, textY + lineH * 4, Graphics.HCENTER | Graphics.TOP);
	if (3 == this.setupCursor) {
		drawArrowPairCursor(g, 200, textY + lineH * 4 + 5 - 2, 20 + this.titleFont.textWidth(String.valueOf(this.speed)));
	}
	}

	/**
	 * Only the player row exists. Returning goes back to the two-phone screen, and applying starts
	 * the device search (17).
	 */
	private void handleJoinSetup()
	{
		if (keyPressed(524288))
		{
			changeScreen(12);
		}
		else if (keyPressed(270368))
		{
		changeScreen(17);
		}
		else if (keyDown(4098))
		{
			GameIO.flushInput();
		
			this.selectedIndex -= 1;
		
			if (this.selectedIndex < 0) {
			this.selectedIndex = 3;
			}
		this.spriteSheets[1].setImage(0, this.playerImages[this.selectedIndex]);
		}
		else if (keyDown(16392))
		{
			GameIO.flushInput();
		
			this.selectedIndex += 1;
		
			if (4 <= this.selectedIndex) {
			this.selectedIndex = 0;
			}
		this.spriteSheets[1].setImage(0, this.playerImages[this.selectedIndex]);
		}
	}

	private void drawJoinSetup(Graphics g)
	{
	int offY = 0;

	drawBackground(g);

	offY = 77;
	offY += drawRow(g, this.menuTitle, 0, 77);
	offY += 8;

	boolean panelFits = offY + 132 + 21 < this.height;
	if (panelFits) { drawMidIcon(g); }
	if (!panelFits) { offY = this.height - 153; }
	drawPanel(g, 0, offY, this.width, 132);

	int textY = offY + 16;

	this.titleFont.drawText(g, strings[2][7], 12, textY, Graphics.LEFT | Graphics.TOP);
	
	this.spriteSheets[1].draw(g, 188, 5 + offY);
	this.spriteSheets[1].advance();
	if (0 == this.setupCursor) {
		drawArrowPairCursor(g, 200, textY + 5 - 2, 32);
	}
	}

	/**
	 * Closes any earlier link, starts a new BtManager as server and starts the hint at the right
	 * edge. A failure shows the first error text with only the first soft key.
	 */
	private void initHosting()
	{
		this.menuTitle = strings[4][21];
		
		String lines[] = this.titleFont.wrapText(strings[7][6], this.width - 20, 0)[0];
		
		this.menuItems = lines;

		try
		{
			this.netError = false;
			this.noDevicesFound = false;
			
			if (null != this.client) { this.client.disconnect(); }
			this.client = new BtManager();
			this.client.startServer();
			// Lets update resume from a pause without a key while the server waits.
			this.waitingNet = true;
			
			this.hintText = strings[11][0];

			this.hintCount = 0;
			
			this.hintX = this.width;
		}
		catch (Exception e)
		{
			this.netError = true;
			
			setMenuItems(0, -1);
			
			this.errorText = this.titleFont.wrapText(strings[12][0], this.width - 20, 0)[0];
			
			e.printStackTrace();
		}
	}

	private void handleHosting()
	{
		if (this.netError) {
			if (keyPressed(270368))
			{
				changeScreen(14);
			}
			return;
		}
		// Returns to host setup. Once a peer is connected, it goes to the host-connected screen
		// (24).
		if (keyPressed(524288))
		{
			changeScreen(14);
		} else if (this.client.isConnected()) {
			changeScreen(24);
		}

		// The hint moves 4 pixels per update. Once it is fully off the left edge it restarts at
		// the right.
		this.hintX -= 4;

		if (this.mainTextFont.textWidth(this.hintText) + 
			this.hintX < 0) {
			this.hintX = this.width;
			this.hintCount += 1;
			if (0 < this.hintCount) {
				// Picks hint 1..5 at random: the remainder of nextInt by 5 gives 0..4, plus 1.
				// Hint 3 gets the local device name filled in.
				int randomIndex = 1 + Math.abs(new Random().nextInt()) % 5;
			this.hintText = strings[11][randomIndex];
			if (3 == randomIndex) {
				this.hintText = StringUtil.fillTemplate(BtManager.getLocalName(), strings[11][randomIndex]);
			}
		}
		}
	}

	private void drawHosting(Graphics g)
	{
	drawBackground(g);

	int offY = 77;

	offY += drawRow(g, this.menuTitle, 0, 77);

	drawMidIcon(g);
	// An error or an empty search replaces the whole panel with the centred error text.
	if ((this.netError) || (this.noDevicesFound)) {
		drawCenteredList(g, this.errorText);
	}
	else
	{

		offY += 8;

		int nwidth = this.width;
		int nheight = this.height - offY - 21;
		int numItems = this.menuItems.length;
		int lineH = this.titleFont.lineHeight();
		int lineY = offY + 2;
		drawPanel(g, 0, offY, nwidth, nheight);
		int i = 0;
		for (; i < numItems; i++)
		{
		this.titleFont.drawText(g, this.menuItems[i], 10, lineY, Graphics.LEFT | Graphics.TOP);
		lineY += lineH;
		}

		lineY += 6;

		this.spriteSheets[0].draw(g, this.width / 2 - 10, lineY);
		this.spriteSheets[0].advance();

		// A rule 30 pixels above the panel bottom marks the hint band. The hint is clipped to that
		// band, 4 pixels in from each side.
		i = offY + 2 + nheight - 30;

		g.setColor(16760324);
		g.drawLine(0, i, this.width, i);
		drawCursor(g, 0, i - 2);
		drawCursor(g, this.width - 5, i - 2);

		saveClip(g);
		clipTo(g, 4, i + 1, this.width - 8, 30);
		
		this.mainTextFont.drawText(g, this.hintText, 10 + this.hintX, i + 3, Graphics.LEFT | Graphics.TOP);
		
		restoreClip(g);
	}
	}

	/**
	 * Records the search start time and starts a client search. The results appear later in the
	 * client's deviceNames.
	 */
	private void initJoining()
	{
		this.menuTitle = strings[4][22];
		
		String lines[] = this.titleFont.wrapText(strings[7][7], this.width - 20, 0)[0];
		
		this.menuItems = lines;

		try
		{
			this.netError = false;
			this.noDevicesFound = false;

			this.searchStart = System.currentTimeMillis();
			if (null != this.client) { this.client.disconnect(); }
			this.client = new BtManager();
			this.client.startClient();
			
			this.hintText = strings[11][0];

			this.hintCount = 0;

			this.hintX = this.width;
		}
		catch (Exception e)
		{
			this.netError = true;
			
			setMenuItems(0, -1);
			
			this.errorText = this.titleFont.wrapText(strings[12][0], this.width - 20, 0)[0];
			
			e.printStackTrace();
		}
	}

	/**
	 * netError and noDevicesFound keep the screen on the error text until confirmed. Without a result
	 * yet, only the hint scrolls.
	 */
	private void handleJoining()
	{
		if (this.netError) {
			if (keyPressed(270368))
			{
				changeScreen(15);
			}
			return;
		}
		// An empty search result keeps the screen on the error text until the user applies.
		if (this.noDevicesFound) {
			if (keyPressed(270368))
			{
				changeScreen(15);
			}
			return;
		}
		if (keyPressed(524288))
		{
		changeScreen(15);
		}
		else if (this.client.deviceNames != null)
		{
		// An empty device list after a completed inquiry more than 2 seconds after start
		// is reported with the "no devices" text. Anything else gets the general error text.
		if (this.client.deviceNames.length <= 0)
		{
			// no devices found: a finished search after the timeout is reported separately
			if ((DiscoveryListener.INQUIRY_COMPLETED == this.client.getInquiryResult()) && (System.currentTimeMillis() - this.searchStart > 2000L))
			{
			this.noDevicesFound = true;

			setMenuItems(0, -1);

			this.errorText = this.titleFont.wrapText(strings[12][1], this.width - 20, 0)[0];
			}
			else
			{
			this.netError = true;

			setMenuItems(0, -1);

			this.errorText = this.titleFont.wrapText(strings[12][0], this.width - 20, 0)[0];
			}
		} else {
			// Devices were found: a completed inquiry opens the device list, and any other inquiry
			// result counts as an error.
			if (DiscoveryListener.INQUIRY_COMPLETED == this.client.getInquiryResult())
			{
				changeScreen(18);
			}
			else
			{
				this.netError = true;

				setMenuItems(0, -1);

				this.errorText = this.titleFont.wrapText(strings[12][0], this.width - 20, 0)[0];
			}
		}
		}

		// The hint ticker runs as on the hosting screen, while the search is still pending.
		this.hintX -= 4;

		if (this.mainTextFont.textWidth(this.hintText) + this.hintX < 0) {
			this.hintX = this.width;
		this.hintCount += 1;
		if (0 < this.hintCount) {
			int randomIndex = 1 + Math.abs(new Random().nextInt()) % 5;
			this.hintText = strings[11][randomIndex];
			if (3 == randomIndex) {
			this.hintText = StringUtil.fillTemplate(BtManager.getLocalName(), strings[11][randomIndex]);
			}
		}
		}
	}

	private void drawJoining(Graphics g)
		{
		drawBackground(g);

		int offY = 77;

		offY += drawRow(g, this.menuTitle, 0, 77);

		drawMidIcon(g);
		if ((this.netError) || (this.noDevicesFound)) {
		drawCenteredList(g, this.errorText);
		}
		else
		{

		offY += 8;

		int nheight = this.height - offY - 21;
		drawPanel(g, 0, offY, this.width, nheight);
		int numItems = this.menuItems.length;
		int lineH = this.titleFont.lineHeight();
		int lineY = offY + 2;
		for (int i = 0; i < numItems; i++) {
			this.titleFont.drawText(g, this.menuItems[i], 10, lineY, Graphics.LEFT | Graphics.TOP);
			lineY += lineH;
		}
		lineY += 6;
		this.spriteSheets[0].draw(g, this.width / 2 - 10, lineY);
		this.spriteSheets[0].advance();
		int i = offY + 2 + nheight - 30;
		g.setColor(16760324);
		g.drawLine(0, i, this.width, i);
		drawCursor(g, 0, i - 2);
		drawCursor(g, this.width - 5, i - 2);
		saveClip(g);
		clipTo(g, 4, i + 1, this.width - 8, 30);
		this.mainTextFont.drawText(g, this.hintText, 10 + this.hintX, i + 3, Graphics.LEFT | Graphics.TOP);
		restoreClip(g);
		}
	}

	/**
	 * Lists the names the search found, with the first device selected. setupCursor is the index
	 * passed to connectService.
	 */
	private void initDeviceList()
	{
		this.menuTitle = strings[4][19];

		this.menuItems = this.client.deviceNames;
		
		this.setupCursor = 0; 

		int offY = 77;
		offY += headerOffset();
		offY += 8;
		int nheight = this.height - offY - 21;
		setupList(this.menuItems, this.setupCursor, 0, offY, this.width, nheight);
	}
	private void handleDeviceList()
	{
		if (keyPressed(524288))
		{
			changeScreen(15);
		}
		else if (keyPressed(270368))
		{
			// On a successful connect it sends this player's image index as message type 10 and
			// waits on the join-connected screen. A failed connect stays on the list.
			if (this.client.connectService(this.setupCursor))
			{
				this.waitingNet = true;
				
				this.client.sendMedium((byte)10, GameIO.playerId, this.selectedIndex);
				
				changeScreen(25);
			}
		}
		else
		{
			boolean goDown = false;
			
			if (keyPressed(1028))
			{
			goDown = false;
			}
			else if (keyPressed(65552))
			{
			goDown = true;
			}
			else return;

			// The first key moves back and the second forward.
			this.setupCursor = moveSelection(goDown);
		}
	}

	private void drawDeviceList(Graphics g)
	{
	drawBackground(g);

	drawRow(g, this.menuTitle, 0, 77);
	drawMidIcon(g);
	drawNav(g);
	}

	/**
	 * 60 ticks here against 58 in initJoinConnected.
	 */
	private void initHostConnected()
	{
		this.menuTitle = strings[4][21];
		// Fills the remote device name into the connected message.
		String text = StringUtil.fillTemplate(this.client.getRemoteName(), strings[7][8]);

		this.menuItems = this.titleFont.wrapText(text, this.width - 20, 0)[0];

		this.timer = 60; 
	}

	private void handleHostConnected()
	{	
		if (keyPressed(524288))
		{
		this.client.disconnect();
		changeScreen(14);
		}
		else if ((this.client.isConnected()) && (keyPressed(270368)))
		{
		// Sends the setup in order: player (10), level (11), time (13) and speed (12), then the
		// start message (0), and starts the countdown.
		this.client.sendMedium((byte)10, GameIO.playerId, this.selectedIndex);
		
		this.client.sendMedium((byte)11, GameIO.playerId, this.levelIndex);
		
		this.client.sendMedium((byte)13, GameIO.playerId, this.timeLeft);
		
		this.client.sendMedium((byte)12, GameIO.playerId, this.speed);
		
		// Masks the clock to its low 28 bits, so the value fits a positive int on both sides.
		this.lastPlayTime = (int)(0xFFFFFFFL & System.currentTimeMillis());
		
		this.client.sendMedium((byte)0, GameIO.playerId, (int)this.lastPlayTime);
		changeScreen(19);
		}
	}
	private void drawHostConnected(Graphics g)
	{
	int offY = 0;

	drawBackground(g);

	offY = 77;
	offY += drawRow(g, this.menuTitle, 0, 77);
	drawMidIcon(g);
	offY += 8;
	int nheight = this.height - offY - 21;
	drawPanel(g, 0, offY, this.width, nheight);
	int numItems = this.menuItems.length;
	int lineH = this.titleFont.lineHeight();
	int lineY = offY + 2;
	for (int i = 0; i < numItems; i++) {
		this.titleFont.drawText(g, this.menuItems[i], this.width / 2, lineY, Graphics.HCENTER | Graphics.TOP);
		lineY += lineH;
	}
	// A marker at the left of the label under the message, one line below the text.
	int i = lineY + lineH;
	drawArrowPair(g, true, this.width / 2, i + 5, 10 + this.titleFont.textWidth(strings[3][20]));
	this.titleFont.drawText(g, strings[3][20], this.width / 2, i, Graphics.HCENTER | Graphics.TOP);
	}
	private void initJoinConnected()
	{
		this.menuTitle = strings[4][22];
		String text = StringUtil.fillTemplate(this.client.getRemoteName(), strings[7][10]);

		this.menuItems = this.titleFont.wrapText(text, this.width - 20, 0)[0];

		this.timer = 58; 
	}

	private void drawJoinConnected(Graphics g)
	{
	int offY = 0;

	drawBackground(g);

	offY = 77;
	offY += drawRow(g, this.menuTitle, 0, 77);
	drawMidIcon(g);
	offY += 8;
	int nheight = this.height - offY - 21;
	drawPanel(g, 0, offY, this.width, nheight);
	int numItems = this.menuItems.length;
	int lineH = this.titleFont.lineHeight();
	int lineY = offY + 2;
	for (int i = 0; i < numItems; i++) {
		this.titleFont.drawText(g, this.menuItems[i], this.width / 2, lineY, Graphics.HCENTER | Graphics.TOP);
		lineY += lineH;
	}
	}

	/**
	 * Reads at most one message per update. The layout is a type byte, an int at offset 1 and an
	 * int at offset 5, matching sendMedium's (type, player id, value).
	 */
	private void handleJoinConnected()
	{
		if (keyPressed(524288))
		{
			changeScreen(15);
		}
		else if (this.client.isConnected())
		{
			byte[] data = this.client.pollMessage();

			if (null != data) {
				switch (data[0])
				{
				// Type 0 carries the player id and the start time and starts the countdown.
				case 0: 
				GameIO.playerId = BtManager.readInt(data, 1);
				
				this.lastPlayTime = BtManager.readInt(data, 5);
				
				changeScreen(19);
				break;
				case 10: 
				{
				int value = BtManager.readInt(data, 5);
				// Values outside the ranges the host's setup allows are dropped, so bad data keeps
				// the current setting.
				if ((0 <= value) && (value <= 3)) { this.portalState = value; }
				break;
				}
				case 11: 
				{
				int value = BtManager.readInt(data, 5);
				if ((0 <= value) && (value <= 5)) { this.levelIndex = value; }
				break;
				}
				case 12: 
				{
				int value = BtManager.readInt(data, 5);
				if ((1 <= value) && (value <= 99)) { this.speed = value; }
				break;
				}
				case 13: 
				{
				int value = BtManager.readInt(data, 5);
				if ((10 <= value) && (value <= 1000)) { this.timeLeft = value; }
				break;
				}
				default:
				break;
				}
			}
		}
	}
	private void drawCountdown(Graphics g)
	{
	drawBackground(g);

	int offY = 77;

	offY += drawRow(g, this.menuTitle, 0, 77);

	drawMidIcon(g);

	offY += 8;
	int nheight = this.height - offY - 21;
	drawPanel(g, 0, offY, this.width, nheight);
	
	int numItems = this.menuItems.length;
	
	int lineH = this.titleFont.lineHeight();
	
	int lineY = offY + 2;
	for (int i = 0; i < numItems; i++) {
	this.titleFont.drawText(g, this.menuItems[i], this.width / 2, lineY, Graphics.HCENTER | Graphics.TOP);
	lineY += lineH;
	}

	// Shows timer / 10: 60 ticks show 6, and the digit drops every 10 updates.
	this.titleFont.drawText(g, String.valueOf(this.timer / 10), this.width / 2, lineY, Graphics.HCENTER | Graphics.TOP);
	}
	/**
	 * The host also sends its timer to the peer as message type 1.
	 */
	private void initCountdown()
	{
	this.menuItems = this.titleFont.wrapText(strings[7][11], this.width - 20, 0)[0];
	if (this.client.isServer()) { this.client.sendMedium((byte)1, GameIO.playerId, this.timer);
	}
	}

	private void handleCountdown()
	{
	if (keyPressed(524288))
	{
		changeScreen(4);
	}

	// The timer counts down once per update and stops at 0.
	if (0 < this.timer) { this.timer -= 1; }

	// Exit is requested only once portalState is set, so at 0 the countdown waits for the peer's
	// type 10 message.
	if ((this.timer <= 0) && (0 <= this.portalState)) { this.exitRequested = true;
	}

	// A sound plays once per 10 ticks, at 51, 41 and so on.
	if (1 == this.timer % 10)
	{
		this.sound.playEffect(2);
	}

	// Only the host polls here, and only until portalState has been set.
	if ((this.portalState < 0) && (this.client.isServer()))
	{
		byte[] data = this.client.pollMessage();

		if (null != data) {
			switch (data[0])
			{
			case 10: 
			{
			int value = BtManager.readInt(data, 5);
			if ((0 <= value) && (value <= 3)) { this.portalState = value; }
			break;
			}
			default:
			break;
			}
		}
	}
	}

	/**
	 * Black horizontal lines on every second row, starting one row below ny.
	 */
	public static void drawStripes(Graphics g, int nx, int ny, int nwidth, int nheight)
	{
	g.setColor(0);
	for (int i = ny + 1; i < ny + nheight; i += 2)
	{
		g.drawLine(nx, i, nx + nwidth - 1, i);
	}
	}

	/**
	 * A title box with only its top corner marks (type 2), then a body box one pixel higher with
	 * only its bottom marks (type 1), so the two join. The body has room for two options when both
	 * are given.
	 */
	private void drawMenuPanel(Graphics g, String title, String[] list, String optionA, String optionB, boolean firstSelected, int nx, int ny, int nwidth)
	{
	int numItems = 0; if (null != list) numItems = list.length;
	
	int lineH = this.titleFont.lineHeight();
	
	int titleH = 10 + this.titleFont.lineHeight();

	int offY = ny + titleH + 1;

	drawPanelFrame(g, nx, ny, nwidth, titleH, 2);

	// With both options present the body adds two and a half lines for them.
	drawPanelFrame(g, nx, ny + titleH - 1, nwidth, null != optionA && null != optionB ?
		lineH * numItems + 10 + lineH * 2 + lineH / 2 : lineH * numItems + 10, 1);

	g.setColor(16760324);
	drawCursor(g, nx, ny + titleH - 4);
	drawCursor(g, nx + nwidth - 6, ny + titleH - 4);
		
	this.titleFont.drawText(g, title, this.width / 2, ny + this.titleFont.lineHeight() / 2 + 6, Graphics.HCENTER | Graphics.VCENTER);
	for (int i = 0; i < numItems; i++)
	{
		this.titleFont.drawText(g, list[i], nx + nwidth / 2, offY, Graphics.HCENTER | Graphics.TOP);

		offY += lineH;
	}

	if ((null != optionA) && (null != optionB))
	{
		offY += lineH / 2;
	
		this.titleFont.drawText(g, optionA, nx + nwidth / 2, offY, Graphics.HCENTER | Graphics.TOP);
	
		this.titleFont.drawText(g, optionB, nx + nwidth / 2, offY + lineH, Graphics.HCENTER | Graphics.TOP);

		int selStringW = this.titleFont.textWidth(firstSelected ? optionA : optionB);

		selStringW += 20;

		int selStringY = ny + titleH - 1 + 7 + (firstSelected ? numItems : numItems + 1) * lineH + lineH / 2;

		drawSprite(g, this.spriteA[3], nx + nwidth / 2 - selStringW / 2 - buttonLayout[1][2], selStringY, buttonLayout[1][0], buttonLayout[1][1], buttonLayout[1][2], buttonLayout[1][3]);
		
		drawSprite(g, this.spriteA[3], nx + nwidth / 2 + selStringW / 2, selStringY, buttonLayout[0][0], buttonLayout[0][1], buttonLayout[0][2], buttonLayout[0][3]);
	}

	// The arrows follow the paged text: back after the first page, forward before the last.
	drawPageArrows(g, this.pageIndex > 0, this.pageCount - 1 != this.pageIndex);
	}

	/**
	 * Prepares lines and options for drawTitledMenu. Index 6 pages the text to the screen and
	 * shows the options only when the text fits on one page; 15 and 17 use unpaged text.
	 */
	public final void setScreenItems(int index)
	{
	switch (index)
	{
	case 6:
		{
		this.menuTitle = strings[2][6];
		boolean oneScreen = false;
		// Page height is the screen minus 15, two lines and the soft-key band.
		int pageH = this.height - (15 + this.titleFont.lineHeight() * 2 + 21);
		// pageCount counts the pages of the text with three extra breaks appended, which can be
		// one more than the plain text gives. That extra page then shows only the options.
		String[][] paddedPages = this.titleFont.wrapText(strings[7][2] + "|||", this.width - 30, pageH);
		if (paddedPages.length <= 1) {
		oneScreen = true;
		}
		this.pageCount = paddedPages.length;

		System.out.println(new StringBuffer().append("height ").append(pageH).append(", ").append(5).toString());
		
		String[][] pages = this.titleFont.wrapText(strings[7][2], this.width - 30, pageH);
		
		this.pageIndex = 0;
		
		this.lines = pages[0];
		if (oneScreen) {
		this.extraLines[0] = strings[3][23];
		this.extraLines[1] = strings[3][24];
		} else {
		this.extraLines[0] = null;
		this.extraLines[1] = null;
		}
		break;
		}
	case 15:
		this.menuTitle = strings[4][15];
		this.lines = this.titleFont.wrapText(strings[7][3], this.width - 30, 0)[0];
		this.extraLines[0] = null;
		this.extraLines[1] = null;
		break;
	case 17:
		this.menuTitle = strings[4][17];
		this.lines = this.titleFont.wrapText(strings[7][17], this.width - 30, 0)[0];
		this.extraLines[0] = strings[1][7];
		this.extraLines[1] = strings[3][22];
		break;
	default:
		return;
	}
	}
	/**
	 * Moves pageIndex by one within bounds. For index 6 it reloads the page and shows the options
	 * only on the last page. It returns false on the last page.
	 */
	public final boolean stepPage(int index, boolean goLeft, boolean goRight)
	{
	boolean changed = false;

	if ((goLeft) && (0 < this.pageIndex)) {
		this.pageIndex -= 1;
		changed = true;
	}
	if ((goRight) && (this.pageIndex < this.pageCount - 1))
	{
		this.pageIndex += 1;
		changed = true;
	}

	if (changed)
	{
		switch (index)
		{
		case 6:
			{
			int pageH = this.height - (15 + this.titleFont.lineHeight() * 2 + 21);
			boolean shortLastPage = false;
			String[][] paddedPages = this.titleFont.wrapText(strings[7][2] + "|||", this.width - 30, pageH);
			// When the padded last page holds no more than the three added breaks, lines becomes
			// null there and only the options are drawn.
			if (paddedPages[paddedPages.length - 1].length <= 3) {
				shortLastPage = true;
			}

			String[][] pages = this.titleFont.wrapText(strings[7][2], this.width - 30, pageH);
			
			this.lines = 
			(shortLastPage) && (this.pageIndex == this.pageCount - 1) ? 
			null : pages[this.pageIndex];
			if (this.pageIndex == this.pageCount - 1) {
				this.extraLines[0] = strings[3][23];
				this.extraLines[1] = strings[3][24];
			} else {
				this.extraLines[0] = null;
				this.extraLines[1] = null;
			}
			break;
			}
		default:
			break;
		}
	}
	return this.pageIndex == this.pageCount - 1 ? false : true;
	}
	public final void drawTitledMenu(Graphics g, boolean firstSelected, int nx, int ny, int nwidth, int nheight)
	{
	drawMenuPanel(g, this.menuTitle, this.lines, this.extraLines[0], this.extraLines[1], firstSelected, nx, ny, nwidth);
	}

	/**
	 * Content height of the paged panel: the lines plus four more lines, or four lines when lines
	 * is null.
	 */
	public final int pageHeight()
	{
	return null == this.lines ? 4 * this.titleFont.lineHeight() : (1 + this.lines.length + 3) * this.titleFont.lineHeight();
	}
	/**
	 * In-game settings layout. The last row is pushed down 10 pixels and the highlight follows it.
	 * Values are drawn at x 124.
	 */
	private void drawSettingsList(Graphics g, String title, String[] list, int select, int nx, int ny, int nwidth, int nheight)
	{
	int numItems = list.length;

	int lineH = this.titleFont.lineHeight();

	int offH = headerOffset();

	int maxVisible = Math.min((nheight - 20) / lineH, numItems);
	
	int lineY = ny + offH + 1;
	if (this.noText) { drawPanel(g, nx, ny + offH - 1, nwidth, lineH * maxVisible + 20 + 10); }
	else {
		drawPanelFrame(g, nx, ny, nwidth, offH, 2);

		drawPanelFrame(g, nx, ny + offH - 1, nwidth, lineH * maxVisible + 20 + 10, 1);

		drawCursor(g, nx, ny + offH - 4);
		drawCursor(g, nx + nwidth - 6, ny + offH - 4);
		
		this.titleFont.drawText(g, title, this.width / 2, ny + this.titleFont.lineHeight() / 2 + 6, Graphics.HCENTER | Graphics.VCENTER);
	}
	for (int i = 0; i < numItems; i++)
	{
		// Extra gap before the last row only.
		if (numItems - 1 == i) { lineY += 10; }
		
		this.titleFont.drawText(g, this.menuItems[i], 30, lineY, Graphics.LEFT | Graphics.TOP);

		lineY += lineH;
	}

	int rowY = ny + offH + 6;
	for (int i = 0; i < numItems; i++)
	{
		switch (this.menuIds[i])
		{
		case 1:
			this.buttons[1].draw(g, 124, rowY - 1);
			this.buttons[1].advance();
			break;
		case 2:
			this.buttons[0].draw(g, 124, rowY - 3);
			this.buttons[0].advance();
			break;
		case 3:
			{
			String choice = "";
			switch (this.difficulty)
			{
			case 0:
			choice = strings[3][27];
			break;
			case 1:
			choice = strings[3][25];
			break;
			case 2:
			choice = strings[3][26];
			break;
			default:
			break;
			}
			this.titleFont.drawText(g, choice, 124, rowY - 5, Graphics.LEFT | Graphics.TOP);
			break;
			}
		default:
			break;
		}
		rowY += lineH;
	}

	// Highlight position: 8 pixels below the title row, one line per row, plus the 10-pixel gap on
	// the last row.
	int selStringY = ny + offH + 8 + select * lineH;
	if (numItems - 1 == select) { selStringY += 10; }
	drawSprite(g, this.spriteA[3], 8, selStringY, buttonLayout[1][0], buttonLayout[1][1], buttonLayout[1][2], buttonLayout[1][3]);
	}

	/**
	 * Prepares both views at once: lines for the three-way choice, and menuItems for the help that
	 * option 2 opens.
	 */
	private void initModeChoice()
	{
		this.menuTitle = strings[4][1];
		String[][] wrapped = this.titleFont.wrapText(strings[7][4], this.width - 20, 0);

		this.lines = wrapped[0];

		this.modeChoice = 0;
		this.showingModeHelp = false;

		wrapped = this.mainTextFont.wrapText(strings[6][3], this.width - 20, 0);

		this.menuItems = wrapped[0];

		this.scrollPos = 0;
	}

	private void handleModeChoice()
	{
	// In the help view, applying does nothing, returning shows the choices again, and the scroll
	// keys move one line per update while held.
	if (this.showingModeHelp)
	{
		if (keyPressed(270368))
		{
		return;
		}
		if (keyPressed(524288))
		{
		this.showingModeHelp = false;
		setMenuItems(0, 1);
		}
		else if (keyDown(1028))
		{
		scrollBy(true, false);
		}
		else if (keyDown(65552))
		{
		scrollBy(false, true);
		}
	}
	else
	{
		if (keyDown(524288)) { changeScreen(3);
		} else if (keyPressed(270368)) {
		// Options 0 and 1 fix fastMode, clear showModeChoice so Play goes straight to the submenu
		// from then on, and save. Option 2 opens the help text.
		switch (this.modeChoice)
		{
		case 0:
			this.fastMode = false;
			this.showModeChoice = false;
			saveRecords();
			changeScreen(4);
			break;
		case 1:
			this.fastMode = true;
			this.showModeChoice = false;
			saveRecords();
			changeScreen(4);
			break;
		case 2:
			setMenuItems(-1, 1);
			this.scrollPos = 0;
			this.showingModeHelp = true;
			break;
		default:
			break;
		}
		}
		else
		{
		if (keyPressed(1028))
		{
			this.modeChoice -= 1;
		} else if (keyPressed(65552)) {
			this.modeChoice += 1;
		}
		}
		// The choice wraps within 0..2.
		if (this.modeChoice < 0) this.modeChoice = 2;
		if (2 < this.modeChoice) { this.modeChoice = 0;
		}
	}
	}

	private void drawModeChoice(Graphics g)
	{
		drawBackground(g);

		int offY = 77;

		offY += headerOffset();
		offY += 8;

		boolean titleFits = offY + choiceHeight(this.lines) < this.height - 21;
	
		if (titleFits) { drawRow(g, this.menuTitle, 0, 77); }
	
		if (!titleFits) { offY = 77; }
	
		int nheight = this.height - offY - 21;

		if (this.showingModeHelp) {
			drawScrollList(g, this.menuItems, this.scrollPos, 0, offY, this.width, nheight);
		} else {
			String str0 = strings[3][2];
			String str1 = strings[3][3];
			String str2 = strings[3][4];
			drawChoiceBoxWide(g, this.lines, str0, str1, str2, this.modeChoice, 0, offY, this.width);
		}

		drawMidIcon(g);
	}

	/**
	 * Height of drawChoiceBoxWide's box, one line more than the two-option box for the third
	 * option. Example: lineH 14 and 2 lines give 28 + 35 + 10 + 14 = 87.
	 */
	private int choiceHeight(String[] list)
	{		int numItems = list.length;
	
			int lineH = this.titleFont.lineHeight();
	
		return lineH * numItems + 5 * lineH / 2 + 10 + lineH;
	}
	private void drawChoiceBoxWide(Graphics g, String[] list, String str0, String str1, String str2, int select, int nx, int ny, int nwidth)
	{
		int numItems = list.length;

		int lineH = this.titleFont.lineHeight();

		int offY = ny + 2;

		int nheight = lineH * numItems + 5 * lineH / 2 + 10 + lineH;

		drawPanel(g, nx, ny, nwidth, nheight);
	
		for (int i = 0; i < numItems; i++)
		{
		this.titleFont.drawText(g, list[i], nx + nwidth / 2, offY, Graphics.HCENTER | Graphics.TOP);

		offY += lineH;

		}

		offY += lineH / 2;

		this.titleFont.drawText(g, str0, nx + nwidth / 2, offY, Graphics.HCENTER | Graphics.TOP);
		
		this.titleFont.drawText(g, str1, nx + nwidth / 2, offY + lineH, Graphics.HCENTER | Graphics.TOP);
		
		this.titleFont.drawText(g, str2, nx + nwidth / 2, offY + lineH * 2, Graphics.HCENTER | Graphics.TOP);

		int selStringW = 0;
		switch (select)
		{
		case 0: 
			selStringW = 20 + this.titleFont.textWidth(str0);
			break;
		case 1: 
			selStringW = 20 + this.titleFont.textWidth(str1);
			break;
		case 2: 
			selStringW = 20 + this.titleFont.textWidth(str2);
			break;
		default:
			break;
		}

		// The selected option sits numItems + select lines down, plus half a line, with 7 pixels
		// to align with the text.
		int selStringY = ny + 7 + (numItems + select) * lineH + lineH / 2;

		drawSprite(g, this.spriteA[3], nx + nwidth / 2 - selStringW / 2 - buttonLayout[1][2], selStringY, buttonLayout[1][0], buttonLayout[1][1], buttonLayout[1][2], buttonLayout[1][3]);
		
		drawSprite(g, this.spriteA[3], nx + nwidth / 2 + selStringW / 2, selStringY, buttonLayout[0][0], buttonLayout[0][1], buttonLayout[0][2], buttonLayout[0][3]);
	}

	/**
	 * Centres a box of the lines vertically. Example: a screen 320 high with 3 lines of 14 puts
	 * the top at (320 - 42) / 2 = 139.
	 */
	public final void drawCenteredList(Graphics g, String[] list)
	{
	int numItems = list.length;

	int lineH = this.titleFont.lineHeight();

	int offY = (this.height - numItems * lineH) / 2;

	int nwidth = this.width - 10;

	int height = numItems * lineH + 10;

	int lineY = offY + 5;
	lineY++;

	drawPanelFrame(g, 5, offY, nwidth, height, 0);

	for (int i = 0; i < numItems; i++)
	{
		this.titleFont.drawText(g, list[i], 5 + nwidth / 2, lineY, Graphics.HCENTER | Graphics.TOP);

		lineY += lineH;
	}
	}

	/**
	 * Always draws the left marker when leftOnly is set. Otherwise it draws both, around a label
	 * twidth wide centred on nx.
	 */
	public final void drawArrowPair(Graphics g, boolean leftOnly, int nx, int ny, int twidth)
	{
	// The left marker ends where the label's left half begins, and the right marker starts at its
	// right edge.
	int leftX = nx - (twidth / 2 + buttonLayout[0][2]);
	int rightX = nx + twidth / 2;
	int cursorX = leftOnly ? leftX : rightX;
	int labelX = leftOnly ? rightX : leftX;

	if (!leftOnly) drawSprite(g, this.spriteA[3], labelX, ny, buttonLayout[0][0], buttonLayout[0][1], buttonLayout[0][2], buttonLayout[0][3]);

	drawSprite(g, this.spriteA[3], cursorX, ny, buttonLayout[1][0], buttonLayout[1][1], buttonLayout[1][2], buttonLayout[1][3]);
	}

	/**
	 * Builds the in-game settings rows from settingsMenuIds. The button sprites are set up as in
	 * initOptions.
	 */
	public final void initSettings()
	{
		this.menuTitle = strings[4][14];

		this.menuIds = settingsMenuIds;

		this.menuItems = new String[this.menuIds.length];

		for (int i = 0; i < this.menuItems.length; i++) {
			this.menuItems[i] = strings[2][this.menuIds[i]];
		}

		int frameIndex = this.sound.position / 20;
		frameIndex = frameIndex * 2 + 3;
		this.buttons[0].setFrame(frameIndex, false);
		this.buttons[0].play();
		
		this.buttons[1].setFrame(this.musicOn ? 1 : 0, false);
		this.buttons[1].play();
	}
	public final void drawSettings(Graphics g, int select, int nx, int ny, int nwidth, int nheight)
	{
	drawSettingsList(g, this.menuTitle, this.menuItems, select, nx, ny, nwidth, nheight);
	}

	/**
	 * Height of the settings content: the rows plus two lines.
	 */
	public final int contentHeight()
	{
	return (2 + this.menuItems.length) * this.titleFont.lineHeight();
	}

			/**
			 * Has no effect on the start, language and sound screens. Elsewhere it stops all
			 * sound, flushes input and sets paused, which update clears on the next key.
			 */
			public final void pauseGame()
			{
				if ((this.screen != 0) && (this.screen != 1) && (this.screen != 2))
				{
				this.sound.stopAll();

				GameIO.flushInput();
				this.paused = true;
				} 
			}

			/**
			 * Order matters: the sheets are read first, then the images, then assignSprites hands
			 * the images to the sheets' frames.
			 */
			private void loadGraphics()
			{
				loadSpriteSheets();
				loadMenuImages();
				assignSprites();
			}
			private void loadSpriteSheets()
{
	DataInputStream dataInputStream = null;
	try
	{
		dataInputStream = new DataInputStream(getClass().getResourceAsStream("/menu_sprite.bin")); 

		// The count is followed by one record per sheet; 4 bytes are skipped before TextWrapper
		// reads each one.
		int scount = dataInputStream.readInt(); 
		
		if (0 < scount)
		{
		this.spriteSheets = new TextWrapper[scount]; 
		
		for (int x = 0; x < scount; x++)
		{
			dataInputStream.skip(4L); 
			this.spriteSheets[x] = new TextWrapper(dataInputStream); 
		}
		}
	}
	catch (Exception exception)
	{
		exception.printStackTrace();
	} finally { 
			try { if (null != dataInputStream) dataInputStream.close();
			}
			catch (Exception localException1) {}
		}
	}

			/**
			 * openPak reads the count into spriteCount. The images follow as size-prefixed blocks,
			 * read in order by readImage.
			 */
			private void loadMenuImages()
			{
				DataInputStream dataInputStream = null;
				try
				{
					dataInputStream = openPak("/menu_sprite.pak");

					int count = this.spriteCount;

					if (0 < count) { this.spriteImages = new Image[count];

					for (int x = 0; x < count; x++)
					{
						this.spriteImages[x] = readImage(dataInputStream);
					}
					}

					closeStream(dataInputStream);
				}
				catch (Exception e) { e.printStackTrace(); } finally { 
				try { closeStream(dataInputStream);
				}
				catch (Exception localException) {}
			}
			}

			/**
			 * Hands out spriteImages in order, frameCount images to each sheet. Sheet 0 is copied
			 * into the two button wrappers after its frames are set.
			 */
			private void assignSprites()
			{
				int index = 0;

				if (null == this.spriteSheets) return;

				for (int sx = 0; sx < this.spriteSheets.length; sx++)
				{
					Image localImages[] = new Image[this.spriteSheets[sx].frameCount()];
					for (int ix = 0; ix < this.spriteSheets[sx].frameCount(); ix++)
					{
						if (1 == index)
						{
						// Happens once, since index only grows. Image 1 is replaced by its first
						// palette variant, and all variants go to playerImages for the player
						// choice.
						this.playerImages = loadPakImages(spriteKeys, index);
						this.spriteImages[index] = this.playerImages[0];
						}

						localImages[ix] = this.spriteImages[(index++)];
					}

					this.spriteSheets[sx].frames = localImages;
		if (0 == sx)
		{
			this.buttons = new TextWrapper[2];
			this.buttons[0] = this.spriteSheets[sx].copy();
			
			this.buttons[1] = this.spriteSheets[sx].copy();
		}
				}
			}

			/** Copies the image and overwrites the data behind its PLTE chunk tag with the given palette. */
			private static Image mergeImage(byte[] image, byte[] palette)
			{
				int newPosition = 0;
				try
				{
					// The scan starts at 16, past the start of the file, and stops at the first
					// tag. The palette bytes are then written right after it.
					for (int i = 16; i < image.length; i++)
					{
						if ((image[(i - 3)] == 80) && (image[(i - 2)] == 76) && (image[(i - 1)] == 84) && (image[i] == 69)) {
							newPosition = i + 1;
							break;
						}
					}

					byte newArr[] = new byte[image.length];
					System.arraycopy(image, 0, newArr, 0, image.length);
					System.arraycopy(palette, 0, newArr, newPosition, palette.length);
					return Image.createImage(newArr, 0, newArr.length);
				}
				catch (Exception ex) {
					// Any failure, such as a palette that runs past the end of the copy, falls
					// back to the unchanged image.
					return Image.createImage(image, 0, image.length);
				}
			}

			/**
			 * Walks the size-prefixed blocks and skips all but block index, then builds one image
			 * per palette from it. On failure the array keeps null entries.
			 */
			private Image[] loadPakImages(byte[][] palettes, int index)
			{
				DataInputStream dataStream = null;
				Image imagesA[] = null;
				try
				{
					imagesA = new Image[palettes.length]; 

					dataStream = openPak("/menu_sprite.pak");

					int count = this.spriteCount;

					if (0 < count) {
					for (int x = 0; x < count; x++)
					{
						int size = dataStream.readInt();

						if (0 < size) {
						if (index == x)
						{
							byte imageData[] = new byte[size];
							dataStream.readFully(imageData);
							for (int i = 0; i < palettes.length; i++)
							{
							imagesA[i] = mergeImage(imageData, palettes[i]);
							}
							break;
						}

						dataStream.skip(size);
						}
					}
					}

					closeStream(dataStream);
				}
				catch (Exception ex) {
				ex.printStackTrace(); } finally { 
				try { closeStream(dataStream);
				}
				catch (Exception localException) {}
			}
			return imagesA;
			}

			/**
			 * Leaves the stream at the first block. spriteCount stays 0 if the header can not be
			 * read.
			 */
			private DataInputStream openPak(String fileName)
					throws Exception
			{
				this.spriteCount = 0;

				DataInputStream dataStream = new DataInputStream(getClass().getResourceAsStream(fileName));

				this.spriteCount = dataStream.readInt();

				return dataStream;
			}

			/**
			 * A size of 0 or less gives null and reads no further bytes.
			 */
			static Image readImage(DataInputStream dataStream) throws Exception
			{
				Image image = null;

				int size = dataStream.readInt();

				if (0 < size)
				{
					byte data[] = new byte[size];

					dataStream.readFully(data);

					image = Image.createImage(data, 0, size);
				}

				return image;
			}
			
			static void closeStream(DataInputStream dataStream) throws Exception
			{
				if (null != dataStream) {
				dataStream.close();
				}
			}

			/**
			 * Inserts at the first slot the new record beats: a higher level, or an equal level
			 * with more bombs. Lower slots move down and the third drops out. Example: with levels
			 * 2500, 1000 and 600, a level 1000 record with more bombs than slot 1 takes slot 1,
			 * and 600 is dropped.
			 */
			public final boolean addRecord(int level, int score, int bombs)
			{
				boolean highscore = false;

		for (int i = 0; i < 3; i++)
			if ((this.recordLevels[i] < level) || 
				(this.recordLevels[i] == level) && (this.recordBombs[i] < bombs))
			{
				highscore = true;

				for (int j = 2; i < j; j--)
				{
					this.recordTimes[j] = this.recordTimes[(j - 1)];
					this.recordScores[j] = this.recordScores[(j - 1)];
					this.recordLevels[j] = this.recordLevels[(j - 1)];
					this.recordBombs[j] = this.recordBombs[(j - 1)];
				}

				this.recordTimes[i] = Calendar.getInstance().getTime().getTime();

				this.recordScores[i] = score;
				
				this.recordLevels[i] = level;
				
				this.recordBombs[i] = bombs;
				
				break;
			}

				return highscore;
			}

			/**
			 * Keeps the highest score and returns true only when it was beaten.
			 */
			public final boolean updateMaxScore(int newScore)
			{
				boolean highscore = false;

				if (this.maxScore < newScore)
				{
					this.maxScore = newScore; 
					
					highscore = true;
				}
				return highscore;
			}

			/**
			 * Clears the four progress counters and saves at once. Records and settings are kept.
			 */
			public final void resetProgress()
			{
				this.playTime = 0l; 
				
				this.playCounter = 0; 
				
				this.lives = 0; 
				
				this.bombs = 0;

				saveRecords();
			}

			/**
			 * Clamps to 1000; a negative value hides the bar. Each call also runs gc, sleeps 20 ms
			 * and flushes input.
			 */
			public final void setProgress(int percent)
			{
				if (1000 < percent) { percent = 1000;
				}
				this.showProgress = (0 <= percent);
				
				this.progress = percent;
				try
				{
					System.gc();
					Thread.sleep(20L);
				}
				catch (Exception e)
				{
				}

				GameIO.flushInput();

			}

			public final void drawLoading(Graphics g)
			{
				if (!this.showProgress) { return;
				}

				drawBackground(g);

				drawMidIcon(g);

		int lineH = this.titleFont.lineHeight();

				int y = (this.height - lineH) / 2;

				drawPanel(g, 0, y, this.width, lineH * 3);

				int textY = y + 5;

				this.titleFont.drawText(g, strings[3][31], this.width / 2, textY, Graphics.HCENTER | Graphics.TOP);

		textY += lineH + 10;

				// The filled width is (width - 32) * progress / 1000. On a screen 240 wide at 500
				// this is 104 of 208 pixels.
				int w = (this.width - 32) * this.progress / 1000;

				g.setColor(10822);
				g.fillRect(16, textY, this.width - 32, 6);

				g.setColor(16566300);
				g.fillRect(16, textY, w, 6);

				g.setColor(16760324);
				g.drawRect(16, textY, this.width - 32, 6);
			}

		public final void initInfo()
		{	
			this.menuTitle = strings[4][26]; 
			
			String[][] lines = this.mainTextFont.wrapText(strings[7][14], this.width - 20, 0);

			this.menuItems = lines[0];

			this.scrollPos = 0;
		}

		/**
		 * One key opens demoUrl. Scrolling here uses keyPressed, one line per press, unlike the
		 * other text screens.
		 */
		public final void handleInput()
		{
			if (keyPressed(262144))
			{
				openUrl(demoUrl); return;
			}
	
			boolean up = false;
	
			boolean down = false;
	
			if (keyPressed(1028))
				{
				up = true;
	
				down = false;
				}
			else if (keyPressed(65552))
				{
				up = false;
	
				down = true;
				}
			else return;
	
			scrollBy(up, down);
		}

		public final void drawInfo(Graphics g)
		{
		drawBackground(g);
	
		int offY = 77;
	
		offY += drawRow(g, this.menuTitle, 0, offY);
		drawTopIcon(g);
	
		offY += 8;
	
		int nheight = this.height - offY - 21;
		drawScrollList(g, this.menuItems, this.scrollPos, 0, offY, this.width, nheight);
		}

		/**
		 * Pauses first, which stops sound. A null URL does nothing, and failures are ignored.
		 */
		private void openUrl(String url)
		{
			pauseGame();
			
			try
			{
				if (null != url) { GMIDlet.midlet.platformRequest(url); }
			}
			catch (Exception localException)
			{
			}
		}
		
		/**
		 * langIndex is zero-based here. It reads the demo entries msg__code and url__code for that
		 * language, and the urls entries portal= and community=; community is ignored while
		 * demoFlag is set.
		 */
		private static void readFeatures(int langIndex)
		{
		System.out.println(" readSpecialFeatures ");
 
		try
		{
			propsResource = new TextResource("lang.txt");
		}
		catch (Exception e) { return; }

		demoUrl = null;

		try
		{
			String[] properties = propsResource.getStrings("demo");

			for (int i = 0; i < properties.length; i++)
			{
			if (-1 != properties[i].indexOf(new StringBuffer().append("msg__").append(langCodes[langIndex]).toString()))
			{
				demoMessage = valueAfterEquals(properties[i]);

				if (0 < demoMessage.length()) { demoFlag = true; }

			}

			if (-1 != properties[i].indexOf(new StringBuffer().append("url__").append(langCodes[langIndex]).toString()))
			{
				demoUrl = resolveUrl(valueAfterEquals(properties[i]));

				System.out.println(new StringBuffer().append(" demoURL ").append(demoUrl).toString());
			}
			}
		}
		catch (Exception localException)
		{
			// A failing demo section sets a default message only if no message was read before.
			if (null == demoMessage) { demoMessage = "Demo is over";
			}
		}

		// Both URLs are cleared first, so a language without them leaves them null, which changes
		// the main menu table.
		portalUrl = null;
		
		communityUrl = null;
		try { String[] properties;
			if (null != (properties = propsResource.getStrings("urls")))
			{
			for (int i = 0; i < properties.length; i++)
			{
				if (0 == properties[i].indexOf("portal=")) {
				portalUrl = resolveUrl(valueAfterEquals(properties[i]));
				}

				if ((0 == properties[i].indexOf("community=")) && (!demoFlag)) {
				communityUrl = resolveUrl(valueAfterEquals(properties[i]));
				}
			}
			}
		}
		catch (Exception localException) {
		}

			releaseProps();

			String localeCode = langCodes[langIndex];
			try {
				propsResource = new TextResource(new StringBuffer().append("portal__").append(localeCode).append(".txt").toString());
			}
			catch (Exception ex) {
				return;
			}

			releaseProps();
	}

		/**
		 * Empties the entries and drops the resource so it can be collected.
		 */
		private static void releaseProps()
		{
			if (null != propsResource)
			{
				propsResource.entries.clear();
				
				propsResource = null;

				System.gc();
			}
		}

		/**
		 * A value that does not start with jad: is returned unchanged. Otherwise jad:K|F looks up
		 * application property K: if it is missing the result is F, else F&url= followed by the
		 * property, or the property alone when that is longer than 128 characters.
		 */
		private static String resolveUrl(String url)
		{
			String jadKey = "jad:";

			int offset = 0;

			if (0 != (offset = url.indexOf(jadKey))) { return url;
			}

			int separatPos = url.indexOf('|');

			String key = url.substring(offset + jadKey.length(), separatPos);

			String alternateUrl = url.substring(separatPos + 1);

			String applicationPortal = GMIDlet.midlet.getAppProperty(key);
			if (null == applicationPortal) { return alternateUrl;
			}
			String portalUrl = new StringBuffer().append(alternateUrl).append("&url=").append(applicationPortal).toString();

			if (portalUrl.length() > 128)
			{
				portalUrl = applicationPortal;
			}

			return portalUrl;
		}

		/**
		 * Without an = sign, indexOf gives -1 and the whole string is returned.
		 */
		private static String valueAfterEquals(String input)
		{
			return input.substring(input.indexOf("=") + 1, input.length());
		}

		/**
		 * Builds communityUrl=seed&l=code&s=checksum. xorValue is first replaced by a value
		 * derived from the seed and the GID number in the URL, and the points are encoded with it.
		 */
		private static String buildRequest(int points)
		{
			String seedString = buildSeed();

			xorValue = scramble(seedString, parseGid(communityUrl));

			String pointsString = buildChecksum(points);

			return new StringBuffer().append(communityUrl).append("=").append(seedString).append("&l=").append(langCodes[(languageIndex - 1)]).append("&s=").append(pointsString).toString();
		}

		/**
		 * XORs the value with xorValue, then prefixes a two-digit hex byte that makes the four
		 * bytes plus it sum to 0 mod 256, followed by the XORed value in hex without padding.
		 * Example: 0x01020304 sums to 10, the checksum is 246 (f6), and the result is f61020304.
		 */
		private static String buildChecksum(int staticValue)
		{
			staticValue ^= xorValue;

			int checksum = 256 - ((staticValue & 0xFF) + (staticValue >> 8 & 0xFF) + (staticValue >> 16 & 0xFF) + (staticValue >> 24 & 0xFF) & 0xFF) & 0xFF;

			StringBuffer buffer = new StringBuffer();

			String hexStatic = "";

			hexStatic = Integer.toHexString(checksum);
			// Pads a single digit, so 5 becomes 05. A sum of 0 gives 256 & 0xFF = 0 and therefore
			// 00.
			if (hexStatic.length() != 2) {
				buffer.append('0');
			}
			buffer.append(hexStatic);

			hexStatic = Integer.toHexString(staticValue);
			buffer.append(hexStatic);

			return buffer.toString();
		}

		/**
		 * 32 hex characters: 16 for seed, then 8 each for the two parts.
		 */
		private static String buildSeed()
		{
			char seedChars[] = new char[32];

			writeHex(seedChars, 0, 16, seed);
	
			writeHex(seedChars, 16, 8, seedPart1);
	
			writeHex(seedChars, 24, 8, seedPart2);

			return new String(seedChars);
		}

		/**
		 * Writes the low digits hex digits of number, most significant first. Example: digits 4
		 * and 0x1F give "001f".
		 */
		private static void writeHex(char[] chars, int start, int digits, long number)
		{
			for (int i = digits - 1; i >= 0; i--)
			{
				// The unsigned shift takes digit i counted from the low end, so the highest
				// requested digit is written first.
				int digit = (int)(number >>> 4 * i) & 0xF;

				chars[(start++)] = "0123456789abcdef".charAt(digit);
			}
		}

		/**
		 * Reads up to 16 characters. Because each shift follows the OR, a value of fewer than 16
		 * digits comes out times 16, so 1f gives 0x1f0. A character outside the table counts as f.
		 */
		private static long parseHex(String value)
		{
			long result = 0l;

			for (int i = 0; (i < value.length()) && (i < 16); i++)
			{
				result |= 0xF & "0123456789abcdef".indexOf(value.charAt(i));

				result <<= 4;
			}

			return result;
		}

		/**
		 * Seeds the generator from the parsed value and returns its key-th output. Key 0 and key 1
		 * both return the first output.
		 */
		private static int scramble(String value, int key)
		{
			seedRandom(parseHex(value));

			for (int i = 0; i < key - 1; i++) { nextRandom();
			}

			return nextRandom();
		}

		private static void seedRandom(long seed)
		{
			// Uses the low 32 bits of the seed plus a fixed offset. A zero result is replaced by
			// the offset, so the state is never 0. Multiplier and addend are derived from the
			// state.
			rngState = ((int)seed + 19760418);

			if (0 == rngState) { rngState = 19760418;
			}
			rngMultiplier = (rngState * rngState * 3 + rngState);

			rngAddend = (rngState * rngState * 7 + rngState);
		}

		/**
		 * state = (state * multiplier + addend) >> 4, with wrapping int arithmetic. The signed
		 * shift keeps the sign.
		 */
		private static int nextRandom()
		{
			rngState *= rngMultiplier;

			rngState += rngAddend;

			rngState >>= 4;

			return rngState;
		}

		/**
		 * Returns the number after GID= up to the next & or the end of the string, for example 42
		 * from ...GID=42&x. It returns 0 when the key is absent, and a non-number throws
		 * NumberFormatException.
		 */
		private static int parseGid(String url)
		{
			String gidKey = "GID=";

			int keyLength = gidKey.length();

			int valueStart = 0;
			int valueEnd = 0;

			if (0 > (valueStart = url.indexOf(gidKey))) { return 0;
			}
			valueStart += keyLength;

			if (0 > (valueEnd = url.indexOf("&", valueStart))) { valueEnd = url.length();
			}
			return Integer.parseInt(url.substring(valueStart, valueEnd));
		}

		/**
		 * Clears the screen to black and draws the message one character at a time in the default
		 * font from (20, 20). It moves to a new line once x passes the screen width, after the
		 * character that crossed it.
		 */
		public static void drawProgressBar(Graphics g, int screenWidth, int screenHeight)
		{
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);

			g.setColor(16776960);

			String message = strings[7][21];

			int nLen = message.length();

			int offX = 20;
			int offY = 20;

			Font font = Font.getDefaultFont();

			for (int i = 0; i < nLen; i++)
			{
			g.drawString(String.valueOf(message.charAt(i)), offX, offY, Graphics.LEFT | Graphics.TOP);

			offX += font.stringWidth(String.valueOf(message.charAt(i)));
			
			if (screenWidth < offX) {
				offX = 20;
				offY += font.getHeight(); }
			}
		}
}
