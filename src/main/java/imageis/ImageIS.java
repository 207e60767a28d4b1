/*
 * Reads the XML file named by the only argument and branches on phrases found in its text: an add
 * or remove annotation is parsed as MPEG-7 to get the first MediaLocator URI, which becomes a path
 * for a VSProcessor that adds or removes keyframes and prints TRUE. A QueryByMedia document is
 * sent unchanged to the content based search service, and the reply goes to image_cbs_result.xml.
 * The constructor sets up the VideoSegmentation singleton that supplies the workpath and service
 * endpoint. The static search stub must be set before the VSProcessor is built, since the
 * processor receives it.
 */
package imageis;

import eu.pharos.kmi.videosegmentation.ContentBasedSearchWSProxyStub;
import eu.pharos.kmi.videosegmentation.VSProcessor;
import eu.pharos.kmi.videosegmentation.VSVideoBean;
import eu.pharos.kmi.videosegmentation.VideoSegmentation;

import java.io.File;

import mpegMpeg7Schema2001.MediaLocatorType;
import mpegMpeg7Schema2001.Mpeg7Document;

import org.apache.commons.io.FileUtils;
import org.apache.xmlbeans.XmlObject;

/**
 *
 * Command line entry point that adds or removes image keyframes through the
 * video segmentation processor, or forwards image queries to the content based search service.
 *
 */
public class ImageIS {

    /**
     * Joined with mediaLocatorPath to form one XMLBeans path expression; the prefix declaration
     * binds mpeg7 to the 2001 schema namespace so the path can match.
     */
    private final String namespaceDeclaration = "declare namespace mpeg7='urn:mpeg:mpeg7:schema:2001';";
    /**
     * The descendant step matches MediaLocator elements at any depth below the document, not only
     * direct children.
     */
    private final String mediaLocatorPath = "$this//mpeg7:MediaLocator";
    private static final String IMAGESEARCH_OUTPUT = "<MpegQuery mpqfID=\"image-search-mediaid-video\" xmlns=\"urn:mpeg:mpqf:schema:2008\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
            + " xmlns:mpeg7=\"urn:mpeg:mpeg7:schema:2004\" xsi:schemaLocation=\"urn:mpeg:mpqf:schema:2008 mpqfv08.xsd urn:mpeg:mpeg7:schema:2004 M7v2schema.xsd\">\n"
            + "<Query>\n"
            + "<Output>\n"
            + "<ResultItem xsi:type=\"ResultItemType\" recordNumber=\"1\" rank=\"1\" confidence=\"1\">\n"
            + "<MediaResource>collection123:video02:keyframe0123</MediaResource>\n"
            + "</ResultItem>\n"
            + "<ResultItem xsi:type=\"ResultItemType\" recordNumber=\"2\" rank=\"2\" confidence=\"1\">\n"
            + "<MediaResource>collection123:video10:keyframe0111</MediaResource>\n"
            + "</ResultItem>\n"
            + "<ResultItem xsi:type=\"ResultItemType\" recordNumber=\"3\" rank=\"3\" confidence=\"1\">\n"
            + "<MediaResource>collection123:video12:keyframe0003</MediaResource>\n"
            + "</ResultItem>\n"
            + "<ResultItem xsi:type=\"ResultItemType\" recordNumber=\"4\" rank=\"4\" confidence=\"1\">\n"
            + "<MediaResource>collection123:video02:keyframe0321</MediaResource>\n"
            + "</ResultItem>\n"
            + "</Output>\n"
            + "</Query>\n"
            + "</MpegQuery>";
    /**
     * Static, so every ImageIS instance reads and writes the same stub through the instance getter
     * and setter.
     */
    private static ContentBasedSearchWSProxyStub cbsStub = null;
    //proxy parameters
    private static boolean proxy = false;
    private static String proxyHost = null;
    private static int proxyPort = 0;
    private VSProcessor vsp = null;

    /**
     * Runs before main asks VideoSegmentation for the endpoint and workpath; the singleton is
     * created only if none exists yet.
     */
    public ImageIS() {
        if (!VideoSegmentation.instanceCreated()) {
            //Init all the implementations
            VideoSegmentation.getInstance();
        }
    }

