/*
 * Runs one request at a time against a game server and reads back a ranking list from its reply.
 * Each public request method builds a query URL into strLink and calls doNetwork. doNetwork clears
 * RankList and starts a thread on run(). run connects, writes the URL as an encrypted packet, then
 * polls the input until one of three things happens: a reply with command 0x01 and the current key
 * is parsed, an error occurs, or 30 seconds pass. Callers poll fState for STATE_END_OF_DATA and
 * then read RankList or getResult.
 */
package velnerel.lib;

import android.util.Log;

public class Wipi_Ranking extends Network implements Runnable
{
	public static final int STATE_ERROR = -1;

	public static final int STATE_CONNECTING = 1;
	public static final int STATE_WAIT_FOR_DATA = 2;
	public static final int STATE_TRANSFER_DATA = 3;
	public static final int STATE_END_OF_DATA = 4;

	public final int	RANK_KEY = 231;
	public String	strServer = "http://203.0.113.10/Taxi2/taxi2_";
	String 			strLink;
	
	/**
	 * Eleven slots filled in order by parse from index 0, with nReadRank as the next index. On a
	 * connect, send or read failure, run stores -10 in RankList[0].nRank, which getResult returns.
	 */
	public _ranker	RankList[] = new _ranker[11];
    public int      nReadRank = 0;	
    int             nLastCommand;
	
	public Thread 	_commThread  	= null;
	long			tNoop;
	byte[]			_rcvHeader 		= new byte[4];

	public int		fState;

	////////////////////////////////////////////////////////////////////////////////
	// Constructor

	public Wipi_Ranking()
	{
		int i;
		
		for( i = 0 ; i < 11 ; i++ )
			RankList[i] = new _ranker();

		initComm(null, 0);

		// Replaces the field's default address with the one from def.GAMESERVER_IP.
		strServer = "http://" + def.GAMESERVER_IP + "/Taxi2/taxi2_";
		Log.d("Servertest", "strServer = " + strServer);
		fState          = STATE_CONNECTING;
 	}
	
    public void disconnect()
    {
		super.disconnect();

        nReadRank = 0;
    }

    public int getResult()
    {
        return( RankList[0].nRank);
    }
	
    public void cashReg( String strID, String pid, int val )
    {
        strLink = strServer + "cash.asp" + "?id=" + strID + "&pid=" + pid + "&val=" + val;
        // The charge packet is sent on the calling thread before the cash.asp request thread is
        // started.
        sendServerChargePacket( "RECORD", val, pid );

        doNetwork();
    }
	
    public void idreg( String strID, String pass )
    {
        strLink = strServer + "id.asp" + "?key=1&id=" + strID + "&pass=" + pass;

        doNetwork();
    }

    public void login( String strID, String pass )
    {
        strLink = strServer + "id.asp" + "?key=2&id=" + strID + "&pass=" + pass;

        doNetwork();
    }

    public void getRank( String track, String id, int type, int record )
    {
        // A type of 0 sends key=0, and any other type sends key=1.
        if( type == 0 )
        	strLink = strServer + "rec.asp" + "?key=0&track=" + track +	"&id=" + id +	"&rec=" + record;
        else
        	strLink = strServer + "rec.asp" + "?key=1&track=" + track +	"&id=" + id +	"&rec=" + record;

        doNetwork();
    }

    public void getReward( String id )
    {
        strLink = strServer + "reward.asp" + "?key=2&getid=" + id;

        doNetwork();
    }

	
    ////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////

    public  void getURL( String strURL ) throws Exception
    {
		String strFullURL = strURL;
		String strPhone = getPhoneNumber();

		// Adds the phone number as the MIN parameter, using '?' when the URL has no query yet and
		// '&' otherwise.
		if( strFullURL.indexOf('?') == -1)
			strFullURL += "?MIN=";
		else
			strFullURL += "&MIN=";
		strFullURL += strPhone;

		int nQuery = strURL.indexOf('?');
		// Logs only the part before '?', so the query values are kept out of the log.
		Log.d("Servertest", "getURL strFullURL = " + (nQuery == -1 ? strURL : strURL.substring(0, nQuery)));
		byte[] korBuffer = strFullURL.getBytes("euc-kr");
        int nLenURL = korBuffer.length;

        // Packet layout: byte 0 is command 0x85, byte 1 is the incremented key, bytes 2 to 13 hold
        // the phone number, and bytes 14 and 15 hold the URL length low byte first. For example, a
        // length of 300 gives 0x2C then 0x01. The URL follows from byte 16.
        byte buffer[] = new byte[nLenURL + 16];

        buffer[0] = (byte)0x85;
        buffer[1] = ++cKey;

        // The phone number must fit the 12-byte field; a longer one would run into the length
        // bytes.
        System.arraycopy( strPhone.getBytes(), 0, buffer, 2, strPhone.length() );

        buffer[14] = (byte)(nLenURL & 0xff);
        buffer[15] = (byte)((nLenURL >> 8) & 0xff);

        System.arraycopy(korBuffer, 0, buffer, 16, nLenURL);

        // Encrypt
        EncryptBuffer(buffer, 2, 12);
        // Only the phone field and the URL are encrypted; the command, key and length bytes go out
        // in clear.
        EncryptBuffer(buffer, 16, nLenURL);

		dos.write(buffer);
        dos.flush();

        fState = STATE_WAIT_FOR_DATA;
    }

