/*
 * Runs a snowboarding game as a MIDlet: startApp shows the Game canvas and starts one thread whose
 * loop forces a repaint each pass, and each paint after construction calls Update once as one
 * frame. Update dispatches on the state field (logo, high-score table, menus, info text, level
 * select, play, name entry, level load), while setState does each state's one-time setup. Key
 * callbacks store one bit code in keyState, and Update compares it with the previous frame's value
 * to detect new presses. Bundled resources supply strings, sprites, offset tables, trick patterns
 * and level maps, and a record store keeps options, level locks and high scores.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class SnowboardS55 extends MIDlet
{ 
	/**
	 * Built when the MIDlet is constructed, so the string table, logo and saved scores are already
	 * loaded before startApp first shows the canvas.
	 */
	private Game game = new Game();
	
	public void startApp()
	{
		Display.getDisplay(this).setCurrent(game);
		
		if (runner == null) //startApp runs again on resume, and the first loop still runs
		{
			runner = new Thread(game);
			runner.start();
		}
	}
	
	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
		// Clearing the current displayable is the only teardown; the game thread's loop has no
		// exit condition of its own.
		Display.getDisplay(this).setCurrent(null);
	}
	
	public void setNameBox()
	{
		
	}
	
	/**
	 * Stays null until the first startApp, which is what lets startApp tell a first start from a
	 * resume.
	 */
	Thread runner;
	
	
	/**
	 * Canvas and frame loop in one: paint runs Update, which both advances the game and draws it,
	 * so game logic runs on the display's paint callback and never in parallel with drawing.
	 */
	class Game extends Canvas implements Runnable
	{
		public static final int VALID = 0;
		public static final int INVALID = 1;
		
		/**
		 * Screen height is not named; the literal 80 is used for it throughout, and the horizontal
		 * centre is the literal 50.
		 */
		private static final int SCREEN_WIDTH = 101;
		/**
		 * Info text rows start at y 14 and step by 12; the first row whose y passes this limit is
		 * still drawn (y 74 for the sixth row) before the loop stops.
		 */
		private static final int LINE_LIMIT = 65;
		
		private static final int FONT_FACE = Font.FACE_MONOSPACE;
		private static final int FONT_SIZE = Font.SIZE_SMALL;
		
		private static final int SLOT_COUNT = 6; //number of trick patterns
		
		public Image[] char_images;
		private Image[] obstacleSprites;
		
		/**
		 * The 768 bytes give 192 ints, which is 48 frames: type (0 to 3) times 12 size classes.
		 * The four ints are width, height, x offset and a y position in a sheet cut into 80-pixel
		 * strips.
		 */
		private int[] obstacleOffsets; //from obsoff.bin, 4 ints per sprite frame
		
		private Image[] playerSprites;
		/**
		 * The 464 bytes give 116 ints, which is 29 frames selected by gameVars[3]; the four ints
		 * follow the same layout as obstacleOffsets.
		 */
		private int[] playerOffsets; //from playoff.bin, 4 ints per sprite frame
		
		private Image entryScreen; //character grid used by the high score entry
		private Image titleImage;  //logo, then title image
		
		private byte[] obstacleData; //level data in play
		private byte[] levelMap; //from levelN.map
		
		/**
		 * The 192 bytes give 48 ints, so six tricks of 8 ints each. Key codes run from the slot
		 * start to a -1 terminator, offset 4 holds the match position, and offsets 5, 6 and 7 hold
		 * the first animation frame, the frame count and the points.
		 */
		private int[] trickData; //from tricks.bin, 8 ints per trick
		private Image background;
		private Image textImage;
		
		private boolean initialized;
		
		private Image[] digitImages; //each digit image is 4x6
		
		/**
		 * Descending row distances from the farthest visible row (217) down to 37. loadResources
		 * turns each gap between neighbours into one screen line of rowY, and 217 is also how far
		 * ahead obstacles are spawned.
		 */
		private int[] distanceSteps;
		/**
		 * Size classes for the perspective: 925 divided by the distance is compared against these
		 * in order, and the first value it reaches gives the class index. Quotients below 2 fall
		 * into class 11.
		 */
		private int[] classThresholds;
	
		/**
		 * One table per level; checkHiScore, addHiScore, drawHiScore and the record store use only
		 * the first four entries of each row.
		 */
		private String hiScoreNames[][];
		private int hiScoreScores[][];
		private String trickNames[];
		private int menuStrings[];

		private byte dataBlobA[];
		private byte dataBlobB[];
		
		/**
		 * Player state: 0 mode, 1 x, 2 distance down the slope (rows shifted left 8), 3 sprite
		 * frame, 4 speed, 5 score, 6 mode timer, 7 seconds left, 9 acceleration, 10 height
		 * (negative is above the ground), 11 distance step per frame, 12 vertical velocity, 13
		 * trick end frame, 14 idle input frames, 17 trick points.
		 */
		private int[] gameVars;
		/**
		 * States: 0 logo, 1 high-score table, 2 main menu, 3 options, 4 info, 5 level select, 6
		 * play, 7 score check, 8 name entry, 9 leave game, 10 load level.
		 */
		private int state;
		/**
		 * Milliseconds truncated to int; Update only uses differences from it, which stay correct
		 * under int subtraction even if the truncated clock wraps.
		 */
		private int stateStart;
		
		private byte[] sizeClass; //sprite size class per distance
		private byte[] rowY; //screen y per distance
		private int spare1;
		private int spare2;
		private int spare3;
		
		/**
		 * The keyState seen at the end of the previous Update; keyState & ~prevKeyState yields the
		 * bits that are new this frame, so a held key counts as one press.
		 */
		private int prevKeyState;
		
		/**
		 * Ring of 32 objects of 4 ints: a -1 marker, world x, distance ahead shifted left 8 (0
		 * marks an empty slot), and type 0 to 3. New objects are written at descending indices
		 * from obstacleIndex.
		 */
		private int[] obstacles; //32 entries of 4 ints
		private int obstacleIndex;
		/**
		 * edgeIndexA is where the next edge is written and edgeIndexB is the next edge to test;
		 * both step down by 4 and wrap from below 0 to 28, so edges are tested in the order they
		 * were written.
		 */
		private int[] slopeEdges; //8 edges of 4 ints, -1 in the last one marks a free slot
		private int edgeIndexA;
		private int edgeIndexB;
		/**
		 * Set to 1 after the first endpoint of an edge has been stored, so the next type-3 object
		 * supplies the second endpoint.
		 */
		private int edgeToggle;
		
		private int level;
		private int hiScoreTab;
		
		private int lastRow;
		/**
		 * Row of the next unread map object (the map's 16-bit row times 8), or Integer.MAX_VALUE
		 * after the 0xFF terminator, which stops every spawning loop.
		 */
		private int nextObstacleRow;
		/**
		 * Index of the next 4-byte map record; record 0 holds the map length, so reading starts at
		 * 1.
		 */
		private int obstacleCursor;
		/**
		 * Map length shifted left 11, which is the map rows times 8, in the same scale as
		 * gameVars[2]; the run ends once the player passes it.
		 */
		private int finishDistance;
		private int finished; //set when the end of the map is reached
		/**
		 * Trick whose name is shown; -1 switches the display to the run score in scoreChars.
		 */
		private int trickIndex;
		private int lastTrick;
		/**
		 * A trick completed during another trick's animation; it starts when the current one ends,
		 * and -1 means none.
		 */
		private int pendingTrick;
		
		/**
		 * Frames left to show the trick name or run score; it counts down only while not paused.
		 */
		private int trickTimer;
		
		/**
		 * Upper bound on gameVars[4]: 3072 on level 0 plus 1024 per later level.
		 */
		private int maxSpeed;
		private int spareA;
		private int spareB;
		private int spareC;
		private int spareD;
		private int spareE;
		private int spareF;
		private int spareG;
		
		private int frameCounter;
		/**
		 * Frames per countdown second; the time-up banner also lasts four times this (128 frames).
		 */
		private int frameLimit;
		
		private Font smallFont;
		private Font menuFont;
		
		/**
		 * Shared by every screen: menu entry, first visible info line, pause choice and name-entry
		 * grid cell; setState resets it where a screen needs it.
		 */
		private int cursor;
		/**
		 * Count of name characters entered; the options screen reuses it to hold the options value
		 * it opened with.
		 */
		private int nameLength;
		private int options;
		private int unlockMask; //a set bit marks a locked level
		/**
		 * 1 while the pause dialog is shown; physics, the countdown and object motion stop, but
		 * drawing continues.
		 */
		private int paused;
		/**
		 * Points of tricks finished during the current jump; they are added to the score only on
		 * landing, and runCount counts those tricks.
		 */
		private int runScore;
		private int runCount;
		private int finalScore;
		
		/**
		 * Three ASCII digits of the last landed run score plus a terminator; only indices 0 to 2
		 * are drawn.
		 */
		private char[] scoreChars;
		private char[] nameChars;
		public int[] lineWrap; //line lengths for word wrap, -1 is an empty line
		public int lineWrapNum;
		/**
		 * Wrapped info text, up to 40 lines of 64 characters; lineWrap gives how many characters
		 * of each line to draw.
		 */
		private char[][] lineChars;
	
		/**
		 * Filled by ReadStringTable; indices used here include 0 info text, 1 to 3 and 9 menu
		 * entries, 4 and 5 option labels, 7 game title, 10 level-select title, 11 to 14 level
		 * names and 15 and 16 pause text.
		 */
		public String[] stringTable;
		
		private final SnowboardS55 midlet;
		
		/**
		 * Prepares the first screen only: tables, default scores and the logo are set up, and the
		 * remaining images wait for loadResources when the logo state ends. Any resource failure
		 * is swallowed, leaving that field null.
		 */
		public Game()
		{
			// Kept so the main menu's exit entry can call notifyDestroyed on the enclosing MIDlet.
			midlet=SnowboardS55.this;
			initialized = false;
			
			distanceSteps = new int[] 
			{
					217, 192, 172, 156, 142, 131, 121, 113, 106, 99,
					93, 88, 84, 80, 76, 73, 70, 67, 64, 62,
					59, 57, 55, 54, 52, 50, 49, 47, 46, 45,
					43, 42, 41, 40, 39, 38, 37
			};
			
			classThresholds = new int[] {25, 23, 21, 19, 17, 14, 12, 10, 8, 6, 4, 2};
			
			
			hiScoreNames = new String[][] 
			{
				{"Ace",   "Bolt",   "Comet",    "Dash",    "Echo", "Frost",     "Glide", "Hawk",   "Ice",   "Jet"},
				{"Ace",   "Bolt",   "Comet",    "Dash",    "Echo", "Frost",     "Glide", "Hawk",   "Ice",   "Jet"},
				{"Ace",   "Bolt",   "Comet",    "Dash",    "Echo", "Frost",     "Glide", "Hawk",   "Ice",   "Jet"},
				{"Ace",   "Bolt",   "Comet",    "Dash",    "Echo", "Frost",     "Glide", "Hawk",   "Ice",   "Jet"},
			};
			
			hiScoreScores = new int[][] 
			{
				{ 1000,  950,  900,  850,  800,  750,  700,  650,  600,  550},
				{ 1000,  950,  900,  850,  800,  750,  700,  650,  600,  550},
				{ 1000,  950,  900,  850,  800,  750,  700,  650,  600,  550},
				{ 1000,  950,  900,  850,  800,  750,  700,  650,  600,  550},
			};
	
			trickNames = new String[] 
			{
					"INDY", "NOSE GRAB", "TAIL GRAB", "METHOD", "SPIN", "FLIP"
				};
			
			//string table indices of the main menu entries
			menuStrings = new int[] 
			{
					1, 2, 9, 3
			};
	
			dataBlobA = new byte[]
			{
					0x02, 0x4A, 0x3A, (byte) 0x80, 0x40, 0x01, 0x51, (byte) 0xCD, (byte) 0xA8, (byte) 0x83,
					0x54, 0x39, 0x44, (byte) 0x91, (byte) 0xA1, 0x3A, 0x16, 0x40, 0
			};
	
			dataBlobB = new byte[]
			{
					0x02, 0x4A, 0x3A, (byte) 0x80, 0x40, 0x00, (byte) 0xB1, (byte) 0xCD, (byte) 0xA8, (byte) 0x83,
					(byte) 0x94, 0, 0
			};
			
			scratchBytes=new byte[2];
			
			char_images = new Image[3];
			scoreChars = new char[4];
			playerSprites = new Image[3];
			obstacleSprites = new Image[3];
			
			System.gc();
			Runtime.getRuntime().freeMemory();
			
			try 
			{
				ReadStringTable("strtab.bin", 640);
				
				titleImage = Image.createImage("/logo.png");
				
			} catch (Exception e) {
			}
			
			smallFont = Font.getFont(FONT_FACE, Font.STYLE_BOLD, FONT_SIZE);
			menuFont = Font.getFont(FONT_FACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			lastRow = 0;
			spare1=0x31;
			frameLimit = 32; //frames per countdown tick
			options = 1;
			// Bits 2 and 3 set, so levels 3 and 4 (indices 2 and 3) start locked and levels 1 and
			// 2 are open.
			unlockMask = (4 | 8); 
	
			System.gc();
			Runtime.getRuntime().freeMemory();
			
			// When a saved record exists, this replaces options, unlockMask and the first four
			// entries of each score table; otherwise the defaults above stay.
			loadHiScores();	/* LOAD HI-SCORE TABLE */
	
			// Runs before initialized is set, so paint draws nothing until the constructor has
			// finished.
			setState(0); /* SHOW LOGO STATE */
			
			initialized = true;
		}
		
		private byte scratchBytes[];
		private static final int ASCII_DIGIT_BASE = 48; //'0'
		private static final int ASCII_UPPER_BASE = 55; //'A' - 10
		
		/**
		 * Reads up to length bytes, then builds stringTable from a count in byte 0 and a
		 * little-endian 32-bit offset per string starting at byte 4. Each string is a
		 * zero-terminated run of bytes, each mapped to a char from 0 to 255, with at most 600
		 * characters. If reading fails, stringTable is left unchanged.
		 */
		public void ReadStringTable(String filename, int length)
		{
			InputStream inputstream;
			byte[] temp;
			
			try
			{
				inputstream = getClass().getResourceAsStream(filename);
	
				temp = new byte[length];
	
				int count = 0, n;
				while (count < length && (n = inputstream.read(temp, count, length - count)) > 0)
					count += n; //a read may return fewer bytes than asked
	
				inputstream.close();
			} catch (Exception e)
			{
				temp = null;
			}
	
			if (temp != null)
			{
				char[] string = new char[600];
	
				int count = temp[0]; //string count, followed by a table of 32-bit offsets from byte 4
	
				stringTable = new String[count];
	
				for (int numStr = 0; numStr < count; numStr++)
				{
					// Offset of string n sits at bytes 4n+4 to 4n+7, low byte first; bytes 0x10,
					// 0x01, 0, 0 give 272.
					int dataPos = ((temp[(numStr << 2) + 4] & 0xff) << 0) |
									((temp[(numStr << 2) + 5] & 0xff) << 8) |
									((temp[(numStr << 2) + 6] & 0xff) << 16) |
									((temp[(numStr << 2) + 7] & 0xff) << 24);
					
					int len = 0;
	
					while (temp[dataPos + len] != 0)
					{
						string[len] = (char) (temp[dataPos + len] & 0xff);
						len++;
					}
	
					stringTable[numStr] = new String(string, 0, len);
				}
	
				string = null;
				temp = null;
			}
		}

		/**
		 * Called once from the logo state: swaps the logo for the title image and loads the
		 * remaining sprites, tables and digits, then builds the rowY and sizeClass lookup tables
		 * used by the play screen.
		 */
		private void loadResources() //LOAD REMAINING IMAGES AND TABLES
		{
			titleImage = null;
			
			try
			{
				titleImage = Image.createImage("/title.png");
				// Mutable 101x80 image that setState(8) paints the character grid into, so the
				// grid is drawn once rather than every frame.
				entryScreen = Image.createImage(SCREEN_WIDTH, 80);
				
				lineChars = new char[40][64];
				lineWrap = new int[40];
				nameChars = new char[12];
				
				char_images[0] = Image.createImage("/chr-spc.png");
				char_images[1] = Image.createImage("/chr-del.png");
				char_images[2] = Image.createImage("/chr-ret.png");
				
				playerSprites[0] = Image.createImage("/playarr1.png");
				playerSprites[1] = Image.createImage("/playarr2.png");
				playerSprites[2] = Image.createImage("/playarr3.png");
				
				obstacleSprites[0] = Image.createImage("/obsarr1.png");
				obstacleSprites[1] = Image.createImage("/obsarr2.png");
				obstacleSprites[2] = Image.createImage("/obsarr3.png");
				
				background = Image.createImage("/bg.png");
				
				obstacleOffsets = toIntArray(ReadByteArray("obsoff.bin", 768), 768);
				
				playerOffsets = toIntArray(ReadByteArray("playoff.bin", 464), 464);
	
				digitImages = new Image[10];
				Image numbers = Image.createImage("/numbers.png");
				
				//cut the digit strip into one image per digit
				for (int i = 0; i < 10; i++)
				{
					digitImages[i] = Image.createImage(4,6);
					// Drawing the strip shifted left by 4i leaves only pixels 4i to 4i+3 inside
					// the 4x6 image; for digit 3 the strip starts at x -12.
					digitImages[i].getGraphics().drawImage(numbers, -(i*4), 0, Graphics.LEFT | Graphics.TOP);
				}
				
				textImage = Image.createImage("/texts.png");
				trickData = toIntArray(ReadByteArray("tricks.bin", 192), 192);
			} catch (Exception e)
			{ 
			}

			// These allocations sit outside the try, so the play tables exist even if an image
			// failed to load.
			obstacles = new int[128];
			slopeEdges = new int[32];
			gameVars = new int[18];
			rowY = new byte[500];
			sizeClass = new byte[500];

			for (int i = 0; i < 50; i++)
				rowY[i] = 80;
			for (int i = 50; i < 500; i++)
				rowY[i] = 43;
	
			// Each range between neighbouring distanceSteps gets the next line down: distances 217
			// to 193 map to y 43, 192 to 173 to y 44, and distance 38 to y 78.
			for (int i = 0; i < 36; i++)
			{
				for (int k = distanceSteps[i]; k > distanceSteps[i + 1]; k--)
					rowY[k] = (byte) (43 + i);
			}
	
			// Row 40 gives 925/40 = 23, reaching threshold 23 at index 1; row 217 gives 4, index
			// 10; row 0 is given 16, index 5; rows from 463 up give 1, class 11.
			for (int row = 0; row < 500; row++)
			{
				int quotient;
				if (row > 0)
					quotient = 925/ row;
				else
					quotient = 16;
	
				if (quotient >= classThresholds[11])
				{
					for (int sizeIndex = 0; sizeIndex < 12; sizeIndex++)
					{
						if (quotient >= classThresholds[sizeIndex])
						{
							sizeClass[row] = (byte) sizeIndex;
							break;
						}
					}
				}
				else
					sizeClass[row] = 11;
	
			}
		}
		
		
		/**
		 * Loads the map for the selected level into levelMap; the byte count passed matches each
		 * map file's size. A level outside 0 to 3 leaves the previous map in place.
		 */
		private void loadLevel()
		{
			try
			{
				switch (level)
				{
					case 0:
						levelMap = ReadByteArray("level1.map", 1548);
						break;
					
					case 1:
						levelMap = ReadByteArray("level2.map", 2428);
						break;
					
					case 2:
						levelMap = ReadByteArray("level3.map", 4036);
						break;
					
					case 3:
						levelMap = ReadByteArray("level4.map", 4380);
						break;
	
				}
	
			} catch (Exception e)
			{ }

			System.gc();
		}
		
		//record layout: options, unlock mask, then 4 tables of 4 entries of 14 name bytes and a 16-bit score
		private int loadHiScores()
		{
			// Returns 1 when the record was read and applied, 0 otherwise; the constructor ignores
			// the result.
			RecordStore recordstore = null;
			boolean readPassed = false;
			
			try
			{
				// With create set to false, a missing store throws here, and the catch keeps the
				// built-in defaults.
				recordstore = RecordStore.openRecordStore("snowx", false /* DONT CREATE IF NOT FOUND */ );
	
				// 2 header bytes plus 4 tables of 4 entries of 16 bytes, 258 in all.
				byte[] buffer = new byte[2 + (4 * 4 * 16)];
	
				// Reads whichever record the enumeration lists first; saveHiScores always
				// recreates the store with one record.
				recordstore.getRecord(recordstore.enumerateRecords(null, null, false).nextRecordId(), buffer, 0);
	
				recordstore.closeRecordStore();
				recordstore = null;   
	
				options = buffer[0] & 0xff;
				unlockMask = buffer[1] & 0xff;
	
				byte[] temp = new byte[16];
	
				for (int hiScoreTab = 0; hiScoreTab < 4; hiScoreTab++)
				{
					for (int i = 0; i < 4; i++)
					{
						int c = 0;
	
						for (int j = 0; j < 14; j++)
						{
							// Entry i of table t starts at byte 64t + 16i + 2; table 1, entry 2
							// has name bytes 98 to 111 and score bytes 112 and 113, low byte
							// first. Zero name bytes are skipped, so padding does not end up in
							// the name.
							byte d = buffer[(hiScoreTab * (4 * 16)) + (i * 16) + j + 2];
							if (d != 0)
							{
								temp[j] = d;
								c++;
							}
						}
	
						hiScoreNames[hiScoreTab][i] = new String(temp, 0, c);
						hiScoreScores[hiScoreTab][i] = ((buffer[(hiScoreTab * (4 * 16)) + (i * 16) + 2 + 14] & 0xff) << 0) |
																					 ((buffer[(hiScoreTab * (4 * 16)) + (i * 16) + 2 + 15] & 0xff) << 8);
					}
				}
	
				buffer = null;
				temp = null;
	
				readPassed = true;
			} catch (Exception e2)
			{
			}

			if (readPassed)
				return (1); //returns 1 if records loaded

			return (0);
		}

		/**
		 * Rewrites the whole store as a single 258-byte record in the layout loadHiScores reads.
		 * Names are cut or zero-padded to 14 bytes, and only the low 16 bits of a score are kept,
		 * so 70000 would read back as 4464.
		 */
		private void saveHiScores()
		{
			RecordStore recordstore = null;

			System.gc();

			// OVERWRITE WHOLE STORE

			byte[] buffer = new byte[2 + (4 * 4 * 16)];
			int i;
	
			buffer[0] = (byte) options;
	
			buffer[1] = (byte) unlockMask;
	
			for (int hiScoreTab = 0; hiScoreTab < 4; hiScoreTab++)
			{
				for (i = 0; i < 4; i++)
				{
					int len = hiScoreNames[hiScoreTab][i].length();
					byte[] temp = hiScoreNames[hiScoreTab][i].getBytes();
	
					for (int j = 0; j < 14; j++)
					{
						if (j < len)
							buffer[(hiScoreTab * (4 * 16)) + (i * 16) + j + 2] = temp[j];
						else
							buffer[(hiScoreTab * (4 * 16)) + (i * 16) + j + 2] = 0;
					}
	
					buffer[(hiScoreTab * (4 * 16)) + (i * 16) + 2 + 14] = (byte) (hiScoreScores[hiScoreTab][i] & 0xff);
					buffer[(hiScoreTab * (4 * 16)) + (i * 16) + 2 + 15] = (byte) ((hiScoreScores[hiScoreTab][i] >> 8) & 0xff);
	
				}
			}

			try
			{
				// Deleting first means the new store holds exactly one record; the catch covers
				// the first save, when no store exists yet.
				RecordStore.deleteRecordStore("snowx");
			} catch (Exception e)
			{
			}
			
			try
			{
				recordstore = RecordStore.openRecordStore("snowx", true /* CREATE IF NOT FOUND */ );
	
				recordstore.addRecord(buffer, 0, 2 + (4 * 4 * 16));
	
				recordstore.closeRecordStore();
				recordstore = null;
			} catch (Exception e)
			{
			}
	
			buffer = null;
		}

		/**
		 * True when the score is strictly above any of the four kept entries; a tie with the
		 * fourth score does not qualify.
		 */
		public boolean checkHiScore(int hiScoreTab, int score)
		{
			for (int i = 0; i < 4; i++)
			{
				if (score > hiScoreScores[hiScoreTab][i])
					return (true);
			}
		
			return (false);
		}


		/**
		 * Inserts at the first entry the score beats, shifts the lower entries down and drops the
		 * fourth, then saves at once. With 1000, 950, 900, 850 a score of 920 lands at index 2 and
		 * 850 is dropped.
		 */
		public void addHiScore(int hiScoreTab, int score, String name)
		{
			int j;
			for (int i = 0; i < 4; i++)
			{
				if (score > hiScoreScores[hiScoreTab][i])
				{
					for (j = 3; j > i; j--)
					{
						hiScoreNames[hiScoreTab][j] = hiScoreNames[hiScoreTab][j - 1];
						hiScoreScores[hiScoreTab][j] = hiScoreScores[hiScoreTab][j - 1];
					}
			
					hiScoreNames[hiScoreTab][i] = name;
					hiScoreScores[hiScoreTab][i] = score;
	
					saveHiScores();
	
					break;
				}
			}
		}

		public void drawHiScore(Graphics graphics)
		{
			graphics.setFont(menuFont);
			graphics.setColor(0x000080);
			graphics.drawString(stringTable[(11 + hiScoreTab)], 50, 0, Graphics.HCENTER  | Graphics.TOP);
			
	
			graphics.setFont(smallFont);
			// Four rows are shown, from index 0 to 3, the entries that are kept.
			for (int i = 1; i < 5; i++)
			{
				// Rank 1 gives colour 15, which is 0x78F0; rank 4 gives 9, which is 0x4890, so
				// lower ranks are drawn darker.
				int colour = ((5 - (i - 1)) * 2) + 5;
				graphics.setColor(((colour << 11) | (colour << 4)));
				graphics.drawString(String.valueOf(i), 8, 8 + (11 * i), Graphics.RIGHT  | Graphics.TOP);
				graphics.drawString(hiScoreNames[hiScoreTab][i - 1], 10, 8 + (11 * i), Graphics.LEFT  | Graphics.TOP);
				graphics.drawString(String.valueOf(hiScoreScores[hiScoreTab][i - 1]), 99, 8 + (11 * i), Graphics.RIGHT  | Graphics.TOP);
			}
		}
		
		
		/**
		 * Resets the player for the chosen level and spawns the objects already in view. The clock
		 * starts at 160, 148, 136 or 124 for levels 0 to 3. setState(6) calls it after state 10
		 * has loaded levelMap.
		 */
		public void startGame()
		{
			obstacleData = levelMap;
			
			for (int i = 0; i < 18; i++)
				gameVars[i] = 0;
				
			// Placeholder clock; the level switch below replaces it for levels 0 to 3.
			gameVars[7] = 240;
				
			spareA = -1;
			spareB = -1;
			spareC = -1;
			spareD = -1;
				
			paused = 0;
			// Both halves of the first trick score in full because no earlier trick can match.
			lastTrick = -1; //no trick yet, so the first one is not a repeat
			maxSpeed = (3 * 1024);
			maxSpeed += 1024 * level; //faster on later levels
			obstacleIndex = -1;
			finished = 0;
			frameCounter = 0;
	
			initObstacles(obstacleData);
		
			int baseTime = 170;
			switch (level)
			{
				case 0:
					gameVars[7] = baseTime + 10 - 20;
					break;
					
				case 1:
					gameVars[7] = baseTime + 8 - 30;
					break;
					
				case 2:
					gameVars[7] = baseTime + 6 - 40;
					break;
				
				case 3:
					gameVars[7] = baseTime + 4 - 50;
					break;
			}
		}

		public void endGame()
		{
		}
		
		
		//map data: bytes 0-1 map length, then 4 bytes per object: x, 16-bit row, type; x of 0xFF ends the list
		void initObstacles(byte[] mapData)
		{
			int i, j;

			for (i = 0; i < 32; i += 4) /* CLEAR EDGE STACK */
				slopeEdges[i + 3] = -1;

			for (i = 0; i < 128; i += 4) /* CLEAR OBJECT BUFFER */
				obstacles[i + 2] = 0;

			obstacleIndex = (128 - 4);
			edgeIndexA = (24 + 4);
			edgeIndexB = (24 + 4);
			
			int farthestRow = distanceSteps[0];
			
			// Two-byte length, low byte first, shifted left 11: 8 rows per map unit, then 8
			// fraction bits.
			finishDistance = ((mapData[0] & 0xff) | ((mapData[1] & 0xff) << 8)) << 11;
			
			obstacleCursor = 1;
			edgeToggle = 0;
		
			if ((mapData[(obstacleCursor * 4) + 0] & 0xff) == 0xff)
				nextObstacleRow = Integer.MAX_VALUE; /* NO MORE OBSTACLES */
			else 
				nextObstacleRow = ((mapData[(obstacleCursor * 4) + 1] & 0xff) | ((mapData[(obstacleCursor * 4) + 2] & 0xff) << 8)) << 3;
			
			for (j = 0; j < farthestRow; j++)
			{
				while (j == nextObstacleRow)
				{
					obstacles[obstacleIndex + 0] = -1;
					// The x byte is centred on 16 and scaled by 384 with its sign flipped; an x
					// byte of 20 gives -1536.
					obstacles[obstacleIndex + 1] = -((mapData[(obstacleCursor * 4) + 0] - 16) * 384);
					obstacles[obstacleIndex + 2] = (nextObstacleRow << 8);
					obstacles[obstacleIndex + 3] = (mapData[(obstacleCursor * 4) + 3] - 1);
					if (obstacles[obstacleIndex + 3] > 3) //drawn as type 1, as in Update
						obstacles[obstacleIndex + 3] = 1;

					if (obstacles[obstacleIndex + 3] == 3) /* TYPE 3 OBJECTS ARE PAIRED INTO EDGES */
					{
						if (edgeToggle == 0)
						{
							slopeEdges[edgeIndexA + 0] = obstacles[obstacleIndex + 1];
							slopeEdges[edgeIndexA + 1] = (nextObstacleRow << 8);
							edgeToggle = 1;
						} else
						{
							// The second endpoint completes the edge only if it lies less than 128
							// rows after the first (32768 is 128 shifted left 8); a farther one is
							// dropped, and pairing starts again with the next type-3 object.
							if (((nextObstacleRow << 8) - slopeEdges[edgeIndexA + 1]) < 32768)
							{
								slopeEdges[edgeIndexA + 2] = obstacles[obstacleIndex + 1];
								slopeEdges[edgeIndexA + 3] = (nextObstacleRow << 8);
								edgeIndexA -= 4;
								if (edgeIndexA < 0)
									edgeIndexA = 24 + 4;
							}
							edgeToggle = 0;
						}
					}
					
					obstacleIndex = obstacleIndex - 4;
					if (obstacleIndex < 0)
						obstacleIndex = 128 - 4;

					//LOAD NEXT ADDRESS
					obstacleCursor++;
					if ((mapData[(obstacleCursor * 4) + 0] & 0xff) == 0xff) /* 0xFF MARKS END OF OBSTACLE LIST */
						nextObstacleRow = Integer.MAX_VALUE; /* NO MORE OBSTACLES */
					else
						nextObstacleRow = ((mapData[(obstacleCursor * 4) + 1] & 0xff) | ((mapData[(obstacleCursor * 4) + 2] & 0xff) << 8)) << 3;
				}
			}
		
			// Update compares the farthest visible row against this to decide whether new objects
			// may have come into view.
			lastRow = farthestRow;
		}
		
		
		//draws the lowest digits of value right to left, 5 pixels apart
		public void drawNDigitNumber(Graphics graphics, int x, int y, int value, int digits)
		{
			// Three digits of 57 drawn at x 86 put 7 at 96, 5 at 91 and 0 at 86, so leading zeros
			// are shown. The value must not be negative, since a negative remainder would index
			// outside digitImages.
			int pos = x + 5 * (digits - 1);
			int digit;
			
			for (int d = 0; d < digits; )
			{
				digit = (value % 10);
				graphics.drawImage(digitImages[digit], pos, y, Graphics.LEFT | Graphics.TOP);
				value /= 10;
				
				pos -= 5;
				d++;
			}
		}
		
		
		/**
		 * If reading fails after the buffer is allocated, that zero-filled or partly filled buffer
		 * is still returned; null comes back only when the failure happens first.
		 */
		public byte[] ReadByteArray(String filename, int length)
		{
			InputStream inputstream;
			byte[] temp = null;
			
			try
			{
				inputstream = getClass().getResourceAsStream(filename);
	
				temp = new byte[length];
	
				int count = 0, n;
				while (count < length && (n = inputstream.read(temp, count, length - count)) > 0)
					count += n; //a read may return fewer bytes than asked
	
				inputstream.close();
			} catch (Exception e)
			{
				System.out.println("Byte Array not found!\n" + String.valueOf(e));
			}
			
			return (temp);
		}
		
		/**
		 * Packs each group of 4 bytes, low byte first, into one int; byteCount 768 gives 192 ints,
		 * and bytes 0x50, 0, 0, 0 give 80.
		 */
		private int[] toIntArray(byte[] byteArray, int byteCount) 
		{
			int data[] = new int[byteCount >> 2];
			
			for (int n = 0, m = 0 ;n < (byteCount>>2);n++, m += 4)
				data[n] = ((byteArray[m] & 0xff) | (byteArray[m + 1] & 0xff) << 8 | (byteArray[m + 2] & 0xff) << 16 | (byteArray[m + 3] & 0xff) << 24); // LITTLE ENDIAN
			
			return (data);
		}
		
		//splits the string into lineChars/lineWrap, breaking at spaces when a line gets wider than the screen
		private void wrapText(String string)
		{
			// Width is summed in pixels of smallFont. On overflow the line ends after the last
			// space (or after the current character if there is none) and scanning resumes just
			// past that break, so the characters copied past it are copied again into the next
			// line. A newline also adds a -1 line as a blank gap.
			int lineStart = 0, charCount = 0, lastSpace = -1, lineIndex = 0, lineWidth = 0;
			
			for (int pos = 0; pos < string.length(); pos++)
			{
				if (string.charAt(pos) == ' ') lastSpace = pos;
				if (string.charAt(pos) == '\n')
				{
					lineWrap[lineIndex] = charCount;
					lineIndex = lineIndex + 1;
					lineWrap[lineIndex] = -1; //-1 = EMPTY LINE
					lineIndex = lineIndex + 1;
					charCount = 0;
					lineStart = pos + 1;
					lastSpace = -1;
					lineWidth = 0;
				} else
				{
					charCount = charCount + 1;
					char charAt = string.charAt(pos);
					lineWidth += smallFont.charWidth(charAt);
					
					lineChars[lineIndex][pos - lineStart] = charAt;

					if (lineWidth > SCREEN_WIDTH)
					{
						if (lastSpace == -1)
							lastSpace = (lineStart + charCount) - 1;
						
						// With the text "AB CD" overflowing at D, the space at position 2 gives a
						// 3-character line "AB ", and the next line starts at C.
						lineWrap[lineIndex] = lastSpace - lineStart + 1;
						
						lineStart = lastSpace + 1;
						pos = lastSpace;
						charCount = 0;
						lineWidth = 0;
						lineIndex = lineIndex + 1;
						
						lastSpace = -1;
					}
				} 
			}

			// Text left after the last break or newline becomes the final line; the count of lines
			// stored goes to lineWrapNum.
			if ((string.length() - lineStart) > 0)
			{
				lineWrap[lineIndex] = string.length() - lineStart;
				lineIndex = lineIndex + 1;
			}

			lineWrapNum = lineIndex;
		}
		
		/**
		 * Stores the new state and runs that state's one-time setup; states 5, 7, 9 and 10 need
		 * none, and their work is done in Update.
		 */
		public void setState(int newState)
		{
			state = newState;
			
			switch (newState)
			{
				case 0: /* LOGO */
				{
					stateStart = (int) System.currentTimeMillis();
				}
				break;

				case 1: /* HIGH SCORE TABLE */
				{
					// Starts the table cycle at the level just played, so a new entry is visible
					// at once.
					hiScoreTab = level;
					stateStart = (int) System.currentTimeMillis();
					endGame();
				}
				break;

				case 2: /* MAIN MENU */
					cursor = 0;
					break;

				case 3: /* OPTIONS */
					cursor = 0;
					nameLength = options; //remember the options to see if they changed
					break;

				case 4: /* LINEWRAP INFO */
				{
					wrapText(stringTable[0]);
					cursor = 0;
				}
				break;

				case 6: /* START GAME */
					startGame();
					break;

				case 8: /* TEXT ENTRY, HIGH SCORE */
				{
					cursor = 0;
					nameLength = 0;

					// BACKGROUND FOR HS
					Graphics tempGraphics = entryScreen.getGraphics();
					tempGraphics.setColor(0xFEFEFE);
					tempGraphics.fillRect(0, 0, SCREEN_WIDTH, 80);
					tempGraphics.setColor(0);
				
					tempGraphics.setFont(smallFont);
					// Draws 4 rows of 10 cells, 9 pixels apart from x 7 and 12 pixels apart from y
					// 2. The cell index matches the cursor in state 8: 0 to 9 digits, 10 to 35
					// letters, 36 a dot, and 37 to 39 the space, delete and return images drawn 6
					// pixels higher.
					for (int x = 0; x < 4; x++)
					{
						for (int y = 0; y < 10; y++)
						{
							int charVal = (10 * x) + y;
							if (charVal < 10)
								tempGraphics.drawChar((char) (ASCII_DIGIT_BASE + charVal), 7 + (9 * y), 2 + (12 * x), Graphics.TOP | Graphics.HCENTER);
							else if (charVal < 36)
								tempGraphics.drawChar((char) (ASCII_UPPER_BASE + charVal), 7 + (9 * y), 2 + (12 * x), Graphics.TOP | Graphics.HCENTER);
							else if (charVal == 36)
								tempGraphics.drawChar('.', 7 + (9 * y), 2 + (12 * x), Graphics.TOP | Graphics.HCENTER);
							else if (charVal > 36) /* SPACE, DELETE AND RETURN */
								tempGraphics.drawImage(char_images[charVal - 37], 7 + (9 * y), 2 + (12 * x) - 6, Graphics.TOP | Graphics.HCENTER);
						}
					}
				}
				break;
			}
		}

		
		//advances each trick pattern that expects these keys, returns the completed trick or -1
		private int matchTrick(int keys)
		{
			gameVars[14] = 0;

			for (int slot = 0; slot < SLOT_COUNT; slot++)
			{
				if ( trickData[(slot<<3)+trickData[(slot<<3)+4]] == keys)
				{
					trickData[(slot<<3)+4]++;
				} 
				else
					trickData[(slot<<3)+4] = 0;

				if (trickData[(slot<<3)+trickData[(slot<<3)+4]] == -1)
				{
					trickData[(slot<<3)+4] = 0;
					return (slot); //return trick index
				}
			}

			return (-1);
		}

		
		/**
		 * Puts the player into trick mode 4, playing frames from the trick's start frame up to
		 * start plus count, advancing one frame every 3 Update calls; repeating the same trick
		 * twice in a row halves its points, so 40 becomes 20.
		 */
		private void startTrick(int trick)
		{
			trickIndex = trick;
			trickTimer = 30;
			gameVars[6] = 3;
			gameVars[3] = trickData[(trick<<3)+5];
			gameVars[0] = 4;
			gameVars[13] = trickData[(trick<<3)+5] + (trickData[(trick<<3)+6]);
			gameVars[17] = trickData[(trick<<3)+7];
			if ( lastTrick == trickIndex ) gameVars[17] = (gameVars[17]>>1); // REPEATED TRICK SCORES HALF
			lastTrick = trickIndex;
			pendingTrick = -1;      
		}

		/**
		 * Clears every slot's match position so that the next key is tested against the first key
		 * of each pattern.
		 */
		private void resetTrickSlots()
		{
			for (int slot = 0; slot < SLOT_COUNT; slot ++)
				trickData[(slot<<3)+4] = 0;
		}

		/**
		 * One frame: advances the current state and draws it to graphics. Only keys newly pressed
		 * since the last call count as presses, except in the pause dialog and name entry, which
		 * read keyState directly and clear it.
		 */
		public void Update(Graphics graphics)
		{
			int pressed = keyState & (~prevKeyState);

			if ( state == 0 ) /* DISPLAY LOGO */
			{
				graphics.drawImage(titleImage, 0, 0, Graphics.LEFT | Graphics.TOP);
				
				// The logo shows for at least 250 ms; the rest of the resources then load inside
				// this paint call before the table state begins.
				if (((int)System.currentTimeMillis()) - stateStart > 250)
				{
					loadResources();
					setState(1); /* HIGH SCORE TABLE */
				}
			}
			else if ( state == 1 ) /* DISPLAY HI SCORE TABLE */
			{
				int elapsedTime = ((int)System.currentTimeMillis()) - stateStart;
				
				// Each 10-second cycle shows the title for 5 s and then a score table for 5 s;
				// after that the timer restarts and the next level's table is chosen, wrapping
				// from 3 to 0.
				if (elapsedTime < 5000)
				{
					graphics.drawImage(titleImage, 0, 0, Graphics.LEFT | Graphics.TOP);
					graphics.setFont(smallFont);
					graphics.setColor(0xF00000);
					graphics.drawString(stringTable[7], 99, 79, Graphics.BOTTOM | Graphics.RIGHT);
				}
				else
				{
					graphics.setColor(0xFEFEFE);
					graphics.fillRect(0, 0, SCREEN_WIDTH, 80);
	
					drawHiScore(graphics);
	
					if (elapsedTime > 10000)
					{
						stateStart = (int) System.currentTimeMillis();
						hiScoreTab++;
						hiScoreTab &= 3;
					}
				}
				
				// 32 is keyCode -4 and 16 is key 5; either one confirms on every menu screen.
				if ((pressed & (32 | 16)) != 0) setState(2); /* MAIN MENU */
				
			}
			else if ( state == 2 ) /* MAIN MENU */
			{
				graphics.setColor(0xFEFEFE);
				graphics.fillRect(0, 0, SCREEN_WIDTH, 80);
	
				graphics.setFont(menuFont);
				graphics.setColor(0);
				graphics.fillRect(0, 0, SCREEN_WIDTH, 12);
				graphics.setColor(0xFEFEFE); 
				graphics.drawString(stringTable[7], 50, 1, Graphics.HCENTER | Graphics.TOP);
	
				graphics.setColor(0); 
				for (int z = 0; z < 4; z++)
				{
					if (z == cursor)
						graphics.setColor(0xFF0000);
					else
						graphics.setColor(0);
	
					graphics.drawString(stringTable[menuStrings[z]], 50, (12 * z) + 14,
						Graphics.HCENTER | Graphics.TOP);
				}
	
				if ((pressed & 4) != 0) if (cursor > 0) cursor--; /* CURSOR UP */
				if ((pressed & 8) != 0) if (cursor < 3) cursor++; /* CURSOR DOWN */
	
				if ( (pressed & (32|16)) != 0 )  /* SELECT ENTRY */
				{
					switch (cursor)
					{
						case 0:
							setState(5); /* LEVEL SELECT */
							break;

						case 1:
							setState(4); /* INFO */
							break;

						case 2:
							setState(3); /* OPTIONS */
							break;

						case 3:
							this.midlet.notifyDestroyed();
							break;
					}
				}
			}
			else if ( state == 3 ) /* OPTIONS */
			{
				graphics.setColor(0xFEFEFE);
				graphics.fillRect(0, 0, SCREEN_WIDTH, 80);
	
				graphics.setFont(menuFont);
				graphics.setColor(0);
				graphics.fillRect(0, 0, SCREEN_WIDTH, 12);
				graphics.setColor(0xFEFEFE); 
				graphics.drawString(stringTable[9], 50, 1, Graphics.HCENTER | Graphics.TOP);
	
				graphics.setColor(0); 
				for (int z = 0; z < 2; z++)
				{
					if (z == cursor)
						graphics.setColor(0xFF0000);
					else
						graphics.setColor(0);
	
					if (z == 0)
					{
						if ((options & 1) != 0)
							graphics.drawString(stringTable[4], 50, (12 * z) + 14, Graphics.HCENTER | Graphics.TOP);
						else
							graphics.drawString(stringTable[5], 50, (12 * z) + 14, Graphics.HCENTER | Graphics.TOP);
					} 
					else
					{
						graphics.drawString(stringTable[6], 50, (12 * z) + 14, Graphics.HCENTER | Graphics.TOP);
					}
				}
	
				if ((pressed & 4) != 0) if (cursor > 0) cursor--;
				if ((pressed & 8) != 0) if (cursor < 1) cursor++;
	
				if ((pressed & (32 | 16)) != 0)
				{
					switch (cursor)
					{
						case 0:
							options = options ^ 1; //flip bit
							break;

						case 1: /* EXIT */
							// nameLength holds the options value from when the screen opened, so
							// the store is written only when the option bit actually changed.
							if (nameLength != options)
							{
								saveHiScores();
							}

							setState(2); /* MAIN MENU */
							break;
					}
				}
			}
			else if ( state == 4 ) /* INFO */
			{
				graphics.setColor(0xFEFEFE);
				graphics.fillRect(0, 0, SCREEN_WIDTH, 80);
				
				graphics.setFont(menuFont);
				graphics.setColor(0);
				graphics.fillRect(0, 0, SCREEN_WIDTH, 12);
				graphics.setColor(0xFEFEFE); 
				graphics.drawString(stringTable[2], 50, 1, Graphics.HCENTER | Graphics.TOP);
				graphics.setFont(smallFont);
				graphics.setColor(0);
	
				// cursor is the first visible line; a -1 blank line draws nothing but still takes
				// up a row.
				for (int i = cursor ; i < lineWrapNum; i++)
				{
					if (lineWrap[i] > 0)
					{
						graphics.drawChars(lineChars[i], 0, lineWrap[i], 0, (i - cursor) * 12 + 14, Graphics.LEFT | Graphics.TOP);
					}
					if (((i - cursor) * 12 + 14) >  LINE_LIMIT)
						break; //stop at the bottom of the screen
				}
	
				if ( (pressed & 4) != 0 )  /* CURSOR UP */
				{
					if (cursor > 0) cursor--;
				}
				if ( (pressed & 8) != 0 ) 
				{
					// Scrolling stops once three lines remain from the cursor: with 10 lines,
					// cursor can reach 7.
					if ( (((lineWrapNum - cursor) * 12 + 14) > 61) )
					{ 
						cursor++; /* CURSOR DOWN */
					}
				}
	
				if ((pressed & (32 | 16)) != 0)
				{
					/* RETURN TO MAIN MENU */
					setState(2);
				}
			}
			else if ( state == 5 ) /* LEVEL SELECT */
			{
				graphics.setColor(0xFEFEFE);
				graphics.fillRect(0, 0, SCREEN_WIDTH, 80);
	
				graphics.setFont(menuFont);
				graphics.setColor(0);
				graphics.fillRect(0, 0, SCREEN_WIDTH, 12);
				graphics.setColor(0xFEFEFE); 
				graphics.drawString(stringTable[10], 50, 1, Graphics.HCENTER | Graphics.TOP);
	
				graphics.setColor(0); 
	
				for (int z = 0; z < 4; z++) /* DISPLAY LEVELS, LOCKED ONES IN GREY */
				{
					if ((unlockMask & (1 << z)) != 0)
						graphics.setColor(0xA0A0A0);
					else if (z == cursor)
						graphics.setColor(0xFF0000);
					else
						graphics.setColor(0);
	
					graphics.drawString(stringTable[(11 + z)], 50, (12 * z) + 14, Graphics.HCENTER | Graphics.TOP);
				}
	
				// Highest selectable index: 3, minus one for each of the two top levels that is
				// still locked; a mask of 8 allows indices 0 to 2.
				int maxLevel = 3;
				if ((unlockMask & 8) != 0) maxLevel--;
				if ((unlockMask & 4) != 0) maxLevel--;
				if ( (pressed & 4) != 0 ) if (cursor > 0) cursor--;
				if ( (pressed & 8) != 0 ) if (cursor < maxLevel) cursor++;
	
				// The highlighted entry becomes the level on every frame, so state 10 loads the
				// map for whatever was selected.
				level = cursor;
	
				if ( (pressed & (32 | 16)) != 0 )  /* SELECT MAP */
				{
					if ((unlockMask & (1 << level)) == 0)
					{
						graphics.setColor(0xFEFEFE);
						graphics.fillRect(0, 0, SCREEN_WIDTH, 80);
	
						setState(10); /* LOAD LEVEL */
					}
				}
			}
			else if ( state == 6 ) /* INGAME */
			{
				/* BACKGROUND */
	
				int x = gameVars[1];
				// Positions from before this frame's movement; the edge crossing test below
				// compares them with the new ones.
				int y = gameVars[2];
	
				graphics.setClip(0, 0, SCREEN_WIDTH, 80);
				graphics.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
				graphics.setGrayScale(255);
				graphics.fillRect(0, 80 - 28, SCREEN_WIDTH, 28);

				/* COUNTDOWN ONLY WHILE NOT PAUSED AND NOT FINISHED */

				if ( paused ==0 )
				{
					if ( finished ==0 )
					{
						frameCounter++;
						// One second of game time every frameLimit frames; at zero the player
						// enters time-up mode 7 for 128 frames.
						if ( frameCounter >= frameLimit )
						{
							frameCounter = 0;

							if ( gameVars[7] >  0 )
							{
								gameVars[7]--;
							}
							else if ( gameVars[0] != 7 )
							{
								gameVars[6] = ( (frameLimit << 2));
								gameVars[0] = 7;
							}
						}
	
					}
				}

				drawNDigitNumber(graphics, 86, 1, gameVars[7], 3);
				drawNDigitNumber(graphics, 26, 1, gameVars[5], 4);
	
				// Clearing keyState keeps the dialog, which reads keyState directly, from taking
				// this same press as a select.
				if ( ( (pressed & ( 32 ))!=0 ) && (paused == 0) )
				{
					keyState = 0;
					paused = ( paused ^ 1 );
					cursor = 0;
				}
	
				if ( paused == 0 ) /* IF NOT PAUSED */
				{
					if ( gameVars[0] == 0 ) /* SNOWBOARDING MODE */
					{
						gameVars[3] = 0;

						if ( (keyState & 1) !=0 ) /* CURSOR LEFT */
						{
							// Steering moves by 3/16 of the frame's distance step, so turning
							// scales with speed: a step of 240 moves x by 30 + 15 = 45.
							gameVars[1] -= gameVars[11] >> 3;
							gameVars[1] -= gameVars[11] >> 4;
							gameVars[3]  = 2;
						}
						else if ( (keyState & 2) != 0 ) /* CURSOR RIGHT */
						{
							gameVars[1] += gameVars[11] >> 3;
							gameVars[1] += gameVars[11] >> 4;
							gameVars[3]  = 1;
						}
	
						if ( (pressed & 4) != 0 ) /* CURSOR UP, JUMP WHILE MOVING ON THE GROUND, ELSE ACCELERATE */
						{
							// A jump needs speed and ground contact; otherwise up sets an
							// acceleration that stays in gameVars[9] until a crash or the map end
							// replaces it.
							if ( (gameVars[4] > 0 ) && (gameVars[10] ==  0) ) gameVars[12] = -600;
							else gameVars[9] = 64;
						}
	
						if ( gameVars[2] > finishDistance ) /* END OF MAP */
						{
							finished = 1;
							gameVars[0] = 5;
						}
						else if ( gameVars[10] < -512 ) /* AIRBORNE */
						{
							runScore =  0;
							runCount =  0;
							gameVars[0] = 3; /* START OF SCORING */
							resetTrickSlots();
						}
					}
					else if ( gameVars[0] == 1 ) /* CRASHED */
					{
						gameVars[9] = -128;
	
						// Frame 4 while falling and near the ground, otherwise frame 3; recovery
						// waits until the player is both stopped and on the ground.
						if ( (gameVars[12] >= 0) && (gameVars[10] >= -768) ) gameVars[3] = 4;
						else gameVars[3] = 3;
	
						if ( (gameVars[10] == 0) && (gameVars[4] == 0) )
						{
							gameVars[6] = 6;
							gameVars[0] = 2; /* TO RECOVERING */
						}
					}
					else if ( gameVars[0] == 2 ) /* RECOVERING */
					{
						gameVars[6]--;
						if ( gameVars[6] == 0 )
						{
							gameVars[0] = 0; /* TO SNOWBOARDING MODE */
						}
					}
					else if ( gameVars[0] == 3 ) /* JUMPING MODE */
					{
						if ( gameVars[10] == 0 )
						{
							// On landing, points of completed tricks are added, 2 seconds are
							// added per trick, and the run score is shown for 30 frames; a run
							// score of 45 becomes "045", and its leading zero is skipped when
							// drawn.
							if ( runCount > 0 )
							{
								gameVars[5] += runScore;
								gameVars[7] += ( runCount<<1 ); /* EXTRA TIME FOR TRICKS */
	
								trickIndex = -1;
								scoreChars[0] = (char)(ASCII_DIGIT_BASE + ((runScore/100) % 10));
								scoreChars[1] = (char)(ASCII_DIGIT_BASE + ((runScore/10) % 10));
								scoreChars[2] = (char)(ASCII_DIGIT_BASE + (runScore % 10));
								scoreChars[3] = '\0';
								trickTimer = 30; /* DISPLAY */
							}
							gameVars[0] = 0; /* TO SNOWBOARDING MODE */
						}
	
						if ( pressed != 0 )
						{
							int trick = matchTrick( pressed );
							if ( trick != -1 ) startTrick(trick);
						}
						else
						{
							// Eight frames without a new key throw away partly entered patterns.
							gameVars[14]++;
							if (gameVars[14] >= 8)  resetTrickSlots();
						}
					}
					else if ( gameVars[0] == 4 ) /* TRICK MODE */
					{
						if ( pressed != 0 )
						{
							gameVars[14] = 0;
							int trick = matchTrick( pressed );
							if ( trick != -1 )
							{
								pendingTrick = trick;
								resetTrickSlots();
							}
						}
						else
						{
							gameVars[14]++;
							if (gameVars[14] >= 6) resetTrickSlots(); /* CANCEL INPUT ON OVERTIME */
						}
	
						// Touching the ground before the trick animation ends is a crash.
						if ( gameVars[10] == 0 ) /* LANDED DURING A TRICK */
						{
							gameVars[0] = 1; /* CRASHED MODE */
							gameVars[12] = -400;
						}
						else
						{
							gameVars[6]--;
							if ( gameVars[6] == 0 )
							{
								gameVars[3]++;  //next trick frame
								gameVars[6] = 3;
								// When the animation reaches its end frame, the trick's points
								// join the run and either the queued trick starts or the player
								// falls back into jumping mode, ready for more input.
								if ( gameVars[3] >= gameVars[13] )
								{
									runScore += gameVars[17];
									runCount++;
	
									gameVars[3] = 0;
									if ( pendingTrick != -1 ) startTrick(pendingTrick);
									else gameVars[0] = 3; /* REJOIN JUMPING MODE */
								}
							}
						}
					}
					else if ( gameVars[0] == 5 ) /* END OF MAP, SLOWING DOWN */
					{
						gameVars[3] = 0;
						gameVars[9] = -80;
	
						if ( gameVars[4] ==  0 ) setState(7); /* HI SCORE CHECK */
					}
					else if ( gameVars[0] == 6 ) /* BOUNCED OFF AN OBSTACLE */
					{
						// Bouncing off a type-0 object: below a height of 2560, pressing up
						// launches a higher jump that starts a scoring run; once past that height,
						// the run starts without a press.
						if ( gameVars[10] > -2560 )
						{
							if ( (pressed & 4 )!=0 ) /* CURSOR UP */
							{
								runScore = 0;
								runCount = 0;
								gameVars[12] = -1600;
								gameVars[0] = 3; /* TO START OF SCORING */
								resetTrickSlots();
							}
						}
						else
						{
							runScore = 0;
							runCount = 0;
							gameVars[0] = 3; /* TO START OF SCORING */
							resetTrickSlots();
						}
					}
					else if ( gameVars[0] == 7 ) /* TIME UP */
					{
						gameVars[6]--;
	
						if ( gameVars[6] == 0 )
							setState(9); /* EXIT */
					}
	
					if ( gameVars[1] < -6144 ) gameVars[1] = -6144; /* RESTRICT HORIZONTAL POSITION */
					if ( gameVars[1] > 6144 ) gameVars[1] = 6144; /* RESTRICT HORIZONTAL POSITION */
	
					// Speed is clamped to 0..maxSpeed and scaled by 80/256 into the per-frame
					// step; a speed of 3072 moves 960, which is 3.75 rows per frame.
					gameVars[4] += gameVars[9];
					if ( gameVars[4] > maxSpeed ) gameVars[4] = maxSpeed; /* RESTRICT SPEED */
	
					if ( gameVars[4] < 0 ) gameVars[4] = 0; /* RESTRICT SPEED */
	
					gameVars[11] = (gameVars[4] * 80) >> 8;
					gameVars[2] += gameVars[11]; /* DISTANCE DOWN THE SLOPE */
	
					// Gravity adds 52 to the velocity each frame, and height 0 is the ground,
					// where the velocity stops.
					gameVars[10] += gameVars[12];
					gameVars[12] += 52; /* GRAVITY INCREMENT */
					if ( gameVars[10] > 0 )
					{
						gameVars[10] = 0;
						gameVars[12] = 0;
					}
				}

				int peekPointer = obstacleIndex;
	
				// The current row plus the 217-row view depth; objects whose map row is at or
				// before it get spawned.
				int j = (gameVars[2] >> 8) + distanceSteps[0]; /* FARTHEST VISIBLE ROW */
	
				if (j != lastRow)
				{
					while (nextObstacleRow <= j) /* ADD OBJECTS THAT CAME INTO VIEW */
					{
						obstacles[peekPointer + 0] =  -1;
						obstacles[peekPointer + 1] = -((obstacleData[(obstacleCursor * 4) + 0]   - 16)  *  384);
						// Stored relative to the player: an object at row 400 when y is row 200
						// starts 200 rows ahead, shifted left 8.
						obstacles[peekPointer + 2] = (nextObstacleRow << 8) - y;
						obstacles[peekPointer + 3] = obstacleData[(obstacleCursor * 4) + 3] - 1;
						if ( obstacles[peekPointer + 3] > 3 )	obstacles[peekPointer + 3] = 1;

						if ( obstacles[peekPointer + 3] ==  3 ) /* TYPE 3 OBJECTS ARE PAIRED INTO EDGES */
						{
							if ( edgeToggle == 0 )
							{
								slopeEdges[edgeIndexA+0] = obstacles[peekPointer + 1];
								slopeEdges[edgeIndexA+1] = nextObstacleRow<<8;
								edgeToggle = 1;
							}
							else
							{
								if((((nextObstacleRow<<8)-slopeEdges[edgeIndexA+1])) < 32768) {
									slopeEdges[edgeIndexA+2] = obstacles[peekPointer + 1];
									slopeEdges[edgeIndexA+3] = nextObstacleRow<<8;
									edgeIndexA -= 4;
									if ( edgeIndexA < 0 ) edgeIndexA = 24+4;
								}
								edgeToggle = 0;
							}
						}
	
						peekPointer = peekPointer - 4;
						if ( peekPointer < 0 ) peekPointer = (128-4);

						//LOAD NEXT ADDRESS
						obstacleCursor++;
						if ( (obstacleData[(obstacleCursor * 4) + 0]&0xff) == 0xff ) /* 0xFF MARKS END OF OBSTACLE LIST */
						{
							nextObstacleRow = Integer.MAX_VALUE; /* NO MORE OBSTACLES */
						}
						else
						{
							nextObstacleRow = ((obstacleData[(obstacleCursor * 4) + 1]&0xff) | ((obstacleData[(obstacleCursor * 4) + 2]&0xff)<<8)) << 3;
						}
					}
	
					lastRow = j;
				}
			
				// New objects took descending slots, so the loop below starts one slot up at the
				// newest, farthest object and walks toward the nearest ones, drawing back to
				// front; it stops at the first empty slot.
				obstacleIndex = peekPointer;
			
				int obj;
				for (int n = 0; n < 32; n++) /* MOVE, COLLIDE AND DRAW OBJECTS */
				{
					peekPointer = peekPointer + 4;
					if ( peekPointer > (128-4)  ) peekPointer = 0;
	
					if (  obstacles[peekPointer + 2] == 0 ) break;
	
					int previousDistance = obstacles[peekPointer + 2]>>8;
	
					if (  paused == 0 )
						obstacles[peekPointer + 2] = obstacles[peekPointer + 2] - gameVars[11];
	
					int distance = obstacles[peekPointer + 2]>>8;
	
					// Frame index is type times 12 plus the size class, times 4 ints; type 2 in
					// class 5 starts at (24 + 5) * 4 = 116.
					int spriteStart = ((obstacles[peekPointer + 3]*12)+sizeClass[distance])<<2;
					int halfWidth = obstacleOffsets[spriteStart+0] >> 1;
				
					/* PERSPECTIVE X POSITION */
					obj = (obstacles[peekPointer + 1] - gameVars[1]) / distance + 50;
			
					/* COLLISION WHEN THE OBJECT PASSES THE PLAYER ROW */
					if ( (previousDistance >= 40) && (distance < 40) )
					{
						// A hit needs the object to cross distance 40 during this frame and its
						// sprite width to cover column 50. Crash and recovery modes ignore hits;
						// type 0 bounces the player unless it is already higher than 2048, and any
						// other type crashes.
						if (  (obj - halfWidth < 50) && (50 < obj + halfWidth) )
						{
							if (  gameVars[0] != 2 && gameVars[0] !=  1 )
							{
								if (  obstacles[peekPointer + 3]==0 )
								{
									if (  gameVars[10] > -2048 )
									{
										gameVars[12] = -1300;
										gameVars[0] = 6;
									}
								}  else {gameVars[0] = 1; gameVars[12] = -400; }
							}
						}
					}
								
					// Objects nearer than 37 are cleared; being the oldest, they end the live run
					// of the ring, so the loop's empty-slot stop still holds.
					if ( distance < 37 ) obstacles[peekPointer + 2] = 0; /* OUT AND AWAY OF VIEW */
					else {
						// The y value picks an 80-pixel strip image and a y offset inside it: 170
						// means strip 2 at y 10.
						int strip = obstacleOffsets[spriteStart+3] / 80;
						int xAxis = obj - halfWidth;
						int objWidth = obstacleOffsets[spriteStart+0];
						int spriteX = xAxis;
					
						if ( xAxis < 0 )
						{
							// The clip rectangle is narrowed at the left edge, but the image is
							// still drawn from the unclipped x (spriteX).
							objWidth = objWidth + xAxis; /* CLIP AT THE LEFT EDGE */
							xAxis = 0;
						}

						if ( objWidth > 0 )
						{
							graphics.setClip(xAxis, (rowY[distance]) - obstacleOffsets[spriteStart+1], objWidth, obstacleOffsets[spriteStart+1]);
							graphics.drawImage(obstacleSprites[strip], (spriteX - obstacleOffsets[spriteStart+2]),
								(rowY[distance]) - obstacleOffsets[spriteStart+1] - ((obstacleOffsets[spriteStart+3])- (strip*80)), Graphics.LEFT  | Graphics.TOP);
						}
					}
				}
			
				/* CHECK IF THE PLAYER CROSSED THE NEXT EDGE */

				if (  (slopeEdges[edgeIndexB+3] >=0) && ((gameVars[2] + 10240) >= slopeEdges[edgeIndexB+1] ) )
				{
					int detected = 0;
					int removeEdge = 0;
					int xa;
					int ya;
					int xb;
					int yb;
					// Endpoints are ordered by x so that xa < xb, which both the side test and the
					// x span check below depend on.
					if (  slopeEdges[edgeIndexB+2] < slopeEdges[edgeIndexB+0] )
					{
						xa = slopeEdges[edgeIndexB+2]>>8;
						ya = slopeEdges[edgeIndexB+3]>>8;
						xb = slopeEdges[edgeIndexB+0]>>8;
						yb = slopeEdges[edgeIndexB+1]>>8;
					}else
					{
						xa = slopeEdges[edgeIndexB+0]>>8;
						ya = slopeEdges[edgeIndexB+1]>>8;
						xb = slopeEdges[edgeIndexB+2]>>8;
						yb = slopeEdges[edgeIndexB+3]>>8;
					}
	
					int xp1 =  x>>8; // PREVIOUS POSITION
					int yp1 = (y>>8)+40;
					int xp2 = gameVars[1]>>8; // CURRENT POSITION
					int yp2 = (gameVars[2]>>8)+40;
					int dx = xb - xa;
					int dy = yb - ya;
			
					//the move went from one side of the edge line to the other, within its x span
					if  ( ((((xp1 - xa) * (dy)) + ((yp1 - ya) * (-dx))) >= 0 ) && ((((xp2 - xa) * (dy)) + ((yp2 - ya) * (-dx))) < 0)
							&& ((xp2 >= xa && xp2 < xb) || (xp1 >= xa && xp1 < xb)) )
					{
						gameVars[5] = gameVars[5] + 10;
						detected = 1;
						removeEdge = 1;
					}
			
					/* NOT CROSSED, DROP THE EDGE ONCE IT IS BEHIND */
					if (  detected ==0 )
					{
						// An edge that was not crossed is dropped once its second endpoint row
						// lies before the previous y; only a live edge at edgeIndexB is checked
						// each frame.
						if (  slopeEdges[edgeIndexB+3] < y )
						{
							removeEdge = 1;
						}
					}

					if (  removeEdge == 1 )
					{
						slopeEdges[edgeIndexB+3] = -1;
						edgeIndexB -= 4;
						if ( edgeIndexB < 0 ) edgeIndexB = 24+4;
					}
				}
			
			
				/* RENDER PLAYER */
				int orientation = gameVars[3]<<2;

				graphics.setClip((50-(playerOffsets[orientation+0]>>1)), (80 - playerOffsets[orientation+1]+(gameVars[10]>>9)), playerOffsets[orientation+0],
						playerOffsets[orientation+1]);
	
				int strip = playerOffsets[orientation+3]/80;
				graphics.drawImage(playerSprites[strip], (50-(playerOffsets[orientation+0]>>1)-playerOffsets[orientation+2]),
						(80 - playerOffsets[orientation+1]+(gameVars[10]>>9))-(playerOffsets[orientation+3]-(strip*80)), Graphics.LEFT  | Graphics.TOP);
	
				graphics.setClip(0, 0, SCREEN_WIDTH, 80);
	
				/* RENDER TRICK STATE DISPLAY */
				if ( gameVars[0] == 7 ) graphics.drawImage(textImage, 50, 16, Graphics.TOP  | Graphics.HCENTER );
				else if ( trickTimer > 0 )
				{
					graphics.setColor(0);
					graphics.setFont(smallFont);
	
					// Both texts are drawn twice, first dark one pixel down and right, then red on
					// top, which gives a shadow.
					if ( trickIndex < 0 ) /* NO TRICK SET, SHOW RUN SCORE */
					{
						int first = scoreChars[0] == '0' ? 1:0;
						graphics.drawChars(scoreChars, first, 3-first, 50+1, 16+1, Graphics.TOP  | Graphics.HCENTER );
						graphics.setColor(0xF00000);
						graphics.drawChars(scoreChars, first, 3-first, 50, 16, Graphics.TOP  | Graphics.HCENTER );
					} else 
					{
						graphics.drawString(trickNames[trickIndex], 50+1, 16+1, Graphics.TOP  | Graphics.HCENTER );
						graphics.setColor(0xF00000);
						graphics.drawString(trickNames[trickIndex], 50, 16, Graphics.TOP  | Graphics.HCENTER );
					}
					if ( paused == 0 ) trickTimer--;
				}
	
	
				/* RENDER DIALOG IF PAUSED */
				if ( paused == 1 )
				{
					graphics.setColor(0);
	
					int rectTop = 10;
		
					graphics.fillRoundRect(16, rectTop, 69, 45, 8, 8);
					graphics.setColor(0xFEFEFE);
					graphics.drawRoundRect(16, rectTop, 69, 45, 8, 8);
	
					graphics.setFont(smallFont);
	
					rectTop += 4;
					graphics.drawString(stringTable[15], 50, rectTop, Graphics.TOP  | Graphics.HCENTER );
	
					rectTop += 14;
					if ( cursor == 0 )
						graphics.setColor(0xFFFF00);
					else 
						graphics.setColor(0xFEFEFE);
					graphics.drawString(stringTable[16], 50, rectTop, Graphics.TOP  | Graphics.HCENTER );
	
					rectTop += 12;
					if ( cursor == 1 )
						graphics.setColor(0xFFFF00);
					else
						graphics.setColor(0xFEFEFE);
					graphics.drawString(stringTable[3], 50, rectTop, Graphics.TOP  | Graphics.HCENTER );
	
					// The dialog reads keyState rather than pressed and clears it below, so each
					// key press acts once: up and down pick the entry, then select resumes or
					// quits through state 9.
					if ( (keyState & 4)!=0 )
						if ( cursor == 1 ) cursor = 0;
					if ( (keyState & 8)!=0 )
						if ( cursor == 0 ) cursor = 1;
	
					if ( ((keyState & (32|16))!=0 ) && (cursor == 0) ) paused = 0;
					if ( ((keyState & (32|16))!=0 ) && (cursor == 1) ) setState(9); /* QUIT */
	
					keyState = 0;
				}
			
			}	else if ( state == 7 ) /* CHECK FOR HIGH SCORE ENTRY */
			{
				finalScore = gameVars[5];
			
				/* UNLOCK THE NEXT LEVEL IF THE MAP WAS FINISHED */
				if ( finished == 1 ) 
				{
					int lastMask = unlockMask;
					// Finishing level n clears lock bit n+1: after level 1, bit value 4 is cleared
					// and index 2 opens. The store is written only when a bit changed.
					unlockMask = unlockMask & (~(2<<level));
					if ( unlockMask != lastMask ) saveHiScores();
				}
	
				if ( checkHiScore(level, finalScore) )
				{
					setState(8); /* HIGH SCORE ENTRY */
				}
				else
				{
					setState(1); /* HI SCORE TABLE */
				}
			}
			else if ( state == 8 ) /* HIGH SCORE ENTRY */
			{
				graphics.drawImage(entryScreen, 0, 0, Graphics.LEFT | Graphics.TOP);
				graphics.setFont(smallFont);
				graphics.setColor(0);
				for ( int z = 0; z < nameLength; z++ ) graphics.drawChar(nameChars[z], 5+(z*10)+4, 52, Graphics.TOP  | Graphics.HCENTER );
	
				for (int z = 0; z < 8; z++) 
					graphics.drawLine(5+z*10, 64, 5+z*10+8, 64 );
			
				// Grid index: 0-9 digits, 10-35 letters (55 + cursor gives 'A' at 10), 36 '.', 37
				// space, 38 delete, 39 return.
				int spotX = cursor % 10;
				int spotY = cursor / 10;
			
				graphics.drawRect(6+spotX*9-4, 2+spotY*12-2, 10, 12 );
	
				// Left and right move one cell, wrapping across rows; up and down move 10 cells
				// within rows 0 to 3, giving indices 0 to 39.
				if ( (keyState & 1)!=0 ) if ( cursor > 0 ) cursor--; /* CURSOR LEFT */
				if ( (keyState & 2)!=0 ) if ( cursor <  39 ) cursor++; /* CURSOR RIGHT */
				if ( (keyState & 4)!=0 ) if ( cursor >= 10 ) cursor-=10; /* CURSOR UP */
				if ( (keyState & 8)!=0 ) if ( cursor < 30 ) cursor+=10; /* CURSOR DOWN */
	
				if ( (keyState&(32|16))!=0 ) /* SELECT ENTRY */
				{
					// At most 8 characters, matching the 8 underscores; delete and return work
					// even when the name is full.
					if ( nameLength < 8 ) 
						if ( cursor < 38 )
						{
							if ( cursor < 10 ) nameChars[nameLength] = (char)(ASCII_DIGIT_BASE+cursor);
							else if ( cursor < 36 ) nameChars[nameLength] = (char)(ASCII_UPPER_BASE+cursor);
							else if ( cursor ==36 ) nameChars[nameLength] = '.';
							else if ( cursor ==37 ) nameChars[nameLength] = ' ';
							nameLength++;
						}
					if(cursor ==38) { if(nameLength>0) nameLength--; } /* BACKSPACE */
					else if(cursor ==39) /* RETURN */
					{
						// The name goes into the level's table and the store, and the table shown
						// next is that level's, set by setState(1).
						addHiScore(level, finalScore, new String(nameChars,0,nameLength));
						setState(1); /* HI SCORE TABLE */
					}
			
				}
				keyState = 0;
			}
			else if (  state == 9 ) /* LEAVE GAME */
			{
				// Quitting from the pause dialog or running out of time returns to the table
				// without checking for a high score.
				setState(1); /* HI SCORE TABLE */
			}
			else if (  state == 10 ) /* LOAD LEVEL */
			{
				graphics.setColor(0xFEFEFE);
				graphics.fillRect(0, 0, SCREEN_WIDTH, 80);
			
				// Loading happens inside this paint call after a blank screen is drawn;
				// setState(6) then builds the run from the loaded map.
				loadLevel();
				setState(6);
			}
		
			prevKeyState = keyState;
		}
		
		
		
		/**
		 * Frame loop: repaint plus serviceRepaints makes paint, and so one Update, run before the
		 * next pass. Outside play it sleeps 10 ms; in play it only yields, so the frame rate
		 * depends on how fast painting runs.
		 */
		public void run()
		{
			for ( ; ; )
			{
				try
				{
					if(state!=6) Thread.sleep(10);
					Thread.yield();
				} catch (Exception e)
				{
				}
				
				repaint();
				serviceRepaints();
			}
		}
	
		public void paint(Graphics graphics)
		{
			if(initialized) {
				Update(graphics);
			}
		}
		
		public void keyRepeated(int keyCode)
		{
		}
		
		public void keyReleased(int keyCode)
		{
			// Any release clears all keys, since only one key code is tracked at a time.
			keyState = 0;
		}
		
		
		
		/**
		 * The last key pressed replaces keyState: 1 left, 2 right, 4 up, 8 down, 16 key 5, 32
		 * keyCode -4. Number keys and game actions map to the same bits, and other keys leave
		 * keyState unchanged.
		 */
		public void keyPressed(int keyCode)
		{
			int gameAction = getGameAction(keyCode);
			
			if ( (keyCode== Canvas.KEY_NUM4) || (gameAction==Canvas.LEFT) ) keyState = 1;
			else if ( (keyCode == Canvas.KEY_NUM6) || (gameAction==Canvas.RIGHT) ) keyState = 2;
			else if ( (keyCode == Canvas.KEY_NUM2) || (gameAction==Canvas.UP) ) keyState = 4;
			else if ( (keyCode == Canvas.KEY_NUM8) || (gameAction==Canvas.DOWN) ) keyState = 8;
			else if ( (keyCode == Canvas.KEY_NUM5) ) keyState = 16;
			else if ( (keyCode == -4) ) keyState = 32;
		}
		
		/**
		 * Written by the key callbacks and cleared by Update in the pause dialog and name entry,
		 * and when pausing; paint and the key events both touch it.
		 */
		private int keyState;
	}
}
