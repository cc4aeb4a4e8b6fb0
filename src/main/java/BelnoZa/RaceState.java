package BelnoZa;

class RaceState {
	byte state = 0;
	byte type = 0;
	int[][] corners = new int[8][3];
	int[][] points = new int[8][2];
	int score = 0;
	int leftAngle = 0;
	int rightAngle = 0;
	int heightAngle = 0;

	public RaceState() {
		for (int i = 0; i < 8; i++) {
			corners[i][0] = 0;
			corners[i][1] = 0;
			corners[i][2] = 0;
			points[i][0] = 0;
			points[i][1] = 0;
		}
	}

	/**
	 * Clears per-race fields only; score and type are not touched here, so they keep their values
	 * across reset.
	 */
	public void reset() {
		state = 0;
		for (int i = 0; i < 8; i++) {
			corners[i][0] = 0;
			corners[i][1] = 0;
			corners[i][2] = 0;
			points[i][0] = 0;
			points[i][1] = 0;
		}
		leftAngle = 0;
		rightAngle = 0;
		heightAngle = 0;
	}
}
