/*
 * Hands out the WebService to use: a new HttpWebService on every call.
 */
package com.welmelio.app.api;

public final class WebServiceFactory {
    private WebServiceFactory() {
    }

    public static WebService getWebService() {

        return new HttpWebService();
    }

}
