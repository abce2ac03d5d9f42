import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * CANVAS THAT STEERS THE actors RELATIVE TO player AND DRAWS THEM THROUGH graphics.
 */
class GameCanvas extends Canvas implements Runnable {

	FrameState player;
	FrameState[] actors;
	long score = 0;

	int screenHeight;
	int screenWidth;

	boolean running = true;
	byte phase = 0;

	int frame = 0;

	Image altSprites[];
	Image sprites[];
	Image spriteImages[];
	Random random;

	final int lanes;
	final int bulletLimit;

	/**
	 * ADDED TO X WHILE ACTORS ARE DRAWN. Y IS NEVER SHIFTED.
	 */
	int scrollX;

	private static String[] levelNames = {
			"PROLOGUE",
			"ALPHA",
			"BRAVO",
			"CHARLIE",
			"DELTA",
			"ECHO",
			"FOXTROT",
			"X-RAY",
			"YANKEE",
			"ZULU"
	};

	/**
	 * renderBoard AND drawGauges DRAW THROUGH THIS FIELD, SO IT MUST BE SET BEFORE EITHER ONE
	 * RUNS.
	 */
	Graphics graphics;

	// PICKS A NEW HEADING FOR THE ACTOR, STEERING TOWARD THE PLAYER WHEN SEVERAL WAYS ARE OPEN
	public void chooseHeading(int i) {

		int count;
		int[] dirs;
		int z, v, s, pathInt;
		dirs = new int[4];
		count = 0;
		v = actors[i].valH;
		s = 0;

		// COLLECT THE OPEN DIRECTIONS
		for (z = 0; z < 4; z++) {
			// CHECKS ALL FOUR HEADINGS, STARTING ONE CLOCKWISE FROM valH. FOR valH = 1 THE ORDER
			// IS 2, 3, 4, 1.
			pathInt = ((v + z) % 4) + 1;
			if (isWalkable(pathInt, actors[i].valE, actors[i].valQ, 1) == 0) {
				dirs[count] = pathInt;
				count++;
			}
		}

		if (count <= 1) { // ONE OPTION

			// MODE 2 TRIES EVERY HEADING BUT valH AND THEN FALLS BACK TO valH. WITH ONE OPENING
			// THE RESULT IS THAT OPENING, AND WITH NONE THE HEADING STAYS valH.
			actors[i].valH = pickDirection(actors[i].valE, actors[i].valQ, actors[i].valH, 2);

		} else if (count == 2) { // TWO OPTIONS: COIN FLIP

			actors[i].valH = pickDirection(actors[i].valE, actors[i].valQ, actors[i].valH, 3 + randomInt(2));

		} else if (count >= 3) { // THREE OR FOUR OPTIONS: HEAD TOWARD THE PLAYER

			// countN IS THE Y POSITION AND regR IS THE X POSITION, AS moveUnit SHOWS.
			if (actors[i].countN == player.countN) { // SAME ROW

				if (actors[i].regR < player.regR) { // ON THE LEFT
					actors[i].valH = 2;
				} else {
					actors[i].valH = 4; // ON THE RIGHT
				}

				if (isWalkable(actors[i].valH, actors[i].valE, actors[i].valQ, 1) == 1) {
					// IF THIS PICKS MODE 0, ITS RANDOM LOOP ENDS BECAUSE THIS BRANCH ONLY RUNS
					// WITH count >= 3 OPEN WAYS.
					actors[i].valH = pickDirection(actors[i].valE, actors[i].valQ, actors[i].valH, randomInt(5));
				}

			} else if (actors[i].regR == player.regR) { // SAME COL

				if (actors[i].countN < player.countN) { // ON TOP
					actors[i].valH = 3;
				} else {
					actors[i].valH = 1; // ON THE BOTTOM
				}

				if (isWalkable(actors[i].valH, actors[i].valE, actors[i].valQ, 1) == 1) {
					actors[i].valH = pickDirection(actors[i].valE, actors[i].valQ, actors[i].valH, randomInt(5));
				}

			} else {

				if (actors[i].countN < player.countN) // ABOVE
				{

					if (actors[i].valH == 1) { // HEADING UP

						if (actors[i].regR < player.regR) { // LEFT
							actors[i].valH = pickDirection(actors[i].valE, actors[i].valQ, actors[i].valH, 1);
						} else { // RIGHT
							actors[i].valH = pickDirection(actors[i].valE, actors[i].valQ, actors[i].valH, 2);
						}

					} else if (actors[i].valH == 2) { // HEADING RIGHT

						if (actors[i].regR == player.regR) {
							actors[i].valH = pickDirection(actors[i].valE, actors[i].valQ, actors[i].valH, 1);
						} else if (actors[i].regR < player.regR) { // LEFT
							actors[i].valH = pickDirection(actors[i].valE, actors[i].valQ, actors[i].valH, 3);
						} else { // RIGHT
							actors[i].valH = pickDirection(actors[i].valE, actors[i].valQ, actors[i].valH, 1);
						}

					} else if (actors[i].valH == 3) { // HEADING DOWN

						if (actors[i].regR == player.regR) {
							actors[i].valH = pickDirection(actors[i].valE, actors[i].valQ, actors[i].valH, 3);
						} else if (actors[i].regR < player.regR) { // LEFT
							actors[i].valH = pickDirection(actors[i].valE, actors[i].valQ, actors[i].valH, 4);
						} else { // RIGHT
							actors[i].valH = pickDirection(actors[i].valE, actors[i].valQ, actors[i].valH, 3);
						}

					} else if (actors[i].valH == 4) { // HEADING LEFT

						if (actors[i].regR == player.regR) {
							actors[i].valH = pickDirection(actors[i].valE, actors[i].valQ, actors[i].valH, 2);
						} else if (actors[i].regR < player.regR) { // LEFT
							actors[i].valH = pickDirection(actors[i].valE, actors[i].valQ, actors[i].valH, 2);
						} else { // RIGHT
							actors[i].valH = pickDirection(actors[i].valE, actors[i].valQ, actors[i].valH, 4);
						}

					}

				} else { // BELOW

					if (actors[i].valH == 1) { // HEADING UP

						if (actors[i].regR == player.regR) {
							actors[i].valH = pickDirection(actors[i].valE, actors[i].valQ, actors[i].valH, 3);
						} else if (actors[i].regR < player.regR) { // LEFT
							actors[i].valH = pickDirection(actors[i].valE, actors[i].valQ, actors[i].valH, 3);
						} else { // RIGHT
							actors[i].valH = pickDirection(actors[i].valE, actors[i].valQ, actors[i].valH, 4);
						}

					} else if (actors[i].valH == 2) { // HEADING RIGHT

						if (actors[i].regR == player.regR) {
							actors[i].valH = pickDirection(actors[i].valE, actors[i].valQ, actors[i].valH, 2);
						} else if (actors[i].regR < player.regR) { // LEFT
							actors[i].valH = pickDirection(actors[i].valE, actors[i].valQ, actors[i].valH, 4);
						} else { // RIGHT
							actors[i].valH = pickDirection(actors[i].valE, actors[i].valQ, actors[i].valH, 2);
						}

					} else if (actors[i].valH == 3) { // HEADING DOWN

						if (actors[i].regR == player.regR) {
							actors[i].valH = pickDirection(actors[i].valE, actors[i].valQ, actors[i].valH, 1);
						} else if (actors[i].regR < player.regR) { // LEFT
							actors[i].valH = pickDirection(actors[i].valE, actors[i].valQ, actors[i].valH, 2);
						} else { // RIGHT
							actors[i].valH = pickDirection(actors[i].valE, actors[i].valQ, actors[i].valH, 1);
						}

					} else if (actors[i].valH == 4) { // HEADING LEFT

						if (actors[i].regR == player.regR) {
							actors[i].valH = pickDirection(actors[i].valE, actors[i].valQ, actors[i].valH, 1);
						} else if (actors[i].regR < player.regR) { // LEFT
							actors[i].valH = pickDirection(actors[i].valE, actors[i].valQ, actors[i].valH, 1);
						} else { // RIGHT
							actors[i].valH = pickDirection(actors[i].valE, actors[i].valQ, actors[i].valH, 3);
						}

					}

				}

			}

		}

		// A POSITIVE DISTANCE STARTS THE lenA 10 STATE WITH countB AT ZERO. OTHERWISE TYPES 38, 22
		// AND 25 ARE NUDGED BY A STEP THAT DEPENDS ON THE TYPE, AND ALL OTHER TYPES STAY WHERE
		// THEY ARE.
		actors[i].valP = pathDistance(actors[i].valH, actors[i].valE, actors[i].valQ);
		if (actors[i].valP > 0) {
			actors[i].lenA = 10;
			actors[i].countB = 0; // START OFF AT ZERO
		} else {
			if (actors[i].flagByte == 38) {
				moveUnit(i, 4);
			} else if (actors[i].flagByte == 22) {
				moveUnit(i, 2);
			} else if (actors[i].flagByte == 25) {
				moveUnit(i, 4);
			}
		}

	}

