/*
 * Drives the bank screens of the MIDlet against a local HTTP server process, which keeps its
 * accounts in a data file and rewrites that file after each confirmed transfer. Before each test
 * the accounts file is copied fresh, the server is started on a free port, and the game is started
 * from a JAD that points at that port. The helpers chain key presses from the main menu to the
 * bank menu, the log-in form and the amount screens. Tests then check screen states, dialog texts,
 * both balances and the saved file. After each test the MIDlet is stopped before the server
 * process is killed.
 */
package blackjack;

import static blackjack.BlackjackCanvas.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The bank's jobs, through NetworkThread and RecordName against the AcmeGames stand-in, which
 * each test starts on a free port with a fresh copy of its accounts (ACE 5000, BETTY 1500).
 */
public class BankTest
{
	private Process server;
	/**
	 * The server writes balances back to this file, so each test needs its own copy; otherwise one
	 * test's withdrawals would carry over into the next.
	 */
	private Path accounts = Paths.get("target", "accounts-test.txt");
	private Blackjack game;

	@Before
	public void startServer() throws Exception
	{
		// REPLACE_EXISTING is needed because the file is left over from the previous test; without
		// it the copy would throw.
		Files.copy(Paths.get("stubs", "accounts.txt"), accounts, StandardCopyOption.REPLACE_EXISTING);
		// Port 0 lets the server bind any free port. Headless mode is set because the server draws
		// its ad PNGs with java.awt.
		server = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
			"-Djava.awt.headless=true", "stubs/AcmeGamesServer.java", "0", accounts.toString())
			.redirectErrorStream(true).start();
		// Blocks until the server prints its "listening on port N" line, which comes only after it
		// has started; the port is that line's last word.
		String line = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8")).readLine();
		// The JAD copy replaces localhost:8642 with the real port. With false the record store is
		// not kept on disk, so every start shows the sound prompt that toMenu answers with '*'.
		game = Phone.start(Phone.jadFor(Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1))), false);
		Phone.toMenu(game, '*');
	}

	@After
	public void stop()
	{
		Phone.stop(game);
		server.destroy();
	}

	/** BANK from the main menu with no screen name, then OK to the bank menu. */
	private String firstVisit()
	{
		Phone.type(game, "6#");
		Phone.waitForState(game, STATE_MESSAGE);
		// The expected text matches the server's reply to a log-in request that has no screen
		// name.
		String text = game.screen.headerText;
		Phone.press(game, '#');
		assertEquals(STATE_BANK_MENU, game.screen.screenState);
		return text;
	}

	/** LOG-IN with the form; returns the dialog's text, left on screen. */
	private String logIn(String name, String password)
	{
		Phone.press(game, '1');
		assertEquals(STATE_LOGIN_FORM, game.screen.screenState);
		// The test fills the form fields and calls commandAction with a new OK command, instead of
		// pressing a soft key.
		game.worker.nameField.setString(name);
		game.worker.passwordField.setString(password);
		game.worker.commandAction(new Command("OK", Command.OK, 1), game.worker.form);
		// The reply arrives asynchronously, so the test polls for the dialog instead of asserting
		// at once.
		Phone.waitForState(game, STATE_MESSAGE);
		return game.screen.headerText;
	}

	/** From the bank menu: moves amount with 3 (withdraw) or 4 (deposit) and shows the balances. */
	private void transfer(char choice, String amount, int ending)
	{
		Phone.press(game, choice);
		Phone.waitForState(game, choice == '3' ? STATE_WITHDRAW_AMOUNT : STATE_DEPOSIT_AMOUNT);
		Phone.type(game, amount + "#");
		Phone.waitForState(game, ending);
	}

	private void loggedInAsAce()
	{
		firstVisit();
		logIn("ACE", "secret");
		Phone.press(game, '#');
	}

	@Test
	public void firstVisitAsksToLogIn()
	{
		assertEquals("PLEASE LOG-IN WITH YOUR ACMEGAMES SCREEN NAME AND PASSWORD.", firstVisit());
	}

	@Test
	public void logsInOnlyWithTheRightPassword()
	{
		firstVisit();
		// Cancel on the form returns to the bank menu, whose keys work again.
		Phone.press(game, '1');
		// Cancel is sent with the EXIT command type.
		game.worker.commandAction(new Command("Cancel", Command.EXIT, 1), game.worker.form);
		assertEquals(STATE_BANK_MENU, game.screen.screenState);
		assertEquals("WRONG SCREEN NAME OR PASSWORD.", logIn("ACE", "guess"));
		assertEquals("", game.screenName);
		Phone.press(game, '#');
		// The lower-case name works because the server looks accounts up in upper case and replies
		// with the stored name, so screenName becomes "ACE".
		assertEquals("LOG-IN SUCCESSFUL! WELCOME TO BLACKJACK, ACE.", logIn("ace", "secret"));
		assertEquals("ACE", game.screenName);
		assertTrue(game.competeMode);
		Phone.press(game, '#');
		assertEquals(STATE_BANK_MENU, game.screen.screenState);
	}

	@Test
	public void balancesShowTheRefillMessageUnder2000()
	{
		firstVisit();
		logIn("BETTY", "lucky7");
		// '#' closes the welcome dialog and '2' asks for balances. BETTY's 1500 is under 2000, so
		// the balance screen is preceded by labels[79].
		Phone.type(game, "#2");
		Phone.waitForState(game, STATE_MESSAGE_BANK);
		assertEquals(game.screen.labels[79], game.screen.headerText);
		Phone.press(game, '#');
		assertEquals(STATE_BANK_BALANCES, game.screen.screenState);
		assertEquals(1500, game.onlineBalance);
	}

	@Test
	public void withdrawMovesMoneyToTheLocalBank() throws Exception
	{
		loggedInAsAce();
		Phone.press(game, '3');
		Phone.waitForState(game, STATE_WITHDRAW_AMOUNT);
		// 50000 passes the online balance, so the last 0 is refused; LEFT erases one digit.
		Phone.type(game, "50000");
		// Keys 5, 0, 0, 0 give 5000. A fifth 0 would make 50000, more than the 5000 online, so it
		// is dropped. LEFT then leaves 500, which is withdrawn: 500 local and 4500 online.
		assertEquals("5000", Phone.read(game, "amountText"));
		Phone.press(game, game.screen.getKeyCode(Canvas.LEFT));
		Phone.type(game, "#");
		Phone.waitForState(game, STATE_BANK_BALANCES);
		assertEquals(500, game.localBalance);
		assertEquals(4500, game.onlineBalance);
		assertTrue(Files.readAllLines(accounts).contains("ACE secret 4500"));
	}

	@Test
	public void depositIsLimitedToTheLocalBank()
	{
		loggedInAsAce();
		transfer('3', "500", STATE_BANK_BALANCES);
		Phone.press(game, '#');
		// 600 passes the local bank, so 60 is deposited.
		transfer('4', "600", STATE_BANK_BALANCES);
		assertEquals(440, game.localBalance);
		assertEquals(4560, game.onlineBalance);
	}

	@Test
	public void competeModeBetsFromTheLocalBank()
	{
		loggedInAsAce();
		transfer('3', "80", STATE_BANK_BALANCES);
		Phone.type(game, "#*4#");
		Phone.waitForState(game, STATE_TABLE);
		// Card ids 9, 9, 7, 8 give the player a ten and an eight (18) and the dealer a ten and a
		// nine (19). The 50 stake leaves 30 of the 80 withdrawn, and the practice bank is
		// untouched.
		Phone.deal(game, 9, 9, 7, 8);
		assertEquals(30, game.localBalance);
		assertEquals(2000, game.practiceBalance);
		Phone.press(game, '1');
		Phone.settled(game);
		// After the loss only 30 remains, less than the 50 stake. The test expects labels[27], and
		// dismissing it turns compete mode off.
		Phone.waitFor(() -> game.screen.labels[27].equals(((String[]) Phone.read(game, "messageTexts"))[0]));
		Phone.press(game, '#');
		assertFalse(game.competeMode);
	}

	@Test
	public void logOutNeedsAnEmptyLocalBank()
	{
		loggedInAsAce();
		transfer('3', "100", STATE_BANK_BALANCES);
		// With 100 still in the local bank, log-out is refused with labels[61]. It succeeds only
		// after the 100 is deposited back.
		Phone.type(game, "#1");
		assertEquals(STATE_MESSAGE, game.screen.screenState);
		assertEquals(game.screen.labels[61], game.screen.headerText);
		Phone.press(game, '#');
		transfer('4', "100", STATE_BANK_BALANCES);
		Phone.type(game, "#1");
		assertEquals(STATE_BANK_MENU, game.screen.screenState);
		assertEquals("", game.screenName);
		assertFalse(game.competeMode);
	}

	@Test
	public void bankInPracticeModeAsksToCompete()
	{
		loggedInAsAce();
		// OPTIONS: 2 switches the game mode to practice.
		Phone.type(game, "*6#2");
		assertFalse(game.competeMode);
		Phone.type(game, "*4#");
		assertEquals(STATE_PRACTICE_CONFIRM, game.screen.screenState);
		Phone.press(game, '#');
		assertTrue(game.competeMode);
		assertEquals(STATE_BANK_MENU, game.screen.screenState);
	}

	@Test
	public void statsReplyBringsAdsAndAMessage()
	{
		loggedInAsAce();
		assertTrue(game.bankAdLoaded);
		assertTrue(game.gameAdLoaded);
		// The server draws each ad at the width the game asks for, so the loaded images' widths
		// match bankAdWidth and gameAdWidth.
		assertEquals(game.bankAdWidth, game.screen.adImage.getWidth());
		transfer('3', "100", STATE_BANK_BALANCES);
		Phone.type(game, "#*4#");
		Phone.waitForState(game, STATE_TABLE);
		assertEquals(game.gameAdWidth, game.screen.gameAdImage.getWidth());
		// A player 20 (two tens) against the dealer's 18 wins one 50 stake. The server's message
		// reports 1 hand and $50, and the game's count then resets to 0.
		Phone.stand(game, 9, 9, 9, 7);
		assertEquals(1, game.handsWon);
		Phone.type(game, "*6#2");
		Phone.waitForState(game, STATE_MESSAGE_BANK);
		assertEquals("NICE PLAY, ACE! YOU HAVE WON 1 HANDS AND $50 IN ALL.", game.screen.headerText);
		assertEquals(0, game.handsWon);
	}

	@Test
	public void everyRequestFailsWithTheServerStopped() throws Exception
	{
		loggedInAsAce();
		server.destroy();
		// Waiting for the process to exit makes sure the port is closed before the next request.
		// Balances ('2') and withdraw ('3') should then each fail with labels[66].
		server.waitFor();
		for (char choice = '2'; choice <= '3'; choice++)
		{
			Phone.press(game, choice);
			Phone.waitForState(game, STATE_MESSAGE);
			assertEquals(game.screen.labels[66], game.screen.headerText);
			Phone.press(game, '#');
		}
	}
}
