package eu.pharos.kmi.videosegmentation;

/**
 * Stand-in for the video bean of the video segmentation library: the location of the image
 * (or video) to process.
 */
public class VSVideoBean {

    private final String location;

    public VSVideoBean(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }
}
