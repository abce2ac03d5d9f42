import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map is a 10x9 grid of 16-pixel cells. Actors use 7 slots and effects use 15.
 */
class GameCanvas extends Canvas implements Runnable {
    FrameState player;
    FrameState[] actors;
    LevelSlot[][] tiles;
    PositionState[] bullets;
    long score = 0L;
    int screenHeight;
    int screenWidth;
    boolean running = true;
    int damageMultiplier;
    int phaseTimer = 0;
    int stage;
    byte mode2 = 0;
    Image[] hudImages;
    Image[] sprites;
    boolean active = false;
    byte[][][] levelGrid;
    final int lanes;
    final int bulletLimit;
    int level;
    byte currentLevel;
    Graphics bufferGraphics;
    byte[] keyBuffer;
    int[] highScores;
    byte curWeapon;
    byte phase;
    byte[] flags;
    int energy;
    int[] bombStats;
    int bestTime;
    int bonus;
    int bonus2;
    boolean finished;
    byte gameMode;
    int scrollX;
    int animFrame;
    private static String[] sectorNames = {"PROLOGUE", "ALPHA", "BRAVO", "CHARLIE", "DELTA", "ECHO", "FOXTROT", "X-RAY",
            "YANKEE", "ZULU"};
    Graphics screenGraphics;

    // Picks the tile set of the current level and loads its images.
    public void loadTiles() {
        // If level is outside 0..9, keyBuffer stays null and the loop below throws
        // NullPointerException.
        keyBuffer = null;
        // Only slot 1 differs between levels: 101 for levels 0-2 and 5, 102 for 3, 4 and 6, and
        // 103 for 7-9. For example, level 3 loads "/tile102.png" into sprites[0].
        if (level >= 0 && level <= 2) {
            byte[] ids = new byte[16];
            ids[0] = -1;
            ids[1] = 101;
            ids[2] = 2;
            ids[3] = 3;
            ids[4] = 4;
            ids[5] = 5;
            ids[6] = 6;
            ids[7] = 7;
            ids[8] = 8;
            ids[9] = 9;
            ids[10] = 10;
            ids[13] = 13;
            ids[15] = 15;
            keyBuffer = ids;
        } else if (level == 3) {
            byte[] ids = new byte[16];
            ids[0] = -1;
            ids[1] = 102;
            ids[2] = 2;
            ids[3] = 3;
            ids[4] = 4;
            ids[5] = 5;
            ids[6] = 6;
            ids[7] = 7;
            ids[8] = 8;
            ids[9] = 9;
            ids[10] = 10;
            ids[13] = 13;
            ids[15] = 15;
            keyBuffer = ids;
        } else if (level == 4) {
            byte[] ids = new byte[16];
            ids[0] = -1;
            ids[1] = 102;
            ids[2] = 2;
            ids[3] = 3;
            ids[4] = 4;
            ids[5] = 5;
            ids[6] = 6;
            ids[7] = 7;
            ids[8] = 8;
            ids[9] = 9;
            ids[10] = 10;
            ids[13] = 13;
            ids[15] = 15;
            keyBuffer = ids;
        } else if (level == 5) {
            byte[] ids = new byte[16];
            ids[0] = -1;
            ids[1] = 101;
            ids[2] = 2;
            ids[3] = 3;
            ids[4] = 4;
            ids[5] = 5;
            ids[6] = 6;
            ids[7] = 7;
            ids[8] = 8;
            ids[9] = 9;
            ids[10] = 10;
            ids[13] = 13;
            ids[15] = 15;
            keyBuffer = ids;
        } else if (level == 6) {
            byte[] ids = new byte[16];
            ids[0] = -1;
            ids[1] = 102;
            ids[2] = 2;
            ids[3] = 3;
            ids[4] = 4;
            ids[5] = 5;
            ids[6] = 6;
            ids[7] = 7;
            ids[8] = 8;
            ids[9] = 9;
            ids[10] = 10;
            ids[13] = 13;
            ids[15] = 15;
            keyBuffer = ids;
        } else if (level == 7) {
            byte[] ids = new byte[16];
            ids[0] = -1;
            ids[1] = 103;
            ids[2] = 2;
            ids[3] = 3;
            ids[4] = 4;
            ids[5] = 5;
            ids[6] = 6;
            ids[7] = 7;
            ids[8] = 8;
            ids[9] = 9;
            ids[10] = 10;
            ids[13] = 13;
            ids[15] = 15;
            keyBuffer = ids;
        } else if (level == 8) {
            byte[] ids = new byte[16];
            ids[0] = -1;
            ids[1] = 103;
            ids[2] = 2;
            ids[3] = 3;
            ids[4] = 4;
            ids[5] = 5;
            ids[6] = 6;
            ids[7] = 7;
            ids[8] = 8;
            ids[9] = 9;
            ids[10] = 10;
            ids[13] = 13;
            ids[15] = 15;
            keyBuffer = ids;
        } else if (level == 9) {
            byte[] ids = new byte[16];
            ids[0] = -1;
            ids[1] = 103;
            ids[2] = 2;
            ids[3] = 3;
            ids[4] = 4;
            ids[5] = 5;
            ids[6] = 6;
            ids[7] = 7;
            ids[8] = 8;
            ids[9] = 9;
            ids[10] = 10;
            ids[13] = 13;
            ids[15] = 15;
            keyBuffer = ids;
        }
        // Slot N loads into sprites[N-1]. Slots 11, 12 and 14 stay 0 and are not loaded. ids[0] is
        // never read by this loop.
        for (int slot = 1; slot <= 15; slot++) {
            if (keyBuffer[slot] != 0) {
                sprites[slot - 1] = loadImage(new StringBuffer("/tile").append(keyBuffer[slot]).append(".png").toString());
            }
        }
    }

