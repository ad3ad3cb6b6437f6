/*
 * Drives CharPack through the two ways it is started, main() or an applet host, and checks what
 * its panel paints and how its point arrays move. start() calls main and finds the panel in the
 * visible frame; applet() builds the panel in a JFrame with an AppletStub that answers param0 and
 * a document base. Input is sent as mouse, wheel and component events on the event dispatch
 * thread. shot() repaints pC into an offscreen image so tests can count pixels by colour. The
 * tests also read CharPack's fields directly, where p[0..3] are the four sides and p[4] is the
 * ring joining them. close() disposes every window after each test, so the next start sees only
 * its own frame.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Drives CharPack as main() or the applet host joins it; the working directory is target/classes. */
class CharPackTest {
	/**
	 * Relative to target/classes this is the img folder at the project root, whose parent serves
	 * as the applet's document base.
	 */
	static final File IMG = new File("../../img");
	/**
	 * Set by start() or applet(), and used by every helper below.
	 */
	CharPack cp;

	// ---- the program as its users start it ----

	void start(String... args) throws Exception {		// java CharPack [args]
		// param0 is static and the whole suite runs in one JVM, so a value left by an earlier test
		// would otherwise carry into this one.
		CharPack.param0 = 0;			// a fresh JVM's value
		CharPack.main(args);
		// Frame.getFrames() still lists disposed frames, so only the visible one is taken, and the
		// panel is the first child of its content pane.
		for(Frame f : Frame.getFrames()) if(f.isVisible()) cp = (CharPack)((JFrame)f).getContentPane().getComponent(0);
		// Some fields the tests read, such as q, nq and px1, are filled in while painting, so one
		// paint runs before any assertion.
		shot();
	}

	/**
	 * The java.applet API is deprecated for removal.
	 */
	@SuppressWarnings("removal")
	void applet(String param0) throws Exception {		// what a page does
		// Set before the panel is constructed so it is already in place for construction, init()
		// and start().
		CharPack.appletMode = 1;
		// The folder that holds img, so the sample image names resolve against it.
		URL base = IMG.getCanonicalFile().getParentFile().toURI().toURL();
		// The panel is built and shown on the event dispatch thread, because it is a Swing
		// component.
		edt(() -> {
			cp = new CharPack();
			cp.setStub(new AppletStub() {
				public boolean isActive() {return true;}
				public URL getDocumentBase() {return base;}
				public URL getCodeBase() {return base;}
				// Only param0 is answered; every other parameter name gets null.
				public String getParameter(String n) {return n.equals("param0") ? param0 : null;}
				public AppletContext getAppletContext() {return null;}
				public void appletResize(int w, int h) {}
			});
			JFrame f = new JFrame();
			f.getContentPane().add(cp);f.setSize(700, 500);
			// init() runs before start(), and both run before the frame is shown.
			cp.init();cp.start();f.setVisible(true);
		});
		shot();
	}

	@AfterEach
	void close() throws Exception {
		// Disposes frames from main, frames from applet() and any dialog a test left open.
		edt(() -> {for(Window f : Window.getWindows()) f.dispose();});
	}

	/**
	 * invokeAndWait blocks until the task has run, so the assertions that follow see its effects.
	 * It must not be called from the event dispatch thread itself.
	 */
	static void edt(Runnable r) throws Exception {SwingUtilities.invokeAndWait(r);}

	static void waitFor(BooleanSupplier c) throws Exception {
		// Polls up to 100 times at 50 ms, about five seconds, then asserts the condition once more
		// so a timeout fails the test.
		for(int i=0; i<100 && !c.getAsBoolean(); i++) Thread.sleep(50);
		assertTrue(c.getAsBoolean(), "timed out");
	}

	BufferedImage shot() throws Exception {		// the panel as it paints itself now
		// TYPE_INT_RGB makes getRGB return full alpha, so pixels compare exactly with values such
		// as Color.RED.getRGB().
		BufferedImage b = new BufferedImage(cp.pC.getWidth(), cp.pC.getHeight(), BufferedImage.TYPE_INT_RGB);
		// Calls paint directly rather than repaint, so the image is complete when invokeAndWait
		// returns.
		edt(() -> {Graphics g = b.getGraphics();cp.pC.paint(g);g.dispose();});
		return b;
	}

