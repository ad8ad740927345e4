/*
 * Checks the offline licence key validator on keys it must refuse. It also checks the parser of
 * licence server answers on a success body, an error body, a plain-text body and two bodies it
 * must reject. parse hands ResponseParser a UTF-8 string as an input stream, together with a fresh
 * pull-parser factory.
 */
package com.milerio.license2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.milerio.android.TApplication;
import com.milerio.commons.logger.LoggerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;

/** The offline key check and the licence server's answers. */
@RunWith(RobolectricTestRunner.class)
public class License2Test {

    private static LicenseServerClient.Response2 parse(String contentType, String body) throws Exception {
        return ResponseParser.parseResponse(contentType,
                new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)), XmlPullParserFactory.newInstance());
    }

    @Test
    public void validatorRefusesShortUndecodableAndUnsignedKeys() {
        LicenseValidator validator = new LicenseValidator((TApplication) RuntimeEnvironment.getApplication(),
                LoggerFactory.getLogger("test"));
        validator.setKey(null);
        // A key this short is refused by an exception, while the longer refused keys below yield
        // -2 instead.
        assertThrows(InvalidParameterException.class, () -> validator.validate("MTIy"));
        // 13 base 64 digits leave a last digit that decodes to no byte
        assertEquals(-2L, validator.validate("ABCDEFGHIJKLM"));
        // "122599" followed by bytes that are no signature of the licence data
        assertEquals(-2L, validator.validate("MTIyNTk5c2lnbmF0dXJlIGJ5dGVz"));
    }

    @Test
    public void parserReadsLicenceErrorAndPlainAnswers() throws Exception {
        // A License element inside the activation response yields the success type, hence the
        // cast.
        LicenseServerClient.SuccessResponse license = (LicenseServerClient.SuccessResponse) parse("text/xml",
                "<MILERIO_ActivationResponse><License><SystemId>AID://42</SystemId><Licensee>ACME</Licensee>"
                        + "<Key>KEY-1</Key><Settings>granted</Settings></License></MILERIO_ActivationResponse>");
        assertEquals("KEY-1", license.getLicenseKey());
        // getCustomerName returns the SystemId text, not the Licensee text.
        assertEquals("AID://42", license.getCustomerName());
        // The Settings text is what getStatusMessage returns.
        assertEquals("granted", license.getStatusMessage());

        LicenseServerClient.ErrorResponse error = (LicenseServerClient.ErrorResponse) parse("text/xml",
                "<MILERIO_ActivationResponse><Error><Description>Unknown code</Description></Error>"
                        + "</MILERIO_ActivationResponse>");
        assertEquals("Unknown code", error.getMessage());
        assertTrue(error.toString().startsWith("ERROR>"));
        // A text/plain body becomes a response whose string form is "INFO> " followed by the body.
        assertEquals("INFO> OK done", parse("text/plain", "OK done").toString());

        // Both throw: an XML root other than the activation response, and an unhandled content
        // type such as application/json.
        assertThrows(Exception.class, () -> parse("text/xml", "<Other/>"));
        assertThrows(Exception.class, () -> parse("application/json", "{}"));
    }
}
