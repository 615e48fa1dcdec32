// A plain stand-in for the game server that Wipi_Ranking talks to, for the tests; not the real server.
// It answers each URL request with the text a test gives it and keeps what it received.
package velnerel.lib;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameServerStub extends Thread
{
	public final List<String>	received = new CopyOnWriteArrayList<String>();
	ServerSocket				_server;
	String						strAnswer;
	public volatile int			nSplit = 0;		// When not 0, the answer goes out in two pieces, split after this many bytes

	public GameServerStub( String answer ) throws IOException
	{
		strAnswer = answer;
		_server = new ServerSocket( def.GAMESERVER_PORT, 50, InetAddress.getByName( def.GAMESERVER_IP ) );
		setDaemon( true );
		start();
	}

	public void run()
	{
		while( !_server.isClosed() )
		{
			try( Socket socket = _server.accept() )
			{
				DataInputStream in = new DataInputStream( socket.getInputStream() );
				OutputStream out = socket.getOutputStream();
				byte[] head = new byte[16];

				// Packets in getURL's layout, until the client closes
				while( true )
				{
					in.readFully( head );
					int nLen = ( head[14] & 0xff ) | ( ( head[15] & 0xff ) << 8 );
					byte[] data = new byte[nLen];
					in.readFully( data );

					// Undo Network.EncryptBuffer with the packet's key
					for( int i = 0 ; i < nLen ; i++ )
						data[i] ^= head[1];
					received.add( new String( data, "euc-kr" ) );

					// Only a URL request is answered
					if( head[0] != (byte)0x85 )
						continue;

					byte[] text = strAnswer.getBytes( "euc-kr" );
					byte[] reply = new byte[text.length + 4];
					reply[0] = 0x01;
					reply[1] = head[1];
					reply[2] = (byte)(text.length & 0xff);
					reply[3] = (byte)((text.length >> 8) & 0xff);
					System.arraycopy( text, 0, reply, 4, text.length );
					if( nSplit > 0 )
					{
						out.write( reply, 0, nSplit );
						out.flush();
						Thread.sleep( 300 );
					}
					out.write( reply, nSplit, reply.length - nSplit );
					out.flush();
				}
			}
			catch( IOException | InterruptedException e ){}
		}
	}

	public void close() throws IOException
	{
		_server.close();
	}
}