	/** Pixels near colour c, left of the deform menu and above the status line. */
	int count(BufferedImage b, Color c, int tol) {
		int n = 0;
		// Skips the right 2*wrm columns, where the two-column deform menu sits, and the bottom 20
		// rows.
		for(int x=0; x<cp.w-2*cp.wrm; x++) for(int y=0; y<cp.h-20; y++) if(near(b.getRGB(x, y), c, tol)) n++;
		return n;
	}

	static boolean near(int rgb, Color c, int tol) {
		Color a = new Color(rgb);
		// Compares each channel separately; a tol of 0 demands an exact colour.
		return Math.abs(a.getRed()-c.getRed())<=tol && Math.abs(a.getGreen()-c.getGreen())<=tol && Math.abs(a.getBlue()-c.getBlue())<=tol;
	}

	MouseEvent ev(int id, double x, double y, int button) {
		// No modifiers, a click count of 1 and no popup trigger; the coordinates are truncated to
		// whole pixels.
		return new MouseEvent(cp.pC, id, System.currentTimeMillis(), 0, (int)x, (int)y, 1, false, button);
	}

	void mouse(int id, double x, double y, int button) throws Exception {
		// dispatchEvent hands the event straight to pC's listeners, so the handler has finished
		// when invokeAndWait returns.
		edt(() -> cp.pC.dispatchEvent(ev(id, x, y, button)));
	}

	/**
	 * One press, one drag step and a release at the target, then a paint.
	 */
	void drag(double x, double y, double x2, double y2) throws Exception {
		mouse(MouseEvent.MOUSE_PRESSED, x, y, 1);
		mouse(MouseEvent.MOUSE_DRAGGED, x2, y2, 1);
		mouse(MouseEvent.MOUSE_RELEASED, x2, y2, 1);
		shot();
	}

	void wheel(int x, int y, int rot) throws Exception {
		// A unit scroll of 1 with wheel rotation rot.
		edt(() -> cp.pC.dispatchEvent(new MouseWheelEvent(cp.pC, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0, x, y, 0, false,
			MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, rot)));
	}

	int[] cell(int ix) {		// centre of deform menu cell ix
		// Column ix/nrm is 0 for x = w-2*wrm and 1 for x = w-wrm; row ix%nrm splits the height
		// between the dm margins. For example, ix = nrm+2 lands in the second column at y =
		// dm+(h-2*dm)*2.5/nrm.
		return new int[] {cp.w-(2-ix/cp.nrm)*cp.wrm+cp.wrm/2, (int)(cp.dm+(cp.h-2*cp.dm)*(ix%cp.nrm+0.5)/cp.nrm)};
	}

	void menu(int ix, int button) throws Exception {
		int c[] = cell(ix);
		mouse(MouseEvent.MOUSE_CLICKED, c[0], c[1], button);
		shot();
	}

	void clickRing(int k) throws Exception {
		// Clicks exactly on ring point k.
		mouse(MouseEvent.MOUSE_CLICKED, cp.p[4][k][0], cp.p[4][k][1], 1);
	}

	double[][] ring() {
		// The sides share their corners, so the ring holds np-1 points per side, which is 20 with
		// the default np of 6. Each point is cloned so later moves leave the snapshot unchanged.
		double r[][] = new double[4*(cp.np-1)][];
		for(int k=0; k<r.length; k++) r[k] = cp.p[4][k].clone();
		return r;
	}

	static void assertPoint(double[] want, double[] got) {
		assertArrayEquals(want, got, 1e-6);
	}

	void assertRing(double[][] want) {		// the whole outline is back where it was
		for(int k=0; k<want.length; k++) assertPoint(want[k], cp.p[4][k]);
	}

	void type(String s) throws Exception {
		edt(() -> cp.tfM.setText(s));
		// The field's text reaches moji only once CharPack has handled it, so the test waits for
		// that and then allows another 200 ms before painting.
		waitFor(() -> s.equals(cp.moji));
		Thread.sleep(200);
		shot();
	}

	/**
	 * Depth-first search that returns the first component that is a k, or null if there is none.
	 */
	static <T> T find(Container c, Class<T> k) {
		for(Component o : c.getComponents()) {
			if(k.isInstance(o)) return k.cast(o);
			if(o instanceof Container) {T t = find((Container)o, k);if(t != null) return t;}
		}
		return null;
	}

