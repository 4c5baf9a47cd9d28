/**
 * Holds best time and score as public fields; the constructor ignores its argument.
 */
public final class Stats
{
    public int bestSeconds;
    public int bestScore;
    public int bestMinutes;
    
    public Stats(SokobanCanvas game)
    {
    }
}
