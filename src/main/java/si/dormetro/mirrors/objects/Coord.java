/*
 * Mutable x, y, z position that is filled in place through set.
 */
package si.dormetro.mirrors.objects;

/**
 * 3D Coordinate data
 */
public final class Coord {
	public float posX, posY, posZ;

	@Override
	public String toString() {
		return "Coord [x=" + posX + ", y=" + posY + ", z=" + posZ + "]";
	}

	public void set(float x, float y, float z) {
		posX = x;
		posY = y;
		posZ = z;
	}
}
