// Stand-in for the page's applet host (a web browser's Java plug-in), which this JDK no longer has.
// It only does what a page does: new CharPack(), param0 and the document base, init(), start().
// From the project root: java -cp target/classes stubs/AppletHost.java [param0]
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.URL;

import javax.swing.JFrame;

public class AppletHost {
	@SuppressWarnings("removal")
	public static void main(String args[]) throws Exception {
		String param0 = args.length > 0 ? args[0] : "0";		// <param name="param0">
		URL base = new File("").getAbsoluteFile().toURI().toURL();		// ページのフォルダ
		CharPack ap = new CharPack();
		ap.setStub(new AppletStub() {
			public boolean isActive() {return true;}
			public URL getDocumentBase() {return base;}
			public URL getCodeBase() {return base;}
			public String getParameter(String name) {return name.equals("param0") ? param0 : null;}
			public AppletContext getAppletContext() {return null;}
			public void appletResize(int width, int height) {}
		});
		JFrame mF = new JFrame("AppletHost: CharPack");
		mF.getContentPane().add(ap);
		mF.setSize(700, 500);
		mF.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		ap.init();
		ap.start();
		mF.setVisible(true);
	}
}
