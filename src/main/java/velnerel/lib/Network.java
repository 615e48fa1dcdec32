package velnerel.lib;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

// The TCP connection to the game server
public class Network
{
	protected DataInputStream	dis;
	protected DataOutputStream	dos;
	protected boolean			bConnect = false;
	protected byte				cKey = 0;

	Socket	_socket;
	String	strIP;
	int		nPort;

	// null and 0 stand for def's address and port
	public void initComm( String ip, int port )
	{
		strIP = ( ip == null ) ? def.GAMESERVER_IP : ip;
		nPort = ( port == 0 ) ? def.GAMESERVER_PORT : port;
	}

	public void connect() throws Exception
	{
		if( bConnect )
			return;

		_socket = new Socket( strIP, nPort );
		dis = new DataInputStream( _socket.getInputStream() );
		dos = new DataOutputStream( _socket.getOutputStream() );
		bConnect = true;
	}

	public void disconnect()
	{
		bConnect = false;
		try
		{
			if( _socket != null )
				_socket.close();
		}
		catch( Exception e ){}
		_socket = null;
	}

	public String getPhoneNumber()
	{
		return def.PHONE_NUMBER;
	}

	// XOR with the packet's key; the server undoes it with the key byte buffer[1]
	public void EncryptBuffer( byte[] buf, int off, int len )
	{
		for( int i = off ; i < off + len ; i++ )
			buf[i] ^= cKey;
	}

	public void read( byte[] buf, int off, int len ) throws Exception
	{
		dis.readFully( buf, off, len );
	}

	// Unsigned 16 bits, low byte first
	public int getShort( byte[] buf, int off )
	{
		return ( buf[off] & 0xff ) | ( ( buf[off + 1] & 0xff ) << 8 );
	}

	// The server gives no answer to a charge packet
	public void sendServerChargePacket( String kind, int val, String pid )
	{
		try
		{
			connect();

			String strPhone = getPhoneNumber();
			byte[] data = ( kind + "," + pid + "," + val ).getBytes( "euc-kr" );
			byte buffer[] = new byte[data.length + 16];

			buffer[0] = (byte)0x86;		// Charge
			buffer[1] = ++cKey;
			System.arraycopy( strPhone.getBytes(), 0, buffer, 2, strPhone.length() );
			buffer[14] = (byte)(data.length & 0xff);
			buffer[15] = (byte)((data.length >> 8) & 0xff);
			System.arraycopy( data, 0, buffer, 16, data.length );

			EncryptBuffer( buffer, 2, 12 );
			EncryptBuffer( buffer, 16, data.length );

			dos.write( buffer );
			dos.flush();
		}
		catch( Exception e )
		{
			Log.d( "Servertest", "sendServerChargePacket failed: " + e );
		}
	}
}
