/**
 * Moves a cannonball fired by a GameHelper turret. The constructor adds it to the turret's
 * projectiles vector, and each move() call steps it speed pixels along one of eight directions
 * while counting distance. Once distance reaches range * 32, it creates a Bomb at its tile with
 * blastRange and removes itself from its owner's vector.
 */
public final class Projectile {
	private GameHelper owner;

	public int x, y;

	private int speed;
	private int direction;
	private int blastRange;
	private int range;

	private int distance = 0;

	public Projectile(GameHelper turret, int px, int py, int speed, int direction, int range, int blastRange) {
		owner = turret;

		x = px;
		y = py;

		this.direction = direction;
		this.range = range;
		this.blastRange = blastRange;
		this.speed = speed;

		turret.projectiles.addElement(this);
	}

	public final void move() {
		switch (direction) {
		case 0:
			y += speed;
			break;
		case 1:
			y += speed;
			x -= speed;
			break;
		case 2:
			x -= speed;
			break;
		case 3:
			y -= speed;
			x -= speed;
			break;
		case 4:
			y -= speed;
			break;
		case 5:
			y -= speed;
			x += speed;
			break;
		case 6:
			x += speed;
			break;
		case 7:
			y += speed;
			x += speed;
		}
		distance += speed;

		// Land after travelling range tiles
		if (distance >= range * 32) {
			// blastRange is the turret's minRange.
			new Bomb(x / 32, y / 32, blastRange);
			
			owner.projectiles.removeElement(this);
		}
	}
}