    @SuppressWarnings("ResultOfObjectAllocationIgnored")
    public static void main(String[] args) {
        try {
            // Checked before any file access, so a wrong argument count exits with status 1 after
            // printing the usage line.
            if (args.length != 1) {
                System.out.println("USAGE: java -jar ImageIS.jar xmlinput.xml");
                System.exit(1);
            }
            String dir = System.getProperty("user.dir");
            new File(dir + System.getProperty("file.separator") + args[0]);
            // A relative argument resolves against the JVM working directory; a missing file
            // throws and is handled by the catch below.
            String input = FileUtils.readFileToString(new File(args[0]));
            ImageIS inst = new ImageIS();
            // Tests run in this order, so a text containing both the add and remove phrases takes
            // the add branch.
            if (input.contains("kmi image annotation segment to add")) {
                String imageLocation = inst.getImageLocation(inst.processMpeg7Input(input));
                // The stub is created first because the VSProcessor constructor receives it
                // through getCbsStub.
                inst.setCbsStub(new ContentBasedSearchWSProxyStub(VideoSegmentation.getCbseWSEndpoint()));
                inst.setVsp(new VSProcessor(VideoSegmentation.getWorkpath(), new VSVideoBean(imageLocation), inst.getCbsStub()));
                inst.getVsp().processExistingKeyframes();
                inst.getVsp().addLFImageDB();
                System.out.println("TRUE");
            } else if (input.contains("kmi image annotation segment to remove")) {
                String imageLocation = inst.getImageLocation(inst.processMpeg7Input(input));
                inst.setCbsStub(new ContentBasedSearchWSProxyStub(VideoSegmentation.getCbseWSEndpoint()));
                inst.setVsp(new VSProcessor(VideoSegmentation.getWorkpath(), new VSVideoBean(imageLocation), inst.getCbsStub()));
                // Unlike the add branch, removal passes the whole input text to the processor, not
                // only the location.
                inst.getVsp().removeExistingKeyframes(input);
                System.out.println("TRUE");
            } else if (input.contains("QueryByMedia")) {
                inst.setCbsStub(new ContentBasedSearchWSProxyStub(VideoSegmentation.getCbseWSEndpoint()));
                ContentBasedSearchWSProxyStub.QueryByID req = new ContentBasedSearchWSProxyStub.QueryByID();
                req.setQuery(input);
                ContentBasedSearchWSProxyStub.QueryByIDResponse res = inst.getCbsStub().queryByID(req);
                FileUtils.writeStringToFile(new File(dir + System.getProperty("file.separator") + "image_cbs_result.xml"), res.get_return());
            }
            else
            {
                // The input text is appended directly after the message with no separator.
                throw new RuntimeException("Unsuported action"+input);
            }

        } catch (Exception e) {
            // Every failure, including an unsupported action, a missing file or a missing
            // MediaLocator, ends here: it is printed and the exit status is 1.
            System.out.println(e);
            System.exit(1);
        }

    }

    /**
     * @return the proxy
     */
    public static boolean isProxy() {
        return proxy;
    }

    /**
     * @param aProxy the proxy to set
     */
    public static void setProxy(boolean aProxy) {
        proxy = aProxy;
    }

    /**
     * @return the proxyHost
     */
    public static String getProxyHost() {
        return proxyHost;
    }

    /**
     * @param aProxyHost the proxyHost to set
     */
    public static void setProxyHost(String aProxyHost) {
        proxyHost = aProxyHost;
    }

    /**
     * @return the proxyPort
     */
    public static int getProxyPort() {
        return proxyPort;
    }

    /**
     * @param aProxyPort the proxyPort to set
     */
    public static void setProxyPort(int aProxyPort) {
        proxyPort = aProxyPort;
    }

    public ContentBasedSearchWSProxyStub getCbsStub() {
        return cbsStub;
    }

    public void setCbsStub(ContentBasedSearchWSProxyStub cbsStub) {
        ImageIS.cbsStub = cbsStub;
    }

    private String processMpeg7Input(String mpeg7) throws Exception {
        Mpeg7Document mpeg7doc
                = Mpeg7Document.Factory.parse(mpeg7);

        // A document that fails validation is printed, but its MediaLocator is still extracted and
        // returned.
        if (!mpeg7doc.validate()) {
            System.out.println("Invalid instance!!!: " + mpeg7);
        }
        return this.getMediaURI(mpeg7doc);
    }

    private String getMediaURI(Mpeg7Document mpeg7doc) {
        // Returns matches in document order; when there are several, only the first is used below.
        XmlObject[] ml = mpeg7doc.selectPath(namespaceDeclaration + mediaLocatorPath);
        //Get the only element of the array
        MediaLocatorType mlt = (MediaLocatorType) ml[0];
        return mlt.getMediaUri().trim();
    }

    /**
     * Returns the image location as a path: a location in URL format
     * file:// has the prefix removed, any other value is returned unchanged.
     */
    private String getImageLocation(String input) throws Exception {
        if (input.startsWith("file://")) {
            return input.substring("file://".length(), input.length());
        } else {
            return input;
        }
    }

    /**
     * @return the vsp
     */
    public VSProcessor getVsp() {
        return vsp;
    }

    /**
     * @param vsp the vsp to set
     */
    public void setVsp(VSProcessor vsp) {
        // Instance field, unlike the stub; main sets it just before calling the keyframe methods
        // on it.
        this.vsp = vsp;
    }
}