	/** Waits for a modal dialog holding a k, hands it to use on the EDT, and closes the dialog. */
	static <T> void answer(Class<T> k, java.util.function.Consumer<T> use) throws Exception {
		// A one-element array, so the lambda can store the window it finds.
		Object got[] = new Object[1];
		waitFor(() -> {
			// If several showing windows hold a k, the last one scanned wins.
			for(Window d : Window.getWindows()) if(d.isShowing() && find(d, k) != null) got[0] = d;
			return got[0] != null;
		});
		// Disposing the modal dialog releases the invokeLater task that opened it.
		edt(() -> {use.accept(find((Window)got[0], k));((Window)got[0]).dispose();});
	}

	/**
	 * Side 0 point 0 minus side 2 point 0 in x, and side 3 minus side 1 in y; this is the area
	 * size only while those corners still form a rectangle.
	 */
	double areaW() {return cp.p[0][0][0]-cp.p[2][0][0];}
	double areaH() {return cp.p[3][0][1]-cp.p[1][0][1];}

	// ---- the jobs of ../shared/JOBS.md ----

	@Test	// 1
	void characterModeStartsWithRedあInItsArea() throws Exception {
		start();
		JFrame f = (JFrame)SwingUtilities.getWindowAncestor(cp);
		assertEquals("漢字パック　[Ver 1.4]", f.getTitle());
		assertEquals(700, f.getWidth());assertEquals(500, f.getHeight());
		assertEquals("あ", cp.moji);assertEquals(6, cp.np);
		assertTrue(count(shot(), Color.RED, 0) > 500);
	}

	@Test	// 2
	void imageModeWarpsEachSampleImage() throws Exception {
		start("1");
		for(int i=0; i<6; i++) {
			int ix = i;
			edt(() -> cp.rbI[ix].doClick());
			BufferedImage b = shot(), src = ImageIO.read(new File(IMG, cp.fimg[i]));
			// The area's aspect ratio must match the picture's within 0.02.
			assertEquals(1.*src.getWidth()/src.getHeight(), areaW()/areaH(), 0.02, cp.fimg[i]);
			int x = 0;
			while(src.getRGB(x, x) == -1) x++;			// its first colour that is not background
			assertTrue(count(b, new Color(src.getRGB(x, x)), 10) > 300, cp.fimg[i]);
		}
	}

	@Test	// 3
	void appletTakesParam0AndItsDocumentBase() throws Exception {
		applet("1");
		for(int i=0; i<6; i++) assertNotNull(cp.imgS[i]);
		assertSame(cp.imgS[0], cp.img0);
		// The first sample's pixel at (5,5) serves as its colour.
		assertTrue(count(shot(), new Color(((BufferedImage)cp.imgS[0]).getRGB(5, 5)), 10) > 1000);
		applet("0");
		assertEquals(10, cp.cbC.getItemCount());		// no imageIN in a page
		assertTrue(count(shot(), Color.RED, 0) > 500);
	}

	@Test	// 4
	void typedTextReplacesTheDrawnTextButAnEmptyFieldIsIgnored() throws Exception {
		start();
		int n = redColumns();
		type("あい");
		// Within 0.4 of twice as many red columns.
		assertEquals(2., 1.*redColumns()/n, 0.4);		// two characters where there was one
		edt(() -> cp.tfM.setText(""));
		// Long enough for an empty field to have been handled, if it were handled at all.
		Thread.sleep(400);
		assertEquals("あい", cp.moji);
	}

	@Test	// 5
	void textColourIsTheChosenOne() throws Exception {
		start();
		int blue = count(shot(), Color.BLUE, 0);		// the outline is blue too
		edt(() -> cp.cbC.setSelectedItem("Blue"));
		BufferedImage b = shot();
		assertEquals(0, count(b, Color.RED, 0));
		assertTrue(count(b, Color.BLUE, 0) > blue+500);
	}

