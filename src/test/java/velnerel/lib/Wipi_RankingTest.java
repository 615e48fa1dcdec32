/*
 * These tests run Wipi_Ranking against a GameServerStub bound to def's address and port. Each test
 * waits for the ranking's communication thread to finish. It then checks two things: the texts the
 * server decoded from the XOR'd packets, in arrival order, and the rank, name and score values the
 * ranking parsed from the reply.
 */
package velnerel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Wipi_RankingTest
{
	static final String	URL = "http://127.0.0.1/Taxi2/taxi2_";
	/**
	 * Every expected URL ends with this suffix, so each request must carry def's phone number.
	 */
	static final String	MIN = "&MIN=" + def.PHONE_NUMBER;

	GameServerStub	server;
	Wipi_Ranking	ranking = new Wipi_Ranking();

	@After
	public void tearDown() throws Exception
	{
		// noServerGivesMinus10 never starts a server, so server can be null here; closing it ends
		// the accept loop and frees the fixed port for the next test.
		if( server != null )
			server.close();
	}

	/**
	 * A new server must be listening before the request starts, because the ranking connects on
	 * its own thread.
	 */
	Wipi_Ranking serve( String answer ) throws Exception
	{
		server = new GameServerStub( answer );
		return ranking;
	}

	void waitForCall() throws Exception
	{
		Thread thread = ranking._commThread;
		// The join is bounded at ten seconds, so a stuck request fails on the state check instead
		// of hanging the run.
		if( thread != null )
			thread.join( 10000 );
		assertEquals( Wipi_Ranking.STATE_END_OF_DATA, ranking.fState );
	}

	// One request, answered by strAnswer; getResult() is the rank of its first line
	void assertRequest( String strAnswer, Runnable call, String strURL, int nResult ) throws Exception
	{
		serve( strAnswer );
		call.run();
		waitForCall();
		// The whole list is compared, so this also proves exactly one packet went out.
		assertEquals( Arrays.asList( URL + strURL + MIN ), server.received );
		assertEquals( nResult, ranking.getResult() );
	}

	@Test
	public void idregSendsKey1() throws Exception
	{
		assertRequest( "7,Alice,1200/", () -> ranking.idreg( "alice", "pw" ), "id.asp?key=1&id=alice&pass=pw", 7 );
	}

	@Test
	public void loginSendsKey2() throws Exception
	{
		assertRequest( "3,Alice,1200/", () -> ranking.login( "alice", "pw" ), "id.asp?key=2&id=alice&pass=pw", 3 );
	}

	@Test
	public void getRankAsksByTypeAndFillsRankListInOrder() throws Exception
	{
		serve( "1,Alice,1200/2, Bob  ,900/3,Carol,750/" ).getRank( "T1", "bob", 0, 950 );
		waitForCall();
		// With 10, the 4-byte reply header and 6 text bytes arrive first and the rest 300 ms
		// later, so the list checked below comes from a reply read in two parts.
		server.nSplit = 10;		// This answer arrives in two pieces
		ranking.getRank( "T1", "bob", 1, 950 );
		waitForCall();
		// The two URLs differ only in key, 0 then 1, taken from getRank's third argument.
		assertEquals( Arrays.asList( URL + "rec.asp?key=0&track=T1&id=bob&rec=950" + MIN,
				URL + "rec.asp?key=1&track=T1&id=bob&rec=950" + MIN ), server.received );
		String[] names = { "Alice", "Bob", "Carol" };
		int[] scores = { 1200, 900, 750 };
		for( int i = 0 ; i < 3 ; i++ )
		{
			assertEquals( i + 1, ranking.RankList[i].nRank );
			assertEquals( names[i], ranking.RankList[i].strName );
			assertEquals( scores[i], ranking.RankList[i].nScore );
		}
		// The answer has three lines, so the fourth entry keeps a null name.
		assertNull( ranking.RankList[3].strName );
	}

	@Test
	public void getRewardSendsGetId() throws Exception
	{
		assertRequest( "5,Alice,300/", () -> ranking.getReward( "alice" ), "reward.asp?key=2&getid=alice", 5 );
	}

	@Test
	public void cashRegSendsChargeBeforeRequest() throws Exception
	{
		serve( "1,Alice,5000/" ).cashReg( "alice", "P100", 5000 );
		waitForCall();
		assertEquals( Arrays.asList( "RECORD,P100,5000", URL + "cash.asp?id=alice&pid=P100&val=5000" + MIN ), server.received );
		assertEquals( 1, ranking.getResult() );
	}

	@Test
	public void noServerGivesMinus10() throws Exception
	{
		ranking.login( "alice", "pw" );
		waitForCall();
		assertEquals( -10, ranking.getResult() );
	}

	@Test
	public void answerRules() throws Exception
	{
		// A rank or score that is no number stays as it was; a line of 10 characters or fewer ends the list
		serve( "x,Alice,abc/1,Bob,90/2,Carol,750/" ).getReward( "alice" );
		waitForCall();
		assertEquals( 0, ranking.RankList[0].nRank );
		assertEquals( "Alice", ranking.RankList[0].strName );
		assertEquals( 0, ranking.RankList[0].nScore );
		// "1,Bob,90" has 8 characters, so the list ends there and Carol's line is never read.
		assertNull( ranking.RankList[1].strName );
		assertNull( ranking.RankList[2].strName );
	}
}
