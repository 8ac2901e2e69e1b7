package blackjack;

import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Runs each server request on a fresh Thread over this object's run(), and also keeps the deck and
 * hands. Each submit method sets requestType and requestBody before start(), since run() reads
 * them on the new thread.
 */
public class NetworkThread extends Thread implements CommandListener
{
    public static final int NETWORK_TIMEOUT = 30000;

    /**
     * submitTransfer puts the requestCode char straight into the body, giving "ac=w" or "ac=d",
     * which run() dispatches on.
     */
    public static final char CODE_BALANCE  = 'b';
    public static final char CODE_WITHDRAW = 'w';
    public static final char CODE_DEPOSIT  = 'd';
    public static final char CODE_LOGIN    = 'l';

    public static final int KIND_INIT = 0;
    public static final int KIND_SAVE = 1;
    public static final int KIND_BET  = 2;
    public static final int KIND_END  = 3;

    private Blackjack game;
    private BlackjackCanvas screen;
    public boolean busy = false;
    private Thread worker = null;
    private String requestBody = "";
    private String requestType = "";
    public char requestCode = ' ';

    public Form form;
    public TextField nameField;
    public TextField passwordField;
    /**
     * Cards are ids 0 to 51. Rank is id % 13, with 0 the ace, and suit is id / 13. Each of the
     * three hands holds up to 12 cards; nextCard indexes the next card to deal.
     */
    public int deck[] = new int[52];
    public int hands[][] = new int[3][12];
    public int handSizes[] = new int[3];
    public int nextCard;

    ///
    // Constructor, pass in game; screen is not avilable at construction time.
    ///
    public NetworkThread(Blackjack g) 
    {
        super();
        game = g;
    }

    ///
    // Connects the worker thread with the canvas.
    ///
    public void bindScreen()
    {
        screen = game.screen;
    }

    ///
    // Calls a method in the main canvas to handle user commands.
    ///
    public void commandAction(Command c, Displayable s)
    {
        screen.handleCommand(c.getLabel());
    }

    ///
    // Splits a string on spaces.
    ///
    public String[] splitWords(String s)
    {
        int i = 0;
        int count = 0;
        String s1 = s;

        while((i = s.indexOf(' ')) != -1)
        {
            s = s.substring(i + 1, s.length());
            count++;
        }

        s = s1;
        count++;

        String words[] = new String[count];
        int num = 0;

        while((i = s.indexOf(' ')) != -1)
        {
            words[num] = s.substring(0, i);
            s = s.substring(i + 1, s.length());
            num++;
        }

        words[num] = s;

        return words;
    }

    ///
    // Creates a shuffled deck.
    ///
    public void shuffle()
    {
        // A separate Random seeded from the clock, so two shuffles in the same millisecond give
        // the same order.
        Random rand = new Random(System.currentTimeMillis());
        nextCard = 0;

        for(int i = 0; i < 52; i++)
        {
            // -1 marks a slot that has no card yet.
            deck[i] = -1;
        }

        for(int i = 0; i < 52;)
        {
            // Card i goes into the pos-th slot, counting from 1, among those still empty. Example:
            // for i = 50 two slots are empty and pos is 1 or 2.
            int pos = Math.abs(rand.nextInt()) % (52 - i) + 1;
            int k = 0;
            int j = 0;

            // k walks the deck and j counts the empty slots passed.
            while(true)
            {
                if(deck[k] == -1)
                {
                    j++;
                }

                if(j == pos)
                {
                    deck[k] = i;
                    i++;
                    break;
                }

                k++;
            }
        }
    }

    ///
    // Deals a card for given hand.
    ///
    public void dealCard(int hand)
    {
        // Requires nextCard < 52 and handSizes[hand] < 12; otherwise an
        // ArrayIndexOutOfBoundsException is thrown.
        hands[hand][handSizes[hand]++] = deck[nextCard++];
    }

