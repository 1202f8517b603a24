/*
 * Tests PondLife by hosting it in proxy applet stub and context, then calling its key, mouse and
 * paint handlers directly and reading or overwriting its fields by reflection. Every helper works
 * on the applet that open last built, and close, run after each test, tears it down. The params
 * map and shownDocuments list are shared with the proxies: the stub reads params on each
 * getParameter call, and the context records each showDocument call for later assertions. Timer
 * tests let the game's own thread run and poll its effects with await.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Drives PondLife as an applet host would: a stub and a context around it, a frame that makes it
 * displayable, then keys, clicks and paints. The game's state is read through its own fields.
 */
class PondLifeTest {

	private static final String FRENCH_START = "Appuyez sur G pour jouer";

	/**
	 * Read on each getParameter call, so entries must be in place before open for init to see
	 * them.
	 */
	private final Map<String, String> params = new HashMap<>();
	/**
	 * Each entry is the shown URL and target, separated by a space.
	 */
	private final List<String> shownDocuments = new ArrayList<>();
	private URL documentBase;
	private Frame frame;
	private PondLife applet;

	private void open() throws Exception {
		// Tears down any earlier applet first, so one test can open twice with different locale or
		// params.
		close();
		documentBase = new File("src/main/web/").toURI().toURL();
		AppletContext context = (AppletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { AppletContext.class }, (proxy, method, args) -> {
					if (method.getName().equals("getImage"))
						return Toolkit.getDefaultToolkit().getImage((URL) args[0]);
					if (method.getName().equals("showDocument"))
						shownDocuments.add(args[0] + " " + args[1]);
					// Every other context method gets null.
					return null;
				});
		AppletStub stub = (AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { AppletStub.class }, (proxy, method, args) -> {
					switch (method.getName()) {
						case "getDocumentBase": case "getCodeBase": return documentBase;
						case "getParameter": return params.get(args[0]);
						case "getAppletContext": return context;
						case "isActive": return true;
						default: return null;
					}
				});
		applet = new PondLife();
		applet.setStub(stub);
		// Sized before init, matching the off-screen image that paint draws into.
		applet.setSize(660, 320);
		frame = new Frame();
		frame.add(applet);
		// Makes the frame and applet displayable without showing a window; constructing a Frame
		// needs a non-headless AWT.
		frame.addNotify();
		applet.init();
	}

	@AfterEach
	void close() {
		// A null applet makes this a no-op, so it can run from open, after each test, and after
		// destroyEndsTheTimer has already closed.
		if (applet == null) return;
		applet.destroy();
		frame.dispose();
		applet = null;
	}

