/*
 * Sends each operation as an HTTP POST of its text to endpoint/operation, and queryByID returns
 * the response body as its result.
 */
package eu.pharos.kmi.videosegmentation;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import org.apache.commons.io.IOUtils;

/**
 * Stand-in for the client of the content based search web service: each call is a plain HTTP
 * POST of its text to endpoint/operation, as ContentBasedSearchWS answers it.
 */
public class ContentBasedSearchWSProxyStub {

    private final String endpoint;

    public ContentBasedSearchWSProxyStub(String endpoint) {
        this.endpoint = endpoint;
    }

    public QueryByIDResponse queryByID(QueryByID request) throws IOException {
        QueryByIDResponse response = new QueryByIDResponse();
        response.result = post("queryByID", request.query);
        return response;
    }

    public void addLFImage(String id, String feature) throws IOException {
        post("addLFImage", id + "\n" + feature);
    }

    public void removeImage(String id) throws IOException {
        post("removeImage", id);
    }

    private String post(String operation, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint + "/" + operation).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.getBytes("UTF-8"));
        return IOUtils.toString(connection.getInputStream(), "UTF-8");
    }

    public static class QueryByID {

        private String query;

        public void setQuery(String query) {
            this.query = query;
        }
    }

    public static class QueryByIDResponse {

        private String result;

        public String get_return() {
            return result;
        }
    }
}