    // Returns 1 when the neighbouring cell in the given direction cannot be entered, else 0.
    public int isBlocked(int direction, int col, int row, int mode) {
        int result = 0;
        int dx = 0;
        int dy = 0;
        // Direction 1 is up, 2 is right, 3 is down and 4 is left. Any other value leaves dx and dy
        // at 0, so the current cell itself is tested.
        if (direction == 2) {
            // The grid is 10 columns (0..9) by 9 rows (0..8). At the edge, mode 0 treats the
            // outside as open and other modes as blocked.
            if (col == 9) {
                if (mode == 0) {
                    return 0;
                }
                return 1;
            }
            dx = 1;
        } else if (direction == 4) {
            if (col == 0) {
                if (mode == 0) {
                    return 0;
                }
                return 1;
            }
            dx = -1;
        } else if (direction == 1) {
            if (row == 0) {
                if (mode == 0) {
                    return 0;
                }
                return 1;
            }
            dy = -1;
        } else if (direction == 3) {
            if (row == 8) {
                if (mode == 0) {
                    return 0;
                }
                return 1;
            }
            dy = 1;
        }
        int targetCol = col + dx;
        int targetRow = row + dy;
        // In mode 0 with gameMode above 0, nothing blocks movement.
        if (mode == 0 && gameMode > 0) {
            return 0;
        }
        // Cell values 1..24 are open. Values 25..80, 97..98 and 101..104 always block. Values
        // 113..120 block except in mode 0. Any other value falls through to the actor checks.
        if (levelGrid[currentLevel][targetRow][targetCol] >= 1 && levelGrid[currentLevel][targetRow][targetCol] <= 24) {
            result = 0;
        } else {
            if (levelGrid[currentLevel][targetRow][targetCol] >= 25 && levelGrid[currentLevel][targetRow][targetCol] <= 80) {
                return 1;
            }
            if (levelGrid[currentLevel][targetRow][targetCol] >= 97 && levelGrid[currentLevel][targetRow][targetCol] <= 98) {
                return 1;
            }
            if (levelGrid[currentLevel][targetRow][targetCol] >= 101 && levelGrid[currentLevel][targetRow][targetCol] <= 104) {
                return 1;
            }
            if (levelGrid[currentLevel][targetRow][targetCol] >= 113 && levelGrid[currentLevel][targetRow][targetCol] <= 120) {
                if (mode == 0) {
                    return 0;
                }
                return 1;
            }
        }
        if (mode == 0) {
            // In mode 0 the first actor of kind 11 or above standing on the target decides. Kinds
            // 23, 24, 26, 27 and 37, and kinds 21/22 with state above 90, can be walked onto. Any
            // other actor blocks.
            for (int index = 0; index < 7; index++) {
                if (actors[index].kind >= 11 && col + dx == actors[index].col && row + dy == actors[index].row) {
                    if (actors[index].kind != 21 && actors[index].kind != 22 || actors[index].state <= 90) {
                        if (actors[index].kind != 23 && actors[index].kind != 24 && actors[index].kind != 26
                                && actors[index].kind != 27 && actors[index].kind != 37) {
                            return 1;
                        }
                        return 0;
                    }
                    return 0;
                }
            }
            return result;
        }
        // In other modes, cells held by a tiles entry with values[0] in 1..9, or by an actor of
        // kind 1..19, 28 or 29, block.
        for (int index = 0; index < 7; index++) {
            if (tiles[currentLevel][index].values[0] >= 1 && tiles[currentLevel][index].values[0] <= 9
                    && col + dx == tiles[currentLevel][index].values[1]
                    && row + dy == tiles[currentLevel][index].values[2]) {
                return 1;
            }
            if (actors[index].kind >= 1 && actors[index].kind <= 19) {
                if (col + dx == actors[index].col && row + dy == actors[index].row) {
                    return 1;
                }
            } else if ((actors[index].kind == 28 || actors[index].kind == 29) && col + dx == actors[index].col
                    && row + dy == actors[index].row) {
                return 1;
            }
        }
        return result;
    }

