/*
 * Draws every screen of a blackjack game into an off-screen image and turns key presses and
 * soft-key commands into screen changes and game moves. screenState names the screen on show;
 * keyPressed and handleCommand read it to decide what a key means. Each show or draw method paints
 * backBuffer while holding the repaintWaiting flag, then sets screenState and repaintPending so
 * the next tick copies the image to the display. A round runs through playAction for the player's
 * choices, dealRound to start a round or the dealer's turn, autoPlayDealer to deal one card every
 * second tick, and settleRound to pay out and queue the result messages. Hands, money formatting
 * and server calls belong to game.worker, while balances, bet and settings live on game and are
 * saved with game.saveState.
 */
package blackjack;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Extends GameCanvas for key events and implements CommandListener so Commands added in
 * non-full-screen mode reach commandAction; in full-screen mode the same Command objects only
 * carry the labels that keyPressed and drawSoftKeys read.
 */
public class BlackjackCanvas extends GameCanvas implements CommandListener
{
	/** Screen state constants */
	public static final int STATE_LOGO = 1;
	public static final int STATE_MAIN_MENU = 2;
	public static final int STATE_EXIT_CONFIRM = 3;
	public static final int STATE_ABOUT = 4;
	public static final int STATE_PAYOUTS = 5;
	public static final int STATE_HELP = 6;
	public static final int STATE_HELP_TOPIC = 7;
	public static final int STATE_OPTIONS = 8;
	public static final int STATE_BANK_MENU = 9;
	/**
	 * Set by showDialog while a log-in, balance or transfer request waits; tick watches
	 * waitStartTime for this wait, redrawing the dots and showing the error text once
	 * NetworkThread.NETWORK_TIMEOUT has passed.
	 */
	public static final int STATE_CONNECTING = 10;
	public static final int STATE_UNUSED_11 = 11;
	public static final int STATE_UNUSED_12 = 12;
	public static final int STATE_UNUSED_13 = 13;
	/**
	 * A dialog with only an OK key, which returns to the bank menu; STATE_MESSAGE_BANK and
	 * STATE_MESSAGE_WITHDRAW below differ only in where OK leads, to the balances screen or to the
	 * withdraw screen.
	 */
	public static final int STATE_MESSAGE = 14;
	public static final int STATE_LOGIN_FORM = 15;
	public static final int STATE_BANK_BALANCES = 16;
	public static final int STATE_WITHDRAW_AMOUNT = 17;
	public static final int STATE_DEPOSIT_AMOUNT = 18;
	public static final int STATE_SOUND_PROMPT = 19;
	public static final int STATE_TABLE = 20;
	public static final int STATE_BET_SELECT = 21;
	public static final int STATE_FORFEIT_CONFIRM = 22;
	public static final int STATE_PRACTICE_CONFIRM = 23;
	public static final int STATE_TUTORIAL_CONFIRM = 24;
	public static final int STATE_MESSAGE_BANK = 25;
	public static final int STATE_MESSAGE_WITHDRAW = 26;

	public static final int OPTION_A = 1;
	public static final int OPTION_B = 2;

	private static final int FLAG_1 = 1;
	private static final int FLAG_2 = 2;
	private static final int FLAG_3 = 3;
	private static final int FLAG_4 = 4;
	private static final int FLAG_5 = 5;

	public final byte labelIndex0 = 0;
	public final byte labelIndex1 = 1;
	public final byte labelIndex2 = 2;
	public final byte labelIndex3 = 3;
	public final byte labelIndex4 = 4;
	public final byte labelIndex5 = 5;
	public final byte labelIndex6 = 6;
	public final byte labelIndex7 = 7;
	public final byte labelIndex8 = 8;
	public final byte labelIndex9 = 9;
	public final byte labelIndex10 = 10;
	public final byte labelIndex11 = 11;
	public final byte labelIndex12 = 12;
	public final byte labelIndex13 = 13;
	public final byte labelIndex14 = 14;
	public final byte labelIndex15 = 15;
	public final byte labelIndex16 = 16;
	public final byte labelIndex17 = 17;
	public final byte labelIndex18 = 18;
	public final byte labelIndex19 = 19;
	public final byte labelIndex20 = 20;
	public final byte labelIndex21 = 21;
	public final byte labelIndex22 = 22;
	public final byte labelIndex23 = 23;
	public final byte labelIndex24 = 24;
	public final byte labelIndex25 = 25;
	public final byte labelIndex26 = 26;
	public final byte labelIndex27 = 27;
	public final byte labelIndex28 = 28;
	public final byte labelIndex29 = 29;
	public final byte labelIndex30 = 30;
	public final byte labelIndex31 = 31;
	public final byte labelIndex32 = 32;
	public final byte labelIndex33 = 33;
	public final byte labelIndex34 = 34;
	public final byte labelIndex35 = 35;
	public final byte labelIndex36 = 36;
	public final byte labelIndex37 = 37;
	public final byte labelIndex38 = 38;
	public final byte labelIndex39 = 39;
	public final byte labelIndex40 = 40;
	public final byte labelIndex41 = 41;
	public final byte labelIndex42 = 42;
	public final byte labelIndex43 = 43;
	public final byte labelIndex44 = 44;
	public final byte labelIndex45 = 45;
	public final byte labelIndex46 = 46;
	public final byte labelIndex47 = 47;
	public final byte labelIndex48 = 48;
	public final byte labelIndex49 = 49;
	public final byte labelIndex50 = 50;
	public final byte labelIndex51 = 51;
	public final byte labelIndex52 = 52;
	public final byte labelIndex53 = 53;
	public final byte labelIndex54 = 54;
	public final byte labelIndex55 = 55;
	public final byte labelIndex56 = 56;
	public final byte labelIndex57 = 57;
	public final byte labelIndex58 = 58;
	public final byte labelIndex59 = 59;
	public final byte labelIndex60 = 60;
	public final byte labelIndex61 = 61;
	public final byte labelIndex62 = 62;
	public final byte labelIndex63 = 63;
	public final byte labelIndex64 = 64;
	public final byte labelIndex65 = 65;
	/**
	 * Used by tick as the labels index of the text shown when a network wait times out.
	 */
	public final byte errorLabelIndex = 66;
	public final byte labelIndex67 = 67;
	public final byte labelIndex68 = 68;
	public final byte labelIndex69 = 69;
	public final byte welcomeLabelIndex = 70;
	public final byte labelIndex71 = 71;
	public final byte labelIndex72 = 72;
	public final byte labelIndex73 = 73;
	public final byte labelIndex74 = 74;
	public final byte labelIndex75 = 75;
	public final byte labelIndex76 = 76;
	public final byte labelIndex77 = 77;
	public final byte labelIndex78 = 78;
	public final byte lowBankLabelIndex = 79;
	public final byte labelIndex80 = 80;
	public final byte labelIndex81 = 81;
	public final byte labelIndex82 = 82;
	public final byte labelIndex83 = 83;
	public final byte labelIndex84 = 84;
	public final byte labelIndex85 = 85;
	public final byte labelIndex86 = 86;
	public final byte labelIndex87 = 87;
	public final byte labelIndex88 = 88;
	public final byte labelIndex89 = 89;
	public final byte labelIndex90 = 90;
	public final byte labelIndex91 = 91;
	public final byte labelIndex92 = 92;
	public final byte labelIndex93 = 93;
	public final byte labelIndex94 = 94;
	public final byte labelIndex95 = 95;
	public final byte labelIndex96 = 96;

	/**
	 * Value of actionIndex for the Deal button between rounds, matching key 7; the Bet button uses
	 * the literal 9, matching key 9, and during a round actionIndex runs from 0 to 3.
	 */
	public final int dealChoice = 7;
	public final int seatSlots = 4;
	public final int dealerSlots = 3;
	public final int splitHandSlots = 2;
	public final int STARTING_BANK = 2000;
	private final int handCapacity = 5;

	public final int OPTION_NONE = 0;
	public final int OPTION_FIRST = 1;
	public final int OPTION_SECOND = 2;

	public final int CHOICE_ONE = 1;
	public final int CHOICE_TWO = 2;
	public final int CHOICE_THREE = 3;
	public final int CHOICE_FOUR = 4;

	/** Soft key command labels */
	public final String LABEL_SELECT = "Select";
	/**
	 * handleCommand compares labels with ==, so callers pass one of these constants or the label
	 * of a Command built from them.
	 */
	public final String LABEL_EXIT = "Exit";
	public final String LABEL_NO = "No";
	public final String LABEL_YES = "Yes";
	public final String LABEL_BACK = "Back";
	public final String LABEL_NEXT = "Next";
	public final String LABEL_MENU = "Menu";
	public final String LABEL_CHANGE = "Change";
	public final String LABEL_CANCEL = "Cancel";
	public final String LABEL_OK = "OK";
	public final String LABEL_PRACTICE = "Practice";

	/**
	 * Current left and right soft-key Commands, replaced only through setSoftKeys; null means no
	 * key is offered on that side, and isCommandKey and keyPressed then ignore it.
	 */
	private Command leftCommand = null;
	private Command rightCommand = null;

	/**
	 * Frame corner pieces drawn by drawFrame; computeTableLayout also uses cornerTopLeft's height
	 * as the margin above and below the table.
	 */
	private Image cornerTopLeft = null;
	private Image cornerTopRight = null;
	private Image cornerBottomLeft = null;
	private Image cornerBottomRight = null;
	private Image splashImage = null;
	/**
	 * Eight bitmap font strips, each holding 16 equal glyph columns; drawText picks the strip by
	 * character range and then the column within it.
	 */
	private Image[] fontSheets = null;
	private Image arrowLeft = null;
	private Image arrowRight = null;
	/**
	 * Four suit columns side by side, so loadImages sets suitWidth to a quarter of the width; the
	 * red and black rank sheets hold 13 columns each.
	 */
	private Image suitsImage = null;
	private Image pointerImage = null;
	private Image cardBackImage = null;
	private Image avatarImage = null;
	private Image avatarHappyImage = null;
	private Image avatarSadImage = null;
	private Image redCardsImage = null;
	private Image blackCardsImage = null;
	private Image dealerCardsImage = null;
	private Image iconWin = null;
	private Image iconLose = null;
	private Image iconPush = null;
	private Image iconDouble = null;
	/**
	 * Ad images for the bank menu and the table, set back to null when Menu leaves those screens
	 * so they can be collected and loaded again later.
	 */
	public Image adImage = null;
	public Image gameAdImage = null;

	/**
	 * Five border colours drawn as nested rectangles by drawFrame, from the outside in.
	 */
	private static int[] backgroundColors = new int[] { 4662016, 7748610, 10506761, 3873536, 7748610 };
	/**
	 * drawSoftKey fills with index 2 and draws the highlight strip with index 1; index 0 is not
	 * read there.
	 */
	private static int[] softKeyColors = new int[] { 9651712, 16773823, 16768874 };

	/**
	 * Milliseconds between runs of both timers; autoPlayDealer acts on every second tick, so
	 * automatic cards come about 500 ms apart.
	 */
	public int tickInterval = 250;

	/**
	 * Every screen is drawn into this image through graphics; paint only copies it to the display,
	 * so repaints never need the screen drawn again.
	 */
	public Image backBuffer;
	public Graphics graphics;

	private Blackjack game;
	/**
	 * animTimer drives tick; mainTimer is a watchdog that recreates animTimer when ticks stop
	 * arriving.
	 */
	public Timer animTimer;
	public Timer mainTimer;

	/**
	 * Full canvas size; the drawn view is capped at 352 by 416 and centred by offsetX and offsetY,
	 * and every layout calculation uses viewWidth and viewHeight.
	 */
	public int screenWidth;
	public int screenHeight;
	private int offsetX;
	private int offsetY;
	private int viewWidth;
	private int viewHeight;
	/**
	 * Time the logo appeared; tick leaves the logo 4000 ms after it. A key press sets it to 0,
	 * which makes the next tick end the logo at once.
	 */
	private long lastKeyTime = 0L;

	/**
	 * Current screen, one of the STATE_ constants; each show method sets it at its end, so while a
	 * screen is being drawn it still names the previous one.
	 */
	public int screenState = 0;
	/**
	 * Set when backBuffer holds a finished frame that has not yet been shown; tick pushes it to
	 * the display and clears it.
	 */
	private boolean repaintPending = false;
	/**
	 * Lets showMainMenu skip the black fill, frame and splash image when only the selection
	 * changed.
	 */
	private boolean backgroundDrawn = false;
	/**
	 * Flag shared by drawing into backBuffer and copying it out: drawing methods and tick set it
	 * through waitForRepaint(true) and clear it when done, while paint only waits on it.
	 */
	private boolean repaintWaiting = false;
	/**
	 * Size of one glyph cell, taken from the first font sheet by loadImages; most layout sizes are
	 * built from these.
	 */
	private int glyphWidth = 0;
	private int glyphHeight = 0;
	/**
	 * Screen texts by fixed index, filled by loadLabels; several entries are shortened for narrow
	 * views, and drawActions may replace two of them with short forms.
	 */
	public String[] labels;
	/**
	 * Main menu entries in menu order; menuSelection indexes it and handleSelectOption relies on
	 * that order.
	 */
	private String[] menuLabels;
	private int menuSelection = 0;
	/**
	 * 0 selects the sound row and 1 the game mode row on the options screen.
	 */
	private int optionSelection = 0;
	/**
	 * Row on the bank menu: 0 log-in or log-out, 1 balances, 2 withdraw, 3 deposit.
	 */
	private int bankSelection = 0;
	/**
	 * Index into betChoices highlighted on the bet screen.
	 */
	private int betIndex = 0;
	/**
	 * Application version read in loadLabels and shown in the about text.
	 */
	private static String version;
	/**
	 * Page of wrapped text drawn by drawTextBlock; lastPageShown records whether that page reached
	 * the last word, which decides whether a Next key is offered.
	 */
	private int textPage = 0;
	private boolean lastPageShown = false;
	/**
	 * Help topic: 0 gameplay, 1 controls, 2 game modes.
	 */
	private int helpSelection = 0;
	/**
	 * True after the constructor switches to full-screen mode; soft keys are then drawn by this
	 * class rather than by the platform.
	 */
	private boolean fullScreen = false;
	/**
	 * Draws a * or # box beside each soft-key label and lets the * and # keys act as the left and
	 * right soft keys.
	 */
	private boolean softKeysVisible = false;
	/**
	 * Dots appended to the dialog text while waiting; showDialog grows them from one to seven and
	 * then starts over.
	 */
	public String loadingDots = "";
	/**
	 * Text of the last dialog, kept so the timed redraws in tick can pass null and reuse it.
	 */
	public String headerText = "";
	/**
	 * Start of the current network wait, or 0 when there is none; tick compares it with
	 * NetworkThread.NETWORK_TIMEOUT, and Cancel or a timeout sets it back to 0.
	 */
	public long waitStartTime;
	/**
	 * Ticks since the waiting dialog was last drawn; tick redraws it on the sixth waiting tick to
	 * move the dots.
	 */
	private int refreshTicks = 0;
	/**
	 * Last typed screen name and password, kept so the log-in form and a retry from the main menu
	 * reuse them.
	 */
	private String screenNameText = "";
	private String passwordText = "";
	/**
	 * Set once showBankBalances has run, so withdrawing can skip fetching balances again; cleared
	 * when Menu leaves the bank menu.
	 */
	private boolean balancesLoaded = false;
	/**
	 * Digits typed on the withdraw or deposit screen; a 0 is refused as the first digit and
	 * handleTextInput keeps the value within its limit.
	 */
	private String amountText = "";
	/**
	 * Key codes that isCommandKey treats as the left and right soft keys.
	 */
	private int leftSoftKeyCode = 0;
	private int rightSoftKeyCode = 0;

	/**
	 * Table layout values, all set by computeTableLayout from the card, avatar and glyph sizes and
	 * read by the table drawing methods.
	 */
	private int messageBoxHeight;
	private int messageBoxTop;
	private int tableWidth;
	/**
	 * Height of one hand row (dealer, first hand, second hand or ad); handRowSpan is the total
	 * height of the rows in use.
	 */
	private int handRowHeight;
	private int handRowSpan;
	private int tableLeft;
	private int handsTop;
	private int messageMargin;
	private int cardWidth;
	private int cardHeight;
	private int handsLeft;
	private int actionTop;
	private int actionAreaHeight;
	/**
	 * Top of the ad area below the hands; actionTop is the top of the action buttons beneath it.
	 */
	private int adTop;
	/**
	 * Highlighted action: 0 stand, 1 hit, 2 split, 3 double down during a round; dealChoice or 9
	 * between rounds.
	 */
	private int actionIndex;

	/**
	 * Bet sizes offered; betChoices[0] is also the least compete balance that lets play go on.
	 */
	private final int[] betChoices = new int[] { 50, 100, 200 };

	/**
	 * Asks the next tick to run dealRound, which starts a round or, with dealerTurn set, starts
	 * the dealer's turn.
	 */
	private boolean dealPending;
	/**
	 * Set by stand, a bust of the second split hand or a double down, and cleared by settleRound;
	 * autoPlayDealer then draws for the dealer, and drawHands reveals the hole card once pauseTurn
	 * is clear.
	 */
	private boolean dealerTurn;
	private boolean autoPlayPending;
	/**
	 * True from the deal until the dealer's turn begins or the round is settled.
	 */
	private boolean roundInProgress;
	/**
	 * When the front message began; tick moves the queue on once messageDurations[0] has passed. 0
	 * keeps the front message, and it must be 0 away from the table because expiry redraws the
	 * table.
	 */
	private long messageStartTime;
	/**
	 * Counts autoPlayDealer calls since dealRound; only even counts act.
	 */
	private long aiTick;
	/**
	 * Size of one suit or rank glyph in the card sheets, used by drawCard to clip a single column.
	 */
	private int suitWidth;
	private int suitHeight;
	private int rankWidth;
	private int rankHeight;
	/**
	 * Stamped by each tick; restartAnimTimer treats a stamp older than 500 ms as a stopped timer.
	 */
	private long lastFrameTime = 0L;
	/**
	 * Whether the timed dialog redraws in tick keep adding dots.
	 */
	private boolean animateDots = false;
	/**
	 * Set when the tutorial prompt is answered Yes; Back from the help topic then starts the game
	 * instead of returning to the help menu.
	 */
	private boolean fromTutorial = false;
	/**
	 * When true, showMainMenu drops the splash image after drawing it and asks for garbage
	 * collection.
	 */
	private boolean lowMemory = false;
	/**
	 * Cleared by computeTableLayout when the view fits only two hand rows; the split button is
	 * then not drawn and key 3 does not choose split.
	 */
	private boolean canSplit = true;
	/**
	 * isSplit marks two player hands, hands 1 and 2; firstHandDone is false while hand 1 is played
	 * and true while hand 2 is, and it picks which hand hit and double down act on.
	 */
	private boolean isSplit = false;
	private boolean firstHandDone = false;
	/**
	 * Set after a double down so the dealer's hole card stays face down for one more
	 * autoPlayDealer step, showing the doubled card first.
	 */
	private boolean pauseTurn = false;
	/**
	 * Set by a split so autoPlayDealer gives each split hand its second card before play goes on.
	 */
	private boolean splitPending = false;
	/**
	 * Result of each hand in settleRound: 1 blackjack, 2 win, 3 push, 4 loss, 5 bust.
	 */
	private int resultCode = 0;
	private int splitResultCode = 0;
	/**
	 * Stakes on the first and second hand, raised by double down; settleRound multiplies them for
	 * the payout and subtracts them to get the net win.
	 */
	private int firstHandBet = 0;
	private int splitBet = 0;

	/**
	 * Message queue of five parallel slots: slot 0 is shown in the table's message box, an empty
	 * text marks a free slot, messageTypes picks the avatar face (0 sad, 2 happy, other neutral)
	 * and messageFlags draws the white speech bubble.
	 */
	private String[] messageTexts = new String[5];
	/**
	 * Milliseconds each message stays in front; 0 keeps it until something replaces it.
	 */
	private long[] messageDurations = new long[5];
	private int[] messageTypes = new int[5];
	private boolean[] messageFlags = new boolean[5];
	/**
	 * Result icons for hands 1 and 2: 4 is added for double down, then 1 win, 2 loss, 3 push.
	 * Example: a doubled hand that loses holds 6, which drawHandIcons shows as the double icon
	 * followed by the loss icon.
	 */
	private int hand1Icon = 0;
	private int hand2Icon = 0;

	/**
	 * Sets up the canvas in a fixed order: full-screen mode first so the sizes read in
	 * computeLayout cover the whole screen, then the view and back buffer, then images and labels,
	 * which both choose variants by viewWidth, and the timers last because tick uses all of the
	 * above.
	 */
	public BlackjackCanvas(final Blackjack game)
	{
		// false keeps key events flowing to keyPressed instead of suppressing them.
		super(false);

		setFullScreenMode(true);
		fullScreen = true;
		softKeysVisible = true;

		// These codes are only compared with incoming key codes in isCommandKey.
		leftSoftKeyCode = 0xFFFFFFFA;
		rightSoftKeyCode = 0xFFFFFFF9;

		this.game = game;
		computeLayout();
		loadImages();
		loadLabels();

		// Receives Commands when they are added to the canvas, which updateCommand does only
		// outside full-screen mode.
		setCommandListener(this);
		startAnimTimer();
		startMainTimer();
	}

	/**
	 * Starts the watchdog, which calls restartAnimTimer every tickInterval; lastFrameTime is
	 * stamped first so the watchdog does not replace the frame timer before its first tick.
	 */
	private void startMainTimer()
	{
		mainTimer = new Timer();
		lastFrameTime = System.currentTimeMillis();
		mainTimer.schedule(new TimerTask() {
			public void run() { restartAnimTimer(); }
		}, 1L, tickInterval);
	}

