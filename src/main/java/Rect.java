/**
 * Mutable rectangle with public fields, offering an inclusive containment test, field-wise
 * equality, and an in-place union that grows it to cover another box.
 */
public final class Rect {
    public int x;
    public int y;
    public int width;
    public int height;


    public Rect() {}

    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }


    public String toString() {

        return "(" + this.x + ", " + this.y + ", " + this.width + ", " + this.height + ")";
    }

    public boolean contains(int px, int py) {
        // Both edges are inclusive, so Rect(0,0,10,10) contains (10,10).
        return px >= this.x && px <= this.x + this.width &&
            py >= this.y && py <= this.y + this.height;
    }


    public boolean equals(Object obj) {
        if (obj instanceof Rect) {

            Rect r = (Rect)obj;
            return this.x == r.x && this.y == r.y &&
                this.width == r.width && this.height == r.height;

        } else
            return false;
    }


    /**
     * The union of (0,0,10,10) with (5,5,10,10) gives x 0, y 0, and a width and height of 15 - 0 =
     * 15.
     */
    public void union(int x2, int y2, int w2, int h2) {

        int x1 = Math.min(this.x, x2);
        int y1 = Math.min(this.y, y2);

		int new_width = Math.max(this.x + this.width, x2 + w2) - Math.min(this.x, x2);
		int new_height = Math.max(this.y + this.height, y2 + h2) - Math.min(this.y, y2);

        this.x = x1;
        this.y = y1;
        this.width = new_width;
        this.height = new_height;
    }
}
