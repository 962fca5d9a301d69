/*
 * Tests the sketch's Mirror directory browser against a local HTTP server that serves stubs/site,
 * started once per class as a child JVM. Each test gets a fresh Mirror built the way setup does.
 * The test then drives it through choose, which fakes a held mouse button and picks a row. It
 * checks the request path, the shown path, the listed children and the loaded text or picture. The
 * server's stdout is shared across tests and is read both for readiness and for what image.php
 * printed.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// Drives the sketch's Mirror and PhpCom against the site stand-in (stubs/SiteStub.java) on
// loopback. Needs a display: run under xvfb-run.
public class PhpCommTest {
  static Process site;
  static BufferedReader siteOut;
  static String siteUrl;
  PhpComm sketch = new PhpComm();
  PhpComm.Mirror mirror;

  /**
   * Binding port 0 lets the OS pick an unused port, which is released when the socket closes so
   * the child server can bind it.
   */
  static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  @BeforeClass
  public static void startSite() throws IOException {
    int port = freePort();
    // Runs the server in source-file mode on the same JDK. Merging stderr into stdout leaves a
    // single stream to read, so error output cannot fill an unread pipe.
    site = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SiteStub.java", "" + port)
        .redirectErrorStream(true).start();
    siteOut = new BufferedReader(new InputStreamReader(site.getInputStream()));
    // Blocks until the server prints its first line, so no test connects before it is bound.
    siteOut.readLine(); // it says it listens
    // The trailing slash matches the server's "/test/" context, so the script names resolve under
    // it.
    siteUrl = "http://127.0.0.1:" + port + "/test/";
  }

  @AfterClass
  public static void stopSite() {
    site.destroy();
  }

  @Before
  public void createMirrorAsSetupDoes() {
    // Mirror is an inner class, so it needs the sketch as its enclosing instance.
    mirror = sketch.new Mirror(sketch, siteUrl, "askdir.php", "structure");
  }

  // holding the mouse button on row i
  void choose(int i) {
    // entersAFolder checks that rooting clears this flag, so each choice sees it set again.
    sketch.mousePressed = true;
    mirror.rooting(i);
  }

  @Test
  public void startsAndListsTheRoot() {
    assertNotNull(sketch.loadFont("ArialMT-9.vlw"));
    assertTrue(mirror.dataCom.ready());
    // "." and ".." come first, then the names in sorted order, with "~" marking files.
    assertArrayEquals(new String[] {".", "..", "~logo.png", "~readme.txt", "town square"}, mirror.childs);
    assertEquals("/", mirror.displayPath);
  }

  @Test
  public void entersAFolder() {
    choose(4);
    assertEquals("structure/town square", mirror.request);
    assertEquals("/town square", mirror.displayPath);
    assertArrayEquals(new String[] {".", "..", "center", "~photo.jpg"}, mirror.childs);
    assertFalse(sketch.mousePressed);
    choose(2);
    assertEquals("structure/town square/center", mirror.request);
    assertEquals("/town square/center", mirror.displayPath);
  }

  @Test
  public void goesOneUpAndStaysAtTheRoot() {
    choose(4);
    choose(2);
    choose(1);
    assertEquals("structure/town square", mirror.request);
    assertEquals("/town square", mirror.displayPath);
    assertArrayEquals(new String[] {".", "..", "center", "~photo.jpg"}, mirror.childs);
    choose(1);
    choose(1);
    assertEquals("structure", mirror.request);
    assertEquals("/", mirror.displayPath);
    // Going up from the root stays at the root, leaving a single step in tour.
    assertEquals(1, mirror.tour.length);
  }

  @Test
  public void goesBackToTheRoot() {
    choose(4);
    choose(2);
    choose(0);
    assertEquals("structure", mirror.request);
    assertEquals("/", mirror.displayPath);
    assertArrayEquals(new String[] {".", "..", "~logo.png", "~readme.txt", "town square"}, mirror.childs);
    choose(4);
    assertEquals("structure/town square", mirror.request);
  }

  @Test
  public void showsAPictureAndAnnouncesIt() throws IOException {
    choose(4);
    choose(3);
    assertEquals(60, mirror.img.width);
    String announced = "";
    // Drains every line printed so far, keeping the last one, which is the line image.php printed
    // for this choice.
    while (siteOut.ready()) {
      announced = siteOut.readLine();
    }
    assertEquals("image.php asked to show ./structure/town square/photo.jpg", announced);
    mirror.childs = new String[] {"~gone.png"}; // listed, then taken off the site
    choose(0);
    // A width of 1 is what the Mirror holds after a picture fails to load.
    assertEquals(1, mirror.img.width);
  }

  @Test
  public void showsATextFileUntilAPictureIsChosen() {
    choose(3);
    assertArrayEquals(new String[] {"Welcome to the little tour.", "The folder town square holds a photo of the square,",
        "and town square/center the route walked."}, mirror.txt);
    choose(2);
    assertNull(mirror.txt);
    assertEquals(60, mirror.img.width);
    choose(3);
    assertEquals(1, mirror.img.width);
  }

  @Test
  public void refusesAnUnsupportedType() {
    choose(4);
    choose(2);
    choose(2);
    assertEquals(0, mirror.dataType);
    assertEquals(1, mirror.img.width);
    assertNull(mirror.txt);
    assertFalse(sketch.mousePressed);
  }

  @Test
  public void isNotReadyWhenTheServerCannotBeReached() throws IOException {
    // freePort closes its socket, so nothing listens on this port and the connection is refused.
    mirror = sketch.new Mirror(sketch, "http://127.0.0.1:" + freePort() + "/test/", "askdir.php", "structure");
    assertFalse(mirror.dataCom.ready());
  }

  @Test
  public void tellsFilesFromFolders() {
    assertTrue(mirror.isItFile("~pic.png"));
    assertEquals("pic.png", mirror.cleanFilename("~pic.png"));
    assertFalse(mirror.isItFile("town"));
    assertEquals("town", mirror.cleanFilename("town"));
  }

  @Test
  public void mapsExtensionsToTypes() {
    // Only the part after the last dot counts.
    assertEquals("gz", mirror.getFileExtension("x.tar.gz"));
    assertEquals("", mirror.getFileExtension("readme"));
    assertEquals(1, mirror.getDataType(mirror.getFileExtension("~readme.txt")));
    assertEquals(2, mirror.getDataType("jpg"));
    // Uppercase "PNG" maps to 0, so the match is case-sensitive.
    assertEquals(0, mirror.getDataType("PNG"));
  }
}
