/*
 * A frog-hopping applet on a 12 by 8 pond grid, where the frog crosses lily pads from the top-left
 * start pad to the bottom-right arrival pad. Key presses move the frog, and a timer thread ticks
 * the pond: it sprouts and withers pads, then checks whether the frog is on water. Both paths take
 * the applet's lock, so the grid, position, score and lives change under one monitor. The applet's
 * start and stop calls pause and resume the timer, and destroy ends it. update draws everything
 * into an off-screen buffer, then copies that buffer to the screen.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Random;
import java.util.ResourceBundle;

public class PondLife extends Applet implements KeyListener, MouseListener {

	private final String version = "v1.1";
	private final String author = "(c)2002 - Paul DURAND - All rights reserved";
	private final String copyright = "(c) www.frog-games.example";

	private Rectangle linkInterjeux;
	
	ResourceBundle bundle;
	String text;

	private Image imgBack;
	private Image imgTitle;
	private Image[] imgNenuphar;
	private Image[] imgFrog;
	private Image imgLive;
	private Image imgBuf;

	private final int MAX_LIFE = 6;

	private final int POND_WIDTH = 12;
	private final int POND_HEIGHT = 8;

	// 0 = water, 1..MAX_LIFE-1 = lily pad life, MAX_LIFE = start pad, MAX_LIFE+1 = arrival pad
	private int[][] pond = new int[POND_WIDTH][POND_HEIGHT];
	/**
	 * Level number, which also sets tick speed, sprout odds and wither odds.
	 */
	private int actLevel = 0;
	private long score = 0L;
	private long bestScore = 0L;
	/**
	 * Remaining lives; newGame sets it to MAX_LIFE-1, which is 5.
	 */
	private int life = 0;

	private Point pos = new Point(0,0);
	private Point arrival = new Point(POND_WIDTH-1,POND_HEIGHT-1);

	private boolean isSoundOn = false;
	private boolean isPlaying = false;

	/**
	 * Pixel margin of the pond grid inside the applet; each cell is 32 pixels square.
	 */
	private final int G_Pond_Offset = 32;

	private static Random rnd = new Random();

	private Thread timerThread;
	/**
	 * Volatile so the timer thread sees the stop request made from destroy without holding a lock.
	 */
	private volatile boolean noStopRequested;
	/**
	 * Guarded by pauseLock; it starts true so the timer waits until the applet's start call.
	 */
	private boolean paused;
	private final Object pauseLock = new Object();

	private void goInterjeux() {
		try {
			getAppletContext().showDocument(
				new URL("http://www.frog-games.example/php/refout.php3?name=PondLife" 
					+ "&url=" + URLEncoder.encode(getDocumentBase().toString(), "UTF-8")), "_blank" );			
		} catch (Exception e){			
		}	
	}
	
	private Rectangle drawLink(Graphics g, String s, int x, int y) {
		
		FontMetrics fm = g.getFontMetrics();
		Rectangle2D bound = fm.getStringBounds (s,g);
		Rectangle rect = bound.getBounds();
		// Moves the bounds so their top-left sits one text height above the baseline, making the
		// box cover the drawn text for click tests.
		rect.setLocation(x, y - (int)rect.getHeight()); 

		g.setColor(new Color(0x000080));
		g.drawString(s, x, y);
		int len = fm.stringWidth(s);
		// The underline is drawn one pixel above the bottom of the descent.
		y += fm.getDescent() - 1;
		g.drawLine (x, y, x + len, y);
 		
		return (rect);
	}	
	
	private void checkPosition() {
		// The arrival check comes first, because the arrival pad is never water. Going from level
		// 1 to 2 adds 2 * 500 = 1000 points.
		if (pos.equals(arrival)) {
			actLevel++;
			score += (actLevel * 500); 
			newLevel(actLevel);
		} else if (pond[pos.x][pos.y] == 0) {
			if (--life <= 0) 
				endGame();
			else 
				newLevel(actLevel);
		}
	}

	private void moveFrog(int dx, int dy) {
		// Callers check the grid bounds first, so pos always stays a valid index into pond. keyPressed
		// holds the applet's lock, as the timer's tick does, so no tick moves the frog in between.
		pos.translate(dx, dy);
		// Each hop costs 10 points, so shorter paths score higher.
		score -= 10;
		checkPosition();
		repaint();
	}

	// Water may sprout a new lily pad; ordinary pads slowly wither
	private void evolution() {
		for (int x=0; x<pond.length; x++)
			for (int y=0; y<pond[x].length; y++) {
				// Water sprouts with chance 1/(actLevel+2), for example 1 in 3 at level 1. The new
				// life is drawn from 0 to max(6, 10-level)-1 and capped at 5, and a draw of 0
				// leaves water.
				if (pond[x][y] <= 0) {
					if (rnd.nextInt(actLevel+2) == 0) { 
						pond[x][y] = rnd.nextInt(Math.max(MAX_LIFE, 10 - actLevel));
						if (pond[x][y] >= MAX_LIFE) pond[x][y] = MAX_LIFE - 1;
					}
				} else if (pond[x][y] < MAX_LIFE) { 
						// Below level 10 a pad loses one life with chance 1/(10-level); from level
						// 10 on it loses one every tick, and the test on actLevel > 9 comes first
						// so nextInt never gets a bound of zero or less.
						if ((actLevel > 9) || (rnd.nextInt(10 - actLevel) == 0)) {
							pond[x][y]--;
						}
					}
			}
	}

	private void newLevel(int level) {
		actLevel = level;

		for (int x=0; x<pond.length; x++)
			for (int y=0; y<pond[x].length; y++)
				pond[x][y] = 0;

		// Start and arrival pads are placed after the wipe so they survive it.
		pond[0][0] = MAX_LIFE;
		pond[POND_WIDTH-1][POND_HEIGHT-1] = MAX_LIFE+1;
		pos.setLocation(0,0);
	}

	private void newGame(int level) {
		isPlaying = true;
		score = 0;
		// newLevel is called last so the grid and position reset after lives and score are set.
		life = MAX_LIFE - 1;
		newLevel(level);
	}

	private void endGame() {
		if (score > bestScore) bestScore = score;
		isPlaying = false;
	}

	private void startThread() {
		paused = true;
		noStopRequested = true;
		Runnable r = new Runnable() {
			public void run() { runWork();}
		};
		timerThread = new Thread(r, "Timer");
		timerThread.start();
	}

	private void stopThread() {
		noStopRequested = false;
		timerThread.interrupt();
	}

	private void runWork() {
		try {
			while(noStopRequested) {
				waitWhilePaused();
				// Sleeping outside this block lets key events take the lock between ticks.
				synchronized (this) {
					if (isPlaying) {
						evolution();
						checkPosition();
						repaint();
					}
				}
				// The tick shortens as the level goes up: level 5 waits 1500 ms, and from level 20 on
				// it no longer waits.
				Thread.sleep(Math.max(0, 2000 - (actLevel * 100)));
			}
			
		} catch(InterruptedException ex) {
			// Restores the interrupt flag before the thread exits.
			Thread.currentThread().interrupt();
			System.out.println("interrupt and return from run");
		}
	}

	private void setPaused(boolean state) {
 		synchronized(pauseLock) {
			if (paused != state) {
				paused = state;
				// notifyAll wakes the timer blocked in waitWhilePaused when unpausing.
				pauseLock.notifyAll();
		 	}
		}
	}

	private void waitWhilePaused() throws InterruptedException {
	 	synchronized(pauseLock) {
			// The loop guards against spurious wakeups.
			while(paused) {
		    	pauseLock.wait();
		    }
		}
	}

	public String getAppletInfo() {
	    return( "Copyright (c) 2002 Paul DURAND \nhttp://www.frog-games.example");
	}


	public void init() {

		URL urlBase = this.getDocumentBase();
		String tabLocale[] = { 
			getParameter("language"), 
			getParameter("country"), 
			getParameter("variant") 
			}; 
		// Without parameters the locale falls back to French with an empty country.
		if (tabLocale[0] == null) tabLocale[0] = "fr";
		if (tabLocale[1] == null) tabLocale[1] = "";

		Locale myLocale; 
		if (tabLocale[2] == null) myLocale = new Locale(tabLocale[0], tabLocale[1]);
		else myLocale = new Locale(tabLocale[0], tabLocale[1], tabLocale[2]);
		bundle = ResourceBundle.getBundle("PondLife", myLocale);
	
		requestFocus();

		imgTitle = getImage(urlBase, "title.jpg");
		imgBack = getImage(urlBase, "back.jpg");
		// One image per cell value, 0 to MAX_LIFE+1, so a cell value indexes the array directly.
		imgNenuphar = new Image[MAX_LIFE+2];
		for (int x=0; x<imgNenuphar.length; x++)
			imgNenuphar[x] = getImage(urlBase, "nenuphar"+x+".png");
		imgFrog = new Image[1];
		for (int x=0; x<imgFrog.length; x++)
			imgFrog[x] = getImage(urlBase, "frog"+x+".png");
		imgLive = imgFrog[0].getScaledInstance(16, 16, Image.SCALE_SMOOTH);

		Rectangle rectSize = this.getBounds();
		// The back buffer is sized once to the applet bounds at init.
		imgBuf = createImage(rectSize.width, rectSize.height);

		addKeyListener(this);
		addMouseListener(this);

		startThread();
	}

	public void paint(Graphics g) {
		update(g);
	}

	public void update(Graphics g) {
		Graphics gr = imgBuf.getGraphics();

		if (gr != null) {
			gr.drawImage(imgBack, 0, 0, this);
			// The title sits right of the grid, at x = 32 + 12*32 + 32 = 448.
			gr.drawImage(imgTitle, G_Pond_Offset + (POND_WIDTH * 32) + 32, G_Pond_Offset, null);

			for (int x=0; x<pond.length; x++)
				for (int y=0; y<pond[x].length; y++)
					gr.drawImage(imgNenuphar[pond[x][y]], G_Pond_Offset + x * 32, G_Pond_Offset + y * 32, this);

			gr.drawImage(imgFrog[0], G_Pond_Offset + pos.x * 32, G_Pond_Offset + pos.y * 32, this);

			gr.setFont(new Font(null, Font.BOLD, 14)); 
			text = bundle.getString("Score.str");
			gr.drawString( text + score, 464, 100);
			text = bundle.getString("BestScore.str");
			gr.drawString( text + bestScore, 464, 120);
			text = bundle.getString("Level.str");
			gr.drawString( text + actLevel, 464, 140);
			text = bundle.getString("Lives.str");
			gr.drawString( text + life, 464, 160);
			for (int x=0; x<life; x++) gr.drawImage(imgLive, 475 + (20 * x), 165, null);

			// Shows an enlarged view of the cell under the frog, letting the player read its
			// remaining life.
			gr.drawImage(imgNenuphar[pond[pos.x][pos.y]], 507, 207, this);

			gr.setFont(new Font(null, Font.PLAIN, 12)); 
			// The link bounds are refreshed on each repaint for mouseClicked to test.
			linkInterjeux = drawLink (gr, copyright, 468, 310); 
			
			if (!isPlaying) {
				FontMetrics metrics = gr.getFontMetrics();
				gr.setColor(new Color(0xFF0000)); 
				text = bundle.getString("StartMsg.str");
				gr.drawString(text, 523 - metrics.stringWidth(text) / 2, 280);
				
			}

			gr.dispose();
		}
		// Copying the finished buffer in one step avoids flicker.
		g.drawImage(imgBuf, 0, 0, null);
	}

	public void start() {
		setPaused(false);
	}

	public void stop() {
		setPaused(true);
	}

	public void destroy( ) {
		// The timer is interrupted first so no tick paints with images that are being released.
		stopThread();
		for (int x=0; x<imgNenuphar.length; x++) {
			imgNenuphar[x].flush();
			imgNenuphar[x] = null;
		}
		imgNenuphar = null;
		for (int x=0; x<imgFrog.length; x++) {
			imgFrog[x].flush();
			imgFrog[x] = null;
		}
		imgFrog = null;
		imgTitle.flush(); imgTitle = null;
		imgBack.flush(); imgBack = null;
		imgBuf.flush(); imgBuf = null;
	}

	public void keyTyped(KeyEvent e) {
	}

	/**
	 * Synchronized on the applet, the same monitor as the timer tick.
	 */
	public synchronized void keyPressed(KeyEvent e) {

		if (isPlaying) {
			switch (e.getKeyCode()) {

				case KeyEvent.VK_UP :
				case KeyEvent.VK_I :
				case KeyEvent.VK_NUMPAD8 :
					if (pos.y <= 0) break;
					moveFrog(0,-1);
					break;

				case KeyEvent.VK_LEFT :
				case KeyEvent.VK_J :
				case KeyEvent.VK_NUMPAD4 :
					if (pos.x <= 0) break;
					moveFrog(-1,0);
					break;

				case KeyEvent.VK_DOWN :
				case KeyEvent.VK_K :
				case KeyEvent.VK_NUMPAD2 :
					if (pos.y >= POND_HEIGHT-1) break;
					moveFrog(0,1);
					break;

				case KeyEvent.VK_RIGHT :
				case KeyEvent.VK_L :
				case KeyEvent.VK_NUMPAD6 :
					if (pos.x >= POND_WIDTH-1) break;
					moveFrog(1,0);
					break;

				case KeyEvent.VK_S :
					isSoundOn = !isSoundOn;
					break; 
			}

		} else {
			switch (e.getKeyCode()) {
 				// While no game runs, only G or Space starts a new game at level 1.
 				case KeyEvent.VK_G :
 				case KeyEvent.VK_SPACE :
					newGame(1);
					break;
			}

		}
	}

	public void keyReleased(KeyEvent e) {
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseClicked(MouseEvent e) {

		if (linkInterjeux.contains(e.getPoint()))
			goInterjeux();
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

}
