/*
 * Lazy singleton that copies the cbseWSEndpoint and workpath properties, with defaults, into
 * static fields.
 */
package eu.pharos.kmi.videosegmentation;

/**
 * Stand-in for the settings singleton of the video segmentation library: it reads the system
 * properties cbseWSEndpoint and workpath.
 */
public class VideoSegmentation {

    private static VideoSegmentation instance;
    private static String cbseWSEndpoint;
    private static String workpath;

    private VideoSegmentation() {
        cbseWSEndpoint = System.getProperty("cbseWSEndpoint", "http://localhost:8090/ContentBasedSearchWS");
        workpath = System.getProperty("workpath", System.getProperty("java.io.tmpdir"));
    }

    public static boolean instanceCreated() {
        return instance != null;
    }

    public static VideoSegmentation getInstance() {
        if (instance == null) {
            instance = new VideoSegmentation();
        }
        return instance;
    }

    public static String getCbseWSEndpoint() {
        return cbseWSEndpoint;
    }

    public static String getWorkpath() {
        return workpath;
    }
}
