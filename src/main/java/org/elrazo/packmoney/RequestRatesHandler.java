/*
 * Gives RequestHandler's POST a second name without adding behavior.
 */
package org.elrazo.packmoney;

import java.util.HashMap;

public class RequestRatesHandler extends RequestHandler {

    public String sendPostRatesRequest(String requestURL, HashMap<String, String> postDataParams) {
        return sendPostRequest(requestURL, postDataParams);
    }
}
