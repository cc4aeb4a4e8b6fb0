package BelnoZa;

/**
 * Projects race objects and traffic rows from road depth to screen points between roadTop and
 * roadBottom. It uses ratios scaled by 10000 and angle-indexed Trig tables.
 */
class RoadProjector {

    /**
     * Every slot is filled here so update, reset and releaseInactive can read state without null
     * checks.
     */
    public RoadProjector() {
      for (int i = 0; i < maxObjects; i++)
        objects[i] = new RaceState();
    }

    // Frees objects and traffic rows that have moved behind the camera.
    public void releaseInactive() {
      // Object slots are swept only once all of them are in use. Traffic rows are swept on every
      // call.
      if (activeCount == maxObjects) {
        for (int i = 0; i < maxObjects; i++) {
          // A slot is freed once its far depth is more than 200 behind cullDistance, e.g. below
          // -120 with cullDistance 80. activeCount must equal the number of slots with nonzero
          // state.
          if ((objects[i].state != 0) && objects[i].corners[4][2] + 200 < cullDistance) {
            objects[i].reset();
            activeCount--;
          }
        }
      }

      for (int i = 0; i < maxRows; i++) {
        // A nonzero column 0 marks a live row, and column 4 holds its depth.
        if ((rows[i][0] != 0) && rows[i][4] + 200 < cullDistance) {
          rows[i][0] = 0;
          activeRows--;
        }
      }


    }

    public void reset() {
      // Clear Object list
      for (int i = 0; i < maxObjects; i++) {
        objects[i].reset();
      }
      activeCount = 0;

      // Clear Traffic list
      for (int i = 0; i < maxRows; i++)
        for (int j = 0; j < 8; j++)
          rows[i][j] = 0;
      activeRows = 0;
    }