	/**
	 * Creates the frame timer; its first run comes after 1 ms and later runs every tickInterval,
	 * each calling tick.
	 */
	private void startAnimTimer()
	{
		animTimer = new Timer();
		animTimer.schedule(new TimerTask() {
			public void run() { tick(); }
		}, 1L, tickInterval);
	}

	/** Restarts the frame timer when it has stopped ticking. */
	final void restartAnimTimer()
	{
		// If no tick has stamped lastFrameTime within 500 ms, two frame intervals, the timer is
		// cancelled and replaced. Example: last tick at 1000 ms and a watchdog run at 1600 ms:
		// 1500 < 1600, so a new timer starts.
		if (lastFrameTime + 500L < System.currentTimeMillis())
		{
			animTimer.cancel();
			animTimer = null;
			startAnimTimer();
		}
	}

	/**
	 * Fits the drawing area to the canvas, at most 352 by 416, and creates a back buffer of that
	 * size, which discards anything drawn before. Example: on a 480 by 640 canvas offsetX is 64
	 * and offsetY 112; on 240 by 320 both offsets are 0 and the view takes the whole canvas.
	 */
	private void computeLayout()
	{
		screenWidth = getWidth();
		screenHeight = getHeight();
		offsetX = Math.max(0, (screenWidth - 352) / 2);
		offsetY = Math.max(0, (screenHeight - 416) / 2);
		viewWidth = Math.min(screenWidth, 352);
		viewHeight = Math.min(screenHeight, 416);
		backBuffer = Image.createImage(viewWidth, viewHeight);
		graphics = backBuffer.getGraphics();
	}

	/**
	 * Forwards the label of a platform Command so platform soft keys follow the same path as key
	 * presses.
	 */
	public void commandAction(Command command, Displayable displayable)
	{
		handleCommand(command.getLabel());
	}

	/**
	 * Runs the action for a soft-key label; one label means different things on different screens,
	 * so each branch first checks screenState. The key handlers call it too, passing the current
	 * left or right label.
	 */
	public void handleCommand(String label)
	{
		if (label == LABEL_EXIT)
		{
			// Clearing the soft keys first means the screen below is drawn without them; the
			// labels set after it are then drawn on top of the finished screen.
			if (fullScreen)
				setSoftKeys(null, null);
			showExitConfirm();
			setSoftKeys(LABEL_NO, LABEL_YES);
		}
		else if (label == LABEL_YES)
		{
			// Yes on each confirmation screen.
			if (screenState == STATE_EXIT_CONFIRM)
			{
				Blackjack.exitApp();
			}
			else if (screenState == STATE_TUTORIAL_CONFIRM)
			{
				// helpSelection 2 opens the game modes text.
				fromTutorial = true;
				helpSelection = 2;
				openHelpTopic();
			}
			else if (screenState == STATE_SOUND_PROMPT)
			{
				// soundLevel 1 turns music on, as the options screen shows 0 off, 1 on and 2 no
				// music. showLogo does not set screenState, so it is set here for tick to time the
				// logo.
				setSoftKeys(null, null);
				game.soundLevel = 1;
				game.saveState();
				showLogo();
				game.playMusic("logo", 1, 3250L, true);
				screenState = STATE_LOGO;
			}
			else if (screenState == STATE_FORFEIT_CONFIRM)
			{
				// Forfeits the hand: the round flags are cleared and the stake taken in dealRound
				// stays taken. With roundInProgress false on STATE_TABLE, the Menu call below
				// takes the return-to-main-menu branch.
				roundInProgress = false;
				isSplit = false;
				pauseTurn = false;
				firstHandDone = false;
				splitPending = false;
				resultCode = 0;
				splitResultCode = 0;
				hand1Icon = 0;
				hand2Icon = 0;
				screenState = STATE_TABLE;
				handleCommand(LABEL_MENU);
			}
			else if (screenState == STATE_PRACTICE_CONFIRM)
			{
				if (fullScreen)
					setSoftKeys(null, null);
				// competeMode true is the mode the options screen shows as COMPETE; the bank menu
				// then enables balances, withdraw and deposit.
				game.competeMode = true;
				showBankMenu(true);
			}
		}
		else if (label == LABEL_NO)
		{
			// No on each confirmation screen: exit returns to the main menu, the sound prompt
			// turns music off, forfeit keeps playing, the practice prompt keeps the mode, and the
			// tutorial prompt starts the game.
			if (screenState == STATE_EXIT_CONFIRM)
			{
				if (fullScreen)
					setSoftKeys(null, null);
				showMainMenu(true);
				setSoftKeys(LABEL_EXIT, LABEL_SELECT);
			}
			else if (screenState == STATE_SOUND_PROMPT)
			{
				setSoftKeys(null, null);
				game.soundLevel = 0;
				game.saveState();
				showLogo();
				screenState = STATE_LOGO;
			}
			else if (screenState == STATE_FORFEIT_CONFIRM)
			{
				// The round is untouched, so redrawing the table resumes it.
				if (fullScreen)
					setSoftKeys(null, null);
				refreshScreen();
			}
			else if (screenState == STATE_PRACTICE_CONFIRM)
			{
				// The mode stays practice, so the bank menu shows its last three buttons disabled.
				if (fullScreen)
					setSoftKeys(null, null);
				showBankMenu(true);
			}
			else if (screenState == STATE_TUTORIAL_CONFIRM)
			{
				startGame();
			}
		}
		else if (label == LABEL_MENU)
		{
			// Menu returns to the main menu from the info, options and bank screens and from the
			// table between rounds; during a round it asks whether to forfeit instead.
			if (screenState == STATE_ABOUT || screenState == STATE_PAYOUTS ||
				screenState == STATE_HELP || screenState == STATE_HELP_TOPIC ||
				screenState == STATE_OPTIONS || screenState == STATE_BANK_MENU ||
				(screenState == STATE_TABLE && !roundInProgress))
			{
				// Stops the table message timer, since its expiry in tick redraws the table.
				messageStartTime = 0L;
				if (fullScreen)
					setSoftKeys(null, null);
				// Options and bank screens may have changed settings or balances, so they are
				// saved on the way out.
				if (screenState == STATE_OPTIONS || screenState == STATE_BANK_MENU)
					game.saveState();
				if (screenState == STATE_BANK_MENU)
				{
					// Lets the bank ad and the log-in form be collected; balancesLoaded is reset
					// so the next withdrawal fetches fresh balances.
					adImage = null;
					game.worker.nameField = null;
					game.worker.passwordField = null;
					game.worker.form = null;
					balancesLoaded = false;
					System.gc();
				}
				else if (screenState == STATE_TABLE)
				{
					// Empties the message queue by replacing it with one blank message that never
					// expires.
					showMessage("", 0L, 1, false, true, false);
					game.stopMusic();
					gameAdImage = null;
					System.gc();
					if (game.soundLevel == 1)
						game.playMusic("theme", -1, -1L, true);
				}
				showMainMenu(true);
				setSoftKeys(LABEL_EXIT, LABEL_SELECT);
			}
			else if (screenState == STATE_TABLE)
			{
				if (fullScreen)
					setSoftKeys(null, null);
				messageStartTime = 0L;
				showForfeitPrompt();
			}
		}
		else if (label == LABEL_NEXT)
		{
			// Next moves to the following page; the Next key stays only while the last word has
			// not been reached.
			if (screenState == STATE_ABOUT)
			{
				textPage++;
				if (fullScreen)
					setSoftKeys(null, null);
				showAbout();
				setSoftKeys(LABEL_MENU, lastPageShown ? null : LABEL_NEXT);
			}
			else if (screenState == STATE_HELP_TOPIC)
			{
				textPage++;
				if (fullScreen)
					setSoftKeys(null, null);
				showHelpTopic();
				setSoftKeys(LABEL_BACK, lastPageShown ? null : LABEL_NEXT);
			}
		}
		else if (label == LABEL_BACK)
		{
			if (screenState == STATE_HELP_TOPIC)
			{
				if (fullScreen)
					setSoftKeys(null, null);
				// On the tutorial path Back goes straight to the table.
				if (fromTutorial)
				{
					startGame();
				}
				else
				{
					showHelpMenu();
					setSoftKeys(LABEL_MENU, LABEL_SELECT);
				}
			}
			else if (screenState == STATE_BANK_BALANCES || screenState == STATE_WITHDRAW_AMOUNT || screenState == STATE_DEPOSIT_AMOUNT)
			{
				// Back from the balance, withdraw or deposit screens; amountText is cleared again
				// when withdraw or deposit is next picked.
				if (fullScreen)
					setSoftKeys(null, null);
				showBankMenu(true);
			}
			else if (screenState == STATE_BET_SELECT)
			{
				// Back from bet selection redraws the table with the bet unchanged.
				refreshScreen();
			}
		}
		else if (label == LABEL_OK)
		{
			// OK on one of the three message dialogs picks the screen to return to.
			if (screenState == STATE_MESSAGE)
			{
				if (fullScreen)
					setSoftKeys(null, null);
				showBankMenu(true);
			}
			else if (screenState == STATE_MESSAGE_BANK)
			{
				showBankBalances();
			}
			else if (screenState == STATE_MESSAGE_WITHDRAW)
			{
				showWithdrawScreen();
			}
			else if (screenState == STATE_LOGIN_FORM)
			{
				// OK on the log-in form reads and trims both fields, brings the canvas back,
				// starts the wait timer and the animated dialog, then asks worker.login to sign
				// in; tick ends the wait if it runs past the timeout.
				screenNameText = game.worker.nameField.getString().trim();
				passwordText = game.worker.passwordField.getString().trim();
				game.display.setCurrent(this);
				waitStartTime = System.currentTimeMillis();
				loadingDots = "";
				showDialog(STATE_CONNECTING, labels[65], true);
				game.worker.login(screenNameText, passwordText);
			}
			else if (screenState == STATE_WITHDRAW_AMOUNT || screenState == STATE_DEPOSIT_AMOUNT)
			{
				// OK on an amount screen sends the typed amount as a deposit or a withdrawal;
				// handleTextInput has kept it within its limit, and OK is not offered while it is
				// empty.
				boolean deposit = screenState == STATE_DEPOSIT_AMOUNT;
				waitStartTime = System.currentTimeMillis();
				loadingDots = "";
				showDialog(STATE_CONNECTING, labels[65], true);
				game.worker.submitTransfer(amountText, deposit);
			}
		}
		else if (label == LABEL_CANCEL)
		{
			// Cancel clears the worker's busy flag and the wait timer so tick stops timing the
			// request. Leaving the log-in form needs the canvas shown again and does not count as
			// a new bank visit.
			game.worker.busy = false;
			waitStartTime = 0L;
			if (fullScreen)
				setSoftKeys(null, null);
			if (screenState == STATE_LOGIN_FORM)
			{
				game.display.setCurrent(this);
				showBankMenu(false);
			}
			else
			{
				showBankMenu(true);
			}
		}
		else if (label == LABEL_PRACTICE && screenState == STATE_TABLE)
		{
			// Practice key, which refreshScreen offers when the compete bank is below the smallest
			// bet: switches to practice mode and shows the status line with the practice balance,
			// which stays until replaced.
			game.competeMode = false;
			showMessage(labels[1] + (viewWidth < 144 ? ":" : ": ") +
				game.worker.formatMoney(game.competeMode ? game.localBalance : game.practiceBalance, viewWidth < 144) + " \n " +
				labels[9] + (viewWidth < 144 ? ":" : ": ") + game.worker.formatMoney(game.betAmount, false), 0L, 1, false, true, true);
			refreshScreen();
		}
		else if (label == LABEL_CHANGE && screenState == STATE_OPTIONS)
		{
			// Change on the sound row cycles soundLevel 0, 1, 2 and back to 0, starting music only
			// at 1; on the mode row it toggles the game mode, but only with a saved screen name.
			// Example: soundLevel 2 becomes 3, then 3 % 3 = 0, so music stops.
			if (optionSelection == 0 && game.audioEnabled)
			{
				game.soundLevel++;
				game.soundLevel = game.soundLevel % 3;
				if (game.soundLevel != 1)
				{
					game.stopMusic();
				}
				else if (game.soundLevel == 1)
				{
					game.playMusic("theme", -1, -1L, true);
				}
			}
			else if (optionSelection == 1 && game.screenName.length() > 0)
			{
				game.competeMode = !game.competeMode;
			}
			drawOptionsScreen();
		}
		else if (label == LABEL_SELECT && screenState == STATE_BET_SELECT)
		{
			// Practice mode accepts any choice; compete mode accepts a bet only up to localBalance
			// and otherwise redraws the choices unchanged. Example: with localBalance 150,
			// choosing 200 is refused and 100 is taken.
			if (!game.competeMode || game.localBalance >= betChoices[betIndex])
			{
				game.betAmount = betChoices[betIndex];
				showMessage(labels[59] + game.worker.formatMoney(game.betAmount, false), 2500L, 1, true, true, false);
				refreshScreen();
			}
			else
			{
				showBetSelect();
			}
		}
		else if (label == LABEL_SELECT && screenState == STATE_MAIN_MENU)
		{
			handleSelectOption();
		}
		else if (label == LABEL_SELECT && screenState == STATE_HELP)
		{
			openHelpTopic();
		}
		else if (label == LABEL_SELECT && screenState == STATE_BANK_MENU)
		{
			handleBankSelection();
		}
		else if (label == LABEL_SELECT && screenState == STATE_TABLE && !autoPlayPending)
		{
			// Select on the table is ignored while cards are being dealt automatically.
			playAction();
		}
	}

	/**
	 * Resets every round flag, empties the three hands (0 dealer, 1 first hand, 2 split hand),
	 * points at Deal and queues a welcome message with the happy face.
	 */
	private void startGame()
	{
		if (fullScreen)
			setSoftKeys(null, null);
		fromTutorial = false;
		roundInProgress = false;
		isSplit = false;
		pauseTurn = false;
		splitPending = false;
		firstHandDone = false;
		dealPending = false;
		autoPlayPending = false;
		resultCode = 0;
		splitResultCode = 0;
		hand1Icon = 0;
		hand2Icon = 0;
		actionIndex = dealChoice;
		for (int i = 0; i < 3; i++)
		{
			game.worker.handSizes[i] = 0;
		}
		String text = labels[25];
		// The player name is added only on views at least 176 wide.
		if (viewWidth >= 176 && game.playerName.length() > 0)
		{
			text = text + ", " + game.playerName;
		}
		showMessage(text + "!", 3000L, 2, true, true, false);
		refreshScreen();
		game.playMusic("start", 1, 1500L, true);
	}

	/**
	 * Acts on the main menu entry; the indices follow menuLabels: 0 play, 1 bank, 2 options, 3
	 * help, 4 payouts, 5 about, 6 exit.
	 */
	private void handleSelectOption()
	{
		if (menuSelection == 0)
		{
			game.stopMusic();
			// The tutorial prompt appears only when it has not been seen, more than four games
			// have been played and Blackjack.random.nextInt() is a multiple of 5; in every other
			// case the game starts at once.
			if (game.hasSeenTutorial || game.gamesPlayed <= 4L ||
				Blackjack.random.nextInt() % 5 != 0)
			{
				startGame();
			}
			else
			{
				showDialog(STATE_TUTORIAL_CONFIRM, labels[78], false);
			}
		}
		else if (menuSelection == 1)
		{
			if (fullScreen)
				setSoftKeys(null, null);
			// Without a saved screen name the bank entry tries to log in with the remembered name
			// and password; logged in but in practice mode it asks to switch modes; otherwise it
			// opens the bank menu.
			if (game.screenName.length() == 0)
			{
				waitStartTime = System.currentTimeMillis();
				loadingDots = "";
				showDialog(STATE_CONNECTING, labels[65], true);
				game.worker.login(screenNameText, passwordText);
			}
			else if (game.screenName.length() > 0 && !game.competeMode)
			{
				showDialog(STATE_PRACTICE_CONFIRM, labels[62], false);
			}
			else
			{
				showBankMenu(true);
			}
		}
		else if (menuSelection == 2)
		{
			if (fullScreen)
				setSoftKeys(null, null);
			drawOptionsScreen();
		}
		else if (menuSelection == 3)
		{
			if (fullScreen)
				setSoftKeys(null, null);
			showHelpMenu();
			setSoftKeys(LABEL_MENU, LABEL_SELECT);
		}
		else if (menuSelection == 4)
		{
			// The payouts table is a single page, so it gets Menu and no Next key.
			textPage = 0;
			lastPageShown = false;
			if (fullScreen)
				setSoftKeys(null, null);
			showPayouts();
			setSoftKeys(LABEL_MENU, null);
		}
		else if (menuSelection == 5)
		{
			textPage = 0;
			lastPageShown = false;
			if (fullScreen)
				setSoftKeys(null, null);
			showAbout();
			setSoftKeys(LABEL_MENU, lastPageShown ? null : LABEL_NEXT);
		}
		else if (menuSelection == 6)
		{
			handleCommand(LABEL_EXIT);
		}
	}

	/**
	 * Opens the topic in helpSelection at its first page and offers Next only if more pages
	 * remain.
	 */
	private void openHelpTopic()
	{
		textPage = 0;
		lastPageShown = false;
		if (fullScreen)
			setSoftKeys(null, null);
		showHelpTopic();
		setSoftKeys(LABEL_BACK, lastPageShown ? null : LABEL_NEXT);
	}

	/**
	 * Carries out the action in actionIndex if the current state allows it; the checks mirror the
	 * button states in drawActions, so both must change together. Deal and split work through
	 * flags that tick picks up, while hit and double down deal at once and may settle the round.
	 */
	private void playAction()
	{
		// Deal: compete mode needs a balance of at least the bet. autoPlayPending goes on before
		// the redraw so the buttons appear disabled, and dealPending makes the next tick call
		// dealRound.
		if (!roundInProgress && actionIndex == dealChoice &&
			(game.localBalance >= game.betAmount || !game.competeMode))
		{
			game.stopMusic();
			autoPlayPending = true;
			refreshScreen();
			dealPending = true;
		}
		else if (!roundInProgress && actionIndex == 9 &&
			(game.localBalance >= betChoices[0] || !game.competeMode))
		{
			// Bet: opens the bet screen with the current bet preselected; compete mode needs at
			// least the smallest bet.
			messageStartTime = 0L;
			for (int i = 0; i < betChoices.length; i++)
			{
				if (betChoices[i] == game.betAmount)
				{
					betIndex = i;
				}
			}
			showBetSelect();
		}
		else if (roundInProgress && actionIndex == 0)
		{
			// Stand: on the first split hand it only moves play to the second hand; otherwise the
			// dealer's turn begins through dealRound and autoPlayDealer.
			if (isSplit && !firstHandDone)
			{
				firstHandDone = true;
				refreshScreen();
			}
			else
			{
				autoPlayPending = true;
				dealerTurn = true;
				dealPending = true;
			}
		}
		else if (roundInProgress && actionIndex == 1 &&
			((firstHandDone || game.worker.handValue(1) < 21) &&
			(!firstHandDone || game.worker.handValue(2) < 21)))
		{
			// Hit is allowed only while the active hand is under 21; taken together the two
			// conditions above test hand 1 before firstHandDone is set and hand 2 after.
			if (!firstHandDone)
			{
				game.worker.dealCard(1);
				if (game.worker.handValue(1) > 21)
				{
					// A single hand that busts settles at once with no dealer turn; a busted first
					// split hand is marked lost and play moves to the second hand.
					if (!isSplit)
					{
						settleRound();
					}
					else
					{
						hand1Icon = 2;
						firstHandDone = true;
						refreshScreen();
						game.playMusic("bust", 1, 1000L, true);
					}
				}
				else
				{
					refreshScreen();
				}
			}
			else
			{
				game.worker.dealCard(2);
				// If both split hands have busted the round settles without the dealer; if only
				// the second has, the dealer still plays against the first.
				if (game.worker.handValue(2) > 21 && game.worker.handValue(1) > 21)
				{
					settleRound();
				}
				else
				{
					if (game.worker.handValue(2) > 21)
					{
						hand2Icon = 2;
						autoPlayPending = true;
						dealerTurn = true;
						dealPending = true;
					}
					else
					{
						refreshScreen();
					}
				}
			}
		}
		else if (roundInProgress && actionIndex == 2 && canSplit &&
			!isSplit &&
			(!game.competeMode || game.localBalance >= game.betAmount) &&
			game.worker.handSizes[1] == 2 &&
			game.worker.cardRank(1, 0) == game.worker.cardRank(1, 1))
		{
			// Split: charges a second stake of the current bet, moves the second card of hand 1 to
			// hand 2 and sets splitPending so autoPlayDealer deals each hand its second card. The
			// practice balance is floored at -99999; example: -99950 less 100 gives -100050, kept
			// as -99999.
			if (game.competeMode)
			{
				game.localBalance = game.localBalance - game.betAmount;
			}
			else
			{
				game.practiceBalance = Math.max(game.practiceBalance - game.betAmount, -99999L);
			}
			splitBet = (int)game.betAmount;
			isSplit = true;
			// The card stays in hands[1][1], but the smaller size hides it from hand 1.
			game.worker.handSizes[1]--;
			game.worker.handSizes[2]++;
			game.worker.hands[2][0] = game.worker.hands[1][1];
			splitPending = true;
			refreshScreen();
			autoPlayPending = true;
		}
		else if (roundInProgress && actionIndex == 3 &&
			(!game.competeMode || game.localBalance >= game.betAmount) &&
			((firstHandDone || (game.worker.handSizes[1] == 2 && game.worker.handValue(1) != 21)) &&
			(!firstHandDone || (game.worker.handSizes[2] == 2 && game.worker.handValue(2) != 21))))
		{
			// Double down: the active hand must hold exactly two cards and not total 21. Another
			// stake is charged and added to that hand's bet, exactly one card is dealt and the
			// hand gets the double icon.
			if (game.competeMode)
			{
				game.localBalance = game.localBalance - game.betAmount;
			}
			else
			{
				game.practiceBalance = Math.max(game.practiceBalance - game.betAmount, -99999L);
			}
			if (isSplit && firstHandDone)
			{
				game.worker.dealCard(2);
				splitBet += (int)game.betAmount;
				hand2Icon = 4;
			}
			else
			{
				game.worker.dealCard(1);
				firstHandBet += (int)game.betAmount;
				hand1Icon = 4;
			}
			// On the first split hand play moves to the second; otherwise the hand settles at once
			// if it busted, or the dealer takes over with the hole card kept hidden one more step.
			if (isSplit && !firstHandDone)
			{
				firstHandDone = true;
				refreshScreen();
			}
			else
			{
				boolean busted = false;
				if (!firstHandDone && game.worker.handValue(1) > 21)
				{
					busted = true;
				}
				if (!busted && firstHandDone && game.worker.handValue(2) > 21)
				{
					busted = true;
				}
				if (busted)
				{
					settleRound();
				}
				else
				{
					pauseTurn = true;
					refreshScreen();
					autoPlayPending = true;
					dealerTurn = true;
					dealPending = true;
				}
			}
		}
		else
		{
			// Any other choice, such as a disabled button, just redraws the table.
			refreshScreen();
		}
	}

