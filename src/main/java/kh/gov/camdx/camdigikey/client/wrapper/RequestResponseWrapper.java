package kh.gov.camdx.camdigikey.client.wrapper;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * The server's envelope: requests go as {"request": ...}, answers come as {"response": ...}.
 */
@Component
public class RequestResponseWrapper {
    /**
     * The given map goes in as is, so later changes to it show in the wrapped request.
     */
    public HashMap<String, Object> wrapRequest(HashMap<String, Object> request) {
        var wrapRequest = new HashMap<String, Object>();
        wrapRequest.put("request", request);
        return wrapRequest;
    }

    /**
     * @return the map under "response", or null where there is none
     */
    @SuppressWarnings("unchecked")
    public HashMap<String, Object> unwrapResponse(Map<String, Object> wrapResponse) {
        // A response that is not a HashMap throws ClassCastException, and a null wrapResponse
        // throws NullPointerException.
        return (HashMap<String, Object>) wrapResponse.get("response");
    }
}