    ///
    // Checks for a bust.
    ///
    public boolean isBust(int hand)
    {
        if(handValue(hand) > 21)
        {
            return true;
        }
    
        return false;
    }

    ///
    // Checks for blackjack.
    ///
    public boolean isBlackjack(int hand)
    {
        // Only a two-card 21 counts.
        if(handSizes[hand] == 2 && handValue(hand) == 21)
        {
            return true;
        }
    
        return false;
    }

    ///
    // Calculates hand value.
    ///
    public int handValue(int hand)
    {
        int value = 0;
        int aces = 0;

        for(int i = 0; i < handSizes[hand]; i++)
        {
            // Rank 0 is the ace and ranks 9 to 12 count 10. Other ranks count rank + 1, so rank 4
            // is a 5.
            int j = hands[hand][i] % 13;
        
            if(j == 0)
            {
                aces++;
                value++;
            }
            else if(j >= 9)
            {
                value += 10;
            }
            else
            {
                value += j + 1;
            }
        }

        // Aces start at 1, and one is raised to 11 while the total stays within 21. Example: ace
        // and 6 give 7, then 17. Two aces and a 9 give 11, then 21; the second ace stays 1 because
        // the total is already above 11.
        if(aces > 0)
        {
            for(int i = 0; i < aces; i++)
            {
                if(value <= 11)
                {
                    value += 10;
                }
            }
        }

        return value;
    }

    ///
    // Checks for an ace in the given hand.
    ///
    public boolean hasAce(int hand)
    {
        int aces = 0;

        for(int i = 0; i < handSizes[hand]; i++)
        {
            if(hands[hand][i] % 13 == 0)
            {
                aces++;
            }
        }

        return aces > 0;
    }

    ///
    // Returns a card's rank.
    ///
    public int cardRank(int hand, int i)
    {
        return hands[hand][i] % 13;
    }

    ///
    // Returns a card's suit.
    ///
    public int cardSuit(int hand, int i)
    {
        return hands[hand][i] / 13;
    }