	@Test	// 5, imageIN
	void imageInWarpsTheChosenPictureAndTypedTextGetsAFreshArea() throws Exception {
		start();
		int wt = cp.wc1, ht = cp.hc1;
		// invokeLater is used because choosing imageIN opens a modal file chooser, which would
		// block invokeAndWait.
		SwingUtilities.invokeLater(() -> cp.cbC.setSelectedItem("imageIN"));
		answer(JFileChooser.class, fc -> {fc.setSelectedFile(new File(IMG, "sunflower.jpg").getAbsoluteFile());fc.approveSelection();});
		// An empty task on the event dispatch thread lets the handler that opened the chooser
		// finish before the checks run.
		edt(() -> {});
		assertEquals(0, cp.cbC.getSelectedIndex());		// back on Red
		BufferedImage b = shot();
		assertEquals(320./240, areaW()/areaH(), 0.02);
		assertTrue(count(b, new Color(255, 200, 0), 10) > 1000);
		double wp = areaW();
		type("い");
		assertNull(cp.img0);
		// Typing drops the image and returns the area to wc1×hc1, the same size it had before the
		// image was chosen.
		assertEquals(cp.wc1, areaW(), 1);assertEquals(cp.hc1, areaH(), 1);
		assertEquals(wt, cp.wc1, 2);assertEquals(ht, cp.hc1);
		assertTrue(areaW() < wp-10);
	}

	@Test	// 6
	void fontNameStyleAndSizeChangeTheDrawnText() throws Exception {
		start();
		int n = count(shot(), Color.RED, 0);
		edt(() -> cp.cbFs.setSelectedItem("BOLD"));
		int nb = count(shot(), Color.RED, 0);
		// Bold must add at least 10% more red pixels.
		assertTrue(nb > n*11/10);
		edt(() -> cp.cbS.setSelectedItem("90"));
		assertTrue(count(shot(), Color.RED, 0) > nb*2);
		// Size 90 makes the area 90% of the panel height.
		assertEquals(cp.h*90/100, areaH(), 1);
		edt(() -> cp.cbFn.setSelectedItem("Monospaced"));
		shot();
		assertEquals("Monospaced", cp.font.getName());
		assertEquals(Font.BOLD, cp.font.getStyle());
	}

	@Test	// 7
	void charactersSideBySideOrOnOneSpot() throws Exception {
		start();
		type("あい");
		int side = redColumns(), warped = redWidth(shot());
		edt(() -> cp.rb2.doClick());
		int warped2 = redWidth(shot());
		// Drawing on one spot roughly halves the unwarped width, while the warped width stays
		// about the same.
		assertEquals(.5, 1.*redColumns()/side, 0.15);
		assertEquals(1., 1.*warped2/warped, 0.15);		// one spot, still warped over the whole area
	}

	int redWidth(BufferedImage b) {
		int x1 = b.getWidth(), x2 = 0;
		// x rises in scan order, so x2 ends at the rightmost red column.
		for(int x=0; x<cp.w-2*cp.wrm; x++) for(int y=0; y<cp.h-20; y++) if(b.getRGB(x, y) == Color.RED.getRGB()) {x1 = Math.min(x1, x);x2 = x;}
		return x2-x1;
	}

	int redColumns() {			// columns of the unwarped text holding red
		int n = 0;
		// px1 is the unwarped text, pgw wide and stored row by row; the scan breaks at the first
		// red pixel in a column, so each column counts once.
		for(int x=0; x<cp.pgw; x++) for(int y=0; y<cp.pgh; y++) if(cp.px1[y*cp.pgw+x] == Color.RED.getRGB()) {n++;break;}
		return n;
	}

	@Test	// 8
	void outlineOnlyKeepsTheEdgeOfTheText() throws Exception {
		start();
		edt(() -> cp.cbC.setSelectedItem("Green"));
		BufferedImage full = shot();
		edt(() -> cp.chkCont.doClick());
		BufferedImage b = shot();
		int g = Color.GREEN.getRGB(), n = 0;
		// A green pixel with any non-green 4-neighbour is an edge, and the outline image must be
		// green at exactly those pixels.
		for(int x=1; x<cp.w-2*cp.wrm-1; x++) for(int y=1; y<cp.h-20; y++) {		// green where the text meets what is not
			boolean edge = full.getRGB(x, y) == g && (full.getRGB(x-1, y) != g || full.getRGB(x+1, y) != g ||
				full.getRGB(x, y-1) != g || full.getRGB(x, y+1) != g);
			assertEquals(edge, b.getRGB(x, y) == g, x+","+y);
			if(edge) n++;
		}
		// The edge must be a real set of pixels but less than half of the filled text.
		assertTrue(n > 50 && n < count(full, Color.GREEN, 0)/2);
	}

