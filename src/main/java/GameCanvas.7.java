import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {
    FrameState player;
    FrameState[] actors;
    TileCell[][] tiles;
    PositionState[] drops;
    String[] lines;
    byte menuIndex;
    long score = 0L;
    int screenHeight;
    int screenWidth;
    boolean running = true;
    boolean cheatMode = false;
    int damageMultiplier;
    int phaseTimer = 0;
    int stage;
    byte difficulty2 = 0;
    byte mode2 = 0;
    int frame = 0;
    Image[] hudImages;
    Image[] spriteImages;
    Image gunImage;
    Image[] frameImages;
    Random random;
    int keyAction = 0;
    boolean paused2 = false;
    byte[] buffer;
    final int lanes;
    final int lives;
    final int bulletLimit;
    int gridCols;
    int gridRows;
    int level;
    byte[] codeBuffer;
    String resourcePath;
    int cameraX;
    int cameraY;
    int[] highScores;
    byte[] doorLocks;
    int pendingKey;
    boolean dirty;
    int ammo;
    int energy;
    int[] bombStats;
    int bestTime;
    int combo;
    String levelName;
    int delay;
    boolean finished;
    byte difficulty;
    int scrollX;
    int bonus3;
    private static boolean debugMode;
    Graphics graphics;
    SoundManager sound;
    byte soundOn;

    public void drawSprite( int index ) {
        int phase = frame % 4;
        // Flags up to 22 alternate two 16-pixel frames each tick. Flags 23 to 27 and 37 cycle
        // frame 0, 1, 0, 2 over four ticks, and other flags draw nothing. Only the caller's
        // current clip limits the strip to one frame.
        if ( actors[index].flagByte <= 22 ) {
            graphics.drawImage( spriteImages[actors[index].valJ], actors[index].regR - ( 1 + frame % 2 ) * 16, actors[index].countN, 20 );
        }
        else if ( actors[index].flagByte >= 23 && actors[index].flagByte <= 27 ) {
            if ( phase == 0 || phase == 2 ) {
                graphics.drawImage( spriteImages[actors[index].valJ], actors[index].regR + 0, actors[index].countN, 20 );
            }
            else if ( phase == 1 ) {
                graphics.drawImage( spriteImages[actors[index].valJ], actors[index].regR - 16, actors[index].countN, 20 );
            }
            else {
                graphics.drawImage( spriteImages[actors[index].valJ], actors[index].regR - 32, actors[index].countN, 20 );
            }
        }
        else if ( actors[index].flagByte == 37 ) {
            if ( phase == 0 || phase == 2 ) {
                graphics.drawImage( spriteImages[actors[index].valJ], actors[index].regR + 0, actors[index].countN, 20 );
            }
            else if ( phase == 1 ) {
                graphics.drawImage( spriteImages[actors[index].valJ], actors[index].regR - 16, actors[index].countN, 20 );
            }
            else {
                graphics.drawImage( spriteImages[actors[index].valJ], actors[index].regR - 32, actors[index].countN, 20 );
            }
        }
        return;
    }

    public void updateTileFrames() {
        int total = gridCols * gridRows;
        // The row index runs to gridCols*gridRows, so tiles needs that many rows of at least 7
        // cells.
        for ( int row = 0; row < total; ++row )
            for ( int col = 0; col < 7; ++col )
                if ( tiles[row][col].data[0] >= 1 && tiles[row][col].data[0] <= 9 ) {
                    // The byte cast wraps for inputs of 8 or more, e.g. 3 gives 48 but 8 gives
                    // -128.
                    tiles[row][col].data[3] = ( byte )( tiles[row][col].data[1] * 16 );
                    tiles[row][col].data[4] = ( byte )( tiles[row][col].data[2] * 16 );
                }
        return;
    }

    private void drawCorners() {
        graphics.drawImage( hudImages[1], 2, 2, 20 );
        graphics.drawImage( hudImages[1], screenWidth - 5, 2, 20 );
        graphics.drawImage( hudImages[1], 2, screenHeight - 5, 20 );
        graphics.drawImage( hudImages[1], screenWidth - 5, screenHeight - 5, 20 );
        return;
    }

    public void drawHud() {
        int top = 0;
        final int panelTop = 144;
        final int panelHeight = screenHeight - panelTop;
        graphics.setColor( 0 );
        graphics.fillRect( 0, panelTop, 160, panelHeight );
        if ( screenHeight >= 202 ) {
            graphics.setColor( 11, 73, 0 );
            graphics.fillRect( 0, screenHeight - 10, screenWidth, 1 );
            graphics.drawImage( hudImages[23], 1, screenHeight - 8, 20 );
            graphics.drawImage( hudImages[24], screenWidth - hudImages[24].getWidth() - 2, screenHeight - 8, 20 );
        }
        graphics.translate( scrollX, 0 );
        graphics.setColor( 136, 136, 136 );
        graphics.drawRect( 0, panelTop, 159, 33 );
        graphics.setColor( 11, 73, 0 );
        graphics.fillRect( 2, panelTop + 2, 26, 18 );
        graphics.fillRect( 29, panelTop + 2, 26, 18 );
        graphics.fillRect( 56, panelTop + 2, 26, 18 );
        graphics.drawImage( hudImages[20], 22, panelTop + 12, 20 );
        graphics.drawImage( hudImages[20], 49, panelTop + 12, 20 );
        graphics.drawImage( hudImages[20], 76, panelTop + 12, 20 );
        graphics.setColor( 0, 182, 0 );
        graphics.fillRect( 2, panelTop + 21, 3, 11 );
        graphics.fillRect( 80, panelTop + 21, 3, 11 );
        graphics.drawImage( hudImages[17], 12, panelTop + 4, 20 );
        graphics.drawImage( hudImages[18], 38, panelTop + 4, 20 );
        graphics.drawImage( hudImages[19], 66, panelTop + 4, 20 );
        graphics.drawImage( gunImage, 83, panelTop + 2, 20 );
        if ( screenHeight >= 202 && screenHeight < 222 ) {
            // Centres the scanner row between the 34-pixel panel and the 10-pixel bottom strip.
            // For screenHeight 208 and a 14-pixel image that is 178 + (64-34-10-14)/2 = 181. Below
            // 202, bonus3 keeps its previous value.
            bonus3 = panelTop + 34 + ( panelHeight - 34 - 10 - hudImages[25].getHeight() ) / 2;
        }
        else if ( screenHeight >= 222 ) {
            bonus3 = panelTop + 34 + ( panelHeight - 34 - 10 - 17 - hudImages[25].getHeight() ) / 2;
            graphics.drawImage( frameImages[4], 0, screenHeight - 10 - 17, 20 );
        }
        // Resets the x translation to zero before the helpers below, which each translate by
        // scrollX themselves.
        graphics.translate( -graphics.getTranslateX(), 0 );
        drawStatusRow( 0 );
        graphics.setClip( 0, 0, screenWidth, screenHeight );
        drawPlayerHealth();
        drawShields();
        drawKeys();
        return;
    }

    public void drawStatusRow( int mode ) {
        graphics.translate( scrollX, 0 );
        if ( mode == 0 ) {
            graphics.setColor( 0, 146, 0 );
        }
        else if ( mode == 1 ) {
            graphics.setColor( 255, 255, 0 );
        }
        else {
            graphics.setColor( 255, 150, 0 );
        }
        graphics.fillRect( 5, 165, 75, 11 );
        graphics.drawImage( hudImages[22], 10, 168, 20 );
        graphics.drawImage( hudImages[21], 54, 167, 20 );
        // Undone before drawStatusBar, which adds scrollX again and would otherwise double it.
        graphics.translate( -graphics.getTranslateX(), 0 );
        drawStatusBar( 36, 167, energy, mode );
        drawStatusBar( 59, 167, ammo, mode );
        return;
    }

    public void drawPlayerHealth() {
        graphics.translate( scrollX, 0 );
        graphics.setColor( 11, 73, 0 );
        graphics.fillRect( 4, 156, 17, 7 );
        drawThreeDigits( hudImages[8], 4, 156, player.valD );
        graphics.translate( -graphics.getTranslateX(), 0 );
        graphics.setClip( 0, 0, screenWidth, screenHeight );
        return;
    }

    public void drawShields() {
        graphics.translate( scrollX, 0 );
        graphics.setColor( 11, 73, 0 );
        graphics.fillRect( 31, 156, 17, 7 );
        drawThreeDigits( hudImages[8], 31, 156, bestTime );
        graphics.translate( -graphics.getTranslateX(), 0 );
        graphics.setClip( 0, 0, screenWidth, screenHeight );
        return;
    }

    public void drawKeys() {
        graphics.translate( scrollX, 0 );
        graphics.setColor( 11, 73, 0 );
        graphics.fillRect( 58, 156, 17, 7 );
        drawThreeDigits( hudImages[8], 58, 156, combo );
        graphics.translate( -graphics.getTranslateX(), 0 );
        graphics.setClip( 0, 0, screenWidth, screenHeight );
        return;
    }

    public void drawStatusBar( int x, int y, int value, int mode ) {
        graphics.translate( scrollX, 0 );
        if ( mode == 0 ) {
            graphics.setColor( 0, 146, 0 );
        }
        else if ( mode == 1 ) {
            graphics.setColor( 255, 255, 0 );
        }
        else if ( mode == 2 ) {
            graphics.setColor( 255, 150, 0 );
        }
        graphics.fillRect( x, y, 17, 7 );
        drawThreeDigits( hudImages[8], x, y, value );
        graphics.translate( -graphics.getTranslateX(), 0 );
        graphics.setClip( 0, 0, screenWidth, screenHeight );
        return;
    }

    public void spawnParticle( int x, int y, int dir ) {
        // Uses the first free slot of 15 (cValue 0). When all are busy nothing spawns. A dir of
        // zero or less is stored as inactive.
        for ( int i = 0; i < 15; ++i ) {
            if ( drops[i].cValue == 0 ) {
                if ( dir == 1 ) {
                    drops[i].eValue = x + 7;
                    drops[i].dValue = y + 2;
                }
                else if ( dir == 2 ) {
                    drops[i].eValue = x + 10;
                    drops[i].dValue = y + 7;
                }
                else if ( dir == 3 ) {
                    drops[i].eValue = x + 4;
                    drops[i].dValue = y + 10;
                }
                else {
                    drops[i].eValue = x + 1;
                    drops[i].dValue = y + 4;
                }
                drops[i].cValue = dir;
                // Lifetime of 4 or 5 steps.
                drops[i].bValue = randomInt( 2 ) + 4;
                break;
            }
        }
        return;
    }

    public void updateParticles() {
        int dx = 0;
        int dy = 0;
        graphics.translate( scrollX, 0 );
        for ( int i = 0; i < 15; ++i ) {
            if ( drops[i].cValue > 0 ) {
                if ( drops[i].cValue == 1 ) {
                    // Speed equals the remaining lifetime capped at 4, so a 5-step particle moves
                    // 4, 4, 3, 2, 1. There is a one-in-three chance of a 1-pixel sideways drift.
                    dx = drops[i].bValue;
                    if ( drops[i].bValue > 4 ) {
                        dx = 4;
                    }
                    if ( randomInt( 3 ) == 0 ) {
                        dy = 1;
                    }
                } else if ( drops[i].cValue == 2 ) {
                    dy = drops[i].bValue;
                    if ( drops[i].bValue > 4 ) {
                        dy = 4;
                    }
                    if ( randomInt( 3 ) == 0 ) {
                        dx = -1;
                    }
                } else if ( drops[i].cValue == 3 ) {
                    dx = -drops[i].bValue;
                    if ( drops[i].bValue > 4 ) {
                        dx = -4;
                    }
                    if ( randomInt( 3 ) == 0 ) {
                        dy = -1;
                    }
                } else if ( drops[i].cValue == 4 ) {
                    dy = -drops[i].bValue;
                    if ( drops[i].bValue > 4 ) {
                        dy = -4;
                    }
                    if ( randomInt( 3 ) == 0 ) {
                        dx = 1;
                    }
                }
                drops[i].eValue += dx;
                drops[i].dValue += dy;
                // Skipped below y 143 so particles never draw over the panel that starts at 144.
                if ( drops[i].dValue < 143 ) {
                    graphics.setClip( drops[i].eValue, drops[i].dValue, 2, 2 );
                    // Young particles alternate strip frames 0 and 1; older ones alternate frames
                    // 2 and 3.
                    if ( drops[i].bValue > 2 ) {
                        graphics.drawImage( hudImages[13], drops[i].eValue - frame % 2 * 2, drops[i].dValue, 20 );
                    }
                    else {
                        graphics.drawImage( hudImages[13], drops[i].eValue - ( 2 + frame % 2 ) * 2, drops[i].dValue, 20 );
                    }
                }
                --drops[i].bValue;
                if ( drops[i].bValue <= 0 ) {
                    drops[i].cValue = 0;
                }
            }
        }
        graphics.translate( -graphics.getTranslateX(), 0 );
        graphics.setClip( 0, 0, screenWidth, screenHeight );
        return;
    }

    public void drawScanner() {
        int rowY = bonus3;
        int gap = screenHeight - rowY;
        graphics.translate( scrollX, 0 );
        graphics.setColor( 0 );
        // Blacks out the 16 columns the previous call painted, since the sweep has moved one
        // column right since then.
        graphics.fillRect( cameraY - 16, bonus3, 16, 14 );
        int x0 = cameraY - 16;
        int w = 16;
        // Clamps the clip to the 160-pixel panel, e.g. cameraY 5 gives x0 0 and width 5.
        if ( x0 < 0 ) {
            x0 = 0;
            w = cameraY;
        }
        else if ( cameraY > 159 ) {
            w = 160 - x0;
        }
        graphics.setClip( x0, bonus3, w, 14 );
        // Column cameraY-15 is darkest (level 10) and column cameraY is brightest (15*15+10 =
        // 235). The hue runs green, yellow, orange, then red as player.valD drops past 150, 100
        // and 50.
        for ( int s = 15; s >= 0; --s ) {
            if ( player.valD > 150 ) {
                graphics.setColor( 0, ( 15 - s ) * 15 + 10, 0 );
            }
            else if ( player.valD > 100 ) {
                graphics.setColor( ( 15 - s ) * 15 + 10, ( 15 - s ) * 15 + 10, 0 );
            }
            else if ( player.valD > 50 ) {
                graphics.setColor( ( 15 - s ) * 15 + 10, ( 15 - s ) * 8, 0 );
            }
            else {
                graphics.setColor( ( 15 - s ) * 15 + 10, 0, 0 );
            }
            graphics.fillRect( cameraY - s, bonus3, 1, 14 );
        }
        final int count = 5;
        for ( int k = 0; k < count; ++k ) {
            graphics.drawImage( hudImages[25], k * 33, bonus3, 20 );
        }
        ++cameraY;
        // The wrap waits 15 columns past the right edge so the trail fully leaves before
        // restarting.
        if ( cameraY >= scrollX + 160 + 15 ) {
            cameraY = scrollX;
        }
        graphics.translate( -graphics.getTranslateX(), 0 );
        graphics.setClip( 0, 0, screenWidth, screenHeight );
        return;
    }

    public void drawThreeDigits( Image image, int x, int y, int value ) {
        // Zero-pads to three digits and keeps the last three, so 7 draws 007 and 1234 draws 234.
        // The value is expected to be zero or more.
        String s = new StringBuffer( "00" ).append( value ).toString();
        int length = s.length();
        String s1 = s.substring( length - 3, length );
        for ( int d = 0; d < 3; ++d ) {
            int offset = d * 6;
            // Each 5x7 clip shows one glyph of a strip with 5-pixel digits, shifted left by
            // digit*5. Cells sit 6 pixels apart.
            graphics.setClip( x + offset, y, 5, 7 );
            int digit = Integer.parseInt( s1.substring( d, 1 + d ) );
            graphics.drawImage( image, x + offset - digit * 5, y, 20 );
        }
        graphics.setClip( 0, 0, screenWidth, screenHeight );
        return;
    }

    public void drawScoreDigits( Image image, int x, int y ) {
        // Keeps the last seven digits, so a score of 42 draws 0000042.
        String s = new StringBuffer( "000000" ).append( score ).toString();
        int length = s.length();
        int pad = 0;
        String s1 = s.substring( length - 7, length );
        for ( int d = 0; d < 7; ++d ) {
            int offset = d * 6;
            graphics.setClip( x + offset, y, 5, 7 );
            int digit = Integer.parseInt( s1.substring( d, 1 + d ) );
            graphics.drawImage( image, x + offset - digit * 5, y, 20 );
        }
        graphics.setClip( 0, 0, screenWidth, screenHeight );
        return;
    }

    public void drawHelpText( int y ) {
        graphics.setColor( 73, 219, 0 );
        // Help lines are pipe-separated and drawn 15 pixels apart.
        resourcePath = new StringBuffer( "/h" ).append( difficulty2 ).append( ".t" ).toString();
        String[] ss = splitPipes( readResourceText() );
        for ( int i = 0; i < ss.length; ++i ) {
            drawText( ss[i], 15, y + 5 + 15 * i, 20 );
        }
        return;
    }

    public void drawMenu() {
        graphics.setColor( 0 );
        graphics.fillRect( 0, screenHeight - 80, 100, 80 );
        graphics.setColor( 36, 255, 0 );
        graphics.drawRect( 1, screenHeight - 80 + 1, 97, 78 );
        graphics.setColor( 36, 130, 0 );
        // Menu rows are 16 pixels apart, and menuIndex 0 to 3 picks the highlighted row.
        graphics.fillRect( 2, screenHeight - 75 + menuIndex * 16, 96, 14 );
        graphics.setColor( 36, 255, 0 );
        drawText( "Continue", 5, screenHeight - 75 + 1, 20 );
        drawText( "Help", 5, screenHeight - 75 + 1 + 16, 20 );
        drawText( new StringBuffer( "Sound [" ).append( soundOn == 0 ? "Off" : "On" ).append( "]" ).toString(), 5, screenHeight - 75 + 1 + 32, 20 );
        drawText( "Main Menu", 5, screenHeight - 75 + 1 + 48, 20 );
        return;
    }

    public void updateKeyAction() {
        // The priority when several are held is right, left, up, down, then fire. With none held,
        // keyAction is left unchanged.
        if ( codeBuffer[15] == 1 ) {
            keyAction = 15;
        }
        else if ( codeBuffer[14] == 1 ) {
            keyAction = 14;
        }
        else if ( codeBuffer[12] == 1 ) {
            keyAction = 12;
        }
        else if ( codeBuffer[13] == 1 ) {
            keyAction = 13;
        }
        else if ( codeBuffer[11] == 1 ) {
            keyAction = 11;
        }
        return;
    }

    protected void keyPressed( int keyCode ) {
        if ( paused2 ) {
            return;
        }
        if ( keyCode == -6 ) {
            keyAction = 16;
        }
        if ( keyCode == -7 ) {
            keyAction = 17;
        }
        // A matching game action overrides the soft-key values set above: UP 12, DOWN 13, LEFT 14,
        // RIGHT 15, FIRE 11. Digit keys 1 to 9 give 1 to 9, and '0' gives 10.
        int gameAction = getGameAction( keyCode );
        if ( gameAction == 6 ) {
            keyAction = 13;
        }
        else if ( gameAction == 5 ) {
            keyAction = 15;
        }
        else if ( gameAction == 2 ) {
            keyAction = 14;
        }
        else if ( gameAction == 1 ) {
            keyAction = 12;
        }
        else if ( gameAction == 8 ) {
            keyAction = 11;
        }
        else if ( keyCode >= 49 && keyCode <= 57 ) {
            keyAction = keyCode - 48;
        }
        else if ( keyCode == 48 ) {
            keyAction = 10;
        }
        else if ( keyCode == -6 ) {
            keyAction = 16;
        }
        else if ( keyCode == -7 ) {
            keyAction = 17;
        }
        else {
            keyAction = 19;
        }
        // getGameAction may map the '2' key to UP; while cheatMode is set or phaseTimer is 1900 it
        // is forced back to digit 2, overriding the game action.
        if ( ( cheatMode || phaseTimer == 1900 ) && keyCode == 50 ) {
            keyAction = 2;
        }
        // codeBuffer must hold at least 20 entries, since keyAction reaches 19 here.
        codeBuffer[keyAction] = 1;
        return;
    }

    protected void keyReleased( int keyCode ) {
        if ( paused2 ) {
            return;
        }
        // Any release clears every held flag, not only the released key.
        for ( int i = 0; i < codeBuffer.length; ++i ) {
            codeBuffer[i] = 0;
        }
        return;
    }

    public void initSound() {
        sound = new SoundManager();
        return;
    }

    public void playSound( int id ) {
        // Requests are dropped while sound is off.
        if ( soundOn > 0 ) {
            sound.requestTrack( id );
        }
        return;
    }

    public void pauseSound() {
        sound.stopPlayback();
        return;
    }

    public void resumeSound() {
        sound.replayCurrent();
        return;
    }

    public void hideNotify() {
        pauseSound();
        // Key input is ignored while hidden, and the pending action is dropped.
        paused2 = true;
        keyAction = 0;
        return;
    }

    public void showNotify() {
        running = true;
        paused2 = false;
        // Sound resumes only in these phase states.
        if ( phaseTimer == 99 || phaseTimer == 110 || phaseTimer == 4100 || phaseTimer == 4200 ) {
            resumeSound();
        }
        return;
    }

    public void buildStagePath() {
        // Only sets the path; readResourceText does the loading.
        resourcePath = new StringBuffer( "/tk_s" ).append( level ).append( "_" ).append( pendingKey ).append( ".t" ).toString();
        return;
    }

    public String readResourceText() {
        String text = "";
        int temp = 0;
        int temp2 = 0;
        // Reading any resource also resets cameraX to 0.
        cameraX = 0;
        try {
            InputStream resourceAsStream = this.getClass().getResourceAsStream( resourcePath );
            // Only the first read of up to 2000 bytes is kept, so longer resources are cut short.
            // A missing resource or a failed read leaves the empty string.
            byte[] array = new byte[2000];
            int read = resourceAsStream.read( array, 0, 2000 );
            text = new String( array, 0, read );
            resourceAsStream.close();
            byte[] array2 = ( byte[] )null;
        }
        catch ( Exception ex ) {
            // empty catch block
        }
        return text;
    }

    public void loadLevel( int stageNo ) {
        resourcePath = new StringBuffer( "/w" ).append( stageNo ).append( ".t" ).toString();
        // The /w<stageNo>.t resource needs at least eight pipe-separated fields, the first seven
        // integers, or parseInt or the array index throws.
        lines = splitPipes( readResourceText() );
        for ( int i = 0; i < 7; ++i ) {
            bombStats[i] = Integer.parseInt( lines[i] );
        }
        levelName = lines[7];
        return;
    }

    public String[] splitPipes( String text ) {
        int count = -1;
        int pos = -1;
        if ( text == null ) {
            return null;
        }
        // Counts the pipes; the pieces are one more than that. "a|b|" gives "a", "b" and an empty
        // string, and an empty text gives one empty piece.
        do {
            ++count;
            ++pos;
        } while ( ( pos = text.indexOf( "|", pos ) ) != -1 );
        ++count;
        String[] parts = new String[count];
        int start = 0;
        int spare = 0;
        for ( int p = 0; p < count; ++p ) {
            int indexOf = text.indexOf( "|", start );
            if ( indexOf == -1 ) {
                parts[p] = text.substring( start );
            }
            else {
                parts[p] = text.substring( start, indexOf );
            }
            start = indexOf + 1;
        }
        return parts;
    }

    public int randomInt( int bound ) {
        // The unsigned shift clears the sign bit, so the result is 0..bound-1. A bound of zero
        // throws ArithmeticException.
        return ( random.nextInt() >>> 1 ) % bound;
    }

    public void drawText( String text, int x, int y, int anchor ) {
        // Monospace, plain, small system font.
        graphics.setFont( Font.getFont( 32, 0, 8 ) );
        graphics.drawString( text, x, y, anchor );
        return;
    }

    public void releaseSound() {
        sound.release();
        return;
    }

}
