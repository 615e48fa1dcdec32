package velnerel.lib;

// One line of a ranking, as Wipi_Ranking.put fills it
public class _ranker
{
	public int		nRank;
	public String	strName;
	public int		nScore;
}