	@Test	// 9, with its ends 1 and 20
	void divisionsRebuildTheAreaWithThatManyPoints() throws Exception {
		start();
		double r[][] = ring();
		for(int d : new int[] {1, 20}) {
			// Division counts are offered as strings; d divisions give np = d+1.
			edt(() -> cp.cbNp.setSelectedItem(""+d));
			BufferedImage b = shot();
			assertEquals(d+1, cp.np);
			double s[][] = ring();
			assertEquals(4*d, s.length);
			for(int sd=0; sd<4; sd++) {
				// The default has 5 divisions, so side sd's corner is r[5*sd]; the %20 wraps side
				// 3's end back to r[0]. With d = 20, s[10] lies halfway between r[0] and r[5],
				// within 1 pixel.
				assertPoint(r[5*sd], s[d*sd]);			// corners stay
				for(int k=0; k<d; k++)					// evenly along each side
					for(int c=0; c<2; c++) assertEquals(r[5*sd][c]+(r[(5*sd+5)%20][c]-r[5*sd][c])*k/d, s[d*sd+k][c], 1);
			}
			assertTrue(count(b, Color.RED, 0) > 500);
		}
	}

	@Test	// 10
	void straightOrCurvedOutline() throws Exception {
		start();
		edt(() -> cp.rbP1.doClick());
		// In one-point mode, ring point 2 is dragged 80 pixels right.
		drag(cp.p[4][2][0], cp.p[4][2][1], cp.p[4][2][0]+80, cp.p[4][2][1]);
		int m = cp.ndiv+cp.ndiv/2;			// half way from side 0's point 1 to point 2
		// With curves, that mid-sample bends more than 3 pixels away from the chord's midpoint;
		// with straight lines it sits on the midpoint within 1 pixel.
		assertTrue(Math.abs(cp.q[0][m][0]-(cp.p[0][1][0]+cp.p[0][2][0])/2) > 3);
		edt(() -> cp.rbLin.doClick());
		shot();
		assertEquals((cp.p[0][1][0]+cp.p[0][2][0])/2, cp.q[0][m][0], 1);
	}

	@Test	// 11
	void outlineInnerLinesAndGridAreShownOnDemand() throws Exception {
		start();
		BufferedImage b = shot();
		Color grid = new Color(0xeeeeff);
		// By default the blue outline and the gray inner lines show and the grid colour does not;
		// all three checkboxes flip that.
		assertTrue(count(b, Color.BLUE, 0) > 100);assertTrue(count(b, Color.GRAY, 0) > 100);assertEquals(0, count(b, grid, 0));
		edt(() -> {cp.chkOut.doClick();cp.chkIn.doClick();cp.chkGridD.doClick();});
		b = shot();
		assertEquals(0, count(b, Color.BLUE, 0));assertEquals(0, count(b, Color.GRAY, 0));assertTrue(count(b, grid, 0) > 1000);
	}

	@Test	// 12
	void draggingAPointSpreadsTheMoveAlongItsSideAndThePictureFollows() throws Exception {
		start("1");
		double r[][] = ring(), x = r[2][0]+60, y = r[2][1];
		Color sun = new Color(255, 200, 0);
		assertFalse(near(shot().getRGB((int)x-20, (int)y), sun, 10));
		drag(r[2][0], r[2][1], x, y);
		// With 5 divisions, ring points 0 to 5 are side 0's points; point 3, for example, moves
		// 60*4/9, about 26.7 pixels.
		double w[] = {0, 1/4., 1, 4/9., 1/9., 0};		// moveP2's weights for point 2 of 5 divisions
		for(int k=0; k<6; k++) assertEquals(r[k][0]+60*w[k], cp.p[0][k][0], 1e-6);
		assertPoint(cp.p[0][2], cp.p[4][2]);
		// The picture's colour now reaches 20 pixels left of the moved point, where it was absent
		// before.
		assertTrue(near(shot().getRGB((int)x-20, (int)y), sun, 10));
	}

