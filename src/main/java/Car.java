/**
 * One fighter: its place on the stage (posX, posY the feet line, both in stage pixels), its
 * animation, life, energy gauge and the script rows of its poses and moves.
 */
public final class Car {
	// Life lost to a hit by an object, and how long a hit stuns.
	public static final int OBJECT_DAMAGE = 10;
	public static final int STUN_FRAMES = 6;
	// The feet line on the floor, the stage's width, and the walk, jump and push-back steps.
	public static final int GROUND = 150;
	public static final int STAGE_WIDTH = 318;
	public static final int WALK = 3;
	public static final int JUMP = -12;
	public static final int PUSH = 10;
	// Poses: walking, standing, hurt, guarding, jumping; the first move row.
	public static final int WALKING = 1, STANDING = 3, HURT = 4, GUARDING = 5, JUMPING = 6, FIRST_MOVE = 19;

	/**
	 * Horizontal position in stage pixels; tick moves it by speedX and keeps it within the stage.
	 */
	public int posX;
	/**
	 * Feet line. It is GROUND when standing and smaller while in the air, since up is negative.
	 */
	public int posY;
	public int life = 100;
	/**
	 * Gauge that startMove pays move costs from and strike fills; strike caps it at 100 and never
	 * takes the opponent's below 0.
	 */
	public int energy;
	/**
	 * Index into animations. From FIRST_MOVE on it is also the script row of the move under way.
	 */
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
	/**
	 * Counts the frames of a move. In think it instead counts frames between attack tries and is
	 * reset when one is made.
	 */
	public int actionTimer;
	/**
	 * Bit 1 marks that the current move has landed; startMove clears it and strike sets it, so a
	 * move hits at most once.
	 */
	public int stateFlags;
	public int hitState;
	/**
	 * Slot of an object linked to the current move, or -1 for none; endMove deletes an object only
	 * when this is set.
	 */
	public int objectSlot = -1;
	public int bounced;
	public int foreignObjectNear;
	/**
	 * When false, tick zeroes speedX and reads neither keys nor think, though stun and a move
	 * under way still run.
	 */
	public boolean controllable;
	public short[] currentMove;
	// The last input masks, newest at [0].
	public int[] motion = new int[4];
	public byte[] baseStats;
	public byte[] bonusStats;
	public byte[][] statRanges;
	public byte[] extraStats;
	/**
	 * Entries [1], [2] and [3] of a row are the byte counts of consecutive parts of that row in
	 * scriptData, [1] being the command; scriptOffset sums them.
	 */
	public short[][] scriptTable;
	public byte[] scriptData;
	public int upgradeLevel;
	public int roundParam;
	/**
	 * 0 takes its input from the keys, any other value from think.
	 */
	public int playerIndex;

	// The fighter's frame: stun, jump and walk, then the move under way, or the keys (players[0])
	// or the computer's choice (players[1]) when controllable.
	public final void tick() {
		// Horizontal speed applies before the stun and move checks, so it moves the fighter on
		// every frame.
		posX += speedX;
		// Keeps posX 16 pixels inside each edge, that is between 16 and 302.
		posX = Math.max(16, Math.min(STAGE_WIDTH - 16, posX));
		// The vertical step runs while in the air or once a jump has set speedY, so a fighter
		// standing still on the floor skips it.
		if (posY < GROUND || speedY != 0) {
			posY += speedY;
			speedY += accelY;
			// Landing snaps to GROUND and clears vertical motion. Only a jump pose turns to
			// standing; other states carry on.
			if (posY >= GROUND) {
				posY = GROUND;
				speedY = 0;
				accelY = 0;
				if (state == JUMPING) {
					setState(STANDING);
				}
			}
		}
		// Stun comes first: it cuts off a move and drops its linked object, stops walking and
		// holds HURT. With STUN_FRAMES 6, the tick that sets HURT counts 6 down to 5, and the
		// sixth tick reaches 0 and stands.
		if (stunTime > 0) {
			if (state != HURT) {
				endMove();
				speedX = 0;
				setState(HURT);
			}
			if (--stunTime == 0) {
				setState(STANDING);
			}
			return;
		}
		// A move plays until its animation ends, striking each frame, and input is ignored
		// meanwhile. The frame test shows finished turning true through drawFrame, so the move
		// ends only when refresh draws.
		if (state >= FIRST_MOVE) {
			actionTimer++;
			strike();
			if (sprite.finished) {
				endMove();
				setState(STANDING);
			}
			return;
		}
		if (!controllable) {
			speedX = 0;
			return;
		}
		// Facing is updated only on the floor, so a jump keeps the side it started with.
		if (posY == GROUND) {
			facingRight = opponent.posX > posX;
		}
		if (playerIndex == 0) {
			readKeys();
		} else {
			think();
		}
	}

