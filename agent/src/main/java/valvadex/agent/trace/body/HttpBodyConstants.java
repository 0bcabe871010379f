package valvadex.agent.trace.body;

/**
 * HTTP body capture constants.
 */
public class HttpBodyConstants {

    // Request attribute key marking a wrapped request body
    public static final String ATTR_REQ_WRAPPED = "valvadex.req.body.wrapped";

    /**
     * LogSink tag values for http_data_type, which tell the request and response bodies and
     * headers apart within one LogSink category.
     */
    public static final String TYPE_REQUEST_HEADERS = "request.headers";
    public static final String TYPE_REQUEST_BODY = "request.body";
    public static final String TYPE_RESPONSE_HEADERS = "response.headers";
    public static final String TYPE_RESPONSE_BODY = "response.body";

    /**
     * Titles of the step entries written into the transaction trace.
     */
    public static final String STEP_REQUEST_BODY = "HTTP Request Body";
    public static final String STEP_RESPONSE_BODY = "HTTP Response Body";
    public static final String STEP_RESPONSE_HEADERS = "HTTP-RESPONSE-HEADERS";
}