    public void update() {
      // Computed in int. At altitudeScale 5000 the product stays in range while
      // |altitude| <= 429496. Altitude 2000 gives 1000.
      int scaledAltitude = altitude * altitudeScale / 10000;
      int altitudeAngle = 0;
      // An altitude that rounds scaledAltitude to 0 keeps angle 0, as angleFromRatio(0) would give
      // 90.
      if (scaledAltitude > 0) {
        // roadBottom - roadTop must not equal 10, or this division throws.
        altitudeAngle = angleFromRatio(scaledAltitude * 10000L / (roadBottom - roadTop - 10));
      }

      if (altitude >= 0) {
        shipScreenY = roadTop + (roadBottom - roadTop - 10) - ((roadBottom - roadTop - 10) * Trig.sinTable[altitudeAngle] / Trig.cosTable[altitudeAngle]);
      }
      else if (altitude < 0) {
        // Below the road, shipScreenY advances by one per update call instead of being
        // projected.
        shipScreenY++;
      }

      // scaleX acts as a factor in ten-thousandths: lateralOffset 300 at scaleX 5000 gives 150.
      shipOffsetX = lateralOffset * scaleX / 10000;

      // Update objects
      int scaledHeight;

      for (int i = 0; i < maxObjects; i++) {
        // render objects
        if (objects[i].state == 1) {
          // Objects whose near depth is viewRange or more past cullDistance are skipped and keep
          // their previous points. With the defaults, that is depth 380 or more.
          if (objects[i].corners[0][2] - cullDistance < viewRange) {
            // Calculate Angle and position of projected point

            // Use this angle for the left/right line
            int absX = 0;
            // With x 100, viewWidth 200 and scaleX 5000, absX = 200*5000/10000 = 100. The sign is
            // dropped, so x -300 gives the same absX.
            absX = objects[i].corners[0][0] + viewWidth / 2;
            absX = Math.abs(absX) * scaleX / 10000;

            int tmp = Math.abs(targetX - centerX - absX);

            if ((centerX + absX) < targetX) {
              // A negative angle marks a point left of targetX. roadBottom must differ from
              // roadTop here.
              objects[i].leftAngle = 0 - angleFromRatio((long) tmp * 10000 / (roadBottom - roadTop));
            }
            else
            if ((centerX + absX) == targetX) {
              // Set directly, because angleFromRatio would return 90 for a zero offset.
              objects[i].leftAngle = 0;
            }
            else {
              objects[i].leftAngle = angleFromRatio((long) tmp * 10000 / (roadBottom - roadTop));
            }

            absX = objects[i].corners[1][0] + viewWidth / 2;
            absX = Math.abs(absX) * scaleX / 10000;
            tmp = Math.abs(targetX - centerX - absX);

            if ((centerX + absX) < targetX) {
              objects[i].rightAngle = 0 - angleFromRatio((long) tmp * 10000 / (roadBottom - roadTop));
            }
            else
            if ((centerX + absX) == targetX) {
              objects[i].rightAngle = 0;
            }
            else {
              objects[i].rightAngle = angleFromRatio((long) tmp * 10000 / (roadBottom - roadTop));
            }

            // corners[2][1] of 100 at altitudeScale 5000 gives 50 before it is turned into an angle.
            scaledHeight = objects[i].corners[2][1] * altitudeScale / 10000;
            objects[i].heightAngle = angleFromRatio(scaledHeight * 10000L / (roadBottom - roadTop));
            // A zero height keeps angle 0, as angleFromRatio(0) returns 90.
            if (scaledHeight == 0) {
              objects[i].heightAngle = 0;
            }

            // perspective compression for points within the road area
            int Y = roadBottom - roadTop - (objects[i].corners[0][2] - cullDistance) * scaleY / 10000;
            // Compression applies only when 0 < Y < roadBottom - roadTop. With height 200,
            // scaleY 5000 and depth 150 past cullDistance, Y = 125, then 125 -
            // 125*150/300*80/100 = 125 - 49 = 76. At a depth of viewRange, a point loses 80% of Y.
            if (((roadTop + Y) > roadTop) && ((roadTop + Y) < roadBottom)) {
              Y = Y - Y * (objects[i].corners[0][2] - cullDistance) / viewRange * 80 / 100;
            }
            objects[i].points[0][1] = roadTop + Y;
            objects[i].points[1][1] = roadTop + Y;
            // Points 2 and 3 keep the x of points 0 and 1. They are raised by Y times the table
            // ratio at heightAngle.
            objects[i].points[2][1] = roadTop + Y - Y * Trig.sinTable[objects[i].heightAngle] / Trig.cosTable[objects[i].heightAngle];
            objects[i].points[3][1] = roadTop + Y - Y * Trig.sinTable[objects[i].heightAngle] / Trig.cosTable[objects[i].heightAngle];

            // The tables are only indexed with non-negative angles. A negative angle is negated
            // here, and its offset is subtracted from targetX.
            if (objects[i].leftAngle < 0) {
              objects[i].points[0][0] = targetX - (objects[i].points[0][1] - roadTop) * Trig.sinTable[0 - objects[i].leftAngle] / Trig.cosTable[0 - objects[i].leftAngle];
              objects[i].points[2][0] = objects[i].points[0][0];
            }
            else {
              objects[i].points[0][0] = (targetX + (objects[i].points[0][1] - roadTop) * Trig.sinTable[objects[i].leftAngle] / Trig.cosTable[objects[i].leftAngle]);
              objects[i].points[2][0] = objects[i].points[0][0];
            }

            if (objects[i].rightAngle < 0) {
              objects[i].points[1][0] = targetX - (objects[i].points[1][1] - roadTop) * Trig.sinTable[0 - objects[i].rightAngle] / Trig.cosTable[0 - objects[i].rightAngle];
              objects[i].points[3][0] = objects[i].points[1][0];
            }
            else {
              objects[i].points[1][0] = (targetX + (objects[i].points[1][1] - roadTop) * Trig.sinTable[objects[i].rightAngle] / Trig.cosTable[objects[i].rightAngle]);
              objects[i].points[3][0] = objects[i].points[1][0];
            }

            // Uses the same projection as the near edge, but with the far depth in corners[4][2],
            // for points 4 to 7.
            Y = roadBottom - roadTop - (objects[i].corners[4][2] - cullDistance) * scaleY / 10000;
            // perspective compression for points within the road area
            if (((roadTop + Y) > roadTop) && ((roadTop + Y) < roadBottom)) {
              Y = Y - Y * (objects[i].corners[4][2] - cullDistance) / viewRange * 80 / 100;
            }
            objects[i].points[4][1] = roadTop + Y;
            objects[i].points[5][1] = roadTop + Y;
            objects[i].points[6][1] = roadTop + Y - Y * Trig.sinTable[objects[i].heightAngle] / Trig.cosTable[objects[i].heightAngle];
            objects[i].points[7][1] = roadTop + Y - Y * Trig.sinTable[objects[i].heightAngle] / Trig.cosTable[objects[i].heightAngle];

            if (objects[i].leftAngle < 0) {
              objects[i].points[4][0] = targetX - (objects[i].points[4][1] - roadTop) * Trig.sinTable[0 - objects[i].leftAngle] / Trig.cosTable[0 - objects[i].leftAngle];
              objects[i].points[6][0] = objects[i].points[4][0];
            }
            else {
              objects[i].points[4][0] = (targetX + (objects[i].points[4][1] - roadTop) * Trig.sinTable[objects[i].leftAngle] / Trig.cosTable[objects[i].leftAngle]);
              objects[i].points[6][0] = objects[i].points[4][0];
            }

            if (objects[i].rightAngle < 0) {
              objects[i].points[5][0] = targetX - (objects[i].points[5][1] - roadTop) * Trig.sinTable[0 - objects[i].rightAngle] / Trig.cosTable[0 - objects[i].rightAngle];
              objects[i].points[7][0] = objects[i].points[5][0];
            }
            else {
              objects[i].points[5][0] = (targetX + (objects[i].points[5][1] - roadTop) * Trig.sinTable[objects[i].rightAngle] / Trig.cosTable[objects[i].rightAngle]);
              objects[i].points[7][0] = objects[i].points[5][0];
            }

          }
        }
        else
        if (objects[i].state == 2) {
          if (objects[i].corners[0][2] - cullDistance < viewRange) {
            // Calculate Angle and position of projected point

            // Use this angle for the left/right line
            int absX = 0;
            absX = objects[i].corners[0][0] + viewWidth / 2;
            absX = Math.abs(absX) * scaleX / 10000;

            int tmp = Math.abs(targetX - centerX - absX);

            if ((centerX + absX) < targetX) {
              objects[i].leftAngle = 0 - angleFromRatio((long) tmp * 10000 / (roadBottom - roadTop));
            }
            else
            if ((centerX + absX) == targetX) {
              objects[i].leftAngle = 0;
            }
            else {
              objects[i].leftAngle = angleFromRatio((long) tmp * 10000 / (roadBottom - roadTop));
            }

            absX = objects[i].corners[1][0] + viewWidth / 2;
            absX = Math.abs(absX) * scaleX / 10000;
            tmp = Math.abs(targetX - centerX - absX);

            if ((centerX + absX) < targetX) {
              objects[i].rightAngle = 0 - angleFromRatio((long) tmp * 10000 / (roadBottom - roadTop));
            }
            else
            if ((centerX + absX) == targetX) {
              objects[i].rightAngle = 0;
            }
            else {
              objects[i].rightAngle = angleFromRatio((long) tmp * 10000 / (roadBottom - roadTop));
            }

            // perspective compression for points within the road area
            int Y = roadBottom - roadTop - (objects[i].corners[0][2] - cullDistance) * scaleY / 10000;
            if (((roadTop + Y) > roadTop) && ((roadTop + Y) < roadBottom)) {
              Y = Y - Y * (objects[i].corners[0][2] - cullDistance) / viewRange * 80 / 100;
            }
            objects[i].points[0][1] = roadTop + Y;
            objects[i].points[1][1] = roadTop + Y;

            if (objects[i].leftAngle < 0) {
              objects[i].points[0][0] = targetX - (objects[i].points[0][1] - roadTop) * Trig.sinTable[0 - objects[i].leftAngle] / Trig.cosTable[0 - objects[i].leftAngle];
            }
            else {
              objects[i].points[0][0] = (targetX + (objects[i].points[0][1] - roadTop) * Trig.sinTable[objects[i].leftAngle] / Trig.cosTable[objects[i].leftAngle]);
            }

            if (objects[i].rightAngle < 0) {
              objects[i].points[1][0] = targetX - (objects[i].points[1][1] - roadTop) * Trig.sinTable[0 - objects[i].rightAngle] / Trig.cosTable[0 - objects[i].rightAngle];
            }
            else {
              objects[i].points[1][0] = (targetX + (objects[i].points[1][1] - roadTop) * Trig.sinTable[objects[i].rightAngle] / Trig.cosTable[objects[i].rightAngle]);
            }

            Y = roadBottom - roadTop - (objects[i].corners[4][2] - cullDistance) * scaleY / 10000;
            // perspective compression for points within the road area
            if (((roadTop + Y) > roadTop) && ((roadTop + Y) < roadBottom)) {
              Y = Y - Y * (objects[i].corners[4][2] - cullDistance) / viewRange * 80 / 100;
            }
            objects[i].points[4][1] = roadTop + Y;
            objects[i].points[5][1] = roadTop + Y;

            if (objects[i].leftAngle < 0) {
              objects[i].points[4][0] = targetX - (objects[i].points[4][1] - roadTop) * Trig.sinTable[0 - objects[i].leftAngle] / Trig.cosTable[0 - objects[i].leftAngle];
            }
            else {
              objects[i].points[4][0] = (targetX + (objects[i].points[4][1] - roadTop) * Trig.sinTable[objects[i].leftAngle] / Trig.cosTable[objects[i].leftAngle]);
            }

            if (objects[i].rightAngle < 0) {
              objects[i].points[5][0] = targetX - (objects[i].points[5][1] - roadTop) * Trig.sinTable[0 - objects[i].rightAngle] / Trig.cosTable[0 - objects[i].rightAngle];
            }
            else {
              objects[i].points[5][0] = (targetX + (objects[i].points[5][1] - roadTop) * Trig.sinTable[objects[i].rightAngle] / Trig.cosTable[objects[i].rightAngle]);
            }
          }
        }
      }

      // Update traffic rows
      for (int i = 0; i < maxRows; i++) {
        // render traffic rows
        if (rows[i][0] != 0) {
          if (rows[i][4] - cullDistance < viewRange) {

            for (int j = 0; j < 7; j++) {
            }

            // Calculate Angle and position of projected point
            int[] absPosition = computeEndpoints(rows[i][2], rows[i][3], rows[i][4]);
            rows[i][5] = absPosition[0]; // projected x
            rows[i][6] = absPosition[1]; // projected y

          }
        }
      }

    }

