/*
 * Advances an entity by one frame. Position moves by the velocity held before this frame's
 * acceleration, and velocity is clamped toward each limit it accelerates to. Empty hooks let
 * subclasses react to landing, ceilings, ground, walls and falls.
 */
package unnamed;

/**
 * A moving entity: applies acceleration, speed limits and collisions with the
 * scenery.
 */
public class Mover extends Entity {

	public Mover(int type, Game bank) {
		super(type, bank);
	}

	public boolean loadState(byte[] bytes) {
		return super.loadState(bytes);
	}

	public void update() {
		animate();

		// Acceleration shows up in position only from the next frame.
		stepX = velX;
		stepY = velY;

		velX += accelX;
		// The clamp applies only in the direction that acceleration pushes.
		if (accelX > 0 && velX > maxVelX) {
			velX = maxVelX;
		}
		if (accelX < 0 && velX < -maxVelX) {
			velX = -maxVelX;
		}

		velY += accelY;
		if (accelY > 0 && velY > maxVelY) {
			velY = maxVelY;
		}
		if (accelY < 0 && velY < -maxVelY) {
			velY = -maxVelY;
		}

		if (landed()) {
			onLanding();
		}

		if (hitCeiling()) {
			onCeiling();
		}

		if (isOnGround()) {
			recover();
		} else if (isGrounded()) {
			recover();
		} else if (isTouchingWall()) {
			onHitWall();
		} else {
			onFall();
		}

		// stepX moves y and stepY moves z.
		y += stepX;
		z += stepY;
	}

	public boolean isGrounded() {
		return false;
	}

	public void onLanding() {
	}

	public void onCeiling() {
	}

	public void recover() {
	}

	public void onFall() {
	}

	public void onHitWall() {
	}

	public boolean canPass(Entity entity) {
		return false;
	}

	public boolean onCollide(Entity entity) {
		return false;
	}
}
