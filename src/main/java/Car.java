/**
 * One fighter: its place on the stage (posX, posY the feet line, both in stage pixels), its
 * animation, life, energy gauge and the script rows of its poses and moves.
 */
public final class Car {
	// Life lost to a hit by an object, and how long such a hit stuns.
	public static final int OBJECT_DAMAGE = 10;
	public static final int STUN_FRAMES = 6;

	public int posX;
	public int posY;
	public int life = 100;
	public int energy;
	public int state;
	public AnimationPlayer sprite = new AnimationPlayer();
	// Sequence of each script row: rows 0-18 are poses, rows from 19 on are moves.
	public int[] animations;
	public Car opponent;
	public boolean facingRight = true;
	public int speedX;
	public int speedY;
	public int accelX;
	public int accelY;
	public int spinSpeed;
	public int boostTime;
	public int stunTime;
	public int comboCount;
	public int actionTimer;
	public int stateFlags;
	public int hitState;
	public int objectSlot = -1;
	public int bounced;
	public int foreignObjectNear;
	public boolean controllable;
	public short[] currentMove;
	// The last input masks, newest at [0].
	public int[] motion = new int[4];
	public byte[] baseStats;
	public byte[] bonusStats;
	public byte[][] statRanges;
	public byte[] extraStats;
	public short[][] scriptTable;
	public byte[] scriptData;
	public int upgradeLevel;
	public int roundParam;
	public int playerIndex;

	public final void setState(int s) {
		state = s;
		setAnimation(animations[s]);
	}

	public final void setAnimation(int seq) {
		sprite.setSequence(seq);
	}

	// Drawing also fills the sprite's boxes for the hit tests.
	public final void refresh() {
		sprite.mirrored = facingRight;
		sprite.drawFrame(posX, posY, true);
	}

	/**
	 * -1 when takeOver and this fighter's attack boxes meet obj's rects; 1 when obj's attack boxes
	 * meet this fighter's rects (with hurts it also loses life and is stunned); else 0.
	 */
	public final int checkObjectHit(AnimationPlayer obj, boolean hurts, boolean takeOver) {
		GameCanvas canvas = cMIDlet.instance.canvas;
		if (takeOver && canvas.findCollision(sprite, obj) != -1) {
			return -1;
		}
		if (canvas.findCollision(obj, sprite) == -1) {
			return 0;
		}
		if (hurts) {
			life -= OBJECT_DAMAGE;
			stunTime = STUN_FRAMES;
		}
		return 1;
	}
}
