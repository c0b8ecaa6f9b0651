public final class Effect {
	public int offset;

	public short startValue;
	public short current;
	public short max;

	public boolean active = true;

	public Effect(int offset, int startValue, int ticks) {
		this.offset = offset;
		this.startValue = (short) startValue;
		this.max = (short) ticks;
		this.current = max;
	}

	public final void tick() {
		if (active) {
			current--;

			// current starts at max, so the effect ends after 10 ticks whatever ticks was.
			if (max - current >= 10) {
				active = false;
			}
		}
	}
}
