package blackjack;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, as the phone does, and presses its keys.
 */
final class Phone
{
    static final String JAD = "target/blackjack.jad";

    private Phone()
    {
    }

    /** Starts the MIDlet; fileStore keeps the record store on disk, under target/home. */
    static Blackjack start(String jad, boolean fileStore)
    {
        Blackjack.instance = null;
        String[] common = { "--appclassloader", "system", "blackjack.Blackjack", "--propertiesjad", jad };
        String[] args = common;
        if (fileStore)
        {
            args = new String[common.length + 2];
            args[0] = "--rms";
            args[1] = "file";
            System.arraycopy(common, 0, args, 2, common.length);
        }
        Headless.main(args);
        waitFor(() -> Blackjack.instance != null && Blackjack.instance.display != null);
        return Blackjack.instance;
    }

    /** Writes a copy of the JAD whose AcmeGames-Server is on this machine's given port. */
    static String jadFor(int port) throws IOException
    {
        Path jad = Paths.get("target", "port" + port + ".jad");
        String text = new String(Files.readAllBytes(Paths.get(JAD)), "UTF-8");
        Files.write(jad, text.replace("localhost:8642", "localhost:" + port).getBytes("UTF-8"));
        return jad.toString();
    }

    /** Empties the disk record store that fileStore starts use. */
    static void wipeStore()
    {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    private static void delete(File file)
    {
        File[] children = file.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                delete(child);
            }
        }
        file.delete();
    }

    static void stop(Blackjack game)
    {
        if (game != null && game.screen != null && game.screen.mainTimer != null)
        {
            game.destroyApp(true);
        }
    }

    static void press(Blackjack game, int key)
    {
        game.screen.keyPressed(key);
    }

    /** Presses each key in turn. */
    static void type(Blackjack game, String keys)
    {
        for (char key : keys.toCharArray())
        {
            press(game, key);
        }
    }

    static void waitFor(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out");
            }
            try
            {
                Thread.sleep(5);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    static void waitForState(Blackjack game, int state)
    {
        waitFor(() -> game.screen.screenState == state);
    }

    /** Reads one of the canvas's private fields, to wait for the table between steps. */
    static Object read(Blackjack game, String name)
    {
        try
        {
            Field field = BlackjackCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(game.screen);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    static boolean flag(Blackjack game, String name)
    {
        return (Boolean) read(game, name);
    }

    /** Waits until the table takes keys again: the deal or the dealer's play is over. */
    static void waitForTable(Blackjack game)
    {
        waitFor(() -> game.screen.screenState == BlackjackCanvas.STATE_TABLE && !flag(game, "autoPlayPending") && !flag(game, "dealPending"));
        nextTick(game);
    }

    /** Waits for the next tick to begin, so that the tick that changed the table has ended. */
    static void nextTick(Blackjack game)
    {
        Object before = read(game, "lastFrameTime");
        waitFor(() -> !read(game, "lastFrameTime").equals(before));
    }

    /**
     * Presses 7 to deal and, once the deck is shuffled, puts the given card ids on its top
     * (rank id % 13 with 0 the ace, suit id / 13), dealt player, dealer, player, dealer, then in
     * order.
     */
    static void deal(Blackjack game, int... cards)
    {
        long bank = game.competeMode ? game.localBalance : game.practiceBalance;
        press(game, '7');
        waitFor(() -> (game.competeMode ? game.localBalance : game.practiceBalance) != bank);
        System.arraycopy(cards, 0, game.worker.deck, 0, cards.length);
        waitForTable(game);
    }

    /** Answers the sound prompt of a first start with key and leaves the logo for the menu. */
    static void toMenu(Blackjack game, char key)
    {
        waitForState(game, BlackjackCanvas.STATE_SOUND_PROMPT);
        press(game, key);
        press(game, '0');
        waitForState(game, BlackjackCanvas.STATE_MAIN_MENU);
        nextTick(game);
    }

    /** Deals the given cards as deal does, stands, and waits for the round to settle. */
    static void stand(Blackjack game, int... cards)
    {
        deal(game, cards);
        press(game, '1');
        settled(game);
    }

    /** Starts a fresh practice table from a first start with sound off. */
    static Blackjack table()
    {
        Blackjack game = start(JAD, false);
        toMenu(game, '*');
        press(game, '#');
        waitForState(game, BlackjackCanvas.STATE_TABLE);
        return game;
    }

    /** Waits for the round to settle. */
    static void settled(Blackjack game)
    {
        waitFor(() -> !flag(game, "roundInProgress") && !flag(game, "autoPlayPending") && !flag(game, "dealPending"));
        nextTick(game);
    }
}