	// players[0]: LEFT/RIGHT walk, UP jumps, DOWN guards, FIRE or a digit starts a move.
	public final void readKeys() {
		int held = GameCanvas.keysDown, pressed = GameCanvas.pressedKeys();
		// Direction and soft keys are masked out, so only fire and digit keys enter the command
		// history.
		int input = pressed & ~(GameCanvas.KEY_UP | GameCanvas.KEY_DOWN | GameCanvas.KEY_LEFT | GameCanvas.KEY_RIGHT
				| GameCanvas.KEY_SOFT_LEFT | GameCanvas.KEY_SOFT_RIGHT);
		if (input != 0) {
			System.arraycopy(motion, 0, motion, 1, motion.length - 1);
			// x & -x keeps the lowest set bit, so at most one key per frame is recorded: binary
			// 10100 becomes 100.
			motion[0] = input & -input;
			int row = matchCommand();
			// Moves start only from the floor. If a row matches but energy falls short, the frame
			// goes on to guarding or walking.
			if (row != -1 && posY == GROUND && startMove(row)) {
				return;
			}
		}
		// Holding DOWN guards in place, and the tutorial check runs only on the frame the guard
		// begins.
		if ((held & GameCanvas.KEY_DOWN) != 0 && posY == GROUND) {
			speedX = 0;
			if (state != GUARDING) {
				setState(GUARDING);
				GameCanvas.checkTutorialGoal(0, energy, 1, false, this);
			}
			return;
		}
		// LEFT wins when both directions are held.
		speedX = (held & GameCanvas.KEY_LEFT) != 0 ? -WALK : (held & GameCanvas.KEY_RIGHT) != 0 ? WALK : 0;
		// UP counts only on the frame it is pressed, so holding it does not jump again after
		// landing.
		if ((pressed & GameCanvas.KEY_UP) != 0 && posY == GROUND) {
			speedY = JUMP;
			accelY = 1;
			setState(JUMPING);
		} else if (posY == GROUND) {
			walkOrStand();
		}
	}

	// players[1]: walks up to its opponent and starts a move at intervals set by roundParam, or
	// in training by the training level; none when that is 0.
	public final void think() {
		// Training (mode 5) takes six times the table value for the two pause-menu options; other
		// modes use roundParam.
		int rate = GameCanvas.mode == 5 ? 6 * GameCanvas.trainingTable[GameCanvas.selectedOptions[0]][GameCanvas.selectedOptions[1]] : roundParam;
		int distance = Math.abs(opponent.posX - posX);
		// Walks 2 pixels a frame toward the opponent, stopping within 40 pixels or when rate is 0.
		speedX = rate == 0 || distance < 40 ? 0 : facingRight ? WALK - 1 : 1 - WALK;
		walkOrStand();
		// Tries an attack every max(4, 96 / rate) frames, or max(4, 48 / rate) in hard mode, and
		// only within 60 pixels. For example, rate 6 gives 16 frames, 8 in hard mode, and rate 30
		// gives 4. The timer keeps counting while the fighter is too far, so it attacks as soon as
		// it comes near.
		if (rate == 0 || ++actionTimer < Math.max(4, (GameCanvas.hardMode ? 48 : 96) / rate) || distance > 60) {
			return;
		}
		actionTimer = 0;
		int moves = 0;
		// Counts move rows from FIRST_MOVE up to the first one the gauge cannot pay; rows after
		// that are not offered even if cheaper.
		while (FIRST_MOVE + moves < scriptTable.length && energy >= property(FIRST_MOVE + moves, 2)) {
			moves++;
		}
		if (moves > 0) {
			startMove(GameCanvas.randomBetween(FIRST_MOVE, FIRST_MOVE + moves));
		}
	}

	public final void walkOrStand() {
		// Sets the pose only on a change, so the animation is not set again every frame.
		int pose = speedX != 0 ? WALKING : STANDING;
		if (state != pose) {
			setState(pose);
		}
	}

	// The move row whose command matches the newest inputs, the longest command first; or -1.
	public final int matchCommand() {
		int best = -1, bestLength = 0;
		for (int row = FIRST_MOVE; row < scriptTable.length; row++) {
			int length = scriptTable[row][1];
			// Skips commands no longer than the best so far, so among equal lengths the first row
			// wins. Empty commands, and those longer than the four-entry history, never match.
			if (length <= bestLength || length > motion.length) {
				continue;
			}
			int offset = scriptOffset(row), j = 0;
			// Command bytes are bit numbers stored oldest first and compared against motion from
			// the newest: bytes {4, 5} match when motion[0] is 1 << 5 and motion[1] is 1 << 4.
			while (j < length && motion[j] == 1 << scriptData[offset + length - 1 - j]) {
				j++;
			}
			if (j == length) {
				best = row;
				bestLength = length;
			}
		}
		return best;
	}

	// Where a row's command starts in scriptData; its properties follow the command.
	public final int scriptOffset(int row) {
		int offset = 0;
		// Sums the lengths of every earlier row, so each call walks the table from row 0.
		for (int k = 0; k < row; k++) {
			offset += scriptTable[k][1] + scriptTable[k][2] + scriptTable[k][3];
		}
		return offset;
	}

	// A move's property: 0 action, 1 damage, 2 energy cost, 3 object kind, 4 object sequence.
	public final int property(int row, int index) {
		// Java bytes are signed, so a stored value above 127 reads as negative.
		return scriptData[scriptOffset(row) + scriptTable[row][1] + index];
	}