	/**
	 * MOVES ACTOR u BY z ALONG valH. UP AND LEFT SUBTRACT. A valH OUTSIDE 1..4 LEAVES THE ACTOR IN
	 * PLACE.
	 */
	public void moveUnit(int u, int z) {
		if (actors[u].valH == 1) {
			actors[u].countN -= z;
		} else if (actors[u].valH == 2) {
			actors[u].regR += z;
		} else if (actors[u].valH == 3) {
			actors[u].countN += z;
		} else if (actors[u].valH == 4) {
			actors[u].regR -= z;
		}
	}

	// RETURNS AN OPEN HEADING (1 UP, 2 RIGHT, 3 DOWN, 4 LEFT) BY THE GIVEN SEARCH MODE
	public int pickDirection(int r, int c, int h, int t) {

		int n;
		n = 0;

		if (t == 0) { // RANDOM OPEN DIRECTION
			// LOOPS UNTIL A RANDOM PICK IS OPEN, SO THE CALLER MUST KNOW AT LEAST ONE DIRECTION IS
			// OPEN OR THIS NEVER RETURNS.
			do {
				n = randomInt(4) + 1;
			} while (isWalkable(n, r, c, 1) != 0);
			return n;
		} else if (t == 1) { // CLOCKWISE PREFERENCE

			n = h;
			int i;
			for (i = 0; i < 3; i++) {
				// SKIPS h ITSELF: FOR h = 1 THIS TRIES 2, 3, 4. IF ALL OF THEM ARE BLOCKED, h IS
				// RETURNED EVEN IF IT IS BLOCKED TOO.
				n = ((h + i) % 4) + 1;
				if (isWalkable(n, r, c, 1) == 0) {
					return n;
				}
			}
			return h;

		} else if (t == 2) { // COUNTER-CLOCKWISE PREFERENCE

			n = h;
			int i;
			for (i = 1; i < 4; i++) {
				// ALSO SKIPS h: FOR h = 1 THIS TRIES 4, 3, 2. h + 3 - i NEVER DROPS BELOW h, SO %
				// NEVER GETS A NEGATIVE VALUE.
				n = ((h + 3 - i) % 4) + 1;
				if (isWalkable(n, r, c, 1) == 0) {
					return n;
				}
			}
			return h;

		} else if (t == 3) { // KEEP HEADING, THEN CLOCKWISE

			n = h;
			int i;
			for (i = 0; i < 4; i++) {
				// i = 0 WRAPS BACK TO h ITSELF, THEN THE SEARCH TURNS CLOCKWISE. FOR h = 1 THE
				// ORDER IS 1, 2, 3, 4.
				n = ((h + (3 + i)) % 4) + 1;
				if (isWalkable(n, r, c, 1) == 0) {
					return n;
				}
			}
			return h;

		} else if (t == 4) { // KEEP HEADING, THEN COUNTER-CLOCKWISE

			n = h;
			int i;
			for (i = 0; i < 4; i++) {
				// i = 0 GIVES h, THEN EACH STEP TURNS ONE MORE COUNTER-CLOCKWISE. FOR h = 1 THE
				// ORDER IS 1, 4, 3, 2.
				n = (((h + (3 - i)) % 4) + 1);
				if (isWalkable(n, r, c, 1) == 0) {
					return n;
				}
			}
			return h;

		}

		// ONLY REACHED FOR A MODE OUTSIDE 0..4, AND THEN THIS RETURNS 0, WHICH IS NOT A HEADING.
		return n;
	}