    // Traces a shot cell by cell from the given cell until it hits a wall, leaves the map or reaches an actor.
    public void fire(int col, int row, int direction) {
        int startCol = col;
        int startRow = row;
        int dx = 0;
        int dy = 0;
        int steps = -1;
        if (direction == 2) {
            dx = 1;
        } else if (direction == 4) {
            dx = -1;
        } else if (direction == 1) {
            dy = -1;
        } else if (direction == 3) {
            dy = 1;
        }
        while (true) {
            // steps starts at -1, so the first pass checks the start cell itself without moving.
            // steps then equals the number of cells travelled.
            if (++steps > 0) {
                col += dx;
                row += dy;
            }
            // A shot that leaves the 10x9 grid ends with no effect. Only walls and actors produce
            // one.
            if (col < 0 || col == 10 || row < 0 || row == 9) {
                int range = 10000;
                return;
            }
            if (levelGrid[currentLevel][row][col] >= 25 && levelGrid[currentLevel][row][col] <= 80) {
                break;
            }
            int hit = 0;
            int checked = 0;
            for (int index = 0; index < 7; index++) {
                int inLine = 0;
                if (actors[index].kind >= 11 && actors[index].kind <= 39 && actors[index].state < 90
                        && (col == actors[index].col && row == actors[index].row
                        || col == actors[index].nextCol && row == actors[index].nextRow)) {
                    // The actor must also lie on the player's facing side and within one cell of
                    // the player's line. This test uses player.direction, not the direction
                    // parameter.
                    if (player.direction == 1) {
                        if (actors[index].pixelY < player.pixelY && actors[index].pixelX > (player.col - 1) * 16
                                && actors[index].pixelX < (player.col + 1) * 16) {
                            inLine++;
                        }
                    } else if (player.direction == 3) {
                        if (actors[index].pixelY > player.pixelY && actors[index].pixelX > (player.col - 1) * 16
                                && actors[index].pixelX < (player.col + 1) * 16) {
                            inLine++;
                        }
                    } else if (player.direction == 2) {
                        if (actors[index].pixelX > player.pixelX && actors[index].pixelY > (player.row - 1) * 16
                                && actors[index].pixelY < (player.row + 1) * 16) {
                            inLine++;
                        }
                    } else if (player.direction == 4 && actors[index].pixelX < player.pixelX
                            && actors[index].pixelY > (player.row - 1) * 16 && actors[index].pixelY < (player.row + 1) * 16) {
                        inLine++;
                    }
                    if (inLine > 0) {
                        damageMultiplier = 1;
                        // A shot that travelled more than bombStats[2] cells halves the hit
                        // chance. With bombStats[3]=80, the chance is 80 near and 40 far.
                        if (steps > bombStats[2]) {
                            damageMultiplier = 2;
                        }
                        if (random(100) < bombStats[3] / damageMultiplier) {
                            hitActor(col, row, index, bombStats[1]);
                            if (actors[index].kind != 21 && actors[index].kind != 22 && actors[index].kind != 23
                                    && actors[index].kind != 25 && actors[index].kind != 38) {
                                spawnEffect(actors[index].pixelX, actors[index].pixelY, actors[index].direction, 0, 4);
                            } else {
                                spawnEffect(actors[index].pixelX, actors[index].pixelY, actors[index].direction, 0, 3);
                            }
                        } else {
                            spawnEffect(startCol, startRow, direction, steps + 1, 1);
                        }
                        hit = 1;
                        // Only the first matching actor in index order is handled. The shot stops
                        // there whether it hit or missed.
                        break;
                    }
                }
            }
            if (hit != 0) {
                return;
            }
        }
        spawnEffect(startCol, startRow, direction, steps, 1);
    }

