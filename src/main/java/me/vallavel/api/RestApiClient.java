/*
 * Wraps the server's REST endpoints in static calls: each public method fills a RequestBuilder
 * with a URL, a verb, an optional token and parameters, sends it through Requester, and turns the
 * reply body into a JSONObject, JSONArray or model object. Most calls go through request(), which
 * turns an HTTP 400 reply into an ApiException built from the server's JSON body, so callers get
 * either a parsed result or an exception. Image uploads skip Requester and post multipart bodies
 * with Apache HttpClient, using HttpClientSocketFactory for https. signIn follows the token call
 * with a profile fetch and stores both in UserController, where later calls read the token.
 */
package me.vallavel.api;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.vallavel.Config;
import me.vallavel.model.Chat;
import me.vallavel.model.ImagePath;
import me.vallavel.model.Message;
import me.vallavel.model.User;
import me.vallavel.model.UserController;
import me.vallavel.utils.ImageUtils;
import me.vallavel.utils.L;
import me.vallavel.utils.ParserUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestApiClient {

    private static final String URL_BASE = "https://" + Config.SERVER_HOST + ":" + Config.REST_API_PORT;
    private static final String URL_BASE_V = URL_BASE + "/" + Config.VERSION;

    /**
     * validateSignUp and signUp both post here; the "validate" flag is the only difference between
     * a check and a real registration.
     */
    private static final String URL_REGISTER = URL_BASE_V + "/users/register";
    private static final String URL_AUTH_TOKEN = URL_BASE_V + "/auth-token/";
    /**
     * Serves two purposes: GET or PUT here works on the caller's own profile, and getUserInfo
     * appends a username to it, which is why it ends in a slash.
     */
    private static final String URL_PROFILE = URL_BASE_V + "/profile/";
    private static final String URL_PROFILE_IMAGE = URL_PROFILE + "image";
    private static final String URL_RECOVER = URL_BASE_V + "/profile_recover/";
    private static final String URL_CHAT_HISTORY = URL_BASE_V + "/chat/history";
    private static final String URL_CHAT_IMAGE = URL_BASE_V + "/chat/image";
    private static final String URL_LANGUAGE = URL_BASE_V + "/language/";
    private static final String URL_SEARCH_CHAT_SUGGEST = URL_BASE_V + "/search_chat_suggest/";
    private static final String URL_SEARCH_CHAT = URL_BASE_V + "/search_chat/";
    public static final String URL_POLICY = URL_BASE + "/docs/policy/";
    public static final String URL_TERMS = URL_BASE + "/docs/terms/";
    /**
     * Unlike the URLs above, this one is built from the image server's host and port rather than
     * the REST API's.
     */
    public static final String URL_AVATARS = "http://" + Config.IMAGE_SERVER_HOST + ":" + Config.IMAGE_SERVER_PORT + "/avatars/";

    /**
     * Method.<br />
     * Validate sign up data.
     *
     * @param login  User's chosen login name
     * @param pass   User's chosen password
     * @param appId  App ID.
     * @return True or false.
     */
    public static boolean validateSignUp(String login, String pass, String appId) throws ApiException, JSONException, IOException {
        // Sends the same fields as signUp plus validate=1.
        RequestBuilder builder = new RequestBuilder(URL_REGISTER, "POST");
        builder.addParam("username", login);
        builder.addParam("password", pass);
        builder.addParam("install_id", appId);
        builder.addParam("validate", 1);
        Response response = request(builder);
        // Success depends only on status 202: any other status except 400 returns false, and a 400
        // has already thrown ApiException inside request().
        return response.getResponseCode() == HttpURLConnection.HTTP_ACCEPTED;
    }

    /**
     * Method.<br />
     * Sign up.
     *
     * @param login  User's chosen login name
     * @param pass   User's chosen password
     * @param email  User's email address
     * @param phone  User's phone number
     * @param appId  App ID.
     * @return True or false.
     */
    public static boolean signUp(String login, String pass, String email, String phone, String appId) throws IOException, JSONException,
        ApiException {
        RequestBuilder builder = new RequestBuilder(URL_REGISTER, "POST");
        builder.addParam("username", login);
        builder.addParam("password", pass);
        builder.addParam("install_id", appId);
        // Email and phone are optional, so empty values are left out of the request instead of
        // being sent as blanks.
        if (!TextUtils.isEmpty(email)) {
            builder.addParam("email", email);
        }
        if (!TextUtils.isEmpty(phone)) {
            builder.addParam("phone", phone);
        }
        // optString returns "" for a missing key, so a reply without a token returns false rather
        // than throwing. The token is not stored here.
        return !TextUtils.isEmpty(requestObject(builder).optString("token"));
    }

    /**
     * Method.<br />
     * Sign in
     *
     * @param login  Login name
     * @param pass   Password
     * @param appId  App ID.
     * @return The signed in user's profile.
     */
    public static User signIn(String login, String pass, String appId) throws IOException, JSONException, ApiException {
        RequestBuilder builder = new RequestBuilder(URL_AUTH_TOKEN, "POST");
        builder.addParam("username", login);
        builder.addParam("password", pass);
        builder.addParam("install_id", appId);
        // A missing or empty token leaves user null, and nothing is stored.
        String token = requestObject(builder).optString("token");
        User user = null;
        if (!TextUtils.isEmpty(token)) {
            // The profile is fetched with the new token before anything is saved, so if this call
            // throws, neither the token nor the user reaches UserController.
            user = getUserProfile(token);
            user.password = pass;
            UserController.getInst().storeToken(token);
            UserController.getInst().storeUser(user);
        }
        return user;
    }

    /**
     * Method.<br />
     * Recover password
     *
     * @param email  User's email address
     * @param phone  User's phone number
     */
    public static void recover(String email, String phone) throws IOException, JSONException, ApiException {
        RequestBuilder builder = new RequestBuilder(URL_RECOVER, "POST");
        // Only non-empty contacts are sent; with both empty the POST has no parameters at all.
        if (!TextUtils.isEmpty(email) )
            builder.addParam("email", email);
        if (!TextUtils.isEmpty(phone))
            builder.addParam("phone", phone);
        // The reply must still parse as a JSON object, or JSONException is thrown, but its content
        // is discarded.
        requestObject(builder);
    }

    /**
     * Method.<br />
     * Get history messages.
     *
     * @param chatId The Chat ID.
     * @param firstMessageId The first message ID.
     *                       If -1, the latest messages will be fetched.
     * @param token User token
     * @return The Array of Chat History records.
     */
    public static Message[] getHistory(long chatId, long firstMessageId, String token) throws IOException, JSONException, ApiException {
        RequestBuilder builder = new RequestBuilder(URL_CHAT_HISTORY, "GET")
                .withToken(token);
        builder.addParam("chat_id", chatId);
        // The -1 sentinel is sent as Long.MAX_VALUE, a value no real id can exceed; all other ids
        // are sent unchanged.
        builder.addParam("first_message_id", firstMessageId == -1? Long.MAX_VALUE : firstMessageId);
        return ParserUtils.parseJsonArray(requestArray(builder), Message.CREATOR);
    }

    /**
     * Method.<br />
     * Get public info about user.
     *
     * @param token User token
     * @param username The username to get info for.
     * @return User instance.
     */
    public static User getUserInfo(String username, String token) throws IOException, JSONException, ApiException {
        // The username is appended to the path as given and followed by a slash: "u1" becomes
        // ".../profile/u1/".
        return new User(requestObject(new RequestBuilder(URL_PROFILE + username + "/", "GET").withToken(token)));
    }

    /**
     * Method.<br />
     * Get full info about user.
     *
     * @param token User token
     * @return User instance.
     */
    public static User getUserProfile(String token) throws IOException, JSONException, ApiException {
        return new User(requestObject(new RequestBuilder(URL_PROFILE, "GET").withToken(token)));
    }

    /**
     * Method.<br />
     * Update user's profile
     *
     * @param user User instance
     */
    public static void updateUserProfile(User user) throws IOException, ApiException {
        // The token comes from UserController, so signIn or some other storeToken call must have
        // run first.
        String token = UserController.getInst().getToken();
        RequestBuilder builder = new RequestBuilder(URL_PROFILE, "PUT")
                .withToken(token);
        // All four fields are sent every time, including null or unchanged ones.
        builder.addParam("email", user.email);
        builder.addParam("description", user.description);
        builder.addParam("phone", user.phone);
        builder.addParam("password", user.password);
        // This call goes straight to Requester, so a 400 reply does not become an ApiException
        // here, and the response is ignored.
        Requester.request(builder);
    }

    /**
     * Method.<br />
     * Get language data for specified language code
     *
     * @param lang Language code
     */
    public static String getLanguage(String lang) throws IOException, JSONException, ApiException {
        RequestBuilder builder = new RequestBuilder(URL_LANGUAGE, "GET");
        builder.addParam("lang", lang);
        // Returns the raw reply text without an error check or JSON parsing.
        return Requester.request(builder).getResponseMessage();
    }

    /**
     * Method.<br />
     * User's chats search as-you-type api method.
     *
     * @param text Part of chat name to search.
     * @param token User token
     * @return Array of Chat objects.
     */
    public static Chat[] searchChatSuggest(String text, String token) throws IOException, JSONException, ApiException {
        RequestBuilder builder = new RequestBuilder(URL_SEARCH_CHAT_SUGGEST, "GET")
                .withToken(token);
        // kw is always sent, even when the text is empty.
        builder.addParam("kw", text);
        return ParserUtils.parseJsonArray(requestArray(builder), Chat.CREATOR);
    }

    /**
     * Method.<br />
     * User's chats search api method.
     *
     * @param text Part of chat name to search.
     * @param token User token
     * @return List of Chat objects.
     */
    public static List<Chat> searchChat(String text, String token) throws IOException, JSONException, ApiException {
        RequestBuilder builder = new RequestBuilder(URL_SEARCH_CHAT, "GET")
                .withToken(token);
        // Unlike searchChatSuggest, an empty search text leaves kw out entirely.
        if (!TextUtils.isEmpty(text)) {
            builder.addParam("kw", text);
        }
        Chat[] chats = ParserUtils.parseJsonArray(requestArray(builder), Chat.CREATOR);
        // A null parse result is passed on as null. Otherwise the elements are copied into an
        // ArrayList because Arrays.asList has a fixed size, so callers can add or remove items.
        return chats != null ? new ArrayList<>(Arrays.asList(chats)) : null;
    }

    /**
     * Posts a new profile image.
     */
    public static ImagePath postProfileImage(String path) throws IOException, JSONException, UnrecoverableKeyException,
            NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        // Each call creates a new client and registers the https scheme on the REST port with
        // HttpClientSocketFactory, so the upload connects through that factory.
        HttpClient httpclient = new DefaultHttpClient();
        Scheme sch = new Scheme("https", new HttpClientSocketFactory(), Config.REST_API_PORT);
        httpclient.getConnectionManager().getSchemeRegistry().register(sch);
        HttpPost httppost = new HttpPost(URL_PROFILE_IMAGE);
        // The token is read from UserController, and signIn stores it there.
        httppost.addHeader("Authorization", "Token " + UserController.getInst().getToken());
        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
        entityBuilder.addPart("image", new FileBody(new File(path)));
        httppost.setEntity(entityBuilder.build());
        HttpResponse response = httpclient.execute(httppost);
        // The status code is never checked: the body is parsed as JSON whatever the reply, so an
        // error page shows up as JSONException.
        String responseMessage = EntityUtils.toString(response.getEntity());
        return new ImagePath(new JSONObject(responseMessage));
    }

    /**
     * Posts a new chat image.
     */
    public static ImagePath postChatImage(long chatId, Uri uri) {
        File file = null;
        File fileTmb = null;
        ImagePath imagePath = null;
        try {
            // Makes two scaled copies of the same image with different arguments; the second one
            // is uploaded as the thumbnail.
            String path = ImageUtils.createScaledImage(uri, 800, 600, 100);
            String pathTmb = ImageUtils.createScaledImage(uri, 400, 300, 50);
            // If either scaling step returns null, nothing is uploaded and null is returned.
            if (path != null && pathTmb != null) {
                file = new File(path);
                fileTmb = new File(pathTmb);
                imagePath = postChatImage(chatId, file.getAbsolutePath(), fileTmb.getAbsolutePath());
            }
        } catch (Exception e) {
            L.e(e);
        } finally {
            // Runs whether or not the upload succeeded, and deletes the temporary files made by
            // scaling once they have been sent.
            if (fileTmb != null) {
                fileTmb.delete();
            }
            if (file != null) {
                file.delete();
            }
        }
        return imagePath;
    }

    /**
     * Same upload setup as postProfileImage, but the multipart body carries the full image, the
     * thumbnail and chat_id as a text field.
     */
    private static ImagePath postChatImage(long chatId, String path, String pathTmb) throws JSONException, IOException,
        UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        HttpClient httpclient = new DefaultHttpClient();
        Scheme sch = new Scheme("https", new HttpClientSocketFactory(), Config.REST_API_PORT);
        httpclient.getConnectionManager().getSchemeRegistry().register(sch);
        HttpPost httppost = new HttpPost(URL_CHAT_IMAGE);
        httppost.addHeader("Authorization", "Token " + UserController.getInst().getToken());
        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
        entityBuilder.addPart("image", new FileBody(new File(path)));
        entityBuilder.addPart("image_tmb", new FileBody(new File(pathTmb)));
        entityBuilder.addTextBody("chat_id", String.valueOf(chatId));
        httppost.setEntity(entityBuilder.build());
        HttpResponse response = httpclient.execute(httppost);
        String responseMessage = EntityUtils.toString(response.getEntity());
        return new ImagePath(new JSONObject(responseMessage));
    }

    private static JSONObject requestObject(RequestBuilder builder) throws IOException, JSONException, ApiException {
        // Parsing happens only after throwIfError, so a 400 becomes ApiException rather than a
        // JSON error.
        return new JSONObject(request(builder).getResponseMessage());
    }

    private static JSONArray requestArray(RequestBuilder builder) throws IOException, JSONException, ApiException {
        return new JSONArray(request(builder).getResponseMessage());
    }

    private static Response request(RequestBuilder builder) throws JSONException, ApiException, IOException {
        Response response = Requester.request(builder);
        throwIfError(response);
        return response;
    }

    /**
     * Only 400 counts as an error here. Other codes such as 401 or 500 pass through, and the
     * caller then tries to parse their body. A 400 with a body that is not JSON throws
     * JSONException instead of ApiException.
     */
    private static void throwIfError(Response response) throws ApiException, JSONException {
        if (response.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
            JSONObject extra = new JSONObject(response.getResponseMessage());
            throw new ApiException(new ApiException.ApiError(extra));
        }
    }

}
