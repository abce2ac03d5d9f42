import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable
{
	Actor player;
	Actor[] trail;
	Actor[] actors;
	Item[][] roomItems;
	Bullet[] bullets;
	String[] dialogLines;
	int screenHeight;
	int screenWidth;
	boolean roomChanged = true;
	int gameState = 0;
	int mode;
	byte option = 0;
	byte subOption = 0;
	int tick = 0;
	Image[] images;
	Image[] playerSprites;
	Image[] objectImages;
	Image[] extraImages;
	Image[] pickupImages;
	Image faceImage;
	Image[] boostedSprites;
	Random random;
	boolean boosted = false;
	boolean active = false;
	byte[][][] roomTiles;
	final int baseWidth;
	final int baseHeight;
	int roomsPerRow;
	int level;
	byte room;
	int dialogIndex;
	int poisonTimer;
	Graphics mapGraphics;
	int[] values;
	byte[] flags;
	int eventId;
	byte weapon;
	byte previousWeapon;
	byte[] gateLocks;
	byte[] doorLocks;
	byte lockMessage;
	boolean roomInitialized;
	int reserve;
	int charge;
	int[] levelSettings;
	int armorBar;
	int shield;
	byte[] data;
	int armor;
	int effectFrame;
	int offsetX;
	private static String[] difficultyLabels = {"EASY", "HARD", "CANCEL"};
	private static boolean started;
	Graphics screen;

	public void handleDirection(int direction)
	{
		int index = 0;
		int move = checkMove(direction, player.tileX, player.tileY, 0);
		if(move == 0)
		{
			if(player.state == 0)
			{
				// Pressing the facing direction starts a walk; any other direction only turns the
				// player in place.
				if(direction == player.direction)
				{
					player.state = 5;
					player.step = 0;
					if(boosted) player.stepCount = 2;
					else player.stepCount = 4;
				}
				else
				{
					player.direction = direction;
					player.step = 0;
				}
			}
			else if(player.state == 5)
			{
				// A walking player can only turn or stop at a tile boundary, when step equals
				// stepCount.
				if(direction != player.direction && player.step == player.stepCount)
				{
					player.direction = direction;
					player.state = 0;
					player.step = 0;
				}
				else if(player.step == player.stepCount) player.step = 0;
			}
		}
		else if(move == 1 && direction != player.direction)
		{
			if(player.state == 0)
			{
				player.direction = direction;
				player.step = 0;
			}
			else if(player.state == 5 && player.step == player.stepCount)
			{
				player.direction = direction;
				player.state = 0;
				player.step = 0;
			}
		}
	}

	public void drawLockMessage()
	{
		screen.setColor(0);
		screen.fillRect(0, screenHeight / 2 - 17, screenWidth, 34);
		screen.setColor(36, 255, 0);
		screen.drawRect(0, screenHeight / 2 - 17, screenWidth - 1, 33);
		// Values 10 to 19 are gate messages and 20 to 29 door messages; the number shown is the
		// value minus 10 or 20.
		if(lockMessage >= 10)
		{
			if(lockMessage < 20)
			{
				drawText(new StringBuffer("Gate Lock-").append(lockMessage - 10).toString(), screenWidth >> 1, screenHeight / 2 - 15 + 1, 17);
				screen.drawString("Released", screenWidth >> 1, screenHeight / 2 - 15 + 1 + 15, 17);
			}
			else if(lockMessage < 30)
			{
				drawText(new StringBuffer("Door Lock-").append(lockMessage - 20).toString(), screenWidth >> 1, screenHeight / 2 - 15 + 1, 17);
				screen.drawString("Released", screenWidth >> 1, screenHeight / 2 - 15 + 1 + 15, 17);
			}
		}
	}

	public int checkTile()
	{
		int result = 0;
		// Return codes are 1 for an event, 99 for a weapon tile, 80 for a gate lock, 81 for a door
		// lock and 0 otherwise.
		if(!active) return result;
		if(roomTiles[room][player.tileY][player.tileX] >= 105 && roomTiles[room][player.tileY][player.tileX] <= 112)
		{
			// Event tiles 105 to 112 map to eventId 1 to 8; the tile is reset to 1 so each event
			// fires only once.
			eventId = roomTiles[room][player.tileY][player.tileX] - 104;
			roomTiles[room][player.tileY][player.tileX] = 1;
			return 1;
		}
		else if(roomTiles[room][player.tileY][player.tileX] == 99 || roomTiles[room][player.tileY][player.tileX] == 100)
		{
			previousWeapon = weapon;
			// Tile 99 gives weapon 1 and tile 100 gives weapon 2; on level 5 a weapon other than 1
			// shifts them to 2 and 3, and other levels always reset to weapon 1.
			if(level == 2 || level == 4 || level == 7) weapon = (byte)(roomTiles[room][player.tileY][player.tileX] - 98);
			else if(level == 5)
			{
				if(weapon == 1) weapon = (byte)(roomTiles[room][player.tileY][player.tileX] - 98);
				else weapon = (byte)(roomTiles[room][player.tileY][player.tileX] - 98 + 1);
			}
			else weapon = 1;
			return 99;
		}
		else if(roomTiles[room][player.tileY][player.tileX] == 113 || roomTiles[room][player.tileY][player.tileX] == 114)
		{
			drawTile(player.tileX, player.tileY, 14, 2);
			// Tiles 113 and 114 release gateLocks[0] and [1] and set lockMessage to 11 or 12; the
			// tile becomes 115 so stepping on it again does nothing.
			gateLocks[roomTiles[room][player.tileY][player.tileX] - 113] = 0;
			lockMessage = (byte)(10 + roomTiles[room][player.tileY][player.tileX] - 112);
			roomTiles[room][player.tileY][player.tileX] = 115;
			playSound(6);
			return 80;
		}
		else if(roomTiles[room][player.tileY][player.tileX] >= 117 && roomTiles[room][player.tileY][player.tileX] <= 120)
		{
			drawTile(player.tileX, player.tileY, 14, 3);
			// Tiles 117 to 120 release doorLocks[0] to [3] with lockMessage 21 to 24, and the tile
			// becomes 116.
			doorLocks[roomTiles[room][player.tileY][player.tileX] - 117] = 0;
			lockMessage = (byte)(20 + roomTiles[room][player.tileY][player.tileX] - 116);
			roomTiles[room][player.tileY][player.tileX] = 116;
			playSound(6);
			return 81;
		}
		else
		{
			// tile image position of the floor under the player
			int column = roomTiles[room][player.tileY][player.tileX] - 1 >> 3;
			// Subtraction binds tighter than the shift, so this is (tile - 1) >> 3 and the next
			// line is (tile - 1) % 8; tile 12 gives column 1, row 3.
			int row = (roomTiles[room][player.tileY][player.tileX] - 1) % 8;
			for(int i = 0; i < 7; i++)
			{
				// Only the first matching item is collected; kinds 5 to 9 pass this range check
				// but nothing here picks them up.
				if(roomItems[room][i].data[0] >= 1 && roomItems[room][i].data[0] <= 9 && player.tileX == roomItems[room][i].data[1] && player.tileY == roomItems[room][i].data[2])
				{
					if(roomItems[room][i].data[0] == 1)
					{
						reserve += 50;
						if(reserve > 250) reserve = 250;
						roomItems[room][i].data[0] = 0;
						drawTile(player.tileX, player.tileY, column, row);
						if(charge > 0)
						{
							drawBar(59, 167, reserve, 0);
						}
						else if(tick % 2 == 0)
						{
							drawBar(59, 167, reserve, 1);
						}
						else
						{
							drawBar(59, 167, reserve, 2);
						}
						playSound(2);
						return result;
					}
					if(roomItems[room][i].data[0] == 2)
					{
						player.health += 30;
						if(player.health > 200) player.health = 200;
						roomItems[room][i].data[0] = 0;
						drawTile(player.tileX, player.tileY, column, row);
						drawHealth();
						playSound(2);
						return result;
					}
					if(roomItems[room][i].data[0] == 3)
					{
						armor += 300;
						if(armor > 1000) armor = 1000;
						// Armor tops out at 1000, so the bar value runs from 0 to 100.
						armorBar = armor / 10;
						drawArmor();
						roomItems[room][i].data[0] = 0;
						drawTile(player.tileX, player.tileY, column, row);
						playSound(2);
						return result;
					}
					if(roomItems[room][i].data[0] == 4)
					{
						shield += 100;
						// The cap equals one pickup, so a shield pickup always leaves the shield
						// full.
						if(shield > 100) shield = 100;
						roomItems[room][i].data[0] = 0;
						drawTile(player.tileX, player.tileY, column, row);
						drawShield();
						playSound(2);
						return result;
					}
				}
			}
		}
		return result;
	}

	public void takeDamage(int damage)
	{
		// Hits are ignored while the hurt timer runs or once the player is dying (state 99) or
		// dead (100).
		if(player.hurtTimer == 0 && player.state < 90)
		{
			// Every hit is reduced by 5 before boosting halves it, so 25 becomes 20 and then 10; a
			// shield takes the whole hit and none of it spills over to health.
			damage -= 5;
			if(boosted) damage >>= 1;
			if(shield > 0)
			{
				shield -= damage;
				if(shield < 0) shield = 0;
				drawShield();
			}
			else
			{
				player.health -= damage;
				if(player.health < 0) player.health = 0;
				drawHealth();
			}
			if(player.health <= 0)
			{
				player.health = 0;
				player.state = 99;
				player.step = 0;
				spawnEffect(player.x, player.y, player.direction, 0, 2);
			}
			else
			{
				// Twelve frames of invulnerability, during which drawPlayer skips every even frame
				// so the sprite blinks.
				player.hurtTimer = 12;
			}
		}
	}

	public void updatePlayer()
	{
		// in boosted mode each trail segment follows the one ahead of it
		if(boosted)
		{
			// Each segment's previous position is saved before it is overwritten, so segment i
			// takes where segment i-1 stood last frame; reversing this order would stack every
			// segment on the player.
			player.prevFacing = player.facing; player.prevX = player.x; player.prevY = player.y;
			for(int i = 0; i < 3; i++)
			{
				trail[i].prevFacing = trail[i].facing; trail[i].prevX = trail[i].x; trail[i].prevY = trail[i].y;
				if(i == 0) { trail[i].facing = player.prevFacing; trail[i].x = player.prevX; trail[i].y = player.prevY; }
				else { trail[i].facing = trail[i - 1].prevFacing; trail[i].x = trail[i - 1].prevX; trail[i].y = trail[i - 1].prevY; }
			}
		}
		if(player.state != 0)
		{
			if(player.state == 5)
			{
				int speed = 4;
				if(boosted) speed = 8;
				// Speed times stepCount is always one 16-pixel tile, 4 x 4 normally and 8 x 2 when
				// boosted, so a walk ends exactly on the tile grid.
				if(player.step == player.stepCount) { player.state = 0; player.step = 0; }
				else
				{
					if(player.direction == 1) { player.y -= speed; }
					else if(player.direction == 2) { player.x += speed; }
					else if(player.direction == 3) { player.y += speed; }
					else if(player.direction == 4) { player.x -= speed; }
				}
			}
			else if(player.state == 99 && player.step == 6)
			{
				// State 100 makes sure this switch to the game-over screen runs only once.
				gameState = 1900;
				tick = -1;
				images[26] = loadImage("/pause0.png");
				images[39] = loadImage("/restart.png");
				player.state = 100;
			}
		}
		if(player.hurtTimer > 0)
		{
			player.hurtTimer--;
		}
		if(poisonTimer > 0)
		{
			poisonTimer--;
			// Poison drains one point of shield, or of health if there is no shield, every fifth
			// tick.
			if(poisonTimer % 5 == 0)
			{
				if(shield > 0)
				{
					shield--;
					drawShield();
				}
				else player.health--;
				if(player.health <= 0)
				{
					poisonTimer = 0;
					player.health = 0;
					player.state = 99;
					player.step = 0;
					spawnEffect(player.x, player.y, player.direction, 0, 2);
				}
				drawHealth();
				spawnEffect(player.x, player.y, player.direction, 0, 3);
			}
		}
		int roomWidth = 160;
		// Rooms are 160 pixels wide in a grid roomsPerRow wide and 40 rooms in total; leaving at
		// one edge places the player just past the opposite edge of the next room, and bullets are
		// cleared so none carry over.
		if(player.direction == 2 && player.x == roomWidth - 8)
		{
			if(room % roomsPerRow != roomsPerRow - 1)
			{
				room++; player.x = -8;
				tick = 0; roomChanged = true; roomInitialized = false;
				for(int i = 0; i < 15; i++)
				{ bullets[i].kind = 0; bullets[i].distance = 0; }
			}
			else { player.x = roomWidth - 16; }
		}
		else if(player.direction == 4 && player.x == -8)
		{
			if(room % roomsPerRow != 0)
			{
				room--; player.x = roomWidth - 8; tick = 0; roomChanged = true; roomInitialized = false;
				for(int i = 0; i < 15; i++)
				{ bullets[i].kind = 0; bullets[i].distance = 0; }
			}
			else { player.x = 0; }
		}
		else if(player.direction == 1 && player.y == -8)
		{
			if(room - roomsPerRow >= 0)
			{
				room -= roomsPerRow; player.y = 136; tick = 0; roomChanged = true; roomInitialized = false;
				for(int i = 0; i < 15; i++)
				{ bullets[i].kind = 0; bullets[i].distance = 0; }
			}
			else { player.y = 0; }
		}
		else if(player.direction == 3 && player.y == 136)
		{
			if(room + roomsPerRow < 40)
			{
				room += roomsPerRow; player.y = -8; tick = 0; roomChanged = true; roomInitialized = false;
				for(int i = 0; i < 15; i++)
				{ bullets[i].kind = 0; bullets[i].distance = 0; }
			}
			else { player.y = 128; }
		}
		if(roomChanged)
		{
			// After a room change the trail collapses onto the player so the segments do not
			// streak in from the old room.
			for(int i = 0; i < 3; i++)
			{
				trail[i].facing = player.facing; trail[i].x = player.x; trail[i].y = player.y;
			}
			return;
		}
	}

	public void drawPlayer()
	{
		int index = 0;
		int size = 16;
		player.facing = player.direction - 1;
		if(player.hurtTimer > 0 && player.hurtTimer % 2 == 0) return;
		screen.translate(offsetX, 0);
		if(boosted)
		{
			if(effectFrame <= 3)
			{
				int effectHeight = 32;
				// The play area ends at y 144, so clips are cut short there to keep sprites off
				// the status panel.
				if(player.y + 32 >= 144) effectHeight = 144 - (player.y - 8);
				screen.setClip(player.x - 8, player.y - 8, 32, effectHeight);
				screen.drawImage(images[11], player.x - 8 - (effectFrame - 1) * 32, player.y - 8, 20);
			}
			int segmentHeight = 16;
			int segmentOffset = 0;
			for(int i = 2; i >= 0; i--)
			{
				if((player.x != trail[i].x || player.y != trail[i].y) && trail[i].y < 144)
				{
					if(trail[i].y + 16 > 144) segmentHeight = 144 - trail[i].y;
					screen.setClip(trail[i].x, trail[i].y, 16, segmentHeight);
					int spriteIndex = 4 + player.facing;
					// Sprite sheets are strips of 16-pixel frames; clipping to one cell and
					// shifting the image left by k times 16 shows frame k.
					screen.drawImage(boostedSprites[4 + player.facing], trail[i].x - i * 16, trail[i].y, 20);
				}
			}
		}
		int clipHeight = 16;
		if(player.y >= 144) clipHeight = 0;
		else if(player.y + 16 >= 144) clipHeight = 144 - player.y;
		screen.setClip(player.x, player.y, 16, clipHeight);
		if(player.state == 0) //normal
		{
			if(boosted) screen.drawImage(boostedSprites[player.facing], player.x, player.y, 20);
			else screen.drawImage(playerSprites[player.facing], player.x, player.y, 20);
		}
		else if(player.state == 2)
		{
			if(boosted) screen.drawImage(boostedSprites[player.facing], player.x - 112, player.y, 20);
			else screen.drawImage(playerSprites[player.facing], player.x - 112, player.y, 20);
		}
		else if(player.state == 5) //walk
		{
			if(boosted)
			{
				if(player.step != 0 && player.step != 2)
				{
					if(player.step == 1) screen.drawImage(boostedSprites[player.facing], player.x - 16, player.y, 20);
					else screen.drawImage(boostedSprites[player.facing], player.x - 32, player.y, 20);
				}
				else screen.drawImage(boostedSprites[player.facing], player.x - player.step * 16, player.y, 20);
			}
			else if(player.step != 0 && player.step != 2)
			{
				if(player.step == 1) screen.drawImage(playerSprites[player.facing], player.x - 16, player.y, 20);
				else screen.drawImage(playerSprites[player.facing], player.x - 32, player.y, 20);
			}
			else screen.drawImage(playerSprites[player.facing], player.x - player.step * 16, player.y, 20);
		}
		else if(player.state == 9) //fire
		{
			if(boosted) screen.drawImage(boostedSprites[player.facing], player.x - 96, player.y, 20);
			else screen.drawImage(playerSprites[player.facing], player.x - 96, player.y, 20);
			drawArrow(player.x, player.y, player.direction, 11);
			// HUD bars are drawn in screen coordinates, so the map offset is removed first and
			// restored afterwards.
			screen.translate(-screen.getTranslateX(), 0);
			screen.setClip(0, 0, screenWidth, screenHeight);
			drawBar(36, 167, charge, 0);
			screen.translate(offsetX, 0);
		}
		else if(player.state == 10) //fire more
		{
			if(boosted) screen.drawImage(boostedSprites[player.facing], player.x - (8 + tick % 2) * 16, player.y, 20);
			else screen.drawImage(playerSprites[player.facing], player.x - (8 + tick % 2) * 16, player.y, 20);
			drawArrow(player.x, player.y, player.direction, 9);
			screen.translate(-screen.getTranslateX(), 0);
			screen.setClip(0, 0, screenWidth, screenHeight);
			drawBar(36, 167, charge, 0);
			screen.translate(offsetX, 0);
		}
		else if(player.state == 20) //recharge from reserve
		{
			if(boosted) screen.drawImage(boostedSprites[player.facing], player.x - 112, player.y, 20);
			else screen.drawImage(playerSprites[player.facing], player.x - 112, player.y, 20);
			// Charge and reserve are pooled and charge is refilled up to levelSettings[4]; with
			// charge 10, reserve 30 and a cap of 25 the result is charge 25, reserve 15.
			if(player.step == levelSettings[6])
			{
				reserve += charge; charge = 0;
				if(reserve < levelSettings[4]) { charge = reserve; reserve = 0; }
				else { charge = levelSettings[4]; reserve -= charge; }
				screen.translate(-screen.getTranslateX(), 0);
				screen.setClip(0, 0, screenWidth, screenHeight);
				drawStatus(0); player.state = 0;
				screen.translate(offsetX, 0);
			}
		}
		else if(player.state == 99) //death
		{
			if(boosted)
			{
				if(player.step < 3) screen.drawImage(boostedSprites[player.facing], player.x - 48, player.y, 20);
				else screen.drawImage(boostedSprites[player.facing], player.x - 64, player.y, 20);
			}
			else if(player.step < 3) screen.drawImage(playerSprites[player.facing], player.x - 48, player.y, 20);
			else screen.drawImage(playerSprites[player.facing], player.x - 64, player.y, 20);
		}
		screen.translate(-screen.getTranslateX(), 0);
		screen.setClip(0, 0, screenWidth, screenHeight);
		// The cap keeps step from overflowing while staying above every frame threshold used here.
		player.step++;
		if(player.step > 100000) player.step = 100;
	}

	public void drawArrow(int x, int y, int direction, int offset)
	{
		if(direction == 1)
		{
			screen.setClip(x + offset - 2, y - 5, 5, 5);
			screen.drawImage(images[2 + (tick + 1) % 2], x + offset - 2, y - 5, 20);
		}
		else if(direction == 2)
		{
			screen.setClip(x + 16, y + offset - 2, 5, 5);
			screen.drawImage(images[2 + (tick + 1) % 2], x + 16 - 10, y + offset - 2, 20);
		}
		else if(direction == 3)
		{
			// A downward arrow is only drawn while the player is above tile row 8.
			if(player.y / 16 < 8)
			{
				screen.setClip(x + (16 - offset - 1) - 2, y + 16, 5, 5);
				screen.drawImage(images[2 + (tick + 1) % 2], x + (16 - offset - 1) - 2 - 5, y + 16, 20);
			}
		}
		else if(direction == 4)
		{
			screen.setClip(x - 5, y + (16 - offset - 1) - 2, 5, 5);
			screen.drawImage(images[2 + (tick + 1) % 2], x - 5 - 15, y + (16 - offset - 1) - 2, 20);
		}
		screen.setClip(0, 0, screenWidth, screenHeight);
	}

	public void drawItems()
	{
		for(int i = 0; i < 7; i++)
		{
			if(roomItems[room][i].data[0] >= 1 && roomItems[room][i].data[0] <= 9)
			{
				int x = roomItems[room][i].data[1] * 16;
				int y = roomItems[room][i].data[2] * 16;
				setMapClip(x, y, 16, 16);
				// Pickups 1 to 9 and objects 11 to 19 select their frame from a single strip by
				// kind, objects after subtracting 10.
				mapGraphics.drawImage(pickupImages[0], x - roomItems[room][i].data[0] * 16, y, 20);
			}
			else if(roomItems[room][i].data[0] >= 11 && roomItems[room][i].data[0] <= 19)
			{
				int x = roomItems[room][i].data[1] * 16;
				int y = roomItems[room][i].data[2] * 16;
				setMapClip(x, y, 16, 16);
				mapGraphics.drawImage(objectImages[0], x - (roomItems[room][i].data[0] - 10) * 16, y, 20);
			}
		}
	}

	public void drawDialog(int page)
	{
		String name = "";
		String text = "";
		int line = 0;
		int panelHeight = 49;
		screen.setColor(68, 68, 68);
		screen.fillRect(0, screenHeight - panelHeight, screenWidth, panelHeight);
		screen.setColor(187, 187, 187);
		screen.drawRect(0, screenHeight - panelHeight, screenWidth - 1, panelHeight - 1);
		screen.setColor(0);
		screen.drawRect(1, screenHeight - panelHeight + 1, screenWidth - 2 - 1, panelHeight - 2 - 1);
		// each dialog entry is three lines: face id, first text line, second text line
		String firstLine = dialogLines[dialogIndex * 3 + 1];
		String secondLine = dialogLines[dialogIndex * 3 + 2];
		if(page == 0)
		{
			screen.setColor(16777215);
			drawText(firstLine, 5, screenHeight - panelHeight + 7 - 1, 20);
			drawText(secondLine, 5, screenHeight - panelHeight + 7 + 15 - 1, 20);
			screen.setColor(16776960);
			drawText("OK : Next", 5, screenHeight - panelHeight + 5 + 30, 20);
		}
		// The previous face is released and collected before the next one loads, so two face
		// images are never held at once.
		faceImage = null;
		System.gc();
		// Face ids "100" and "4" have no portrait.
		if(!dialogLines[dialogIndex * 3].equals("100") && !dialogLines[dialogIndex * 3].equals("4"))
		{
			faceImage = loadImage(new StringBuffer("/face").append(dialogLines[dialogIndex * 3]).append(".png").toString());
			screen.translate(offsetX, 0);
			// The portrait is right-aligned to the 160-pixel play width and sits on top of the
			// dialog panel.
			screen.drawImage(faceImage, 160 - faceImage.getWidth(), screenHeight - panelHeight - faceImage.getHeight(), 20);
			screen.translate(-screen.getTranslateX(), 0);
		}
	}
}
