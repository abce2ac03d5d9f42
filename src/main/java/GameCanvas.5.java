import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/*!
 * Game canvas
 */
class GameCanvas extends Canvas implements Runnable
{
	FrameState player;
	FrameState[] actors;
	LevelSlot[][] tiles;
	
	PositionState bomb;
	String[] lines;
	long score = 0L;
	boolean running = true;
	
	int attackChance;
	int phaseTimer = 0;
	int stage;
	byte difficulty2 = 0;
	byte mode2 = 0;
	int frame = 0;
	
	Image[] sprites;
	Image[] spriteImages;
	
	Random random;
	
	final int lanes;
	final int bulletLimit;
	
	final int boardHeight;
	byte currentLevel;
	
	String resourcePath;
	
	int [] highScores;
	byte [] doorOpen;
	
	boolean dirty;
	int bestTime;
	byte mode;
	int bonus2;
	private static String[] levelNames = { "PROLOGUE", 
		"ALPHA",
		"BRAVO",
		"CHARLIE",
		"DELTA",
		"ECHO",
		"FOXTROT",
		"X-RAY",
		"YANKEE",
		"ZULU" }; 
	
	/*!
	 * Runs one step of every enemy's behaviour: picks headings,
	 * attacks the player when in line of sight and advances
	 * the dying and respawn timers.
	 */
	public void updateActors()
	{
		int refCount = 0;
		// Exactly seven slots are scanned. actors and tiles[currentLevel] both need at least seven
		// entries, since slot a of each is used together.
		for( int a = 0; a < 7; a++ )
		{
			// only enemy types are handled here
			if( actors[a].flagByte >= 21 )
			{
				// if aligned to the 16 pixel grid...
				if( actors[a].regR % 16 == 0 &&
					actors[a].countN % 16 == 0 )
				{
					// update real grid coords
					actors[a].valE =
						actors[a].valA = actors[a].regR/16;
					actors[a].valQ =
						actors[a].valO = actors[a].countN/16;
					
					if( actors[a].flagByte == 21 )
					{
						// State 10 and the states from 90 up (98, 99) skip the line-of-sight
						// check, so an attack or a dying/respawn sequence is not interrupted.
						if( actors[a].lenA != 10 && actors[a].lenA < 90 )
						{
							actors[a].valP = pathDistance(actors[a].valH, actors[a].valE, actors[a].valQ);
							if( actors[a].valP > 0 )
							{
								// An actor in state 1 with countB still above 0 finishes its
								// current wait before line of sight can switch it to attacking or
								// roaming.
								if( !( actors[a].lenA == 1 &&
								       actors[a].countB > 0 ) )
								{
									// No new attack starts while the player's lenA is 99.
									if( player.lenA != 99 )
									{
										actors[a].lenA = 10; 
										actors[a].countB = 2;
									}
								}
							}
							else if( actors[a].lenA != 5 )
							{
								if( !( actors[a].lenA == 1 &&
								       actors[a].countB > 0 ) )
								{
									actors[a].lenA = 5;
									// Roaming lasts 3 + randomInt(3) steps.
									actors[a].countB = ( 3 + randomInt(3));
								}
							}
						}
						if( actors[a].lenA == 1 )
						{
							if( actors[a].countB <= 0 &&
								isWalkable(actors[a].valH, actors[a].valE, actors[a].valQ, 1) == 1 )
							{
								actors[a].valH =
									pickDirection(actors[a].valE, actors[a].valQ, actors[a].valH, 0);
							}
							actors[a].countB--;
						}
						else if( actors[a].lenA == 10 )
						{
							actors[a].countB--;
							
							// attackChance is a shared field rewritten before every roll, so it
							// only holds the latest one. Type 21 rolls against 40, or 20 when valP
							// is above 3. A miss spawns an effect instead of dealing damage.
							attackChance = 40;
							if( actors[a].valP > 3 ) attackChance = 20;
							if( randomInt(100) < attackChance )
							{
								takeDamage(10);
							}
							else spawnEffect(actors[a].valE, actors[a].valQ, actors[a].valH, actors[a].valP, 1);
							
							// Entering state 10 sets countB to 2, so the attack lasts two steps
							// before state 1 with a four-step wait.
							if( actors[a].countB <= 0 )
							{
								actors[a].lenA = 1;
								actors[a].countB = 4;
							}
							
							spawnParticle(actors[a].regR, actors[a].countN, actors[a].valH);
							playSound(1);
						}
						else if( actors[a].lenA == 5 )
						{
							// Roaming ends early in state 1 when isWalkable reports 1 ahead. When
							// the countdown runs out instead, the actor gets state 1 with a
							// two-step wait.
							actors[a].countB--;
							if( actors[a].countB > 0 )
							{
								if(isWalkable(actors[a].valH, actors[a].valE, actors[a].valQ, 1) == 1 )
								{
									actors[a].valH = pickDirection(actors[a].valE, actors[a].valQ, actors[a].valH, 0);
									actors[a].lenA = 1;
									actors[a].countB = ( 3 + randomInt(3));
								}
								else moveUnit(a, 2);
							}
							else 
							{
								actors[a].lenA = 1;
								actors[a].countB = 2;
							}
						}
						else if( actors[a].lenA == 99 )
						{
							// The == test needs countB at or below 3 on entering state 99. At 4
							// the tile entry for this slot is cleared and flagByte becomes 0,
							// which drops the slot out of this method's >= 21 check.
							actors[a].countB++;
							if( actors[a].countB == 4 )
							{
								tiles[currentLevel][a].data[0] = 0;
								actors[a].flagByte = 0;
								actors[a].lenA = 0;
							}
						}
					}
					else if( actors[a].flagByte == 22 )
					{
						if( actors[a].lenA != 10 && actors[a].lenA < 90 )
						{
							actors[a].valP = pathDistance(actors[a].valH, actors[a].valE, actors[a].valQ);
							if( actors[a].valP > 0 )
							{
								if( !( actors[a].lenA == 1 &&
									   actors[a].countB > 0 ) )
								{
									if( player.lenA != 99 )
									{
										// flagK marks that this actor has attacked. From then on
										// state 5 hands over to chooseHeading instead of roaming.
										// This method only ever sets it to 1.
										actors[a].flagK = 1;
										actors[a].lenA = 10; 
										actors[a].countB = 2;
									}
								}
							}
							else if( actors[a].lenA != 5 )
							{
								if( !( actors[a].lenA == 1 &&
									   actors[a].countB > 0 ) )
								{
									actors[a].lenA = 5;
									actors[a].countB = ( 3 + randomInt(3));
								}
							}
						}
	
						if( actors[a].lenA == 1 )
						{
							if( actors[a].countB <= 0 &&
								isWalkable(actors[a].valH, actors[a].valE, actors[a].valQ, 1) == 1 )
							{
								actors[a].valH = pickDirection(actors[a].valE, actors[a].valQ, actors[a].valH, 1);
							}
							actors[a].countB--;
						}
						else if( actors[a].lenA == 10 )
						{
							actors[a].countB--;

							attackChance = 50;
							if( actors[a].valP > 4 ) attackChance = 25;
							if( randomInt(100) < attackChance )
							{
								takeDamage(17);
							}
							else spawnEffect(actors[a].valE, actors[a].valQ, actors[a].valH, actors[a].valP, 1);

							if( actors[a].countB <= 0 )
							{
								actors[a].lenA = 1;
								actors[a].countB = 4;
							}

							spawnParticle(actors[a].regR, actors[a].countN, actors[a].valH);
							playSound(1);
						}
						else if( actors[a].lenA == 5 )
						{
							if( actors[a].flagK == 0 )
							{
								actors[a].countB--;
								if( actors[a].countB > 0 )
								{
									if(isWalkable(actors[a].valH, actors[a].valE, actors[a].valQ, 1) == 1 )
									{
										actors[a].valH = pickDirection(actors[a].valE, actors[a].valQ, actors[a].valH, 1);
										actors[a].lenA = 1;
										actors[a].countB = (3 + randomInt(3));
									}
									else moveUnit(a, 2);
								}
								else 
								{
									actors[a].lenA = 1;
									actors[a].countB = 2;
								}
							}
							else chooseHeading(a);
						}
						else if( actors[a].lenA == 98 )
						{
							// State 99 counts to 50 on the grid, then state 98 counts to 4. The
							// actor then returns to state 5 with valD 40, or 140 when bonus2 is
							// above 0.
							actors[a].countB++;

							if( actors[a].countB == 4 )
							{
								actors[a].lenA = 5;
								actors[a].countB = 2;
								actors[a].valD = 40;
								if( bonus2 > 0 )
								{
									actors[a].valD += 100;
								}
							}
						}
						else if( actors[a].lenA == 99 )
						{
							actors[a].countB++;

							if( actors[a].countB == 50 )
							{
								actors[a].lenA = 98;
								actors[a].countB = 0;
							}
						}
					}
					else if( actors[a].flagByte == 23 )
					{
						// Type 23 has no line-of-sight check and never attacks; it only roams and
						// waits.
						if( actors[a].lenA < 90 )
						{
							if( actors[a].lenA != 5 )
							{
								if( !( actors[a].lenA == 1 &&
									   actors[a].countB > 0 ) )
								{
									actors[a].lenA = 5;
									actors[a].countB = ( 2 + randomInt(4));
								}
							}
						}
	
						if( actors[a].lenA == 1 )
						{
							if( actors[a].countB <= 0 &&
								isWalkable(actors[a].valH, actors[a].valE, actors[a].valQ, 1) == 1 )
							{
								actors[a].valH = pickDirection(actors[a].valE, actors[a].valQ, actors[a].valH, 0);
							}
							actors[a].countB--;
						}
						else if( actors[a].lenA == 5 )
						{
							actors[a].countB--;
							if( actors[a].countB > 0 )
							{
								if(isWalkable(actors[a].valH, actors[a].valE, actors[a].valQ, 1) == 1 )
								{
									actors[a].valH = pickDirection(actors[a].valE, actors[a].valQ, actors[a].valH, 0);
									actors[a].lenA = 1;
									actors[a].countB = (2 + randomInt(3));
								}
								else moveUnit(a, 2);
							}
							else 
							{
								actors[a].lenA = 1;
								actors[a].countB = 4;
							}
						}
						else if( actors[a].lenA == 99 )
						{
							actors[a].countB++;
							if( actors[a].countB == 4 )
							{
								tiles[currentLevel][a].data[0] = 0;
								actors[a].flagByte = 0;
								actors[a].lenA = 0;
							}
						}
					}
					else if( actors[a].flagByte == 24 )
					{
						if( actors[a].lenA < 90 )
						{
							if( actors[a].lenA != 5 )
							{
								if( !( actors[a].lenA == 1 &&
									   actors[a].countB > 0 ) )
								{
									actors[a].lenA = 5;
									actors[a].countB = (4 + randomInt(4));
								}
							}
						}
	
						if( actors[a].lenA == 1 )
						{
							if( actors[a].countB <= 0 &&
								isWalkable(actors[a].valH, actors[a].valE, actors[a].valQ, 1) == 1 )
							{
								actors[a].valH = pickDirection(actors[a].valE, actors[a].valQ, actors[a].valH, 0);
							}
							actors[a].countB--;
						}
						else if( actors[a].lenA == 5 )
						{
							actors[a].countB--;
							if( actors[a].countB > 0 )
							{
								if(isWalkable(actors[a].valH, actors[a].valE, actors[a].valQ, 1) == 1 )
								{
									actors[a].valH = pickDirection(actors[a].valE, actors[a].valQ, actors[a].valH, 0);
									actors[a].lenA = 1;
									// countB may be 0 here, so the next state-1 step can turn at
									// once.
									actors[a].countB = randomInt(3);
								}
								else moveUnit(a, 8);
							}
							else 
							{
								actors[a].lenA = 1;
								actors[a].countB = 4;
							}
						}
					}
					else if( actors[a].flagByte == 25 )
					{
						if( actors[a].lenA != 10 && actors[a].lenA < 90 )
						{
							actors[a].valP = pathDistance(actors[a].valH, actors[a].valE, actors[a].valQ);
							if( actors[a].valP > 0 )
							{
								if( !( actors[a].lenA == 1 &&
								       actors[a].countB > 0 ) )
								{
									if( player.lenA != 99 )
									{
										actors[a].flagK = 1;
										actors[a].lenA = 10; 
										
										actors[a].countB = actors[a].flagByte == 25 ?
												   3 : 4;
									}
								}
							}
							else if( actors[a].lenA != 5 )
							{
								if( !( actors[a].lenA == 1 &&
								       actors[a].countB > 0 ) )
								{
									actors[a].lenA = 5;
									actors[a].countB = ( 3 + randomInt(3));
								}
							}
						}
	
						if( actors[a].lenA == 1 )
						{
							if( actors[a].countB <= 0 &&
								isWalkable(actors[a].valH, actors[a].valE, actors[a].valQ, 1) == 1 )
							{
								actors[a].valH =
									pickDirection(actors[a].valE, actors[a].valQ, actors[a].valH, 0);
							}
							actors[a].countB--;
						}
						else if( actors[a].lenA == 10 )
						{
							actors[a].countB--;
							
							attackChance = 40;
							if( actors[a].flagByte == 25 && actors[a].valP > 5 ) attackChance = 20;
							if( randomInt(100) < attackChance )
							{
								if( actors[a].flagByte == 25 )
								{
									takeDamage(25);
								}
							}
							else spawnEffect(actors[a].valE, actors[a].valQ, actors[a].valH, actors[a].valP, 1);
	
							if( actors[a].countB <= 0 )
							{
								actors[a].lenA = 1;
								actors[a].countB = 3;
							}
	
							spawnParticle(actors[a].regR, actors[a].countN, actors[a].valH);
							playSound(1);
						}
						else if( actors[a].lenA == 5 )
						{
							if( actors[a].flagK == 0 )
							{
								actors[a].countB--;
								if( actors[a].countB > 0 )
								{
									if(isWalkable(actors[a].valH, actors[a].valE, actors[a].valQ, 1) == 1 )
									{
										actors[a].valH = pickDirection(actors[a].valE, actors[a].valQ, actors[a].valH, 0);
										actors[a].lenA = 1;
										actors[a].countB = (3 + randomInt(3));
									}
									else moveUnit(a, 4);
								}
								else 
								{
									actors[a].lenA = 1;
									actors[a].countB = ( actors[a].flagByte == 25 ? 2 : 1);
								}
							}
							else chooseHeading(a);
						}
					}
					else if( actors[a].flagByte == 26 )
					{
						if( actors[a].lenA == 1 )
						{
							// Type 26 leaves state 1 only when countB runs out. pickDirection gets
							// randomInt(5) as its last argument, so its mode varies on every turn.
							if( actors[a].countB <= 0 )
							{
								actors[a].valH =
									pickDirection(actors[a].valE,
										      actors[a].valQ,
										      actors[a].valH, randomInt(5));

								// Decremented right after, so countB ends this step at 3 +
								// randomInt(5).
								actors[a].countB = 4 + randomInt(5);
								actors[a].lenA = 5;
							}
							actors[a].countB--;
						}
						else if( actors[a].lenA == 5 )
						{
							actors[a].countB--;
							if( actors[a].countB > 0 )
							{
								if(isWalkable(actors[a].valH, actors[a].valE, actors[a].valQ, 1) == 1 )
								{
									actors[a].valH =
									pickDirection(actors[a].valE,
										      actors[a].valQ,
										      actors[a].valH, randomInt(5));
									
									actors[a].lenA = 1;
									actors[a].countB = 1;
								}
								else moveUnit(a, 4);
							}
							else 
							{
								actors[a].lenA = 1;
								actors[a].countB = 1;
							}
						}
						else if( actors[a].lenA == 10 )
						{
							// State 10 counts countB up to 7. On the grid it then returns to state
							// 1 with a five-step wait; off the grid it goes to state 5 instead.
							actors[a].countB++;

							if( actors[a].countB == 7 )
							{
								actors[a].lenA = 1;
								actors[a].countB = 5;
							}
						}
					}
					else if( actors[a].flagByte == 28 )
					{
						if( actors[a].lenA != 10 && actors[a].lenA < 90 )
						{
							actors[a].valP = pathDistance(actors[a].valH, actors[a].valE, actors[a].valQ);
							if( actors[a].valP > 0 )
							{
								actors[a].lenA = 10; 
							}
						}
	
						if( actors[a].lenA == 1 )
						{
							// Type 28 has no roaming state. It turns every 25 steps and does not
							// move in this method.
							if( actors[a].countB <= 0 )
							{
								actors[a].valH =
									pickDirection(actors[a].valE, actors[a].valQ, actors[a].valH, 1);

								actors[a].countB = 25;
							}
							actors[a].countB--;
						}
						
						else if( actors[a].lenA == 10 )
						{
							// State 10 has no timer for type 28. The attack repeats every step
							// while pathDistance stays above 0, and ends when it drops to 0.
							actors[a].valP = pathDistance(actors[a].valH, actors[a].valE, actors[a].valQ);
							if( actors[a].valP > 0 )
							{
								attackChance = 50;
								if( actors[a].valP > 4 ) attackChance = 25;
								if( randomInt(100) < attackChance )
								{
									// 35 damage, rolled against 50, or 25 when valP is above 4.
									takeDamage(35);
								}
								else spawnEffect(actors[a].valE, actors[a].valQ, actors[a].valH, actors[a].valP, 1);

								playSound(1);
							}
							else actors[a].lenA = 1;
						}
					}
					else if( actors[a].flagByte == 29 )
					{
						if( actors[a].lenA == 1 )
						{
							// State 1 waits countB steps (20 after an attack cycle). State 9 then
							// waits 8 more, with sound 5 at its start, before state 10 runs.
							if(--actors[a].countB <= 0 )
							{
								actors[a].countB = 8;
								actors[a].lenA = 9;
								playSound(5);
							}
						}
						else if( actors[a].lenA == 9 )
						{
							if(--actors[a].countB <= 0 )
							{
								actors[a].countB = 20;
								actors[a].lenA = 10;
								
								// measure the clear distance in each of the four directions
								for( int b = 0; b < 4; b++ )
								{
									// Clear steps in directions 1..4 are stored as bytes. A count
									// above 127 wraps negative and then fails the > 0 test below.
									actors[a].buffer[b] =
										(byte)countClearSteps(b+1, actors[a].valE, actors[a].valQ);
								}
							}
						}
						else if( actors[a].lenA == 10 )
						{
							// countB starts at 20 and is decremented first. Damage checks
							// therefore run on 19 steps, and the 20th calls measureGauges and
							// returns to state 1.
							actors[a].countB--;
							if( actors[a].countB > 0 )
							{
								for( int b = 0; b < 4; b++ )
								{
									// Each direction is checked on its own, and every one with a
									// positive pathDistance deals 45 damage in the same step.
									if( actors[a].buffer[b] > 0 )
									{
										actors[a].valP = pathDistance(b+1, actors[a].valE, actors[a].valQ);
										if( actors[a].valP > 0 )
										{
											takeDamage( 45 );
										}
									}
								}
							}
							else
							{
								measureGauges(a);

								actors[a].countB = 20;
								actors[a].lenA = 1;
							}
						}
					}
					else if( actors[a].flagByte == 37 )
					{
						if( actors[a].lenA == 1 )
						{
							if( actors[a].countB <= 0 )
							{
								// Only the lead in slot 0 picks a heading, and only when
								// isWalkable reports 1 ahead.
								if( a == 0 )
								{
									if( isWalkable(actors[a].valH, actors[a].valE, actors[a].valQ, 1) == 1 )
									{
										actors[a].valH =
										pickDirection(actors[a].valE, actors[a].valQ, actors[a].valH, 0);
									}
								}
								else
								{
									// Slot order matters here. The loop runs a upwards, so segment
									// a copies the heading that slot a-1 already chose this step.
									// A chain must start at slot 0, because only slot 0 picks its
									// own heading, and slot a-1 is read whatever its type.
									actors[a].valH = actors[a-1].valH;
								}
								actors[a].lenA = 5;
								moveUnit(a, 4);
							}
	
							actors[a].countB--;
						}
						else if( actors[a].lenA == 5 )
						{
							int[] dirs = new int[4];
							int dirCount = 0;
							int dir = actors[a].valH;
							
							// the lead segment picks its own heading,
							// the others copy the heading of the segment ahead
							if( a == 0 )
							{
								// collect the open directions
								for( int d = 0; d < 4; d++ )
								{
									// Tries each direction 1..4 once, starting after the current
									// heading and ending with it. For valH 2, d = 0..3 gives 3, 4,
									// 1, 2. Here isWalkable returning 0 counts as open. Elsewhere
									// a 1 for the heading ahead prompts a new heading.
									int dTest = (dir+d) % 4 + 1;
									if( isWalkable(dTest, actors[a].valE, actors[a].valQ, 1) 
										== 0 )
									{
										dirs[dirCount] = dTest;
										dirCount++;
									}
								}
								// With one or no open direction pickDirection gets mode 2. With
								// two it gets 3 or 4 at random. From three up the actor steers
								// towards the player.
								if( dirCount <= 1 )
								{
									actors[a].valH =
									pickDirection(actors[a].valE, actors[a].valQ, actors[a].valH, 2);
								}
								else if( dirCount == 2 )
								{
									actors[a].valH =
									pickDirection(actors[a].valE, actors[a].valQ, actors[a].valH, 3+randomInt(2));
								}
								else if( dirCount >= 3 )
								{
									// junction: steer towards the player
									int found = 0;
									
									if( actors[a].countN == player.countN )
									{
										// same row: head east or west towards the player
										if( actors[a].regR < player.regR )
										{
											for( int d = 0; d < dirCount; d++ )
											{
												if( dirs[d] == 2 )
												{
													found = 2;
													break;
												}
											}
											
											// Heading 2 is preferred when it is open; otherwise
											// any open direction at random. dirCount is at least 3
											// here, so randomInt gets a nonzero bound.
											if( found > 0 )
												actors[a].valH = found;
											else
												actors[a].valH = (dirs[randomInt(dirCount)]);
										}
										else
										{
											for( int d = 0; d < dirCount; d++ )
											{
												if( dirs[d] == 4 )
												{
													found = 4;
													break;
												}
											}
											
											if( found > 0 )
												actors[a].valH = found;
											else
												actors[a].valH = (dirs[randomInt(dirCount)]);
										}
									}
									else if( actors[a].countN < player.countN )
									{
										// player is below
										if( actors[a].valH == 1 )
										{
											if( actors[a].regR < player.regR )
											{
												actors[a].valH =
												pickDirection(actors[a].valE, actors[a].valQ,
															  actors[a].valH, 1);
											}
											else
											{
												actors[a].valH =
												pickDirection(actors[a].valE, actors[a].valQ,
															  actors[a].valH, 2);
											}
										}
										else if( actors[a].valH == 2 )
										{
											if( actors[a].regR == player.regR )
											{
												actors[a].valH =
												pickDirection(actors[a].valE, actors[a].valQ,
															  actors[a].valH, 1);
											}
											else if( actors[a].regR < player.regR )
											{
												actors[a].valH =
												pickDirection(actors[a].valE, actors[a].valQ,
														  actors[a].valH, 3);
											}
											else
											{
												actors[a].valH =
														pickDirection(actors[a].valE, 
																	  actors[a].valQ,
																	  actors[a].valH, 1);
											}
										}
										else if( actors[a].valH == 3 )
										{
											if( actors[a]
											    .regR == player.regR )
											{
												actors[a].valH =
												pickDirection(actors[a].valE, actors[a].valQ,
															  actors[a].valH, 3);
											}
											else if( actors[a].regR < player.regR )
											{
												actors[a].valH =
												pickDirection(actors[a].valE, actors[a].valQ,
															  actors[a].valH, 4);
											}
											else
											{
												actors[a].valH =
														pickDirection(actors[a].valE, 
																	  actors[a].valQ,
																	  actors[a].valH, 3);
											}
										}
										else if( actors[a].valH == 4 )
										{
											if( actors[a].regR == player.regR )
											{
												actors[a].valH =
												pickDirection(actors[a].valE, actors[a].valQ,
															  actors[a].valH, 2);
											}
											else if( actors[a].regR < player.regR )
											{
												actors[a].valH =
												pickDirection(actors[a].valE, actors[a].valQ,
														  actors[a].valH, 2);
											}
											else
											{
												actors[a].valH =
												pickDirection(actors[a].valE, actors[a].valQ,
														  actors[a].valH, 4);
											}
										}
									}
									else
									{
										// player is above
										if( actors[a].valH == 1 )
										{
											if( actors[a].regR == player.regR )
											{
												actors[a].valH =
												pickDirection(actors[a].valE, actors[a].valQ,
															  actors[a].valH, 3);
											}
											else if( actors[a].regR < player.regR )
											{
												actors[a].valH =
												pickDirection(actors[a].valE, actors[a].valQ,
															  actors[a].valH, 3);
											}
											else
											{
												actors[a].valH =
												pickDirection(actors[a].valE, actors[a].valQ,
														  actors[a].valH, 4);
											}
										}
										else if( actors[a].valH == 2 )
										{
											if( actors[a].regR == player.regR )
											{
												actors[a].valH =
												pickDirection(actors[a].valE, actors[a].valQ,
															  actors[a].valH, 2);
											}
											else if( actors[a].regR < player.regR )
											{
												actors[a].valH =
												pickDirection(actors[a].valE, actors[a].valQ,
														  actors[a].valH, 4);
											}
											else
											{
												actors[a].valH =
												pickDirection(actors[a].valE, actors[a].valQ,
														  actors[a].valH, 2);
											}
										}
										else if( actors[a].valH == 3 )
										{
											if( actors[a].regR < player.regR )
											{
												actors[a].valH =
												pickDirection(actors[a].valE, actors[a].valQ,
															  actors[a].valH, 2);
											}
											else
											{
												actors[a].valH =
														pickDirection(actors[a].valE, 
																	  actors[a].valQ,
																	  actors[a].valH, 1);
											}
										}
										else if( actors[a].valH == 4 )
										{
											if( actors[a].regR == player.regR )
											{
												actors[a].valH =
												pickDirection(actors[a].valE, actors[a].valQ,
															  actors[a].valH, 1);
											}
											else if( actors[a].regR < player.regR )
											{
												actors[a].valH =
												pickDirection(actors[a].valE, actors[a].valQ,
														  actors[a].valH, 1);
											}
											else
											{
												actors[a].valH =
												pickDirection(actors[a].valE, actors[a].valQ,
														  actors[a].valH, 3);
											}
										}
									}
								}
								
								moveUnit(a, 4);
							}
							else
							{
								// Same rule as in state 1: follow slot a-1, which was updated
								// earlier in this pass.
								actors[a].valH = actors[a-1].valH;
								moveUnit(a, 4);
							}
							
							actors[a].countB--;
						}
					}
					else if( actors[a].flagByte == 27 )
					{
						if( actors[a].lenA == 1 )
						{
							if( actors[a].countB <= 0 )
							{
								if( isWalkable(actors[a].valH, actors[a].valE, actors[a].valQ, 1) == 1 )
								{
									actors[a].valH =
										pickDirection(actors[a].valE, actors[a].valQ, actors[a].valH, 0);
								}
							}
							// State 1 lasts a single step: the actor moves at once and roams in
							// state 5 after that. This method never returns type 27 to state 1.
							actors[a].lenA = 5;
							actors[a].countB--;
							moveUnit(a, 4);
						}
						else if( actors[a].lenA == 5 )
						{
							int[] dirs = new int[4];
							int dirCount = 0;
							int dir = actors[a].valH;
							
							// collect the open directions
							for( int d = 0; d < 4; d++ )
							{
								// Same rotation as the lead segment: for valH 4 the order is 1, 2,
								// 3, 4.
								int dTest = (dir+d) % 4 + 1;
								if( isWalkable(dTest, actors[a].valE, actors[a].valQ, 1)
										== 0 )
								{
									dirs[dirCount] = dTest;
									dirCount++;
								}
							}
							if( dirCount <= 1 )
							{
								actors[a].valH =
								pickDirection(actors[a].valE, actors[a].valQ, actors[a].valH, 2);
							}
							else if( dirCount == 2 )
							{
								actors[a].valH =
								pickDirection(actors[a].valE, actors[a].valQ, actors[a].valH, 3+randomInt(2));
							}
							else if( dirCount >= 3 )
							{
								// junction: steer towards the player
								int found = 0; 
								if( actors[a].countN == player.countN )
								{
									// same row: head east or west towards the player
									if( actors[a].regR < player.regR )
									{
										for( int d = 0; d < dirCount; d++ )
										{
											if( dirs[d] == 2 )
											{
												found = 2;
												break;
											}
										}
										
										if( found > 0 )
											actors[a].valH = found;
										else
											actors[a].valH = (dirs[randomInt(dirCount)]);
									}
									else
									{
										for( int d = 0; d < dirCount; d++ )
										{
											if( dirs[d] == 4 )
											{
												found = 4;
												break;
											}
										}
										
										if( found > 0 )
											actors[a].valH = found;
										else
											actors[a].valH = (dirs[randomInt(dirCount)]);
									}
								}
								else if( actors[a].countN < player.countN )
								{
									// player is below
									if( actors[a].valH == 1 )
									{
										if( actors[a].regR < player.regR )
										{
											actors[a].valH =
											pickDirection(actors[a].valE, actors[a].valQ,
														  actors[a].valH, 1);
										}
										else
										{
											actors[a].valH =
											pickDirection(actors[a].valE, actors[a].valQ,
														  actors[a].valH, 2);
										}
									}
									else if( actors[a].valH == 2 )
									{
										if( actors[a].regR == player.regR )
										{
											actors[a].valH =
											pickDirection(actors[a].valE, actors[a].valQ,
														  actors[a].valH, 1);
										}
										else if( actors[a].regR < player.regR )
										{
											actors[a].valH =
											pickDirection(actors[a].valE, actors[a].valQ,
													  actors[a].valH, 3);
										}
										else
										{
											actors[a].valH =
													pickDirection(actors[a].valE, 
																  actors[a].valQ,
																  actors[a].valH, 1);
										}
									}
									else if( actors[a].valH == 3 )
									{
										if( actors[a]
										    .regR == player.regR )
										{
											actors[a].valH =
											pickDirection(actors[a].valE, actors[a].valQ,
														  actors[a].valH, 3);
										}
										else if( actors[a].regR < player.regR )
										{
											actors[a].valH =
											pickDirection(actors[a].valE, actors[a].valQ,
														  actors[a].valH, 4);
										}
										else
										{
											actors[a].valH =
													pickDirection(actors[a].valE, 
																  actors[a].valQ,
																  actors[a].valH, 3);
										}
									}
									else if( actors[a].valH == 4 )
									{
										if( actors[a].regR == player.regR )
										{
											actors[a].valH =
											pickDirection(actors[a].valE, actors[a].valQ,
														  actors[a].valH, 2);
										}
										else if( actors[a].regR < player.regR )
										{
											actors[a].valH =
											pickDirection(actors[a].valE, actors[a].valQ,
													  actors[a].valH, 2);
										}
										else
										{
											actors[a].valH =
											pickDirection(actors[a].valE, actors[a].valQ,
													  actors[a].valH, 4);
										}
									}
								}
								else
								{
									// player is above
									if( actors[a].valH == 1 )
									{
										if( actors[a].regR == player.regR )
										{
											actors[a].valH =
											pickDirection(actors[a].valE, actors[a].valQ,
														  actors[a].valH, 3);
										}
										else if( actors[a].regR < player.regR )
										{
											actors[a].valH =
											pickDirection(actors[a].valE, actors[a].valQ,
														  actors[a].valH, 3);
										}
										else
										{
											actors[a].valH =
											pickDirection(actors[a].valE, actors[a].valQ,
													  actors[a].valH, 4);
										}
									}
									else if( actors[a].valH == 2 )
									{
										if( actors[a].regR == player.regR )
										{
											actors[a].valH =
											pickDirection(actors[a].valE, actors[a].valQ,
														  actors[a].valH, 2);
										}
										else if( actors[a].regR < player.regR )
										{
											actors[a].valH =
											pickDirection(actors[a].valE, actors[a].valQ,
													  actors[a].valH, 4);
										}
										else
										{
											actors[a].valH =
											pickDirection(actors[a].valE, actors[a].valQ,
													  actors[a].valH, 2);
										}
									}
									else if( actors[a].valH == 3 )
									{
										if( actors[a].regR < player.regR )
										{
											actors[a].valH =
											pickDirection(actors[a].valE, actors[a].valQ,
														  actors[a].valH, 2);
										}
										else
										{
											actors[a].valH =
													pickDirection(actors[a].valE, 
																  actors[a].valQ,
																  actors[a].valH, 1);
										}
									}
									else if( actors[a].valH == 4 )
									{
										if( actors[a].regR == player.regR )
										{
											actors[a].valH =
											pickDirection(actors[a].valE, actors[a].valQ,
														  actors[a].valH, 1);
										}
										else if( actors[a].regR < player.regR )
										{
											actors[a].valH =
											pickDirection(actors[a].valE, actors[a].valQ,
													  actors[a].valH, 1);
										}
										else
										{
											actors[a].valH =
											pickDirection(actors[a].valE, actors[a].valQ,
													  actors[a].valH, 3);
										}
									}
								}
							}
							moveUnit(a, 4);
						}
					}
					else if( actors[a].flagByte == 38 && mode == 2 )
					{
						if( actors[a].lenA != 10 && actors[a].lenA < 90 )
						{
							actors[a].valP = pathDistance(actors[a].valH, actors[a].valE, actors[a].valQ);
							if( actors[a].valP > 0 )
							{
								actors[a].lenA = 10;
								// countB restarts at 0, so the first step in state 10 reads 1 and
								// launches the blast.
								actors[a].countB = 0;
							}
							else if( actors[a].lenA != 5 )
							{
								if( !( actors[a].lenA == 1 &&
									   actors[a].countB > 0 ) )
								{
									actors[a].lenA = 5;
									actors[a].countB = ( 3 + randomInt(3));
								}
							}
						}
	
						if( actors[a].lenA == 1 )
						{
							if( actors[a].countB <= 0 &&
								isWalkable(actors[a].valH, actors[a].valE, actors[a].valQ, 1) == 1 )
							{
								actors[a].valH =
									pickDirection(actors[a].valE, actors[a].valQ, actors[a].valH, 0);
							}
							// Type 38 spends one step in state 1. It may turn, then it moves and
							// switches to state 5, where chooseHeading steers it.
							actors[a].lenA = 5;
							actors[a].countB--;
							moveUnit(a, 4);
						}
						else if( actors[a].lenA == 10 )
						{
							actors[a].countB++;

							if( actors[a].countB == 1 )
							{
								// bomb is one shared record for every slot, so starting a new
								// blast replaces whatever blast is running.
								bomb.cValue = actors[a].valH;
								bomb.eValue = actors[a].regR;
								bomb.dValue = actors[a].countN;
								// aValue is the number of tiles the blast travels; it stops once
								// bValue reaches it.
								bomb.aValue =
									countClearSteps(actors[a].valH, actors[a].valE, actors[a].valQ);
								bomb.bValue = 0;
		
								spawnParticle(actors[a].regR, actors[a].countN, actors[a].valH);
							}
							else if( actors[a].countB == 30 )
							{
								actors[a].lenA = 1;
								actors[a].countB = 0;
							}
							if( bomb.cValue > 0 )
							{
								int dx = 0;
								int dy = 0;
								
								// Direction codes: 1 lowers countN, 2 raises regR, 3 raises countN
								// and 4 lowers regR. valH uses the same codes, and so do the b+1
								// values passed in the type-29 loops.
								if( bomb.cValue == 1 ) dy = -1;
								else if( bomb.cValue == 2 ) dx = 1;
								else if( bomb.cValue == 3 ) dy = 1;
								else if( bomb.cValue == 4 ) dx = -1;
								
								// advance the blast one tile every second step
								if( actors[a].countB % 2 == 0 )
								{
									++bomb.bValue;
									// The blast position in pixels is the start plus bValue tiles
									// of 16. Starting at regR 64 heading 2, bValue 3 lands at x
									// 112.
									spawnEffect( bomb.eValue + bomb.bValue * dx * 16,
												bomb.dValue + bomb.bValue * dy * 16,
												actors[a].valH, 0, 2 );
		
									if( bomb.bValue == bomb.aValue ) bomb.cValue = 0;
								}
							}
						}
						else if( actors[a].lenA == 99 )
						{
							// lines is cleared first, so if reading or splitting throws, lines
							// stays null rather than keeping the old text.
							lines = null;
							phaseTimer = 4000;
							frame = -1;
							
							resourcePath = "/tk_end1.t";
							lines = splitPipes( readResourceText() );
						}
						else if( actors[a].lenA == 5 )
						{
							chooseHeading( a );
						}
					}
				}
				else
				{
					// Off the grid
					actors[a].valE = actors[a].regR/16;
					actors[a].valQ = actors[a].countN/16;
					// valE/valQ round the pixel position down, and valA/valO give the following
					// cell. For regR 40 that is valE 2 and valA 3.
					actors[a].valA = (actors[a].regR+16)/16;
					actors[a].valO = (actors[a].countN+16)/16;
	
					if( actors[a].lenA < 90 )
					{
						// Type 26 keeps its own state off the grid. Every other type with lenA
						// below 90 is forced into state 5.
						if( actors[a].flagByte == 26 )
						{
							if( actors[a].lenA == 10 )
							{
								actors[a].countB++;
		
								if( actors[a].countB == 7 )
								{
									actors[a].lenA = 5;

									actors[a].countB = 1 + randomInt(3);
								}
							}
							else moveUnit(a, 4);
						}
						else 
						{
							// Each type passes the same moveUnit argument here as in its on-grid
							// roaming: 2 for 21 to 23, 8 for 24 and 4 for the rest. Keep them
							// matched. Types 28 and 29 are not moved here.
							actors[a].lenA = 5;
							
							if( actors[a].flagByte == 21 ||
								actors[a].flagByte == 22 ||
								actors[a].flagByte == 23 )
							{
								moveUnit(a, 2);
							}
							else if( actors[a].flagByte == 24 )
							{
								moveUnit(a, 8);
							}
							else if( actors[a].flagByte == 25 )
							{
								moveUnit(a, 4);
							}
							else if( actors[a].flagByte == 27 || 
									 actors[a].flagByte == 37 )
							{
								moveUnit(a, 4);
							}
							else if( actors[a].flagByte == 38 )
							{
								moveUnit(a, 4);
							}
						}
					}
					else
					{
						if( actors[a].flagByte == 21 )
						{
							if( actors[a].lenA == 99 )
							{
								if( ++actors[a].countB == 4 )
								{
									tiles[currentLevel][a].data[0] = 0;
									actors[a].flagByte = 0;
									actors[a].lenA = 0;
								}
							}
						}
						else if( actors[a].flagByte == 22 )
						{
							if( actors[a].lenA == 98 )
							{
								actors[a].countB++;

								if( actors[a].countB == 4 )
								{
									actors[a].lenA = 5;
									actors[a].countB = 2;
									actors[a].valD = 40;
									if( bonus2 > 0 )
									{
										actors[a].valD += 100;
									}
								}
							}
							else if( actors[a].lenA == 99 )
							{
								actors[a].countB++;
								
								// Off the grid the wait in state 99 is 40 steps, against 50 on the
								// grid; change both together.
								if( actors[a].countB == 40 )
								{
									actors[a].lenA = 98;
									actors[a].countB = 0;
								}
							}
						}
						else if( actors[a].flagByte == 23 )
						{
							if( actors[a].lenA == 99 )
							{
								if( ++actors[a].countB == 4 )
								{
									tiles[currentLevel][a].data[0] = 0;
									actors[a].flagByte = 0;
									actors[a].lenA = 0;
								}
							}
						}
						else if( actors[a].flagByte == 38 && actors[a].lenA == 99 )
						{
							lines = null;
							phaseTimer = 4000;
							frame = -1;
							
							resourcePath = "/tk_end1.t";
							lines = splitPipes( readResourceText() );
						}
					}
				}
			}
		}
	}
}