	private static Field declared(String name) throws NoSuchFieldException {
		Field f = PondLife.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/**
	 * Wraps checked exceptions so this can be used inside the lambdas given to await.
	 */
	private Object field(String name) {
		try {
			return declared(name).get(applet);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private void setField(String name, Object value) throws ReflectiveOperationException {
		declared(name).set(applet, value);
	}

	/**
	 * Returns the game's live array, so writes through it change the game's pond; it is indexed
	 * [x][y], 12 columns of 8.
	 */
	private int[][] pond() {
		return (int[][]) field("pond");
	}

	/** How many cells of the pond hold a value that the test accepts. */
	private long cells(IntPredicate test) {
		return Arrays.stream(pond()).flatMapToInt(Arrays::stream).filter(test).count();
	}

	private Point pos() {
		// The live Point, so setLocation moves the frog without a key press.
		return (Point) field("pos");
	}

	/** A fresh level's pond: the start pad at (0,0), the arrival pad at (11,7), water elsewhere. */
	private static int[][] freshPond() {
		// Zero-filled cells are water, as the tests of falling in show.
		int[][] pond = new int[12][8];
		pond[0][0] = 6;
		pond[11][7] = 7;
		return pond;
	}

	private void press(int... keyCodes) {
		for (int keyCode : keyCodes)
			applet.keyPressed(new KeyEvent(applet, KeyEvent.KEY_PRESSED, 0, 0, keyCode, KeyEvent.CHAR_UNDEFINED));
	}

	/** Paints the applet and returns the last string it drew. */
	private String paint() {
		applet.update(new BufferedImage(660, 320, BufferedImage.TYPE_INT_RGB).getGraphics());
		return (String) field("text");
	}

	/**
	 * Polls every 10 ms and fails the test once 10 seconds pass.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10_000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for the timer");
			Thread.sleep(10);
		}
	}

	@Test
	void startScreenIsFrenchByDefaultAndEnglishOnRequest() throws Exception {
		Locale jvmLocale = Locale.getDefault();
		try {
			// An English JVM still gets the French screen; then a French JVM with language=en gets
			// English, so the parameter decides over the locale.
			Locale.setDefault(Locale.ENGLISH);
			open();
			assertEquals(FRENCH_START, paint());

			Locale.setDefault(Locale.FRENCH);
			params.put("language", "en");
			open();
			assertEquals("Press G to play", paint());
		} finally {
			// The default locale is global to the JVM, so it is restored even when an assertion
			// fails.
			Locale.setDefault(jvmLocale);
		}
	}

	@Test
	void gOrSpaceStartsANewGameButGDuringAGameDoesNot() throws Exception {
		open();
		for (int key : new int[] { KeyEvent.VK_G, KeyEvent.VK_SPACE }) {
			press(key);
			assertEquals(true, field("isPlaying"));
			assertEquals(0L, field("score"));
			assertEquals(5, field("life"));
			assertEquals(1, field("actLevel"));
			assertEquals(new Point(0, 0), pos());
			assertArrayEquals(freshPond(), pond());

			pond()[1][0] = 3;
			// G while playing must not reset the game: the frog stays at (1,0) and the score at
			// -10 from the move.
			press(KeyEvent.VK_RIGHT, KeyEvent.VK_G);
			assertEquals(new Point(1, 0), pos());
			assertEquals(-10L, field("score"));
			// Ends the game by hand so the next key in the loop starts a fresh one.
			setField("isPlaying", false);
		}
	}

	@Test
	void keysMoveTheFrogOnePadForTenPointsButNotOffThePond() throws Exception {
		open();
		press(KeyEvent.VK_G);
		// Every cell becomes a pad, corners included, so each move lands safely.
		for (int[] column : pond())
			Arrays.fill(column, 5);
		int[][] moves = {
			{ KeyEvent.VK_RIGHT, 1, 0 }, { KeyEvent.VK_DOWN, 1, 1 }, { KeyEvent.VK_LEFT, 0, 1 }, { KeyEvent.VK_UP, 0, 0 },
			{ KeyEvent.VK_L, 1, 0 }, { KeyEvent.VK_K, 1, 1 }, { KeyEvent.VK_J, 0, 1 }, { KeyEvent.VK_I, 0, 0 },
			{ KeyEvent.VK_NUMPAD6, 1, 0 }, { KeyEvent.VK_NUMPAD2, 1, 1 }, { KeyEvent.VK_NUMPAD4, 0, 1 }, { KeyEvent.VK_NUMPAD8, 0, 0 } };
		for (int i = 0; i < moves.length; i++) {
			press(moves[i][0]);
			assertEquals(new Point(moves[i][1], moves[i][2]), pos());
			// Each move costs 10 points, so after the twelfth the score is -120.
			assertEquals(-10L * (i + 1), field("score"));
		}

		// Blocked moves at the top, left, right and bottom edges neither move the frog nor cost
		// points, leaving the score at -120.
		press(KeyEvent.VK_UP, KeyEvent.VK_LEFT);
		assertEquals(new Point(0, 0), pos());
		pos().setLocation(11, 6);
		press(KeyEvent.VK_RIGHT);
		assertEquals(new Point(11, 6), pos());
		pos().setLocation(10, 7);
		press(KeyEvent.VK_DOWN);
		assertEquals(new Point(10, 7), pos());
		assertEquals(-120L, field("score"));

		// S toggles sound without moving the frog.
		press(KeyEvent.VK_S);
		assertEquals(true, field("isSoundOn"));
		assertEquals(new Point(10, 7), pos());
	}

	@Test
	void reachingTheArrivalPadClearsTheLevel() throws Exception {
		open();
		press(KeyEvent.VK_G);
		for (int x = 1; x < 12; x++)
			pond()[x][0] = 5;
		for (int y = 1; y < 7; y++)
			pond()[11][y] = 5;
		// 11 moves right and 7 down reach (11,7): 18 moves at -10 each give -180, and the
		// assertion below expects 1000 on top.
		for (int i = 0; i < 11; i++)
			press(KeyEvent.VK_RIGHT);
		for (int i = 0; i < 7; i++)
			press(KeyEvent.VK_DOWN);

		assertEquals(2, field("actLevel"));
		assertEquals(1000L - 18 * 10, field("score"));
		assertEquals(new Point(0, 0), pos());
		assertArrayEquals(freshPond(), pond());
		assertEquals(5, field("life"));
	}

	@Test
	void waterCostsALifeAndTheFifthEndsTheGameKeepingTheBestScore() throws Exception {
		open();
		setField("bestScore", 100L);
		press(KeyEvent.VK_G);
		// Marks a pad away from the frog to show that falling in resets the whole pond.
		pond()[5][5] = 3;
		press(KeyEvent.VK_RIGHT);
		assertEquals(4, field("life"));
		assertEquals(new Point(0, 0), pos());
		assertArrayEquals(freshPond(), pond());
		assertEquals(1, field("actLevel"));

		// Three more falls leave one life and the game still running.
		press(KeyEvent.VK_RIGHT, KeyEvent.VK_RIGHT, KeyEvent.VK_RIGHT);
		assertEquals(true, field("isPlaying"));
		assertFalse(FRENCH_START.equals(paint()));
		setField("score", 300L);
		// The fifth fall costs 10 more points (300 to 290), ends the game, and 290 beats the
		// preset best of 100.
		press(KeyEvent.VK_RIGHT);
		assertEquals(false, field("isPlaying"));
		assertEquals(290L, field("bestScore"));
		assertEquals(FRENCH_START, paint());

		press(KeyEvent.VK_G);
		assertEquals(true, field("isPlaying"));
		// A second game loses all five lives at -10 each, giving -50, which stays below the kept
		// best of 290.
		press(KeyEvent.VK_RIGHT, KeyEvent.VK_RIGHT, KeyEvent.VK_RIGHT, KeyEvent.VK_RIGHT, KeyEvent.VK_RIGHT);
		assertEquals(false, field("isPlaying"));
		assertEquals(-50L, field("score"));
		assertEquals(290L, field("bestScore"));
	}

	@Test
	void timerGrowsPadsWithersThemUnderTheFrogAndHoldsWhenStopped() throws Exception {
		open();
		// A fixed seed gives the timer's pad growth the same sequence on each run.
		setField("rnd", new Random(1));
		press(KeyEvent.VK_G);
		Thread timer = (Thread) field("timerThread");
		applet.start();
		await(() -> cells(life -> life > 0 && life < 6) > 0);
		// New pads stay below the start and arrival markers, which only the two corners hold.
		assertEquals(2, cells(life -> life >= 6));
		applet.stop();
		// After stop the same thread parks in WAITING instead of ending; the later start resumes
		// it.
		await(() -> timer.getState() == Thread.State.WAITING);

		setField("actLevel", 10);
		setField("pond", freshPond());
		pos().setLocation(1, 0);
		pond()[1][0] = 2;
		pond()[5][5] = 3;
		applet.start();
		// Both pads drop by one on the same tick: (5,5) from 3 to 2 and the frog's pad at (1,0)
		// from 2 to 1.
		await(() -> pond()[5][5] == 2);
		assertEquals(1, pond()[1][0]);
		assertEquals(5, field("life"));
		// Once the pad under the frog withers, a life is lost and the frog returns to the start.
		await(() -> (int) field("life") == 4);
		assertEquals(new Point(0, 0), pos());

		applet.stop();
		await(() -> timer.getState() == Thread.State.WAITING);
		// A deep copy, since the game could change the live rows in place.
		int[][] stopped = Arrays.stream(pond()).map(int[]::clone).toArray(int[][]::new);
		// Over a second of sleep, a stopped timer must leave the pond unchanged.
		Thread.sleep(2000 - 10 * 100);
		assertArrayEquals(stopped, pond());
	}

	@Test
	void clickOnTheLinkShowsTheGamesSiteAndElsewhereNothing() throws Exception {
		open();
		paint();
		Rectangle link = (Rectangle) field("linkInterjeux");
		// A click at (10,10), outside the link rectangle, shows nothing.
		applet.mouseClicked(new MouseEvent(applet, MouseEvent.MOUSE_CLICKED, 0, 0, 10, 10, 1, false));
		assertTrue(shownDocuments.isEmpty());

		applet.mouseClicked(new MouseEvent(applet, MouseEvent.MOUSE_CLICKED, 0, 0,
				(int) link.getCenterX(), (int) link.getCenterY(), 1, false));
		// The link sends the URL-encoded document base as the url parameter and opens in a new
		// window (_blank).
		assertEquals(List.of("http://www.frog-games.example/php/refout.php3?name=PondLife&url="
				+ URLEncoder.encode(documentBase.toString(), StandardCharsets.UTF_8) + " _blank"), shownDocuments);
	}

	@Test
	void destroyEndsTheTimer() throws Exception {
		open();
		applet.start();
		Thread timer = (Thread) field("timerThread");
		// close calls destroy; the join then gives the thread up to five seconds to end.
		close();
		timer.join(5000);
		assertFalse(timer.isAlive());
	}
}
