/*
 * Sends one request from a method, path, JSON payload and access token.
 */
package com.renvavan.cozycompanions;

import org.json.JSONObject;

interface CloudTransport {
    Object send(String method, String path, JSONObject payload, String accessToken) throws Exception;
}
