import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that draws every screen of the game. phaseTimer selects which one each tick.
 */
class GameCanvas extends Canvas implements Runnable {
    BGMidlet midlet;

    Graphics graphics;

    Image[] hudImages;
    Image[] tileImages;
    Image bufferImage;

    byte soundOn;
    byte[][] hitX;
    byte[][] endPositions;
    byte[] killCounts;
    byte[] codeBuffer;
    byte[] unlocked;
    byte[][][] levelGrid;
    byte[] buffer;
    byte[] tileFlags;
    byte currentLevel;
    final int cellH;
    final int boardHeight;
    final int lanes;
    final int lives;
    final int mapCols;
    final int bulletLimit;
    int gridCols;
    int gridRows;
    int level;
    int lastStage;

    String[] lines;
    String levelName;
    String resourcePath;

    Random random;

    FrameState state;
    FrameState[] actors;
    PositionState[] positions;

    /**
     * Ticks since the current phase began. Phases set it to -1 when switching so the increment at
     * the end of the tick starts the new phase at 0.
     */
    int frame = 0;
    int damageMultiplier;
    int attackChance;
    byte menuIndex;
    byte mode2 = 0;
    byte tabIndex = 0;

    /**
     * Chooses the branch of updateFrame2 that runs each tick. Values are matched exactly.
     */
    int phaseTimer = 0;
    byte phase;

    byte gameMode;
    byte bonusGrade;
    byte curWeapon;
    byte markIndex;

    int delay;
    int pauseTicks;
    /**
     * The phase entered when the fade at phaseTimer 10000 finishes.
     */
    int stage;
    boolean paused = false;
    boolean active = false;

    int scrollX;
    int baseY;
    int animFrame;
    long startTime;

    /**
     * Bullets held outside the current stage. energy is the share drawn for the stage being
     * played.
     */
    int reserve;
    int energy;

    long score = 0L;
    long bestScore = 0L;

    int[] stats;
    int[] highScores;
    boolean mapEdit;
    int bestTime;
    int combo;
    int bonus;
    int bonus2;

    private static String[] mainMenuItems = { "Start", "Continue", "Help", "Options", "About", "Exit" };
    private static String[] difficultyItems = { "EASY", "HARD", "CANCEL" };
    private static boolean debugMode;

    private static String[] missionBriefs = { "03:00. Night Storm Platoon", "Near Old Bosra : Dawn",
            "GPS not working 14:00", "LOC302332 23:11", "Near the target 5:20", "Near Daghbad 19:00",
            "Near Daghbad 22:00", "Inside the base 11:00", "Inside the base 16:00", "GPS not working 00:00" };

    private static String[] levelNames = { "PROLOGUE", "ALPHA", "BRAVO", "CHARLIE", "DELTA", "ECHO", "FOXTROT",
            "X-RAY", "YANKEE", "ZULU" };
    boolean cheatMode = false;
    /**
     * true asks the current phase to do its one-time setup and full redraw. Each phase clears it
     * on use and sets dirty2.
     */
    boolean running = true;
    boolean dirty;
    boolean dirty2;
    int screenWidth;
    int screenHeight;

