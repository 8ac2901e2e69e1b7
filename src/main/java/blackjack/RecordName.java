package blackjack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One request to the AcmeGames server and its reply. The server's address is the MIDlet attribute
 * AcmeGames-Server. A request is posted to that address followed by its type, with the body as its
 * content. The reply is the status on its first line, then one field a line on success, or the
 * error text on an error status.
 */
public class RecordName
{
    public static final String SERVER_PROPERTY = "AcmeGames-Server";

    private String fields[] = new String[0];
    private int fieldIndex = 0;
    private String error = "";

    ///
    // Sends a request and reads the whole reply.  Returns its status, 0 for success.
    ///
    public int send(String type, String body)
    {
        try
        {
            String reply = new String(fetch(Blackjack.instance.getAppProperty(SERVER_PROPERTY) + type, body), "UTF-8");
            int end = reply.indexOf('\n');
            String rest = end == -1 ? "" : reply.substring(end + 1);
            int status = Integer.parseInt((end == -1 ? reply : reply.substring(0, end)).trim());

            if(status == 0)
            {
                splitLines(rest);
            }
            else
            {
                error = rest.trim();
            }

            return status;
        }
        catch(Exception e)
        {
            // No reply: a non-zero status with no error text.
            return -1;
        }
    }

    ///
    // Keeps each non-empty line as a field.
    ///
    private void splitLines(String text)
    {
        Vector lines = new Vector();

        while(text.length() > 0)
        {
            int i = text.indexOf('\n');
            String line = (i == -1 ? text : text.substring(0, i)).trim();
            text = i == -1 ? "" : text.substring(i + 1);

            if(line.length() > 0)
            {
                lines.addElement(line);
            }
        }

        fields = new String[lines.size()];
        lines.copyInto(fields);
    }

    ///
    // Posts the body, or gets the address when the body is null.  Returns the reply's bytes.
    ///
    private byte[] fetch(String url, String body) throws IOException
    {
        HttpConnection conn = (HttpConnection)Connector.open(url);

        try
        {
            if(body != null)
            {
                conn.setRequestMethod(HttpConnection.POST);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream ostr = conn.openOutputStream();
                ostr.write(body.getBytes("UTF-8"));
                ostr.close();
            }

            if(conn.getResponseCode() != HttpConnection.HTTP_OK)
            {
                throw new IOException("HTTP " + conn.getResponseCode());
            }

            InputStream istr = conn.openInputStream();
            ByteArrayOutputStream bostr = new ByteArrayOutputStream();
            byte buffer[] = new byte[1024];
            int n;

            while((n = istr.read(buffer)) > 0)
            {
                bostr.write(buffer, 0, n);
            }

            istr.close();

            return bostr.toByteArray();
        }
        finally
        {
            conn.close();
        }
    }

    ///
    // Returns the server's text for an error status.
    ///
    public String errorText()
    {
        return error;
    }

    ///
    // Says whether a field is left.
    ///
    public boolean hasNextField()
    {
        return fieldIndex < fields.length;
    }

    ///
    // Returns the next field, or "" after the last.
    ///
    public String nextField()
    {
        return hasNextField() ? fields[fieldIndex++] : "";
    }

    ///
    // Says whether the next field is a whole number.
    ///
    public boolean hasNextNumber()
    {
        try
        {
            Integer.parseInt(fields[fieldIndex]);
            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }

    ///
    // Reads the next field as a whole number; 0 when it is not one.
    ///
    public int nextNumber()
    {
        try
        {
            return Integer.parseInt(nextField());
        }
        catch(NumberFormatException e)
        {
            return 0;
        }
    }

    ///
    // Fetches the ad image at the server address in field and stores it as the bank's or the
    // game's ad.  Returns true for success.
    ///
    public boolean readRecord(String field, Blackjack game, boolean bank)
    {
        try
        {
            return game.saveRecord(fetch(game.getAppProperty(SERVER_PROPERTY) + field, null), bank ? "BankAd" : "GameAd");
        }
        catch(Exception e)
        {
            return false;
        }
    }
}
