package blackjack;

import static blackjack.BlackjackCanvas.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;

/**
 * The offline jobs, played through the MIDlet in the headless host. Card ids: rank id % 13 with
 * 0 the ace and 9 to 12 worth 10, so 9 is a ten and 6 a seven.
 */
public class GameTest
{
	private Blackjack game;

	@After
	public void stop()
	{
		Phone.stop(game);
	}

	@Test
	public void asksForSoundOnTheFirstStartOnly()
	{
		Phone.wipeStore();
		game = Phone.start(Phone.JAD, true);
		Phone.waitForState(game, STATE_SOUND_PROMPT);
		Phone.press(game, '#');
		assertEquals(1, game.soundLevel);
		assertEquals(STATE_LOGO, game.screen.screenState);
		Phone.press(game, '5');
		Phone.waitForState(game, STATE_MAIN_MENU);
		Phone.stop(game);

		game = Phone.start(Phone.JAD, true);
		assertEquals(STATE_LOGO, game.screen.screenState);
		long shown = System.currentTimeMillis();
		Phone.waitForState(game, STATE_MAIN_MENU);
		assertTrue(System.currentTimeMillis() - shown > 3500);
	}

	@Test
	public void menuCyclesBothWaysAndExitAsks()
	{
		game = Phone.start(Phone.JAD, false);
		Phone.toMenu(game, '*');
		assertEquals(0, game.soundLevel);
		Phone.type(game, "4#");
		assertEquals(STATE_EXIT_CONFIRM, game.screen.screenState);
		Phone.press(game, '*');
		assertEquals(STATE_MAIN_MENU, game.screen.screenState);
		Phone.type(game, "6#");
		assertEquals(STATE_TABLE, game.screen.screenState);
		Phone.type(game, "*4##");
		assertNull(Blackjack.instance);
	}

	@Test
	public void playsARoundAndPaysTheWin()
	{
		game = Phone.table();
		assertEquals(2000, game.practiceBalance);
		assertEquals(50, game.betAmount);
		// Player 10 and 7, dealer 10 and 6; the hit brings 3, the dealer then draws 2.
		Phone.deal(game, 9, 9, 6, 5, 2, 1);
		assertEquals(1950, game.practiceBalance);
		Phone.press(game, '2');
		assertEquals(20, game.worker.handValue(1));
		Phone.press(game, '1');
		Phone.settled(game);
		assertEquals(18, game.worker.handValue(0));
		assertEquals(2050, game.practiceBalance);
		assertEquals("HOUSE HAS 18 \nYOU HAVE 20", ((String[]) Phone.read(game, "messageTexts"))[0]);
		// Once the results expire, the balance line shows the bank with its digit groups in order.
		game.practiceBalance = 1234567;
		Phone.waitFor(() -> ((String[]) Phone.read(game, "messageTexts"))[0].startsWith(game.screen.labels[1] + ": $1,234,567 "));
	}

	@Test
	public void settlesBlackjackPushBustAndSoftSeventeen()
	{
		game = Phone.table();
		// Ace and king against 10 and 9: blackjack pays three times the stake.
		Phone.stand(game, 0, 9, 12, 8);
		assertEquals(2100, game.practiceBalance);
		// 10 and 8 each: a push returns the stake.
		Phone.stand(game, 9, 9, 7, 7);
		assertEquals(2100, game.practiceBalance);
		// A bust settles at once, and the dealer draws nothing.
		Phone.deal(game, 9, 9, 5, 7, 9, 1);
		Phone.press(game, '2');
		Phone.settled(game);
		assertEquals(2050, game.practiceBalance);
		assertEquals(2, game.worker.handSizes[0]);
		// The dealer hits ace and 6, draws 2 to 19 and beats 18.
		Phone.stand(game, 9, 0, 7, 5, 1);
		assertEquals(19, game.worker.handValue(0));
		assertEquals(2000, game.practiceBalance);
	}