	/**
	 * DRAWS THE ACTORS IN TWO PASSES, SHIFTED BY scrollX ON X ONLY. EACH ACTOR IS CLIPPED TO ITS
	 * OWN 16X16 CELL.
	 */
	public void renderBoard() {

		int i;

		graphics.translate(scrollX, 0);
		// THE FIRST PASS DRAWS ONLY TYPE 26, SO THOSE ACTORS SIT UNDER ALL OTHERS. THE LOOP NEEDS
		// actors TO HOLD AT LEAST 7 ENTRIES.
		for (i = 0; i < 7; i++) {

			if (actors[i].flagByte == 26) {

				graphics.setClip(actors[i].regR, actors[i].countN, 16, 16);
				actors[i].spriteIndex = 8;

				if (actors[i].lenA == 1 || actors[i].lenA == 5) {

					graphics.setClip(actors[i].regR, actors[i].countN, 16, 16);
					// THE IMAGE IS A STRIP OF 16-PIXEL FRAMES. SHIFTING IT LEFT BY COLUMN * 16
					// INSIDE THE CLIP SHOWS ONE FRAME; frame = 5 GIVES COLUMN 2, A 32-PIXEL SHIFT.
					graphics.drawImage(sprites[0], actors[i].regR - ((frame % 3) * 16), actors[i].countN,
							Graphics.TOP | Graphics.LEFT);

				} else if (actors[i].lenA == 10) {

					graphics.setClip(actors[i].regR, actors[i].countN, 16, 16);

					if (actors[i].countB == 1) {
						graphics.drawImage(spriteImages[actors[i].spriteIndex], actors[i].regR - 16, actors[i].countN,
								Graphics.TOP | Graphics.LEFT);
					} else if (actors[i].countB == 2) {
						graphics.drawImage(spriteImages[actors[i].spriteIndex], actors[i].regR - 48, actors[i].countN,
								Graphics.TOP | Graphics.LEFT);
					} else if (actors[i].countB >= 3 && actors[i].countB <= 6) {
						// countB 3 TO 6 PLAYS COLUMNS 3 DOWN TO 0. OTHER VALUES OF countB DRAW
						// NOTHING.
						graphics.drawImage(spriteImages[actors[i].spriteIndex],
								actors[i].regR - ((6 - actors[i].countB) * 16), actors[i].countN,
								Graphics.TOP | Graphics.LEFT);
					}

				}

			}

		}

		// RESET TRANSLATION AND CLIP TO THE FULL CANVAS
		graphics.translate(-graphics.getTranslateX(), 0);
		graphics.setClip(0, 0, screenWidth, screenHeight);

		// DRAW OBJECTS
		for (i = 0; i < 7; i++) {

			// TYPE 26 PASSES THIS TEST BUT MATCHES NO BRANCH BELOW, SO IT IS DRAWN ONLY IN THE
			// FIRST PASS.
			if (actors[i].flagByte >= 21) {

				graphics.translate(scrollX, 0);
				graphics.setClip(actors[i].regR, actors[i].countN, 16, 16);

				if (actors[i].flagByte == 21) {

					// HEADINGS 1..4 PICK SPRITES 0..3, SO valH MUST NOT BE 0 HERE.
					actors[i].spriteIndex = actors[i].valH - 1;

					if (actors[i].lenA == 1) {

						graphics.drawImage(spriteImages[actors[i].spriteIndex], actors[i].regR, actors[i].countN,
								Graphics.TOP | Graphics.LEFT);

					} else if (actors[i].lenA == 5) {

						drawSprite(i);

					} else if (actors[i].lenA == 10) {

						// ALTERNATES COLUMNS 3 AND 4 ON EVEN AND ODD FRAMES.
						graphics.drawImage(spriteImages[actors[i].spriteIndex], actors[i].regR - ((3 + (frame % 2)) * 16),
								actors[i].countN, Graphics.TOP | Graphics.LEFT);

						drawArrow(actors[i].regR, actors[i].countN, actors[i].valH, 9);

					} else if (actors[i].lenA == 99) {

						actors[i].spriteIndex = 0;
						// THERE IS NO CAP HERE: THE COLUMN IS 4 + countB AND KEEPS MOVING WHILE
						// countB GROWS.
						graphics.drawImage(spriteImages[actors[i].spriteIndex],
								actors[i].regR - ((4 + actors[i].countB) * 16), actors[i].countN,
								Graphics.TOP | Graphics.LEFT);
					}

				} else if (actors[i].flagByte == 22) {

					actors[i].spriteIndex = actors[i].valH - 1;

					if (actors[i].lenA == 1) {

						graphics.drawImage(spriteImages[actors[i].spriteIndex], actors[i].regR, actors[i].countN,
								Graphics.TOP | Graphics.LEFT);

					} else if (actors[i].lenA == 5) {

						drawSprite(i);

					} else if (actors[i].lenA == 10) {

						graphics.drawImage(spriteImages[actors[i].spriteIndex], actors[i].regR - ((3 + (frame % 2)) * 16),
								actors[i].countN, Graphics.TOP | Graphics.LEFT);

						drawArrow(actors[i].regR, actors[i].countN, actors[i].valH, 9);

					} else if (actors[i].lenA == 98) {
						actors[i].spriteIndex = 0;

						// THE COLUMN COUNTS DOWN FROM 8 TO 5 AS countB GOES FROM 0 TO 3. FROM
						// countB = 4 ON, NOTHING IS DRAWN.
						if (actors[i].countB < 4) {
							graphics.drawImage(spriteImages[actors[i].spriteIndex],
									actors[i].regR - ((8 - actors[i].countB) * 16), actors[i].countN,
									Graphics.TOP | Graphics.LEFT);
						}
					} else if (actors[i].lenA == 99) {

						actors[i].spriteIndex = 0;
						// COLUMNS 4 TO 7 AS countB GOES FROM 0 TO 3, THEN THE IMAGE HOLDS ON
						// COLUMN 7.
						if (actors[i].countB < 4) {
							graphics.drawImage(spriteImages[actors[i].spriteIndex],
									actors[i].regR - ((4 + actors[i].countB) * 16), actors[i].countN,
									Graphics.TOP | Graphics.LEFT);
						} else {
							graphics.drawImage(spriteImages[actors[i].spriteIndex], actors[i].regR - (7 * 16),
									actors[i].countN, Graphics.TOP | Graphics.LEFT);
						}
					}

				} else if (actors[i].flagByte == 23) {

					actors[i].spriteIndex = 12;

					if (actors[i].lenA == 1) {

						graphics.drawImage(spriteImages[actors[i].spriteIndex], actors[i].regR, actors[i].countN,
								Graphics.TOP | Graphics.LEFT);

					} else if (actors[i].lenA == 5) {

						drawSprite(i);

					} else if (actors[i].lenA == 99) {

						// COLUMN 3 FOR countB 0 AND 1, COLUMN 4 FOR 2 TO 4, AND NOTHING AFTER
						// THAT.
						if (actors[i].countB < 2) {
							graphics.drawImage(spriteImages[actors[i].spriteIndex], actors[i].regR - (3 * 16),
									actors[i].countN, Graphics.TOP | Graphics.LEFT);
						} else if (actors[i].countB < 5) {
							graphics.drawImage(spriteImages[actors[i].spriteIndex], actors[i].regR - (4 * 16),
									actors[i].countN, Graphics.TOP | Graphics.LEFT);
						}

					}

				}

				else if (actors[i].flagByte == 24) {

					actors[i].spriteIndex = 13;

					if (actors[i].lenA == 1 || actors[i].lenA == 5) {

						graphics.drawImage(spriteImages[actors[i].spriteIndex], actors[i].regR - ((frame % 3) * 16),
								actors[i].countN, Graphics.TOP | Graphics.LEFT);

					}

				}

				else if (actors[i].flagByte == 25) {

					int w;
					w = 4;
					if (actors[i].flagByte == 26) {
						w = 8;
					}

					actors[i].spriteIndex = w + (actors[i].valH - 1);

					if (actors[i].lenA == 1) {

						graphics.drawImage(spriteImages[actors[i].spriteIndex], actors[i].regR, actors[i].countN,
								Graphics.TOP | Graphics.LEFT);

					} else if (actors[i].lenA == 5) {

						drawSprite(i);

					} else if (actors[i].lenA == 10) {

						graphics.drawImage(spriteImages[actors[i].spriteIndex], actors[i].regR - ((3 + (frame % 2)) * 16),
								actors[i].countN, Graphics.TOP | Graphics.LEFT);

						drawArrow(actors[i].regR, actors[i].countN, actors[i].valH, 10);

					}

				}

				else if (actors[i].flagByte == 27 || actors[i].flagByte == 37) {

					// SPRITE 17 FOR UP/DOWN, 18 FOR RIGHT/LEFT
					actors[i].spriteIndex = 17 + ((actors[i].valH - 1) % 2);

					if (actors[i].lenA == 1) {
						graphics.drawImage(spriteImages[actors[i].spriteIndex], actors[i].regR, actors[i].countN,
								Graphics.TOP | Graphics.LEFT);
					} else if (actors[i].lenA == 5) {
						// UP AND LEFT RUN COLUMNS 0 TO 3, WHILE DOWN AND RIGHT RUN 3 TO 0. AT
						// frame = 1, UP SHOWS COLUMN 1 AND DOWN SHOWS COLUMN 2.
						if (actors[i].valH == 1 || actors[i].valH == 4) {
							graphics.drawImage(spriteImages[actors[i].spriteIndex], actors[i].regR - ((frame % 4) * 16),
									actors[i].countN, Graphics.TOP | Graphics.LEFT);
						} else {
							graphics.drawImage(spriteImages[actors[i].spriteIndex],
									actors[i].regR - ((3 - (frame % 4)) * 16), actors[i].countN,
									Graphics.TOP | Graphics.LEFT);
						}
					}

				}

				else if (actors[i].flagByte == 28) {

					actors[i].spriteIndex = 21;

					if (actors[i].lenA == 1) {
						graphics.drawImage(spriteImages[actors[i].spriteIndex], actors[i].regR, actors[i].countN,
								Graphics.TOP | Graphics.LEFT);
					} else if (actors[i].lenA == 10) {
						graphics.drawImage(spriteImages[actors[i].spriteIndex], actors[i].regR, actors[i].countN,
								Graphics.TOP | Graphics.LEFT);
						drawArrow(actors[i].regR, actors[i].countN, actors[i].valH, 7);
					}

					// SHORT BAR TOWARD THE HEADING
					graphics.setColor(0);
					// EACH BAR IS 2 BY 8 PIXELS AND RUNS FROM THE CELL CENTRE TO THE EDGE ON THE
					// HEADING SIDE. IT IS DRAWN AFTER THE SPRITE SO IT STAYS ON TOP, WHATEVER lenA
					// IS.
					if (actors[i].valH == 1) {

						graphics.fillRect(actors[i].regR + 7, actors[i].countN + 0, 2, 8);

					} else if (actors[i].valH == 2) {

						graphics.fillRect(actors[i].regR + 8, actors[i].countN + 7, 8, 2);

					} else if (actors[i].valH == 3) {

						graphics.fillRect(actors[i].regR + 7, actors[i].countN + 8, 2, 8);

					} else if (actors[i].valH == 4) {

						graphics.fillRect(actors[i].regR + 0, actors[i].countN + 7, 8, 2);

					}

				}

				else if (actors[i].flagByte == 29) {

					actors[i].spriteIndex = 21;

					if (actors[i].lenA == 1) {

						// THIS TYPE ALWAYS SHOWS COLUMN 1 OF SPRITE 21 AS ITS BASE IMAGE.
						graphics.drawImage(spriteImages[actors[i].spriteIndex], actors[i].regR - 16, actors[i].countN,
								Graphics.TOP | Graphics.LEFT);

					}

					else if (actors[i].lenA == 9) {

						graphics.drawImage(spriteImages[actors[i].spriteIndex], actors[i].regR - 16, actors[i].countN,
								Graphics.TOP | Graphics.LEFT);

						// OVERLAYS SPRITE 22, CYCLING THROUGH COLUMNS 0 TO 3.
						graphics.drawImage(spriteImages[22], actors[i].regR - ((frame % 4) * 16), actors[i].countN,
								Graphics.TOP | Graphics.LEFT);

					}

					else if (actors[i].lenA == 10) {
						graphics.drawImage(spriteImages[actors[i].spriteIndex], actors[i].regR - 16, actors[i].countN,
								Graphics.TOP | Graphics.LEFT);
						// THE BEAMS REACH PAST THE 16X16 CELL, SO THE CLIP IS WIDENED FIRST. THE
						// scrollX TRANSLATION IS STILL IN FORCE.
						graphics.setClip(0, 0, screenWidth, screenHeight);
						drawGauges(i);

					}

				}

				else if (actors[i].flagByte == 38) {

					actors[i].spriteIndex = actors[i].valH - 1;

					if (actors[i].lenA == 1) {

						graphics.drawImage(altSprites[actors[i].spriteIndex], actors[i].regR, actors[i].countN,
								Graphics.TOP | Graphics.LEFT);

					} else if (actors[i].lenA == 5) {

						// FRAMES 0 AND 2 SHOW COLUMN 0, FRAME 1 SHOWS COLUMN 1, AND FRAME 3 SHOWS
						// COLUMN 2.
						if (frame % 4 == 0 || frame % 4 == 2) {
							graphics.drawImage(altSprites[actors[i].spriteIndex], actors[i].regR, actors[i].countN,
									Graphics.TOP | Graphics.LEFT);
						} else if (frame % 4 == 1) {
							graphics.drawImage(altSprites[actors[i].spriteIndex], actors[i].regR - 16, actors[i].countN,
									Graphics.TOP | Graphics.LEFT);
						} else {
							graphics.drawImage(altSprites[actors[i].spriteIndex], actors[i].regR - 32, actors[i].countN,
									Graphics.TOP | Graphics.LEFT);
						}

					} else if (actors[i].lenA == 10) {
						graphics.drawImage(altSprites[actors[i].spriteIndex], actors[i].regR - 48, actors[i].countN,
								Graphics.TOP | Graphics.LEFT);

						// THE ARROW SHOWS ONLY WHILE countB IS 1.
						if (actors[i].countB == 1) {
							drawArrow(actors[i].regR, actors[i].countN, actors[i].valH, 9);

						}

					} else if (actors[i].lenA == 99) {

						graphics.drawImage(altSprites[actors[i].spriteIndex], actors[i].regR - (7 * 16), actors[i].countN,
								Graphics.TOP | Graphics.LEFT);
					}

				}

				// UNDOES THIS ACTOR'S SHIFT. translate ADDS TO THE CURRENT OFFSET, SO WITHOUT THIS
				// scrollX WOULD PILE UP ONCE FOR EVERY ACTOR DRAWN.
				graphics.translate(-graphics.getTranslateX(), 0);

			}

		}

		graphics.setClip(0, 0, screenWidth, screenHeight);

	}

