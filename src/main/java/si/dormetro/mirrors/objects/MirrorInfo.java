/*
 * Describes one mirror pack: its pack id, sound pitch, sort id, transformation bytes, name and
 * promo flags. Only the facebook flag can change after construction. compareTo orders packs by id,
 * which the pack loader's sort relies on.
 */
package si.dormetro.mirrors.objects;

public class MirrorInfo implements Comparable {
	// Pack ID
	private final int packId;
	// Pitch of sound
	final float pitch;
	// Sort position
	private final int id;
	// Transformation data
	private byte[] transformation;

	private final String name;

	private boolean facebook;

	private boolean tapIt;
	
	@Override
	public int compareTo(Object another) {

		// Comparing with anything other than a MirrorInfo throws ClassCastException.
		return compareById((MirrorInfo)another);
	}

	public MirrorInfo(int packID, float pitch, int id, byte[] transformation, String name, boolean facebook, boolean tapIt) {
		this.packId = packID;
		this.pitch = pitch;
		this.id = id;
		this.transformation = transformation;
		this.name = name;
		this.facebook = facebook;
		this.tapIt = tapIt;
	}

	@Override
	public String toString() {
		return "MirrorInfo [packID=" + packId + ", pitch=" + pitch + ", id=" + id + ", name=" + name + ", facebook=" + facebook + "]";
	}
	
	public int compareById(MirrorInfo another) {
		// Orders by the difference of ids, e.g. 3 against 7 gives -4; ids far apart in opposite
		// signs can overflow int and flip the sign.
		return this.id - another.id;
	}



	public byte[] getTransformation() {
		return transformation;
	}

	public int getPackId() {
		return packId;
	}

	public float getPitch() {
		return pitch;
	}

	public String getName() {
		return name;
	}

	public boolean isFacebook() {
		return facebook;
	}
	
	public void setFacebook(boolean f) {
		facebook = f;
	}
	
	public boolean isTapIt() {
		return tapIt;
	}



}