    ///
    // Determines whether a card is red or black.
    ///
    public boolean isRed(int hand, int i)
    {
        int suit = cardSuit(hand, i);
    
        if(suit == 1 || suit == 2)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    ///
    // Formats an amount of money for display.
    ///
    public String formatMoney(long val, boolean isCurrent)
    {
        boolean isNegative = val < 0;
        // Example: -1500 with isCurrent false gives "-$1,500". Abbreviations truncate rather than
        // round.
        String s = Long.toString(Math.abs(val));
        int dollarLen = s.length();
        String comma = "";
        int i;

        // Abbreviate large amounts.
        //
        if(s.length() >= 10)
        {
            // Billions: 9,999,999,999 == $9.99B
            //
            s = s.substring(0, 1) + "." + s.substring(1, 3) + "B";
        }
        else if(s.length() >= 9)
        {
            // Millions: 999,999,999 == $999.99M
            //
            s = s.substring(0, 3) + "." + s.substring(3, 5) + "M";
        }
        else if(s.length() >= 8)
        {
            // Millions: 99,999,999 == $99.99M
            //
            s = s.substring(0, 2) + "." + s.substring(2, 4) + "M";
        }
        else if( ! isCurrent)
        {
            // Comma placement.
            //
            for(i = 0; i < (dollarLen - 1) / 3; i++)
            {
                comma = "," + s.substring(dollarLen - (i + 1) * 3, dollarLen - i * 3) + comma;
            }

            // Keeps the leading 1 to 3 digits ahead of the groups: for 12345 that is "12" plus
            // ",345".
            s = s.substring(0, s.length() - (s.length() - 1) / 3 * 3) + comma;
        }

        return (isNegative ? "-" : "") + "$" + s;
    }

    ///
    // Reads a response from a player account request.
    ///
    private void handleAccountResponse(int status, RecordName response)
    {
        if(status == 0)
        {
            // OK.
            //
            if(response.hasNextField())
            {
                // The screen name arrives first, then the player name; either may be absent.
                game.screenName = response.nextField();
            }

            if(response.hasNextField())
            {
                game.playerName = response.nextField();
            }

            // Save name if our request succeeded.
            //
            game.competeMode = true;
            game.hasSeenTutorial = true;
            // After saving, submitState starts a follow-up request on a new thread.
            game.saveState();

            // Synchronize stats and adjustments.
            //
            submitState();
        }
        else
        {
            // Error.
            //
            String msg = response.errorText();

            if(msg.length() == 0)
            {
                msg = screen.labels[screen.errorLabelIndex];
            }

            // On failure both names are cleared and the cleared state is saved.
            game.playerName = "";
            game.screenName = "";
            game.saveState();
            screen.showDialog(BlackjackCanvas.STATE_MESSAGE, msg, false);
        }
    }

    ///
    // Reads the response to a bankroll submission.
    ///
    private void handleBalanceResponse(int status, RecordName response)
    {
        if(status == 0)
        {
            if(response.hasNextNumber())
            {
                // An optional number becomes onlineBalance, then the stats are synced.
                game.onlineBalance = response.nextNumber();
            }

            game.saveState();
            submitState();
        }
        else // Error.
        {
            String msg = response.errorText();

            if(msg.length() == 0)
            {
                msg = screen.labels[screen.errorLabelIndex];
            }

            screen.showDialog(BlackjackCanvas.STATE_MESSAGE, msg, false);
        }
    }

    ///
    // Reads a bank transfer status response.
    ///
    private void handleTransferResponse(int status, RecordName response)
    {
        int amt = 0;
        int id = 0;

        if(status == 0) // OK
        {
            if(response.hasNextNumber())
            {
                amt = response.nextNumber();
            }

            if(response.hasNextNumber())
            {
                id = response.nextNumber();
            }

            // The amount and the id must both be positive. The id goes to submitCollect, which
            // keeps the requestCode set by the transfer.
            if(amt > 0 && id > 0)
            {
                submitCollect(id);
            }
            else
            {
                screen.showDialog(BlackjackCanvas.STATE_MESSAGE, screen.labels[screen.errorLabelIndex], false);
            }
        }
        else // Error.
        {
            String msg = response.errorText();

            if(msg.length() == 0)
            {
                msg = screen.labels[screen.errorLabelIndex];
            }

            screen.showDialog(BlackjackCanvas.STATE_MESSAGE, msg, false);
        }
    }

    ///
    // Reads a bank transaction status response.
    ///
    private void handleCollectResponse(int status, RecordName response)
    {
        int amount = 0;
        int balance = 0;
        char action = ' ';

        if(status == 0) // OK
        {
            if(response.hasNextNumber())
            {
                amount = response.nextNumber();
            }

            if(response.hasNextNumber())
            {
                balance = response.nextNumber();
            }

            if(response.hasNextField())
            {
                // Only the first character of the field is used, lowercased.
                action = response.nextField().toLowerCase().charAt(0);
            }

            if(amount > 0 && (action == CODE_WITHDRAW || action == CODE_DEPOSIT))
            {
                // A withdrawal adds the amount to localBalance and a deposit subtracts it; both take
                // the server balance as onlineBalance.
                if(action == CODE_WITHDRAW)
                {
                    game.onlineBalance = balance;
                    game.localBalance += amount;
                }
                else if(action == CODE_DEPOSIT)
                {
                    game.onlineBalance = balance;
                    game.localBalance -= amount;
                }

                game.saveState();
                // Makes the stats reply report through the bank-balance branch.
                requestCode = CODE_BALANCE;
                submitState();
            }
            else
            {
                // Invalid server response.
                //
                screen.showDialog(BlackjackCanvas.STATE_MESSAGE, screen.labels[screen.errorLabelIndex], false);
            }
        }
        else // Error.
        {
            String msg = response.errorText();

            if(msg.length() == 0)
            {
                msg = screen.labels[screen.errorLabelIndex];
            }

            screen.showDialog(BlackjackCanvas.STATE_MESSAGE, msg, false);
        }
    }

    ///
    // Reads a player stat record response.
    ///
    private void handleStatsResponse(int status, RecordName response)
    {
        // Caps the loop at 20 fields.
        int maxStat = 20;
        String message = "";

        if(status == 0) // OK
        {
            // Zeroed only on success; the loop below writes none of these itself.
            game.gamesPlayed = 0;
            game.handsWon = 0;
            game.losses = 0;
            game.totalBet = 0;
            game.amountWon = 0;
            game.bankViews = 0;
            game.roundsPlayed = 0;

            while(response.hasNextField() && maxStat-- > 0)
            {
                String field = response.nextField();

                // Tag 'm' is followed by a message field. Tags 'b' and 'g' are followed by a
                // number and a field passed to readRecord, with true for 'b'.
                if(field.charAt(0) == 'm' && response.hasNextField())
                {
                    // Server message.
                    //
                    message = response.nextField();
                }
                else if(field.charAt(0) == 'b' ||
                       (field.charAt(0) == 'g' &&
                        response.hasNextNumber() &&
                        response.hasNextField()))
                {
                    // Ads.
                    //
                    int adId = response.nextNumber();

                    if(response.readRecord(response.nextField(), game, field.charAt(0) == 'b'))
                    {
                        if(field.charAt(0) == 'b')
                        {
                            // Bank ad.
                            //
                            game.bankAdId = adId;
                            game.bankAdLoaded = true;
                            game.bankViewsTotal = 0;
                            screen.adImage = null;
                            System.gc();
                        }
                        else
                        {
                            // Game ad.
                            //
                            game.gameAdId = adId;
                            game.gameAdLoaded = true;
                            game.roundsPlayedTotal = 0;
                            screen.gameAdImage = null;
                            System.gc();
                        }
                    }
                }
            }

            game.saveState();
        }

        // Report the outcome of the request that led here.
        //
        if(busy)
        {
            // The reply shown depends on the request that started the chain: withdraw, login, or
            // otherwise bank balances. An onlineBalance under 2000 shows the default label instead of
            // a screen.
            if(requestCode == CODE_WITHDRAW)
            {
                if(message.length() > 0)
                {
                    // Show the message from the server.
                    //
                    screen.showDialog(BlackjackCanvas.STATE_MESSAGE_WITHDRAW, message, false);
                }
                else if(game.onlineBalance < 2000)
                {
                    screen.showDialog(BlackjackCanvas.STATE_MESSAGE_WITHDRAW, screen.labels[screen.lowBankLabelIndex], false);
                }
                else
                {
                    screen.showWithdrawScreen();
                }
            }
            else if(requestCode == CODE_LOGIN)
            {
                // This was a login.
                //
                screen.showDialog(BlackjackCanvas.STATE_MESSAGE, screen.labels[screen.welcomeLabelIndex] +
                                   game.screenName + "." +
                                   (message.length() > 0 ? " \n" + message : ""), false);
            }
            else
            {
                if(message.length() > 0)
                {
                    // Show the message from the server.
                    //
                    screen.showDialog(BlackjackCanvas.STATE_MESSAGE_BANK, message, false);
                }
                else if(game.onlineBalance < 2000)
                {
                    screen.showDialog(BlackjackCanvas.STATE_MESSAGE_BANK, screen.labels[screen.lowBankLabelIndex], false);
                }
                else
                {
                    screen.showBankBalances();
                }
            }
        }
    }

    ///
    // Sends the current request and handles the server response.
    ///
    public void run()
    {
        RecordName response = new RecordName();
        busy = true;
        // Every handler treats status 0 as success.
        int status = response.send(requestType, requestBody);

        if(busy)
        {
            if(status == 0)
            {
                game.handsPlayed = 0;
            }
    
            // Cleared once a reply arrives, whatever its status.
            screen.waitStartTime = 0;

            // Dispatch on the request type.
            //
            if(requestType == "l")
            {
                handleAccountResponse(status, response);
            }
            else if(requestType == "st")
            {
                handleStatsResponse(status, response);
            }
            else if(requestType == "b")
            {
                // The first four chars name the action: "ac=b" from submitBankroll, "ac=w" or
                // "ac=d" from submitTransfer, "ac=c" from submitCollect. A transfer chains:
                // transfer reply, collect, collect reply, submitState, stats reply.
                if(requestBody.substring(0, 4).compareTo("ac=b") == 0)
                {
                    handleBalanceResponse(status, response);
                }
                else if(requestBody.substring(0, 4).compareTo("ac=w") == 0 || requestBody.substring(0, 4).compareTo("ac=d") == 0)
                {
                    handleTransferResponse(status, response);
                }
                else if(requestBody.substring(0, 4).compareTo("ac=c") == 0)
                {
                    handleCollectResponse(status, response);
                }
                else
                {
                    screen.showDialog(BlackjackCanvas.STATE_MESSAGE, screen.labels[screen.errorLabelIndex], false);
                }
            }
            else
            {
                screen.showDialog(BlackjackCanvas.STATE_MESSAGE, screen.labels[screen.errorLabelIndex], false);
            }
        }
    }

    ///
    // Submits a login request.
    ///
    public void login(String name, String pass)
    {
        requestType = "l";
        requestBody = "gm=bj";
        requestCode = CODE_LOGIN;

        // With an empty name only "gm=bj" is sent.
        if(name.length() > 0)
        {
            requestBody += "&sn=" + name + "&pw=" + pass;
        }

        // busy is set before start(). Each call makes a new thread and does not wait for an
        // earlier one.
        busy = true;
        worker = null;
        worker = new Thread(this);
        worker.start();
    }

    ///
    // Submits the bankroll.
    ///
    public void submitBankroll(boolean withdraw)
    {
        requestType = "b";
        requestBody = "ac=b&gm=bj&ut=" + game.playerName + "&lb=" + game.localBalance;
        requestCode = (withdraw ? CODE_WITHDRAW : CODE_BALANCE);
        busy = true;
        worker = null;
        worker = new Thread(this);
        worker.start();
    }

    ///
    // Submits a withdrawal or deposit request.
    ///
    public void submitTransfer(String amount, boolean deposit)
    {
        requestType = "b";
        // true means deposit.
        requestCode = deposit ? CODE_DEPOSIT : CODE_WITHDRAW;
        requestBody = "ac=" + requestCode + "&gm=bj&ut=" + game.playerName + "&am=" + amount;
        busy = true;
        worker = null;
        worker = new Thread(this);
        worker.start();
    }

    ///
    // Submits a collection request.
    ///
    public void submitCollect(long id)
    {
        requestType = "b";
        requestBody = "ac=c&gm=bj&ut=" + game.playerName + "&id=" + id;
        busy = true;
        worker = null;
        worker = new Thread(this);
        worker.start();
    }

    ///
    // Submits game variables.
    ///
    public void submitState()
    {
        // Values are joined with "|", and the doubled "|" leaves an empty second field. Example
        // with bankAdId 50 and the other defaults: "&ad=50||-1|0|0|-1|0".
        String ads     = "&ad=" + game.bankAdId + "|" + "|" + game.bankViewsTotal + "|" + game.bankViews + "|" + game.gameAdId + "|" + game.roundsPlayedTotal + "|" + game.roundsPlayed;
        String stats   = "&st=" + game.gamesPlayed + "|" + game.handsWon + "|" + game.losses + "|" + game.totalBet + "|" + game.amountWon;
        String widths  = "&x=" + game.bankAdWidth + "|" + game.gameAdWidth;
        String heights = "&y=" + game.bankAdHeight + "|" + game.gameAdHeight;

        requestType = "st";
        requestBody = "gm=bj&ut=" + game.playerName + stats + ads + widths + heights;
        busy = true;
        worker = null;
        worker = new Thread(this);
        worker.start();
    }
}
