/*
 * Draws a title and ending scene on a MIDP Canvas and manages a bank of MIDI players for
 * background music. drawScene paints one frame per call through the shared static Graphics, using
 * animFrame as a ten-step cycle for the figure and player sprite, and sceneTimer and endTimer to
 * pace the ending. Once the ending has run past its timer, endTimer walks a fixed script of dialog
 * steps and then releases the ending images. loadMusic fills the player array, which playTrack and
 * stopTrack then use, with currentTrack recording the one player that may be started.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable {

	public byte pendingAction = -1;

	public byte phase = 0;

	public boolean paused2 = false;

	public int endTimer = 0;

	public boolean running = false;

	/**
	 * Assumed glyph width in pixels, used to centre a prompt of five characters.
	 */
	public byte charWidth = 16;

	public static int screenWidth = 176;
	public static int screenHeight = 204;

	public boolean ending = false;

	/**
	 * One slot per MIDI resource, indexed by track number; a track must be loaded here before
	 * playTrack can start it.
	 */
	public static Player[] musicPlayers = new Player[7];

	public static boolean musicEnabled = false;

	public static int currentTrack = -1;

	public static VolumeControl volumeControl;
	public static int fadeSpeed = 50;

	public boolean introDone2 = false;

	public static StringBuffer dialogText;

	public boolean dialogActive = false;

	public byte dialogStep = 0;

	public short sceneTimer = 0;
	public short subStep = 0;

	public int activeIndex;

	public boolean loaded;
	public boolean finished;

	public static Graphics screenGraphics;

	public Animation player;

	public Animation effectB;

	public Animation doorSprite;

	public Animation dialogSprite;

	public static Image imgBg1;

	public static Image footerImage;

	public static Image cloudImage;

	public static Image groundImage;

	public static Image tileImage;

	public short animFrame;

	public static Image bannerImage;

	public static Image figureImage;

	public int hudOffset;

	/**
	 * Anchor 20 in the draw calls below is Graphics.TOP | Graphics.LEFT, so the coordinates give
	 * each image's top-left corner.
	 */
	public final void drawScene() {
		if (!introDone2 && !ending) {
			sceneTimer++;
		}
		if (player.finished)
			player.resetFrame();
		screenGraphics.setColor(0xffffff);
		screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
		screenGraphics.drawImage(cloudImage, 8, 0, 20);
		screenGraphics.drawImage(cloudImage, -152, 0, 20);
		screenGraphics.drawImage(cloudImage, 152, 0, 20);
		// Once sceneTimer has been set to -1, this branch is skipped and the plain background is
		// drawn instead.
		if (ending && sceneTimer != -1) {
			try {
				if (GameAssets.sprites[21] == null) {
					GameAssets.sprites[21] = Image.createImage("/res/pic/21.png");
				}
			} catch (Exception e) {
				System.out.println("v600---1");
			}
			dialogSprite.speed = 1;
			dialogSprite.setPosition(80, 160);
			dialogSprite.draw();
			sceneTimer++;
		} else {
			screenGraphics.drawImage(imgBg1, 25, 15, 20);
			screenGraphics.drawImage(footerImage, 26, 160, 20);
		}

		screenGraphics.setClip(0, 0, screenWidth, 220);
		screenGraphics.drawImage(groundImage, 40, 118, 20);
		screenGraphics.drawImage(groundImage, -56, 118, 20);
		screenGraphics.drawImage(groundImage, 136, 118, 20);
		screenGraphics.drawImage(groundImage, 40, 124, 20);
		screenGraphics.drawImage(groundImage, -56, 124, 20);
		screenGraphics.drawImage(groundImage, 136, 124, 20);

		if (animFrame >= 0 && animFrame < 2 && !ending) {
			screenGraphics.setClip(52, 70, 62, 100);
			screenGraphics.drawImage(figureImage, 52, 70, 20);
		} else if (animFrame >= 2 && !ending) {
			// alternate between the two halves of the figure strip
			if ((animFrame / 1) % 2 == 0) {
				// Each half is drawn through an 86-pixel clip at x 40, so the -28 and -118 offsets
				// show different columns of the same strip.
				screenGraphics.setClip(40, 70, 86, 100);
				screenGraphics.drawImage(figureImage, -28, 76, 20);
			} else {
				screenGraphics.setClip(40, 70, 86, 100);
				screenGraphics.drawImage(figureImage, -118, 76, 20);
			}
		}
		screenGraphics.setClip(0, 0, 176, 208);
		screenGraphics.setColor(255, 255, 255);
		if (sceneTimer > 45) {
			// Centred for five glyphs: (176 - 5 * 16) / 2 = 48.
			screenGraphics.drawString("\u8bf7\u6309\u4efb\u610f\u952e", (screenWidth - 5 * charWidth) / 2, 145, 20);
		}

		// hudOffset places the sprite at y 40 on frame 0, y 110 on frame 1 and y 140 on frames 2
		// to 5; on frames 6 to 9 it is not drawn.
		if (animFrame < 6) {
			if (animFrame == 0) {
				hudOffset = 0;
			} else if (animFrame == 1) {
				hudOffset = 70;
			} else {
				hudOffset = 100;
			}
			player.setPosition(88, hudOffset + 40);
			if (!ending)
				player.draw();
		}
		// animFrame runs 0 to 9 and wraps, so the figure and sprite cycle every ten calls.
		animFrame++;
		if (animFrame == 10) {
			animFrame = 0;
		}

		// Setting sceneTimer to -1 keeps this block running on later calls after the 30-frame
		// threshold.
		if (ending && (sceneTimer > 30 || sceneTimer == -1)) {
			sceneTimer = -1;
			GameAssets.sprites[21] = null;

			if (imgBg1 == null) {
				imgBg1 = null;
			}

			if (footerImage == null) {
				footerImage = null;
			}

			if (cloudImage == null) {
				cloudImage = null;
			}

			if (groundImage == null) {
				groundImage = null;
			}

			if (figureImage == null) {
				figureImage = null;
			}
			try {
				if (tileImage == null) {
					tileImage = Image.createImage("/res/pic/7.png");
				}
				// Empty images are created in any slot that is null, so the draw calls at the top
				// of this method still have an image to draw.
				if (imgBg1 == null)imgBg1 = Image.createImage(1, 1);
				if (footerImage == null)footerImage = Image.createImage(1, 1);
				if (cloudImage == null)cloudImage = Image.createImage(1, 1);
				if (groundImage == null)groundImage = Image.createImage(1, 1);
				if (figureImage == null)figureImage = Image.createImage(1, 1);
			} catch (Exception e) {
				System.out.println("v600---1");
			}
			// 13 rows by 11 columns of 16-pixel cells cover 176 by 208 pixels, and each cell is
			// clipped so only its own square of the tile image shows.
			for (int iX = 0; iX < 13; iX++) {
				for (int iY = 0; iY < 11; iY++) {
					screenGraphics.setClip(iY * 16, iX * 16, 16, 16);
					screenGraphics.drawImage(tileImage, 0 + iY * 16, -80 + iX * 16, 20);
				}
			}

			screenGraphics.setClip(72, 34, 22, 32);
			screenGraphics.drawImage(bannerImage, 34, 34, 20);

			screenGraphics.setClip(0, 0, 176, 208);
			for (int iX = 0; iX < 9; iX++) {
				effectB.setSequence(3);
				for (int iY = 0; iY < 3; iY++) {
					effectB.setPosition(iX * 20 + 8, iY * 20 + 98);
					effectB.draw();
				}
			}
			try {
				if (GameAssets.sprites[20] == null) {
					GameAssets.sprites[20] = Image.createImage("/res/pic/20.png");
				}
			} catch (Exception e) {
				System.out.println("v600---1");
			}
			doorSprite.speed = 3;
			doorSprite.setPosition(100, 100);
			doorSprite.draw();
			endTimer++;
			// Script keyed on endTimer: dialog 800 at 20, the next dialog step at 40, dialog 801
			// at 60, and at 80 the ending stops and its images are dropped.
			if (endTimer == 20) {
				dialogActive = true;
				subStep = 800;
			} else if (endTimer == 40) {
				dialogStep++;
			} else if (endTimer == 60) {
				dialogActive = true;
				subStep = 801;
				dialogStep = 0;
			} else if (endTimer == 80) {
				ending = false;
				dialogActive = false;
				bannerImage = null;
				endTimer = 0;
				tileImage = null;
				GameAssets.sprites[20] = null;
			}
			if (dialogActive && subStep == 800) {
				loadIntroText(115);
				drawPictureScene(20, 100, 60, screenGraphics);
			} else if (subStep == 800) {
				dialogActive = true;
				subStep = 801;
			}
			if (dialogActive && subStep == 801) {
				dialogText = new StringBuffer();
				dialogText.append("\u6c99\u6f20\u738b\u56fd\u4e07\u5c81\uff01\u4e3b \u6bd4\u5360\u9886\u8005\u66f4\u4f1f\u5927");
				drawPictureScene(2, 100, 60, screenGraphics);
			}
		}
	}
	/**
	 * Loading stops at the first slot that is already filled, so only the empty slots before it
	 * are loaded; a failed load is printed and that slot stays null.
	 */
	private static void loadMusic() {
		for (int i = 0; i < musicPlayers.length; i++) {
			if (musicPlayers[i] != null)
				break;
			try {
				InputStream is = ("a").getClass().getResourceAsStream(new StringBuffer().append("/res/date/").append(i).append(".mid").toString());
				musicPlayers[i] = Manager.createPlayer(is, "audio/midi");
				musicPlayers[i].realize();
			} catch (Exception ex) {
				ex.printStackTrace();
				System.out.println("33");
			}
		}
	} 
	/**
	 * Returns early if music is off or the requested track is already playing; otherwise it stops
	 * any other track first, then starts this one at the fadeSpeed volume level.
	 */
	private void playTrack(int minorTrack) {
		if (!musicEnabled)
			return;
		if (currentTrack == minorTrack && musicPlayers[currentTrack].getState() == Player.STARTED)
			return;
		try {
			if (currentTrack != -1 && currentTrack != minorTrack) {
				stopTrack();
			}
			musicPlayers[minorTrack].realize();
			musicPlayers[minorTrack].prefetch();
			musicPlayers[minorTrack].start();

			try
			{
				volumeControl =
					(VolumeControl) ((Controllable) (musicPlayers[minorTrack]))
						.getControl("VolumeControl");
			} catch (Exception e) {
				e.printStackTrace();
			}
			volumeControl.setLevel(fadeSpeed); 

			currentTrack = (byte) minorTrack;

		} catch (Exception e) {

		}
	}

	/**
	 * The player is stopped only when it has started, but it is always deallocated; if a
	 * MediaException is thrown, currentTrack keeps its old value.
	 */
	private void stopTrack() {
		try {
			if (currentTrack != -1) {
				if (musicPlayers[currentTrack].getState() == Player.STARTED) {
					musicPlayers[currentTrack].stop();
				}
				musicPlayers[currentTrack].deallocate();
			}
			currentTrack = -1;
		} catch (MediaException e) {
			e.printStackTrace();
			return;
		}
	}
}
