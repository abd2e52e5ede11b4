/*
 * Tests a MIDlet game by hosting it in an emulator with no visible UI, then calling the Game
 * canvas's keyPressed, keyReleased and paint directly. Each paint call draws one frame into an
 * off-screen 101 by 80 image. The game's private fields are read and written through reflection,
 * and painted pixels are checked for colours. One static host, built once per class, holds the
 * device and the destroyed flag, and each test gets a fresh in-memory record store. start() must
 * run before the other helpers because it alone sets game, and the helpers build on each other:
 * start, toMenu, play, jump.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs the MIDlet on MicroEmulator's MIDP implementation with the S55 device from stubs/, and
 * drives its Canvas frame by frame: key events with the S55 key codes, then paint.
 */
public class SnowboardS55Test
{
	/**
	 * Key codes passed straight to keyPressed and keyReleased; the negative ones are the S55's own
	 * codes, FIVE is the standard numeric key code.
	 */
	private static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, SOFT2 = -4, FIVE = Canvas.KEY_NUM5;

	private static Common host;
	/**
	 * Set by the host's notifyDestroyed override and cleared before each test.
	 */
	private static boolean destroyed;

	private SnowboardS55 midlet;
	private SnowboardS55.Game game;
	/**
	 * Every frame paints into this image; its width of 101 is the width colourIn scans and the
	 * limit the info test checks wrapped lines against.
	 */
	private Image screen = Image.createImage(101, 80);