    // Projects a point onto the screen; returns {x, y}.
    public int[] computeEndpoints(int x, int height, int distance) {
      int altitudeAngle = 0;
      int tmp2 = 0;
      int angle = 0;
      int scaledAltitude = 0;

      int absX = 0;

      absX = x + viewWidth / 2;
      absX = Math.abs(absX) * scaleX / 10000;

      int tmp = Math.abs(targetX - centerX - absX);

      if ((centerX + absX) < targetX) {
        angle = 0 - angleFromRatio((long) tmp * 10000 / (roadBottom - roadTop));
      }
      else
      if ((centerX + absX) == targetX) {
        angle = 0;
      }
      else {
        angle = angleFromRatio((long) tmp * 10000 / (roadBottom - roadTop));
      }

      scaledAltitude = height * altitudeScale / 10000;
      altitudeAngle = angleFromRatio(scaledAltitude * 10000L / (roadBottom - roadTop));
      // angleFromRatio(0) returns 90, not 0, so a zero scaledAltitude is forced back to angle 0.
      if (scaledAltitude == 0) {
        altitudeAngle = 0;
      }

      int Y = roadBottom - roadTop - (distance - cullDistance) * scaleY / 10000;
      // Unlike object points, traffic points get no perspective compression.
      int YY = roadTop + Y - Y * Trig.sinTable[altitudeAngle] / Trig.cosTable[altitudeAngle];


      if (angle < 0) {
        tmp2 = targetX - (YY - roadTop) * Trig.sinTable[0 - angle] / Trig.cosTable[0 - angle];
      }
      else {
        tmp2 = (targetX + (YY - roadTop) * Trig.sinTable[angle] / Trig.cosTable[angle]);
      }

      int[] result = new int[2];

      result[0] = tmp2;
      result[1] = YY;

      return result;
    }

