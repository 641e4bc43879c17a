/*
 * Tests check RequestBuilder's parameter encoding and token header, and how Requester.request
 * handles the status codes returned by the test server.
 */
package me.vallavel.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.IOException;

import me.vallavel.AppTestCase;
import me.vallavel.Config;
import me.vallavel.model.UserController;

public class RequesterTest extends AppTestCase {

    private static final String API = "https://" + Config.SERVER_HOST + ":" + Config.REST_API_PORT
            + "/" + Config.VERSION;

    @Test
    public void builderJoinsEncodedParamsForQueryOrBodyAndKeepsOneToken() {
        RequestBuilder builder = new RequestBuilder(API, RequestBuilder.GET);
        // With no parameters the query string is empty, with no lone question mark.
        assertEquals("", builder.buildGetString());
        builder.addParam("kw", "a b&c=d").addParam("n", 1);
        // Form encoding turns a space into +, & into %26 and = into %3D. The GET form adds a
        // leading ?, while the body form does not.
        assertEquals("?kw=a+b%26c%3Dd&n=1", builder.buildGetString());
        assertEquals("kw=a+b%26c%3Dd&n=1", builder.buildPostString());
        // withToken replaces the Authorization header rather than adding a second one.
        builder.withToken("t1").withToken("t2");
        assertEquals(1, builder.getHeaders().size());
        assertEquals("Token t2", builder.getHeaders().get("Authorization"));
    }

    @Test
    public void successCodesAndBadRequestAnswerOtherCodesThrow() throws Exception {
        String name = uniqueName("req");
        // With validate=1 the server answers 202 for a free name, then 400 once that name is
        // registered.
        RequestBuilder validate = new RequestBuilder(API + "/users/register", RequestBuilder.POST)
                .addParam("username", name).addParam("password", PASSWORD).addParam("validate", 1);
        assertEquals(202, Requester.request(validate).getResponseCode());
        signUpAndSignIn(name);
        Response taken = Requester.request(validate);
        // A 400 comes back as a Response rather than being thrown, with the JSON error body as its
        // message.
        assertEquals(400, taken.getResponseCode());
        assertEquals("{\"username\":[\"reg_err_username_uniq\"]}", taken.getResponseMessage());

        RequestBuilder profile = new RequestBuilder(API + "/profile/", RequestBuilder.GET)
                .withToken(UserController.getInst().getToken());
        Response own = Requester.request(profile);
        assertEquals(200, own.getResponseCode());
        assertTrue(own.getResponseMessage().contains("\"" + name + "\""));
        try {
            // Other codes, such as 401 for a wrong token, throw an IOException that names the
            // code.
            Requester.request(profile.withToken("wrong"));
            fail("401 must throw");
        } catch (IOException expected) {
            assertEquals("Server return code 401", expected.getMessage());
        }
    }
}
