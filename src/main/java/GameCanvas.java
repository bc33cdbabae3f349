/*
 * Runs the game's screen as a scene-numbered state machine. A background thread in run() advances
 * the current scene once per frame, then repaints and sleeps to hold a fixed frame period, while
 * paint() draws whatever that same scene number calls for. Key events only set static held flags
 * and the last key code, which run() and handleMenu() read on later frames, so input is polled
 * rather than acted on at once. Menus and text pages are built into the shared rows array by
 * setMenu(), moved by handleMenu() and drawn by drawMenu() and drawRows(). Score, level, lives,
 * options and the high-score table are packed into one 77-byte record by saveGame() and read back
 * by loadGame().
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable
{
	/**
	 * Frames left to show the cheat message. It is set to 10 when a sequence completes and counted
	 * down once per frame in scenes 49 and 52; paint draws message only while it is positive.
	 */
	private int msgTimer=0;
	private String message;
	public static boolean isStarted=false;

	/**
	 * stepIndex, stepCount and stepTimer drive the intro steps. titleY and titleHeight set the
	 * clip window drawRows uses, and wipeY is the lower edge of a partial wipe.
	 */
	int stepIndex,stepCount,stepTimer,textIndex,lineCount,wipeY,titleY=36,titleHeight=112;
	/**
	 * Pixel lengths of the scroll steps, filled by the word-wrap in setMenu. run() subtracts 2 per
	 * frame from stepTimer, so a delay of 70 lasts 35 frames. It holds at most ten steps.
	 */
	short stepDelays[]=new short[10];
	/**
	 * fullWipe makes the intro paint cover the whole screen with the striped wipe and skip all
	 * other drawing; frame>0 starts that wipe.
	 */
	private boolean clearTop=false,showHeader,isNewSave=false,quit=false,blink=false,fullWipe=true,flags[]=new boolean[8];
	// cheat sequences typed on the intro screens
	private int keyCodes[][]=
	{{KEY_NUM4,KEY_NUM6,KEY_NUM3},{KEY_NUM9,KEY_NUM2,KEY_NUM7,KEY_NUM7,0},{KEY_NUM7,KEY_NUM6,KEY_NUM9,KEY_NUM3,KEY_NUM7}};
	/**
	 * Number of keys needed to finish each sequence in keyCodes. The second is 4 although its row
	 * has five entries; run() then accepts any digit as its fifth key.
	 */
	private int comboLengths[]={3,4,5};
	private int comboIndex,comboPos,levelChoice;
	// states
	public static boolean finished,challengeMode,hardMode,firstRun=true;
	/**
	 * When negative, its sprite block is unloaded together with the current level's block before a
	 * new game or the menu.
	 */
	public static int bonusLevel=0;
	private int barHeight,savedPlayerY,textWidth,textStartX,elapsed,startTime;
	int charTimer;
	/**
	 * lastKey and charStep drive multi-tap entry in scene 43. charStep is the offset within the
	 * current key's letters, and lastKey detects when a different key is pressed.
	 */
	public static int lastKey,charStep;
	/**
	 * nameChars is the name being typed on the new-record screen, with (char)-1 marking an empty
	 * slot. digits holds the sequence for the memory game, up to eight characters.
	 */
	public static char nameChars[],digits[]=new char[8];
	public static int nameCursor;
	/**
	 * Letters per key for keys 2 to 9, used for multi-tap. Key 4 (cc=2) starts at 'a'+3+3 = 'g',
	 * and a second press adds charStep 1, giving 'h'.
	 */
	int charSteps[]={3,3,3,3,3,4,3,4};
	/**
	 * savedLives, savedLevel, savedScore and savedDifficulty are the state captured when a level
	 * above 1 starts. They are written to the record store and restored by the continue choice
	 * (menu result 11).
	 */
	public static int savedLives,savedLevel,savedScore,savedDifficulty,passedCount,scrollX,difficulty,digitCount,digitOffset,slideX;

	// data storage
	private byte savedWeapons[]=new byte[3];
	private RecordStore store;
	private Image titleImage,levelImages[]=new Image[4],sprite,topImage,fontImage;

	//variables
	private boolean loaded=true,skipFirst,paused=false,unlocked;
	public static int currentLevel,score,lastKeyCode=0,imgX,imgY,frame,spriteX,spriteY,spriteWidth;
	public static boolean memoryWon;
	/**
	 * Set by keyPressed in play scenes and cleared by keyReleased, showNotify and the pause scene.
	 * Each press reassigns every flag, so only the latest key counts as held.
	 */
	public static boolean leftHeld=false,upHeld=false,rightHeld=false,downHeld=false,fireHeld=false,backHeld=false,selectHeld=false;
	public static boolean anyKey=false,mute;
	/**
	 * Three toggles edited in menu 1. Toggling index 0 stops the music, and index 1 is passed to
	 * sfx.setLight. They are stored as bits 6, 5 and 4 of record byte 70.
	 */
	public static boolean options[]={true,true,true};
	public static Graphics screenGraphics=null;
	public static String texts [];
	public static String toast,toast2;
	private String titleText,subtitle,caption,note,detail,footer;
	public static int colorTitle,colorSub,colorCaption,colorDetail,colorFooter;
	public static ScrollBackground background;
	private int savedScene,pausedTrack,slot,fgColor,arcOffset,textY;
	private LevelEngine board;
	public static MusicPlayer sfx;
	public static Random random=new Random();
	public static int scene,sceneStartFrame=0,offsetFrame=0,tick;
	public static byte buffer[];
	/**
	 * High scores in descending order, kept so by the insertion in scene 43. Each is saved in
	 * three bytes, so only the low 24 bits survive a save.
	 */
	public static int scores[]=new int[5];
	/**
	 * Five names of up to ten characters. nameLengths gives how many characters of each are used.
	 */
	private char names [][]=new char[5][10];
	private byte nameLengths []=new byte[5];

	/**
	 * Both arrays are indexed by fontIndex: 0 is the medium font with 16-pixel rows, 1 is the
	 * small font with 14-pixel rows. rowOffsets is the cursor highlight height and also sets how
	 * far above the window a row may start and still be drawn.
	 */
	private final int rowOffsets[]={15,10};
	private final int rowHeights[]={16,14};
	Font fonts[]=new Font[2];
	int inputDelay,navDelay,fontIndex,cursor,itemCount,spareA,spareB,menuType;
	/**
	 * Row 0 is the menu title and rows 1 onward are its items or wrapped text lines.
	 */
	String rows[]=new String[60];
	/**
	 * menuId 10 means no menu is built. Scene 55 and handleMenu reset it to 10 so the next visit
	 * to scene 55 builds the results menu again.
	 */
	int scrollOffset,targetScroll,menuId=10,prevMenu;
	/**
	 * Set while drawMenu runs. setMenu spins until it is false before rebuilding rows, so a paint
	 * never reads rows halfway through a rebuild.
	 */
	boolean painting=false;
	static Font smallFont=null,bigFont=null;
	/**
	 * byteBuf is scratch for parsing a menu header. charBuf holds one menu item's text while it is
	 * parsed, and also the dots used to pad leaderboard rows.
	 */
	byte byteBuf[]=new byte[1],byteBuf2[]=new byte[2];
	char charBuf[]=new char[900];

	public static int cacheCount=0,mode=0;

	/**
	 * The order matters: texts must be read before loadGame, because the default high-score names
	 * come from texts[10] to texts[14]. The thread starts last, so run() sees every field set and
	 * begins at scene 45, the logo fade.
	 */
	public GameCanvas()
	{
		int i = 8;
		while (--i >=0 ) flags[i] = false;
		buffer=new byte[192];
		background=new ScrollBackground();
		board=new LevelEngine(this);
		sfx=new MusicPlayer();
		try
		{
			topImage=Image.createImage("/top.png");
			fontImage=Image.createImage("/font.png");
			// Reads the string table. It skips 12 bytes, reads a little-endian 16-bit length and
			// skips that many bytes, then reads one count byte (0 to 255) and that many readUTF
			// strings. Any exception is ignored, which leaves texts null or partly filled.
			InputStream dataPack=this.getClass().getResourceAsStream("/m");
			dataPack.skip(12);
			int skipAmount=dataPack.read()+(dataPack.read()<<8);
			dataPack.skip(skipAmount);
			DataInputStream stream=new DataInputStream(dataPack);
			int length=stream.read();
			texts=new String[length];
			for (int idx=0;idx<length;idx++) texts[idx]=stream.readUTF();
			dataPack.close();
			dataPack=null;
			System.gc();
		}
		catch (Exception ex) {}
		// bigFont gets the medium bold system font; smallFont is then replaced by the small bold
		// one.
		smallFont=bigFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
		smallFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL);
		fonts[0]=bigFont;
		fonts[1]=smallFont;
		loadGame();
		frame=0;
		try {titleImage=Image.createImage("/logo.png");} catch (Exception ex){}
		// imgX and imgY place the logo at (16,72) for the fade scenes 45 to 47. scene is
		// overwritten to 45 before the thread starts.
		imgX=16;imgY=72;scene=41;
		background.loadBackground(1);
		background.resetToColumn(0);
		scene=45;
		new Thread(this).start();
	}

	public void paint(Graphics screen)
	{
		// The screen is treated as a fixed 132 by 176 pixel area throughout.
		screen.setClip(0,0,132,176);
		if (screenGraphics==null) screenGraphics=screen;
		switch(scene)
		{
			// Nothing clears the screen between these frames, so each frame's lines add up. Frame
			// 0 draws y=175,171,..., frame 1 y=174,..., and by frame 3 every row is black before
			// the message screen is drawn.
			case 16:
			{
				if (frame<5)
				{
					screen.setColor(0);
					int cy=176-frame-1;
					do
					{
						screen.drawLine(0,cy,132,cy);
						cy-=4;
					}
					while (cy>=0);
					break;
				}
				screen.setColor(0);
				screen.fillRect(0,0,132,176);
				screen.setFont(bigFont);
				screen.setColor(0xff0000);
				screen.drawString(texts[8],66,82,Graphics.HCENTER | Graphics.TOP);
			}
			break;
			case 37:
				// The pause scene draws the header strip only while showHeader is set; otherwise
				// it draws nothing.
				if (!showHeader) break;
			case 39:
			case 40:
			case 41:
			{
				screen.setColor(0);
				if (clearTop)
				{
					screen.fillRect(0,0,132,37);
					clearTop=false;
				}
				screen.fillRect(0,160,132,16);
				screen.setColor(0xff0000);
				screen.setFont(bigFont);
				screen.drawString(texts[60],66,160,Graphics.HCENTER | Graphics.TOP);
			}
			break;
			case 55:
				// The results scene draws nothing until run() has built menu 9.
				if (menuId!=9) return;
			case 38:
			case 42:
			case 51:
			{
				screen.setColor(0);
				screen.fillRect(0,0,132,176);
				if (firstRun) background.paintLayers(36);
				drawMenu(screen);
				if (scene==55)
				{
					// scroll arrows
					screen.setClip(0,0,132,176);
					screen.setColor(0xffff00);
					// The up arrow shows when rows lie above the cursor, the down arrow when rows
					// lie below it.
					if (cursor>0)
					{
						screen.drawLine(63,36,66,33);
						screen.drawLine(66,33,69,36);
						screen.drawLine(69,36,63,36);
					}
					if (cursor<itemCount-1)
					{
						screen.drawLine(63,148,66,151);
						screen.drawLine(66,151,69,148);
						screen.drawLine(69,148,63,148);
					}
				}
			}
			break;
			case 43://new record
			{
				screen.setColor(0);
				screen.fillRect(0,0,132,176);
				screen.setFont(smallFont);
				screen.setColor(0xffff00);
				screen.drawString(texts[36],2,162,0);
				screen.drawString(texts[37],132,162,Graphics.TOP | Graphics.RIGHT);
				screen.setFont(bigFont);
				screen.drawString(texts[15],60,45,Graphics.HCENTER | Graphics.TOP);
				screen.setColor(0x00ff00);
				screen.drawRoundRect(10,60,100,20,5,5);
				int xx=15;
				// Draws the name up to the cursor. An empty slot at the cursor shows a caret that
				// is lit while bit 1 of charTimer is 0, which is two frames out of every four.
				for (int idx=0;idx<=nameCursor;idx++)
				{
					if (nameChars[idx]=='\uffff')
					{
						// blinking caret
						if ((charTimer>>1&1)==0) screen.fillRect(xx,62,1,16);
					}
					else
					{
						// The character under the cursor is drawn black on a green box.
						if (idx==nameCursor)
						{
							screen.setColor(0x8800);
							screen.fillRect(xx+1,62,bigFont.charWidth(nameChars[idx]),16);
							screen.setColor(0);
						}
						screen.drawChar(nameChars[idx],xx,65,Graphics.TOP | Graphics.LEFT);
						xx+=bigFont.charWidth(nameChars[idx]);
					}
				}
			}
			break;
			case 44: break;
			case 45:
			case 46:
			{
				// The grey level is frame*8. Scene 45 raises frame to 31 (248) and scene 46 lowers
				// it back to 0, and both then fall through to draw the logo.
				int color=(frame<<3);
				screen.setColor(color,color,color);
				screen.fillRect(0,0,132,176);
			}
			// fade done, the logo is drawn over it
			case 47:
			{
				screen.drawImage(titleImage,imgX,imgY,0);
				if (scene==47)
				{
					screen.setColor(0);
					screen.fillRect(0,150,132,16);
					// The prompt is shown during the first five ticks of every ten, so it blinks.
					if (tick%10<5)
					{
						screen.setColor(0xff0000);
						screen.setFont(bigFont);
						screen.drawString(texts[63],66,150,Graphics.HCENTER | Graphics.TOP);
					}
				}
			}
			break;
			case 48:
			case 50:
			{
				// The text fades in over frames 0 to 15 and out over 16 to 31 by mirroring: frame
				// 20 gives 31-20=11, so the level is 176 in red and green (yellow). Lines start at
				// y 74, 16 pixels apart, from texts[textIndex].
				int offset=frame,idx=textIndex;
				if (offset==0)
				{
					screen.setColor(0);
					screen.fillRect(0,0,132,176);
				}
				if (offset>15) offset=31-offset;
				int color=(offset<<4);
				screen.setColor(color,color,0);
				screen.setFont(bigFont);
				int lines=lineCount,yy=74;
				while (--lines>=0)
				{
					screen.drawString(texts[idx++],66,yy,Graphics.HCENTER | Graphics.TOP);
					yy+=16;
				}
			}
			break;
			case 49:
			case 52://Intro
			{
				int clearY=0;
				if (frame>0)
				{
					screen.setColor(0);
					screen.setClip(0,0,132,176);
					// With fullWipe the stripes or fill cover the whole height and the scene stops
					// there. Otherwise only the area above wipeY is wiped and the area below is
					// cleared and redrawn. Frames 1 to 3 draw stripes and from frame 4 on the area
					// is filled.
					int cy=wipeY;
					if (fullWipe) cy=176;
					else clearY=wipeY;
					if (frame<4)
					{
						int lineY=cy-frame-1;
						do
						{
							screen.drawLine(0,lineY,132,lineY);
							lineY-=4;
						}
						while (lineY>=0);
					}
					else screen.fillRect(0,0,132,cy);
					if (fullWipe) break;
				}
				screen.setColor(0);
				screen.fillRect(0,clearY,132,176);
				if (frame==0)
				{
					if (titleImage!=null) screen.drawImage(titleImage,0,0,0);
					else if (levelImages[1]!=null)
					{
						screen.setClip(0,0,132,100);
						// During steps 0 to 4 the images are laid side by side 95 pixels apart, so
						// imgX moving from 0 to -246 pans across them. From step 5 two images are
						// stacked 74 pixels apart and imgY scrolls them.
						if (stepIndex<5)
						{
							for (int idx=4;--idx>=0;)
							{
								if (levelImages[idx]!=null) screen.drawImage(levelImages[idx],imgX+95*idx,imgY,0);
							}
						}
						else for (int idx=2;--idx>=0;) if (levelImages[idx]!=null) screen.drawImage(levelImages[idx],imgX,imgY+74*idx,0);
						if (stepIndex>=2 && stepIndex<5)
						{
							if (scene==49)
							{
								// blink picks the second frame, 48 pixels to the right in the
								// sprite strip. The clip width spriteWidth grows by 4 each frame,
								// so the sprite is revealed gradually.
								int iconX=0;
								if (blink) iconX=48;
								screen.setClip(spriteX,spriteY,spriteWidth,27);
								screen.drawImage(sprite,spriteX-iconX,spriteY,0);
								screen.setClip(0,0,132,176);
							}
							else
							{
								int slide=slideX;
								if (slide<0) slide=0;
								int xx=50-slide;
								int yy=56-slide,cc=74+slide;
								screen.setFont(bigFont);
								// black outline first, then the red letters
								screen.setColor(0);
								screen.drawString("F",xx-1,56,0);
								screen.drawString("F",xx,55,0);
								screen.drawString("F",xx+1,56,0);
								screen.drawString("F",xx,57,0);
								screen.drawString("I",61,yy,0);
								screen.drawString("I",62,yy-1,0);
								screen.drawString("I",63,yy,0);
								screen.drawString("I",62,yy+1,0);
								screen.drawString("N",cc-1,56,0);
								screen.drawString("N",cc,55,0);
								screen.drawString("N",cc+1,56,0);
								screen.drawString("N",cc,57,0);
								screen.setColor(0xff0000);
								screen.drawString("F",xx,56,0);
								screen.drawString("I",62,yy,0);
								screen.drawString("N",cc,56,0);
								screen.drawImage(sprite,spriteX,spriteY,0);
							}
						}
						screen.setClip(0,0,132,176);
					}
				}
				if (msgTimer>0)
				{
					screen.setColor(0xff0000);
					screen.setFont(smallFont);
					screen.drawString(message,66,2,Graphics.HCENTER | Graphics.TOP);
				}
				// Intro text uses yellow; drawMenu sets white before calling drawRows.
				fgColor=0xffff00;
				drawRows(screen);
			}
			break;
			case 53:
			{
				screen.setColor(0);
				screen.fillRect(0,0,132,176);
				// Both lines blink on a ten-tick cycle.
				if (tick%10<5)
				{
					screen.setColor(0xff0000);
					screen.drawString(texts[38],66,74,Graphics.HCENTER | Graphics.TOP);
					screen.drawString(texts[39],66,90,Graphics.HCENTER | Graphics.TOP);
				}
			}
			break;
			default:
			{
				switch(scene)
				{
					case 17:
					{
						screen.setColor(0);
						// The same stacking stripe wipe as scene 16, here drawn over the play
						// field as the memory game opens.
						int cy=176-frame-1;
						do
						{
							screen.drawLine(0,cy,132,cy);
							cy-=4;
						}
						while (cy>=0);
					}
					break;
					case 18:
					case 35:
					{
						screen.setColor(0);
						screen.fillRect(0,0,132,176);
						// Two discs start arcOffset pixels either side of x 34. Scene 18 closes
						// them 3 pixels a frame from 114 and scene 35 opens them again.
						screen.setColor(-10092340);
						screen.fillArc(34-arcOffset,70,60,60,0,360);
						screen.fillArc(34+arcOffset,70,60,60,0,360);
					}
					break;
					case 19:
					case 20:
					case 21:
					case 22:
					case 23:
					case 24:
					case 25:
					case 26:
					case 27:
					case 28:
					case 29:
					case 30:
					case 31:
					case 32:
					case 33:
					case 34:
					{
						screen.setColor(0);
						screen.fillRect(0,0,132,176);
						screen.setColor(-10092340);
						screen.fillArc(34,70,60,60,0,360);
						screen.setFont(bigFont);
						// A timer bar half the remaining time tall, growing upward from y 109.
						// barHeight 106 gives 53 pixels.
						if (barHeight>0)
						{
							int yy=barHeight/2;
							screen.setColor(0xffff00);
							screen.fillRect(95,109-yy,5,yy);
						}
						// run() hides a line by setting its colour to -1. The fades also drive the
						// colour negative once their frame counter drops below 0.
						if (colorTitle>=0)
						{
							screen.setColor(colorTitle);
							screen.drawString(titleText,66,textY,Graphics.HCENTER | Graphics.TOP);
						}
						if (colorSub>=0)
						{
							screen.setColor(colorSub);
							screen.drawString(subtitle,66,15,Graphics.HCENTER | Graphics.TOP);
						}
						if (colorCaption>=0)
						{
							screen.setColor(colorCaption);
							screen.drawString(caption,66,30,Graphics.HCENTER | Graphics.TOP);
						}
						if ((!finished || scene==25) && colorDetail>=0)
						{
							screen.setColor(colorDetail);
							int xx=66;
							int anchor=Graphics.HCENTER | Graphics.TOP;
							// In the input scene the remaining digits are right-aligned at 66 plus
							// half the full width. As typed digits are removed from the left, the
							// rest stay in place.
							if (scene==25)
							{
								xx+=textWidth>>1;
								anchor=Graphics.RIGHT | Graphics.TOP;
							}
							screen.drawString(detail,xx,138,anchor);
						}
						if (!finished && colorFooter>=0)
						{
							screen.setColor(colorFooter);
							screen.drawString(footer,66,153,Graphics.HCENTER | Graphics.TOP);
						}
					}
					break;
					default:
						background.paintLayers(48);
						break;
				}
				// The board is drawn over whichever background or overlay was painted above.
				board.render();
				screen.setClip(0,0,132,176);
				if (scene<17)
				{
					if (scene>=9)
					{
						int bonus=LevelEngine.bossHealth;
						if (bonus>0)
						{
							// The boss bar is up to 47 pixels wide and two lines thick; for
							// example, health 175 of 350 gives 23 pixels.
							int xx=47*bonus/LevelEngine.bossFullHealth;
							screen.setColor(0xff0000);
							int jdx=1;
							do
							{
								screen.drawLine(43,152+jdx,43+xx,152+jdx);
							}
							while (--jdx>=0);
						}
						// The icon is drawn once and the flag cleared, so it shows only on frames
						// where LevelEngine sets bossActive again.
						if (LevelEngine.bossActive)
						{
							LevelEngine.sprites.drawSprite(17,0,81,101);
							screen.setClip(0,0,132,176);
							LevelEngine.bossActive=false;
						}
					}
					screen.setColor(0x00ff00);
					// Outlines the selected slot, 12 pixels per row starting at x 92.
					screen.drawRect(92+12*board.selectedRow,158,12,17);
				}
				screen.setClip(0,0,176,132);
				// cheat toasts
				if (toast!=null)
				{
					// The colour shifts by two bits per frame since the toast started: elapsed 0
					// is 0xff, 4 is 0xff00 and 8 is 0xff0000. run() clears the toast at elapsed
					// 13.
					screen.setColor(0xff<<(elapsed<<1));
					screen.setFont(bigFont);
					screen.drawString(toast,66,90,Graphics.HCENTER | Graphics.TOP);
					if (toast2!=null) screen.drawString(toast2,66,110,Graphics.HCENTER | Graphics.TOP);
				}
				// The ticker moves left 3 pixels a frame while it is below 132. Once it passes
				// -300 it resets to 132, which fails this test, so it runs through once each time
				// scrollX is lowered.
				if (scrollX<132 && scene<17)
				{
					screen.setColor(0xffffff);
					screen.setFont(smallFont);
					screen.setClip(0,0,132,176);
					screen.drawString(texts[9],scrollX,144,Graphics.LEFT | Graphics.TOP);
					scrollX-=3;
					if (scrollX<=-300) scrollX=132;
				}
				if (scene<17)
				{
					// score digits from the font strip
					screen.drawImage(topImage,0,0,0);
					// Draws six digits from the font strip, right to left from x 126. Each clip
					// window shows one 6-pixel glyph, so score 1234 shows 001234, and digits above
					// six are dropped.
					int idx=0,xx=126,yy=score;
					do
					{
						screen.setClip(xx,38,6,10);
						screen.drawImage(fontImage,xx-(yy%10)*6,38,0);
						yy/=10;
						xx-=6;
					}
					while (++idx<6);
				}
			}
			break;
		}
	}

	public void keyPressed(int keyCode)
	{
		anyKey=true;
		lastKeyCode=keyCode;
		switch(scene)
		{
			case 0:
			case 1:
			case 9:
			case 10:
			case 11:
			case 15:
			{
				// Diagonal keys set two directions; for example, 1 sets both left and up. The
				// negative codes are the ones these checks compare against.
				leftHeld=(keyCode==-61 || keyCode==KEY_NUM1 || keyCode==KEY_NUM4 || keyCode==KEY_NUM7);
				rightHeld=(keyCode==-62 || keyCode==KEY_NUM3 || keyCode==KEY_NUM6 || keyCode==KEY_NUM9);
				upHeld=(keyCode==-59 || keyCode==KEY_NUM1 || keyCode==KEY_NUM2 || keyCode==KEY_NUM3);
				downHeld=(keyCode==-60 || keyCode==KEY_NUM7 || keyCode==KEY_NUM8 || keyCode==KEY_NUM9);
			}
			// Play scenes fall through here, so fire, select and back are updated in them as well
			// as in scenes 2 and 3.
			case 2:
			case 3:
				fireHeld=(keyCode==KEY_NUM5 || keyCode==-26);
				selectHeld=(keyCode==-1);
				backHeld=(keyCode==KEY_NUM0 || keyCode==-4);
			break;
			default:break;
		}
		// Pound pauses only in scenes below 36. It saves the scene and the playing track so menu
		// result 100 can resume both.
		if (scene<36)
		{
			if (keyCode==KEY_POUND)
			{
				showHeader=false;
				savedScene=scene;
				pausedTrack=MusicPlayer.currentTrack;
				MusicPlayer.stopMusic();
				scene=37;
			}
		}
	}

	public void keyReleased(int keyCode)
	{
		// Only the flag matching the released key is cleared, but anyKey is cleared on every
		// release.
		if (keyCode==-61 || keyCode==KEY_NUM4 || keyCode==KEY_NUM1 || keyCode==KEY_NUM7) leftHeld=false;
		else if (keyCode==-62 || keyCode==KEY_NUM6 || keyCode==KEY_NUM3 || keyCode==KEY_NUM9) rightHeld=false;
		if (keyCode==-59 || keyCode==KEY_NUM2 || keyCode==KEY_NUM1 || keyCode==KEY_NUM3) upHeld=false;
		else if (keyCode==KEY_NUM5 || keyCode==-26) fireHeld=false;
		else if (keyCode==-60 || keyCode==KEY_NUM8 || keyCode==KEY_NUM7 || keyCode==KEY_NUM9) downHeld=false;
		anyKey=false;
	}

	/**
	 * Clears input left over from before the hide. A game that was running is sent to the pause
	 * scene; outside play, tracks 4 and 5 are restarted.
	 */
	protected void showNotify()
	{
		anyKey=false;
		leftHeld=false;upHeld=false;rightHeld=false;downHeld=false;fireHeld=false;selectHeld=false;backHeld=false;
		MusicPlayer.lastTrack=-1;
		try {Thread.sleep(500);} catch (Exception ex){}
		if (scene<36) //inGame
		{
			showHeader=false;
			savedScene=scene;
			scene=37;
		}
		else if (pausedTrack==5 || pausedTrack==4) sfx.playTrack(pausedTrack);
		paused=false;
	}

	protected void hideNotify()
	{
		// The track is saved so showNotify can restart it. paused makes run() idle until
		// showNotify clears it.
		pausedTrack=MusicPlayer.currentTrack;
		MusicPlayer.stopMusic();
		paused=true;
	}

	/**
	 * The frame loop runs until quit is set by menu result 999, then ends the program through
	 * BlazingMagic.quit().
	 */
	public void run()
	{
		tick=0;
		sfx.setLight(options[1]);
		while (!quit)
		{
			if (paused)
			{
				// While paused the loop only sleeps 50 ms per pass; no scene is advanced and
				// nothing is repainted.
				try
				{
					Thread.sleep(50);
					continue;
				}
				catch (Exception ex){}
			}
			long frameTime=System.currentTimeMillis();
			// Default frame period in milliseconds; the intro scenes raise it to 200.
			int framePause=75;
			switch(scene)
			{
				case 0:
				case 1:
				// Scenes 0 to 2 scroll the background and then share the per-frame update below.
				case 2: background.advance();
				default:
				{
					switch(scene)
					{
						// After the five-frame wipe, the player's y is saved so scene 35 can move
						// the player back to it.
						case 17: if (++frame==5){savedPlayerY=LevelEngine.playerY;scene++;arcOffset=114;barHeight=0;}break;
						case 18:
						{
							// With 3 pixels a frame the discs meet after 38 frames. Meanwhile the
							// player is walked up to y 36.
							if ((arcOffset-=3)<=0)
							{
								arcOffset=0;
								colorTitle=0xff0000;
								colorSub=-1;
								colorCaption=-1;
								colorDetail=-1;
								colorFooter=-1;
								titleText=texts[22];
								textY=-20;
								scene++;
							}
							if (LevelEngine.playerY>36) LevelEngine.playerY--;
						}
						break;
						case 19:
						if (++textY==0)
						{
							subtitle=texts[23];
							frame=0;
							scene++;
						}
						break;
						// frame<<12 puts frame*16 in the green channel, so 16 frames fade a line
						// from 0 to 240.
						case 20: colorSub=frame<<12; if (++frame==16){caption=texts[24];frame=0; scene++;}break;
						case 21: colorCaption=frame<<12; if (++frame==16) scene++;break;
						case 22:
						{
							// frame starts at the 16 left by scene 21, so it counts 15 down to -1.
							// The title then gets new text, while its negative colour hides it
							// until scene 23 fades it in.
							if (--frame<0) {titleText=texts[25];scene++;}
							colorTitle=frame<<20;
							colorSub=frame<<12;colorCaption=frame<<12;
						}
						break;
						case 23: colorTitle=frame<<12; if (++frame==16){subtitle=texts[26];frame=0; scene++;}break;
						case 24:
						{
							colorSub=frame<<12;
							if (++frame==16)
							{
								// memory game: show random digits to be typed back
								caption=texts[27];
								colorCaption=0xff0000;
								// Level 1 asks for 5 random digits, level 2 for 6, and so on.
								// startTime marks when the 106-frame limit begins.
								digitCount=currentLevel+4;
								digitOffset=0;
								anyKey=false;
								int idx=digitCount-1;
								do digits[idx]=(char)(randomInt(10)+'0'); while (--idx>=0);
								textWidth=bigFont.charsWidth(digits,0,digitCount);
								startTime=tick;
								scene++;
							}
						}
						break;
						case 25:
						{
							// The player has 106 frames in total. The scene waits while time
							// remains and no digit key is pending; running out plays track 0 and
							// counts as a wrong answer.
							barHeight=106+startTime-tick;
							colorDetail=0x00ff00;
							detail=String.valueOf(digits,digitOffset,digitCount-digitOffset);
							if (barHeight>0 && (!anyKey || lastKeyCode<KEY_NUM0 || lastKeyCode>KEY_NUM9)) break;
							if (barHeight<=0) sfx.playTrack(0);
							int wrong=1;
							// A key counts only if it equals the next digit; for example, KEY_NUM7
							// matches '7'.
							if (barHeight>0 && lastKeyCode-KEY_NUM0==digits[digitOffset]-'0') wrong=0;
							digitOffset++;
							// Clearing anyKey keeps a held key from being read again next frame.
							anyKey=false;
							// The game ends on the first wrong digit, on timeout, or after the
							// last digit. Success goes to scene 26 and failure to scene 31.
							if (digitOffset!=digitCount && wrong==0) break;
							memoryWon=true;
							titleText=texts[28];
							colorTitle=0xff0000;
							colorSub=-1;
							colorCaption=-1;
							colorDetail=-1;
							colorFooter=-1;
							textY=-20;
							barHeight=0;
							scene++;
							if (wrong!=0)
							{
								memoryWon=false;
								titleText=texts[33];
								scene=31;
							}
						}
						break;
						case 26:
						{
							if (++textY==0)
							{
								subtitle=texts[29];
								frame=0;sfx.playTrack(3);scene++;
								// If the level is already finished, the reward is applied at once
								// and the game moves to the level-end scene 36 instead of the rest
								// of the sequence.
								if (finished) {frame=1;score+=LevelEngine.scoreGain;LevelEngine.kills++;scene=36;}
							}
						}
						break;
						case 27: colorSub=frame<<12; if (++frame==16){frame=0;caption=texts[30];scene++;} break;
						case 28: colorCaption=frame<<12; if (++frame==16){frame=-32;detail=texts[31];footer=texts[32];scene++;}break;
						case 29:
						{
							int idx=2;
							// Adds three entities per frame, of ids 55, 54 and 53, at x 55 to 84
							// and y 23 to 42.
							do board.addEntity(53+idx,55+randomInt(30),23+randomInt(20));
							while (--idx>=0);
							colorDetail=frame<<12;
							colorFooter=colorDetail;
							if (++frame==16) scene++;
						}
						break;
						case 30:
						{
							// Winning halves the boss's health when the text has faded out.
							if (--frame<0){LevelEngine.bossHealth>>=1;scene=35;}
							colorTitle=frame<<20;
							colorSub=frame<<12;colorCaption=frame<<12;
							colorDetail=frame<<12;
							colorFooter=frame<<12;
						}
						break;
						case 31: if (++textY==0){sfx.playTrack(2);subtitle=texts[34];frame=0;scene++;}break;
						case 32: colorSub=frame<<12; if (++frame==16){frame=0;caption=texts[35];scene++;} break;
						case 33: colorCaption=frame<<12; if (++frame==16) scene++;break;
						case 34:
						{
							if (--frame<0) scene++;
							colorTitle=frame<<20;
							colorSub=frame<<12;colorCaption=colorSub;
						}
						break;
						// Moves the player back down to the saved y and opens the discs. At offset
						// 114 play resumes in scene 9, or in scene 10 with full boss health of 350
						// when the level is finished.
						case 35: if (LevelEngine.playerY<savedPlayerY) LevelEngine.playerY++;arcOffset+=3;if (arcOffset>=114) {frame=15;scene=9;if (finished) {LevelEngine.bossHealth=350;scene=10;sfx.playTrack(7);} }break;
						default: break;
					}
					// Every scene reaching here updates the board and advances tick. The toast
					// expires 13 ticks after offsetFrame.
					board.update();
					tick++;
					elapsed=tick-offsetFrame;
					if (toast!=null && elapsed>=13) toast=toast2=null;
				}
				break;
				case 16:
				{
					tick++;
					// Keys are ignored for the first five frames while the wipe runs. After that
					// any key, or 66 ticks, moves to the high-score check.
					if (++frame<5) anyKey=false;//splash scene
					if (anyKey || tick-offsetFrame>=66) scene=44;
					anyKey=false;
				}
				break;
				case 36://start playing level
				{
					// After six frames the level-end text (menu 7) is built and scene 52 scrolls
					// it in a window from y 117, 59 pixels tall.
					if (++frame==6)
					{
						frame=0;
						repaint();
						LevelEngine.sprites.unloadBlock(4);
						LevelEngine.sprites.unloadBlock(-4);
						setMenu(7);
						scrollOffset=59;
						stepIndex=0;
						titleY=117;
						titleHeight=59;
						wipeY=117;
						scene=52;
						sfx.playTrack(5);
					}
				}
				break;
				case 37:
				{
					leftHeld=false;upHeld=false;rightHeld=false;downHeld=false;
					setMenu(4);
					scene=42;
				}
				break;
				case 38: background.advance();
				case 42:
				switch(handleMenu())
				{
					// Returned when backing out of the options menu, so the new options are saved.
					case 1: saveGame();break;
					case 10:
						anyKey=false;
						setMenu(5);scene=51;break;
					case 11:
					{
						if (!firstRun)
						{
							// Frees the old level's sprites before the saved state is restored.
							// passedCount then counts the score thresholds the saved score already
							// reached.
							LevelEngine.sprites.unloadBlock(currentLevel);
							if (bonusLevel<0) LevelEngine.sprites.unloadBlock(bonusLevel);
						}
						currentLevel=savedLevel;
						LevelEngine.lives=savedLives;
						score=savedScore;
						difficulty=savedDifficulty;
						passedCount=0;
						int idx=2;
						do
						{
							LevelEngine.playerSlots[idx]=savedWeapons[idx];
							if (score>=LevelEngine.scoreThresholds[idx]) passedCount++;
						}
						while (--idx>=0);
						scene=40;
					}
					break;
					case 100:
					{
						int idx=59;
						do rows[idx]=null;
						while (--idx>=0);
						System.gc();
						// resume
						scene=savedScene;
						// Only the tracks listed here are restarted when the game resumes.
						if (pausedTrack==6 || pausedTrack==7 || pausedTrack>=9) sfx.playTrack(pausedTrack);
					}
					break;
					case 999: if (firstRun) quit=true; else scene=41;break;
					default: break;
				}
				break;
				case 39:
				{
					// levelChoice is 1 unless the intro key sequence chose a level.
					currentLevel=levelChoice;
					score=0;
					board.initState();
					scene=40;
				}
				break;
				case 40:
				{
					int idx=59;
					do rows[idx]=null; while(--idx>=0);
					System.gc();
					background.loadBackground(currentLevel);
					background.resetToColumn(0);
					scrollX=132;
					repaint();
					board.loadLevel(currentLevel);
					repaint();
					finished=false;
					// Progress is saved only for levels above 1, so loadGame hides continue while
					// savedLevel is below 2.
					if (currentLevel>1)
					{
						savedLevel=currentLevel;
						savedLives=LevelEngine.lives;
						savedScore=score;
						savedDifficulty=difficulty;
						idx=2;
						do
						{
							savedWeapons[idx]=LevelEngine.playerSlots[idx];
						}
						while (--idx>=0);
						saveGame();
						loaded=true;
					}
					System.gc();
					// Odd levels play track 10 and even levels track 9; level 3 gives 10.
					idx=9;
					if ((currentLevel&1) !=0) idx++;
					sfx.playTrack(idx);
					scene=1;
					sceneStartFrame=tick;
				}
				break;
				case 41:
				{
					firstRun=true;
					if (!finished)
					{
						LevelEngine.sprites.unloadBlock(currentLevel);
						if (bonusLevel<0) LevelEngine.sprites.unloadBlock(bonusLevel);
					}
					background.loadBackground(1);
					background.resetToColumn(0);
					setMenu(0);
					scene=38;
				}
				break;
				case 43:
				{
					charTimer++;
					// After 20 idle frames the cursor moves past a filled character, up to
					// position 6.
					if (charTimer>=20) if (nameChars[nameCursor]!=(char)-1 && nameCursor<6) {nameCursor++;charStep=0;charTimer=0;}
					if (!anyKey) break;
					anyKey=false;
					if (lastKeyCode>=KEY_NUM2 && lastKeyCode<=KEY_NUM9 && nameCursor<6)
					{
						// multi-tap letter entry
						int cc=lastKeyCode-KEY_NUM2;
						// Pressing a different key than last time first moves past a filled slot.
						// Repeating the same key cycles that slot through the key's letters.
						if (lastKey!=lastKeyCode) if (nameChars[nameCursor]!=(char)-1)
						{
							charStep=0;
							nameCursor++;//advance
							if (nameCursor==6) break;
						}
						nameChars[nameCursor]='a';
						// The first character is uppercase; the others start from lowercase 'a'.
						if (nameCursor==0) nameChars[nameCursor]='A';//upper case
						for (int jdx=0;jdx<cc;jdx++) nameChars[nameCursor]+=charSteps[jdx];
						nameChars[nameCursor]+=charStep;
						charStep++;
						if (charStep>=charSteps[cc]) charStep=0;
						charTimer=0;
						lastKey=lastKeyCode;
						break;
					}
					if (lastKeyCode==-4) //backspace
					{
						// Clears the current character. If it is already empty, the cursor first
						// steps back, so "AB" with the cursor on B needs two presses to reach an
						// empty first slot.
						if (nameCursor>0 && nameChars[nameCursor]==(char)-1) nameCursor--;
						nameChars[nameCursor]=(char)-1;
						break;
					}
					if (lastKeyCode==-1) //select menu
					{
						names[4]=null;
						System.gc();
						// Moves the entries from slot down by one place, dropping the last entry.
						// For slot 2, entry 3 goes to 4 and then entry 2 goes to 3.
						int idx=4;
						do
						{
							idx--;
							if (idx<slot) break;
							scores[idx+1]=scores[idx];
							nameLengths[idx+1]=nameLengths[idx];
							names[idx+1]=names[idx];
						}
						while (idx>=slot);
						idx=0;
						while (nameChars[idx]!=(char)-1) idx++;
						// An empty name is stored as "FDG".
						if (idx==0)
						{
							nameChars[0]='F';
							nameChars[1]='D';
							nameChars[2]='G';
							idx=3;
						}
						// The table keeps the nameChars array itself; scene 44 allocates a new one
						// for each entry, so later typing never changes stored names.
						names[slot]=nameChars;
						nameLengths[slot]=(byte)idx;
						scores[slot]=score;
						saveGame();
						scene=41;
					}
				}
				break;
				case 44:
				{
					// Finds the insert position. With scores 500,400,300,200,100 and score 350,
					// the loop stops at 400 (slot 1), giving slot 2. A tie does not qualify.
					slot=4;
					boolean best=false;
					do
					{
						if (score<=scores[slot]) break;
						best=true;
					}
					while (--slot>=0);
					slot++;
					if (best)
					{
						lastKey=-1;
						charStep=0;
						nameCursor=0;
						nameChars=new char[10];
						int idx=9;
						do nameChars[idx]=(char)-1; while (--idx>=0);
						anyKey=false;
						sfx.playTrack(8);
						scene=43;
					}
					else scene=41;
				}
				break;
				case 45: if (++frame==31) scene=46;break;
				case 46:
				{
					// After the fade back to black the logo is swapped for the title image. Scene
					// 47 waits for a key.
					if (--frame==-1)
					{
						anyKey=false;
						titleImage=null;
						System.gc();
						try {titleImage=Image.createImage("/title.png");} catch (Exception ex){}
						anyKey=false;
						imgX=0;imgY=72;scene=47;
						sfx.playTrack(5);
					}
				}
				break;
				case 47: if (anyKey) {titleImage=null;System.gc();setMenu(0);anyKey=false;scene=38;}tick++;break;
				// After the 32-frame text, the intro text window is set to y 100, 76 pixels tall.
				case 48: if (++frame==32) {frame=0;titleY=100;titleHeight=76;scene++;} break;
				case 49:
				case 52:
				{
					if (msgTimer>0) msgTimer--;
					// Both images are null only on the first frame of scene 49 or 52, so they are
					// loaded once per visit.
					if (titleImage==null && levelImages[1]==null)
					{
						frame=0;imgX=0;imgY=0;spriteX=126;spriteY=11;spriteWidth=0;
						stepIndex=0;stepTimer=stepDelays[0];
						fullWipe=false;
						try
						{
							if (scene==49)
							{
								levelImages[0]=Image.createImage("/i1.png");
								levelImages[1]=Image.createImage("/i2.png");
								levelImages[2]=Image.createImage("/i3.png");
								sprite=Image.createImage("/s.png");
							}
							else
							{
								titleImage=Image.createImage("/o1.png");
								sprite=Image.createImage("/ws.png");
								spriteX=81;
								spriteY=5;
							}
						}
						catch (Exception ex){}
					}
					framePause=200;
					// The text scrolls up 2 pixels a frame for the length of the current step.
					if (stepTimer>=0)
					{
						stepTimer-=2;
						scrollOffset-=2;
					}
					boolean doNextStep=false;
					if (scene==49) switch(stepIndex)
					{
						case 0: doNextStep=true;
						case 1:
						{
							// Past x -95 the first image is off screen, so it is freed and the
							// fourth loaded. The pan stops at -246.
							if (imgX<=-95)
							{
								if (levelImages[0]!=null)
								{
									levelImages[0]=null;
									System.gc();
									try{levelImages[3]=Image.createImage("/i4.png");}catch(Exception ex){}
								}
								if (imgX<=-246) doNextStep=true;
								else imgX-=2;
							}
							else imgX-=2;
						}
						break;
						case 2:
						case 3:
						{
							// The sprite grows until spriteY reaches 5, moving up one pixel on
							// every other frame; the images then pan back right. Image 0 is
							// reloaded once x is -151 or more.
							doNextStep=true;
							if (spriteY>5)
							{
								spriteX-=4;
								if (blink) spriteY--;
								spriteWidth+=4;
								blink=!blink;
							}
							else if (imgX<0)
							{
								imgX+=2;
								if (imgX>=-151 && levelImages[0]==null)
								{
									levelImages[3]=null;
									System.gc();
									try{levelImages[0]=Image.createImage("/i1.png");}catch(Exception ex){}
								}
								blink=!blink;
							}
						}
						break;
						case 4:
						{
							if (++frame>=5) doNextStep=true;
						}
						break;
						case 5:
						{
							if (imgY>=0) doNextStep=true;
							else imgY+=2;
						}
						break;
						default: break;
					}
					else switch(stepIndex)
					{
						case 0:
						case 1:
						{
							// Waits until the step's scroll distance has passed, then counts five
							// wipe frames before the step may end.
							if (stepTimer<=0 && frame<5) frame++;
							else
							{
								frame=0;
								doNextStep=true;
							}
						}
						break;
						case 2:
						{
							// Pans back to x 0 while slideX brings the letters in.
							if (imgX>=0) {imgX=0;doNextStep=true;break;}
							tick++;
							slideX--;
							imgX+=2;
							if (imgX>=-151)
							{
								if (levelImages[0]==null)
								{
									levelImages[3]=null;
									System.gc();
									try{levelImages[0]=Image.createImage("/i1.png");}catch(Exception ex){}
								}
							}
						}
						break;
						default: break;
					}
					// A step ends only when its own condition holds and its scroll distance has
					// elapsed. After the last step, frame++ starts the closing wipe.
					if (doNextStep && stepTimer<=0)
					{
						stepIndex++;
						if (stepIndex<stepCount)
						{
							stepTimer=stepDelays[stepIndex];
							if (scene==49)
							{
								// Step 5 frees the panning images and loads two stacked ones,
								// scrolled down from y -48.
								if (stepIndex==5)
								{
									titleImage=null;
									int jdx=4;
									do levelImages[jdx-1]=null;
									while (--jdx>0);
									System.gc();
									try
									{
										levelImages[0]=Image.createImage("/i5.png");
										levelImages[1]=Image.createImage("/i6.png");
									}
									catch (Exception ex){}
									imgX=0;imgY=-48;
									frame=0;fullWipe=true;
								}
							}
							else if (stepIndex==1)
							{
								titleImage=null;
								System.gc();
								try {titleImage=Image.createImage("/o2.png");} catch (Exception ex){}
								fullWipe=false;
							}
							else if (stepIndex==2)
							{
								slideX=132/2;
								titleY=100;
								titleHeight=76;
								scrollOffset+=17;
								titleImage=null;
								System.gc();
								try
								{
									levelImages[1]=Image.createImage("/i2.png");
									levelImages[2]=Image.createImage("/i3.png");
									levelImages[3]=Image.createImage("/i4.png");
								}
								catch (Exception ex){}
								// Blanks earlier rows from the index computed here down to row 1.
								// For example, stepTimer 146 with 12 items gives 12-5=7, so rows 7
								// to 1 are cleared.
								int idx=itemCount-((stepTimer-76)/14);
								do rows[idx]="";
								while (--idx>0);
								imgX=-246;
								wipeY=100;
								frame=0;
								fullWipe=true;
							}
						}
						else frame++;
					}
					if (fullWipe && frame>0)
					{
						// On the fifth wipe frame the images are freed and the next scene is
						// chosen. Scene 49 goes to scene 50 with texts 67 and 68; scene 52 goes to
						// the results, or once to scene 53 when a non-zero difficulty first
						// unlocks the hidden choice.
						if (++frame==5)
						{
							MusicPlayer.stopMusic();
							titleImage=null;
							int idx=4;
							do levelImages[idx-1]=null; while (--idx>0);
							sprite=null;
							System.gc();
							int nextScene=50;
							textIndex=67;
							lineCount=2;
							sceneStartFrame=tick;
							if (scene==52)
							{
								currentLevel=0;
								nextScene=55;
								if (!unlocked && difficulty!=0)
								{
									unlocked=true;
									saveGame();
									anyKey=false;
									nextScene=53;
								}
								MusicPlayer.stopMusic();
							}
							titleY=36;
							titleHeight=112;
							scene=nextScene;
						}
						break;
					}
					if (!anyKey) break;
					// 5 skips the intro by starting the wipe, and 0 restarts any sequence being
					// typed.
					if (lastKeyCode==KEY_NUM5 || lastKeyCode==-26) {fullWipe=true;frame=1;}
					else if (lastKeyCode==KEY_NUM0) comboPos=0;
					else if (lastKeyCode<KEY_NUM0 || lastKeyCode>KEY_NUM9) break;
					else if (comboPos==0)
					{
						int idx=2;
						// The first keys of the three sequences differ, so the first key alone
						// picks the sequence.
						do if (lastKeyCode==keyCodes[idx][0]) {comboIndex=idx;comboPos++;break;}
						while (--idx>=0);
						break;
					}
					else if (lastKeyCode==keyCodes[comboIndex][comboPos] || (comboPos==4 && comboIndex==1))
					{
						// A match at position 4 of sequence 1 accepts any digit key except 0,
						// which resets the sequence earlier.
						anyKey=false;
						if (++comboPos>=comboLengths[comboIndex]) switch(comboIndex)
						{
							case 0:
							{
								challengeMode=true;
								sfx.playTrack(12);
								message=texts[69];
								msgTimer=10;
								comboPos=0;
							}
							break;
							// Sequence 1 first reaches its length at comboPos 4 and waits. The
							// fifth key makes it 5, and digits 1 to 4 pick the starting level.
							case 1:
							{
								// the last key picks the starting level
								if (comboPos==4) break;
								int level=lastKeyCode-KEY_NUM0;
								if (level<5)
								{
									levelChoice=level;
									sfx.playTrack(12);
									message=texts[70];
									message=message.concat(String.valueOf(levelChoice));
									msgTimer=10;
									comboPos=0;
									break;
								}
							}
							// a digit of 5 or more falls through to hard mode
							case 2:
							{
								hardMode=true;
								sfx.playTrack(12);
								message=texts[71];
								msgTimer=10;
								comboPos=0;
							}
							break;
							default: break;
						}
					}
				}
				break;
				case 50: if (++frame==32) {frame=0;scene=39;} break;
				case 51:
				{
					// handleMenu returns cursor+1 here, so 0 means nothing was chosen yet and the
					// difficulty is the 0-based row.
					int chosen=handleMenu();
					if (chosen>0)
					{
						if (!firstRun)
						{
							LevelEngine.sprites.unloadBlock(currentLevel);
							if (bonusLevel<0) LevelEngine.sprites.unloadBlock(bonusLevel);
						}
						chosen--;
						difficulty=chosen;
						comboPos=0;
						levelChoice=1;
						challengeMode=false;
						hardMode=false;
						// Scene 37 with showHeader makes the next repaint draw the header strip
						// while menu 6 is built. Scene 48 then shows texts 64 to 66.
						showHeader=true;
						scene=37;
						repaint();
						setMenu(6);
						anyKey=false;
						frame=0;
						scrollOffset=80;
						textStartX=50-(itemCount*14);lineCount=3;textIndex=64;
						wipeY=100;
						scene=48;
						sfx.playTrack(4);
					}
				}
				break;
				case 53:
				{
					tick++;
					if (anyKey)
					{
						anyKey=false;
						scene=55;
					}
				}
				break;
				case 55:
				{
					// The results are built on the first frame only, because setMenu(9) adds the
					// bonuses to score. The scene then waits for key 5.
					if (menuId!=9)
					{
						if (currentLevel!=3) LevelEngine.sprites.unloadBlock(currentLevel);
						LevelEngine.sprites.unloadBlock(-currentLevel);
						setMenu(9);
						anyKey=false;
						break;
					}
					handleMenu();
					if (anyKey && lastKeyCode==KEY_NUM5)
					{
						menuId=10;//reset
						currentLevel++;clearTop=true;scene=40;
						if (finished) scene=44;
					}
				}
				break;
			}
			repaint();
			serviceRepaints();
			// Sleeps for whatever is left of the period; 75 ms with 30 ms of work gives 45 ms, and
			// at least 15 ms is always slept.
			int pauseTime=(int)(framePause-System.currentTimeMillis()+frameTime);
			try
			{
				if (pauseTime>0) Thread.sleep(pauseTime);
				else Thread.sleep(15);
			}
			catch (Exception ex){}
		}
		BlazingMagic.quit();
	}

	public static int randomInt(int ix)
	{
		// The remainder lies between -(ix-1) and ix-1, and abs maps it to 0 to ix-1. ix must be
		// positive; 0 makes the remainder throw.
		return Math.abs(random.nextInt()%ix);
	}

	//persistent data
	// record layout: 0-4 name lengths, 5-54 names, 55-69 scores (3 bytes each),
	// 70 level and options, 71 lives and unlocked flag, 72 weapon levels, 73-75 saved score, 76 difficulty
	private void saveGame()
	{
		// Builds the whole record in memory and writes it as record 1. The names run from byte 54
		// down, so names[0][0] lands at byte 5, and each character keeps only its low 8 bits.
		byte temp[]=new byte[77];
		int idx=4;
		do temp[idx]=nameLengths[idx]; while(--idx>=0);
		int pos=54;
		idx=4;
		do
		{
			int chIdx=9;
			do temp[pos--]=(byte)names[idx][chIdx]; while(--chIdx>=0);
		}
		while (--idx>=0);
		pos=69;
		idx=4;
		do
		{
			// Bytes are written from high positions down, low byte first, so each score is stored
			// high byte first; scores[0] takes bytes 55 to 57.
			int value=scores[idx],bb=2;
			do
			{
				temp[pos--]=(byte)(value&0xff);
				value>>=8;
			}
			while (--bb>=0);
		}
		while (--idx>=0);
		// The level keeps the low four bits. options[2], [1] and [0] set bits 4, 5 and 6.
		int levelBits=savedLevel;
		int set=16;
		idx=2;
		do
		{
			if (options[idx]) levelBits|=set;
			set<<=1;
		}
		while (--idx>=0);
		temp[70]=(byte)levelBits;
		int livesBits=savedLives;
		if (unlocked) livesBits|=0x10;
		temp[71]=(byte)livesBits;
		idx=2;int temp2=0;
		// Slot 0 takes bits 0 and 1, slot 1 bits 2 and 3, slot 2 bits 4 and 5.
		do temp2|=(savedWeapons[idx]<<(idx<<1)); while (--idx>=0);
		temp[72]=(byte)temp2;
		idx=2;
		pos=75;
		temp2=savedScore;
		do {temp[pos--]=(byte)(temp2&0xff);temp2>>=8;} while (--idx>=0);
		temp[76]=(byte)savedDifficulty;
		try
		{
			store=RecordStore.openRecordStore("hs",true);
			try
			{
				// The first save adds the record; later saves overwrite record 1. Store errors are
				// ignored.
				if (isNewSave) store.addRecord(temp,0,77);
				else store.setRecord(1,temp,0,77);
			}
			finally {store.closeRecordStore();}
		}
		catch (Exception ex){}
		store=null;
		temp=null;
		System.gc();
	}

	private void loadGame()
	{
		byte temp[]=new byte[77];
		try
		{
			store=RecordStore.openRecordStore("hs",false);
			// Any failure, including a missing store, is handled by building the default table.
			try {temp=store.getRecord(1);} finally {store.closeRecordStore();}
		}
		catch (Exception ex)
		{
			// no saved data yet: build the default table and store it
			int idx=2;
			// The defaults are names from texts[10] to texts[14] with scores 500 down to 100, then
			// saved as a new record.
			do options[idx]=true; while (--idx>=0);
			idx=4;
			do
			{
				String defaultName=texts[10+idx];
				int length=defaultName.length();
				defaultName.getChars(0,length,names[idx],0);
				nameLengths[idx]=(byte)length;
				scores[idx]=100*(5-idx);
			}
			while (--idx>=0);
			savedLevel=0;
			loaded=false;
			unlocked=false;
			System.gc();
			isNewSave=true;
			saveGame();
			isNewSave=false;
			return;
		}
		int idx=4;
		do
		{
			nameLengths[idx]=temp[idx];
		}
		while (--idx>=0);
		int pos=54;
		idx=4;
		do
		{
			int chIdx=9;
			do
			{
				names[idx][chIdx]=(char)temp[pos--];
			}
			while (--chIdx>=0);
		}
		while (--idx>=0);
		pos=69;
		idx=4;
		do
		{
			int value=0;
			int bb=0;
			int count=2;
			do
			{
				// Reverses the packing in saveGame: the byte read first is the low one.
				value|=((temp[pos--]&0xff)<<(bb));
				bb+=8;
			}
			while (--count>=0);
			scores[idx]=value;
		}
		while (--idx>=0);

		savedLevel=temp[70]&0x0f;
		// Bit 4 goes to options[2], bit 5 to options[1] and bit 6 to options[0], matching
		// saveGame.
		int set=(temp[70])>>4;
		idx=2;
		do
		{
			options[idx]=(set&1)!=0;
			set>>=1;
		}
		while (--idx>=0);
		savedLives=temp[71]&0x0f;
		unlocked=(temp[71]&0x10)!=0;
		idx=2;
		int temp2=temp[72];
		do savedWeapons[idx]=(byte)((temp2>>(idx<<1))&3); while (--idx>=0);
		idx=2;
		pos=75;
		temp2=0;
		int shift=0;
		do
		{
			temp2|=(temp[pos--]&0xff)<<shift;
			shift+=8;
		}
		while (--idx>=0);
		savedScore=temp2;
		savedDifficulty=temp[76];
		temp=null;
		System.gc();
		// A saved level below 2 means there is no game to continue, so the menus drop that entry.
		if (savedLevel<2) loaded=false;
	}

	//menu management
	public synchronized void setMenu(int ID)
	{
		// When the menu ID changes, the cursor, scroll and rows are reset and prevMenu is kept for
		// back. Rebuilding the same ID keeps the cursor.
		try
		{
			while (painting);
			if (ID!=menuId)
			{
				prevMenu=menuId;
				menuId=ID;
				scrollOffset=0;
				targetScroll=0;
				cursor=0;
				for (int idx=0;idx<60;idx++)
				{
					rows[idx]=null;
				}
			}
			if (ID==8)
			{
				rows[0]=texts[16];//Leaderboard
				fontIndex=0;
				int idx=0;
				// Pads each name with dots until the name, the dots and the score reach 100
				// pixels.
				do charBuf[idx]='.'; while (++idx<40);
				int textWidth=100;
				idx=0;
				do
				{
					String c1=String.valueOf(names[idx],0,nameLengths[idx]),c2=String.valueOf(scores[idx]);
					int itemWidth=fonts[fontIndex].stringWidth(c1.concat(c2));
					if (itemWidth<textWidth)
					{
						// pad name and score with dots
						int jdx=1;
						for(;fonts[fontIndex].charsWidth(charBuf,0,jdx)+itemWidth<textWidth;) jdx++;
						rows[idx+1]=new StringBuffer(c1).append(charBuf,0,jdx).append(c2).toString();
					}
					else rows[idx+1]=c1.concat(c2);
				}
				while(++idx<5);
				itemCount=5;cursor=0;menuType=2;
			}
			else if (ID==9)
			{
				// level results
				sfx.playTrack(8);
				// Labels come from texts[40] to texts[50]. Each value is right-aligned by adding
				// spaces until less than 6 pixels remain.
				int idx=10;
				do rows[idx]=texts[40+idx]; while (--idx>=0);
				int spaceWidth=smallFont.charWidth(' ');
				int guessBonus=0;
				// Row 10 adds the bonuses. For example, 3 items, a won memory game, 2 lives and 1
				// shield add 300+1000+1500+300 = 3100 to score.
				int bonusPoints=300*LevelEngine.shields;
				if (memoryWon) guessBonus=1000;
				int row=1;
				do
				{
					String value;
					switch(row)
					{
						case 1: value=String.valueOf(score); break;
						// Kills are shown with their share of enemyTotal; 15 of 20 shows "15
						// (75%)".
						case 2: value=String.valueOf(LevelEngine.kills).concat(" (").concat(String.valueOf(100*LevelEngine.kills/LevelEngine.enemyTotal)).concat("%)"); break;
						case 5: value=String.valueOf(LevelEngine.itemsCollected).concat("x100"); break;
						case 6: value=String.valueOf(guessBonus); break;
						case 7: value=String.valueOf(LevelEngine.lives+1).concat("x500"); break;
						case 8: value=String.valueOf(bonusPoints); break;
						case 10:
							score+=100*LevelEngine.itemsCollected+guessBonus+500*(LevelEngine.lives+1)+bonusPoints;
							value=String.valueOf(score);
							break;
						default: value=""; break;
					}
					// right-align the value with spaces
					for (int gap=132-smallFont.stringWidth(rows[row])-smallFont.stringWidth(value);gap>5;gap-=spaceWidth) rows[row]=rows[row].concat(" ");
					rows[row]=rows[row].concat(value);
				}
				while (++row<=10);
				itemCount=10;cursor=0;menuType=2;
				fontIndex=1;
			}
			else
			{
				// menu text: "<type>/<count>/<font>/" followed by rows ending in '/'
				int pos=0;
				// Parses the menu header. "1/12/0/" gives type 1, 12 items and font 0; a second
				// count digit makes the count two digits long.
				try
				{
					menuType=texts[52+menuId].charAt(pos++)-'0';
					if (texts[52+menuId].charAt(pos++)!='/') return;
					itemCount=texts[52+menuId].charAt(pos++)-'0';
					byteBuf[0]=(byte)texts[52+menuId].charAt(pos++);
					if (byteBuf[0]!='/')
					{
						itemCount*=10;
						itemCount+=byteBuf[0]-'0';
						pos++;
					}
					fontIndex=texts[52+menuId].charAt(pos++)-'0';
					byteBuf[0]=(byte)texts[52+menuId].charAt(pos++);
					if (byteBuf[0]!='/') return;
					// While the hidden choice is locked, the last item of menu 5 is left out.
					if (!unlocked && menuId==5) itemCount--;
					skipFirst=false;
					for (int idx=0;idx<itemCount;idx++)
					{
						int len=0;
						char charAt=texts[52+menuId].charAt(pos++);
						while (charAt!='/')
						{
							charBuf[len++]=charAt;
							charAt=texts[52+menuId].charAt(pos++);
						}
						// The second item of a type-4 menu is wrapped into rows from 1 on, up to
						// 132 pixels wide. A pending '|' or '^' forces the next pass to emit the
						// line without its marker.
						if (menuType==4 && idx==1)
						{
							// word-wrap the text; '|' ends a line, '^' also ends a scroll step
							int wrapWidth=132;
							if (ID==6) wrapWidth=132;
							boolean wrapping=true;
							int scan=1,lineStart=0,fitLen=0,row=1,breakKind=0,lastBreak=0;
							stepIndex=0;
							while (wrapping)
							{
								char ch='\uffff';
								while (ch!=' ' && ch!='|' && ch!='^')
								{
									ch=charBuf[lineStart+scan];
									scan++;
								}
								if (breakKind==0 && fonts[fontIndex].charsWidth(charBuf,lineStart,scan)<=wrapWidth)
								{
									fitLen=scan;
									scan++;
									if (ch=='|') breakKind=1;
									else if (ch=='^') breakKind=2;
								}
								else
								{
									int lineLen=fitLen;
									if (breakKind>0) lineLen--;
									rows[row]=new String(charBuf,lineStart,lineLen);
									scan=1;
									lineStart+=fitLen;
									fitLen=0;
									row++;
									// Each '^' records the pixels scrolled since the last break
									// (14 per row) as a step and adds a blank row.
									if (breakKind==2)
									{
										int lineY=row*14;
										stepDelays[stepIndex++]=(short)(lineY-lastBreak);
										lastBreak=lineY;
										rows[row++]="";
									}
									breakKind=0;
								}
								if (lineStart+scan>=len)
								{
									rows[row]=new String(charBuf,lineStart,scan-1);
									row++;
									wrapping=false;
									itemCount=row;
									// Once the text ends, the row count becomes the item count,
									// idx is pushed past the end to stop the item loop, and the
									// menu becomes a plain text page.
									idx=itemCount+2;
									menuType=2;
								}
							}
							int tail=25;
							if (ID==7) tail=76;
							// The last step adds a tail of 25 pixels, or 76 for menu 7, so the
							// text scrolls clear.
							stepDelays[stepIndex++]=(short)(row*14-lastBreak+tail);
							stepCount=stepIndex;
						}
						else if (!loaded && !skipFirst && (ID==0 || ID==4) && idx==2)
						{
							// no saved game: drop the continue entry
							skipFirst=true;
							// The string's item 2 is skipped, so later items move up a row;
							// handleMenu then adds 1 to cursors from 1 up so the return codes stay
							// the same.
							idx--;
							itemCount--;
						}
						else rows[idx]=new String(this.charBuf,0,len);
						System.gc();
					}
					System.gc();
					// rows[0] is the title, so itemCount becomes the number of rows below it.
					itemCount--;
					System.gc();
				}
				catch (Exception ex)
				{
				}
			}
			// Selection is ignored for 5 frames and movement for 3 after a menu opens.
			inputDelay=5;
			navDelay=3;
		}
		catch (Exception ex)
		{
		}
		if (ID==3) rows[itemCount]=rows[itemCount].concat(BlazingMagic.appVersion);
	}

	public int handleMenu()
	{
		// Both delays count down once per call, which throttles repeated actions while a key stays
		// held.
		if (inputDelay>0) inputDelay--;
		if (navDelay>0) navDelay--;
		if (anyKey)
		{
			if (lastKeyCode==-4 && inputDelay==0)
			{
				anyKey=false;
				inputDelay=5;
				// Back from the pause menu returns 100 to resume; from the results it starts the
				// next level, or the high-score check once the game is finished.
				if (menuId==4) return 100;
				if (menuId==9)
				{
					menuId=10;//reset
					currentLevel++;clearTop=true;scene=40;
					if (finished) scene=44;
					return 0;
				}
				if (menuId==5)
				{
					scene=38;
					if (prevMenu==4) scene=42;
				}
				// Back reopens prevMenu; leaving the options menu returns 1 so the caller saves.
				setMenu(prevMenu);if (prevMenu==1) return 1;
			}
			if ((lastKeyCode==KEY_NUM5 || lastKeyCode==-26 || lastKeyCode==-1) && menuType!=2 && inputDelay==0)
			{
				anyKey=false;
				inputDelay=5;
				if (menuId==1)
				{
					boolean on=!options[cursor];
					if (cursor==0) MusicPlayer.stopMusic();
					if (cursor==1) sfx.setLight(on);
					options[cursor]=on;
				}
				if (menuId==4 || menuId==0)
				{
					// Rows 0 and 1 return 10 (new game) and 11 (continue). Row 2 opens the
					// leaderboard, rows 3 to 5 open menus 1 to 3, and row 6 returns 999.
					int item=cursor;
					if (skipFirst && item>0) item++;
					if (item<2) return 10+item;
					if (item==2) setMenu(8);
					else if (item<6) setMenu(item-2);
					else if (item==6) return 999;
				}
				// Returns a 1-based choice so that 0 can mean none.
				if (menuId==5) return ++cursor;
			}
			if ((lastKeyCode==-60 || lastKeyCode==KEY_NUM8) && navDelay==0)
			{
				navDelay=3;
				if (menuType!=2)
				{
					if (cursor<itemCount-1)
					{
						cursor++;
						// Scrolls one row when the row below the cursor would pass y 148. With the
						// big font and no scroll, cursor 5 gives 36+15+96+8 = 155, so targetScroll
						// drops by 16.
						if (menuId==2 || menuId==3 || menuId==9)
						if (36+rowOffsets[fontIndex]+((cursor+1)*rowHeights[fontIndex])+targetScroll+(rowHeights[fontIndex]>>1)>148) targetScroll-=rowHeights[fontIndex];
					}
				}
				else
				{
					// text pages scroll until the next row is hidden
					boolean scrolling=true;
					// On text pages each press moves the cursor until one scroll happens, so a
					// press moves the text one row.
					while (scrolling)
					{
						if (cursor<itemCount-1)
						{
							cursor++;
							if (36+rowOffsets[fontIndex]+(cursor+1)*rowHeights[fontIndex]+targetScroll+(rowHeights[fontIndex]>>1)>148)
							{
								targetScroll-=rowHeights[fontIndex];
								scrolling=false;
							}
							continue;
						}
						scrolling=false;
					}
				}
			}
			if ((lastKeyCode==-59 || lastKeyCode==KEY_NUM2) && navDelay==0)
			{
				navDelay=3;
				if (menuType!=2)
				{
					if (cursor>0)
					{
						cursor--;
						// Scrolls back once the row above the cursor would rise above y 36.
						if (36+rowOffsets[fontIndex]+((cursor-1)*rowHeights[fontIndex])+targetScroll+(rowHeights[fontIndex]>>1)<36) targetScroll+=(rowHeights[fontIndex]);
					}
				}
				else
				{
					boolean scrolling=true;
					while (scrolling)
					{
						if (cursor>0)
						{
							cursor--;
							if (36+rowOffsets[fontIndex]+((cursor-1)*rowHeights[fontIndex])+targetScroll+(rowHeights[fontIndex]>>1)<36)
							{
								targetScroll+=rowHeights[fontIndex];
								scrolling=false;
							}
							continue;
						}
						scrolling=false;
					}
				}
			}
		}
		return 0;
	}

	public synchronized void drawMenu(Graphics screen)
	{
		if (painting) return;
		painting=true;
		// scrollOffset moves 4 pixels per paint toward targetScroll and stops on it, so scrolls
		// animate.
		if (targetScroll>scrollOffset)
		{
			scrollOffset+=4;
			if (targetScroll<scrollOffset) scrollOffset=targetScroll;
		}
		else if (targetScroll<scrollOffset)
		{
			scrollOffset-=4;
			if (targetScroll>scrollOffset) scrollOffset=targetScroll;
		}
		screen.setClip(0,0,132,176);
		screen.setColor(0);
		screen.fillRect(0,148,132,28);
		screen.setColor(0xffff00);
		screen.setFont(smallFont);
		// The left label shows only when rows can be selected. The right one reads texts[51] on
		// the results menu and texts[17] otherwise.
		if (menuType!=2) screen.drawString(texts[18],2,162,0);
		if (menuType>0) screen.drawString(menuId==9?texts[51]:texts[17],132,162,Graphics.TOP | Graphics.RIGHT);
		screen.setFont(bigFont);
		screen.setColor(0x8aff00);
		screen.drawString(rows[0],66,20-rowOffsets[0],Graphics.HCENTER | Graphics.TOP);
		fgColor=0xffffff;
		drawRows(screen);
		painting=false;
	}

	private void drawRows(Graphics screen)
	{
		// Rows stop at y 148 above the menu bar, or at 176 in the intro scenes, which use the
		// whole height.
		int yBorder=148;int windowWidth=132;
		if (scene==49)
		{
			yBorder=176;
			windowWidth=132;
		}
		else if (scene==52)
		{
			yBorder=176;
		}
		screen.setClip(0,titleY,windowWidth,titleHeight);
		screen.setFont(fonts[fontIndex]);
		// Rows start scrollOffset below the window top. Rows more than rowOffsets above the window
		// are skipped.
		int lineY=titleY+scrollOffset,limit=titleY-rowOffsets[fontIndex];
		for (int idx=0;idx<itemCount && lineY<=yBorder;lineY+=rowHeights[fontIndex],idx++)
		{
			String itemName=rows[idx+1];
			if (menuId==1)
			{
				// on/off label for the option rows
				int label=20;
				// Option rows append texts[19] when the option is on and texts[20] when it is off.
				if (options[idx]) label--;
				itemName=itemName.concat(texts[label]);
			}
			if (lineY>limit)
			{
				int color;
				if (idx==cursor && menuType!=2)
				{
					screen.setColor(0xfa0055);
					int width=fonts[fontIndex].stringWidth(itemName);
					// The cursor row gets a rounded box 20 pixels wider than its text, centred at
					// x 66, with yellow text.
					screen.fillRoundRect(66-(width>>1)-10,lineY,width+20,rowOffsets[fontIndex],8,8);
					color=0xffff00;
					screen.setColor(color);
				}
				else color=fgColor;
				screen.setColor(color);
				screen.drawString(itemName,66,lineY,Graphics.HCENTER | Graphics.TOP);
			}
		}
	}

}
