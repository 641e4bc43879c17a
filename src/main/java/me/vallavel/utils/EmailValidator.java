/*
 * Email check by one regular expression that must match the whole string; no domain lookup or
 * other check takes place.
 */
package me.vallavel.utils;

public class EmailValidator {

    /**
     * A local part, "@", and a domain with at least one dot whose last label has two or more
     * letters, e.g. "name.surname@mail.example.com". A null email throws.
     */
    public static boolean validate(String email) {
        return email.matches("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
    }
}