    public void hitActor(int col, int row, int index, int damage) {
        // Actors with state 90 or above are already dying and take no further damage.
        if (actors[index].state < 90) {
            actors[index].health -= damage;
            if (actors[index].health <= 0) {
                if (actors[index].kind <= 19) {
                    // For a cell value v, tileIndex is (v-1)/8 and frame is (v-1)%8. For example,
                    // v=11 gives strip 1, frame 2.
                    int tileIndex = levelGrid[currentLevel][actors[index].row][actors[index].col] - 1 >> 3;
                    int frame = (levelGrid[currentLevel][actors[index].row][actors[index].col] - 1) % 8;
                    FrameState actor = actors[index];
                    FrameState actorRef = actors[index];
                    // Clearing values[0] together with kind removes the actor from the blocking
                    // checks in isBlocked.
                    tiles[currentLevel][index].values[0] = 0;
                    actorRef.kind = 0;
                    actor.state = 0;
                    spawnEffect(actors[index].pixelX, actors[index].pixelY, 0, 0, 2);
                    drawTileFrame(col, row, tileIndex, frame);
                    score += 100L;
                } else {
                    if (actors[index].kind != 21 && actors[index].kind != 22) {
                        if (actors[index].kind == 23) {
                            // Kinds 21, 22, 23 and 38 stay in their slot with state 99 and frame 0
                            // instead of being cleared.
                            actors[index].state = 99;
                            actors[index].frame = 0;
                            playSound(10);
                        } else if (actors[index].kind >= 24 && actors[index].kind <= 29) {
                            // A kind 29 actor in state 10 is triggered before it is cleared.
                            if (actors[index].kind == 29 && actors[index].state == 10) {
                                triggerActor(index);
                            }
                            FrameState actor = actors[index];
                            FrameState actorRef = actors[index];
                            tiles[currentLevel][index].values[0] = 0;
                            actorRef.kind = 0;
                            actor.state = 0;
                            spawnEffect(actors[index].pixelX, actors[index].pixelY, 0, 0, 2);
                        } else if (actors[index].kind == 37) {
                            FrameState actor = actors[index];
                            FrameState actorRef = actors[index];
                            tiles[currentLevel][index].values[0] = 0;
                            actorRef.kind = 0;
                            actor.state = 0;
                            spawnEffect(actors[index].pixelX, actors[index].pixelY, 0, 0, 2);
                        } else if (actors[index].kind == 38) {
                            actors[index].state = 99;
                            actors[index].frame = 0;
                            playSound(4);
                        }
                    } else {
                        actors[index].state = 99;
                        actors[index].frame = 0;
                        playSound(4);
                    }
                    // Scoring is kind*10, so kind 23 gives 230. Kinds up to 19 give a flat 100
                    // instead.
                    score += (long) (actors[index].kind * 10);
                }
            }
        }
    }

    /**
     * Draws one 16x16 frame from a horizontal strip: the image is shifted left by frame*16 under a
     * one-cell clip, so frame 2 starts drawing at x-32. Anchor 20 is TOP|LEFT. The clip is reset
     * to the full screen afterwards.
     */
    public void drawTileFrame(int col, int row, int tileIndex, int frame) {
        int x = col * 16;
        int y = row * 16;
        clipTo(x, y, 16, 16);
        bufferGraphics.drawImage(sprites[tileIndex], x - frame * 16, y, 20);
        clipTo(0, 0, screenWidth, screenHeight);
    }