	@Test	// 13
	void deformMenuClickReverseWheelAndTooltip() throws Exception {
		start();
		double r[][] = ring();
		int n = count(shot(), Color.RED, 0);
		menu(11, 1);							// sphere
		// The sphere makes the area wider than the original r[0]-r[10] span.
		assertTrue(areaW() > r[0][0]-r[10][0]+1);
		assertTrue(count(shot(), Color.RED, 0) > n);
		// The right button applies the reverse deformation.
		menu(11, 3);
		assertRing(r);
		int c[] = cell(12);
		wheel(c[0], c[1], 1);
		// One wheel notch over cell 12 rotates by 5.
		assertEquals(5, cp.angRot);				// rotated
		wheel(10, 10, -1);
		// Away from the menu, one notch back scales both axes by 1/1.05.
		assertEquals(1/1.05, cp.sfx, 1e-9);assertEquals(1/1.05, cp.sfy, 1e-9);
		c = cell(16);
		mouse(MouseEvent.MOUSE_MOVED, c[0], c[1], 0);
		assertEquals("４ｺｰﾅｰを中心に向かって押し込み", cp.pC.getToolTipText());
		mouse(MouseEvent.MOUSE_MOVED, 10, 10, 0);
		assertNull(cp.pC.getToolTipText());
	}

	@Test	// 14
	void areaResetBringsBackThePlainRectangle() throws Exception {
		start();
		double r[][] = ring();
		// Two deformations first, so the reset has something to undo.
		menu(13, 1);menu(0, 1);
		edt(() -> cp.btnZr.doClick());
		assertRing(r);
		assertEquals(1., cp.sfx);assertEquals(0, cp.angRot);
	}

	@Test	// 15
	void chamferCutsStraightBetweenPointsOnAdjacentSides() throws Exception {
		start();
		double r[][] = ring();
		edt(() -> cp.btnCh.doClick());
		clickRing(3);clickRing(7);			// side 0 point 3, side 1 point 2
		assertEquals(0, cp.cMode);
		// Ring points 4 to 6 lie evenly on the chord from point 3 to point 7; point 5 is its
		// midpoint.
		for(int k=4; k<7; k++)
			for(int c=0; c<2; c++) assertEquals(r[3][c]+(r[7][c]-r[3][c])*(k-3)/4, cp.p[4][k][c], 1e-6);
		// Ring point 5 is a corner held both as side 0 point 5 and side 1 point 0.
		assertPoint(cp.p[4][5], cp.p[0][5]);assertPoint(cp.p[4][5], cp.p[1][0]);
		assertTrue(count(shot(), Color.RED, 0) > 500);
	}

	// ---- rules the jobs rest on ----

	@Test
	void chamferRefusesTheSamePointTwiceAndSidesThatAreNotAdjacent() throws Exception {
		start();
		double r[][] = ring();
		edt(() -> cp.btnCh.doClick());
		String said[] = new String[1];
		int bad[][] = {{2, 2}, {2, 12}};			// same point; sides 0 and 2
		String why[] = {"ﾁｬﾝﾌｧｰ指示の2点が同一点！", "ﾁｬﾝﾌｧｰ指示の2点が隣接辺上にない！"};
		clickRing(bad[0][0]);
		for(int i=0; i<2; i++) {
			int k = bad[i][1];
			// invokeLater is used because a refused click opens a modal message dialog.
			SwingUtilities.invokeLater(() -> cp.pC.dispatchEvent(ev(MouseEvent.MOUSE_CLICKED, r[k][0], r[k][1], 1)));
			answer(JOptionPane.class, op -> said[0] = (String)op.getMessage());
			edt(() -> {});
			assertEquals(why[i], said[0]);
			assertEquals(2, cp.cMode);			// waits for another second point
			assertRing(r);
		}
		// A valid second point then completes the chamfer.
		clickRing(7);
		assertEquals(0, cp.cMode);
		assertNotEquals(r[5][0], cp.p[4][5][0]);
	}

	@Test
	void chamferAcrossRingIndex0CutsSides0And3() throws Exception {
		start();
		double r[][] = ring();
		edt(() -> cp.btnCh.doClick());
		clickRing(2);clickRing(18);			// side 0 point 2, side 3 point 3
		// The chord wraps through index 0: from 18 to 2 is four steps, passing 19, 0 and 1.
		int ks[] = {19, 0, 1};
		for(int i=0; i<3; i++)
			for(int c=0; c<2; c++) assertEquals(r[18][c]+(r[2][c]-r[18][c])*(i+1)/4, cp.p[4][ks[i]][c], 1e-6);
		// Corner 0 is held both as side 0 point 0 and side 3 point 5.
		assertPoint(cp.p[4][0], cp.p[0][0]);assertPoint(cp.p[4][0], cp.p[3][5]);
		assertPoint(r[2], cp.p[4][2]);assertPoint(r[18], cp.p[4][18]);
	}

