/*
 * Turns the license server's HTTP reply into one of two response types. parseResponse looks at the
 * content type. Exactly "text/xml" is parsed as a MILERIO_ActivationResponse document whose first
 * child selects LicenseResponse for "License" or ServerMessage for "Error". Any other "text/" type
 * is read raw into a ServerMessage, and everything else ends in an exception. Both response
 * constructors read the parser through to the end of the document.
 */
package com.milerio.license2;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import com.milerio.commons.logger.Logger2;
import com.milerio.commons.logger.LoggerFactory;

public class ResponseParser
{

    public static LicenseServerClient.Response2 parseResponse(String contentType, InputStream content,
                                                              XmlPullParserFactory xmlFactory) throws Exception
    {
        LicenseServerClient.Response2 response = null;

        // The match is exact, so a type carrying parameters such as "text/xml; charset=UTF-8"
        // takes the plain-text branch below.
        if (contentType.equals("text/xml"))
        {
            // parse for response
            XmlPullParser parser = xmlFactory.newPullParser();
            parser.setInput(content, "UTF-8");

            // nextTag skips whitespace and fails on other text, so the root must be the first
            // element.
            int tag = parser.nextTag();
            if (tag != XmlPullParser.START_TAG)
            {
                throw new Exception("Invalid server response");
            }
            String name = parser.getName();
            if (!name.equals("MILERIO_ActivationResponse"))
            {
                throw new Exception("Unknown server response");
            }

            // Only the first child of the root decides the response type; its siblings are read by
            // that type's constructor.
            tag = parser.nextTag();
            if (tag != XmlPullParser.START_TAG)
            {
                throw new Exception("Unknown server response");
            }
            name = parser.getName();

            switch (name)
            {
                case "License":
                    response = new LicenseResponse(parser);
                    break;
                case "Error":
                    response = new ServerMessage(parser);
                    break;

                default:
                    throw new Exception("Unknown server content response");

            }

        } else if (contentType.startsWith("text/"))
        {
            // A single read of at most 4096 bytes is taken, so a longer body is cut short.
            byte[] serverResponse = new byte[4096];
            int read = content.read(serverResponse);
            response = new ServerMessage(new String(serverResponse, 0, read));
        }

        // Covers content types that are neither XML nor text.
        if (response == null)
        {
            throw new Exception("Unknown server response");
        }

        return response;
    }

    public static class ServerMessage implements LicenseServerClient.ErrorResponse
    {

        private boolean isError;
        private String message;


        ServerMessage(XmlPullParser parser) throws IOException, XmlPullParserException
        {
            // Reads up to END_DOCUMENT; if several Description elements occur, the last one sets
            // the message.
            while (true)
            {
                int tag = parser.next();
                if (tag == XmlPullParser.END_DOCUMENT)
                {
                    break;
                }
                if (tag == XmlPullParser.START_TAG && parser.getName().equals("Description"))
                {
                    message = parser.nextText();
                }
            }
            // An XML reply is always treated as an error, whatever its text.
            isError = true;
        }

        ServerMessage(String message)
        {
            // Plain text counts as informational only if it contains "OK" anywhere, so for example
            // "NOT OK" is also informational.
            this.isError = !message.contains("OK");
            this.message = message;
        }

        @Override
        public String getMessage()
        {
            return message;
        }

        @Override
        public String toString()
        {
            return (isError ? "ERROR> " : "INFO> ") + message;
        }

    }

    public static class LicenseResponse implements LicenseServerClient.SuccessResponse
    {

        private static Logger2 logger = LoggerFactory.getLogger("Moas License");

        private String key;
        private String systemId;
        private String settings;
        private String licensee;
        private Date expiration;


        LicenseResponse(XmlPullParser parser) throws IOException, XmlPullParserException
        {
            // Every element up to the end of the document is read with nextText, so a repeated
            // field keeps its last value.
            while (true)
            {
                int tag = parser.next();
                if (tag == XmlPullParser.END_DOCUMENT)
                {
                    break;
                }

                if (tag == XmlPullParser.START_TAG)
                {
                    String name = parser.getName();
                    switch (name)
                    {
                        case "SystemId":
                        {
                            this.systemId = parser.nextText();
                            logger.trace("LIC: PARSED: %s = '%s'", name, systemId);
                        }
                        break;
                        case "Licensee":
                        {
                            this.licensee = parser.nextText();
                            logger.trace("LIC: PARSED: %s = '%s'", name, licensee);
                        }
                        break;
                        case "Key":
                        {
                            this.key = parser.nextText();
                            logger.trace("LIC: PARSED: %s = '%s'", name, key);
                        }
                        break;
                        case "Settings":
                        {
                            this.settings = parser.nextText();
                            logger.trace("LIC: PARSED: %s = '%s'", name, settings);
                        }
                        break;
                        default:
                        {
                            // Unknown elements are only traced, and their text is consumed so the
                            // loop continues.
                            logger.trace("LIC: PARSED: %s = '%s'", name, parser.nextText());
                        }
                    }
                }
            }

            // check expiration
            try
            {
                // Only a licensee of at least 12 characters starting with "TEMP:" carries a date;
                // the seven characters after the prefix are passed to parseExpiration.
                if (licensee.length() > 11 && licensee.startsWith("TEMP:"))
                {
                    String expirationDate = licensee.substring(5, 12);
                    expiration = LicenseValidator.parseExpiration(expirationDate);

                    logger.trace("LIC: PARSED: date = '%s'", expirationDate);
                    logger.trace("LIC: PARSED: expiration = '%s'", expiration);
                }
                else
                {
                    logger.trace("LIC: PARSED: NO TEMP");
                }
            }
            catch (Exception ex)
            {
                // Any failure here, including a missing Licensee element, is only traced and
                // leaves expiration null.
                logger.trace("LIC: PARSED: Exception: %s", ex.getMessage());
            }
        }
        @Override
        public String toString()
        {
            return "{License " + key + " (" + systemId + "|" + expiration + ") to " + licensee + "}";
        }

        @Override
        public String getCustomerName()
        {
            // Returns the text of the SystemId element.
            return systemId;
        }

        @Override
        public String getLicenseKey()
        {
            return key;
        }

        @Override
        public String getStatusMessage()
        {
            // Returns the text of the Settings element.
            return settings;
        }
    }
}