    // Starts an effect in the first free slot; type 1 takes cell coordinates, the others pixels.
    public void spawnEffect(int posX, int posY, int direction, int distance, int type) {
        int cells = distance;
        // Effects are created only when phaseTimer is 1000. They are dropped silently if all 15
        // slots are in use.
        if (phaseTimer != 1000) {
            return;
        }
        for (int index = 0; index < 15; index++) {
            if (bullets[index].kind == 0) {
                if (type == 1) {
                    bullets[index].kind = 1;
                    bullets[index].frame = 0;
                    // The image index follows the shot direction (1..4 give 4..7).
                    bullets[index].imageIndex = direction + 3;
                    if (direction == 1) {
                        // A distance of 1 is raised to 2, so the effect lands on the next cell
                        // rather than the start cell.
                        if (distance == 1) {
                            cells++;
                        }
                        bullets[index].x = posX * 16 + random(16) - 2;
                        // For upward shots the effect sits cells-1 rows above the start. For
                        // example, posY 5 and cells 3 give a base y of 48, which is row 3.
                        // random(16)-2 jitters it within the cell.
                        bullets[index].y = posY * 16 - cells * 16 + 16 + random(16) - 2;
                        return;
                    }
                    if (direction == 2) {
                        if (distance == 1) {
                            cells++;
                        }
                        // To the right, the offset is (cells-1) cells from posX. The other
                        // directions use the same rule in their own direction.
                        bullets[index].x = posX * 16 + (cells - 1) * 16 + random(16) - 2;
                        bullets[index].y = posY * 16 + random(16) - 2;
                        return;
                    }
                    if (direction == 3) {
                        if (distance == 1) {
                            cells++;
                        }
                        bullets[index].x = posX * 16 + random(16) - 2;
                        bullets[index].y = posY * 16 + cells * 16 - 16 + random(16) - 2;
                        return;
                    }
                    if (direction == 4) {
                        if (distance == 1) {
                            cells++;
                        }
                        bullets[index].x = posX * 16 - cells * 16 + 16 + random(16) - 2;
                        bullets[index].y = posY * 16 + random(16) - 2;
                    }
                    return;
                }
                if (type == 2) {
                    playSound(3);
                    bullets[index].kind = 10;
                    bullets[index].frame = 0;
                    bullets[index].imageIndex = 1;
                    bullets[index].x = posX;
                    bullets[index].y = posY;
                    return;
                }
                if (type == 3) {
                    bullets[index].kind = 20;
                    bullets[index].frame = 0;
                    bullets[index].imageIndex = 14;
                    bullets[index].x = posX - 5 + random(2);
                    bullets[index].y = posY - 5 + random(2);
                    return;
                }
                if (type == 4) {
                    bullets[index].kind = 30;
                    bullets[index].frame = 0;
                    bullets[index].imageIndex = 15;
                    bullets[index].x = posX - 4 + random(8);
                    bullets[index].y = posY - 4 + random(8);
                    return;
                }
            }
        }
    }

