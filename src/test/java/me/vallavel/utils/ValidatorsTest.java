package me.vallavel.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ValidatorsTest {

    @Test
    public void emailNeedsLocalPartAtAndDottedDomain() {
        for (String good : new String[] {"name.surname@mail.example.com", "a_b+c%d-e@x-y.io"}) {
            assertEquals(good, true, EmailValidator.validate(good));
        }
        for (String bad : new String[] {"a@b", "a@b.c", "a@b.c1", "@b.cd", "a b@c.de", "a@@c.de", "a@c..de", "a@c.de "}) {
            assertEquals(bad, false, EmailValidator.validate(bad));
        }
    }

    @Test
    public void phoneHasTenToThirteenDigitsAfterFormatting() {
        for (String good : new String[] {"2345678901", "(234) 567-8901", "+1 234-567-8901", "+1234567890123"}) {
            assertEquals(good, true, PhoneValidator.isPhoneValid(good));
        }
        for (String bad : new String[] {"234567890", "+12345678901234", "++12345678901", "12345a7890", "1234.567.890"}) {
            assertEquals(bad, false, PhoneValidator.isPhoneValid(bad));
        }
    }
}
