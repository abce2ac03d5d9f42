import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {
    FrameState player;
    FrameState[] actors;
    SpawnData[][] roomActors;
    String[] dialogText;
    int screenHeight;
    int screenWidth;
    boolean running = true;
    boolean paused;
    int stepCount;
    int selection;
    byte gameState = 0;
    int frameCounter = 0;
    Image[] arrowImages;
    Image[] images_spr;
    Image[] iconImages;
    Image faceImage;
    boolean active = false;
    byte[][][] level_grid;
    byte[] buffer;
    final int baseX;
    final int baseY;
    final int baseSize;
    int levelwidth;
    int levelHeight;
    int level;
    byte currentLevel;
    int currentChar;
    int effectTimer;
    Image p_buffer;
    Graphics bufferGraphics;
    int[] waveOffsets;
    int[] waveDirections;
    int[] waveTicks;
    byte[] visitedRooms;
    byte[] switchStates;
    byte[] inventory;
    int score;
    int[] counters;
    int tick;
    byte[][] roomMap;
    byte mode;
    byte gameLevel;
    int dataSlotX;
    Graphics graphics;
    byte doorLockColour;
    byte lastDoor;

    public void drawDialog() {
        String blank1 = "";
        String blank2 = "";
        String blank3 = "";
        int unusedX = 0;
        // The box is 49 pixels tall and ends 9 pixels above the bottom of the screen.
        int boxY = this.screenHeight - 58;
        int boxHeight = 49;
        int bannerOffset = 20;
        if(this.frameCounter == 0) {
            this.graphics.setColor(0);
            this.graphics.fillRect(0, boxY, this.screenWidth, boxHeight);
        }

        this.graphics.setColor(68, 68, 68);
        this.graphics.fillRect(0, boxY, this.screenWidth, boxHeight);
        this.graphics.setColor(187, 187, 187);
        this.graphics.drawRect(0, boxY, this.screenWidth - 1, boxHeight - 1);
        this.graphics.setColor(0);
        this.graphics.drawRect(0 + 1, boxY + 1, this.screenWidth - 0 - 2 - 1, boxHeight - 2 - 1);
        // each dialog entry takes four slots: speaker, then three text lines
        String line1 = this.dialogText[this.currentChar * 4 + 1];
        String line2 = this.dialogText[this.currentChar * 4 + 2];
        String line3 = this.dialogText[this.currentChar * 4 + 3];
        this.graphics.setColor(16777215);
        // "a" marks an empty line that is not drawn.
        if(!line1.equals("a")) {
            this.drawText(line1, 0 + 5, boxY + 5 - 1, 20);
        }

        if(!line2.equals("a")) {
            this.drawText(line2, 0 + 5, boxY + 5 + 14 - 1, 20);
        }

        if(!line3.equals("a")) {
            this.drawText(line3, 0 + 5, boxY + 5 + 28 - 1, 20);
        }

        this.graphics.setColor(0);
        if((this.screenWidth - this.arrowImages[0].getWidth()) / 2 > 0) {
            this.graphics.fillRect(this.screenWidth - this.dataSlotX, 0 + 26 + bannerOffset - 5, (this.screenWidth - this.arrowImages[0].getWidth()) / 2, this.arrowImages[0].getHeight());
        }

        this.graphics.fillRect(0, 0 + 26 + bannerOffset + 40, this.screenWidth, boxY - (0 + 26 + bannerOffset + 40));
        // The banner is drawn 5 pixels above the clip top, so its upper 5 rows are cut off.
        this.graphics.setClip(0, 0 + 26 + bannerOffset, this.screenWidth, this.arrowImages[0].getHeight());
        this.graphics.drawImage(this.arrowImages[0], (this.screenWidth - this.arrowImages[0].getWidth()) / 2, 0 + 26 + bannerOffset - 5, 20);
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.graphics.setColor(16777215);
        // Speaker codes 0 and 1 share the same name label.
        if(!this.dialogText[this.currentChar * 4].equals("0") && !this.dialogText[this.currentChar * 4].equals("1")) {
            if(this.dialogText[this.currentChar * 4].equals("2")) {
                this.drawText("J", 2, boxY - 14, 20);
            } else if(this.dialogText[this.currentChar * 4].equals("3")) {
                this.drawText("Captain", 2, boxY - 14, 20);
            } else if(this.dialogText[this.currentChar * 4].equals("4")) {
                this.drawText("Igor", 2, boxY - 14, 20);
            }
        } else {
            this.drawText("T", 2, boxY - 14, 20);
        }

        // The previous face is dropped and collected before loading the next, so two faces are
        // never held at once.
        this.faceImage = null;
        System.gc();
        // Codes 100 and 4 have no portrait; others load "/face<code>.png", for example
        // "/face3.png" for code 3.
        if(!this.dialogText[this.currentChar * 4].equals("100") && !this.dialogText[this.currentChar * 4].equals("4")) {
            this.faceImage = this.loadImage(new StringBuffer("/face").append(this.dialogText[this.currentChar * 4]).append(".png").toString());
            this.graphics.drawImage(this.faceImage, this.screenWidth - this.faceImage.getWidth(), boxY - this.faceImage.getHeight(), 20);
        }
    }

    public void animateBars() {
        int startX = 0;
        int startY = this.screenHeight - 18 - 17 - 2;
        this.graphics.setColor(0);
        this.graphics.fillRect(0, startY, this.screenWidth, this.arrowImages[0].getHeight());
        if(this.frameCounter == 0) {
            // Rows 0-8 start at offsets 0-8 moving right, rows 9-16 at offsets 7-0 moving left,
            // giving a diagonal wave.
            for(int row = 0; row < 17; ++row) {
                this.waveTicks[row] = row;
                if(row <= 8) {
                    this.waveOffsets[row] = row;
                    this.waveDirections[row] = 1;
                } else if(row <= 16) {
                    this.waveOffsets[row] = 16 - row;
                    this.waveDirections[row] = -1;
                } else {
                    this.waveOffsets[row] = 7;
                    this.waveDirections[row] = 1;
                }
            }
        }

        // draw the banner two pixel rows at a time, each row shifted by its own wave offset
        for(int row = 0; row < 17; ++row) {
            this.graphics.setClip(startX + this.waveOffsets[row], startY + row, this.arrowImages[0].getWidth(), 2);
            this.graphics.drawImage(this.arrowImages[0], startX + this.waveOffsets[row], startY, 20);
            // The direction is flipped before stepping, which keeps every offset within 0..8.
            if(this.waveOffsets[row] == 8) {
                this.waveDirections[row] = -1;
            } else if(this.waveOffsets[row] == 0) {
                this.waveDirections[row] = 1;
            }

            // Each row moves only while its tick is below 25, so row r moves 24 - r times and the
            // whole banner settles after 24 frames. Ticks are only reset when frameCounter is 0.
            ++this.waveTicks[row];
            if(this.waveTicks[row] < 25) {
                if(this.waveDirections[row] == 1) {
                    ++this.waveOffsets[row];
                } else if(this.waveDirections[row] == -1) {
                    --this.waveOffsets[row];
                }
            }
        }

        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

    public void drawBuffer() {
        this.graphics.drawImage(this.p_buffer, this.dataSlotX, 0, 20);
    }

    public void drawLevel() {
        int unusedA = 0;
        int unusedB = 0;
        int unusedC = 0;

        for(int row = 0; row < 9; ++row) {
            int tileY = row * 16;

            for(int col = 0; col < 10; ++col) {
                int tileX = col * 16;
                boolean fixedFrame = false;
                if(this.level_grid[this.currentLevel][row][col] != 0 && this.level_grid[this.currentLevel][row][col] < 127) {
                    if(this.level_grid[this.currentLevel][row][col] < 127) {
                        int sheet;
                        if(this.level_grid[this.currentLevel][row][col] >= 101 && this.level_grid[this.currentLevel][row][col] <= 104) {
                            // Values 101-104 are rewritten to 1 in the grid itself once their
                            // inventory entry is 0, so the change sticks for later draws and tile
                            // checks.
                            if(this.inventory[this.level_grid[this.currentLevel][row][col] - 101] == 0) {
                                this.level_grid[this.currentLevel][row][col] = 1;
                            }

                            // A tile value v lives on sheet (v-1)>>3 at frame (v-1)%8, with eight
                            // 16-pixel tiles per sheet row. For v = 20 that is sheet 2, frame 3,
                            // drawn 48 pixels left so the clip shows only that tile.
                            sheet = this.level_grid[this.currentLevel][row][col] - 1 >> 3;
                        } else if(this.level_grid[this.currentLevel][row][col] != 97 && this.level_grid[this.currentLevel][row][col] != 98) {
                            // Values 105-112 always draw the first tile of sheet 0.
                            if(this.level_grid[this.currentLevel][row][col] >= 105 && this.level_grid[this.currentLevel][row][col] <= 112) {
                                sheet = 0;
                                fixedFrame = true;
                            } else {
                                sheet = this.level_grid[this.currentLevel][row][col] - 1 >> 3;
                            }
                        } else {
                            // Values 97 and 98 become 99 and 100 when their switch entry is 0; the
                            // new values no longer reach this branch.
                            if(this.switchStates[this.level_grid[this.currentLevel][row][col] - 97] == 0) {
                                this.level_grid[this.currentLevel][row][col] += 2;
                            }

                            sheet = this.level_grid[this.currentLevel][row][col] - 1 >> 3;
                        }

                        int frame;
                        if(fixedFrame == true) {
                            frame = 0;
                        } else {
                            frame = (this.level_grid[this.currentLevel][row][col] - 1) % 8;
                        }

                        this.setClipRegion(tileX, tileY, 16, 16);
                        this.bufferGraphics.drawImage(this.images_spr[sheet], tileX - frame * 16, tileY, 20);
                    }
                } else {
                    this.setClipRegion(tileX, tileY, 16, 16);
                    this.bufferGraphics.setColor(0);
                    this.bufferGraphics.fillRect(tileX, tileY, 16, 16);
                }
            }
        }

        this.setClipRegion(0, 0, this.screenWidth, this.screenHeight);
    }

    public void readLevelHeader(String path) {
        int unusedA = 0;
        int unusedB = 0;
        int unusedC = 0;
        InputStream in = this.getClass().getResourceAsStream(path);

        try {
            // 4 skipped bytes, then width and height, then one flag byte per room
            in.skip(4L);
            this.levelwidth = in.read();
            this.levelHeight = in.read();
            // The buffer mirrors file offsets so buffer[22 + room] is the file byte at that
            // position: 4 skipped bytes, width, height, 16 more header bytes, then one flag per
            // room. For a 4x3 level that is 22 + 12 = 34 bytes, of which the first 6 stay unused.
            int remaining = 22 + this.levelwidth * this.levelHeight;
            this.buffer = new byte[remaining];
            int offset = 6;
            remaining -= 6;

            int read;
            // read() may return fewer bytes than asked, so keep reading until the whole header is
            // in.
            for(; remaining != 0; remaining -= read) {
                read = in.read(this.buffer, offset, remaining);
                offset += read;
            }

            in.close();
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadLevel(String path) {
        long unusedA = 0L;
        long unusedB = 0L;
        long unusedC = 0L;
        int unusedD = 0;
        this.readLevelHeader(path);
        int roomCount = this.levelwidth * this.levelHeight;
        this.visitedRooms = null;
        this.visitedRooms = new byte[roomCount];

        for(int room = 0; room < roomCount; ++room) {
            this.visitedRooms[room] = 0;
        }

        try {
            InputStream in = this.getClass().getResourceAsStream(path);

            // skip() may skip fewer bytes than requested, so loop until the header and room flags
            // are passed.
            for(long toSkip = (long)(22 + roomCount); toSkip > 0L; toSkip -= in.skip(toSkip)) {
                ;
            }

            // lastDoor ends up as the highest tile value in 105-112 found in any loaded room.
            this.lastDoor = 0;
            this.doorLockColour = 105;

            for(int room = 0; room < roomCount; ++room) {
                // Only rooms whose flag is 0 have 90 tile bytes (9 rows of 10) in the file; other
                // rooms keep whatever level_grid already held.
                if(this.buffer[22 + room] == 0) {
                    for(int row = 0; row < 9; ++row) {
                        for(int col = 0; col < 10; ++col) {
                            byte tile = (byte)in.read();
                            this.level_grid[room][row][col] = tile;
                            if(tile >= 105 && tile <= 112 && this.lastDoor < tile) {
                                this.lastDoor = tile;
                            }
                        }
                    }
                }
            }

            this.createTiles();

            // Spawn records follow for every room regardless of its flag: 7 slots of 5 bytes, so
            // 12 rooms take 420 bytes.
            for(int room = 0; room < roomCount; ++room) {
                for(int slot = 0; slot < 7; ++slot) {
                    for(int index = 0; index < 5; ++index) {
                        this.roomActors[room][slot].data[index] = (byte)in.read();
                    }
                }
            }

            in.close();
            this.updateTileFrames();
            return;
        } catch (Exception e) {
        }
    }

    public void checkCollisions() {
        for(int i = 0; i < 7; ++i) {
            // Strict inequalities on the 16x16 boxes mean touching edges do not count as contact.
            if(this.actors[i].type >= 21 && this.player.x < this.actors[i].x + 16 && this.player.x + 16 > this.actors[i].x && this.player.y < this.actors[i].y + 16 && this.player.y + 16 > this.actors[i].y) {
                if(this.actors[i].type <= 22) {
                    // Actors in state 90 or above do no harm on contact.
                    if(this.actors[i].state < 90) {
                        this.hurtPlayer(20);
                    }
                } else if(this.actors[i].type == 23) {
                    if(this.actors[i].state < 90) {
                        this.actors[i].state = 99;
                        this.actors[i].phase = 0;
                        this.effectTimer = 100;
                        this.vibrate(10);
                    }
                } else if(this.actors[i].type == 24) {
                    if(this.actors[i].state < 90) {
                        FrameState touched = this.actors[i];
                        FrameState touchedCopy = this.actors[i];
                        // Clearing the spawn record's type keeps spawnActors from recreating this
                        // actor when the room is entered again.
                        this.roomActors[this.currentLevel][i].data[0] = 0;
                        touchedCopy.type = 0;
                        touched.state = 0;
                        this.spawnParticle(this.actors[i].x, this.actors[i].y, 0, 0, 2);
                        this.hurtPlayer(20);
                    }
                } else if(this.actors[i].type != 25 && this.actors[i].type != 38) {
                    if(this.actors[i].type == 26) {
                        // This type hurts once, then sits in state 10 so continued contact does no
                        // more damage.
                        if(this.actors[i].state != 10 && this.player.state != 99) {
                            this.hurtPlayer(20);
                            this.actors[i].state = 10;
                            this.actors[i].phase = 0;
                            this.vibrate(10);
                        }
                    } else if(this.actors[i].type == 27) {
                        if(this.actors[i].state < 90) {
                            FrameState touched = this.actors[i];
                            FrameState touchedCopy = this.actors[i];
                            this.roomActors[this.currentLevel][i].data[0] = 0;
                            touchedCopy.type = 0;
                            touched.state = 0;
                            this.spawnParticle(this.actors[i].x, this.actors[i].y, 0, 0, 2);
                            this.hurtPlayer(30);
                        }
                    } else if(this.actors[i].type == 37 && this.actors[i].state < 90) {
                        FrameState touched = this.actors[i];
                        FrameState touchedCopy = this.actors[i];
                        this.roomActors[this.currentLevel][i].data[0] = 0;
                        touchedCopy.type = 0;
                        touched.state = 0;
                        this.spawnParticle(this.actors[i].x, this.actors[i].y, 0, 0, 2);
                        this.hurtPlayer(30);
                    }
                } else if(this.actors[i].state < 90) {
                    this.hurtPlayer(20);
                }
            }
        }
    }

    public void spawnActors() {
        // On gameLevel 3 every enemy gets 50 more health, doubled for types 28 and 29.
        int bonus = 0;
        if(this.gameLevel == 3) {
            bonus = 50;
        }

        // Every slot is cleared first, so slots without a live record end up with type 0.
        for(int i = 0; i < 7; ++i) {
            FrameState actor = this.actors[i];
            FrameState actorCopy = this.actors[i];
            this.actors[i].type = 0;
            actorCopy.phase = 0;
            actor.state = 0;
            this.actors[i].counter = 0;
            // A spawn record is live when its type byte is 11 or more; byte 1 and 2 are its tile
            // column and row.
            if(this.roomActors[this.currentLevel][i].data[0] >= 11) {
                this.actors[i].state = 1;
                this.actors[i].type = this.roomActors[this.currentLevel][i].data[0];
                this.actors[i].tileX = this.actors[i].prevTileX = this.roomActors[this.currentLevel][i].data[1];
                this.actors[i].tileY = this.actors[i].prevTileY = this.roomActors[this.currentLevel][i].data[2];
                this.actors[i].x = this.actors[i].tileX * 16;
                this.actors[i].y = this.actors[i].tileY * 16;
                if(this.actors[i].type <= 19) {
                    this.actors[i].health = 10;
                } else if(this.actors[i].type == 26) {
                    this.actors[i].health = 100 + bonus;
                    this.actors[i].direction = this.random(4) + 1;
                } else if(this.actors[i].type == 21) {
                    if(this.level == 9) {
                        this.actors[i].health = 1200 + bonus;
                        this.actors[i].direction = this.random(4) + 1;
                        this.actors[i].type = 38;
                        this.mode = 1;
                    } else {
                        this.actors[i].health = 20 + bonus;
                        this.actors[i].direction = this.random(4) + 1;
                    }
                } else if(this.actors[i].type == 22) {
                    // On gameLevel 1 this type is demoted to 21 but still gets the type-22 health.
                    if(this.gameLevel == 1) {
                        this.actors[i].type = 21;
                    }

                    this.actors[i].health = 30 + bonus;
                    this.actors[i].direction = this.random(4) + 1;
                } else if(this.actors[i].type == 23) {
                    this.actors[i].health = 60 + bonus;
                    this.actors[i].direction = this.random(4) + 1;
                } else if(this.actors[i].type == 24) {
                    this.actors[i].health = 40 + bonus;
                    this.actors[i].direction = this.random(4) + 1;
                } else if(this.actors[i].type == 25) {
                    this.actors[i].health = 50 + bonus;
                    this.actors[i].direction = this.random(4) + 1;
                } else if(this.actors[i].type == 27) {
                    if(this.level == 5) {
                        // this level turns the spawner into five staggered actors at the same spot
                        for(int j = 0; j < 5; ++j) {
                            this.actors[j].state = 1;
                            this.actors[j].type = 37;
                            this.actors[j].tileX = this.actors[j].prevTileX = this.roomActors[this.currentLevel][i].data[1];
                            this.actors[j].tileY = this.actors[j].prevTileY = this.roomActors[this.currentLevel][i].data[2];
                            this.actors[j].x = this.actors[j].tileX * 16;
                            this.actors[j].y = this.actors[j].tileY * 16;
                            this.actors[j].health = 60 + bonus;
                            this.actors[j].direction = this.random(4) + 1;
                            // Phases 0-4 stagger the five copies so they do not move in step.
                            this.actors[j].phase = j * 1;
                        }

                        // Setting i to 4 makes the loop carry on at slot 5, so slots 5 and 6 are
                        // still spawned normally.
                        i = 4;
                    } else {
                        this.actors[i].health = 50 + bonus;
                        this.actors[i].direction = this.random(4) + 1;
                    }
                } else if(this.actors[i].type == 28) {
                    this.actors[i].health = 200 + bonus * 2;
                    this.actors[i].direction = this.random(4) + 1;
                    this.actors[i].phase = this.random(5);
                } else if(this.actors[i].type == 29) {
                    this.actors[i].health = 250 + bonus * 2;
                    this.actors[i].direction = this.random(4) + 1;
                    this.actors[i].phase = 0;
                }
            }
        }
    }

    /**
     * Walks tile by tile from the monster in its direction (1 up, 2 right, 3 down, 4 left).
     * Returns the distance in tiles to the player, 1 meaning adjacent, or 0 when a wall, tile
     * 97-98, 101-104 or an actor is in the way first.
     */
    public int playerCanBeHitByMonster(int monsterDir, int monsterX, int monsterY) {
        int distance = 0;
        int stepX = 0;
        int stepY = 0;
        if(monsterDir == 2) {
            stepX = 1;
        } else if(monsterDir == 4) {
            stepX = -1;
        } else if(monsterDir == 1) {
            stepY = -1;
        } else if(monsterDir == 3) {
            stepY = 1;
        }

        while(true) {
            ++distance;
            monsterX += stepX;
            monsterY += stepY;
            if(monsterX < 0 || monsterX > 9 || monsterY < 0 || monsterY > 8) {
                return 0;
            }

            if(this.level_grid[this.currentLevel][monsterY][monsterX] >= 25 && this.level_grid[this.currentLevel][monsterY][monsterX] <= 80) {
                return 0;
            }

            if(this.level_grid[this.currentLevel][monsterY][monsterX] >= 97 && this.level_grid[this.currentLevel][monsterY][monsterX] <= 98) {
                return 0;
            }

            if(this.level_grid[this.currentLevel][monsterY][monsterX] >= 101 && this.level_grid[this.currentLevel][monsterY][monsterX] <= 104) {
                return 0;
            }

            for(int i = 0; i < 7; ++i) {
                // Any actor in the path blocks it, except types 21 and 22 whose state is above 90.
                if(this.actors[i].type >= 11 && monsterX == this.actors[i].tileX && monsterY == this.actors[i].tileY && (this.actors[i].type != 21 && this.actors[i].type != 22 || this.actors[i].state <= 90)) {
                    return 0;
                }
            }

            // Both the player's current and previous tile count, so a player between two cells can
            // still be reached.
            if(monsterX == this.player.tileX && monsterY == this.player.tileY || monsterX == this.player.prevTileX && monsterY == this.player.prevTileY) {
                if(this.active) {
                    return distance;
                }

                // When not active, the player must also be less than a tile off the line on the
                // cross axis. For a horizontal check in row 3, that means 32 < y < 64.
                if(monsterDir != 1 && monsterDir != 3) {
                    if(this.player.y > (monsterY - 1) * 16 && this.player.y < (monsterY + 1) * 16) {
                        return distance;
                    }
                } else if(this.player.x > (monsterX - 1) * 16 && this.player.x < (monsterX + 1) * 16) {
                    return distance;
                }
            }
        }
    }

    /**
     * Counts how many open tiles lie in front of the monster before the edge, a blocking tile or
     * an actor of type 11-19, 28 or 29. Other actors and the player do not stop the count, so 0
     * means the very next tile is blocked.
     */
    public int lineOfSightToMonster(int monsterDir, int monsterX, int monsterY) {
        int freeCells = 0;
        int stepX = 0;
        int stepY = 0;
        if(monsterDir == 2) {
            stepX = 1;
        } else if(monsterDir == 4) {
            stepX = -1;
        } else if(monsterDir == 1) {
            stepY = -1;
        } else if(monsterDir == 3) {
            stepY = 1;
        }

        while(true) {
            monsterX += stepX;
            monsterY += stepY;
            if(monsterX < 0 || monsterX > 9 || monsterY < 0 || monsterY > 8) {
                return freeCells;
            }

            if(this.level_grid[this.currentLevel][monsterY][monsterX] >= 25 && this.level_grid[this.currentLevel][monsterY][monsterX] <= 80) {
                return freeCells;
            }

            if(this.level_grid[this.currentLevel][monsterY][monsterX] >= 97 && this.level_grid[this.currentLevel][monsterY][monsterX] <= 98) {
                return freeCells;
            }

            if(this.level_grid[this.currentLevel][monsterY][monsterX] >= 101 && this.level_grid[this.currentLevel][monsterY][monsterX] <= 104) {
                return freeCells;
            }

            for(int i = 0; i < 7; ++i) {
                if(this.actors[i].type >= 11 && monsterX == this.actors[i].tileX && monsterY == this.actors[i].tileY) {
                    if(this.actors[i].type <= 19) {
                        return freeCells;
                    }

                    if(this.actors[i].type == 28 || this.actors[i].type == 29) {
                        return freeCells;
                    }
                }
            }

            ++freeCells;
        }
    }
}
