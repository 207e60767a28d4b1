/*
 * Runs ImageIS.main end to end against a local HTTP search service that is started once on a free
 * port, with every file kept in one temporary folder. Helpers build MPEG-7 request files whose
 * action sits only in an XML comment, add one-pixel PNGs of chosen colours, capture what main
 * prints, and read back the ranked result file. The service and folder live for the whole class,
 * so images added by one test stay in the service for later tests. For that reason the assertions
 * only compare the positions or presence of a test's own paths. Failure cases run in a separate
 * JVM so that their exit status can be checked.
 */
package imageis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import eu.pharos.kmi.videosegmentation.ContentBasedSearchWS;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageISTest {

    /**
     * Static so that startService can use it; one folder serves the whole class.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startService() throws Exception {
        // Port 0 lets the service take a free port; the endpoint carries no path because the
        // service answers on every path and picks the operation from the path's end.
        System.setProperty("cbseWSEndpoint", "http://localhost:" + ContentBasedSearchWS.start(0).getAddress().getPort());
        System.setProperty("workpath", tmp.getRoot().getPath());
        System.setProperty("user.dir", tmp.getRoot().getPath());
    }

    @Test
    public void addPrintsTrueEvenForAnInvalidInstance() throws Exception {
        String invalid = main(mpeg7("add", add("blue", 0x0000ff)).replace("<Image>", "<Image xsi:type=\"Unknown\">"));
        assertTrue(invalid.startsWith("Invalid instance!!!") && invalid.endsWith("TRUE\n"));
    }

    @Test
    public void queryRanksNearestFirst() throws Exception {
        // With the mean red, green and blue that VSProcessor here computes, squared distances from
        // red (255,0,0) are 192*192+203*203 = 78073 for pink (255,192,203) and 2*255*255 = 130050
        // for blue (0,0,255), giving red, pink, blue; the 2 suffixes keep these paths apart from
        // other tests' images.
        String blue = add("blue2", 0x0000ff), pink = add("pink", 0xffc0cb), red = add("red2", 0xff0000);
        String result = query(red);
        assertTrue(result.indexOf(red) < result.indexOf(pink) && result.indexOf(pink) < result.indexOf(blue));
    }

    @Test
    public void removedImageLeavesTheResult() throws Exception {
        // The two greys differ by one in blue, so removed would rank right after kept if the
        // removal had not reached the service.
        String kept = add("kept", 0x808080), removed = add("removed", 0x808081);
        assertEquals("TRUE\n", main(mpeg7("remove", removed)));
        String result = query(kept);
        assertTrue(result.contains(kept) && !result.contains(removed));
    }

    @Test
    public void failuresArePrintedAndExitWithOne() throws Exception {
        // A request with no action comment, one whose Image has no MediaLocator, and a path to no
        // file must each print the exception and end with status 1.
        assertTrue(exit(file("<Mpeg7/>")).startsWith("java.lang.RuntimeException: Unsuported action"));
        assertTrue(exit(file(mpeg7("add", "x").replace("MediaLocator", "Locator"))).startsWith("java.lang.ArrayIndexOutOfBoundsException"));
        assertTrue(exit(tmp.getRoot() + "/missing.xml").startsWith("java.nio.file.NoSuchFileException"));
    }

    private static String exit(String path) throws Exception {
        // The child JVM gets only the class path, none of the properties set in startService.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "imageis.ImageIS", path).start();
        // Reading all output before waitFor drains the pipe, so the child cannot block on a full
        // buffer.
        String printed = new String(process.getInputStream().readAllBytes());
        assertEquals(1, process.waitFor());
        return printed;
    }

    private static String main(String xml) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            ImageIS.main(new String[] {file(xml)});
        } finally {
            // Restored in finally so that an exception from main does not leave later output
            // captured.
            System.setOut(out);
        }
        return printed.toString();
    }

    private static String file(String xml) throws Exception {
        // Each call writes to a fresh, uniquely named file and returns its path.
        return Files.writeString(tmp.newFile().toPath(), xml).toString();
    }

    private static String mpeg7(String action, String image) {
        return "<Mpeg7 xmlns=\"urn:mpeg:mpeg7:schema:2001\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><Image><MediaLocator>"
                + "<MediaUri>file://" + image + "</MediaUri></MediaLocator></Image><!-- kmi image annotation segment to " + action + " --></Mpeg7>";
    }

    private static String add(String name, int rgb) throws Exception {
        // One pixel, so the image's mean colour is exactly rgb.
        BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, rgb);
        File file = new File(tmp.getRoot(), name + ".png");
        ImageIO.write(image, "png", file);
        assertEquals("TRUE\n", main(mpeg7("add", file.getPath())));
        // The plain file path is what the tests look for in query results.
        return file.getPath();
    }

    private static String query(String id) throws Exception {
        // What main prints is ignored; the ranking is read from image_cbs_result.xml in the
        // temporary root.
        main("<MpegQuery><Condition xsi:type=\"QueryByMedia\"><MediaUri>" + id + "</MediaUri></Condition></MpegQuery>");
        return Files.readString(new File(tmp.getRoot(), "image_cbs_result.xml").toPath());
    }
}