	@Test
	void onePointMoveLeavesItsNeighboursAndAClickMovesNothing() throws Exception {
		start();
		edt(() -> cp.rbP1.doClick());
		double r[][] = ring();
		drag(r[0][0], r[0][1], r[0][0]+30, r[0][1]+20);		// a corner: both sides' copies move
		assertPoint(new double[] {r[0][0]+30, r[0][1]+20}, cp.p[4][0]);
		assertPoint(cp.p[4][0], cp.p[3][5]);
		for(int k=1; k<20; k++) assertPoint(r[k], cp.p[4][k]);
		// A press and release at the same spot, with no drag, leaves the point in place and no
		// point selected (kP is -1).
		mouse(MouseEvent.MOUSE_PRESSED, r[7][0], r[7][1], 1);
		mouse(MouseEvent.MOUSE_RELEASED, r[7][0], r[7][1], 1);
		assertPoint(r[7], cp.p[4][7]);assertEquals(-1, cp.kP);
	}

	@Test
	void gridInputSnapsTheReleasedPointToTheGrid() throws Exception {
		start();
		edt(() -> cp.chkGridI.doClick());
		// Grid cells per side: gridD for each of the np-1 divisions.
		int n = cp.gridD*(cp.np-1);
		double r[][] = ring(), x = r[0][0]+(int)(cp.wc1*1.4/n), y = r[0][1]-(int)(cp.hc1*0.4/n);	// off the grid
		drag(r[0][0], r[0][1], x, y);
		// Rounds to the nearest multiple of the cell size measured from x0 and y0; the
		// assertNotEquals checks confirm that snapping had to move the point.
		double gx = cp.x0+cp.wc1*Math.round((x-cp.x0)*n/cp.wc1)/n, gy = cp.y0+cp.hc1*Math.round((y-cp.y0)*n/cp.hc1)/n;
		assertNotEquals(x, gx);assertNotEquals(y, gy);
		assertPoint(new double[] {gx, gy}, cp.p[4][0]);
		assertPoint(cp.p[4][0], cp.p[3][5]);
	}

	@Test
	void roundedCornersWithCurvesOnly() throws Exception {
		start();
		edt(() -> cp.chkCorn.doClick());
		shot();
		// Rounded corners join all 20 segments into one ring of ndiv samples each, plus a closing
		// point.
		assertEquals(20*cp.ndiv+1, cp.nq);		// one ring
		double right = cp.p[0][0][0];
		// A fifth of the way into the first segment, the curve has already left the straight right
		// side.
		assertTrue(Math.abs(cp.q[4][cp.ndiv/5][0]-right) > 1);		// leaves the straight side at the corner
		edt(() -> cp.rbLin.doClick());
		shot();
		// Straight lines give per-side curves: 5 segments of ndiv samples plus an end point.
		assertEquals(5*cp.ndiv+1, cp.nq);		// four sides
		assertEquals(right, cp.q[0][cp.ndiv/5][0], 1);
	}

	@Test
	void everyMenuCellDeformsAndItsReverseUndoes() throws Exception {
		start();
		double r[][] = ring();
		// Each of the 18 cells starts from a reset area.
		for(int ix=0; ix<18; ix++) {
			edt(() -> cp.btnZr.doClick());
			menu(ix, 1);
			boolean moved = false;
			for(int k=0; k<20; k++) moved |= Math.abs(cp.p[4][k][0]-r[k][0])+Math.abs(cp.p[4][k][1]-r[k][1]) > 1e-3;
			assertTrue(moved, "cell "+ix);
			// After any deformation, every side point still equals its ring copy.
			for(int k=0; k<20; k++) assertPoint(cp.p[k/5][k%5], cp.p[4][k]);		// sides and ring agree
			// Only cells 0–3 and 10–16 are checked for exact undo with the right button.
			if(ix<4 || ix>9 && ix<17) {			// exact inverses
				menu(ix, 3);
				assertRing(r);
			}
		}
	}
}