	@BeforeClass
	public static void startHost() throws Exception
	{
		// Supplies a no-UI display with J2SE input, fonts and device display, loads resources next
		// to the MIDlet class, and refuses every platform request.
		EmulatorContext context = new EmulatorContext()
		{
			private DisplayComponent display = new NoUiDisplayComponent();
			private InputMethod input = new J2SEInputMethod();
			private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private FontManager fonts = new J2SEFontManager();
			public DisplayComponent getDisplayComponent() { return display; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fonts; }
			public InputStream getResourceAsStream(String name) { return SnowboardS55.class.getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};
		// Exiting the MIDlet only sets destroyed here, so mainMenuMovesSelectsAndExits can observe
		// it.
		host = new Common(context)
		{
			public void notifyDestroyed(MIDletContext midletContext)
			{
				destroyed = true;
			}
		};
		host.setDevice(DeviceImpl.create(context, SnowboardS55Test.class.getClassLoader(), "s55/device.xml", J2SEDevice.class));
	}

	@Before
	public void emptyStore()
	{
		// A new in-memory store per test means no saved record carries over;
		// optionsToggleAndSaveOnlyWhenChanged expects no stores at all.
		host.setRecordStoreManager(new MemoryRecordStoreManager());
		destroyed = false;
	}

	/** Creates the MIDlet as the emulator does and shows the logo, leaving the title on screen. */
	private void start() throws Exception
	{
		// The MIDlet is constructed with a context bound to this thread, as the emulator does, and
		// is then registered as the current MIDlet.
		MIDletBridge.setThreadMIDletContext(new MIDletContext());
		midlet = new SnowboardS55();
		MIDletBridge.setThreadMIDletContext(null);
		MIDletBridge.setCurrentMIDlet(midlet);
		// game is private, so it is taken by reflection; every later helper works on it.
		Field field = SnowboardS55.class.getDeclaredField("game");
		field.setAccessible(true);
		game = (SnowboardS55.Game) field.get(midlet);
		frame();
		assertEquals(0, get("state"));
		assertEquals(0x14286E, pixel(50, 40)); //logo
		// The logo stays until real time passes, so after this sleep two frames are enough to
		// reach state 1, the title.
		Thread.sleep(300);
		frames(2);
		assertEquals(1, get("state"));
	}

	private void frame()
	{
		game.paint(screen.getGraphics());
	}

	private void frames(int count)
	{
		for (int i = 0; i < count; i++)
			frame();
	}

	/**
	 * Each key gets its press and its release in separate frames, so the game sees both edges.
	 */
	private void press(int... keys)
	{
		for (int key : keys)
		{
			game.keyPressed(key);
			frame();
			game.keyReleased(key);
			frame();
		}
	}

	private int pixel(int x, int y)
	{
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Drops the alpha byte so results compare against 24-bit colour constants.
		return rgb[0] & 0xFFFFFF;
	}

	/** True when a pixel of the colour stands in the band of rows. */
	private boolean colourIn(int colour, int top, int bottom)
	{
		// Scans rows from top up to but not including bottom, over the full width, and stops at
		// the first match.
		for (int y = top; y < bottom; y++)
			for (int x = 0; x < 101; x++)
				if (pixel(x, y) == colour)
					return true;
		return false;
	}

	/**
	 * Looks only at fields declared by Game itself, not inherited ones.
	 */
	private Field member(String name) throws Exception
	{
		Field field = SnowboardS55.Game.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	private Object field(String name) throws Exception
	{
		return member(name).get(game);
	}

	private int get(String name) throws Exception
	{
		// Only works for Integer fields; any other type throws ClassCastException.
		return ((Integer) field(name)).intValue();
	}

	private void set(String name, int value) throws Exception
	{
		member(name).setInt(game, value);
	}

	private int[] vars() throws Exception
	{
		// The tests use index 0 as the player mode that untilMode waits for, and index 7 as the
		// clock that starts at the level's time.
		return (int[]) field("gameVars");
	}

	private byte[] record() throws Exception
	{
		// Opens without creating, so this throws if nothing has been saved yet.
		RecordStore store = RecordStore.openRecordStore("snowx", false);
		byte[] data = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
		store.closeRecordStore();
		return data;
	}

	/** Writes a saved record: option byte, unlock mask, and every table's four names and scores. */
	private void saveRecord(int options, int unlockMask, String name, int score) throws Exception
	{
		// Two header bytes followed by 16 entries of 16 bytes each, one per row of four tables of
		// four rows: the name starts the entry and the score fills its last two bytes, low byte
		// first. For example, 556 is 0x22C, stored as 0x2C then 2.
		byte[] data = new byte[2 + 4 * 4 * 16];
		data[0] = (byte) options;
		data[1] = (byte) unlockMask;
		for (int entry = 0; entry < 16; entry++)
		{
			// Copies name.length() bytes, which matches getBytes for ASCII names; the rest of the
			// name field stays zero.
			System.arraycopy(name.getBytes(), 0, data, 2 + entry * 16, name.length());
			data[2 + entry * 16 + 14] = (byte) score;
			data[2 + entry * 16 + 15] = (byte) (score >> 8);
		}
		RecordStore store = RecordStore.openRecordStore("snowx", true);
		store.addRecord(data, 0, data.length);
		store.closeRecordStore();
	}

	private void toMenu() throws Exception
	{
		start();
		press(FIVE);
		assertEquals(2, get("state"));
	}

	/** From the menu, chooses level 1 and leaves play waiting for the first up. */
	private void play() throws Exception
	{
		toMenu();
		// The first FIVE opens level select and the second chooses the level under cursor 0, level
		// 1.
		press(FIVE, FIVE);
		assertEquals(6, get("state"));
	}

	/** Runs frames until the player mode is the one given, at most limit frames. */
	private void untilMode(int mode, int limit) throws Exception
	{
		// Stops early once the mode is reached; the assertion fails if limit frames pass first.
		for (int i = 0; i < limit && vars()[0] != mode; i++)
			frame();
		assertEquals(mode, vars()[0]);
	}

	/** Rides straight on, pressing up whenever the player stands, until play ends. */
	private void rideToTheEnd() throws Exception
	{
		// Bounded by 160 * 32 frames, the span the time-up test needs to exhaust level 1's clock
		// of 160.
		for (int i = 0; i < 160 * 32 && get("state") == 6; i++)
		{
			// Presses up only while mode is 0 and vars()[4] is 0, the standing case, and releases
			// it each frame so every press is a new edge.
			if (vars()[0] == 0 && vars()[4] == 0)
				game.keyPressed(UP);
			frame();
			game.keyReleased(UP);
		}
		assertEquals(1, get("finished")); //the end of the map, not the time
		frame();
	}

	/** Rides off and jumps; returns in the first frame of the air. */
	private void jump() throws Exception
	{
		// The first up sets off, four frames gain speed, and the second up starts the jump, which
		// must reach mode 3 within 5 frames.
		press(UP);
		frames(4);
		press(UP);
		untilMode(3, 5);
	}

	@Test
	public void startShowsLogoTitleAndFourRowTables() throws Exception
	{
		start();
		assertEquals(17, ((String[]) field("stringTable")).length);
		assertEquals(0x96C8F0, pixel(10, 10)); //title
		assertEquals(12, get("unlockMask")); //levels 3 and 4 locked
		set("stateStart", get("stateStart") - 5001);
		frame();
		assertEquals(0xFEFEFE, pixel(0, 79));
		assertTrue(colourIn(0x000080, 0, 12)); //the level's name
		assertTrue(colourIn(0x004890, 52, 63)); //fourth row
		assertFalse("no fifth row", colourIn(0x003870, 0, 80));
		set("stateStart", get("stateStart") - 5001);
		frame();
		assertEquals(1, get("hiScoreTab"));
		// Pausing and then starting again must keep the same runner thread rather than start a
		// second loop.
		midlet.startApp();
		Thread runner = midlet.runner;
		midlet.pauseApp();
		midlet.startApp(); //resumed
		assertSame("one game loop", runner, midlet.runner);
	}

	@Test
	public void savedRecordIsLoaded() throws Exception
	{
		// 556 needs both score bytes; entry 15, the last one written, is table 3 row 3.
		saveRecord(0, 2, "Zed", 556); //a score over one byte
		start();
		assertEquals(0, get("options"));
		assertEquals(2, get("unlockMask"));
		assertEquals("Zed", ((String[][]) field("hiScoreNames"))[3][3]);
		assertEquals(556, ((int[][]) field("hiScoreScores"))[3][3]);
	}

	@Test
	public void mainMenuMovesSelectsAndExits() throws Exception
	{
		toMenu();
		press(UP);
		assertEquals(0, get("cursor"));
		press(DOWN, DOWN, DOWN, DOWN);
		assertEquals(3, get("cursor"));
		press(UP, UP);
		// SOFT2 is left pressed and never released.
		game.keyPressed(SOFT2);
		frame();
		assertEquals(4, get("state")); //INFO
		press(FIVE, DOWN, DOWN, DOWN);
		assertFalse(destroyed);
		press(FIVE);
		assertTrue(destroyed);
	}

	@Test
	public void infoWrapsAndScrolls() throws Exception
	{
		toMenu();
		press(DOWN, FIVE);
		int lines = get("lineWrapNum");
		int[] wrap = (int[]) field("lineWrap");
		char[][] chars = (char[][]) field("lineChars");
		javax.microedition.lcdui.Font font = (javax.microedition.lcdui.Font) field("smallFont");
		// Every wrapped line, once trimmed, must fit the 101-pixel screen.
		assertTrue(lines > 5 && lines <= 40);
		for (int i = 0; i < lines; i++)
			if (wrap[i] > 0)
				assertTrue(font.stringWidth(new String(chars[i], 0, wrap[i]).trim()) <= 101);
		for (int i = 0; i < 50; i++)
			press(DOWN);
		// Fifty downs stop at lines - 3, so scrolling clamps short of the last lines.
		assertEquals(lines - 3, get("cursor"));
		press(UP);
		assertEquals(lines - 4, get("cursor"));
		press(FIVE);
		assertEquals(2, get("state"));
	}

	@Test
	public void optionsToggleAndSaveOnlyWhenChanged() throws Exception
	{
		toMenu();
		press(DOWN, DOWN, FIVE);
		assertEquals(3, get("state"));
		press(DOWN, FIVE);
		assertEquals(2, get("state"));
		// Leaving options with nothing changed writes no record store at all.
		assertEquals(null, RecordStore.listRecordStores());
		press(DOWN, DOWN, FIVE, FIVE);
		assertEquals(0, get("options"));
		press(DOWN, FIVE);
		assertEquals(2, get("state"));
		// The changed option is saved as byte 0 of the record.
		assertEquals(0, record()[0]);
	}

	@Test
	public void levelSelectSkipsLockedLevelsAndStartsLevelOne() throws Exception
	{
		toMenu();
		press(FIVE);
		assertEquals(5, get("state"));
		assertTrue(colourIn(0xA0A0A0, 38, 62)); //levels 3 and 4 in grey
		assertFalse(colourIn(0xA0A0A0, 14, 38));
		// With levels 3 and 4 locked, down moves only between levels 1 and 2, so three presses
		// from cursor 0 end on cursor 1.
		press(DOWN, DOWN, DOWN);
		assertEquals(1, get("cursor"));
		press(UP, FIVE);
		assertEquals(6, get("state"));
		assertEquals(160, vars()[7]);
		// 800 << 11 is 1638400.
		assertEquals(800 << 11, get("finishDistance"));
		// Replacing the map and running startGame again rebuilds the objects from this map.
		byte[] map = {100, 0, 0, 0, 16, 2, 0, 5, (byte) 0xFF, 0, 0, 0}; //an object of type 4 in view
		member("levelMap").set(game, map);
		Method startGame = SnowboardS55.Game.class.getDeclaredMethod("startGame");
		startGame.setAccessible(true);
		startGame.invoke(game);
		frame();
		assertEquals(1, ((int[]) field("obstacles"))[127]); //drawn as type 1
	}

	@Test
	public void everyLevelStartsWithItsTimeAndCanBeFinished() throws Exception
	{
		// Mask 0 leaves every level selectable, and 9999 in every table keeps any finishing score
		// out of them.
		saveRecord(1, 0, "High", 9999);
		toMenu();
		for (int level = 0; level < 4; level++)
		{
			press(FIVE);
			for (int i = 0; i < level; i++)
				press(DOWN);
			press(FIVE);
			// Each level starts 12 lower: 160, 148, 136, 124.
			assertEquals(160 - 12 * level, vars()[7]);
			rideToTheEnd();
			assertEquals(1, get("state")); //no name entry for a score below the table
			assertEquals(level, get("hiScoreTab"));
			press(FIVE);
		}
	}

	@Test
	public void playStartsSteersAndJumps() throws Exception
	{
		play();
		frames(10);
		assertEquals(0, vars()[4]); //waits for up
		press(UP);
		frames(60);
		// Sixty frames after up, speed has settled at 3 * 1024 = 3072.
		assertEquals(3 * 1024, vars()[4]);
		game.keyPressed(LEFT);
		frames(40);
		assertEquals(-6144, vars()[1]); //the edge of the track
		assertEquals(2, vars()[3]);
		game.keyPressed(RIGHT);
		frame();
		// One frame of right moves away from the edge by 180, to -5964.
		assertEquals(-6144 + 180, vars()[1]);
		assertEquals(1, vars()[3]);
		game.keyReleased(RIGHT);
		press(UP);
		assertTrue(vars()[10] < 0);
	}

	@Test
	public void straightRunPassesGateHitsBumpAndCrashes() throws Exception
	{
		play();
		press(UP);
		for (int i = 0; i < 300 && vars()[0] != 6; i++)
			frame();
		assertEquals(10, vars()[5]); //the gate
		assertEquals(6, vars()[0]); //the bump
		untilMode(3, 20); //thrown high enough to be in the air
		untilMode(1, 300); //the obstacle behind it
		untilMode(2, 300);
		assertEquals(0, vars()[4]);
		untilMode(0, 10);
		frames(5);
		assertEquals(0, vars()[4]);
	}

	@Test
	public void landedTricksScoreAndAddTimeAndRepeatsScoreHalf() throws Exception
	{
		play();
		jump();
		press(LEFT, RIGHT);
		assertEquals(4, vars()[0]);
		assertEquals(0, vars()[5]);
		int time = 0;
		while (vars()[0] != 0)
		{
			time = vars()[7];
			frame();
		}
		assertEquals(20, vars()[5]);
		// A landed trick adds 2 to the clock, one fewer when the clock ticked in the same frame,
		// shown by frameCounter being 0.
		assertEquals(time + 2 - (get("frameCounter") == 0 ? 1 : 0), vars()[7]); //less a tick of the clock
		press(UP);
		untilMode(3, 5);
		press(LEFT, RIGHT);
		untilMode(0, 40);
		// The first trick scored 20; repeating it adds only 10, for 30.
		assertEquals(30, vars()[5]);
	}

	@Test
	public void trickInputNeedsTheExactKeysInTime() throws Exception
	{
		play();
		jump();
		// The extra LEFT breaks the sequence, so no trick starts and the mode stays 3.
		press(LEFT, LEFT, RIGHT);
		assertEquals(3, vars()[0]);
		press(UP);
		frames(8);
		press(DOWN);
		assertEquals(3, vars()[0]);
	}

	@Test
	public void landingDuringATrickCrashesUntilStopped() throws Exception
	{
		play();
		jump();
		frames(12);
		press(RIGHT, LEFT);
		assertEquals(4, vars()[0]);
		untilMode(1, 20);
		untilMode(2, 200);
		assertEquals(0, vars()[4]);
		assertEquals(0, vars()[5]);
		untilMode(0, 10);
	}

	@Test
	public void pauseStopsObjectsAndClockAndExits() throws Exception
	{
		play();
		press(UP);
		frames(100);
		press(SOFT2);
		assertEquals(1, get("paused"));
		// Copies are taken so the comparison sees the values from when pause began.
		int[] objects = ((int[]) field("obstacles")).clone();
		int[] player = vars().clone();
		frames(200);
		assertArrayEquals(objects, (int[]) field("obstacles"));
		assertArrayEquals(player, vars());
		press(FIVE);
		assertEquals(0, get("paused"));
		// SOFT2 reopens the pause menu; DOWN then FIVE chooses its exit entry.
		press(SOFT2, DOWN, FIVE);
		frame();
		assertEquals(1, get("state"));
	}

	@Test
	public void timeUpShowsPictureAndLeavesWithoutNameEntry() throws Exception
	{
		play();
		frames(161 * 32);
		assertEquals(7, vars()[0]);
		assertEquals(0xDC0000, pixel(50, 20));
		// The time-up picture stays for these frames before play's state hands back to the title.
		frames(126);
		assertEquals(6, get("state"));
		frames(2);
		assertEquals(1, get("state"));
	}

	@Test
	public void finishedLevelUnlocksAndEntersName() throws Exception
	{
		// Scores of 5 let a finishing score enter table 0; mask 14 starts with levels 2 to 4
		// locked.
		saveRecord(1, 2 | 4 | 8, "Low", 5);
		play();
		rideToTheEnd();
		assertEquals(8, get("state"));
		assertEquals(12, record()[1]); //level 2 unlocked and saved
		int score = get("finalScore");
		assertTrue(score > 5);
		// These presses spell the name checked below and confirm it.
		press(DOWN, FIVE, UP, FIVE, DOWN, DOWN, DOWN);
		press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, FIVE, RIGHT, FIVE, RIGHT, FIVE, RIGHT, FIVE);
		assertEquals(1, get("state"));
		assertEquals("A0.", ((String[][]) field("hiScoreNames"))[0][0]);
		// Restarting reloads from the store, so the new entry must have been saved, with the old
		// "Low" pushed down to row 1.
		start();
		assertEquals("A0.", ((String[][]) field("hiScoreNames"))[0][0]);
		assertEquals(score, ((int[][]) field("hiScoreScores"))[0][0]);
		assertEquals("Low", ((String[][]) field("hiScoreNames"))[0][1]);
	}
}