    // Always returns 0.
    public int unusedLerp(int a, int b, int fraction) {
      return 0;
    }

    // Gets angle of a line
    public int angleBetween(long x1, long y1, long x2, long y2) {
      int j=90; // if x1==x2
      int angle=0;

      // for no division by zero problem
      if (x2-x1!=0) {
        // The slope is scaled by 10000 to match the tanTable comparison. Its sign is dropped, and
        // the quadrant comes from the comparisons below.
        long m =((y2-y1)*10000/(x2-x1)); // Gradient of the line

        m = Math.abs(m);

        // Find the shallowest angle
        for (int i = 0; i < Trig.tanTable.length; i++) {
          if (m < Trig.tanTable[i]) {
            j = i;
            break;
          }
        }
      }
      else {
        j = 90;
      }

      // With j 30: x2<=x1, y2>=y1 gives 120; x2<=x1, y2<=y1 gives 60; x2>=x1, y2<=y1 gives 300;
      // otherwise 240. Ties on an axis take the first matching branch.
      if ( (x2<=x1) && (y2>=y1) ) {angle= 90+j;}
      else if ( (x2<=x1) && (y2<=y1) ) {angle= 270-j+180;}
      else if ( (x2>=x1) && (y2<=y1) ) {angle= 270+j;}
      else {angle= 90-j+180;}

      angle = angle%360;
      if (angle<0) angle=360+angle;
      return angle;
    }

