// Stand-in for Xaero's Minimap's waypoint.
package xaero.common.minimap.waypoints;

/**
 * Keeps only coordinates, name, initials and colour, whereas Xaero's waypoint also has a type, a
 * disabled flag and more.
 */
public class Waypoint {
    private final int x;
    private final int y;
    private final int z;
    private final int color;
    private String name;
    private String initials;

    public Waypoint(int x, int y, int z, String name, String initials, int color) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.name = name;
        this.initials = initials;
        this.color = color;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInitials() {
        return initials;
    }

    public void setInitials(String initials) {
        this.initials = initials;
    }

    public int getColor() {
        return color;
    }

    @Override
    public String toString() {
        return name + " [" + initials + "] " + x + "," + y + "," + z + " colour " + color;
    }
}