    /**
     * Runs one tick: update() first, then the branch for phaseTimer, then the frame counters.
     * Early returns in the play branch skip the counter step.
     */
    private void updateFrame2() {
        update();
        if (phaseTimer == 1000) {
            if (running) {
                graphics.setColor(0x00000000);
                graphics.fillRect(0, 0, screenWidth, screenHeight);

                drawLevel();
                // dirty keeps spawnActors to once per level. The chapter phases 100, 120 and 121
                // clear it.
                if (!dirty) {
                    spawnActors();
                    dirty = true;
                }
                drawTiles();
                drawHud();
                running = false;
                dirty2 = true;
                System.gc();
            }

            if (mapEdit) {
                // Writes 99 into the player's current tile before checkTile runs. 99 is the same
                // code that sends play to the results phase below.
                levelGrid[currentLevel][state.tileRow][state.tileCol] = 99;
                mapEdit = false;
            }

            int code = checkTile();
            if (code == 1) {
                lines = null;
                phaseTimer = 2000;
                frame = 0;
                buildStagePath();
                lines = splitPipes(readResourceText());
                // Returning here skips the frame++ at the end of the method, so phase 2000 begins
                // with frame still 0 and its frame == 0 block runs on its first tick.
                return;
            } else if (code >= 80 && code < 90) {
                phaseTimer = 2100;
                frame = 0;
                return;
            } else if (code == 99) {
                phaseTimer = 5000;
                running = true;
                frame = 0;
                lastStage = level;
                // This return also skips the closing frame++, so phase 5000 first runs with frame
                // 0: the scoring, the kill record and the stage reward all happen on that tick.
                // running is set so the results screen is drawn in the same tick.
                return;
            } else {
                drawBuffer();
                checkCollisions();
                updateActors();
                updateFrame();

                // delay counts 0–1000, one step every other tick, and bestTime shows it as delay /
                // 10. drawShields is called only when that tenth changes.
                if (delay < 1000) {
                    int prevE = bestTime;
                    if (frame % 2 == 0) {
                        delay++;
                    }
                    if (delay % 10 == 0) {
                        bestTime = delay / 10;
                        if (prevE != bestTime) {
                            drawShields();
                        }
                    }
                }
                // While paused, delay drains by 2 per tick. Below 1000 the normal rise offsets
                // part of it, for about 1.5 per tick: 100 drains in about 67 ticks, while 1000
                // needs 500. Pause ends when delay hits 0.
                if (paused) {
                    int prevE = bestTime;
                    pauseTicks++;
                    delay -= 2;
                    if (delay < 0) {
                        delay = 0;
                    }
                    bestTime = delay / 10;
                    if (prevE != bestTime) {
                        drawShields();
                    }
                    if (delay <= 0) {
                        paused = !paused;
                    }
                }
                if (energy <= 0) {
                    int spare = 146;
                    // The status row alternates between variants 1 and 2 each tick while energy is
                    // 0 or less.
                    if (frame % 2 == 0) {
                        drawStatusRow(1);
                    } else {
                        drawStatusRow(2);
                    }
                }

                if (frame > 0) {
                    renderBoard();
                    renderPlayer();
                    drawEffects();
                    updateParticles();
                }
                drawScanner();

                // Counts play ticks for the time bonus computed in phase 5000.
                startTime++;
                drawBorders();

                // In gameMode 2, health, delay, bestTime and energy are pinned each tick after the
                // normal update.
                if (gameMode == 2) {
                    state.health = 100;
                    delay = 1000;
                    bestTime = 100;
                    energy = 30;
                    drawPlayerHealth();
                    drawShields();
                }
            }
        } else if (phaseTimer == 0) {
            if (frame == 0) {
                damageMultiplier = 4;
                releaseLevelImages();
                hudImages[1] = loadImage("/cred.png");
                hudImages[0] = loadImage("/p.png");

                // Loads /title1.png to /title4.png into slots 31–34.
                for (int idx = 31; idx <= 34; idx++) {
                    hudImages[idx] = loadImage(new StringBuffer().append("/title").append(idx - 30).append(".png").toString());
                }

                hudImages[39] = loadImage("/bgtile.png");
                baseY = (screenHeight >> 1) - 40;
            }

            if (running) {
                running = false;
                dirty2 = true;
                graphics.setColor(0x00ffffff);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                frame = 0;

                if (frame < 60) {
                    // Anchor 3 is HCENTER | VCENTER, centring the image on the screen. 0x14
                    // elsewhere is TOP | LEFT, 0x11 is TOP | HCENTER and 0x21 is BOTTOM | HCENTER.
                    graphics.drawImage(hudImages[1], screenWidth / 2, screenHeight / 2, 3);
                }
            }
            if (frame == 59) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // Clears the lengths so the lines from a previous visit are not drawn before frame
                // 60 places them again.
                for (int idx = 0; idx < 15; idx++) {
                    positions[idx].length = 0;
                }
                playSound(11);
            } else if (frame == 60) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                baseY = 23;
                drawBackground();

                graphics.drawImage(hudImages[31], (screenWidth - hudImages[31].getWidth()) / 2, baseY, 0x14);
                graphics.drawImage(hudImages[32], (screenWidth - hudImages[32].getWidth()) / 2,
                        baseY + hudImages[31].getHeight() + 5, 0x14);
                graphics.drawImage(hudImages[34], (screenWidth - hudImages[34].getWidth()) / 2, screenHeight - 22, 0x14);

                // falling red lines below the title picture
                int startX = ((screenWidth - hudImages[0].getWidth()) / 2) + 23;
                for (int idx = 0; idx < 7; idx++) {
                    positions[idx].x = startX + randomInt(10);
                    positions[idx].y = baseY + 53 + 36;
                    // Lines 0–2 grow every frame, lines 3–5 every 2nd frame, and line 6 every 3rd
                    // frame.
                    positions[idx].growInterval = 1 + idx / 3;
                    positions[idx].length = 1;
                }
            } else if (frame == 61) {
                graphics.drawImage(hudImages[0], (screenWidth - hudImages[0].getWidth()) / 2, baseY + 53, 0x14);
            } else if (frame >= 62) {
                // Only the prompt strip and the 10-px column the lines fall through are repainted
                // each tick. This is the same band that starts at startX at frame 60. The picture
                // is then drawn back over the column.
                graphics.setClip(0, screenHeight - 33, screenWidth, hudImages[33].getHeight());
                drawBackground();
                graphics.setClip(((screenWidth - hudImages[0].getWidth()) / 2) + 23, baseY + 53 + 36, 10,
                        screenHeight - (baseY + 53 + 36));
                drawBackground();

                graphics.drawImage(hudImages[0], (screenWidth - hudImages[0].getWidth()) / 2, baseY + 53, 0x14);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0x00ff0000);
                for (int idx = 0; idx < 7; idx++) {
                    graphics.fillRect(positions[idx].x, positions[idx].y, 1, positions[idx].length);
                    // Lines stop growing once their length reaches the screen height.
                    if (frame % positions[idx].growInterval == 0 && positions[idx].length < screenHeight) {
                        positions[idx].length++;
                    }
                }
                // The prompt is shown on 2 of every 4 ticks.
                if (frame % 4 < 2) {
                    graphics.drawImage(hudImages[33], (screenWidth - hudImages[33].getWidth()) / 2,
                            screenHeight - 33, 0x14);
                }
                graphics.drawImage(hudImages[34], (screenWidth - hudImages[34].getWidth()) / 2, screenHeight - 22, 0x14);
            }
        } else if (phaseTimer == 10) {
            int rowY = ((screenHeight >> 1) - 45) - 7;
            int colX = (screenWidth >> 1) - 33;
            if (running) {
                running = false;
                dirty2 = true;
                if (frame == 0) {
                    releaseLevelImages();
                    hudImages[1] = loadImage("/menumark.png");
                    hudImages[2] = loadImage("/menuok.png");
                    hudImages[3] = loadImage("/arrow.png");
                    hudImages[39] = loadImage("/bgtile.png");
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                drawBackground();
                drawCorners();
                frame = 0;
            }
            if (frame > 0) {
                // Repaints the 80x105 menu area before the six 15-px rows are drawn again. This
                // erases the previous tick's highlight.
                graphics.setClip(colX, rowY, 80, 105);
                drawBackground();
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
            for (int idx = 0; idx < 6; idx++) {
                // debugMode holds whether row idx is drawn highlighted on this tick. The selected
                // row blinks every 2 ticks.
                debugMode = frame % 4 < 2 && menuIndex == idx;
                if (debugMode) {
                    graphics.setColor(0x0024ff00);
                } else {
                    graphics.setColor(0x00106e00);
                }
                drawText(mainMenuItems[idx], colX, rowY + idx * 15, 0x14);
            }
            int pos = 0;
            for (int step = -1; step < 2; step++) {
                int neighbor = menuIndex + step;
                if (neighbor < 0) {
                    int wrap = 6;
                } else if (neighbor > 6) {
                    int wrap = 0;
                }
            }
        } else if (phaseTimer == 30 || phaseTimer == 1110) {
            int titleY = 25;
            if (running) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                running = false;
                dirty2 = true;
                hudImages[39] = loadImage("/bgtile.png");
                drawBackground();
                hudImages[1] = loadImage("/menumark.png");
                drawCorners();
                graphics.setColor(0x0049db00);
                drawText("Help", screenWidth >> 1, titleY, 0x11);
                graphics.setColor(0x00004900);
                graphics.fillRect(0, screenHeight - 10, screenWidth, 10);
                int okIdx = 2;
                // 1110 uses the same layout but takes its OK and arrow images from slots 16 and 12
                // instead of 2 and 3.
                if (phaseTimer == 1110) {
                    okIdx = 16;
                }
                graphics.drawImage(hudImages[okIdx], screenWidth >> 1, screenHeight - 8, 0x11);
                // Each 7x7 clip shows half of a two-frame arrow image. The left arrow is columns
                // 0–6. The right arrow is drawn 7 px left of its clip, so it shows columns 7–13.
                graphics.setClip(2, screenHeight - 8, 7, 7);
                int arrowIdx = 3;
                if (phaseTimer == 1110) {
                    arrowIdx = 12;
                }
                graphics.drawImage(hudImages[arrowIdx], 2, screenHeight - 8, 0x14);
                graphics.setClip(screenWidth - 9, screenHeight - 8, 7, 7);
                graphics.drawImage(hudImages[arrowIdx], (screenWidth - 9) - 7, screenHeight - 8, 0x14);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                drawHelpText(titleY + 16);
            }
        } else if (phaseTimer == 40) {
            int titleY = 25;
            int lineH = 18;
            if (running) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                running = false;
                dirty2 = true;
                drawBackground();
                drawCorners();
                graphics.setColor(0x0049db00);
                drawText("Options", screenWidth >> 1, titleY, 0x11);
                graphics.setColor(0x00004900);
                graphics.fillRect(0, screenHeight - 10, screenWidth, 10);
                graphics.drawImage(hudImages[2], screenWidth >> 1, screenHeight - 8, 0x11);
            }
            int centerX = screenWidth / 2;
            int soundY = titleY + (10 + lineH);
            // The area under the title is repainted every tick so the Sound value can change in
            // place.
            graphics.setClip(10, soundY, screenWidth - 20, screenHeight - (soundY + 10));
            drawBackground();
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0x0024ff00);
            drawText("Sound", centerX, soundY, 0x11);
            drawText(new StringBuffer().append("< ").append(soundOn == 0 ? "Off" : "On").append(" >").toString(), centerX,
                    soundY + lineH, 0x11);
        } else if (phaseTimer == 60) {
            if (running) {
                hudImages[1] = loadImage("/cred.png");
                running = false;
                dirty2 = true;
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0x00ffffff);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(hudImages[1], screenWidth / 2, (screenHeight / 2) - 5, 3);
                graphics.setColor(0);
                // getAppProperty reads the MIDlet-Version attribute. If it is absent, null is
                // appended as the text "null".
                drawText(new StringBuffer().append("Ver ").append(midlet.getAppProperty("MIDlet-Version")).toString(), 5,
                        screenHeight - 15, 0x14);
                drawText("Back", screenWidth - 30, screenHeight - 15, 0x14);
            }
        } else if (phaseTimer == 90) {
            int textX = (screenWidth >> 1) - 30;
            int textY = (screenHeight >> 1) - 35;
            if (running) {
                running = false;
                dirty2 = true;
                graphics.setClip(0, 0, screenWidth, screenHeight);
                drawBackground();
                drawCorners();
            }
            graphics.setClip(0, textY, screenWidth, 60);
            drawBackground();
            graphics.setClip(0, 0, screenWidth, screenHeight);
            for (int idx = 0; idx < 3; idx++) {
                debugMode = (frame % 4 < 2) && menuIndex == idx;
                if (debugMode) {
                    graphics.setColor(0x0024ff00);
                } else {
                    graphics.setColor(0x00106e00);
                }
                drawText(difficultyItems[idx], textX, textY + idx * 15, 0x14);
            }
        } else if (phaseTimer == 99) {
            if (running) {
                running = false;
                dirty2 = true;
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if (frame == 0) {
                    lines = null;
                    releaseLevelImages();
                    resourcePath = "/prologue.t";
                    lines = splitPipes(readResourceText());
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0x0049d800);
                for (int idx = 0; idx < lines.length; idx++) {
                    drawText(lines[idx], screenWidth >> 1, 50 + idx * 15, 0x11);
                }
                playSound(11);
            }
        } else if (phaseTimer == 100) {
            if (running) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                running = false;
                dirty2 = true;
                frame = 0;
                releaseLevelImages();
                releaseImages();
                hudImages[0] = loadImage("/chapter_b.png");
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                dirty = false;
                graphics.setColor(0x00770000);
                graphics.fillRect(0, screenHeight - 2, screenWidth, 2);
                pauseSound();
                playSound(4);
            }
            animateBars();
            // Frame 30 draws half the bright bar. Frame 31 fills it, resets level to 0 and enters
            // the briefing at frame 0.
            if (frame >= 30) {
                graphics.setColor(0x00ff0000);
                if (frame == 30) {
                    graphics.fillRect(0, screenHeight - 2, screenWidth / 2, 2);
                } else if (frame == 31) {
                    releaseImages();
                    releaseLevelImages();
                    frame = -1;
                    running = true;
                    phaseTimer = 110;
                    level = 0;
                    graphics.fillRect(0, screenHeight - 2, screenWidth, 2);
                }
            }
        } else if (phaseTimer == 110 || phaseTimer == 4100 || phaseTimer == 4200) {
            if (running) {
                running = false;
                dirty2 = true;
                graphics.setColor(0x0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                releaseLevelImages();
                releaseImages();
                if (phaseTimer == 110) {
                    hudImages[0] = loadImage("/result0.png");
                } else if (phaseTimer == 4100) {
                    hudImages[0] = loadImage("/end1.png");
                } else if (phaseTimer == 4200) {
                    hudImages[0] = loadImage("/end2.png");
                }
                hudImages[1] = loadImage("/skip.png");
                hudImages[2] = loadImage("/ok.png");
                if (frame == 0) {
                    lines = null;
                    if (phaseTimer == 110) {
                        // Only the briefing picks its text by level. 4100 and 4200 read whatever
                        // resourcePath already holds.
                        resourcePath = new StringBuffer().append("/v").append(level).append(".t").toString();
                    }
                    lines = splitPipes(readResourceText());
                }
                if (phaseTimer == 110) {
                    pauseSound();
                    playSound(13);
                    graphics.setColor(0x00ff00);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    // missionBriefs and levelNames both have 10 entries, so level must be 0–9
                    // here.
                    drawText(missionBriefs[level], 3, 24, 0x14);
                }
                graphics.drawImage(hudImages[2], 1, screenHeight - 8, 0x14);
                graphics.drawImage(hudImages[1], screenWidth - hudImages[1].getWidth() - 2, screenHeight - 8, 0x14);
                drawHud2();
            }
            if (frame == 0) {
                drawHud2();
            }
        } else if (phaseTimer == 120) {
            if (running) {
                running = false;
                dirty2 = true;
                frame = 0;
                releaseLevelImages();
                hudImages[0] = loadImage(new StringBuffer().append("/chapter").append(level).append(".png").toString());
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                dirty = false;
                graphics.setColor(0x00770000);
                graphics.fillRect(0, screenHeight - 2, screenWidth, 2);
                pauseSound();
                playSound(4);
            }
            // sector name fades in, then dims
            if (frame <= 15) {
                // Fade-in: red rises 18 per frame. Frame 10 gives 180, and frame 15 gives 270,
                // clamped to 255.
                int red = frame * 18;
                if (red > 255) {
                    red = 255;
                }
                graphics.setColor(red, 0, 0);
            } else {
                // Then red dims 18 per frame down to a floor of 125. Frame 20 gives 165, and frame
                // 23 gives 111, clamped to 125.
                int red = 255 - (frame - 15) * 18;
                if (red < 125) {
                    red = 125;
                }
                graphics.setColor(red, 0, 0);
            }
            String s = levelNames[level];
            // Level 0 shows its name alone. Other levels get the "SECTOR " prefix.
            if (level != 0) {
                s = new StringBuffer().append("SECTOR ").append(s).toString();
            }
            drawText(s, 6, screenHeight - 18, 0x14);
            animateBars();
            if (frame >= 30) {
                // At frame 30 it switches to the loading phase. -1 makes that phase start at frame
                // 0.
                frame = -1;
                phaseTimer = 121;
            }
        } else if (phaseTimer == 121) {
            String s;
            if (running) {
                running = false;
                dirty2 = true;
                frame = 0;
                releaseLevelImages();
                hudImages[0] = loadImage(new StringBuffer().append("/chapter").append(level).append(".png").toString());
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                dirty = false;
                graphics.setColor(0x00770000);
                graphics.fillRect(0, screenHeight - 2, screenWidth, 2);
                graphics.setColor(0x007d0000);
                s = levelNames[level];
                if (level != 0) {
                    s = new StringBuffer().append("SECTOR ").append(s).toString();
                }
                drawText(s, 6, screenHeight - 18, 0x14);
                graphics.drawImage(hudImages[0], 0, (screenHeight - 18) - 17 - 2, 0x14);
            }
            if (frame >= 0) {
                if (frame == 0) {
                    releaseImages();
                    releaseLevelImages();
                }
                loadStageAssets();
                // The 60 bytes of codeBuffer are cleared on each of the loading ticks.
                for (int idx = 0; idx < 60; idx++) {
                    codeBuffer[idx] = 0;
                }
                if (frame == 7) {
                    // Loads min(reserve, stats[4]) bullets. Example: with reserve 250 and stats[4]
                    // 60, energy becomes 60 and reserve 190. With reserve 40, energy becomes 40
                    // and reserve 0.
                    if (reserve >= stats[4]) {
                        energy = stats[4];
                        reserve -= energy;
                    } else {
                        energy = reserve;
                        reserve = 0;
                    }
                    // frame = -1 plus the increment at the end of the tick make play start at
                    // frame 0. The first play tick then skips board rendering because of the frame
                    // > 0 guard.
                    frame = -1;
                    running = true;
                    phaseTimer = 1000;
                    pauseSound();
                    playSound(8);
                }
                graphics.setColor(0x00ff0000);
                // The progress bar grows 20 px per frame and reaches 140 px at frame 7, the tick
                // that hands over to play.
                graphics.fillRect(0, screenHeight - 2, frame * 20, 2);
            }
        } else if (phaseTimer == 1900) {
            if (running) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                running = false;
                dirty2 = true;
                // Action 99 with actionFrame 100 is set before the board and player are drawn for
                // this screen.
                state.action = 99;
                state.actionFrame = 100;
                drawBuffer();
                drawHud();
                renderBoard();
                renderPlayer();
                drawEffects();
                updateParticles();
            }
            if (frame == 0) {
                pauseSound();
                playSound(15);
            }
            renderBoard();
            renderPlayer();
            drawEffects();
            graphics.setColor(0);
            graphics.fillRect(0, 46, screenWidth, 25);
            // Drawing here uses board coordinates shifted by scrollX. The next translate call puts
            // the shift back.
            graphics.translate(scrollX, 0);
            // Each 30x9 clip shows a different part of hudImages[26]. The first shows image
            // columns 0–29. The second, with the image at x 11, shows columns 72–101.
            graphics.setClip(50, 49, 30, 9);
            graphics.drawImage(hudImages[26], 50, 49, 0x14);
            graphics.setClip(83, 49, 30, 9);
            graphics.drawImage(hudImages[26], 11, 49, 0x14);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(hudImages[39], (160 - hudImages[39].getWidth()) / 2, 62, 0x14);
            // Subtracting the current translate X resets the horizontal shift to 0 whatever it has
            // grown to. Vertical translation is left alone.
            graphics.translate(-graphics.getTranslateX(), 0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            drawBorders();
        } else if (phaseTimer == 1500) {
            // Centres the 90-px board between y 53 and 29 px above the bottom. With a height of
            // 208: (208 - 53 - 29 - 90) / 2 = 18, so boardY is 71.
            int boardY = 53 + ((screenHeight - 53 - 29) - 90) / 2;
            int unusedA = 0;
            int unusedB = 0;
            // Centres gridCols cells of 20 px inside the 100-px board at x 13. For 3 columns: 13 +
            // (100 - 60) / 2 = 33. gridY does the same in 90 px with 18 px per row.
            int gridX = 13 + ((100 - gridCols * 10 * 2) / 2);
            int gridY = boardY + ((90 - gridRows * 9 * 2) / 2);
            if (running) {
                running = false;
                dirty2 = true;
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(0x00096100);
                graphics.fillRect(0, 13, 9, 9);
                graphics.fillRect(85, 13, screenWidth - 85, 9);
                graphics.setClip(11, 13, 71, 9);
                graphics.drawImage(hudImages[26], 11, 13, 0x14);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(hudImages[27], 11, 26, 0x14);
                drawScoreDigits(hudImages[8], 46, 26);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(hudImages[32], 129, boardY - 2, 0x14);
                graphics.drawImage(hudImages[33], 129, (boardY - 2) + 32, 0x14);
                graphics.drawImage(hudImages[34], 129, (boardY - 2) + 64, 0x14);
                for (int idx = 0; idx < 3; idx++) {
                    graphics.setColor(0, 44, 0);
                    graphics.fillRect(129, ((boardY - 2) + 13) + idx * 32, 39, 18);
                    graphics.setColor(0x00096100);
                    graphics.fillRect(131, ((boardY - 2) + 13) + idx * 32, 35, 16);
                    graphics.drawImage(hudImages[20], 156, (((boardY - 2) + 13) + 6) + idx * 32, 0x14);
                }
                drawThreeDigits(hudImages[8], 134, ((boardY - 2) + 13) + 6, state.health);
                drawThreeDigits(hudImages[8], 134, (((boardY - 2) + 13) + 32) + 6, bestTime);
                drawThreeDigits(hudImages[8], 134, (((boardY - 2) + 13) + 64) + 6, bonus);
                graphics.drawImage(hudImages[9], 1, screenHeight - 8, 0x14);
                frame = 0;
            }
            if (frame == 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 37, screenWidth, 14);
                graphics.fillRect(13, boardY, 100, 90);
                graphics.setColor(0x00096100);
                graphics.fillRect(0, 38, screenWidth, 11);
                graphics.drawRect(13, boardY, 99, 89);
                graphics.setColor(0x00ffd800);
                // Highlights the selected tab. Tabs are 39 px wide starting at x 9.
                graphics.fillRect(9 + tabIndex * 39, 37, 39, 12);
                graphics.fillRect(0, 49, screenWidth, 2);
                graphics.drawImage(hudImages[30], 11, 40, 0x14);
                graphics.drawImage(hudImages[31], 60, 40, 0x14);
                graphics.setColor(0x00999999);
                graphics.fillRect(0, (screenHeight - 10) - 19, screenWidth, 19);
                graphics.setColor(0x004e4e4e);
                graphics.drawRect(0, (screenHeight - 10) - 19, screenWidth - 1, 18);
            }
            if (tabIndex == 0) {
                if (frame == 0) {
                    // loadLevel(phase) runs before stats and levelName are read below.
                    loadLevel(phase);
                    graphics.fillRect(19, 52 + boardY, 88, 1);
                    graphics.fillRect(19, 66 + boardY, 88, 1);
                    graphics.setColor(0x00ff0000);
                    graphics.fillRect(64, boardY + 3, 2, 1);
                    graphics.fillRect(63, boardY + 4, 4, 1);
                    graphics.fillRect(62, boardY + 5, 6, 1);
                    graphics.fillRect(62, boardY + 84, 6, 1);
                    graphics.fillRect(63, boardY + 85, 4, 1);
                    graphics.fillRect(64, boardY + 86, 2, 1);
                    graphics.drawImage(hudImages[36], 19, 43 + boardY, 0x14);
                    graphics.drawImage(hudImages[37], 19, 57 + boardY, 0x14);
                    graphics.drawImage(hudImages[38], 19, 71 + boardY, 0x14);
                    graphics.setColor(0x0024ff00);
                    // Integer division comes first, so stats[1] = 47 gives 9 * 2 = 18 px. stats[2]
                    // is scaled by 16 first: 3 gives 48 / 5 * 2 = 18 px.
                    graphics.fillRect(67, boardY + 43, (stats[1] / 5) * 2, 7);
                    graphics.fillRect(67, boardY + 57, (stats[3] / 5) * 2, 7);
                    graphics.fillRect(67, boardY + 71, (stats[2] << 4) / 5 * 2, 7);
                    Image image = loadImage(new StringBuffer().append("/gun").append(phase).append(".png").toString());
                    graphics.drawImage(image, 13 + ((100 - image.getWidth()) / 2), 7 + boardY, 0x14);
                    Object o = null;
                    graphics.setColor(0x00ffffff);
                    // The caption groups the slot numbers into the same ranges the stage rewards
                    // unlock: 0–6, 7–14, and 15 and up.
                    if (phase < 7) {
                        drawText(new StringBuffer().append(levelName).append("/").append("Pistol").toString(), 5,
                                ((screenHeight - 10) - 19) + 2, 0x14);
                    } else if (phase >= 7 && phase <= 14) {
                        drawText(new StringBuffer().append(levelName).append("/").append("SMG").toString(), 5,
                                ((screenHeight - 10) - 19) + 2, 0x14);
                    } else {
                        drawText(new StringBuffer().append(levelName).append("/").append("MG").toString(), 5,
                                ((screenHeight - 10) - 19) + 2, 0x14);
                    }
                }
            } else {
                if (frame == 0) {
                    int[] xs = new int[4];
                    int[] ys = new int[4];
                    int count = 0;
                    int cells = gridCols * gridRows;
                    for (int cell = 0; cell < cells; cell++) {
                        for (int row = 0; row < 9; row++) {
                            for (int col = 0; col < 10; col++) {
                                // levelGrid is [cell][row][col]. Each cell is 10x9 tiles, and
                                // cells run row-major across gridCols, drawn 2 px per tile.
                                // Example: with gridCols 3, cell 4, row 2, col 5 lands at gridX +
                                // 30 and gridY + 22.
                                if (levelGrid[cell][row][col] >= 25 && levelGrid[cell][row][col] <= 80) {
                                    graphics.setColor(0, 180, 0);
                                    graphics.fillRect(gridX + (cell % gridCols * 10 + col) * 2,
                                            gridY + (cell / gridCols * 9 + row) * 2, 2, 2);
                                } else if (levelGrid[cell][row][col] >= 97 && levelGrid[cell][row][col] <= 100) {
                                    // xs and ys hold 4 entries. More than four tiles valued 97–100
                                    // across the map would throw ArrayIndexOutOfBoundsException.
                                    xs[count] = gridX + (cell % gridCols * 10 + col) * 2;
                                    ys[count] = gridY + (cell / gridCols * 9 + row) * 2;
                                    count++;
                                }
                            }
                        }
                    }
                    // The marks are drawn after all terrain so they stay on top. Each is 4x4,
                    // centred on the 2x2 tile by the -1 offset.
                    graphics.setColor(0x00ffffff);
                    for (int k = 0; k < count; k++) {
                        graphics.fillRect(xs[k] - 1, ys[k] - 1, 4, 4);
                    }
                    graphics.setColor(0x00ffffff);
                    drawText(missionBriefs[level], 5, ((screenHeight - 10) - 19) + 3, 0x14);
                }
                int markX = gridX + (currentLevel % gridCols * 10 + state.tileCol) * 2;
                int markY = gridY + (currentLevel / gridCols * 9 + state.tileRow) * 2;
                // The player mark cycles its red through 255, 205, 155, 105, 55 and 5 every 6
                // frames.
                graphics.setColor(255 - frame % 6 * 50, 0, 0);
                graphics.fillRect(markX - 1, markY - 1, 4, 4);
            }
        } else if (phaseTimer == 1600) {
            int unusedA = 0;
            int unusedB = 0;
            int gridX = 0 + ((160 - gridCols * 10 * 2) / 2);
            int gridY = (96 - gridRows * 9 * 2) / 2;
            if (running) {
                running = false;
                dirty2 = true;
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                int[] xs = new int[4];
                int[] ys = new int[4];
                int count = 0;
                int cells = gridCols * gridRows;
                for (int cell = 0; cell < cells; cell++) {
                    for (int row = 0; row < 9; row++) {
                        for (int col = 0; col < 10; col++) {
                            if (levelGrid[cell][row][col] >= 25 && levelGrid[cell][row][col] <= 80) {
                                graphics.setColor(0, 200, 0);
                                graphics.fillRect(scrollX + gridX + (cell % gridCols * 10 + col) * 2,
                                        gridY + (cell / gridCols * 9 + row) * 2, 2, 2);
                            } else if (levelGrid[cell][row][col] >= 97 && levelGrid[cell][row][col] <= 100) {
                                xs[count] = gridX + (cell % gridCols * 10 + col) * 2;
                                ys[count] = gridY + (cell / gridCols * 9 + row) * 2;
                                count++;
                            }
                        }
                    }
                }
                // Anchored by its bottom edge at y 142.
                drawText("7 : Exit", screenWidth / 2, 142, 0x21);
                graphics.setColor(0x00ffffff);
                for (int k = 0; k < count; k++) {
                    graphics.fillRect(xs[k] - 1, ys[k] - 1, 4, 4);
                }
                drawHud();
                drawScanner();
                drawBorders();
            }
            int markX = gridX + (currentLevel % gridCols * 10 + state.tileCol) * 2;
            int markY = gridY + (currentLevel / gridCols * 9 + state.tileRow) * 2;
            graphics.setColor(255 - frame % 6 * 50, 0, 0);
            graphics.fillRect(scrollX + markX, markY, 4, 4);
        } else if (phaseTimer == 1100) {
            if (running) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                running = false;
                dirty2 = true;
                drawBuffer();
                drawHud();
                renderBoard();
                renderPlayer();
                drawEffects();
                updateParticles();
                drawScanner();
                drawBorders();
            }
            drawMenu();
            // The exit prompt is a 50-px box starting 30 px above the screen centre, redrawn over
            // the menu each tick while cheatMode is set.
            if (cheatMode) {
                int centerY = screenHeight >> 1;
                graphics.setColor(0);
                graphics.fillRect(0, centerY - 30, screenWidth, 50);
                graphics.setColor(0x0024ff00);
                graphics.drawRect(0, centerY - 30, screenWidth - 1, 49);
                drawText("Exit the game?", screenWidth >> 1, (centerY - 30) + 6, 0x11);
                drawText("1.Yes  2.No", screenWidth >> 1, ((centerY - 30) + 6) + 18 + 5, 0x11);
            }
        } else if (phaseTimer == 2000) {
            if (running) {
                running = false;
                dirty2 = true;
                state.action = 0;
                state.actionFrame = 0;
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                drawBuffer();
                drawHud();
                renderBoard();
                renderPlayer();
                drawEffects();
                updateParticles();
                drawScanner();
                drawBorders();
                drawDialog(0);
            }
            if (frame == 0) {
                // Copies a 36x34 patch of bufferImage at board x 124, shifted by scrollX. Phase
                // 4000 copies the same size at the right screen edge with no shift.
                graphics.translate(scrollX, 0);
                graphics.setClip(124, (screenHeight - 49) - 34, 36, 34);
                graphics.drawImage(bufferImage, 0, 0, 0x14);
                graphics.translate(-graphics.getTranslateX(), 0);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                renderBoard();
                renderPlayer();
                drawEffects();
                drawHud();
                drawBorders();
                drawDialog(0);
            }
        } else if (phaseTimer == 2100) {
            if (running) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                running = false;
                dirty2 = true;
                state.action = 0;
                state.actionFrame = 0;
                drawBuffer();
                drawHud();
                renderBoard();
                renderPlayer();
                drawEffects();
                updateParticles();
                drawBorders();
            }
            drawLockOverlay();
        } else if (phaseTimer == 4000) {
            if (running) {
                running = false;
                dirty2 = true;
                state.action = 0;
                state.actionFrame = 0;
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                drawBuffer();
                drawHud();
                renderBoard();
                renderPlayer();
                drawEffects();
                updateParticles();
                drawScanner();
                drawBorders();
                drawDialog(0);
            }
            if (frame == 0) {
                drawBorders();
                state.action = 0;
                state.actionFrame = 0;
                graphics.setClip(screenWidth - 36, (screenHeight - 49) - 34, 36, 34);
                graphics.drawImage(bufferImage, 0, 0, 0x14);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                renderBoard();
                renderPlayer();
                drawEffects();
                pauseSound();
                drawDialog(0);
            }
        } else if (phaseTimer == 5000) {
            if (running) {
                running = false;
                dirty2 = true;
                releaseLevelImages();
                releaseImages();
                for (int idx = 0; idx < 5; idx++) {
                    hudImages[idx] = loadImage(new StringBuffer().append("/result").append(idx).append(".png").toString());
                }
                hudImages[8] = loadImage("/su1.png");
                hudImages[9] = loadImage("/pause1.png");
                hudImages[10] = loadImage("/face1.png");
                hudImages[11] = loadImage("/ok.png");
                hudImages[12] = loadImage("/mark0.png");
                int imgX = (screenWidth - hudImages[0].getWidth()) / 2;
                int imgY = ((screenHeight - hudImages[0].getHeight()) / 2) - 10;
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(0x00106e00);
                graphics.fillRect(0, 7, 2, 7);
                graphics.fillRect(104, 7, screenWidth - 104, 7);
                graphics.drawImage(hudImages[1], 4, 6, 0x14);
                graphics.drawImage(hudImages[2], 65, 6, 0x14);
                // The 8x9 clip shows one 8-px glyph of a strip. For lastStage 3 the image starts
                // at x 37, so columns 16–23 are visible.
                if (lastStage >= 1) {
                    graphics.setClip(53, 6, 8, 9);
                    graphics.drawImage(hudImages[3], 53 - (lastStage - 1) * 8, 6, 0x14);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
                // Guarded by frame == 0, so the stage's score is added exactly once even though
                // the screen is redrawn.
                if (frame == 0) {
                    // One point is lost per 10 play ticks, counted by startTime. Example: 8000
                    // ticks gives 3000 - 800 = 2200, and 30000 or more gives 0.
                    long timeBonus = 3000L - startTime / 10L;
                    if (timeBonus < 0L) {
                        timeBonus = 0;
                    }
                    score += timeBonus + state.health + bestTime + bonus;
                    if (bonusGrade == 3) {
                        score += 3000L;
                    }
                }
                graphics.drawImage(hudImages[9], 4, 20, 0x14);
                drawScoreDigits(hudImages[8], 38, 20);
                graphics.setClip(84, 23, 18, 4);
                graphics.drawImage(hudImages[4], 61, 20, 0x14);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(hudImages[0], imgX, imgY, 0x14);
                graphics.drawImage(hudImages[11], 1, screenHeight - 8, 0x14);
                graphics.drawImage(hudImages[4], (screenWidth - hudImages[4].getWidth()) - 2, screenHeight - 8, 0x14);
                graphics.drawImage(hudImages[10], (screenWidth - hudImages[10].getWidth()) - 2,
                        (((screenHeight - 10) - 35) - hudImages[10].getHeight()), 0x14);
                graphics.setColor(187, 187, 187);
                graphics.drawRect(0, screenHeight - 47, screenWidth - 1, 37);
                graphics.setColor(68, 68, 68);
                graphics.fillRect(2, screenHeight - 45, screenWidth - 4, 34);

                if (lastStage >= 1) {
                    if (frame == 0) {
                        if (lastStage < 9) {
                            // Stage lastStage is recorded at index lastStage - 1. Stages 9 and
                            // later all share index 8.
                            killCounts[lastStage - 1] = curWeapon;
                        } else {
                            killCounts[8] = curWeapon;
                        }
                    }

                    // Every killCounts[k] below lastStage is read 1-based, so it must be at least
                    // 1; a 0 indexes -1 and throws ArrayIndexOutOfBoundsException.
                    for (int k = 0; k < lastStage; k++) {
                        graphics.setClip((endPositions[k][killCounts[k] - 1] - 2) + imgX - 7,
                                (hitX[k][killCounts[k] - 1] + imgY) - 39 - 2, 8, 8);
                        graphics.drawImage(hudImages[12],
                                (endPositions[k][killCounts[k] - 1] - 2) + imgX - 7,
                                (hitX[k][killCounts[k] - 1] + imgY) - 39 - 2, 0x14);
                    }
                }
                // Only stages below 9 have a row for a current-stage mark; markIndex is 1-based
                // like killCounts.
                if (lastStage < 9) {
                    graphics.setClip(
                            (endPositions[lastStage][markIndex - 1] - 2) + imgX - 7,
                            (hitX[lastStage][markIndex - 1] + imgY) - 39 - 2, 8, 8);
                    // The image is drawn 8 px left of its 8x8 clip, so the current stage shows the
                    // mark's second 8-px frame while earlier stages show the first.
                    graphics.drawImage(hudImages[12],
                            ((endPositions[lastStage][markIndex - 1] - 2) - 8) + imgX - 7,
                            (hitX[lastStage][markIndex - 1] + imgY) - 39 - 2, 0x14);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }

                // reward for the cleared stage: a new weapon, or 100 bullets when none is left
                if (frame == 0) {
                    pauseSound();
                    playSound(14);
                    // Here damageMultiplier works as a reward flag. It is 100 only when the
                    // searched slot range has nothing locked. The reserve top-up and the caption
                    // below both test it.
                    damageMultiplier = 0;
                    // level is advanced before the reward checks. Clearing stage 2 gives level 3,
                    // which rewards a slot from 0–6. Stage 5 gives level 6 and slots 7–14.
                    level++;
                    if (level > 9) {
                        // Past level 9 each clear unlocks slot 15 + bonus2 % 12. That cycles
                        // through slots 15–26 and starts again at 15 after twelve clears.
                        unlocked[15 + bonus2 % 12] = 1;
                        loadLevel(15 + bonus2 % 12);
                        bonus2++;
                    } else if (level == 3) {
                        int slot = -1;
                        // Takes the first locked slot in 0–6. When all seven are unlocked, slot
                        // stays -1 and bullets are given instead.
                        for (int idx = 0; idx < 7; idx++) {
                            if (unlocked[idx] == 0) {
                                slot = idx;
                                break;
                            }
                        }
                        if (slot == -1) {
                            damageMultiplier = 100;
                        } else {
                            unlocked[slot] = 1;
                            loadLevel(slot);
                        }
                    } else if (level == 6) {
                        int slot = -1;
                        // Same search for slots 7–14.
                        for (int idx = 7; idx < 15; idx++) {
                            if (unlocked[idx] == 0) {
                                slot = idx;
                                break;
                            }
                        }
                        if (slot == -1) {
                            damageMultiplier = 100;
                        } else {
                            unlocked[slot] = 1;
                            loadLevel(slot);
                        }
                    }
                    // Bullets not spent in the stage go back to the reserve. Phase 121 draws the
                    // next load from it again.
                    reserve += energy;
                    energy = 0;
                    // The best score is only raised past level 9. Levels 3 and 6 never reach this
                    // test.
                    if (level != 3 && level != 6) {
                        if (level > 9 && score > bestScore) {
                            bestScore = score;
                        }
                    } else if (damageMultiplier == 100) {
                        // The top-up is capped at 250. Example: a reserve of 180 becomes 280, then
                        // 250.
                        reserve += 100;
                        if (reserve > 250) {
                            reserve = 250;
                        }
                    }
                    // Saved once, after the unlock, the reserve and the best score have all
                    // changed.
                    saveGame(0);
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0x00ffffff);
                drawText("Mission Complete!!", 5, (screenHeight - 47) + 4, 0x14);
                graphics.setColor(0x00ffff00);
                // Only levels 3, 6 and above 9 get a reward line. Other levels show just the
                // completion message.
                if (level > 9) {
                    drawText(new StringBuffer().append("Got ").append(levelName).toString(), 5,
                            ((screenHeight - 47) + 4) + 14, 0x14);
                } else if (level == 3 || level == 6) {
                    if (damageMultiplier == 100) {
                        drawText("Got 100 bullets!", 5, ((screenHeight - 47) + 4) + 14, 0x14);
                    } else {
                        drawText(new StringBuffer().append("Got ").append(levelName).toString(), 5,
                                ((screenHeight - 47) + 4) + 14, 0x14);
                    }
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if (cheatMode) {
                    int centerY = screenHeight >> 1;
                    graphics.setColor(0);
                    graphics.fillRect(0, centerY - 30, screenWidth, 50);
                    graphics.setColor(0x0024ff00);
                    graphics.drawRect(0, centerY - 30, screenWidth - 1, 49);
                    drawText("Exit the game?", screenWidth >> 1, (centerY - 30) + 6, 0x11);
                    drawText("1.Yes  2.No", screenWidth >> 1, ((centerY - 30) + 6) + 18 + 5, 0x11);
                }
            }
        } else if (phaseTimer == 10000) {
            // interlaced fade to black, then switch to the pending state
            graphics.setColor(0);
            // The fade blacks out even rows on frame 0 and odd rows on frame 1.
            if (frame == 0) {
                for (int row = 0; row < screenHeight; row++) {
                    if (row % 2 == 0) {
                        graphics.fillRect(0, row, screenWidth, 1);
                    }
                }
            } else if (frame == 1) {
                for (int row = 0; row < screenHeight; row++) {
                    if (row % 2 == 1) {
                        graphics.fillRect(0, row, screenWidth, 1);
                    }
                }
            } else if (frame == 2) {
                // On frame 2 it enters the phase held in stage, with running set and frame at -1
                // so that phase starts at 0.
                phaseTimer = stage;
                frame = -1;
                running = true;
            }
        }
        active = false;
        frame++;
        animFrame++;
        // Wrapping to 100 instead of 0 keeps every "frame == n" one-shot check for small n from
        // firing again. 100000 and 100 match modulo 4 and 6, so the frame % 4 and frame % 6 blinks
        // carry on with no jump.
        if (frame == 100000) {
            frame = 100;
        }
    }
}