	// Starts a move that the energy gauge can pay for, with its object if it has one.
	public final boolean startMove(int row) {
		int cost = property(row, 2);
		// On a shortfall nothing changes, and the caller learns of it only through false.
		if (energy < cost) {
			return false;
		}
		// Energy is paid up front: 100 with cost 25 leaves 75.
		energy -= cost;
		speedX = 0;
		// Clearing the landed bit lets the new move hit once.
		stateFlags &= ~1;
		actionTimer = 0;
		currentMove = scriptTable[row];
		setState(row);
		// Objects start 20 pixels ahead of the feet and 30 above them, and fly in the facing
		// direction at 6, 5 or 4 pixels a frame depending on the kind.
		int dir = facingRight ? 1 : -1, x = posX + 20 * dir, y = posY - 30, seq = property(row, 4);
		switch (property(row, 3)) {
			case 1:
				GameCanvas.createShot(this, x, y, 6 * dir, 0, seq, false);
				break;
			case 2:
				GameCanvas.createStraightShot(this, x, y, 5 * dir, 0, seq);
				break;
			case 3:
				GameCanvas.createShotWithHitSequence(this, x, y, 4 * dir, 0, seq, 4);
				break;
			case 4:
				GameCanvas.linkReflectableShot(this, x, y, 4 * dir, 0, seq, 4);
				break;
			case 5:
				GameCanvas.linkObjectAheadOfOpponent(this, 0, 2, seq);
				break;
			case 6:
				GameCanvas.linkObjectAtOpponent(this, 0, 2, seq);
				break;
			case 7:
				GameCanvas.linkObjectOverStage(this, seq);
				break;
			default:
				break;
		}
		// The last flag tells the tutorial check whether the move cost 100 or more.
		GameCanvas.checkTutorialGoal(property(row, 0), energy, 0, cost >= 100, this);
		return true;
	}

	// While the move's attack boxes meet the opponent's rects, it lands once: damage (halved by
	// a guard), stun, push-back, a shake of the view and a sound. The hit moves energy from the
	// one hit to the attacker.
	public final void strike() {
		// There is no hit when the move has already landed, when the current frame has no attack
		// boxes, or when they miss; findCollision tests this fighter's attack boxes against the
		// opponent's rects.
		if ((stateFlags & 1) != 0 || sprite.attackCount == 0
				|| cMIDlet.instance.canvas.findCollision(sprite, opponent.sprite) == -1) {
			return;
		}
		stateFlags |= 1;
		boolean guarded = opponent.state == GUARDING;
		// Here state is the move's row. Integer halving turns 10 into 5 and 5 into 2.
		int damage = property(state, 1);
		if (guarded) {
			damage /= 2;
		}
		opponent.life -= damage;
		// The opponent's energy drops by the same damage and the attacker's rises by it.
		opponent.energy = Math.max(0, opponent.energy - damage);
		energy = Math.min(100, energy + damage);
		if (!guarded) {
			opponent.stunTime = STUN_FRAMES;
		}
		// The push can carry the opponent past the stage limits; the opponent's next tick brings
		// posX back within 16 to 302.
		opponent.posX += facingRight ? PUSH : -PUSH;
		GameCanvas.shakeView(0);
		GameCanvas.queueSound(1, 1, 100, 0);
		GameCanvas.checkTutorialGoal(property(state, 0), energy, guarded ? 1 : 0, property(state, 2) >= 100, this);
	}

	// A linked object goes with the move that made it.
	public final void endMove() {
		if (objectSlot != -1) {
			GameCanvas.deleteLinkedObject(this);
		}
	}

	public final void setState(int s) {
		// animations needs an entry for every state, moves included, since a move's row is used as
		// the state.
		state = s;
		setAnimation(animations[s]);
	}

	public final void setAnimation(int seq) {
		sprite.setSequence(seq);
	}

	// Drawing also fills the sprite's boxes for the hit tests.
	public final void refresh() {
		// mirrored true means facing right: the facing test puts the attack box 22 pixels right of
		// posX then.
		sprite.mirrored = facingRight;
		sprite.drawFrame(posX, posY, true);
	}

	/**
	 * -1 when takeOver and this fighter's attack boxes meet obj's rects; 1 when obj's attack boxes
	 * meet this fighter's rects (with hurts it also loses life and is stunned); else 0.
	 */
	public final int checkObjectHit(AnimationPlayer obj, boolean hurts, boolean takeOver) {
		GameCanvas canvas = cMIDlet.instance.canvas;
		// The take-over test comes first, so when both overlap the fighter takes the object and
		// loses no life.
		if (takeOver && canvas.findCollision(sprite, obj) != -1) {
			return -1;
		}
		if (canvas.findCollision(obj, sprite) == -1) {
			return 0;
		}
		if (hurts) {
			// Life is not clamped here and can fall below 0.
			life -= OBJECT_DAMAGE;
			stunTime = STUN_FRAMES;
		}
		return 1;
	}
}
