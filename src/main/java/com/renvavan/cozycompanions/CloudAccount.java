/*
 * One signed-in account on the account service, through a CloudTransport. Auth goes to /auth/v1
 * (signup, token, verify, recover, user, logout) and saves to /rest/v1, where each account has one
 * row in "saves" and an upload is the function upload_save, which refuses a stale expected
 * revision. Every new refresh value goes to the sink as soon as it arrives, and "" on sign-out and
 * on deletion, so the device can restore the session later.
 */
package com.renvavan.cozycompanions;

import org.json.JSONArray;
import org.json.JSONObject;

final class CloudAccount {
    /** Receives each refresh value; it may refuse by throwing. */
    interface Sink { void accept(String value) throws Exception; }

    private final CloudTransport transport;
    private final Sink sink;
    private String access = "";
    String email = "";

    CloudAccount(CloudTransport transport, Sink sink) { this.transport = transport; this.sink = sink; }

    boolean signedIn() { return !access.isEmpty(); }

    void restore(String refresh) throws Exception {
        session(transport.send("POST", "/auth/v1/token?grant_type=refresh_token", new JSONObject().put("refresh_token", refresh), null));
    }

    void signIn(String mail, String password) throws Exception {
        session(transport.send("POST", "/auth/v1/token?grant_type=password", credentials(mail, password), null));
    }

    /** True when a session comes back at once, false when the email must be confirmed first. */
    boolean signUp(String mail, String password) throws Exception {
        Object reply = transport.send("POST", "/auth/v1/signup", credentials(mail, password), null);
        if (!(reply instanceof JSONObject) || !((JSONObject) reply).has("access_token")) return false;
        session(reply);
        return true;
    }

    void verify(String mail, String code) throws Exception {
        session(transport.send("POST", "/auth/v1/verify", new JSONObject().put("type", "signup").put("email", mail).put("token", code), null));
    }

    void recover(String mail) throws Exception {
        transport.send("POST", "/auth/v1/recover", new JSONObject().put("email", mail), null);
    }

    /** The recovery code signs in, then the new password is set on that session. */
    void reset(String mail, String code, String password) throws Exception {
        session(transport.send("POST", "/auth/v1/verify", new JSONObject().put("type", "recovery").put("email", mail).put("token", code), null));
        transport.send("PUT", "/auth/v1/user", new JSONObject().put("password", password), access);
    }

    /** Ends the session on this device even when the service can't be reached. */
    void signOut() throws Exception {
        try {
            if (signedIn()) transport.send("POST", "/auth/v1/logout", null, access);
        } finally {
            forget();
        }
    }

    /** Null when the account has no cloud save yet. */
    CloudSave latest() throws Exception {
        Object reply = transport.send("GET", "/rest/v1/saves?select=revision,platform,saved_at,data", null, access);
        return reply instanceof JSONArray && ((JSONArray) reply).length() > 0 ? save(((JSONArray) reply).getJSONObject(0)) : null;
    }

    CloudSave upload(String text, String platform, long expectedRevision) throws Exception {
        Object reply = transport.send("POST", "/rest/v1/rpc/upload_save", new JSONObject().put("p_data", text)
                .put("p_platform", platform).put("p_expected_revision", expectedRevision), access);
        return save(reply instanceof JSONArray ? ((JSONArray) reply).getJSONObject(0) : (JSONObject) reply);
    }

    void deleteAccount() throws Exception {
        transport.send("POST", "/rest/v1/rpc/delete_account", new JSONObject(), access);
        forget();
    }

    private static JSONObject credentials(String mail, String password) throws Exception {
        return new JSONObject().put("email", mail).put("password", password);
    }

    private void session(Object reply) throws Exception {
        JSONObject value = (JSONObject) reply;
        access = value.getString("access_token");
        email = value.getJSONObject("user").getString("email");
        sink.accept(value.getString("refresh_token"));
    }

    private void forget() throws Exception {
        access = "";
        email = "";
        sink.accept("");
    }

    private static CloudSave save(JSONObject row) throws Exception {
        return new CloudSave(row.getLong("revision"), row.getString("platform"), row.getString("saved_at"),
                PortableSave.decode(row.getString("data")));
    }
}