	@Test
	public void doublesDownAndSplits()
	{
		game = Phone.table();
		// 6 and 5 double to 21 against the dealer's 17: twice the doubled stake back.
		Phone.deal(game, 5, 9, 4, 6, 9);
		Phone.press(game, '4');
		assertEquals(1900, game.practiceBalance);
		assertEquals(3, game.worker.handSizes[1]);
		Phone.settled(game);
		assertEquals(2100, game.practiceBalance);
		// A pair of 8s splits; each hand gets a 10 and stands on 18 against 17.
		Phone.deal(game, 7, 9, 20, 6, 9, 22);
		Phone.press(game, '3');
		assertEquals(2000, game.practiceBalance);
		Phone.waitForTable(game);
		assertEquals(2, game.worker.handSizes[2]);
		Phone.press(game, '1');
		assertTrue(Phone.flag(game, "roundInProgress"));
		Phone.press(game, '1');
		Phone.settled(game);
		assertEquals(18, game.worker.handValue(2));
		assertEquals(2200, game.practiceBalance);
	}

	@Test
	public void betScreenSetsTheNextStake()
	{
		game = Phone.table();
		// The bet screen opens on the current stake, the last choice too: 200, then a move to
		// 50 and Back, then Select keeps 200.
		Phone.type(game, "9396*9#");
		assertEquals(200, game.betAmount);
		Phone.press(game, '9');
		assertEquals(STATE_BET_SELECT, game.screen.screenState);
		Phone.press(game, '2');
		assertEquals(STATE_TABLE, game.screen.screenState);
		assertEquals(100, game.betAmount);
		Phone.deal(game);
		assertEquals(1900, game.practiceBalance);
	}

	@Test
	public void menuDuringARoundAsksToForfeit()
	{
		game = Phone.table();
		Phone.deal(game);
		Phone.press(game, '*');
		assertEquals(STATE_FORFEIT_CONFIRM, game.screen.screenState);
		Phone.press(game, '*');
		assertEquals(STATE_TABLE, game.screen.screenState);
		assertTrue(Phone.flag(game, "roundInProgress"));
		Phone.type(game, "*#");
		assertEquals(STATE_MAIN_MENU, game.screen.screenState);
	}

	@Test
	public void optionsHelpPayoutsAndAbout()
	{
		game = Phone.start(Phone.JAD, false);
		Phone.toMenu(game, '*');
		Phone.type(game, "66#");
		assertEquals(STATE_OPTIONS, game.screen.screenState);
		Phone.press(game, '#');
		assertEquals(1, game.soundLevel);
		Phone.press(game, '#');
		assertEquals(2, game.soundLevel);
		Phone.press(game, '#');
		assertEquals(0, game.soundLevel);
		Phone.type(game, "*6#");
		assertEquals(STATE_HELP, game.screen.screenState);
		for (char topic = '1'; topic <= '3'; topic++)
		{
			Phone.press(game, topic);
			assertEquals(STATE_HELP_TOPIC, game.screen.screenState);
			assertEquals(topic - '1', Phone.read(game, "helpSelection"));
			if (topic == '1')
			{
				Phone.press(game, '#');
				assertEquals(1, Phone.read(game, "textPage"));
			}
			Phone.press(game, '*');
			assertEquals(STATE_HELP, game.screen.screenState);
		}
		Phone.type(game, "*6#");
		assertEquals(STATE_PAYOUTS, game.screen.screenState);
		Phone.type(game, "*6#");
		assertEquals(STATE_ABOUT, game.screen.screenState);
		assertTrue(game.screen.labels[12].contains("VERSION 1.0.0 "));
	}

	@Test
	public void keepsBankBetAndSoundAcrossStarts()
	{
		Phone.wipeStore();
		game = Phone.start(Phone.JAD, true);
		Phone.toMenu(game, '*');
		Phone.press(game, '#');
		Phone.waitForState(game, STATE_TABLE);
		Phone.type(game, "93");
		Phone.stand(game, 9, 9, 7, 8);
		assertEquals(1800, game.practiceBalance);
		Phone.type(game, "*66##*");
		Phone.stop(game);

		game = Phone.start(Phone.JAD, true);
		assertEquals(1800, game.practiceBalance);
		assertEquals(200, game.betAmount);
		assertEquals(1, game.soundLevel);
	}

	@Test
	public void bankWithoutAServerShowsTheConnectionError() throws Exception
	{
		int port;
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		game = Phone.start(Phone.jadFor(port), false);
		Phone.toMenu(game, '*');
		Phone.type(game, "6#");
		Phone.waitForState(game, STATE_MESSAGE);
		assertEquals(game.screen.labels[66], game.screen.headerText);
		Phone.press(game, '#');
		assertEquals(STATE_BANK_MENU, game.screen.screenState);
	}
}
