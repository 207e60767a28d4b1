/*
 * Serves feature vectors over HTTP on localhost from an in-memory map: addLFImage stores an id
 * with its space-separated numbers, removeImage drops an id, and any other path lists every stored
 * id ranked by squared distance to the queried one.
 */
package eu.pharos.kmi.videosegmentation;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import org.apache.commons.io.IOUtils;

/**
 * Stand-in for the content based search web service: images in memory on localhost, ranked by
 * the distance of their features to the queried image's.
 */
public class ContentBasedSearchWS {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    /** Port 0 takes a free port. */
    public static HttpServer start(int port) throws IOException {
        Map<String, double[]> features = new LinkedHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            String body = IOUtils.toString(exchange.getRequestBody(), "UTF-8");
            String path = exchange.getRequestURI().getPath();
            String answer = "";
            if (path.endsWith("/addLFImage")) {
                String[] lines = body.split("\n");
                features.put(lines[0], Arrays.stream(lines[1].split(" ")).mapToDouble(Double::parseDouble).toArray());
            } else if (path.endsWith("/removeImage")) {
                features.remove(body);
            } else {
                answer = queryByID(features, body);
            }
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(answer.getBytes("UTF-8"));
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Lists every image, nearest first to the one named by the query's first MediaUri. */
    private static String queryByID(Map<String, double[]> features, String query) {
        String id = query.contains("<MediaUri>") ? query.split("</?MediaUri>")[1].trim() : null;
        String result = "<MpegQuery xmlns=\"urn:mpeg:mpqf:schema:2008\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n<Query>\n<Output>\n";
        if (features.containsKey(id)) {
            List<String> ids = new ArrayList<>(features.keySet());
            ids.sort(Comparator.comparingDouble((String other) -> distance(features.get(other), features.get(id)))
                    .thenComparing(other -> !other.equals(id)));
            for (int rank = 1; rank <= ids.size(); rank++) {
                result += "<ResultItem xsi:type=\"ResultItemType\" recordNumber=\"" + rank + "\" rank=\"" + rank
                        + "\">\n<MediaResource>" + ids.get(rank - 1) + "</MediaResource>\n</ResultItem>\n";
            }
        }
        return result + "</Output>\n</Query>\n</MpegQuery>";
    }

    private static double distance(double[] a, double[] b) {
        return IntStream.range(0, a.length).mapToDouble(i -> (a[i] - b[i]) * (a[i] - b[i])).sum();
    }
}
