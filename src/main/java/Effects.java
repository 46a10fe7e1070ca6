/**
 * Set up by menu command 27 and stepped once per loading frame. Nothing draws it, and no menu
 * uses command 27, so it holds no state.
 */
public final class Effects
{
    public void setup(int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, int a9, int a10, int a11, int a12, int a13, int a14, int a15, int a19, int a20, int a21, int a22, int a23, int a24, int a25, int a26, int a27, int a28, int a29, int a30, int a31, int a32)
    {
    }

    public void update()
    {
    }
}
