// A plain stand-in for the AcmeGames server, the game's online bank: not the real server.
// It speaks RecordName's wire format over HTTP on localhost and keeps its accounts in a data file.
// Run: java stubs/AcmeGamesServer.java [port, default 8642, 0 for a free one] [accounts file]
// A request is posted to /l, /b or /st with the game's form body. The reply is "0" and one field a
// line on success, or another status and the error text. Ad images are blank PNGs under /ad/.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class AcmeGamesServer
{
    /** The ad ids the stand-in hands out; the game reports the ones it holds. */
    static final long BANK_AD = 1;
    static final long GAME_AD = 1;

    static final class Account
    {
        String name;
        String password;
        long balance;
        long handsWon;
        long amountWon;
    }

    static final class Transfer
    {
        Account account;
        char kind;
        long amount;
    }

    private final Path file;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<Long, Transfer> transfers = new HashMap<>();
    private long nextTransfer = 1;

    AcmeGamesServer(Path file) throws IOException
    {
        this.file = file;
        for (String line : Files.readAllLines(file))
        {
            String[] parts = line.trim().split("\\s+");
            if (parts.length == 3 && !line.startsWith("#"))
            {
                Account account = new Account();
                account.name = parts[0];
                account.password = parts[1];
                account.balance = Long.parseLong(parts[2]);
                accounts.put(account.name.toUpperCase(), account);
            }
        }
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        AcmeGamesServer bank = new AcmeGamesServer(Paths.get(args.length > 1 ? args[1] : "stubs/accounts.txt"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", bank::handle);
        server.start();
        System.out.println("AcmeGames stand-in listening on port " + server.getAddress().getPort());
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        byte[] reply;
        String type = "text/plain; charset=utf-8";
        if (path.startsWith("/ad/"))
        {
            reply = blankPng(form(exchange.getRequestURI().getQuery()));
            type = "image/png";
        }
        else
        {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this)
            {
                reply = answer(path.substring(1), form(body)).getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(reply);
        }
    }

    /** Splits a form body; the game sends its values as they are, unencoded. */
    static Map<String, String> form(String body)
    {
        Map<String, String> values = new HashMap<>();
        for (String pair : (body == null ? "" : body).split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
            {
                values.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return values;
    }

    static String ok(Object... fields)
    {
        StringBuilder reply = new StringBuilder("0\n");
        for (Object field : fields)
        {
            reply.append(field).append('\n');
        }
        return reply.toString();
    }

    static String error(String text)
    {
        return "1\n" + text + "\n";
    }

    String answer(String type, Map<String, String> request) throws IOException
    {
        if (type.equals("l"))
        {
            String name = request.get("sn");
            if (name == null)
            {
                return error("PLEASE LOG-IN WITH YOUR ACMEGAMES SCREEN NAME AND PASSWORD.");
            }
            Account account = accounts.get(name.toUpperCase());
            if (account == null || !account.password.equals(request.get("pw")))
            {
                return error("WRONG SCREEN NAME OR PASSWORD.");
            }
            return ok(account.name, account.name);
        }
        Account account = accounts.get(String.valueOf(request.get("ut")).toUpperCase());
        if (account == null)
        {
            return error("PLEASE LOG-IN FIRST.");
        }
        if (type.equals("st"))
        {
            return stats(account, request);
        }
        if (!type.equals("b"))
        {
            return error("UNKNOWN REQUEST.");
        }
        String action = String.valueOf(request.get("ac"));
        if (action.equals("b"))
        {
            return ok(account.balance);
        }
        if (action.equals("w") || action.equals("d"))
        {
            long amount = number(request.get("am"));
            if (amount <= 0)
            {
                return error("PLEASE ENTER A WHOLE NUMBER OF DOLLARS.");
            }
            if (action.equals("w") && amount > account.balance)
            {
                return error("YOUR ONLINE BALANCE IS TOO LOW FOR THAT WITHDRAWAL.");
            }
            Transfer transfer = new Transfer();
            transfer.account = account;
            transfer.kind = action.charAt(0);
            transfer.amount = amount;
            transfers.put(nextTransfer, transfer);
            return ok(amount, nextTransfer++);
        }
        if (action.equals("c"))
        {
            Transfer transfer = transfers.remove(number(request.get("id")));
            if (transfer == null || transfer.account != account)
            {
                return error("UNKNOWN TRANSFER.");
            }
            if (transfer.kind == 'w' && transfer.amount > account.balance)
            {
                return error("YOUR ONLINE BALANCE IS TOO LOW FOR THAT WITHDRAWAL.");
            }
            account.balance += transfer.kind == 'w' ? -transfer.amount : transfer.amount;
            save();
            return ok(transfer.amount, account.balance, transfer.kind);
        }
        return error("UNKNOWN REQUEST.");
    }

    /**
     * st: hands played, won, lost, amount bet, amount won. ad: bank ad id, -, its views in all, its
     * views, game ad id, its rounds in all, its rounds. x and y: the widths and the heights of the
     * bank ad and the game ad.
     */
    String stats(Account account, Map<String, String> request)
    {
        String[] stats = (request.getOrDefault("st", "") + "|||||").split("\\|", -1);
        String[] ads = (request.getOrDefault("ad", "") + "|||||||").split("\\|", -1);
        String[] widths = (request.getOrDefault("x", "") + "||").split("\\|", -1);
        String[] heights = (request.getOrDefault("y", "") + "||").split("\\|", -1);
        long won = Math.max(0, number(stats[1]));
        account.handsWon += won;
        account.amountWon += Math.max(0, number(stats[4]));
        List<Object> fields = new ArrayList<>();
        if (number(ads[0]) != BANK_AD)
        {
            fields.add("b");
            fields.add(BANK_AD);
            fields.add("ad/" + BANK_AD + ".png?w=" + widths[0] + "&h=" + heights[0]);
        }
        if (number(ads[4]) != GAME_AD)
        {
            fields.add("g");
            fields.add(GAME_AD);
            fields.add("ad/" + GAME_AD + ".png?w=" + widths[1] + "&h=" + heights[1]);
        }
        if (won > 0)
        {
            fields.add("m");
            fields.add("NICE PLAY, " + account.name + "! YOU HAVE WON " + account.handsWon + " HANDS AND $" + account.amountWon + " IN ALL.");
        }
        return ok(fields.toArray());
    }

    static long number(String text)
    {
        try
        {
            return Long.parseLong(String.valueOf(text).trim());
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    /** A white PNG of the size the query asks for, at least 1 by 1. */
    static byte[] blankPng(Map<String, String> size) throws IOException
    {
        int width = (int) Math.max(1, Math.min(1000, number(size.get("w"))));
        int height = (int) Math.max(1, Math.min(1000, number(size.get("h"))));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics graphics = image.getGraphics();
        graphics.setColor(java.awt.Color.WHITE);
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private void save() throws IOException
    {
        List<String> lines = new ArrayList<>();
        lines.add("# screen name, password, online balance");
        for (Account account : accounts.values())
        {
            lines.add(account.name + " " + account.password + " " + account.balance);
        }
        Files.write(file, lines);
    }
}
