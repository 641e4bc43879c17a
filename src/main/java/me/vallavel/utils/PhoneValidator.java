package me.vallavel.utils;

public class PhoneValidator {

    /**
     * Spaces, hyphens and parentheses (PhoneNumberFormattingTextWatcher writes "(234) 567-8901")
     * are ignored. The rest must be an optional + followed by 10 to 13 digits;
     * for example "+1 234-567-8901" becomes "+12345678901", which has 11 digits. A null phone
     * throws.
     */
    public static boolean isPhoneValid(String phone) {
        String tempPhone = phone.replaceAll("[ ()-]", "");
        return tempPhone.matches("^[+]?[0-9]{10,13}$");
    }
}
