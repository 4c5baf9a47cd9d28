public final class Stats
{
    public int limit;
    public int count;
    public int total;
    
    public Stats(SokobanCanvas game)
    {
    }
}
