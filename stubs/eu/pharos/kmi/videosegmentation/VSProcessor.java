package eu.pharos.kmi.videosegmentation;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import javax.imageio.ImageIO;

/**
 * Stand-in for the keyframe processor of the video segmentation library. An image is its own
 * keyframe; its low level feature is its mean red, green and blue, kept in a file in the workpath.
 */
public class VSProcessor {

    private final VSVideoBean bean;
    private final ContentBasedSearchWSProxyStub cbsStub;
    private final File featureFile;

    public VSProcessor(String workpath, VSVideoBean bean, ContentBasedSearchWSProxyStub cbsStub) {
        this.bean = bean;
        this.cbsStub = cbsStub;
        this.featureFile = new File(workpath, new File(bean.getLocation()).getName() + ".lf");
    }

    public void processExistingKeyframes() throws IOException {
        BufferedImage image = ImageIO.read(new File(bean.getLocation()));
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        String feature = "";
        for (int shift = 16; shift >= 0; shift -= 8) {
            double sum = 0;
            for (int pixel : pixels) {
                sum += pixel >> shift & 255;
            }
            feature += " " + sum / pixels.length;
        }
        Files.writeString(featureFile.toPath(), feature.trim());
    }

    public void addLFImageDB() throws IOException {
        cbsStub.addLFImage(bean.getLocation(), Files.readString(featureFile.toPath()));
    }

    public void removeExistingKeyframes(String mpeg7) throws IOException {
        cbsStub.removeImage(bean.getLocation());
        Files.deleteIfExists(featureFile.toPath());
    }
}