    /**
     * Returns the index of the first tanTable entry above tmp, or 90 when tmp is 0 or no entry is
     * larger. Callers scale their ratio by 10000 before calling.
     */
    public int angleFromRatio (long tmp) {
      int j = 90; /* if tmp == 0 */
      int angle = 0;

      if(tmp !=0) {
        for(int i = 0; i < Trig.tanTable.length; i++) {
          if(tmp < Trig.tanTable[i]) {
            j=i; break;
          }
        }
      }
      else {
        j = 90;
      }
      angle = j;

      angle = angle % 360;
      if (angle < 0) angle = 360 + angle;
      return angle;
    }
    int sceneOffset = 0;

    int roadTop = 0;
    int roadBottom = 0;
    int roadWidth = 0;
    int roadHeight = 0;
    int vanishingY = 0;
    int forAngle = 0;
    int centerX = 0;

    int viewRange = 300;      // only points closer than this (after cullDistance) are projected

    int viewWidth = 200;
    int targetX = 0;
    int trackLeft = 0;
    int trackRight = 0;
    int scaleX = 0;
    int scaleY = 0;
    int angleIndex = 0;
    int altitudeScale = 5000;
    int lateralOffset = 0;
    int altitude = 0;

    int cullDistance = 80;
    int shipScreenY = 0;
    int shipOffsetX = 0;

    int horizonDistance = 20;
    int gap = 40;

    int lateralShift = 0;
    int tick = 0;
    int frame = 0;
    int pitch = 0;

    int maxObjects = 10;
    int activeCount = 0;
    /**
     * Sized when the field is initialised, so changing maxObjects later does not resize it.
     * maxObjects must stay declared above this line.
     */
    RaceState[] objects = new RaceState[maxObjects];  // list of objects on screen

    int maxRows = 10;
    int activeRows = 0;
    /**
     * Sized from maxRows in the same way. Each row holds 8 ints.
     */
    int[][] rows = new int[maxRows][8];  // list of traffic on screen
}
