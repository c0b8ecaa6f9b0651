/**
 * Holds a rectangle as four shorts, narrowing the constructor's int arguments, and isAt tests
 * whether its top-left corner equals a given point.
 */
public final class Box {
    public short left;
    public short top;
    public short width;
    public short height;
    
    public Box(int left, int top, int width, int height)
    {
        this.left = (short)left;
        this.top = (short)top;
        this.width = (short)width;
        this.height = (short)height;
    }
    
    public final boolean isAt (int x, int y)
    {
        return ((left == x) && (top == y));
    }
}