	/**
	 * Carries out the bank row in bankSelection; rows 1 to 3 need compete mode and in practice
	 * mode only redraw the menu.
	 */
	private void handleBankSelection()
	{
		// Log-out is refused with a notice while the local bank holds money; with nothing left the
		// identity is cleared and the game returns to practice mode.
		if (bankSelection == 0 && game.screenName.length() > 0)
		{
			if (game.localBalance > 0L)
			{
				showDialog(STATE_MESSAGE, labels[61], false);
			}
			else
			{
				game.competeMode = false;
				game.playerName = "";
				game.screenName = "";
				game.saveState();
				showBankMenu(false);
			}
		}
		else if (bankSelection == 0 && game.screenName.length() == 0)
		{
			// The log-in form is built once and later refilled with the remembered texts. Its OK
			// and Cancel Commands come from setSoftKeys and report to game.worker, and screenState
			// is set so the STATE_LOGIN_FORM branches of handleCommand apply.
			if (game.worker.form == null)
			{
				game.worker.nameField = new TextField(labels[57] + ":", screenNameText, 20, 0);
				game.worker.passwordField = new TextField(labels[58] + ":", passwordText, 20, TextField.PASSWORD);
				game.worker.form = new Form("AcmeGames " + labels[6]);
				game.worker.form.append(game.worker.nameField);
				game.worker.form.append(game.worker.passwordField);
				setSoftKeys(LABEL_CANCEL, LABEL_OK);
				game.worker.form.addCommand(leftCommand);
				game.worker.form.addCommand(rightCommand);
				game.worker.form.setCommandListener(game.worker);
			}
			else
			{
				game.worker.nameField.setString(screenNameText);
				game.worker.passwordField.setString(passwordText);
			}
			game.display.setCurrent(game.worker.form);
			screenState = STATE_LOGIN_FORM;
		}
		else if (bankSelection == 1)
		{
			if (!game.competeMode)
			{
				showBankMenu(false);
			}
			else
			{
				// Balances come from the server; submitBankroll(false) serves the balance screen
				// and submitBankroll(true) the withdrawal.
				waitStartTime = System.currentTimeMillis();
				loadingDots = "";
				showDialog(STATE_CONNECTING, labels[65], true);
				game.worker.submitBankroll(false);
			}
		}
		else if (bankSelection == 2)
		{
			if (!game.competeMode)
			{
				showBankMenu(false);
			}
			else
			{
				amountText = "";
				// A withdrawal is limited by onlineBalance, so balances are fetched first unless
				// the balance screen has been shown since the bank menu was entered.
				if (balancesLoaded)
				{
					showWithdrawScreen();
				}
				else
				{
					waitStartTime = System.currentTimeMillis();
					loadingDots = "";
					showDialog(STATE_CONNECTING, labels[65], true);
					game.worker.submitBankroll(true);
				}
			}
		}
		else if (bankSelection == 3)
		{
			if (!game.competeMode)
			{
				showBankMenu(false);
			}
			else
			{
				// Deposit needs no fetch, since its limit is the local balance.
				amountText = "";
				showDepositScreen();
			}
		}
	}

	/**
	 * True only when a Command is shown on that side, a soft-key code is known and the key matches
	 * it, and the key is not a digit, * or #; those keys keep their game meanings even when a soft
	 * key reports the same code.
	 */
	private boolean isCommandKey(int keyCode, int softKey, Command command)
	{
		boolean result = false;
		if (command != null && softKey != 0 && keyCode == softKey &&
			keyCode != '0' && keyCode != '1' && keyCode != '2' && keyCode != '3' &&
			keyCode != '4' && keyCode != '5' && keyCode != '6' && keyCode != '7' &&
			keyCode != '8' && keyCode != '9' && keyCode != '*' && keyCode != '#')
		{
			result = true;
		}
		return result;
	}

	/**
	 * Handles a key in priority order: ending the logo, the two soft keys, then * and # as soft
	 * keys when their boxes are shown, and last the handler for the current screen with the key's
	 * game action.
	 */
	public void keyPressed(int keyCode)
	{
		if (screenState == STATE_LOGO)
		{
			lastKeyTime = 0L;
		}
		else if (isCommandKey(keyCode, leftSoftKeyCode, leftCommand))
		{
			handleCommand(leftCommand.getLabel());
		}
		else if (isCommandKey(keyCode, rightSoftKeyCode, rightCommand))
		{
			handleCommand(rightCommand.getLabel());
		}
		else if (softKeysVisible && keyCode == KEY_POUND && rightCommand != null)
		{
			// # stands for the right soft key and * for the left.
			handleCommand(rightCommand.getLabel());
		}
		else if (softKeysVisible && keyCode == KEY_STAR && leftCommand != null)
		{
			handleCommand(leftCommand.getLabel());
		}
		else if (screenState == STATE_MAIN_MENU)
		{
			handleMenuKey(keyCode, getGameAction(keyCode));
		}
		else if (screenState == STATE_EXIT_CONFIRM)
		{
			handleExitConfirmKey(keyCode, getGameAction(keyCode));
		}
		else if (screenState == STATE_ABOUT)
		{
			handleAboutKey(keyCode, getGameAction(keyCode));
		}
		else if (screenState == STATE_HELP)
		{
			handleHelpKey(keyCode, getGameAction(keyCode));
		}
		else if (screenState == STATE_OPTIONS)
		{
			handleOptionsKey(keyCode, getGameAction(keyCode));
		}
		else if (screenState == STATE_BANK_MENU)
		{
			handleBankKey(keyCode, getGameAction(keyCode));
		}
		else if (screenState == STATE_WITHDRAW_AMOUNT)
		{
			handleTextInput(keyCode, getGameAction(keyCode), true);
		}
		else if (screenState == STATE_DEPOSIT_AMOUNT)
		{
			handleTextInput(keyCode, getGameAction(keyCode), false);
		}
		else if (screenState == STATE_TABLE && !autoPlayPending)
		{
			handleGameKey(keyCode, getGameAction(keyCode));
		}
		else if (screenState == STATE_BET_SELECT)
		{
			handleBetKey(keyCode, getGameAction(keyCode));
		}
	}

	/**
	 * Steps an index by one within 0 to count - 1, wrapping past either end. Example: count 4,
	 * current 0, step -1 gives 3; current 3, step 1 gives 0. A larger step that passes an end
	 * still lands on the opposite end.
	 */
	private int wrapIndex(int count, int current, int step)
	{
		int next = current + step;
		if (next < 0)
		{
			next = count - 1;
		}
		else if (next >= count)
		{
			next = 0;
		}
		return next;
	}

	/**
	 * FIRE on the about screen acts as the right soft key, which is Next while pages remain.
	 */
	private void handleAboutKey(int keyCode, int gameAction)
	{
		if (gameAction == FIRE && rightCommand != null)
		{
			handleCommand(rightCommand.getLabel());
		}
	}

	private void handleExitConfirmKey(int keyCode, int gameAction)
	{
		if (gameAction == FIRE && rightCommand != null)
		{
			handleCommand(rightCommand.getLabel());
		}
	}

	/**
	 * Keys 1 and 2 choose a row and apply Change to it; key 3 applies Change to the row already
	 * selected. Other keys move the selection and redraw; with two rows either direction toggles
	 * it.
	 */
	private void handleOptionsKey(int keyCode, int gameAction)
	{
		if (gameAction == FIRE && rightCommand != null)
		{
			handleCommand(rightCommand.getLabel());
		}
		else if (keyCode != '1' && keyCode != '2' && keyCode != '3')
		{
			if (keyCode != '4' && gameAction != LEFT && gameAction != UP)
			{
				if (keyCode == '6' || gameAction == RIGHT || gameAction == DOWN)
				{
					optionSelection = wrapIndex(2, optionSelection, 1);
				}
			}
			else
			{
				optionSelection = wrapIndex(2, optionSelection, -1);
			}
			drawOptionsScreen();
		}
		else
		{
			if (keyCode == '1')
			{
				optionSelection = 0;
			}
			else if (keyCode == '2')
			{
				optionSelection = 1;
			}
			handleCommand(LABEL_CHANGE);
		}
	}

	/**
	 * During a round keys 1 to 4 choose and run stand, hit, split and double down; between rounds
	 * 7 deals and 9 opens the bet screen. Arrows move the pointer and FIRE acts as the right soft
	 * key.
	 */
	private void handleGameKey(int keyCode, int gameAction)
	{
		if (roundInProgress && (keyCode == '1' || keyCode == '2' ||
			(keyCode == '3' && canSplit) || keyCode == '4'))
		{
			if (keyCode == '1')
			{
				actionIndex = 0;
			}
			else if (keyCode == '2')
			{
				actionIndex = 1;
			}
			else if (keyCode == '3' && canSplit)
			{
				actionIndex = 2;
			}
			else if (keyCode == '4')
			{
				actionIndex = 3;
			}
			handleCommand(LABEL_SELECT);
		}
		else if (!roundInProgress && (keyCode == '7' || keyCode == '9'))
		{
			if (keyCode == '7')
			{
				actionIndex = dealChoice;
			}
			else if (keyCode == '9')
			{
				actionIndex = 9;
			}
			handleCommand(LABEL_SELECT);
		}
		else if (gameAction == FIRE && rightCommand != null)
		{
			handleCommand(rightCommand.getLabel());
		}
		else
		{
			// Between rounds any arrow toggles between Deal and Bet.
			if (!roundInProgress && (gameAction == LEFT || gameAction == UP || gameAction == DOWN || gameAction == RIGHT))
			{
				if (actionIndex == dealChoice)
				{
					actionIndex = 9;
				}
				else
				{
					actionIndex = dealChoice;
				}
			}
			else if (roundInProgress && (gameAction == LEFT || gameAction == UP))
			{
				// During a round arrows cycle 0 to 3, and when split is not offered index 2 is
				// skipped in the direction of travel. Example: from 1 moving right the index
				// becomes 2 and then 3.
				actionIndex = wrapIndex(4, actionIndex, -1);
				if (actionIndex == 2 && !canSplit)
				{
					actionIndex = 1;
				}
			}
			else if (roundInProgress && (gameAction == RIGHT || gameAction == DOWN))
			{
				actionIndex = wrapIndex(4, actionIndex, 1);
				if (actionIndex == 2 && !canSplit)
				{
					actionIndex = 3;
				}
			}
			refreshScreen();
		}
	}

	/**
	 * Digits 1 to 4 choose a bank row and select it; LEFT or UP move up and 6, RIGHT or DOWN move
	 * down, wrapping over the four rows.
	 */
	private void handleBankKey(int keyCode, int gameAction)
	{
		if (gameAction == FIRE && rightCommand != null)
		{
			handleCommand(rightCommand.getLabel());
		}
		else if (keyCode != '1' && keyCode != '2' && keyCode != '3' && keyCode != '4')
		{
			if (keyCode != '4' && gameAction != LEFT && gameAction != UP)
			{
				if (keyCode == '6' || gameAction == RIGHT || gameAction == DOWN)
				{
					bankSelection = wrapIndex(4, bankSelection, 1);
				}
			}
			else
			{
				bankSelection = wrapIndex(4, bankSelection, -1);
			}
			showBankMenu(false);
		}
		else
		{
			if (keyCode == '1')
			{
				bankSelection = 0;
			}
			else if (keyCode == '2')
			{
				bankSelection = 1;
			}
			else if (keyCode == '3')
			{
				bankSelection = 2;
			}
			else
			{
				bankSelection = 3;
			}
			handleCommand(LABEL_SELECT);
		}
	}

	/**
	 * Edits the amount typed on the withdraw screen (isWithdraw true) or the deposit screen. A
	 * leading zero is refused, and LEFT erases the last digit. A withdrawal is limited to the
	 * smaller of onlineBalance and 1000000, a deposit to localBalance. Example: with onlineBalance
	 * 5000 and "500" typed, pressing 1 would give 5001, so the digit is refused.
	 */
	private void handleTextInput(int keyCode, int gameAction, boolean isWithdraw)
	{
		// previous lets a refused digit be undone and tells whether anything changed.
		String previous = amountText;
		if (keyCode == '1')
		{
			amountText = amountText + "1";
		}
		else if (keyCode == '2')
		{
			amountText = amountText + "2";
		}
		else if (keyCode == '3')
		{
			amountText = amountText + "3";
		}
		else if (keyCode == '4')
		{
			amountText = amountText + "4";
		}
		else if (keyCode == '5')
		{
			amountText = amountText + "5";
		}
		else if (keyCode == '6')
		{
			amountText = amountText + "6";
		}
		else if (keyCode == '7')
		{
			amountText = amountText + "7";
		}
		else if (keyCode == '8')
		{
			amountText = amountText + "8";
		}
		else if (keyCode == '9')
		{
			amountText = amountText + "9";
		}
		else if (keyCode == '0' && amountText.length() > 0)
		{
			amountText = amountText + "0";
		}
		else if (gameAction == LEFT && amountText.length() > 0)
		{
			amountText = amountText.substring(0, amountText.length() - 1);
		}
		// Only an edit is checked against the limit; a key that changed nothing may still be FIRE
		// below. Example for a deposit with localBalance 250: typing 2, 5, 0 gives 250, and
		// another 0 would give 2500, so it is dropped.
		if (amountText.compareTo(previous) != 0)
		{
			if (amountText.length() > 0)
			{
				long value = Long.parseLong(amountText);
				if (value > (isWithdraw ? Math.min(game.onlineBalance, 1000000L) : game.localBalance))
				{
					amountText = previous;
				}
			}
			// The screen is redrawn only when the edit was kept.
			if (amountText.compareTo(previous) != 0)
			{
				if (isWithdraw)
				{
					showWithdrawScreen();
				}
				else
				{
					showDepositScreen();
				}
			}
		}
		else if (gameAction == FIRE && rightCommand != null)
		{
			handleCommand(rightCommand.getLabel());
		}
	}

	/**
	 * Arrows or keys 4 and 6 cycle through every menuLabels entry and redraw only the selector;
	 * FIRE acts as the right soft key, Select.
	 */
	private void handleMenuKey(int keyCode, int gameAction)
	{
		if (gameAction == FIRE && rightCommand != null)
		{
			handleCommand(rightCommand.getLabel());
		}
		else
		{
			if (keyCode != '4' && gameAction != LEFT && gameAction != UP)
			{
				if (keyCode == '6' || gameAction == RIGHT || gameAction == DOWN)
				{
					menuSelection = wrapIndex(menuLabels.length, menuSelection, 1);
				}
			}
			else
			{
				menuSelection = wrapIndex(menuLabels.length, menuSelection, -1);
			}
			showMainMenu(false);
		}
	}

	/**
	 * Digits 1 to 3 choose a help topic and open it; arrows or 4 and 6 cycle over the three
	 * topics.
	 */
	private void handleHelpKey(int keyCode, int gameAction)
	{
		if (gameAction == FIRE && rightCommand != null)
		{
			handleCommand(rightCommand.getLabel());
		}
		else if (keyCode != '1' && keyCode != '2' && keyCode != '3')
		{
			if (keyCode != '4' && gameAction != LEFT && gameAction != UP)
			{
				if (keyCode == '6' || gameAction == RIGHT || gameAction == DOWN)
				{
					helpSelection = wrapIndex(3, helpSelection, 1);
				}
			}
			else
			{
				helpSelection = wrapIndex(3, helpSelection, -1);
			}
			showHelpMenu();
		}
		else
		{
			if (keyCode == '1')
			{
				helpSelection = 0;
			}
			else if (keyCode == '2')
			{
				helpSelection = 1;
			}
			else
			{
				helpSelection = 2;
			}
			handleCommand(LABEL_SELECT);
		}
	}

	/**
	 * Digits 1 to 3 choose a bet and apply it through Select, where the balance check happens;
	 * arrows or 4 and 6 cycle over betChoices.
	 */
	private void handleBetKey(int keyCode, int gameAction)
	{
		if (gameAction == FIRE && rightCommand != null)
		{
			handleCommand(rightCommand.getLabel());
		}
		else if (keyCode != '1' && keyCode != '2' && keyCode != '3')
		{
			if (keyCode != '4' && gameAction != LEFT && gameAction != UP)
			{
				if (keyCode == '6' || gameAction == RIGHT || gameAction == DOWN)
				{
					betIndex = wrapIndex(betChoices.length, betIndex, 1);
				}
			}
			else
			{
				betIndex = wrapIndex(betChoices.length, betIndex, -1);
			}
			showBetSelect();
		}
		else
		{
			if (keyCode == '1')
			{
				betIndex = 0;
			}
			else if (keyCode == '2')
			{
				betIndex = 1;
			}
			else
			{
				betIndex = 2;
			}
			handleCommand(LABEL_SELECT);
		}
	}

	/** Deals the opening cards, the split cards, or plays the dealer's hand, one step every second tick. */
	private void autoPlayDealer()
	{
		aiTick += 1L;
		// With a 250 ms tick this deals at most one card every 500 ms.
		if (aiTick % 2L == 0L)
		{
			// Opening deal order is player, dealer, player, dealer; once both hands hold two cards
			// automatic play ends and the player gets control.
			if (!dealerTurn && !splitPending && !pauseTurn)
			{
				if (game.worker.handSizes[1] == 0)
				{
					game.worker.dealCard(1);
				}
				else if (game.worker.handSizes[0] == 0)
				{
					game.worker.dealCard(0);
				}
				else if (game.worker.handSizes[1] == 1)
				{
					game.worker.dealCard(1);
				}
				else if (game.worker.handSizes[0] == 1)
				{
					game.worker.dealCard(0);
				}
				else
				{
					autoPlayPending = false;
				}
			}
			else if (splitPending)
			{
				// After a split, hand 1 and then hand 2 each get their second card before control
				// returns.
				if (game.worker.handSizes[1] == 1)
				{
					game.worker.dealCard(1);
				}
				else if (game.worker.handSizes[2] == 1)
				{
					game.worker.dealCard(2);
				}
				else
				{
					autoPlayPending = false;
					splitPending = false;
				}
			}
			else if (pauseTurn)
			{
				// Spends one step with the hole card still face down after a double down.
				pauseTurn = false;
			}
			else
			{
				// Dealer rule: stand above 17 and on 17 when hasAce is false, otherwise draw,
				// unless no player hand is left to beat. A single hand that busted or has
				// blackjack stops the dealer; with a split both hands must be bust or blackjack.
				// Example: dealer 16, hand 1 bust, hand 2 at 19: the dealer draws.
				boolean draw = true;
				decide:
				{
					if (game.worker.handValue(0) > 17)
					{
						draw = false;
						break decide;
					}
					if (game.worker.handValue(0) == 17 && !game.worker.hasAce(0))
					{
						draw = false;
						break decide;
					}
					if (!isSplit)
					{
						if (game.worker.isBust(1) || game.worker.isBlackjack(1))
						{
							draw = false;
							break decide;
						}
					}
					if (isSplit)
					{
						// Hand 1 is still live, so the dealer keeps drawing.
						if (!game.worker.isBust(1) && !game.worker.isBlackjack(1))
						{
							break decide;
						}
						if (game.worker.isBust(2) || game.worker.isBlackjack(2))
						{
							draw = false;
						}
					}
				}
				if (draw)
				{
					game.worker.dealCard(0);
				}
				else
				{
					// When the dealer stands, the round is settled in the same step.
					autoPlayPending = false;
					settleRound();
				}
			}
			refreshScreen();
		}
	}

	/**
	 * Runs when dealPending is set, in one of two roles. Without dealerTurn it starts a round:
	 * clears the round flags, shuffles, empties the hands, charges the bet and counts the round,
	 * leaving autoPlayDealer to deal. With dealerTurn it ends the player's part, which also
	 * reveals the hole card in drawHands, and announces the dealer's play.
	 */
	private void dealRound()
	{
		dealPending = false;
		if (!dealerTurn)
		{
			roundInProgress = true;
			isSplit = false;
			pauseTurn = false;
			firstHandDone = false;
			splitPending = false;
			resultCode = 0;
			splitResultCode = 0;
			hand1Icon = 0;
			hand2Icon = 0;
			game.worker.shuffle();
			actionIndex = 0;
			for (int i = 0; i < 3; i++)
			{
				game.worker.handSizes[i] = 0;
			}
			// The stake leaves the balance now; settleRound pays back stake plus winnings, so a
			// loss needs no further change.
			if (game.competeMode)
			{
				game.localBalance = game.localBalance - game.betAmount;
			}
			else
			{
				game.practiceBalance = Math.max(game.practiceBalance - game.betAmount, -99999L);
			}
			firstHandBet = (int)game.betAmount;
			splitBet = 0;
			game.handsPlayed += 1L;
			game.totalBet += game.betAmount;
			game.roundsPlayed += 1L;
			game.roundsPlayedTotal += 1L;
			showMessage(labels[24] + game.worker.formatMoney(game.betAmount, false), 3000L, 1, true, true, true);
		}
		else
		{
			roundInProgress = false;
			showMessage(labels[40], 3000L, 1, true, true, true);
		}
		// Resetting aiTick makes the first automatic card come two ticks later.
		aiTick = 0L;
	}