    public void put( _ranker rank, String strData )
    {
 		int		i, n;
		String	strItem;

        // Fields are split at ',' or, once no comma remains, at the closing '/'. Only the first
        // three are stored; a field that fails to parse leaves its old value. For example,
        // "3,AB,1200,x,y,z/" gives rank 3, name "AB" and score 1200.
        for( i = 0 ; i < 6 ; i++ )
        {
            n = strData.indexOf( "," );
            if( n == -1 )
                n = strData.indexOf( "/" );
            if( n == -1 )
                break;

			strItem = strData.substring( 0, n );
            try
            {
                switch(i)
                {
                case 0:
                    rank.nRank = Integer.parseInt( strItem );
                    break;
                case 1:			
                    rank.strName = strItem.trim();
                    break;
                case 2:
                    rank.nScore = Integer.parseInt( strItem );
                    break;
                }
            }
            catch( Exception e ){}

            strData = strData.substring( n + 1 );
        	
        }
    }

    public void parse( int nLen ) throws Exception
    {
        byte[] szData = new byte[nLen];

        int		nD;
        String 	strRank, strList;
        			
        read( szData, 0, nLen );
		
		strList = new String (szData, 0, nLen, "euc-kr");

		strList = strList.trim();

		Log.d("Servertest", "parse nLen =" + nLen + "strList = " + strList);

        while( strList.length() > 0 )
        {
            // Each entry ends with '/'. The loop stops when no '/' is left (nD is 0) or when the
            // next entry, slash included, is ten characters or fewer.
            nD = strList.indexOf( "/" ) + 1;
            if( nD <= 10 )
                break;

            strRank = strList.substring( 0, nD );

            put( RankList[nReadRank], strRank );

            strList = strList.substring( nD );

            nReadRank++;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////

    public void doNetwork()
    {
        int i;

        // Each request starts from a fresh list, so values from an earlier reply are not read as
        // the new result.
        fState          = STATE_CONNECTING;

        for( i = 0 ; i < 11 ; i++ )
            RankList[i] = new _ranker();

        _commThread = new Thread(this);
        _commThread.start();
    }

    // Server Communication Thread
    public void run()
    {
        try
        {
            connect();
            getURL(strLink);
        }
        catch(Exception e)
        {
            // Clearing bConnect skips the receive loop, and the thread goes straight to
            // disconnect.
            fState = STATE_END_OF_DATA;
            bConnect = false;
            RankList[0].nRank = -10;
        }

        // The 30-second deadline is set once and is not extended when data arrives.
        tNoop = System.currentTimeMillis() + 30000L;
        while( bConnect )
        {
            // Timeout
            if( tNoop < System.currentTimeMillis() )
            {
                fState = STATE_END_OF_DATA;
                bConnect = false;
                Log.d("Servertest", "bConnect=false");
            }

            // Receive Data
			Log.d("Servertest", "Read data.");
            try
            {
                synchronized( dis )
                {
                    // Reads only when bytes are waiting; otherwise the thread yields and loops
                    // again.
                    if( dis.available() > 0 )
                    {
                        _Read();
                    }
                    else
                    {
                        Thread.yield();
                    }
                }
				Log.d("Servertest", "Read data done.");
            }
            catch (Exception e) 
            {
				Log.d("Servertest", "Error Read data.");
                RankList[0].nRank = -10;
                fState = STATE_END_OF_DATA;
                bConnect = false;
            }

        }

        disconnect();

        // Thread Termination
        _commThread = null;
    }

    public int _Read() throws Exception
    {
        int wLength = 0;

        // First, Receive Header( 4 bytes : CMD + KEY + LENGTH )
        read(_rcvHeader, 0, 1);

        // A 0x7E byte is a single-byte message and is consumed without a key or length.
        int cCmd = _rcvHeader[0];

        // Command 0x7E comes without key and length
        if( cCmd != 0x7E )
        {
            read(_rcvHeader, 1, 3);

            int cArrivedKey = _rcvHeader[1];
            wLength = getShort(_rcvHeader, 2);
			
            nLastCommand = cCmd;

            switch(cCmd)
            {
            case 0x01:
                // A reply whose key differs from the last one sent is dropped, and the loop keeps
                // waiting until timeout.
                if(cArrivedKey == cKey)
                    AckReqURL(wLength);
                break;
            }
        }

        return cCmd;
    }

	public void AckReqURL( int wLength )
    {
        // Parse failure and success both end the session with STATE_END_OF_DATA, so callers tell
        // them apart only by the data in RankList.
        try{parse(wLength);}catch(Exception e){fState = STATE_END_OF_DATA; bConnect = false; return;}

        // Success
        fState = STATE_END_OF_DATA;
        bConnect = false;
    }
}