    public void drawEffects() {
        int overflow = 0;
        for (int index = 0; index < 15; index++) {
            overflow = 0;
            if (bullets[index].kind == 1) {
                if (phaseTimer == 1000) {
                    bullets[index].frame++;
                    if (bullets[index].frame == 3) {
                        bullets[index].kind = 0;
                    }
                }
                screenGraphics.translate(scrollX, 0);
                screenGraphics.setClip(bullets[index].x, bullets[index].y, 5, 5);
                screenGraphics.drawImage(hudImages[bullets[index].imageIndex], bullets[index].x - bullets[index].frame * 5,
                        bullets[index].y, 20);
                // Resets the X translation to zero whatever it was before, not just by scrollX.
                screenGraphics.translate(-screenGraphics.getTranslateX(), 0);
            } else if (bullets[index].kind == 10) {
                screenGraphics.translate(scrollX, 0);
                // Clip height shrinks so nothing is drawn from row 143 down. For example, y=130
                // gives 130-2+20=148, overflow 5, and a clip 15 high that ends at row 142.
                if (bullets[index].y - 2 + 20 >= 144) {
                    overflow = bullets[index].y - 2 + 20 - 144 + 1;
                }
                screenGraphics.setClip(bullets[index].x - 2, bullets[index].y - 2, 20, 20 - overflow);
                screenGraphics.drawImage(hudImages[bullets[index].imageIndex],
                        bullets[index].x - 2 - bullets[index].frame * 20, bullets[index].y - 2, 20);
                screenGraphics.translate(-screenGraphics.getTranslateX(), 0);
                if (phaseTimer == 1000) {
                    bullets[index].frame++;
                    if (bullets[index].frame == 4) {
                        // Parking the slot in kind 110 keeps it taken for one more pass. The next
                        // pass frees it.
                        bullets[index].kind = 110;
                    } else if (bullets[index].frame == 2) {
                        // The explosion damages every actor and the player close to it.
                        for (int actorIndex = 0; actorIndex < 7; actorIndex++) {
                            if (actors[actorIndex].kind >= 11 && actors[actorIndex].kind <= 37
                                    && actors[actorIndex].pixelX < bullets[index].x + 14 + 8
                                    && actors[actorIndex].pixelX + 16 > bullets[index].x - 8
                                    && actors[actorIndex].pixelY < bullets[index].y + 14 + 8
                                    && actors[actorIndex].pixelY + 16 > bullets[index].y - 8) {
                                if (bonus2 > 0) {
                                    hitActor(actors[actorIndex].col, actors[actorIndex].row, actorIndex, 200);
                                } else {
                                    hitActor(actors[actorIndex].col, actors[actorIndex].row, actorIndex, 100);
                                }
                            }
                        }
                        int marginX = 5;
                        int marginY = 5;
                        if (player.pixelX < bullets[index].x + 16 + marginX && player.pixelX + 16 > bullets[index].x - marginX
                                && player.pixelY < bullets[index].y + 16 + marginY
                                && player.pixelY + 16 > bullets[index].y - marginY) {
                            // The clip is reset before damagePlayer so any drawing there is not
                            // confined to this effect's clip.
                            screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                            damagePlayer(20);
                        }
                    }
                }
            } else if (bullets[index].kind == 110) {
                bullets[index].kind = 0;
            } else if (bullets[index].kind == 20) {
                // While the player's state is 99 this effect is neither drawn nor advanced. It
                // keeps its slot until the state changes.
                if (player.state != 99) {
                    screenGraphics.translate(scrollX, 0);
                    if (bullets[index].y - 1 + 30 >= 144) {
                        overflow = bullets[index].y - 1 + 30 - 144 + 1;
                    }
                    screenGraphics.setClip(bullets[index].x, bullets[index].y, 30, 30 - overflow);
                    screenGraphics.drawImage(hudImages[bullets[index].imageIndex],
                            bullets[index].x - bullets[index].frame * 30, bullets[index].y, 20);
                    screenGraphics.translate(-screenGraphics.getTranslateX(), 0);
                    if (phaseTimer == 1000) {
                        bullets[index].frame++;
                        if (bullets[index].frame == 3) {
                            bullets[index].kind = 210;
                        }
                    }
                }
            } else if (bullets[index].kind == 210) {
                bullets[index].kind = 0;
            } else if (bullets[index].kind == 30) {
                screenGraphics.translate(scrollX, 0);
                if (bullets[index].y - 1 + 12 >= 144) {
                    overflow = bullets[index].y - 1 + 12 - 144 + 1;
                }
                screenGraphics.setClip(bullets[index].x, bullets[index].y, 13, 12 - overflow);
                screenGraphics.drawImage(hudImages[bullets[index].imageIndex],
                        bullets[index].x - bullets[index].frame * 13, bullets[index].y, 20);
                screenGraphics.translate(-screenGraphics.getTranslateX(), 0);
                if (phaseTimer == 1000) {
                    bullets[index].frame++;
                    if (bullets[index].frame == 3) {
                        bullets[index].kind = 0;
                    }
                }
            }
        }
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
    }

    public void updateFiring() {
        if (active) {
            if (energy > 0) {
                // Higher phase values fire faster. Below phase 7 a shot needs 5 frames, from 7 to
                // 14 it needs 3, and above 14 it needs 2. Each shot costs one energy.
                if (phase < 7 && animFrame >= 5) {
                    playSound(0);
                    animFrame = 0;
                    player.state = 9;
                    fire(player.col, player.row, player.direction);
                    energy--;
                    drawShot(player.pixelX, player.pixelY, player.direction);
                    playSound(0);
                } else if (phase >= 7 && phase <= 14 && animFrame >= 3 || phase > 14 && animFrame >= 2) {
                    player.state = 10;
                    animFrame = 0;
                    fire(player.col, player.row, player.direction);
                    // finished makes sound 2 play only on the first fast shot. It is cleared only
                    // when energy runs out.
                    if (!finished) {
                        playSound(2);
                        finished = true;
                    }
                    energy--;
                    drawShot(player.pixelX, player.pixelY, player.direction);
                }
            } else {
                finished = false;
            }
        }
    }
}
