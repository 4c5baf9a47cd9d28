public final class ShapeGrid
{

    public int width;
    public int height;
    public int cells[][][];

    /**
     * Copies the first three values of each cell; every row must be at least as wide as row 0.
     */
    ShapeGrid(SokobanCanvas game, int levelNum, int cells[][][])
    {
        width = cells[0].length;
        height = cells.length;
        this.cells = new int[height][width][3];
        for(int j = 0; j < height; j++)
        {
            for(int k = 0; k < width; k++)
            {
                for(int l = 0; l < 3; l++)
                    this.cells[j][k][l] = cells[j][k][l];

            }

        }

    }
}
