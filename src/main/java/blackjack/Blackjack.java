/*
 * Runs the blackjack MIDlet. It keeps the player's stats, balances and ad bookkeeping, and
 * persists them as one versioned record in the "BJ" record store. It also plays MIDI background
 * music with a timed limit and a one-track queue, which updateMusic advances when called
 * repeatedly. startApp builds the canvas and the NetworkThread, loads the saved state, shows
 * either the sound prompt or the logo, and saves again. saveRecord and loadImage store and read
 * back a length-prefixed byte block under a caller-chosen store name.
 */
package blackjack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class Blackjack extends MIDlet
{
    /**
     * saveState deletes and recreates this store on every call, so it holds at most the one record
     * that loadState reads.
     */
    private static final String RECORD_NAME = "BJ";

    ///
    // Rounds.
    ///
    public final byte ROUND_IDLE = 0;
    public final byte ROUND_BETTING = 1;
    public final byte ROUND_PLAYING = 2;
    public final byte ROUND_OVER = 3;

    /**
     * Set by the constructor so the static exitApp can reach the running MIDlet; exitApp clears it
     * after notifyDestroyed.
     */
    static Blackjack instance = null;
    public BlackjackCanvas screen = null;
    public NetworkThread worker;

    /**
     * Shared by the whole game and seeded from the wall clock in the constructor.
     */
    public static final Random random = new Random();
    /**
     * A value of 0 makes playMusic return at once; the value is also persisted by saveState.
     */
    public int soundLevel = 1;

    /**
     * Music timing state: a start time of 0 means nothing is playing, and a duration of -1 means
     * updateMusic never stops the track on time. A non-empty musicName is a queued track that
     * updateMusic will start.
     */
    private long musicStartTime = 0;
    private long musicDuration = -1;
    private int musicLoops = 0;
    private String musicName = "";

    public Display display;

    public String  playerName = "";
    public String  screenName = "";
    public boolean competeMode = false;
    public long    gamesPlayed = 0;
    /**
     * Stays false until the first startApp saves it as true; while it is false, startApp asks
     * about music instead of showing the logo.
     */
    private boolean gameStarted = false;
    public long    handsPlayed = 0;
    public long    handsWon     = 0;
    public long    losses       = 0;
    public long    totalBet     = 0;
    public long    amountWon    = 0;
    public boolean hasSeenTutorial = false;
    public long    bankAdWidth  = 0;
    public long    bankAdHeight = 0;
    public long    bankAdId     = 0;
    /**
     * -1 until NetworkThread loads a bank ad and sets it to 0; roundsPlayedTotal follows the same
     * rule for the game ad.
     */
    public long    bankViewsTotal = -1;
    public long    bankViews    = 0;
    public boolean bankAdLoaded = false;
    public long    gameAdWidth  = 0;
    public long    gameAdHeight = 0;
    public long    gameAdId     = 0;
    public long    roundsPlayedTotal = -1;
    public long    roundsPlayed = 0;
    public boolean gameAdLoaded = false;
    /**
     * These are defaults for a first run; loadState overwrites them when a version-1 record
     * exists.
     */
    public long    practiceBalance = 2000;
    public long    onlineBalance = 0;
    public long    localBalance = 0;
    public long    betAmount    = 50;

    private Player midiPlayer = null;

    ///
    // Constructor.
    ///
    public Blackjack()
    {
        instance = this;

        long timeSeed = (new Date()).getTime();

        random.setSeed(timeSeed);

        audioEnabled = true;
    }

    ///
    // Starts the game.
    ///
    protected void startApp() throws MIDletStateChangeException
    {
        if(screen == null)
        {
            boolean gameStart = false;
        
            if( ! audioEnabled)
            {
                soundLevel = 0;
            }
        
            screen = new BlackjackCanvas(this);
            // The canvas must exist before bindScreen, which copies game.screen into the worker;
            // in the reverse order the worker's screen stays null.
            worker = new NetworkThread(this);
            worker.bindScreen();
            // Must run before the prompt check, because gameStarted comes from the saved record.
            loadState();
        
            // Ask about music on the first start, else display the logo.
            //
            if( ! gameStarted && audioEnabled)
            {
                screen.showSoundPrompt();
            }
            else
            {
                screen.showLogo();
                gameStart = true;
            }

            display = Display.getDisplay(this);
            display.setCurrent(screen);

            // Saved at once, so the next launch skips the sound prompt.
            gameStarted = true;
            gamesPlayed++;
            // NetworkThread.run resets handsPlayed to 0 after a reply with status 0, so this
            // counts launches since the last successful server call.
            handsPlayed++;

            saveState();

            // The logo tune plays once with a 3250 ms cap, so updateMusic stops it after about
            // 3.25 seconds even if the MIDI file runs longer.
            if(gameStart)
            {
                screen.screenState = BlackjackCanvas.STATE_LOGO;
                playMusic("logo", 1, 3250, true);
            }
        }
    }

    ///
    // Pauses the game.  Handled by MIDlet class.
    ///
    public void pauseApp()
    {
    }

    ///
    // Destroys the game.
    ///
    public void destroyApp(boolean unconditional)
    {
        // Stops the MIDI player first, then cancels both canvas timers so no scheduled task runs
        // after the MIDlet is gone.
        stopMusic();

        if(screen.animTimer != null)
        {
            screen.animTimer.cancel();
            screen.animTimer = null;
        }

        if(screen.mainTimer != null)
        {
            screen.mainTimer.cancel();
            screen.mainTimer = null;
        }
    }

    ///
    // Shuts down the game.
    ///
    public static void exitApp()
    {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    ///
    // Plays background music.
    ///
    public void playMusic(String name, int loops, long duration, boolean interrupt)
    {
        // With sound off, nothing is started or queued.
        if(soundLevel == 0)
        {
            return;
        }

        // While a track plays, a new one is only queued, and only when interrupt is true. The
        // current track stops and updateMusic starts the queued name on its next call. With
        // interrupt false the request is dropped.
        if(musicStartTime != 0)
        {
            if(interrupt)
            {
                stopMusic();
                
                musicDuration = duration;
                musicLoops = loops;
                musicName = name;
            }
        }
        else
        {
            // The start time is what updateMusic measures the duration against.
            musicStartTime = System.currentTimeMillis();
            musicDuration = duration;
            // Clearing the queued name keeps updateMusic from starting the same track again.
            musicName = "";

            try
            {
                // Loads "/name.mid" from the application's resources. Any failure is swallowed,
                // but musicStartTime stays set, so the failed track still counts as playing until
                // its duration passes or stopMusic runs.
                midiPlayer = Manager.createPlayer(getClass().getResourceAsStream("/" + name + ".mid"), "audio/midi");
                midiPlayer.prefetch();
                midiPlayer.realize();
                midiPlayer.setLoopCount(loops);
                midiPlayer.start();
            }
            catch(Exception e)
            {
            }
        }
    }

    ///
    // Stops the background music.
    ///
    public void stopMusic()
    {
        // Reset before the player check, so the music state goes idle even when no player exists.
        musicStartTime = 0;

        if(midiPlayer != null)
        {
            try
            {
                midiPlayer.stop();
                midiPlayer.deallocate();
                midiPlayer.close();
                midiPlayer = null;
                System.gc();
	    }
	    catch(Exception e)
            {
	    }
        }
    }

    ///
    // Updates the background music.
    ///
    public void updateMusic()
    {
        // Needs periodic calls. Example: the logo starts at time T with a duration of 3250. A call
        // at T+3251 stops it and sets the duration to 0. After that, only a queued name can start
        // music.
        if(musicStartTime > 0 && musicDuration != -1)
        {
            if(System.currentTimeMillis() - musicStartTime > musicDuration)
            {
                stopMusic();
                musicDuration = 0;
            }
        }
        else if(musicName.length() > 0)
        {
            // A track queued by an interrupting playMusic starts here. musicStartTime is 0 by now,
            // so playMusic takes its start branch and clears the queue.
            playMusic(musicName, musicLoops, musicDuration, true);
        }
    }

    ///
    // Reads a string from an input stream.
    ///
    public String readString(DataInputStream istr)
    {
        // Reads an int length and then that many chars, which matches saveState's writeInt(length)
        // followed by writeChars. On a read error it prints the trace and returns the chars read
        // so far.
        String str = "";

        try
        {
            int len = istr.readInt();

            for(int i = 0; i < len; i++)
            {
                char c = istr.readChar();
                str = str + c;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return(str);
    }

    ///
    // Loads saved state.
    ///
    public void loadState()
    {
        RecordStore rstore = null;
        // The buffer is reused for every record. The fixed fields take 181 bytes and each name
        // char takes 2, so both names together may hold at most 421 chars before getRecord throws
        // into the catch.
        byte data[] = new byte[1024];
        ByteArrayInputStream bistr = new ByteArrayInputStream(data);
        DataInputStream distr = new DataInputStream(bistr);

        try
        {
            rstore = RecordStore.openRecordStore(RECORD_NAME, true);
            RecordEnumeration records = rstore.enumerateRecords(null, null, false);

            while(records.hasNextElement())
            {
                rstore.getRecord(records.nextRecordId(), data, 0);
                // Rewinds the stream to the start of the buffer, so each record is parsed from its
                // first byte.
                distr.reset();

                // Only version-1 records are read, and the fields must come in exactly saveState's
                // write order. A record of any other version is skipped and the defaults stay.
                if(distr.readInt() == 1)
                {
                    soundLevel = distr.readInt();
                    competeMode = distr.readBoolean();
                    gameStarted = distr.readBoolean();
                    gamesPlayed = distr.readLong();
                    handsPlayed = distr.readLong();
                    handsWon = distr.readLong();
                    losses = distr.readLong();
                    totalBet = distr.readLong();
                    amountWon = distr.readLong();
                    hasSeenTutorial = distr.readBoolean();
                    playerName = readString(distr);
                    screenName = readString(distr);
                    bankAdWidth = distr.readLong();
                    bankAdHeight = distr.readLong();
                    bankAdId = distr.readLong();
                    bankViewsTotal = distr.readLong();
                    bankViews = distr.readLong();
                    bankAdLoaded = distr.readBoolean();
                    gameAdWidth = distr.readLong();
                    gameAdHeight = distr.readLong();
                    gameAdId = distr.readLong();
                    roundsPlayedTotal = distr.readLong();
                    roundsPlayed = distr.readLong();
                    gameAdLoaded = distr.readBoolean();
                    practiceBalance = distr.readLong();
                    localBalance = distr.readLong();
                    onlineBalance = distr.readLong();
                    betAmount = distr.readLong();
                }
            }

            rstore.closeRecordStore();
        }
        catch(Exception e)
        {
            e.printStackTrace();

            // Closes the store even when the read failed part way; any fields read before the
            // failure keep their new values.
            if(rstore != null)
            {
                try
                {
                    rstore.closeRecordStore();
                }
                catch(Exception e2)
                {
                }
            }
        }
    }

    ///
    // Saves game state.
    ///
    public void saveState()
    {
        ByteArrayOutputStream bostr = null;
        DataOutputStream dostr = null;

        bostr = new ByteArrayOutputStream();
        dostr = new DataOutputStream(bostr);

        try
        {
            // Deleting the whole store keeps exactly one record after addRecord. The exception
            // when no store exists yet is ignored.
            RecordStore.deleteRecordStore(RECORD_NAME);
        }
        catch(Exception e)
        {
        }

        RecordStore rstore = null;

        try
        {
            rstore = RecordStore.openRecordStore(RECORD_NAME, true);

            // The version tag that loadState checks before reading the other fields.
            dostr.writeInt(1);
            dostr.writeInt(soundLevel);
            dostr.writeBoolean(competeMode);
            dostr.writeBoolean(gameStarted);
            dostr.writeLong(gamesPlayed);
            dostr.writeLong(handsPlayed);
            dostr.writeLong(handsWon);
            dostr.writeLong(losses);
            dostr.writeLong(totalBet);
            dostr.writeLong(amountWon);
            dostr.writeBoolean(hasSeenTutorial);
            // The char count comes first; writeChars then writes 2 bytes per char, which
            // readString reverses.
            dostr.writeInt(playerName.length());
            dostr.writeChars(playerName);
            dostr.writeInt(screenName.length());
            dostr.writeChars(screenName);
            dostr.writeLong(bankAdWidth);
            dostr.writeLong(bankAdHeight);
            dostr.writeLong(bankAdId);
            dostr.writeLong(bankViewsTotal);
            dostr.writeLong(bankViews);
            dostr.writeBoolean(bankAdLoaded);
            dostr.writeLong(gameAdWidth);
            dostr.writeLong(gameAdHeight);
            dostr.writeLong(gameAdId);
            dostr.writeLong(roundsPlayedTotal);
            dostr.writeLong(roundsPlayed);
            dostr.writeBoolean(gameAdLoaded);
            dostr.writeLong(practiceBalance);
            dostr.writeLong(localBalance);
            dostr.writeLong(onlineBalance);
            dostr.writeLong(betAmount);

            // Flushed so that toByteArray sees every field.
            dostr.flush();

            byte data[] = bostr.toByteArray();

            rstore.addRecord(data, 0, data.length);
            rstore.closeRecordStore();
            dostr.close();
            bostr.close();
            dostr = null;
            bostr = null;
        }
        catch(Exception e)
        {
            e.printStackTrace();

            if(rstore != null)
            {
                try
                {
                    rstore.closeRecordStore();
                }
                catch(Exception e2)
                {
                }
            }
        }
    }

    ///
    // Saves a named record.  Returns true for success.
    ///
    public boolean saveRecord(byte data[], String recordName)
    {
        // Uses the same delete-and-recreate scheme as saveState. The record is the data length as
        // an int followed by the raw bytes, so a 300-byte image becomes a 304-byte record that
        // loadImage reads back.
        ByteArrayOutputStream bostr = null;
        DataOutputStream dostr = null;
        boolean success = false;

        bostr = new ByteArrayOutputStream();
        dostr = new DataOutputStream(bostr);

        try
        {
            RecordStore.deleteRecordStore(recordName);
        }
        catch(Exception e)
        {
        }

        RecordStore rstore = null;

        try
        {
            rstore = RecordStore.openRecordStore(recordName, true);

            dostr.writeInt(data.length);
            dostr.write(data, 0, data.length);
            dostr.flush();

            byte newData[] = bostr.toByteArray();

            rstore.addRecord(newData, 0, newData.length);
            rstore.closeRecordStore();
            dostr.close();
            bostr.close();
            dostr = null;
            bostr = null;
            // Set only after the record is added and the store closed, so any exception leaves
            // false.
            success = true;
        }
        catch(Exception e)
        {
            e.printStackTrace();

            if(rstore != null)
            {
                try
                {
                    rstore.closeRecordStore();
                }
                catch(Exception e2)
                {
                }
            }
        }

        return success;
    }

    ///
    // Loads a named image.
    ///
    public Image loadImage(String name)
    {
        // The store is opened with create set to true, so an unknown name creates an empty store
        // and the method returns null.
        RecordStore rstore = null;
        Image img = null;

        try
        {
            rstore = RecordStore.openRecordStore(name, true);
            RecordEnumeration records = rstore.enumerateRecords(null, null, false);

            while(records.hasNextElement())
            {
                // Each record is decoded in turn and the last one wins; after saveRecord there is
                // only one.
                byte data[] = rstore.getRecord(records.nextRecordId());
                ByteArrayInputStream bistr = new ByteArrayInputStream(data);
                DataInputStream distr = new DataInputStream(bistr);
                int imageLength = distr.readInt();
                byte imageData[] = new byte[imageLength];

                for(int i = 0; i < imageLength; i++)
                {
                    imageData[i] = distr.readByte();
                }
                
                // A decode failure is caught below, and img keeps the image from an earlier record
                // or null.
                img = Image.createImage(imageData, 0, imageData.length);
                distr.close();
                bistr.close();
            }

            rstore.closeRecordStore();
        }
        catch(Exception e)
        {
            e.printStackTrace();

            if(rstore != null)
            {
                try
                {
                    rstore.closeRecordStore();
                }
                catch(Exception e2)
                {
                }
            }
        }
    
        return img;
    }

    /**
     * Set to true in the constructor and read in startApp to choose between the sound prompt and
     * the logo and to force soundLevel to 0.
     */
    public boolean audioEnabled;

}