	public void measureGauges(int i) {

		int length;

		if (actors[i].buffer[0] > 0) {

			length = (actors[i].buffer[0] * 16);

		}

		if (actors[i].buffer[1] > 0) {

			length = (actors[i].buffer[1] * 16);

		}

		if (actors[i].buffer[2] > 0) {

			length = (actors[i].buffer[2] * 16);

		}

		if (actors[i].buffer[3] > 0) {

			length = (actors[i].buffer[3] * 16);

		}

	}

	/**
	 * EACH buffer ENTRY ABOVE ZERO DRAWS A BEAM OUT FROM THE CELL EDGE. ENTRIES COUNT 16-PIXEL
	 * CELLS, SO buffer[1] = 3 GIVES A 48-PIXEL BEAM STARTING AT regR + 16. ZERO OR NEGATIVE
	 * ENTRIES DRAW NOTHING.
	 */
	public void drawGauges(int i) {
		int length;

		// ONE BEAM PER DIRECTION (UP, RIGHT, DOWN, LEFT); THICKER AS countB GROWS

		graphics.setColor(255, 0, 0);
		if (actors[i].buffer[0] > 0) {

			length = (actors[i].buffer[0] * 16);

			// countB ABOVE 4 GIVES A 5-PIXEL RED BAND WITH A 3-PIXEL WHITE CORE. 3 OR 4 GIVES 3
			// RED PIXELS WITH 1 WHITE. LOWER VALUES GIVE A SINGLE RED LINE.
			if (actors[i].countB > 4) {
				graphics.fillRect(actors[i].regR + 6, actors[i].countN - length, 5, length);
				graphics.setColor(0xffffff);
				graphics.fillRect(actors[i].regR + 7, actors[i].countN - length, 3, length);
			} else if (actors[i].countB > 2) {
				graphics.fillRect(actors[i].regR + 7, actors[i].countN - length, 3, length);
				graphics.setColor(0xffffff);
				graphics.fillRect(actors[i].regR + 8, actors[i].countN - length, 1, length);
			} else {
				graphics.fillRect(actors[i].regR + 8, actors[i].countN - length, 1, length);
			}

		}

		// SET TO RED AGAIN, BECAUSE THE BEAM BEFORE MAY HAVE LEFT WHITE AS THE CURRENT COLOR.
		graphics.setColor(255, 0, 0);
		if (actors[i].buffer[1] > 0) {

			length = (actors[i].buffer[1] * 16);

			if (actors[i].countB > 4) {
				graphics.fillRect(actors[i].regR + 16, actors[i].countN + 6, length, 5);
				graphics.setColor(255, 255, 255);
				graphics.fillRect(actors[i].regR + 16, actors[i].countN + 7, length, 3);
			} else if (actors[i].countB > 2) {
				graphics.fillRect(actors[i].regR + 16, actors[i].countN + 7, length, 3);
				graphics.setColor(255, 255, 255);
				graphics.fillRect(actors[i].regR + 16, actors[i].countN + 8, length, 1);
			} else {
				graphics.fillRect(actors[i].regR + 16, actors[i].countN + 8, length, 1);
			}

		}

		graphics.setColor(255, 0, 0);
		if (actors[i].buffer[2] > 0) {

			length = (actors[i].buffer[2] * 16);

			if (actors[i].countB > 4) {
				graphics.fillRect(actors[i].regR + 6, actors[i].countN + 16, 5, length);
				graphics.setColor(255, 255, 255);
				graphics.fillRect(actors[i].regR + 7, actors[i].countN + 16, 3, length);
			} else if (actors[i].countB > 2) {
				graphics.fillRect(actors[i].regR + 7, actors[i].countN + 16, 3, length);
				graphics.setColor(255, 255, 255);
				graphics.fillRect(actors[i].regR + 8, actors[i].countN + 16, 1, length);
			} else {
				graphics.fillRect(actors[i].regR + 8, actors[i].countN + 16, 1, length);
			}

		}

		graphics.setColor(255, 0, 0);
		if (actors[i].buffer[3] > 0) {

			length = (actors[i].buffer[3] * 16);

			if (actors[i].countB > 4) {
				graphics.fillRect(actors[i].regR - length, actors[i].countN + 6, length, 5);
				graphics.setColor(255, 255, 255);
				graphics.fillRect(actors[i].regR - length, actors[i].countN + 7, length, 3);
			} else if (actors[i].countB > 2) {
				graphics.fillRect(actors[i].regR - length, actors[i].countN + 7, length, 3);
				graphics.setColor(255, 255, 255);
				graphics.fillRect(actors[i].regR - length, actors[i].countN + 8, length, 1);
			} else {
				graphics.fillRect(actors[i].regR - length, actors[i].countN + 8, length, 1);
			}

		}

	}

}