	/**
	 * Judges each hand against the dealer, pays stakes and winnings into the balance of the
	 * current mode, sets the result icons and the avatar mood, queues the result messages, plays a
	 * sound and saves. roundInProgress and dealerTurn are cleared so the table offers Deal and Bet
	 * again.
	 */
	private void settleRound()
	{
		int payout = 0;
		int dealerValue = game.worker.handValue(0);
		int hand1Value = game.worker.handValue(1);
		int hand2Value = game.worker.handValue(2);
		boolean dealerBlackjack = false;
		boolean hand1Blackjack = false;
		boolean hand2Blackjack = false;
		String summary = "";
		String hand1Text = "";
		String hand2Text = "";
		String dealerText = "";
		String extraText = "";
		int mood = 1;
		// Blackjack means 21 with exactly two cards; a split hand with two cards totalling 21
		// counts too.
		if (dealerValue == 21 && game.worker.handSizes[0] == 2)
		{
			dealerBlackjack = true;
		}
		if (hand1Value == 21 && game.worker.handSizes[1] == 2)
		{
			hand1Blackjack = true;
		}
		if (isSplit && hand2Value == 21 && game.worker.handSizes[2] == 2)
		{
			hand2Blackjack = true;
		}
		// Order decides the result: a bust loses even if the dealer also busts, a player blackjack
		// beats every dealer hand but another blackjack, a dealer bust wins, and only then are
		// totals compared.
		if (hand1Value > 21)
		{
			resultCode = 5;
			summary = labels[37];
			hand1Text = labels[85];
			mood = 0;
		}
		else if (!dealerBlackjack && hand1Blackjack)
		{
			resultCode = 1;
			summary = labels[35];
			hand1Text = labels[83];
			mood = 2;
		}
		else if (dealerValue > 21)
		{
			resultCode = 2;
			summary = labels[38];
			dealerText = labels[38];
			mood = 2;
		}
		else if (dealerBlackjack && hand1Blackjack)
		{
			resultCode = 3;
			summary = labels[82];
			dealerText = labels[36];
			hand1Text = labels[83];
			mood = 1;
		}
		else if (dealerBlackjack && !hand1Blackjack)
		{
			resultCode = 4;
			summary = labels[36];
			dealerText = labels[36];
			mood = 0;
		}
		else if (dealerValue == hand1Value)
		{
			resultCode = 3;
			summary = labels[21] + dealerValue + " \n" + labels[81] + hand1Value;
			dealerText = labels[21] + dealerValue;
			hand1Text = labels[89] + hand1Value;
			mood = 1;
		}
		else if (dealerValue > hand1Value)
		{
			resultCode = 4;
			summary = labels[21] + dealerValue + " \n" + labels[81] + hand1Value;
			dealerText = labels[21] + dealerValue;
			hand1Text = labels[89] + hand1Value;
			mood = 0;
		}
		else if (dealerValue < hand1Value)
		{
			resultCode = 2;
			summary = labels[21] + dealerValue + " \n" + labels[81] + hand1Value;
			dealerText = labels[21] + dealerValue;
			hand1Text = labels[89] + hand1Value;
			mood = 2;
		}
		// The payout includes the returned stake: blackjack 3 times the hand's bet, win 2 times,
		// push 1 time, loss nothing. Example: a bet of 100 doubled to 200 and won pays 400, a net
		// gain of 200.
		String resultText;
		if (resultCode == 1)
		{
			payout = firstHandBet * 3;
			resultText = labels[91];
			hand1Icon++;
		}
		else if (resultCode == 3)
		{
			payout = firstHandBet;
			resultText = labels[87];
			hand1Icon += 3;
		}
		else if (resultCode == 2)
		{
			payout = firstHandBet * 2;
			resultText = labels[91];
			hand1Icon++;
		}
		else
		{
			// A first split hand that busted already holds the loss icon 2, so it is not added
			// again.
			resultText = labels[93];
			if (hand1Icon != 2)
			{
				hand1Icon += 2;
			}
		}
		// The second hand is judged in the same order; mood rises or falls by one for it and is
		// then kept within 0 to 2.
		if (isSplit)
		{
			if (hand2Value > 21)
			{
				splitResultCode = 5;
				hand2Text = labels[86];
				mood--;
			}
			else if (!dealerBlackjack && hand2Blackjack)
			{
				splitResultCode = 1;
				hand2Text = labels[84];
				mood++;
			}
			else if (dealerValue > 21)
			{
				splitResultCode = 2;
				dealerText = labels[38];
				mood++;
			}
			else if (dealerBlackjack && hand2Blackjack)
			{
				splitResultCode = 3;
				dealerText = labels[36];
				hand2Text = labels[84];
			}
			else if (dealerBlackjack && !hand2Blackjack)
			{
				splitResultCode = 4;
				dealerText = labels[36];
				mood--;
			}
			else if (dealerValue == hand2Value)
			{
				splitResultCode = 3;
				dealerText = labels[21] + dealerValue;
				hand2Text = labels[90] + hand2Value;
			}
			else if (dealerValue > hand2Value)
			{
				splitResultCode = 4;
				dealerText = labels[21] + dealerValue;
				hand2Text = labels[90] + hand2Value;
				mood--;
			}
			else if (dealerValue < hand2Value)
			{
				splitResultCode = 2;
				dealerText = labels[21] + dealerValue;
				hand2Text = labels[90] + hand2Value;
				mood++;
			}
			if (splitResultCode == 1)
			{
				payout += splitBet * 3;
				resultText = resultText + " \n" + labels[92];
				hand2Icon++;
			}
			else if (splitResultCode == 3)
			{
				payout += splitBet;
				resultText = resultText + " \n" + labels[88];
				hand2Icon += 3;
			}
			else if (splitResultCode == 2)
			{
				payout += splitBet * 2;
				resultText = resultText + " \n" + labels[92];
				hand2Icon++;
			}
			else
			{
				resultText = resultText + " \n" + labels[94];
				if (hand2Icon != 2)
				{
					hand2Icon += 2;
				}
			}
			// Example: hand 1 wins, giving mood 2, and hand 2 loses, bringing it to 1; if both win
			// it would reach 3 and is cut back to 2.
			if (mood < 0)
			{
				mood = 0;
			}
			else if (mood > 2)
			{
				mood = 2;
			}
		}
		// With actionIndex on Deal the table returns to its between-rounds buttons.
		roundInProgress = false;
		dealerTurn = false;
		actionIndex = dealChoice;
		if (!isSplit)
		{
			showMessage(summary, 2500L, mood, true, true, false);
		}
		else
		{
			// A split round queues up to four messages, dealer, hand 1, hand 2 and the combined
			// result; the first one clears the queue and the rest wait behind it.
			boolean clear = true;
			if (dealerText.length() > 0)
			{
				showMessage(dealerText, 2500L, mood, true, clear, false);
				clear = false;
			}
			if (hand1Text.length() > 0)
			{
				showMessage(hand1Text, 2500L, mood, true, clear, false);
				clear = false;
			}
			if (hand2Text.length() > 0)
			{
				showMessage(hand2Text, 2500L, mood, true, clear, false);
				clear = false;
			}
			if (resultText.length() > 0)
			{
				showMessage(resultText, 3000L, mood, true, clear, false);
			}
		}
		// The net gain is the payout less both stakes. Example: a split at 100 each where hand 1
		// wins and hand 2 loses pays 200, net 0, so the break-even message is shown; an unsplit
		// push pays back 100, net 0, and shows the push message.
		if (payout > 0)
		{
			if (game.competeMode)
			{
				game.localBalance += payout;
			}
			else
			{
				game.practiceBalance += payout;
			}
			if (payout - firstHandBet - splitBet > 0)
			{
				game.amountWon += payout - firstHandBet - splitBet;
				game.handsWon += 1L;
				showMessage(labels[56] + game.worker.formatMoney(payout - firstHandBet - splitBet, viewWidth < 144), 2000L, 2, true, false, false);
			}
			else if (!isSplit)
			{
				showMessage(labels[39], 2500L, 1, true, false, false);
			}
			else if (isSplit && payout - firstHandBet - splitBet == 0)
			{
				showMessage(labels[95], 2500L, 1, true, false, false);
			}
		}
		else if (!isSplit)
		{
			showMessage(labels[55], 2500L, 0, true, false, false);
		}
		if (!dealerBlackjack && (hand1Blackjack || dealerBlackjack))
		{
			game.playMusic("blackjack", 1, 1500L, true);
		}
		else if (payout > 0 && (hand1Value > dealerValue || hand2Value > dealerValue || dealerValue > 21))
		{
			// Win sound when any hand beat the dealer or the dealer busted; a payout without
			// either is a push.
			game.playMusic("win", 1, 1250L, true);
		}
		else if (payout > 0)
		{
			game.playMusic("tie", 1, 750L, true);
		}
		else if (hand1Value > 21 && !isSplit)
		{
			game.playMusic("bust", 1, 1000L, true);
		}
		else if (hand2Value > 21)
		{
			game.playMusic("bust", 1, 1000L, true);
		}
		else
		{
			game.playMusic("lose", 1, 1000L, true);
		}
		// The table is redrawn with the results and the new balances are saved at once.
		refreshScreen();
		game.saveState();
	}

	/** Called by the frame timer: advances the game, pending messages and repaints. */
	public void tick()
	{
		// Stamps the time for the watchdog in restartAnimTimer.
		lastFrameTime = System.currentTimeMillis();
		game.updateMusic();
		// While a network reply is awaited: after the timeout the dialog shows the error text on
		// the same screen state; until then every sixth tick, about 1.5 s, redraws it with null
		// text so the previous header stays and the dots move.
		if (waitStartTime > 0L)
		{
			if (waitStartTime + NetworkThread.NETWORK_TIMEOUT < System.currentTimeMillis())
			{
				waitStartTime = 0L;
				game.worker.busy = false;
				showDialog(screenState, labels[errorLabelIndex], false);
			}
			else if (refreshTicks++ > 4)
			{
				showDialog(screenState, null, animateDots);
			}
		}
		// At most one of these runs per tick, so dealRound and the first automatic step never
		// share a tick.
		if (dealPending)
		{
			dealRound();
		}
		else if (autoPlayPending)
		{
			autoPlayDealer();
		}
		// When the front message has expired, nextMessage moves the queue on; if nothing was left,
		// a low-bank warning (compete mode below the smallest bet between rounds) or the balance
		// and bet status line replaces it. Both redraw the table, which is why messageStartTime is
		// zeroed whenever the table is left.
		if (messageStartTime > 0L && messageStartTime + messageDurations[0] < System.currentTimeMillis() && !nextMessage())
		{
			if (!roundInProgress && game.competeMode && game.localBalance < betChoices[0])
			{
				showMessage(labels[27], 5000L, 0, true, true, true);
				showMessage(labels[63], 5000L, 0, true, false, true);
			}
			else
			{
				showMessage(labels[1] + (viewWidth < 144 ? ":" : ": ") +
					game.worker.formatMoney(game.competeMode ? game.localBalance : game.practiceBalance, viewWidth < 144) + " \n " +
					labels[9] + (viewWidth < 144 ? ":" : ": ") + game.worker.formatMoney(game.betAmount, false), 0L, 1, false, true, true);
			}
		}
		switch (screenState)
		{
			case STATE_LOGO:
				// 4000 ms after showLogo, or on the tick after a key press, the main menu appears.
				if (System.currentTimeMillis() - lastKeyTime > 4000L)
				{
					screenState = 0;
					enterMainMenu();
				}
				break;
			default:
				// Pushes a finished frame: takes the flag so no drawing starts meanwhile, then
				// repaint and serviceRepaints make paint run before the flag is released.
				if (repaintPending)
				{
					waitForRepaint(true);
					repaintPending = false;
					repaint();
					serviceRepaints();
					repaintWaiting = false;
				}
				break;
		}
	}

