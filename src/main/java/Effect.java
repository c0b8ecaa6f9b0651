public final class Effect {
	public int value;

	public short x;
	public short y;
	public short startY;

	public boolean active = true;

	public Effect(int value, int x, int y) {
		this.value = value;
		this.x = (short) x;
		this.startY = (short) y;
		this.y = startY;
	}

	public final void tick() {
		if (active) {
			y--;

			// y starts at startY and rises a pixel a tick, so the effect ends after 10 ticks.
			if (startY - y >= 10) {
				active = false;
			}
		}
	}
}
