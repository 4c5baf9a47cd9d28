public final class ShapeGrid
{

    public int width;
    public int height;
    public int mat[][][];

    ShapeGrid(SokobanCanvas sokobancanvas, int i, int cells[][][])
    {
        width = cells[0].length;
        height = cells.length;
        mat = new int[height][width][3];
        for(int j = 0; j < height; j++)
        {
            for(int k = 0; k < width; k++)
            {
                for(int l = 0; l < 3; l++)
                    mat[j][k][l] = cells[j][k][l];

            }

        }

    }
}
