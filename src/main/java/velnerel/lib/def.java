/*
 * Holds the server address, port and phone number shared by Network and these tests.
 */
package velnerel.lib;

// The game's settings
public class def
{
	public static final String	GAMESERVER_IP	= "127.0.0.1";
	public static final int		GAMESERVER_PORT	= 18085;
	public static final String	PHONE_NUMBER	= "01012345678";
}
