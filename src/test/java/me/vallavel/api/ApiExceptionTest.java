/*
 * A test checks how ApiException.ApiError turns a server's field-error body into a code and a
 * message.
 */
package me.vallavel.api;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

import me.vallavel.AppTestCase;

public class ApiExceptionTest extends AppTestCase {

    @Test
    public void serverFieldErrorsMapToCodesFirstFieldFirst() throws Exception {
        // The first known key wins, in the order username, password, email, phone. In the third
        // case an unknown username entry falls through to password's code 3, and the fifth case
        // takes only the list's first entry.
        String[][] cases = {
                // body, code, message
                {"{'username':['reg_err_username_uniq'],'password':['reg_err_password_format']}", "1", "reg_err_username_uniq"},
                {"{'username':['reg_err_username_format'],'email':['reg_err_email_format']}", "2", "reg_err_username_format"},
                {"{'username':['other'],'password':['reg_err_password_format']}", "3", "reg_err_password_format"},
                {"{'email':['reg_err_email_format'],'phone':['reg_err_phone_format']}", "4", "reg_err_email_format"},
                {"{'phone':['reg_err_phone_format','x']}", "5", "reg_err_phone_format"},
                {"{'non_field_errors':['Unable to sign in.']}", "7", "Unable to sign in."},
                // A plain string, an empty list or nothing known: the default, whose key
                // LangManager turns into text.
                {"{'username':'reg_err_username_uniq','email':[],'detail':'x'}", "6", "reg_err_default"},
        };
        for (String[] c : cases) {
            // JSONObject accepts the single-quoted keys and strings used here.
            ApiException.ApiError error = new ApiException.ApiError(new JSONObject(c[0]));
            // The body serves as the assertion message, so a failing case names itself.
            assertEquals(c[0], Integer.parseInt(c[1]), error.getCode());
            assertEquals(c[0], c[2], error.getMessage());
        }
    }
}
