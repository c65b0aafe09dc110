/*
 * Sets up two fighters on players 0 and 1, with animation bank 0 of ANIM.pak, identity animations
 * and empty script rows. It then calls the collision, object, camera, animation and fighter
 * methods directly and checks the numbers they give. Each test starts with cleared object slots
 * and ends with the camera and loadedPak restored, and boxes are written straight into
 * AnimationPlayer's arrays to set up overlaps.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// The rules under the fight, called directly with the game loop stopped: box overlap, objects
// against fighters, the camera, frame timing, jumps, facing and hits.
public class RulesTest extends Paused {
	Car a, b;
	int cameraX, cameraY;

	@Before
	public void twoFighters() {
		cameraX = GameCanvas.cameraX;
		cameraY = GameCanvas.cameraY;
		// An off-screen 176 by 220 image to draw into while the loop is stopped.
		GameCanvas.graphics = Image.createImage(176, 220).getGraphics();
		GameCanvas.pakName = "/ANIM.pak";
		GameCanvas.loadPak();
		a = fighter(0);
		b = fighter(1);
		a.opponent = b;
		b.opponent = a;
		canvas.clearObjects();
	}

	@After
	public void restore() {
		GameCanvas.cameraX = cameraX;
		GameCanvas.cameraY = cameraY;
		GameCanvas.loadedPak = null;
	}

	Car fighter(int p) {
		Car car = GameCanvas.players[p];
		AnimationData data = new AnimationData();
		data.loadFromBank("/ANIM.pak", 0);
		car.sprite.anim = data;
		// Every row has an empty command and zero lengths, so scriptOffset is 0 for all rows and
		// property reads from the start of scriptData.
		car.scriptTable = new short[24][];
		car.animations = new int[24];
		for (int k = 0; k < 24; k++) {
			car.scriptTable[k] = new short[]{(short) k, 0, 0, 0};
			car.animations[k] = k;
		}
		car.posY = Car.GROUND;
		car.life = 100;
		car.stunTime = car.speedX = car.speedY = 0;
		car.setState(Car.STANDING);
		return car;
	}

	/**
	 * A box is a centre and half sizes.
	 */
	static void box(short[] x, short[] y, short[] w, short[] h, int i, int cx, int cy, int hw, int hh) {
		x[i] = (short) cx;
		y[i] = (short) cy;
		w[i] = (short) hw;
		h[i] = (short) hh;
	}

	static void attackBox(AnimationPlayer p, int cx, int cy, int hw, int hh, int type) {
		box(p.attackX, p.attackY, p.attackW, p.attackH, p.attackCount, cx, cy, hw, hh);
		p.attackType[p.attackCount++] = (short) type;
	}

	static void rect(AnimationPlayer p, int cx, int cy, int hw, int hh) {
		box(p.rectX, p.rectY, p.rectW, p.rectH, p.rectCount++, cx, cy, hw, hh);
	}

	@Test
	public void boxesOverlapStrictlyAndTheFirstAttackBoxGivesTheType() {
		AnimationPlayer attack = new AnimationPlayer(), target = new AnimationPlayer();
		assertEquals(-1, canvas.findCollision(attack, target));
		attackBox(attack, 10, 0, 8, 8, 33);
		rect(target, 30, 0, 12, 8);
		// 20 apart with half widths 8 and 12: touching only
		assertEquals(-1, canvas.findCollision(attack, target));
		attackBox(attack, 11, 0, 8, 8, 2);
		attackBox(attack, 12, 0, 8, 8, 3);
		// The type-33 box misses. The boxes at 11 and 12 are 19 and 18 from 30, under 8 + 12 = 20,
		// and the first of them that overlaps gives type 2.
		assertEquals(2, canvas.findCollision(attack, target));
		// the order matters: attack boxes of the first against rects of the second
		assertEquals(-1, canvas.findCollision(target, attack));
	}

	// An object of b's in slot 0, at the same place as a, with an attack box of its own.
	int object(int kind, int speed) {
		int slot = GameCanvas.spawnObject(b, a.posX, 100, speed, 0, 2, 4, kind);
		AnimationPlayer o = GameCanvas.objectSprites[slot];
		// The object's boxes become one attack box and one rect on a, and a's attack boxes are
		// cleared, so only the object can hit.
		o.attackCount = o.rectCount = 0;
		attackBox(o, a.posX, 100, 8, 8, 1);
		rect(o, a.posX, 100, 8, 8);
		a.sprite.attackCount = a.sprite.rectCount = 0;
		rect(a.sprite, a.posX, 100, 12, 20);
		return slot;
	}

	@Test
	public void aReflectableObjectBouncesOnceWhileFarThenBreaks() {
		GameCanvas.distance = 100;
		int slot = object(0x40, 5);
		canvas.updateObjectsFor(a);
		// At distance 100 the first contact reverses the speed and sets 0x80 with bit 4 still set;
		// the second contact removes the object.
		assertEquals(-5, GameCanvas.objectSpeedX[slot]);
		assertEquals(1, b.hitState);
		assertEquals(0x40 | 0x80 | 4, GameCanvas.objectFlags[slot]);
		canvas.updateObjectsFor(a);
		assertEquals(0, GameCanvas.objectFlags[slot]);
		assertEquals(2, b.hitState);
		// near, it breaks at once
		GameCanvas.distance = 74;
		slot = object(0x40, 5);
		canvas.updateObjectsFor(a);
		assertEquals(0, GameCanvas.objectFlags[slot]);
		GameCanvas.distance = 100;
	}

	@Test
	public void anAttackTakesAnObjectOverAndSendsItBackFaster() {
		int slot = object(3, 5);
		attackBox(a.sprite, a.posX, 100, 10, 10, 1);
		canvas.updateObjectsFor(a);
		// Taken over, speed 5 becomes -7, reversed and 2 faster; Car.checkObjectHit returns -1
		// before any damage, so life stays 100.
		assertEquals(-7, GameCanvas.objectSpeedX[slot]);
		assertSame(a, GameCanvas.objectOwners[slot]);
		assertEquals(1, a.bounced);
		assertEquals(100, a.life);
	}

	@Test
	public void bonusHitsStopAtTheFirstObjectAndAHighOneTurnsFirst() {
		int first = object(3, 2), second = object(3, 2);
		attackBox(a.sprite, a.posX, 100, 10, 10, 1);
		// Only one hit counts: the first object gets flags 3 without bit 4 and stops, and the
		// second keeps 7.
		assertEquals(1, canvas.countHitsOn(a.sprite));
		assertEquals(3, GameCanvas.objectFlags[first]);
		assertEquals(7, GameCanvas.objectFlags[second]);
		assertEquals(0, GameCanvas.objectSpeedX[first]);
		canvas.clearObjects();
		// level with the attack and still on sequence 0: it turns to sequence 1 and stays
		int slot = object(3, 0);
		GameCanvas.objectSprites[slot].setSequence(0);
		GameCanvas.objectSprites[slot].rectCount = 1;
		attackBox(a.sprite, a.posX, 100, 10, 10, 1);
		assertEquals(0, canvas.checkObjectContact(a.sprite));
		assertEquals(1, GameCanvas.objectSprites[slot].sequenceIndex);
		assertEquals(4, GameCanvas.objectHitSequence[slot]);
		assertEquals(1, canvas.checkObjectContact(a.sprite));
		assertEquals(3, GameCanvas.objectFlags[slot]);
		assertEquals(4, GameCanvas.objectSprites[slot].sequenceIndex);
	}

	@Test
	public void cameraFollowsTwoPixelsAFrameAndStaysOnTheStage() {
		GameCanvas.shakeEndMillis = 0;
		GameCanvas.cameraX = 50;
		a.posX = 0;
		b.posX = 10;
		canvas.drawTrack();
		// 0 is the left limit. The right limit, 142, equals STAGE_WIDTH 318 less 176, the width of
		// the test image.
		assertEquals(0, GameCanvas.cameraX);
		a.posX = b.posX = 318;
		canvas.drawTrack();
		assertEquals(142, GameCanvas.cameraX);
		GameCanvas.cameraX = 50;
		a.posX = 60;
		b.posX = 100;
		canvas.drawTrack();
		// From 50 the camera moves at most 2 per frame, so it reaches 48.
		assertEquals(48, GameCanvas.cameraX);
	}

	@Test
	public void framesLastJustOverHalfTheirDurationAndTheLastOneHolds() {
		AnimationPlayer p = a.sprite;
		p.setSequence(19);
		int first = p.frameIndex;
		p.drawFrame(100, 150, true);
		// Counting draws, the first frame advances on draw 2 and the second on draw 5; the last
		// frame sets finished on draw 7 and stays shown.
		assertEquals(first, p.frameIndex);
		p.drawFrame(100, 150, true);
		assertEquals(first + 1, p.frameIndex);
		for (int k = 0; k < 3; k++) {
			p.drawFrame(100, 150, true);
		}
		assertEquals(first + 2, p.frameIndex);
		p.drawFrame(100, 150, true);
		assertFalse(p.finished);
		p.drawFrame(100, 150, true);
		assertTrue(p.finished);
		assertEquals(first + 2, p.frameIndex);
		// duration 0 holds the frame
		p.setSequence(3);
		for (int k = 0; k < 10; k++) {
			p.drawFrame(100, 150, true);
		}
		assertFalse(p.finished);
	}

	@Test
	public void facingFlipsTheAttackBoxToTheOtherSide() {
		a.sprite.setSequence(19);
		a.sprite.seekFrame(1);
		a.sprite.mirrored = true;
		a.sprite.drawFrame(100, 150, true);
		// Mirrored, which refresh sets when facing right, puts the attack box 22 pixels right of x
		// at 122; unmirrored puts it 22 left at 78. The rect stays centred on 100 either way.
		assertEquals(122, a.sprite.attackX[0]);
		assertEquals(100, a.sprite.rectX[0]);
		a.sprite.seekFrame(1);
		a.sprite.mirrored = false;
		a.sprite.drawFrame(100, 150, true);
		assertEquals(78, a.sprite.attackX[0]);
		assertEquals(100, a.sprite.rectX[0]);
	}

	@Test
	public void aJumpRisesAndLandsOnTheFloor() {
		a.controllable = true;
		a.playerIndex = 0;
		a.posX = 100;
		b.posX = 200;
		// previousKeys 0 makes UP count as pressed for one tick. After that UP counts as held, so
		// there is no second jump.
		GameCanvas.keysDown = GameCanvas.KEY_UP;
		GameCanvas.previousKeys = 0;
		a.tick();
		GameCanvas.previousKeys = GameCanvas.KEY_UP;
		assertEquals(Car.JUMPING, a.state);
		int top = Car.GROUND;
		// The first tick only sets speedY to -12, so k == 0 lets the loop start on the floor. With
		// accelY 1 the rise is 12 + 11 + ... + 1 = 78 pixels, up to y 72, and the fighter lands 25
		// ticks later.
		for (int k = 0; k < 40 && (k == 0 || a.posY < Car.GROUND); k++) {
			a.tick();
			top = Math.min(top, a.posY);
		}
		assertTrue(top < Car.GROUND - 50);
		assertEquals(Car.GROUND, a.posY);
		assertEquals(Car.STANDING, a.state);
		GameCanvas.resetKeys();
	}

	@Test
	public void aMoveLandsOnceAndAGuardHalvesIt() {
		a.scriptData = new byte[]{4, 1, 10, 0, 0, 0};
		// Row 19 reads command byte 4 from scriptData, then action 1, damage 10, cost 0 and no
		// object.
		a.scriptTable[19] = new short[]{19, 1, 5, 0};
		a.energy = 0;
		a.posX = 100;
		b.posX = 125;
		a.facingRight = true;
		b.setState(Car.GUARDING);
		assertTrue(a.startMove(19));
		a.sprite.seekFrame(1);
		a.refresh();
		b.refresh();
		a.strike();
		// The landed bit blocks the second strike, so damage 10, halved by the guard, is taken
		// once. That leaves b's life at 95 and a's energy at 5, with no stun, and pushes b 10
		// pixels to 135.
		a.strike();
		assertEquals(95, b.life);
		assertEquals(0, b.stunTime);
		assertEquals(5, a.energy);
		assertEquals(135, b.posX);
	}
}
