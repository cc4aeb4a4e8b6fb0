package BelnoZa;

class RaceState {
	byte state = 0;
	byte type = 0;
	int[][] slots = new int[8][3];
	int[][] counts = new int[8][2];
	int score = 0;
	int forAngle = 0;
	int timer = 0;
	int bonus = 0;

	public RaceState() {
		for (int i = 0; i < 8; i++) {
			slots[i][0] = 0;
			slots[i][1] = 0;
			slots[i][2] = 0;
			counts[i][0] = 0;
			counts[i][1] = 0;
		}
	}

	/**
	 * Clears per-race fields only; score and type are not touched here, so they keep their values
	 * across reset.
	 */
	public void reset() {
		state = 0;
		for (int i = 0; i < 8; i++) {
			slots[i][0] = 0;
			slots[i][1] = 0;
			slots[i][2] = 0;
			counts[i][0] = 0;
			counts[i][1] = 0;
		}
		forAngle = 0;
		timer = 0;
		bonus = 0;
	}
}