	/**
	 * Copies backBuffer into the centred view, clipped to it. waitForRepaint(false) waits up to
	 * about 100 ms while the flag is set, without taking it.
	 */
	public void paint(Graphics g)
	{
		waitForRepaint(false);
		g.setClip(offsetX, offsetY, viewWidth, viewHeight);
		g.drawImage(backBuffer, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Joins left and right with padChar to exactly width characters; when they do not fit, right
	 * is cut and ends with ~. Example: left BET, right 12345, width 6: padding is -2, right
	 * becomes 12~ and the result is BET12~. A cut needs width greater than left's length.
	 */
	public String padText(String left, String right, int width, char padChar)
	{
		StringBuffer buffer = new StringBuffer(width + 1);
		int padding = width - (left.length() + right.length());
		right.trim();
		buffer.append(left);
		for (int i = 0; i < padding; i++)
		{
			buffer.append(padChar);
		}
		if (padding < 0)
		{
			buffer.append(right.substring(0, width - left.length() - 1) + "~");
		}
		else
		{
			buffer.append(right);
		}
		return buffer.toString();
	}

	/**
	 * Fills labels by fixed index; several entries choose shorter words when viewWidth is under
	 * 144 or 176, so computeLayout must run first. In long texts \n starts a line and \r a page,
	 * as drawWrappedText reads them.
	 */
	private final void loadLabels()
	{
		// MIDlet-Version comes from the application descriptor or manifest and is shown in the
		// about text.
		version = game.getAppProperty("MIDlet-Version");
		labels = new String[96];
		labels[0] = "PLAY";
		labels[1] = "BANK";
		labels[2] = "HELP";
		labels[3] = "OPTIONS";
		labels[4] = "ABOUT";
		labels[5] = "EXIT";
		labels[6] = "LOG-IN";
		labels[7] = "DEAL";
		labels[8] = "DRAW";
		labels[9] = "BET";
		labels[10] = "ARE YOU SURE YOU WANT TO EXIT?";
		labels[11] = "HOLD";
		labels[52] = "YOU AND THE DEALER ARE DEALT TWO CARDS AND HAVE THE OPPORTUNITY TO TAKE MORE. THE HAND WITH THE HIGHEST TOTAL THAT DOESN'T EXCEED 21 WINS THE GAME; A HAND WITH A TOTAL OVER 21 IS CALLED A BUST AND LOSES. \n \nCARDS 2 TO 10 ARE WORTH THEIR FACE VALUE. FACE CARDS (JACK, QUEEN, KING) ARE WORTH 10. AN ACE'S VALUE IS 11 AS LONG AS IT DOESN'T RESULT IN A BUST; OTHERWISE IT'S VALUE IS 1. \n \nCHOOSING HIT WILL GIVE YOU ANOTHER CARD.  CHOOSING STAND INDICATES YOU WANT NO MORE CARDS. \n \nDOUBLE DOWN ALLOWS YOU TO DOUBLE YOUR BET WITH THE RESTRICTION THAT YOU MUST TAKE 1 AND ONLY 1 MORE CARD. \n \nSPLIT ALLOWS YOU TO PLAY TWO HANDS WHEN YOU ARE INITIALLY DEALT 2 OF THE SAME CARDS.";
		labels[54] = "PRACTICE MODE ALLOWS YOU TO PLAY THE GAME WITHOUT HAVING TO CONNECT TO THE SERVER. YOU START WITH AN INITIAL LOCAL BANK OF $2000 AND YOU CAN PLAY EVEN IF YOUR BALANCE REACHES 0. YOU CAN STILL EARN ACMEPOINTS AND TROPHIES IF YOU LATER LOGIN. \rCOMPETE MODE MAKES USE OF YOUR ACMEGAMES BANK, AND LETS YOU EARN ACMEPOINTS AND TROPHIES. LOG-IN AT THE ACMEGAMES BANK FROM THE MAIN MENU. IF YOU DO NOT HAVE A ACMEGAMES SCREEN NAME, YOU CAN GET ONE FREE AT WAP.ACMEGAMES.EXAMPLE. ONE LOGGED IN, WITHDRAW MONEY FROM THE BANK TO PLAY. MAKE SURE TO DEPOSIT ANY WINNINGS BACK TO YOUR ACMEGAMES BANK FROM TIME TO TIME.";
		labels[53] = "-ARROW KEYS- \nMOVE POINTER \n \n-NUMBER KEYS- \n1:       STAND \n2:         HIT \n3:       SPLIT \n4: DOUBLE DOWN \n7:        DEAL \n9:  CHANGE BET";
		labels[12] = "\nBLACKJACK \nVERSION " + version +
			" \n\u00a92007 \nACMEGAMES INC. \r-PROGRAMMERS- \n \nALEX CRUZ \nBEN SANTOS \nCARL DIAZ \r-ARTIST- \nDANA LOPEZ \n \n-QA/DESIGN- \nELLA RAMOS \nFINN TORRES \r-SOUNDS- \nGINA FLORES \n \n-PRODUCERS- \nHUGO REYES \nIVY GARCIA";
		labels[13] = "SOUNDS";
		labels[14] = "GAME MODE";
		labels[15] = "RESULT";
		labels[16] = "ON";
		labels[17] = "OFF";
		labels[69] = "NO MUSIC";
		labels[18] = "PRACTICE";
		labels[19] = "COMPETE";
		labels[22] = viewWidth < 176 ? "BALANCE" : "CURRENT BALANCE";
		labels[23] = "PAYOUT";
		labels[24] = "YOU BET ";
		labels[25] = "WELCOME TO BLACKJACK";
		labels[26] = "IF YOU GO BACK TO THE MAIN MENU NOW, YOU WILL FORFEIT YOUR HAND! CONTINUE?";
		labels[27] = "BANK TOO LOW TO PLAY!";
		labels[63] = "PICK PRACTICE OR GOTO BANK";
		labels[28] = "WIN";
		labels[29] = "BLACKJACK";
		labels[30] = "PUSH";
		labels[31] = "2:1";
		labels[32] = "3:1";
		labels[33] = "1:1";
		labels[34] = "PAYS";
		labels[35] = "YOU HAVE BLACKJACK!";
		labels[36] = "HOUSE HAS BLACKJACK";
		labels[37] = "YOU BUSTED!";
		labels[38] = "HOUSE BUSTED!";
		labels[39] = "PUSH";
		labels[40] = "GOOD LUCK!";
		labels[42] = viewWidth < 176 ? "BALANCES" : "CHECK BALANCES";
		labels[43] = viewWidth < 176 ? "WITHDRAW" : "WITHDRAW MONEY";
		labels[44] = viewWidth < 176 ? "DEPOSIT" : "DEPOSIT MONEY";
		labels[45] = viewWidth < 144 ? "ONLINE" : "ONLINE BALANCE";
		labels[46] = viewWidth < 144 ? "LOCAL" : "LOCAL BALANCE";
		labels[67] = viewWidth < 144 ? "BALANCE" : "ONLINE BALANCE";
		labels[68] = viewWidth < 144 ? "BALANCE" : "LOCAL BALANCE";
		labels[47] = "ENTER AMOUNT";
		labels[48] = "LEFT TO ERASE";
		labels[49] = "GAMEPLAY";
		labels[50] = "CONTROLS";
		labels[51] = "GAME MODES";
		labels[55] = "SORRY, YOU LOST THE BET!";
		labels[56] = "YOU WON ";
		labels[57] = "Screen Name";
		labels[58] = "Password";
		labels[21] = "HOUSE HAS ";
		labels[20] = "ENABLE SOUNDS?";
		labels[59] = "YOUR BET IS NOW ";
		labels[60] = "CHOOSE ";
		labels[41] = "LOG-OUT ";
		labels[61] = "YOU WILL LOSE YOUR LOCAL BANK IF YOU LOG OUT!  PLEASE DEPOSIT ALL OF YOUR MONEY FIRST.";
		labels[62] = "YOU ARE IN PRACTICE MODE. CHANGE TO COMPETE MODE TO ENABLE BANK FUNCTIONS?";
		labels[64] = "PAYOUTS";
		labels[65] = "CONNECTING TO ACMEGAMES SERVER \n";
		labels[66] = "ERROR CONNECTING TO SERVER. PLEASE TRY AGAIN LATER.";
		labels[70] = "LOG-IN SUCCESSFUL! WELCOME TO BLACKJACK, ";
		labels[71] = "STAND";
		labels[72] = "HIT";
		labels[73] = "SPLIT";
		labels[74] = "DOUBLE DOWN";
		// labels[75] and labels[80] are the short stand and split forms that drawActions swaps in
		// when the buttons do not fit.
		labels[75] = "ST";
		labels[80] = "SP";
		labels[77] = "NEVER";
		labels[76] = "ASK ME";
		labels[78] = "WOULD YOU LIKE TO LEARN ABOUT EARNING ACMEPOINTS AND TROPHIES?";
		labels[79] = "ACMEGAMES BANK GETTING TOO LOW? DON'T WORRY. WE'LL FILL IT BACK UP AS NEEDED.";
		labels[81] = "YOU HAVE ";
		labels[82] = "YOU BOTH HAVE BLACKJACK!";
		labels[83] = "HAND 1 HAS BLACKJACK!";
		labels[85] = "HAND 1 BUSTED!";
		labels[89] = "HAND 1 HAS ";
		labels[84] = "HAND 2 HAS BLACKJACK!";
		labels[86] = "HAND 2 BUSTED!";
		labels[90] = "HAND 2 HAS ";
		labels[91] = "HAND 1 WINS!";
		labels[92] = "HAND 2 WINS!";
		labels[93] = "HAND 1 LOSES";
		labels[94] = "HAND 2 LOSES";
		labels[87] = "HAND 1 PUSHES";
		labels[88] = "HAND 2 PUSHES";
		labels[95] = "YOU BREAK EVEN";
		// The order here defines menuSelection, and handleSelectOption maps each index to its
		// action.
		menuLabels = new String[7];
		menuLabels[0] = labels[0];
		menuLabels[1] = labels[1];
		menuLabels[2] = labels[3];
		menuLabels[3] = labels[2];
		menuLabels[4] = labels[23];
		menuLabels[5] = labels[4];
		menuLabels[6] = labels[5];
	}

	/** Waits briefly for a pending repaint to finish, optionally taking the lock. */
	private void waitForRepaint(boolean lock)
	{
		// Polls every 20 ms, at most five times or about 100 ms, while the flag is set, then goes
		// on regardless; with lock true it then sets the flag itself, and the caller clears it
		// when done.
		int tries = 5;
		while (repaintWaiting && tries > 0)
		{
			try
			{
				Thread.sleep(20L);
				tries--;
			}
			catch (Exception e) {}
		}
		if (lock)
		{
			repaintWaiting = true;
		}
	}

	/**
	 * Draws the logo straight into the buffer and repaints at once, outside the repaintPending
	 * path; a missing logo image leaves a white screen. The time it records is what tick measures
	 * the 4000 ms against.
	 */
	public void showLogo()
	{
		graphics.setClip(0, 0, viewWidth, viewHeight);
		graphics.setColor(255, 255, 255);
		graphics.fillRect(0, 0, viewWidth, viewHeight);
		try
		{
			Image image = Image.createImage("/logo.png");
			graphics.drawImage(image, viewWidth / 2, viewHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
		catch (Exception e) {}
		repaint();
		serviceRepaints();
		lastKeyTime = System.currentTimeMillis();
	}

	/**
	 * Brings one soft-key Command in line with label: a different label replaces the Command, null
	 * removes it, and a label with no Command creates one. Labels are compared by reference, so
	 * the same constant keeps the same Command. Outside full-screen mode the Command is also added
	 * to the canvas for the platform to show.
	 */
	private Command updateCommand(Command command, String label, int type)
	{
		if (command != null && label != null)
		{
			if (command.getLabel() != label)
			{
				removeCommand(command);
				command = new Command(label, type, 1);
				if (!fullScreen)
				{
					addCommand(command);
				}
			}
		}
		else if (command != null && label == null)
		{
			removeCommand(command);
			command = null;
		}
		else if (label != null)
		{
			command = new Command(label, type, 1);
			if (!fullScreen)
			{
				addCommand(command);
			}
		}
		return command;
	}

	/**
	 * The left key gets type OK and the right type EXIT. Both are drawn into the buffer at once,
	 * so this must come after the rest of the screen is drawn or the screen will cover them.
	 */
	private void setSoftKeys(String left, String right)
	{
		leftCommand = updateCommand(leftCommand, left, Command.OK);
		rightCommand = updateCommand(rightCommand, right, Command.EXIT);
		drawSoftKeys(softKeyColors);
	}

	/**
	 * Shows the main menu after the logo. If the canvas size changed since construction, the view
	 * and buffer are rebuilt; setupTable computes the table layout now, and theme music starts
	 * only with soundLevel 1.
	 */
	public void enterMainMenu()
	{
		if (fullScreen)
			setSoftKeys(null, null);
		if (screenWidth != getWidth() || screenHeight != getHeight())
		{
			computeLayout();
		}
		setupTable();
		showMainMenu(true);
		setSoftKeys(LABEL_EXIT, LABEL_SELECT);
		if (game.soundLevel == 1)
		{
			game.playMusic("theme", -1, -1L, true);
		}
	}

	/**
	 * Fills the view in 2-pixel bands, lowering each colour channel by one per band until it
	 * reaches the end value; a channel whose end value is higher stays unchanged. Example: red
	 * going from 100 towards 60 reaches 60 after 40 bands and stays there.
	 */
	private final void drawGradient(int fromColor, int toColor)
	{
		int red = (fromColor & 0xff0000) >> 16;
		int green = (fromColor & 0xff00) >> 8;
		int blue = fromColor & 0xff;
		int endRed = (toColor & 0xff0000) >> 16;
		int endGreen = (toColor & 0xff00) >> 8;
		int endBlue = toColor & 0xff;
		for (int y = 0; y < viewHeight; y += 2)
		{
			graphics.setColor(red, green, blue);
			graphics.fillRect(0, y, viewWidth, 2);
			if (red > endRed)
			{
				red--;
			}
			if (green > endGreen)
			{
				green--;
			}
			if (blue > endBlue)
			{
				blue--;
			}
		}
	}

	/**
	 * Loads each image still null, picking small variants when viewWidth is under 176 (corners up
	 * to 176) and, for avatars, large ones from 240. The first failure ends loading silently,
	 * leaving later images and the derived sizes unset. Glyph, suit and rank sizes come from their
	 * sheets: 16 glyphs, 4 suits and 13 ranks per row.
	 */
	private final void loadImages()
	{
		try
		{
			if (cornerTopLeft == null)
				cornerTopLeft = Image.createImage(viewWidth <= 176 ? "/f0.png" : "/f0b.png");
			if (cornerTopRight == null)
				cornerTopRight = Image.createImage(viewWidth <= 176 ? "/f1.png" : "/f1b.png");
			if (cornerBottomLeft == null)
				cornerBottomLeft = Image.createImage(viewWidth <= 176 ? "/f2.png" : "/f2b.png");
			if (cornerBottomRight == null)
				cornerBottomRight = Image.createImage(viewWidth <= 176 ? "/f3.png" : "/f3b.png");
			if (arrowLeft == null)
				arrowLeft = Image.createImage("/al.png");
			if (arrowRight == null)
				arrowRight = Image.createImage("/ar.png");
			if (pointerImage == null)
				pointerImage = Image.createImage(viewWidth < 176 ? "/pointers.png" : "/pointer.png");
			if (suitsImage == null)
				suitsImage = Image.createImage(viewWidth < 176 ? "/suitss.png" : "/suits.png");
			if (fontSheets == null)
				fontSheets = new Image[8];
			for (int i = 0; i < fontSheets.length; i++)
			{
				if (fontSheets[i] == null)
					fontSheets[i] = Image.createImage("/x" + i + ".png");
			}
			glyphWidth = fontSheets[0].getWidth() / 16;
			glyphHeight = fontSheets[0].getHeight();
			if (cardBackImage == null)
				cardBackImage = Image.createImage(viewWidth < 176 ? "/cardBacks.png" : "/cardBack.png");
			if (avatarImage == null)
				avatarImage = Image.createImage(viewWidth < 176 ? "/avatars.png" : viewWidth >= 240 ? "/avatarb.png" : "/avatar.png");
			if (avatarSadImage == null)
				avatarSadImage = Image.createImage(viewWidth < 176 ? "/avatarSads.png" : viewWidth >= 240 ? "/avatarSadb.png" : "/avatarSad.png");
			if (avatarHappyImage == null)
				avatarHappyImage = Image.createImage(viewWidth < 176 ? "/avatarHappys.png"
					: viewWidth >= 240 ? "/avatarHappyb.png" : "/avatarHappy.png");
			if (redCardsImage == null)
				redCardsImage = Image.createImage(viewWidth < 176 ? "/reds.png" : "/red.png");
			if (blackCardsImage == null)
				blackCardsImage = Image.createImage(viewWidth < 176 ? "/blacks.png" : "/black.png");
			if (dealerCardsImage == null)
				dealerCardsImage = Image.createImage("/dealercards.png");
			if (iconWin == null)
				iconWin = Image.createImage(viewWidth < 176 ? "/iconWins.png" : "/iconWin.png");
			if (iconLose == null)
				iconLose = Image.createImage(viewWidth < 176 ? "/iconLoses.png" : "/iconLose.png");
			if (iconPush == null)
				iconPush = Image.createImage(viewWidth < 176 ? "/iconPushs.png" : "/iconPush.png");
			if (iconDouble == null)
				iconDouble = Image.createImage(viewWidth < 176 ? "/iconDDs.png" : "/iconDD.png");
			suitHeight = suitsImage.getHeight();
			suitWidth = suitsImage.getWidth() / 4;
			rankHeight = redCardsImage.getHeight();
			rankWidth = redCardsImage.getWidth() / 13;
		}
		catch (Exception e) {}
	}

	/**
	 * Width of text in glyph cells without spacing; callers add one spacing per character.
	 */
	private int textWidth(String text)
	{
		return fontSheets[0].getWidth() / 16 * text.length();
	}

	/** Draws text with the bitmap font sheets. */
	private final void drawText(String text, int x, int y, int spacing, int anchor)
	{
		// Draws each character by clipping to one glyph cell and shifting its font sheet left by
		// column times charWidth. Anchors are applied by moving the start point, using the full
		// width including spacing.
		char[] chars = text.toCharArray();
		int charWidth = fontSheets[0].getWidth() / 16;
		int height = fontSheets[0].getHeight();
		int sheet = 0;
		int column = 0;
		if ((anchor & Graphics.BOTTOM) != 0)
		{
			y -= height;
		}
		if ((anchor & Graphics.VCENTER) != 0)
		{
			y -= height >> 1;
		}
		if ((anchor & Graphics.HCENTER) != 0)
		{
			x -= chars.length * (charWidth + spacing) >> 1;
		}
		else if ((anchor & Graphics.RIGHT) != 0)
		{
			x -= chars.length * (charWidth + spacing);
		}
		int penX = x;
		for (int n = 0; n < chars.length; n++)
		{
			char c = chars[n];
			// Character ranges map to sheets: space to / on sheet 0, digits on 1, : to @ on 2, A
			// to M on 3, N to Z on 4, [ to ` on 5, Ñ and © on 6, lowercase on 7. Example: Q gives
			// sheet 4, column 3. A character outside every range reuses the previous sheet and
			// column.
			if (c > '\u001f' && c < '0')
			{
				sheet = 0;
				column = c - 32;
			}
			else if (c > '/' && c < ':')
			{
				sheet = 1;
				column = c - 48;
			}
			else if (c > '9' && c < 'A')
			{
				sheet = 2;
				column = c - 58;
			}
			else if (c > '@' && c < 'N')
			{
				sheet = 3;
				column = c - 65;
			}
			else if (c > 'M' && c < '[')
			{
				sheet = 4;
				column = c - 78;
			}
			else if (c > 'Z' && c < 'a')
			{
				sheet = 5;
				column = c - 91;
			}
			else if (c == '\u00d1')
			{
				sheet = 6;
				column = 0;
			}
			else if (c == '\u00a9')
			{
				sheet = 6;
				column = 1;
			}
			else if (c > '`' && c < '{')
			{
				sheet = 7;
				column = c - 97;
			}
			// © is drawn one pixel wider than the other glyphs.
			int width = charWidth;
			if (c == '\u00a9')
			{
				width++;
			}
			graphics.setClip(penX, y, width, height);
			graphics.drawImage(fontSheets[sheet], penX - column * charWidth, y, Graphics.TOP | Graphics.LEFT);
			penX += width + spacing;
		}
		// Restores the full-view clip that other drawing expects.
		graphics.setClip(0, 0, viewWidth, viewHeight);
	}

	/**
	 * Mode bit 2 draws only items[index] centred at (x, y), as the main menu does; bit 1 draws
	 * every item downward, one per lineHeight.
	 */
	private void drawMenuText(String[] items, int index, int x, int y, int lineHeight, int mode)
	{
		int align = Graphics.LEFT;
		if ((mode & Graphics.RIGHT) == Graphics.RIGHT)
		{
			align = Graphics.RIGHT;
		}
		else if ((mode & Graphics.HCENTER) == Graphics.HCENTER)
		{
			align = Graphics.HCENTER;
		}
		if ((mode & 1) == 1)
		{
			for (int n = 0; n < items.length; n++)
			{
				drawText(items[n], x, y + n * lineHeight, 1, Graphics.TOP | align);
			}
		}
		else if ((mode & 2) == 2)
		{
			drawText(items[index], x, y, 1, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/**
	 * Drops the trailing space left by the word wrapper so centring and right alignment use the
	 * visible width.
	 */
	private void drawTextLine(String text, int x, int width, int y, int spacing, int anchor, boolean center, boolean right)
	{
		if (text.endsWith(" "))
		{
			text = text.substring(0, text.length() - 1);
		}
		int drawX = x;
		int lineWidth = textWidth(text) + text.length() * spacing;
		if (center)
		{
			drawX = x + (width - lineWidth) / 2;
		}
		else if (right)
		{
			drawX = x + width - lineWidth;
		}
		drawText(text, drawX, y, spacing, anchor);
	}

	/** Word-wraps text into the box and draws the given page; returns whether the last word was drawn. */
	private boolean drawWrappedText(String text, int page, int x, int y, int width, int height, int spacing, int lineGap, int anchor)
	{
		int lineHeight = fontSheets[0].getHeight();
		boolean lastShown = false;
		String[] words = game.worker.splitWords(text);
		int line = 0;
		int linesPerPage = height / (lineHeight + lineGap);
		boolean center = anchor == (Graphics.TOP | Graphics.HCENTER);
		boolean right = anchor == (Graphics.TOP | Graphics.RIGHT);
		String current = "";
		int lineAnchor = Graphics.TOP | Graphics.LEFT;
		int lineWidth = 0;
		for (int n = 0; n < words.length; n++)
		{
			boolean newLine = false;
			boolean newPage = false;
			boolean isLast = n == words.length - 1;
			String word = words[n];
			// A word starting with \n forces a new line and one starting with \r moves to the next
			// page.
			if (word.startsWith("\n"))
			{
				word = word.substring(1, word.length());
				newLine = true;
			}
			if (word.startsWith("\r"))
			{
				word = word.substring(1, word.length());
				newPage = true;
			}
			int firstLine = linesPerPage * page;
			int wordWidth = textWidth(word) + word.length() * spacing;
			// A line is drawn only when it is closed or when the last word joins it, and only if
			// it falls on the requested page.
			if ((newLine || lineWidth + wordWidth >= width) && !newPage)
			{
				int lineY = y + (lineHeight + lineGap) * (line - firstLine);
				if (line >= firstLine && line < firstLine + linesPerPage)
				{
					drawTextLine(current, x, width, lineY, spacing, lineAnchor, center, right);
				}
				line++;
				current = word + " ";
				lineWidth = wordWidth + textWidth(" ");
				// lastShown becomes true only if the last word lands on this page; callers use it
				// to stop offering Next.
				if (line >= firstLine && line < firstLine + linesPerPage)
				{
					lastShown = isLast;
					if (isLast)
					{
						drawTextLine(current, x, width, y + (lineHeight + lineGap) * (line - firstLine), spacing, lineAnchor, center, right);
					}
				}
			}
			else if (newPage)
			{
				int lineY = y + (lineHeight + lineGap) * (line - firstLine);
				if (line >= firstLine && line < firstLine + linesPerPage)
				{
					drawTextLine(current, x, width, lineY, spacing, lineAnchor, center, right);
				}
				if ((line + 1) % linesPerPage != 0)
				{
					line += linesPerPage - (line + 1) % linesPerPage;
				}
				line++;
				current = word + " ";
				lineWidth = wordWidth + textWidth(" ");
				if (line >= firstLine && line < firstLine + linesPerPage)
				{
					lastShown = isLast;
					if (isLast)
					{
						drawTextLine(current, x, width, y + (lineHeight + lineGap) * (line - firstLine), spacing, lineAnchor, center, right);
					}
				}
			}
			else
			{
				current = current + word + " ";
				lineWidth += wordWidth + textWidth(" ");
				if (line >= firstLine && line < firstLine + linesPerPage)
				{
					lastShown = isLast;
					if (isLast)
					{
						drawTextLine(current, x, width, y + (lineHeight + lineGap) * (line - firstLine), spacing, lineAnchor, center, right);
					}
				}
			}
		}
		return lastShown;
	}

	/**
	 * The title, when given, is centred on the whole canvas at the top. The page comes from
	 * textPage, and the result goes to lastPageShown for the caller's Next key.
	 */
	private void drawTextBlock(String title, String text, int x, int y, int width, int height, int spacing, int lineGap, int align)
	{
		int page = textPage;
		if (title != null)
		{
			int centerX = getWidth() >> 1;
			drawText(title, centerX, 1, spacing, Graphics.TOP | Graphics.HCENTER);
		}
		if (align == Graphics.RIGHT)
		{
			lastPageShown = drawWrappedText(text, page, x, y, width, height, spacing, lineGap, Graphics.TOP | Graphics.RIGHT);
		}
		else if (align == Graphics.HCENTER)
		{
			lastPageShown = drawWrappedText(text, page, x, y, width, height, spacing, lineGap, Graphics.TOP | Graphics.HCENTER);
		}
		else
		{
			lastPageShown = drawWrappedText(text, page, x, y, width, height, spacing, lineGap, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws five nested one-pixel borders, two pixels each on views wider than 176, then the four
	 * corner images. The bottom corners are placed with cornerTopRight's size, so the corner
	 * images need one common size.
	 */
	private final void drawFrame(int[] colors)
	{
		int x = 0;
		int y = 0;
		int width = viewWidth - 1;
		int height = viewHeight - 1;
		int thickness = 100;
		if (viewWidth > 176)
		{
			thickness = 200;
		}
		for (int n = 0; n < 5; n++)
		{
			for (int k = 0; k < thickness / 100; k++)
			{
				graphics.setColor(colors[n]);
				graphics.drawRect(x, y, width, height);
				x++;
				y++;
				width -= 2;
				height -= 2;
			}
		}
		if (cornerTopLeft != null)
		{
			graphics.drawImage(cornerTopLeft, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		if (cornerTopRight != null)
		{
			graphics.drawImage(cornerTopRight, viewWidth - cornerTopRight.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
		}
		if (cornerBottomRight != null)
		{
			graphics.drawImage(cornerBottomRight, viewWidth - cornerTopRight.getWidth(), viewHeight - cornerTopRight.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
		if (cornerBottomLeft != null)
		{
			graphics.drawImage(cornerBottomLeft, 0, viewHeight - cornerTopRight.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Fills and outlines a box centred on (centerX, centerY), reaching 2 pixels past width on the
	 * left and 1 on the right. The stroke style set here stays on graphics afterwards.
	 */
	private final void drawBox(int centerX, int centerY, int width, int height, int borderColor, int fillColor, int stroke)
	{
		graphics.setColor(fillColor);
		graphics.fillRect(centerX - (width >> 1) - 2, centerY - (height >> 1), width - 1 + 4, height);
		graphics.setColor(borderColor);
		graphics.setStrokeStyle(stroke);
		graphics.drawRect(centerX - (width >> 1) - 2, centerY - (height >> 1), width - 1 + 4, height);
	}

	/**
	 * Fills a triangle with vertical lines. The vertices are sorted by x using slot 3 as swap
	 * space; columns from the leftmost to the middle vertex run between edges 0-1 and 0-2, and
	 * those from the middle to the rightmost between 1-2 and 0-2. Slopes are doubled plus one and
	 * halved, rounding by about half a pixel; a part is skipped where an edge has zero width.
	 */
	private final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
	{
		int[] xs = new int[4];
		int[] ys = new int[4];
		xs[0] = x1;
		xs[1] = x2;
		xs[2] = x3;
		ys[0] = y1;
		ys[1] = y2;
		ys[2] = y3;
		if (xs[0] > xs[1])
		{
			xs[3] = xs[1];
			ys[3] = ys[1];
			xs[1] = xs[0];
			ys[1] = ys[0];
			xs[0] = xs[3];
			ys[0] = ys[3];
		}
		if (xs[1] > xs[2])
		{
			xs[3] = xs[2];
			ys[3] = ys[2];
			xs[2] = xs[1];
			ys[2] = ys[1];
			xs[1] = xs[3];
			ys[1] = ys[3];
		}
		if (xs[0] > xs[1])
		{
			xs[3] = xs[1];
			ys[3] = ys[1];
			xs[1] = xs[0];
			ys[1] = ys[0];
			xs[0] = xs[3];
			ys[0] = ys[3];
		}
		int dy01 = (ys[1] - ys[0]) * 2 + 1;
		int dx01 = xs[1] - xs[0];
		int dy02 = (ys[2] - ys[0]) * 2 + 1;
		int dx02 = xs[2] - xs[0];
		int dy12 = (ys[2] - ys[1]) * 2 + 1;
		int dx12 = xs[2] - xs[1];
		if (dx01 != 0 && dx02 != 0)
		{
			for (int n = 0; n < dx01; n++)
			{
				int x = n + xs[0];
				int top = dy01 * n / dx01 / 2 + ys[0];
				int bottom = dy02 * n / dx02 / 2 + ys[0];
				graphics.drawLine(x, top, x, bottom);
			}
		}
		if (dx12 != 0 && dx02 != 0)
		{
			for (int n = 0; n <= dx12; n++)
			{
				int x = n + xs[1];
				int top = dy12 * n / dx12 / 2 + ys[1];
				int bottom = dy02 * (n + dx01) / dx02 / 2 + ys[0];
				graphics.drawLine(x, top, x, bottom);
			}
		}
	}

	/**
	 * Draws an ad image centred and clipped to its box; framed adds a white card with coloured
	 * side strips, used for the built-in default ad.
	 */
	private final void drawAd(Image image, int x, int y, int width, int height, boolean framed)
	{
		if (framed)
		{
			graphics.setColor(255, 255, 255);
			graphics.fillRect(x, y, width, height);
			graphics.setColor(0);
			graphics.drawRect(x, y, width, height);
			graphics.setColor(11872859);
			graphics.fillRect(x + 1, y + 1, 2, height - 1);
			graphics.fillRect(x + width - 2, y + 1, 2, height - 1);
			graphics.setColor(16760113);
			graphics.fillRect(x + 3, y + 1, 2, height - 1);
			graphics.fillRect(x + width - 4, y + 1, 2, height - 1);
		}
		if (image != null)
		{
			graphics.setClip(x, y, width, height);
			graphics.drawImage(image, x + width / 2, y + height / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
		graphics.setClip(0, 0, viewWidth, viewHeight);
	}

	/**
	 * Draws a screen title as a plate on a three-colour bar across 85 percent of the view, two
	 * pixels per colour from width 176. centerY is 12 or 18, the same values other screens use to
	 * start below the title.
	 */
	private final void drawTitle(String title)
	{
		int length = title.length();
		int width = (glyphWidth + 1) * length + (glyphWidth << 1);
		int height = glyphHeight;
		int barWidth = viewWidth * 85 / 100;
		int[] colors = { 16446395, 16313483, 8211712 };
		int lineThickness = 1;
		int centerY = viewHeight < 176 ? 12 : 18;
		int lineY = centerY - 1;
		if (viewWidth >= 176)
		{
			lineThickness++;
		}
		for (int n = 0; n < 3; n++)
		{
			graphics.setColor(colors[n]);
			for (int k = 0; k < lineThickness; k++)
			{
				graphics.fillRect(viewWidth / 2 - (barWidth >> 1), lineY++, barWidth, 1);
			}
		}
		graphics.setColor(colors[2]);
		// Overlapping rectangles, one wider and shorter than the other, give the plate stepped
		// corners.
		graphics.fillRect(viewWidth / 2 - (width >> 1), centerY - (height >> 1), width, height);
		width += 2;
		height -= 2;
		graphics.fillRect(viewWidth / 2 - (width >> 1), centerY - (height >> 1), width, height);
		width -= 2;
		height += 2;
		graphics.setColor(colors[1]);
		graphics.fillRect(viewWidth / 2 - (width >> 1), centerY - (height >> 1), width, height - 1);
		width += 2;
		height -= 2;
		graphics.fillRect(viewWidth / 2 - (width >> 1), centerY - (height >> 1), width, height - 1);
		width -= 2;
		height += 2;
		int highlightWidth = width * 95 / 100;
		graphics.setColor(colors[0]);
		graphics.fillRect(viewWidth / 2 - (highlightWidth >> 1), centerY - (height >> 1) + 1, highlightWidth, 1);
		drawText(title, viewWidth / 2, centerY, 1, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Draws the key number in a 9-pixel box at the left end of an element of the given width,
	 * centred vertically on y.
	 */
	private final void drawNumberBadge(int number, int x, int y, int width, int height, int color)
	{
		int badgeWidth = 9;
		graphics.setColor(color);
		graphics.fillRect(x - (width >> 1) + 1, y - (height >> 1) + 1, badgeWidth, height - 1);
		graphics.setColor(1118481);
		graphics.drawRect(x - (width >> 1), y - (height >> 1), badgeWidth + 1, height);
		String text = Integer.toString(number);
		drawText(text, x - (width >> 1) + (3 + glyphWidth / 2), y, 1, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * A filled row with its key number at the left and the text 10 pixels in.
	 */
	private void drawOptionRow(int number, int x, int y, int width, String text, int[] colors)
	{
		graphics.setColor(colors[1]);
		graphics.fillRect(x, y, width, glyphHeight);
		drawNumberBadge(number, x, y + glyphHeight / 2, glyphWidth + 2, glyphHeight, colors[0]);
		drawText(text, x + 10, y, 1, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws a button centred at (x, y) with a highlight across its top 40 percent, its key number
	 * at the left end and the text starting three glyphs in from the left edge, less 2 pixels.
	 */
	private void drawButton(String text, int number, int x, int y, int width, int height, int[] colors, int badgeColor)
	{
		graphics.setColor(colors[1]);
		graphics.fillRect(x - (width >> 1) + 1, y - height / 2 + 1, width - 1, height - 1);
		graphics.setColor(colors[0]);
		graphics.fillRect(x - (width >> 1) + 1, y - height / 2 + 2, width - 2, height * 40 / 100);
		graphics.setColor(1118481);
		graphics.drawRect(x - (width >> 1), y - height / 2, width, height);
		int textX = x + glyphWidth * 3 - (width >> 1) - 2;
		int textY = y - glyphHeight / 2;
		drawText(text, textX, textY, 1, Graphics.TOP | Graphics.LEFT);
		drawNumberBadge(number, x, y, width, height, badgeColor);
	}

	/**
	 * Draws one soft-key label in the bottom-left or bottom-right corner; with softKeysVisible a
	 * box showing the matching * or # key covers its left end.
	 */
	private final void drawSoftKey(String label, String key, int[] colors, boolean left)
	{
		int length = label.length();
		int width = (glyphWidth + 2) * length + (glyphWidth << 1);
		int height = glyphHeight - 3;
		int keyWidth = softKeysVisible ? glyphWidth + 4 : 0;
		int x = left ? 0 : viewWidth - width - 1;
		int y = viewHeight - height - 1;
		int keyCenterX = x + (keyWidth >> 1) + 1;
		int labelCenterX = x + keyWidth + (width - keyWidth >> 1);
		int centerY = y + (height >> 1);
		graphics.setColor(colors[2]);
		graphics.fillRect(x, y, width, height);
		graphics.setColor(colors[1]);
		graphics.fillRect(x, y + 2, width, height / 3);
		graphics.setColor(1118481);
		graphics.drawRect(x, y, width, height);
		drawText(label, labelCenterX + 1, centerY, 1, Graphics.HCENTER | Graphics.VCENTER);
		if (keyWidth > 0)
		{
			graphics.setColor(colors[2]);
			graphics.fillRect(x, y, keyWidth, height);
			graphics.setColor(1118481);
			graphics.drawRect(x, y, keyWidth, height);
			drawText(key, keyCenterX, centerY, 1, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/**
	 * Only in full-screen mode; otherwise the platform shows the Commands itself.
	 */
	private final void drawSoftKeys(int[] colors)
	{
		if (fullScreen)
		{
			if (leftCommand != null)
			{
				drawSoftKey(leftCommand.getLabel(), "*", colors, true);
			}
			if (rightCommand != null)
			{
				drawSoftKey(rightCommand.getLabel(), "#", colors, false);
			}
		}
	}

	private final void drawPointer(int x, int y)
	{
		graphics.drawImage(pointerImage, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Drops the current message and shows the next queued one; returns whether one was left. */
	private boolean nextMessage()
	{
		// Shifts slots 1 to 4 forward and blanks slot 4. The new front message starts its timer
		// only if it has a duration, so 0 keeps it in place. The table is always redrawn, so this
		// must be called only while it is shown.
		boolean hasMore = false;
		for (int n = 0; n < 4; n++)
		{
			messageTexts[n] = messageTexts[n + 1];
			messageDurations[n] = messageDurations[n + 1];
			messageTypes[n] = messageTypes[n + 1];
			messageFlags[n] = messageFlags[n + 1];
		}
		messageStartTime = 0L;
		messageTexts[4] = "";
		messageDurations[4] = 0L;
		messageTypes[4] = 0;
		messageFlags[4] = false;
		if (messageTexts[0].length() > 0)
		{
			hasMore = true;
			if (messageDurations[0] > 0L)
			{
				messageStartTime = System.currentTimeMillis();
			}
		}
		refreshScreen();
		return hasMore;
	}

	/**
	 * Puts a message in the queue. clear empties all five slots and uses slot 0; otherwise the
	 * lowest empty slot is used and a full queue drops the message. The expiry timer starts only
	 * when the message lands in front with a duration; queued ones wait for nextMessage. redraw
	 * repaints the table.
	 */
	private void showMessage(String text, long duration, int type, boolean bubble, boolean clear, boolean redraw)
	{
		int slot = -1;
		if (clear)
		{
			for (int n = 0; n < 5; n++)
			{
				messageTexts[n] = "";
				messageDurations[n] = 0L;
				messageTypes[n] = 0;
				messageFlags[n] = false;
				slot = 0;
				messageStartTime = 0L;
			}
		}
		else
		{
			// The loop runs downward and keeps overwriting slot, so it ends on the lowest empty
			// index.
			for (int n = 4; n >= 0; n--)
			{
				if (messageTexts[n] == "")
				{
					slot = n;
				}
			}
		}
		if (slot != -1)
		{
			messageTexts[slot] = text;
			messageDurations[slot] = duration;
			messageTypes[slot] = type;
			messageFlags[slot] = bubble;
			if (redraw)
			{
				refreshScreen();
			}
		}
		if (slot == 0 && duration > 0L)
		{
			messageStartTime = System.currentTimeMillis();
		}
	}

	/**
	 * With redraw false only the selector box is painted over the old background, which is all an
	 * arrow key press needs.
	 */
	private void showMainMenu(boolean redraw)
	{
		waitForRepaint(true);
		if (!backgroundDrawn || redraw)
		{
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, viewWidth, viewHeight);
			drawFrame(backgroundColors);
			if (splashImage == null)
			{
				try
				{
					String suffix = "";
					if (viewWidth < 176)
					{
						suffix = "s";
					}
					splashImage = Image.createImage("/sp1" + suffix + ".png");
				}
				catch (Exception e) {}
			}
			if (splashImage != null)
			{
				int x = (viewWidth - splashImage.getWidth()) / 2;
				int y = Math.max((viewHeight - splashImage.getHeight()) / 2, 0);
				graphics.drawImage(splashImage, x, y, Graphics.TOP | Graphics.LEFT);
			}
			// On low memory the splash is loaded again on the next full redraw.
			if (lowMemory)
			{
				splashImage = null;
				System.gc();
			}
			backgroundDrawn = true;
		}
		// The selector is 10 glyphs wide at 77 percent of the view height, with an arrow on each
		// side.
		int boxWidth = glyphWidth * 10;
		int boxHeight = glyphHeight - 6;
		int boxX = (viewWidth - boxWidth) / 2;
		int boxY = viewHeight * 77 / 100;
		int centerX = boxX + boxWidth / 2;
		int centerY = boxY + boxHeight / 2;
		int rightArrowX = boxX + boxWidth + 5;
		int arrowY = boxY - 4;
		int leftArrowX = boxX - 5;
		graphics.setColor(16711422);
		graphics.fillRect(boxX - 4, boxY - 4, boxWidth + 8, boxHeight + 8);
		graphics.setColor(7391835);
		graphics.fillRect(boxX - 2, boxY - 2, boxWidth + 4, boxHeight + 4);
		graphics.setColor(8376941);
		graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
		graphics.setColor(8380777);
		graphics.fillRect(boxX - 1, boxY - 1, boxWidth + 2, boxHeight + 2);
		graphics.setColor(1118481);
		graphics.drawRect(boxX - 3, boxY - 3, boxWidth + 5, boxHeight + 5);
		if (arrowRight != null)
		{
			graphics.drawImage(arrowRight, rightArrowX, arrowY, Graphics.TOP | Graphics.LEFT);
		}
		if (arrowLeft != null)
		{
			graphics.drawImage(arrowLeft, leftArrowX - arrowLeft.getWidth(), arrowY, Graphics.TOP | Graphics.LEFT);
		}
		drawMenuText(menuLabels, menuSelection, centerX + 1, centerY, 1, 2);
		drawSoftKeys(softKeyColors);
		repaintWaiting = false;
		screenState = STATE_MAIN_MENU;
		repaintPending = true;
	}

	/**
	 * Draws the exit question in a box; the caller sets the soft keys after drawing.
	 */
	private void showExitConfirm()
	{
		waitForRepaint(true);
		int centerX = viewWidth / 2;
		int centerY = viewHeight / 2;
		int boxWidth = viewWidth * 80 / 100;
		int boxHeight = viewHeight * 45 / 100;
		int left = centerX - boxWidth / 2 + 1;
		drawGradient(4179316, 1402164);
		drawFrame(backgroundColors);
		drawBox(centerX, centerY, boxWidth, boxHeight, 8211712, 16313483, Graphics.SOLID);
		drawWrappedText(labels[10], 0, left, centerY - 16, boxWidth, boxHeight, 1, -2, Graphics.TOP | Graphics.HCENTER);
		drawSoftKeys(softKeyColors);
		drawSoftKeys(softKeyColors);
		repaintWaiting = false;
		screenState = STATE_EXIT_CONFIRM;
		repaintPending = true;
	}

	/**
	 * Uses STATE_SOUND_PROMPT, whose Yes and No handlers in handleCommand set soundLevel.
	 */
	public void showSoundPrompt()
	{
		// The prompt text starts half a glyph above the view centre.
		waitForRepaint(true);
		int centerX = viewWidth / 2;
		int centerY = viewHeight / 2;
		int boxWidth = viewWidth < 128 ? viewWidth * 90 / 100 : viewWidth * 85 / 100;
		int boxHeight = viewHeight * 60 / 100;
		int left = centerX - boxWidth / 2;
		int top = centerY - glyphHeight / 2;
		drawGradient(4179316, 1402164);
		drawFrame(backgroundColors);
		drawBox(centerX, centerY, boxWidth, boxHeight, 8211712, 16313483, Graphics.SOLID);
		drawTextBlock(null, labels[20], left, top, boxWidth, boxHeight, 1, 0, Graphics.HCENTER);
		setSoftKeys(LABEL_NO, LABEL_YES);
		drawSoftKeys(softKeyColors);
		repaintWaiting = false;
		screenState = STATE_SOUND_PROMPT;
		repaintPending = true;
	}

	/**
	 * Shows page textPage of the about text; handleCommand reads lastPageShown afterwards to
	 * decide on the Next key.
	 */
	private void showAbout()
	{
		waitForRepaint(true);
		int centerX = viewWidth / 2;
		int centerY = viewHeight / 2 + 7;
		int boxWidth = viewWidth < 128 ? viewWidth * 90 / 100 : viewWidth * 85 / 100;
		int boxHeight = viewHeight * 76 / 100;
		int left = centerX - boxWidth / 2;
		int top = centerY - 3 * glyphHeight;
		drawGradient(4179316, 1402164);
		drawFrame(backgroundColors);
		drawBox(centerX, centerY, boxWidth, boxHeight, 8211712, 16313483, Graphics.SOLID);
		drawTitle(labels[4]);
		drawTextBlock(null, labels[12], left, top, boxWidth, boxHeight, 1, 0, Graphics.HCENTER);
		drawSoftKeys(softKeyColors);
		repaintWaiting = false;
		screenState = STATE_ABOUT;
		repaintPending = true;
	}

	/**
	 * Draws the result and payout table: a header row, then rows pairing labels 28 to 30 with 31
	 * to 33. dividerX leaves room on the right for the payout header plus two glyphs.
	 */
	private final void showPayouts()
	{
		waitForRepaint(true);
		drawGradient(4179316, 1402164);
		drawFrame(backgroundColors);
		drawTitle(labels[64]);
		int boxWidth = viewWidth < 176 ? viewWidth * 85 / 100 : viewWidth * 80 / 100;
		int rowHeight = 2 * glyphHeight;
		int boxHeight = 3 * rowHeight + glyphHeight;
		int top = viewHeight < 176 ? (viewHeight - boxHeight) / 2 + 7 : (viewHeight - boxHeight) / 2;
		int left = (viewWidth - boxWidth) / 2;
		int dividerX = left + boxWidth - (labels[34].length() + 2) * glyphWidth;
		graphics.setColor(16313483);
		graphics.fillRect(left, top, boxWidth, boxHeight);
		graphics.setColor(8211712);
		graphics.drawRect(left, top, boxWidth, boxHeight);
		graphics.setColor(13206062);
		graphics.fillRect(left, top, boxWidth, glyphHeight);
		graphics.setColor(8211712);
		graphics.drawRect(left, top, boxWidth, glyphHeight);
		drawText(labels[15], dividerX - (dividerX - left) / 2, top + 1, 1, Graphics.TOP | Graphics.HCENTER);
		drawText(labels[34], dividerX + (left + boxWidth - dividerX) / 2, top + 1, 1, Graphics.TOP | Graphics.HCENTER);
		graphics.setColor(14005830);
		for (int n = 0; n < 3; n++)
		{
			int rowY = top + glyphHeight + 1 + n * rowHeight;
			graphics.fillRect(left + 1, rowY, boxWidth - 1, 2);
			drawText(labels[28 + n], dividerX - (dividerX - left) / 2, rowY + glyphHeight / 2 + 1, 1, Graphics.TOP | Graphics.HCENTER);
			drawText(labels[31 + n], dividerX + (left + boxWidth - dividerX) / 2 + 1, rowY + glyphHeight / 2, 1, Graphics.TOP | Graphics.HCENTER);
		}
		graphics.setColor(8211712);
		graphics.drawLine(dividerX - 2, top, dividerX - 2, top + boxHeight);
		drawSoftKeys(softKeyColors);
		repaintWaiting = false;
		screenState = STATE_PAYOUTS;
		repaintPending = true;
	}

	/**
	 * Three buttons centred at rows -1, 0 and +1 around centerY; the pointer sits at the right end
	 * of the selected one.
	 */
	private final void showHelpMenu()
	{
		waitForRepaint(true);
		drawGradient(4179316, 1402164);
		drawFrame(backgroundColors);
		int firstLabel = 49;
		int[] colors = { 16766031, 16760870 };
		int rowHeight = glyphHeight * 3 >> 1;
		int boxHeight = rowHeight * 3 + glyphHeight;
		int centerY = viewHeight < 176 ? viewHeight / 2 + 5 : viewHeight / 2;
		int buttonWidth = 90 + Math.max(0, (viewWidth - 128) / 4);
		int pointerY = centerY + rowHeight * (helpSelection - 1);
		int pointerX = (viewWidth + buttonWidth) / 2 - pointerImage.getWidth() / 2;
		int boxWidth = Math.min(viewWidth * 17 / 20, buttonWidth + 35);
		drawBox(viewWidth / 2, centerY, boxWidth, boxHeight, 8211712, 16313483, Graphics.SOLID);
		drawTitle(labels[2]);
		for (int n = 0; n < 3; n++)
		{
			drawButton(labels[firstLabel + n], n + 1, viewWidth / 2, centerY + rowHeight * (n - 1), buttonWidth, glyphHeight, colors, 16773119);
		}
		drawPointer(pointerX, pointerY);
		drawSoftKeys(softKeyColors);
		repaintWaiting = false;
		screenState = STATE_HELP;
		repaintPending = true;
	}

	/**
	 * Topic 1, the key list, is centred and the others are left aligned; the title is labels[49 +
	 * helpSelection], matching the help menu buttons.
	 */
	private final void showHelpTopic()
	{
		waitForRepaint(true);
		int align = Graphics.LEFT;
		int textIndex;
		if (helpSelection == 1)
		{
			textIndex = 53;
			align = Graphics.HCENTER;
		}
		else if (helpSelection == 2)
		{
			textIndex = 54;
		}
		else
		{
			textIndex = 52;
		}
		int centerX = viewWidth / 2;
		int centerY = viewHeight / 2 + 7;
		int boxWidth = viewWidth < 128 ? viewWidth * 90 / 100 : viewWidth * 85 / 100;
		int boxHeight = viewHeight * 76 / 100;
		int left = centerX - boxWidth / 2 + 2;
		int top = centerY - boxHeight / 2 + 2;
		drawGradient(4179316, 1402164);
		drawFrame(backgroundColors);
		drawBox(centerX, centerY, boxWidth, boxHeight, 8211712, 16313483, Graphics.SOLID);
		drawTitle(labels[49 + helpSelection]);
		drawTextBlock(null, labels[textIndex], left, top, boxWidth - 6, boxHeight - 4, 1, 0, align);
		drawSoftKeys(softKeyColors);
		repaintWaiting = false;
		screenState = STATE_HELP_TOPIC;
		repaintPending = true;
	}

	/**
	 * Rows are drawn active only when they can change: sound needs audioEnabled and game mode
	 * needs a screen name. The Change key is offered only when the selected row can change.
	 */
	private final void drawOptionsScreen()
	{
		waitForRepaint(true);
		drawGradient(4179316, 1402164);
		drawFrame(backgroundColors);
		int[] activeColors = { 267382767, 16760870 };
		int[] inactiveColors = { 5464418, 13225421 };
		int rowHeight = 2 * glyphHeight;
		int boxHeight = 3 * rowHeight;
		int rowWidth = 90 + Math.max(0, (viewWidth - 128) / 4);
		int boxWidth = Math.min(viewWidth * 17 / 20, rowWidth + 2 * glyphWidth + 8);
		int centerY = viewHeight < 176 ? viewHeight / 2 + 7 : viewHeight / 2;
		int labelX = (viewWidth - boxWidth) / 2 + 4;
		int rowX = labelX + glyphWidth;
		int top = centerY - 5 * rowHeight / 4 - 2;
		// Row 0's pointer sits half a row below top and the next row adds one and a half rows,
		// matching the option rows.
		int pointerY = top + rowHeight / 2 + 3 * rowHeight / 2 * optionSelection + 2;
		int pointerX = rowX + rowWidth - pointerImage.getWidth() / 2 - 3;
		String soundText = labels[16];
		if (game.soundLevel == 0)
		{
			soundText = labels[17];
		}
		else if (game.soundLevel == 2)
		{
			soundText = labels[69];
		}
		drawBox(viewWidth / 2, centerY, boxWidth, boxHeight, 8211712, 16313483, Graphics.SOLID);
		drawTitle(labels[3]);
		drawOptionRow(1, rowX, top + rowHeight / 2, rowWidth, soundText, game.audioEnabled ? activeColors : inactiveColors);
		drawOptionRow(2, rowX, top + 2 * rowHeight, rowWidth, game.competeMode ? labels[19] : labels[18], game.screenName.length() > 0 ? activeColors : inactiveColors);
		drawText(labels[13], labelX, top, 1, Graphics.TOP | Graphics.LEFT);
		drawText(labels[14], labelX, top + 3 * rowHeight / 2, 1, Graphics.TOP | Graphics.LEFT);
		if (optionSelection == 0 && game.audioEnabled || optionSelection == 1 && game.screenName.length() > 0 || optionSelection == 2 && game.competeMode)
		{
			setSoftKeys(LABEL_MENU, LABEL_CHANGE);
		}
		else
		{
			setSoftKeys(LABEL_MENU, null);
		}
		drawPointer(pointerX, pointerY);
		drawSoftKeys(softKeyColors);
		repaintWaiting = false;
		screenState = STATE_OPTIONS;
		repaintPending = true;
	}

	/**
	 * Draws the bank menu with an ad below it. The first button reads log-out when a screen name
	 * is saved and log-in otherwise; the other three are active only in compete mode, and Select
	 * is hidden on them in practice mode. countVisit adds to the visit counters, so redraws after
	 * key presses pass false.
	 */
	private final void showBankMenu(boolean countVisit)
	{
		waitForRepaint(true);
		drawGradient(4179316, 1402164);
		drawFrame(backgroundColors);
		int firstLabel = 41;
		int[] activeColors = { 16766031, 16760870 };
		int[] inactiveColors = { 11713210, 11713210 };
		int rowHeight = viewHeight < 176 ? glyphHeight + 2 : 3 * glyphHeight / 2;
		int boxHeight = rowHeight * 4 + (viewHeight < 144 ? 4 : glyphHeight);
		int centerY = (viewHeight < 176 ? 12 : 18) + boxHeight / 2 + glyphHeight / 2 + 2 + Math.max(0, (viewHeight - 128) / 8);
		// Buttons are sized to fit the withdraw label, plus three glyphs for the key box and extra
		// width on wider views.
		int buttonWidth = textWidth(labels[43]) + labels[43].length() + glyphWidth * 3 + Math.max(0, (viewWidth - 128) / 6) + 10;
		int firstRowY = centerY - boxHeight / 2 + rowHeight / 2 + (viewHeight < 144 ? 4 : glyphHeight) / 2;
		int pointerY = firstRowY + rowHeight * bankSelection - 2;
		int pointerX = (viewWidth + buttonWidth) / 2 - pointerImage.getWidth() / 2;
		// The ad box takes 95 percent of the width inside the margins and 90 percent of the free
		// height below the menu box, and its size is stored on game. Example: viewWidth 240 gives
		// 95 * 220 / 100 = 209.
		int adWidth = 95 * (viewWidth - (viewWidth > 176 ? 20 : 10)) / 100;
		int adX = (viewWidth - adWidth) / 2;
		int adAreaTop = centerY + boxHeight / 2 + 2;
		int adAreaBottom = viewHeight - (viewWidth > 176 ? 10 : 5) - (softKeysVisible ? glyphHeight - 3 : 0);
		int adHeight = 90 * (adAreaBottom - adAreaTop) / 100;
		int adY = adAreaTop + (adAreaBottom - adAreaTop - adHeight) / 2;
		if (adWidth != game.bankAdWidth || adHeight != game.bankAdHeight)
		{
			game.bankAdWidth = adWidth;
			game.bankAdHeight = adHeight;
		}
		int boxWidth = Math.min(viewWidth * 17 / 20, buttonWidth + 35);
		drawBox(viewWidth / 2, centerY, boxWidth, boxHeight, 8211712, 16313483, Graphics.SOLID);
		drawTitle(labels[1]);
		drawButton(game.screenName.length() > 0 ? labels[41] : labels[6], 1, viewWidth / 2, firstRowY, buttonWidth, glyphHeight, activeColors, 16773119);
		for (int n = 1; n < 4; n++)
		{
			drawButton(labels[firstLabel + n], n + 1, viewWidth / 2, firstRowY + n * rowHeight, buttonWidth, glyphHeight,
				game.competeMode ? activeColors : inactiveColors, game.competeMode ? 16773119 : 5464418);
		}
		if (bankSelection != 0 && !game.competeMode)
		{
			setSoftKeys(LABEL_MENU, null);
		}
		else
		{
			setSoftKeys(LABEL_MENU, LABEL_SELECT);
		}
		// A loaded ad fills the whole box; the default image is shown framed in a box 75 percent
		// as big, at least 5 pixels taller than the image and no taller than the full box.
		// Example: a 200 by 100 box shrinks to 150 by 75, centred, if the image fits that height.
		if (game.bankAdLoaded)
		{
			if (adImage == null)
			{
				adImage = game.loadImage("BankAd");
			}
		}
		else
		{
			if (adImage == null)
			{
				try
				{
					adImage = Image.createImage("/defaultAd.png");
				}
				catch (Exception e) {}
			}
			int shrunkWidth = 75 * adWidth / 100;
			int shrunkHeight = 75 * adHeight / 100;
			if (adImage != null)
			{
				shrunkHeight = Math.min(Math.max(shrunkHeight, adImage.getHeight() + 5), adHeight);
			}
			adX += (adWidth - shrunkWidth) / 2;
			adY += (adHeight - shrunkHeight) / 2;
			adWidth = shrunkWidth;
			adHeight = shrunkHeight;
		}
		if (adImage != null)
		{
			drawAd(adImage, adX, adY, adWidth, adHeight, !game.bankAdLoaded);
		}
		drawPointer(pointerX, pointerY);
		drawSoftKeys(softKeyColors);
		if (countVisit)
		{
			game.bankViews += 1L;
			game.bankViewsTotal += 1L;
		}
		repaintWaiting = false;
		screenState = STATE_BANK_MENU;
		repaintPending = true;
	}

	/**
	 * Shows a text box for waiting, notices and yes or no questions, and sets screenState to
	 * state. The state picks the keys: the practice and tutorial prompts get No and Yes, the three
	 * message states OK, and all others, such as connecting, Cancel. text null keeps the previous
	 * header, as tick's redraws need.
	 */
	public final void showDialog(int state, String text, boolean animate)
	{
		waitForRepaint(true);
		animateDots = animate;
		textPage = 0;
		lastPageShown = false;
		// Dots grow by one per animated redraw and start over after seven; example: seven dots
		// become one.
		if (!animateDots)
		{
			loadingDots = "";
		}
		else if (loadingDots.length() < 7)
		{
			loadingDots = loadingDots + ".";
		}
		else
		{
			loadingDots = ".";
		}
		if (text != null)
		{
			headerText = text;
		}
		int boxHeight = Math.min(viewHeight * 80 / 100, 9 * glyphHeight);
		int boxWidth = viewWidth * 85 / 100;
		int textTop = (viewHeight - boxHeight) / 2 + glyphHeight;
		int textHeight = boxHeight - glyphHeight;
		// On short views these two prompts start near the top of the box and use almost its full
		// height.
		if ((state == STATE_MESSAGE || state == STATE_PRACTICE_CONFIRM) && viewHeight < 176)
		{
			textTop = (viewHeight - boxHeight) / 2 + 2;
			textHeight = boxHeight - 4;
		}
		drawGradient(4179316, 1402164);
		drawFrame(backgroundColors);
		drawBox(viewWidth / 2, viewHeight / 2, boxWidth, boxHeight, 8211712, 16313483, Graphics.SOLID);
		String message = headerText.toUpperCase() + loadingDots;
		drawTextBlock(null, message, (viewWidth - boxWidth) / 2 + 2, textTop, boxWidth - 4, textHeight, 1, 0, Graphics.HCENTER);
		// textPage is reset above, so the first page of the text is shown.
		if (state != STATE_PRACTICE_CONFIRM && state != STATE_TUTORIAL_CONFIRM)
		{
			if (state != STATE_MESSAGE && state != STATE_MESSAGE_WITHDRAW && state != STATE_MESSAGE_BANK)
			{
				setSoftKeys(null, LABEL_CANCEL);
			}
			else
			{
				setSoftKeys(null, LABEL_OK);
			}
		}
		else
		{
			setSoftKeys(LABEL_NO, LABEL_YES);
		}
		drawSoftKeys(softKeyColors);
		refreshTicks = 0;
		repaintWaiting = false;
		screenState = state;
		repaintPending = true;
	}

	/**
	 * Shows the online and local balances in two fields wide enough for the longer amount, then
	 * marks balances as loaded so withdrawing can skip the fetch.
	 */
	public final void showBankBalances()
	{
		waitForRepaint(true);
		int centerX = viewWidth / 2;
		int centerY = viewHeight / 2 + 7 + Math.max(0, (viewHeight - 128) / 33);
		int boxWidth = viewWidth < 128 ? viewWidth * 90 / 100 : viewWidth * 85 / 100;
		int boxHeight = viewHeight * 75 / 100;
		drawGradient(4179316, 1402164);
		drawFrame(backgroundColors);
		drawBox(centerX, centerY, boxWidth, boxHeight, 8211712, 16313483, Graphics.SOLID);
		drawTitle(labels[42]);
		drawText(labels[45], centerX, centerY - 5 * glyphHeight / 2, 1, Graphics.TOP | Graphics.HCENTER);
		drawText(labels[46], centerX, centerY + glyphHeight / 2, 1, Graphics.TOP | Graphics.HCENTER);
		String onlineText = game.worker.formatMoney(game.onlineBalance, false);
		String localText = game.worker.formatMoney(game.localBalance, false);
		// Each field is one glyph per character plus one pixel per character and one extra glyph.
		int fieldWidth = Math.max(onlineText.length() + (onlineText.length() + 1) * glyphWidth, localText.length() + (localText.length() + 1) * glyphWidth);
		graphics.setColor(16766031);
		graphics.fillRect(centerX - fieldWidth / 2, centerY - 3 * glyphHeight / 2, fieldWidth, glyphHeight);
		graphics.fillRect(centerX - fieldWidth / 2, centerY + 3 * glyphHeight / 2, fieldWidth, glyphHeight);
		drawText(onlineText, centerX, centerY - 3 * glyphHeight / 2, 1, Graphics.TOP | Graphics.HCENTER);
		drawText(localText, centerX, centerY + 3 * glyphHeight / 2, 1, Graphics.TOP | Graphics.HCENTER);
		setSoftKeys(null, LABEL_BACK);
		drawSoftKeys(softKeyColors);
		// Read by handleBankSelection for row 2 until Menu clears it.
		balancesLoaded = true;
		repaintWaiting = false;
		screenState = STATE_BANK_BALANCES;
		repaintPending = true;
	}

	/**
	 * Shows the typed amount with a $ and an underscore cursor above the online balance that
	 * limits it; OK appears only once a digit is typed, and Back returns to the bank menu.
	 */
	public final void showWithdrawScreen()
	{
		waitForRepaint(true);
		int centerX = viewWidth / 2;
		int centerY = viewHeight / 2 + 7 + Math.max(0, (viewHeight - 128) / 33);
		int boxWidth = viewWidth < 128 ? viewWidth * 90 / 100 : viewWidth * 85 / 100;
		int boxHeight = viewHeight * 75 / 100;
		int gap = viewWidth < 144 ? glyphHeight / 2 : glyphHeight;
		drawGradient(4179316, 1402164);
		drawFrame(backgroundColors);
		drawBox(centerX, centerY, boxWidth, boxHeight, 8211712, 16313483, Graphics.SOLID);
		drawBox(centerX, centerY - glyphHeight - gap + 1, boxWidth * 90 / 100, glyphHeight + 2, 0, 16777215, Graphics.SOLID);
		drawTitle(labels[43]);
		drawText(labels[47], centerX, centerY - 5 * glyphHeight / 2 - gap, 1, Graphics.TOP | Graphics.HCENTER);
		drawText(labels[67], centerX, centerY - glyphHeight / 2, 1, Graphics.TOP | Graphics.HCENTER);
		drawText(labels[48], centerX, centerY + 3 * glyphHeight / 2 + gap, 1, Graphics.TOP | Graphics.HCENTER);
		String balanceText = game.worker.formatMoney(game.onlineBalance, false);
		int fieldWidth = balanceText.length() + (balanceText.length() + 1) * glyphWidth;
		graphics.setColor(16766031);
		graphics.fillRect(centerX - fieldWidth / 2, centerY + glyphHeight / 2, fieldWidth, glyphHeight);
		drawText(balanceText, centerX, centerY + glyphHeight / 2, 1, Graphics.TOP | Graphics.HCENTER);
		drawText("$" + amountText + "_", centerX, centerY - 3 * glyphHeight / 2 - gap + 1, 1, Graphics.TOP | Graphics.HCENTER);
		setSoftKeys(LABEL_BACK, amountText.length() == 0 ? null : LABEL_OK);
		drawSoftKeys(softKeyColors);
		repaintWaiting = false;
		screenState = STATE_WITHDRAW_AMOUNT;
		repaintPending = true;
	}

	/**
	 * Same layout as the withdraw screen, showing and limited by the local balance.
	 */
	private final void showDepositScreen()
	{
		waitForRepaint(true);
		int centerX = viewWidth / 2;
		int centerY = viewHeight / 2 + 7 + Math.max(0, (viewHeight - 128) / 33);
		int boxWidth = viewWidth < 128 ? viewWidth * 90 / 100 : viewWidth * 85 / 100;
		int boxHeight = viewHeight * 75 / 100;
		int gap = viewWidth < 144 ? glyphHeight / 2 : glyphHeight;
		drawGradient(4179316, 1402164);
		drawFrame(backgroundColors);
		drawBox(centerX, centerY, boxWidth, boxHeight, 8211712, 16313483, Graphics.SOLID);
		drawBox(centerX, centerY - glyphHeight - gap + 1, boxWidth * 90 / 100, glyphHeight + 2, 0, 16777215, Graphics.SOLID);
		drawTitle(labels[44]);
		drawText(labels[47], centerX, centerY - 5 * glyphHeight / 2 - gap, 1, Graphics.TOP | Graphics.HCENTER);
		drawText(labels[68], centerX, centerY - glyphHeight / 2, 1, Graphics.TOP | Graphics.HCENTER);
		drawText(labels[48], centerX, centerY + 3 * glyphHeight / 2 + gap, 1, Graphics.TOP | Graphics.HCENTER);
		String balanceText = game.worker.formatMoney(game.localBalance, false);
		int fieldWidth = balanceText.length() + (balanceText.length() + 1) * glyphWidth;
		graphics.setColor(16766031);
		graphics.fillRect(centerX - fieldWidth / 2, centerY + glyphHeight / 2, fieldWidth, glyphHeight);
		drawText(balanceText, centerX, centerY + glyphHeight / 2, 1, Graphics.TOP | Graphics.HCENTER);
		drawText("$" + amountText + "_", centerX, centerY - 3 * glyphHeight / 2 - gap + 1, 1, Graphics.TOP | Graphics.HCENTER);
		setSoftKeys(LABEL_BACK, amountText.length() == 0 ? null : LABEL_OK);
		drawSoftKeys(softKeyColors);
		repaintWaiting = false;
		screenState = STATE_DEPOSIT_AMOUNT;
		repaintPending = true;
	}

	/**
	 * Splits the view height between the message box, hand rows and action buttons. The room left
	 * after both corners, the message box, the action area and 8 pixels (6 more in full-screen
	 * mode for the soft keys) is divided into three rows: dealer, first hand, and second hand or
	 * ad. The whole stack is then centred, never above the top corner.
	 */
	private final void computeTableLayout(int scale)
	{
		adTop = 0;
		cardWidth = cardBackImage.getWidth() + 4;
		cardHeight = cardBackImage.getHeight() + 4;
		messageBoxHeight = Math.max(avatarImage.getHeight(), 9 + 2 * (glyphHeight - 6));
		actionAreaHeight = 2 * (viewHeight < 160 ? glyphHeight : glyphHeight + 4);
		int available = viewHeight - 2 * cornerTopLeft.getHeight() - messageBoxHeight - actionAreaHeight - 8;
		if (fullScreen)
		{
			available -= 6;
		}
		handRowHeight = available / 3;
		handRowSpan = 3 * handRowHeight;
		int adHeight = handRowHeight;
		// A row that cannot hold a card plus 2 pixels leaves only two rows; split is then disabled
		// and the rest becomes an ad strip, dropped if under 13 pixels. Example: 150 pixels with
		// cards 50 tall gives rows of 52 and an ad of 150 - 104 = 46.
		if (handRowHeight < cardHeight + 2)
		{
			handRowHeight = cardHeight + 2;
			canSplit = false;
			adHeight = available - handRowHeight * 2;
			if (adHeight < 13)
			{
				adHeight = 0;
				handRowHeight = available / 2;
			}
			handRowSpan = 2 * handRowHeight;
		}
		else if (handRowHeight > cardHeight * 150 / 100)
		{
			// Rows taller than 1.5 card heights are cut to 1.33 card heights.
			handRowHeight = cardHeight * 133 / 100;
			handRowSpan = 3 * handRowHeight;
		}
		tableWidth = viewWidth * 85 / 100;
		tableLeft = (viewWidth - tableWidth) / 2;
		handsLeft = tableLeft + 2;
		// The message box height left over beside two text lines is split in three for the
		// margins.
		messageMargin = (messageBoxHeight - 2 * (glyphHeight - 6)) / 3;
		int totalHeight = messageBoxHeight + 4 + handRowSpan + 4 + actionAreaHeight;
		// The ad size is stored and saved whenever it changes.
		if (game.gameAdHeight != adHeight || game.gameAdWidth != tableWidth)
		{
			game.gameAdHeight = adHeight;
			game.gameAdWidth = tableWidth;
			game.saveState();
		}
		if (adHeight > 0 && !canSplit)
		{
			totalHeight += adHeight + 4;
		}
		int top = (viewHeight - totalHeight) / 2;
		if (fullScreen)
		{
			top -= 4;
		}
		messageBoxTop = Math.max(top, cornerTopLeft.getHeight() + 1);
		handsTop = messageBoxTop + messageBoxHeight + 4;
		// With split disabled the ad sits below both rows and pushes the buttons down; with split
		// allowed it shares the third row, which the split hand takes when present.
		if (adHeight > 0 && !canSplit)
		{
			adTop = handsTop + handRowSpan;
			actionTop = adTop + adHeight + 2;
		}
		else if (adHeight > 0 && canSplit)
		{
			adTop = handsTop + 2 * handRowHeight;
		}
		else
		{
			adTop = handsTop + handRowSpan;
		}
		actionTop = adTop + adHeight + 2;
	}

	/**
	 * Runs the layout, and once more when the stored ad height is more than one and a half hand
	 * rows.
	 */
	private final void setupTable()
	{
		computeTableLayout(100);
		if (game.gameAdHeight > handRowHeight * 3 / 2)
		{
			computeTableLayout(125);
		}
	}

	/**
	 * Draws the avatar and the box beside it with the text in slot 0 of the queue. messageTypes[0]
	 * picks the face: 2 happy, 0 sad, other neutral. With the bubble flag the box is white with a
	 * triangular tail towards the avatar; otherwise it has the table colour.
	 */
	private final void drawMessageBox()
	{
		int avatarX = viewWidth < 176 ? tableLeft - 2 : tableLeft;
		int boxX = avatarX + avatarImage.getWidth() + (viewWidth < 176 ? 1 : 2);
		int boxWidth = tableWidth - avatarImage.getWidth() - (viewWidth < 176 ? -2 : 2);
		int avatarY = messageBoxTop + (messageBoxHeight - avatarImage.getHeight()) / 2;
		graphics.setColor(4179316);
		graphics.fillRect(avatarX, messageBoxTop + (messageBoxHeight - avatarImage.getHeight()) / 2, avatarImage.getWidth(), avatarImage.getHeight());
		if (messageTypes[0] == 2)
		{
			graphics.drawImage(avatarHappyImage, avatarX, avatarY, Graphics.TOP | Graphics.LEFT);
		}
		else if (messageTypes[0] == 0)
		{
			graphics.drawImage(avatarSadImage, avatarX, avatarY, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			graphics.drawImage(avatarImage, avatarX, avatarY, Graphics.TOP | Graphics.LEFT);
		}
		graphics.setColor(3236357);
		graphics.drawRect(boxX, messageBoxTop, boxWidth, messageBoxHeight);
		graphics.setColor(2311685);
		graphics.drawRect(boxX + 1, messageBoxTop + 1, boxWidth - 2, messageBoxHeight - 2);
		if (messageFlags[0])
		{
			int avatarHeight = avatarImage.getHeight();
			graphics.setColor(16777215);
			fillTriangle(avatarX + avatarImage.getWidth() * 90 / 100, avatarY + avatarHeight / 2 - 1, boxX + 2,
				avatarY + avatarHeight / 2 - 1, boxX + 2, avatarY + avatarHeight / 2 + avatarHeight / 5);
			graphics.setColor(0);
			graphics.drawLine(avatarX + avatarImage.getWidth() * 90 / 100, avatarY + avatarHeight / 2 - 1, boxX + 2,
				avatarY + avatarHeight / 2 - 1);
			graphics.drawLine(avatarX + avatarImage.getWidth() * 90 / 100, avatarY + avatarHeight / 2 - 1, boxX + 2,
				avatarY + avatarHeight / 2 + avatarHeight / 5);
			graphics.setColor(16777215);
			graphics.fillRect(boxX + 2, messageBoxTop + 2, boxWidth - 3, messageBoxHeight - 3);
		}
		else
		{
			graphics.setColor(4179316);
			graphics.fillRect(boxX + 2, messageBoxTop + 2, boxWidth - 3, messageBoxHeight - 3);
		}
		drawWrappedText(messageTexts[0], 0, boxX + (viewWidth < 176 ? 3 : 4), messageBoxTop + messageMargin - 2, boxWidth, messageBoxHeight,
			viewWidth < 176 ? 0 : 1, messageMargin - 7, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws a card frame at (x, y) and either the back image or the rank and suit, each cut from
	 * its sheet by clipping to one column; the rank sits in the upper quarter and the suit in the
	 * lower.
	 */
	private final void drawCard(int hand, int index, int x, int y, boolean faceDown)
	{
		int rank = game.worker.cardRank(hand, index);
		int suit = game.worker.cardSuit(hand, index);
		int rankY = y + 2 + (cardHeight - 4) / 4 - rankHeight / 2;
		int suitY = y + 2 + (cardHeight - 4) * 3 / 4 - suitHeight / 2;
		graphics.setColor(16777215);
		graphics.fillRect(x + 1, y + 1, cardWidth - 2, cardHeight - 2);
		graphics.setColor(0);
		graphics.drawLine(x + 1, y, x + cardWidth - 2, y);
		graphics.drawLine(x + 1, y + cardHeight - 1, x + cardWidth - 2, y + cardHeight - 1);
		graphics.drawLine(x, y + 1, x, y + cardHeight - 2);
		graphics.drawLine(x + cardWidth - 1, y + 1, x + cardWidth - 1, y + cardHeight - 2);
		if (faceDown)
		{
			graphics.drawImage(cardBackImage, x + 2, y + 2, Graphics.LEFT | Graphics.TOP);
		}
		else
		{
			graphics.setColor(11119017);
			graphics.drawLine(x + 1, y + 1, x + cardWidth - 2, y + 1);
			graphics.drawLine(x + 1, y + cardHeight - 2, x + cardWidth - 2, y + cardHeight - 2);
			graphics.drawLine(x + 1, y + 2, x + 1, y + cardHeight - 2);
			graphics.drawLine(x + cardWidth - 2, y + 2, x + cardWidth - 2, y + cardHeight - 2);
			// Ranks and suits are columns in their sheets, and the red or black rank sheet is
			// picked by isRed.
			graphics.setClip(x + (cardWidth - rankWidth) / 2, rankY, rankWidth, rankHeight);
			Image rankSheet = game.worker.isRed(hand, index) ? redCardsImage : blackCardsImage;
			graphics.drawImage(rankSheet, x + (cardWidth - rankWidth) / 2 - rank * rankWidth, rankY, Graphics.LEFT | Graphics.TOP);
			graphics.setClip(x + (cardWidth - suitWidth) / 2, suitY, suitWidth, suitHeight);
			graphics.drawImage(suitsImage, x + (cardWidth - suitWidth) / 2 - suit * suitWidth, suitY, Graphics.LEFT | Graphics.TOP);
			graphics.setClip(0, 0, screenWidth, screenHeight);
		}
	}

	/**
	 * Draws result icons at the right edge of the row. A value of 4 or more adds the double icon
	 * at the edge and moves the next icon left; what remains is 1 win, 2 loss or 3 push.
	 */
	private final void drawHandIcons(int icon, int centerY)
	{
		int x = tableLeft + tableWidth - iconWin.getWidth();
		if (icon >= 4)
		{
			graphics.drawImage(iconDouble, x, centerY - iconDouble.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
			icon -= 4;
			x = x - iconWin.getWidth() - 2;
		}
		if (icon > 0)
		{
			if (icon == 1)
			{
				graphics.drawImage(iconWin, x, centerY - iconWin.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
			}
			if (icon == 2)
			{
				graphics.drawImage(iconLose, x, centerY - iconLose.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
			}
			if (icon == 3)
			{
				graphics.drawImage(iconPush, x, centerY - iconPush.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	/**
	 * Draws the dealer's row, then hand 1, then hand 2 when split, each in its own handRowHeight
	 * band; the dealer's row has a panel behind its first two card places.
	 */
	private final void drawHands()
	{
		int dealerGap = 2;
		int rowCenter = handsTop + handRowHeight / 2;
		int dealerY = handsTop + (handRowHeight - cardHeight) / 2;
		int labelWidth = 2 * cardWidth + 6;
		graphics.setColor(3371064);
		graphics.fillRect(tableLeft, dealerY - 2, labelWidth, cardHeight + 2);
		graphics.setColor(10144110);
		graphics.drawRect(tableLeft, dealerY - 2, labelWidth, cardHeight + 2);
		graphics.drawImage(dealerCardsImage, tableLeft + (labelWidth - dealerCardsImage.getWidth()) / 2,
			dealerY + (cardHeight - dealerCardsImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		// Cards that would run past the table overlap by lowering the gap, even below zero.
		// Example: table 200 wide, cards 30 wide, inset 2 and seven cards: 7 * 32 + 2 = 226 > 200,
		// so the gap becomes (200 - 4) / 7 - 30 = -2.
		if (game.worker.handSizes[0] * (cardWidth + dealerGap) + (handsLeft - tableLeft) > tableWidth)
		{
			dealerGap = (tableWidth - 2 * (handsLeft - tableLeft)) / game.worker.handSizes[0] - cardWidth;
		}
		for (int n = 0; n < game.worker.handSizes[0]; n++)
		{
			// The dealer's second card stays face down while the player acts and during the extra
			// step after a double down.
			drawCard(0, n, handsLeft + (cardWidth + dealerGap) * n, dealerY, n == 1 && (!dealerTurn && roundInProgress || pauseTurn));
		}
		int hand1Gap = 2;
		int hand1Center = rowCenter + handRowHeight;
		int hand1Y = handsTop + handRowHeight + (handRowHeight - cardHeight) / 2;
		// The rails of the split hand being played are drawn in the brighter colours.
		graphics.setColor(isSplit && !firstHandDone && !splitPending && roundInProgress ? 16768375 : 8964958);
		graphics.drawRect(tableLeft, hand1Center - 4, tableWidth, 8);
		graphics.setColor(isSplit && !firstHandDone && !splitPending && roundInProgress ? 16763938 : 2995747);
		graphics.drawRect(tableLeft - 1, hand1Center - 5, tableWidth + 2, 10);
		if (game.worker.handSizes[1] * (cardWidth + hand1Gap) + (handsLeft - tableLeft) + (hand1Icon > 0 ? iconWin.getWidth() : 0) > tableWidth)
		{
			int iconWidth = hand1Icon > 0 ? iconWin.getWidth() : 0;
			hand1Gap = (tableWidth - 2 * (handsLeft - tableLeft) - iconWidth) / game.worker.handSizes[1] - cardWidth;
		}
		for (int n = 0; n < game.worker.handSizes[1]; n++)
		{
			drawCard(1, n, handsLeft + (cardWidth + hand1Gap) * n, hand1Y, false);
		}
		drawHandIcons(hand1Icon, hand1Center);
		if (isSplit)
		{
			int hand2Gap = 2;
			int hand2Center = hand1Center + handRowHeight;
			int hand2Y = handsTop + 2 * handRowHeight + (handRowHeight - cardHeight) / 2;
			graphics.setColor(isSplit && firstHandDone && !splitPending && roundInProgress ? 16768375 : 8964958);
			graphics.drawRect(tableLeft, hand2Center - 4, tableWidth, 8);
			graphics.setColor(isSplit && firstHandDone && !splitPending && roundInProgress ? 16763938 : 2995747);
			graphics.drawRect(tableLeft - 1, hand2Center - 5, tableWidth + 2, 10);
			if (game.worker.handSizes[2] * (cardWidth + hand2Gap) + (handsLeft - tableLeft) + (hand2Icon > 0 ? iconWin.getWidth() : 0) > tableWidth)
			{
				int iconWidth = hand2Icon > 0 ? iconWin.getWidth() : 0;
				hand2Gap = (tableWidth - 2 * (handsLeft - tableLeft) - iconWidth) / game.worker.handSizes[2] - cardWidth;
			}
			for (int n = 0; n < game.worker.handSizes[2]; n++)
			{
				drawCard(2, n, handsLeft + (cardWidth + hand2Gap) * n, hand2Y, false);
			}
			drawHandIcons(hand2Icon, hand2Center);
		}
	}

	/**
	 * Draws the action buttons: Deal and Bet between rounds; Stand, Hit and Split with Double down
	 * below during a round. Each button is active under the tests playAction applies, and the
	 * pointer sits at the right end of the button in actionIndex.
	 */
	private final void drawActions()
	{
		int[] activeColors = { 16768375, 16763938, 16777028 };
		int[] inactiveColors = { 13225421, 11648191, 5464418 };
		int width = tableWidth;
		int left = (viewWidth - width) / 2;
		int buttonHeight = (actionAreaHeight - 2) / 2;
		int rowY = actionTop + actionAreaHeight / 4;
		if (!roundInProgress)
		{
			int dealY = rowY + actionAreaHeight / 4;
			int buttonWidth = Math.max((labels[7].length() + 3) * glyphWidth + labels[7].length(), width * 40 / 100);
			if (game.localBalance < game.betAmount && game.competeMode || autoPlayPending)
			{
				drawButton(labels[7], 7, left + width / 4, dealY, buttonWidth, buttonHeight, inactiveColors, inactiveColors[2]);
			}
			else
			{
				drawButton(labels[7], 7, left + width / 4, dealY, buttonWidth, buttonHeight, activeColors, activeColors[2]);
			}
			if (!autoPlayPending && (game.localBalance >= betChoices[0] || !game.competeMode))
			{
				drawButton(labels[9], 9, left + 3 * width / 4, dealY, buttonWidth, buttonHeight, activeColors, activeColors[2]);
			}
			else
			{
				drawButton(labels[9], 9, left + 3 * width / 4, dealY, buttonWidth, buttonHeight, inactiveColors, inactiveColors[2]);
			}
			if (actionIndex == dealChoice)
			{
				drawPointer(left + width / 4 + buttonWidth / 2 - (viewWidth < 176 ? 5 : 10), dealY);
			}
			if (actionIndex == 9)
			{
				drawPointer(left + 3 * width / 4 + buttonWidth / 2 - (viewWidth < 176 ? 5 : 10), dealY);
			}
		}
		else
		{
			int gap = 0;
			int standWidth = Math.max((labels[71].length() + 3) * glyphWidth + labels[71].length(), width * 35 / 100);
			int hitWidth = Math.max((labels[72].length() + 3) * glyphWidth + labels[72].length(), width * 25 / 100);
			int splitWidth = Math.max((labels[73].length() + 3) * glyphWidth + labels[73].length(), width * 35 / 100);
			int doubleWidth = Math.max((labels[74].length() + 3) * glyphWidth + labels[74].length(), width * 35 / 100);
			int pointerX = 0;
			int pointerY = rowY;
			// Without split the two buttons share the width with equal gaps; with split they sit
			// at the left edge, the centre and the right edge.
			if (!canSplit)
			{
				gap = (width - standWidth - hitWidth) / 3;
			}
			else if (standWidth + hitWidth + splitWidth > width)
			{
				// Not enough room: use the short labels
				labels[71] = labels[75];
				labels[73] = labels[80];
				// The swap is written into labels, so the short forms stay for all later draws.
				standWidth = Math.max((labels[71].length() + 3) * glyphWidth + labels[71].length(), width * 35 / 100);
				hitWidth = Math.max((labels[72].length() + 3) * glyphWidth + labels[72].length(), width * 25 / 100);
				splitWidth = Math.max((labels[73].length() + 3) * glyphWidth + labels[73].length(), width * 35 / 100);
			}
			int standX = gap == 0 ? left + standWidth / 2 : left + gap + standWidth / 2;
			if (!autoPlayPending)
			{
				drawButton(labels[71], 1, standX, rowY, standWidth, buttonHeight, activeColors, activeColors[2]);
			}
			else
			{
				drawButton(labels[71], 1, standX, rowY, standWidth, buttonHeight, inactiveColors, inactiveColors[2]);
			}
			if (actionIndex == 0)
			{
				pointerX = standX + standWidth / 2 - (viewWidth < 176 ? 5 : 10);
			}
			int hitX = gap == 0 ? left + tableWidth / 2 : left + 2 * gap + standWidth + hitWidth / 2;
			boolean hitEnabled = !autoPlayPending &&
				((!firstHandDone && game.worker.handValue(1) < 21) || (firstHandDone && game.worker.handValue(2) < 21));
			if (hitEnabled)
			{
				drawButton(labels[72], 2, hitX, rowY, hitWidth, buttonHeight, activeColors, activeColors[2]);
			}
			else
			{
				drawButton(labels[72], 2, hitX, rowY, hitWidth, buttonHeight, inactiveColors, inactiveColors[2]);
			}
			if (actionIndex == 1)
			{
				pointerX = hitX + hitWidth / 2 - (viewWidth < 176 ? 5 : 10);
			}
			if (canSplit)
			{
				boolean splitEnabled = false;
				int splitX = left + tableWidth - splitWidth / 2;
				if (!isSplit && game.worker.handSizes[1] == 2 &&
					game.worker.cardRank(1, 0) == game.worker.cardRank(1, 1) &&
					(!game.competeMode || game.localBalance >= game.betAmount))
				{
					splitEnabled = true;
				}
				if (splitEnabled && !autoPlayPending)
				{
					drawButton(labels[73], 3, splitX, rowY, splitWidth, buttonHeight, activeColors, activeColors[2]);
				}
				else
				{
					drawButton(labels[73], 3, splitX, rowY, splitWidth, buttonHeight, inactiveColors, inactiveColors[2]);
				}
				if (actionIndex == 2)
				{
					pointerX = splitX + splitWidth / 2 - (viewWidth < 176 ? 5 : 10);
				}
			}
			int doubleY = rowY + (buttonHeight + 2);
			int doubleX = left + tableWidth / 2;
			boolean doubleEnabled = !autoPlayPending && (!game.competeMode || game.localBalance >= game.betAmount) &&
				((!firstHandDone && game.worker.handSizes[1] == 2 && game.worker.handValue(1) != 21) ||
				(firstHandDone && game.worker.handSizes[2] == 2 && game.worker.handValue(2) != 21));
			if (doubleEnabled)
			{
				drawButton(labels[74], 4, doubleX, doubleY, doubleWidth, buttonHeight, activeColors, activeColors[2]);
			}
			else
			{
				drawButton(labels[74], 4, doubleX, doubleY, doubleWidth, buttonHeight, inactiveColors, inactiveColors[2]);
			}
			if (actionIndex == 3)
			{
				pointerX = doubleX + doubleWidth / 2 - (viewWidth < 176 ? 5 : 10);
			}
			drawPointer(pointerX, actionIndex == 3 ? doubleY : pointerY);
		}
	}

	/**
	 * Draws the table ad in its layout slot, loaded or default, the same way showBankMenu does;
	 * refreshScreen skips it while split because the second hand uses that row.
	 */
	private final void drawGameAd()
	{
		if (adTop != 0)
		{
			int x = tableLeft;
			int y = adTop;
			int width = (int)game.gameAdWidth;
			int height = (int)game.gameAdHeight;
			if (game.gameAdLoaded)
			{
				if (gameAdImage == null)
				{
					gameAdImage = game.loadImage("GameAd");
				}
			}
			else
			{
				if (gameAdImage == null)
				{
					try
					{
						gameAdImage = Image.createImage("/defaultAd.png");
					}
					catch (Exception e) {}
				}
				int shrunkWidth = 75 * width / 100;
				int shrunkHeight = 75 * height / 100;
				if (gameAdImage != null)
				{
					shrunkHeight = Math.min(Math.max(shrunkHeight, gameAdImage.getHeight() + 4), height);
				}
				x += (width - shrunkWidth) / 2;
				y += (height - shrunkHeight) / 2;
				width = shrunkWidth;
				height = shrunkHeight;
			}
			if (gameAdImage != null)
			{
				drawAd(gameAdImage, x, y, width, height, !game.gameAdLoaded);
			}
		}
	}

	/**
	 * Redraws the whole table: background, hands, message box, buttons and ad, then picks the soft
	 * keys. During automatic play there are none; Select appears when the highlighted action is
	 * usable, Practice when the compete bank is below the smallest bet, and otherwise only Menu.
	 */
	private final void refreshScreen()
	{
		waitForRepaint(true);
		drawGradient(4179316, 1402164);
		drawFrame(backgroundColors);
		drawHands();
		drawMessageBox();
		drawActions();
		if (game.gameAdHeight > 0L && !isSplit)
		{
			drawGameAd();
		}
		if (autoPlayPending)
		{
			setSoftKeys(null, null);
		}
		else if (roundInProgress && actionIndex < 5 ||
			actionIndex == dealChoice && (game.localBalance >= game.betAmount || !game.competeMode) ||
			actionIndex == 9 && (game.localBalance >= betChoices[0] || !game.competeMode))
		{
			setSoftKeys(LABEL_MENU, LABEL_SELECT);
		}
		else if (!roundInProgress && game.competeMode && game.localBalance < betChoices[0])
		{
			setSoftKeys(LABEL_MENU, LABEL_PRACTICE);
		}
		else
		{
			setSoftKeys(LABEL_MENU, null);
		}
		drawSoftKeys(softKeyColors);
		repaintWaiting = false;
		screenState = STATE_TABLE;
		repaintPending = true;
	}

	/**
	 * Draws the bet choices with the current balance below. In compete mode choices above
	 * localBalance are greyed, while practice mode enables all. Example: localBalance 120 enables
	 * 50 and 100 and greys 200.
	 */
	private final void showBetSelect()
	{
		waitForRepaint(true);
		drawGradient(4179316, 1402164);
		drawFrame(backgroundColors);
		int[] activeColors = { 16768375, 16763938, 16777028 };
		int[] inactiveColors = { 11648191, 13225421, 5464418 };
		int boxWidth = viewWidth < 176 ? viewWidth * 85 / 100 : viewWidth * 80 / 100;
		int left = (viewWidth - boxWidth) / 2;
		int headerHeight = viewHeight < 144 ? glyphHeight - 3 : glyphHeight;
		int rowHeight = viewHeight < 144 ? glyphHeight - 3 : glyphHeight;
		int rowGap = viewHeight < 144 ? 2 : glyphHeight / 2;
		int buttonWidth = glyphWidth * 9;
		int listHeight = betChoices.length * rowHeight + (betChoices.length + 1) * rowGap;
		int balanceHeight = 5 * rowHeight / 2;
		// The list is centred vertically but kept below the title.
		int top = Math.max((viewHeight - (headerHeight + listHeight + balanceHeight + 4)) / 2, 2 + (viewHeight < 176 ? 12 : 18) + glyphHeight / 2);
		int balanceFieldWidth = 12 * (glyphWidth + 1);
		int pointerY = top + headerHeight + rowGap + rowHeight / 2 + betIndex * (rowHeight + rowGap) - 2;
		int pointerX = (viewWidth + buttonWidth) / 2 - pointerImage.getWidth() / 2;
		int maxBet = game.competeMode ? (int)game.localBalance : betChoices[betChoices.length - 1];
		drawTitle(labels[9]);
		graphics.setColor(16313483);
		graphics.fillRect(left, top, boxWidth, headerHeight + listHeight);
		graphics.fillRect(left, top + headerHeight + listHeight + 4, boxWidth, balanceHeight);
		graphics.setColor(8211712);
		graphics.drawRect(left, top, boxWidth, headerHeight + listHeight);
		graphics.drawRect(left, top + headerHeight + listHeight + 4, boxWidth, balanceHeight);
		graphics.setColor(13206062);
		graphics.fillRect(left + 1, top + 1, boxWidth - 1, headerHeight);
		graphics.setColor(16313483);
		graphics.fillRect(left, top + headerHeight, boxWidth, listHeight);
		graphics.setColor(8211712);
		graphics.drawRect(left, top + headerHeight, boxWidth, listHeight);
		drawText(labels[60] + labels[9], viewWidth / 2, top + headerHeight / 2, 1, Graphics.VCENTER | Graphics.HCENTER);
		graphics.setColor(16777215);
		graphics.fillRect(left + (boxWidth - balanceFieldWidth) / 2, top + headerHeight + listHeight + 4 + balanceHeight - rowHeight * 7 / 6, balanceFieldWidth, rowHeight);
		drawText(labels[22], viewWidth / 2, top + headerHeight + listHeight + 4 + rowHeight / 6, 1, Graphics.TOP | Graphics.HCENTER);
		String balanceText = game.worker.formatMoney(game.competeMode ? game.localBalance : game.practiceBalance, false);
		drawText(balanceText, viewWidth / 2, top + headerHeight + listHeight + 4 + balanceHeight - rowHeight * 4 / 6, 1, Graphics.VCENTER | Graphics.HCENTER);
		for (int n = 0; n < betChoices.length; n++)
		{
			drawButton(game.worker.formatMoney(betChoices[n], false), n + 1, viewWidth / 2, top + headerHeight + rowGap + rowHeight / 2 + n * (rowHeight + rowGap), buttonWidth, rowHeight,
				betChoices[n] <= maxBet ? activeColors : inactiveColors, betChoices[n] <= maxBet ? activeColors[2] : inactiveColors[2]);
		}
		drawPointer(pointerX, pointerY);
		setSoftKeys(LABEL_BACK, LABEL_SELECT);
		drawSoftKeys(softKeyColors);
		repaintWaiting = false;
		screenState = STATE_BET_SELECT;
		repaintPending = true;
	}

	/**
	 * Asks whether to leave in mid-round; Yes forfeits the hand through handleCommand and No
	 * resumes play.
	 */
	private void showForfeitPrompt()
	{
		waitForRepaint(true);
		int boxHeight = Math.min(viewHeight * 80 / 100, 8 * glyphHeight);
		int boxWidth = viewWidth * 85 / 100;
		int textTop = (viewHeight - boxHeight) / 2 + glyphHeight;
		int textHeight = boxHeight - glyphHeight;
		drawGradient(4179316, 1402164);
		drawFrame(backgroundColors);
		drawBox(viewWidth / 2, viewHeight / 2, boxWidth, boxHeight, 8211712, 16313483, Graphics.SOLID);
		drawTextBlock(null, labels[26], (viewWidth - boxWidth) / 2 + 2, textTop, boxWidth - 4, textHeight, 1, 0, Graphics.HCENTER);
		setSoftKeys(LABEL_NO, LABEL_YES);
		drawSoftKeys(softKeyColors);
		repaintWaiting = false;
		screenState = STATE_FORFEIT_CONFIRM;
		repaintPending = true;
	}
}
