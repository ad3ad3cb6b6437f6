/*
 * Renders a text string, or a loaded picture, into an offscreen image and warps its pixels through
 * a grid of bicubic Bezier patches whose outline the user shapes by dragging points and through a
 * side menu of deformations. The outline lives in p: p[0..3] are the four sides with np points
 * each, and p[4] is the closed loop of 4(np-1) points; every editing method keeps both copies
 * equal. Each panel repaint runs paintP, which re-grabs the source pixels when mFlag or aFlag is
 * set, then calcC2. calcC2 uses calcFCP for edge control points, calcFsurf for interior grid
 * curves and calcFsurfCP for patch nets, then samples the patches into px2. In text mode a
 * background thread polls the text field and hands changes to the event thread.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public class CharPack extends JApplet implements Runnable{
	static String version = "[Ver 1.4]";
	/**
	 * appletMode stays 1 in a browser; main clears it before construction so init reads param0
	 * from the command line instead of the applet parameter. param0 0 selects the text layout with
	 * the polling thread, 1 the sample-image layout.
	 */
	static int appletMode=1, param0 = 0;			// applet 実行モード　実行する場合に変更  param0で状態指定
	/**
	 * Self reference used inside the anonymous listeners as image observer and dialog parent,
	 * where this would name the listener.
	 */
	CharPack pf = this;
	Random rand = new Random();			// 乱数生成
	Thread th;
	/**
	 * w and h are the drawing panel's size, stored by its paint override; x0 and y0 are the centre
	 * of the area left of the menu, set in paintP and used as the origin of every deformation.
	 */
	int w, h, x0, y0;
	int dx = 10, dy = 10;				// 座標オフセット
	/**
	 * img1 holds the unwarped source drawn at panel size, img2 the warped result built from px2.
	 */
	Image img1 = null, img2 = null;		// 仮画面、仮置き場画面
	/**
	 * Grabbed image size and three pixel buffers of pgw*pgh ARGB ints: px1 is the source, px2 the
	 * warped output, pxw a scratch copy that the contour pass outlines.
	 */
	int pgw, pgh, px1[], pxw[], px2[];
	/**
	 * colB is replaced in init by the button's default background so the chamfer button can be
	 * restored.
	 */
	Color colB = new Color(0xffaaff), colR0 = new Color(0xccccff), colR1 = new Color(0xccffcc),
		colR2 = new Color(0xffcccc);
	Color col1 = Color.RED;
	int colIx = 0;
	/**
	 * Pixel value treated as empty: -1 is 0xFFFFFFFF, opaque white in the default ARGB model, and
	 * such source pixels become 0, fully transparent, in the output.
	 */
	int emp = -1;
	Font font;
	String moji = "あ", fontN = "Dialog";
	int fontS = Font.PLAIN;
	int size = 50;
	Image img0 = null;
	String curDir = "../../img/";
	/**
	 * Loaded image width and height, used only for the aspect ratio of the source rectangle.
	 */
	int wi = 0, hi = 0;

	/**
	 * mFlag asks paintP to redraw the source; aFlag also refits the outline to the new source
	 * rectangle, and paintP clears both.
	 */
	int mFlag = 0, aFlag = 1;
	/**
	 * Width and height in pixels of the source rectangle centred on (x0, y0); the outline and the
	 * warp are both measured against it.
	 */
	int wc1, hc1;
	/**
	 * Last mouse position; moveP1 and moveP2 move points by the difference between their target
	 * and (xpos, ypos), so callers must set it to the old position first. xposp and yposp keep the
	 * press position.
	 */
	double xpos = 0., ypos = 0., xposp = 0., yposp = 0.;

	/**
	 * kP is the loop index of the dragged point, -1 for none, and kPc holds the two chamfer picks.
	 * Each side has np points, corners included, the loop 4(np-1), and each curve segment is
	 * sampled ndiv times; nq is the number of samples last written to q.
	 */
	int kP = -1, kPc[] = new int[2], NPMAX=20, NMAX = NPMAX*4, ndiv = 50,
		np = 6, nq = 0;
	/**
	 * lMode 0 means straight edges, 1 curved; pMode 1 moves a single point, 2 also pulls its side
	 * neighbours; cMode counts chamfer clicks 0 to 2; a nonzero contour draws only outlines.
	 */
	int lMode=1, pMode=2, cMode=0, contour=0;
	/**
	 * Grid lines per outline segment; with np 6 it is 20/5 = 4, so the source width is split into
	 * 20 grid cells.
	 */
	int gridD0 = 20, gridD = gridD0 / (np-1), gridI = 0;
	/**
	 * wrm is the width of one menu column (w/7, set in paintP), dm the menu margin and nrm the
	 * number of rows per column.
	 */
	int wrm, dm=3, nrm=10;
	/**
	 * Cumulative scale shown on the status line, and the factor applied per zoom step.
	 */
	double sfx = 1., sfy = 1., zoomU = 1.05;		// 変形率
	/**
	 * Degrees per rotation step; angRot sums them for the menu label.
	 */
	int rotU = 5, angRot = 0;
	/**
	 * p[sd][k] holds outline points, and q1, q2 the two inner Bezier control points of the segment
	 * that starts at each point, for sides 0..3 and for the loop in index 4. The scratch values
	 * p1x..q2y are shared by the curve routines.
	 */
	double p[][][] = new double[5][NMAX+1][2], q1[][][] = new double[5][NMAX+1][2], q2[][][] = new double[5][NMAX+1][2],
		p1x, p1y, p2x, p2y, p3x, p3y, q1x, q1y, q2x, q2y, eps=1e-3;
	/**
	 * Integer samples of each side's curve, and of the loop in index 4, used to draw the outline.
	 */
	int q[][][] = new int[5][NMAX*ndiv+1][2];
	// 各辺: 0=右, 1=上, 2=左, 3=下　p[4]は一周分の点
	int MM = NPMAX, NN = NPMAX, corner = 0, nd = 10;
	/**
	 * qxyz[i][j] is the grid node in column i (left to right) and row j (bottom to top); qu1, qu2
	 * are control points of the row curve leaving it towards i+1, and qv1, qv2 those of the column
	 * curve towards j+1. Only components 0 and 1 are written.
	 */
	double qxyz[][][] = new double[MM+1][NN+1][3],
	qu1[][][] = new double[MM+1][NN+1][3], qv1[][][] = new double[MM+1][NN+1][3],
	qu2[][][] = new double[MM+1][NN+1][3], qv2[][][] = new double[MM+1][NN+1][3];
	/**
	 * Sixteen control points of bicubic patch (i, j): the first digit indexes u along columns, the
	 * second v along rows; filled by calcFsurfCP.
	 */
	double q00[][][] = new double[MM][NN][3], q01[][][] = new double[MM][NN][3], q02[][][] = new double[MM][NN][3], q03[][][] = new double[MM][NN][3],
	q10[][][] = new double[MM][NN][3], q11[][][] = new double[MM][NN][3], q12[][][] = new double[MM][NN][3], q13[][][] = new double[MM][NN][3],
	q20[][][] = new double[MM][NN][3], q21[][][] = new double[MM][NN][3], q22[][][] = new double[MM][NN][3], q23[][][] = new double[MM][NN][3],
	q30[][][] = new double[MM][NN][3], q31[][][] = new double[MM][NN][3], q32[][][] = new double[MM][NN][3], q33[][][] = new double[MM][NN][3];
	JPanel pN = new JPanel();
	JLabel labM=new JLabel("文\u3000字", SwingConstants.CENTER),
			labC = new JLabel("文字色", SwingConstants.CENTER), labFn = new JLabel("ﾌｫﾝﾄ名", SwingConstants.CENTER),
			labFs = new JLabel("ﾌｫﾝﾄｽﾀｲﾙ", SwingConstants.CENTER), labS = new JLabel("サイズ(%)", SwingConstants.CENTER),
			labNph = new JLabel("分割数", SwingConstants.CENTER), labNa = new JLabel("iCharPack", SwingConstants.CENTER),
			labVe = new JLabel(version, SwingConstants.CENTER);
	JTextField tfM=new JTextField("あ");
	Object itemC[] = {"Red","Magenta","Green","Gray","Cyan","Yellow","Orange","Blue","Pink","lightGray"};
	/**
	 * Parallel to itemC; colIx indexes both.
	 */
	Color col[] = {Color.RED, Color.MAGENTA, Color.GREEN, Color.GRAY, Color.CYAN,
					Color.YELLOW, Color.ORANGE, Color.BLUE, Color.PINK, 
			new Color(0xcccccc)};
	JComboBox cbC = new JComboBox(itemC), cbFn;
	Object itemFn[];
	Object itemFs[] = {"PLAIN", "ITALIC", "BOLD", "ITALIC/BOLD"};
	/**
	 * Font style constants parallel to itemFs.
	 */
	int itemFsi[] = {Font.PLAIN, Font.ITALIC, Font.BOLD, Font.ITALIC + Font.BOLD};
	JComboBox cbFs = new JComboBox(itemFs);
	Object itemS[] = {"10", "20", "30", "40", "50", "60", "70", "80", "90"};
	JComboBox cbS = new JComboBox(itemS);
	/**
	 * cbNp index n gives np = n+2, that is n+1 segments per side.
	 */
	Object itemNp[] = {"1", "2", "3", "4", "5",
				"6", "7", "8", "9", "10",
				"11", "12", "13", "14", "15",
				"16", "17", "18", "19", "20"};
	JComboBox cbNp = new JComboBox(itemNp);
	JRadioButton rb1 = new JRadioButton("横に並べる", true),
				rb2 = new JRadioButton("文字を重ねる"),
				rbLin = new JRadioButton("直線"),
				rbCur = new JRadioButton("曲線", true),
				rbP1 = new JRadioButton("1点移動"),
				rbPn = new JRadioButton("複数点移動", true);
	JCheckBox chkCorn = new JCheckBox("丸ｺｰﾅｰ"), chkCont = new JCheckBox("輪郭のみ"),
				chkOut = new JCheckBox("ｴﾘｱ外周表示", true),
				chkIn = new JCheckBox("ｴﾘｱ内線表示", true),
				chkGridD = new JCheckBox("ｸﾞﾘｯﾄﾞ表示"),
				chkGridI = new JCheckBox("ｸﾞﾘｯﾄﾞ入力");
	JButton btnZr=new JButton("ｴﾘｱ ﾘｾｯﾄ"), btnCh = new JButton("ﾁｬﾝﾌｧｰ");
	/**
	 * imgS, fimg, inam and rbI are parallel: sample image, file name, button label and button.
	 */
	Image imgS[] = new Image[6];
	String fimg[] = {"sunflower.jpg", "crocus.gif", "guitar.jpg", "girl.jpg", "bigarch.jpg", "grid.gif"};
	String inam[] = {"ひまわり", "ｸﾛｯｶｽ", "ｷﾞﾀｰ", "少女", "広島ﾋﾞｯｸﾞｱｰﾁ", "格子"};
	JRadioButton rbI[] = new JRadioButton[6];
	JPanel pC = new JPanel();
	DecimalFormat df3 = new DecimalFormat("0.000");
	Border border1 = BorderFactory.createLineBorder(Color.GREEN, 1),
		border2 = BorderFactory.createLineBorder(Color.ORANGE, 1);

	/**
	 * Runs as a desktop application: the optional first argument sets param0, and the String
	 * constructor calls init itself because no applet container does.
	 */
	public static void main(String args[]) {
		appletMode = 0;	// アプリケーションモードに設定
		if(args.length > 0) param0 = Integer.parseInt(args[0]);
		JFrame mF = new JFrame("漢字パック　"+version);
		if(param0==1) mF = new JFrame("漢字パック（一般画像への適用）　"+version);
		mF.getContentPane().add(new CharPack("Win"));
		mF.setSize(700, 500);
		mF.setResizable(false);
		mF.setVisible(true);
		mF.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}

	public CharPack() {}

	public CharPack(String ob) {
        init();
	}

	/**
	 * Builds the control panel, the drawing panel and all listeners. The north panel is a
	 * row-major grid, so the order of the add calls fixes where each control appears; outside a
	 * browser the colour box gains an imageIN entry.
	 */
	public void init() {
		if(appletMode == 1)
			param0 = Integer.parseInt(getParameter("param0"));
		else 
			cbC.addItem("imageIN");
		itemFn = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		// setSelectedItem ignores a name that is not in the list; no listener is attached yet, so
		// fontN keeps its default either way.
		cbFn = new JComboBox(itemFn);cbFn.setSelectedItem("ＭＳ Ｐゴシック");
		Container cp = getContentPane();
		cp.setLayout( new BorderLayout() );

		ButtonGroup rs = new ButtonGroup(), rs1 = new ButtonGroup(), rs2 = new ButtonGroup();
		if(param0 == 0) {
			pN.setLayout(new GridLayout(4,7));
			pN.add(labM);      setBF2(labM);
			pN.add(labC);      setBF2(labC);
			pN.add(labFn);     setBF2(labFn);
			pN.add(labFs);     setBF2(labFs);
			pN.add(labNph);    setBF2(labNph);
			pN.add(labS);      setBF2(labS);
			pN.add(labNa);     labNa.setFont(new Font("Serif", Font.ITALIC, 15));
			pN.add(tfM);
			pN.add(cbC);
			pN.add(cbFn);
			pN.add(cbFs);
			// Selects the entry matching the current np ("5" is index 4, np 6); no item listener
			// is registered yet, so this triggers no setArea.
			pN.add(cbNp);cbNp.setSelectedItem(""+(np-1));
			pN.add(cbS);cbS.setSelectedItem(""+size);
			pN.add(labVe);     labVe.setFont(new Font("Serif", Font.ITALIC, 15));
		} else {
			pN.setLayout(new GridLayout(4,6));
			ButtonGroup rs3 = new ButtonGroup();
			for(int i=0; i<rbI.length; i++) {
				rbI[i] = new JRadioButton(inam[i]);rs3.add(rbI[i]);
			}
			for(int i=0; i<3; i++)
				pN.add(rbI[i]);
			pN.add(labNph);    setBF2(labNph);		// 3
			pN.add(labS);      setBF2(labS);		// 4
			pN.add(labNa);     labNa.setFont(new Font("Serif", Font.ITALIC, 15));		// 5
			for(int i=3; i<rbI.length; i++)
				pN.add(rbI[i]);
			pN.add(cbNp);cbNp.setSelectedItem(""+(np-1));
			pN.add(cbS);cbS.setSelectedItem(""+size);
			pN.add(labVe);     labVe.setFont(new Font("Serif", Font.ITALIC, 15));
		}
		if(param0 == 0) {
			pN.add(rb1);rs.add(rb1);rb1.setBackground(colR0);
		}
		pN.add(rbLin);rs1.add(rbLin);rbLin.setBackground(colR1);
		pN.add(chkCorn);chkCorn.setBackground(colR2);
		pN.add(chkOut);chkOut.setBackground(colR2);
		pN.add(chkGridD);chkGridD.setBackground(colR2);
		pN.add(rbP1);rs2.add(rbP1);rbP1.setBackground(colR1);
		pN.add(btnZr);
		if(param0 == 0) {
			pN.add(rb2);rs.add(rb2);rb2.setBackground(colR0);
		}
		pN.add(rbCur);rs1.add(rbCur);rbCur.setBackground(colR1);
		pN.add(chkCont);chkCont.setBackground(colR2);
		pN.add(chkIn);chkIn.setBackground(colR2);
		pN.add(chkGridI);chkGridI.setBackground(colR2);
		pN.add(rbPn);rs2.add(rbPn);rbPn.setBackground(colR1);
		pN.add(btnCh);
		cp.add("North", pN);
		// The panel's paint records its size and runs the whole warp and redraw through paintP, so
		// every repaint recomputes the image.
		pC = new JPanel() {
			public void paint(Graphics g) {
				super.paint(g);
				w = this.getWidth();
				h = this.getHeight();
				paintP(g);
			}
		};
		pC.setBackground(Color.WHITE);pC.setBorder(this.border2);
		cp.add("Center", pC);

		ActionListener acls = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object ob = e.getSource();
				// Most actions change only the outline or a mode, so the source is not redrawn;
				// the layout radio buttons change how text is drawn and set mFlag.
				mFlag = 0;
				if(ob==rb1 || ob==rb2) {
					mFlag = 1;
				} else if(ob == rbLin) {
					lMode = 0;
				} else if(ob == rbCur) {
					lMode = 1;
				} else if(ob == chkCorn) {
					if(chkCorn.isSelected()) corner = 1;
					else corner = 0;
				} else if(ob == chkCont) {
					if(chkCont.isSelected()) contour= 1;
					else contour= 0;
				} else if(ob==chkOut || ob==chkIn || ob==chkGridD) {
				} else if(ob == chkGridI) {
					if(chkGridI.isSelected()) gridI = 1;
					else gridI = 0;
				} else if(ob==rbP1) {
					pMode = 1;
				} else if(ob==rbPn) {
					pMode = 2;
				} else if(ob==btnZr) {
					setArea();
				} else if(ob==btnCh) {
					// Starts a chamfer pick, or cancels one in progress.
					if(cMode==0) cMode = 1;else cMode = 0;
				}
				if(param0 == 1) {
					// Sample pictures change the source size, so aFlag makes paintP refit the
					// outline.
					for(int i =0;i<rbI.length;i++) if(ob == rbI[i]) {
						img0 = imgS[i];aFlag = 1;
						wi = img0.getWidth(pf);hi = img0.getHeight(pf);
					}
				}
				repaint();
			}
		};
		rb1.addActionListener(acls);      rb2.addActionListener(acls);
		rbLin.addActionListener(acls);  rbCur.addActionListener(acls);
		chkCorn.addActionListener(acls);chkCont.addActionListener(acls);
		chkOut.addActionListener(acls); chkIn.addActionListener(acls);
		chkGridD.addActionListener(acls); chkGridI.addActionListener(acls);
		btnZr.addActionListener(acls); btnCh.addActionListener(acls);
		rbP1.addActionListener(acls); rbPn.addActionListener(acls);

		ItemListener itls = new ItemListener() {
			public void itemStateChanged(ItemEvent ev) {
				// A combo box reports the old item as DESELECTED and the new one as SELECTED; only
				// the latter is handled.
				if(ev.getStateChange()==ItemEvent.DESELECTED) return;
				Object ob = ev.getSource();
				mFlag = 1;
				if(ob==cbC) {
					// The imageIN entry is not a colour: after loading, the previous colour entry
					// is reselected, which re-enters this listener on the normal branch.
					if(cbC.getSelectedItem().equals("imageIN")) {
						imageIN();
						cbC.setSelectedIndex(colIx);		// カレントを再選択させる
					} else {
						colIx = cbC.getSelectedIndex();
						col1 = col[colIx];
					}
				} else if(ob==cbFn) {
					fontN = (String)cbFn.getSelectedItem();
				} else if(ob==cbFs) {
					fontS = itemFsi[cbFs.getSelectedIndex()];
				} else if(ob==cbS) {
					size = Integer.parseInt((String)cbS.getSelectedItem());
					aFlag = 1;
				} else if(ob==cbNp) {
					// Index 0 gives np 2, one segment per side; a new np needs a fresh rectangle
					// and a new grid spacing.
					np = cbNp.getSelectedIndex() + 2;
					setArea();
					gridD = gridD0/(np-1);
				}
				repaint();
			}
		};
		cbC.addItemListener(itls); cbFn.addItemListener(itls); cbFs.addItemListener(itls);
		cbS.addItemListener(itls); cbNp.addItemListener(itls);

		MouseAdapter magp = new MouseAdapter() {
			public void mouseClicked(MouseEvent evc) {
				// Clicks left of the menu count only as chamfer picks; clicks in the menu apply a
				// deformation, and the right button reverses it.
				if(evc.getX()<w-2*wrm) {
					if(cMode >0) movePc(evc);
				} else {
					setAreaDeform(evc);repaint();
				}
			}
			public void mousePressed(MouseEvent evp) {
				moveP(0, evp);
			}
			public void mouseReleased(MouseEvent evr) {
				moveP(2, evr);
			}
		};
		pC.addMouseListener(magp);

		MouseMotionAdapter magm = new MouseMotionAdapter() {
			public void mouseDragged(MouseEvent evd) {
				moveP(1, evd);
			}
			public void mouseMoved(MouseEvent evm) {
				// Only tracks the pointer for the status line and the menu tooltip; no repaint.
				xpos = evm.getX();ypos = evm.getY();
				setToolTipText();
			}
		};
		pC.addMouseMotionListener(magm);

		MouseWheelListener wli = new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent ew) {
				setAreaDeform(ew);
				repaint();
			}
		};
		pC.addMouseWheelListener(wli);

		// Text mode needs the polling thread; image mode loads the six sample pictures, from the
		// page's base in a browser and from a relative folder otherwise.
		if(param0 == 0) {
			th = new Thread(pf); th.start();
		} else {
			try {
				URL url;
				if(appletMode == 1)
					for(int i = 0; i< fimg.length; i++) {
						url = new URL(getDocumentBase(), "img/"+fimg[i]);
						imgS[i] = ImageIO.read(url);
					}
				else
					for(int i = 0; i< fimg.length; i++) {
						imgS[i] = ImageIO.read(new File("../../img/"+fimg[i]));
					}
			} catch(java.io.IOException e) {e.printStackTrace();}
			for(int i =0;i<rbI.length;i++) rbI[i].addActionListener(acls);
			// setSelected fires no action event, so the first sample and its size are set here
			// directly.
			rbI[0].setSelected(true);img0 = imgS[0];
			wi = img0.getWidth(pf);hi = img0.getHeight(pf);
		}
		setToolTipText();
		// Taken after the buttons exist so the chamfer highlight can be undone.
		colB = btnZr.getBackground();
		repaint();
	}

	public void calc() {
		calcC2();
	}

	/**
	 * Outlines the warped shape: a nonzero pxw pixel that lies on the image border or has a
	 * 4-neighbour equal to 0 (transparent) is painted in colour cix in px2. The border tests come
	 * first, so neighbour indices are only read inside the image. Returns 1 if any pixel was
	 * marked, else 0, and rebuilds img2.
	 */
	public int calcC(int cix) {
		int wiw = 0, fin = 0;
		int rgb = col[cix].getRGB();

		for(int i=0; i<pgw; i++)
			for(int j=0; j<pgh; j++) {
				int ij = j*pgw+i;
				if(pxw[ij] != wiw)
					if(i==0 || i==pgw-1 || j==0 || j==pgh-1 ||
					pxw[ij-1]==wiw || pxw[ij+1]==wiw || pxw[ij-pgw]==wiw || pxw[ij+pgw]==wiw) {
						px2[ij] = rgb; fin = 1;
					}
			}
		img2 = createImage(new MemoryImageSource(pgw, pgh, px2, 0, pgw));
		return fin;
	}

	/**
	 * Warps px1 into px2. The source rectangle is split into (np-1)×(np-1) equal cells; cell (i,
	 * j), with j counted upward from the bottom, is scanned on an nu×nv lattice, and each sample
	 * is copied to the point of patch (i, j) at the same (u, v).
	 */
	public void calcC2() {
		int pt[] = new int[2];
		imageClear();		// 2
		calcFCP();
		calcFsurfCP();
		double u, v, u0, u1, u2, u3, v0, v1, v2, v3;
		for(int i=0; i<np-1; i++) {
			for(int j=0; j<np-1; j++) {
				// Sampling density comes from the longer of each pair of opposite patch edges,
				// about two samples per pixel: an edge chord of 40 px gives nu = 81.
				double wt = vlen(q00[i][j], q30[i][j]), ht = vlen(q03[i][j], q33[i][j]),
					wt1 = vlen(q00[i][j], q03[i][j]), ht1 = vlen(q30[i][j], q33[i][j]);
				if(wt<ht) wt = ht;
				if(wt1<ht1) wt1 = ht1;
				int nu = (int)(wt*2+1), nv = (int)(wt1*2+1), px, py;
				for(int p=0; p<=nu; p++) {
					// Source column for this step; with wc1 200, np 6 and nu 81, i 1 and p 0 give
					// x0-100+200*81/405 = x0-60.
					px = x0-wc1/2+wc1*(i*nu+p)/((np-1)*nu);
					u = 1.*p/nu;
					// Cubic Bernstein weights in u; the v weights below follow the same form.
					u0 = (1.-u)*(1.-u)*(1.-u);u1 = 3.*(1.-u)*(1.-u)*u;u2 = 3.*(1.-u)*u*u;u3 = u*u*u;
					for(int r=0; r<=nv; r++) {
						// Source rows run upward from the rectangle's bottom edge, matching grid
						// row 0 on side 3.
						py = y0+hc1/2-hc1*(j*nv+r)/((np-1)*nv);
						v = 1.*r/nv;
						v0 = (1.-v)*(1.-v)*(1.-v);v1 = 3.*(1.-v)*(1.-v)*v;v2 = 3.*(1.-v)*v*v;v3 = v*v*v;
						for(int c=0; c<2; c++) {
							// Tensor-product Bezier point of the patch, rounded to the nearest
							// target pixel.
							pt[c] = (int)Math.round(u0*(q00[i][j][c]*v0+q01[i][j][c]*v1+q02[i][j][c]*v2+q03[i][j][c]*v3)+
									u1*(q10[i][j][c]*v0+q11[i][j][c]*v1+q12[i][j][c]*v2+q13[i][j][c]*v3)+
									u2*(q20[i][j][c]*v0+q21[i][j][c]*v1+q22[i][j][c]*v2+q23[i][j][c]*v3)+
									u3*(q30[i][j][c]*v0+q31[i][j][c]*v1+q32[i][j][c]*v2+q33[i][j][c]*v3));
						}
						// Samples whose source or target pixel lies outside the grabbed image are
						// skipped.
						if(pt[0]<0 || pt[0]>=pgw || pt[1]<0 || pt[1]>=pgh || px<0 || px>=pgw || py<0 || py>=pgh) 
							continue;
						// Source pixels equal to emp become 0, fully transparent; since px2 starts
						// at zero, target pixels never hit stay transparent too.
						if(px1[py*pgw+px] == emp) px2[pt[1]*pgw+pt[0]] = 0x000000;
						else px2[pt[1]*pgw+pt[0]] = px1[py*pgw+px];
					}
				}
			}
		}
		// Outline mode applies to text only: the warped pixels move to pxw, px2 is cleared, and
		// calcC draws their border in the current colour.
		if(contour != 0 && img0 == null) {
			for(int i=0; i< pgw*pgh; i++) {
				pxw[i] = px2[i];
			}
			px2 = new int[pgw*pgh];
			calcC(colIx);
		} else {
			img2 = createImage(new MemoryImageSource(pgw, pgh, px2, 0, pgw));
		}
	}

	/**
	 * Derives Bezier control points for the outline. With curved edges and rounded corners, the
	 * loop p[4] is fitted as one closed curve so tangents continue across corners, and its control
	 * points are copied back per side at loop index (np-1)*sd+k. Otherwise each side is fitted on
	 * its own, with third-points at its ends. Both ways end in calcFsurf.
	 */
	public void calcFCP() {
		if(corner !=0 && lMode != 0) {
			calcFCP(p[4], q1[4], q2[4], q[4]);
			for(int sd=0;sd<4;sd++) for(int k=0;k<np-1;k++) for(int c=0;c<2;c++) {
				q1[sd][k][c] = q1[4][(np-1)*sd+k][c];
				q2[sd][k][c] = q2[4][(np-1)*sd+k][c];
			}
		} else for(int sd=0;sd<4;sd++) calcFCP(sd);
		calcFsurf();
	}

	/**
	 * Fits one open side: the control point after p_k lies along the chord p_{k-1}→p_{k+1}, a
	 * third of |p_{k+1}-p_k| away, and the one before p_{k+1} lies along p_k→p_{k+2} likewise. For
	 * p0 (0,0), p1 (30,0), p2 (60,30), q1 of segment 1 is (30,0) + 14.14·(0.894, 0.447) = (42.65,
	 * 6.32).
	 */
	public void calcFCP(int sd) {
		for(int k=0; k<np-1; k++) {
			// Straight mode, or a single segment with no neighbours, uses the points at one and
			// two thirds of the chord.
			if(lMode == 0 || np==2) {				// 直線
				for(int c=0; c<2; c++) {
					q1[sd][k][c] = (2.*p[sd][k][c]+p[sd][k+1][c])/3;
					q2[sd][k][c] = (p[sd][k][c]+2.*p[sd][k+1][c])/3;
				}
			} else {			// 曲線
				if(k == 0) {
					for(int c=0; c<2; c++) {
						q1[sd][k][c] = (2.*p[sd][k][c]+p[sd][k+1][c])/3;
					}
				} else {
					p1x = p[sd][k-1][0];p2x = p[sd][k][0];p3x = p[sd][k+1][0];
					p1y = p[sd][k-1][1];p2y = p[sd][k][1];p3y = p[sd][k+1][1];
					double dxx = p3x-p2x, dyy = p3y-p2y,
						l0 = Math.sqrt(dxx*dxx+dyy*dyy);
					dxx = p3x-p1x;dyy = p3y-p1y;
					double lp2 = Math.sqrt(dxx*dxx+dyy*dyy);
					// Guards the division when the two neighbours coincide.
					if(Math.abs(lp2) <eps) lp2 = eps;
					double  sx = dxx/lp2, sy = dyy/lp2;
					q1[sd][k][0] = p2x+sx*l0/3;
					q1[sd][k][1] = p2y+sy*l0/3;
				}
				// The last segment has no point after its end, so its second control point is the
				// two-thirds point of the chord.
				if(k < np-2) {
					p1x = p[sd][k][0];p2x = p[sd][k+1][0];p3x = p[sd][k+2][0];
					p1y = p[sd][k][1];p2y = p[sd][k+1][1];p3y = p[sd][k+2][1];
					double dxx = p2x-p1x, dyy = p2y-p1y,
						l0 = Math.sqrt(dxx*dxx+dyy*dyy);
					dxx = p3x-p1x;dyy = p3y-p1y;
					double lp2 = Math.sqrt(dxx*dxx+dyy*dyy);
					if(Math.abs(lp2) <eps) lp2 = eps;
					double  sx = dxx/lp2, sy = dyy/lp2;
					q2[sd][k][0] = p2x-sx*l0/3;
					q2[sd][k][1] = p2y-sy*l0/3;
				} else {				// k == np-2
					for(int c=0; c<2; c++) {
						q2[sd][k][c] = (p[sd][k][c]+2.*p[sd][k+1][c])/3;
					}
				}
			}
		}	// end of k
		calcFCPdiv(sd);
	}

	/**
	 * Samples each segment of side sd at t = j/ndiv into q[sd]; only the last segment adds t = 1,
	 * so shared ends are not repeated, and np 6 with ndiv 50 yields 5*50+1 = 251 points. The (int)
	 * casts truncate.
	 */
	public void calcFCPdiv(int sd) {
		int ptc = 0;		// q点カウンタ
		for(int i=0; i<np; i++) {
			p1x = p[sd][i][0]; p1y = p[sd][i][1];
			p2x = p[sd][i+1][0]; p2y = p[sd][i+1][1];
			q1x = q1[sd][i][0]; q2x = q2[sd][i][0];q1y = q1[sd][i][1]; q2y = q2[sd][i][1];
			// Values are loaded before this test, but only np-1 segments are sampled.
			if(i == np-1) break;
			int nd1 = (i==np-2)? ndiv+1:ndiv;
			for(int j=0; j<nd1; j++) {
				double t = (double)j/ndiv;
				double  qx = p1x*(1-t)*(1-t)*(1-t)+q1x*3*(1-t)*(1-t)*t+
							q2x*3*(1-t)*t*t+p2x*t*t*t;
				double  qy = p1y*(1-t)*(1-t)*(1-t)+q1y*3*(1-t)*(1-t)*t+
							q2y*3*(1-t)*t*t+p2y*t*t*t;
				q[sd][ptc][0] = (int)qx;
				q[sd][ptc][1] = (int)qy;
				ptc++;
			}
		} // end of i, np
		nq = ptc;		// 共通の座標数
	}

	/**
	 * Closed-loop version of the fit over lim = 4(np-1) loop points, with neighbours taken
	 * cyclically. For np 6, lim is 20, and segment 19 runs from point 19 to point 0. Straight mode
	 * uses the third-points of each chord.
	 */
	public void calcFCP(double p1[][], double q1[][], double q2[][], int q[][]) {
		int lim = (np-1)*4;
		for(int k=0;k<lim;k++) {
			if(lMode == 0) {			// 直線
				for(int c=0;c<2;c++) {
					q1[k][c] = (2.*p1[k][c]+p1[(k+1)%lim][c])/3;
					q2[k][c] = (p1[k][c]+2.*p1[(k+1)%lim][c])/3;
				}
			} else {			// 曲線
				int ll1 = k-1, ll0 = k, ll2=k+1;
				if(k==0) ll1 = lim-1;
				else if(k == lim-1) ll2 = 0;
				p1x = p1[ll1][0];p2x = p1[ll0][0];p3x = p1[ll2][0];
				p1y = p1[ll1][1];p2y = p1[ll0][1];p3y = p1[ll2][1];
				double dxx = p3x-p2x, dyy = p3y-p2y, l0 = Math.sqrt(dxx*dxx+dyy*dyy);
				dxx = p3x-p1x;dyy = p3y-p1y;double lp2 = Math.sqrt(dxx*dxx+dyy*dyy);
				if(Math.abs(lp2) <eps) lp2 = eps;
				double sx = dxx/lp2, sy = dyy/lp2;
				q1[k][0] = p2x+sx*l0/3;
				q1[k][1] = p2y+sy*l0/3;
				// The second control point needs points k, k+1 and k+2, wrapped at the end of the
				// loop; segment 19 of 20 uses points 19, 0 and 1.
				ll1 = k; ll0 = k+1; ll2=k+2;
				if(k==lim-2) ll2 = 0;
				else if(k==lim-1) {ll0 = 0;ll2=1;}
				p1x = p1[ll1][0];p2x = p1[ll0][0];p3x = p1[ll2][0];
				p1y = p1[ll1][1];p2y = p1[ll0][1];p3y = p1[ll2][1];
				dxx = p2x-p1x; dyy = p2y-p1y; l0 = Math.sqrt(dxx*dxx+dyy*dyy);
				dxx = p3x-p1x;dyy = p3y-p1y;lp2 = Math.sqrt(dxx*dxx+dyy*dyy);
				if(Math.abs(lp2) <eps) lp2 = eps;
				sx = dxx/lp2; sy = dyy/lp2;
				q2[k][0] = p2x-sx*l0/3;
				q2[k][1] = p2y-sy*l0/3;
			}
		}
		calcFCPdiv(p1, q1, q2, q);
	}

	/**
	 * Samples the closed loop as calcFCPdiv does a side, with the last segment ending at t = 1 on
	 * point 0, so nq = lim*ndiv+1.
	 */
	public void calcFCPdiv(double p1[][], double q1[][], double q2[][], int q[][]) {
		int ptc=0;		// q点カウンタ
		int lim = (np-1)*4;
		for(int i=0; i<lim; i++) {
			p1x = p1[i][0]; p1y = p1[i][1];
			p2x = p1[(i+1)%lim][0]; p2y = p1[(i+1)%lim][1];
			q1x = q1[i][0]; q2x = q2[i][0];q1y = q1[i][1]; q2y = q2[i][1];
			int nd1 = (i==lim-1)? ndiv+1:ndiv;
			for(int j=0; j<nd1; j++) {
				double t = (double)j/ndiv;
				double  qx = p1x*(1-t)*(1-t)*(1-t)+q1x*3*(1-t)*(1-t)*t+
							q2x*3*(1-t)*t*t+p2x*t*t*t;
				double  qy = p1y*(1-t)*(1-t)*(1-t)+q1y*3*(1-t)*(1-t)*t+
							q2y*3*(1-t)*t*t+p2y*t*t*t;
				q[ptc][0] = (int)qx;
				q[ptc][1] = (int)qy;
				ptc++;
			}
		}	// end of i
		nq = ptc;
	}

	/**
	 * Builds the interior grid curves from the four edges. Sides are first re-oriented so that p
	 * (right) and p2 (left) run bottom to top, and p1 (top) and p3 (bottom) run left to right;
	 * reversing a side also swaps its q1 and q2. Each local array holds node points in [0] and the
	 * two control points in [1] and [2]; the local p hides the field.
	 */
	public void calcFsurf() {
		double p[][][] = new double[3][np][2], p1[][][] = new double[3][np][2],
			p2[][][] = new double[3][np][2], p3[][][] = new double[3][np][2],
			p0[][][] = new double[3][np][2], p4[][][] = new double[3][np][2];
		double cc0[] = new double[2], cc1[] = new double[2];
		for(int r=0;r<np;r++) {
			for(int c=0;c<2;c++) {
					p[0][r][c] = this.p[0][r][c];
					p1[0][r][c] = this.p[1][np-1-r][c];
					p2[0][r][c] = this.p[2][np-1-r][c];
					p3[0][r][c] = this.p[3][r][c];
				if(r<np-1) {
					p[1][r][c] = q1[0][r][c];
					p1[1][r][c] = q2[1][np-2-r][c];
					p2[1][r][c] = q2[2][np-2-r][c];
					p3[1][r][c] = q1[3][r][c];
					p[2][r][c] = q2[0][r][c];
					p1[2][r][c] = q1[1][np-2-r][c];
					p2[2][r][c] = q1[2][np-2-r][c];
					p3[2][r][c] = q2[3][r][c];
				}
			}
		}
		// Interior row r: the bottom and top curves are blended by r/(np-1), and that blend is
		// scaled and rotated about its first point so its ends land on the left and right side
		// points of index r. With np 6, row 2 lies 0.4 of the way from bottom to top.
		for(int r=1;r<np-1;r++) {
			for(int c=0;c<2;c++) {
				cc0[c] = p2[0][r][c]; cc1[c] = p[0][r][c];
			}
			double len = Math.sqrt((cc0[0]-cc1[0])*(cc0[0]-cc1[0])+(cc0[1]-cc1[1])*(cc0[1]-cc1[1]));
			double rad = Math.atan2(cc1[1]-cc0[1], cc1[0]-cc0[0]);
			double hm = 1.*r/(np-1);
			for(int t=0;t<3;t++)
				for(int r1=0;r1<np;r1++)
					for(int c=0;c<2;c++)
						p0[t][r1][c]=p3[t][r1][c]+hm*(p1[t][r1][c]-p3[t][r1][c]);
			double len0 = Math.sqrt((p0[0][0][0]-p0[0][np-1][0])*(p0[0][0][0]-p0[0][np-1][0])+
				(p0[0][0][1]-p0[0][np-1][1])*(p0[0][0][1]-p0[0][np-1][1])),
				rad0 = rad-Math.atan2(p0[0][np-1][1]-p0[0][0][1],p0[0][np-1][0]-p0[0][0][0]);
			double cs = Math.cos(rad0), sn = Math.sin(rad0), rr;
			// A blend whose ends coincide is not rescaled.
			if(len0<eps) rr = 1.; else rr = len/len0;
			for(int r1=0;r1<np;r1++) {
				for(int c=0;c<3;c++) {
					// The local x0 and y0 hide the fields here; they are offsets from the blend's
					// first point, scaled by rr and rotated by rad0 into place at cc0.
					double x0 = (p0[c][r1][0] - p0[0][0][0])*rr;
					double y0 = (p0[c][r1][1] - p0[0][0][1])*rr;
					double xx = x0*cs - y0*sn;
					double yy = x0*sn + y0*cs;
					p4[c][r1][0] = cc0[0] + xx;
					p4[c][r1][1] = cc0[1] + yy;
				}
				for(int c=0;c<2;c++) {
					qxyz[r1][r][c] = p4[0][r1][c];
					qu1[r1][r][c] = p4[1][r1][c];
					qu2[r1][r][c] = p4[2][r1][c];
				}
			}
		}
		// The bottom and top rows come straight from the edge curves.
		for(int r=0;r<np;r++) {
			for(int c=0;c<2;c++) {
				qxyz[r][0][c] = p3[0][r][c];
				qu1[r][0][c] = p3[1][r][c];
				qu2[r][0][c] = p3[2][r][c];
				qxyz[r][np-1][c] = p1[0][r][c];
				qu1[r][np-1][c] = p1[1][r][c];
				qu2[r][np-1][c] = p1[2][r][c];
			}
		}
		// Column curves: the left and right edges are blended and fitted between the bottom and
		// top points of index r in the same way. Only their control points are kept, shifted to
		// hang off the nodes the row pass already placed, so rows and columns meet at the same
		// nodes.
		for(int r=1;r<np-1;r++){
			for(int c=0;c<2;c++) {
				cc0[c] = p3[0][r][c]; cc1[c] = p1[0][r][c];
			}
			double len = Math.sqrt((cc0[0]-cc1[0])*(cc0[0]-cc1[0])+
				(cc0[1]-cc1[1])*(cc0[1]-cc1[1])),
				rad = Math.atan2(cc1[1]-cc0[1], cc1[0]-cc0[0]);
			double hm = 1.*r/(np-1);
			for(int t=0;t<3;t++)
				for(int rr=0;rr<np;rr++)
					for(int c=0;c<2;c++)
						p0[t][rr][c]=p2[t][rr][c]+hm*(p[t][rr][c]-p2[t][rr][c]);
			double len0 = Math.sqrt((p0[0][0][0]-p0[0][np-1][0])*(p0[0][0][0]-p0[0][np-1][0])+
				(p0[0][0][1]-p0[0][np-1][1])*(p0[0][0][1]-p0[0][np-1][1])),
				rad0 = rad-Math.atan2(p0[0][np-1][1]-p0[0][0][1],p0[0][np-1][0]-p0[0][0][0]);
			double cs = Math.cos(rad0), sn = Math.sin(rad0), rr;
			if(len0<eps) rr = 1.; else rr = len/len0;
			for(int r1=0;r1<np;r1++) {
				for(int c=0;c<3;c++) {
					double x0 = (p0[c][r1][0] - p0[0][0][0])*rr;
					double y0 = (p0[c][r1][1] - p0[0][0][1])*rr;
					double xx = x0*cs - y0*sn;
					double yy = x0*sn + y0*cs;
					p4[c][r1][0] = cc0[0] + xx;
					p4[c][r1][1] = cc0[1] + yy;
				}
				for(int c=0;c<2;c++) {
					qv1[r][r1][c] = p4[1][r1][c] + qxyz[r][r1][c] - p4[0][r1][c];
					qv2[r][r1][c] = p4[2][r1][c] + qxyz[r][r1][c] - p4[0][r1][c];
				}
			}
		}
		// The left and right columns take the side control points directly.
		for(int r=0;r<np;r++){
			for(int c=0;c<2;c++) {
					qv1[0][r][c] = p2[1][r][c];
					qv2[0][r][c] = p2[2][r][c];
					qv1[np-1][r][c] = p[1][r][c];
					qv2[np-1][r][c] = p[2][r][c];
			}
		}
	}

	/**
	 * Assembles each patch's 4×4 net: corners from qxyz, edge controls from the row and column
	 * curves, and each inner point by the parallelogram rule, for instance q11 = q10 + (q01 -
	 * q00); with q00 (0,0), q10 (10,0) and q01 (0,10) that gives (10,10).
	 */
	public void calcFsurfCP() {
		for(int i=0; i<np-1; i++) {
			for(int j=0; j<np-1; j++) {
				for(int c=0;c<2;c++) {
					q00[i][j][c] = qxyz[i][j][c];q01[i][j][c] = qv1[i][j][c];q02[i][j][c] = qv2[i][j][c];q03[i][j][c] = qxyz[i][j+1][c];
					q10[i][j][c] = qu1[i][j][c];
					q11[i][j][c] = qu1[i][j][c]+(q01[i][j][c]-q00[i][j][c]);
					q12[i][j][c] = qu1[i][j+1][c]-(q03[i][j][c]-q02[i][j][c]);
					q13[i][j][c] = qu1[i][j+1][c];
					q30[i][j][c] = qxyz[i+1][j][c];q31[i][j][c] = qv1[i+1][j][c];q32[i][j][c] = qv2[i+1][j][c];
					q33[i][j][c] = qxyz[i+1][j+1][c];
					q20[i][j][c] = qu2[i][j][c];
					q21[i][j][c] = qu2[i][j][c]+(q31[i][j][c]-q30[i][j][c]);
					q22[i][j][c] = qu2[i][j+1][c]-(q33[i][j][c]-q32[i][j][c]);
					q23[i][j][c] = qu2[i][j+1][c];
				}
			}
		}
	}

	/**
	 * Beeps and shows the message chosen by ix (0, 1 or 9); any other ix shows an empty message.
	 */
	public void errMes(int ix){
		String message = "";
		if(ix==0) message= "ﾁｬﾝﾌｧｰ指示の2点が同一点！";
		if(ix==1) message= "ﾁｬﾝﾌｧｰ指示の2点が隣接辺上にない！";
		if(ix==9) message= "exception occured in run()";
		Toolkit.getDefaultToolkit().beep();
		JOptionPane.showMessageDialog(pf, message, "message", JOptionPane.PLAIN_MESSAGE);
	}

	/**
	 * Must precede the warp, since calcC2 writes only the target pixels it hits; a new int array
	 * starts at zero, which is transparent.
	 */
	public void imageClear() {
		img2 = null ;
		px2 = new int[pgw*pgh];
	}

	/**
	 * Loads a picture chosen from curDir and remembers its folder. ImageIO.read gives null for an
	 * unreadable format, which is turned into an exception here, leaving img0 null so the text is
	 * drawn instead. aFlag is set after any approved choice, so the outline refits.
	 */
	public void imageIN() {
		JFileChooser fd = new JFileChooser(curDir);
		int stVal = fd.showOpenDialog(this);
		File fn = fd.getSelectedFile();
		if(stVal == JFileChooser.APPROVE_OPTION && fn != null) {
			curDir = fn.getParent();
			try {
				img0 = null;
				img0 = ImageIO.read(fn);
				if(img0 == null) throw new IOException("not an image: "+fn.getName());		// 読めない形式
				wi = img0.getWidth(this);hi = img0.getHeight(this);
				System.out.println("image file: "+fn.getName());
				System.out.println("wi = "+wi+"  hi = "+hi);
			} catch(java.io.IOException e) {e.printStackTrace();}
			aFlag = 1;
		}
	}

	/**
	 * Handles dragging of outline points: md 0 is press, 1 drag, 2 release. Nothing happens in
	 * chamfer mode or over the menu.
	 */
	public void moveP(int md, MouseEvent ev) {
		int px = ev.getX(), py = ev.getY();
		double dpx = px, dpy = py;
		if(cMode>0) return;
		if(px>w-2*wrm) return;
		if(md==0) {
			kP = -1;
			double hp = Double.MAX_VALUE;
			int mk=0;
			// Picks the loop point nearest the press by squared distance; on ties the lower index
			// wins.
			for(int k=0;k<4*(np-1);k++) {
				double h1 = (dpx-p[4][k][0])*(dpx-p[4][k][0])+(dpy-p[4][k][1])*(dpy-p[4][k][1]);
				if(h1<hp) {
					hp = h1;mk = k;
				}
			}
			kP = mk;
			xposp = px;yposp = py;
		} else if(md >= 1) {
			if(kP<0) return;
			if(md==2) {
				// A release at the press position is a plain click and moves nothing.
				if(px == xposp && py==yposp){
					kP = -1;					// 点は動かさない
					return;
				}
				if(!chkGridI.isSelected()) {
					kP = -1;
					repaint();
					return;
				}
				// Grid snapping: with wc1 200 and gridN 20, cells are 10 px wide, so a release at
				// x0+27 rounds to cell 3 and lands at x0+30. With cells under 2 px the method
				// returns before snapping, leaving the point where the last drag put it.
				int gridN = gridD*(np-1);
				if(wc1/gridN < 2) return;
				if(hc1/gridN < 2) return;
				int gridIx = (int)Math.round((dpx - x0) * gridN/wc1),
					gridIy = (int)Math.round((dpy - y0) * gridN/hc1);
				px = x0 + wc1*gridIx/gridN;py = y0 + hc1*gridIy/gridN;
			}
			moveP1(kP, px, py);
			// Multi-point mode pulls the other points of the same side. A corner is point 0 of
			// side sd and the last point of the previous side, so both sides are pulled towards
			// their shared end.
			if(pMode == 2) {
				int sd = kP/(np-1),	 k = kP%(np-1);
				if(k==0) {		// 境界点は初めだけにする。重複を避けるため。
					moveP2(0, sd, px, py);moveP2(np-1,(sd+3)%4, px, py);			// 初め
				} else moveP2(k, sd, px, py);				// 左の点
			}
			if(md == 2) kP = -1;
		}
		// Stores the applied position, which the next drag uses as its starting point.
		xpos=px;ypos=py;
		repaint();
	}

	/**
	 * Moves loop point kP and its side copy by (px - xpos, py - ypos); a corner also moves the
	 * last point of the previous side, so p[0..3] stay equal to the loop.
	 */
	public void moveP1(int kP, double px, double py) {
		p[4][kP][0] += px - xpos;p[4][kP][1] += py - ypos;
		int sd = kP/(np-1),	 k = kP%(np-1);
		p[sd][k][0] += px - xpos;p[sd][k][1] += py - ypos;
		if(k==0) {		// 境界点
			p[(sd+3)%4][np-1][0] += px - xpos;p[(sd+3)%4][np-1][1] += py - ypos;			// 初め
		}
	}

	/**
	 * Pulls the interior points of side sd after a point at position ka moved by (px - xpos, py -
	 * ypos), with a weight falling quadratically to zero at the corners: before ka, point k gets
	 * (k/ka)², after it ((np-1-k)/(np-1-ka))². For np 6 and ka 3, points 1, 2 and 4 move by 1/9,
	 * 4/9 and 1/4 of the delta. ka may be fractional, such as 2.5, and point ka itself is not
	 * moved.
	 */
	public void moveP2(double ka, int sd, double px, double py) {
		int kai = (int)ka;
		if(kai > 0) {						// 初め側
			for(int k=1;k<ka;k++) {
				double hm = k*k/ka/ka;
				p[4][sd*(np-1)+k][0] +=  (px-xpos)*hm;
				p[4][sd*(np-1)+k][1] +=  (py-ypos)*hm;
				p[sd][k][0] += (px-xpos)*hm;
				p[sd][k][1] += (py-ypos)*hm;
			}
		}
		if(kai < np-1) {				// 終わり側
			for(int k=kai+1;k<np-1;k++) {
				double hm = (np-1-k)*(np-1-k)/(np-1-ka)/(np-1-ka);
				p[4][sd*(np-1)+k][0] +=  (px-xpos)*hm;
				p[4][sd*(np-1)+k][1] +=  (py-ypos)*hm;
				p[sd][k][0] += (px-xpos)*hm;
				p[sd][k][1] += (py-ypos)*hm;
			}
		}
	}

	/**
	 * Chamfer: the first click records the nearest loop point, the second another point on an
	 * adjacent side, and the loop points between them are laid on the straight line joining the
	 * two. Picking the same point twice, or two sides whose numbers differ by an even amount,
	 * shows an error and leaves cMode at 2, so the next click replaces the second pick.
	 */
	public void movePc(MouseEvent ev) {
		int px = ev.getX(), py = ev.getY();
		double hp = Double.MAX_VALUE;
		int mk=0;
		for(int k=0;k<4*(np-1);k++) {
			double h1 = (px-p[4][k][0])*(px-p[4][k][0])+(py-p[4][k][1])*(py-p[4][k][1]);
			if(h1<hp) {
				hp = h1;mk = k;
			}
		}
		kPc[cMode-1] = mk;
		if(cMode==2) {
			if(kPc[0]==kPc[1]) {
				errMes(0);return;
			}
			int sd1 = kPc[0]/(np-1), sd2 = kPc[1]/(np-1);
			if(Math.abs(sd1-sd2)%2 == 0) {
				errMes(1);return;
			}
			int kc1 = kPc[0], kc2 = kPc[1];
							// 小さい順に並べる
			if(kPc[0]>kPc[1]) {
				kc1 = kPc[1];kc2 = kPc[0];
			}
			if(Math.abs(sd1-sd2)==1){
				for(int k=kc1+1;k<kc2;k++) {
					double hm = 1.*(k-kc1)/(kc2-kc1);
					for(int c=0;c<2;c++)
						p[4][k][c] = p[4][kc1][c]+hm*(p[4][kc2][c]-p[4][kc1][c]);
				}				// 隣ならば間に直線
			} else {
				// Sides 0 and 3 are also adjacent but differ by 3, so the run wraps past index 0.
				// For np 6, picks 2 and 17 place points 18, 19, 0 and 1 at fifths of the way from
				// 17 to 2.
				for(int k=kc2+1;k<4*(np-1)+kc1;k++) {
					double hm = 1.*(k-kc2)/(4*(np-1)+kc1-kc2);
					for(int c=0;c<2;c++)
						p[4][k%(4*(np-1))][c] = p[4][kc2][c]+hm*(p[4][kc1][c]-p[4][kc2][c]);
				}
			}
			// Copies the loop back into the sides; the loop has no index 4(np-1), so the last
			// point of side 3 is then set to loop point 0.
			for(int sd=0;sd<4;sd++) for(int k=0;k<np;k++) for(int c=0;c<2;c++)
				p[sd][k][c] = p[4][sd*(np-1)+k][c];
			for(int c=0;c<2;c++)
				p[3][np-1][c] = p[4][0][c];
		}
		// Advances from 1 to 2 to 0, ending the chamfer after a successful second pick.
		cMode=(cMode+1)%3;
		repaint();
	}

	public void paint(Graphics g) {
		super.paint(g);
	}

	/**
	 * Reserves the right 2·wrm pixels for the menu. When a flag asks, it redraws the source into
	 * img1 and grabs it into px1; then it warps and draws the outline, the result and the menu.
	 * Text height is ft = h·size/100; the font is measured at ft and rebuilt at ft·ft/fh, so its
	 * ascent plus descent becomes about ft. For example, h 400, size 50 and fh 230 give ft 200 and
	 * font size 173.
	 */
	public void paintP(Graphics g) {
		wrm = w/7;x0 = (w-2*wrm)/2; y0 = h/2;
		Font fst = g.getFont();
		if(mFlag == 1 || aFlag == 1) {
			int ft = h*size/100, cx1, cy1;
			if(img0 == null) {
				font = new Font(fontN, fontS, ft);
				FontMetrics fm = getFontMetrics(font);
				int fh = fm.getAscent()+fm.getDescent(),
					fw = fm.stringWidth(moji);
				// When characters are stacked, the rectangle is one character wide.
				if(rb2.isSelected() && moji.length()>0) fw /= moji.length();
				font = new Font(fontN, fontS, ft*ft/fh);
				wc1 = ft*fw/fh;			// 高さ同一:  サイズは文字高さベース
				hc1 = ft;
				cx1 = x0-wc1/2; cy1 = y0+hc1/2-fm.getDescent();
			} else {
				wc1 = ft;
				// Pictures keep their aspect ratio at height ft.
				if(hi != 0) wc1 = wc1*wi/hi;
				hc1 = ft;
				cx1 = x0-wc1/2; cy1 = y0-hc1/2;
			}
			if(aFlag==1) {
				setArea();
				aFlag = 0;
			}
			mFlag = 0;
			paintPAandG(g);
			img1 = pC.createImage(w, h);
			Graphics2D g2D = (Graphics2D)img1.getGraphics();
			if(img0 == null) {
				g2D.setColor(col1); g2D.setFont(font);
				// Side-by-side mode draws the string once; otherwise every character is drawn at
				// the same origin.
				if(rb1.isSelected()) g2D.drawString(moji, cx1, cy1);
				else
					for(int m=0;m<moji.length();m++)
						g2D.drawString(moji.substring(m, m+1), cx1, cy1);
			} else {
				g2D.drawImage(img0, cx1, cy1, wc1, hc1, this);
			}
			// forceRGB yields an int array in the default ARGB model, which the warp copies pixel
			// by pixel.
			PixelGrabber pg = new PixelGrabber(img1,0,0,img1.getWidth(this),img1.getHeight(this),true);
			try {pg.grabPixels();} catch(InterruptedException e){}
			px1 = (int[])pg.getPixels();
			pgw = pg.getWidth(); pgh = pg.getHeight();
			pxw = new int[pgw*pgh];
		}
		// The warp runs on every paint, even when only the outline moved.
		calc();		// img2 変換
		g.setFont(fst);
		paintPAandG(g);
		g.drawImage(img2,0,0,pgw,pgh,this);
		paintPMenu(g);
	}

	/**
	 * Recomputes control points from the current outline, then draws the optional grid, outline
	 * and interior lines, the status line and the chamfer button's highlight.
	 */
	public void paintPAandG(Graphics g) {			// calcFCPあり
		calcFCP();
		if(chkGridD.isSelected()) paintPGrid(g);
		if(chkOut.isSelected()) paintPArea1(g);
		if(chkIn.isSelected()) paintPArea2(g);
		g.drawString("("+(int)xpos+", "+(int)ypos+")"+"  sf = ("+df3.format(sfx)+", "+df3.format(sfy)+")", 10, h-5);
		if(cMode>0) {
			btnCh.setBackground(Color.ORANGE);
			g.drawString("チャンファー点指示　"+cMode, w/3, h-5);
		} else btnCh.setBackground(colB);
	}

	/**
	 * Marks each side's points; after a side's loop, the side number and a magenta box go on its
	 * last point, its end corner. The sampled outline comes from the sides, or from the loop when
	 * rounded corners were fitted on curves.
	 */
	public void paintPArea1(Graphics g) {
		int pxi = 0, pyi = 0;
		for(int sd=0;sd<4;sd++) {
			for(int i=0;i<np;i++) {
				pxi = (int)p[sd][i][0];pyi = (int)p[sd][i][1];
				g.setColor(Color.black);
				g.drawRect(pxi-1, pyi-1, 2, 2);
			}
			g.drawString(""+(sd+1), pxi+2, pyi-2);			// 辺番号
			g.setColor(Color.magenta);
			g.drawRect(pxi-2, pyi-2, 4, 4);					// 角点
		}
		g.setColor(Color.blue);
		int lim0 = 0, lim1= 4;
		if(lMode == 1 && corner == 1) {			// 曲線＆丸ｺｰﾅｰ選択時
			lim0 = 4; lim1 = 5;
		}
		for(int sd=lim0; sd<lim1; sd++)			// 外周線
			for(int i=0; i<nq-1; i++) 
				g.drawLine(q[sd][i][0], q[sd][i][1], q[sd][i+1][0], q[sd][i+1][1]);
		// Highlights the point being dragged and, while a chamfer waits for its second click, the
		// first pick.
		if(kP>=0) {
			g.setColor(Color.ORANGE);
			g.fillRect((int)p[4][kP][0]-3, (int)p[4][kP][1]-3, 6, 6);
		}
		if(cMode==2) {
			g.setColor(Color.GREEN);
			g.fillRect((int)p[4][kPc[0]][0]-3, (int)p[4][kPc[0]][1]-3, 6, 6);
		}
	}

	/**
	 * Draws the interior grid lines as polylines of nd steps per segment: first columns 1..np-2
	 * through qxyz[i][*] with qv controls, then rows through qxyz[*][i] with qu controls. Only the
	 * last segment adds t = 1, and no line is drawn to the first point of a curve (j + k == 0).
	 */
	public void paintPArea2(Graphics g) {
		int q[] = new int[2], q1[] = new int[2];
		g.setColor(Color.gray);
		for(int i=1;i<np-1;i++)
			for(int j=0;j<np-1;j++) {
				int nd = this.nd;
				if(j ==np-2) nd++;
				for(int k=0;k<nd;k++){
					double t = k*1./this.nd;
					for(int c=0;c<2;c++) {
						q1[c] = (int)((1-t)*(1-t)*(1-t)*qxyz[i][j][c]+3*(1-t)*(1-t)*t*qv1[i][j][c]
							+3*(1-t)*t*t*qv2[i][j][c]+t*t*t*qxyz[i][j+1][c]);
					}
					if(j+k>0) g.drawLine(q[0],q[1],q1[0],q1[1]);
					for(int c=0;c<2;c++) q[c] = q1[c];
				}
			}
		for(int i=1;i<np-1;i++)
			for(int j=0;j<np-1;j++) {
				int nd = this.nd;
				if(j ==np-2) nd++;
				for(int k=0;k<nd;k++){
					double t = k*1./this.nd;
					for(int c=0;c<2;c++) {
						q1[c] = (int)((1-t)*(1-t)*(1-t)*qxyz[j][i][c]+3*(1-t)*(1-t)*t*qu1[j][i][c]
							+3*(1-t)*t*t*qu2[j][i][c]+t*t*t*qxyz[j+1][i][c]);
					}
					if(j+k>0) g.drawLine(q[0],q[1],q1[0],q1[1]);
					for(int c=0;c<2;c++) q[c] = q1[c];
				}
			}
	}

	/**
	 * Grid of gridN cells across the source width and height, centred on (x0, y0) and extended to
	 * cover the panel. With w 700, wc1 200 and gridN 20, that is nx = 36 lines of 10 px on each
	 * side. Cells under 2 px are not drawn.
	 */
	public void paintPGrid(Graphics g) {	// 格子縞表示
		int gridN = gridD*(np-1);
		if(wc1/gridN < 2) return;
		if(hc1/gridN < 2) return;
		int nx = gridN*w/wc1/2+1, ny = gridN*h/hc1/2+1;
		g.setColor(new Color(0xeeeeff));
		for(int i=-nx;i<=nx;i++) {
			int dx = x0 + wc1*i/gridN;
			g.drawLine(dx, 0, dx, h);
		}
		for(int i=-ny;i<=ny;i++) {
			int dy = y0 + hc1*i/gridN;
			g.drawLine(0, dy, w, dy);
		}
	}

	/**
	 * Draws the deformation menu as two columns of nrm rows, cells 0..9 on the left and 10..17 on
	 * the right, each icon at the index setAreaDeform dispatches on; the angles are arrow
	 * directions in degrees.
	 */
	public void paintPMenu(Graphics g) {						// メニュー描画
		Color col = new Color(0x666666);
		g.setColor(colB);
		g.fillRect(w-2*wrm, dm, 2*wrm-dm, h-2*dm);
		g.setColor(col);
		g.drawRect(w-2*wrm, dm, 2*wrm-dm, h-2*dm);
		g.drawLine(w-wrm, dm, w-wrm, h-2*dm);
		for(int i=0; i<=nrm;i++)
			g.drawLine(w-2*wrm, dm+(h-2*dm)*i/nrm, w-dm, dm+(h-2*dm)*i/nrm);
		paintPMenu1(g, 0, 0, "");
		paintPMenu1(g, 1, 90, "");
		paintPMenu1(g, 2, 45, "");
		paintPMenu1(g, 3, 135, "");
		paintPMenu1(g, 4, 0, "a");
		paintPMenu1(g, 4, 90, "a");
		paintPMenu1(g, 5, 0, "b");
		paintPMenu1(g, 5, 90, "b");
		paintPMenu1(g, 6, 45, "a");
		paintPMenu1(g, 6, 135, "a");
		paintPMenu1(g, 7, 45, "b");
		paintPMenu1(g, 7, 135, "b");
		paintPMenu1(g, 8, 45, "c");
		paintPMenu1(g, 8, 135, "c");
		paintPMenu1(g, 9, 0, "");
		paintPMenu1(g, 10, 90, "");
		paintPMenu1(g, 11, 0, "");
		paintPMenu1(g, 12, 0, ""+(angRot%360));
		paintPMenu1(g, 13, 0, ""+(angRot%360));
		paintPMenu1(g, 14, 0, "");
		paintPMenu1(g, 15, 0, "");
		paintPMenu1(g, 16, 0, "");
		paintPMenu1(g, 17, 0, "");
	}

	/**
	 * Draws one menu cell. Column ix/nrm and row ix%nrm place the centre; rr is two fifths of a
	 * row height, and diagonal arrows are lengthened by 1.4 to span the box. Left-column cells get
	 * a double arrow along krad with heads at 135 degrees to either side; right-column cells draw
	 * custom pictures. Screen y grows downward, hence the minus on the sines.
	 */
	public void paintPMenu1(Graphics g, int ix, int krad, String cx) {
		double rad = krad*Math.PI/180, radp = rad+Math.PI;
		double kl = Math.PI/4;
		int rr = (h-2*dm)/nrm*2/5, rr1 = rr/2, rk=rr;
		if(krad%90 != 0) rk = rr*14/10;
		int cx0 = w-(2-ix/nrm)*wrm+(2*wrm-dm)/4,
			cy0 = (int)(dm+(h-2*dm)*(ix%nrm+0.5)/nrm);
		int px1 = (int)(cx0+rk*Math.cos(rad)), py1 = (int)(cy0-rk*Math.sin(rad)),
			px2 = (int)(cx0+rk*Math.cos(radp)), py2 = (int)(cy0-rk*Math.sin(radp));
		g.setColor(Color.blue);
		g.drawString(""+ix+".",w-(2-ix/nrm)*wrm+3,cy0);
		g.drawRect(cx0-rr-1,cy0-rr-1,2*rr+2,2*rr+2);
		g.drawString(cx,cx0+rr+3,cy0+rr);
		g.setColor(Color.red);
		if(ix<nrm) {
			g.drawLine(px1, py1, px2, py2);
			double k3 = rad-(Math.PI-kl);
			g.drawLine(px1, py1, (int)(px1+rr1*Math.cos(k3)), (int)(py1-rr1*Math.sin(k3)));
			k3 = rad+(Math.PI-kl);
			g.drawLine(px1, py1, (int)(px1+rr1*Math.cos(k3)), (int)(py1-rr1*Math.sin(k3)));
			k3 = radp-(Math.PI-kl);
			g.drawLine(px2, py2, (int)(px2+rr1*Math.cos(k3)), (int)(py2-rr1*Math.sin(k3)));
			k3 = radp+(Math.PI-kl);
			g.drawLine(px2, py2, (int)(px2+rr1*Math.cos(k3)), (int)(py2-rr1*Math.sin(k3)));
			if(ix==9) {
				g.drawLine(px1-2, py1-2, px2+2, py2-2);
				g.drawLine(px1-2, py1+2, px2+2, py2+2);
			}
		} else {
			if(ix==10) {
				for(int i=-2;i<3;i++) {
					int qx = cx0+(int)Math.signum(i*1.)*rk*(i*i+1)/7;
					g.drawLine(qx,py1,qx,py2);
				}
			} else if(ix==11) {
				for(int i=0;i<3;i++) {
					int dx = Math.round(rk*(7-i*i)/7);
					g.drawOval(cx0-dx,cy0-dx,2*dx,2*dx);
				}
			} else if(ix==12 || ix==13) {
				for(int i=12;i<=ix;i++) {
					if(i == 12) {
						rk = rk*5/6;
						int qx = cx0, qy = cy0+rk;
						g.drawArc(cx0-rk, cy0-rk, 2*rk, 2*rk, 0, 270);
						double k3 = rad-(Math.PI-kl);
						g.drawLine(qx, qy, (int)(qx+rr1*Math.cos(k3)), (int)(qy-rr1*Math.sin(k3)));
						k3 = rad+(Math.PI-kl);
						g.drawLine(qx, qy, (int)(qx+rr1*Math.cos(k3)), (int)(qy-rr1*Math.sin(k3)));
					} else {
						rk -= 3;
						g.drawArc(cx0-rk, cy0-rk, 2*rk, rk,0,180);
						rk -= 3;
						g.drawArc(cx0, cy0-rk, rk, rk,0,90);
					}
				}
			} else if(ix==14) {
				g.drawLine(px1, cy0+rk, px1-rk/2, cy0-rk);
				g.drawLine(px2, cy0+rk, px2+rk/2, cy0-rk);
			} else if(ix==15) {
				g.drawLine(px1-rk/2, cy0+rk, px1, cy0-rk);
				g.drawLine(px2, cy0+rk, px2+rk/2, cy0-rk);
			} else if(ix==16) {
				int dx= rk/2;
				g.drawLine(cx0+rk, cy0-rk+dx, cx0+rk-dx, cy0-rk);
				g.drawLine(cx0-rk+dx, cy0-rk, cx0-rk, cy0-rk+dx);
				g.drawLine(cx0-rk, cy0+rk-dx, cx0-rk+dx, cy0+rk);
				g.drawLine(cx0+rk-dx, cy0+rk, cx0+rk, cy0+rk-dx);
			} else if(ix==17) {
				g.drawString("rand.",cx0-rk,cy0);
			}
		}
	}


 	// Runnableインターフェース内のメソッド
	public void run() {
		while(true) {
			try{th.sleep(100);}catch(InterruptedException e){}
			String moji1 = tfM.getText();
			if(!moji1.equals(moji) && !moji1.equals("")) {
				try{SwingUtilities.invokeAndWait(() -> {		// 描画と同じイベントスレッドで書き換える
					if(img0 != null) aFlag = 1;
					img0 = null;moji = moji1;mFlag = 1;
				});}catch(InterruptedException | InvocationTargetException e){}
				repaint();
			}
		}
	}

	/**
	 * Resets the outline to the source rectangle centred on (x0, y0) and clears scale and angle.
	 * Side 0 is the right edge bottom to top, 1 the top right to left, 2 the left top to bottom,
	 * and 3 the bottom left to right. The loop takes the first np-1 points of each side, so loop
	 * index sd·(np-1)+k is point k of side sd. With np 6 and hc1 100, the right side's y steps by
	 * 20.
	 */
	public void setArea() {
		sfx = sfy = 1.;angRot = 0;
		int o = 0;
		for(int i=0;i<np;i++) {
			p[0][i][0] = x0+wc1/2;p[0][i][1] = y0+hc1/2-hc1*i/(np-1);
			if(i<np-1) {
				p[4][o][0] = p[0][i][0];p[4][o][1] = p[0][i][1];o++;
			}
		}
		for(int i=0;i<np;i++) {
			p[1][i][0] = x0+wc1/2-wc1*i/(np-1);p[1][i][1] = y0-hc1/2;
			if(i<np-1) {
				p[4][o][0] = p[1][i][0];p[4][o][1] = p[1][i][1];o++;
			}
		}
		for(int i=0;i<np;i++) {
			p[2][i][0] = x0-wc1/2;p[2][i][1] = y0-hc1/2+hc1*i/(np-1);
			if(i<np-1) {
				p[4][o][0] = p[2][i][0];p[4][o][1] = p[2][i][1];o++;
			}
		}
		for(int i=0;i<np;i++) {
			p[3][i][0] = x0-wc1/2+wc1*i/(np-1);p[3][i][1] = y0+hc1/2;
			if(i<np-1) {
				p[4][o][0] = p[3][i][0];p[4][o][1] = p[3][i][1];o++;
			}
		}
		calcFCP();
	}

	/**
	 * A left click applies the menu item, the right button its reverse.
	 */
	public void setAreaDeform(MouseEvent ev) {			// 変形メニューのクリック処理
		int px = ev.getX(), py = ev.getY();
		int ml = 1;
		if(ev.getButton() == MouseEvent.BUTTON3) ml = -1;
		setAreaDeform(ml, px, py);
	}

	/**
	 * Wheel rotation away from the user is negative and reverses the item; outside the menu the
	 * wheel zooms both axes.
	 */
	public void setAreaDeform(MouseWheelEvent ev) {	// マウスホイール
		int px = ev.getX(), py = ev.getY();
		int ml = ev.getWheelRotation()<0? -1:1;
		if(px<w-2*wrm) {					// 変形メニュー外は全体拡縮
			setAreaZoom1(ml, 1, 1);
		} else setAreaDeform(ml, px, py);
	}

	public void setAreaDeform(int ml, int px, int py) {	// 変形メニュー共用
		// Menu cell index = row (0..nrm-1) + nrm × column (0 or 1). A click in the right column,
		// row 3, gives 13.
		int mx = nrm*(py-dm)/(h-2*dm) +nrm*((px-(w-2*wrm))/wrm);
		// Each case matches the icon paintPMenu draws at the same index; cells 18 and 19 do
		// nothing.
		switch(mx){
			case 0: setAreaZoom1(ml, 1, 0);		break;
			case 1: setAreaZoom1(ml, 0, 1);		break;
			case 2: setAreaZoom2(ml, 1, 0);		break;
			case 3: setAreaZoom2(ml, 0, 1);		break; 
			case 4: setAreaZoom3(ml, 0);		break;
			case 5: setAreaZoom3x(ml, 0);		break;
			case 6: setAreaZoom3(ml, 1);		break;
			case 7: setAreaZoom3x(ml, 1);		break;
			case 8: setAreaZoom3x(ml, 2);		break;		// 中寄せ
			case 9: setAreaRev(ml);	break;
			case 10: setAreaCyl(ml); break;
			case 11: setAreaSph(ml); break;
			case 12: setAreaRot(ml, 0); break;
			case 13: setAreaRot(ml, 1); break;
			case 14: setArea34(ml, 0); break; 
			case 15: setArea34(ml, 1); break; 
			case 16: setAreaCor(ml); break;
			case 17: setAreaRan(ml); break;
		}
	}

	/**
	 * Shears x only, by hh (a twentieth of the bottom width) times a per-point factor that agrees
	 * at shared corners. md 0 pulls the top corners inward (top right -1, top left +1, bottom 0),
	 * giving a triangle; md 1 moves the whole top to the right, giving a parallelogram. With a 200
	 * px base, each step moves a top corner by 10 px.
	 */
	public void setArea34(int ml, int md) {	// ３角形化・平行4辺形化
		double r = (np-1)/2., qh = 0;
		int o = 0;
		double hh = (p[3][np-1][0]-p[3][0][0])/20;
		for(int sd=0;sd<4;sd++) for(int i=0;i<np;i++) {
			if(sd==0) {qh = -(double)i/(np-1);if(md==1) qh = -qh;}			// md=0 とは符号逆
			if(sd==1){qh = (i-r)/r;if(md==1) qh = 1.;}
			if(sd==2) qh = (np-1.-i)/(np-1.);
			if(sd==3)	qh = 0.;
			p[sd][i][0] += ml*hh*qh;
			if(i<np-1) {
				p[4][o][0] = p[sd][i][0];
				o++;
			}
		}
	}

	/**
	 * Moves only the corners (i = 0 and np-1) toward the centre by 1/zoomU, or away when reversed:
	 * a corner 100 px out goes to 95.24 px. The loop stores each corner once, as the start of its
	 * side.
	 */
	public void setAreaCor(int ml) {		// 中心に向かう
		double sf = 1./zoomU;
		if(ml<0) sf = 1./sf;
		for(int sd=0;sd<4;sd++) {
			for(int i=0;i<np;i+=np-1) {
				double px = x0+(p[sd][i][0]-x0)*sf,
					py = y0+(p[sd][i][1]-y0)*sf;
				p[sd][i][0] = px;
				p[sd][i][1] = py;
				if(i==0) {
					p[4][sd*(np-1)][0] = p[sd][i][0];
					p[4][sd*(np-1)][1] = p[sd][i][1];
				}
			}
		}
	}

	/**
	 * Imitates wrapping on a vertical cylinder: x offsets from x0 are divided by cos(hs·qh), or
	 * multiplied when reversed, with hs = 25 degrees. The left and right sides use qh 1, so a 100
	 * px offset grows to about 110.3. Along the top and bottom, qh runs from -1 to 1, leaving the
	 * middle unchanged and matching the sides at the corners.
	 */
	public void setAreaCyl(int ml) {			// 円筒に貼り付け
		double hs = 5*rotU*Math.PI/180;
		double r = (np-1.)/2, qh = 0;
		int o = 0;
		for(int sd=0;sd<4;sd++) for(int i=0;i<np;i++) {
			if(sd%2 == 0) qh = 1;
			else qh = (i-r)/r;
			if(ml>0) p[sd][i][0] = x0+(p[sd][i][0]-x0)/Math.cos(hs * qh);
			else p[sd][i][0] = x0+(p[sd][i][0]-x0)*Math.cos(hs * qh);
			if(i<np-1) {
				p[4][o][0] = p[sd][i][0];
				o++;
			}
		}
	}

	/**
	 * Moves one random point, never the last point of a side, by up to half the shorter distance
	 * to its loop neighbours. The per-side signs push outward for ml 1: right on side 0, up on 1,
	 * left on 2, down on 3, with the other component centred. Seeding from the clock makes each
	 * click differ.
	 */
	public void setAreaRan(int ml) {			// ランダムに変形
		rand.setSeed((new Date()).getTime());
		int sd = rand.nextInt(4), p1 = rand.nextInt(np-1);
		double qu = rand.nextDouble(), qv = rand.nextDouble();
		int p0 = (sd)*(np-1) + p1, p2 = p0-1;	// 番号座標で近い2点の辺
		if(p2<0) p2 = 4*(np-1)-1;
		int p3 = p0+1;if(p3 == 4*(np-1)) p3 = 0;
		double hh = vlen(p[4][p0], p[4][p2]),
			h1 = vlen(p[4][p0], p[4][p3]);
		if(h1 < hh) hh = h1;
		switch(sd) {
		case 0: qv -= 0.5; break;
		case 1: qu -= 0.5;		qv = -qv;break;
		case 2: qu = -qu; qv -= 0.5;break;
		case 3: qu -= 0.5; break;
		}
		p[sd][p1][0] += ml*hh*qu/2;
		p[sd][p1][1] += ml*hh*qv/2;
		// A corner is also the previous side's end, which must follow.
		if(p1==0) {
			p[(sd+3)%4][np-1][0] = p[sd][p1][0];p[(sd+3)%4][np-1][1] = p[sd][p1][1];
		}
		p[4][p0][0] = p[sd][p1][0];
		p[4][p0][1] = p[sd][p1][1];
	}

	/**
	 * A left click mirrors x about x0, a right click y about y0; point order is kept, so the
	 * outline's direction of travel reverses on screen.
	 */
	public void setAreaRev(int ml) {		// 左右、上下反転
		int o=0;
		for(int sd=0;sd<4;sd++) for(int i=0;i<np;i++){
			if(ml>0)
				p[sd][i][0] = x0-(p[sd][i][0]-x0);
			else
				p[sd][i][1] = y0-(p[sd][i][1]-y0);
			if(i<np-1) {
				p[4][o][0] = p[sd][i][0];
				p[4][o][1] = p[sd][i][1];
				o++;
			}
		}
	}

	/**
	 * Rotates all points about (x0, y0) by ml·rotU degrees, counterclockwise on screen for
	 * positive angles since y grows downward. In twist mode the angle per point is hs/2 +
	 * hs/2·((i-rr)/rr)²: the full angle at corners and half at side midpoints. With np 6, point 2
	 * turns by 0.52·hs.
	 */
	public void setAreaRot(int ml, int md) {			// 回転「ねじり」md=1
		angRot += ml*rotU;
		double hs = ml*rotU*Math.PI/180,
			cs = Math.cos(hs),
			sn = Math.sin(hs),
			rr = (np-1.)/2;
		double cs0 = cs, sn0 = sn;
		int o = 0;
		for(int sd=0;sd<4;sd++) for(int i=0;i<np;i++){
			if(md==1) {
				double hs1 = hs/2 + hs*(i-rr)*(i-rr)/rr/rr/2;
				cs0 = Math.cos(hs1);
				sn0 = Math.sin(hs1);
			}
			double px = x0+(p[sd][i][0]-x0)*cs0+(p[sd][i][1]-y0)*sn0,
				py = y0-(p[sd][i][0]-x0)*sn0+(p[sd][i][1]-y0)*cs0;
			p[sd][i][0] = px;p[sd][i][1] = py;
			if(i<np-1) {p[4][o][0] = px;p[4][o][1] = py;o++;}
		}
	}

	/**
	 * Imitates a sphere: both offsets from the centre are divided by cos(hs·qq), or multiplied
	 * when reversed, where qq is 1 at corners and 1/√2 at side midpoints. With hs 25 degrees, a
	 * corner scales by 1.103 and a midpoint by about 1.05.
	 */
	public void setAreaSph(int ml) {			// 球に貼り付け
		double hs = 5*rotU*Math.PI/180;
		double r = (np-1.)/2, rr = r*Math.sqrt(2), qq=0;
		int o = 0;
		for(int sd=0;sd<4;sd++) for(int i=0;i<np;i++) {
			qq = Math.sqrt((np-1.)/2*(np-1.)/2+(i-r)*(i-r))/rr;
			if(ml>0) {
				p[sd][i][0] = x0+(p[sd][i][0]-x0)/Math.cos(hs * qq);
				p[sd][i][1] = y0+(p[sd][i][1]-y0)/Math.cos(hs * qq);
			} else {
				p[sd][i][0] = x0+(p[sd][i][0]-x0)*Math.cos(hs * qq);
				p[sd][i][1] = y0+(p[sd][i][1]-y0)*Math.cos(hs * qq);
			}
			if(i<np-1) {
				p[4][o][0] = p[sd][i][0];
				p[4][o][1] = p[sd][i][1];
				o++;
			}
		}
	}

	/**
	 * Scales every point about (x0, y0) by zoomU in the chosen axes, or by its inverse when ml is
	 * negative, and keeps sfx and sfy as the running products. Sides and loop are updated
	 * separately.
	 */
	public void setAreaZoom1(int ml, int md1, int md2) {		// 軸対称中心からのｘy拡縮 上下左右 single zoom
		double qx = 1.;
		double qy = 1.;
		if(md1!=0) qx = zoomU;
		if(md2!=0) qy = zoomU;
		if(ml<0) {qx = 1/qx;qy = 1/qy;}
		sfx *= qx;sfy *= qy;
		for(int sd=0; sd<4; sd++)
			for(int i=0; i<np; i++) {
				p[sd][i][0] = x0+(p[sd][i][0]-x0)*qx;
				p[sd][i][1] = y0+(p[sd][i][1]-y0)*qy;
			}
		for(int i=0; i<(np-1)*4; i++) {
			p[4][i][0] = x0+(p[4][i][0]-x0)*qx;
			p[4][i][1] = y0+(p[4][i][1]-y0)*qy;
		}
	}

	/**
	 * The same scaling done in a frame rotated by 45 degrees: md1 stretches along screen direction
	 * (1, -1), up and to the right, and md2 along (1, 1).
	 */
	public void setAreaZoom2(int ml, int md1, int md2) {		// 斜め中心からのｘy拡縮 上下左右 single zoom
		double qx = 1.;
		double qy = 1.;
		if(md1!=0) qx = zoomU;
		if(md2!=0) qy = zoomU;
		if(ml<0) {qx = 1/qx;qy = 1/qy;}
		sfx *= qx;sfy *= qy;
		double rr = -Math.PI/4, cs = Math.cos(rr), sn = Math.sin(rr);
		for(int sd=0; sd<4; sd++)
			for(int i=0; i<np; i++) {
				double px = ((p[sd][i][0]-x0)*cs + (p[sd][i][1]-y0)*sn)*qx,
					py = (-(p[sd][i][0]-x0)*sn + (p[sd][i][1]-y0)*cs)*qy;
				p[sd][i][0] = x0+px*cs -py*sn;
				p[sd][i][1] = y0+px*sn +py*cs;
			}
		for(int i=0; i<(np-1)*4; i++) {
			double px = ((p[4][i][0]-x0)*cs + (p[4][i][1]-y0)*sn)*qx,
				py = (-(p[4][i][0]-x0)*sn + (p[4][i][1]-y0)*cs)*qy;
			p[4][i][0] = x0+px*cs -py*sn;
			p[4][i][1] = y0+px*sn +py*cs;
		}
	}

	/**
	 * Zooms sides unevenly; with np 2 it does nothing. flg 0 scales each point about the centre by
	 * 1+(zoomU-1)·(1-4((i-r)/(np-1))²), the full factor at side midpoints and 1 at corners; with
	 * np 6, point 2 gets 1.048. flg 1 moves each point by the shift that zooming its nearer corner
	 * would give, weighted 4((i-r)/(np-1))², so corners zoom fully and midpoints stay.
	 */
	public void setAreaZoom3(int ml, int flg) {				// 四隅 上下左右 ノーマル flg=1 逆転 拡縮
		double qx = zoomU, qy = zoomU;
		if(ml<0) {qx = 1/qx;qy = 1/qy;}
		if(np == 2) return;
		sfx *= qx;sfy *= qy;
		double qx0[] = new double[4], qy0[] = new double[4];
		int o=0;
		for(int sd=0;sd<4;sd++) {
			qx0[sd] = x0+(p[sd][0][0]-x0)*qx - p[sd][0][0];
			qy0[sd] = y0+(p[sd][0][1]-y0)*qy - p[sd][0][1];
		}
		for(int sd=0; sd<4; sd++) {
			int s = sd;
			for(int i=0; i<np; i++) {			// 初め点は拡大縮小をしない
				double r = (np-1.)/2, rx = 1, ry = 1;
				if(flg ==0) {
					rx = 1+(qx-1)*(1-4*(i-r)*(i-r)/(np-1)/(np-1));
					ry = 1+(qy-1)*(1-4*(i-r)*(i-r)/(np-1)/(np-1));
					p[sd][i][0] = x0+(p[sd][i][0]-x0)*rx;
					p[sd][i][1] = y0+(p[sd][i][1]-y0)*ry;
				} else {				// 逆転移動
					rx = 4*(i-r)*(i-r)/(np-1)/(np-1);
					if(i>r) s = (sd+1)%4;
					p[sd][i][0] += rx*qx0[s];
					p[sd][i][1] += rx*qy0[s];
				}
				if(i<np-1) {p[4][o][0] = p[sd][i][0];p[4][o][1] = p[sd][i][1];o++;}
			}
		}
	}

	/**
	 * flg 0 moves each side's middle point to its zoomed place and pulls the rest with moveP2. flg
	 * 1 and 2 zoom the corners, pulling both adjoining sides; flg 1 then returns the middles to
	 * their saved places, and flg 2 unzooms everything by a smaller factor. xpos and ypos are set
	 * to each point's current place before moving, as moveP1 and moveP2 require.
	 */
	public void setAreaZoom3x(int ml, int flg) {			// 先送り flg=2 中寄せ
		double qx = zoomU, qy = zoomU;
		if(ml<0) {qx = 1/qx;qy = 1/qy;}
		if(np == 2) return;
		sfx *= qx;sfy *= qy;
		double px0[][][] = new double[4][np][2];			// 元座標のコピー
		if(flg == 0) {
			for(int sd=0;sd<4;sd++){
				double xp0 = xpos = p[sd][np/2][0], yp0 = ypos = p[sd][np/2][1];
				double px1 = x0+(xpos-x0)*qx,
					py1 = y0+(ypos-y0)*qy;
				moveP1(sd*(np-1)+np/2, px1, py1);			// 中点の値を移動: 中点と右の点と逆転点
				// An even np has two middle points around the fractional centre (np-1)/2; hh is
				// the inverse of moveP2's weight at the points beside it, 1.5625 = 1/0.64 for np
				// 6, applied to the shift of their midpoint.
				if(np%2==0) {
					xpos = p[sd][np/2-1][0];ypos = p[sd][np/2-1][1];
					double px2 = x0+(xpos-x0)*qx,
						py2 = y0+(ypos-y0)*qy;
					moveP1(sd*(np-1)+np/2-1, px2, py2);
					xpos = (xpos+xp0)/2;ypos = (ypos+yp0)/2;
					px1 = (px1+px2)/2;py1 = (py1+py2)/2;
					double hh = (np/2-0.5)*(np/2-0.5)/(np/2-1)/(np/2-1);
					px1 = xpos+(px1-xpos)*hh; py1 = ypos+(py1-ypos)*hh;
				}
				moveP2((np-1)/2., sd, px1, py1);			// 中点の値を移動: 中点と右の点と逆転点
			}
		} else {
			for(int sd=0;sd<4;sd++) for(int i=0;i<np;i++) for(int c=0;c<2;c++)
				px0[sd][i][c] = p[sd][i][c];
			for(int sd=0; sd<4; sd++) {
				xpos = p[sd][np-1][0]; ypos = p[sd][np-1][1];				// 一時置場
				double px1 = x0+(xpos-x0)*qx,
					py1 = y0+(ypos-y0)*qy;
				moveP1((sd+1)%4*(np-1), px1, py1);
				moveP2(0, (sd+1)%4, px1, py1);				// 初めの点
				moveP2((np-1), sd, px1, py1);		// 終わりの点
			}
			if(flg == 1) {
				for(int sd=0; sd<4; sd++) {
					if(np%2 == 0) {		// 円形か四角形を保つ
						double xp0 = xpos = p[sd][np/2-1][0], yp0 = ypos = p[sd][np/2-1][1];				// 一時置場
						moveP1(sd*(np-1)+np/2-1, px0[sd][np/2-1][0], px0[sd][np/2-1][1]);
						xpos = p[sd][np/2][0]; ypos = p[sd][np/2][1];				// 一時置場
						moveP1(sd*(np-1)+np/2, px0[sd][np/2][0], px0[sd][np/2][1]);
						xpos = (xpos+xp0)/2;	ypos = (ypos+yp0)/2;	// 対称点
						double cx = (px0[sd][np/2-1][0]+px0[sd][np/2][0])/2,
							cy = (px0[sd][np/2-1][1]+px0[sd][np/2][1])/2;
						double hh = (np/2-0.5)*(np/2-0.5)/(np/2-1)/(np/2-1);
						cx = xpos+(cx-xpos)*hh;cy = ypos+(cy-ypos)*hh;
						moveP2(np/2-0.5, sd, cx, cy);
					} else {
						xpos = p[sd][np/2][0]; ypos = p[sd][np/2][1];				// 一時置場
						moveP1(sd*(np-1)+np/2, px0[sd][np/2][0], px0[sd][np/2][1]);
						moveP2(np/2, sd, px0[sd][np/2][0], px0[sd][np/2][1]);
					}
				}
			} else if(flg ==2) {
				double zoomU0 = zoomU;
				// Reduced factor: with zoomU 1.05 it is 1.0125² ≈ 1.0252; zoomU is restored after
				// the call.
				zoomU = 1+(zoomU-1)/4; zoomU*=zoomU;
				setAreaZoom1(-ml, 1, 1);
				zoomU = zoomU0;
			}
		}
	}

	/**
	 * Euclidean distance between two points.
	 */
	public double vlen(double p1[], double p2[]) {
		return (Math.sqrt((p1[0]-p2[0])*(p1[0]-p2[0])+(p1[1]-p2[1])*(p1[1]-p2[1])));
	}

	public void setBF1(JLabel lb) {
		lb.setBorder(BorderFactory.createLineBorder(Color.GREEN, 1));
		lb.setForeground(Color.BLUE);
	}

	public void setBF2(JLabel lb) {
		lb.setBorder(BorderFactory.createLineBorder(Color.GREEN, 1));
	}

	public void setEnable(boolean flag) {
		tfM.setEnabled(flag);
		cbC.setEnabled(flag); cbFn.setEnabled(flag); cbFs.setEnabled(flag);
		cbS.setEnabled(flag); cbNp.setEnabled(flag);
		rb1.setEnabled(flag); rb2.setEnabled(flag);
		rbLin.setEnabled(flag); rbCur.setEnabled(flag);
		rbP1.setEnabled(flag); rbPn.setEnabled(flag);
		chkCorn.setEnabled(flag);chkCont.setEnabled(flag);
		btnZr.setEnabled(flag);
	}

	/**
	 * Shows the hovered menu cell's deformation as the panel tooltip, using the same cell formula
	 * as setAreaDeform. Before the first paint wrm is 0, and returning then avoids dividing by it;
	 * left of the menu the tooltip is set to null, which hides it.
	 */
	public void setToolTipText() {
		if(appletMode == 0) cbC.setToolTipText("imageIN で画像入力");
		if(wrm==0) return;
		int mx = nrm*((int)ypos - dm)/(h - 2*dm) +nrm*(((int)xpos-(w-2*wrm))/wrm);
		if(xpos<w-2*wrm) mx = -1;
		String tpm = null;
		switch(mx) {
			case 0: tpm = "左右拡大縮小";		break;
			case 1: tpm = "上下拡大縮小";		break;
			case 2: tpm = "右斜め拡大縮小";		break;
			case 3: tpm = "左斜め拡大縮小";		break;
			case 4: tpm = "左右上下拡大縮小 a";		break;
			case 5: tpm = "左右上下拡大縮小 b";		break;
			case 6: tpm = "左右斜め拡大縮小 a";		break;
			case 7: tpm = "左右斜め拡大縮小 b";		break;
			case 8: tpm = "左右斜め拡大縮小 c";		break;
			case 9: tpm = "左右または上下反転";		break;
			case 10: tpm = "円筒貼り付け";		break;
			case 11: tpm = "球面貼り付け";		break;
			case 12: tpm = "回転";		break;
			case 13: tpm = "回転（ねじり）";		break;
			case 14: tpm = "３角形化";		break;
			case 15: tpm = "平行4辺形化";		break;
			case 16: tpm = "４ｺｰﾅｰを中心に向かって押し込み";		break;
			case 17: tpm = "ランダムに変形";		break;
		}
		pC.setToolTipText(tpm);
	}

}
